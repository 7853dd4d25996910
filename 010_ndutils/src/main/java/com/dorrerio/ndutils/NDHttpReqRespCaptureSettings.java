/*
 * Holds the HTTP request or response capture options: capture level, header selection mode with an
 * optional header name list, and how header values are limited by length. Each setter takes the
 * raw configuration string, parses and range-checks it, and stores it only when valid, returning
 * true. On bad or unparsable input it returns false and keeps the old value. The trace level
 * passed in decides whether a normal outcome is logged, while parse exceptions are always logged
 * as errors.
 */
package com.dorrerio.ndutils;

import java.util.ArrayList;

public class NDHttpReqRespCaptureSettings
{
  /**
   * Values stored in hdrMode by setHdrMode: ALL maps to 0, CONFIGURED to 2, and any other string
   * to 1, with its names kept in hdrNameList.
   */
  private static final int ND_HTTP_CAPTURE_HDR_MODE_ALL = 0;
  private static final int ND_HTTP_CAPTURE_HDR_MODE_SPECIFIED = 1;
  private static final int ND_HTTP_CAPTURE_HDR_MODE_CONFIGURED = 2;
 
  /**
   * Accepted values of hdrValueLengthMode; setHdrValueLengthMode refuses every other byte.
   */
  private static final byte HDR_VALUE_LENGTH_MODE_COMPLETE = 0;
  private static final byte HDR_VALUE_LENGTH_MODE_BRIEF = 1;

  int captureLevel;
  byte hdrMode;
  /**
   * Stays null until setHdrMode receives a value other than ALL or CONFIGURED; those two keywords
   * leave any earlier list in place.
   */
  ArrayList<String> hdrNameList;
  
  byte hdrValueLengthMode;
  
  int hdrValueMaxLength;

  /**
   * Defaults are level 0, mode ALL, complete value length mode and a maximum length of 8; the
   * header list is left null.
   */
  public NDHttpReqRespCaptureSettings() 
  {
    captureLevel = 0;
    hdrMode = ND_HTTP_CAPTURE_HDR_MODE_ALL;
    hdrValueLengthMode = HDR_VALUE_LENGTH_MODE_COMPLETE;
    hdrValueMaxLength = 8;

  }

  /**
   * To get the http capture level
   */
  public int getCaptureLevel() {
    return captureLevel;
  }

  /**
   * To set the http capture level
   */
  public boolean setCaptureLevel(String captureLevel, String httpLeveltype, int httpCaptureTraceLevel, boolean isRequest) {

    try {
      int intCaptureLevel = Integer.parseInt(captureLevel);
      
      // Requests allow levels 0 to 3 and responses only 0 to 2, so a value of 3 is stored for a
      // request but refused for a response.
      if(isRequest && intCaptureLevel>=0 && intCaptureLevel <=3) // valid range for request
      {
        this.captureLevel = intCaptureLevel;
        if (httpCaptureTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpReqRespCaptureSettings: Setting " + "httpCaptureLevel" + " for " + httpLeveltype + ". Value = " + intCaptureLevel + ".");
        }
      } else if(!isRequest && intCaptureLevel>=0 && intCaptureLevel<=2 )// valid range for response
      {
        this.captureLevel = intCaptureLevel;
        if (httpCaptureTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpReqRespCaptureSettings: Setting " + "httpCaptureLevel" + " for " + httpLeveltype + ". Value = " + intCaptureLevel + ".");
        }
      } else {
        // Reached for negatives and for values above the range of the given side; the stored level
        // is kept.
        if (httpCaptureTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpReqRespCaptureSettings: Not Setting " + "httpCaptureLevel" + " for " + httpLeveltype + ", as value is less than 0. Value = " + intCaptureLevel + ".");
        }
        return false;
      }    
      return true;
    } catch (Exception e) {
      // Integer.parseInt throws on null, empty or non-numeric text such as "2a", which lands here
      // and returns false.
      NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpReqRespCaptureSettings: Error in setting " + "httpCaptureLevel" + " for " + httpLeveltype + ", due to exception = " + e + ". Received value=" + captureLevel + ".");
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpReqRespCaptureSettings", "setCaptureLevel", "NDHttpReqRespCaptureSettings: Error in setting " + "httpCaptureLevel" + " for " + httpLeveltype + ", due to exception = " + e + ". Received value=" + captureLevel + ".", e);
      return false;
    }
  }

  public byte getHdrMode() {
    return hdrMode;
  }

