/*
 * Turns a settings message from a client into HTTP capture options kept in the fields of one
 * instance, which other code reads through the getters. parseHttpCaptureSettings splits the
 * message on ';' and hands each key=value item to setHttpCapturetArguments. That method matches
 * the key and calls a setter here, or forwards the value to NDSettings.ndSessionSettings.
 * httpCaptureTraceLevel gates most trace logging, so a trace-level item only affects the logging
 * of items after it in the same message. The four request/response capture objects are reset and
 * refilled in place, so their identity never changes.
 */
package com.dorrerio.ndutils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentSkipListSet;

public class NDHttpCaptureSettings {

	public static final byte NOT_CAPTURED_REQ_HDR_TYPE = 1;
	public static final byte NOT_CAPTURED_RESP_HDR_TYPE = 2;
	
  // HTTP settings
    private int httpCaptureTraceLevel = 1;
    /**
     * Only a parsed value above zero replaces this; zero, negative, null or non-numeric input
     * keeps the current length.
     */
    private int httpCaptureUrlLength = 1024;
    /**
     * Same rule as httpCaptureUrlLength: only a positive parsed value from the "uriQueryLength"
     * keyword replaces it.
     */
    private int httpCaptureUriQueryLength = 1024;
    /**
     * enableFPIDInRep sets this true when the entry depth, the exit depth or the commit flag asks
     * for it. enableFPIDInRepOld sets it true unless the first field is "0".
     */
    private boolean enableFPHdrInRep = false;
    /**
     * Only enableFPIDInRepOld assigns this, to true, and only in its branch for a non-"0" first
     * field.
     */
    private boolean newHeaderFormat = false;
    private int newFormatMaxFPBucket = 4;
    private int methodEntryDepth2SetCookie = 0;
    private int methodExitDepth2SetCookie = 0;
    private boolean setCookieOnResponseCommit = false;
    private boolean setHeaderInResponse = false;
    /**
     * Starts as "CavNV". xHeaderName below is built from it once at construction, so later changes
     * must go through setFPHeaderName to keep the two in step.
     */
    private String fPIHeaderName = "CavNV";
    /**
     * Derived value, "X-CavNV" by default. setFPHeaderName is the only method here that rebuilds
     * it.
     */
    private String xHeaderName = "X-"+fPIHeaderName;
   
    /**
     * Default names of the session-id and page-id cookies. Only their plain setters change them.
     */
    private String NVSid = "CavSID";
    private String NVPid = "CavPI";
    /**
     * Default NV cookie name, replaced by a non-empty, non-"NA" value of the "NVCookie" keyword
     * through setNVCookieNames.
     */
    private String NVCookie = "CavNVC";
    
    /**
     * Null means no domain is set on the cookie. setCookieDomainName maps "", "-" and "NA" to
     * null.
     */
    private String cookieDomainName = null;
    
    /**
     * Stays null until setNVURLsForCookie first runs, so the getters and clearNVURLLists must
     * allow for null.
     */
    private ArrayList<String> includedNVCookieURL = null;  //URLs to be used in NV cookie
    /**
     * Filled from lines whose flag field is exactly "0"; created lazily together with
     * includedNVCookieURL.
     */
    private ArrayList<String> excludedNVCookieURL = null;  //URLs not to be used in NV cookie
    
    /**
     * These four objects are created once and then reset and refilled in place by
     * setHttpReqRespCaptureSettings. A reference taken from a getter therefore sees later
     * reparses.
     */
    private NDHttpReqRespCaptureSettings reqL1FPSettings = new NDHttpReqRespCaptureSettings();
    private NDHttpReqRespCaptureSettings reqFullFPSettings = new NDHttpReqRespCaptureSettings();
    private NDHttpReqRespCaptureSettings respL1FPSettings = new NDHttpReqRespCaptureSettings();
    private NDHttpReqRespCaptureSettings respFullFPSettings = new NDHttpReqRespCaptureSettings();

    //Set to store the list of header names
    ConcurrentSkipListSet<String> hdrSet = new ConcurrentSkipListSet<String>();

    /* 
     * This function parses the HTTP capture settings sent by the client(tool/monitor)
     * It will break the whole string into substrings using the delimeter ';', and send for further processing.
     * 
     * Input: clientMsg - whole string received from the client.
     * 
     * return: NONE
     * */
    public void parseHttpCaptureSettings(String clientMsg)
    {
      // String.split drops trailing empty strings, so "a=1;b=2;" yields two items. A null message
      // throws NullPointerException, which this method does not catch.
      String []wholeArgs = clientMsg.split(";");
    for(int i=0; i<wholeArgs.length; i++)
    {
      // The whole message is passed along so the logNonNSUrlAndQueryRecord case can check the
      // other items. Items run in order, so a key repeated later in the message overrides the
      // earlier value.
      setHttpCapturetArguments(wholeArgs[i], clientMsg);
    }
  }

