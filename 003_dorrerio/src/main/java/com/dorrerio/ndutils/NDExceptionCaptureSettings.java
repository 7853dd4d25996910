/*
 * Parses a semicolon-separated settings message of keyword=value pairs into exception capture
 * settings. Some settings are held on this instance, and some go to shared static state in
 * NDExceptionStats and NDExceptionMonitor. parseExceptionCaptureSettings hands each pair to
 * setExceptionCapturetArguments, which routes the trace level, the %20-separated instrExceptions
 * tuple and the exception filter list to their parsers. Each field setter validates one string,
 * stores it only when it is in range and returns whether it did, so the tuple parser can stop at
 * the first bad field. Logging depends on the trace level, which an earlier pair in the same
 * message may already have changed.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.exception.NDExceptionMonitor;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Instance fields are reset and refilled in place for each instrExceptions pair, while both filter
 * lists live in static NDExceptionStats fields and so are shared by every instance.
 */
public class NDExceptionCaptureSettings {

	private int exceptionCaptureMode = 0;
	private int stackTraceCaptureMode = 0;
	private int exceptionCauseCaptureMode = 0;
	private int exceptionType = 0;
	/**
	 * The default depth applies when the tuple has no fourth field or stack trace mode is 0, and
	 * setDefaultValues must restore this same number.
	 */
	private int stackTraceMaxDepth = 9999;

	/**
	 * setDefaultValues does not reset this field, so a level set by one message carries into later
	 * ones; the setters here write their trace lines only when it is above 1.
	 */
	private int exceptionCaptureTraceLevel = 0;

	/**
	 * This method parse the received message and set corresponding values
	 * It will remove exception list from exception stats if message will not contain 'ndExceptionFilterList'
	 */
	public void parseExceptionCaptureSettings(String clientMsg) {

		// Pairs are handled in message order, so in
		// "captureExceptionTraceLevel=2;instrExceptions=1%201" the new level already controls
		// logging while the tuple is parsed.
		String[] wholeArgs = clientMsg.split(";");
		
		// The substring test runs on the whole message; without this reset, a filter list from an
		// earlier message would stay active when a later message leaves the key out.
		if(!clientMsg.contains("ndExceptionFilterList")) {
			NDExceptionStats.exceptionFilterList.clear();
			NDExceptionStats.setFilteringEnabled(false);
		}

		for (int i = 0; i < wholeArgs.length; i++)
			setExceptionCapturetArguments(wholeArgs[i], clientMsg);
	}

	/**
	 * This method set the list of exception for filtering
	 */
	public static void parseExceptionFilteringList(String exceptionFilterList) {
		String[] allFilteringExceptions = null;
		String currElement = null;
		try {
			// The shared list is cleared first, so a new value replaces the previous list rather
			// than adding to it.
			NDExceptionStats.exceptionFilterList.clear();
			if(exceptionFilterList.equalsIgnoreCase("NA") || exceptionFilterList.isEmpty()) { //NA or an empty value means no filtering list.
				NDExceptionStats.setFilteringEnabled(false);
				return;
			}
			// Entries are not trimmed, so "A, B" stores "A" and " B"; the contains check drops
			// repeats, so "A,B,A" yields two entries.
			allFilteringExceptions = exceptionFilterList.split(",");
			for(int i = 0; i < allFilteringExceptions.length; i++) {
				currElement = allFilteringExceptions[i].toString();
				if(!NDExceptionStats.exceptionFilterList.contains(currElement)) {
					NDExceptionStats.exceptionFilterList.add(currElement);
				}
			}

		} catch (Exception e) {
			// Entries added before the failure stay in the list.
			NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionCaptureSettings", "ParseExceptionFilteringList", "Exception occured in parsing filteringlist.", e);
		}
		// Filtering is switched on only when at least one entry was stored.
		if (NDExceptionStats.exceptionFilterList.size() > 0) {
			NDExceptionStats.setFilteringEnabled(true);
		}

	}
	
