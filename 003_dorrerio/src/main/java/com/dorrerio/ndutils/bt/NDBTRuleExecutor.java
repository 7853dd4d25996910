/*
 * Keeps the business transaction (BT) naming rules in static fields and uses them to turn a
 * request into a BT name. configureNamingRulesForBT reads rule lines by their leading prefix ("1|"
 * global, "2|" custom, "3|" exclusion, "7|" pattern-based, "8|" method data, "9|" response header,
 * "10|" request header, and a "6" line that can clear all BTs). It builds NDBTRuleBean objects
 * through the private parse and update helpers, then swaps the results into the shared fields.
 * executeRulesAndReturnBTName reads those fields in a fixed order: custom rules, then exclusion
 * rules, then the global rule. resetBTRules puts the rules and flags back to empty defaults.
 */
package com.dorrerio.ndutils.bt;

import com.dorrerio.commons.tags.NDTag;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.tag.NDTransactionTagsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every member is static, so one rule set is shared by every caller in the process and each
 * reconfiguration replaces it for all of them.
 */
public class NDBTRuleExecutor {

	/**
	 * Fallback rule consulted when no custom or exclusion rule decides the name; parseGlobal
	 * replaces it wholesale, and resetBTRules replaces it with a default bean.
	 */
	private static NDBTRuleBean globalRule =new NDBTRuleBean();
	/**
	 * Kept sorted; configureNamingRulesForBT replaces it only when the rule file has no
	 * pattern-based ("7|") line.
	 */
	private static List<NDBTRuleBean> customRules = new ArrayList<NDBTRuleBean>();
	/**
	 * Any rule here that yields a non-null result makes executeRulesAndReturnBTName return null
	 * instead of a name.
	 */
	private static List<NDBTRuleBean> exclusionRules = new ArrayList<NDBTRuleBean>();
    /**
     * setPatternBasedBTObj keeps this true exactly when patternBasedBTObj is non-null;
     * resetBTRules clears it.
     */
    public static boolean isPatternBasedNamingOn = false;
    /**
     * Only configureNamingRulesForBT sets this true, on a "9|" line; only resetBTRules sets it
     * back to false.
     */
    public static boolean isBTfromResponseHeader = false;
    /**
     * Only configureNamingRulesForBT sets this true, on a "10|" line; only resetBTRules sets it
     * back to false.
     */
    public static boolean isBTfromRequestHeader = false;
    private static PatternBasedBT patternBasedBTObj = new PatternBasedBT();
    private static NDMethodDataBT methodDataBtObj = new NDMethodDataBT();
    private static NDRespHeaderDataBT respheaderDataBtObj = new NDRespHeaderDataBT();
    private static NDReqHeaderDataBT reqheaderDataBtObj = new NDReqHeaderDataBT();

    /**
     * Returns whichever instance the last configureNamingRulesForBT call installed, so callers
     * should not cache it across reconfigurations.
     */
    public static NDMethodDataBT getMethodDataBT()
    {
      return methodDataBtObj;
    }
    
     public static NDRespHeaderDataBT getrespHeaderDataBT()
    {
      return respheaderDataBtObj;
    }

     public static NDReqHeaderDataBT getreqHeaderDataBT()
    {
      return reqheaderDataBtObj;
    } 
    
	public static NDBTRuleBean getGlobalRule() {
		return globalRule;
	}

	public static PatternBasedBT getPatternBasedBTObj() {
	  return patternBasedBTObj;
	}

	/**
	 * Passing null switches pattern-based naming off; any non-null object switches it on, keeping
	 * the flag and the object in step.
	 */
	public static void setPatternBasedBTObj(PatternBasedBT patternBasedBTObj) {
         if (null == patternBasedBTObj)
			isPatternBasedNamingOn=false;
         else
            isPatternBasedNamingOn=true;
			
	  NDBTRuleExecutor.patternBasedBTObj = patternBasedBTObj;
	}
	
