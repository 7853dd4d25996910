/*
 * Parses pipe-separated method-data BT rules, keeps them in a map keyed by fully qualified method
 * signature, and at run time picks a BT for a call from its return value, a thrown exception or
 * the bare invocation. parseMethodDataBtRule validates each line and appends it to a rule list.
 * initializeMethodDataBt then builds a fresh map and a set of owning class names, which
 * retransformClasses uses to re-instrument classes that are already loaded. The static
 * BtMethodInvoked overloads, one per return type, fetch the rule through NDBTRuleExecutor, test
 * its conditions and send each matching BT name to checkPolicyToUpdateBtObject. That method
 * combines the static override policy, bit 0 of the context's bit flags and the rule's parent and
 * self ids before it replaces the context's BT object.
 */
package com.dorrerio.ndutils.bt;

import com.dorrerio.ndutils.IConstants;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.customdata.CaptureCustomData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instance state (rule list, condition map, class set) is filled by parse and initialize, while
 * the static BtMethodInvoked entry points reach the live instance through
 * NDBTRuleExecutor.getMethodDataBT().
 */
public class NDMethodDataBT {
  /**
   * This is prepared in order to form which operation should be applied for which type of return value and argument value.
   * 0  NUMERIC
     1  STRING
     2  BOOLEAN
     3  BYTE
     4  OBJECT
   */
  static Set<Byte> stringOperations =  new HashSet<>();
  static Set<Byte> numericOperations =  new HashSet<>();
  static Set<Byte> booleanOperations =  new HashSet<>();
  static Set<Byte> byteOperations =  new HashSet<>();
  static Set<Byte> invokeOperations =  new HashSet<>();
  /**
   * Keyed by the rule type code parsed from field 4. parseMethodDataBtRule keeps a condition only
   * if its operation code is in the set for that type. INVOCATION and METHODRETVALUE are accepted
   * only on TYPE_METHOD_INVOCATION rules, and CAPTURE and EXTRACT_SUBPART are in no set, so
   * parsing drops them.
   */
  static Map<Byte, Set<Byte>> typeOperationsMap =  new HashMap<>();

  static{
    //String opertions
    stringOperations.add(IConstants.OPERATION_CONTAINS_STRING); // Contains
    stringOperations.add(IConstants.OPERATION_EQUALS_STRING); // Equal
    stringOperations.add(IConstants.OPERATION_NOT_EQUALS_STRING); // Not Equal
    stringOperations.add(IConstants.OPERATION_STARTSWITH_STRING); // Starts With
    stringOperations.add(IConstants.OPERATION_ENDSWITH_STRING); // Ends With
    stringOperations.add(IConstants.OPERATION_EXCEPTION); // Exception
    typeOperationsMap.put(IConstants.TYPE_STRING_OBJECT, stringOperations);

    //Numberic operations
    numericOperations.add(IConstants.OPERATION_EQUAL_TO); // Equal
    numericOperations.add(IConstants.OPERATION_NOT_EQUAL_TO); // Not Equal
    numericOperations.add(IConstants.OPERATION_GREATER_THAN); // Greater Than
    numericOperations.add(IConstants.OPERATION_LESS_THAN); // Less Than
    numericOperations.add(IConstants.OPERATION_GREATER_THAN_EQUAL_TO); // Greater Than and Equal
    numericOperations.add(IConstants.OPERATION_LESS_THAN_EQUAL_TO); // Less Than and Equal
    numericOperations.add(IConstants.OPERATION_EXCEPTION); // Exception
    typeOperationsMap.put(IConstants.TYPE_NUMERIC, numericOperations);

    //boolean operations
    booleanOperations.add(IConstants.OPERATION_TRUE); // True
    booleanOperations.add(IConstants.OPERATION_FALSE); // False
    booleanOperations.add(IConstants.OPERATION_EXCEPTION); // Exception
    typeOperationsMap.put(IConstants.TYPE_BOOLEAN, booleanOperations);

    //Byte Operations
    byteOperations.add(IConstants.OPERATION_EQUAL_TO); // Equal
    byteOperations.add(IConstants.OPERATION_NOT_EQUAL_TO); // Not Equal
    byteOperations.add(IConstants.OPERATION_EXCEPTION); // Exception
    typeOperationsMap.put(IConstants.TYPE_CHAR_BYTE, byteOperations);
    
    // Invoke opertions
    invokeOperations.add(IConstants.OPERATION_INVOCATION); // Invoke On
    // METHODRETVALUE sits with the invocation operations, so only an invocation-type rule can
    // carry the reflective BT naming handled in BtMethodInvoked(Object, String).
    invokeOperations.add(IConstants.METHOD_RETURN_VALUE); // Method ret value 
    typeOperationsMap.put(IConstants.TYPE_METHOD_INVOCATION, invokeOperations);
  }
  
  /**
   * Receives every rule that parses successfully. Nothing reads it directly at run time;
   * initializeMethodDataBt copies it into methodDataConditionMap.
   */
  List<NDMethodDataRuleBean> methodDataRulesList = new ArrayList<NDMethodDataRuleBean>();
  
  /**
   * Volatile because initializeMethodDataBt swaps in a whole new map with one assignment, so the
   * BtMethodInvoked overloads on other threads see either the complete old map or the complete new
   * one, never one half-built.
   */
  volatile Map<String, NDMethodDataRuleBean> methodDataConditionMap = new HashMap<String, NDMethodDataRuleBean>();
  
  /**
   * Class names derived from rule signatures, both old and new. retransformClasses matches loaded
   * classes against it by Class.getName().
   */
  Set<String> allMethodFQC = new HashSet<String>();

    /**
     * Returns the live set, not a copy, so changes made by a caller are seen by
     * retransformClasses.
     */
    public Set<String> getAllMethodFQC() {
        return allMethodFQC;
    }
  
