/*
 * Samples thread stack traces during a timed auto-instrumentation session and counts how often
 * each class.method appears. It writes report and profile files at the end, and can undo the
 * instrumentation by retransforming classes. handleDebugSession is the per-sample entry point: it
 * feeds every thread's stack to processStackElements, which fills the counters in the shared
 * NDAutoInstrumentCollection, and every N samples it asks that collection to start
 * instrumentation. Once the session end time has passed it calls dumpInstrumentationLists and then
 * removeAutoInstrumentedClasses, in that order, so the reports read the method list before it is
 * replaced with an empty set. The dump writes a pipe-separated text report and an XML
 * instrumentation profile grouped by package, class and method, optionally with a level per method
 * from setTraceLevelofMethods. The static helpers reach the active instance through NDSys rather
 * than taking it as an argument.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.dynamicDiagnostics.NDAutoInstrumentCollection;
import com.dorrerio.ndutils.dynamicDiagnostics.NDAutoInstrumentCollection.Counter;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicDiagnostics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.instrument.UnmodifiableClassException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Each instance keeps one counter collection and its own sample counter, while the trace level is
 * static and so shared by every instance and every static helper.
 */
public class NDAutoInstrumentation {

  /**
   * Holds all the data structures which are used for auto-instrumenting methods.
   */
  public NDAutoInstrumentCollection ndAutoInstrumentCollection = new NDAutoInstrumentCollection();
  
  /**
   * Counts calls to handleDebugSession. It decides when startAutoInstrumentation runs and is reset
   * to 0 at Integer.MAX_VALUE.
   */
  private int sampleCount = 0;
  /**
   * Not changed in this class; dumpInstrumentationLists only reads it, writing it as the "#No of
   * cycles" line of the report.
   */
  public int cycle = 0;
  
  /**
   * Gates trace logging: checks in this class use >0, >1, >2 and >4, so each higher value adds
   * more detailed output.
   */
  public static int autoInstrTraceLevel = 0;

  public static int getAutoInstrTraceLevel()
  {
    return autoInstrTraceLevel;
  }

