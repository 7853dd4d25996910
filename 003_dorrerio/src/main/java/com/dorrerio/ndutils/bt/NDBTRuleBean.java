/*
 * Holds one business-transaction naming rule and turns a request's URI, query string, HTTP method
 * and header value into a transaction name. Global rules go through executeGlobalRule. It keeps
 * the whole URI or a first-N or last-N slice of it (getBTNameFromUri), then may append the method,
 * a query parameter value, the header value or chosen URI segments. Custom rules go through
 * executeCustomRule, which returns null unless the rule is enabled and its method, URI and/or
 * parameter conditions hold; it then returns the rule name, optionally extended by method,
 * parameter value or URI segments. Regex patterns and value sets are built on first use and kept
 * on the instance, compareTo orders rules by descending priority, and NDListener trace output is
 * written when NDBTMonitor's trace level exceeds 1 or 2.
 */
package com.dorrerio.ndutils.bt;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class NDBTRuleBean implements Comparable<NDBTRuleBean>
{
  /**
   * Kinds of rule held in ruleType; they decide whether ruleMode is read with the global values
   * (COMPLETE_URI..) or the custom MATCH_* values.
   */
  public static final byte GLOBAL_RULE_TYPE = 1;
  public static final byte CUSTOM_RULE_TYPE = 2;
  public static final byte EXCLUSION_RULE_TYPE = 3;
  
  // Values for ruleMode in global rules
  public static final byte COMPLETE_URI = 1;
  public static final byte SEGMENT_OF_URI = 2;
  public static final byte COMPLETE_URI_WITH_REQ_PARAM = 3;
  public static final byte SEGMENT_OF_URI_WITH_REQ_PARAM = 4;
  
  // Values for dynamicSegmentType
  public static final byte USE_URI_STARTS_WITH = 1;
  public static final byte USE_URI_ENDS_WITH = 2;
  public static final byte USE_URI_IS_IN_LIST = 3;
  public static final byte USE_HTTP_METHOD = 4;
  public static final byte USE_PARAMETERS = 5;
  public static final byte USE_HEADERS = 6;
  
  // Values for ruleMode in custom rules
  public static final byte MATCH_ONLY_METHOD = 1;
  public static final byte MATCH_ONLY_URI = 2;
  public static final byte MATCH_ONLY_PARAMETERS = 3;
  /**
   * In this mode the method and parameter checks run only when the public isMatchMethod and
   * isMatchParam flags are set, and the URI check and split only when isMatchURI is set.
   */
  public static final byte MATCH_ALL_CRITERIA = 8;
  public static final byte MATCH_URI_WITH_SPLIT = 21;
    
  // Values for matchingHttpMethod
  public static final byte HTTP_METHOD_TYPE_GET = 0;
  public static final byte HTTP_METHOD_TYPE_POST = 1;
  public static final byte HTTP_METHOD_TYPE_PUT = 2;
  public static final byte HTTP_METHOD_TYPE_DELETE = 3; 
  
  
  // Values for uriOperationType and parameterOperation
  public static final byte EQUALS = 0;
  public static final byte STARTS_WITH = 1;
  public static final byte ENDS_WITH = 2;
  public static final byte CONTAINS = 3;
  public static final byte MATCHES_REGEX = 4;
  public static final byte IS_NOT_EMPTY = 5;
  public static final byte IS_IN_LIST = 6;
  
  // Kinds of parameter conditions
  public static final byte CHECK_PARAM_EXISTS = 0;
  public static final byte CHECK_PARAM_VALUE = 1;
  
  // Values for splittingMode
  public static final byte SPLIT_UPON_URI = 0;
  public static final byte SPLIT_UPON_PARAM = 1;
  public static final byte SPLIT_UPON_METHOD = 2;
  
  // Values for splitUriMode
  public static final byte INCLUDE_URI_WITH_FIRST_N_SEGMENTS = 0;
  public static final byte INCLUDE_URI_WITH_LAST_N_SEGMENTS = 1;
  public static final byte INCLUDE_URI_WITH_LIST_OF_SEGMENTS = 2;
  
  private byte ruleType = GLOBAL_RULE_TYPE; //1 - Global Naming Rule, 2 - Custom Naming Rule
  private byte ruleMode = SEGMENT_OF_URI; // global rules use COMPLETE_URI..SEGMENT_OF_URI_WITH_REQ_PARAM, custom rules use MATCH_* values
  private String ruleName = "Global";
  
  
  /**
   * Order 2 makes getBTNameFromUri keep the last N segments; any other value keeps the first N.
   */
  private byte includeUriInNameOrder = 1;

  /**
   * N for getBTNameFromUri, and also the segment count used when a custom rule splits upon the
   * URI.
   */
  private byte includeUriInNameSegments = 2;

  /**
   * Selects what a global rule appends after the URI part: the method, a query parameter value,
   * the header value or listed segments.
   */
  private byte dynamicSegmentType =  USE_HTTP_METHOD; // default http method
  
  // Fields below are used in custom rules
  private boolean isEnabled = false;
  /**
   * Sort key for compareTo; set from text, so a value that does not parse becomes Byte.MIN_VALUE.
   */
  private byte priority = 0;
  private byte splittingMode = 0; // 0 - Split as per URI, 1 - Split as per Parameter, 2 - Split as per HTTP method
  private byte matchingHttpMethod = 0; //0 - GET, 1 - POST, 2 - PUT, 3 - DELETE
  private byte uriOperationType = 0; // 0 - Equals, 1 - Starts with, 2 - Ends with, 3- Contains, 4 - Matches regex, 5- Is not empty , 6 - IS IN LIST
  private String matchUriValue; // URI value to match against
  private java.util.regex.Pattern uriRegexPattern; // compiled lazily when uriOperationType is MATCHES_REGEX
  private Set<String> setOfGivenUriList; // built lazily when uriOperationType is IS_IN_LIST
  /**
   * When true, the URI condition is inverted: the rule name is produced only when the URI does not
   * match.
   */
  private boolean activateReversCondition = false;
  
  /**
   * Indexes into uri.split("/"), whose element 0 is the empty string before the leading slash, so
   * index 1 is the first real segment.
   */
  private int[] uriSegmentNoList; // segments appended by global rules using USE_URI_IS_IN_LIST
  /**
   * Conditions that are all required (AND) by evaluateParameterMatch; an empty list matches every
   * request.
   */
  protected List<MatchingURIParameters> parameters = new ArrayList<MatchingURIParameters>(); 
  /**
   * The split code compares this against SPLIT_UPON_URI, SPLIT_UPON_PARAM and SPLIT_UPON_METHOD,
   * whose values 0, 1, 2 equal INCLUDE_URI_WITH_FIRST_N_SEGMENTS, LAST_N and LIST_OF_SEGMENTS.
   */
  private byte splitUriMode = SPLIT_UPON_URI;
  private int[] splitUriSegmentNoList; // segments appended when splitting upon URI with a list of segments
  private String parameterName;
 
  /**
   * Precomputed "name=" and "&name=" probes, filled by setParameterName and read by
   * fetchSplitParameterValue.
   */
  private String parameterAtStart;
  private String parameterAtend;

  
  /**
   * Stays "NA" until setHeaderName receives a value other than "NA", "" or "-".
   */
  private String btHeader="NA";
  private String btheaderValue;
  /**
   * Public switches read only by the MATCH_ALL_CRITERIA and MATCH_URI_WITH_SPLIT paths; they are
   * not set anywhere in this class.
   */
  public boolean isMatchMethod = false;
  public boolean isMatchParam = false;
  public boolean isMatchURI = false;

  public String getBtHeader() {
    return btHeader;
  }
  /**
   * The placeholders "NA", "" and "-" are ignored, so the previous header name is kept; null
   * passes all three checks and is stored.
   */
  public void setHeaderName(String btHeader) {
    if(!"NA".equals(btHeader)&&!"".equals(btHeader)&&!"-".equals(btHeader))
     {
    this.btHeader =  btHeader;
     }
  }
  private String getBTHeaderValue() {
    return btheaderValue;
  }
  public void setBTheaderValue(String btheaderValue) {
    this.btheaderValue =  btheaderValue;
  }
  
  
  
  
  public byte getRuleType()  {
    return ruleType;
  }

  public void setRuleType(byte type)  {
    ruleType = type;
  }
  
  public String getRuleName()  {
    return ruleName;
  }

  public void setRuleName(String name)  {
    ruleName = name;
  }
  
 
  public boolean isEnabled()  {
    return isEnabled;
  }

  public void setEnabled(boolean isEnabled)  {
    this.isEnabled = isEnabled;
  }
   
  public byte getPriority()  {
    return priority;
  }

  /**
   * Text such as "5" gives priority 5; see convertStringToByte for values that overflow or do not
   * parse.
   */
  public void setPriority(String strPriority)  {
    this.priority = convertStringToByte(strPriority);
  }
  private byte convertStringToByte(String strValue) {

    try
    {
      int integerConvertedValue = Integer.parseInt(strValue);
      // The narrowing cast wraps values outside -128..127, e.g. "300" becomes 44 (300 - 256).
      return (byte)integerConvertedValue; 
    }
    catch (Exception ex)
    {
      // Any parse failure, including null input, yields -128, which compareTo places after every
      // valid priority.
      return Byte.MIN_VALUE;
    }
  }
  
  public byte getSplittingMode()  {
    return splittingMode;
  }

  public void setSplittingMode(byte level)  {
    splittingMode = level;
  }
  
  public byte getMatchingHttpMethod()  {
    return matchingHttpMethod;
  }

  public void setMatchingHttpMethod(byte type)  {
    matchingHttpMethod = type;
  }
  
 
  public byte getUriOperationType()  {
    return uriOperationType;
  }

  public void setUriOperationType(byte type)  {
    uriOperationType = type;
  }
  
  public String getMatchUriValue()  {
    return matchUriValue;
  }

  public void setMatchUriValue(String name)  {
    matchUriValue = name;
  }
  
  
  public byte getSplitUriMode()  {
    return splitUriMode;
  }

  public void setSplitUriMode(byte uriMode)  {
    splitUriMode = uriMode;
  }
  
  public int[] getSplitUriSegmentNoList()  {
    return splitUriSegmentNoList;
  }

  public void setSplitUriSegmentNoList(int[] uriMode)  {
    splitUriSegmentNoList = uriMode;
  }
  
  public String getParameterName()  {
    return parameterName;
  }

  public void setParameterName(String name)  {
    parameterName = name;
    // Both probes must be rebuilt whenever the name changes, because fetchSplitParameterValue uses
    // them instead of parameterName.
    parameterAtStart = parameterName + "=";
    parameterAtend = "&" + parameterName + "=";
  }

  public byte getRuleMode()  {
    return ruleMode;
  }

  public void setRuleMode(byte level)  {
    ruleMode = level;
  }


  /**
   * Reversed on purpose so sorting puts higher priorities first: with priorities 5 and 2, this
   * returns -1 for the 5-rule, which therefore sorts ahead.
   */
  public int compareTo(NDBTRuleBean object)
  {
     if (this.priority < object.priority) 
       return 1;
     else if (this.priority > object.priority) 
       return -1;
     else
       return 0;
  }

   public byte getIncludeUriInNameOrder() {
      return includeUriInNameOrder;
    }

    public void setIncludeUriInNameOrder(byte includeUriInNameOrder1) {
      this.includeUriInNameOrder = includeUriInNameOrder1;
    }

    public byte getIncludeUriInNameSegments() {
        return includeUriInNameSegments;
      }


    /**
     * Integer.parseInt throws NumberFormatException on non-numeric text and this setter does not
     * catch it; numbers outside the byte range wrap as in convertStringToByte.
     */
    public void setIncludeUriInNameSegments(String segments) {
        int integerConvertedValue = Integer.parseInt(segments);
        includeUriInNameSegments = (byte)integerConvertedValue;
      }

    public int[] getUriSegmentNoList() {
      return uriSegmentNoList;
    }

    public void setUriSegmentNoList(int[] uriSegmentNoList) {
      this.uriSegmentNoList = uriSegmentNoList;
    }
	
	public byte getDynamicSegmentType() {
	  return dynamicSegmentType;
	}


	public void setDynamicSegmentType(byte dynamicSegmentType) {
	  this.dynamicSegmentType = dynamicSegmentType;
	}
	
	public boolean isActivateReversCondition() {
	  return activateReversCondition;
	}
	
	
	public void setActivateReversCondition(boolean activateReversCondition) {
	  this.activateReversCondition = activateReversCondition;
	}
	

    /**
     * One query-parameter condition of a custom rule: either the parameter only has to be present,
     * or its value has to pass parameterOperation against parameterValue.
     */
    static class MatchingURIParameters
    {
      /**
       * True means only presence is checked and parameterOperation is ignored by
       * evaluateParameterMatch.
       */
      private boolean checkExistance = true;
      private String parameterName;
      private byte parameterOperation;
      private String parameterValue;
      private java.util.regex.Pattern paramRegexPattern;
      private Set<String> setOfParamValues;
      
      public String toString()
      {
        String str = "checkExistance - " + checkExistance + "\nparameterName - " + parameterName + "\nparameterOperation - " +
              parameterOperation + "\nparameterValue - " + parameterValue + "\n";
        return str;
    
      }
      
      public MatchingURIParameters(boolean checkExistance, String parameterName, byte parameterOperation, String parameterValue)
      {
        this.parameterName = parameterName;
        this.checkExistance = checkExistance;
        this.parameterOperation = parameterOperation;
        this.parameterValue = parameterValue;
      }
      
      /**
       * Returns false for any operation code outside EQUALS..IS_IN_LIST, and also when the
       * comparison throws, e.g. for a null paramValue with EQUALS.
       */
      public boolean parameterValueMatched(String paramValue)
      {
        try
        {
          if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "parameterValueMatched method called. values of paramValue : " + paramValue);
          switch (parameterOperation)
          {
            case EQUALS: return paramValue.equals(parameterValue);
            case STARTS_WITH: return paramValue.startsWith(parameterValue);
            case ENDS_WITH: return paramValue.endsWith(parameterValue);
            case CONTAINS: return paramValue.contains(parameterValue);
            case MATCHES_REGEX: 
                    // Compiled once from parameterValue and reused; matches() requires the whole
                    // value to match, not just a part of it.
                    if(null == paramRegexPattern) 
                      paramRegexPattern = java.util.regex.Pattern.compile(parameterValue);
                    return paramRegexPattern.matcher(paramValue).matches();
            // The only operation that accepts a null paramValue without throwing; an absent
            // parameter therefore fails this check.
            case IS_NOT_EMPTY: return (null != paramValue && !"".equals(paramValue));
            case IS_IN_LIST: if(null == setOfParamValues)
                                                   {
                                                     // Built once from the comma-separated parameterValue
                                                     // with no trimming, so "a, b" yields "a" and " b";
                                                     // the set is reused on later calls.
                                                     String uriList[] = parameterValue.split(",");
                                                     setOfParamValues = new HashSet<String> ();
                                                     for(int i = 0; i < uriList.length; i++)
                                                       setOfParamValues.add(uriList[i]);
                                                   }
                                                   return (setOfParamValues.contains(paramValue));
          }
               
        }
        catch (Exception ex)
        {
          if(NDBTMonitor.getBtMonitorTraceLevel() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue,"","","Returning ");
        }
        // Reached after an exception or an unknown operation; a missing or odd value never counts
        // as a match.
        return false;
      }

      public String getParameterName() {
        return parameterName;
      }

      public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
      }

      public byte getParameterOperation() {
        return parameterOperation;
      }


      public void setParameterOperation(byte parameterOperation) {
        this.parameterOperation = parameterOperation;
      }


      public String getParameterValue() {
        return parameterValue;
      }


      public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
      }


      public boolean isCheckExistance() {
        return checkExistance;
      }


      public void setCheckExistance(boolean checkExistance) {
        this.checkExistance = checkExistance;
      }
    }

   /**
    * Entry point for custom rules: returns ruleName (or a name extended by a split) when the
    * request satisfies the ruleMode conditions, otherwise null. Any exception and any ruleMode
    * without a case also yield null.
    */
   public String executeCustomRule(String uri, String parameters, String httpMethod)
   {
     try
     {
       if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "","", "parameterValueMatched method called. values of executeCustomRule : " + this + "\n uri" + uri + " params - " + parameters);
       
       // Disabled rules never produce a name, whatever ruleMode says.
       if(!isEnabled())
                 return null;
       switch (ruleMode)
       {
         case MATCH_ONLY_METHOD: if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
                                   NDListener.logBCITrace(Server.TestRunIDValue, "","", "Values of MATCH_ONLY_METHOD : " + MATCH_ONLY_METHOD);
                                 // getHTTPMethodValue returns -1 for methods other than GET, POST,
                                 // PUT and DELETE, so those never equal the 0..3 method codes.
                                 if(matchingHttpMethod == getHTTPMethodValue(httpMethod))
                                   return ruleName;
                                 return null;
         
         case MATCH_ONLY_URI: 
                               boolean match = checkOnlyURICondition(uri);
                               if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
                                 NDListener.logBCITrace(Server.TestRunIDValue, "","", "Values of MATCH_ONLY_URI : " + match + uri);
                               // Without reversal, "/api" with STARTS_WITH "/api" names the
                               // request; with reversal, that same request gets null and every
                               // non-matching URI gets the name.
                               if(activateReversCondition)
                               {
                                 if(!match)
                                   return ruleName;
                                 else
                                   return null;
                               }
                               else
                               {
                                 if(match)
                                   return ruleName;
                                 else
                                   return null;
                               }
         
         case MATCH_ONLY_PARAMETERS: if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
                                        NDListener.logBCITrace(Server.TestRunIDValue, "","", "Values of MATCH_ONLY_PARAMETERS : " + parameters);
                                     if(evaluateParameterMatch(parameters))
                                       return ruleName;
                                     return null;
         case MATCH_ALL_CRITERIA: if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
                                     NDListener.logBCITrace(Server.TestRunIDValue, "","", "Values of MATCH_ALL_CRITERIA : " + parameters);
                                  // Applies the optional method and parameter gates, then falls
                                  // through to the URI check and split.
                                  return getBtNameByMatchingAllCriteria(uri, parameters, httpMethod);
         case MATCH_URI_WITH_SPLIT: if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
                                       NDListener.logBCITrace(Server.TestRunIDValue, "","", "Values of MATCH_URI_WITH_SPLIT : " + parameters);
                                    // Same URI check and split, without the method and parameter
                                    // gates.
                                    return getBtNameByMatchingUriWithSplitConditions(uri, parameters, httpMethod);
     
        
       }
       
     }
     catch (Exception ex)
     {
       
     }
      
   // Covers a swallowed exception and any ruleMode value without a case.
   return null; 
   }
   
   /**
    * Each gate only runs when its public flag is set; a failed gate returns null before the URI
    * logic is reached.
    */
   private String getBtNameByMatchingAllCriteria(String uri, String parameters, String httpMethod)
   {
     if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "","", "getBtNameByMatchingAllCriteria method called." +
                "Value of parameters : " + parameters + ", uri - " + uri + ", httpMethod - " + httpMethod);
     
     if(isMatchMethod)
     {
       if(matchingHttpMethod != getHTTPMethodValue(httpMethod))
         return null;
     }
     
     if(isMatchParam)
     {
       if(!evaluateParameterMatch(parameters))
         return null;
     }
     
     // Reaching here means the enabled gates passed; this call still returns ruleName unchanged
     // when isMatchURI is false.
     return getBtNameByMatchingUriWithSplitConditions(uri, parameters, httpMethod);
     
   }
   
   /**
    * Returns null when the URI condition fails, otherwise ruleName plus an optional suffix chosen
    * by splittingMode. When isMatchURI is false, ruleName is returned at once and splittingMode is
    * not consulted.
    */
   private String getBtNameByMatchingUriWithSplitConditions(String uri, String parameters, String httpMethod)
   {
     if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "","", "getBtNameByMatchingUriWithSplitConditions method called." +
           "Value of parameters : " + parameters + ", uri - " + uri + ", httpMethod - " + httpMethod);
     
     String btName = "";
     boolean match  = false;
    
       if(!isMatchURI)
       {
         btName = ruleName;
         return btName;
       }
       else
       {
         match = checkOnlyURICondition(uri);
         // Reversal flips the outcome: a matching URI returns null, and a non-matching one keeps
         // ruleName and goes on to splitting.
         if(activateReversCondition)
         {
           if(match)
             return null; 
           else
             btName = ruleName;
         }
         else
         {
           if(match)
             btName = ruleName;
           else
             return null;
         }
       }

      
         //split
         try
         {
           String[] uriSegments;
           String regex = "/";
           // A splittingMode outside 0..2 leaves btName as the bare rule name.
           switch (splittingMode)
           {
             // E.g. rule "Checkout" with method POST gives "Checkout.POST"; the method text is
             // appended as received, not normalized.
             case SPLIT_UPON_METHOD:  btName = btName + "." + httpMethod;
                                      break;
     
     
             // Uses the parameter named by setParameterName; when it is absent from the query
             // string, no suffix is added.
             case SPLIT_UPON_PARAM:   String splitParamValue = fetchSplitParameterValue(parameters);
                                      if(null != splitParamValue)
                                        btName = btName + "." + splitParamValue;
                                      break;
             
             // split("/") keeps a leading empty element, so "/shop/cart/add" gives ["", "shop",
             // "cart", "add"].
             case SPLIT_UPON_URI:     uriSegments = uri.split(regex);
                                      if(splitUriMode == SPLIT_UPON_URI)
                                                    {
                                                      // First N elements including the empty one: with N =
                                                      // 2 the example gives "Checkout//shop".
                                                      for(int i = 0; i < includeUriInNameSegments; i++)
                                                        btName = btName + "/" + uriSegments[i];
                                                    }
                                                    else if(splitUriMode == SPLIT_UPON_PARAM)
                                                    {
                                                      // Last N elements: with N = 2 the example starts at
                                                      // index 2 and gives "Checkout/cart/add"; an N larger
                                                      // than the array makes startIdx negative, which
                                                      // throws on the first access.
                                                      int startIdx = uriSegments.length - includeUriInNameSegments;
                                                      for(int i = startIdx; i < uriSegments.length; i++)
                                                        btName = btName + "/" + uriSegments[i];
                                                    }
                                                    else if(splitUriMode == SPLIT_UPON_METHOD)
                                                    {
                                                      // Appends each listed index in list order; index 1
                                                      // is the first real segment because of the leading
                                                      // empty element.
                                                      for(int i = 0; i < splitUriSegmentNoList.length; i++)
                                                        btName = btName + "/" + uriSegments[splitUriSegmentNoList[i]];
                                                    }
     
           }
         }
         catch(Exception ex) {}
         
         // An out-of-range index or a null array throws inside the loop, and the catch keeps the
         // segments appended before the failure, so a partial name is returned.
         return btName;
   }
   
  /**
   * Checks every condition against the raw query string and stops at the first one that fails.
   */
  private boolean evaluateParameterMatch(String parameters)
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "","", "checkOnlyURICondition method called." +
                               "Value of parameters : " + parameters);
    
    // Reads the instance list, not the method argument that has the same name.
    for(MatchingURIParameters conditionParam : this.parameters)
                  {
                     String paramValue = fetchParameter(parameters, conditionParam.getParameterName());
                     // A presence check passes for any value, even an empty one as in "a=&b=1".
                     if(conditionParam.isCheckExistance())
                     {
                       if(null == paramValue)
                         return false;
                     }
                     else
                     {
                       // A null value (parameter absent) reaches parameterValueMatched and fails
                       // every operation.
                       if(!conditionParam.parameterValueMatched(paramValue))
                         return false;
                     }
                  }
                  // Reached when all conditions hold, or immediately when the list is empty.
                  return true;
  }
  
   /**
    * Tests uri against matchUriValue using uriOperationType; a null uri, a null matchUriValue
    * where one is needed, or an unknown operation code gives false.
    */
   private boolean checkOnlyURICondition(String uri)
   {
     if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "","", "checkOnlyURICondition method called." +
                                "Value of uri : "  +  uri);
     try
     {
       switch (uriOperationType)
       {
         
         // Case-sensitive comparison of the whole URI.
         case EQUALS: return (uri.equals(matchUriValue));
         case STARTS_WITH: return uri.startsWith(matchUriValue);
         case ENDS_WITH: return uri.endsWith(matchUriValue);
         case CONTAINS: return uri.contains(matchUriValue);
         case MATCHES_REGEX: 
                 if(null == uriRegexPattern) 
                   uriRegexPattern = java.util.regex.Pattern.compile(matchUriValue);
                 return uriRegexPattern.matcher(uri).matches();
         // Only the empty string counts as empty here; unlike the parameter version, a null uri
         // throws and ends as false through the catch.
         case IS_NOT_EMPTY: return (!"".equals(uri));
         // The comma-separated matchUriValue is turned into a set once, without trimming, and
         // reused on later calls.
         case IS_IN_LIST: if(null == setOfGivenUriList)
                                                 {
                                                   String uriList[] = matchUriValue.split(",");
                                                   setOfGivenUriList = new HashSet<String> ();
                                                   for(int i = 0; i < uriList.length; i++)
                                                     setOfGivenUriList.add(uriList[i]);
                                                 }
                                                 return (setOfGivenUriList.contains(uri));
       }
          
    }
    catch (Exception ex)
    {
    }
     // Shared fallback for a swallowed exception and for any operation code without a case.
     return false;
   }

   /**
    * Entry point for global rules: builds the name from the URI according to ruleMode and
    * dynamicSegmentType. Exceptions inside the try give back the full uri, and a ruleMode without
    * a case returns null.
    */
   public String executeGlobalRule(String uri, String parameters, String httpMethod,String BTHeader)
   {
     if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "","", "executeGlobalRule method called. values of executeCustomRule : " + this + "\n uri" + uri + " params - " + parameters);
	     String btName = null;
     // uri must not be null: its length is read here, outside the try, so a null uri throws to the
     // caller instead of being returned.
     int uriLength = uri.length();    
     int startIdx = 0;
     
     try 
     {
      switch (ruleMode)
      {
        case COMPLETE_URI:   if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
                               NDListener.logBCITrace(Server.TestRunIDValue, "","", "Values of COMPLETE_URI : " + COMPLETE_URI);
                             // The URI is returned unchanged; the other inputs are ignored.
                             return uri;
        case SEGMENT_OF_URI: if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
                              NDListener.logBCITrace(Server.TestRunIDValue, "","", "Values of SEGMENT_OF_URI : " + SEGMENT_OF_URI);
                             // E.g. "/a/b/c" with first-N order and N = 2 gives "/a/b".
                             btName = getBTNameFromUri(uri);
                             break;
        case COMPLETE_URI_WITH_REQ_PARAM:   if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
                                               NDListener.logBCITrace(Server.TestRunIDValue, "","", "Values of COMPLETE_URI_WITH_REQ_PARAM : " + dynamicSegmentType);
                                             // E.g. "/a/b" with method GET gives "/a/b.GET".
                                             if(dynamicSegmentType == USE_HTTP_METHOD)
                                             {
                                                     uri = uri + "." + httpMethod;
                                                     return uri;
                                             }
                                             else if(dynamicSegmentType == USE_PARAMETERS)
                                             {
                                                     String paramValue = fetchSplitParameterValue(parameters);
                                                     if(null == paramValue)
                                                       return uri;
                                                     uri = uri + "." + paramValue;
                                                     return uri;
                                             }
                                             else if(dynamicSegmentType == USE_HEADERS)
                                             {
                                                     // A null header leaves the URI without suffix; any
                                                     // other dynamicSegmentType also falls through and
                                                     // returns the plain URI.
                                                     if(null !=  BTHeader)
                                             {
                                                
                                                     uri = uri + "." + BTHeader;
                                             }
                                               
                                             }
                                             // Also reached for dynamicSegmentType values with no
                                             // branch above, such as USE_URI_IS_IN_LIST.
                                             return uri;
        case SEGMENT_OF_URI_WITH_REQ_PARAM: if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
                                              NDListener.logBCITrace(Server.TestRunIDValue, "","", "Values of SEGMENT_OF_URI_WITH_REQ_PARAM : " + dynamicSegmentType);
                                            // The suffix logic below extends this trimmed name
                                            // rather than the full URI.
                                            btName = getBTNameFromUri(uri);
                                            if(dynamicSegmentType == USE_HTTP_METHOD)
                                            {
                                              btName = btName + "." + httpMethod;
                                              break;
                                            }
                                            else if(dynamicSegmentType == USE_PARAMETERS)
                                            {
                                              String paramValue = fetchSplitParameterValue(parameters);
                                              // No matching parameter means the trimmed name is
                                              // returned without a suffix.
                                              if(null == paramValue)
                                                return btName;
                                              btName = btName + "." + paramValue;
                                              break;
                                            }
                                            else if(dynamicSegmentType == USE_HEADERS)
                                            {
                                              
                                              
                                              // When BTHeader is null this branch adds nothing,
                                              // and because this is the last case, btName is
                                              // returned as trimmed.
                                              if(null !=  BTHeader)
                                              {
                                                
                                                btName = btName + "." + BTHeader;
                                                break;
                                              }
                                              
                                          
                                            }
                                            
                                            
                                            else if(dynamicSegmentType == USE_URI_IS_IN_LIST)
                                            {
                                              String regex = "/";
                                              // Segments come from the full URI, not from the
                                              // trimmed name, so an index can reach beyond the
                                              // trimmed part.
                                              String[] uriSegments = uri.split(regex); 
                                              for(int i = 0; i < this.uriSegmentNoList.length; i++)
                                              {
                                                try
                                                {
                                                  // E.g. "/a/b/c" splits into 4 elements; list [3]
                                                  // appends "/c", while list [1, 5] appends "/a" then
                                                  // stops at 5 and returns "/a/b/a". A null list
                                                  // throws at the loop condition and the outer catch
                                                  // returns the full uri.
                                                  if(this.uriSegmentNoList[i] > uriSegments.length - 1 || i < 0)
                                                    return btName;
                                                  if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
                                                    NDListener.logBCITrace(Server.TestRunIDValue, "","", "Values of USE_URI_IS_IN_LIST : " + this.uriSegmentNoList[i] + " - " + uriSegments[uriSegmentNoList[i]]);
                                                  btName = btName + "/" + uriSegments[uriSegmentNoList[i]];
                                                }
                                                catch (Exception ex) 
                                                {
                                         
                                                  }
                                              }
                                            }
      
      }
     }
     catch (Exception ex) 
     {
       //in case of any exception, return full uri
      return uri;
     }
    
      // Null only when ruleMode matches none of the four global modes.
      return btName;
   }

   /**
    * Cuts uri to N slash-separated segments, taking them from the end when includeUriInNameOrder
    * is 2 and from the start otherwise; a URI with fewer segments is returned whole.
    */
   private String getBTNameFromUri(String uri)
   {
     int uriLength = uri.length();    
     int Idx = 1;
     // order 2 keeps the last N segments, any other order keeps the first N
     if(includeUriInNameOrder == 2) 
     {
       // Scans backwards counting slashes. For "/a/b/c" with N = 2 the second slash from the end
       // is at index 2, the loop exits with index 1, and substring(2) gives "/b/c".
       int index = uriLength - 1;
       int counter = 0;
       while(counter < includeUriInNameSegments)
       {
         // Running off the start (too few slashes) leaves index at -1, so substring(0) returns the
         // whole URI; an empty uri gives "".
         if(index == -1)
           break;
         if('/' == uri.charAt(index))
             counter++;
         index--;
       }
       // index + 1 points at the last slash counted, so the result keeps its leading slash.
       return uri.substring(index + 1);
     }
     else
     {
       // Each search starts one past the previous slash. For "/a/b/c" with N = 2 the slashes at 2
       // and 4 are found, and substring(0, 4) gives "/a/b"; N = 0 gives "".
       int end = 0;
       for(int counter = 0; counter < includeUriInNameSegments; counter++) 
       {
         //an offset of 1 is kept because string starts with /
         Idx = uri.indexOf('/', end + 1);
         // Fewer than N slashes after the start means the whole URI is kept.
         if(Idx == -1)
         {
           end = Idx = uriLength;
           break;
         }
         else
           end = Idx;
       }
       return uri.substring(0, end);
     }
   }

   /**
    * Returns the raw value of parameterName in a query string such as "a=1&b=2", an empty string
    * for "b=", and null when it is absent or parameters is null. Only the first occurrence is
    * read, and the value is not URL-decoded.
    */
   private String fetchParameter(String parameters, String parameterName)
   {
     if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "","", "fetchParameter method called." +
                                "Value of parameters : " + parameters + ", parameterName -  " + parameterName);
     try
     {
       int paramIndex = 0;
       // Matching "name=" at the start or "&name=" elsewhere keeps "ab=1" from being read as
       // parameter "b".
       if(!parameters.startsWith(parameterName + "="))
       {
         // The +1 moves from the "&" to the first character of the name, so a miss (-1) becomes 0,
         // which is tested next.
         paramIndex = parameters.indexOf("&" + parameterName + "=") + 1;
         if(paramIndex == 0)
           return null;
       }
       // Skips the name and its "=": for "a=1&b=2" and "b", the name is at 4, the value starts at
       // 4 + 1 + 1 = 6, runs to the end, and "2" is returned.
       int paramValueStartIdx = paramIndex +  parameterName.length() + 1;
       // The value ends at the next "&", or at the end of the string when there is none.
       int paramValueEndIdx = parameters.indexOf("&", paramValueStartIdx);
       if(paramValueEndIdx == -1)
         paramValueEndIdx = parameters.length();
       return parameters.substring(paramValueStartIdx, paramValueEndIdx);
       
     }
     catch (Exception ex)
     {
     }
     return null;
   }
   
   private String fetchSplitHeaderValue(String  BTHeader)
   {
     if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "","", "fetchHeader method called." +
                                "Value of BTHeader: " + BTHeader + ", parameterName -  ");
     return null;
   }
   /**
    * Same lookup as fetchParameter, for the configured split parameter, using the probes built by
    * setParameterName; if that setter was never called, startsWith(null) throws and the catch
    * returns null.
    */
   private String fetchSplitParameterValue(String parameters)
   {
     if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "","", "fetchParameter method called." +
                                "Value of parameters : " + parameters + ", parameterName -  " + parameterName);
     try
     {
       int paramIndex = 0;
       // A leading "name=" leaves paramIndex at 0; otherwise "&name=" is searched and the +1 skips
       // the "&".
       if(!parameters.startsWith(parameterAtStart))
       {
         paramIndex = parameters.indexOf(parameterAtend) + 1;
         if(paramIndex == 0)
           return null;
       }
       // parameterName.length() must agree with the probes, which holds as long as both are set
       // only through setParameterName.
       int paramValueStartIdx = paramIndex +  parameterName.length() + 1;
       int paramValueEndIdx = parameters.indexOf("&", paramValueStartIdx);
       if(paramValueEndIdx == -1)
         paramValueEndIdx = parameters.length();
       return parameters.substring(paramValueStartIdx, paramValueEndIdx);
       
     }
     catch (Exception ex)
     {
     }
     return null;
   }
   /**
    * Maps a method name, ignoring case, to the HTTP_METHOD_TYPE_* codes that matchingHttpMethod is
    * compared against.
    */
   public byte getHTTPMethodValue(String method)
   {
     if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
       NDListener.logBCITrace(Server.TestRunIDValue, "","", "getHTTPMethodValue method called." +
                               "Value of method : " +method);
     if("GET".equalsIgnoreCase(method))
       return HTTP_METHOD_TYPE_GET;
     else if("POST".equalsIgnoreCase(method))
       return HTTP_METHOD_TYPE_POST;
     else if("DELETE".equalsIgnoreCase(method))
       return HTTP_METHOD_TYPE_DELETE;
     else if("PUT".equalsIgnoreCase(method))
       return HTTP_METHOD_TYPE_PUT;
     // Unknown methods and null both map to -1, which equals none of the four method codes.
     return -1; 
   }
   
   /**
    * Multi-line dump used in trace output; the int arrays print as Java's default type-and-hash
    * text, not their contents.
    */
   public String toString()
   {
     String str = "ruleType - " + ruleType + "\nruleMode - " + ruleMode + "\nruleName - " + ruleName + "\nincludeUriInNameOrder - " +
         includeUriInNameOrder + "\nincludeUriInNameSegments - " + includeUriInNameSegments +"\ndynamicSegmentType - " + dynamicSegmentType + "\nisEnabled - " + isEnabled +
         "\npriority - " + priority + "\nsplittingMode - " + splittingMode + "\nmatchingHttpMethod - " + matchingHttpMethod +
         "\nuriOperationType - " + uriOperationType + "\nmatchUriValue - " + matchUriValue + "\nuriRegexPattern - " + uriRegexPattern + 
         "\nsetOfGivenUriList - " + setOfGivenUriList + "\nactivateReversCondition - " + activateReversCondition + "\nuriSegmentNoList - " + uriSegmentNoList +
         "\nparameters - " + parameters + "\nsplitUriMode - " + splitUriMode + "\nsplitUriSegmentNoList - " + splitUriSegmentNoList +
         "\nparameterName - " + parameterName + "\n";
     
     return str;
   }
}
