/*
 * Turns one text condition such as "ReqHdr.Host CONTAINS 'abc'" into a model object that holds a
 * header kind and name, an operator ID and a typed value. The parse method splits the expression
 * on single spaces. It hands the first field to setHeader and the operator and value to
 * setOperatorIdValueTypeAndValue, which calls setStringTypeValue or setIntTypeValue. Every helper
 * writes straight into this instance's fields, so the object is its own builder, and the parse
 * returns either this or null when it rejects the condition. Fields are never reset, so parsing
 * twice on one instance can keep values from the earlier call.
 */
package com.dorrerio.ndutils;

public class NDConditionEvalModel
{
	/**
	 * Header kinds stored in headerType: request headers and cookies both map to COND_TYPE_REQ,
	 * and response headers map to COND_TYPE_RESP. 0 means no known prefix was seen.
	 */
	static final byte COND_TYPE_REQ = 1;
	static final byte COND_TYPE_RESP = 2;
	
	/**
	 * Operator names are matched with valueOf, so matching is exact and case-sensitive: "gt" or
	 * "Gt" throws and is treated as an unsupported operator.
	 */
	enum OperatorType {
		GT,
	    LT,
	    GTE,
	    LTE,
	    EQ,
	    CONTAINS,
	    NOTEQ,
	    NOTCONTAINS,
	    PRESENT,
	    NOTPRESENT
	};
	
	/**
	 * Numeric IDs stored in operatorID, each equal to its enum constant's position plus one. No
	 * case assigns 0, so 0 marks an unknown or rejected operator.
	 */
	final int COND_OPERATOR_TYPE_GT = 1;
	final int COND_OPERATOR_TYPE_LT = 2;
	final int COND_OPERATOR_TYPE_GTE = 3;
	final int COND_OPERATOR_TYPE_LTE = 4;
	final int COND_OPERATOR_TYPE_EQ = 5;
	final int COND_OPERATOR_TYPE_CONTAINS = 6;
	final int COND_OPERATOR_TYPE_NOT_EQ = 7;
	final int COND_OPERATOR_TYPE_NOT_CONTAINS = 8;
	final int COND_OPERATOR_TYPE_PRESENT = 9;
	final int COND_OPERATOR_TYPE_NOT_PRESENT = 10;

	/**
	 * Kinds stored in valueType, telling whether valueStr or valueInt holds the comparison value.
	 */
	static final byte COND_HEADER_VAL_TYPE_STR = 1;
	static final byte COND_HEADER_VAL_TYPE_INT = 2;
	byte headerType = 0;
	String hdrName = null;
    int    operatorID = 0;
    byte valueType = 0;
    String  valueStr = null;
    /**
     * -1 is both the starting value and what a non-numeric integer field is parsed to.
     */
    int     valueInt = -1;
	
    public byte getHeaderType() {
		return headerType;
	}
	public void setHeaderType(byte headerType) {
		this.headerType = headerType;
	}
 	public String getHdrName() {
		return hdrName;
	}
	public void setHdrName(String hdrName) {
		this.hdrName = hdrName;
	}
	public int getoperatorID() {
		return operatorID;
	}
	/**
	 * Takes a byte that is widened into the int field, so only IDs up to 127 can be set through
	 * this setter.
	 */
	public void setoperatorID(byte OPID) {
		this.operatorID = OPID;
	}
	public byte getValueType() {
		return valueType;
	}
	public void setValueType(byte valueType) {
		this.valueType = valueType;
	}
	public String getValueStr() {
		return valueStr;
	}
	public void setValueStr(String valueStr) {
		this.valueStr = valueStr;
	}
	public int getValueInt() {
		return valueInt;
	}
	public void setValueInt(int valueInt) {
		this.valueInt = valueInt;
	}
	