    /* 
     * This function separates out the keyword parameter and its corresponding parameter value and match it with the valid keyword sent by the client.
     * if matches then it will call the setting function according to the keyword.
     * 
     * Input: keyValue - string from which the keyword and there corresponding parameter is taken.
     *        clientMsg - whole string received from the client.
     * 
     * return: NONE
     * */
  private void setHttpCapturetArguments(String keyValue, String clientMsg)
  {
    // Splits on every '=', so only the first two parts are used; "a=b=c" keeps just "b". An item
    // with no '=' or with an empty value is skipped, and the remaining items are still applied.
    String []keywordAndValue = keyValue.split("=");
    if(keywordAndValue.length < 2)
      return;
    
    // Keys are matched exactly and case-sensitively. An unknown key falls through every branch and
    // is ignored without logging.
    if(keywordAndValue[0].equals("captureHttpTraceLevel"))
    {
      // Runs in message order, so a trace level given first also raises logging for the items that
      // follow it.
      setHttpCaptureTraceLevel(keywordAndValue[1]);
    }
    
    else if(keywordAndValue[0].equals("captureHttpSessionTraceLevel"))
    {
      // The session-related keys below are not stored here; their raw value strings go to the
      // shared session settings object.
      NDSettings.ndSessionSettings.setHttpSessionCaptureTraceLevel(keywordAndValue[1]);
    }

	else if(keywordAndValue[0].equals("maxFieldValueLength"))
    {
      NDSettings.ndSessionSettings.setMaxFieldValueLength(keywordAndValue[1]);
    }
	else if(keywordAndValue[0].equals("maxRecordValueLength"))
    {
      NDSettings.ndSessionSettings.setMaxRecordValueLength(keywordAndValue[1]);
    }  

    else if(keywordAndValue[0].equals("urlLength"))
    {
      // An invalid value keeps the previous length. The boolean results of these setters are not
      // used by the dispatcher.
      setHttpCaptureUrlLen(keywordAndValue[1]);
    }
    else if(keywordAndValue[0].equals("uriQueryLength"))
    {
      setHttpCaptureUriQueryLen(keywordAndValue[1]);
    }
    else if(keywordAndValue[0].equals("enableNDSession"))
    {
      // The "enableNDSession" keyword is always read with the newer field layout of
      // enableFPIDInRep, never with enableFPIDInRepOld.
      enableFPIDInRep(keywordAndValue[1]);
    }
    else if(keywordAndValue[0].equals("NVCookie"))
    {
      // Only the NV cookie name is taken from this keyword; the SID and PI cookie names are
      // unaffected.
      setNVCookieNames(keywordAndValue[1]);
    }
    else if(keywordAndValue[0].equals("captureHTTPReqL1Fp"))
    {
      //set HTTPReqCapture settings.
      reqL1FPSettings = setHttpReqRespCaptureSettings(keywordAndValue[1], reqL1FPSettings, "HTTPCaptureReqL1FP", true);
    }
    else if(keywordAndValue[0].equals("captureHTTPReqFullFp"))
    {
      //set HTTPReqCapture settings.
      reqFullFPSettings = setHttpReqRespCaptureSettings(keywordAndValue[1], reqFullFPSettings, "HTTPCaptureReqFullFP", true);
    }
    else if(keywordAndValue[0].equals("captureHTTPRespL1Fp"))
    {
      //set HTTPRespCapture settings.
      respL1FPSettings = setHttpReqRespCaptureSettings(keywordAndValue[1], respL1FPSettings, "HTTPCaptureRespL1FP", false);
    }
    else if(keywordAndValue[0].equals("captureHTTPRespFullFp"))
    {
      //set HTTPRespCapture settings.
      respFullFPSettings = setHttpReqRespCaptureSettings(keywordAndValue[1], respFullFPSettings, "HTTPCaptureRespFullFP", false);
    }
    else if(keywordAndValue[0].equals("hdrListForValueAsId"))
    {
      //set header names whose values are used as id.
      setHTTPCapturehdrListForValueAsId(keywordAndValue[1]);
    }
    else if(keywordAndValue[0].equals("logNonNSUrlAndQueryRecord"))
    {
      //This implies we are in backward compatablity mode;
      //when no captureHTTPRe* keyword is present in the message,
      //all capture settings are set as per logNonNSUrlAndQueryRecord's value
      if(clientMsg.indexOf("captureHTTPRe")==-1)
        handleCompatibilityCaseForHttpKeyword(keywordAndValue[1]);
    }
  }

