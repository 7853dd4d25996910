/*
 * Parses capture-configuration lines for session attributes, request headers, response headers and
 * request parameters into static maps that hold a list of beans for each name, and parses numeric
 * tuning keywords. Each set...List method walks its lines and counts a valid line, which is either
 * an "all" line or a pipe-separated specific line. For a specific line it hands the fourth field
 * to a saveConfigIn... method, which splits it on ";" and builds one bean per entry through a
 * putListIn... method. The maps and the specific-capture flags are static and shared. The enable
 * flags are instance fields, and the list parsers raise them on NDSettings.ndSessionSettings
 * rather than on this object. Entries are replaced by name but no map is cleared in this class, so
 * repeated calls keep earlier keys.
 */
package com.dorrerio.ndutils.session;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.Server;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class NDSessionCaptureSettings {


  /**
   * Defaults for the field and record length limits; setMaxFieldValueLength and
   * setMaxRecordValueLength replace them with any non-negative int, including 0.
   */
  public static int MAX_FIELD_VALUE_LENGTH = 4096;
  public static int MAX_RECORD_VALUE_LENGTH = 16384;
  /**
   * Reset to false at the start of each setHttpSessionAttrList call and raised once a line with at
   * least four pipe fields is seen; "all" lines do not raise it.
   */
  public static boolean isSpecficSessionCapturing = false;

  /**
   * Maps the session attribute name, as written in the line and case-sensitive, to the beans built
   * from its field list; a later line for the same name replaces the earlier list.
   */
  public static HashMap<String, ArrayList<SessionBean>> putInCaptureSessionAttrMap =
      new HashMap<String, ArrayList<SessionBean>>();
  
  /**
   * These enable flags start false and, within this class, are raised by the list parsers only
   * through NDSettings.ndSessionSettings; only the session flag is lowered, by the outer catch in
   * setHttpSessionAttrList.
   */
  private boolean isSessionAttrCapturing = false;
  
  private boolean isCustomHeaderCapturing = false;
  
  private boolean isCustomReqParameterCapturing = false;

  private boolean isCustomResHeaderCapturing = false;

  /**
   * Same reset-then-raise rule as isSpecficSessionCapturing, each flag owned by its own list
   * parser.
   */
  public static boolean isSpecficCustomHeaderCapturing = false;

  public static boolean isSpecficCustomReqParameterCapturing = false;

  public static boolean isSpecficCustomResHeaderCapturing = false;

  /**
   * Keyed by the lower-cased header name, so "Content-Type" and "content-type" lines share one
   * entry and lookups must use lower case too.
   */
  public static HashMap<String, ArrayList<NDCustomDataHeaderSettings>> putInCaptureHttpResHeaderMap =
      new HashMap<String, ArrayList<NDCustomDataHeaderSettings>>();

  /**
   * Request header map, with lower-cased keys like the response map.
   */
  public static HashMap<String, ArrayList<NDCustomDataHeaderSettings>> putInCaptureHttpHeaderMap =
      new HashMap<String, ArrayList<NDCustomDataHeaderSettings>>();

  /**
   * Request parameter names are stored as written, without lower-casing, unlike the two header
   * maps.
   */
  public static HashMap<String, ArrayList<NDCustomDataReqParameter>> putInCaptureHttpReqParameterMap =
      new HashMap<String, ArrayList<NDCustomDataReqParameter>>();
  
  public boolean isCustomHeaderCapturing() {
    return isCustomHeaderCapturing;
  }

  public void setCustomHeaderCapturing(boolean isCustomHeaderCapturing) {
    this.isCustomHeaderCapturing = isCustomHeaderCapturing;
  }
  
  public boolean isCustomResHeaderCapturing() {
    return isCustomResHeaderCapturing;
  }

  public void setCustomResHeaderCapturing(boolean isCustomResHeaderCapturing) {
    this.isCustomResHeaderCapturing = isCustomResHeaderCapturing;
  }
  
  public boolean isCustomReqParameterCapturing() {
    return isCustomReqParameterCapturing;
  }

  public void setCustomReqParameterCapturing(boolean isCustomReqParameterCapturing) {
    this.isCustomReqParameterCapturing = isCustomReqParameterCapturing;
  }

  // /SessionData Capture
  public static byte sessionCapturingTraceLevel = 1;


  /**
   * Returns the specific-line flag: true only after setHttpSessionAttrList has accepted a line
   * with four or more pipe fields.
   */
  public static boolean isAllSesionCapture() {
    return isSpecficSessionCapturing;
  }

  public boolean isSessionAttrCapturingEnabled() {
    return isSessionAttrCapturing;
  }

  public void setSessionAttrCapturing(boolean isSessionAttrCapturing) {
    this.isSessionAttrCapturing = isSessionAttrCapturing;
  }


  /**
   * Trace output in this class is written only when this level is above 1; the default is 1.
   */
  public static byte getSessionCapturingTraceLevel() {
    return sessionCapturingTraceLevel;
  }


  /**
   * Line format:
   * SESS_ATTR|ALL... //capture all session values
   * SESS_ATTR|attrName|dumpMode|name:type:leftBound:rightBound;... //capture specific values
   * With dumpMode 2 the field list is ignored.
   */
  public void setHttpSessionAttrList(ArrayList<String> httpSessionAttrLines) {

    // Because of the outer try, an exception escaping the loop, such as a non-numeric dump mode,
    // abandons the remaining lines and turns session capturing off.
    try {
      // Each call starts from no specific capture, but entries already in
      // putInCaptureSessionAttrMap from earlier calls remain.
      isSpecficSessionCapturing = false;
      int validLineCounts = 0;
      for (String currLine : httpSessionAttrLines) {

        // Only these three spellings match; "SESS_ATTR|aLL" falls through to the split and, with
        // enough fields, is treated as an attribute named "aLL". Any text after the prefix is
        // ignored.
        if (currLine.startsWith("SESS_ATTR|All") || 
              currLine.startsWith("SESS_ATTR|ALL") ||
                currLine.startsWith("SESS_ATTR|all") ) {
        	validLineCounts++;
          continue;
        }

        // split drops trailing empty strings, so "SESS_ATTR|cart|2|" yields three fields and is
        // rejected below, while "SESS_ATTR|cart|2|-" passes with four.
        String[] allFields = currLine.split("\\|");
        if (4 > allFields.length) {
          NDListener.logBCIError(Server.TestRunIDValue,
              "Current line is found invalid. it should be have atleast 3 fields");
          continue;
        }
        // The flag and count are raised before the mode is parsed, so a line whose mode then fails
        // to parse still leaves the flag set.
        isSpecficSessionCapturing = true;
        validLineCounts++;
        String attrName = allFields[1];
        // parseInt takes only decimal, unlike the Integer.decode used for field types; "0x2" here
        // throws and ends the whole call through the outer catch.
        int dumpMode = Integer.parseInt(allFields[2]);

        // Mode 2 stores one bean carrying only the mode, so the fourth field must be present but
        // its content is ignored.
        if (dumpMode == 2) {
          saveConfigInMap(attrName, dumpMode);
          continue;
        }

        // Only index 3 is read, so anything after a fourth pipe is ignored. A failure while saving
        // un-counts the line but keeps the flag already raised.
        try {

          saveConfigInMap(attrName, dumpMode, allFields[3]);
        } catch (Exception e) {
        	validLineCounts--;
          NDListener.logBCIError(Server.TestRunIDValue, "NDSessionCaptureSettings",
              "setHttpSessionAttrList", "Invalid Field for Case 1 or 3 ", e);
        }
      }
      
      // With no valid lines the enable flag is left as it was, not lowered.
      if(validLineCounts > 0){
    	  NDSettings.ndSessionSettings.setSessionAttrCapturing(true);
      }

    } catch (Exception e) {
    	NDSettings.ndSessionSettings.setSessionAttrCapturing(false);
      NDListener.logBCIError(Server.TestRunIDValue, "NDSessionCaptureSettings",
          "setHttpSessionAttrList", "Invalid configuration File for Capture Http Session Attribute ",
          e);
    }
  }


  /**
   * Builds one SessionBean per ";"-separated entry, so "a:1:NA:NA;b:2:x:y" gives two beans, and
   * replaces any list stored under attrName.
   */
  private static void saveConfigInMap(String attrName, int dumpMode, String attrValue) {

    // A null value falls back to the mode-only form used for dump mode 2.
    if (null == attrValue) {
      saveConfigInMap(attrName, dumpMode);
      return;
    }

    ArrayList<SessionBean> sessionBeanObjList = new ArrayList<>();
    String[] allFieldNameVales = attrValue.split(";");

    for (String currFiledProp : allFieldNameVales) {
      sessionBeanObjList.add(putListInSessionObj(dumpMode, currFiledProp));
    }

    putInCaptureSessionAttrMap.put(attrName, sessionBeanObjList);

  }
  
  /**
   * Request header counterpart of saveConfigInMap, storing the list under the lower-cased header
   * name.
   */
  private static void saveConfigInHeaderMap(String hdrName, int dumpMode, String hdrValue) {

    if (null == hdrValue) {
        saveConfigInHeaderMap(hdrName, dumpMode);
      return;
    }

    ArrayList<NDCustomDataHeaderSettings> headerBeanObjList = new ArrayList<>();
    String[] allFieldNameVales = hdrValue.split(";");

    for (String currFiledProp : allFieldNameVales) {
      headerBeanObjList.add(putListInHeaderBeanObj(dumpMode, currFiledProp));
    }

    putInCaptureHttpHeaderMap.put(hdrName.toLowerCase(), headerBeanObjList);

  }
  
  private static void saveConfigInReqParameterMap(String paramName, int dumpMode, String paramValue) {
      // A value of exactly one space also selects the mode-only bean, so "HTTP_REQ_PARAMETER|q|1|
      // " stores a single entry with mode 1 and no fields. Two spaces would instead be split and
      // parsed as a field.
      if (null == paramValue || paramValue.equals(" ")) {
    	saveConfigInReqParameterMap(paramName, dumpMode);
      return;
    }

    ArrayList<NDCustomDataReqParameter> parameterBeanObjList = new ArrayList<>();
    String[] allFieldNameVales = paramValue.split(";");

    for (String currFiledProp : allFieldNameVales) {
    	parameterBeanObjList.add(putListInReqParameterBeanObj(dumpMode, currFiledProp));
    }

    putInCaptureHttpReqParameterMap.put(paramName, parameterBeanObjList);

  }
  
  /**
   * Stores a one-element list whose bean has only the mode set, replacing any earlier list for the
   * name.
   */
  private static void saveConfigInMap(String attrName, int dumpMode) {

    ArrayList<SessionBean> sessionBeanObjList = new ArrayList<>();
    SessionBean sessionBeanObj = new SessionBean();
    sessionBeanObj.setMode(dumpMode);
    sessionBeanObjList.add(sessionBeanObj);

    putInCaptureSessionAttrMap.put(attrName, sessionBeanObjList);
  }
  
  /**
   * Same as saveConfigInHeaderMap but writes to the response header map.
   */
  private static void saveConfigInResHeaderMap(String hdrName, int dumpMode, String hdrValue) {

	    if (null == hdrValue) {
	    	saveConfigInResHeaderMap(hdrName, dumpMode);
	      return;
	    }

	    ArrayList<NDCustomDataHeaderSettings> headerBeanObjList = new ArrayList<>();
	    String[] allFieldNameVales = hdrValue.split(";");

	    for (String currFiledProp : allFieldNameVales) {
	      headerBeanObjList.add(putListInHeaderBeanObj(dumpMode, currFiledProp));
	    }

	    putInCaptureHttpResHeaderMap.put(hdrName.toLowerCase(), headerBeanObjList);

	  }
  
//set Http_Res_Hdr values
  private static void saveConfigInResHeaderMap(String hdrName, int dumpMode) {
	    // Mode-only entry for a response header, keyed in lower case.
	    ArrayList<NDCustomDataHeaderSettings> headerBeanObjList = new ArrayList<>();
	    NDCustomDataHeaderSettings headerBeanObj = new NDCustomDataHeaderSettings();
	    headerBeanObj.setDumpMode(dumpMode);
	    headerBeanObjList.add(headerBeanObj);
	    putInCaptureHttpResHeaderMap.put(hdrName.toLowerCase(), headerBeanObjList);
	  }
  
  /**
   * Parses HTTP_RES_HDR lines with the same rules as setHttpHeaderAttrList; there is no outer try,
   * so a non-numeric dump mode propagates to the caller.
   */
  public void setHttpResHeaderAttrList(ArrayList<String> customDataFromHeader) {
	  
	    isSpecficCustomResHeaderCapturing = false;
	    int validLineCounts = 0;
	    for (String currLine : customDataFromHeader) {

	      if (currLine.startsWith("HTTP_RES_HDR|All") || 
	          currLine.startsWith("HTTP_RES_HDR|ALL") ||
	            currLine.startsWith("HTTP_RES_HDR|all") ) {
	        validLineCounts++;
	        continue;
	      }

	      String[] allFields = currLine.split("\\|");
	      // Lines with fewer than four pipe fields are logged and skipped without being counted.
	      if (4 > allFields.length) {
	        NDListener.logBCIError(Server.TestRunIDValue,
	            "Current line is found invalid. it should be have atleast 4 fields");
	        continue;
	      }
	      isSpecficCustomResHeaderCapturing = true;
	      validLineCounts++;
	      String hdrName = allFields[1];
	      int dumpMode = Integer.parseInt(allFields[2]);

	      if (dumpMode == 2) {
	       saveConfigInResHeaderMap(hdrName, dumpMode);
	        continue;
	      }

	      try {

	        saveConfigInResHeaderMap(hdrName, dumpMode, allFields[3]);
	      } catch (Exception e) {
	        validLineCounts--;
	        NDListener.logBCIError(Server.TestRunIDValue, "NDSessionCaptureSettings",
	            "setHttpHeaderAttrList", "Invalid Field for Case 1 or 3 ", e);
	      }
	    }
	    
	    // Raises response header capture on the shared settings instance; zero valid lines leave
	    // it unchanged.
	    if(validLineCounts > 0){
	    NDSettings.ndSessionSettings.setCustomResHeaderCapturing(true);
	    }
	  
}
  //set Http_Req_Hdr values
  private static void saveConfigInHeaderMap(String hdrName, int dumpMode) {
    // Mode-only entry for a request header, keyed in lower case.
    ArrayList<NDCustomDataHeaderSettings> headerBeanObjList = new ArrayList<>();
    NDCustomDataHeaderSettings headerBeanObj = new NDCustomDataHeaderSettings();
    headerBeanObj.setDumpMode(dumpMode);
    headerBeanObjList.add(headerBeanObj);

    putInCaptureHttpHeaderMap.put(hdrName.toLowerCase(), headerBeanObjList);
  }
  
  //set Http_REQ_PARAMETER values
  private static void saveConfigInReqParameterMap(String  paramName, int dumpMode) {
    // Mode-only entry for a request parameter, keyed by the name as written.
    ArrayList<NDCustomDataReqParameter> parameterBeanObjList = new ArrayList<>();
    NDCustomDataReqParameter paramBeanObj = new NDCustomDataReqParameter();
    paramBeanObj.setDumpMode(dumpMode);
    parameterBeanObjList.add(paramBeanObj);

    putInCaptureHttpReqParameterMap.put(paramName , parameterBeanObjList);
  }
  


  /**
   * Parses one "name:type:leftBound:rightBound" entry. For "total:0x10:%3Cb%3E:NA" it sets name
   * "total", type 16 and left bound "<b>", and leaves the right bound unset.
   */
  public static SessionBean putListInSessionObj(int mode, String currFieldProp) {

    SessionBean sessionBeanObj = new SessionBean();
    String[] attrNameArray = currFieldProp.split(":");
    // A short entry is only logged and parsing goes on. The index error inside the try then leaves
    // the later properties unset, and the bean is still returned partly filled.
    if (attrNameArray.length < 4) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSessionCaptureSettings",
          "putListInSessionObj", "invalid field property found for current field : " + currFieldProp);
    }
    // The mode is set before the try, so even a bean whose parsing fails carries the dump mode.
    sessionBeanObj.setMode(mode);
    try {
      sessionBeanObj.setName(attrNameArray[0]);
      // decode accepts decimal, hex ("0x1F", "#1F") and leading-zero octal, so "010" becomes 8; a
      // bad number skips the bounds.
      sessionBeanObj.setType(Integer.decode(attrNameArray[1]));
      
      
      // Bounds are URL-decoded with the platform default charset, so "+" becomes a space; "NA" in
      // any case, or a value that is blank after trimming, leaves the bound unset.
      if(!"NA".equalsIgnoreCase(URLDecoder.decode(attrNameArray[2])) && !"".equalsIgnoreCase(URLDecoder.decode(attrNameArray[2]).trim())){
    	  sessionBeanObj.setLeftBound(URLDecoder.decode(attrNameArray[2]));
      }
      
     if(!"NA".equalsIgnoreCase(URLDecoder.decode(attrNameArray[3])) && !"".equalsIgnoreCase(URLDecoder.decode(attrNameArray[3]).trim())){
    	   sessionBeanObj.setRightBound(URLDecoder.decode(attrNameArray[3]));
      }
      
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue,
          "NDSessionCapturingSettings", "putListInSessionObj",
          "Exception is occured during setting specific properties", e);
    }

    return sessionBeanObj;

  }
  
  
  
  
  
  /**
   * Same parsing as putListInSessionObj, but the first part becomes the display name of a header
   * setting.
   */
  public static NDCustomDataHeaderSettings putListInHeaderBeanObj(int mode, String currFieldProp) {
    NDCustomDataHeaderSettings headerBeanObj = new NDCustomDataHeaderSettings();
    String[] headerNameArray = currFieldProp.split(":");
    if (headerNameArray.length < 4) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSessionCaptureSettings",
          "putListInHeaderBeanObj", "invalid field property found for current field : " + currFieldProp);
    }
    headerBeanObj.setDumpMode(mode);
    try {
      headerBeanObj.setDisplayName(headerNameArray[0]);
      headerBeanObj.setType(Integer.decode(headerNameArray[1]));

     if(!"NA".equalsIgnoreCase(URLDecoder.decode(headerNameArray[2])) && !"".equalsIgnoreCase(URLDecoder.decode(headerNameArray[2]).trim())){
        	  headerBeanObj.setLeftBound(URLDecoder.decode(headerNameArray[2]));
      }
      
     if(!"NA".equalsIgnoreCase(URLDecoder.decode(headerNameArray[3])) && !"".equalsIgnoreCase(URLDecoder.decode(headerNameArray[3]).trim())){
   	  headerBeanObj.setRightBound(URLDecoder.decode(headerNameArray[3]));
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue,
          "NDSessionCapturingSettings", "putListInHeaderBeanObj",
          "Exception is occured during setting specific properties", e);
    }

    return headerBeanObj;

  }
  
    /**
     * Same parsing again for request parameters, producing an NDCustomDataReqParameter.
     */
    public static NDCustomDataReqParameter putListInReqParameterBeanObj(int mode, String currFieldProp) {
    NDCustomDataReqParameter headerBeanObj = new NDCustomDataReqParameter();
    String[] headerNameArray = currFieldProp.split(":");
    if (headerNameArray.length < 4) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSessionCaptureSettings",
          "putListInHeaderBeanObj", "invalid field property found for current field : " + currFieldProp);
    }
    headerBeanObj.setDumpMode(mode);
    try {
      headerBeanObj.setDisplayName(headerNameArray[0]);
      headerBeanObj.setType(Integer.decode(headerNameArray[1]));

     if(!"NA".equalsIgnoreCase(URLDecoder.decode(headerNameArray[2])) && !"".equalsIgnoreCase(URLDecoder.decode(headerNameArray[2]).trim())){
        	  headerBeanObj.setLeftBound(URLDecoder.decode(headerNameArray[2]));
      }
      
     if(!"NA".equalsIgnoreCase(URLDecoder.decode(headerNameArray[3])) && !"".equalsIgnoreCase(URLDecoder.decode(headerNameArray[3]).trim())){
   	  headerBeanObj.setRightBound(URLDecoder.decode(headerNameArray[3]));
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue,
          "NDSessionCapturingSettings", "putListInReqParameterBeanObj",
          "Exception is occured during setting specific properties", e);
    }

    return headerBeanObj;

  }

  /**
   * Accepts 0 to 127. A negative value returns false and keeps the old level, and null or
   * non-numeric or out-of-byte-range input such as "200" also returns false.
   */
  public boolean setHttpSessionCaptureTraceLevel(String strKeywordValue) {
    try {
      byte temp = 0;

      if (strKeywordValue != null) {
        // Parsing String to Byte
        temp = Byte.parseByte(strKeywordValue);
        if (temp >= 0) {
          sessionCapturingTraceLevel = temp;

          // Checked after assignment, so setting "2" traces its own change while setting "1" does
          // not.
          if (sessionCapturingTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                "NDSessionCaptureSettings: Setting sessionCapturingTraceLevel  Value = "
                    + strKeywordValue);
          return true;
        } else {
          if (sessionCapturingTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                "NDSessionCaptureSettings: Not setting sessionCapturingTraceLevel as value is invalid. Received Value = "
                    + strKeywordValue + ". Default value will be used. Default value = "
                    + sessionCapturingTraceLevel);
          return false;
        }
      } else {
        if (sessionCapturingTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "NDSessionCaptureSettings: Not setting sessionCapturingTraceLevel as value is invalid. Received Value = "
                  + strKeywordValue + ". Default value will be used. Default value = "
                  + sessionCapturingTraceLevel);
        return false;
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSessionCaptureSettings",
          "setHttpCaptureTraceLevel",
          "Error in setting sessionCapturingTraceLevel due to exception " + ex
              + ". Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = "
              + sessionCapturingTraceLevel);
      return false;
    }

  }


  /**
   * Any int from 0 to Integer.MAX_VALUE is stored; negative, null or unparsable input returns
   * false and leaves the limit unchanged.
   */
  public boolean setMaxFieldValueLength(String strKeywordValue) {
    try {
      int temp = 0;

      if (strKeywordValue != null) {
        // Parsing String to Int
        temp = Integer.parseInt(strKeywordValue);
        if (temp >= 0) {
          MAX_FIELD_VALUE_LENGTH = temp;

          if (sessionCapturingTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                "NDSessionCaptureSettings: Setting setMaxFieldValueLength  Value = " + strKeywordValue);
          return true;
        } else {
          if (sessionCapturingTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                "NDSessionCaptureSettings: Not setting setMaxFieldValueLength as value is invalid. Received Value = "
                    + strKeywordValue + ". Default value will be used. Default value = "
                    + sessionCapturingTraceLevel);
          return false;
        }
      } else {
        if (sessionCapturingTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "NDSessionCaptureSettings: Not setting setMaxFieldValueLength as value is invalid. Received Value = "
                  + strKeywordValue + ". Default value will be used. Default value = "
                  + sessionCapturingTraceLevel);
        return false;
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSessionCaptureSettings",
          "setMaxFieldValueLength", "Error in setting setMaxFieldValueLength due to exception " + ex
              + ". Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = "
              + sessionCapturingTraceLevel);
      return false;
    }

  }

  /**
   * Same rules as setMaxFieldValueLength, applied to the record limit.
   */
  public boolean setMaxRecordValueLength(String strKeywordValue) {
    try {
      int temp = 0;

      if (strKeywordValue != null) {
        // Parsing String to Int
        temp = Integer.parseInt(strKeywordValue);
        if (temp >= 0) {
          MAX_RECORD_VALUE_LENGTH = temp;

          if (sessionCapturingTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                "NDSessionCaptureSettings: Setting setMaxRecordValueLength  Value = " + strKeywordValue);
          return true;
        } else {
          if (sessionCapturingTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                "NDSessionCaptureSettings: Not setting setMaxRecordValueLength as value is invalid. Received Value = "
                    + strKeywordValue + ". Default value will be used. Default value = "
                    + sessionCapturingTraceLevel);
          return false;
        }
      } else {
        if (sessionCapturingTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "NDSessionCaptureSettings: Not setting setMaxRecordValueLength as value is invalid. Received Value = "
                  + strKeywordValue + ". Default value will be used. Default value = "
                  + sessionCapturingTraceLevel);
        return false;
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSessionCaptureSettings",
          "setMaxRecordValueLength", "Error in setting setMaxRecordValueLength due to exception " + ex
              + ". Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = "
              + sessionCapturingTraceLevel);
      return false;
    }

  }
  
  /**
   * Line format:
   * HTTP_REQ_HDR|ALL... //capture all request headers
   * HTTP_REQ_HDR|hdrName|dumpMode|name:type:leftBound:rightBound;... //capture specific values
   * With dumpMode 2 the field list is ignored.
   */
  public void setHttpHeaderAttrList(ArrayList<String> customDataFromHeader) {
	  
    // Each call clears the specific flag, but header entries from earlier calls stay in the map.
    isSpecficCustomHeaderCapturing = false;
    int validLineCounts = 0;
    for (String currLine : customDataFromHeader) {

      // Prefix match on three spellings only; such a line counts as valid without adding any map
      // entry.
      if (currLine.startsWith("HTTP_REQ_HDR|All") || 
          currLine.startsWith("HTTP_REQ_HDR|ALL") ||
            currLine.startsWith("HTTP_REQ_HDR|all") ) {
        validLineCounts++;
        continue;
      }

      String[] allFields = currLine.split("\\|");
      if (4 > allFields.length) {
        NDListener.logBCIError(Server.TestRunIDValue,
            "Current line is found invalid. it should be have atleast 4 fields");
        continue;
      }
      isSpecficCustomHeaderCapturing = true;
      validLineCounts++;
      String hdrName = allFields[1];
      // No try surrounds this parse, so a non-numeric mode throws out of the method after the flag
      // and count were already raised.
      int dumpMode = Integer.parseInt(allFields[2]);

      // For example, "HTTP_REQ_HDR|X-Id|2|-" stores one mode-2 bean under "x-id".
      if (dumpMode == 2) {
        saveConfigInHeaderMap(hdrName, dumpMode);
        continue;
      }

      try {

        saveConfigInHeaderMap(hdrName, dumpMode, allFields[3]);
      } catch (Exception e) {
        validLineCounts--;
        NDListener.logBCIError(Server.TestRunIDValue, "NDSessionCaptureSettings",
            "setHttpHeaderAttrList", "Invalid Field for Case 1 or 3 ", e);
      }
    }
    
    // Header capture is enabled on the shared instance when at least one line stayed counted.
    if(validLineCounts > 0){
    NDSettings.ndSessionSettings.setCustomHeaderCapturing(true);
    }
  }

  /**
   * Parses HTTP_REQ_PARAMETER lines like setHttpHeaderAttrList, but keeps parameter names in their
   * original case.
   */
  public void setHttpReqParameterAttrList(ArrayList<String> customDataFromReqParam) {
	  
	    isSpecficCustomReqParameterCapturing = false;
	    int validLineCounts = 0;
	    for (String currLine : customDataFromReqParam) {

	      if (currLine.startsWith("HTTP_REQ_PARAMETER|All") || 
	          currLine.startsWith("HTTP_REQ_PARAMETER|ALL") ||
	            currLine.startsWith("HTTP_REQ_PARAMETER|all") ) {
	        validLineCounts++;
	        continue;
	      }

	      String[] allFields = currLine.split("\\|");
	      if (4 > allFields.length) {
	        NDListener.logBCIError(Server.TestRunIDValue,
	            "Current line is found invalid. it should be have atleast 4 fields");
	        continue;
	      }
	      isSpecficCustomReqParameterCapturing = true;
	      validLineCounts++;
	      String paramName = allFields[1];
	      int dumpMode = Integer.parseInt(allFields[2]);

	      if (dumpMode == 2) {
	       saveConfigInReqParameterMap(paramName, dumpMode);
	        continue;
	      }

	      try {

	        // A fourth field of a single space is routed by saveConfigInReqParameterMap to the
	        // mode-only form.
	        saveConfigInReqParameterMap(paramName, dumpMode, allFields[3]);
	      } catch (Exception e) {
	        validLineCounts--;
	        NDListener.logBCIError(Server.TestRunIDValue, "NDSessionCaptureSettings",
	            "setHttpHeaderAttrList", "Invalid Field for Case 1 or 3 ", e);
	      }
	    }
	    
	    // Request parameter capture is enabled only on a positive count; otherwise the earlier
	    // setting stays.
	    if(validLineCounts > 0){
	    	NDSettings.ndSessionSettings.setCustomReqParameterCapturing(true);
	    }
	  }


  
}