  //btRuleOverriedPolicy=0 means dont override anything
  //btRuleOverriedPolicy=1 means always override
  //btRuleOverriedPolicy=2 means override only if pattern id is not updated already. 
  public static int btRuleOverriedPolicy = 1; 

  /**
   * Read on every matching condition by checkPolicyToUpdateBtObject: 0 skips all updates, 1 always
   * updates and 2 updates only while bit 0 of the context flags is clear.
   */
  public static int getBtRuleOverriedPolicy() {
      return btRuleOverriedPolicy;
  }

  /**
   * Any parse failure, such as "abc" or null, is swallowed and the previous policy stays in force.
   * Values other than 0, 1 and 2 are stored too.
   */
  public static void setBtRuleOverriedPolicy(String btRuleOverriedPolicy) {
      try{
          NDMethodDataBT.btRuleOverriedPolicy = Integer.parseInt(btRuleOverriedPolicy);
      }catch(Exception e){
          //Don't do anything
      }    
  }

  public Map<String, NDMethodDataRuleBean> getMethodDataConditionMap() {
      return methodDataConditionMap;
  }
  /**
   * parseMethodDataBtRule method parses one rule with the bt
   *
   * @param btRuleLine - One single rule
   */
  void parseMethodDataBtRule(String btRuleLine) {
    if (NDBTMonitor.getBtMonitorTraceLevel() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method .... " + btRuleLine);
    }

    // A null line or one starting with "#" is skipped silently, so rule files can hold comment
    // lines.
    if (null == btRuleLine || btRuleLine.startsWith("#")) {
      return;
    }

    NDMethodDataRuleBean ruleObj = new NDMethodDataRuleBean();
    // Layout: 0 unused, 1 FQM, 2 argument flag, 3 argument index, 4 type, 5 conditions, 6 optional
    // self id, 7 optional parent id. String.split drops trailing empty fields, so "a|b|c|d|e|"
    // gives five fields and is rejected by the length check below.
    String[] fields = btRuleLine.split("\\|");

    //Field length should be 6 otherwise rule has error
    if (fields.length < 6) {
      if (NDBTMonitor.getBtMonitorTraceLevel() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method ... Invalid rule. " + btRuleLine);
      }
      return;
    }
    
    // 1st field is FQM, if it is not valid then rule shouldn't be enable
    try {
        // getClassName throws for a signature with no "(" or no "." before it, and that exception
        // is what rejects the rule. Example: "com.x.Svc.run(I)V" passes, "com.x.Svc.run" fails.
        getClassName(fields[1]);
        ruleObj.setFQM(fields[1]);
    } catch (Exception ex) {
        if (NDBTMonitor.getBtMonitorTraceLevel() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method ... FQM is not valid. " + fields[1], ex);
        }
      return;
    }
    
    // 4th field is type of entry return value, if it is invalid then rule shouldn't be enable
    try {
        // A type that Integer.parseInt rejects ends the rule here. Type is checked before the
        // condition loop because the loop looks up the allowed operations for this type.
        ruleObj.setType(fields[4]);
    } catch (Exception ex) {
        if (NDBTMonitor.getBtMonitorTraceLevel() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method ... Invalid type. " + fields[4] + ", rule -  " + btRuleLine, ex);
        }
      return;
    }
    
    // 2nd field is argument should be set or not, if it is invalid then by default value will be "0"
    try {
        // Only the value 1 is stored. Any other number leaves the bean default of 0, and a
        // non-number also ends up as 0.
        int isMethodArgument = Integer.parseInt(fields[2]);

        if(isMethodArgument == 1) {
            ruleObj.setIsMethodArgumentEnabled(isMethodArgument);
        }
    } catch (Exception ex) {
        if (NDBTMonitor.getBtMonitorTraceLevel() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method ... Invalid value for isMethodArgument. " + fields[2] + ", rule -  " + btRuleLine, ex);
        }
        ruleObj.setIsMethodArgumentEnabled(0);
    }
    
    // 3rd field is argumentIdx, if it is invalid then by default value will be "0"
    try {
        // If either the index parse or the argument-type lookup throws, the index falls back to 0
        // and argumentType keeps its default.
        int paramIdx = Integer.parseInt(fields[3]);
        ruleObj.setArgumentIdx(paramIdx);
        ruleObj.setArgumentType(CaptureCustomData.getMethodArgTypeAtIndex(ruleObj.getFQM(), paramIdx));
    } catch (Exception ex) {
        if (NDBTMonitor.getBtMonitorTraceLevel() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method ... Invalid value for argumentIDx . " + fields[3] + ", rule -  " + btRuleLine, ex);
        }
        ruleObj.setArgumentIdx(0);
    }
    
    
    // 5th field is conditions, if it is not valid then rule shouldn't be enable
    try {
      //Splitting conditions using delimiter %3B
      String[] conditions = fields[5].split("%3B");
      // Conditions are split on the literal text "%3B" and each one on "%3A" into value, operation
      // name and BT name. Example: "5%3AEQ%3AOrders%3B9%3AGT%3ABig" yields ("5", EQ, "Orders") and
      // ("9", GT, "Big").
      List<MethodDataValueConditions> conditionList = new ArrayList<MethodDataValueConditions>();

      for (int i = 0; i < conditions.length; i++) {
        try {
          //Splitting condition object using deliminert %3A (value:operation:btName)
          String[] conditionFields = conditions[i].split("%3A");
          // A condition with fewer than three parts, or an operation name the enum does not know,
          // throws inside this try. Only that condition is skipped and the rest are still parsed.
          String value = conditionFields[0];

          byte operationCode = 0;
          operationCode = getOperationCode(conditionFields[1]);
          String btName = conditionFields[2];

          // If the type has no entry in typeOperationsMap, get returns null and the call throws.
          // Every condition is then skipped, and the empty-list check below rejects the rule.
          if(typeOperationsMap.get(ruleObj.getType()).contains(operationCode)) {
              MethodDataValueConditions condition = new MethodDataValueConditions(value, operationCode, btName);
              conditionList.add(condition);
          } else {
              if (NDBTMonitor.getBtMonitorTraceLevel() > 0) {
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method ... Invalid condition. " + conditions[i] + ", rule -  " + btRuleLine + ". Opertion - "+operationCode+" not permitted with type - "+ ruleObj.getType() +"ignoring current condition");
              }
          }


        } catch (Exception ex) {
          if (NDBTMonitor.getBtMonitorTraceLevel() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method ... Invalid condition. " + conditions[i] + ", rule -  " + btRuleLine + ". ignoring current condition", ex);
          }
          continue;
        }
      }
      
      // The optional rule ids are parsed before the empty-condition check. A bad number only logs
      // and leaves the bean default of -1, which turns off parent matching for the rule.
      if (fields.length > 6) {
          try {
            ruleObj.setSelfRuleId(Integer.parseInt(fields[6]));
          } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 1) {
              NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseRespHeaderDataBtRule- Error in parsing the self rule id " + btRuleLine, e);
            }
          }
        }

