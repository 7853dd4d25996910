/*
 * Turns a semicolon-separated client message of key=value tokens into exception-capture settings.
 * The settings are a trace level, a "%20"-separated list of capture fields and an exception filter
 * list. parseExceptionCaptureSettings sends each token through setExceptionCapturetArguments to
 * the matching parser. Each field setter checks a range and returns false on rejection, and the
 * caller often stops there. The capture modes live in instance fields. The filter lists, the max
 * exception count and the monitor's trace level are static state shared with NDExceptionStats and
 * NDExceptionMonitor. Static helpers match class names against regex lists held in
 * NDTryCatchCaptureSetting, using NDSysEx.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.exception.NDExceptionMonitor;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;

import java.util.HashSet;
import java.util.Set;

public class NDExceptionCaptureSettings {
  private int exceptionCaptureMode = 0;
  private int stackTraceCaptureMode = 0;
  private int exceptionCauseCaptureMode = 0;
  private int exceptionType = 0;
  /**
   * Reset to 9999 by setDefaultValues; setStackTraceMaxDepth replaces it only with a positive
   * value.
   */
  private int stackTraceMaxDepth = 9999;
  /**
   * Kept within 0..10 by setExceptionCaptureTraceLevel; any value above 1 turns on the trace
   * logging used throughout this class.
   */
  private int exceptionCaptureTraceLevel = 0;
  /**
   * setDefaultValues does not reset this field. A rate from an earlier message stays when a later
   * field list has fewer than five fields or a rejected rate.
   */
  public int exceptionRate = 2;
  /**
   * Static, so one limit is shared by every instance; parseMaxExceptionCount replaces it only with
   * a positive value.
   */
  private static int maxExceptionCount = 500;

  public static int getMaxExceptionCount() {
    return maxExceptionCount;
  }

  /**
   * Stores any int as given; range checking happens only in parseMaxExceptionCount.
   */
  public static void setMaxExceptionCount(int defaultMaxExceptionCount) {
    maxExceptionCount = defaultMaxExceptionCount;
  }

  public int getExceptionRate() {
    return exceptionRate;
  }

  /**
   * A null message throws NullPointerException at split, which nothing here catches.
   */
  public void parseExceptionCaptureSettings(String clientMsg) {
    String wholeArgs[] = clientMsg.split(";");

    // This is a substring test on the whole message, so the filter state is reset only when the
    // key is absent altogether; when it is present, its token rebuilds the list instead.
    if (!clientMsg.contains("ndExceptionFilterList")) {
      // since ndExceptionFilterList is not present in the msg
      // both filter list and enableFilterList should be empty
      NDExceptionStats.exceptionFilterList.clear();
      NDExceptionStats.setFilteringEnabled(false);
    }

    // Tokens are handled left to right. In "captureExceptionTraceLevel=9;instrExceptions=..." the
    // new level 9 is already in force when the field list is parsed, so those values get
    // trace-logged. A key that appears twice is settled by its later token.
    for (int i = 0; i < wholeArgs.length; i++) {
      setExceptionCapturetArguments(wholeArgs[i], clientMsg);
    }
  }

  /*
   * Method to parse the filteringlist to be used by ND exception modules
   */
  public static void parseExceptionFilteringList(String exceptionFilterList) {

    try {
      NDExceptionStats.exceptionFilterList.clear();
      // The list is cleared before this check, so "NA" (or an empty value, no filtering) also drops any earlier entries.
      if (exceptionFilterList.equalsIgnoreCase("NA") || exceptionFilterList.isEmpty()) {
    	  NDExceptionStats.setFilteringEnabled(false);
        return;
      }

      // Items are split on commas without trimming, so "A, B" stores "A" and " B". The contains
      // check keeps duplicates out, so "X,Y,X" adds X and Y once each.
      String allFilteringExceptions[] = exceptionFilterList.split(",");
      for (int i = 0; i < allFilteringExceptions.length; i++) {
        String currElement = allFilteringExceptions[i].toString();
        if (!(NDExceptionStats.exceptionFilterList.contains(currElement)))
          NDExceptionStats.exceptionFilterList.add(currElement);
      }
    } catch (Exception e) {
      // A null argument throws at equalsIgnoreCase and lands here. Entries added before any
      // failure stay in the list.
      NDListener.logBCIError(Server.TestRunIDValue, NDExceptionCaptureSettings.class.getSimpleName(), "ParseExceptionFilteringList",
          "Exception occured in parsing filteringlist.", e);
    }

    // The flag is set only when at least one entry was stored. Input "," splits to zero items,
    // leaves the list empty and leaves the flag as it was.
    if (NDExceptionStats.exceptionFilterList.size() > 0)
    	NDExceptionStats.setFilteringEnabled(true);
  }

  /**
   * The set is built locally and assigned only at the end, so an exception partway through leaves
   * the previous set in place.
   */
  public static void parseExceptionThrowingClassFilteringList(String exceptionFilterList[]) {
    try {

      Set<String> throwingClassFilterList = new HashSet<>();

      for (int i = 0; i < exceptionFilterList.length; i++) {

        // Skips commented entries and entries without a dot. For example, "#com.a.B" and "Foo" are
        // skipped, while "com.a.B" is kept.
        if (!exceptionFilterList[i].startsWith("#") && exceptionFilterList[i].contains(".")
            && null != exceptionFilterList[i]) {

          throwingClassFilterList.add(exceptionFilterList[i]);

        } else {
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "line is commented or null, hence going for next entry");
        }
      }
      NDExceptionStats.exceptionThrowingClasseFilterList = throwingClassFilterList;

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, NDExceptionCaptureSettings.class.getSimpleName(), "parseExceptionThrowingClassFilteringList",
          "Exception occured in parsing throwing class filteringlist.", e);
    }
  }

  private void setExceptionCapturetArguments(String keyValue, String clientMsg) {
    // A token with no '=' yields a one-element array. A recognised key without '=' then throws
    // ArrayIndexOutOfBoundsException, which is not caught here; "key=" passes an empty value on.
    String keywordAndValue[] = keyValue.split("=", -1);

    // Key matching is exact and case-sensitive; tokens with any other key are ignored without
    // logging.
    if (keywordAndValue[0].equals("captureExceptionTraceLevel")) {
      setExceptionCaptureTraceLevel(keywordAndValue[1]);
    } else if (keywordAndValue[0].equals("instrExceptions")) {
      setExceptionCaptureSettings(keywordAndValue[1]);
    } else if (keywordAndValue[0].equals("ndExceptionFilterList")) {
      parseExceptionFilteringList(keywordAndValue[1]);
    }
  }

  // captureExceptionTraceLevel=9;instrExceptions=0%2020%200%207%207
  /*
   * Method to parse the traceLevel (0 to 10)
   */
  public boolean setExceptionCaptureTraceLevel(String strKeywordValue) {
    int temp;

    try {

      if (strKeywordValue != null) {
        // Non-numeric input throws NumberFormatException, which is caught below. The method then
        // returns false and the level stays unchanged.
        temp = Integer.parseInt(strKeywordValue);

        if (temp >= 0 && temp <= 10) {
          exceptionCaptureTraceLevel = temp;
          // The monitor's level is static, so the most recent successful call on any instance sets
          // it for all of them.
          NDExceptionMonitor.traceLevel = exceptionCaptureTraceLevel;

          // The test runs after the assignment, so the new level decides whether this line is
          // logged.
          if (exceptionCaptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Setting exceptionCaptureTraceLevel " + " Value = "
                + strKeywordValue);
          return true;
        } else {
          if (exceptionCaptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Not setting exceptionCaptureTraceLevel as value is invalid. Received Value = "
                + strKeywordValue + ". Default value will be used. Default value = " + exceptionCaptureTraceLevel);
          return false;
        }
      } else {
        if (exceptionCaptureTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Not setting exceptionCaptureTraceLevel as value is invalid. Received Value = "
              + strKeywordValue + ". Default value will be used. Default value = " + exceptionCaptureTraceLevel);
        return false;
      }
    } catch (Exception ex) {
      NDListener
          .logBCIError(Server.TestRunIDValue, NDExceptionCaptureSettings.class.getSimpleName(), "setExceptionCaptureTraceLevel",
              "Error in setting exceptionCaptureTraceLevel due to exception "
                  + ex + ". Received Value = "
                  + strKeywordValue + ". Previous value will be used. Prev value = " + exceptionCaptureTraceLevel);
      return false;
    }
  }

  /**
   * Parses the argument string for the fields used for exception capture.
   * Fields are separated by "%20" in the following order:
   * exceptionCaptureMode, stackTraceCaptureMode, exceptionType,
   * stackTraceMaxDepth, rate, exceptionCauseCaptureMode
   * 
   * @param strKeywordValue
   */
  private void setExceptionCaptureSettings(String strKeywordValue) {
    // This log line uses the level already in force before this message's own level token, if that
    // token came earlier, took effect.
    if (exceptionCaptureTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", NDExceptionCaptureSettings.class.getSimpleName() + " ,strKeywordValue" + ": " + strKeywordValue);

    // Set default values first
    setDefaultValues();

    // setDefaultValues has already run, so every call starts from mode 0, stack trace off, type 0
    // and depth 9999. A field that is rejected or missing therefore keeps that default rather than
    // the previous message's value.
    boolean isValid;
    int numberOfFields;

    try {
      if ((strKeywordValue == null) || "".equals(strKeywordValue)) {
        if (exceptionCaptureTraceLevel > 1)
          NDListener
              .logBCITrace(Server.TestRunIDValue, "", "", 
            		   NDExceptionCaptureSettings.class.getSimpleName() + ": " + "Retrurning without setting ExceptionCaptureSettings, as arguments are not provided.");

      }

      // Example: "1%201%203%2050%205%201" splits into [1,1,3,50,5,1]. That trace gives mode 1,
      // rate 5, cause mode 1, stack trace 1, type 3 and depth 50.
      String keywords[] = strKeywordValue.split("%20");
      // An empty value splits into one empty field. setExceptionCaptureMode rejects it, so only
      // the defaults remain.
      numberOfFields = keywords.length;

      // Field 0 is required; if it is rejected, parsing ends and every other field keeps its
      // default.
      isValid = setExceptionCaptureMode(keywords[0]);
      if (!isValid) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
            NDExceptionCaptureSettings.class.getSimpleName() + ": " + "Returning without setting exceptionCaptureMode,"
                + " as value is invalid. Default value will be used. Value = "
                + exceptionCaptureMode + ".");

        return;
      }

      // Rate (index 4) and cause mode (index 5) are applied before stack trace mode (index 1), so
      // they take effect even when stack trace capture is off. A rejected rate is only logged;
      // parsing goes on, unlike for the other fields.
      if (numberOfFields > 4) {
        isValid = setExceptionRate((keywords[4]));
        if (!isValid) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
              "NDExceptionCaptureSettings: " + "Returning without setting rate,"
                  + " as value is invalid. Default value will be used. Value = "
                  + exceptionRate + ".");
        }
      }
      if (numberOfFields > 5) {
        isValid = setExceptionCauseCaptureMode(keywords[5]);
        if (!isValid) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
              "NDExceptionCaptureSettings: " + "Returning without setting exceptionCauseCaptureMode,"
                  + " as value is invalid. Default value will be used. Value = "
                  + exceptionCauseCaptureMode + ".");
          return;
        }
      }

      // With a single field, stackTraceCaptureMode keeps its default of 0, so the check below ends
      // parsing.
      if (numberOfFields > 1) {
        isValid = setStackTraceCaptureMode(keywords[1]);
        if (!isValid) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
              "NDExceptionCaptureSettings: " + "Returning without setting stackTraceCaptureMode,"
                  + " as value is invalid. Default value will be used. Value = "
                  + stackTraceCaptureMode + ".");
          return;
        }
      }

      // When stack trace capture is off, exceptionType and stackTraceMaxDepth keep 0 and 9999 even
      // if those fields were supplied.
      if (stackTraceCaptureMode == 0) {
        if (exceptionCaptureTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
        		  NDExceptionCaptureSettings.class.getSimpleName() + ": " + "Retrurning without setting other fields"
                  + " as the stack trace capturing is disable.");
        return;
      }

      if (numberOfFields > 2) {
        isValid = setExceptionType(keywords[2]);
        if (!isValid) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
              "NDExceptionCaptureSettings: " + "Returning without setting exceptionType,"
                  + " as value is invalid. Default value will be used. Value = "
                  + exceptionType + ".");
          return;
        }
      }

      // With exactly three fields, the type is set and the depth stays at 9999.
      if (numberOfFields <= 3)
        return;
      isValid = setStackTraceMaxDepth(keywords[3]);
      if (!isValid) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
            "NDExceptionCaptureSettings: " + "Returning without setting stackTraceMaxDepth,"
                + " as value is invalid. Default value will be used. Value = "
                + stackTraceMaxDepth + ".");

        return;
      }
    } catch (Exception ex) {
      // Fields set before the exception keep their new values; the rest keep the defaults from
      // setDefaultValues.
      NDListener.logBCIError(Server.TestRunIDValue, NDExceptionCaptureSettings.class.getSimpleName(), "setExceptionCaptureSettings",
          "Error in setting exceptionCaptureSettings, due to exception = " + ex + "." + " Received value = " + strKeywordValue
              + ".");
    }
  }

  /**
   * Resets every instance field except exceptionRate and exceptionCaptureTraceLevel, which keep
   * their current values.
   */
  private void setDefaultValues() {
    exceptionCaptureMode = 0;
    exceptionCauseCaptureMode = 0;
    stackTraceCaptureMode = 0;
    stackTraceMaxDepth = 9999;
    exceptionType = 0;
  }

  /*
   * When NDSourceCodeManager.configuration is not null and has exception capture
   * enabled, the exception capture mode is forced to 0.
   */
  public boolean setExceptionCaptureMode(String exceptionCaptureMode) {
    try {
      if (exceptionCaptureMode != null) {
        // Parsing happens before the override below, so a non-numeric value is still rejected even
        // when the override would apply.
        int temp = Integer.parseInt(exceptionCaptureMode);

        if(null != NDSourceCodeManager.configuration && NDSourceCodeManager.configuration.isEnableExceptionCapture()) {
          temp = 0;
        }

        // The accepted range is 0..2; the forced value 0 always passes.
        if (temp >= 0 && temp <= 2) {
          this.exceptionCaptureMode = temp;
          if (exceptionCaptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
            		NDExceptionCaptureSettings.class.getSimpleName() + ": " + "Setting exceptionCaptureMode " + " Value = "
                + this.exceptionCaptureMode);
          return true;
        } else {
          if (exceptionCaptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: "
                + "Not Setting exceptionCaptureMode," + " as the value is invalid. Value = " + exceptionCaptureMode
                + ".");
          return false;
        }
      } else {
        if (exceptionCaptureTraceLevel > 1)
          NDListener
              .logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: " + "Not Setting exceptionCaptureMode,"
                  + " as the value is null.");
        return false;
      }

    } catch (Exception e) {
      NDListener
          .logBCIError(
              Server.TestRunIDValue,
              NDExceptionCaptureSettings.class.getSimpleName(),
              "setExceptionCaptureMode",
              "Error in setting exceptionCaptureMode, due to exception = " + e
                  + "." + " Received value = " + exceptionCaptureMode + ".");
      return false;
    }
  }

  /**
   * Accepts only 0 or 1; on rejection the field keeps its current value, which is the default 0
   * when called during a settings parse.
   */
  private boolean setExceptionCauseCaptureMode(String exceptionCauseCaptureMode) {
    int temp;

    try {
      if (exceptionCauseCaptureMode != null) {
        temp = Integer.parseInt(exceptionCauseCaptureMode);

        if (temp == 0 || temp == 1) {
          this.exceptionCauseCaptureMode = temp;
          if (exceptionCaptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", NDExceptionCaptureSettings.class
                .getSimpleName()
                + ": Setting exceptionCauseCaptureMode "
                + " Value = "
                + this.exceptionCauseCaptureMode);
          return true;
        } else {
          if (exceptionCaptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            		NDExceptionCaptureSettings.class.getSimpleName() + ": " + "Not Setting exceptionCauseCaptureMode,"
                + " as the value is invalid. Value = " + exceptionCauseCaptureMode + ".");
          return false;
        }
      } else {
        if (exceptionCaptureTraceLevel > 1)
          NDListener
              .logBCITrace(Server.TestRunIDValue, "", "", NDExceptionCaptureSettings.class.getSimpleName() + ": " + "Not Setting exceptionCauseCaptureMode,"
                  + " as the value is null.");
        return false;
      }
    } catch (Exception e) {
      NDListener
          .logBCIError(Server.TestRunIDValue, NDExceptionCaptureSettings.class.getSimpleName(), "setExceptionCauseCaptureMode",
              "Error in setting exceptionCauseCaptureMode, due to exception = "
                  + e + "." + " Received value = "
                  + exceptionCauseCaptureMode + ".");
      return false;
    }
  }

  /**
   * Zero, negative and non-numeric values leave the current limit unchanged. For example, "0" or
   * "abc" keep 500 if it was never changed. A null value makes parseInt throw
   * NumberFormatException, which is logged here.
   */
  public static void parseMaxExceptionCount(String strKeywordValue) {
    try {
      int maxCount = Integer.parseInt(strKeywordValue);
      if (maxCount > 0)
        setMaxExceptionCount(maxCount);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, NDExceptionCaptureSettings.class.getSimpleName(), "parseMaxExceptionCount", "Error in parsing Exception Count ", e);
    }
  }

  /**
   * Null and non-positive values return false without any log from this method; only parse
   * failures reach the error log.
   */
  private boolean setExceptionRate(String rate) {
    int temp;

    try {
      if (exceptionCaptureTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", NDExceptionCaptureSettings.class.getSimpleName() + ": " + "rate = " + rate);
      if (rate == null)
        return false;

      temp = Integer.parseInt(rate);
      if (temp <= 0)
        return false;
      exceptionRate = temp;

      if (exceptionCaptureTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Setting rate " + " Value = " + exceptionRate);
      return true;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, 
    		  NDExceptionCaptureSettings.class.getSimpleName(), "setExceptionRateCaptureMode", 
    		  "Error in setting rate, due to exception = " + e + "." + " Received value = " + rate + ".");
      return false;
    }
  }

  /**
   * Accepts only 0 or 1; the stored value decides whether setExceptionCaptureSettings goes on to
   * parse the type and depth.
   */
  private boolean setStackTraceCaptureMode(String stackTraceCaptureMode) {
    int temp;

    try {
      if (stackTraceCaptureMode != null) {
        temp = Integer.parseInt(stackTraceCaptureMode);

        if (temp == 0 || temp == 1) {
          this.stackTraceCaptureMode = temp;
          if (exceptionCaptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", NDExceptionCaptureSettings.class
                .getSimpleName()
                + ": Setting stackTraceCaptureMode "
                + " Value = "
                + this.stackTraceCaptureMode);
          return true;
        } else {
          if (exceptionCaptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
            		NDExceptionCaptureSettings.class.getSimpleName() + ": " + "Not Setting stackTraceCaptureMode,"
                + " as the value is invalid. Value = " + stackTraceCaptureMode + ".");
          return false;
        }
      } else {
        if (exceptionCaptureTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", NDExceptionCaptureSettings.class.getSimpleName() + ": " + "Not Setting stackTraceCaptureMode,"
              + " as the value is null.");
        return false;
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, NDExceptionCaptureSettings.class.getSimpleName(), "setStackTraceCaptureMode",
          "Error in setting stackTraceCaptureMode, due to exception = " + e
              + "." + " Received value = " + stackTraceCaptureMode + ".");
      return false;
    }
  }

  /**
   * Accepts 0, 1, 3 or 4. A value such as 2 returns false, and setExceptionCaptureSettings then
   * stops before the depth field.
   */
  private boolean setExceptionType(String exceptionTypeValue) {
    int temp;
    try {
      if (exceptionTypeValue != null) {
        temp = Integer.parseInt(exceptionTypeValue);

        if (temp == 0 || temp == 1 || temp == 3 || temp == 4) {
          exceptionType = temp;
          if (exceptionCaptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", NDExceptionCaptureSettings.class.getSimpleName() + ": " + "Setting exceptionType "
                + " Value = " + exceptionType);
          return true;
        } else {
          if (exceptionCaptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", NDExceptionCaptureSettings.class.getSimpleName() + ": " + "Not Setting exceptionType,"
                + " as the value is invalid. Value = " + exceptionTypeValue + ".");
          return false;
        }
      } else {
        if (exceptionCaptureTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", NDExceptionCaptureSettings.class.getSimpleName() + ": " + "Not Setting exceptionType,"
              + " as the value is null.");
        return false;
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, NDExceptionCaptureSettings.class.getSimpleName(), "setexceptionType",
          "Error in setting exceptionType, due to exception = " + e + "."
              + " Received value = " + exceptionTypeValue + ".");
      return false;
    }
  }

  /**
   * Any positive int is accepted, so "1" limits depth to one frame. "0" or "-5" are rejected,
   * leaving 9999 from setDefaultValues.
   */
  private boolean setStackTraceMaxDepth(String stackTraceMaxDepth) {
    int temp;

    try {
      if (stackTraceMaxDepth != null) {
        temp = Integer.parseInt(stackTraceMaxDepth);

        if (temp > 0) {
          this.stackTraceMaxDepth = temp;
          if (exceptionCaptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", NDExceptionCaptureSettings.class
                .getSimpleName()
                + ": Setting stackTraceMaxDepth "
                + " Value = "
                + this.stackTraceMaxDepth);
          return true;
        } else {
          if (exceptionCaptureTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
            		NDExceptionCaptureSettings.class.getSimpleName() + ": " + "Not Setting stackTraceMaxDepth,"
                + " as the value is invalid. Value = " + stackTraceMaxDepth + ".");
          return false;
        }
      } else {
        if (exceptionCaptureTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", NDExceptionCaptureSettings.class.getSimpleName() + ": " + "Not Setting stackTraceMaxDepth,"
              + " as the value is null.");
        return false;
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, NDExceptionCaptureSettings.class.getSimpleName(), "setStackTraceMaxDepth",
          "Error in setting stackTraceMaxDepth, due to exception = " + e
              + "." + " Received value = " + stackTraceMaxDepth + ".");
      return false;
    }
  }

  public int getExceptionCaptureTraceLevel() {
    return exceptionCaptureTraceLevel;
  }

  public int getExceptionCaptureMode() {
    return exceptionCaptureMode;
  }

  public int getExceptionCauseCaptureMode() {
    return exceptionCauseCaptureMode;
  }

  public int getStackTraceCaptureMode() {
    return stackTraceCaptureMode;
  }

  public int getExceptionType() {
    return exceptionType;
  }

  public int getStackTraceMaxDepth() {
    return stackTraceMaxDepth;
  }

  /**
   * True only when the user-defined whitelist exists and has at least one pattern.
   */
  public static boolean isExceptionWLConfigure() {
    if ((null != NDTryCatchCaptureSetting.userDefinedWhiteListPattern) && (NDTryCatchCaptureSetting.userDefinedWhiteListPattern.size() > 0)) {
      return true;
    }
    return false;
  }

  /**
   * Returns false both when no whitelist is set and when the name does not match.
   * isExceptionWLConfigure tells those two cases apart.
   */
  public static boolean isExceptionClassInWhiteList(String className) {
    if ((null != NDTryCatchCaptureSetting.userDefinedWhiteListPattern) && (NDTryCatchCaptureSetting.userDefinedWhiteListPattern.size() > 0)) {
      if (NDSysEx.checkRegExFilterList(className, NDTryCatchCaptureSetting.userDefinedWhiteListPattern)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A match in either the predefined or the user-defined blacklist is enough; a null list is
   * skipped rather than treated as matching.
   */
  public static boolean isExceptionClassInBlackList(String className) {
    if (((null != NDTryCatchCaptureSetting.predefinedBlackListPattern) && NDSysEx.checkRegExFilterList(className, NDTryCatchCaptureSetting.predefinedBlackListPattern))
        || ((null != NDTryCatchCaptureSetting.userDefinedBlackListPattern) && NDSysEx.checkRegExFilterList(className, NDTryCatchCaptureSetting.userDefinedBlackListPattern))) {
      return true;
    }
    return false;
  }

  /**
   * Exceptions thrown while matching are logged only when BCI error logging is on, and the method
   * then returns false.
   */
  public static boolean isTryCatchCaptureCls(String className) {
    try {
      if (null != NDTryCatchCaptureSetting.tryCatchInstrListPattern && NDSysEx.checkRegExFilterList(className, NDTryCatchCaptureSetting.tryCatchInstrListPattern)) {
        return true;
      }
    } 
    catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, NDSysEx.class.getSimpleName(), "isTryCatchCaptureCls", "Exception occured for class : "+ className + " ,Exception : ", e);
      }
    }
    return false;
  }
}