  /**
   * Returns "X-" followed by the current fingerprint header name, as built by setFPHeaderName or
   * at construction.
   */
  public String getXHeaderName() {
    return xHeaderName;
  }
  
  public boolean isSetHeaderInResponse() {
    return setHeaderInResponse;
  }

  /**
   * Both names are updated together, for example "MyHdr" gives fPIHeaderName "MyHdr" and
   * xHeaderName "X-MyHdr". The value is stored untrimmed unless the caller trims it.
   */
  public void setFPHeaderName(String hdrName)
  {
    fPIHeaderName = hdrName;
    xHeaderName = "X-" + hdrName;
  }
  
  public String getCookieDomainName() {
    return cookieDomainName;
  }
  
  public boolean isSetCookieOnResponseCommit() {
    return setCookieOnResponseCommit;
  }
  
  public int getMethodEntryDepth2SetCookie() {
    return methodEntryDepth2SetCookie;
  }
  
  public int getMethodExitDepth2SetCookie() {
    return methodExitDepth2SetCookie;
  }
  public void setCookieDomainName(String cookieDomainName) {
    try {
      // A null argument also ends up as null here, since none of the three literal comparisons
      // matches null and the else branch assigns null. Any other string is stored exactly as
      // given, with no trimming or validation.
      if (!"".equals(cookieDomainName) && !"-".equals(cookieDomainName)&& !"NA".equals(cookieDomainName)) {  // '-' or 'NA' means default( do not set domain name)
        this.cookieDomainName = cookieDomainName;
      } else {
        this.cookieDomainName = null;
      }
    } catch(Exception ex) {
      if (NDSys.getBCITrace() > 0)
       NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCaptureSetting", "setCookieDomainName", "invalidCookieDomain - " + cookieDomainName, ex);
      this.cookieDomainName = null;
    }
  }

  /**
   * The getters and setters below simply read and replace the three cookie names. Empty or null
   * values are not rejected at this level.
   */
  public String getNVSidCookie() {
    return NVSid;
  }

  public void setNVSidCookie(String nVSid) {
    NVSid = nVSid;
  }

  public String getNVPidCookie() {
    return NVPid;
  }

  public void setNVPidCookie(String nVPid) {
    NVPid = nVPid;
  }

  public String getNVCookie() {
    return NVCookie;
  }

  public void setNVCookie(String nVCookie) {
    NVCookie = nVCookie;
  }

  /**
   * Despite its name, this replaces only NVCookie. Null, "" or "NA" leave the current name
   * unchanged, and its trace line needs a trace level above 1.
   */
  public void setNVCookieNames(String strKeywordValue) {
    try {
      if (httpCaptureTraceLevel > 1)  {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setNVSIDCookieNames called.");
      }
      if (null == strKeywordValue || strKeywordValue.equals("") || strKeywordValue.equals("NA")) {
        return;
      }
     
        setNVCookie(strKeywordValue);
      
    } catch(Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCaptureSettings", "setNVSIDCookieNames", "Exception - ", ex);
    }
  }

