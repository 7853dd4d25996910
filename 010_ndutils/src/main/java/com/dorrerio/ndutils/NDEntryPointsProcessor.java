/*
 * Parses entry-point lines of the form name|type|mode and records each one in the
 * NDClassTypeConfig class and method maps chosen by its type. It then retransforms the loaded
 * classes whose entries changed. handleEntryPoints drives the sequence: parse, optional map dump,
 * retransform, then clear currentEntryList. Parsing builds a fresh NDEntryPointList and swaps it
 * in, while currentEntryList collects the changed class names that retransformClasses consumes.
 * retransformClasses also registers or drops Thread subclasses in the thread maps, and the two
 * custom logger getters read a field index back out of the stored type string.
 */
package com.dorrerio.ndutils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * All state and methods are static and unsynchronized, so every caller shares one set of lists and
 * counters.
 */
public class NDEntryPointsProcessor {

  public static ArrayList<String> currentEntryList = null; // classes whose entry points changed in the current update
  /**
   * Replaced as a whole at the end of each parse; it holds the method name of every added line of
   * a known type, an empty string for class-only lines, plus the run()V names of Thread subclasses
   * registered by retransformClasses.
   */
  public static HashSet<String> NDEntryPointList = new HashSet<String>();
  /**
   * Non-null only while parseEntryPointsFileFile runs; processEachEntryPoint adds to it, so that
   * method must only be reached from a parse.
   */
  private static HashSet<String> NDEntryPointListRuntime; // Temp variable used for new set of entry points
  private static boolean isKnownType = false; // whether the last saveInMaps call matched a known type
  
  /**
   * Set to the changed-class count when retransformClasses starts; each retransformed class lowers
   * it, each registered Thread subclass raises it, and the scan stops at zero.
   */
  private static int size = 0; // number of classes still to be retransformed

  /**
   * Type names matched against the second field of a line; the equalsIgnoreCase tests ignore case,
   * while the startsWith tests for Customlog, CustomErrorlog, CustomCallout:, genericEntry:,
   * playEntryPoint and Entry are case-sensitive.
   */
  private static final String LOG = "log";
  private static final String THREAD = "thread";
  private static final String EXCEPTION = "exception";
  private static final String XATRANSACTION = "XATransaction";
  private static final String ORACLE_DB = "oracleDB";
  private static final String DBCONNECTION = "DBConnection";
  public static final String MICROSOFT_DB = "microsoftDB";
  public static final String NEO4J_DB = "neo4jDB";
  public static final String CUSTOM_CALLOUT = "CustomCallout:"; // used to process variable part of custom callouts
  public static final String GENERIC_SERVICE_ENTRY = "genericEntry:";

  public static final String CUSTOM_LOG = "Customlog";
  public static final String CUSTOM_ERROR_LOG = "CustomErrorlog";
  public static final String PLAY_ENTRY = "playEntryPoint";
  public static final String MONGO_ENTRY = "mongodb";
  public static final String REDIS = "redis";
  public static final String IBM_DB = "ibmDB";
  public static final String OPENJPA_DB = "openJPADB";
  public static final String ENTRY = "Entry";
  public static final String MYSQL_DB = "mysqlDB";
  public static final String CASSANDRA = "cassandra";

  // Entry line format: <class or method name>|<type>|<mode>
  /**
   * This method is called to parse all entry points and add them to the map. 
   */
  public static void handleEntryPoints( String[] entryList ) {
    try {
      // A null array returns before any parsing, so the maps, NDEntryPointList and
      // currentEntryList stay as they were.
      if (null == entryList) {
        if (NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "entryList is null, so returning without processing entry point file.");
        return;
      }
      if (NDSys.getBCITrace() > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Calling handleEntryPoints");
      parseEntryPointsFileFile(entryList);
      if (NDSys.getBCITrace() > 1)
        NDClassTypeConfig.dumpAllHashTables();
      // Must run after parsing because it consumes the class names that parsing put into
      // currentEntryList.
      retransformClasses();
      // Clearing makes the next update start with no pending classes; the list object itself is
      // kept and reused.
      if (null != currentEntryList)
        currentEntryList.clear();
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "handleEntryPoints", "Exception in parsing entry points", e);
    }
  }

