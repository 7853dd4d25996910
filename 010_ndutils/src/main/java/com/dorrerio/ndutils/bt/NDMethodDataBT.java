/*
 * Decides a business-transaction (BT) name from the data that instrumented methods return or
 * throw. `parseMethodDataBtRule` turns pipe-separated rule lines into rule beans held in
 * `methodDataRulesList`. `initializeMethodDataBt` then publishes them as a map keyed by fully
 * qualified method and collects the owning class names, which `retransformClasses` uses to
 * retransform the loaded classes. At run time, generated code calls the matching `BtMethodInvoked`
 * overload with the method's return value or throwable. That overload checks the rule's conditions
 * and, through the override policy and a per-thread flag, replaces the thread's BT object.
 */
package com.dorrerio.ndutils.bt;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.customdata.CaptureCustomData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the parsed rules and their lookup map per instance; the override policy, the per-thread
 * flag and the operation tables are static and shared by all instances.
 */
public class NDMethodDataBT {
  
  /**
   * Exists so `getOperationCode` can turn a rule's operation text into a constant with `valueOf`,
   * which needs an exact, case-sensitive match.
   */
  private static enum Operations {
    EQUALS, NOT_EQUALS, CONTAINS, STARTS_WITH, ENDS_WITH, EQ, NE, LT, GT, LE, GE, TRUE, FALSE, EXCEPTION, EXTRACT_SUBPART, INVOCATION, CAPTURE
  }

  /**
   * Operation codes stored in each parsed condition and switched on by the `BtMethodInvoked`
   * overloads; `getOperationCode` maps the enum onto these values.
   */
  private static final byte OPER_EQUALS = 0;
  private static final byte OPER_CONTAINS = 1;
  private static final byte OPER_STARTS_WITH = 2;
  private static final byte OPER_ENDS_WITH = 3;
  private static final byte OPER_EQ = 4;
  private static final byte OPER_NE = 5;
  private static final byte OPER_LT = 6;
  private static final byte OPER_GT = 7;
  private static final byte OPER_LE = 8;
  private static final byte OPER_GE = 9;
  private static final byte OPER_TRUE = 10;
  private static final byte OPER_FALSE = 11;
  private static final byte OPER_EXCEPTION = 12;
  private static final byte OPER_NOT_EQUALS = 13;
  private static final byte OPER_CAPTURE = 14;
  private static final byte OPER_EXTRACT_SUBPART = 15;
  private static final byte OPER_INVOCATION = 16;
  
 
  /**
   * Allowed-operation sets, one per rule type, filled once in the static block and read during
   * parsing to reject conditions that do not suit the rule's type.
   */
  static Set<Byte> stringOperations = new HashSet<Byte>();
  static Set<Byte> numericOperations = new HashSet<Byte>();
  static Set<Byte> booleanOperations = new HashSet<Byte>();
  static Set<Byte> byteOperations = new HashSet<Byte>();
  /**
   * Keys are the rule type codes 0 to 3. A type outside that range has no entry, so the
   * per-condition check throws, every condition is skipped and the rule is dropped.
   */
  static Map<Byte, Set<Byte>> typeOperationsMap = new HashMap<Byte, Set<Byte>>();
  
  /**
   * Accumulates rules in parse order; it becomes live only when `initializeMethodDataBt` copies it
   * into `methodDataConditionMap`.
   */
  List<NDMethodDataRuleBean> methodDataRulesList = new ArrayList<NDMethodDataRuleBean>();
  /**
   * Replaced as a whole by `initializeMethodDataBt` rather than changed in place, so instrumented
   * threads reading through the volatile field see either the old map or the new one.
   */
  volatile Map<String, NDMethodDataRuleBean> methodDataConditionMap = new HashMap<String, NDMethodDataRuleBean>();
  
  /**
   * Class names whose methods had or now have rules; `retransformClasses` retransforms exactly the
   * loaded classes named here.
   */
  Set<String> allMethodFQC = new HashSet<String>();
  
  /**
   * A value of 0 or below turns off all BT updates. A value of 1 updates on every matching
   * condition. A value of 2 updates only on the first match in a thread, tracked by `tlBitFlags`.
   */
  public static int btRuleOverriedPolicy = 1;
  
