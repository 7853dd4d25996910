/*
 * Turns '|' separated request header rule lines into rule beans, then uses them at request time to
 * pick a BT name from a header's value. parseReqHeaderDataBtRule is called once per line and
 * appends valid rules to a list. initializeReqHeaderDataBt then indexes that list by header name,
 * or turns off NDBTRuleExecutor.isBTfromRequestHeader when the index is empty. The static
 * createRequestHeaderBaseBt reaches that index through NDBTRuleExecutor.getreqHeaderDataBT() and
 * runs the header value through the rule's conditions, so parsing and initialization must finish
 * first. The static type-to-operation tables decide which operations each value type accepts
 * during parsing.
 */
package com.dorrerio.ndutils.bt;

import com.dorrerio.ndutils.IConstants;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NDReqHeaderDataBT 
{
  /**
   * Filled in parse order by parseReqHeaderDataBtRule and read only by initializeReqHeaderDataBt;
   * it keeps only rules that have at least one accepted condition.
   */
  List<NDReqHeaderDataRuleBean> reqHeaderDataRulesList = new ArrayList<NDReqHeaderDataRuleBean>();//list of request header data rule object
  /**
   * Built from the list by initializeReqHeaderDataBt; when two rules share a header name, put
   * keeps the later one.
   */
  Map<String, NDReqHeaderDataRuleBean> reqHeaderDataConditionMap = new HashMap<String, NDReqHeaderDataRuleBean>();//contain request header name as key and its rule as a value
  /**
   * Each set holds the operation codes allowed for one value type; the static block fills them and
   * links them to their type through typeOperationsMap.
   */
  static Set<Byte> stringOperations = new HashSet<Byte>();
  static Set<Byte> numericOperations = new HashSet<Byte>();
  static Set<Byte> booleanOperations = new HashSet<Byte>();
  static Set<Byte> byteOperations = new HashSet<Byte>();
  /**
   * Keyed by the type byte from a rule's fifth field; a type with no entry makes get return null,
   * so every condition of that rule throws inside its own try and is dropped, and the rule is then
   * discarded.
   */
  static Map<Byte, Set<Byte>> typeOperationsMap = new HashMap<Byte, Set<Byte>>();
  
  /**
   * One parsed condition: the operation to apply, the BT name to assign on a match, and the text
   * to compare the header value with; there are no setters.
   */
  public static class ReqHeaderDataValueConditions 
  {
    private byte operationCode;
    private String btName;
    private String value;
    
    public ReqHeaderDataValueConditions(byte operationCode, String btName, String value) 
    {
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
   * One parsed rule for a single header; selfRuleId and parentRuleId stay at -1 when their fields
   * are absent or not integers.
   */
  public static class NDReqHeaderDataRuleBean 
  {
    private String reqHeaderName;
    private int selfRuleId = -1;
    private int parentRuleId = -1;
    private byte type;
    private List<ReqHeaderDataValueConditions> conditions;
    
    public String getreqHeaderName() {
      return reqHeaderName;
    }
    public void setreqHeaderName(String headerName) {
      this.reqHeaderName = headerName;
    }
    public byte getType() {
      return type;
    }
    public void setType(String type) 
    {
        // Byte.parseByte throws for non-numeric text or values outside -128..127; the parser
        // catches this and drops the whole rule.
        this.type = Byte.parseByte(type);
      
    }
    public List<ReqHeaderDataValueConditions> getConditions() {
      return conditions;
    }
    public void setConditions(List<ReqHeaderDataValueConditions> conditions)
    {
      this.conditions = conditions;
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
  }

  /**
   * Returns the live map itself, so callers see the entries initializeReqHeaderDataBt adds.
   */
  public Map<String, NDReqHeaderDataRuleBean> getReqHeaderDataConditionMap() {
    return reqHeaderDataConditionMap;
  }
 
  /*
   * Parses a '|' separated request header BT rule: field 1 is the header name,
   * field 4 the value type, field 5 the ';' separated conditions
   * (OPERATION:btName:value), optional fields 6 and 7 the self and parent rule ids.
   */
  void parseReqHeaderDataBtRule(String btRuleLine) 
  {
    int i = 0;
    if (NDBTMonitor.getBtMonitorTraceLevel() > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseReqHeaderDataBtRule .... " + btRuleLine);
    
    // Null, empty and '#' lines are skipped; the trace above still runs for them because it comes
    // first.
    if(null == btRuleLine || btRuleLine.startsWith("#") || "".equals(btRuleLine))
      return;
    
    NDReqHeaderDataRuleBean ruleObj = new NDReqHeaderDataRuleBean();
    // The pipe is escaped because split takes a regex; trailing empty fields are discarded. For
    // example "0|Host|a|b|1|EQUALS:bt1:abc" gives 6 fields: header "Host", type "1", conditions
    // "EQUALS:bt1:abc". Fields 0, 2 and 3 are not read here.
    String fields[] = btRuleLine.split("\\|");
    int noOfFields = fields.length;
    
    // Fewer than 6 fields means there is no conditions field at index 5.
    if (noOfFields < 6) 
    {
      if (NDBTMonitor.getBtMonitorTraceLevel() > 0) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "parseReqHeaderDataBtRule method ... Invalid rule. " + btRuleLine);
      return;
    }
    
    try 
    {
      ruleObj.setreqHeaderName(fields[1]);                          
    
    } catch (Exception ex) {
        if (NDSys.getEnableBCIErrorlog() > 0) 
          NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseReqHeaderDataBtRule ... headerName not valid " + fields[1], ex);
        return;
    }
    
    try 
    { 
        ruleObj.setType(fields[4]);

    } catch (Exception ex) {
        if (NDSys.getEnableBCIErrorlog() > 0) 
          NDListener.logBCIError(Server.TestRunIDValue, "", "", 
              "parseReqHeaderDataBtRule headerVAlue ... Invalid type. " + fields[4] + ", rule -  " + btRuleLine, ex);
        return;
    }
    
    try {
      String[] conditions = fields[5].split(";");
      List<ReqHeaderDataValueConditions> conditionList = new ArrayList<ReqHeaderDataValueConditions>();
      // Declared outside the loop, so a condition that omits a name or value reuses the previous
      // condition's. For "OCCURS:bt1;VALUE" the OCCURS condition gets bt1 and NA, and VALUE also
      // keeps bt1.
      String btName = "others";
      String value = "NA";
      
      for (i = 0; i < conditions.length; i++) {// if there are multiples condition then parse one by one
        try {
          String[] conditionFields = conditions[i].split(":");
          // Operation names are matched exactly and case-sensitively; an unknown name throws, and
          // the inner catch drops only that condition.
          byte operationCode = NDReqHeaderDataBT.getOperationCode(conditionFields[0]);
          
          // VALUE ignores the name field because at match time the header value itself becomes the
          // BT name.
          if (conditionFields.length > 1 && !"VALUE".equals(conditionFields[0]))
            btName = conditionFields[1];

          // VALUE and OCCURS never take a comparison value, because OCCURS matches on presence and
          // VALUE copies the header.
          if (conditionFields.length > 2 && (!"VALUE".equals(conditionFields[0]) && !"OCCURS".equals(conditionFields[0])))
            value = conditionFields[2];

          // The operation must be in the set for the rule's type. CAPTURE, EXTRACT_SUBPART and
          // INVOCATION are in none of the four sets, so they are always rejected here.
          if (typeOperationsMap.get(ruleObj.getType()).contains(operationCode)) {
            ReqHeaderDataValueConditions condition =
                new ReqHeaderDataValueConditions(operationCode, btName, value);
            conditionList.add(condition);
          } else {
            if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
              NDListener.logBCITrace(
                  Server.TestRunIDValue,
                  "",
                  "",
                  "parseReqHeaderDataBtRule"
                      + " ... Invalid condition. " + conditions[i] + ", rule -  " + btRuleLine + ". Opertion - "
                      + operationCode + " not permitted with type - " + ruleObj.getType() + "ignoring current condition");
          }
        } catch (Exception ex) {
          // Per-condition failures are logged only when the error log level is above 1, and
          // parsing continues with the next condition.
          if (NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCIError(Server.TestRunIDValue, "", "",
                  "parseReqHeaderDataBtRule"
                      + " ... Invalid condition. " + conditions[i] + ", rule -  " + btRuleLine +  ". ignoring current condition", ex);
        }
      }
      // optional self rule id
      if (noOfFields > 6) 
      {
            try
            {
                 ruleObj.setSelfRuleId(Integer.parseInt(fields[6])); 
            }
            catch(Exception e)
            {
              if (NDSys.getEnableBCIErrorlog() > 2)
                  NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseRespHeaderDataBtRule- Error in parsing the self rule id " + btRuleLine , e);
            }                                 
      }

      // optional parent rule id
      if (noOfFields > 7) 
      {
            try
            {
                 ruleObj.setParentRuleId(Integer.parseInt(fields[7]));                                   
            }
            catch(Exception e)
            {
              if (NDSys.getEnableBCIErrorlog() > 2)
                  NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseRespHeaderDataBtRule- Error in parsing the parent rule id " + btRuleLine, e);
            }                                           
      }

      // A rule with no accepted conditions is not added, even when every other field parsed.
      if (conditionList.size() < 1) 
      {
        if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
          NDListener.logBCITrace(
              Server.TestRunIDValue,
              "",
              "",
              "parseReqHeaderDataBtRule ... Invalid conditions. " + fields[5] + ", rule -  " + btRuleLine + ", parsed conditions count is 0, so ignoring rule.");
        return;
      }

      ruleObj.setConditions(conditionList);
      reqHeaderDataRulesList.add(ruleObj);
    } catch (Exception ex) {
      // This catch-all logs without checking any level and leaves the list unchanged.
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseReqHeaderDataBtRule" + " ... Invalid conditions. " + fields[5] + ", rule -  " + btRuleLine, ex);
      return;
    }
  }
  /*
   * Its iterates request header data object/rule list and create map having header name key and its object
   * as a value and this map is used to perform operation on each header value which were coming coming in request
   */
   void initializeReqHeaderDataBt() 
  {
    try {
      // The map is filled in parse order, so for duplicate header names the last parsed rule wins.
      Iterator<NDReqHeaderDataRuleBean> ruleBeanItr = reqHeaderDataRulesList.iterator();
      while (ruleBeanItr.hasNext()) {
        NDReqHeaderDataRuleBean ruleBean = ruleBeanItr.next();
        reqHeaderDataConditionMap.put(ruleBean.getreqHeaderName(), ruleBean);
      }

      // With no rules, this switches request-header BT off, so createRequestHeaderBaseBt returns
      // early; it never sets the flag to true.
      if (0 == reqHeaderDataConditionMap.size()) {
        if (NDSys.getBCITrace() > 1)
          NDListener.logBCITrace( Server.TestRunIDValue,"","", "NDReqHeaderDataBT >> initializeReqHeaderDataBt >> No Rule parsed"
              + "the size of reqheadercondition map" + this.reqHeaderDataConditionMap.size());
        NDBTRuleExecutor.isBTfromRequestHeader = false;
      }
    } catch (Exception ex) {
       NDListener.logBCIError(Server.TestRunIDValue,"", "", " initializeReqHeaderDataBt... Exception - ", ex);
    }
  }

  /**
   * The constant names are the exact tokens accepted as the first ':' field of a condition.
   */
  private enum Operations 
  {
    EQUALS,
    OCCURS, 
    VALUE,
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
    CAPTURE
  }

  public static byte getOperationCode(String operationString)
      throws InvalidOperationTypeException 
  {
    // valueOf throws IllegalArgumentException for unknown text and NullPointerException for null
    // before the switch runs. Every constant has a case, so the default branch is reached only if
    // a constant is added without one.
    Operations ops = Operations.valueOf(operationString);
    switch(ops)
    {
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
      throw new InvalidOperationTypeException("Operetion type is not defined in NetDiagnostics" + "  - " + operationString);
    }
  }

 /**
  * Builds the four allowed-operation sets once per class load; all instances share them.
  */
 static 
  {
        stringOperations.add(IConstants.OPERATION_CONTAINS_STRING);  // CONTAINS
        stringOperations.add(IConstants.OPERATION_EQUALS_STRING);  // EQUALS
        stringOperations.add(IConstants.OPERATION_NOT_EQUALS_STRING); // NOT_EQUALS
        stringOperations.add(IConstants.OPERATION_STARTSWITH_STRING);  // STARTS_WITH
        stringOperations.add(IConstants.OPERATION_ENDSWITH_STRING);  // ENDS_WITH
        stringOperations.add(IConstants.OPERATION_EXCEPTION); // EXCEPTION
        stringOperations.add(IConstants.OPERATION_VALUE); // VALUE
        stringOperations.add(IConstants.OPERATION_OCCURS); // OCCURS

        // type 1: string
        typeOperationsMap.put(IConstants.TYPE_STRING_OBJECT, stringOperations);

        numericOperations.add(IConstants.OPERATION_EQUAL_TO);  // EQ
        numericOperations.add(IConstants.OPERATION_NOT_EQUAL_TO);  // NE
        numericOperations.add(IConstants.OPERATION_GREATER_THAN);  // GT
        numericOperations.add(IConstants.OPERATION_LESS_THAN);  // LT
        numericOperations.add(IConstants.OPERATION_LESS_THAN_EQUAL_TO);  // LE
        numericOperations.add(IConstants.OPERATION_GREATER_THAN_EQUAL_TO);  // GE
        numericOperations.add(IConstants.OPERATION_EXCEPTION); // EXCEPTION
        numericOperations.add(IConstants.OPERATION_VALUE); // VALUE
        numericOperations.add(IConstants.OPERATION_OCCURS); // OCCURS
        // type 0: number
        typeOperationsMap.put(IConstants.TYPE_NUMERIC, numericOperations);

        booleanOperations.add(IConstants.OPERATION_TRUE); // TRUE
        booleanOperations.add(IConstants.OPERATION_FALSE); // FALSE
        booleanOperations.add(IConstants.OPERATION_EXCEPTION); // EXCEPTION
        booleanOperations.add(IConstants.OPERATION_VALUE); // VALUE
        booleanOperations.add(IConstants.OPERATION_OCCURS); // OCCURS
        // type 2: boolean
        typeOperationsMap.put(IConstants.TYPE_BOOLEAN, booleanOperations);

        byteOperations.add(IConstants.OPERATION_EQUAL_TO);  // EQ
        byteOperations.add(IConstants.OPERATION_NOT_EQUAL_TO);  // NE
        byteOperations.add(IConstants.OPERATION_EXCEPTION); // EXCEPTION
        byteOperations.add(IConstants.OPERATION_VALUE); // VALUE
        byteOperations.add(IConstants.OPERATION_OCCURS); // OCCURS
        // type 3: byte
        typeOperationsMap.put(IConstants.TYPE_CHAR_BYTE, byteOperations);
  }
  
  /**
   * Only policy 1 acts: it sets bit 0 of the current context's flags and passes the BT name on, so
   * flags 4 become 5. Policy 0 and any other value do nothing.
   */
  private static void checkPolicyToUpdateBtObject(String btName) 
  {
    if(NDMethodDataBT.btRuleOverriedPolicy > 0)
    {
      int bitFlags = NDTransactionManager.getContext().getBitFlags();
      if (NDMethodDataBT.btRuleOverriedPolicy == 1)
      {
        // mark the context flag bit and update the BT name
        bitFlags = bitFlags | 1;
        NDTransactionManager.getContext().setBitFlags(bitFlags);
        NDMethodDataBT.updateBTObject(btName);
        return;
      }
    }
  }
  
  /**
   * A checked exception declared by getOperationCode, which the parser's per-condition catch
   * absorbs.
   */
  public static class InvalidOperationTypeException extends Exception 
  {
    private static final long serialVersionUID = -2716449009017615080L;
    public InvalidOperationTypeException(String message) 
    {
      super(message);
    }
  }
  
  /*
   * When a request comes in we check its request header,
   * this function performs a operation(multiple operation can also be there)
   * based on its results we generate the BT
   */
  public static void createRequestHeaderBaseBt(String headerName, String headerValue) 
  {
    try {
      String btName = "";
      // A missing value becomes the text "NULL", so an EQUALS condition with value NULL matches
      // it, and VALUE uses "NULL" as the BT name.
      if (null == headerValue)
        headerValue = "NULL";
      else
        headerValue = headerValue.toString();
        
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDReqHeaderDataBT >> createRequestHeaderBaseBt - "
          + "headerName-" + headerName + "  -headervalue-" + headerValue);
      
      // Checked after the trace, so header values are still logged while the feature is off.
      if(!NDBTRuleExecutor.isBTfromRequestHeader)
        return;

      // Exact, case-sensitive lookup by header name; headers without a rule are ignored.
      NDReqHeaderDataRuleBean ruleBean =
          NDBTRuleExecutor.getreqHeaderDataBT().getReqHeaderDataConditionMap().get(headerName);
      if (null == ruleBean)
        return;

      // Every condition is checked and the loop does not stop at the first match. For example,
      // EQUALS:a:x and CONTAINS:b:x on header "x" both match, and the policy check runs for a and
      // then for b, in list order.
      Iterator<ReqHeaderDataValueConditions> conditionItr = ruleBean.getConditions().iterator();
      while (conditionItr.hasNext()) {
        ReqHeaderDataValueConditions condition = conditionItr.next();
        // Codes with no case here fall into the empty default, which leaves btName unchanged and
        // makes no policy call.
        switch (condition.getOperationCode()) {
        case IConstants.OPERATION_EQUALS_STRING: // EQUALS
          if (headerValue.equals(condition.getValue())) {
            btName = condition.getBtName();
            checkPolicyToUpdateBtObject(btName);
          }
          break;
        case IConstants.OPERATION_NOT_EQUALS_STRING: // NOT_EQUALS
          if (!headerValue.equals(condition.getValue())) {
            btName = condition.getBtName();
            checkPolicyToUpdateBtObject(btName);
          }
          break;
        case IConstants.OPERATION_CONTAINS_STRING: // CONTAINS
          if (headerValue.contains(condition.getValue())) {
              btName = condition.getBtName();
            checkPolicyToUpdateBtObject(btName);
          }
          break;
        case IConstants.OPERATION_STARTSWITH_STRING: // STARTS_WITH
          if (headerValue.startsWith(condition.getValue())) {
            btName = condition.getBtName();
            checkPolicyToUpdateBtObject(btName);
          }
          break;
        case IConstants.OPERATION_ENDSWITH_STRING: // ENDS_WITH
          if (headerValue.endsWith(condition.getValue())) {
            btName = condition.getBtName();
            checkPolicyToUpdateBtObject(btName);
          }
          break;
        // OCCURS matches every time a rule exists for the header, whatever its value.
        case IConstants.OPERATION_OCCURS: // OCCURS
          btName = condition.getBtName();
          checkPolicyToUpdateBtObject(btName);
          break;
        case IConstants.OPERATION_VALUE: // VALUE
          // The BT name is the header value itself.
          btName = headerValue;
          checkPolicyToUpdateBtObject(btName);
          break;
        default:
        }
      }
    } catch (Exception ex) {
      // Any failure during evaluation is logged here and not passed to the caller.
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "createRequestHeaderBaseBt "
          + " ... Exception - ",
          ex);
    }
  }
}
