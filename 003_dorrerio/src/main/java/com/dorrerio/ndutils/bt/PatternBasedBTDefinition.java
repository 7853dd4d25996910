/*
 * Holds the settings of one pattern-based business transaction definition as a plain mutable
 * object: name and id, match type, pattern, mode, exclude flag, parameter, HTTP method, header
 * name and value, parent id, rule ids, async flag and tags. Its only logic is the normalisation in
 * setHttpMethod and the summary built by toString.
 */
package com.dorrerio.ndutils.bt;

import com.dorrerio.commons.tags.NDTag;

import java.util.ArrayList;

public class PatternBasedBTDefinition {
  private String transactionName;
  private short BTId;
  private byte matchType;
  private String pattern;
  private boolean isExclude;
  private byte patternMode;
  private String parameter;
  private String httpMethod;
  
  /**
   * Starts as "NA" rather than null until a header name is set.
   */
  private String BTHeaderName= "NA" ;
  private String BTHeaderValue;
  private short parentBTId;
  private boolean isHeaderChildRule = false;
  /**
   * Public and also reachable through isTranxAsync and setTranxAsync, so callers may read or write
   * it either way.
   */
  public boolean isTranxAsync= false;
  
  
  


/**
 * Both rule ids default to -1 until set.
 */
private int selfRuleId = -1;
  private int parentRuleId = -1;

/**
 * Starts empty; getListOfTags returns this list itself, so changes through it alter the
 * definition, and setListOfTags replaces it by reference.
 */
private ArrayList<NDTag> listOfTags= new ArrayList<NDTag>();


public ArrayList<NDTag> getListOfTags() {
  return listOfTags;
}

public void setListOfTags(ArrayList<NDTag> listOfTags) {
  this.listOfTags = listOfTags;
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


  public boolean isTranxAsync() {
    return isTranxAsync;
  }


  public void setTranxAsync(boolean isTranxAsync) {
    this.isTranxAsync = isTranxAsync;
  }


  public boolean isHeaderChildRule() {
    return isHeaderChildRule;
  }


  public void setHeaderChildRule(boolean isHeaderChildRule) {
    this.isHeaderChildRule = isHeaderChildRule;
  }

  public short getParentBTId() {
    return parentBTId;
  }

  public void setParentBTId(short parentBTId) {
    this.parentBTId = parentBTId;
  }

 
 
  public String getBTHeaderValue() {
    return BTHeaderValue;
  }

  public void setBTHeaderValue(String bTHeaderValue) {
    BTHeaderValue = bTHeaderValue;
  }


  public String getBTHeaderName() {
    return BTHeaderName;
  }


public void setBTHeaderName(String bTHeaderName) {
    BTHeaderName = bTHeaderName;
  }


public String getTransactionName() {
    return transactionName;
  }

  public void setTransactionName(String transactionName) {
    this.transactionName = transactionName;
  }

  public short getBusinessTransactionId() {
    return BTId;
  }

  @Override
  public String toString() {
    // Only name, id, match type and pattern appear; the other fields are left out.
    return "BusinessTrasactionDTO [transactionName=" + transactionName + ", businessTransactionId=" + BTId + ", matchType=" + matchType + ", pattern=" + pattern + "]";
  }

  public void setBusinessTransactionId(short businessTransactionId) {
    this.BTId = businessTransactionId;
  }

  public byte getMatchType() {
    return matchType;
  }

  public void setMatchType(byte matchType) {
    this.matchType = matchType;
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public boolean isExclude() {
    return isExclude;
  }

  public void setExclude(boolean isExclude) {
    this.isExclude = isExclude;
  }

  public String getParameter() {
    return parameter;
  }

  public void setParameter(String parameter) {
    this.parameter = parameter;
  }

  public byte getPatternMode() {
    return patternMode;
  }

  public void setPatternMode(byte patternMode) {
    this.patternMode = patternMode;
  }

  public String getHttpMethod() {
    return httpMethod;
  }

  /**
   * Upper-cases and trims a non-null method, so " get " is stored as "GET", while null is stored
   * as is. Upper-casing uses the default locale.
   */
  public void setHttpMethod(String httpMethod) {
    if(null != httpMethod) {
      httpMethod = httpMethod.toUpperCase().trim();
    }
    this.httpMethod = httpMethod;
  }
}
