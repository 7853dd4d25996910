/*
 * Turns response-header rule lines into per-header condition lists and, for each header name and
 * value it is given, fires business-transaction updates for the conditions that match. Rule text
 * is read from a file and parsed line by line into beans held in a list.
 * initializeRespHeaderDataBt then indexes that list by header name into the map that
 * createResponseHeaderBaseBt reads through the instance NDBTRuleExecutor returns. A static table,
 * filled once at class load, limits which operation codes each value type may use. Parsing and
 * indexing must come before headers are evaluated, and an empty index switches header evaluation
 * off through NDBTRuleExecutor.isBTfromResponseHeader.
 */
package com.dorrerio.ndutils.bt;

import com.dorrerio.ndutils.IConstants;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NDRespHeaderDataBT {
  /**
   * Names accepted in the operation part of a condition; Operations.valueOf is case-sensitive and
   * takes only these exact spellings, so "equals" fails.
   */
  private enum Operations {EQUALS, OCCURS, VALUE, NOT_EQUALS, CONTAINS, STARTS_WITH, ENDS_WITH, EQ, NE, LT, GT, LE, GE, TRUE, FALSE, EXCEPTION, EXTRACT_SUBPART, INVOCATION, CAPTURE;}

  /**
   * Maps an operation name to its byte code. A name outside the enum makes valueOf throw
   * IllegalArgumentException before the switch is reached, not InvalidOperationTypeException; the
   * rule parser catches either and drops just that condition. Every enum constant has a case, so
   * the default branch is reached only if a constant is added without one.
   */
  public static byte getOperationCode(String operationString) throws InvalidOperationTypeException {
    Operations ops = Operations.valueOf(operationString);
    switch (ops) {
      case EQUALS:
        return IConstants.OPERATION_EQUALS_STRING;
      case OCCURS:
        return IConstants.OPERATION_OCCURS;
      case VALUE:
        return IConstants.OPERATION_VALUE;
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
      default:
        throw new InvalidOperationTypeException("Operetion type is not defined in NetDiagnostics  - " + operationString);
    }

  }

  /**
   * Rules in file order, as accepted by parseRespHeaderDataBtRule; it only grows, and nothing here
   * removes entries.
   */
  List< NDRespHeaderDataRuleBean> respheaderDataRulesList = new ArrayList< NDRespHeaderDataRuleBean>();
  /**
   * Header name to rule, built from the list by initializeRespHeaderDataBt; keys match exactly,
   * case included, and a later rule for the same header name replaces an earlier one.
   */
  Map<String, NDRespHeaderDataRuleBean> respHeaderDataConditionMap = new HashMap<String, NDRespHeaderDataRuleBean>();

  /**
   * Allowed operation codes per value type, filled in the static block and read through
   * typeOperationsMap when conditions are parsed. EXCEPTION, VALUE and OCCURS are in all four
   * sets; CAPTURE, EXTRACT_SUBPART and INVOCATION are in none, so conditions using them are always
   * dropped.
   */
  static Set<Byte> stringOperations = new HashSet<Byte>();
  static Set<Byte> numericOperations = new HashSet<Byte>();
  static Set<Byte> booleanOperations = new HashSet<Byte>();
  static Set<Byte> byteOperations = new HashSet<Byte>();

  /**
   * Keyed by the type byte of a rule. A type with no entry makes get return null and the contains
   * call that follows throws, which drops every condition of such a rule and so the rule itself.
   */
  static Map<Byte, Set<Byte>> typeOperationsMap = new HashMap<Byte, Set<Byte>>();

  public static void main(String args[]) throws FileNotFoundException {
  }

  /**
   * Returns the live map, not a copy; createResponseHeaderBaseBt reads it on each call.
   */
  public Map<String, NDRespHeaderDataRuleBean> getRespHeaderDataConditionMap() {
    return respHeaderDataConditionMap;
  }

  static {
    // populating the set with String operations
    stringOperations.add(IConstants.OPERATION_CONTAINS_STRING); // CONTAINS
    stringOperations.add(IConstants.OPERATION_EQUALS_STRING); // EQUALS
    stringOperations.add(IConstants.OPERATION_NOT_EQUALS_STRING); // NOT_EQUALS
    stringOperations.add(IConstants.OPERATION_STARTSWITH_STRING); // STARTS_WITH
    stringOperations.add(IConstants.OPERATION_ENDSWITH_STRING); // ENDS_WITH
    stringOperations.add(IConstants.OPERATION_EXCEPTION); // EXCEPTION
    stringOperations.add(IConstants.OPERATION_VALUE); // VALUE
    stringOperations.add(IConstants.OPERATION_OCCURS); // OCCURS

    typeOperationsMap.put(IConstants.TYPE_STRING_OBJECT, stringOperations); // string type

    numericOperations.add(IConstants.OPERATION_EQUAL_TO); // EQ
    numericOperations.add(IConstants.OPERATION_NOT_EQUAL_TO); // NE
    numericOperations.add(IConstants.OPERATION_GREATER_THAN); // GT
    numericOperations.add(IConstants.OPERATION_LESS_THAN); // LT
    numericOperations.add(IConstants.OPERATION_GREATER_THAN_EQUAL_TO); // GE
    numericOperations.add(IConstants.OPERATION_LESS_THAN_EQUAL_TO); // LE
    numericOperations.add(IConstants.OPERATION_EXCEPTION); // EXCEPTION
    numericOperations.add(IConstants.OPERATION_VALUE); // VALUE
    numericOperations.add(IConstants.OPERATION_OCCURS); // OCCURS

    typeOperationsMap.put(IConstants.TYPE_NUMERIC, numericOperations); // numeric type

    // Populating the set with boolean operations
    booleanOperations.add(IConstants.OPERATION_TRUE); // TRUE
    booleanOperations.add(IConstants.OPERATION_FALSE); // FALSE
    booleanOperations.add(IConstants.OPERATION_EXCEPTION); // EXCEPTION
    booleanOperations.add(IConstants.OPERATION_VALUE); // VALUE
    booleanOperations.add(IConstants.OPERATION_OCCURS); // OCCURS
    typeOperationsMap.put(IConstants.TYPE_BOOLEAN, booleanOperations); // boolean type

    // Populating the set with Bytes operations
    byteOperations.add(IConstants.OPERATION_EQUAL_TO); // EQ
    byteOperations.add(IConstants.OPERATION_NOT_EQUAL_TO); // NE
    byteOperations.add(IConstants.OPERATION_EXCEPTION); // EXCEPTION
    byteOperations.add(IConstants.OPERATION_VALUE); // VALUE
    byteOperations.add(IConstants.OPERATION_OCCURS); // OCCURS

    typeOperationsMap.put(IConstants.TYPE_CHAR_BYTE, byteOperations); // bytes type
  }

  /**
   * Reads the whole rule file and feeds each line to parseRespHeaderDataBtRule. Bytes are read in
   * 1024-byte chunks, and each chunk is decoded on its own with the platform default charset. It
   * returns false in every case; an exception while reading is logged and no line is parsed.
   */
  private boolean fetchDataFromFile(String rulefilepath) {
    try {
      File file = new File(rulefilepath);
      FileInputStream fis = new FileInputStream(file);
      byte[] byteBuffer = new byte[1024];
      int noOfbytesRead = -1;
      StringBuffer strData = new StringBuffer();
      while ((noOfbytesRead = fis.read(byteBuffer)) != -1) {
        strData.append(new String(byteBuffer, 0, noOfbytesRead));
      }

      // The pattern is a backslash followed by a newline, which as a regex matches one newline;
      // with CRLF files each line keeps its trailing carriage return in its last field.
      String[] data = strData.toString().split("\\\n");
      for (String btruleLine : data) {
        parseRespHeaderDataBtRule(btruleLine);
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to fetchDataFromFile...", ex);
    }
    return false;
  }

  /**
   * Reads a file of header lines, each "name?value", and evaluates each pair through
   * createResponseHeaderBaseBt. The '?' is escaped because split takes a regex, and a value
   * holding another '?' is cut there, so "a?b?c" yields value "b". A line with no '?', including
   * an empty one, has no data1[1]; the resulting exception is logged and the remaining lines are
   * skipped. Returns false in every case.
   */
  private boolean parseHeader(String filepath) {

    try {
      File file = new File(filepath);
      FileInputStream fis = new FileInputStream(file);
      byte[] byteBuffer = new byte[1024];
      int noOfbytesRead = -1;
      StringBuffer strData = new StringBuffer();
      while ((noOfbytesRead = fis.read(byteBuffer)) != -1) {
        strData.append(new String(byteBuffer, 0, noOfbytesRead));
      }

      String[] data = strData.toString().split("\\\n");
      for (String header : data) {
        String data1[] = header.split("\\?");
        createResponseHeaderBaseBt(data1[0], data1[1]);
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to fetchDataFromFile...", ex);
    }
    return false;
  }

  /**
   * Parses one '|'-separated rule line and appends the bean to respheaderDataRulesList only if at
   * least one condition survives. Fields 0, 2 and 3 are not read. Example:
   * "r|X-Mode|a|b|T|EQUALS:BT1:fast;OCCURS:BT2|5|2" gives header X-Mode, two conditions and rule
   * ids 5 and 2, provided T parses as a byte whose type allows both operations.
   */
  void parseRespHeaderDataBtRule(String btRuleLine) {
    // fields: [1] header name, [4] type, [5] conditions, [6] self rule id, [7] parent rule id
    // Condition = OPERATION:BTNAME:VALUE, separated by ';'
    if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseRespHeaderDataBtRule .... " + btRuleLine);
    // Null, empty and '#' comment lines are skipped silently; null is tested first so the later
    // calls cannot throw.
    if ((null == btRuleLine) || btRuleLine.startsWith("#") || btRuleLine.isEmpty()) {
      return;
    }

    NDRespHeaderDataRuleBean ruleObj = new NDRespHeaderDataRuleBean();
    String[] fields = btRuleLine.split("\\|");
    // Six fields are needed because index 5 holds the conditions; the ids at 6 and 7 are optional.
    if (fields.length < 6) {
      if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseRespHeaderDataBtRule method ... Invalid rule. " + btRuleLine);
      return;
    }

    try {
      ruleObj.setrespHeaderName(fields[1]);
    } catch (Exception ex) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseRespHeaderDataBtRule ... headerName not valid " + fields[1], ex);
      return;
    }

    try {
      // The type must parse as a signed byte, otherwise the rule is dropped; it later selects the
      // allowed-operation set.
      ruleObj.setType(fields[4]);
    } catch (Exception ex) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "",
                "parseRespHeaderDataBtRule headerVAlue ... Invalid type. " + fields[4] + ", rule -  " + btRuleLine, ex);
      return;
    }

    try {
      String[] conditions = fields[5].split(";");
      List<RespHeaderDataValueConditions> conditionList = new ArrayList<RespHeaderDataValueConditions>();

      // Declared outside the loop so each condition starts from the bt name and value left by the
      // one before. Example: "EQUALS:BT1:abc;CONTAINS:BT2" gives the second condition BT2 with
      // value abc; VALUE changes neither, and OCCURS changes only the bt name.
      String btName = "others";
      String value = "NA";
      for (int i = 0; i < conditions.length; i++) {
        try {
          String[] conditionFields = conditions[i].split(":");
          // An unknown name throws here, before the bt name or value is updated, so a bad
          // condition does not carry anything into the ones after it.
          byte operationCode = getOperationCode(conditionFields[0]);
          // These tests compare contents, not references, so the named operations keep the
          // inherited fields.
          if (conditionFields.length > 1 && !"VALUE".equals(conditionFields[0])) {
            btName = conditionFields[1];
          }
          if (conditionFields.length > 2 && !"VALUE".equals(conditionFields[0]) && !"OCCURS".equals(conditionFields[0])) {
            value = conditionFields[2];
          }
          // A condition whose operation the rule type does not allow is only logged, yet the bt
          // name and value it set above still carry into later conditions.
          if (typeOperationsMap.get(ruleObj.getType()).contains(operationCode)) {
            RespHeaderDataValueConditions condition = new RespHeaderDataValueConditions(operationCode, btName, value);
            conditionList.add(condition);
          } else {
            if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseRespHeaderDataBtRule  ... Invalid condition. " + conditions[i]
                      + ", rule -  " + btRuleLine + ". Opertion - " + operationCode + " not permitted with type - " + ruleObj.getType()
                      + "ignoring current condition");
          }
        } catch (Exception ex) {
         // Per-condition failures are swallowed so the rest of the list is still parsed.
         if (NDSys.getEnableBCIErrorlog() > 1) 
          NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseRespHeaderDataBtRule ... Invalid condition. " + conditions[i]
                  + ", rule -  " + btRuleLine + ". ignoring current condition", ex);
        }
      }

      // An unparsable id leaves the bean's default of -1.
      if (fields.length > 6) {
        try {
          ruleObj.setSelfRuleId(Integer.parseInt(fields[6]));
        } catch (Exception e) {
         if (NDSys.getEnableBCIErrorlog() > 1) 
           NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseRespHeaderDataBtRule- Error in parsing the self rule id, using its default value." + btRuleLine, e);
        }
      }

      if (fields.length > 7) {
        try {
          ruleObj.setParentRuleId(Integer.parseInt(fields[7]));
        } catch (Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 1)  
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseRespHeaderDataBtRule- Error in parsing the parent rule id, using its default value. " + btRuleLine, e);
        }
      }
      // if no condition is parsed, ignore the rule
      if (conditionList.size() < 1) {
        if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseRespHeaderDataBtRule ... Invalid conditions. " + fields[5] + ", rule -  " + btRuleLine
                  + ", parsed conditions count is 0, so ignoring rule.");
        return;
      }
      // The list is stored only when non-empty, so every bean added to respheaderDataRulesList has
      // a non-null, non-empty condition list.
      ruleObj.setConditions(conditionList);

    } catch (Exception ex) {
      // Unlike the inner handlers, this log is not gated by the error-log level.
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseRespHeaderDataBtRule ... Invalid conditions. " + fields[5] + ", rule -  "
              + btRuleLine, ex);
      return;
    }
    // Reached only when the name, type and at least one condition were accepted.
    respheaderDataRulesList.add(ruleObj);
    return;

  }

  /**
   * One parsed condition: the operation code plus the bt name and value in effect when it was
   * parsed; all three are set once in the constructor and have no setters.
   */
  public static class RespHeaderDataValueConditions {
    private byte operationCode;
    private String btName;
    private String value;

    public RespHeaderDataValueConditions(byte operationCode, String btName, String value) {
      super();
      this.operationCode = operationCode;
      this.btName = btName;
      this.value = value;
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

  /**
   * One rule per header name. Both rule ids stay -1 when their field is absent or does not parse,
   * and conditions stays null until setConditions is called.
   */
  public static class NDRespHeaderDataRuleBean {
    private String respHeaderName;
    private int selfRuleId = -1;
    private int parentRuleId = -1;		
    private byte type;
    private List<RespHeaderDataValueConditions> conditions;

    public String getrespHeaderName() {
      return respHeaderName;
    }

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



    public void setrespHeaderName(String headerName) {
      respHeaderName = headerName;
    }

    public byte getType() {
      return type;
    }

    /**
     * Byte.parseByte throws NumberFormatException for non-numeric text or values outside -128 to
     * 127; the parser relies on that to reject the rule.
     */
    public void setType(String type) {
      this.type = Byte.parseByte(type);
    }

    public List<RespHeaderDataValueConditions> getConditions() {
      return conditions;
    }

    public void setConditions(List<RespHeaderDataValueConditions> conditions) {
      this.conditions = conditions;
    }
  }

  /**
   * Checked exception declared by getOperationCode.
   */
  public static class InvalidOperationTypeException extends Exception {

    private static final long serialVersionUID = -2716449009017615080L;

    public InvalidOperationTypeException(String message) {
      super(message);
    }

  }

  /**
   * Builds the header-name index from the parsed list, so it belongs after all rule lines are
   * parsed. Entries are only added, so a second call keeps old keys. When the map is still empty
   * the shared flag is cleared, and createResponseHeaderBaseBt then returns before any lookup.
   */
  void initializeRespHeaderDataBt() {
    try {
      Iterator<NDRespHeaderDataRuleBean> ruleBeanItr = respheaderDataRulesList.iterator();

      while (ruleBeanItr.hasNext()) {
        NDRespHeaderDataRuleBean ruleBean = ruleBeanItr.next();
        respHeaderDataConditionMap.put(ruleBean.getrespHeaderName(), ruleBean);
      }
      if (0 == respHeaderDataConditionMap.size()) {
        if (NDSys.getBCITrace() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "NDRespHeaderDataBT", "initializeRespHeaderDataBt",
                  " No Rule parsedthe size of respheadercondition map" + respHeaderDataConditionMap.size());
        }
        NDBTRuleExecutor.isBTfromResponseHeader = false;
      }

    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", " initializeRespHeaderDataBt... Exception - ", ex);
    }
  }
  /**
   * Acts only when the override policy is exactly 1; zero or any other value does nothing. It sets
   * bit 0 of the current transaction context's flags before calling updateBTObject, so flags 4
   * become 5, and an already set bit stays set.
   */
  private static void checkPolicyToUpdateBtObject(String btName) {
    if (NDMethodDataBT.btRuleOverriedPolicy > 0) {
            int bitFlags = NDTransactionManager.getContext().getBitFlags();
            if (NDMethodDataBT.btRuleOverriedPolicy == 1) {
              bitFlags = bitFlags | 1;
              NDTransactionManager.getContext().setBitFlags(bitFlags);
              NDMethodDataBT.updateBTObject(btName);
            }
     }
  }
  /**
   * Evaluates one response header against the rule for its exact name. A null value becomes the
   * text "NULL", so a condition such as EQUALS:BT1:NULL matches an absent value. Conditions are
   * checked in parse order and each one that matches fires, so one header can trigger several
   * updates. Only the five string comparisons, VALUE and OCCURS act; numeric, boolean and other
   * codes fall to the default case.
   */
  public static void createResponseHeaderBaseBt(String headerName, String headerValue) {
    try {
      if (null == headerValue) {
        headerValue="NULL";
      }else{
        headerValue=headerValue.toString();
      }
      // The trace is written before the enable check, so headers are logged even when evaluation
      // is switched off.
      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "NDRespHeaderDataBT", "createResponseHeaderBaseBt", "headerName-" + headerName + "  -headervalue-" + headerValue);
      }
      if(!NDBTRuleExecutor.isBTfromResponseHeader){
        return;
      }
      // The lookup goes through the instance NDBTRuleExecutor holds, not through the object this
      // method belongs to, since the method is static.
      NDRespHeaderDataRuleBean ruleBean = NDBTRuleExecutor.getrespHeaderDataBT().getRespHeaderDataConditionMap().get(headerName);

      if (null == ruleBean) {
        return;
      }
      Iterator<RespHeaderDataValueConditions> conditions = ruleBean.getConditions().iterator();
      while (conditions.hasNext()) {
        RespHeaderDataValueConditions condition = conditions.next();
        switch (condition.getOperationCode()) {
          case IConstants.OPERATION_EQUALS_STRING: // EQUALS
            if (headerValue.equals(condition.getValue())) {
              checkPolicyToUpdateBtObject(condition.getBtName());
            }
            break;
          case IConstants.OPERATION_NOT_EQUALS_STRING: // NOT_EQUALS
            if (!headerValue.equals(condition.getValue())) {
              checkPolicyToUpdateBtObject(condition.getBtName());
            }
            break;
          case IConstants.OPERATION_CONTAINS_STRING: // CONTAINS
            if (headerValue.contains(condition.getValue())) {
              checkPolicyToUpdateBtObject(condition.getBtName());
            }
            break;
          case IConstants.OPERATION_STARTSWITH_STRING: // STARTS_WITH
            if (headerValue.startsWith(condition.getValue())) {
              checkPolicyToUpdateBtObject(condition.getBtName());
            }
            break;
          case IConstants.OPERATION_ENDSWITH_STRING: // ENDS_WITH
            if (headerValue.endsWith(condition.getValue())) {
              checkPolicyToUpdateBtObject(condition.getBtName());
            }
            break;
          // The header value itself, not the parsed bt name, is passed as the name.
          case IConstants.OPERATION_VALUE: // VALUE
              checkPolicyToUpdateBtObject(headerValue);
            break;
          // OCCURS fires whenever a rule exists for the header, whatever its value.
          case IConstants.OPERATION_OCCURS: // OCCURS
              checkPolicyToUpdateBtObject(condition.getBtName());
            break;
          default:
            break;
        }

      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "createResponseHeaderBaseBt  ... Exception - ", ex);
    }
  }
}