    /**
     * Replaces the whole header-name set with the comma-separated names. The set is sorted and
     * keeps one copy of a duplicate, and names are not trimmed, so "a, b" stores "a" and " b". An
     * empty name between commas, as in "a,,b", is added as "", while trailing commas add nothing.
     */
    private boolean setHTTPCapturehdrListForValueAsId(String strKeywordValue)
    {
      try
      {  
        if(strKeywordValue != null)
        {
          String [] arryHdrName = strKeywordValue.split(",");
          // The set is cleared before filling, so the new list replaces rather than merges with
          // the old one.
          hdrSet.clear();
          
          for(int i=0; i < arryHdrName.length; i++) 
          {
            hdrSet.add(arryHdrName[i]);
          }
          return true;
        }
        else
        {
          if(httpCaptureTraceLevel > 1)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Not setting headerNames as value is null.");
          }
          return false;
        }
       }
       catch(Exception ex)
       {
         NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCaptureSettings","setHTTPCapturehdrListForValueAsId", "Error in setting headerNames due to exception "+ ex + ".");
         return false;
       }
    }


    /*
     * This function sets the HTTP capture trace level as appeared in the keyword "captureHttpTraceLevel".
     */
    
    private boolean setHttpCaptureTraceLevel(String strKeywordValue)
    {
      // Accepts zero and above; zero turns off every trace line here gated on a level above 1 or
      // 3. A negative value keeps the old level and returns false. A non-numeric value makes
      // parseInt throw, and the catch logs an error and keeps the previous level.
      try
      {  
        if(strKeywordValue != null)
        {
          int temp = Integer.parseInt(strKeywordValue);
          if(temp >= 0)
          {
            httpCaptureTraceLevel = temp;
            
            // This check already uses the new level, so raising it to 2 logs its own change, while
            // lowering it to 1 is silent.
            if(httpCaptureTraceLevel > 1)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Setting httpCaptureTraceLevel  Value = "+strKeywordValue);
            }
            
            return true;
          }
          else
          {
            if(httpCaptureTraceLevel > 1)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Not setting httpCaptureTraceLevel as value is invalid. Received Value = "+strKeywordValue +". Default value will be used. Default value = "+httpCaptureTraceLevel);
            }
            return false;
          }
        }
        else
        {
          if(httpCaptureTraceLevel > 1)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Not setting httpCaptureTraceLevel as value is invalid. Received Value = "+strKeywordValue +". Default value will be used. Default value = "+httpCaptureTraceLevel);
          }
          return false;
        }
       }
       catch(Exception ex)
       {
         NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCaptureSettings", "setHttpCaptureTraceLevel", "Error in setting httpCaptureTraceLevel due to exception "+ ex + ". Received Value = " + strKeywordValue +". Previous value will be used. Prev value = " + httpCaptureTraceLevel);
         return false;
       }
    }
    
    public int getHttpCaptureTraceLevel()
    {
      return httpCaptureTraceLevel;
    }
    
    /*
     * This function sets the HTTP capture URL length setting as appeared in the keyword "urlLength".
     */
    
    private boolean setHttpCaptureUrlLen(String strKeywordValue)
    {
      // Unlike the trace level, zero is rejected here (temp > 0), so "0" keeps the current URL
      // length and returns false.
      try
      {  
        if(strKeywordValue != null)
        {
          int temp = Integer.parseInt(strKeywordValue);
          if(temp > 0)
          {
            httpCaptureUrlLength = temp;
            
            if(httpCaptureTraceLevel > 1)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Setting httpCaptureUrlLength  Value = "+httpCaptureUrlLength);
            }
            
            return true;
          }
          else
          {
            if(httpCaptureTraceLevel > 1)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Not setting httpCaptureUrlLength as value is invalid. Received Value = "+strKeywordValue +". Default value will be used. Default value = "+httpCaptureUrlLength);
            }
            return false;
          }
        }
        else
        {
          if(httpCaptureTraceLevel > 1)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Not setting httpCaptureUrlLength as value is invalid. Received Value = "+strKeywordValue +". Default value will be used. Default value = "+httpCaptureUrlLength);
          }
          return false;
        }
       }
       catch(Exception ex)
       {
         NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCaptureSettings", "setHttpCaptureUrlLen", "Error in setting httpCaptureUrlLength due to exception "+ ex + ". Received Value = " + strKeywordValue +". Previous value will be used. Prev value = " + httpCaptureUrlLength);
         return false;
       }
    }
    public int getHttpCaptureUrlLength()
    {
      return httpCaptureUrlLength;
    }

    
    /*
     * This function sets the HTTP capture URL query length setting as appeared in the keyword "uriQueryLength".
     */
    private boolean setHttpCaptureUriQueryLen(String strKeywordValue)
    {
      // Mirrors setHttpCaptureUrlLen for the query length: positive values only, and a parse
      // failure is logged and keeps the previous value.
      try
      {  
        if(strKeywordValue != null)
        {
          int temp = Integer.parseInt(strKeywordValue);
          if(temp > 0)
          {
            httpCaptureUriQueryLength = temp;
            
            if(httpCaptureTraceLevel > 1)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Setting httpCaptureUriQueryLength  Value = "+httpCaptureUriQueryLength);
            }
            
            return true;
          }
          else
          {
            if(httpCaptureTraceLevel > 1)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Not setting httpCaptureUriQueryLength as value is invalid. Received Value = "+strKeywordValue +". Default value will be used. Default value = "+httpCaptureUriQueryLength);
            }
            return false;
          }
        }
        else
        {
          if(httpCaptureTraceLevel > 1)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Not setting httpCaptureUriQueryLength as value is invalid. Received Value = "+strKeywordValue +". Default value will be used. Default value = "+httpCaptureUriQueryLength);
          }
          return false;
        }
       }
       catch(Exception ex)
       {
         NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCaptureSettings", "setHttpCaptureUriQueryLen", "Error in setting httpCaptureUriQueryLength due to exception "+ ex + ". Received Value = " + strKeywordValue +". Previous value will be used. Prev value = " + httpCaptureUriQueryLength);
         return false;
       }
    }
    
    
    /* 
     * This function sets :
     * The HTTP capture settings for Reqest and response obj present in the CapFP keywords.
     * 
     * Input: strKeywordValue - string from which the keyword and there corresponding parameter is taken.
     * 
     * return: the settings object, reset to defaults and then filled from the valid fields.
     * */
    
    private NDHttpReqRespCaptureSettings setHttpReqRespCaptureSettings(String strKeywordValue, NDHttpReqRespCaptureSettings httpReqRespCaptureSettings, String httpLeveltype, boolean isRequest)
    {
      // Fields are, in order, captureLevel, hdrMode, hdrValueLengthMode and hdrValueMaxLength,
      // separated by the literal text "%20". Parsing stops at the first field the settings object
      // rejects, and the fields set before it are kept. For "2%201", if both are accepted, the
      // result is level 2 and hdrMode 1, with the last two fields left at their defaults of 0 and
      // 8.
      String[] keywords;
      int numberOfFields;
      boolean isValid;
      
      // Resetting comes first, so an empty value, an invalid field or an exception all leave every
      // field that was not set at its default rather than its previous value.
      NDHttpReqRespCaptureSettings locNDHttpReqRespCaptureSettings = setDefaultValuesForHttpReqResp(httpReqRespCaptureSettings);

      try
      {
        if(strKeywordValue == null || "".equals(strKeywordValue))
        {
          if (httpCaptureTraceLevel > 1)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings"+
              ": Retrurning without setting HttpCaptureSettings for " +httpLeveltype+", as arguments are not provided.");
          }
          return locNDHttpReqRespCaptureSettings;
        }
        // "%20" has no regex metacharacters, so it splits on that literal text. A value made only
        // of separators splits to an empty array, so reading keywords[0] throws and the catch
        // returns the defaults.
        keywords = strKeywordValue.split("%20");

        // Fields beyond the fourth are ignored, and each optional field is read only when the
        // split produced it.
        numberOfFields = keywords.length;
            
        //Code for setting captureLevel
        isValid = locNDHttpReqRespCaptureSettings.setCaptureLevel(keywords[0], httpLeveltype, httpCaptureTraceLevel, isRequest);
        // These rejection traces are logged whatever the trace level, unlike the other trace lines
        // in this class.
        if(!isValid)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Returning without setting httpCapturelevel for " +httpLeveltype+", as value is invalid."+
          " Default value will be used. Value = "+locNDHttpReqRespCaptureSettings.getCaptureLevel()+".");
          return locNDHttpReqRespCaptureSettings;
        }

        //Code for setting hdrMode
        if(numberOfFields > 1)
        {
          isValid = locNDHttpReqRespCaptureSettings.setHdrMode(keywords[1], httpLeveltype, httpCaptureTraceLevel);
          if(!isValid)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Returning without setting httpHdrMode for " +httpLeveltype+", as value is invalid."+
            " Default value will be used. Value = "+locNDHttpReqRespCaptureSettings.getHdrMode()+".");
            return locNDHttpReqRespCaptureSettings;
          }
        }
      
        //Code for setting hdrValueLengthMode
        if(numberOfFields > 2)
        {
          isValid = locNDHttpReqRespCaptureSettings.setHdrValueLengthMode(keywords[2], httpLeveltype, httpCaptureTraceLevel);
          if(!isValid)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Returning without setting httpHdrValueLengthMode for " +httpLeveltype+", as value is invalid."+
            " Default value will be used. Value = "+locNDHttpReqRespCaptureSettings.getHdrValueLengthMode()+".");
            return locNDHttpReqRespCaptureSettings;
          }
        }
    
        //Code for setting hdrValueMaxLength
        if(numberOfFields > 3)
        {
          isValid = locNDHttpReqRespCaptureSettings.setHdrValueMaxLength(keywords[3], httpLeveltype, httpCaptureTraceLevel);
          if(!isValid)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Returning without setting httpCaptureHdrValueMaxLength for " +httpLeveltype+", as value is invalid."+
            " Default value will be used. Value = "+locNDHttpReqRespCaptureSettings.getHdrValueMaxLength()+".");
            return locNDHttpReqRespCaptureSettings;
          }
        }
        
        // Returns the same instance that was passed in, which the caller assigns back to its own
        // field.
        return locNDHttpReqRespCaptureSettings;
       }
       catch(Exception ex)
       {
         NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCaptureSettings", "setHttpReqRespCaptureSettings", "Error in setting hTTPcaptureReqKeyword for "+ httpLeveltype + ", due to exception = " + ex + 
         ". Received value=" + strKeywordValue +".");
         return locNDHttpReqRespCaptureSettings;
       }
    }

    public String getFPHeaderName()
    {
      return fPIHeaderName;
    }
    /**
     * True after enableNDSession asked for the fingerprint to be added to the response; see
     * enableFPIDInRep for the rule.
     */
    public boolean isEnabledFPHeaderInRep()
    {
      return enableFPHdrInRep;
    }
    public boolean isNewHeaderFormat()
    {
      return newHeaderFormat;
    }
    public int getNewFormatMaxFPBucket()
    {
      return newFormatMaxFPBucket;
    }

    // This method will take value of keyword as input and set the global variables.
    public void enableFPIDInRep(String strKeywordValue) {
      // Fields are entryDepth%20exitDepth%20commitFlag, then optional headerFlag, header name,
      // cookie domain, idle timeout and maximum FP count. "-", "" or null leave every setting
      // unchanged.
      try {
        if (httpCaptureTraceLevel > 3)  {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "enableFPIDInRep called.");
        }
        // Its trace line above needs a level above 3, a higher threshold than the other setters
        // here use.
        if (null == strKeywordValue || strKeywordValue.equals("") || strKeywordValue.equals("-")) {
          return;
        }
        String [] strTemp;
        strTemp = strKeywordValue.split("%20");
        // The new format needs at least three fields. The fourth field, setting the response
        // header flag, is read only when present.
        if (strTemp.length > 2) { // new format to enable ndsession
          // Fields are assigned one by one, so for "3%20x%201" the entry depth becomes 3 before
          // parseInt fails on "x". The catch then logs, and enableFPHdrInRep keeps its old value.
          methodEntryDepth2SetCookie = Integer.parseInt(strTemp[0]); // add in response on method ENTRY
          methodExitDepth2SetCookie = Integer.parseInt(strTemp[1]); // add in response on method EXIT
          // Only exactly 1 turns a flag on; 0, 2 or any other number turns it off.
          setCookieOnResponseCommit = (Integer.parseInt(strTemp[2]) == 1) ? true : false; // add in response on response commit
          if (strTemp.length > 3)
            setHeaderInResponse = (Integer.parseInt(strTemp[3]) == 1) ? true : false; // set response header as well
          if (strTemp.length > 4)
            setFPHeaderName(strTemp[4].trim()); 
          if (strTemp.length > 5)  // domain name
            setCookieDomainName(strTemp[5]);
          if (strTemp.length > 6) { // Set idle timeout
            NDSys.setNdSessionIdleTimeOutSecs(strTemp[6]);
          }
          
          if (strTemp.length > 7) { // Set maximum buckets
            NDSys.setMaxFPCountInSession(strTemp[7]);
          }
          
          // Example: "0%200%201" turns the feature on through the commit flag, while "0%200%200"
          // turns it off. The header flag alone never enables it.
          if ((methodEntryDepth2SetCookie > 0) || (methodExitDepth2SetCookie > 0) || setCookieOnResponseCommit) {
            enableFPHdrInRep = true;
          } else {
            enableFPHdrInRep = false;
          }
        } else {
          // With fewer than three fields nothing changes and an error is logged, for example for
          // "1%202".
          NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCaptureSettings", "enableFPIDInRep", "invalid keyword value for enableNDSession - " + strKeywordValue);
        }
      } catch(Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCaptureSettings", "enableFPIDInRep", "Error in setting keyword for fpid in response header cookie.");
      }
    }