        if (fields.length > 7) {
          try {
            ruleObj.setParentRuleId(Integer.parseInt(fields[7]));
          } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 1) {
              NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseRespHeaderDataBtRule- Error in parsing the parent rule id " + btRuleLine, e);
            }
          }
        }
      // A rule whose conditions were all dropped is never added, so it is never put in the map or
      // used to choose classes for retransformation.
      if (conditionList.size() < 1) {
        if (NDBTMonitor.getBtMonitorTraceLevel() > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method ... Invalid conditions. " + fields[5] + ", rule -  " + btRuleLine + ", parsed conditions count is 0, so ignoring rule.");
        }
        return;
      }
      
      ruleObj.setConditions(conditionList);
      
      // Duplicates are allowed in the list. When the map is built later, the rule added last for a
      // given FQM wins.
      methodDataRulesList.add(ruleObj);

    } catch (Exception ex) {
      if (NDBTMonitor.getBtMonitorTraceLevel() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method ... Invalid conditions. " + fields[5] + ", rule -  " + btRuleLine, ex);
      }
      return;
    }

  }

  /**
   * Operation names as written in the rule text. Enum.valueOf is case-sensitive, so "eq" does not
   * match EQ.
   */
  private enum Operations {
    EQUALS,
    NOT_EQUALS,
    CONTAINS,
    STARTS_WITH,
    ENDS_WITH,
    EQ,
    NE,
    LT,
    GT,
    LE,
    GE,
    TRUE,
    FALSE,
    EXCEPTION,
    EXTRACT_SUBPART,
    INVOCATION,
    CAPTURE,
    METHODRETVALUE
  };

  /**
   * Thrown by getOperationCode only from its default branch. The parse loop catches any Exception,
   * so it is handled like every other bad condition.
   */
  public static class InvalidOperationTypeException extends Exception {

    public InvalidOperationTypeException(String message) {
      super(message);
    }

    private static final long serialVersionUID = -2716449009017615080L;
  }

  /**
   *
   * @param operationString - Operation in String format
   * @return byte code of operation if operation is defined above, otherwise it will throw invalid operation type exception
   * @throws InvalidOperationTypeException
   */
  public static byte getOperationCode(String operationString) throws InvalidOperationTypeException {
    // A name that is not an enum constant makes valueOf throw IllegalArgumentException before the
    // switch is reached. That is not an InvalidOperationTypeException, but callers that catch
    // Exception handle both.
    Operations ops = Operations.valueOf(operationString);
    //0  EQUALS
    //1  CONTAINS
    //2  STARTSWITH
    //3  ENDSWITH
    //4  EQ (==, for digit type of operation)
    //5  NE (!=, for digit type of operation)
    //6  LT
    //7  GT
    //8  LE
    //9  GE (>= , for digit type of operation)
    //10  IS_TRUE (for boolean type of operation, if boolean value is true)
    //11  IS_FALSE (for boolean type of operation, if boolean value is false)

    switch (ops) {
      case EQUALS:
        return IConstants.OPERATION_EQUALS_STRING;
      case NOT_EQUALS:
          return IConstants.OPERATION_NOT_EQUALS_STRING;
      case CONTAINS:
          return IConstants.OPERATION_CONTAINS_STRING;
      case STARTS_WITH:
        return IConstants.OPERATION_STARTSWITH_STRING;
      case ENDS_WITH:
        return IConstants.OPERATION_ENDSWITH_STRING;
      case EQ:
        return IConstants.OPERATION_EQUAL_TO;
      case NE:
        return IConstants.OPERATION_NOT_EQUAL_TO;
      case LT:
        return IConstants.OPERATION_LESS_THAN;
      case GT:
        return IConstants.OPERATION_GREATER_THAN;
      case LE:
        return IConstants.OPERATION_LESS_THAN_EQUAL_TO;
      case GE:
        return IConstants.OPERATION_GREATER_THAN_EQUAL_TO;
      case TRUE:
        return IConstants.OPERATION_TRUE;
      case FALSE:
        return IConstants.OPERATION_FALSE;
      case EXCEPTION:
          return IConstants.OPERATION_EXCEPTION;
      case CAPTURE:
            return IConstants.OPERATION_CAPTURE_DATA;
      case EXTRACT_SUBPART:
          return IConstants.OPERATION_EXTRACT_SUBPART;
      case INVOCATION:
          return IConstants.OPERATION_INVOCATION;
      case METHODRETVALUE:
            return IConstants.METHOD_RETURN_VALUE;
      default:
        throw new InvalidOperationTypeException("Operetion type is not defined in NetDiagnostics  - " + operationString);
    }
  }

  /**
   * Call after the rule lines for a reload have been parsed. It rebuilds the class set and the
   * condition map, and retransformClasses then works from that class set.
   */
  void initializeMethodDataBt() {
    // The set is replaced rather than cleared, so a caller still holding the old set from
    // getAllMethodFQC keeps its old contents.
    allMethodFQC = new HashSet<String>();

    // Classes of rules in the current map are collected first. Their classes are retransformed as
    // well, even if the new rules no longer name them.
    Iterator<String> conditionMapItr = methodDataConditionMap.keySet().iterator();
    while (conditionMapItr.hasNext()) {
      allMethodFQC.add(getClassName(conditionMapItr.next()));
    }
    // The new map is filled completely before it is published. Readers never see a map that is
    // partly built.
    Map<String, NDMethodDataRuleBean> newConditionMap = new HashMap<String, NDMethodDataRuleBean>();
    Iterator<NDMethodDataRuleBean> ruleBeanItr = methodDataRulesList.iterator();
    while (ruleBeanItr.hasNext()) {
      NDMethodDataRuleBean ruleBean = ruleBeanItr.next();
      newConditionMap.put(ruleBean.getFQM(), ruleBean);
      allMethodFQC.add(getClassName(ruleBean.getFQM()));
    }
    // This single volatile write makes the new rules visible to the BtMethodInvoked lookups.
    methodDataConditionMap = newConditionMap;
  }

  /**
   * Cuts at the first "(" and then at the last "." before it. Example:
   * "a.b.C.m(Ljava/lang/String;)V" becomes "a.b.C.m" and then "a.b.C". Missing characters cause
   * StringIndexOutOfBoundsException, which parseMethodDataBtRule relies on for validation.
   */
  public static String getClassName(String fqName) {
    String methodString = fqName.substring(0, fqName.indexOf("("));
    return methodString.substring(0, methodString.lastIndexOf("."));
  }

  /**
   * Asks the instrumentation to retransform every loaded class whose name is in allMethodFQC. It
   * depends on the set built by initializeMethodDataBt.
   */
  void retransformClasses() {
    if (NDSys.getBCITrace() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformClasses called.");
    }
    int size;
    try {
      // An empty or null set means there are no rule classes, so the JVM's full class list is
      // never fetched.
      if (null == allMethodFQC || allMethodFQC.size() == 0) {
        if (NDSys.getBCITrace() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without retransforming as no change found in entry classes.");
        }
        return;
      }
      Class[] c = NDSys.instrumentation.getAllLoadedClasses();
      size = 0;
      // First pass counts matching loaded classes, including same-named classes from different
      // loaders, so the second pass can stop as soon as each one has been handled.
      for (int j = 0; j < c.length; j++) {
        if (allMethodFQC.contains(c[j].getName())) {
          size++;
        }
      }

      for (int i = 0; i < c.length; i++) {
        if (allMethodFQC.contains(c[i].getName())) {
          if (NDSys.getBCITrace() > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "transforming class: " + c[i].getName());
          }

          try {
            NDSys.instrumentation.retransformClasses(c[i]);
          } catch (Exception e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
          } catch (Error e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
          }
          if (NDSys.getBCITrace() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Class: " + c[i].getName() + " is retransformed successfully.");
          }
          // The count drops even when retransformation threw, so a failing class does not keep the
          // loop scanning the rest of the array.
          size--;
        }
        // Also stops the loop right after the first element when nothing matched. Example: the
        // count is 0, index 0 does not match, and the check breaks.
        if (size == 0) {
          break;
        }
      }

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "retransformClasses", "Exception occured:", e);
    } catch(Error ex) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without retransforming as ERROR has occured - " + ex);
    }
  }

  /**
   * Updates the BT object of the current context according to the override policy and the rule ids.
   *
   * @param btName
   * @param ruleBean
   */
  private static void checkPolicyToUpdateBtObject(String btName, NDMethodDataRuleBean ruleBean) {
    // Policy 0 skips everything. Otherwise the rule's parentRuleId is compared with the selfRuleId
    // of the BT object already in the context. A positive parent id that matches updates the BT
    // with the rule's ids, a positive parent id that differs blocks the update, and a rule without
    // a parent id falls back to a plain BT replacement.
    if (btRuleOverriedPolicy > 0) {
        //Check for parent id and self id
        int bitFlags = NDTransactionManager.getContext().getBitFlags();
        // May be null when no BT has been chosen yet. The two parent-id branches then cannot
        // match, and control falls through to the policy-only branches.
        NDBTConfigModel.BTThreashold btThreshold = NDTransactionManager.getContext().getBTObj();
     
        if (NDSys.getBCITrace() > 3 && null != btThreshold) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Inside checkPolicyToUpdateBtObject method.Method based parent id :" + ruleBean.getParentRuleId() + " self id :" + ruleBean.getSelfRuleId() + " Threshold self id : " + btThreshold.getSelfRuleId() + " Parent id : " + btThreshold.getParentRuleId());
        }
        //Case 1.check whether bt.SELFID == Method.parentId; if yes go to case 2 else go to Case 3
        if (null != ruleBean && null != btThreshold && ruleBean.getParentRuleId() > 0 && (ruleBean.getParentRuleId() == btThreshold.getSelfRuleId() )) {
            // Set whenever the parent id matches, even if policy 2 then skips the update. Later
            // plain matches in the same context are then kept out of the last two branches.
            NDTransactionManager.getContext().setOverrideWithParentId(true);
            if (NDSys.getBCITrace() > 3) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BTThreshold Info:BTName: " + btThreshold.getBtName() + " SelfRuleId: " + btThreshold.getSelfRuleId() + " ParentRuleID: " + btThreshold.getParentRuleId() + "Rule Bean Info:Method Name: " + ruleBean.getFQM() + " SelfRuleId: " + ruleBean.getSelfRuleId() + " ParentRuleID: " + ruleBean.getParentRuleId() + "Parent id matches with self id, updating BT!");
            }
            // Case 2 - Update BT according to the policy.
            if (btRuleOverriedPolicy == 1) {
                if (NDSys.getBCITrace() > 3) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Inside btRuleOverriedPolicy == 1, Calling updateBTObjectInBTOverride method.");
                }
                // Bit 0 marks that a BT update already happened in this context, and policy 2
                // tests it. Example: flags 4 become 5.
                bitFlags |= 1;
                NDTransactionManager.getContext().setBitFlags(bitFlags);
                updateBTObjectInBTOverride(btName, ruleBean);
            } else if (btRuleOverriedPolicy == 2) {
                if (NDSys.getBCITrace() > 3) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Inside btRuleOverriedPolicy == 2, Calling updateBTObjectInBTOverride method.");
                }
                // Under policy 2 only the first update per context applies. Flags 4 have bit 0
                // clear, so the update runs and the flags become 5. Flags 5 skip the update.
                if ( ((bitFlags >> 0) & 1) != 1) {
                    bitFlags |= 1;
                    NDTransactionManager.getContext().setBitFlags(bitFlags);
                    updateBTObjectInBTOverride(btName, ruleBean);
                }
            }
        } //Case 3.check whether rule parent id differs from bt self id
        else if (null != ruleBean && null != btThreshold && ruleBean.getParentRuleId() > 0 && (ruleBean.getParentRuleId() != btThreshold.getSelfRuleId())) {
            // Case 3:- no update
            if (NDSys.getBCITrace() > 3) {
                // A rule with a parent id that names a different BT leaves the context untouched
                // under every policy other than 0.
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not updating business transaction!" + " " + " BTThreshold Info:BTName: " + btThreshold.getBtName() + " SelfRuleId: " + btThreshold.getSelfRuleId() + " ParentRuleID: " + btThreshold.getParentRuleId() + "Rule Bean Info:Method Name: " + ruleBean.getFQM() + " SelfRuleId: " + ruleBean.getSelfRuleId() + " ParentRuleID: " + ruleBean.getParentRuleId() + "Parent id does not matches with self id");
            }
        } //If bt object hasn't been overridden by parent id before
        else if (btRuleOverriedPolicy == 1 && !NDTransactionManager.getContext().isOverrideWithParentId()) {
            // Under policy 1, every matching condition replaces the BT again. When an overload
            // tests all conditions, the last match wins.
            bitFlags |= 1;
            NDTransactionManager.getContext().setBitFlags(bitFlags);
            updateBTObject(btName);
        } else if (btRuleOverriedPolicy == 2 && !NDTransactionManager.getContext().isOverrideWithParentId()) {
            // Under policy 2, the first plain match sets bit 0, so later matches in the same
            // context are ignored and the first match wins.
            if  ( ((bitFlags >> 0) & 1) != 1) {
                bitFlags |= 1;
                NDTransactionManager.getContext().setBitFlags(bitFlags);
                updateBTObject(btName);
            }
        }           
    }
  }

  /**
   * Replaces the context's BT object with the one looked up for btName, stamped with the rule's
   * self and parent ids. A later rule can then match this rule's selfRuleId as its parent.
   */
  public static void updateBTObjectInBTOverride(String btName, NDMethodDataRuleBean ruleBean) { 
    if (NDSys.getBCITrace() > 3) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Inside updateBTObjectInBTOverride method");
    }
    // Updates only for a context with a nonzero target depth that belongs to the current test run
    // and already holds a BT object. Otherwise nothing changes.
    if (NDTransactionManager.getContext().getTargetDepth() != 0 && NDSys.currentTestRun == NDTransactionManager.getContext().getTestRunNumber()) {
      if (NDTransactionManager.getContext().getBTObj() != null) {
        // The ids are written onto the object that NDBTManager.getIDObjectOfBT returns before it
        // is stored in the context.
        NDBTConfigModel.BTThreashold threshold = NDBTManager.getIDObjectOfBT(btName);
        threshold.setSelfRuleId(ruleBean.getSelfRuleId());
        threshold.setParentRuleId(ruleBean.getParentRuleId());
        NDTransactionManager.getContext().setBTObj(threshold);
        if (NDSys.getBCITrace() > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updated threshold object value:Self Rule id : " + NDTransactionManager.getContext().getBTObj().getSelfRuleId() + "Parent Rule id : " + NDTransactionManager.getContext().getBTObj().getParentRuleId());
        }
      }
    } else {
        
      // The else branch only logs, and only when the backend trace level is above 1 and
      // Server.InstrumentationBusy is set.
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1 && Server.InstrumentationBusy) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning false. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
    }
  }
  
  /**
   * Same guards as updateBTObjectInBTOverride, but the looked-up BT object is stored without
   * touching its rule ids.
   */
  public static void updateBTObject(String btName) {
    if (NDTransactionManager.getContext().getTargetDepth() != 0 && NDSys.currentTestRun == NDTransactionManager.getContext().getTestRunNumber()) {
      if (NDTransactionManager.getContext().getBTObj() != null) {
        // Overwrites whatever BT object the context held, but only if the context already held
        // one.
        NDTransactionManager.getContext().setBTObj(NDBTManager.getIDObjectOfBT(btName));
      }
    } else {
        
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1 && Server.InstrumentationBusy) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning false. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
      }
    }
  }


  /**
   * Evaluate conditions on the basis of its operation code and value.it will return true if any of condition fullfills & update bitflag and declare bt.
   * @param configuredValue
   * @param returnValue
   * @param operation
   * @param btName
   * @param ruleBean
   * @return
   */
  private static boolean evaluateNumericConditions(double configuredValue, double returnValue, byte operation, String btName, NDMethodDataRuleBean ruleBean) {
    //0  EQUALS
    //1  CONTAINS
    //2  STARTSWITH
    //3  ENDSWITH
    //4  EQ (==, for digit type of operation)
    //5  NE (!=, for digit type of operation)
    //6  LT
    //7  GT
    //8  LE
    //9  GE (>= , for digit type of operation)
    //10  IS_TRUE (for boolean type of operation, if boolean value is true)
    //11  IS_FALSE (for boolean type of operation, if boolean value is false)

    switch (operation) {
      // Both sides arrive as double, so every numeric overload shares these comparisons. A NaN
      // return value fails every test except NOT_EQUAL_TO. A match applies the override policy and
      // returns true at once.
      case IConstants.OPERATION_EQUAL_TO: {
        //Check for Equal
        if (returnValue == configuredValue) {
          checkPolicyToUpdateBtObject(btName, ruleBean);
          return true;
        }
        break;
      }
      case IConstants.OPERATION_NOT_EQUAL_TO: {
        //Check for Not Equal
        if (returnValue != configuredValue) {
          checkPolicyToUpdateBtObject(btName, ruleBean);
          return true;
        }
        break;
      }
      case IConstants.OPERATION_LESS_THAN: {
        //Less than
        if (returnValue < configuredValue) {
            checkPolicyToUpdateBtObject(btName, ruleBean);
            return true;
        }
        break;
      }
      case IConstants.OPERATION_GREATER_THAN: {
        //greater than
        if (returnValue > configuredValue) {
            checkPolicyToUpdateBtObject(btName, ruleBean);
            return true;
        }
        break;
      }
      case IConstants.OPERATION_LESS_THAN_EQUAL_TO: {
        //Less than equal
        if (returnValue <= configuredValue) {
            checkPolicyToUpdateBtObject(btName, ruleBean);
            return true;
        }
        break;
      }
      case IConstants.OPERATION_GREATER_THAN_EQUAL_TO: {
        //greater than equal
        if (returnValue >= configuredValue) {
            checkPolicyToUpdateBtObject(btName, ruleBean);
            return true;
        }
        break;
      }
      // An invocation condition matches no matter what value was returned or configured.
      case IConstants.OPERATION_INVOCATION:{
          // Invocation
          checkPolicyToUpdateBtObject(btName, ruleBean);
          return true;
        }
    }
    // Operation codes without a case here, such as EXCEPTION, never match a numeric return value.
    return false;
  }

  /**
   * The int, short, long, float and double overloads share one pattern: look up the rule, parse
   * each condition value into the return type, compare through evaluateNumericConditions and stop
   * at the first match.
   */
  public static void BtMethodInvoked(int returnValue, String methodName) {
    try {
      // If the method has no rule, ruleBean is null and the next line throws. The catch below logs
      // it and no BT changes.
      NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
      Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
      while (conditions.hasNext()) {
        MethodDataValueConditions condition = conditions.next();
        // The value is parsed before the operation is looked at, so an invocation condition also
        // needs an int value. "5.5" throws NumberFormatException, which leaves the loop and skips
        // the conditions after it.
        int configuredValue = Integer.parseInt(condition.getValue());
        
        // Returning on the first match means the earlier condition in the rule wins, even under
        // policy 1.
        if (evaluateNumericConditions((double) configuredValue, (double) returnValue, condition.getOperationCode(), condition.getBtName(), ruleBean)) {
          //For optimising code we are returning from here, as we know that BT should be selected here in the case
          return;
        }
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
    }
  }

  /**
   * This method is used when any method is invoked on the another object eg. classobj.getName().hashcode();
   * @param methodName
   */
  public static void BtMethodInvoked(String methodName) {
    // Used for void methods: only INVOCATION conditions are acted on, and every one of them in the
    // rule is applied in order.
    try {
      NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
      Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
      while (conditions.hasNext()) {
        MethodDataValueConditions condition = conditions.next();
        // The condition value is never parsed here, so any text in it is accepted.
        switch(condition.getOperationCode()){
        case IConstants.OPERATION_INVOCATION: {
                checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                break;
            }
        }          
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
    }
  }

  /**
   * Short.parseShort accepts only -32768 to 32767. "40000" throws, and the catch ends the loop.
   */
  public static void BtMethodInvoked(short returnValue, String methodName) {
    try {
      NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
      Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
      while (conditions.hasNext()) {
        MethodDataValueConditions condition = conditions.next();
        // Widening to double is exact for short, so the comparisons behave as short comparisons.
        short configuredValue = Short.parseShort(condition.getValue());        
        if (evaluateNumericConditions((double) configuredValue, (double) returnValue, condition.getOperationCode(),condition.getBtName(),ruleBean)) {
          //For optimising code we are returning from here, as we know that BT should be selected here in the case
          return;
        }
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
    }
  }

  /**
   * Both sides become double, which is exact only up to 2^53 in magnitude. 9007199254740993L and
   * 9007199254740992L both become 9007199254740992.0, so EQ treats them as equal.
   */
  public static void BtMethodInvoked(long returnValue, String methodName) {
    try {
        NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
      Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
      while (conditions.hasNext()) {
        MethodDataValueConditions condition = conditions.next();
        long configuredValue = Long.parseLong(condition.getValue());
        // The first matching condition ends the loop, like in the other numeric overloads.
        if (evaluateNumericConditions((double) configuredValue, (double) returnValue, condition.getOperationCode(),condition.getBtName(),ruleBean)) {
          //For optimising code we are returning from here, as we know that BT should be selected here in the case
          return;
        }
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
    }
  }

  /**
   * The configured text is parsed as float before widening, so it is rounded the same way as the
   * return value. "0.1" and a returned 0.1f both become 0.10000000149011612, so EQ matches.
   */
  public static void BtMethodInvoked(float returnValue, String methodName) {
    try {
        NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
      Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
      while (conditions.hasNext()) {
        MethodDataValueConditions condition = conditions.next();
        // Float.parseFloat also accepts "NaN" and "Infinity". A NaN value matches only
        // NOT_EQUAL_TO.
        float configuredValue = Float.parseFloat(condition.getValue());
        if (evaluateNumericConditions((double) configuredValue, (double) returnValue, condition.getOperationCode(),condition.getBtName(),ruleBean)) {
          //For optimising code we are returning from here, as we know that BT should be selected here in the case
          return;
        }
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
    }
  }

  /**
   * The double path needs no widening. Exact equality still applies, so a computed 0.1 + 0.2 does
   * not EQ a configured "0.3".
   */
  public static void BtMethodInvoked(double returnValue, String methodName) {
    try {
        NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
      Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
      while (conditions.hasNext()) {
        MethodDataValueConditions condition = conditions.next();
        // A value that does not parse as a double ends evaluation through the catch below.
        double configuredValue = Double.parseDouble(condition.getValue());
        if (evaluateNumericConditions(configuredValue, returnValue, condition.getOperationCode(),condition.getBtName(),ruleBean)) {
          return;
        }
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
    }
  }

  /**
   * Unlike the numeric overloads, every condition is tested and every match calls the policy
   * check, so with several matches the policy decides which BT stays.
   */
  public static void BtMethodInvoked(boolean returnValue, String methodName) {
    try {
        NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
      Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
      while (conditions.hasNext()) {
        MethodDataValueConditions condition = conditions.next();
        // Codes with no case, EXCEPTION among them, fall to the empty default and are ignored.
        switch(condition.getOperationCode()){
            case IConstants.OPERATION_INVOCATION: { // Invocation
                checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                break;
            }
            case IConstants.OPERATION_TRUE : { // True
                if (returnValue) {
                    checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                }
                break;
            }
            case IConstants.OPERATION_FALSE : { // False
                if (!returnValue) {
                    checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                }
                break;
            }
            default: {

            }
        }        
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
    }
    return;
  }

  /**
   * Tests all conditions, not just the first match. Byte.parseByte accepts only -128 to 127, so
   * "200" throws and stops evaluation through the catch.
   */
  public static void BtMethodInvoked(byte returnValue, String methodName) {
    try {
        NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
      Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
      while (conditions.hasNext()) {
        MethodDataValueConditions condition = conditions.next();
        // The value is parsed even for INVOCATION conditions, so those also need a value that fits
        // a byte.
        byte configuredValue = Byte.parseByte(condition.getValue());        
        switch(condition.getOperationCode()){
            case IConstants.OPERATION_EQUAL_TO: { // Equal
                if (returnValue == configuredValue) {
                    checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                }
                break;
            }
            case IConstants.OPERATION_NOT_EQUAL_TO: { // Not Equal
                if (returnValue != configuredValue) {
                    checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                }
                break;
            }
            case IConstants.OPERATION_INVOCATION: { // Invocation
                checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                break;
            }
        }        
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
    }
  }

  /**
   * Compares only the first character of the configured value. "Yes" behaves like "Y", and an
   * empty value throws StringIndexOutOfBoundsException, which is caught below.
   */
  public static void BtMethodInvoked(char returnValue, String methodName) {
    try {
        NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
      Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
      while (conditions.hasNext()) {
        MethodDataValueConditions condition = conditions.next();
        // The char is compared by its code unit, so 'a' and 'A' differ.
        char configuredValue = condition.getValue().charAt(0);        
        switch(condition.getOperationCode()){
            case IConstants.OPERATION_EQUAL_TO: { // Equal
                if (returnValue == configuredValue) {
                    checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                }
                break;
            }
            case IConstants.OPERATION_NOT_EQUAL_TO: { // Not Equal
                if (returnValue != configuredValue) {
                    checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                }
                break;
            }
            case IConstants.OPERATION_INVOCATION: { // Invocation
                checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                break;
            }
        }        
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
    }
  }

  /**
   * Reference returns are compared through toString(). A null return is turned into the text
   * "NULL", so an EQUALS condition with value "NULL" matches null returns.
   */
  public static void BtMethodInvoked(Object returnValue, String methodName) {
    try {
      String retValue;
      // The replacement keeps the string operations from calling methods on a null reference.
      if (null == returnValue) {
        retValue = "NULL";
      } else {
        retValue = returnValue.toString();
      }
      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "NDMethodDataBT", "BtMethodInvoked", "return value - " + retValue + " fetched from method - " + methodName);
      }

      NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
      Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
      while (conditions.hasNext()) {
        MethodDataValueConditions condition = conditions.next();
        // All conditions are tested in order and each match applies the policy, as in the boolean
        // overload.
        switch(condition.getOperationCode()){
            case IConstants.OPERATION_CONTAINS_STRING: { // Contains
                if (retValue.contains(condition.getValue())) {
                    checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                }
                break;
            }
            case IConstants.OPERATION_STARTSWITH_STRING : { // Starts With
                if (retValue.startsWith(condition.getValue())) {
                    checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                }
                break;
            }
            case IConstants.OPERATION_ENDSWITH_STRING: { // Ends With
                if (retValue.endsWith(condition.getValue())) {
                    checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                }
                break;
            }
            case IConstants.OPERATION_EQUALS_STRING: { // Equals
                if (retValue.equals(condition.getValue())) {
                    checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                }
                break;
            }
            case IConstants.OPERATION_NOT_EQUALS_STRING: { // Not Equals
                if (!retValue.equals(condition.getValue())) {
                    checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                }
                break;
            }
            case IConstants.OPERATION_INVOCATION: { // Invocation
                checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                break;
            }

            // The BT name comes from the returned object itself: the condition value names a
            // public no-argument method, and its result's toString() becomes the BT name. If the
            // call fails, the configured BT name is used.
            case IConstants.METHOD_RETURN_VALUE: { // Method return value
            	String btName = getMethodRetValueBTName(returnValue, condition.getBtName(), methodName, condition.getValue());
            	checkPolicyToUpdateBtObject(btName, ruleBean);
            	break;
            }
        }       
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
    }
  }


  /**
   * Example: value "getRegion" on a returned object whose getRegion() returns "EU" gives BT name
   * "EU".
   */
  private static String getMethodRetValueBTName(Object returnValue, String btName, String methodName, String value) {
      try{
      // getMethod finds only public methods, including inherited ones. A null return value throws
      // a NullPointerException here, which falls back to btName.
      Method method=returnValue.getClass().getMethod(value);
      method.setAccessible(true);
      Object obj=method.invoke(returnValue);
      // A null result from the invoked method also throws here and falls back to the configured BT
      // name.
      return obj.toString();
      }catch(Exception e){
    	  NDListener.logBCIError(Server.TestRunIDValue, "NDMethodDataBT", "setBtName", "Exception in invoking method_invocation opertion BT - ", e); 
    	  return btName;
      }
  }

  /**
   * Called when the instrumented method throws. EXCEPTION and INVOCATION conditions each apply the
   * policy, and the original throwable is always rethrown.
   */
  public static void BtMethodInvoked(String methodName, Throwable throwable) throws Throwable {
    try {
        NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
      Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
      while (conditions.hasNext()) {
        MethodDataValueConditions condition = conditions.next();
        switch(condition.getOperationCode()){
            case IConstants.OPERATION_EXCEPTION: { // Exception
                checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                break;
            }
            case IConstants.OPERATION_INVOCATION: { // Invocation
                checkPolicyToUpdateBtObject(condition.getBtName(), ruleBean);
                break;  
            }
        }        
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
    }

    // Rethrown after the catch, so evaluation errors never replace the caller's exception and the
    // method's behaviour toward its callers stays the same.
    throw throwable;
  }
  
  /**
   * Returns the whole rule bean for the method, or null when there is none or the lookup throws.
   * Callers read getIsMethodArgumentEnabled and the argument index from it.
   */
  public static NDMethodDataRuleBean checkIsMethodArgumentEnabled(String fqm) {
    try {
        return NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(fqm);
    } catch (Exception ex) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", " checkIsMethodArgumentEnabled method ... Exception - ", ex);
    }
   return null;
  }

  /**
   * One parsed rule line. After initializeMethodDataBt it is shared, through the condition map, by
   * every thread that calls the BtMethodInvoked overloads.
   */
  public static class NDMethodDataRuleBean {
    public int getSelfRuleId() {
        return selfRuleId;
    }

    public void setSelfRuleId(int selfRuleId) {
        this.selfRuleId = selfRuleId;
    }

    public int getParentRuleId() {
        return parentRuleId;
    }

    public void setParentRuleId(int parentRuleId) {
        this.parentRuleId = parentRuleId;
    }
    //This Fully qualified method
    private String FQM;
    //This value is indicating whether to set arguments are not. If it is 1, then enable argument 0 other wise it will disable argument
    private int isMethodArgumentEnabled;
    //This value indicating argument index, which is will be used to get argument value that should be matched
    private int argumentIDx;
    /**
     * Filled from CaptureCustomData.getMethodArgTypeAtIndex for the configured index. It stays 0
     * if that lookup throws.
     */
    private byte argumentType;
    //This value is indicating what kind of value return type has
    private byte type;
    //This is having values like. Contains value that should be matched with return value. It includes the bt name as well
    private List<MethodDataValueConditions> conditions;
    /*These are added for incorporationg feature for overriding pattern id based on rule id and prent rule id*/
    private int selfRuleId = -1;
    /**
     * Both ids default to -1. checkPolicyToUpdateBtObject does parent matching only for a parent
     * id above 0, so a rule with the defaults always takes the plain update path.
     */
    private int parentRuleId = -1;    
    public String getFQM() {
      return FQM;
    }

    public void setFQM(String fQM) {
      FQM = fQM;
    }

    public int getIsMethodArgumentEnabled() {
      return isMethodArgumentEnabled;
    }

    public void setIsMethodArgumentEnabled(int isMethodArgumentEnabled) {
      this.isMethodArgumentEnabled = isMethodArgumentEnabled;
    }

    public int getArgumentIdx() {
      return argumentIDx;
    }

    public void setArgumentIdx(int argumentIdx) {
      argumentIDx = argumentIdx;
    }

    public byte getType() {
      return type;
    }

    /**
     * Integer.parseInt followed by a narrowing cast: "300" is stored as (byte) 300 = 44.
     * Non-numeric text throws NumberFormatException, which parseMethodDataBtRule treats as an
     * invalid rule.
     */
    public void setType(String type) {
      this.type = (byte) Integer.parseInt(type);
    }

    public List<MethodDataValueConditions> getConditions() {
      return conditions;
    }

    public void setConditions(List<MethodDataValueConditions> conditions) {
      this.conditions = conditions;
    }

    public byte getArgumentType() {
      return argumentType;
    }

    public void setArgumentType(byte argumentType) {
      this.argumentType = argumentType;
    }
  }

  /**
   * This is having values like. Contains value that should be matched with return value.
   *
   */
  public static class MethodDataValueConditions {
      /**
       * Kept as raw text. Each BtMethodInvoked overload parses it into its own return type, or
       * uses it as a method name for METHODRETVALUE.
       */
      private String value;
      private byte operationCode;
      
      //This value is used for accounting. 
      private String btName;
      
      /**
       * Set once at parse time and never changed, so one instance can be read by many threads.
       */
      public MethodDataValueConditions(String value, byte operationCode, String btName){
          this.value = value;
          this.operationCode = operationCode;
          this.btName = btName;
      }
      
      public String getValue() {
        return value;
      }
      
      public byte getOperationCode(){
          return operationCode;
      }
      
      public String getBtName() {
        return btName;
      }    
  } 
}