  private static void parseEntryPointsFileFile( String[] entryList ) {
    if (NDSys.getBCITrace() > 5) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseEntryPointsFile called:  length: " +  entryList.length);
    }
    
    // A fresh set per parse; names from the previous parse survive only through the thread filter
    // after the loop.
    NDEntryPointListRuntime = new HashSet<String>();

    for (String entryLine : entryList) {
      try {
        // This dot test looks at the whole line; the name field alone is checked again after
        // splitting.
        if (entryLine.length() == 0 || entryLine.startsWith("#") || entryLine.contains(".") == false) {
          // If no . means class name is either null or invalid
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "line is commented or null, hence going for next entry");
          continue;
        }

        // The pipe is escaped because split takes a regex. Example: a.b.Handler|Entry|1 gives
        // three fields; fields past the third are ignored, and split drops trailing empty fields,
        // so a.b.Handler|Entry| yields only two and is skipped.
        String[] fields = entryLine.split("\\|");
        if (fields.length < 3) {
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry does not containing all necessary 3 fields. entryLine: " + entryLine + " hence returning.");
          continue;
        }

        if (NDSys.getBCITrace() > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing entryLine: " + entryLine + "\n" + fields[0] + "-" + fields[1] + "-" + fields[2]);
        }

        String fqName = fields[0]; // Either method name or class name
        int mode = -1;
        try {
          // Surrounding spaces are trimmed, so "1 " gives 1; any non-integer text skips the line.
          mode = Integer.parseInt(fields[2].trim()); // if this is wrong too, ignore this line
        } catch (Exception e) {
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Ignoring due to invalid mode at 3rd field. entryLine: " + entryLine);
          e.printStackTrace();
          continue;
        }

        // Mode 0 removes and any positive mode adds, so only negative modes are rejected here.
        if (fqName.contains(".") == false || mode < 0) {
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry contains invalid format. Hence returning. entryLine: " + entryLine);
          continue;
        }

        // An exception from processing one line is logged by the catch below and only that line is
        // skipped.
        processEachEntryPoint(fields, fqName, mode);

      } catch(Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "parseEntryPointsFileFile", "Exception in parsing entry points file. Skipping current line: " + entryLine, e);
      }
    }

    // Keep thread subclass entries that are still in the thread method map
    for (String name : NDEntryPointList) {
      // Only old names that are keys of ThreadMethodEntryMap carry over, which keeps the run()V
      // entries registered by retransformClasses; every other old name is dropped unless a line
      // re-added it.
      if (NDClassTypeConfig.ThreadMethodEntryMap.containsKey(name))
        NDEntryPointListRuntime.add(name);
    }

    // Publish the new set of entry points
    NDEntryPointList = NDEntryPointListRuntime;
    NDEntryPointListRuntime = null;
    
    // Iterates the whole map even with tracing off, since the trace level is checked per entry.
    printMap(NDClassTypeConfig.ClassEntryMap);
  }

  public static void printMap( Hashtable<String, Object> map ) {
    Iterator<Map.Entry<String, Object>> itr = map.entrySet().iterator();
    while(itr.hasNext()) {
      Map.Entry<String, Object> entry  = itr.next();
      if (NDSys.getBCITrace() > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "entry - " + entry.getKey() + ", type - " + entry.getValue());
    }
  }

  private static void processEachEntryPoint(String[] fields, String fqName, int mode) {
    try {
      String methodName = "";
      String className = "";
      String packageName = "";
      // A parenthesis marks a method signature and the class name is cut from it; otherwise the
      // whole name is the class and methodName stays empty, which makes saveInMaps skip the method
      // maps.
      if (fqName.contains("(")) {
        methodName = fqName;
        className = getClassName(fqName);
      } else {
        className = fqName;
      }

      packageName = className.substring(0, className.lastIndexOf('.'));

      if (NDSys.getBCITrace() > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "type" + fields[1]);

      // Only the class-map outcome comes back, so a mode 1 method line for a class already in its
      // class map reports no change and does not queue that class.
      boolean isChanged = saveInMaps(fields[1], mode, methodName, className);
      // Every accepted line of a known type with a positive mode adds its method name here. Class-only lines add "".
      if (mode > 0 && isKnownType)
        NDEntryPointListRuntime.add(methodName);
      
      // Track changed classes so that they get retransformed
      if (isChanged) {
        if (null == currentEntryList) {
          currentEntryList = new ArrayList<String>();
        }
        // Duplicates are skipped, so each changed class is counted once in the size used by
        // retransformClasses.
        if (!currentEntryList.contains(className))
          currentEntryList.add(className);
      }
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "processEachEntryPoint", "Exception in parsing entry points file", e);
    }
  }

  private static String getClassName( String fqName ) {
    // Example: com.example.app.Handler.init(Ljava/lang/String;)V
    String methodString = fqName.substring(0, fqName.indexOf("("));
    // Drops the argument list and then the last dotted part, so the example gives
    // com.example.app.Handler.
    return methodString.substring(0, methodString.lastIndexOf("."));

  }

  /**
   * type - DB Property or Log or Exception
   */
  private static boolean saveInMaps( String type, int mode, String methodName, String className ) {
    try {
      // Assumed known until the fallback branch or a thrown exception resets it;
      // processEachEntryPoint reads it right after this call returns.
      isKnownType = true;
      // Order matters: an exact playEntryPoint match lands here, while longer types such as
      // playEntryPoint:x fall through to the generic entry branch below.
      if (type.equalsIgnoreCase(PLAY_ENTRY)) {
        if (!methodName.equals(""))
          addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.PlayMethodEntryMap);
        return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.PlayClassEntryMap);
      } else if (type.equalsIgnoreCase(LOG)) {
        if (!methodName.equals(""))
          addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.LogMethodEntryMap);
        return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.LogClassEntryMap);
      } else if (type.equalsIgnoreCase(THREAD)) {
        if (!methodName.equals(""))
          addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.ThreadMethodEntryMap);
        return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.ThreadClassEntryMap);
      } else if (type.equalsIgnoreCase(EXCEPTION)) {
        if (!methodName.equals(""))
          addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.ExceptionMethodEntryMap);
        return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.ExceptionClassEntryMap);
      } else if (type.equalsIgnoreCase(NEO4J_DB) || type.equalsIgnoreCase(XATRANSACTION) || type.equalsIgnoreCase(ORACLE_DB)
          || type.equalsIgnoreCase(DBCONNECTION) || type.equalsIgnoreCase(MICROSOFT_DB) || type.equalsIgnoreCase(MYSQL_DB) || type.equalsIgnoreCase(IBM_DB) || type.equalsIgnoreCase(OPENJPA_DB) 
          || type.equalsIgnoreCase(CASSANDRA)) {
        // Database and NoSQL types go only into a class map; the method name of such a line is
        // stored in no method map.
        return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.DBClassEntryMap);
      }
      else if (type.equalsIgnoreCase(MONGO_ENTRY) || type.equalsIgnoreCase(REDIS)) {
        return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.NoSQLClassEntryMap);
      } else if (type.startsWith(CUSTOM_LOG)) {   // type must be Customlog:<index of message field>
        // The Customlog prefix test needs a colon, as in Customlog:2; without one the exception
        // escapes to the outer catch, which marks the type unknown and returns false, so an exact
        // Customlog never reaches the later equalsIgnoreCase test.
        Exception invalidCustomLogEntry = new Exception("Invalid Custom Log Entry as type field as invalid data- " + type);
        try {
          int colon_index = type.indexOf(':');
          if (colon_index == -1)
            throw invalidCustomLogEntry;
        } catch (Exception e) {
          throw invalidCustomLogEntry;
        }

        if (!methodName.equals(""))
          addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.CustomLogMethodEntryMap);

        return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.CustomLogClassEntryMap);
      }

      else if (type.startsWith(CUSTOM_ERROR_LOG)) {
        // Same colon rule as Customlog, e.g. CustomErrorlog:1; the text after the colon is read
        // back by getCustomLoggerErrorMessageIndex.
        Exception invalidCustomErrorLogEntry = new Exception("Invalid Custom Error Log Entry as type field as invalid data- " + type);
        try {
          int colon_index = type.indexOf(':');
          if (colon_index == -1) {
            throw invalidCustomErrorLogEntry;
          }
        } catch (Exception e) {
          throw invalidCustomErrorLogEntry;
        }
        if (!methodName.equals(""))
          addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.CustomExceptionMethodEntryMap);
        return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.CustomExceptionClassEntryMap);
      }

      else if (type.startsWith(CUSTOM_CALLOUT) || type.equalsIgnoreCase("HttpCallout") || NDClassTypeConfig.ServiceEntryTypes.contains(type) || type.equalsIgnoreCase(CUSTOM_LOG)
          || type.equalsIgnoreCase(CUSTOM_ERROR_LOG) || type.startsWith(PLAY_ENTRY) || type.startsWith(GENERIC_SERVICE_ENTRY) || type.startsWith(ENTRY) || type.equalsIgnoreCase("JMSCall") || type.equalsIgnoreCase("ErrorPageEntry")) {
        // Callout, service, generic and Entry types share MethodEntryMap and ClassEntryMap, and
        // ClassEntryMap is the map printed at the end of parsing.
        if (NDSys.getBCITrace() > 1) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "type" + type);
        if (!methodName.equals(""))
          addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.MethodEntryMap);

        return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.ClassEntryMap);
      } else {
        // An unrecognised type changes no map, and isKnownType false keeps its method name out of
        // NDEntryPointList.
        isKnownType = false;
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "", "", "Not able insert Entry due to invalid type - " + type + ", class - " + className + ", methodName - " + methodName);
        return false;
      }
    } catch(Exception e) {
      isKnownType = false;
      NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "saveInMaps", "Exception in saving entry points in corresponding maps", e);
    }
    return false;
  }
  
  // Mode = 0: Remove, 1: Add
  private static boolean addOrRemoveFromMaps( String type, int mode, String name, Map<String, Object> map ) {
    try {
      if (NDSys.getBCITrace() > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "addOrRemoveFromMaps called. name: " + name + " mode: " + mode);
      boolean isChanged = false;
      // Absent with mode above 0 is added and present with mode 0 is removed; absent with mode 0
      // and present with a positive mode change nothing, so an existing entry keeps its old type
      // even when the line names another.
      Object entryName = map.get(name);
      if (null == entryName) {
        if (NDSys.getBCITrace() > 1) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point " + name + " is not in the map");
        if (mode > 0) {
          // The stored value is the type string, which the two index getters later parse.
          map.put(name, type);
          isChanged = true;
          if (NDSys.getBCITrace() > 1) 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point " + name + " is added.");
        }
      } else {
        if (NDSys.getBCITrace() > 1) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point " + name + " is in the map");
        if (mode == 0) {
          map.remove(name);
          isChanged = true;
          if (NDSys.getBCITrace() > 1) 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point " + name + " is removed.");
        }
      }
      return isChanged;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "addOrRemoveFromMaps", "Exception in adding/removing entry points from corresponding maps", e);
    }
    return false;
  }

  /**
   * Looks up the stored type and returns the integer after its colon: CustomErrorlog:1 has its
   * colon at index 14, giving 1. A missing method, a missing colon or non-numeric text all give 0,
   * the last after logging.
   */
  public static int getCustomLoggerErrorMessageIndex( String methodname ) {
    try {
      String value = (String) NDClassTypeConfig.CustomExceptionMethodEntryMap.get(methodname);

      // <methodname>|CustomErrorlog:1|1
      if (value == null) {
        return 0;
      }
      int colon_index = value.indexOf(':');
      if (colon_index == -1) {
        return 0;
      }

      return Integer.parseInt(value.substring(colon_index + 1));
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "getCustomLoggerErrorMessageIndex", "Exception while getting index of Throwable field in custom error logger", ex);
    }
    return 0;
  }

  /**
   * Same lookup in CustomLogMethodEntryMap: Customlog:2 has its colon at index 9, giving 2; a
   * result of 0 cannot be told apart from a real index of 0.
   */
  public static int getCustomLoggerMessageIndex( String methodname ) {
    try {
      String value = (String) NDClassTypeConfig.CustomLogMethodEntryMap.get(methodname);
      // <methodname>|CustomLog:1|1
      if (value == null) {
        return 0;
      }
      int colon_index = value.indexOf(':');
      if (colon_index == -1) {
        return 0;
      }

      return Integer.parseInt(value.substring(colon_index + 1));
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "getCustomLoggerMessageIndex", "Exception while getting index of message field in custom logger", ex);
    }
    return 0;
  }

  @SuppressWarnings("rawtypes")
  private static void retransformClasses() {
    if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformClasses called.");
    try {
      // No retransformation needed when no entry class changed
      if (currentEntryList == null || currentEntryList.size() == 0) {
        if (NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without retransforming as no change found in entry classes.");
        return;
      }
      // Changed classes that are not among the loaded ones keep this above zero, so the scan then
      // covers every loaded class.
      size = currentEntryList.size();
      Class[] c = NDSys.instrumentation.getAllLoadedClasses();
      for (int i = 0; i < c.length; i++) {
        boolean isRunnableClass = false;
        try {
          // Thread subclasses count here; Thread itself is excluded just below.
          isRunnableClass = Thread.class.isAssignableFrom(c[i]);
          if (Thread.class == c[i]) {
            isRunnableClass = false;
          }
          
          // Subclasses of Thread are instrumented along with the classes containing entry points
          int mode = 1;
          // mode 1 means add, 0 means remove
          if (isRunnableClass && NDClassTypeConfig.ThreadClassEntryMap.containsKey(c[i].getName())) {
            // A Thread subclass already in ThreadClassEntryMap needs nothing when thread
            // transformation is on, and is queued for removal with mode 0 when it is off.
            if (NDSys.isTransformThreadSubClass) {
              isRunnableClass = false;
            } else {
              mode = 0;
            }

            if (NDSys.getBCITrace() > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "NDEntryPointProcessor", "retransformClasses", " In first if condition isRunnableClass " + isRunnableClass + " mode " + mode);
            }
          }

          // Thread subclasses are not added when thread transformation is disabled
          if (isRunnableClass && 1 == mode && !NDSys.isTransformThreadSubClass) {
            isRunnableClass = false;

            if (NDSys.getBCITrace() > 2) {
              NDListener.logBCITrace(Server.TestRunIDValue, "NDEntryPointProcessor", "retransformClasses",
                      " In second if condition, isRunnableClass : " + isRunnableClass + " mode " + mode + " !NDSys.isTransformThreadSubClass " + !NDSys.isTransformThreadSubClass);
            }
          }

          // Reaching here means either a new subclass to add with transformation on, or a
          // registered one to drop with it off.
          if (isRunnableClass) {
            if (NDSys.getBCITrace() > 2) {
              NDListener.logBCITrace(Server.TestRunIDValue, "NDEntryPointProcessor", "retransformClasses", " isThread " + isRunnableClass + ", transformation will be done for - " + c[i].getName());
            }
            // Both the run()V method key and the class key are updated, so the two thread maps
            // stay paired.
            addOrRemoveFromMaps(THREAD, mode, c[i].getName() + ".run()V", NDClassTypeConfig.ThreadMethodEntryMap);
            addOrRemoveFromMaps(THREAD, mode, c[i].getName(), NDClassTypeConfig.ThreadClassEntryMap);
            if(NDSys.isTransformThreadSubClass) {
              // Added to the published set, so the parse filter keeps it in later updates while it
              // stays in ThreadMethodEntryMap.
              NDEntryPointList.add(c[i].getName() + ".run()V");
            }
            // This thread class is retransformed in addition to the changed entry classes
            size++;

          }
        } catch (Exception ex) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointProcessor", "retransformClasses", "Exception occured, while transforming thread class : " + c[i].getName(), ex);
        }

        //transform classes if found in entry list (entry point file changed) or if it is subclass of thread
        if (currentEntryList.contains(c[i].getName()) || isRunnableClass) {
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "transforming class: " + c[i].getName());
          try {
            // Asks the JVM instrumentation to run its retransformation-capable transformers on
            // this class again; exceptions and errors are both logged and the scan goes on.
            NDSys.instrumentation.retransformClasses(c[i]);
          }
          catch (Exception e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : "+ c[i].getName() + " Exception - " + e);
          }
          catch (Error e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
          }
          if (NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Class: " + c[i].getName() + " is retransformed successfully.");
          // Counted down whether or not the retransform succeeded; a Thread subclass cancels its
          // own increment, so only changed classes decide when the loop ends.
          size--;
        }
        
        // Stops once every changed class has been handled, so Thread subclasses later in the array
        // are not visited in this update.
        if (size == 0)
          break;
      }

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "retransformClasses", "Exception occured:", e);
    } catch (Error ex) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without retransforming as ERROR has occured - " + ex);
    }
  }
}
