/*
 * Parses a rule file of custom-data capture rules into a CaptureCustomData instance, then
 * evaluates those rules at run time against method arguments, return values and thrown exceptions.
 * parseCaptureCustomDataFile routes JAVA_METHOD lines to parseMethodRule, which gives each method
 * a local id and each condition an id that indexes the conditions array. Lines for session
 * attributes, request and response headers and request parameters are handed to NDSettings. Once
 * parsing ends, the new instance replaces the static one, and the loaded classes named by the old
 * and new rules are retransformed through NDSys.instrumentation. At run time the static
 * captureData overloads look up a condition by id in the current instance, test the value by its
 * operation code and, on a match, pass the text on to NDHttpCapture.
 */
package com.dorrerio.ndutils.customdata;

import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDHttpCapture;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.bt.NDMethodDataBT;
import com.dorrerio.ndutils.session.NDSessionCaptureSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds one rule set: method ids, the conditions indexed by id and the per-argument grouping of
 * those conditions. A single static instance is the one read at run time.
 */
public class CaptureCustomData {

  /**
   * Source of the per-method ids stored in customDataMidMap. Each new instance restarts at 0, so
   * these ids only mean something within one rule set.
   */
  private AtomicInteger fqmId = new AtomicInteger(0);
  /**
   * Source of condition ids, starting at 0 and rising by one per parsed condition. Each id is also
   * the slot of that condition in the conditions array.
   */
  private AtomicInteger conditionId = new AtomicInteger(0);
  /**
   * Maps the method name with descriptor given in a rule to its id from fqmId. A method named in
   * several rules keeps the id it got first.
   */
  public Map<String, Integer> customDataMidMap = new HashMap<String, Integer>();
  /**
   * Method id to a map from argument index (-1 for the return value) to the details that list the
   * ids of every condition attached to that argument.
   */
  public Map<Integer, HashMap<Integer, ArgumentDetails>> conditionMap = new HashMap<Integer, HashMap<Integer, ArgumentDetails>>();
  /**
   * Maps the id NDHelper.getMethodId gives a method to its id in customDataMidMap, for methods
   * whose conditions carry a nonzero mode. parseCaptureCustomDataFile replaces the whole map once
   * a file is parsed instead of editing it in place.
   */
  public static ConcurrentHashMap<Integer, Integer> methodArgsMap = new ConcurrentHashMap<Integer, Integer>(500);
  
  /**
   * The instance that the run-time captureData methods read. Parsing builds a fresh one and swaps
   * it in here.
   */
  private static CaptureCustomData captureCustomData = new CaptureCustomData();
  /**
   * Indexed by condition id. It starts with 20 slots, so ids 0 to 19 fit without copying, and
   * addConditionInConditionArray grows it beyond that.
   */
  public Conditions[] conditions = new Conditions[20];
  //to store fully qualifed classname
  private HashSet<String> allMethodFQC = new HashSet<String>();
  
  public HashSet<String> getAllMethodFQC() {
    return allMethodFQC;
  }
  public static CaptureCustomData getCaptureCustomData() {
    return captureCustomData;
  }

  /**
   * Replaces the instance that every later captureData call reads. Both callers here set it only
   * after the new instance is filled and initialized.
   */
  public static void setCaptureCustomData(CaptureCustomData captureCustomData) {
    CaptureCustomData.captureCustomData = captureCustomData;
  }


  /**
   * Sets of operation codes, one per type key of typeOperationsMap, filled once in the static
   * block below.
   */
  static Set<Byte> stringOperations = new HashSet<>();
  static Set<Byte> numericOperations = new HashSet<>();
  static Set<Byte> booleanOperations = new HashSet<>();
  static Set<Byte> byteOperations = new HashSet<>();
  
  
  /**
   * Maps a type key from 0 to 3 to the operation codes listed for it. For example, key 2 lists 14,
   * 16, 10, 11 and 12.
   */
  static Map<Byte, Set<Byte>> typeOperationsMap = new HashMap<>();

  static {
    // Every set contains 12, 14 and 16. The codes match cases in the captureData overloads, such
    // as 15 for bound extraction and 16 for recording only the invocation.
    stringOperations.add((byte) 15);
    stringOperations.add((byte) 14);
    stringOperations.add((byte) 16);
    stringOperations.add((byte) 1);
    stringOperations.add((byte) 0);
    stringOperations.add((byte) 13);
    stringOperations.add((byte) 2);
    stringOperations.add((byte) 3);
    stringOperations.add((byte) 12);
    typeOperationsMap.put((byte) 0, stringOperations);

    numericOperations.add((byte) 14);
    numericOperations.add((byte) 16);
    numericOperations.add((byte) 4);
    numericOperations.add((byte) 5);
    numericOperations.add((byte) 7);
    numericOperations.add((byte) 6);
    numericOperations.add((byte) 9);
    numericOperations.add((byte) 8);
    numericOperations.add((byte) 12);
    typeOperationsMap.put((byte) 1, numericOperations);

    booleanOperations.add((byte) 14);
    booleanOperations.add((byte) 16);
    booleanOperations.add((byte) 10);
    booleanOperations.add((byte) 11);
    booleanOperations.add((byte) 12);
    typeOperationsMap.put((byte) 2, booleanOperations);

    byteOperations.add((byte) 14);
    byteOperations.add((byte) 16);
    byteOperations.add((byte) 4);
    byteOperations.add((byte) 5);
    byteOperations.add((byte) 12);
    typeOperationsMap.put((byte) 3, byteOperations);

  }
  