  public Set<String> getAllMethodFQC() {
    return allMethodFQC;
  }
  
  // Flag Meaning (for btRuleOverriedPolicy = 2)
  // rightmost bit - If BT is created in this flow path on any condition then 1 else 0. Once BT is created then this flag becomes 1
  public static ThreadLocal<Integer> tlBitFlags = new ThreadLocal<Integer>() {
    // Each thread starts with no bits set, so under policy 2 its first matching condition is
    // allowed to assign the BT.
    @Override
    protected Integer initialValue() {
      return 0;
    }
  };
  
  
  
  static {
    // String operations (type 1)
    stringOperations.add(OPER_EQUALS);
    stringOperations.add(OPER_NOT_EQUALS);
    stringOperations.add(OPER_CONTAINS);
    stringOperations.add(OPER_STARTS_WITH);
    stringOperations.add(OPER_ENDS_WITH);
    stringOperations.add(OPER_EXCEPTION);
    // Type 1 covers string comparisons, which the `Object` overload performs on the return value's
    // `toString()` text.
    typeOperationsMap.put((byte) 1, stringOperations);
    
    // Numeric i.e. Double, Float, Long, Integer, Short operations (type 0)
    numericOperations.add(OPER_EQ);
    numericOperations.add(OPER_NE);
    numericOperations.add(OPER_LT);
    numericOperations.add(OPER_GT);
    numericOperations.add(OPER_LE);
    numericOperations.add(OPER_GE);
    // `OPER_EXCEPTION` is added to every type's set, so an exception condition is accepted on any
    // rule whatever its return type.
    numericOperations.add(OPER_EXCEPTION);
    typeOperationsMap.put((byte) 0, numericOperations);
    
    // Boolean operations (type 2)
    booleanOperations.add(OPER_TRUE);
    booleanOperations.add(OPER_FALSE);
    booleanOperations.add(OPER_EXCEPTION);
    typeOperationsMap.put((byte) 2, booleanOperations);
    
    // Byte operations (type 3)
    byteOperations.add(OPER_EQ);
    byteOperations.add(OPER_NE);
    byteOperations.add(OPER_EXCEPTION);
    // `OPER_CAPTURE`, `OPER_EXTRACT_SUBPART` and `OPER_INVOCATION` belong to no set, so conditions
    // using them parse but are always rejected by the type check.
    typeOperationsMap.put((byte) 3, byteOperations);
    
  }
  
  
  public static int getBtRuleOverriedPolicy() {
    return btRuleOverriedPolicy;
  }
  
  /**
   * Takes the policy as text from configuration; a value that does not parse leaves the previous
   * policy unchanged.
   */
  public static void setBtRuleOverriedPolicy(String btRuleOverriedPolicy) {
    try {
    NDMethodDataBT.btRuleOverriedPolicy = Integer.parseInt(btRuleOverriedPolicy);
    } catch (Exception ex) {
      
    }
  }
  
  //----------------------------------------------------------Rules Parsing
  
  public Map<String, NDMethodDataRuleBean> getMethodDataConditionMap() {
    // Returns the live map itself, so a later `initializeMethodDataBt` does not change a map a
    // caller already holds; callers that look it up again see the new one.
    return methodDataConditionMap;
  }



  /**
   * Parses a method data rule line and adds the resulting NDMethodDataRuleBean to the rule list.
   * 
   * @param btRuleLine rule fields separated by '|': index 1 is the FQM, 2 isMethodArgument,
   * 3 argument index, 4 type, 5 conditions of the form value%3AOPERATION%3ABTName separated by %3B
   */
  void parseMethodDataBtRule(String btRuleLine) {
    
    // The raw line is traced before any validation, so rejected rules can still be seen at trace
    // level 2 and above.
    if (NDBTMonitor.getBtMonitorTraceLevel() > 1) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method .... " + btRuleLine);
    }
    
    if(btRuleLine.startsWith("#") || null == btRuleLine)
      return;
      
    NDMethodDataRuleBean ruleObj = new NDMethodDataRuleBean();
    
    // Field 0 is never read. For example, a line such as `X|com.a.B.m()I|0|0|0|5%3AGT%3ABig` gives
    // a rule of type 0 on `com.a.B.m()I` with one condition.
    String [] fields = btRuleLine.split("\\|");
    