  public static void setAutoInstrTraceLevel(String autoInstrTraceLevel)
  {
    try {
      // Integer.parseInt throws NumberFormatException for null, blank or non-numeric text, and the
      // catch then logs the bad value and leaves the previous level unchanged; for example "3"
      // sets level 3, while "x" keeps the old level.
      int value = Integer.parseInt(autoInstrTraceLevel);
      NDAutoInstrumentation.autoInstrTraceLevel = value;
      // The confirmation trace is written only when the new level is above 0.
      if(getAutoInstrTraceLevel() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoInstrTraceLevel value  =" + NDAutoInstrumentation.autoInstrTraceLevel);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "setAutoInstrTraceLevel| Unable to set setAutoInstrTraceLevel mode. Passed value by user : " + autoInstrTraceLevel);
    }
  }
  
  /**
   * This method is called by ndauto-sensor once a debug session is up.
   * This method populates the autoInstrMap - and calls start-autoInstr every autoInstrSampleInterval samples.
   * Once the session duration is over, the lists are dumped and the instrumentation is removed.
   * @param mobj stack traces of all threads
   */
  public void handleDebugSession(Map<Thread, StackTraceElement[]> mobj, NDASSettings asSettings){
    
    try {
      // Counted before anything else, so the first call sees 1; with an interval of 5 the start
      // step runs on calls 5, 10, 15 and so on.
      sampleCount++;
      
      /**
       * currStackDepth =  current thread's method depth
       * minStackDepth = minimum stack depth from asSettings
       */
      int currStackDepth = 0;
      int minStackDepth = asSettings.getMinAutoInstrStackDepth();

      /**
       * blacklisted method prefixes
       */
      ArrayList<String> blackListMethods = NDClassTypeConfig.blackListAutoInstrMethodList;

      // The settings are dumped only at the most verbose level, above 4.
      if(getAutoInstrTraceLevel() > 4) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: Blacklist size =" + blackListMethods.size());
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: minstackDepth =" + minStackDepth);
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoInstrTrace =" + autoInstrTraceLevel);
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: thresholdSampleCount =" + asSettings.autoInstrSampleThreshold);
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoInstrPct =" + asSettings.autoInstrPct);
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoDeInstrPct =" + asSettings.autoUnInstrPct);
      }

      // The "total duration" value is compared with the wall clock, so it acts as the session's
      // absolute end time in epoch milliseconds, and sampling goes on until the current time
      // passes it.
      if(asSettings.getAutoInstrTotalDuration() > System.currentTimeMillis()){
        
        for (Entry<Thread, StackTraceElement[]> e : mobj.entrySet()) 
        {
          Thread threadObject = e.getKey();
          StackTraceElement[] stackTraceElements = e.getValue();
          currStackDepth = e.getValue().length;
          
          // Each thread's stack is handled on its own, but all of them add to the same
          // collection's counters.
          processStackElements(stackTraceElements, asSettings, ndAutoInstrumentCollection, blackListMethods);
        }

        //Check if auto-instrumentation is required.
        if(sampleCount % asSettings.getAutoInstrSampleInterval() == 0 )
        {
          if (getAutoInstrTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Calling startAutoInstrumentation " + sampleCount + "thresholdSampleCount  " + asSettings.getAutoInstrSampleInterval() + " sampleCount % thresholdSampleCount" + (sampleCount % asSettings.getAutoInstrSampleInterval()));
          // Runs once every interval samples. If the interval is 0, the modulo above throws
          // ArithmeticException, which the outer catch logs after this sample's stacks have
          // already been counted.
          ndAutoInstrumentCollection.startAutoInstrumentation(asSettings);
        }
        
        //Reset the sample counter before it overflows
        if(sampleCount == Integer.MAX_VALUE) {
          // Without this reset, the increment at the top of the next call would wrap the counter
          // to Integer.MIN_VALUE.
          sampleCount = 0;
        }
        
      }else{
        
        // The dump runs before removal because removal replaces autoInstrMethodList with a new
        // empty set, and the dump reads that set for its profile and counts.
        dumpInstrumentationLists();
        
        /**
         * Calling removeAutoInstrumentedClasses to remove instrumented class list by calling retransform.
         *
         */
        removeAutoInstrumentedClasses(asSettings);
        
        //ND Session stopped so setting the flag to false so that its get on next on AutoInstrumentation session.
        asSettings.isDebugSessionMode = false;
        // These flags on the settings object passed in mark the session as ended for whoever reads
        // them next.
        asSettings.aiStatus = "Completed";
        
        if(NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDAutoSensorStacktrace =  AutoInstrumentation Session Finished  : Duration Completed  :" + asSettings.getAutoInstrTotalDuration());
      }

    } catch (Exception e) {
      // An exception in one sample is logged and swallowed, so the caller can go on sampling with
      // the next call.
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumenatation" , "calling handleDebugSession", "Exception occured, : ", e);
    }
  }

  /**
   * Method to parse the stack trace elements of a thread and populate the autoInstrMap
   * @param stackTraceElements stack of one thread
   */
  public static void processStackElements(StackTraceElement[] stackTraceElements,NDASSettings asSettings, NDAutoInstrumentCollection collection, ArrayList<String> blackListMethods)
  {
    // Frames are indexed as Thread stack traces are returned, with index 0 the innermost, most
    // recent call.
    int currStackDepth = stackTraceElements.length;
    int minStackDepth = asSettings.getMinAutoInstrStackDepth();
    // The weights are read from the settings on every call, so a settings change applies from the
    // next stack processed.
    int exceptionWeight = asSettings.getExceptionWeight();
    int entryPointWeight = asSettings.getEntryPointWeight();

    // An empty stack contributes nothing.
    if(0 == currStackDepth) {
      if(getAutoInstrTraceLevel() > 2) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: Current Thread is not having any depth. Thread=");
      }
      return;
    }

    // Threads shallower than the minimum depth are ignored entirely.
    if(minStackDepth > currStackDepth) {
      if(getAutoInstrTraceLevel() > 2) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: Current Thread's depth is less than minAutoInstrStackDepth. Thread=");
      }
      return;
    }

    // These are budgets, not weights. They start at the weight values and are counted down for
    // each weighted frame of this one stack, so with an exception weight of 3 only the first 3
    // exception frames of each stack get the weight.
    int maxPrevExitMethods = asSettings.getEntryPointWeight();
    int maxPrevExcepMethods = asSettings.getExceptionWeight();

    for (int i = 0; i < currStackDepth; i++) 
    {
      //Stop once the remaining depth is below minStackDepth
      if(currStackDepth - i < minStackDepth)
        break;

      // Worked case for the break above: with depth 10 and minimum 3, i runs from 0 to 7, and the
      // two outermost frames are skipped because 10 - 8 = 2 < 3.
      StackTraceElement ste = stackTraceElements[i];
      String className = ste.getClassName();
      String methodName = ste.getMethodName();

      // The key is class name plus method name only, so all overloads of a method share one
      // counter.
      String fqm = className + "." + methodName;
      if(getAutoInstrTraceLevel() > 2) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: className found=" + className + "methodName=" + methodName);
      }

      boolean isBlackList = false;
      //Populate the autoInstrMap
      Counter countObj = collection.autoInstrMap.get(fqm);
      // The blacklist and size checks run only the first time a method is seen; once a counter
      // exists it is just incremented.
      if (null == countObj)
      {
        //Skip fqm already known to be blacklisted
        if(collection.blackListfqm.contains(fqm)) 
          continue;

        //Check if it available in BlackList list  
        for(String blm : blackListMethods)
        {
          // This is a prefix match, so an entry such as "com.foo." blacklists every method of
          // classes under that package. A hit is cached in blackListfqm so later samples skip this
          // loop.
          if(fqm.startsWith(blm))
          {
            isBlackList = true;
            collection.blackListfqm.add(fqm);
            break;
          }
        }

        if(isBlackList)
          continue;

        //Now create the FQM object and insert into autoInstrMap
        if(collection.autoInstrMap.size() >= asSettings.getAutoInstrMapSize())
        {
          // A full map rejects new methods without caching the decision, so those methods are
          // checked again on every later sample.
          if(getAutoInstrTraceLevel() > 1)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoInstrMapSize  Map Size reached. discarding Method=" + fqm);
          }
          continue;
        }

        //Create Method Counter and insert in Map	
        countObj = new Counter(fqm);
        collection.autoInstrMap.put(fqm, countObj);

        //check if its exception class
        if(className.contains("Exception") || className.endsWith("Error"))
        {
          // The test is purely textual: any class name containing "Exception" or ending in "Error"
          // counts, for example "com.x.ExceptionMapper" as well.
          countObj.isExceptionClass = true;               
        }

        //Mark entry, DB, NoSQL, exception type and Play classes as exit points
        if(NDClassTypeConfig.isClassEntry(className) || NDClassTypeConfig.isDBClass(className) || NDClassTypeConfig.isNoSQLClass(className) || NDClassTypeConfig.isClassExceptionType(className)|| NDClassTypeConfig.isPlayClass(className, "playEntryPoint")|| NDClassTypeConfig.isPlayAsyncClass(className, "playAsyncEntryPoint"))
          countObj.isExitPoint = true;

        if(getAutoInstrTraceLevel() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoInstrument - Found New FQM " + fqm);

      }

      //Increment Counter: exception and exit point methods are incremented by their weight
      //(for a limited number of them), all others by 1
      if(countObj.isExceptionClass && 0 <= --maxPrevExcepMethods)
      {
        // Pre-decrement: with an exception weight of 2 the budget goes 1, 0, -1, so the first two
        // exception frames get the weight and the third falls through to the exit-point test or a
        // plain count.
        countObj.incrementWeight(exceptionWeight);
      }
      else if(countObj.isExitPoint && 0 <= --maxPrevExitMethods)
      {
        // Exit points use their own budget in the same way; a frame that is both an exception
        // class and an exit point spends the exception budget first.
        countObj.incrementWeight(entryPointWeight);
      }
      else
      {
        // A plain frame, or a weighted frame whose budget is used up, adds 1.
        countObj.incrementCount();
      }
    }
  }

  /**
   * Sorts a copy of the counters by Counter's own natural ordering, which leaves the map itself
   * untouched. At trace level above 1 the whole map is logged as well.
   */
  public List<Counter> getCurrentTopFreqMethodList() {
    List<Counter> currentTopMethods = new ArrayList<>(ndAutoInstrumentCollection.autoInstrMap.values());
    if(getAutoInstrTraceLevel() > 1)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "  AutoInstrMap :" + ndAutoInstrumentCollection.autoInstrMap.size() + " Values :  " + ndAutoInstrumentCollection.autoInstrMap.toString());
    }
    Collections.sort(currentTopMethods);
    return currentTopMethods;
  }

  /**
   * Does the same as getCurrentTopFreqMethodList, for the counters in autoFlowpathInstrMap.
   */
  public List<Counter> getCurrentFlowpathTopFreqMethodList() {
    List<Counter> currentTopMethods = new ArrayList<>(ndAutoInstrumentCollection.autoFlowpathInstrMap.values());
    if(getAutoInstrTraceLevel() > 1)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "   AutoFlowpathInstrMap :" + ndAutoInstrumentCollection.autoFlowpathInstrMap.size() + " Values :  " + ndAutoInstrumentCollection.autoFlowpathInstrMap.toString());
    }
    Collections.sort(currentTopMethods);
    return currentTopMethods;
  }


  /**
   * Method to remove all the classes which are present in AutoInstrumentedClassList and call retransform
   * method on them.
   */
  public static void removeAutoInstrumentedClasses(NDASSettings asSettings) {

    try{
      // Works on the instance registered with NDSys, not on any instance of the caller, and
      // returns quietly when none is registered.
      NDAutoInstrumentation autoInstrumentation = NDSys.ndAutoSensorUsingStackTrace.getAutoInstrumentation(); 
      if(autoInstrumentation == null)
      {
        if(NDSys.getBCITrace() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation" , "removeAutoInstrumentedClasses", "Returning as AutoInstrumentation Obj is Null :" );
        return;
      }

      if(asSettings.isRemoveAutoInstrMethods()){
        
        // The flag is cleared before retransforming, so later calls take the else branch instead
        // of retransforming again.
        asSettings.isRemoveAutoInstrMethods = false;
        if(NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDAutoSensorStacktrace =  AutoInstrumentation Session Finished  :  Total Classes :" + autoInstrumentation.ndAutoInstrumentCollection.autoInstrClassList.size());  
        // The names are copied into a separate set because retransformClasses removes each name it
        // handles; the collection's autoInstrClassList stays intact.
        HashSet<String> classesToRetransform = new HashSet<String>();

        for(String className : autoInstrumentation.ndAutoInstrumentCollection.autoInstrClassList)
        {
          classesToRetransform.add(className);
        }

        HashSet<String> autoNewInstrMethodList = new HashSet<String>();
        // The auto-instrumented method list is replaced with a new empty set before the classes
        // are retransformed.
        autoInstrumentation.ndAutoInstrumentCollection.autoInstrMethodList = autoNewInstrMethodList;

        retransformClasses(classesToRetransform);

        if(NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDAutoSensorStacktrace = AutoInstrumentation Session Finished  : Removing Instrumentation, Total Classes retransformed  :" + classesToRetransform.size());
      }
      else
      {
        // When removal is disabled, the classes stay instrumented and their names are added to
        // NDSys's global auto-instrumented list instead.
        if(NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not Removing classes from Autonstrumented List as Keyword isRemoveAutoInstrMethods is not enabled");

        //Add Class List to the global auto-instrumented class list
        NDSys.autoGlobalInstrClassList.addAll(autoInstrumentation.ndAutoInstrumentCollection.autoInstrClassList);
        if(NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AI  : Global Auto-InstrList is created having size :  " +  NDSys.autoGlobalInstrClassList.size() + " where ndcollection class list has size :  " + autoInstrumentation.ndAutoInstrumentCollection.autoInstrClassList.size());  
      }

    }catch (Exception e) {
      // Failures are logged only when BCI error logging is enabled above 0.
      if(NDSys.getEnableBCIErrorlog() > 0)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "removeAutoInstrumentedClasses", "Error while removing auto-Instrumentation", e);
      }
    }
  }

  /**
   * Retransforms each loaded class whose name is in the given set, removing each name from the
   * caller's set once it succeeds and returning as soon as the set is empty. Names containing
   * "$$Lambda" or "com.dorrerio.nd" are skipped and never removed, so while such a name is present
   * the loop scans every loaded class. A name is removed at its first match, so only the first
   * loaded class with that name is retransformed when several class loaders define it. Failures
   * for one class, Errors included, are logged and the scan moves on.
   */
  public static void retransformClasses(HashSet<String> currentClassList)throws UnmodifiableClassException {
    
    // A null or empty set returns before the loaded classes are queried.
    if(null == currentClassList || currentClassList.size() == 0)
    {
      if(autoInstrTraceLevel > 0) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without retransforming as no change found in classes provided for autoInstrumentation : " + (currentClassList == null ? 0 : currentClassList.size()));
      return;
    }
    
    // getAllLoadedClasses returns a snapshot of every class the JVM has loaded, so this loop can
    // be long.
    Class[] c = NDSys.instrumentation.getAllLoadedClasses();
    for (int i = 0; i < c.length; i++) 
    {
      try {
        if(currentClassList.contains(c[i].getName()))
        {
            if(c[i].getName().contains("$$Lambda") || c[i].getName().contains("com.dorrerio.nd"))
              continue;
            NDSys.instrumentation.retransformClasses(c[i]);
            currentClassList.remove(c[i].getName());
            if (autoInstrTraceLevel > 1) 
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AutoInstrumentation Retransforming : " + c[i].getName() + " is retransformed successfully.");
        }
            
        // Once every requested name has been handled, there is no reason to scan the remaining
        // classes.
        if(currentClassList.size() == 0)
          return;
      } catch (Exception ex) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "retransformClasses", "Exception occured, while transforming thread class : "+ c[i].getName(), ex);
      } 
      catch(Error e) {
        // Errors are caught as well and logged as a trace line, so one class cannot end the scan.
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoInstrumentation ,Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
      }
    }
    return;
  }
 
  /**
   * This method return the elapsed time from start to current date.
   */
  public static String getElapsedTime(long startTime) {

    Date start_Time = new Date(startTime);
    Date current_Time = new Date(System.currentTimeMillis());
    // Example: if the session started 3,725,000 ms ago, the difference formats as 01:02:05.
    long elapsed = (current_Time.getTime() - start_Time.getTime());

    Date d = new Date(elapsed);
    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
    // The difference is formatted as a date at the epoch plus the elapsed time, so GMT keeps a
    // local offset out of the hours. HH wraps at 24, so 25 hours shows as 01:00:00.
    df.setTimeZone(TimeZone.getTimeZone("GMT"));
    return df.format(d);
  }

  /**
   * This method return the Difference between start time and total duration in time format.
   */
  public static String getDurationTime(long startTime, long duration) {  

    Date start_Time = new Date(startTime);
    Date total_Time = new Date(duration);
    // The "duration" argument is used as an end timestamp (dumpInstrumentationLists passes the
    // session end time), so the result is the planned session length; for example, start 1,000,000
    // and end 4,600,000 give 01:00:00.
    long elapsed = (total_Time.getTime() - start_Time.getTime());

    Date d = new Date(elapsed);
    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
    df.setTimeZone(TimeZone.getTimeZone("GMT"));
    return df.format(d);
  }


  public static void dumpInstrumentationLists() {

    try
    {
      NDAutoInstrumentation autoInstrumentation = NDSys.ndAutoSensorUsingStackTrace.getAutoInstrumentation();	

      // These are the collection's own set, lists and map, read directly rather than copied.
      HashSet<String> autoCurrInstrMethods= autoInstrumentation.ndAutoInstrumentCollection.autoInstrMethodList;
      List<Counter> autoCurrInstrCounterMethods = autoInstrumentation.ndAutoInstrumentCollection.autoInstrMethodCounterList;

      List<Counter> topAutoInstrMethodList = autoInstrumentation.ndAutoInstrumentCollection.topAutoInstrMethodList;

      List<Counter> nonInstrumentedList =autoInstrumentation.ndAutoInstrumentCollection.nonInstrumentedList;
      Map<String, Counter> instrumentedMethods = autoInstrumentation.ndAutoInstrumentCollection.autoFlowpathInstrMap;

      String currFile = NDSys.getNDHome() + "/logs/" + NDSettings.ndASSettings.getAutoInstrSessionName() + "_AI.txt" ;
      File f = new File(currFile);
      // An existing report for the same session name is deleted first; the result of the delete is
      // not checked.
      if(f.exists()){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File already exits - hence removing" + currFile);
        f.delete();
      }

      //Create elapsedTime, totalduration entry
      String elapsed = getElapsedTime(NDSettings.ndASSettings.getAutoInstrStartTime());
      String duration = getDurationTime(NDSettings.ndASSettings.getAutoInstrStartTime(),NDSettings.ndASSettings.getAutoInstrTotalDuration());

      currFile = NDSys.getNDHome() + "/logs/" + NDSettings.ndASSettings.getAutoInstrSessionName() + "_AI.txt" ;

      // The method-level variant adds a level to each method, and the other variant filters by
      // duration instead. Both pass a null session name, which the profile writers use only when
      // NDDynamicDiagnostics.enableDDAI is on.
      if(NDSettings.ndASSettings.isMethodInstrLevelEnable())
      {
        getInstrProfilewithMethodLevel(autoCurrInstrMethods, nonInstrumentedList, instrumentedMethods,null);
      }
      else
      {	
        getInstrProfileForInstrumentedMethods(autoCurrInstrMethods, instrumentedMethods,null);
      }
      
      FileWriter writer = new FileWriter(currFile);
      writer.write("************************************  AUTO-INSTRUMENTATION  ****************************************");
      writer.write("\n");
      writer.write("#Start_Time : " +  new Date(NDSettings.ndASSettings.getAutoInstrStartTime()));
      writer.write("\n");	

      // This is the session's planned end, the same end-time setting that handleDebugSession
      // compares against.
      writer.write("#End_Time : " +  new Date(NDSettings.ndASSettings.getAutoInstrTotalDuration()));
      writer.write("\n");	

      writer.write("#Elapsed Time : " +  elapsed);
      writer.write("\n");	

      writer.write("#Total Duration : " +  duration);
      writer.write("\n");	
      writer.write("#No of cycles : " +  autoInstrumentation.cycle);
      writer.write("\n");		

      // Counts the entries of autoInstrMethodList, which the header labels as methods without
      // overloading.
      writer.write("#Total Instrumented Methods without overloading :" +  autoCurrInstrMethods.size());
      writer.write("\n");	
      writer.write("#Total Considered Methods : " +  topAutoInstrMethodList.size());
      writer.write("\n");		
      writer.write("#Total removed Methods : " + nonInstrumentedList.size());
      writer.write("\n");	

      writer.write("# <FQM>| <I:(instrumented) / C :(consisdered) / R :(remove) >| < Total Count > | < Total Duration > | < Added TimeStamp > | < Remove TimeStamp > ");	
      writer.write("\n");	
      
      int count =  writeAutoInstrList(instrumentedMethods, autoCurrInstrMethods, writer, "I");
      writeAutoInstrList(topAutoInstrMethodList, writer, "C");
      writeAutoInstrList(nonInstrumentedList, writer, "R");
      
      writer.write("#All current AutoInstrumented and executed method counts in flowpath :" + count);
      writer.flush();
      writer.close();
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "dumpInstrumentationLists", "Exception occured, while dumping List : " , e);	
    }
  }

  /**
   * Writes one row per flowpath counter not marked as removed, in the form
   * fqm|type|count|duration|added|removed, and returns how many rows were written; currInstrList
   * is used only for the trace line. A failure on one entry is logged and that entry is skipped,
   * while a failure outside the loop returns 0.
   */
  public static int writeAutoInstrList(Map<String, Counter> instrumentedMethods, HashSet<String> currInstrList, FileWriter fw, String type)
  {
    try
    {
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "current Instrumented List:" + currInstrList.size() + "values :" + currInstrList.toString());

      Set<Entry<String, Counter>> entryset = instrumentedMethods.entrySet();

      int count = 0;

      for(Entry<String, Counter> entry : entryset)
      {
        try
        {
          String fqm = entry.getKey();
          Counter counter = entry.getValue();

          if(counter.isMethodRemoved == true)
            continue;
          //Throws for an fqm without parameter list, which is then not written
          String fqnwoparam = fqm.substring(0, fqm.indexOf('('));
          counter = entry.getValue();
          count++;
          

          fw.write(counter.getFqm() + "|" + type + "|" + counter.getCount() + "|" + counter.getDuration() + "|" + counter.getAddedTimeStamp() + "|" + counter.getRemoveTimeStamp());
          fw.write("\n");

        }catch(Exception ex){
          if (NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "writeAutoInstrList", "Exception while getting index of FQM ", ex); 
        }
      }

      return count;

    }catch(Exception ex){
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "writeAutoInstrList", " Exception while getting no of Instrumented methods", ex); 
    }

    return 0;
  }

  /**
   * Writes an XML instrumentation profile of the flowpath methods that matter by time. It totals
   * the duration of all entries, keeps each method whose average duration is above the configured
   * threshold or whose share of the total is above 1%, then writes the sorted names grouped into
   * package, class and method elements with running ids. Constructors, static initialisers and
   * removed methods are left out. The file is NDHome/logs/<name>.xml, named from sessionName when
   * NDDynamicDiagnostics.enableDDAI is on and from the settings otherwise; an existing file is
   * deleted first, and the writer is closed in finally.
   */
  public static void getInstrProfileForInstrumentedMethods(HashSet<String> autoCurrInstrMethods,
                                                            Map<String, Counter> instrumentedMethods, String sessionName) {

    String currFile = null;
    if(NDDynamicDiagnostics.enableDDAI){
      currFile = NDSys.getNDHome() + "/logs/" + sessionName + ".xml";
    }else{
      currFile = NDSys.getNDHome() + "/logs/" + NDSettings.ndASSettings.getAutoInstrSessionName() + ".xml" ;
    }
    File f = new File(currFile);
    FileWriter fw = null;
    try{

      if(f.exists()){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File already exits - hence removing" + currFile);
        f.delete();
      }
      f = new File(currFile);

      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "In getInstrProfileForInstrumentedMethods : " + autoCurrInstrMethods.size());
      fw = new FileWriter(currFile);

      String pkg = null;
      String cls = null;
      String method = null;
      String name = null;

      String prevpkg = null;
      String prevcls = null;
      int id = 1;
      int lastDotIdx = 0;

      Boolean firstpkgIns = false;
      Boolean firstclsIns = false;
      Boolean clsIns = false;
      Boolean checkInput = false;
      Boolean pkgLevelIns = false;
      Boolean clsLevelIns = false;

      Boolean pkglevel = false;

      // The TreeSet sorts names lexicographically and drops duplicates; the grouping below relies
      // on the methods of one package and class being adjacent.
      SortedSet<String> lines = new TreeSet<String>();
      //check wheather it method is instrumented and are a part of flowpath
      Set<Entry<String, Counter>> mapList = instrumentedMethods.entrySet();

      long totalDuration = 0;
      long avgDuration = 0;
      long methodCommDurationPct = 0;
      Counter methodCounter;

      // The total includes removed, constructor and static-initialiser entries, so their time
      // lowers each kept method's percentage.
      for (Entry<String, Counter> entry : mapList) {
        methodCounter = entry.getValue();
        totalDuration += methodCounter.getDuration();
      }

      if(NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getInstrProfileForInstrumentedMethods- total Instrumented Method duration" + totalDuration);

      for (Entry<String, Counter> entry : mapList) {
        String line =  entry.getKey();
        Counter methodCnt = entry.getValue();
        line = line.trim();
        if (!line.isEmpty() && line.charAt(0) != ' ') {
          // skip init and clinit methods and removed methods
          if (line.contains("<init>") || line.contains("<clinit>") || methodCnt.isMethodRemoved()) {
            continue;
          }else{

            if (methodCnt.getCount() != 0) {
              // Integer average: a duration of 250 over 3 calls gives 83.
              avgDuration = methodCnt.getDuration()/ methodCnt.getCount();
            } else {
              avgDuration = 0;
            }
            if(totalDuration!=0) {        
              // Multiplied by 100 as a long before dividing, so for example 50 out of 1,000 gives
              // 5, and any share under 1% truncates to 0.
              methodCommDurationPct = (methodCnt.getDuration()*100L) / totalDuration;
            }
            if(NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getInstrProfileForInstrumentedMethods- FQM Details"
                                                                    + methodCnt.toString() + " : commulativeDurationPercentage: " 
                                                                    + methodCommDurationPct + "  :average duration: " 
                                                                    + avgDuration);
            //Skip methods with low average duration and at most 1% of the total duration
            if(!(avgDuration <= NDSettings.ndASSettings.getAutoInstrDurationThreshold() && methodCommDurationPct <= 1)){
              // Example: with a threshold of 10, an average of 4 at a 1% share is skipped, while
              // an average of 11, or a 2% share, keeps the method.
              checkInput = true;
              lines.add(line);
            }

          }
        }
      }
      
      // The header is written only if at least one method was kept; otherwise the file stays
      // empty.
      if(checkInput)
      {
        //writing the whole input line into instrumentation Profile format.
        fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><instrumentationprofile>\n");
      }
      Iterator itr = lines.iterator();
      while (itr.hasNext()) {
        String linetmp = (String) itr.next();
        Boolean methodLevelIns = false;
        try
        {
          // Splitting example: "com.acme.Foo.bar()" gives package "com.acme", class "Foo" and
          // method "bar()". A name with fewer than two dots makes the class substring start past
          // the end and throw, so it is logged and skipped.
          lastDotIdx = linetmp.lastIndexOf('.');
          if (-1 == lastDotIdx) {
            lastDotIdx = linetmp.length();
          }
          name = linetmp.substring(0, lastDotIdx);

          int dotIdx = name.lastIndexOf('.');
          if (-1 == dotIdx) {//No pkg as not '.' found
            dotIdx = name.length();//just assign length
          }
          pkg = name.substring(0, dotIdx);
          cls = name.substring(dotIdx + 1);
        }
        catch(Exception e)
        {
          if (NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "getInstrProfileForInstrumentedMethods", " Exception in pkg ,cls name due to substring method , Invaild line is" + linetmp, e);

          continue;
        }

        //If package is of previous package And package level instrumentation is present then skip writing because we have already instrument all the class in this package.
        if (!pkg.equals(prevpkg)) {
          pkgLevelIns = false;
          prevcls = null;
        }
        if(pkgLevelIns && pkg.equals(prevpkg)) {
          pkglevel = true;
          continue;
        }
        //Skip if class level instrumentation is present for the current class
        if (clsLevelIns && cls.equals(prevcls)) {
          continue;
        } else {
          //method level instrumentation
          method = linetmp.substring(lastDotIdx + 1);
          method = method.trim();
          pkglevel = false;
          //setting directly any line that come under in this codition have some method instrumentation			
          methodLevelIns = true;
          // A class element is closed before a new class opens. prevcls is cleared when the
          // package changes, so the same class name under a new package closes and reopens
          // the class element.
          if (firstclsIns) {
            if (cls.equals(prevcls) && pkgLevelIns) {
              fw.write("</class>\n");
            }
            if (!cls.equals(prevcls) && pkglevel) {
              fw.write("</class>\n");
            }
            if (!cls.equals(prevcls) && (!pkglevel) && (!pkgLevelIns)) {
              fw.write("</class>\n");
            }
          }

          // A package element is closed only after one has been opened, and only when the package
          // changes.
          if (firstpkgIns) {
            if (!pkg.equals(prevpkg)) {
              fw.write("</package>\n");
            }
          }

          // Opening a package records it as prevpkg, so the following methods of the same package
          // stay inside it.
          if (!pkg.equals(prevpkg)) {
            fw.write("<package>\n");
            fw.write("<name>" + pkg + "</name>\n");
            fw.write("<instrument>yes</instrument>\n");
            firstpkgIns = true;
            prevpkg = pkg;
            if(pkgLevelIns)
              continue;
          }
          // A new class element opens whenever the class name differs from the last one written
          // inside the current package.
          if (!cls.equals(prevcls)) {
            fw.write("<class>\n");
            fw.write("<name>" + cls + "</name>\n");
            fw.write("<instrument>yes</instrument>\n");
            fw.write("<type>class</type>\n");
            prevcls = cls;
            firstclsIns = true;
            clsIns = true;
          }
          // Ids start at 1 and keep increasing across the whole file, not per class; the third
          // method written gets id 3.
          if (methodLevelIns) {
            fw.write("<method>\n");
            fw.write("<name>" + method + "</name>\n");
            fw.write("<instrument>yes</instrument>\n");
            fw.write("<id>" + id + "</id>\n");
            fw.write("</method>\n");
            id++;
          }

        }
      }//ends with while loop
      // The loop closes a class only when the next one starts, so the last open class element is
      // closed here.
      if(clsIns)
      {
        if(!pkglevel && !pkgLevelIns)	//If pkglevel flag is not true first and first clsflag is true then end tag class , if we dopn't add && condition then end tag 
          //will be added which is already added so duplicate tag class will be added	
        {
          fw.write("</class>\n");
        }
      }
      // The final package and the root element are closed only when the header was written, so the
      // file stays empty when nothing was kept.
      if(checkInput)
      {
        fw.write("</package>\n");
        fw.write("</instrumentationprofile>");
        fw.write("\n");
      }
    } catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "getInstrProfileForInstrumentedMethods", "Error in generating xml for selected instrumented list", e);
    }
    finally
    {
      try { if(fw != null) fw.close(); } catch(IOException e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "getInstrProfileForInstrumentedMethods", "Error in closing xml file", e);
      }
    }
  }

  /**
   * Assigns each flowpath method a level from 1 to 4 by cumulative invocation share. Methods are
   * sorted by average duration, slowest first, and a running total of their counts is compared
   * with cumulative percentage thresholds of the total invocation count. The counters are added to
   * totalMethod, each gets setMethodLevel, and instrlines receives the trimmed fqm mapped to its
   * level, skipping constructors and static initialisers. nonInstrumentedList and
   * autoCurrInstrMethods are only logged, and an exception is logged and leaves instrlines as
   * filled so far.
   */
  public static void setTraceLevelofMethods (HashSet<String> autoCurrInstrMethods
                                             ,List<Counter> nonInstrumentedList
                                             ,Map<String, Counter> instrumentedMethods
                                             ,List<Counter> totalMethod
                                             ,SortedMap<String,Integer> instrlines) 
  {
    try
    {
      int totalInvocationCount = 0;

      totalMethod.addAll(instrumentedMethods.values());

      try
      {
        if(NDSys.getBCITrace() > 1)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setTraceLevelofMethods,autoCurrInstrMethods size without Overloading ->" + autoCurrInstrMethods.size()
                                 + "nonInstrumentedList size with Overloading-> " + nonInstrumentedList.size() 
                                 + "total Method size with Overloading->" + totalMethod.size());
        }
      }catch(Exception ex)
      {
        if(NDSys.getEnableBCIErrorlog() > 2)
          NDListener.logBCIError(Server.TestRunIDValue,"setTraceLevelofMethods geting exception --" );
      }  

      // Ordering is by average duration (duration / count), highest first; a method whose
      // count is 0 is taken as average 0. The averages are compared as longs.
      Collections.sort(totalMethod, new Comparator() {
        public int compare(Object o1, Object o2) {
          Counter obj1 = (Counter) o1;
          Counter obj2 = (Counter) o2;
          long avg1 = obj1.getCount() != 0 ? obj1.getDuration()/obj1.getCount() : 0;
          long avg2 = obj2.getCount() != 0 ? obj2.getDuration()/obj2.getCount() : 0;
          return Long.compare(avg2, avg1);
        }

      } );

      //Sorted by average duration in descending order

      for(Counter countObj : totalMethod){
        String line = countObj.getFqm().trim();
        if(!line.isEmpty() && line.charAt(0) != ' ' ) {
          if (line.contains("<init>") || line.contains("<clinit>"))
            continue;
          // The total counts only the entries that will receive a level, so the percentages below
          // are shares of non-constructor invocations.
          totalInvocationCount +=countObj.getCount();
        }
      }

      int count = 0;
      // default invocation count thresholds, used when the level setting cannot be parsed
      int countLevel1 = 35;
      int countLevel2 = 25;
      int countLevel3 = 25;
      try {
        String[] allFields = null;
        // The setting is split on the literal text "%20" and needs four fields: the first is not
        // used, and the next three are percentages that add up cumulatively. For example,
        // "a%2050%2030%2020" with 1,000 invocations gives thresholds of 500, 800 and 1,000.
        allFields = NDSettings.ndASSettings.getAutoMethodInstrLevel().split("%20");

        int start = 0;

        // A wrong field count is logged but parsing still goes on. Too few fields throw on the
        // index and a non-number throws in valueOf, and either case leaves the default thresholds
        // in place.
        if((allFields.length - start) != 4 ) { 
          NDListener.logBCIError(Server.TestRunIDValue, " Invalid number of fields  : " + NDSettings.ndASSettings.getAutoMethodInstrLevel());
        }
        int level1Percentage = Integer.valueOf(allFields[start+1]);
        int level2Percentage = level1Percentage + Integer.valueOf(allFields[start+2]);
        int level3Percentage = level2Percentage + Integer.valueOf(allFields[start+3]);   
        // The product is computed in long before the divide, so a large total invocation count
        // times a percentage does not overflow.
        countLevel1 = (int) (((long) totalInvocationCount * level1Percentage)/100);
        countLevel2 = (int) (((long) totalInvocationCount * level2Percentage)/100);
        countLevel3 = (int) (((long) totalInvocationCount * level3Percentage)/100);        
      } catch(Exception ex) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue,"setTraceLevelofMethods| Getting Exception: pass value by user" + NDSettings.ndASSettings.getAutoMethodInstrLevel());
      }

      if(totalMethod!=null)
      {
        if(NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Object list of fqm " + totalMethod.toString());
      } 

      for(Counter countObj : totalMethod){
        String line = countObj.getFqm().trim();
        if(!line.isEmpty() && line.charAt(0) != ' ' ) {
          if (line.contains("<init>") || line.contains("<clinit>"))
            continue;
          // The trace divides by the count, which throws for a count of zero; the empty catch
          // keeps that from stopping the levelling.
          try
          {if(NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Fqm in level xml" + "-current fqm" + countObj.getFqm()+"current fqm invocation count "+countObj.getCount()+"average duration"+(countObj.getDuration()/countObj.getCount()));
          }catch(Exception e) {}
          // The running total decides the level: with thresholds 500, 800 and 1,000, a method that
          // brings the total to 400 gets level 1, to 700 level 2, to 950 level 3, and past 1,000
          // level 4. Because the list is sorted slowest first, the slowest methods fill level 1.
          count += countObj.getCount();
          if (count <= countLevel1)
            countObj.setMethodLevel(1);
          else if (count > countLevel1 && count <= countLevel2)
            countObj.setMethodLevel(2);
          else if (count > countLevel2 && count <= countLevel3)
            countObj.setMethodLevel(3);
          else
            countObj.setMethodLevel(4);
          // instrlines is keyed by the trimmed name, so a name that appears twice keeps the level
          // of its last occurrence.
          instrlines.put(line,countObj.getMethodLevel());
        }
      }
    } catch(Exception ex) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "setTraceLevelofMethods|Getting Exception in setTraceLevelofMethods. : " + ex);
    }
  }
  /**
   * Writes the same package, class and method XML profile as
   * getInstrProfileForInstrumentedMethods, to the same file name. Here the method list and each
   * method's level come from setTraceLevelofMethods, and a level element is added per method. No
   * duration threshold or removed-flag filter is applied; only constructors and static
   * initialisers are left out, inside setTraceLevelofMethods. Write errors are logged and the
   * writer is closed in finally, while the outer catch logs failures from building the file name.
   */
  public static void getInstrProfilewithMethodLevel(HashSet<String> autoCurrInstrMethods
                                                    ,List<Counter> nonInstrumentedList
                                                    ,Map<String, Counter> instrumentedMethods
                                                    ,String sessionName) {
    try{

      String currFile = null;
      if (NDDynamicDiagnostics.enableDDAI)
      {
        currFile = NDSys.getNDHome() + "/logs/" + sessionName + ".xml";
      }
      else
      {
        currFile = NDSys.getNDHome() + "/logs/" + NDSettings.ndASSettings.getAutoInstrSessionName() + ".xml" ;
      }

      File f = new File(currFile);
      FileWriter fw = null;
      try{

        if(f.exists()){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File already exits - hence removing" + currFile);
          f.delete();
        } 
        f = new File(currFile);
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "In getInstrProfileForInstrumentedMethods : " + autoCurrInstrMethods.size());
        fw = new FileWriter(currFile);
        String pkg = null;
        String cls = null;
        String method = null;
        String name = null;

        String prevpkg = null;
        String prevcls = null;
        int id = 1;
        int lastDotIdx = 0;

        Boolean firstpkgIns = false;
        Boolean firstclsIns = false;
        Boolean clsIns = false;
        Boolean checkInput = false;
        Boolean pkgLevelIns = false;
        Boolean clsLevelIns = false;

        Boolean pkglevel = false;

        int level = 1;

        SortedMap<String,Integer> instrlines = new TreeMap<String,Integer>();

        List<Counter> totalMethod = new ArrayList<Counter>();
        // Levels are computed before any XML is written, so whether the header appears depends on
        // at least one method having received a level.
        setTraceLevelofMethods(autoCurrInstrMethods,nonInstrumentedList,instrumentedMethods,totalMethod,instrlines);
        if(instrlines.size()>0)
        {
          checkInput = true;
        }
        
        if(checkInput)
        {
          //writing the whole input line into instrumentation Profile format.
          fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><instrumentationprofile>\n");
        }
        int count = 0;

        // The TreeMap iterates in name order, which keeps the methods of one package and class
        // adjacent for the grouping below.
        for (Entry<String, Integer> entry : instrlines.entrySet()) {
          count++;
          String linetmp =  entry.getKey();
          level = entry.getValue();
          Boolean methodLevelIns = false;
          try
          {
            lastDotIdx = linetmp.lastIndexOf('.');
            if (-1 == lastDotIdx) {
              lastDotIdx = linetmp.length();
            }
            name = linetmp.substring(0, lastDotIdx);

            int dotIdx = name.lastIndexOf('.');
            if (-1 == dotIdx) {//No pkg as not '.' found
              dotIdx = name.length();//just assign length
            }
            pkg = name.substring(0, dotIdx);
            cls = name.substring(dotIdx + 1);
          }
          catch(Exception e)
          {
            if (NDSys.getEnableBCIErrorlog() > 0)
              NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "getInstrProfilewithMethodLevel", " Exception in pkg ,cls name due to substring method , Invaild line is" + linetmp, e);
            continue;
          }

          //If package is of previous package And package level instrumentation is present then skip writing because we have already instrument all the class in this package.
          if (!pkg.equals(prevpkg)) {
            pkgLevelIns = false;
            prevcls = null;
          }
          if(pkgLevelIns && pkg.equals(prevpkg)) {
            pkglevel = true;
            continue;
          }
          //Skip if class level instrumentation is present for the current class
          if (clsLevelIns && cls.equals(prevcls)) {
            continue;
          } else {
            //method level instrumentation
            method = linetmp.substring(lastDotIdx + 1);
            method = method.trim();
            pkglevel = false;
            //setting directly any line that come under in this codition have some method instrumentation			
            methodLevelIns = true;
            if (firstclsIns) {
              if (cls.equals(prevcls) && pkgLevelIns) {
                fw.write("</class>\n");
              }
              if (!cls.equals(prevcls) && pkglevel) {
                fw.write("</class>\n");
              }
              if (!cls.equals(prevcls) && (!pkglevel) && (!pkgLevelIns)) {
                fw.write("</class>\n");
              }
            }

            if (firstpkgIns) {
              if (!pkg.equals(prevpkg)) {
                fw.write("</package>\n");
              }
            }

            if (!pkg.equals(prevpkg)) {
              fw.write("<package>\n");
              fw.write("<name>" + pkg + "</name>\n");
              fw.write("<instrument>yes</instrument>\n");
              firstpkgIns = true;
              prevpkg = pkg;
              if(pkgLevelIns)
                continue;
            }
            if (!cls.equals(prevcls)) {
              fw.write("<class>\n");
              fw.write("<name>" + cls + "</name>\n");
              fw.write("<instrument>yes</instrument>\n");
              fw.write("<type>class</type>\n");
              prevcls = cls;
              firstclsIns = true;
              clsIns = true;
            }
            if (methodLevelIns) {
              fw.write("<method>\n");
              fw.write("<name>" + method + "</name>\n");
              fw.write("<instrument>yes</instrument>\n");
              // The 1 to 4 value that setTraceLevelofMethods gave this method.
              fw.write("<level>" + level + "</level>\n");
              fw.write("<id>" + id + "</id>\n");
              fw.write("</method>\n");
              id++;
            }
          }
        }
        if(clsIns)
        {
          if(!pkglevel && !pkgLevelIns)	//If pkglevel flag is not true first and first clsflag is true then end tag class , if we dopn't add && condition then end tag 
            //will be added which is already added so duplicate tag class will be added
          {
            fw.write("</class>\n");
          }
        }
        if(checkInput)
        {
          fw.write("</package>\n");
          fw.write("</instrumentationprofile>");
          fw.write("\n");
        }
      }catch(Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "getInstrProfilewithMethodLevel", "Error in generating xml for selected instrumented list", e);
      }
      finally
      {
        try { if(fw != null) fw.close(); } catch(IOException e) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "getInstrProfilewithMethodLevel", "Error in closing xml file", e);
        }
      }
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "getInstrProfilewithMethodLevel", "Error in generating xml for instrumented list", e);
    }
  }

  /**
   * Writes every counter in list order as fqm|type|count|duration|added|removed. Unlike the map
   * overload, it does not skip removed entries and does not catch, so an IOException reaches the
   * catch in dumpInstrumentationLists and ends the dump.
   */
  public static void writeAutoInstrList(List<Counter> currList, FileWriter fw, String type) throws IOException {
    for (Counter counter : currList) {
      fw.write(counter.getFqm() + "|" + type + "|" + counter.getCount() + "|" + counter.getDuration() + "|"
               + counter.getAddedTimeStamp() + "|" + counter.getRemoveTimeStamp());
      fw.write("\n");
    }
  }
}