  /**
   * Collects the class part of every method named by the currently installed instance or by this
   * one, so that retransformClasses covers both rule sets. The first loop reads
   * getCaptureCustomData(), which is still the previous instance when this runs from
   * parseCaptureCustomDataFile or resetCustomDataCapturing, because both install the new instance
   * only afterwards.
   */
  void initializeMethodDataCapturing() {
    // A new set is made on each call, so classes gathered by earlier calls are not kept.
    allMethodFQC = new HashSet<String>();
    for (Iterator<String> conditionMapItr = CaptureCustomData.getCaptureCustomData().customDataMidMap.keySet().iterator() ; conditionMapItr.hasNext();) {
      allMethodFQC.add(NDMethodDataBT.getClassName( conditionMapItr.next()));
    }
    for (Iterator<String> currentRuleMethods = customDataMidMap.keySet().iterator(); currentRuleMethods.hasNext();) {
      String fqm = currentRuleMethods.next();
      allMethodFQC.add(NDMethodDataBT.getClassName(fqm));
    }
  }
  
  /**
   * Static lists that collect the non-method rule lines during one parse. Each is handed to
   * NDSettings and then cleared, so the next parse starts empty.
   */
  static ArrayList<String> customDataFromSession = new ArrayList<String>();
  static ArrayList<String> customDataFromHeader = new ArrayList<String>();
  static ArrayList<String> customDataFromResHeader = new ArrayList<String>();
  static ArrayList<String> customDataFromReqParameter = new ArrayList<String>();
  
  /**
   * Returns false only for a null array. Otherwise it returns true once the end is reached, even
   * when some rule lines failed, because parseMethodRule logs and swallows its own errors.
   */
  public static boolean parseCaptureCustomDataFile(String[] linesOfCurrentRuleFile) {
    if (NDSys.getBCITrace() > 0) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "CaptureCustomData | parseCaptureCustomDataFile method called.");
    
    if (null == linesOfCurrentRuleFile) 
      return false;
    
    // Rules are parsed into a new instance, so run-time capture keeps using the old one until
    // parsing is done.
    CaptureCustomData captureCustomData = new CaptureCustomData();
    
    // Each capture source is reset before any line is read: its map is cleared, general capture is
    // switched off and the specific-capture flag is set, so nothing from an earlier file stays in
    // these maps.
    NDSessionCaptureSettings.putInCaptureSessionAttrMap.clear();
    NDSettings.ndSessionSettings.setSessionAttrCapturing(false);
    NDSessionCaptureSettings.isSpecficSessionCapturing = true;
    
    NDSessionCaptureSettings.putInCaptureHttpHeaderMap.clear();
    NDSettings.ndSessionSettings.setCustomHeaderCapturing(false);
    NDSessionCaptureSettings.isSpecficCustomHeaderCapturing = true;
    
    NDSettings.ndSessionSettings.setCustomReqParameterCapturing(false);
    NDSessionCaptureSettings.isSpecficCustomReqParameterCapturing = true;
    NDSessionCaptureSettings.putInCaptureHttpReqParameterMap.clear();
    
    NDSessionCaptureSettings.putInCaptureHttpResHeaderMap.clear();
    NDSettings.ndSessionSettings.setCustomResHeaderCapturing(false);
    NDSessionCaptureSettings.isSpecficCustomResHeaderCapturing = true;
    
    // Built locally and published after the loop with one write of the static field, so the static
    // map is never seen half filled.
    ConcurrentHashMap<Integer, Integer> methodArgsMap = new ConcurrentHashMap<Integer, Integer>();
    
