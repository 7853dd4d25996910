/*
 * Keeps the set of Java methods chosen for timing, turns changes to that set into instrumentation
 * work, and builds periodic timing reports for them. A start or control message, or a file-based
 * list of lines, becomes currMonitoringMethodList, a map from fully qualified method to display
 * alias. The set from the previous message is kept in prevMonitoringMethodList.
 * createAddAndRemoveMonitoringList diffs the two into the added and removed maps, which drive
 * NDMethodManager removals, DELETE_VECTOR records and class retransformation. Instrumented code
 * feeds per-thread NDMethodMonitorData objects held in methodMonitoringModelList by monitoring ID,
 * and generateMethodMonitorReport folds them into one "61," line per monitored method. All state
 * is static and shared by every caller.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.bt.NDBTMonitor;

import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Never instantiated in the code shown; callers use the static methods and the public static maps
 * and arrays directly.
 */
public class NDMethodMonitor {

  /**
   * Base directory for config files; readAllMonitoringMethodsFromConfigFile opens ndHome +
   * "/config/" + fileName, and parseFromFileCreateMonitoringList replaces this value for every
   * later read.
   */
  private static String ndHome = "/opt/dorrerio/netdiagnostics";
  /**
   * Gates the trace logging of this class; the checks use thresholds from 0 to 7, and
   * setMethodMonTraceLevel accepts only non-negative integers.
   */
  public static int ndMethodMonTraceLevel = 0;
  /**
   * Incremented once for each message that turns method monitoring on in
   * manageMethodMonitorKeywords, in both the list-based and the file-based path.
   */
  public static int mmTRNum = 0;

  /**
   * Lines of the file-based method list, stored by reference through setMethodMonList; while it is
   * null, the file-based path of manageMethodMonitorKeywords treats the message as carrying no
   * change and turns monitoring off.
   */
  private static String[] methodMonList = null;

  /**
   * Snapshot of currMonitoringMethodList taken at the start of each update (fqm to alias); it is
   * the baseline against which added and removed methods are computed.
   */
  public static HashMap<String, String> prevMonitoringMethodList = new HashMap<String, String>();
  public static HashMap<String, String> currMonitoringMethodList = new HashMap<String, String>();  // current Monitoring Methods List 
  /**
   * Methods that are new in the current list, or whose alias changed; each key is a fully
   * qualified method and each value is its current alias.
   */
  public static HashMap<String, String> addedMonitoringMethodList = new HashMap<String, String>();

  /**
   * Methods of the previous list that are gone or whose alias changed, stored with their previous
   * alias so DELETE_VECTOR names the old vector.
   */
  public static HashMap<String, String> removedMonitoringMethodList = new HashMap<String, String>();

  /**
   * Indexed by monitoring ID, with room for 100 IDs at first; checkSizeMethodModelList grows it,
   * and slots can stay null until addDefaultModelInMethodMonitorList fills them.
   */
  public static NDMethodMonitorDataModel[] methodMonitoringModelList = new NDMethodMonitorDataModel[100];
  /**
   * Class names (the part of a method name before its last '.') already scheduled for
   * retransformation; lookups are exact string matches, and this class only appends to the list.
   */
  public static ArrayList<String> rtMonitoringClassList = new ArrayList<String>();

  /**
   * Counts reports since the last dead-thread sweep in generateMethodMonitorReport and goes back
   * to 0 after a report in which the sweep ran.
   */
  private static int checkThreadCleanUpCount = 0;
  private static boolean isMethodMonitor = false;  // this variable indicates method monitor is enabled or not for an application
  /**
   * Set by createVectorPrefix; both prefixes stay "NA" in every report generated before that call.
   */
  private static String vectorPrefix = "NA";
  private static String vectorPrefix_ID = "NA";