    // Fewer than 6 fields means `fields[5]`, the conditions, is missing, so the rule is dropped
    // before any field is read.
    if (fields.length < 6) // rule must have at least 6 fields
    {
      if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","parseMethodDataBtRule method ... Invalid rule. " + btRuleLine);
      
       return;
    }
    
    // `getClassName` serves as a format check on the FQM: a value with no '(' or no '.' before it
    // throws, and the rule is rejected before anything is stored.
    try {
      
      
      // Fill In Fully Qualified Method
      getClassName(fields[1]);
      ruleObj.setFQM(fields[1]);
      
    } catch (Exception ex) {
      
      if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "", "","parseMethodDataBtRule method ... FQM is not valid. " + fields[1], ex);
      
       return;
    }
    
    // field is type
    try {
      
      // A type that is not an integer throws here and drops the rule. A numeric type is narrowed
      // to a byte and checked only later, through `typeOperationsMap`.
      ruleObj.setType(fields[4]);
      
    }catch (Exception ex) {
      
      if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "", "","parseMethodDataBtRule method ... Invalid type. " + fields[4] + ", rule -  " + btRuleLine, ex);
      
       return;
    }
    

    
    // Fill isMethodArguementValue
    try {
      
      // Any value other than 1 leaves the flag at its default of 0; a value that does not parse
      // also ends at 0, and in both cases the rule is kept.
      int isMethodArgument = Integer.parseInt(fields[2]);
      
      if(isMethodArgument == 1) 
          ruleObj.setIsMethodArgumentEnabled(isMethodArgument);
      
    }catch (Exception ex) {
      
      if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "", "","parseMethodDataBtRule method ... Invalid value for isMethodArgument. " + fields[2] + ", rule -  " + btRuleLine, ex);
      
        ruleObj.setIsMethodArgumentEnabled(0);
    }
    
    // Fill argumentIDx
    try {
      
      // If the index does not parse, or if looking up the argument type fails after the index was
      // set, the index is reset to 0 and the rule is still kept.
      int paramIdx = Integer.parseInt(fields[3]); 
      ruleObj.setArgumentIdx(paramIdx);
      
      
      // Relies on `setFQM` having run first, because the argument type is looked up from the
      // rule's FQM.
      ruleObj.setArgumentType(CaptureCustomData.getMethodArgTypeAtIndex(ruleObj.getFQM(), paramIdx));
      
    } catch (Exception ex) {
      
      if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "", "","parseMethodDataBtRule method ... Invalid value for argumentIDx . " + fields[3] + ", rule -  " + btRuleLine, ex);
      
        ruleObj.setArgumentIdx(0);
    }
    
    
    try {
      
      // Each condition is split into exactly value, operation and BT name; a condition with fewer
      // than three parts throws and is skipped alone, not the whole rule.
      String conditions[] = fields[5].split("%3B");

      List<MethodDataValueConditions> conditionList = new ArrayList<MethodDataValueConditions>();
      
      for (int i = 0; i < conditions.length; i++) {
        
        try {
          String conditionFields[] = conditions[i].split("%3A");
          
          String value;
          byte operationCode;
          String btName;
          
          value = conditionFields[0]; // value
          // An unknown operation name makes `valueOf` throw, which the inner catch logs before
          // moving on to the next condition.
          operationCode = getOperationCode(conditionFields[1]); // operation code
          btName = conditionFields[2]; // BT Name
          
          // Keep only conditions whose operation is permitted for the rule's type
          if (typeOperationsMap.get(ruleObj.getType()).contains(operationCode)) 
          {
            // Conditions keep configuration order, which matters because the numeric overloads
            // stop at the first match.
            MethodDataValueConditions condition = new MethodDataValueConditions(value, operationCode, btName);
            conditionList.add(condition);
          } else { 
            if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method ... Invalid condition. " + conditions[i] + ", rule -  " + btRuleLine + ". Opertion - " + operationCode + " not permitted with type - " + ruleObj.getType() + "ignoring current condition");
          }
        } catch (Exception ex) {
          if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method ... Invalid condition. " + conditions[i] + ", rule -  " + btRuleLine + ". ignoring current condition", ex);
        }
      }
      
      // A rule left with no valid conditions is never added, so its method gets no entry in the
      // condition map.
      if(conditionList.size() < 1) {
        if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method ... Invalid conditions. " + fields[5] + ", rule -  " + btRuleLine + ", parsed conditions count is 0, so ignoring rule.");
        
        return;
      }
      
      ruleObj.setConditions(conditionList);
      
      // Rules are appended and never checked for duplicates here; when two rules share an FQM, the
      // later one replaces the earlier in `initializeMethodDataBt`.
      methodDataRulesList.add(ruleObj);
      
    } catch (Exception ex) {
      if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method ... Invalid conditions. " + fields[5] + ", rule -  " + btRuleLine, ex);
       return;
    }
  }
  
  
  
  /**
   * Declared as the checked failure of `getOperationCode` for operation names that have no code.
   */
  public static class InvalidOperationTypeException extends Exception {
    
    private static final long serialVersionUID = -2716449009017615080L;
    
    public InvalidOperationTypeException(String message) {
      
      super(message);
    }
  }
  
  
  /**
   * Returns pre defined code for the operation type provided.
   * @param operationString
   */
  public static byte getOperationCode (String operationString) throws InvalidOperationTypeException {
    // Maps an operation name to its byte code. For example, "GT" gives `OPER_GT` (7), while a name
    // that is not an enum constant throws `IllegalArgumentException` from `valueOf`.
    Operations ops;
    
    ops = Operations.valueOf(operationString);
        
    switch (ops) {
      
      case EQUALS:
        return OPER_EQUALS;

      case NOT_EQUALS:
        return OPER_NOT_EQUALS;

      case CONTAINS:
        return OPER_CONTAINS;

      case STARTS_WITH:
        return OPER_STARTS_WITH;

      case ENDS_WITH:
        return OPER_ENDS_WITH;

      case EQ:
        return OPER_EQ;

      case NE:
        return OPER_NE;

      case LT:
        return OPER_LT;

      case GT:
        return OPER_GT;
        
      case LE:
        return OPER_LE;        

      case GE:
        return OPER_GE;        

      case TRUE:
        return OPER_TRUE;

      case FALSE:
        return OPER_FALSE;

      case EXCEPTION:
        return OPER_EXCEPTION;

      case CAPTURE:
        return OPER_CAPTURE;

      case EXTRACT_SUBPART:
        return OPER_EXTRACT_SUBPART;        
        
      case INVOCATION:
        return OPER_INVOCATION;
        
      default:
        throw new InvalidOperationTypeException("Operetion type is not defined in NetDiagnostics  - " + operationString);
      
    }
  }
  
  /**
   * Must run after parsing and before `retransformClasses`, so that the class set and the live map
   * reflect the newly parsed rules.
   */
  void initializeMethodDataBt() {
    
    // Classes from the outgoing map are added first, so classes whose rules were removed are also
    // retransformed and lose their BT hooks.
    allMethodFQC = new HashSet<String>();
    Iterator<String> conditionMapItr = methodDataConditionMap.keySet().iterator();
    while (conditionMapItr.hasNext()) {
      allMethodFQC.add(getClassName(conditionMapItr.next()));
    }
    
    Map<String, NDMethodDataRuleBean> newConditionMap = new HashMap<String, NDMethodDataRuleBean>();

    Iterator<NDMethodDataRuleBean> ruleBeanItr = methodDataRulesList.iterator();
    while (ruleBeanItr.hasNext()) {
      NDMethodDataRuleBean ruleBean = ruleBeanItr.next();
      // Keyed by FQM, which is the same string the instrumented code passes as `methodName` to
      // `BtMethodInvoked`.
      newConditionMap.put(ruleBean.getFQM(), ruleBean);
      allMethodFQC.add(getClassName(ruleBean.getFQM()));// Fully qualified class name returned.
    }
    // One reference assignment publishes the whole new map to instrumented threads at once.
    methodDataConditionMap = newConditionMap;
    
  }
  
  /**
   * Strips the argument list and then the method name. For example, "com.a.B.m(I)V" becomes
   * "com.a.B.m" and then "com.a.B".
   */
  public static String getClassName(String fqName) {
    String methodString = fqName.substring(0, fqName.indexOf("("));
    return methodString.substring(0, methodString.lastIndexOf("."));
  }

  /**
   * Retransforms the loaded classes listed in allMethodFQC so that they are instrumented again.
   */
  void retransformClasses() {
    
    if(NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformClasses called.");
    try {
    // With no entry classes there is nothing to retransform, and the scan of loaded classes is
    // skipped entirely.
    if(null == allMethodFQC || allMethodFQC.size() == 0)
    {
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without retransforming as no change found in entry classes.");
      return;
    }

      // Counts down the classes still to find so the scan over all loaded classes can stop early.
      Class[] classes = NDSys.instrumentation.getAllLoadedClasses();
      // The first pass counts how many loaded classes match. A class name loaded by several class
      // loaders is counted once per loaded class.
      int size = 0;
      for (int j = 0; j < classes.length; j++) {
        if (allMethodFQC.contains(classes[j].getName())) {
          size++;
        }
      }
      for (int i = 0; i < classes.length; i++) {
        if (allMethodFQC.contains(classes[i].getName())) {
          if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "transforming class: " + classes[i].getName());
          
            try{
              // A failure on one class is logged and the loop continues, so the remaining classes
              // still get retransformed.
              NDSys.instrumentation.retransformClasses(classes[i]);
            }catch (Exception e) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + classes[i].getName() + " Exception - " + e);
            } catch (Error e) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + classes[i].getName() + " Error - " + e);
            }
            if(NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Class: " + classes[i].getName() + " is retransformed successfully.");
          // Counts down even when retransformation failed. For example, with 3 matches the loop
          // stops right after the third match instead of scanning every remaining class.
          size--;
        }
        if (size == 0)
          break;
      }
    }catch (Exception e) {
      // Failures outside the per-class try, such as reading the loaded classes, end the whole
      // retransformation and are only logged.
      NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "retransformClasses", "Exception occured:", e);
    } catch (Error ex ) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without retransforming as ERROR has occured - " + ex);
    }
  }
  /* ----- Functions which are called from generated instrumented code ----- */
  
  /**
   * 
   * @param btName BT name of the matched condition.
   */
  private static void checkPolicyToUpdateBtObject(String btName) {

    // Called only after a condition has matched; the policy then decides whether that match may
    // change the thread's BT.
    if(btRuleOverriedPolicy > 0)
    {
      int bitFlags = tlBitFlags.get();
      // Under policy 1, bit 0 is still set, but every match calls `updateBTObject`, so a later
      // match in the same flow overrides an earlier one.
      if(btRuleOverriedPolicy == 1)
      {
        bitFlags = bitFlags | 1;
        tlBitFlags.set(bitFlags);
        updateBTObject(btName);
      }
      else if(btRuleOverriedPolicy == 2)
        if((bitFlags >> 0 & 1) != 1)
        {
          // Under policy 2, bit 0 already set means a BT was assigned earlier in this thread, and
          // later matches are ignored until something clears the flag.
          bitFlags = bitFlags | 1;
          tlBitFlags.set(bitFlags);
          updateBTObject(btName);
        }
    }
  }

  /**
   * Replaces the thread's BT object with the one registered for `btName`.
   */
  public static void updateBTObject(String btName) {
    // The update happens only inside an active target flow of the current test run:
    // `tlTargetDepth` must be nonzero and the thread's test run number must equal
    // `currentTestRun`.
    if(NDSys.tlTargetDepth.get() != 0 && NDSys.currentTestRun == NDSys.tlTestRunNumber.get())
    {
      // Only an existing BT object is replaced, so a thread that has no BT object does not gain
      // one here.
      if(NDSys.tlBTObj.get() != null)
        NDSys.tlBTObj.set(NDBTManager.getIDObjectOfBT(btName));
    }
    else if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
    {
      // A skipped update is traced only at backend trace level above 1 while `InstrumentationBusy`
      // is set.
      if(Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Returning false. LogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get() + 
            ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.trxId.get());
    }
  }
  
  
  /**
   * Shared by the numeric overloads, which widen both values to double. It returns true on a match
   * so the caller stops at the first matching condition in order.
   */
  private static boolean evaluateNumericConditions(double configuredValue, double returnValue, byte operation, String btName) {
    
    // An operation that is not numeric falls to default, returns false and never updates the BT.
    switch (operation) {
      
      case(OPER_EQ):
        if (returnValue == configuredValue) {
          checkPolicyToUpdateBtObject(btName); return true;
        } else return false;
        
      case(OPER_NE):
        if (returnValue != configuredValue) {
          checkPolicyToUpdateBtObject(btName); return true;
        } else return false;
    
      case(OPER_LT):
        if (returnValue < configuredValue) {
          checkPolicyToUpdateBtObject(btName); return true;
        } else return false;

      case(OPER_GT):
        if (returnValue > configuredValue) {
          checkPolicyToUpdateBtObject(btName); return true;
        } else return false;

      case(OPER_LE):
        if (returnValue <= configuredValue) {
          checkPolicyToUpdateBtObject(btName); return true;
        } else return false;

      case(OPER_GE):
        if (returnValue >= configuredValue) {
          checkPolicyToUpdateBtObject(btName); return true;
        } else return false;
        
        
      default:
        return false;
    }
    
  }
  
  /**
   * Support method for returning primitive type i.e. int
   * @param returnValue
   * @param methodName
   */
  public static void BtMethodInvoked (int returnValue, String methodName) {

    try {
    //Get the rule bean of method
    NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
    //Traverse the rule bean
    Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
    
    while (conditions.hasNext()) {
      
      MethodDataValueConditions condition = conditions.next();
      // The configured text is parsed on every call. A value that is not an integer, such as
      // "5.5", throws, and the outer catch ends evaluation of the remaining conditions.
      int configuredValue = Integer.parseInt(condition.getValue());
      // For example, a return of 7 against a condition "5" with GT gives 7 > 5, so the BT is
      // updated and no later condition is checked.
      if (evaluateNumericConditions(configuredValue, returnValue, condition.getOperationCode(), condition.getBtName())) {
        return;
      }
    }
    
    } catch (Exception ex) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
      }
    
  }

  
  /**
   * Support method for short
   * @param returnValue
   * @param methodName
   */
  public static void BtMethodInvoked (short returnValue, String methodName) {

    try {
    //Get the rule bean of method
    NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
    //Traverse the rule bean
    Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
    
    while (conditions.hasNext()) {
      
      MethodDataValueConditions condition = conditions.next();
      // Parsed as a short, so a configured value outside the short range throws and stops
      // evaluation.
      short configuredValue = Short.parseShort(condition.getValue());
      if (evaluateNumericConditions(configuredValue, returnValue, condition.getOperationCode(), condition.getBtName())) {
        return;
      }
    }
    
    } catch (Exception ex) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
      }
  }
  