	//Header: ReqHdr.HdrName, ReqCookie.CookieName, RepHdr.HdrName
	//Operator : GT, LT, GTE, LTE, EQ, CONTAINS, NOTPRESENT, PRESENT,NOTCONTAINS, NOTEQ
	//Value: String -> 'Val1' Integer : 0
	//Condition ->  ReqHdr.HdrName GT 0, ReqHdr.HdrName CONTAINS 'valName', RepHdr.Auth NOTPRESENT
	NDConditionEvalModel parseCurrentConditionExprAndSetProp(String condExpression)
	{
	  try
	  {
		if(NDHttpConditionStats.ndHttpCptureTraceLevel > 2)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Creating Evaluating Object for Current condition : "+condExpression);

	      // Splits on single spaces, so fields after the third are ignored and repeated spaces
	      // yield empty fields. For example, "RepHdr.Auth NOTPRESENT" gives two fields.
	      String[] allFields = condExpression.split(" ");
	   
	    String operatorField = "NA";
	    String headerNameField = "NA";
	    String valueField = "NA";
	    // Three or more fields means header, operator and value; the condition is accepted only if
	    // a value-taking operator set operatorID.
	    if(allFields.length > 2)
	    {
	      headerNameField = allFields[0].toString().trim();
	      operatorField = allFields[1].toString().trim();
	      valueField = allFields[2].toString().trim();
	      setConditionConstraints(headerNameField, operatorField, valueField, condExpression);
	      // operatorID is still 0 when the operator name is unknown or is PRESENT/NOTPRESENT,
	      // since the three-field switch has no case for those. For example, "ReqHdr.X PRESENT 1"
	      // returns null.
	      if(operatorID == 0)
	      {
	        if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "UNSupported Operator found. " + operatorField + " No Eval object will be stored for condition : " + condExpression);
	        return null;
	      }
	      return this;
	    }
	    else if(allFields.length == 2) 
	    {	// no value field given: only PRESENT / NOTPRESENT operators are handled
	      headerNameField = allFields[0].toString().trim();
	      operatorField = allFields[1].toString().trim();
	      
	      setHeader(headerNameField);  
	      
          try
          {
            // An unknown name throws IllegalArgumentException here, which the catch below turns
            // into a null result.
            OperatorType opType = OperatorType.valueOf(operatorField);
            switch (opType) 
            {
	            case PRESENT:  
	              operatorID = COND_OPERATOR_TYPE_PRESENT;
	              if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Operator type PRESENT found." );
	              break;

	            case NOTPRESENT:    
	              operatorID = COND_OPERATOR_TYPE_NOT_PRESENT;
	              if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Operator type NOTPRESENT found." );
	              break;  
	               
	            // A value-taking operator given without a value is only logged here; operatorID
	            // keeps its prior value and the object is still returned.
	            default:    
	              if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invald operaot found" + operatorField);
	              break;
            }

            if(NDHttpConditionStats.ndHttpCptureTraceLevel > 2)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Setting Evaluated Object for Current condition : "+condExpression + " | OBJ INFO : " + this.toString());

	        return this;
          }
          catch(Exception ex)
          {
            if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "UNSupported Operator found. " + operatorField + " No Eval object will be stored for condition : " + condExpression);
            return null;
          }
	    }
	    