    for (String currLine : linesOfCurrentRuleFile) {
      // Null lines, blank lines and lines starting with '#' are skipped. A line with an unknown
      // prefix falls through every branch below and is ignored without a log.
      if (null == currLine || currLine.trim().equals("") || currLine.trim().startsWith("#")) {
        if (NDSys.getBCITrace() > 0) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "CaptureCustomData | parseCaptureCustomDataFile ignoring current line - " + currLine);
        continue;
      }
      // Trimmed before the prefix test, so leading spaces do not hide a prefix. The trimmed line
      // is also what gets stored.
      currLine = currLine.trim();
      if (currLine.startsWith("JAVA_METHOD|")) {
        parseMethodRule(currLine, captureCustomData, methodArgsMap);
    }
      else if (currLine.startsWith("SESS_ATTR|")) {
        customDataFromSession.add(currLine);
      }
      else if (currLine.startsWith("HTTP_REQ_HDR|")) {
        customDataFromHeader.add(currLine);
      }
      else if (currLine.startsWith("HTTP_RES_HDR|")) {
        customDataFromResHeader.add(currLine);
      }
      else if (currLine.startsWith("HTTP_REQ_PARAMETER|")) {
        customDataFromReqParameter.add(currLine);
      }
    }
    CaptureCustomData.methodArgsMap = methodArgsMap;
    // A list is passed on only when it is non-empty. A file with no lines of one kind leaves that
    // list setting untouched, even though the matching map was cleared above.
    if (customDataFromSession.size() > 0) {
      NDSettings.ndSessionSettings.setHttpSessionAttrList(customDataFromSession);
      customDataFromSession.clear();
    }
    if (customDataFromHeader.size() > 0) {
      NDSettings.ndSessionSettings.setHttpHeaderAttrList(customDataFromHeader);
      customDataFromHeader.clear();
    }
    if (customDataFromResHeader.size() > 0) {
      NDSettings.ndSessionSettings.setHttpResHeaderAttrList(customDataFromResHeader);
      customDataFromResHeader.clear();
    }
    if (customDataFromReqParameter.size() > 0) {
      NDSettings.ndSessionSettings.setHttpReqParameterAttrList(customDataFromReqParameter);
      customDataFromReqParameter.clear();
    }
    // The order matters. initializeMethodDataCapturing reads the old instance before
    // setCaptureCustomData installs the new one, and the new one is installed before its classes
    // are retransformed.
    captureCustomData.initializeMethodDataCapturing();
    CaptureCustomData.setCaptureCustomData(captureCustomData);
    captureCustomData.retransformClasses();
    return true;
  }
  /**
   * Drops all method rules. An empty instance gathers only the classes of the installed rules, is
   * then installed, and those classes are retransformed. Session, header and parameter settings
   * are left as they are.
   */
  public static void resetCustomDataCapturing()
  {
    CaptureCustomData captureCustomData = new CaptureCustomData();
    captureCustomData.initializeMethodDataCapturing();
    CaptureCustomData.setCaptureCustomData(captureCustomData);
    captureCustomData.retransformClasses();
  }
  /**
   * Retransforms every loaded class whose name is in allMethodFQC. A failure for one class is
   * logged, and the loop moves on to the next class.
   */
  void retransformClasses() {
    if (NDSys.getBCITrace() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformClasses called.");
    }
    try {
      // An empty set means no rule names a class, so the loaded classes are not scanned at all.
      if( allMethodFQC == null || allMethodFQC.size() == 0 ) {
        if (NDSys.getBCITrace() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without retransforming as no change found in entry classes.");
        }
        return;
      }
      
      // Counts down on each match. Once as many classes have matched as there are names, the rest
      // are not scanned; with 2 names among 3000 loaded classes, the loop stops right after the
      // second match.
      int size = allMethodFQC.size();
      // A class matches only when Class.getName() equals an entry exactly.
      Class[] c = NDSys.instrumentation.getAllLoadedClasses();
      for (int i = 0; i < c.length; i++) {
          if (allMethodFQC.contains(c[i].getName()) ) {
            if (NDSys.getBCITrace() > 0) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "transforming class: " + c[i].getName());
            }
              // Errors are caught as well as exceptions, so one class that cannot be retransformed
              // does not stop the others.
              try {
                  NDSys.instrumentation.retransformClasses(c[i]);
              } catch (Exception e) {
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
              }
              catch(Error e) {
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
              } 
              if (NDSys.getBCITrace() > 0) {
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Class: " + c[i].getName() + " is retransformed successfully.");
              }
              size--;
          }
          if (size == 0) {
            break;
        }
      }
    }
    catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "retransformClasses", "Exception occured:", e);
    } catch (Error ex) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without retransforming as ERROR has occured - " + ex);
    }
  }

  /**
   * Parses one line of the form JAVA_METHOD|method|conditions, with conditions separated by ';'.
   * An error in the method or conditions field aborts the whole line through the outer catch. An
   * error in one condition is logged by the inner catch, and the remaining conditions are still
   * parsed.
   */
  private static void parseMethodRule(String currLine, CaptureCustomData captureCustomData,
      ConcurrentHashMap<Integer, Integer> methodArgsMap) {

    if (NDSys.getBCITrace() > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "CaptureCustomData | parseMethodRule method called.");
    }
    try {
      String[] fields = currLine.split("\\|");
      String fqm = null;
      String allConditions = null;
      int argIndex = -1;
      int mode = 0;

      // Field 1 is the method name with its JVM descriptor. It is the key for the local id and is
      // later read by getMethodArgTypeAtIndex.
      fqm = fields[1].trim();

      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "CaptureCustomData | parseMethodRule fqm - " + fqm);
      }
      
      // The first rule for a method takes the next fqmId value. Later rules for the same method
      // reuse it, so their conditions merge under one entry of conditionMap.
      Object id = captureCustomData.customDataMidMap.get(fqm);
      int mid = 0;
      if (null == id) {
        mid = captureCustomData.fqmId.getAndIncrement();
        captureCustomData.customDataMidMap.put(fqm, mid);
      } else {
        mid = ((Integer) id).intValue();
      }

      // The method's id from NDHelper. It is kept in each Conditions and used as the key of
      // methodArgsMap, and it is distinct from the local mid above.
      int originalMid = NDHelper.getMethodId(fqm);
      
      allConditions = fields[2];
      String[] arrAllConditions = allConditions.split(";");

      for (int i = 0; i < arrAllConditions.length; i++) {
        try {
          // Inside a condition, ';' is written as %3B and ':' as %3A. %3B is restored before the
          // split on ':', and %3A only in each field after it, so an escaped colon never splits a
          // field.
          String conditionStr = arrAllConditions[i].replace("%3B", ";");
          String[] conditionFields = conditionStr.split(":");
          
          // With fewer than 4 fields an error is logged but parsing goes on. The missing field
          // then throws, and the inner catch logs the condition and skips it.
          if (conditionFields.length < 4) 
            NDListener.logBCIError(Server.TestRunIDValue, "", "",
                "CaptureCustomData | parseMethodRule No of fields provided is not correct - " + arrAllConditions[i] + ", rule ");

          String headerName = conditionFields[1].replace("%3A", ":");
          // Field 2 must be an integer. A non-number throws NumberFormatException, and that
          // condition is skipped.
          int type = Integer.parseInt(conditionFields[2]);
          byte dataType, operation;
          String conditionValue;
          int conditionId;
          Conditions condition;
          // A RETURN condition reads RETURN, name, type, operation, then an optional value and
          // optional mode. For example, RETURN:h:1:X:5:2 has value 5 and mode 2. Without a value
          // the condition value becomes NA, and without a mode the mode is 0.
          if (conditionFields[0].trim().equalsIgnoreCase("RETURN")) {
            // return value conditions are keyed by index -1
            argIndex = -1;
            
            String op;
            op = conditionFields[3].replace("%3A", ":");
              
            operation = NDMethodDataBT.getOperationCode(op);

            if (conditionFields.length > 4) {
              conditionValue = conditionFields[4].replace("%3A", ":");
            } else {
              conditionValue = "NA";
            }
            
            if (conditionFields.length > 5) {
              mode = Integer.parseInt(conditionFields[5]);
            } else {
              mode = 0;
            }
            
            // Register the method when a capture mode is set
            if (mode != 0)
              methodArgsMap.put(originalMid, mid);
          
            // Index -1 makes this read the return type after ')'.
            dataType = CaptureCustomData.getMethodArgTypeAtIndex(fqm, argIndex);
            conditionId = captureCustomData.conditionId.getAndIncrement();
            condition = new Conditions(conditionId, headerName, type, dataType, operation, conditionValue, mode, originalMid);
               
          }
          else{
            // Any first field other than RETURN or ARGS, compared ignoring case and surrounding
            // spaces, is logged and skipped.
            if (!conditionFields[0].trim().equalsIgnoreCase("ARGS"))
              {
                NDListener.logBCIError(Server.TestRunIDValue, "", "", "CaptureCustomData | parseMethodRule invalid condition while parsing condition - " + arrAllConditions[i] + ", rule - "
                    + currLine);
                continue;
              }
            // An ARGS condition has the argument index as field 3, counted from 1 as
            // getMethodArgTypeAtIndex expects, followed by the operation, value and mode one place
            // further right. For example, ARGS:h:1:2:X:abc:1 tests the second argument against abc
            // with mode 1.
            argIndex = Integer.parseInt(conditionFields[3].replace("%3A", ":"));
            
            String op = conditionFields[4].replace("%3A", ":");
            operation = NDMethodDataBT.getOperationCode(op);
            
            if (conditionFields.length > 5) {
              conditionValue = conditionFields[5].replace("%3A", ":");
            } else {
              conditionValue = "NA";
            }
            
            if (conditionFields.length > 6) {
              mode = Integer.parseInt(conditionFields[6]);
            } else {
              mode = 0;
            }
            
            // Register the method when a capture mode is set
            if (mode != 0)
              methodArgsMap.put(originalMid, mid);
              
            dataType = CaptureCustomData.getMethodArgTypeAtIndex(fqm, argIndex);
            conditionId = captureCustomData.conditionId.getAndIncrement();
            condition = new Conditions(conditionId, headerName, type, argIndex, dataType, operation, conditionValue, mode, originalMid);
          }
          


          // The condition is stored at its id before it is linked into conditionMap.
          captureCustomData.addConditionInConditionArray(condition, conditionId);

          // conditionMap groups condition ids by method id and then by argument index. The first
          // condition on an argument creates its ArgumentDetails with that condition's data type,
          // and later ones only append their ids.
          HashMap<Integer, ArgumentDetails> argIdxMap = captureCustomData.conditionMap.get(mid);
          if (null == argIdxMap) {
            argIdxMap = new HashMap<Integer, ArgumentDetails>();
            captureCustomData.conditionMap.put(mid, argIdxMap);
          }

          ArgumentDetails argDetails = argIdxMap.get(argIndex);
          if (null == argDetails) {
            argDetails = new ArgumentDetails(condition.argIndex, dataType);
            argIdxMap.put(argIndex, argDetails);
          }

          argDetails.getConditionAttached().add(Integer.valueOf(conditionId));
        } catch (Exception ex) {
          NDListener.logBCIError(Server.TestRunIDValue, "", "",
              "CaptureCustomData | parseMethodRule exception while parsing condition - " + arrAllConditions[i] + ", rule - " + currLine, ex);
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "",
          "CaptureCustomData | parseMethodRule exception while parsing rule - " + currLine, e);
    }
  }

  // desc : method name with its JVM descriptor; index -1 means the return value
  public static byte getMethodArgTypeAtIndex(String desc, int index) {
    // Parameters are counted from 1, and a code is returned as soon as the counter reaches index:
    // 1 for I, 2 for J, 3 for F, 4 for D, 5 for C, 6 for B, 7 for S, 8 for Z, 0 for objects and
    // arrays, and 9 for any other character. An index past the last parameter yields 0.
    if (index == -1)
      return getReturnTypeMethod(desc);

    int li = desc.indexOf(')');
    int bi = desc.indexOf('(');

    // For (ILjava/lang/String;[J)V, index 1 gives 1. Index 2 skips to the ';' and gives 0. Index 3
    // skips the '[' and, since the next character is J rather than L, also gives 0 for the array.
    int i = bi + 1;
    int pi = 1;
    char[] charArr = desc.toCharArray();
    for (i = bi + 1; i < li; i++) {
      switch (charArr[i]) {
        case 'D':
          if (pi == index)
            return 4;
          break;

        case 'F':
          if (pi == index)
            return 3;
          break;

        case 'J':
          if (pi == index)
            return 2;
          break;

        case 'L':
        case '[':
          // Object and array descriptors are skipped to their end so that each one counts as a
          // single parameter.
          while (charArr[i] == '[')
            i++;
          // Only an object element needs the scan to ';'. A primitive element such as the J in [J
          // is one character, so i already points at the array's last character.
          if (charArr[i] == 'L') {
            do {
              i++;
            } while (charArr[i] != ';');
          }

          if (pi == index)
            return 0;
          break;

        case 'B':
          if (pi == index)
            return 6;
          break;

        case 'C':
          if (pi == index)
            return 5;
          break;

        case 'I':
          if (pi == index)
            return 1;
          break;

        case 'S':
          if (pi == index)
            return 7;
          break;

        case 'Z':
          if (pi == index)
            return 8;
          break;

        // On an unrecognized character the counter still advances by one.
        default:
          if (pi == index)
            return 9;
      }

      // Reached after every parameter, whether a one-character primitive or a skipped object or
      // array descriptor.
      pi++;
    }
    return 0;
  }

  public static byte getReturnTypeMethod(String desc) {
    int rTypeStartIdx = desc.indexOf(')') + 1;
    char firstChar = desc.charAt(rTypeStartIdx);
    switch (firstChar) {
      case 'B':
        return 6;
      case 'C':
        return 5;
      case 'D':
        return 4;
      case 'F':
        return 3;
      case 'I':
        return 1;
      case 'J':
        return 2;
      case 'L':
      case '[':
        return 0;
      case 'S':
        return 7;
      case 'Z':
        return 8;
      default:
        return 9;
    }
  }


  /**
   * When conditionId does not fit, this repeatedly adds 1 plus twice the old length until the id
   * fits, then copies the old slots across. With 20 slots, id 20 gives 41 slots, and id 100 goes
   * through 41 and 82 to 123.
   */
  private void addConditionInConditionArray(Conditions condition, int conditionId) {
    int oldLength = conditions.length;
    int newLength = 0;

    if (oldLength <= conditionId) {

      while (newLength <= conditionId) {
        newLength += 1 + (oldLength * 2);
      }

      Conditions[] tmpArray = new Conditions[newLength];

      for (int i = 0; i < oldLength; i++) {
        tmpArray[i] = conditions[i];
      }

      conditions = tmpArray;
    }
    conditions[conditionId] = condition;
  }

  /**
   * Records one captured value. The first argument capture in a context raises its sequence number
   * by one and sets a flag, so later captures in the same context do not raise it again.
   * Return-value captures never raise it.
   */
  private static void captureData(Conditions condition, String capturedData) {
    if (NDSys.getBCITrace() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "CaptureCustomData", "captureData",
          "method called headerName - " + condition.headerName + ", value - " + capturedData);
    }

    if (!NDTransactionManager.getContext().isSeqIncreased() && !condition.isReturnValue) {
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1L);
      NDTransactionManager.getContext().setSeqIncreased(true);
    }
    NDHttpCapture.createMetaRecordForHttpSessionAttr(condition.headerName, capturedData, condition.type, condition.mode, condition.mid);
  }

  /**
   * Returns the text between the first leftBound and the first rightBound after it, where a null
   * bound means the start or the end of the text. For a=1&id=42&b=2 with bounds id= and &, lbIdx
   * is 4 plus 3 = 7, rbIdx is 9, and 42 is returned. A missing bound throws, and the caller's
   * catch logs it without capturing.
   */
  private static String extractValue(String originalValue, String leftBound, String rightBound) throws Exception {
    if (NDSys.getBCITrace() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "CaptureCustomData", "captureData", "return value - ");
    }

    int lbIdx = 0;
    int rbIdx = originalValue.length();
    if (leftBound != null) {
      lbIdx = originalValue.indexOf(leftBound);
      if (-1 == lbIdx) 
        throw new Exception("Left Index not found");
      lbIdx += leftBound.length();
    }

    if (rightBound != null) {
      // The right bound is searched from the end of the left bound, so a right bound that also
      // occurs earlier does not cut the value short.
      rbIdx = originalValue.indexOf(rightBound, lbIdx);
      if (-1 == rbIdx) {
        throw new Exception("Right Index not found");
      }
    }

    return originalValue.substring(lbIdx, rbIdx);
  }

  
  /**
   * Compares the value as a double. Operation 14 always captures and 16 records INVOKED.
   * Operations 4 to 9 parse the configured value and capture on ==, !=, <, >, <= and >= in that
   * order, and other codes capture nothing. The captured text is the double's string, so an int 5
   * is recorded as 5.0.
   */
  private static void evaluateNumericConditions(Conditions condition, double capturedData) {
    double configuredValue;
    try {
      switch (condition.getOperation()) {
        case 14:
          captureData(condition, capturedData+"");
          break;

        case 4:
          // A configured value that is not a number, such as the NA default, throws here. The
          // catch below logs it only at trace level above 1, and nothing is captured.
          configuredValue = Double.parseDouble(condition.getConditionValue());
          if (capturedData == configuredValue)
            captureData(condition, capturedData+"");
          break;

        case 5:
          configuredValue = Double.parseDouble(condition.getConditionValue());
          if (capturedData != configuredValue)
            captureData(condition, capturedData+"");
          break;

        case 6:
          configuredValue = Double.parseDouble(condition.getConditionValue());
          if (capturedData < configuredValue)
            captureData(condition, capturedData+"");
          break;

        case 7:
          configuredValue = Double.parseDouble(condition.getConditionValue());
          if (capturedData > configuredValue)
            captureData(condition, capturedData+"");
          break;

        case 8:
          configuredValue = Double.parseDouble(condition.getConditionValue());
          if (capturedData <= configuredValue)
            captureData(condition, capturedData+"");
          break;

        case 9:
          configuredValue = Double.parseDouble(condition.getConditionValue());
          if (capturedData >= configuredValue)
            captureData(condition, capturedData+"");
          break;
            
          case 16:
            // only the invocation is recorded
            captureData(condition, "INVOKED");
            break; 
      }
    } catch (Exception ex) {
      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "CaptureCustomData", "evaluateNumericConditions", "Exception occured - ", ex);
      }
    }
  }

  /**
   * Handles object arguments and return values, and a null value is compared and captured as the
   * text NULL. Operations 0, 1, 2, 3 and 13 capture when the value equals, contains, starts with,
   * ends with or does not equal the configured value. Operation 14 always captures, 15 captures
   * the part between the condition's bounds, 16 records INVOKED and 12 does nothing here.
   */
  public static void captureData(Object argData, int conditionId) {
    try {
      String retValue;
      if (null == argData) {
        retValue = "NULL";
      } else {
        retValue = argData.toString();
      }
      
      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "CaptureCustomData", "captureData", "return value - " + retValue);
      }
      // The condition comes from whichever instance is installed at call time, so the id must
      // exist in that instance's array. Otherwise the exception is logged only at trace level
      // above 1, and nothing is captured.
      Conditions condition = CaptureCustomData.getCaptureCustomData().conditions[conditionId];
      switch (condition.getOperation()) {
        case 12:
          break;

        case 1:
          if (retValue.contains(condition.getConditionValue()))
            captureData(condition, retValue);
          break;

        case 0:
          if ((retValue).equals(condition.getConditionValue()))
            captureData(condition, retValue);
          break;

        case 13:
          if (!(retValue).equals(condition.getConditionValue()))
            captureData(condition, retValue);
          break;

        case 2:
          if (retValue.startsWith(condition.getConditionValue()))
            captureData(condition, retValue);
          break;

        case 3:
          if (retValue.endsWith(condition.getConditionValue()))
            captureData(condition, retValue);
          break;
          
          case 14:
            captureData(condition, retValue);
            break;
            
          case 15:
            captureData(condition, extractValue(retValue, condition.getLeftBound(), condition.getRightBound()) );
            break; 
            
          case 16:
            // only the invocation is recorded
            captureData(condition, "INVOKED");
            break; 

        default:
          if (NDSys.getBCITrace() > 1) {
            NDListener.logBCIError(Server.TestRunIDValue, "CaptureCustomData", "captureData",
                "return value - " + retValue + ", wrong operation - " + condition.getOperation());
          }
          break;
      }

    } catch (Exception ex) {
      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "CaptureCustomData", "captureData",
            "Exception occured while capturing argument - " + ex);
      }
    }
  }

  /**
   * The int, short, long, float and double overloads all widen the value to double and share
   * numericConditionHandler.
   */
  public static void captureData(int argData, int conditionId) {
    numericConditionHandler(argData, conditionId);
  }

  public static void captureData(short argData, int conditionId) {
    numericConditionHandler(argData, conditionId);
  }

  public static void captureData(long argData, int conditionId) {
    numericConditionHandler(argData, conditionId);
  }

  public static void captureData(float argData, int conditionId) {
    numericConditionHandler(argData, conditionId);
  }

  public static void captureData(double argData, int conditionId) {
    numericConditionHandler(argData, conditionId);
  }

  /**
   * Operation 4 captures only a true value and 5 only a false one, and neither reads the
   * configured value. Operations 14 and 16 behave as in the other overloads.
   */
  public static void captureData(boolean argData, int conditionId) {
    try {
      Conditions condition = CaptureCustomData.getCaptureCustomData().conditions[conditionId];

      switch (condition.getOperation()) {
        case 4:
          if (argData)
            captureData(condition, argData+"");
          break;

        case 5:
          if (!argData)
            captureData(condition, argData+"");
          break;

        case 14:
          captureData(condition, argData+"");
          break;
          
          case 16:
            // only the invocation is recorded
            captureData(condition, "INVOKED");
            break; 

      }
    } catch (Exception ex) {
      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "captureData method ... Exception - ", ex);
      }
    }
  }
  
  /**
   * Operation 4 captures when the byte equals the configured value and 5 when it differs.
   * Operation 14 always captures, and 16 records INVOKED.
   */
  public static void captureData(byte argData, int conditionId) {
    try {
      Conditions condition = CaptureCustomData.getCaptureCustomData().conditions[conditionId];
      // The configured value is parsed before the switch, only for operations 4 and 5. A value
      // that is not a byte throws there, and nothing is captured.
      byte configuredValue = (condition.getOperation() == 4 || condition.getOperation() == 5) ? Byte.parseByte(condition.getConditionValue()) : 0;
      
      switch (condition.getOperation()) {
        case 4:
          if (argData == configuredValue)
          captureData(condition, argData+"");
          break;

        case 5:
          if (argData != configuredValue)
          captureData(condition, argData+"");
          break;

        case 14:
          captureData(condition, argData+"");
          break;
          
          case 16:
            // only the invocation is recorded
            captureData(condition, "INVOKED");
            break; 

      }
    } catch (Exception ex) {
      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "captureData method ... Exception - ", ex);
      }
    }
  }


  /**
   * Logs the throwable's message and each stack frame on its own line, only when the BCI error log
   * level is above 2. The trace text is built at any level.
   */
  public static void printUnhandledException (Throwable throwable)
  {
      try {
          if(NDSys.getEnableBCIErrorlog() > 2)
              NDListener.logBCIError(Server.TestRunIDValue, "", "", "The throwable object in capture custom data:" + throwable.getMessage());
          StackTraceElement[] stacktrace_element = throwable.getStackTrace();

          if(null != stacktrace_element) {
            StringBuilder sb = new StringBuilder();
            sb.append("StackTrace : ");
              for (StackTraceElement stackTraceElement : stacktrace_element) {
                  sb.append(stackTraceElement.toString() + '\n');
              }
              if(NDSys.getEnableBCIErrorlog() > 2)
                  NDListener.logBCIError(Server.TestRunIDValue, "", "", "The stacktrace" + sb.toString());
          }
      } catch (Exception e){
          if(NDSys.getEnableBCIErrorlog() > 2)
              NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "printUnhandledException", "The exception in printUnhandledException:" + e);
      }
  }
  /**
   * Only the configured value's first character is compared, so the NA default compares against N.
   * An empty value throws before the switch, and nothing is captured.
   */
  public static void captureData(char argData, int conditionId) {
    try {
      Conditions condition = CaptureCustomData.getCaptureCustomData().conditions[conditionId];
      char configuredValue = condition.getConditionValue().charAt(0);
      
      switch (condition.getOperation()) {
        case 4:
          if (argData == configuredValue)
          captureData(condition, argData+"");
          break;

        case 5:
          if (argData != configuredValue)
          captureData(condition, argData+"");
          break;

        case 14:
          captureData(condition, argData+"");
          break;
          
          case 16:
            // only the invocation is recorded
            captureData(condition, "INVOKED");
            break; 

      }
    } catch (Exception ex) {
      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "captureData method ... Exception - ", ex);
      }
    }
  }
  

  /**
   * Handles thrown exceptions. Only operation 12 records, using the exception's toString followed
   * by its message. The throwable is rethrown after the check whatever happens inside, so the
   * caller's exception flow is unchanged.
   */
  public static void captureData(int conditionId, Throwable throwable) throws Throwable {
    try {
      Conditions condition = CaptureCustomData.getCaptureCustomData().conditions[conditionId];
      switch (condition.getOperation()) {
        case 12:
          if (null != throwable) {
            captureData(condition, throwable.toString() + throwable.getMessage());
          }
          break;

        default:
          break;
      }

    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
    }

    throw throwable;
  }

  
  
  /**
   * Looks up the condition by id and passes the widened value to evaluateNumericConditions. An id
   * with no condition is caught and logged only at trace level above 1.
   */
  private static void numericConditionHandler(double argData, int conditionId) {
    try {
      Conditions condition = CaptureCustomData.getCaptureCustomData().conditions[conditionId];
      evaluateNumericConditions(condition, argData);
    } catch (Exception ex) {
      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "captureData method ... Exception - ", ex);
      }
    }
  }



  /**
   * One parsed condition. It holds where its value comes from (an argument index, or -1 with
   * isReturnValue for the return value), the operation code and value to test, and the header
   * name, type, mode and method id passed on when it captures.
   */
  public static class Conditions {
    private int conditionId;
    private boolean isReturnValue;
    private String headerName;
    private int type;
    private int argIndex;
    private int mode;
    private int mid;
    private byte dataType;
    private byte operation;
    private String conditionValue;
    private String leftBound = null;
    private String rightBound = null;

    // Constructor used for capturing conditions on arguments
    public Conditions(int conditionId, String headerName, int type, int argIndex, byte dataType, byte operation,
        String conditionValue, int mode, int mid) {

      // Argument conditions set isReturnValue to false, which lets captureData raise the context's
      // sequence number.
      this(conditionId, false, headerName, type, argIndex, dataType, operation, conditionValue, mode, mid);

    }

    // Constructor used for capturing conditions on return values
    public Conditions(int conditionId, String headerName, int type, byte dataType, byte operation, String conditionValue, int mode, int mid) {

      // Return-value conditions always get index -1, the key parseMethodRule uses for them in
      // conditionMap.
      this(conditionId, true, headerName, type, -1, dataType, operation, conditionValue, mode, mid);
    }
    
    private Conditions(int conditionId,boolean isReturnValue, String headerName, int type, int argIndex, byte dataType, byte operation, String conditionValue, int mode, int mid)
    {
      this.conditionId = conditionId;
      this.isReturnValue = isReturnValue;
      this.headerName = headerName;
      this.type = type;
      this.argIndex = argIndex;
      this.dataType = dataType;
      this.operation = operation;
      // For operation 15 the value is also split into the bounds that extractValue uses, and the
      // raw value is kept as well.
      if(operation == 15)
        parseLeftBoundRightBound(conditionValue);
      this.conditionValue = conditionValue;
      this.mode = mode;
      this.mid = mid;
    }

    /**
     * Splits on '-', restores %2D as a literal '-', and treats NA in either part as no bound. For
     * example, id=-& gives left id= and right &, while NA-; gives only a right bound. Because
     * split drops trailing empty parts, id=- leaves the right bound null, so extraction runs to
     * the end of the text.
     */
    private void parseLeftBoundRightBound(String conditionValue) {

      String[] arrConditionValue = conditionValue.split("-");
      String left = null;
      String right = null;

      if (arrConditionValue.length > 0) {
        left = arrConditionValue[0].replace("%2D", "-");
      }
      if (arrConditionValue.length > 1) {
        right = arrConditionValue[1].replace("%2D", "-");
      }

      if (!"NA".equalsIgnoreCase(left) && null != left) {
        leftBound = left;
      }
      if (!"NA".equalsIgnoreCase(right) && null != right) {
        rightBound = right;
      }
    }

    public int getConditionId() {
      return conditionId;
    }

    public boolean isReturnValue() {
      return isReturnValue;
    }

    public String getHeaderName() {
      return headerName;
    }

    public int getArgIndex() {
      return argIndex;
    }

    public byte getDataType() {
      return dataType;
    }

    public byte getOperation() {
      return operation;
    }

    public String getConditionValue() {
      return conditionValue;
    }

    public String getLeftBound() {
      return leftBound;
    }

    public String getRightBound() {
      return rightBound;
    }

    public int getCustomOrArgDataMode() {
      return mode;
    }

    /**
     * captureData reads the mode on each capture, so a change here affects the next record made
     * for this condition.
     */
    public void setCustomOrArgDataMode(int mode) {
      this.mode = mode;
    }
    public int getMid() {
      return mid;
    }
    public void setMid(int mid) {
      this.mid = mid;
    }
  }



  /**
   * Per-argument entry in conditionMap: the argument index, its type code from
   * getMethodArgTypeAtIndex, and the ids of the conditions attached to it in parse order.
   */
  public static class ArgumentDetails {

    private int argumentIndex;
    private byte argumentType;
    private ArrayList<Integer> conditionAttached;

    public ArgumentDetails(int argumentIndex, byte argumentType) {
      this.argumentIndex = argumentIndex;
      this.argumentType = argumentType;
      // Starts empty and is filled by parseMethodRule, one id per condition on this argument.
      conditionAttached = new ArrayList<Integer>();
    }

    public int getArgumentIndex() {
      return argumentIndex;
    }

    public void setArgumentIndex(int argumentIndex) {
      this.argumentIndex = argumentIndex;
    }

    public byte getArgumentType() {
      return argumentType;
    }

    public void setArgumentType(byte argumentType) {
      this.argumentType = argumentType;
    }

    /**
     * Returns the list itself, so additions through it change this entry.
     */
    public ArrayList<Integer> getConditionAttached() {
      return conditionAttached;
    }

    public void setConditionAttached(ArrayList<Integer> conditionAttached) {
      this.conditionAttached = conditionAttached;
    }

  }

}