/*
 * Older parsing of the enableNDSession value, where the first field is an on/off flag.
 * Function will set enableFPHdrInRep, fPIHeaderName value.
 */
  
    public void enableFPIDInRepOld(String strKeywordValue) {
      // Fields are flag%20headerName%20domain%20idleTimeout%20entryDepth. Both branches read
      // fields two to five at the same positions.
      String [] strTemp;

      try {
        if (httpCaptureTraceLevel > 3)  {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "enableFPIDInRep called.");
        }

        if (null == strKeywordValue || strKeywordValue.equals("") || strKeywordValue.equals("-")) {
          return;
        }
        strTemp = strKeywordValue.split("%20");
     
        // The comparison is on text, so only "0" turns it off; "1", "2" or "yes" all turn it on.
        if (strTemp[0].equals("0")) {
          if (httpCaptureTraceLevel > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setting enableFPHdrInRep false.");
          }
          enableFPHdrInRep = false;
          if (strTemp.length > 1) {
            // Unlike the newer parser, the header name is not trimmed here.
            setFPHeaderName(strTemp[1]);
          }
          if (strTemp.length > 2) {
            setCookieDomainName(strTemp[2]);
          }
          if (strTemp.length > 3) { // Set idle timeout
            NDSys.setNdSessionIdleTimeOutSecs(strTemp[3]);
          }

          if (strTemp.length > 4) { // Set methodEntryDepth2SetCookie
            // A non-numeric depth throws into the catch after the earlier fields have already been
            // applied. The exit depth and commit flag are never touched by this method.
            methodEntryDepth2SetCookie = Integer.parseInt(strTemp[4]); 
          }
          
        }
        else {
          // Turning it on also sets newHeaderFormat, and the "0" branch does not clear that flag
          // again.
          enableFPHdrInRep = true;
          newHeaderFormat = true;
          if(strTemp.length > 1) {
            setFPHeaderName(strTemp[1]);
          }
          if (strTemp.length > 2) { // Set cookie domain name
              setCookieDomainName(strTemp[2]);
          }
          if (strTemp.length > 3) { // Set idle timeout
            NDSys.setNdSessionIdleTimeOutSecs(strTemp[3]);
          }
          if (strTemp.length > 4) { // Set methodEntryDepth2SetCookie
            methodEntryDepth2SetCookie = Integer.parseInt(strTemp[4]); 
          }
          
          if (httpCaptureTraceLevel > 3)  {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setting enableFPHdrInRep true. fPIHeaderName: " + fPIHeaderName);
          }
        }
      } catch(Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCaptureSettings", "enableFPIDInRep", "Error in setting keyword for fpid in response header cookie.");
      }
    }

  /* This method sets the included and excluded URL lists used for the NVCookie sent in response.
   * Each line is "url|flag"; flag 0 puts the URL in the excluded list, any other value in the included list.
   */
  public boolean setNVURLsForCookie(String [] strKeywordValue) {
      // Each element is one line, such as "url|1". Both lists are emptied before the input is
      // checked, so null or an empty array leaves them empty and returns false. These trace lines
      // are gated on NDSys.getBCITrace rather than httpCaptureTraceLevel.
      try {
        if (NDSys.getBCITrace() > 3)  {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setNVURLsForCookie called.");
        }
        if (includedNVCookieURL == null) {
          includedNVCookieURL = new ArrayList<String>();
        }
        if (excludedNVCookieURL == null) {
          excludedNVCookieURL = new ArrayList<String>();
        }
        includedNVCookieURL.clear();
        excludedNVCookieURL.clear();
        if (strKeywordValue == null || strKeywordValue.length == 0) {
          if (NDSys.getBCITrace() > 3)  {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File is empty hence returning without proceeding further.");
          }
          return (false);
        }
        String[] allFields;
        for (String currLine: strKeywordValue) {
          // Comment lines and blank lines are skipped. A null element makes startsWith throw, and
          // the catch then returns false with only the lines before it added.
          if (currLine.startsWith("#") || "".equals(currLine))
            continue;

          // The pipe is escaped because split takes a regex, where a bare '|' is alternation.
          // "url|" also yields one field, since trailing empty strings are dropped.
          allFields = currLine.split("\\|");
          // A line with no flag is skipped, so the URL lands in neither list.
          if (allFields.length <= 1) {
            if (NDSys.getBCITrace() > 3) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Continuing as all fields not present. currLine: " + currLine);
            }
            continue;
          }

          // The flag is compared as text: "a|0" is excluded, while "a|00" or "a|no" is included.
          // Fields after the second are ignored.
          if (allFields[1].equals("0")) {
            if (NDSys.getBCITrace() > 3) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding in excluding list: " + allFields[0]);
            }
            excludedNVCookieURL.add(allFields[0]);
          } else {
            if (NDSys.getBCITrace() > 3)  {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding in including list: " + allFields[0]);
            }
            includedNVCookieURL.add(allFields[0]);
          }
          
          if (NDSys.getBCITrace() > 3)  {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "includedNVCookieURL : " + includedNVCookieURL + " excludedNVCookieURL: " +  excludedNVCookieURL);
          }
        }
        
        return true;
      }
      catch(Exception ex) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCaptureSettings", "setNVURLsForCookie", "Error in setting NVURLsForCookie due to exception "+ ex + ". Received Value = " + strKeywordValue +". Previous value will be used.");
        return false;
      }
    }
    
    //This will clear list of URLs used for nv session in response
    void clearNVURLLists() {
      // The lists are created only by setNVURLsForCookie, so they may still be null here.
      if (null != includedNVCookieURL)
        includedNVCookieURL.clear();
      if (null != excludedNVCookieURL)
        excludedNVCookieURL.clear();
    }
   
    /**
     * Defaults are capture level 0, header mode 0, length mode 0 and maximum header value length
     * 8. The object is changed in place and returned, so callers keep the same instance.
     */
    private NDHttpReqRespCaptureSettings setDefaultValuesForHttpReqResp(NDHttpReqRespCaptureSettings httpReqRespCaptureSettings)
    {
      httpReqRespCaptureSettings.captureLevel = 0;
      httpReqRespCaptureSettings.hdrMode = 0;
      httpReqRespCaptureSettings.hdrValueLengthMode = 0;
      httpReqRespCaptureSettings.hdrValueMaxLength = 8;
      
      return httpReqRespCaptureSettings;
    }
    
    private boolean handleCompatibilityCaseForHttpKeyword(String logNonNSUrlAndQueryRecordValue)
   {
    // All four levels are zeroed before the value is checked, so an invalid or unparsable value
    // leaves every capture level at 0. Other fields such as hdrMode are left as they were.
    reqFullFPSettings.captureLevel = 0;
    reqL1FPSettings.captureLevel = 0;
    respFullFPSettings.captureLevel = 0;
    respL1FPSettings.captureLevel = 0;
    
    try
    {  
      if(logNonNSUrlAndQueryRecordValue != null)
      {
        int value = Integer.parseInt(logNonNSUrlAndQueryRecordValue);
        // Example: "2" sets both request levels to 2, while both response levels stay 0. "3" or
        // "-1" returns false with all four at 0.
        if((value >= 0) && (value < 3)) //0,1 or 2
        {
          reqFullFPSettings.captureLevel = value;
          reqL1FPSettings.captureLevel = value;
          
          if(httpCaptureTraceLevel > 1)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Setting logNonNSUrlAndQueryRecord  Value = "+value);
          }
          return true;
        }
        else
        {
          if(httpCaptureTraceLevel > 1)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Not setting logNonNSUrlAndQueryRecord as value is invalid. Received Value = "+logNonNSUrlAndQueryRecordValue +". Default value will be used. Default value = 0");
          }
          return false;
        }
      }
      else
      {
        if(httpCaptureTraceLevel > 1)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCaptureSettings: Not setting logNonNSUrlAndQueryRecord as value is invalid. Received Value = "+logNonNSUrlAndQueryRecordValue +". Default value will be used. Default value = 0");
        }
        return false;
      }
    }
    catch(Exception ex)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCaptureSettings", "handleCompatibilityCaseForHttpKeyword", "Error in setting logNonNSUrlAndQueryRecord due to exception "+ ex + ". Received Value = " + logNonNSUrlAndQueryRecordValue +". Default value will be used. Default value = 0");
      return false;
    }
  }
   // Getters Down

    public int getHttpTraceLevel() {
        // Returns the same field as getHttpCaptureTraceLevel.
        return httpCaptureTraceLevel;
    }
    
    public int getHttpCaptureUrlLen() {
        // Same value as getHttpCaptureUrlLength.
        return httpCaptureUrlLength;
    }

    public ArrayList<String> getIncludedNVCookieURL() {
      // Returns the live list, or null before setNVURLsForCookie first runs. Later calls to that
      // method clear and refill this same list.
      return includedNVCookieURL;
    }
    
    public ArrayList<String> getExcludedNVCookieURL() {
      return excludedNVCookieURL;
    }
    
    public int getHttpCaptureUriQueryLen() {
        return httpCaptureUriQueryLength;
    }

    /**
     * These getters hand out the shared instances, which a later parse resets and refills in
     * place.
     */
    public NDHttpReqRespCaptureSettings getReqL1FPSettings() {
        return reqL1FPSettings;
    }

    public NDHttpReqRespCaptureSettings getReqFullFPSettings() {
        return reqFullFPSettings;
    }

    public ConcurrentSkipListSet<String> getHdrSet() {
      // Returns the live set, which is cleared and refilled whenever "hdrListForValueAsId" is
      // parsed.
      return hdrSet;
    }

    public NDHttpReqRespCaptureSettings getRespL1FPSettings() {
        return respL1FPSettings;
    }

    public NDHttpReqRespCaptureSettings getRespFullFPSettings() {
        return respFullFPSettings;
    }

}