	/**
	 * Custom rules are tried first and the first non-null name wins. If none matches, a non-null
	 * result from any exclusion rule returns null. Only then is the global rule asked, and it is
	 * the only rule that receives BTHeader. With both lists empty, the result comes straight from
	 * globalRule.
	 */
	public static String executeRulesAndReturnBTName(String uri, String parameters, String httpMethod, String BTHeader) {
		if (NDBTMonitor.getBtMonitorTraceLevel() > 1) {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "executeRulesAndReturnBTName method called.Value of parameters : "
							+ parameters + ", uri - " + uri + ", httpMethod - " + httpMethod);
		}

		String btName = null;

		try {
			if (customRules.size() > 0) {
				for (NDBTRuleBean rule : customRules) {
					btName = rule.executeCustomRule(uri, parameters, httpMethod);
					if (NDBTMonitor.getBtMonitorTraceLevel() > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value of btName - " + btName);

					// Because the lists are sorted when installed, this early return makes list
					// order decide which custom rule names a request that several would match.
					if (null != btName) return btName;
				}
			}

			if (exclusionRules.size() > 0) {
				for (NDBTRuleBean rule : exclusionRules) {
					btName = rule.executeCustomRule(uri, parameters, httpMethod);
					if (NDBTMonitor.getBtMonitorTraceLevel() > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value of btName - " + btName);

					// A match here drops the request from naming altogether rather than naming it
					// by the exclusion rule.
					if (null != btName) return null;
				}
			}

			btName = globalRule.executeGlobalRule(uri, parameters, httpMethod, BTHeader);
			if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value of btName - " + btName);

			return btName;
		} catch (Exception e) {
			// Any failure returns btName as it stood, which is null unless the failure came after
			// a rule had already produced a name.
			return btName;
		}
	}

	/**
	 * Reads a pipe-separated global line: field 1 is the mode, 4 the FromFirst/FromLast order, 5
	 * the segment count or "-", 6 the dynamic segment kind, 7 its argument, and 9 optional tags.
	 * Any exception is caught and logged, leaving the previous globalRule in place.
	 */
	private static void parseGlobal(String ruleLine) {
		if (NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseGlobal method called.Value of ruleLine - " + ruleLine);

		try {
			NDBTRuleBean objNDBTRuleBean = new NDBTRuleBean();
			objNDBTRuleBean.setRuleType((byte) 1);

			// The pipe is escaped because split takes a regex. Trailing empty fields are dropped
			// by split, so a short line throws on a high index and ends in the catch block.
			String[] arrDefaultRule = ruleLine.split("\\|");
			int ruleMode = Integer.parseInt(arrDefaultRule[1]);
			objNDBTRuleBean.setRuleMode((byte) ruleMode);

			// Any other value leaves the bean's default order untouched.
			if (arrDefaultRule[4].equals("FromFirst")) objNDBTRuleBean.setIncludeUriInNameOrder((byte) 1);
			else if (arrDefaultRule[4].equals("FromLast")) objNDBTRuleBean.setIncludeUriInNameOrder((byte) 2);

			if (!arrDefaultRule[5].equals("-")) objNDBTRuleBean.setIncludeUriInNameSegments(arrDefaultRule[5]);

			// A dynamic segment promotes the mode: 1 becomes 3 and any other mode becomes 4. For
			// example, mode 2 with field 6 "Request-Method" ends as mode 4 with dynamic type 4.
			if (!"-".equals(arrDefaultRule[6]) && !"".equals(arrDefaultRule[6])) {
				if (objNDBTRuleBean.getRuleMode() == 1)
					objNDBTRuleBean.setRuleMode((byte) 3);
				else objNDBTRuleBean.setRuleMode((byte) 4);
			}

			if (arrDefaultRule[6].equals("Request-Method")) objNDBTRuleBean.setDynamicSegmentType((byte) 4);
			else if (arrDefaultRule[6].equals("Request-Parameter-Value")) {
				objNDBTRuleBean.setDynamicSegmentType((byte) 5);
				objNDBTRuleBean.setParameterName(arrDefaultRule[7]);
			} else if (arrDefaultRule[6].equals("Request-Header")) {
				objNDBTRuleBean.setDynamicSegmentType((byte) 6);
				objNDBTRuleBean.setHeaderName(arrDefaultRule[7]);
			} else if (arrDefaultRule[6].equals("Request-URI-Segments-Numbers")) {
				objNDBTRuleBean.setDynamicSegmentType((byte) 3);

				// The encoded comma is restored first, so "1%2C3" becomes "1,3" and then the array
				// [1, 3]; a non-numeric entry throws and aborts the parse.
				String encodingRemovedStr = arrDefaultRule[7].replace("%2C", ",");
				String[] arrTemp = encodingRemovedStr.split(",");
				int[] intArr = new int[arrTemp.length];
				for (int k = 0; k < arrTemp.length; k++) {
					intArr[k] = Integer.parseInt(arrTemp[k]);
				}
				objNDBTRuleBean.setUriSegmentNoList(intArr);
			}
			
			// adding tags to global rule
			if(arrDefaultRule.length > 9)
			{
    			String tags = arrDefaultRule[9];
    			NDTransactionTagsManager.parseTransactionTags(tags, "globalRule");
			}

			// Assigned only after every field has parsed, so a malformed line never installs a
			// half-built rule.
			globalRule = objNDBTRuleBean;
		} catch (Exception e) {
			if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning ");
		}
	}

	/**
	 * Shared by custom ("2|") and exclusion ("3|") lines. Field 1 is the mode, 3 the name, 5 the
	 * enabled flag, 6 the priority, 7 the match criteria and 8 the split criteria. Returns null
	 * when criteria are missing, when a helper fails, or on any exception, and the caller then
	 * skips the line.
	 */
	private static NDBTRuleBean parseCustomRule(String ruleLine) {
		if (NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseCustomRule method called.Value of ruleLine - " + ruleLine);

		try {
			NDBTRuleBean objNDBTRuleBean = new NDBTRuleBean();
			objNDBTRuleBean.setRuleType((byte) 2);

			String[] arrCustomRule = ruleLine.split("\\|");

			// An empty or "-" match field means the rule could never match, so it is rejected
			// outright.
			if (arrCustomRule[7].equals("") || arrCustomRule[7].equals("-")) {
				if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Match criteria not found returning arrCustomRule[7] - " + arrCustomRule[7]);
				return null;
			}

			// A mode other than 1, 2, 3, 21 or 8 sets no mode or criteria, yet still yields a bean
			// carrying only name, enabled flag and priority.
			if (arrCustomRule[1].equals("1")) {
				objNDBTRuleBean.setRuleMode((byte) 1);
				objNDBTRuleBean.setMatchingHttpMethod(objNDBTRuleBean.getHTTPMethodValue(arrCustomRule[7]));
			} else if (arrCustomRule[1].equals("2")) {
				objNDBTRuleBean.setRuleMode((byte) 2);
				if (!updateUriMatchCriteria(objNDBTRuleBean, arrCustomRule[7])) {
					if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updation of uriMatch criteria failed - ");
					return null;
				}
			} else if (arrCustomRule[1].equals("3")) {
				objNDBTRuleBean.setRuleMode((byte) 3);
				if (!updateParameterListForMatchCriteria(objNDBTRuleBean, arrCustomRule[7])) {
					if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updation of updateParameterListForMatchCriteria criteria failed ");
					return null;
				}
			} else if (arrCustomRule[1].equals("21")) {
				objNDBTRuleBean.setRuleMode((byte) 21);
				// Modes 21 and 8 read field 8, so a line with fewer fields throws and the rule is
				// dropped.
				if (!updateUriMatchWithSplitCriteria(objNDBTRuleBean, arrCustomRule[7], arrCustomRule[8])) {
					if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updation of updateUriMatchWithSplitCriteria criteria failed ");
					return null;
				}
			} else if (arrCustomRule[1].equals("8")) {
				objNDBTRuleBean.setRuleMode((byte) 8);
				if (!updateMatchCriteriaForAll(objNDBTRuleBean, arrCustomRule[7], arrCustomRule[8])) {
					if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updation of updateMatchCriteriaForAll criteria failed ");
					return null;
				}
			}

			objNDBTRuleBean.setRuleName(arrCustomRule[3]);

			// Only the exact string "0" disables the rule; any other value enables it.
			if (arrCustomRule[5].equals("0")) objNDBTRuleBean.setEnabled(false);
			else objNDBTRuleBean.setEnabled(true);

			objNDBTRuleBean.setPriority(arrCustomRule[6]);

			return objNDBTRuleBean;
		} catch (Exception ex) {
			if (NDBTMonitor.getBtMonitorTraceLevel() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning.. ");

			return null;
		}
	}

	/**
	 * Splits the criteria on commas and routes each entry by prefix: "Method", "URI" or
	 * "Request-Params". Each entry that parses sets the matching isMatch flag, and entries with
	 * other prefixes are ignored.
	 */
	private static boolean updateMatchCriteriaForAll(NDBTRuleBean objNDBTRuleBean, String matchString, String splitString) {
		if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMatchCriteriaForAll method called.Value of matchString - " + matchString
							+ ", splitString -  " + splitString);

		try {
			String[] allMatchCriteria = matchString.split(",");

			for (int i = 0; i < allMatchCriteria.length; i++) {
				if (allMatchCriteria[i].startsWith("Method")) {
					// The whole entry, prefix included, is handed to getHTTPMethodValue.
					objNDBTRuleBean.setMatchingHttpMethod(objNDBTRuleBean.getHTTPMethodValue(allMatchCriteria[i]));
					objNDBTRuleBean.isMatchMethod = true;
				}

				if (allMatchCriteria[i].startsWith("URI")) {
					if (!updateUriMatchCriteria(objNDBTRuleBean, allMatchCriteria[i])) {
						if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "uupdateUriMatchCriteria failed");
						return false;
					}
					objNDBTRuleBean.isMatchURI = true;
				}

				if (allMatchCriteria[i].startsWith("Request-Params")) {
					if (!updateParameterListForMatchCriteria(objNDBTRuleBean, allMatchCriteria[i])) {
						if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateParameterListForMatchCriteria failed");
						return false;
					}
					objNDBTRuleBean.isMatchParam = true;
				}
			}

			// The split part is mandatory here: "-" has no "[", so the substring in
			// updateSplitCriteria throws and this returns false, rejecting the mode-8 rule.
			if (!updateSplitCriteria(objNDBTRuleBean, splitString)) {
				if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateSplitCriteria failed");
				return false;
			}

		} catch (Exception e) {
			if (NDBTMonitor.getBtMonitorTraceLevel() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning..");
			return false;
		}
		return true;
	}

	/**
	 * Unlike mode 8, an empty or "-" split string is accepted here, leaving a rule that matches on
	 * the URI only.
	 */
	private static boolean updateUriMatchWithSplitCriteria(NDBTRuleBean objNDBTRuleBean, String matchString, String splitString) {
		if (NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateUriMatchWithSplitCriteria method called. Value of matchString - " + matchString + ", " + "splitString - " + splitString);

		try {
			if (!updateUriMatchCriteria(objNDBTRuleBean, matchString)) {
				if (NDBTMonitor.getBtMonitorTraceLevel() > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateUriMatchCriteria failed ");
				return false;
			}

			if ("".equals(splitString) || "-".equals(splitString)) {
				if (NDBTMonitor.getBtMonitorTraceLevel() > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "split condition not provided failed");
				return true;
			}
			updateSplitCriteria(objNDBTRuleBean, splitString);

		} catch (Exception e) {
			if (NDBTMonitor.getBtMonitorTraceLevel() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning from method updateUriMatchWithSplitCriteria");
			return false;
		}
		return true;
	}

	/**
	 * Reads the key=value text between the first "[" and the first "]". "MethodValue" gives
	 * splitting mode 2, and "Parameter-Name" gives mode 1 with the name stored. Any other key
	 * gives URI splitting (mode 0): "First-N-Segments" sets sub-mode 0, "Last-N-Segments" sets 1,
	 * and anything else sets 2 with a segment list. For example, "[Last-N-Segments=2]" gives
	 * splitting 0, sub-mode 1 and segments "2".
	 */
	private static boolean updateSplitCriteria(NDBTRuleBean objNDBTRuleBean, String splitString) {
		if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateSplitCriteria method called.Value of splitString - " + splitString);

		try {
			String inputString = splitString.substring(splitString.indexOf("[") + 1, splitString.indexOf("]"));
			// this inputString splits not on &&
			// this split on a character
			String[] arrSplitKeyValue = inputString.split("=");

			if ("MethodValue".equals(arrSplitKeyValue[0])) {
				objNDBTRuleBean.setSplittingMode((byte) 2);
			} else if ("Parameter-Name".equals(arrSplitKeyValue[0])) {
				objNDBTRuleBean.setSplittingMode((byte) 1);
				objNDBTRuleBean.setParameterName(arrSplitKeyValue[1]);
			} else {
				objNDBTRuleBean.setSplittingMode((byte) 0);
				if ("First-N-Segments".equals(arrSplitKeyValue[0])) {
					objNDBTRuleBean.setSplitUriMode((byte) 0);
					objNDBTRuleBean.setIncludeUriInNameSegments(arrSplitKeyValue[1]);
				} else if ("Last-N-Segments".equals(arrSplitKeyValue[0])) {
					objNDBTRuleBean.setSplitUriMode((byte) 1);
					objNDBTRuleBean.setIncludeUriInNameSegments(arrSplitKeyValue[1]);
				} else {
					objNDBTRuleBean.setSplitUriMode((byte) 2);

					// "[Segments=1%2C4]" becomes the list [1, 4]; a missing value or a non-numeric
					// entry throws and the method returns false.
					String encodingRemovedStr = arrSplitKeyValue[1].replace("%2C", ",");
					String[] segmentList = encodingRemovedStr.split(",");
					int[] uriSegmentList = new int[segmentList.length];

					for (int i = 0; i < segmentList.length; i++) {
						uriSegmentList[i] = Integer.parseInt(segmentList[i]);
					}
					objNDBTRuleBean.setSplitUriSegmentNoList(uriSegmentList);
				}
			}

		} catch (Exception e) {
			if (NDBTMonitor.getBtMonitorTraceLevel() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning from updateSplitCriteria method");
			return false;
		}
		return true;
	}

	/**
	 * Each comma entry looks like "[input1=... && input2=name && input3=op && input4=value]". For
	 * example, "[input1=x && input2=id && input3=equals && input4=5]" adds (false, "id", 0, "5").
	 * Entries are appended to the bean's list, so earlier entries remain on a later failure, but
	 * the callers then discard the bean.
	 */
	private static boolean updateParameterListForMatchCriteria(NDBTRuleBean objNDBTRuleBean, String parameterList) {
		if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateParameterListForMatchCriteria method called."
							+ "Value of parameterList - " + parameterList);

		try {
			String[] arrTemp = parameterList.split(",");

			for (int i = 0; i < arrTemp.length; i++) {
				String inputString = arrTemp[i].substring(arrTemp[i].indexOf("[") + 1, arrTemp[i].indexOf("]"));

				// The separator needs whitespace on both sides of "&&", so "a&&b" stays one field
				// and the read of the second field throws.
				String[] arrTemp2 = inputString.split("\\s+&&\\s+");

				boolean chkExistence = false;
				String paramName = "";
				// Byte.MIN_VALUE marks "no operation given" and stays on existence entries; it
				// differs from the -1 returned for an unknown operation name.
				byte operationType = Byte.MIN_VALUE;
				String paramValue = "";

				String[] arr = arrTemp2[0].split("=");
				if (arr[0].startsWith("input1")) {
					// Compared case-insensitively; any other value means a value comparison, which
					// needs input3 and input4.
					if ("checkForExistance".equalsIgnoreCase(arr[1])) chkExistence = true;
					else chkExistence = false;
				}
				arr = arrTemp2[1].split("=");

				if (arr[0].startsWith("input2")) {
					paramName = arr[1];
				}

				if (chkExistence) {
					NDBTRuleBean.MatchingURIParameters objMatchingURIParameters = new NDBTRuleBean.MatchingURIParameters(true, paramName,
							operationType, null);
					objNDBTRuleBean.parameters.add(objMatchingURIParameters);
					// An existence check needs no operation or value, so parsing moves on to the
					// next entry in the list.
					continue;
				}

				arr = arrTemp2[2].split("=");

				if (arr[0].startsWith("input3")) {
					operationType = getOperationTypeInByte(arr[1]);
				}

				// split("=") keeps only the text before a second "=", so "input4=a=b" stores "a",
				// and "input4=" alone throws.
				arr = arrTemp2[3].split("=");

				if (arr[0].startsWith("input4")) paramValue = arr[1];

				NDBTRuleBean.MatchingURIParameters objMatchingURIParameters = new NDBTRuleBean.MatchingURIParameters(false, paramName, operationType, paramValue);

				objNDBTRuleBean.parameters.add(objMatchingURIParameters);
			}

		} catch (Exception e) {
			if (NDBTMonitor.getBtMonitorTraceLevel() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning from updateParameterListForMatchCriteria method");
			return false;
		}
		return true;
	}

	/**
	 * Uses lastIndexOf for "]" so a value containing "]" survives. Fields are matched by exact key
	 * in any order, and unknown keys are ignored. For example, "URI[input1=startsWith &&
	 * input2=/api && input3=ActivateReverseCondition]" sets operation 1, value "/api" and reverse
	 * true. A field without "=" throws and returns false.
	 */
	private static boolean updateUriMatchCriteria(NDBTRuleBean objNDBTRuleBean, String matchString) {
		if (NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateUriMatchCriteria method called."+"Value of matchString - " + matchString);

		try {
			String inputString = matchString.substring(matchString.indexOf("[") + 1, matchString.lastIndexOf("]"));

			// this inputString splits on &&
			// this split on a space, &&, and on a space
			String[] inputFields = inputString.split("\\s+&&\\s+");

			for (String field : inputFields) {

				String[] arrValue = field.split("=");

				if ("input1".equals(arrValue[0])) {
					objNDBTRuleBean.setUriOperationType(getOperationTypeInByte(arrValue[1]));
				} else if ("input2".equals(arrValue[0])) {
					objNDBTRuleBean.setMatchUriValue(arrValue[1]);
				} else if ("input3".equalsIgnoreCase(arrValue[0])) {
					if ("ActivateReverseCondition".equals(arrValue[1])) objNDBTRuleBean.setActivateReversCondition(true);
					else objNDBTRuleBean.setActivateReversCondition(false);
				}
			}

		} catch (Exception e) {
			if (NDBTMonitor.getBtMonitorTraceLevel() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "",
							"Returning from updateUriMatchCriteria method");

			return false;
		}
		return true;
	}

	/**
	 * Maps operation names case-insensitively to 0–6, for example "StartsWith" to 1. Unknown names
	 * give -1, and a null name throws inside the callers' try blocks.
	 */
	private static byte getOperationTypeInByte(String operationType) {
		if (operationType.equalsIgnoreCase("EQUALS")) return 0;
		else if (operationType.equalsIgnoreCase("startswith")) return 1;
		else if (operationType.equalsIgnoreCase("endswith")) return 2;
		else if (operationType.equalsIgnoreCase("contains")) return 3;
		else if (operationType.equalsIgnoreCase("matchesRegExp")) return 4;
		else if (operationType.equalsIgnoreCase("notEmpty")) return 5;
		else if (operationType.equalsIgnoreCase("inList")) return 6;

		return -1;
	}

	/**
	 * Clears both rule lists, the global rule and the three source flags, then clears BT data and
	 * installs an empty threshold map.
	 */
	public static void resetBTRules() {
		globalRule=new NDBTRuleBean();
		NDBTRuleExecutor.isPatternBasedNamingOn = false;
		NDBTRuleExecutor.isBTfromResponseHeader = false;
		NDBTRuleExecutor.isBTfromRequestHeader = false;
		customRules = new ArrayList<NDBTRuleBean>();
		exclusionRules = new ArrayList<NDBTRuleBean>();
		clearAllBusinessTransactions();
		NDBTConfigModel.resetDumpMetadataFlag();
		NDBTManager.btNameToIDThresoldObjMap=new ConcurrentHashMap<String, NDBTConfigModel.BTThreashold>();
	}

	/**
	 * Returns false only for a null array. Lines that fail to parse are skipped and the method
	 * still returns true. Custom and exclusion rules are collected into temporaries and assigned
	 * only at the end, while parseGlobal replaces globalRule immediately during the loop.
	 */
	public static boolean configureNamingRulesForBT(String[] linesOfCurrentRuleFile) {
		if (NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "configureNamingRulesForBT method called.");

		if (null == linesOfCurrentRuleFile) return false;

		List<NDBTRuleBean> tmpCustomRules = new ArrayList<NDBTRuleBean>();
		List<NDBTRuleBean> tmpExclusionRules = new ArrayList<NDBTRuleBean>();
		NDBTRuleBean objNdbtRuleBean;
		NDRespHeaderDataBT respheaderDataBt = new NDRespHeaderDataBT();
		NDReqHeaderDataBT reqheaderDataBt = new NDReqHeaderDataBT();
    NDMethodDataBT methodDataBt= new NDMethodDataBT();
		boolean isPatternBasedRulePresnt = false;

		for (String currLine : linesOfCurrentRuleFile) {
			if (currLine.startsWith("1|")) {
				// Cleared per "1|" line so tags from an older global rule do not carry over; a
				// later "1|" line replaces an earlier one.
				NDTransactionTagsManager.globalTag.clear(); // clear old global tags before the new global rule is parsed
				parseGlobal(currLine);
			} else if (currLine.startsWith("2|")) {
				objNdbtRuleBean = parseCustomRule(currLine);
				if (null != objNdbtRuleBean) tmpCustomRules.add(objNdbtRuleBean);
			} else if (currLine.startsWith("3|")) {
				objNdbtRuleBean = parseCustomRule(currLine);
				if (null != objNdbtRuleBean) tmpExclusionRules.add(objNdbtRuleBean);
			} else if (currLine.startsWith("7|")) {
                // "7|" lines only raise a flag, because the pattern generator later reads the
                // whole array itself.
                if (!isPatternBasedRulePresnt)
                  isPatternBasedRulePresnt = true;
              } else if (currLine.startsWith("8|")) {                
                methodDataBt.parseMethodDataBtRule(currLine);
                
                   } else if (currLine.startsWith("9|")) {
                isBTfromResponseHeader=true;
                respheaderDataBt.parseRespHeaderDataBtRule(currLine);

              }else if (currLine.startsWith("10|")) {
                isBTfromRequestHeader=true;
                reqheaderDataBt.parseReqHeaderDataBtRule(currLine);
              } 
              else if (currLine.startsWith("6")&&currLine.indexOf("clearAllBT=1") > 0) clearAllBusinessTransactions();
		}
		PatternBasedBT localPatternObj=null;
		if (isPatternBasedRulePresnt){
			// Reset before generation so the generator starts counting IDs from 1; the final value
			// is copied into uniqueBTMID once registration is done.
			PatternBasedBT.maxBtId=1;
			localPatternObj = PatternBasedBT.generatePatternBasedBTStateMachine(linesOfCurrentRuleFile);
    }else{
			NDBTManager.btNameToIDThresoldObjMap.clear();
    }
		 
    
		// Must come before the loop below, which reads the static patternBasedBTObj rather than
		// localPatternObj. Passing null here also turns pattern naming off.
		setPatternBasedBTObj(localPatternObj);
		// This resets uniqueBTMID to 1; the pattern branch later overrides that with maxBtId.
		clearAllBusinessTransactions();
		if(null!=localPatternObj)
		{
			ArrayList<PatternBasedBTDefinition> listOfPatternDef = patternBasedBTObj.getPatternBasedBTDTO().getpatternBasedBTDefinitionList();
			ConcurrentHashMap<String, NDBTConfigModel.BTThreashold> btNameToIDThresoldObjMap=new ConcurrentHashMap<String, NDBTConfigModel.BTThreashold>();
			ArrayList<NDTag> listOfTags=new ArrayList<NDTag>();
			for (PatternBasedBTDefinition obj : listOfPatternDef)
			{
				int id = obj.getBusinessTransactionId();
				String headerName = obj.getBTHeaderName();
				String headerValue = obj.getBTHeaderValue();
				String name = obj.getTransactionName();
				listOfTags=obj.getListOfTags();
				boolean isTranxAsync=obj.isTranxAsync();
				int selfRuleId = obj.getSelfRuleId(); // getting self rule id
				int parentRuleId = obj.getParentRuleId(); // getting parent rule id
				
				// Definitions with ID -2 are skipped and get no BT entry.
				if(id==-2)
				{
					continue;
				}
					NDBTManager.getIDObjectOfBTForPatternBased(name, listOfTags,id, headerName, headerValue,btNameToIDThresoldObjMap,isTranxAsync, selfRuleId,  parentRuleId);
			}
			// "Others" is registered with ID 1 in the same new map, after all the definitions.
			NDBTManager.getIDObjectOfBTForPatternBased("Others", null,1, "headerName", "headerValue",btNameToIDThresoldObjMap,false, -1,  -1);
			NDBTManager.uniqueBTMID.set(PatternBasedBT.maxBtId);
			// The fully filled map replaces the shared one in a single assignment.
			NDBTManager.btNameToIDThresoldObjMap=btNameToIDThresoldObjMap;
		}
		else
		{
			// In the pattern branch this is skipped, so the previously installed custom and
			// exclusion lists stay as they were.
			Collections.sort(tmpCustomRules);
			Collections.sort(tmpExclusionRules);
			customRules=tmpCustomRules;
			exclusionRules=tmpExclusionRules;
		}
			
      // Carries the condition map from the old method-data object into the new one before it is
      // initialized, swapped in and used for retransforming classes.
      methodDataBt.methodDataConditionMap = methodDataBtObj.methodDataConditionMap;
      methodDataBt.initializeMethodDataBt();
      methodDataBtObj = methodDataBt;  
      
      // retransform classes for the method data BT rules
      methodDataBt.retransformClasses();
      
      // Both header objects are replaced on every call, even when no "9|" or "10|" line was
      // present.
      respheaderDataBt.initializeRespHeaderDataBt();
      respheaderDataBtObj = respheaderDataBt;
      
      reqheaderDataBt.initializeReqHeaderDataBt();
      reqheaderDataBtObj = reqheaderDataBt;
  
		return true;
	}

	/**
	 * Resets monitor data, writes a record through NDSys.dump11Record, resets the dump-metadata
	 * flag, and restarts BT ID numbering at 1.
	 */
	private static void clearAllBusinessTransactions() {
		NDBTMonitor.resetAllDataOnDemand();
		NDSys.dump11Record("7", true);
		NDBTConfigModel.resetDumpMetadataFlag();
    NDBTManager.uniqueBTMID.set(1);
	}	
	
}