  public boolean setHdrMode(String hdrModeVal, String httpLeveltype, int httpCaptureTraceLevel) {
    try {
      // Keywords match case-insensitively, so "all" or "Configured" also work; a null argument
      // skips both branches and fails at split below, returning false.
      if ("ALL".equalsIgnoreCase(hdrModeVal)) {      	 
        hdrMode = ND_HTTP_CAPTURE_HDR_MODE_ALL;
        if (httpCaptureTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpReqRespCaptureSettings: Setting " + "httpCaptureHdrList" + " for " + httpLeveltype + ". Value = " + hdrModeVal + ".");
        }
        return true;

      } else if ("CONFIGURED".equalsIgnoreCase(hdrModeVal)) {
          hdrMode = ND_HTTP_CAPTURE_HDR_MODE_CONFIGURED;
        if (httpCaptureTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpReqRespCaptureSettings: Setting " + "httpCaptureHdrList" + " for " + httpLeveltype + ". Value = " + hdrModeVal + ".");
        }
        return true;


      } else {
          // Any other text is a comma-separated name list, so "Host,Accept,Host" becomes [Host,
          // Accept]. Names are not trimmed, so "Host, Accept" keeps " Accept" with its space.
          // Duplicates are compared case-sensitively, and an empty string yields one empty name.
          hdrMode = ND_HTTP_CAPTURE_HDR_MODE_SPECIFIED;
          String[] hdrList = hdrModeVal.split(",");
          hdrNameList = new ArrayList<String>();
          // setting the headerName in list
          for (int i = 0; i < hdrList.length; i++) {
            if (!hdrNameList.contains(hdrList[i])) {
              hdrNameList.add(hdrList[i]);
            }
          }
          // Stores the freshly built list, replacing any earlier one rather than merging with it.
          setHdrList(hdrNameList);
        if (httpCaptureTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpReqRespCaptureSettings: Setting " + "httpCaptureHdrList" + " for " + httpLeveltype + ". Value = " + hdrModeVal + ".");
        }
        return true;
     }     
      
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpReqRespCaptureSettings", "setCaptureLevel", "Error in setting" + " httpCapturehdrlist" + " for " + httpLeveltype + ", due to exception = " + e + ". Received value=" + hdrModeVal + ".", e);
      return false;
    }

  }

  public ArrayList<String> getHdrList() {
    return hdrNameList;
  }

  /**
   * Takes a raw ArrayList, so the element type is not checked when a list is passed in directly.
   */
  public void setHdrList(ArrayList hdrNameList) {
    this.hdrNameList = hdrNameList;
  }

  public byte getHdrValueLengthMode() {
    return hdrValueLengthMode;
  }

  public boolean setHdrValueLengthMode(String hdrValueLengthMode, String httpLeveltype, int httpCaptureTraceLevel)
  {
    try 
    {
      // Byte.parseByte accepts only text in the range -128 to 127; anything else throws and
      // returns false through the catch.
      byte byteHdrValueLengthMode = Byte.parseByte(hdrValueLengthMode);
      // Only 0 (complete) and 1 (brief) are stored, so "2" or "-1" returns false and the previous
      // mode is kept.
      if (byteHdrValueLengthMode == HDR_VALUE_LENGTH_MODE_COMPLETE||byteHdrValueLengthMode == HDR_VALUE_LENGTH_MODE_BRIEF) 
      {
        this.hdrValueLengthMode = byteHdrValueLengthMode;       
        
        if (httpCaptureTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpReqRespCaptureSettings: Setting " + "httpCaptureHdrValueLengthMode" + " for " + httpLeveltype + ". Value = " + hdrValueLengthMode + ".");
        }
        return true;
      } else {
        if (httpCaptureTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpReqRespCaptureSettings: Not Setting " + "httpCaptureHdrValueLengthMode" + " for " + httpLeveltype + ", as value is greater than 1. Value = " + hdrValueLengthMode + ".");
        }
        return false;
      } 
    } catch (Exception e) {
      NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpReqRespCaptureSettings: Error in setting " + "httpCaptureHdrValueLengthMode" + " for " + httpLeveltype + ", due to exception = " + e + ". Received value=" + hdrValueLengthMode + ".");
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpReqRespCaptureSettings", "setHdrValueLengthMode", "NDHttpReqRespCaptureSettings: Error in setting " + "httpCaptureHdrValueLengthMode" + " for " + httpLeveltype + ", due to exception = " + e + ". Received value=" + hdrValueLengthMode + ".");
      return false;
    }
  }

  public int getHdrValueMaxLength() {
    return hdrValueMaxLength;
  }

  public boolean setHdrValueMaxLength(String hdrValueMaxLength, String httpLeveltype, int httpCaptureTraceLevel)
  {
    try {
      int intHdrValueMaxLength = Integer.parseInt(hdrValueMaxLength);

      // Zero and negatives are refused, so the stored length always stays at least 1, starting
      // from the default of 8.
      if (intHdrValueMaxLength > 0) {
        this.hdrValueMaxLength = intHdrValueMaxLength;
        if (httpCaptureTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpReqRespCaptureSettings: Setting " + "httpCaptureHdrValueMaxLength" + " for " + httpLeveltype + ". Value = " + hdrValueMaxLength + ".");
        }
        return true;
      } else {
        if (httpCaptureTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHttpReqRespCaptureSettings: Not Setting " + "httpCaptureHdrValueMaxLength" + " for " + httpLeveltype + ", as value is less than or equal to 0. Value = " + hdrValueMaxLength + ".");
        }
        return false;
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpReqRespCaptureSettings", "setHdrValueMaxLength", "Error in setting " + "httpCaptureHdrValueMaxLength" + " for " + httpLeveltype + ". Received value=" + hdrValueMaxLength + ".", e);
      return false;
    }
  }

 

}