/**
 * Support method for long
 * @param returnValue
 * @param methodName
 */
public static void BtMethodInvoked (long returnValue, String methodName) {

  try {
  //Get the rule bean of method
  NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
  //Traverse the rule bean
  Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
  
  while (conditions.hasNext()) {
    
    MethodDataValueConditions condition = conditions.next();
    // A long rule accepts only integer text; decimal values throw `NumberFormatException` here.
    long configuredValue = Long.parseLong(condition.getValue());
    if (evaluateNumericConditions(configuredValue, returnValue, condition.getOperationCode(), condition.getBtName())) {
      return;
    }
  }
  
  } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
    }
}

/**
 * Support method for float
 * @param returnValue
 * @param methodName
 */
public static void BtMethodInvoked (float returnValue, String methodName) {

  try {
  //Get the rule bean of method
  NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
  //Traverse the rule bean
  Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
  
  while (conditions.hasNext()) {
    
    MethodDataValueConditions condition = conditions.next();
    // Float text such as "2.5" parses here and is widened to double, together with the return
    // value, before comparison.
    float configuredValue = Float.parseFloat(condition.getValue());
    if (evaluateNumericConditions(configuredValue, returnValue, condition.getOperationCode(), condition.getBtName())) {
      return;
    }
  }
  
  } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
    }
}