	/**
	 * Builds a fresh set and publishes it with a single assignment, so the shared field never
	 * holds a half-filled set; if anything throws before that, the previous set stays in place,
	 * and duplicates collapse in the HashSet.
	 */
	public static void parseExceptionThrowingClassFilteringList(String[] exceptionFilterList) {
		try {
			Set<String> throwingClassFilterList = new HashSet<>();
			
			for(int i = 0; i < exceptionFilterList.length; i++) {
				// Entries that start with '#' or contain no dot are dropped, e.g. "# note" and
				// "Foo" are skipped while "com.a.Foo" is kept.
				if (exceptionFilterList[i].startsWith("#") || !exceptionFilterList[i].contains(".") || null == exceptionFilterList[i]) {
					// The skip is logged only when NDSys.getBCITrace() is above 0.
					if(NDSys.getBCITrace() > 0)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "line is commented or null, hence going for next entry");
					continue;
				}
				throwingClassFilterList.add(exceptionFilterList[i]);
			}
			NDExceptionStats.exceptionThrowingClasseFilterList = throwingClassFilterList;
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionCaptureSettings", "parseExceptionThrowingClassFilteringList", "Exception occured in parsing throwing class filteringlist.", e);
		}
	}

	/**
	 * Handles one keyword=value pair; the value used is only the text between the first and second
	 * '='.
	 */
	private void setExceptionCapturetArguments(String keyValue, String clientMsg) {

		//Each argument is keyword=value
		String[] keywordAndValue = keyValue.split("=", -1);
		// Splitting with limit -1 keeps a trailing empty value, so "ndExceptionFilterList=" passes
		// an empty string, which turns filtering off; keys other than these three are ignored.
		if (keywordAndValue[0].equals("captureExceptionTraceLevel")) {
			setExceptionCaptureTraceLevel(keywordAndValue[1]);

		} else if (keywordAndValue[0].equals("instrExceptions")) {
			setExceptionCaptureSettings(keywordAndValue[1]);

		} else if (keywordAndValue[0].equals("ndExceptionFilterList")) {
			parseExceptionFilteringList(keywordAndValue[1]);
		}

	}

	/**
	 *  Validate exceptionTraceLevelStr value , it should be an integer between 0 and 10
	 *  save it if all condition is true. Do not allow to set invalid value 
	 */
	public boolean setExceptionCaptureTraceLevel(String strKeywordValue) {
		try {
			if (strKeywordValue != null) {
				// A non-numeric value throws NumberFormatException, which the catch below handles
				// by keeping the previous level.
				int temp = Integer.parseInt(strKeywordValue);
				// Example: "10" is stored, while "11" or "-1" is rejected and the old level is
				// kept.
				if (temp >= 0 && temp <= 10) {
					exceptionCaptureTraceLevel = temp;
					// The monitor's static field receives the same value, so the monitor shares
					// the level set here.
					NDExceptionMonitor.traceLevel = exceptionCaptureTraceLevel;
					if(exceptionCaptureTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Setting exceptionCaptureTraceLevel  Value = " + strKeywordValue);
					return true;
				} else {
					if(exceptionCaptureTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Not setting exceptionCaptureTraceLevel as value is invalid. Received Value = " + strKeywordValue + ". Default value will be used. Default value = " + exceptionCaptureTraceLevel );
					return false;
				}
			} else {
				if(exceptionCaptureTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Not setting exceptionCaptureTraceLevel as value is invalid. Received Value = " + strKeywordValue + ". Default value will be used. Default value = " + exceptionCaptureTraceLevel );
				return false;
			}
		} catch (Exception ex) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionCaptureSettings", "setExceptionCaptureTraceLevel",
					"Error in setting exceptionCaptureTraceLevel due to exception " + ex + ". Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + exceptionCaptureTraceLevel);
			return false;
		}

	}

	/**
	 * All settings are reset to defaults first. Stops at the first null or invalid value, the remaining
	 * settings keep their default values.
	 * If stack trace capture mode is 0, exception type and stack trace depth keep their default values.
	 */
	private void setExceptionCaptureSettings(String strKeywordValue) {

		// The five tuple fields are reset first, so a shorter tuple such as "1" leaves stack trace
		// mode, cause mode, type and depth at their defaults rather than at values from an earlier
		// message.
		setDefaultValues();

		try {
			if (strKeywordValue == null || "".equals(strKeywordValue)) {
				if(exceptionCaptureTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Retrurning without setting ExceptionCaptureSettings, as arguments are not provided.");
			}

			//Split keywords
			String[] keywords = strKeywordValue.split("%20");

			// The field count decides which positions are read; e.g. "1%201%203%2050%201" splits
			// into five fields: capture mode 1, stack trace mode 1, exception type 3, depth 50 and
			// cause mode 1.
			int numberOfFields = keywords.length;

			boolean isValid = setExceptionCaptureMode(keywords[0]);
			if (isValid == false) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Returning without setting " + "exceptionCaptureMode" + ", as value is invalid. Default value will be used. Value = " + exceptionCaptureMode + ".");
				return;
			}

			// Cause mode at index 4 is read before the stack trace mode check, so it applies even
			// when stack trace capture is off; e.g. "1%200%200%200%201" sets cause mode 1 and then
			// stops before type and depth.
			if (numberOfFields > 4) {
				isValid = setExceptionCauseCaptureMode(keywords[4]);
				if (isValid == false) {
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Returning without setting " + "exceptionCauseCaptureMode" + ", as value is invalid. Default value will be used. Value = " + exceptionCauseCaptureMode + ".");
					return;
				}
			}

			if (numberOfFields > 1) {
				isValid = setStackTraceCaptureMode(keywords[1]);
				if (isValid == false) {
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Returning without setting " + "stackTraceCaptureMode" + ", as value is invalid. Default value will be used. Value = " + stackTraceCaptureMode + ".");
					return;
				}
			}

			//If stackTraceCaptureMode is 0, skip setting any further value. No need to setting other values. 
			if (stackTraceCaptureMode == 0 ) {
				// Reached when stack trace mode is 0, whether parsed or left at its default
				// because the tuple has one field; type and depth then stay at 0 and 9999.
				if(exceptionCaptureTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Retrurning without setting other fields as the stack trace capturing is disable.");
				return;
			}

			// Type and depth are read only when stack trace mode is 1, because mode 0 returned
			// above.
			if (numberOfFields > 2) {
				isValid = setExceptionType(keywords[2]);
				if (isValid == false) {
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Returning without setting " + "exceptionType" + ", as value is invalid. Default value will be used. Value = " + exceptionType + ".");
					return;
				}
			}

			if (numberOfFields > 3) {
				isValid = setStackTraceMaxDepth(keywords[3]);
				if (isValid == false) {
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Returning without setting " + "stackTraceMaxDepth" + ", as value is invalid. Default value will be used. Value = " + stackTraceMaxDepth + ".");
					return;
				}
			}

		} catch (Exception ex) {
			// Any runtime exception in the steps above ends here; fields set before it keep their
			// new values and the rest keep the defaults from setDefaultValues.
			NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionCaptureSettings", "setExceptionCaptureSettings",
					"Error in setting exceptionCaptureSettings, due to exception = " + ex + ". Received value = " + strKeywordValue + ".");
			return;
		}
	}

	/**
	 * exceptionCaptureTraceLevel is left alone here, because only its own keyword pair sets it.
	 */
	private void setDefaultValues() {
		exceptionCaptureMode = 0;
		exceptionCauseCaptureMode = 0;
		stackTraceCaptureMode = 0;
		stackTraceMaxDepth = 9999;
		exceptionType = 0;
	}

	/**
	 *  Validate exceptionCaptureMode value , it should  be an integer between 0 and 2.
	 *  save it if all condition is true. Do not allow to set invalid value 
	 */
	public boolean setExceptionCaptureMode(String exceptionCaptureMode) {
		try {
			if (exceptionCaptureMode != null) {
				
				int temp = Integer.parseInt(exceptionCaptureMode);
				// Capture mode is forced to 0 when the source code configuration has exception capture enabled.
				if (null != NDSourceCodeManager.configuration && NDSourceCodeManager.configuration.isEnableExceptionCapture())
					temp = 0;
				// With the override active, any parsable integer, even 7, becomes 0 and is
				// accepted, so the tuple parser goes on to the next fields; a non-numeric string
				// still fails earlier in parseInt.
				if (temp >= 0 && temp <= 2) {
					this.exceptionCaptureMode = temp;
					if(exceptionCaptureTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Setting exceptionCaptureMode  Value = " + this.exceptionCaptureMode);
					return true;
				} else {
					if(exceptionCaptureTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Not Setting exceptionCaptureMode, as the value is invalid. Value = " + exceptionCaptureMode
							+ ".");
					return false;
				}
			} else {
				if(exceptionCaptureTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Not Setting exceptionCaptureMode, as the value is null.");
				return false;
			}
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionCaptureSettings", "setExceptionCaptureMode",
					"Error in setting exceptionCaptureMode, due to exception = " + e + ". Received value = " + exceptionCaptureMode + ".");
			return false;
		}
	}

	/**
	 *  Validate exceptionCauseCaptureMode value , it should  be an integer and should be 0 or 1.
	 *  Save it if all condition is true. Do not allow to set invalid value
	 */
	private boolean setExceptionCauseCaptureMode(String exceptionCauseCaptureMode) {
		try {
			if (exceptionCauseCaptureMode != null) {
				
				int temp = Integer.parseInt(exceptionCauseCaptureMode);
				// Only 0 and 1 pass; since cause mode is checked second, "2" stops the tuple
				// parser and leaves stack trace mode, type and depth at their defaults.
				if (temp == 0 || temp == 1) {
					this.exceptionCauseCaptureMode = temp;
					if(exceptionCaptureTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Setting exceptionCauseCaptureMode  Value = " + this.exceptionCauseCaptureMode);
					return true;
				} else {
					if(exceptionCaptureTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Not Setting exceptionCauseCaptureMode, as the value is invalid. Value = " + exceptionCauseCaptureMode
							+ ".");
					return false;
				}
			} else {
				if(exceptionCaptureTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Not Setting exceptionCauseCaptureMode, as the value is null.");
				return false;
			}
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionCaptureSettings", "setExceptionCauseCaptureMode",
					"Error in setting exceptionCauseCaptureMode, due to exception = " + e + ". Received value = " + exceptionCauseCaptureMode + ".");
			return false;
		}
	}

	/**
	 *  Validate stackTraceCaptureMode value , it should  be an integer and should be 0 or 1.
	 *  Save it if all condition is true. Do not allow to set invalid value
	 */
	private boolean setStackTraceCaptureMode(String stackTraceCaptureMode) {
		try {
			if (stackTraceCaptureMode != null) {
				
				int temp = Integer.parseInt(stackTraceCaptureMode);
				// Any value other than 0 or 1 stops the tuple parser, so type and depth keep their
				// defaults.
				if (temp == 0 || temp == 1) {
					this.stackTraceCaptureMode = temp;
					if(exceptionCaptureTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Setting stackTraceCaptureMode  Value = " + this.stackTraceCaptureMode);
					return true;
				} else {
					if(exceptionCaptureTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Not Setting stackTraceCaptureMode, as the value is invalid. Value = " + stackTraceCaptureMode
							+ ".");
					return false;
				}
			} else {
				if(exceptionCaptureTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Not Setting stackTraceCaptureMode, as the value is null.");
				return false;
			}
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionCaptureSettings", "setStackTraceCaptureMode",
					"Error in setting stackTraceCaptureMode, due to exception = " + e + ". Received value = " + stackTraceCaptureMode + ".");
			return false;
		}
	}

	/**
	 * Validate exceptionType value , it should be an integer and it should not any other value than 0, 1, 3 or 4
	 * save it if all condition is true. Do not allow to set invalid value 
	 */
	private boolean setExceptionType(String exceptionType) {
		try {
			if (exceptionType != null) {
				
				int temp = Integer.parseInt(exceptionType);
				// 2 is rejected; e.g. "2" returns false, and the depth field is then never read.
				if (temp == 0 || temp == 1 || temp == 3 || temp == 4) {
					this.exceptionType = temp;
					if(exceptionCaptureTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Setting exceptionType  Value = " + this.exceptionType);
					return true;
				} else {
					if(exceptionCaptureTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Not Setting exceptionType, as the value is invalid. Value = " + exceptionType
							+ ".");
					return false;
				}
			} else {
				if(exceptionCaptureTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Not Setting exceptionType, as the value is null.");
				return false;
			}
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionCaptureSettings", "setexceptionType",
					"Error in setting exceptionType, due to exception = " + e + ". Received value = " + exceptionType + ".");
			return false;
		}
	}

	/**
	 * Validate stackTraceMaxDepth value , it should be an integer and should be greater than 0
	 * save it if all condition is true. Do not allow to set invalid value 
	 */
	private boolean setStackTraceMaxDepth(String stackTraceMaxDepth) {
		try {
			if (stackTraceMaxDepth != null) {
				
				int temp = Integer.parseInt(stackTraceMaxDepth);
				// Any positive int passes, e.g. "1" or "2147483647"; "0" and negative values fail
				// this test, and numbers beyond int range fail in parseInt.
				if (temp > 0) {
					this.stackTraceMaxDepth = temp;
					if(exceptionCaptureTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Setting stackTraceMaxDepth  Value = " + this.stackTraceMaxDepth);
					return true;
				} else {
					if(exceptionCaptureTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Not Setting stackTraceMaxDepth, as the value is invalid. Value = " + stackTraceMaxDepth
							+ ".");
					return false;
				}
			} else {
				if(exceptionCaptureTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExceptionCaptureSettings: Not Setting stackTraceMaxDepth, as the value is null.");
				return false;
			}
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionCaptureSettings", "setStackTraceMaxDepth",
					"Error in setting stackTraceMaxDepth, due to exception = " + e + ". Received value = " + stackTraceMaxDepth + ".");
			return false;
		}
	}

	/**
	 * The getters return whatever the latest parse left, which after a tuple parse that stopped
	 * early is a mix of new values and defaults.
	 */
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



}