  /**
   * Switches the shared home directory first, because the file read below builds its path from
   * ndHome.
   */
  public static void parseFromFileCreateMonitoringList(String ndHomePath) {
    ndHome = ndHomePath;
    if (ndMethodMonTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMonitoringMethodsFromFileAndCreateMonitoringList | ND_HOME_PATH " + ndHome);
    // Rolls the current list into the previous one and reloads it from the fixed file name under
    // the config directory.
    readAllMonitoringMethodsFromConfigFile("MethodMonitorList.txt");
  }

  /**
   * Reads "key|value" lines into currMonitoringMethodList, storing the first field as the key and
   * the second as the value; '#' lines and empty lines are skipped. On an empty file or a read
   * error, the current list stays empty or partly filled, and the previous list still holds the
   * old entries.
   */
  public static void readAllMonitoringMethodsFromConfigFile(String fileName) {

    if (ndMethodMonTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "readAllMonitoringMethodsFromConfigFile method called.");

    // The snapshot must come before the clear below, otherwise the previous list would be lost and
    // every method would later look newly added.
    prevMonitoringMethodList.clear();
    prevMonitoringMethodList.putAll(currMonitoringMethodList);

    currMonitoringMethodList.clear();

    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(ndHome + "/config/" + fileName, "r");
      // A zero-length file returns here after the current list has already been cleared, so the
      // result is an empty current list.
      if (raf.length() == 0) {
        raf.close();
        return;
      }
      String strLine;

      // RandomAccessFile.readLine turns each byte into one char, so non-ASCII bytes in the file
      // are not decoded as UTF-8.
      while ((strLine = raf.readLine()) != null) {
        // Only lines that are exactly empty are skipped; a line of spaces reaches the split below.
        if (strLine.startsWith("#") || ("".equals(strLine)))
          continue;

        // The pipe is escaped because split takes a regular expression; "a.B.m|m" gives key
        // "a.B.m" and value "m". A line without '|' has no second field, so reading info[1] throws
        // and the catch below ends the read.
        String[] info = strLine.split("\\|");

        /*TODO: do validation*/
        currMonitoringMethodList.put(info[0], info[1]);
      }

      // At trace levels above 6 the full contents of all four lists are logged after loading.
      if (ndMethodMonTraceLevel > 6) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "showing all elements for every monitoring lists");
        showAllMonitoringMethodsInsideList();
      }
      raf.close();
    } catch (Exception e) {
      // Any failure, including a missing file, is logged and the file is closed if it was opened;
      // the lists keep whatever was read before the failure.
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "readAllMonitoringMethodsFromConfigFile", "Exception in reading file.", e);
      try {
        if (raf != null)
          raf.close();
      } catch (Exception ce) {
      }
    }
  }

  /**
   * Runs one full update from a message: the lists are rolled over, the new list is built, the
   * added and removed maps are computed, removals are applied, and then additions are
   * retransformed. When monitoring is turned off, the current list stays empty, so every
   * previously monitored method ends up in the removed map.
   */
  public static void manageMethodMonitorKeywords(String clientMesg) {

    if (ndMethodMonTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "manageMethodMonitorKeywords called. Client Message = " + clientMesg);

    // This has to run before the current list is built, because it empties the current, added and
    // removed maps that the later steps fill.
    updateListsForCurrTest();

    try {

      /* 1. Parse all fields
      1.1 If Mon meth is null, method monitoring is disabled.
      1.2 If Mon meth is not null, then create new method list.
       */
      if (!Server.methodMonitoringFileBased) {
        // parseAllFields applies the setting keywords and returns the ndMethodMonitoringList value,
        // or null when the message has none.
        String allMonitorMethods = parseAllFields(clientMesg);
        // Null means the message had no ndMethodMonitoringList field; the cleared current list is
        // left empty, so the diff treats all previous methods as removed.
        if (null == allMonitorMethods) {
          if (ndMethodMonTraceLevel > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " manageMethodMonitorKeywords() | No changes found for method monitoring ");

          }
          // The same outcome as an empty list: monitoring is off, and the diff below still runs so
          // that earlier methods are taken out.
          setMethodMonitor(false);

        } else if ("".equals(allMonitorMethods)) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "manageMethodMonitorKeywords() | Method Monitoring is not enabled for the current test . So,Removing all the Previous methods that are monitored. ");
          setMethodMonitor(false);
        } else {
          // A non-empty list turns monitoring on and is parsed into the current map, comma by
          // comma.
          setMethodMonitor(true);
          mmTRNum++;
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "manageMethodMonitorKeywords() | Method monitoring is enabled for methods: " + allMonitorMethods);
          createCurrentMethodMonitoringList(allMonitorMethods);
        }
      } else {

        // Only the setting keywords matter here, so the return value is ignored; the method list
        // comes from methodMonList.
        parseAllFields(clientMesg);
        // When no file-based list has been set, monitoring is turned off and the current map stays
        // empty.
        if (null == methodMonList) {
          if (ndMethodMonTraceLevel > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " manageMethodMonitorKeywords() | No changes found for method monitoring ");
          }
          setMethodMonitor(false);

        } else if (clientMesg.indexOf("ndMethodMonFile=NA;") != -1) {
          // The literal "ndMethodMonFile=NA;" in the message disables monitoring even when a
          // file-based list is set, and all previous methods become removed.
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "manageMethodMonitorKeywords() | Method Monitoring is not enabled for the current test . So,Removing all the Previous methods that are monitored. ");
          setMethodMonitor(false);
        } else {
          setMethodMonitor(true);
          mmTRNum++;
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "manageMethodMonitorKeywords() | Method monitoring is enabled with file based machanism.");
          // The file-based lines use the format "alias|method", which
          // createCurrentMethodMonitoringListForFileBased parses.
          createCurrentMethodMonitoringListForFileBased(methodMonList);
        }
      }

      // create added and removed list
      createAddAndRemoveMonitoringList();

      // At trace levels above 5, all four lists are logged after the diff and before any removal
      // or retransformation.
      if (ndMethodMonTraceLevel > 5) {
        showAllMonitoringMethodsInsideList();
      }

      // show removed methods and take corrective actions
      manageRemovedMonitoringMethods();

      // show added methods and take corrective actions
      manageAddedMonitoringMethods();

    } catch (Exception e) {
      // An exception skips the remaining steps, so the maps may hold a half-finished update until
      // the next message.
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "manageMethodMonitorKeywords", "Exception occured.", e);
    }
  }

  public static void sendAddedVectorList() {

    Iterator<Map.Entry<String, String>> addedIter = NDMethodMonitor.addedMonitoringMethodList.entrySet().iterator();

    String currStr = "61,ADD_VECTOR|";

    String currStr2 = "";
    while (addedIter.hasNext()) {
      Map.Entry<String, String> entry = addedIter.next();

      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendAddedVectorList |  Sending current Added Monitoring Method = " + entry.getKey() + " Alias name = " + entry.getValue());

      // The alias (the map value), not the method name, names each vector.
      currStr2 += Server.instanceInfo + entry.getValue() + " ";

    }
    currStr += currStr2 + '\n';
    NIODataDispatcher obj = Server.getNioDispatcherObj();
    // The length is the byte count of the encoded record, which can differ from the character
    // count with non-ASCII aliases.
    byte[] currBytes = currStr.getBytes();
    // Sends exactly the encoded byte count of the record.
    obj.dumpData(currBytes, currBytes.length);
    // The same text also goes to the AS data file, so both outputs hold identical records.
    Server.writeInASDataFile(currStr);

    NDListener.logBCITrace(Server.TestRunIDValue, "", currStr, "");

  }

  /**
   * Same layout as sendAddedVectorList but with "61,DELETE_VECTOR|"; the values are the previous
   * aliases kept in the removed map. An empty map still sends "61,DELETE_VECTOR|\n".
   */
  public static void sendDelectedVectorList() {

    Iterator<Map.Entry<String, String>> removedIter = NDMethodMonitor.removedMonitoringMethodList.entrySet().iterator();
    String currStr = "61,DELETE_VECTOR|";

    String currStr2 = "";

    while (removedIter.hasNext()) {
      Map.Entry<String, String> entry = removedIter.next();

      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendDelectedVectorList |  Sending current Deleted Monitoring method = " + entry.getKey() + " Alias name = " + entry.getValue());
      
      currStr2 +=  Server.instanceInfo + entry.getValue() + " ";
    }
    currStr += currStr2 + '\n';
    NIODataDispatcher obj = Server.getNioDispatcherObj();
    // getBytes uses the platform default charset, so the length passed on matches these bytes and
    // not the character count.
    byte[] currBytes = currStr.getBytes();
    obj.dumpData(currBytes, currBytes.length);
    Server.writeInASDataFile(currStr);

    NDListener.logBCITrace(Server.TestRunIDValue, "", currStr, "");

  }

  /**
   * Stores the array reference as given; later changes to the array are seen by the next
   * manageMethodMonitorKeywords call in file-based mode.
   */
  public static void setMethodMonList(String[] methodMonitorList) {
    methodMonList = methodMonitorList;
  }

  /**
   * Only this flag is changed; instrumentation and lists are handled by the callers.
   */
  private static void setMethodMonitor(boolean enableMethodMonitoring) {
    isMethodMonitor = enableMethodMonitoring;
  }

  // Applies the method monitor settings received with a runtime change message.
  public static void handleRuntimeMethodMonSubArgs(String clientMesg) {

    // Splits the message on ';' and applies five settings: thread cleanup count, dump mode, trace
    // level, vector separator and monitor interval. Unlike parseAllFields, it reads
    // ndMonitorInterval and ignores ndMethodMonitoringList. Each value is the text between the
    // first and second '='; a field such as "threadCleanUpCount=" with no value throws on index 1,
    // and the catch skips the remaining fields.
    try {
      String[] allFields = clientMesg.split(";");

      for (int i = 0; i < allFields.length; i++) {

        // The first three keys are matched after trimming, while the separator and interval keys
        // below must start the field exactly.
        if (allFields[i].toString().trim().startsWith("threadCleanUpCount=")) {
          String[] KeywithValue = allFields[i].toString().split("=");
          setThreadCleanUpCount(KeywithValue[1]);
        } else if (allFields[i].toString().trim().startsWith("monitorDataDumpMode=")) {
          String[] KeywithValue = allFields[i].toString().split("=");
          setMonitorDataDumpMode(KeywithValue[1]);
        } else if (allFields[i].toString().trim().startsWith("ndMethodMonTraceLevel=")) {
          String[] KeywithValue = allFields[i].toString().split("=");
          setMethodMonTraceLevel(KeywithValue[1]);
        } else if (allFields[i].toString().startsWith("ndVectorSeparator=")) {
          String[] KeywithValue = allFields[i].toString().split("=");
          String seperator = KeywithValue[1];
          // This reassigns the same value again; the separator is passed on untrimmed, so
          // surrounding spaces become part of it.
          seperator = KeywithValue[1].toString();
          setNDVectorSeperator(seperator);
        } else if (allFields[i].toString().startsWith("ndMonitorInterval=")) {
          String[] KeywithValue = allFields[i].toString().split("=");
          // setNDMonitorInterval converts values below 1000 from seconds into milliseconds.
          setNDMonitorInterval(KeywithValue[1]);
        }
      }

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "manageMethodMonitorKeywords", "Exception while parsing all the keywords from the start instrumentation message.", e);
    }
  }

  // Sets the vector prefix used in the method monitor records
  public static void createVectorPrefix() {

    // Gives "tierID|appID|" for the ID prefix and the tier, server and app names for the name
    // prefix, each followed by the separator; with separator ">" and names T, S, A the result is
    // "T>S>A>". The separator is read at call time, so a later change is seen only after another
    // call.
    vectorPrefix_ID = NDSys.getTierID() + "|" + NDSys.getAppID() + "|";
    vectorPrefix = NDSys.getTierName() + NDSettings.ndVectorSeperator + NDSys.getAppServerName() + NDSettings.ndVectorSeperator + NDSys.getAppName() + NDSettings.ndVectorSeperator;
  }

  /**
   * Applies four setting keywords in passing and returns the text after the last
   * "ndMethodMonitoringList=", or null when no such field exists. The value is "" when the field
   * is empty, and null when an exception stops parsing before that field is reached.
   */
  private static String parseAllFields(String clientMesg) {

    String allMonitorMethods = null;

    try {
      String[] allFields = clientMesg.split(";");

      for (int i = 0; i < allFields.length; i++) {

        if (allFields[i].toString().trim().startsWith("threadCleanUpCount=")) {
          String[] KeywithValue = allFields[i].toString().split("=");
          setThreadCleanUpCount(KeywithValue[1]);
        } else if (allFields[i].toString().trim().startsWith("monitorDataDumpMode=")) {
          String[] KeywithValue = allFields[i].toString().split("=");
          setMonitorDataDumpMode(KeywithValue[1]);
        } else if (allFields[i].toString().trim().startsWith("ndMethodMonTraceLevel=")) {
          String[] KeywithValue = allFields[i].toString().split("=");
          setMethodMonTraceLevel(KeywithValue[1]);
        } else if (allFields[i].toString().startsWith("ndVectorSeparator=")) {
          String[] KeywithValue = allFields[i].toString().split("=");
          String seperator = KeywithValue[1];
          seperator = KeywithValue[1].toString();
          setNDVectorSeperator(seperator);
        } else if (allFields[i].startsWith("ndMethodMonitoringList=")) {
          // substring keeps any '=' inside the method list, which split("=") would cut; if the
          // field appears twice, the later one wins.
          allMonitorMethods = allFields[i].substring("ndMethodMonitoringList=".length());
        }
      }

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "parseAllFields", "Exception while parsing all the keywords from the start instrumentation message.", e);
    }
    return allMonitorMethods;
  }

  /**
   * Non-negative integers are stored in NDSettings; a negative value is logged and the old value
   * kept, and a non-numeric value is caught and logged.
   */
  private static void setMonitorDataDumpMode(String strKeywordValue) {
    try {
      if (strKeywordValue != null) {
        int temp = Integer.parseInt(strKeywordValue);
        if (temp >= 0) {
          NDSettings.monitorDataDumpMode = temp;
          if (ndMethodMonTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorSettings: Setting monitorDataDumpMode value = " + strKeywordValue);
        } else {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorSettings: Not setting monitorDataDumpMode as value is invalid = " + strKeywordValue + ". Previous value will be used. Prev value = " + NDSettings.monitorDataDumpMode);
        }
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "setMonitorDataDumpMode", "Error in setting monitorDataDumpMode", ex);
    }
  }

  /**
   * Moves the current list into the previous one and empties the current, added and removed maps
   * so the new message starts from scratch.
   */
  private static void updateListsForCurrTest() {
    //copy previous monitoring list
    prevMonitoringMethodList.clear();
    prevMonitoringMethodList.putAll(currMonitoringMethodList);

    if (ndMethodMonTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "prevMonitoringMethodList size = " + prevMonitoringMethodList.size());
    }

    //clear current list that have been made during test run
    currMonitoringMethodList.clear();
    // The added and removed maps from the last update are dropped here, so sendAddedVectorList and
    // sendDelectedVectorList only report the latest diff.
    addedMonitoringMethodList.clear();
    removedMonitoringMethodList.clear();
  }

  // Example : java.lang.String.charAt,Oracle.String.toString,...      
  private static void createCurrentMethodMonitoringList(String allMonitorMethods) {

    // Each comma-separated entry is "fqm:alias" or just "fqm". For example, "a.B.m():x,a.B.n()"
    // gives {a.B.m() to x, a.B.n() to NA}. An entry is trimmed only when it has a ':', and text
    // after a second ':' is dropped. Any exception stops parsing the rest of the list, keeping the
    // entries added so far.
    try {

      if (ndMethodMonTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "allMonitorMethods = " + allMonitorMethods);

      // Splitting happens before URL decoding, so an encoded comma inside an entry does not split
      // it.
      String[] allMethods = allMonitorMethods.split(",");

      for (int i = 0; i < allMethods.length; i++) {
        String[] fqmAndAlias;

        if (allMethods[i].toString().contains(":")) {
          fqmAndAlias = allMethods[i].toString().trim().split(":");
        } else {
          fqmAndAlias = new String[2];
          // No alias given: "NA" makes the display name fall back to the method name
          fqmAndAlias[0] = allMethods[i].toString();
          fqmAndAlias[1] = "NA";
        }

        if (ndMethodMonTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current method = " + fqmAndAlias[0] + " Alias = " + fqmAndAlias[1]);

        // Checking If current method is fully qualified method name or not, otherwise ignored
        if ((fqmAndAlias[0].toString().trim().indexOf('.') == -1) || fqmAndAlias[0].toString().trim().equalsIgnoreCase("Null")) {
          // Entries without any '.' or equal to "null" in any case are rejected, because the class
          // name is later taken as the text before the last '.'.
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current method is not in proper format(It should be in fqm and not null/NULL/Null). Current method :" + fqmAndAlias[0].toString());
          continue;
        }

        // TODO : use regular expression to validate method
        // change method name to original form if it is encoded by 'encodeURI'
        fqmAndAlias[0] = URLDecoder.decode(fqmAndAlias[0]);

        // Decoding happens before the duplicate checks, so an encoded and a plain spelling of the
        // same method count as the same key.
        if (ndMethodMonTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Decoding Current method = " + fqmAndAlias[0] + " Alias = " + fqmAndAlias[1]);

        // The first occurrence of a method wins, and later duplicates keep neither their entry nor
        // their alias.
        if (currMonitoringMethodList.containsKey(fqmAndAlias[0])) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "WARNING : Duplicate Method Ignored. Current method= " + fqmAndAlias[0] + " Alias = " + fqmAndAlias[1]);
          continue;
        }

        // "NA" may repeat, but any other alias already used by another method, or an alias of
        // "null", is replaced by the method's own name. For example, "a.B.m:x,a.C.n:x" gives a.C.n
        // the alias "a.C.n".
        if (("NA".equals(fqmAndAlias[1]) == false && currMonitoringMethodList.containsValue(fqmAndAlias[1])) || fqmAndAlias[1].toString().trim().equalsIgnoreCase("Null")) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "WARNING : Duplicate or Invalid Alias Found, So setting FQM as ALIas for Current method = " + fqmAndAlias[0] + " Given Alias = " + fqmAndAlias[1] + " Set Alias = " + fqmAndAlias[0]);
          fqmAndAlias[1] = fqmAndAlias[0];
        }

        // The key is the decoded method name and the value is the alias that was checked above.
        currMonitoringMethodList.put(fqmAndAlias[0], fqmAndAlias[1]);

      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "createCurrentMethodMonitoringList", "Error in creating Current Monitoring Method List", e);
    }
  }

  /**
   * Parses file-based lines of the form "alias|method". This order is the reverse of
   * readAllMonitoringMethodsFromConfigFile, which takes the first field as the key. It applies the
   * same '.' and null checks, URL decoding and duplicate rules, and an empty alias also falls back
   * to the method name. Lines with fewer than two fields are only logged.
   */
  private static void createCurrentMethodMonitoringListForFileBased(String[] methodMonList) {
    try {
      if (ndMethodMonTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createCurrentMonitoringList method called.Enabling method monitoring.");

      // Sets the flag again, although manageMethodMonitorKeywords has already set it before
      // calling.
      setMethodMonitor(true);

      for (int i = 0; i < methodMonList.length; i++) {

        String currLine = methodMonList[i].toString();

        if (currLine.startsWith("#") || ("".equals(currLine)))
          continue;

        String[] allFields = currLine.split("\\|");

        String methodName = null;
        String aliasName = "";

        if (allFields.length > 1) {
          methodName = allFields[1].toString();

          // Checking If current method is fully qualified method name or not, otherwise ignored
          if ((methodName.trim().indexOf('.') == -1) || methodName.trim().equalsIgnoreCase("Null")) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current method is not in proper format(It should be in fqm and not null/NULL/Null). Current method :" + methodName);
            continue;
          }

          // Only the method is decoded; the alias is used exactly as written in the file.
          methodName = URLDecoder.decode(methodName);

          aliasName = allFields[0].toString();

          if (ndMethodMonTraceLevel > 4)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Decoding Current method = " + methodName + " Alias = " + aliasName);

          if (currMonitoringMethodList.containsKey(methodName)) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "WARNING : Duplicate Method Ignored. Current method= " + methodName + " Alias = " + aliasName);
            continue;
          }

          // Unlike the message-based parser, an empty alias also counts as invalid here, which
          // gives "|a.B.m" the alias "a.B.m".
          if (("NA".equals(aliasName) == false && currMonitoringMethodList.containsValue(aliasName)) || aliasName.trim().equalsIgnoreCase("Null") || aliasName.equalsIgnoreCase("")) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "WARNING : Duplicate or Invalid Alias Found, So setting FQM as ALIas for Current method = " + methodName + " Given Alias = " + aliasName + " Set Alias = " + methodName);
            aliasName = methodName;
          }

          currMonitoringMethodList.put(methodName, aliasName);

        } else {
          if (ndMethodMonTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ERROR:- Invalid method name found In current Line = " + currLine);
        }

      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionMonitor", "createCurrentMonitoringList", "Error occured.", e);
    }
  }

  /*
    Resets the counts and timers of all method data objects
    and removes the thread data of dead threads.
   */
  public static void cleanAndReset() {
    try {

      // -1 means no monitoring ID has been handed out, so there is nothing to reset.
      if (NDMethodManager.getLastMonitoringID() == -1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No models found in methodMonList, so Returning.");
        return;
      }

      long startTime = 0;
      NDMethodMonitorDataModel ndMMModel = null;

      if (ndMethodMonTraceLevel > 5) {
        startTime = System.currentTimeMillis();
      }

      // The upper bound is inclusive because getLastMonitoringID returns the highest ID in use,
      // not a count.
      for (int i = 0; i <= NDMethodManager.getLastMonitoringID(); i++) {

        // 1.1 Getting Method Model List
        try {
          // An ID beyond the end of the array throws here, and the catch skips only that ID.
          ndMMModel = methodMonitoringModelList[i];  // TODO : may throw index array out bound exception
        } catch (Exception e) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Error : In getting model object at " + i + " index of method monitor list.");
          continue;
        }

        // A slot reserved by ID but never filled is skipped, so the remaining models are still
        // reset.
        if (null == ndMMModel) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Model Object for Monitoring ID = " + i + "th index of method monitoring is null. Hence Ignored.");
          continue;
        }

        // 1.2 Clearing all threads and datas When isCountUpdated is true which means thread is updated some of the values within last interval.
        //  If value is false, and thread is not alive, it will be removed.
        handleResetingDataAndThrdCleanup(ndMMModel, i);
      }

      ndMMModel = null;

      if (ndMethodMonTraceLevel > 5)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Total time taken for cleanAllDeadThreads() : " + (System.currentTimeMillis() - startTime) + " ms.");

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "cleanAndReset", "Error in init All On Start Instrumentation ", e);
    }
  }

  /**
   * For each thread entry of one model: if the entry was updated since the last report it is
   * reset, if it was not updated and its thread no longer exists it is removed, and otherwise it
   * is reset. So every entry that survives has been reset.
   */
  public static void handleResetingDataAndThrdCleanup(NDMethodMonitorDataModel ndMMModel, int indexInMonList) {
    Iterator<Map.Entry<Long, NDMethodMonitorData>> iter = ndMMModel.getMethodDataMap().entrySet().iterator();
    NDMethodMonitorData dataObj = null;

    while (iter.hasNext()) {
      Map.Entry<Long, NDMethodMonitorData> entry = iter.next();
      dataObj = entry.getValue();

      // If value is true , cleans all the values and sets flag to false. Skipped if flag value is false as it was already cleared in last reporting and not updated recently.
      if (dataObj.getIsCountUpdated()) {
        if (ndMethodMonTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Resetting Data at start of instrumentation, where updatedFlag is true, so resetting datas." + "ID = " + entry.getKey() + " Method Info : " + dataObj.toString());
        resetData(dataObj, indexInMonList);
        continue;
      }

      // A thread without thread info is no longer alive
      if (null == NDSys.threadMXBeanObj.getThreadInfo(entry.getKey())) {
        if (ndMethodMonTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing Dead Thread from Collection of threads with Data object As Thread is not alive and flag is false after last reporting and not updated recently. ID = " + entry.getKey() + " Method Info : " + dataObj.toString());
        // Removal goes through the iterator so the walk over the same map can go on.
        iter.remove();
        continue;
      }

      if (ndMethodMonTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Resetting Data at start of instrumentation where current Thread is alive but updatedFlag is false due to last reporting and not updated recently." + "ID = " + entry.getKey() + " Method Info : " + dataObj.toString());
      resetData(dataObj, indexInMonList);

    }
  }

  /**
   * Locks the data object as generateMethodMonitorReport does while reading it, so a reset never
   * interleaves with the aggregation of that object.
   */
  private static void resetData(NDMethodMonitorData dataObj, int indexInMonList) {
    synchronized (dataObj) {

      if (ndMethodMonTraceLevel > 5)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Resetting the Values of the Method Monitor Data for  model object for Monitoring ID =  " + indexInMonList + "Method Id = " + dataObj.getMethodId() + "Method Info : " + dataObj.toString());

      dataObj.initOnStartInstrumentation();
    }
  }

  /**
   * Package-private; it only retransforms when the last diff found something to add, and the work
   * is done by retransformMonitoringClasses.
   */
  static void manageAddedMonitoringMethods() {
    // if add is there call retransformation function
    if (addedMonitoringMethodList.size() > 0) {
      // call retransformation
      retransformMonitoringClasses();

    } else {
      if (ndMethodMonTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No Monitoring Methods added in current test.");
    }
  }

  /**
   * Unregisters each removed method from NDMethodManager. When Server.isRuntimeApplied is set, it
   * also sends one DELETE_VECTOR record for all of them. Methods whose alias changed are in both
   * maps, so their old vector is deleted here before manageAddedMonitoringMethods handles the new
   * one.
   */
  private static void manageRemovedMonitoringMethods() {

    // For every Method for which data is already collecting, but now it is removed.

    if (removedMonitoringMethodList.size() == 0) {
      if (ndMethodMonTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No Monitoring Methods Removed In Current test.");
      return;
    }

    Iterator<Map.Entry<String, String>> removedIter = removedMonitoringMethodList.entrySet().iterator();

    String fqm;
    String display;

    while (removedIter.hasNext()) {
      Map.Entry<String, String> entry = removedIter.next();
      fqm = entry.getKey();
      display = entry.getValue();

      if (ndMethodMonTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "removedMonitoringMethodList | current Monitoring method = " + fqm + " Alias name = " + display);

      // Only the method name is needed to unregister the method; the alias is used just for
      // logging and for the delete record.
      NDMethodManager.removeMethodForMonitoring(fqm);
    }
    // The delete record is sent only when a runtime change is being applied.
    if (Server.isRuntimeApplied) {
      sendDelectedVectorList();
    }
  }

  // Creates Added, Removed Monitoring Methods List
  private static void createAddAndRemoveMonitoringList() {
    // Computes the diff in two passes. Example: prev is {m1 to a, m2 to b}, curr is {m1 to a2, m3
    // to c}, and m1's class is already in rtMonitoringClassList. Pass one adds m1 to a2 (alias
    // change) and m3 to c (new, and its class is appended). Pass two marks m1 to a (old alias) and
    // m2 to b as removed. A method kept with the same alias is added again only if its class is
    // not in rtMonitoringClassList.
    if (ndMethodMonTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMethodMonitor | findAddedAndRemovedMethodsInMonitoringList method called. prevMonitoringMethodList size = " + prevMonitoringMethodList.size() + " currentList size= " + currMonitoringMethodList.size());

    String fqm;
    String displayName;

    Iterator<Map.Entry<String, String>> currIter = currMonitoringMethodList.entrySet().iterator();
    Iterator<Map.Entry<String, String>> prevIter = prevMonitoringMethodList.entrySet().iterator();

    Map.Entry<String, String> entry;
    String className;
    boolean isInRetransformClassList;

    // Traversing CurrentList
    while (currIter.hasNext()) {
      entry = currIter.next();
      fqm = entry.getKey();
      // The class is the text before the last '.'; for "a.b.C.m(I)V" it is "a.b.C", since the
      // descriptors use '/' rather than '.'.
      className = fqm.substring(0, fqm.lastIndexOf('.'));
      displayName = entry.getValue();
      isInRetransformClassList = false;

      if (rtMonitoringClassList.contains(className)) { /// TODO: Below contains need to check with startwith
        isInRetransformClassList = true;
      }          

      // check if current method is in previous monitoring list
      if ((prevMonitoringMethodList.containsKey(fqm)) && isInRetransformClassList) {

        // if alias is not same as previous
        if (displayName.equals(prevMonitoringMethodList.get(fqm)) == false) {
          // need to update its display Name in method Manager
          Integer midObj = NDHelper.clookup.get(fqm);
          // clookup maps a method name to its method ID; if the method has been seen before, its
          // display name is changed in place so records from now on carry the new alias.
          if (null != midObj) {
            NDMethodManager.methodPropArrList[midObj].setDisplayName(displayName);
          }

          //put it inside added method list to handle writing vectorlist
          addedMonitoringMethodList.put(fqm, displayName);
        }

        if (ndMethodMonTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "CurrentMonitoringList | current Monitoring method = " + fqm + " Alias name = " + displayName + " exists in prevMonitoringMethodList, so this is not added.");

        continue;
      }

      if (ndMethodMonTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "CurrentMonitoringList | current Monitoring method = " + fqm + " Alias name = " + displayName + " does not exist in prevMonitoringMethodList, so this is added newly.");

      // New entries, and entries whose class is not yet in the list, go to the added map and are
      // retransformed later.
      addedMonitoringMethodList.put(fqm, displayName);

      // The class is recorded before any retransformation. As a result,
      // retransformMonitoringClasses later finds it in the list and takes its "old class" branch
      // for these methods.
      if (!isInRetransformClassList) {
        rtMonitoringClassList.add(className);
      }

    }

    // Traversing Previous List
    while (prevIter.hasNext()) {
      entry = prevIter.next();
      fqm = entry.getKey();
      displayName = entry.getValue();

      // check if previous method is not in current monitoring list
      // or
      // check if previous method is in current monitoring list but display name is different
      if (currMonitoringMethodList.containsKey(fqm) == false) {
        // A method missing from the current list is removed under its previous alias.
        if (ndMethodMonTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PreviousMonitoringList | current Monitoring method = " + fqm + " Alias name = " + displayName + " does not exist in currentMonitorList.So this is removed.");

        removedMonitoringMethodList.put(fqm, displayName);

      }
      // Previous list contains current method && Alias name is different
      else if (currMonitoringMethodList.containsKey(fqm) && displayName.equals(currMonitoringMethodList.get(fqm)) == false) {

        // An alias change also counts as a removal under the old alias, which pairs with the added
        // entry under the new alias from the first pass.
        removedMonitoringMethodList.put(fqm, displayName);

        if (ndMethodMonTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PreviousMonitoringList | current Monitoring method = " + fqm + " Alias name = " + displayName + " exists in prevMonitoringMethodList,  but Alias Name is different, so this is removed with previous alias Name");
        }
      } else {
        if (ndMethodMonTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PreviousMonitoringList | current Monitoring method = " + fqm + " Alias name = " + displayName + " exists in prevMonitoringMethodList, so this is not removed.");
        continue;
      }
    }
  }

  /**
   * Logs the size and every entry of the current, previous, added and removed maps, in that order;
   * it is only called at high trace levels.
   */
  private static void showAllMonitoringMethodsInsideList() {
    Iterator<Map.Entry<String, String>> currIter;
    currIter = currMonitoringMethodList.entrySet().iterator();
    Map.Entry<String, String> entry;

    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Number of monitoring methods for the current test = " + currMonitoringMethodList.size());

    while (currIter.hasNext()) {
      entry = currIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "currMonitoringMethodList | current Monitoring method = " + entry.getKey() + " Alias name = " + entry.getValue());
    }

    Iterator<Map.Entry<String, String>> prevIter = prevMonitoringMethodList.entrySet().iterator();
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Number of monitoring methods for the previous test = " + prevMonitoringMethodList.size());
    while (prevIter.hasNext()) {
      entry = prevIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " prevMonitoringMethodList | current Monitoring method = " + entry.getKey() + " Alias name = " + entry.getValue());
    }

    Iterator<Map.Entry<String, String>> addedIter = NDMethodMonitor.addedMonitoringMethodList.entrySet().iterator();
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Number of added monitoring methods = " + NDMethodMonitor.addedMonitoringMethodList.size());
    while (addedIter.hasNext()) {
      entry = addedIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "addedMonitoringMethodList |  current Monitoring method = " + entry.getKey() + " Alias name = " + entry.getValue());
    }

    Iterator<Map.Entry<String, String>> removedIter = NDMethodMonitor.removedMonitoringMethodList.entrySet().iterator();
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Number of removed monitoring methods = " + NDMethodMonitor.removedMonitoringMethodList.size());
    while (removedIter.hasNext()) {
      entry = removedIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "removedMonitoringMethodList | current Monitoring method = " + entry.getKey() + " Alias name = " + entry.getValue());
    }
  }

  /**
   * Exact key lookup, so the name must match the decoded form stored in the current map.
   */
  public static boolean isMethodInCurrentMonitoringList(String fqm) {

    if (ndMethodMonTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isMethodInCurrentMonitoringList method called.");

    if (currMonitoringMethodList.containsKey(fqm)) {
      if (ndMethodMonTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Method is there in the Monitoring List. Method Fully Qualified Name = " + fqm);

      return true;
    }

    if (ndMethodMonTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Method is not there in the Monitoring List. Method Fully Qualified Name = " + fqm);

    return false;
  }

  /**
   * Creates an empty model for a monitoring ID once. If the ID is already in use, or the array
   * cannot be grown, nothing is stored and the existing model is kept.
   */
  public static void addDefaultModelInMethodMonitorList(int monitoringID, int methodId) {

    monitoringID = checkSizeMethodModelList(monitoringID);

    if (-1 == monitoringID) {

      if (ndMethodMonTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Could not add Method Model Object. Where methodID " + methodId + " , monitoringID " + monitoringID);

      return;
    }
    NDMethodMonitorDataModel obj = new NDMethodMonitorDataModel(methodId);

    methodMonitoringModelList[monitoringID] = obj;
  }

  /**
   * Grows the array until monID fits: each step adds 1 + 2 × the old length. With length 100 and
   * monID 250, the steps give 201 and then 402, so the new array holds 402 slots. The old entries
   * are copied over, and an occupied slot or any exception returns -1.
   */
  public static int checkSizeMethodModelList(int monID) {
    try {

      if (monID >= methodMonitoringModelList.length) {

        int oldLength = methodMonitoringModelList.length;
        int newLength = 0;

        while (newLength <= monID) {
          newLength = newLength + (1 + (oldLength * 2));
        }

        NDMethodMonitorDataModel[] tempArr = new NDMethodMonitorDataModel[newLength];

        for (int i = 0; i < oldLength; i++) {
          tempArr[i] = methodMonitoringModelList[i];
        }

        methodMonitoringModelList = tempArr;

        if (ndMethodMonTraceLevel > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New Size of methodMonitoringModelList = " + methodMonitoringModelList.length + " mid= " + monID);
      }

      if (ndMethodMonTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "As No sufficient size allocated, so reallocating methodMonitoringModelList size. current size " + methodMonitoringModelList.length + " mid = " + monID);

      // an index that already holds a model is not reused
      if (null != methodMonitoringModelList[monID]) {
        return -1;
      }

      return monID;

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "cleanAndReset", "Exception in allocating size . Index (monID) = " + monID + ", Exception ", e);
    }
    return -1;
  }

  /**
   * Returns -1 both for an empty slot and for an ID that is out of range, which the catch turns
   * into a logged -1.
   */
  public static int getMethodIdUsingMonitorID(int monitoringID) {

    try {
      NDMethodMonitorDataModel modelObj = methodMonitoringModelList[monitoringID]; //TODO: this may cause index array exception

      if (null == modelObj)
        return -1;
      return modelObj.getMethodID();

    } catch (Exception e) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error : Returning -1 For Monitoring ID :" + monitoringID);
    }

    return -1;
  }

  /**
   * These getters just expose the current trace level and the interval and separator stored in
   * NDSettings.
   */
  public static int getMethodMonTraceLevel() {
    return ndMethodMonTraceLevel;
  }

  public static long getNDMonitorInterval() {
    return NDSettings.ndMonitorInterval;
  }

  public static String getNDVectorSeperator() {
    return NDSettings.ndVectorSeperator;
  }

  /**
   * Accepts non-negative integers. A negative value is logged and ignored, and a parse failure is
   * logged with the old value kept. The new level already applies to the log line that follows it.
   */
  public static void setMethodMonTraceLevel(String strKeywordValue) {
    try {
      if (strKeywordValue != null) {
        int temp = Integer.parseInt(strKeywordValue);
        if (temp >= 0) {
          ndMethodMonTraceLevel = temp;
          if (ndMethodMonTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorSettings: Setting method monitor trace level value = " + strKeywordValue);
        } else {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorSettings: Not setting method monitor trace level as value is invalid = " + strKeywordValue + ". Previous value will be used. Prev value = " + ndMethodMonTraceLevel);
        }
      }
    } catch (Exception ex) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorSettings: Error in setting method monitor trace level due to exception = " + ex + ". Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + ndMethodMonTraceLevel);
    }
  }

  // values below 1000 are taken as seconds and converted into milliseconds
  public static void setNDMonitorInterval(String strKeywordValue) {
    NDSettings.ndASSettings.getThreadReportInterval();
    try {
      if (strKeywordValue != null) {
        // Example: "35" becomes 35000 ms with ndMonitorIntervalInSecs 35; "1500" stays 1500 ms,
        // with ndMonitorIntervalInSecs 1 after integer division; "-5" becomes -5000 and is
        // rejected below.
        long temp = Long.parseLong(strKeywordValue);
        if (temp < 1000) {
          temp = temp * 1000;
        }
        if (temp < 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorSettings: Not setting Monitoring Report Interval value as value is invalid" + strKeywordValue + ". Previous Value will be used." + " Value = " + NDSettings.ndMonitorInterval);
        } else {
          NDSettings.ndMonitorInterval = temp;
          // The seconds field is truncated from the milliseconds, so it can be smaller than the
          // exact interval.
          NDSettings.ndMonitorIntervalInSecs = (int) (temp / 1000);
        }
      }
    } catch (Exception ex) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorSettings: Error in Setting Monitoring Report Interval value due to exception = " + ex + ". Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + NDSettings.ndMonitorInterval);
    }
  }

  // Updates the progress interval in milliseconds
  public static void setNDProgressInterval(String strKeywordValue) {

    try {
      if (strKeywordValue != null) {
        // Same conversion as setNDMonitorInterval: "10" becomes 10000 ms. Only ndProgressInterval
        // is updated, and there is no seconds field.
        long temp = Long.parseLong(strKeywordValue);
        if (temp < 1000) {  // that means received value is in seconds, converting into milliseconds
          temp = temp * 1000;
        }
        if (temp < 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorSettings: Not setting Progress Report Interval value as value is invalid" + strKeywordValue);
        } else {
          NDSettings.ndProgressInterval = temp;
        }
      }
    } catch (Exception ex) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorSettings: Error in Setting Monitoring Report Interval value due to exception = " + ex + ". Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + NDSettings.ndMonitorInterval);
    }
  }

  /**
   * Stores the value untrimmed unless it is blank, then calls Server.updateInstanceInfo; the
   * vector prefixes keep the old separator until createVectorPrefix runs again.
   */
  public static void setNDVectorSeperator(String strKeywordValue) {
    try {
      if (strKeywordValue != null) {
        if (!(strKeywordValue.trim().equals(""))) {
          NDSettings.ndVectorSeperator = strKeywordValue;

          Server.updateInstanceInfo();

          if (ndMethodMonTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorSettings: Setting vector seperator value = " + strKeywordValue);
        } else {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorSettings: Not Setting vector seperator value as value is invalid" + strKeywordValue + ". Previous Value will be used. Value = " + NDSettings.ndVectorSeperator);
        }
      }
    } catch (Exception ex) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorSettings: Error in  Setting vector seperator value value due to exception = " + ex + ". Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + NDSettings.ndVectorSeperator);
    }
  }

  /**
   * Sets how many reports pass between dead-thread sweeps. With 3, the sweep runs in reports 3, 6,
   * 9 and so on; with 0, it runs in every report, because the counter is at least 1 when it is
   * compared.
   */
  private static void setThreadCleanUpCount(String strKeywordValue) {
    try {
      if (strKeywordValue != null) {
        int temp = Integer.parseInt(strKeywordValue);
        if (temp >= 0) {
          NDSettings.threadCleanUpCount = temp;
          if (ndMethodMonTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorSettings: Setting Thread Clean up Count value = " + strKeywordValue);
          }
        } else {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorSettings: Not setting Thread Clean up Count as value is invalid = " + strKeywordValue + ". Previous value will be used. Prev value = " + NDSettings.threadCleanUpCount);
        }
      }
    } catch (Exception ex) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorSettings: Error in setting Thread Clean up Count due to exception = " + ex + ". Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + NDSettings.threadCleanUpCount);
    }
  }

  // Returns the data object of the given thread for the monitored method, creating it if needed.
  public static synchronized NDMethodMonitorData addMethodMonitorDataObject(int methodID, int monitoringMethodID, long threadID) {

    // The class-level lock serializes the lookup and insert of concurrent callers, so a thread's
    // entry in a model is created at most once by this method.
    if (ndMethodMonTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "addMethodMonitorDataObject method called. Monitoring Method ID : " + monitoringMethodID + "methodID : " + methodID);

    NDMethodMonitorData ndMMData = null;
    NDMethodMonitorDataModel ndMMDataModel;

    try {
      // An ID past the end of the array throws here, and the catch turns that into the same null
      // model as an empty slot.
      ndMMDataModel = methodMonitoringModelList[monitoringMethodID];
    } catch (Exception e) {

      ndMMDataModel = null;

      if (ndMethodMonTraceLevel > 3)
        NDListener.logBCITraceRuntimeOnly(Server.TestRunIDValue, "", "", "addMethodMonitorDataObject() | Error in getting the Method Monitor Data Model for monitoring method id : " + monitoringMethodID + " methodID : " + methodID);

      NDListener.logBCIErrorRuntimeOnly(Server.TestRunIDValue, "NDMethodMonitor", "addMethodMonitorDataObject", "Error in getting Method Monitor Data Model ", e);
    }

    if (ndMMDataModel == null) {
      NDListener.logBCITraceRuntimeOnly(Server.TestRunIDValue, "", "", "Error : No Method with this Monitoring ID is added in to the Method Monitoring Array, So No Updation will occur . Monitoring MethodID = " + monitoringMethodID);
      NDListener.logBCIErrorRuntimeOnly(Server.TestRunIDValue, "NDMethodMonitor", "addMethodMonitorDataObject", "No Method with this Monitoring ID is added in to the Method Monitoring Array . Monitoring MethodID = " + monitoringMethodID);

    } else {

      try {
        ndMMData = ndMMDataModel.getMethodDataMap().get(threadID);
      } catch (Exception e) {
        ndMMData = null;

      }

      // An existing object for this thread is reused, and init() is called on it before it is
      // returned.
      if (ndMMData != null) {       
        // initialising on add
        ndMMData.init();
        return ndMMData;
      }

      if (ndMethodMonTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getMethodMonitorDataObject() | Creating a new Object for NDMethodMonitor Data as the object was not available");

      // The map is keyed by thread ID, so each thread accumulates into its own object for this
      // method.
      ndMMData = new NDMethodMonitorData(methodID);
      ndMMDataModel.getMethodDataMap().put(threadID, ndMMData);
    }

    return ndMMData;
  }

  /**
   * Records one call of a monitored method. The fast path reads the object from the thread-local
   * array of the current NDTransactionManager context. On a miss, it gets or creates the shared
   * per-thread object and caches it at index monitorMethodID. When no model exists for the ID, the
   * null result reaches updateDuration and the outer catch logs the failure.
   */
  public static void updateMethodDuration(int monitorMethodID, int methodID, long threadID, int duration, long cpuTime) {
    try {
      NDMethodMonitorData ndMMData;

      try {
        // An index past the end of the thread-local array throws, and the catch treats that as a
        // miss, so the array is grown below.
        ndMMData = NDTransactionManager.getContext().getMethodMonitorList()[monitorMethodID];
      } catch (Exception e) {
        ndMMData = null;
      }

      if (null == ndMMData) {
        if (ndMethodMonTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Method Monitoring Data Object is not Present in the Thread Local List. So,Creating New object and Adding to Thread Local Array List Monitoring ID = monitorMethodID   Duration = " + duration + " Thread ID =" + threadID);
          
          ndMMData = addMethodMonitorDataObject(methodID, monitorMethodID, threadID);
        if (null != ndMMData) {
          
          // Grows the thread-local array if needed; -1 means the slot is already taken, and then
          // this call records nothing.
          monitorMethodID = checkSizeMethodDataListForLocalThreads(monitorMethodID); 
          if (-1 == monitorMethodID) {
           if (ndMethodMonTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Could not add ConditionData Object Inside ThreadLocal Array. Method ID : " + methodID);
            return;
          }
          
          // Caching the object makes later calls from this thread skip the synchronized lookup.
          NDTransactionManager.getContext().getMethodMonitorList()[monitorMethodID] = ndMMData;
        }
        
      }

      if (ndMethodMonTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMethodDuration " + " Monitoring ID = " + monitorMethodID + "  " + "Duration = " + duration + " Thread ID =" + threadID);

      // The duration and CPU time of this call are added to the thread's own object.
      ndMMData.updateDuration(duration, cpuTime);

    } catch (Exception e) {
      NDListener.logBCIErrorRuntimeOnly(Server.TestRunIDValue, "NDMethodMonitor", "updateMethodDuration", "Error Occured while updating method Duration ", e);
      NDListener.logBCITraceRuntimeOnly(Server.TestRunIDValue, "", "", "ERROR in updating Duration   Monitoring ID = " + monitorMethodID + "  " + "Duration = " + duration + " Thread ID =" + threadID);
    }
  }
  
  
    // Grows the thread local method monitor array so that monID fits; returns -1 if the slot is already used
    public static int checkSizeMethodDataListForLocalThreads(int monID){
       // Same growth rule as checkSizeMethodModelList, applied to the current context's array:
       // with length 10 and monID 25 the steps give 21 and then 42. The new array replaces the old
       // one through setMethodMonitorList.
       try {
            if (monID >= NDTransactionManager.getContext().getMethodMonitorList().length) {
                int oldLength = NDTransactionManager.getContext().getMethodMonitorList().length;
                int newLength = 0;
                
                while(newLength <= monID) {
                 newLength = newLength + (1 + (oldLength * 2));
                }
                 
                NDMethodMonitorData[] tempArr = new NDMethodMonitorData[newLength];

                for (int i = 0; i < oldLength; i++) {
                    tempArr[i] = NDTransactionManager.getContext().getMethodMonitorList()[i];
                }

               NDTransactionManager.getContext().setMethodMonitorList(tempArr);
               
            }
            
            if (null != NDTransactionManager.getContext().getMethodMonitorList()[monID]) {
                return -1;
            }
            return monID;
            
        } catch (Exception e) {
            NDListener.logBCIErrorRuntimeOnly(Server.TestRunIDValue, "NDMethodMonitor", "updateMethodDuration", "Exception in allocating size . Index (monID) = " + monID + ".", e);
        }
      return -1;  
    }

  /**
   * Builds the method monitor records of all monitored methods into the given builder.
   *
   * @param sb builder receiving the records
   * @return false if the report could not be generated
   */
  public static boolean generateMethodMonitorReport(StringBuilder sb) {

    // Walks monitoring IDs 0 through getLastMonitoringID, skips methods that are no longer
    // monitored, and folds all per-thread objects of each method into one record. Any exception
    // inside the loop abandons the whole report: the method returns false, and sb may hold the
    // records built so far.
    int methodID = -1;
    long cumCount = 0;
    long invocationCount = 0;
    int minDuration = Integer.MAX_VALUE;
    int maxDuration = 0;
    double avgDuration = 0;
    long sumDuration = 0; // cum duration
    long cpuCumDuration = 0;
    long cpuMinDuration = Integer.MAX_VALUE;
    long cpuMaxDuration = 0;
    double cpuAvgDuration = 0;
    NDMethodMonitorData ndMethodMonitorData = null;
    NDMethodMonitorDataModel ndMethodMonitorDataModel = null;
    Iterator<Map.Entry<Long, NDMethodMonitorData>> iter = null;
    // Counts reports since the last dead-thread sweep; the sweep branch below runs once this
    // count reaches NDSettings.threadCleanUpCount, and the count is reset to 0 after such a
    // report.
    checkThreadCleanUpCount = checkThreadCleanUpCount + 1;
    // The interval in seconds as a double, used as the divisor for the call rate.
    double ndMonitorIntervalSecs = NDSettings.ndMonitorInterval / 1000.0;

    if (ndMethodMonTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ndMonitorIntervalSecs = " + ndMonitorIntervalSecs + " NDSettings.ndMonitorInterval = " + NDSettings.ndMonitorInterval + " Monitor Interval in seconds = " + NDSettings.ndMonitorInterval / 1000.0);
    }
    double rate = 0;
    Map.Entry<Long, NDMethodMonitorData> entry = null;

    // Clears the caller's builder, so it holds only this report.
    sb.setLength(0);

    try {

      for (int i = 0; i <= NDMethodManager.getLastMonitoringID(); i++) {

        methodID = -1;

        ndMethodMonitorDataModel = methodMonitoringModelList[i];
        methodID = ndMethodMonitorDataModel.getMethodID();

        // A model whose method has been unregistered stays in the array but produces no record.
        if (!NDMethodManager.isMethodForMonitoring(methodID)) {
          try {
            if (ndMethodMonTraceLevel > 2) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method monitoring is not enabled for current Method : ID " + methodID + " Name : " + NDHelper.clookup.get(methodID));
            }
          } catch (Exception e) {
            if (ndMethodMonTraceLevel > 2) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method monitoring is not enabled for current Method : ID " + methodID);
            }
          }

          continue;
        }

        // Totals are reset for each method so values from the previous method do not leak in;
        // MAX_VALUE marks a minimum that was never set.
        cumCount = 0;
        invocationCount = 0;
        minDuration = Integer.MAX_VALUE;
        maxDuration = 0;
        avgDuration = 0;
        sumDuration = 0;
        cpuCumDuration = 0;
        cpuMinDuration = Integer.MAX_VALUE;
        cpuMaxDuration = 0;
        cpuAvgDuration = 0;

        iter = ndMethodMonitorDataModel.getMethodDataMap().entrySet().iterator();
        
        while (iter.hasNext()) {
          entry = iter.next();

          ndMethodMonitorData = entry.getValue(); // getting value of every thread
          // Same lock as resetData, so the counters of one thread's object are read as a
          // consistent set.
          synchronized (ndMethodMonitorData) {
            cumCount += ndMethodMonitorData.getCumCount();
            // The call count for this interval is the cumulative count minus the value stored at
            // the previous report. For example, 120 minus 100 gives 20 calls.
            invocationCount += ndMethodMonitorData.getCumCount() - ndMethodMonitorData.getPrevCumCount();
            sumDuration += ndMethodMonitorData.getSumDuration();
            if (minDuration > ndMethodMonitorData.getMinDuration()) {
              minDuration = ndMethodMonitorData.getMinDuration();
            }

            if (maxDuration < ndMethodMonitorData.getMaxDuration()) {
              maxDuration = ndMethodMonitorData.getMaxDuration();
            }

            cpuCumDuration += ndMethodMonitorData.getCpuCumDuration();
            if (cpuMinDuration > ndMethodMonitorData.getCpuMinDuration()) {
              cpuMinDuration = ndMethodMonitorData.getCpuMinDuration();
            }

            if (cpuMaxDuration < ndMethodMonitorData.getCpuMaxDuration()) {
              cpuMaxDuration = ndMethodMonitorData.getCpuMaxDuration();
            }

            // init Done to update prevCumCount value
            ndMethodMonitorData.init();
            
            // The sweep runs only in reports where the counter has reached the threshold.
            if (checkThreadCleanUpCount >= NDSettings.threadCleanUpCount) {
              //Removing dead thread
              //Only those threads are removed which are dead and have not updated values in last interval.
              if (!ndMethodMonitorData.getIsCountUpdated() && (null == NDSys.threadMXBeanObj.getThreadInfo(entry.getKey()))) {
                if (ndMethodMonTraceLevel > 2)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing Dead Thread from Collection of threads with Data object. ID = " + entry.getKey() + " Method Info : " + ndMethodMonitorData.toString());
                iter.remove();
              }

              // Clearing the flag means that a thread which dies after this report is removed at
              // the next sweep.
              ndMethodMonitorData.setCountUpdated(false); // once thread is dead and next interval of dumping reached again it will be removed
            }

          }
          
          
        }
        
        
        

        // Example: 70 calls over a 35000 ms interval is 70 / 35.0, giving a rate of 2.0.
        rate = ((double) invocationCount / ndMonitorIntervalSecs);

        if (invocationCount != 0) {
          // Both operands are long, so the division truncates before the result is widened: a sum
          // of 250 over 4 calls gives 62.0, not 62.5.
          avgDuration = (sumDuration / invocationCount);

          try {
            // The total is divided by 1000.0, truncated to a whole number and divided by 1000.0
            // again, then divided by the call count. For example, 7654321 becomes 7654, then
            // 7.654, and 3.827 over 2 calls.
            cpuAvgDuration = ((long) (cpuCumDuration / 1000.0) / 1000.0);
            cpuAvgDuration = (cpuAvgDuration) / invocationCount;
          } catch (Exception ex) {
            if (ndMethodMonTraceLevel > 2)
              NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "generateMethodMonitorReport", "Error in generating cpuAvgDuration resetting value to 0", ex);
            cpuAvgDuration = 0;
          }

        }

        if (ndMethodMonTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "GENERATED 61 RECORD : 61, " + NDSys.getTierName() + getNDVectorSeperator() + NDSys.getAppServerName() + getNDVectorSeperator() + NDSys.getAppName() + getNDVectorSeperator() + "Method DisplayName/FQM = " + getDisplayName(methodID) + " | " + "cumCount = " + cumCount + " minDur = " + minDuration + " maxDur = " + maxDuration + " avgDur(sumDur/innovCount) = " + avgDuration + " sumDuration = " + sumDuration + " invocationCount = " + invocationCount + " ndMonitorIntervalSecs = " + ndMonitorIntervalSecs + " rate(innovCount/ndMonitorIntervalSecs) = " + rate);

        // Record layout: "61," then optionally vectorPrefix_ID + methodID + ':', then vectorPrefix
        // + display name + '|'. The fields that follow are cumCount, rate, avg, min, max,
        // invocations, cpuAvg, cpuMin and cpuMax, ending with the invocations again and a newline.
        sb.append("61,");        

        if (NDAutoSensorUsingStackTrace.isNewMonitorRecordEnabled) {
          // The ID prefix and method ID are written only when the new monitor record format is
          // enabled.
          sb.append(vectorPrefix_ID).append(methodID).append(':');
        }

        sb.append(vectorPrefix).append(getDisplayName(methodID)).append('|');
        sb.append(cumCount).append(' ');
        sb.append(rate).append(' ');
        sb.append(avgDuration).append(' ');

        // The minimum passes through NDBTMonitor.checkAndGetIntMinValue, which receives
        // Integer.MAX_VALUE when no thread reported a duration.
        sb.append(NDBTMonitor.checkAndGetIntMinValue(minDuration)).append(' ');
        sb.append(maxDuration).append(' ');
        sb.append(invocationCount).append(' ');
        sb.append(cpuAvgDuration).append(' ');
        // CPU minimum and maximum are scaled in the same way as the CPU average; an unset minimum
        // is written as minDuration's is.
        sb.append(cpuMinDuration == Integer.MAX_VALUE ? NDBTMonitor.checkAndGetIntMinValue((int) cpuMinDuration) : (long) (cpuMinDuration / 1000.0) / 1000.0).append(' ');
        // The maximum is scaled in two steps, a truncation and a division by 1000.0, the same as
        // cpuAvgDuration, so 7654321 is written as 7.654.
        sb.append((long) (cpuMaxDuration / 1000.0) / 1000.0).append(' ');
        sb.append(invocationCount).append('\n');
        
      }

      if (ndMethodMonTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping Monitoring Record : " + sb.toString());

      // this condition must be kept outside for loop as other methodIDs can also be using these threads data collectors
      /*
            * The counter is compared with threadCleanUpCount on every report;
            * once the cleanup has been done, the counter is reset.
       */
      if (checkThreadCleanUpCount >= NDSettings.threadCleanUpCount) {
        checkThreadCleanUpCount = 0;
      }
      
      return true;

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "generateMethodMonitorReport", "Error in generating method monitoring data report. data will be discarded.", e);
    }

    return false;
  }

  /**
   * Returns the alias unless it is "NA" after trimming, in which case the method name is returned.
   * For example, alias "svc" gives "svc", while alias "NA" on method "a.B.m" gives "a.B.m". A bad
   * method ID or a missing entry is logged and gives "NA".
   */
  public static String getDisplayName(int methodID) {
    try {
      MethodPropProperties methProperties = NDMethodManager.methodPropArrList[methodID]; // TODO : make index constant
      String aliasName = methProperties.displayName;

      if (!(aliasName.trim().equals("NA"))) {
        return aliasName;
      }

      return methProperties.methodName;

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "generateMethodMonitorReport", "Error in getting Display Name ", e);
    }

    return "NA";
  }

  /**
   * An exact match on the class name, using the list that createAddAndRemoveMonitoringList and
   * retransformMonitoringClasses fill.
   */
  public static boolean isClassRetransformedForMonitoring(String clname) {
    if (rtMonitoringClassList.contains(clname)) {
      return true;
    }

    return false;
  }

  // Retransforms the loaded classes of the newly added monitoring methods
  public static void retransformMonitoringClasses() {

    // For each loaded class, checks every added method. A method that is already known (clookup
    // has it and NDMethodManager accepts the property update) is counted without any
    // retransformation. Otherwise, if the class name matches the method's class exactly, the class
    // is retransformed. retransformClasses is called once for each matching class and method pair,
    // so a class with two added methods is retransformed twice.
    try {
      long startTime = 0;
      ArrayList<String> retransFqm = new ArrayList<String>();

      if (ndMethodMonTraceLevel > 7) {
        startTime = System.currentTimeMillis();
      }

      // When retransformation is off, the methods stay in the added map and the lists, but no
      // bytecode changes.
      if (!NDHelper.isRetransform) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformMonitoringClasses() | Not Retransforming any of the Classes added for Monitoring as isRetransform is set to " + NDHelper.isRetransform);
        return;
      }

      // The scan covers every class the JVM has loaded; classes loaded later are not scanned here.
      Class[] c = NDSys.instrumentation.getAllLoadedClasses();

      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformMonitoringClasses() | Number of Loaded classes : " + c.length);

      int numOfRetransformed = 0;
      // The number of added method entries is the stopping point for the scan below.
      int numOfAddedClasses = NDMethodMonitor.addedMonitoringMethodList.size();

      if (ndMethodMonTraceLevel > 7) {
        for (int i = 0; i < c.length; i++) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " ******* Current loaded class : " + c[i].getName());
        }
      }

      for (int i = 0; i < c.length; i++) {
        if (ndMethodMonTraceLevel > 6) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformMonitoringClasses() |Current loaded class : " + c[i].getName());
        }

        Iterator<Map.Entry<String, String>> iter = NDMethodMonitor.addedMonitoringMethodList.entrySet().iterator();
        Map.Entry<String, String> entry;

        while (iter.hasNext()) {

          entry = iter.next();
          String fqm = entry.getKey().toString();
          String monitoringClassName = fqm.substring(0, fqm.lastIndexOf('.'));

          if (ndMethodMonTraceLevel > 6) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformMonitoringClasses() |Current loaded class : " + c[i].getName() + " current monitoring method : " + fqm);
          }
          // if already discovered , but again monitoring started
          if (handleIfAlreadyRetransformed(fqm, entry.getValue().toString())) {
            if (ndMethodMonTraceLevel > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current method was already retransformed. Current monitoring method : " + fqm);
            }
            // retransFqm makes sure each method is counted once, even though the known-method
            // check repeats for every loaded class.
            if (!retransFqm.contains(fqm)) {
              retransFqm.add(fqm);
              numOfRetransformed++;
            }
            continue;
          }

          // Exact binary-name match, so a class is only retransformed for methods whose name
          // starts with exactly that class name.
          if (c[i].getName().equals(monitoringClassName) == false) {
            continue;
          }
          int indexOfMonClass = rtMonitoringClassList.indexOf(monitoringClassName);

          // When this runs through manageMethodMonitorKeywords, the class of every added method is
          // already in the list, so this branch is skipped and the branch further down does the
          // retransform.
          if (-1 == indexOfMonClass) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding to retranformed class list for only monitored methods. ClassName : " + c[i].getName() + " current monitoring method : " + fqm);

            rtMonitoringClassList.add(monitoringClassName);
            try {
              // Each class is retransformed on its own; both Exceptions and Errors are logged, so
              // one failing class does not stop the scan.
              NDSys.instrumentation.retransformClasses(new Class[]{c[i]});
            } catch (Exception e) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + c[i].getName() + " current monitoring method : " + fqm + " Exception - " + e);
            } catch (Error e) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + c[i].getName() + " current monitoring method : " + fqm + " Error - " + e);
            }
            if (!retransFqm.contains(fqm)) {
              retransFqm.add(fqm);
              numOfRetransformed++;
            }

            continue;
          }

          // Old class is already in the retransform list, a new method of it is being monitored

          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Old class and New method occured. current loaded class Name = " + c[i].getName() + " method name = " + fqm + " current class inside retransforming list = " + rtMonitoringClassList.get(indexOfMonClass).toString());

          // The list entry found equals monitoringClassName, which was cut from the front of this
          // method name, so this test passes for method names without leading spaces.
          if (fqm.trim().startsWith(rtMonitoringClassList.get(indexOfMonClass).toString())) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "******* Old class and New method occured. current loaded class Name = " + c[i].getName() + " method name = " + fqm + " current class inside retransforming list = " + rtMonitoringClassList.get(indexOfMonClass).toString());
            try {
              NDSys.instrumentation.retransformClasses(new Class[]{c[i]});
            } catch (Exception e) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + c[i].getName() + " current monitoring method : " + fqm + " Exception - " + e);
            } catch (Error e) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + c[i].getName() + " current monitoring method : " + fqm + " Error - " + e);
            }
            if (!retransFqm.contains(fqm)) {
              retransFqm.add(fqm);
              numOfRetransformed++;
            }

            continue;
          }

          if (ndMethodMonTraceLevel > 4)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "WARNING : Not Added to Retransformation Class List as the class has already been added. Class Name :  " + c[i].getName());
        }

        // retransform only one time
        if (numOfRetransformed < numOfAddedClasses) {
          // The scan of loaded classes stops once every added method has been counted, whether it
          // was already known or retransformed. Methods whose class is not loaded are never
          // counted, and then every loaded class is scanned.
          continue;
        } else {
          if (ndMethodMonTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "WARNING:No More  methodmontor retransformation");
          break;
        }

      }

      if (ndMethodMonTraceLevel > 7) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Total time taken for Retransforming of all newly added class is " + (System.currentTimeMillis() - startTime) + " ms.");
      }

      // The list is local, so clearing it only releases the names before returning.
      retransFqm.clear();

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "retransformMonitoringClasses", "Error in retransformMonitoringClasses method. Exception : ", e);
    }
  }

  /**
   * Returns true only when the method already has an ID in clookup and NDMethodManager reports
   * that it updated the method's monitoring properties with the alias; any exception gives false.
   */
  private static boolean handleIfAlreadyRetransformed(String fqm, String alias) {

    try {
      // if already discovered , but again monitoring started
      Integer midObj = NDHelper.clookup.get(fqm);

      if (null == midObj) {
        return false;
      }

      if (ndMethodMonTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current method : " + fqm + " Already discovered due to either instrumented or monitored earlier. Need to update method property. Method ID = " + midObj);

      boolean isUpdated = NDMethodManager.updateMonitoringProperties(fqm, alias, midObj);

      return isUpdated;

    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Reflects the last setMethodMonitor call made by manageMethodMonitorKeywords or by the
   * file-based parser.
   */
  public static boolean isMethodMonitorEnabled() {
    return isMethodMonitor;
  }

  /**
   * Resets every per-thread object of one model under its lock, whether its thread is alive or
   * not. It does nothing when the model holds a different method ID than the caller expects.
   */
  public static void resetAllMethodDatas(int monID, int methodid, String fqm) {
    NDMethodMonitorDataModel ndMMModel = methodMonitoringModelList[monID];

    if (methodid != ndMMModel.getMethodID()) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ERROR : Resetting Failed For Current Added method : " + fqm + " Due Mismatch of Current method ID and stored Method ID inside Model. Current method ID : " + methodid + " Model Stored Method ID = " + ndMMModel.getMethodID());
      return;
    }

    Iterator<Map.Entry<Long, NDMethodMonitorData>> iter = ndMMModel.getMethodDataMap().entrySet().iterator();
    Map.Entry<Long, NDMethodMonitorData> entry;
    NDMethodMonitorData dataObj = null;

    while (iter.hasNext()) {
      entry = iter.next();
      dataObj = entry.getValue();

      if (ndMethodMonTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Resetting All Datas for Currently Added method : " + fqm + ", ID : " + methodid + " Model Stored Method ID = " + ndMMModel.getMethodID());

      resetData(dataObj, monID);
    }
  }

  /**
   * Runs one update with a sample start message. In the non-file-based path, parseAllFields
   * applies ndMethodMonTraceLevel and reads the ndMethodMonitoringList entries, while
   * ndMonitorInterval is not read by that parser. The entries with and without ":alias" are parsed
   * as in createCurrentMethodMonitoringList.
   */
  public static void main(String[] args) {
    manageMethodMonitorKeywords("NDCollector|T1_192.168.1.97_JVM11|nd_control_req:action=start_instrumentation;status=starting;nsWDir=/home/nduser/work;testIdx=44766;nsStartTimeStamp=1387864605;appName=JVM11;appID=2;tierName=T1;tierID=0;ndAppServerHost=192.168.1.97;ndAppServerID=0;ndlPort=2200;ndAgentPort=0;ndCollectorIP=192.168.1.98;ndCollectorPort=7892;numInstrProfile=1;instrProfile=nsecom_profile1.xml;size=128727;lmd=1387352357;instrLog4J=0;AppLogTraceLevel=0;captureHTTPReqL1FpHdrsSpecified=HTTPMethod,Host;captureHTTPReqL1Fp=0;captureHTTPReqL1FpHdrs=1;captureHTTPReqL1FpHdrsValue=1;headerValueLength=15;httpTraceLevel=2;instrCPUTime=0;dumpSQLQuery=0;flushInterval=100;bciDataBuffIncreament=0;bciDataBufferMaxCount=1000;bciDataBufferMaxSize=10240;socketBufferSize=128;bciUriLogLevel=0;bciUriMaxLength=1024;urlLength=1024;uriQueryLength=1024;bciInstrSessionPct=50;logNonNSUrlAndQueryRecord=2;bciMaxNonServiceMethodsPerFP=50000;bciMaxServiceMethodsPerFP=5000;logLevelOneFpMethod=1;entryMethodMaxDepth=9999;ctrlConnIdleTimeMaxCount=10;instrProfileContentMaxIdleTime=1;enableBciTrace=6;SQLTraceLevel=0;SQLPreparedQueryFilter=SELECT 1 FROM DUAL;SQLNonPreparedQueryFilter=SELECT 1 FROM DUAL;ASSampleInterval=0;ASThresholdMatchCount=5;ASReportInterval=10000;ASReportDumpMode=1;ASStateReport=1;ASStackComparingDepth=10;ASStackCompareOption=1;ASDoNotFilterBlocked=0;ASPositiveThreadFilters=NA;ASNegativeThreadFilter=NA;ASDepthFilter=10;ASTraceLevel=0;ASDataBufferSize=64000;ASDataBufferMaxCount=256;ASDataBufferMinCount=16;ASEnableFPSummaryReport=0;ASResumeDataBuffFreePct=25;ASAllocateDataBuffOnFailure=0;ndMethodMonTraceLevel=2;ndMonitorInterval=35000;ndMethodMonitoringList=javax.servlet.http.HttpServlet.service(Ljavax/servlet/http/HttpServletRequest%3BLjavax/servlet/http/HttpServletResponse%3B)V:service,org.postgresql.jdbc2.AbstractJdbc2Connection.haveMinimumCompatibleVersion(Ljava/lang/String%3B)Z:mcV,org.postgresql.jdbc2.AbstractJdbc2Connection.haveMinimumServerVersion(Ljava/lang/String%3B)Z,org.postgresql.jdbc2.AbstractJdbc2Connection.getQueryExecutor()Lorg/postgresql/core/QueryExecutor%3B,org.postgresql.jdbc2.AbstractJdbc2Connection.createTypeInfo(Lorg/postgresql/core/BaseConnection%3BI)Lorg/postgresql/core/TypeInfo%3B,org.postgresql.jdbc2.TypeInfoCache.addCoreType(Ljava/lang/String%3BLjava/lang/Integer%3BLjava/lang/Integer%3BLjava/lang/String%3BLjava/lang/Integer%3B)V");
  }
}