/**
 * Support method for double
 * @param returnValue
 * @param methodName
 */
public static void BtMethodInvoked (double returnValue, String methodName) {

  try {
  //Get the rule bean of method
  NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
  //Traverse the rule bean
  Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
  
  while (conditions.hasNext()) {
    
    MethodDataValueConditions condition = conditions.next();
    // Any text that `Double.parseDouble` accepts works here, including exponent forms such as
    // "1e3".
    double configuredValue = Double.parseDouble(condition.getValue());
    if (evaluateNumericConditions(configuredValue, returnValue, condition.getOperationCode(), condition.getBtName())) {
      return;
    }
  }
  
  } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
    }
  
}


  /**
   * Support method for boolean
   * @param returnValue
   * @param methodName
   */
  public static void BtMethodInvoked (boolean returnValue, String methodName) {

    try {
      // Get the rule bean of method
    NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
    // Traverse the rule bean
    Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
    
    // Unlike the numeric overloads, this loop does not stop at a match, so every matching
    // condition reaches the policy check in order.
    while (conditions.hasNext()) {
      MethodDataValueConditions condition = conditions.next();

      // Only TRUE and FALSE apply; an EXCEPTION condition on a boolean rule is handled by the
      // throwable overload instead.
      switch (condition.getOperationCode()) {
        case(OPER_TRUE):
          if (returnValue) {
            checkPolicyToUpdateBtObject(condition.getBtName());
          }
          break;
          
        case (OPER_FALSE):
          if (returnValue == false) {
            checkPolicyToUpdateBtObject(condition.getBtName());
          }
          break;
        default:
          // other operations do not apply here
          break;
      }
    }

  } catch (Exception ex) {
    NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
  }
  }
  
  
  public static void BtMethodInvoked (byte returnValue, String methodName) {

    try {
    //Get the rule bean of method
    NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
    //Traverse the rule bean
    byte configuredValue;
    Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
    
    while (conditions.hasNext()) {
      MethodDataValueConditions condition = conditions.next();

      // Every condition's value must parse as a byte, even one with an operation skipped below, or
      // the loop ends in the catch.
      configuredValue = Byte.parseByte(condition.getValue());
       
      // Both EQ and NE may fire across conditions in one call because there is no early return.
      switch(condition.getOperationCode()) {
      
        case(OPER_EQ):
          if (returnValue == configuredValue) {
            checkPolicyToUpdateBtObject(condition.getBtName());
          }
          
          break;
          
        case(OPER_NE):
          if (returnValue != configuredValue) {
            checkPolicyToUpdateBtObject(condition.getBtName());
          }
          
          break;
          
          default:
            // other operations do not apply here
          break;
      }
    }

  } catch (Exception ex) {
    NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
  }
  }
  
  
  
  
  
  public static void BtMethodInvoked (char returnValue, String methodName) {

    try {
    //Get the rule bean of method
    NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
    //Traverse the rule bean
    char configuredValue;
    Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
    
    while (conditions.hasNext()) {
      MethodDataValueConditions condition = conditions.next();

      // Compares only the first character of the configured value; an empty value throws and stops
      // evaluation of later conditions.
      configuredValue = condition.getValue().charAt(0);
       
      switch(condition.getOperationCode()) {
      
        case(OPER_EQ):
          if (returnValue == configuredValue) {
            checkPolicyToUpdateBtObject(condition.getBtName());
          }
          
          break;
          
        case(OPER_NE):
          if (returnValue != configuredValue) {
            checkPolicyToUpdateBtObject(condition.getBtName());
          }
          
          break;
          
          default:
            // other operations do not apply here
          break;
      }
    }

  } catch (Exception ex) {
    NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
  }
  }
  
  
  
  public static void BtMethodInvoked (Object returnValue, String methodName) {

    try {
      String retValue;
      // A null return is compared as the text "NULL", so an EQUALS condition with value "NULL"
      // matches null returns.
      if (null == returnValue)
        retValue = "NULL";
      else retValue = returnValue.toString();

    if (NDSys.getBCITrace() > 1) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodDataBT", "BtMethodInvoked", "return value - " + retValue + " fetched from method - " + methodName);
    }
    //Get the rule bean of method
    NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
    // Traverse the rule bean
    Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
    
    while (conditions.hasNext()) {
      MethodDataValueConditions condition = conditions.next();

      // All string operations are case-sensitive and checked for every condition without stopping,
      // so under policy 1 the last match in list order sets the BT.
      switch (condition.getOperationCode()) {
        case(OPER_EQUALS):
          if (retValue.equals(condition.getValue())) {
            checkPolicyToUpdateBtObject(condition.getBtName());
          }
          break;
          
        case (OPER_NOT_EQUALS):
          // Any return text different from the value matches, including a null return when the
          // value is not "NULL".
          if (retValue.equals(condition.getValue()) == false) {
            checkPolicyToUpdateBtObject(condition.getBtName());
          }
          break;
          
        case (OPER_CONTAINS):
          if (retValue.contains(condition.getValue())) {
            checkPolicyToUpdateBtObject(condition.getBtName());
          }
          break;
          
        case (OPER_STARTS_WITH):
          if (retValue.startsWith(condition.getValue())) {
            checkPolicyToUpdateBtObject(condition.getBtName());
          }
          break;
          
        case (OPER_ENDS_WITH):
          if (retValue.endsWith(condition.getValue())) {
            checkPolicyToUpdateBtObject(condition.getBtName());
          }
          break;
          
        default:
          // other operations do not apply here
          break;
      }
    }

  } catch (Exception ex) {
    NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
  }
  }
  
  /**
   * Called when an instrumented method throws. Every EXCEPTION condition on the rule fires,
   * whatever the throwable's type.
   */
  public static void BtMethodInvoked (String methodName, Throwable throwable) throws Throwable{

    try {
      // Get the rule bean of method
     NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(methodName);
     // Traverse the rule bean
     Iterator<MethodDataValueConditions> conditions = ruleBean.getConditions().iterator();
     
     while (conditions.hasNext()) {
       MethodDataValueConditions condition = conditions.next();

       switch (condition.getOperationCode()) {
        case(OPER_EXCEPTION):
          // Under policy 1 each EXCEPTION condition updates the BT in turn, so the last one in
          // list order decides it.
          checkPolicyToUpdateBtObject(condition.getBtName());
          break;
          
        default:
          break;
       }
     }

   } catch (Exception ex) {
     NDListener.logBCIError(Server.TestRunIDValue, "", "", "BtMethodInvoked method ... Exception - ", ex);
   }
   
    // Rethrown after the checks, even when the rule lookup failed, so the instrumented method
    // still ends with its original throwable.
    throw throwable;
  }

  
  
  
  /**
   * Returns the whole rule bean, not a flag; callers read `getIsMethodArgumentEnabled` and the
   * argument fields from it. It gives null when the method has no rule or the lookup throws.
   */
  public static NDMethodDataRuleBean checkIsMethodArgumentEnabled(String fqm) {
    
     try {
       //Get the  rule bean of method
       NDMethodDataRuleBean ruleBean = NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(fqm);
       return ruleBean;
     } catch (Exception ex) {
       NDListener.logBCIError(Server.TestRunIDValue, "", "", " checkIsMethodArgumentEnabled method ... Exception - ", ex);
     }
       return null;
     }
  
  
  
  /**
   * One parsed rule: the method it applies to, whether and which argument it concerns, its type
   * code and its ordered conditions.
   */
  public static class NDMethodDataRuleBean {

  private String FQM;
  /**
   * Holds 1 only when the rule line's third field was exactly 1; otherwise it holds 0.
   */
  private int isMethodArgumentEnabled;
  private int argumentIDx;
  private byte argumentType;
  /**
   * Type codes: 0 numeric, 1 string, 2 boolean, 3 byte, as filled into `typeOperationsMap`.
   */
  private byte type; // Based on this type the , types of operations can be selected 
  private List<MethodDataValueConditions> conditions;

  public String getFQM() {
    return FQM;
  }

  public void setFQM(String fqm) {
    this.FQM = fqm;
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
    this.argumentIDx = argumentIdx;
  }

  public byte getType() {
    return type;
  }

  public void setType(String type) {
    // Values outside the byte range wrap when narrowed, for example "257" becomes 1; text that is
    // not a number throws `NumberFormatException`.
    this.type = (byte)Integer.parseInt(type);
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
   * One condition of a rule: the configured value kept as text and parsed per call by each
   * overload, the operation code, and the BT name to assign on a match.
   */
  public static class MethodDataValueConditions {
    private String value;
    private byte operationCode;
    private String btName;
    
    public MethodDataValueConditions (String value, byte op, String btName) {
      this.value = value;
      this.operationCode = op;
      this.btName = btName;
    }
    
    public String getValue() {
      return value;
    }
    
    public byte getOperationCode() {
      return operationCode;
    }
    
    public String getBtName() {
      return btName;
    }
  }

}