	    // Reached for fewer than two fields, such as an empty string or a lone header name, which
	    // split returns as a single field.
	    if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "INVALID Condition FORMAT : NO Eval object will be stored for condition : "+condExpression );

	    return null;
	  } 
	  catch(Exception ex)
	  { 
	    // Any other exception, such as a null expression failing in split, is printed and becomes
	    // a null result.
	    ex.printStackTrace(); 
	  }
	  return null;
	}

	
	/**
	 * Sets the header first, then the operator and value; the order only shows in the trace
	 * output, since each step writes separate fields.
	 */
	private void setConditionConstraints(String headerNameField, String operatorField, String valueField, String condExpression) 
	{
		setHeader(headerNameField);
		if(NDHttpConditionStats.ndHttpCptureTraceLevel > 3)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "header type set : " + headerType + " HEADER name = " + hdrName + ", Condition Name : "+condExpression);
		
		setOperatorIdValueTypeAndValue(operatorField, valueField);
	 
	    if(NDHttpConditionStats.ndHttpCptureTraceLevel > 2)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Setting Evaluated Object for Current condition : "+condExpression + " | OBJ INFO : " + this.toString());
	    
	}

	
	/**
	 * Maps the prefix to a header kind and keeps the rest as the name. For example,
	 * "ReqCookie.sid" gives index 10, hdrName "sid" and COND_TYPE_REQ. A field with no known
	 * prefix leaves hdrName and headerType untouched.
	 */
	private void setHeader(String headerNameField) 
	{
		// header name identification : 1 - ReqHdr, 2 - ReqCookie, 3 RepHdr
        int type = 0;
        int index = 0;
        if (headerNameField.startsWith("ReqHdr.")) {
          index = "ReqHdr.".length();
          type = 1;
        }
        else if (headerNameField.startsWith("ReqCookie.")) {
          index = "ReqCookie.".length();
          type = 2;
        }
        else if (headerNameField.startsWith("RepHdr.")) {
          index = "RepHdr.".length();
          type = 3;
        }

        if(type == 1 || type == 2) {
            hdrName = headerNameField.substring(index, headerNameField.length());
            headerType = COND_TYPE_REQ; // request header or cookie
        }
        else if(type == 3) {
            hdrName = headerNameField.substring(index, headerNameField.length());
            headerType = COND_TYPE_RESP; // response header
        }
	}
	
	
	/**
	 * Picks operatorID and how the value field is parsed: the four ordering operators always take
	 * an integer, CONTAINS and NOTCONTAINS always take a string, and EQ and NOTEQ take either.
	 */
	private void setOperatorIdValueTypeAndValue(String operatorField, String valueField) {
    try {
      OperatorType opType = OperatorType.valueOf(operatorField);

      switch (opType) {
        case GT:  
          operatorID = COND_OPERATOR_TYPE_GT;
          setIntTypeValue(valueField);
          if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "It's a OPERATOR_TYPE1_Greater_THAN" );
          break;

        case LT:    
          operatorID = COND_OPERATOR_TYPE_LT;
          setIntTypeValue(valueField);
          if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "It's a OPERATOR_TYPE1_LESS_THAN" );
          break;  
            
        case GTE:    
          operatorID = COND_OPERATOR_TYPE_GTE;
          setIntTypeValue(valueField);
          if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "It's a OPERATOR_TYPE1_GREATER_THAN_EQUAL" );
          break;  
            
        case LTE:    
          operatorID = COND_OPERATOR_TYPE_LTE;
          setIntTypeValue(valueField);
          if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "It's a OPERATOR_TYPE1_LESS_THAN_EQUAL" );
          break;  
            
        case EQ:    
          // EQ value may be Integer or String; a String value is enclosed in quotes
          operatorID = COND_OPERATOR_TYPE_EQ ;
          // Quotes decide the type: "'5'" stores the string "5", while 5 stores the integer 5. A
          // value with mismatched quotes goes to the integer parser and becomes -1.
          if((valueField.startsWith("'") && valueField.endsWith("'")) || (valueField.startsWith("\"") && valueField.endsWith("\"")))
            setStringTypeValue(valueField);
          else
            setIntTypeValue(valueField);
          if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "It's a OPERATOR_TYPE1_equal" );
          break;
        case NOTEQ:
           // NOTEQ value may be Integer or String; a String value is enclosed in quotes
          operatorID = COND_OPERATOR_TYPE_NOT_EQ ;
          if( (valueField.startsWith("'") && valueField.endsWith("'")) || (valueField.startsWith("\"") && valueField.endsWith("\"")) )
            setStringTypeValue(valueField);
          else
            setIntTypeValue(valueField);
          if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "It's a OPERATOR_TYPE1_equal" );
          break;

        case CONTAINS: // value Type : only String
          operatorID = COND_OPERATOR_TYPE_CONTAINS;
          setStringTypeValue(valueField);
          if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "It's a CONTAINS" );
          break;

        case NOTCONTAINS:  // value Type : only String
          operatorID = COND_OPERATOR_TYPE_NOT_CONTAINS;
          setStringTypeValue(valueField);
          break;

        default:    
          if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " unknown operator found");
          break;
      }
    } catch (Exception ex4) {
      // An unknown operator is only logged here; the caller rejects the condition while
      // operatorID is still 0.
      if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Invalid Opearetor Found, so ignoring operaotr : " + operatorField);
    }

	}
	
	/**
	 * Drops the first and last characters whether or not they are quotes, so an unquoted value abc
	 * becomes "b".
	 */
	private void setStringTypeValue(String valueField) 
	{
		valueType = COND_HEADER_VAL_TYPE_STR;
	      try { 
	        // A value shorter than two characters, such as a lone quote or an empty field, makes
	        // substring throw and leaves valueStr null.
	        valueStr = valueField.substring(1, valueField.length()-1);
	      } catch (Exception ex1) {
	        valueStr = null;
	      }
	      if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "value set :" + valueStr );
	}
	
	private void setIntTypeValue(String valueField) 
	{
		valueType = COND_HEADER_VAL_TYPE_INT;
	      try {
	        // Text that is not a plain decimal int, including numbers beyond the int range, falls
	        // into the catch and stores -1.
	        valueInt = Integer.parseInt(valueField);
	      } catch (Exception ex1) {
	        valueInt = -1;
	      }
	      if(NDHttpConditionStats.ndHttpCptureTraceLevel>3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "value set :" + valueInt );
	}
	
	/**
	 * Summarizes the header name, the operator ID with a legend of ID numbers, and both value
	 * fields, as written into trace messages during parsing.
	 */
	public String toString()
	{
		return  "Curr Header Name " + hdrName +" curr OperatorID : " + operatorID 
				   + "(GT=1, LT=2, GTE=3, LTE=4, EQ=5, CONTAINS=6, NOTEQ=7, NOTCONTAINS=8, PRESENT=9, NOTPRESENT=10 ..Next In future... )" 
			+ "  Value Type = " + valueType + " valuestr = " + valueStr + " valueInt = " + valueInt;
	}

}
