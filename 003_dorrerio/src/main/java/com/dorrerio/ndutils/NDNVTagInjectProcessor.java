/*
 * Parses a pipe-separated rule file into policy rules, which decide per request whether an NV tag
 * may be injected, and configuration rules, which say what tag to insert and next to which HTML
 * element. Request matchers compare a policy rule with the current transaction context and the
 * request, reached through reflection. Response helpers check the response content type and
 * buffer, splice the tag into the body as a String, byte array, char array or server buffer, and
 * grow Content-Length and buffer limits by the tag length. The context's NV-tag-injecting flag
 * ties these together: each injector writes only while it is true and then clears it, and the
 * length helpers add the tag length only once it is false. Rule lists are rebuilt under a lock and
 * published by swapping volatile references.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.bt.NDMethodDataBT;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NDNVTagInjectProcessor
{
	/**
	 * Policy rules in file order. Matchers iterate this list without locking, so it is never
	 * changed in place; configureNamingRulesForNVTagInjecting and resetInjectingNVTagRules swap in
	 * a whole new list instead.
	 */
	public static volatile List<NDNVTagInjectingUrl> policyRuleListforInjectingNVTag = new ArrayList<NDNVTagInjectingUrl>();
	/**
	 * Configuration rules. Only the first "2|" line of a rule file is parsed, so after
	 * configureNamingRulesForNVTagInjecting this list holds at most one entry, and most injectors
	 * read only its first element.
	 */
	public static volatile List<NDNVTagInjectingJavascriptCode> configRuleListforInjectingNVTag = new ArrayList<NDNVTagInjectingJavascriptCode>();
	/**
	 * Scratch list filled by policyRuleForInjectingNVTag while a rule file is parsed; it is only
	 * touched from inside the synchronized configure method through the private parsers it calls.
	 */
	private static List<NDNVTagInjectingUrl> pendingPolicyRuleList = new ArrayList<NDNVTagInjectingUrl>();
	/**
	 * Scratch list for the configuration line, handled the same way as pendingPolicyRuleList.
	 */
	private static List<NDNVTagInjectingJavascriptCode> pendingConfigRuleList = new ArrayList<NDNVTagInjectingJavascriptCode>();
	/**
	 * Upper-cased response content types accepted by matchContentType when
	 * isCheckContentTypeInResponse is true; parseAndSetNVInjectingTagConfiguration clears and
	 * refills it.
	 */
	public static List <String> listOfContentType = new ArrayList<>();
	/**
	 * Set from the first token of the keyword value and reported by isEnableNVInjectViaJavaAgent.
	 */
	public static boolean enableNVInjectViaJavaAgent = false;
	/**
	 * When true, matchContentType accepts only the types in listOfContentType; when false it
	 * accepts text/html alone.
	 */
	public static boolean isCheckContentTypeInResponse = false;
	/**
	 * Rebuilds both rule lists from the rule file lines. A null file replaces both lists with
	 * empty ones, so it leaves no rules and returns false.
	 */
	public static synchronized boolean configureNamingRulesForNVTagInjecting(String[] linesOfCurrentRuleFile)
	{
		if (NDSys.getBCITrace() > 2)
		{
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "configureNamingRulesForInjectgnfNVTag method called.");
		}
		// Fresh pending lists are filled and only then assigned to the volatile fields, so a
		// concurrent matcher sees either the complete old lists or the complete new ones, never a
		// half-parsed file.
		pendingPolicyRuleList = new ArrayList<NDNVTagInjectingUrl>();
		pendingConfigRuleList = new ArrayList<NDNVTagInjectingJavascriptCode>();
		int count=0;

		if(null == linesOfCurrentRuleFile)
		{
			if (NDSys.getBCITrace() > 2)
			{
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "rule file for injecting NV Tag is null");
			}
			// A null file still publishes the empty lists, so rules from an earlier file stop
			// applying.
			policyRuleListforInjectingNVTag = pendingPolicyRuleList;
			configRuleListforInjectingNVTag = pendingConfigRuleList;
			return false;
		}
		for (String currLine : linesOfCurrentRuleFile)
		{
			// Empty lines, lines starting with "#" and lines starting with a space are skipped;
			// every other line is dispatched on its leading record type, and lines of any other
			// type are ignored without a trace.
			if ((currLine.length() != 0) && !(currLine.startsWith("#") || currLine.startsWith(" ")))
			{
				if (currLine.startsWith("1|"))
				{
					policyRuleForInjectingNVTag(currLine);
				}
				else if (currLine.startsWith("2|") && count==0)
				{
					// The count guard means only the first "2|" line is parsed. The count rises
					// even when that line is rejected for too few fields, so a later valid "2|"
					// line is still ignored.
					configurationOfInjectingNVTag(currLine);
					count++;
				}
			}  
			else
			{
				if (NDSys.bciTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid line found, so ignoring.");
			}
		}
		policyRuleListforInjectingNVTag = pendingPolicyRuleList;
		configRuleListforInjectingNVTag = pendingConfigRuleList;
		// Returns true even when no line produced a rule.
		return true;
	}

	/**
	 * Parses a configuration line split on "|": index 2 is the HTML element text to search for,
	 * index 3 the before/after flag kept as text and parsed at injection time, and index 5 the tag
	 * to insert. Example: "2|x|</head>|1|y|<script></script>" gives element "</head>", flag "1"
	 * and that script tag. String.split drops trailing empty fields, so "2|x|</head>|1|y|" yields
	 * only five parts and is dropped by the length check below.
	 */
	private static void configurationOfInjectingNVTag(String currLine)
	{
		try
		{
			NDNVTagInjectingJavascriptCode nvTagInjectingConfigRuleBean = new NDNVTagInjectingJavascriptCode();
			String[] arrDefaultRule = currLine.split("\\|");
			if (arrDefaultRule.length < 6)
			{
				return;
			}
			nvTagInjectingConfigRuleBean.setHtmlElementTag(arrDefaultRule[2].trim());
			nvTagInjectingConfigRuleBean.setBeforeAfter(arrDefaultRule[3].trim());
			nvTagInjectingConfigRuleBean.setNvTag(arrDefaultRule[5].trim());
			
			pendingConfigRuleList.add(nvTagInjectingConfigRuleBean);
		}
		catch (Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "", "", "configurationOfInjectingNVTag method ... Invalid condition " + e);
		}
	}
	
	/**
	 * Parses a policy line split on "|": index 1 rule name, 2 BT name, 3 URL, 4 file extension, 5
	 * content type as type/subtype, 6 query condition, 7 header condition, 8 HTTP method, 9 enable
	 * and exclude flags. Example: "1|home|bt1|/shop/index.jsp|.jsp|text/html|||GET|1%3A0" gives an
	 * enabled, not excluded rule with no query or header condition. Any unexpected exception drops
	 * the whole line after logging.
	 */
	private static void policyRuleForInjectingNVTag(String ruleLine)
	{
		try
		{
			NDNVTagInjectingUrl policyRuleBeanForInjectingNVTag = new NDNVTagInjectingUrl();
			String[] arrDefaultRule = ruleLine.split("\\|");
			// Because split drops trailing empty fields, a line whose last field is empty has
			// fewer than ten parts and is rejected here.
			if (arrDefaultRule.length < 10)
			{
				if (NDSys.bciTraceLevel > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "length of rule is less than ten" + ruleLine);
				return;
			}
			policyRuleBeanForInjectingNVTag.setRuleName(arrDefaultRule[1].trim());
			policyRuleBeanForInjectingNVTag.setBtName(arrDefaultRule[2].trim());
			policyRuleBeanForInjectingNVTag.setURL(arrDefaultRule[3].trim());
			policyRuleBeanForInjectingNVTag.setUlrFileExtension(arrDefaultRule[4].trim());

			// A type without "/" sets only the type; subType stays null, and the matchers then
			// skip the content-type criterion because it needs both.
			if(null != arrDefaultRule[5] && !arrDefaultRule[5].equals(""))
			{
				String content[] = arrDefaultRule[5].trim().split("\\/");
				policyRuleBeanForInjectingNVTag.setType(content[0].trim());
				if (content.length > 1)
				{
					policyRuleBeanForInjectingNVTag.setSubType(content[1].trim());
				}
			}

			// The condition is name, value and operator separated by the literal text "%3A"; with
			// fewer than three parts no query condition is stored. The operator text is
			// upper-cased before the lookup.
			String conditions[] = arrDefaultRule[6].trim().split("%3A");
			if (conditions.length > 2)
			{
				try
				{
					String queryName = conditions[0].trim();
					String queryValue = conditions[1].trim();					
					byte operationCode = NDMethodDataBT.getOperationCode(conditions[2].trim().toUpperCase());
					queryDataParameter queryparametercondition = new queryDataParameter(queryName, queryValue, operationCode);
					policyRuleBeanForInjectingNVTag.setQueryParameter(queryparametercondition);
				}
				catch (Exception ex)
				{
					// A failed lookup leaves the rule without a query condition instead of
					// dropping the rule.
					policyRuleBeanForInjectingNVTag.setQueryParameter(null);
					if (NDSys.getEnableBCIErrorlog() > 1)
					   	NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method ... rule Name : " + arrDefaultRule[1] + " Invalid condition for querry rule - " + ex);
				}
			}

			// Same three-part layout as the query condition, but the operator text is passed to
			// the lookup without upper-casing.
			String[] header = arrDefaultRule[7].trim().split("%3A");
			if (header.length > 2)
			{
				try
				{
					String headerName = header[0].trim();
					String headerValue = header[1].trim();					
					byte headerOperationCode = NDMethodDataBT.getOperationCode(header[2].trim());
					httpHeaderParameter httpHeadercondition = new httpHeaderParameter(headerName, headerValue, headerOperationCode);
					policyRuleBeanForInjectingNVTag.setHttpHeader(httpHeadercondition);
				}
				catch (Exception ex)
				{
					policyRuleBeanForInjectingNVTag.setHttpHeader(null);
					if (NDSys.getEnableBCIErrorlog() > 1)
					    NDListener.logBCIError(Server.TestRunIDValue, "", "", "parseMethodDataBtRule method ...  rule Name : " + arrDefaultRule[1] + "Invalid condition for header  rule -  " + ex);
				}
			}
			policyRuleBeanForInjectingNVTag.setHttpMethod(arrDefaultRule[8].trim());
			
			// Flags are enable and exclude separated by "%3A"; each is true only for the integer
			// 1. With only the enable part present, exclude keeps its false default.
			if(null != arrDefaultRule[9] && !arrDefaultRule[9].equals(""))
			{
				String[] isActiveCondition = arrDefaultRule[9].trim().split("%3A");

				try
				{				
					// A non-numeric enable value disables the rule rather than rejecting the line.
					policyRuleBeanForInjectingNVTag.setEnable(Integer.parseInt(isActiveCondition[0]) == 1 ? true : false);
				}
				catch(Exception e)
				{
					if(NDSys.getEnableBCIErrorlog() > 2)
						NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "inject", "Exception in parsing isEnable field :" + e);
					policyRuleBeanForInjectingNVTag.setEnable(false);
				}

				if (isActiveCondition.length > 1)
				{
					try
					{
						policyRuleBeanForInjectingNVTag.setExclude(Integer.parseInt(isActiveCondition[1]) == 1 ? true : false);
					}
					catch(Exception e)
					{
						if(NDSys.getEnableBCIErrorlog() > 2)
							NDListener.logBCIError(Server.TestRunIDValue, "NDSys",	"inject", "Exception in parsing isExclude file :" + e);
						policyRuleBeanForInjectingNVTag.setExclude(false);
					}
				}
			}
			// Reached only when none of the steps above threw outside their own catch blocks.
			pendingPolicyRuleList.add(policyRuleBeanForInjectingNVTag);
		}
		catch (Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "policyRuleForInjectingNVTag", "Exception in parsing the nule " + e);

		}
	}

	/**
	 * Query-string condition: the parameter name, the value to compare and the operation code read
	 * by isqueryOperationMatch. The matchers read these package-private fields directly.
	 */
	public static class queryDataParameter
	{
		String queryName = null;
		String queryValue = null;
		byte operationCode;

		public queryDataParameter(String queryName, String queryValue, byte operationCode)
		{
			this.queryName = queryName;
			this.queryValue = queryValue;
			this.operationCode = operationCode;
		}
	}

	/**
	 * Header condition: the header name, the value to compare and the operation code read by
	 * isHeaderMatch.
	 */
	public static class httpHeaderParameter
	{
		String headerName = null;
		String headerValue = null;
		byte headerOperationCode;

		public httpHeaderParameter(String headerName, String headerValue, byte headerOperationCode)
		{
			this.headerName = headerName;
			this.headerValue = headerValue;
			this.headerOperationCode = headerOperationCode;
		}
	}

	/**
	 * One policy rule. The matchers skip any criterion left as an empty string; isEnable and
	 * isExclude decide whether checkRuleForinjectngNVTag tries the rule or stops at it.
	 */
	public static class NDNVTagInjectingUrl
	{
		String ruleName = null;
		String btName = null;
		String URL = null;
		String httpMethod = null;
		String ulrFileExtension = null;
		httpHeaderParameter httpHeader = null;
		queryDataParameter queryParameter = null;
		String type = null;
		String subType = null;
		boolean isEnable = false;
		boolean isExclude = false;

		public String getRuleName() {
			return ruleName;
		}

		public void setRuleName(String ruleName) {
			this.ruleName = ruleName;
		}

		public boolean isEnable() {
			return isEnable;
		}

		public void setEnable(boolean isEnable) {
			this.isEnable = isEnable;
		}

		public boolean isExclude() {
			return isExclude;
		}

		public void setExclude(boolean isExclude) {
			this.isExclude = isExclude;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getSubType() {
			return subType;
		}

		public void setSubType(String subType) {
			this.subType = subType;
		}

		public String getUlrFileExtension() {
			return ulrFileExtension;
		}

		public void setUlrFileExtension(String ulrFileExtension) {
			this.ulrFileExtension = ulrFileExtension;
		}

		public queryDataParameter getQueryParameter() {
			return queryParameter;
		}

		public void setQueryParameter(queryDataParameter queryParameter) {
			this.queryParameter = queryParameter;
		}

		public String getBtName() {
			return btName;
		}

		public void setBtName(String btName) {
			this.btName = btName;
		}

		public String getURL() {
			return URL;
		}

		public void setURL(String uRL) {
			URL = uRL;
		}

		public String getHttpMethod() {
			return httpMethod;
		}

		public void setHttpMethod(String httpMethod) {
			this.httpMethod = httpMethod;
		}

		public httpHeaderParameter getHttpHeader() {
			return httpHeader;
		}

		public void setHttpHeader(httpHeaderParameter httpHeader) {
			this.httpHeader = httpHeader;
		}
	}

	/**
	 * One configuration rule: the tag to insert, the HTML element text that locates the insertion
	 * point, and beforeAfter kept as text, where "1" places the tag before the element and any
	 * other integer after it.
	 */
	public static class NDNVTagInjectingJavascriptCode
	{
		String nvTag = null;
		String HtmlElementTag = null; 
		String beforeAfter = null;

		public String getNvTag() {
			return nvTag;
		}

		public void setNvTag(String nvTag) {
			this.nvTag = nvTag;
		}

		public String getHtmlElementTag() {
			return HtmlElementTag;
		}

		public void setHtmlElementTag(String location) {
			HtmlElementTag = location;
		}

		public String getBeforeAfter() {
			return beforeAfter;
		}

		public void setBeforeAfter(String beforeAfter) {
			this.beforeAfter = beforeAfter;
		}
	}

	/**
	 * Compares the value taken from the request with the rule's value by operation code: 0 equals,
	 * 1 contains, 2 starts with, 3 ends with, 13 not equal, all case-sensitive; any other code
	 * gives false. Example: code 2 with rule value "ab" and request value "abc" gives true. A null
	 * value throws inside, which is logged and answered false.
	 */
	public static boolean isqueryOperationMatch(queryDataParameter condition, String queryValue)
	{
		try
		{
			byte operation = condition.operationCode;

			switch (operation)
			{
				case 0:// ==
					if (queryValue.equals(condition.queryValue))
						return true;
					else
						return false;
		
				case 1:// contain
					if (queryValue.contains(condition.queryValue))
						return true;
					else
						return false;
		
				case 2:// starts with
					if (queryValue.startsWith(condition.queryValue))
						return true;
					else
						return false;
		
				case 3:// ends with
					if (queryValue.endsWith(condition.queryValue))
						return true;
					else
						return false;
		
				case 13:// !=
					if (!queryValue.equals(condition.queryValue))
						return true;
					else
						return false;
		
				default:
					return false;
			}
		}
		catch(Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception in queryOperationMatch" + e);
			return false;
		}

	}

	/**
	 * Same comparison by code as isqueryOperationMatch, applied to a header condition's value.
	 */
	public static boolean isHeaderMatch(httpHeaderParameter condition, String headerValue)
	{
		try
		{
			byte operation = condition.headerOperationCode;

			switch (operation)
			{
				case 0: // ==
					if (headerValue.equals(condition.headerValue))
						return true;
					else
						return false;
		
				case 1: // contain
					if (headerValue.contains(condition.headerValue))
						return true;
					else
						return false;
		
				case 2: // starts with
					if (headerValue.startsWith(condition.headerValue))
						return true;
					else
						return false;
		
				case 3: // ends with
					if (headerValue.endsWith(condition.headerValue))
						return true;
					else
						return false;
		
				case 13: // !=
					if (!headerValue.equals(condition.headerValue))
						return true;
					else
						return false;
		
				default:
					return false;
			}
		}
		catch(Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception in headerOperationMatch" + e);
			return false;
		}
	}
	
	/** Index where queryName stands as a whole parameter name in the raw parameter string, or -1. */
	private static int indexOfQueryName(String querryURL, String queryName)
	{
		int beginQueryIndex = querryURL.indexOf(queryName);
		while (beginQueryIndex != -1)
		{
			int queryNameEnd = beginQueryIndex + queryName.length();
			// A hit counts only when it starts the string or follows "&", and ends the string or
			// is followed by "=" or "&". Example: in "pid=3&id=7" the name id first hits at index
			// 1 after "p" and is rejected; searching again from 2 finds index 6, after "&" and
			// before "=", so 6 is returned.
			if ((beginQueryIndex == 0 || querryURL.charAt(beginQueryIndex - 1) == '&') && (queryNameEnd == querryURL.length() || querryURL.charAt(queryNameEnd) == '=' || querryURL.charAt(queryNameEnd) == '&'))
				return beginQueryIndex;
			// Restarting one past the last hit also finds overlapping candidates; the loop ends
			// once indexOf returns -1.
			beginQueryIndex = querryURL.indexOf(queryName, beginQueryIndex + 1);
		}
		return -1;
	}

	/**
	 * Scans policy rules in list order and returns true at the first enabled, non-excluded rule
	 * that matches. Reaching an excluded rule ends the scan with false whether or not that rule
	 * would match, so its position in the file decides which requests it blocks. Disabled rules
	 * are skipped, and an empty list gives false.
	 */
	public static boolean checkRuleForinjectngNVTag (Object req)
	{
		try
		{
			for(NDNVTagInjectingUrl rulebean : policyRuleListforInjectingNVTag)
			{
				if (rulebean.isEnable && !rulebean.isExclude)
				{
					boolean isRuleMatch = matchtheRuleForInjectingNVTag(rulebean, req);
					if(!isRuleMatch)
					{
						continue;
					}
					else
					{
						return true;
					}
				}
				else if(rulebean.isExclude)
				{
					if (NDSys.getEnableBCIErrorlog() > 1)
					  NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkRuleForinjectngNVTag", "rule is excluded for injecting NV Tag :" + rulebean.getRuleName());	
					return false;
				}
				else
				{
					if (NDSys.getEnableBCIErrorlog() > 1)
					  NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkRuleForinjectngNVTag", "rule disable for injecting NV Tag :" + rulebean.getRuleName());
				}
			}
			
			return false;
		}
		catch(Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkRuleForinjectngNVTag", "Exception occured in matching NV injecting rule :", e);
			return false;
		}
	}

	/**
	 * Checks each criterion the rule sets, in the order BT name, URL, request content type, file
	 * extension, query parameter, header and HTTP method. A failing criterion returns false at
	 * once; a criterion is skipped when the rule leaves it empty or the context has no value for
	 * it, and a null request content type also skips. The result is true only if at least one
	 * criterion was checked and passed, so a rule with every criterion empty never matches.
	 */
	public static boolean matchtheRuleForInjectingNVTag(NDNVTagInjectingUrl rulebean, Object Req)
	{
		try
		{
			boolean isruleMatch = false;
			
			// BT names compare case-insensitively; without a BT object in the context this
			// criterion is skipped.
			if (null != NDTransactionManager.getContext().getBTObj() && !rulebean.btName.equals(""))
			{
				if(!rulebean.btName.equalsIgnoreCase(NDTransactionManager.getContext().getBTObj().getBtName()))
				{
					if (NDSys.getEnableBCIErrorlog() > 2)
					   NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "btName is not Matched - " + NDTransactionManager.getContext().getBTObj().getBtName());
					return false;
				}
				else
				{
					isruleMatch = true;
				}
			}
		
			// The rule URL must equal the whole context URL, ignoring case.
			if (null != NDTransactionManager.getContext().getURL() && !rulebean.getURL().equalsIgnoreCase(""))
			{
				if(!rulebean.getURL().equalsIgnoreCase(NDTransactionManager.getContext().getURL()))
				{
					if (NDSys.getEnableBCIErrorlog() > 2)
					  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "URL is not Matched -" + NDTransactionManager.getContext().getURL());
					return false;
				}
				else
				{
				  isruleMatch = true;
				}
			}
		
			//Content type of the request
			if (null != rulebean.getType() && null != rulebean.getSubType())
			{
				try
				{
					// getContentType is called reflectively on the request object, whatever its
					// class. Example: "text/html; charset=UTF-8" gives type "text" and subtype
					// "html", compared case-insensitively with the rule. A value without "/"
					// throws on the subtype index and fails the rule.
					Method method = Req.getClass().getMethod("getContentType");
					String content = (String)method.invoke(Req);
					if(content != null)
					{
						if (NDSys.getBCITrace() > 1)
						  NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDNVTagInjectProcessor : content type in request" + content);
						String reqContentType[] = content.split("\\;");
						String reqTextType[] = reqContentType[0].split("\\/");
						String reqType = reqTextType[0].trim();
						String reqSubType = reqTextType[1].trim();

						if(!(reqType.equalsIgnoreCase(rulebean.getType()) && reqSubType.equalsIgnoreCase(rulebean.getSubType())))
						{
							if (NDSys.getEnableBCIErrorlog() > 2)
							  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "content type is not matched - " + content);
							return false;
						}
						isruleMatch = true;
					}
				}
				catch(Exception e)
				{
					if (NDSys.getEnableBCIErrorlog() > 1)
					   NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRule", "Exception in finding content-type :" + e);
					return false;
				}
			}
				
			// urlFile Extension
			if(!rulebean.getUlrFileExtension().equals("") && null != NDTransactionManager.getContext().getURL())
			{
				int beginIndex = NDTransactionManager.getContext().getURL().lastIndexOf(".");
                if(beginIndex==-1)
                {
                	if (NDSys.getEnableBCIErrorlog() > 2)
				      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "URL File Extension is not Matched " + NDTransactionManager.getContext().getURL());
					return false; 
                }
                String urlFileExtension = NDTransactionManager.getContext().getURL().substring(beginIndex, NDTransactionManager.getContext().getURL().length());
                if (NDSys.getBCITrace() > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDNVTagInjectProcessor : url file extension" + urlFileExtension);
				
				if(!urlFileExtension.equals(rulebean.getUlrFileExtension()))
				{
					if (NDSys.getEnableBCIErrorlog() > 2)
					  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "URL File Extension is not Matched " + NDTransactionManager.getContext().getURL());
					return false;
				}
				else
				{
					isruleMatch = true;
				}
			}
			
			// Checked only when the rule has a non-empty parameter name and the context has a raw
			// parameter string; a name not found as a whole parameter fails the rule.
			if (null != rulebean.getQueryParameter() && null != NDTransactionManager.getContext().getURLParameters() && !rulebean.getQueryParameter().queryName.equals(""))
			{
				String querryURL = NDTransactionManager.getContext().getURLParameters();
				// The query name is found where it stands as a whole parameter name in the raw
				// parameter string. Its value runs up to the next "&". For example, "a=1&id=7" with
				// name id gives value 7, and "id" with no "=" gives an empty value.
				int beginQueryIndex = indexOfQueryName(querryURL, rulebean.getQueryParameter().queryName);
				if (beginQueryIndex == -1)
				{
					if (NDSys.getEnableBCIErrorlog() > 2)
					    NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "Query parameter is not Matched " + NDTransactionManager.getContext().getURLParameters());
					return false;
				}
				
				// The text from the name onward is cut at the first "&" and then split on "=", so
				// only the part between the first and second "=" is compared; "id=a=b" gives the
				// value "a".
				String temQuerry = querryURL.substring(beginQueryIndex, NDTransactionManager.getContext().getURLParameters().length());
				String[] queryValue = temQuerry.split("&");
				String[] orginalQuery = queryValue[0].split("=");
				String queryNameInURL = orginalQuery[0];
				String queryValueInURL = "";
				if(orginalQuery.length > 1)
				  queryValueInURL = orginalQuery[1];
				if(!isqueryOperationMatch(rulebean.getQueryParameter(), queryValueInURL))
				{
					if (NDSys.getEnableBCIErrorlog() > 2)
					   NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "Query parameter is not Matched " + NDTransactionManager.getContext().getURLParameters());
					return false;
				}
				else
				{
					isruleMatch = true;
				}
			}
			
			// Checked only when the rule gives both a header name and a non-empty header value.
			if (null != rulebean.getHttpHeader() && !rulebean.getHttpHeader().headerName.equals("") && !rulebean.getHttpHeader().headerValue.equals(""))
			{
				try
				{
					// getHeader is called reflectively with the rule's header name; a null header
					// value makes trim throw, which is logged and fails the rule.
					Method method = Req.getClass().getMethod("getHeader",String.class);
					String headerValue = (String)method.invoke(Req,rulebean.getHttpHeader().headerName);
					if (NDSys.getBCITrace() > 1)
					 NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDNVTagInjectProcessor : header Value" + headerValue);
					if(!isHeaderMatch(rulebean.getHttpHeader(), headerValue.trim()))
					{
						if (NDSys.getEnableBCIErrorlog() > 2)
						  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "Header name is not Matched " + headerValue);
						return false;
					}
					isruleMatch = true;
				}
				catch (Exception e)
				{
					NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRule", "Exception in getting header value :" + e);
					return false;
				}

			}
					
			//http Method
			if (!rulebean.getHttpMethod().equals(""))
			{
				try
				{
					Method method = Req.getClass().getMethod("getMethod");
					String httpMethod = ((String)method.invoke(Req)).trim();
					if(!httpMethod.equals(rulebean.getHttpMethod()))
					{
						if (NDSys.getEnableBCIErrorlog() > 2)
						  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "Header method is not matched " + httpMethod);
						return false;
					}
					isruleMatch = true;
				}
				catch (Exception e)
				{
					if (NDSys.getEnableBCIErrorlog() > 1)
					NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRule", "Exception in getting header method value :" + e);
					return false;
				}
			}
			
			if (NDSys.getBCITrace() > 1)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDNVTagInjectProcessor : rule name : " + rulebean.getRuleName() + "is injecting NV Tag : "+ isruleMatch);
			// isruleMatch is still false here only when every criterion was skipped.
			return isruleMatch;
		}
		catch (Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
			  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRule", "Exception in matching rule for injecting NV Tag :" + e);
			
			return false;
		}
	}

	/**
	 * Injects into a whole response body held as a String, using the first configuration rule. The
	 * first occurrence of the element text is replaced by itself with the tag in front (flag 1) or
	 * behind (any other integer). Example: element "</head>", flag 0 and tag "<script></script>"
	 * turn "<head></head>" into "<head></head><script></script>". The input is returned unchanged
	 * on an empty setting, an unparsable flag, a missing element or an already cleared context
	 * flag.
	 */
	public static String injectNVAgentV3(String res)
	{
		try
		{
			String newHtmlContent = null;
	
			if (NDSys.getBCITrace() > 1)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor  injectNVAgent called ....");
	
			// only the first configuration rule is used
			Iterator<NDNVTagInjectingJavascriptCode> iterator = configRuleListforInjectingNVTag.iterator();
			if(!iterator.hasNext())
			{
				return res;
			}
			NDNVTagInjectingJavascriptCode configRuleBean = iterator.next();
			// Any empty setting leaves the body untouched.
			if(null == configRuleBean || configRuleBean.getHtmlElementTag().equals("") || configRuleBean.getBeforeAfter().equals("") || configRuleBean.getNvTag().equals(""))
			{
				return res;
			}
			
			int beforeAfter = -1;
			
			try
			{
				beforeAfter = Integer.parseInt(configRuleBean.beforeAfter);
			}
			catch (Exception e)
			{
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "injectingNVTag", "Exception in parsing before aftervalue value :" + e);
				return res;
			}
			
			String htmlContent = res;
			// A missing element returns the input without clearing the context flag, so a later
			// piece of the body can still receive the tag.
			int htmlTagIndex = htmlContent.indexOf(configRuleBean.getHtmlElementTag());
			if(htmlTagIndex == -1)
			{
				return res;
			}
			
			String replacement = configRuleBean.getHtmlElementTag();
			String nvTag = configRuleBean.getNvTag();
			
			if(beforeAfter == 1)
			{	
				replacement = nvTag.concat(replacement);
			}
			else
			{
				replacement = replacement.concat(nvTag);
			}
			// Pattern.quote and Matcher.quoteReplacement keep regex characters in the element and
			// "$" or "\" in the tag literal, so only the first occurrence is replaced exactly as
			// written.
			newHtmlContent = htmlContent.replaceFirst(Pattern.quote(configRuleBean.getHtmlElementTag()), Matcher.quoteReplacement(replacement));
			// The splice is built before the flag is checked. A false flag returns the original;
			// clearing the flag after a successful splice keeps later calls in the same context
			// from injecting again while it stays false.
			if(newHtmlContent == null || !NDTransactionManager.getContext().isNvTagInjectingEnable())
			{
				return res;
			}
			NDTransactionManager.getContext().setNvTagInjectingEnable(false);
			if (NDSys.getBCITrace() > 1)
			 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor  nvAgent Inject ....");
			return newHtmlContent;
		}
		catch (Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "in", "Exception in  injecting NV Tag :" + e);
			return res;
		}
	}
	
	/**
	 * Byte-array form of injectNVAgentV3, with the same first-rule, element, flag and context-flag
	 * steps.
	 */
	public static byte[] injectNVAgent(byte[] actualByteArray)
	{
		try 
		{
			byte[] newByteArray = null;
			String newHtmlContent = null;

			if (NDSys.getBCITrace() > 1)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDNVTagInjectProcessor  injectNVAgent called ....");

			// only the first configuration rule is used
			Iterator<NDNVTagInjectingJavascriptCode> iterator = configRuleListforInjectingNVTag.iterator();
			if (!iterator.hasNext())
			{
				return actualByteArray;
			}
			NDNVTagInjectingJavascriptCode configRuleBean = iterator.next();
			if (null == configRuleBean 
			 || configRuleBean.getHtmlElementTag().equals("") 
			 || configRuleBean.getBeforeAfter().equals("") 
			 || configRuleBean.getNvTag().equals("")) 
			{
				return actualByteArray;
			}

			int beforeAfter = -1;

			try 
			{
				beforeAfter = Integer.parseInt(configRuleBean.beforeAfter);
			} 
			catch (Exception e) 
			{
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor","injectingNVTag","Exception in parsing before aftervalue value :" + e);
				return actualByteArray;
			}
			
			// Content is decoded and re-encoded as ISO-8859-1, one char per byte, so the body bytes
			// are kept. The returned array is longer by the tag's length in chars.
			String htmlContent = new String(actualByteArray, StandardCharsets.ISO_8859_1);
			int htmlTagIndex = htmlContent.indexOf(configRuleBean.getHtmlElementTag());
			// A missing element leaves the array and the context flag as they were.
			if (htmlTagIndex == -1)
			{
				return actualByteArray;
			}

			String replacement = configRuleBean.getHtmlElementTag();
			String nvTag = configRuleBean.getNvTag();

			if (beforeAfter == 1) 
			{
				replacement = nvTag.concat(replacement);

			} 
			else 
			{
				replacement = replacement.concat(nvTag);
			}
			newHtmlContent = htmlContent.replaceFirst(Pattern.quote(configRuleBean.getHtmlElementTag()), Matcher.quoteReplacement(replacement));
			if(newHtmlContent == null || !NDTransactionManager.getContext().isNvTagInjectingEnable())
			{
				return actualByteArray;
			}
			NDTransactionManager.getContext().setNvTagInjectingEnable(false);
			// Tag characters above 0xFF cannot be encoded in ISO-8859-1 and are written as the
			// encoder's replacement byte.
			newByteArray = newHtmlContent.getBytes(StandardCharsets.ISO_8859_1);
			if (NDSys.getBCITrace() > 1)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor  nVAgentInjected .....");

			return newByteArray;
		} 
		catch (Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "injectNVAgent", "Exception in  injecting NV Tag :" + e);
			return actualByteArray;
		}
	}

	/**
	 * Swaps in new empty lists without touching the pending lists; matchers already iterating the
	 * old lists finish on them.
	 */
	public static synchronized void resetInjectingNVTagRules()
	{
		policyRuleListforInjectingNVTag = new ArrayList<NDNVTagInjectingUrl>();
		configRuleListforInjectingNVTag = new ArrayList<NDNVTagInjectingJavascriptCode>();
	}

	public static boolean isEnableNVInjectViaJavaAgent()
	{
		return enableNVInjectViaJavaAgent;
	}

	/**
	 * Parses a keyword value split on the literal text "%20": token 0 enables injection via the
	 * agent, token 1 turns on the response content-type list check, token 2 lists content types
	 * separated by "%3B". Each flag is true only for the integer 1. Example:
	 * "1%201%20text/html%3Bapplication/xhtml+xml" gives enable true, check true and the list
	 * [TEXT/HTML, APPLICATION/XHTML+XML].
	 */
	public static void parseAndSetNVInjectingTagConfiguration (String strKeywordValue)
	{
		try
		{
			// The list and check flag are reset before parsing, so values from an earlier keyword
			// never carry over.
			listOfContentType.clear();
			isCheckContentTypeInResponse = false;
			String value[] = strKeywordValue.split("%20");
			enableNVInjectViaJavaAgent = Integer.parseInt(value[0])==1 ? true:false;
			
			if (value.length > 1)
			{
				isCheckContentTypeInResponse = Integer.parseInt(value[1])==1 ? true:false;
			}
			if(value.length>2)
			{
				String contentTypeList[] = value[2].split("%3B");
				for(String list : contentTypeList)
				{
					listOfContentType.add(list.toUpperCase());
				}
			}
		}
		catch(Exception e)
		{
			// On a parse failure only the enable flag is forced false; the list and check flag
			// keep whatever was set before the failure.
			enableNVInjectViaJavaAgent = false;
			if (NDSys.getEnableBCIErrorlog() > 1)			
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "parseAndSetNVInjectingTagConfiguration", "Exception in set keyword value :" + e);
		}
	}

	/**
	 * Runs only once the context flag has been cleared, that is after a tag was injected. It reads
	 * the response from the buffer's private coyoteResponse field and, when both the declared
	 * Content-Length and newLength are positive, sets the header to newLength; a non-positive
	 * declared length is left alone. Then, when the field named by fieldName holds a ByteChunk or
	 * CharChunk, checkChunkLimit raises its limit.
	 */
	public static void changeContentLengthHeader(Object outputBuffer, int newLength, String fieldName)
	{
		try
		{
			if(!NDTransactionManager.getContext().isNvTagInjectingEnable())
			{
				Field responseField = outputBuffer.getClass().getDeclaredField("coyoteResponse");
				responseField.setAccessible(true);
				
				Method method1 = responseField.get(outputBuffer).getClass().getMethod("getContentLengthLong");
				Long contentLength = (Long)method1.invoke(responseField.get(outputBuffer));
				if(contentLength > 0 && newLength > 0)
				{
					Method method2 = responseField.get(outputBuffer).getClass().getMethod("setContentLength", long.class);
					method2.invoke(responseField.get(outputBuffer), newLength);
				}
				
				Field byteChunk = outputBuffer.getClass().getDeclaredField(fieldName);
				byteChunk.setAccessible(true);
				Object fieldObject = byteChunk.get(outputBuffer);
				
				// Class.toString gives a kind word, a space and the fully qualified name, so index
				// 1 of the space split is the class name.
				String classString = fieldObject.getClass().toString();
				String[] bbClass = classString.split(" ");
				if (NDSys.getBCITrace() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor resetbyteBufferLength : byte buffer  class" + bbClass[1]);
				
				if(bbClass[1].equals("org.apache.tomcat.util.buf.ByteChunk") || bbClass[1].equals("org.apache.tomcat.util.buf.CharChunk"))
				{
					checkChunkLimit(fieldObject, newLength);
				}
			}
		}
		catch(Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "changeContentLengthHeader", "Exception in changing changeContentLengthHeader :"+e);
		}
	}

	/**
	 * Raises the chunk's limit to its written end plus newlength when that exceeds the current
	 * limit, and never lowers it. Example: end 100 and newlength 1200 give 1300, so a limit of
	 * 1024 becomes 1300 while a limit of 2048 stays.
	 */
	public static void checkChunkLimit(Object chunkObject, int newlength)
	{
		try
		{
			Method method = chunkObject.getClass().getMethod("getLimit");
			int originalLimit = (int)method.invoke(chunkObject);
			
			Method method2 = chunkObject.getClass().getMethod("getEnd");
			int writtenLength = (int)method2.invoke(chunkObject);

			int desireLimit = writtenLength + newlength;
			if (NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor checkChunkLimit : writtenLength " + writtenLength + "desireLimit" + desireLimit);

			if(desireLimit > originalLimit)
			{
				Method setMethod = chunkObject.getClass().getMethod("setLimit", int.class);
				setMethod.invoke(chunkObject, desireLimit);
			}
		}
		catch(Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkChunkLimit", "Exception in  changing limit of dataChunk:" + e);
		}
	}

	/**
	 * Gate before a body write: true only if every configuration rule's element occurs in
	 * htmlContent (when that is non-empty), the write starts at offset 0, the response is
	 * uncommitted with an accepted content type, and checkLimitOFBuffer accepts the buffer field
	 * named by fieldName. With no configuration rules the element check passes, but
	 * checkLimitOFBuffer then returns false.
	 */
	public static boolean ValidateLengthForInjectNVTag(Object outputBuffer, int offSet, int length, String htmlContent, String fieldName)
	{
		try
		{
			if (NDSys.getBCITrace() > 1)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor ValidateByteBufferLength :  offset"+offSet + "length" + length);
			
			if(null != htmlContent && !htmlContent.equals(""))
			{
				for(NDNVTagInjectingJavascriptCode configRuleBean : configRuleListforInjectingNVTag)
				{
					int htmlTagIndex = htmlContent.indexOf(configRuleBean.getHtmlElementTag());
					if(htmlTagIndex == -1)
					{
						return false;
					}
				}
			}
			
			// Only a write that begins at offset 0 is considered.
			if(offSet != 0)
			{
				return false;
			}
			
			boolean iscontentType = checkContentType(outputBuffer);
			if (NDSys.getBCITrace() > 1)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor ValidateByteBufferLength :  iscontentType match " + iscontentType);
			
			if(!iscontentType)
			{
				return false;
			}
			boolean ischeckLimit = false;
			ischeckLimit = checkLimitOFBuffer(length, outputBuffer, fieldName);
			if (NDSys.getBCITrace() > 1)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor ValidateLengthForInjectNVTag :  is enough limit present in byteBuffer " + ischeckLimit);
			
			return ischeckLimit;
			
		}
		catch(Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "matchContentType", "Exception in  check contentType:"+e);
			return false;
		}
	}

	/**
	 * A committed response or a null content type gives false; otherwise the part before the first
	 * ";" goes to matchContentType, so "text/html;charset=UTF-8" passes "text/html".
	 */
	public static boolean checkContentType(Object outputBuffer)
	{
		try
		{
			if (NDSys.getBCITrace() > 2)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Inside NDNVTagInjectProcessor checkContentType");
			
			// getDeclaredField looks only at the buffer's own class, so coyoteResponse must be
			// declared there and not inherited.
			Field responseField = outputBuffer.getClass().getDeclaredField("coyoteResponse");
			responseField.setAccessible(true);
			Method isCommitedMethod = responseField.get(outputBuffer).getClass().getMethod("isCommitted");
			Boolean isCommitted = (Boolean)isCommitedMethod.invoke(responseField.get(outputBuffer));
			if (NDSys.getBCITrace() > 1)
			{
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Inside NDNVTagInjectProcessor checkContentType API- isCommitted: " + isCommitted);
			}
			if(isCommitted)
			{
				return false;
			}
			Method method = responseField.get(outputBuffer).getClass().getMethod("getContentType");
			String contentType = (String)method.invoke(responseField.get(outputBuffer));
			if (NDSys.getBCITrace() > 1)
			{
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Inside NDNVTagInjectProcessor checkContentType API- contentType: " + contentType);
			}
			if (contentType == null ) 
			{
				return false;
			}
			String content[] = contentType.split(";");
			return matchContentType(content[0]);
		}
		catch(Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkContentType", "Exception in  checkContentType :"+e);
			return false;
		}
	}

	/**
	 * Upper-cases the type and, with the list check on, looks for an exact entry in
	 * listOfContentType, so an empty list rejects everything. Otherwise only "TEXT/HTML" passes,
	 * because String.matches needs the whole string to match: "text/html" passes, while "text/html
	 * " with a trailing space does not.
	 */
	public static boolean matchContentType(String contentType)
	{
		try
		{
			if (NDSys.getBCITrace() > 2)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor checkContentType : " + contentType);
				
			String contenttype = contentType.toUpperCase();
			if(isCheckContentTypeInResponse)
			{
				boolean isContentTypeMatch = false;
				if(listOfContentType.size() > 0)
				{
					isContentTypeMatch = listOfContentType.contains(contenttype);
				}
				if (NDSys.getBCITrace() > 1)
				  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor checkContentType" + contentType +	"isContentTypeMatch : " + isContentTypeMatch);

				return isContentTypeMatch;
			}
			else if(contenttype.matches("TEXT/HTML"))
			{
				return true;
			}
			
			if (NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor checkContentType : content type not Match" + contentType);
			return false;
		}
		catch(Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "matchContentType", "Exception in  matching contentType:"+e);
			return false;
		}
	}

	/**
	 * Once the context flag has been cleared, returns length plus the tag length of the first
	 * configuration rule. While the flag is still true every rule is skipped and length comes back
	 * unchanged, as it does for an empty rule list. Example: length 500 and a 40-char tag give
	 * 540.
	 */
	public static int changePayLoadLength(int length)
	{
		try
		{
			if (NDSys.getBCITrace() > 1)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor bytearrayLength : value" + length);
			
			for(NDNVTagInjectingJavascriptCode configRuleBean : configRuleListforInjectingNVTag)
			{
				if(NDTransactionManager.getContext().isNvTagInjectingEnable())
				{
					continue;
				}
				else
				{
					int tagLength =configRuleBean.getNvTag().length();
					if (NDSys.getBCITrace() > 1)
					  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor bytearrayLength :  new value" + (length + tagLength));

					return length+tagLength;
					
				}
			}
			
		}
		catch(Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "bytearrayLength", "Exception in  changing length:" + e);
		}
		return length;
	}

	/**
	 * Looks up the buffer field named fieldType once per configuration rule and decides by its
	 * runtime class. ByteChunk and CharChunk return true without a size check; for ByteBuffer,
	 * HeapCharBuffer and HeapByteBuffer the remaining space and the needed length (tag length plus
	 * length) are computed and traced, and true is returned. Any other class moves to the next
	 * rule and ends in false, as does an empty rule list.
	 */
	public static boolean checkLimitOFBuffer(int length, Object outputBuffer, String fieldType)
	{
		try
		{
			for(NDNVTagInjectingJavascriptCode configRuleBean : configRuleListforInjectingNVTag)
			{
				Field byteBufferchunk = outputBuffer.getClass().getDeclaredField(fieldType);
				byteBufferchunk.setAccessible(true);
				Object byteChunkObject = byteBufferchunk.get(outputBuffer);
				String byteChunkCLass = byteChunkObject.getClass().toString();
				String[] classParts = byteChunkCLass.split(" ");

				if(classParts[1].equals("org.apache.tomcat.util.buf.ByteChunk") || classParts[1].equals("org.apache.tomcat.util.buf.CharChunk"))
				{
					return true; // no need to check in the byte Buffer
				}

				else if(classParts[1].equals("java.nio.ByteBuffer") || classParts[1].equals("java.nio.HeapCharBuffer") || classParts[1].equals("java.nio.HeapByteBuffer") )
				{
					Method remaining = byteChunkObject.getClass().getMethod("remaining");
					int remainingLength = (Integer)remaining.invoke(byteChunkObject);

					int newLimitLength = configRuleBean.getNvTag().length() + length;

					if(NDSys.getBCITrace() > 2)
					  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor bytearrayLength : remaining length" + remainingLength + "new Limit Length" + newLimitLength);

					if (remainingLength < newLimitLength)
						return true;
					else
						return true;
				}
			}
			return false;
		}
		catch (Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkLimitByteBuffer", "Exception in checking exception limit:" + e);
			return false;
		}

	}

	/**
	 * Only records that injection is not supported for the named API, at error-log level above 3.
	 */
	public static void checkApi(String fqName)
	{
		if (NDSys.getEnableBCIErrorlog() > 3)
			NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkApi", "Injection of nvInject is not supported for this API :" +fqName);
		
	}

	/**
	 * Char-array form of injectNVAgentV3; an empty array returns at once. Content goes through a
	 * String and back with toCharArray, so no charset is involved and a spliced result is longer
	 * by exactly the tag length.
	 */
	public static char[] injectNVAgentChar(char[] originalContent)
	{
		try 
		{
			if(NDSys.getBCITrace() > 2)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor  injectNVAgentChar called ....");

			if(originalContent.length == 0)
			{
				if(NDSys.getBCITrace() > 2)
				  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor  injectNVAgentChar originalContentLength :" + originalContent.length);
				return originalContent;
			}
			// only the first configuration rule is used
			Iterator<NDNVTagInjectingJavascriptCode> iterator = configRuleListforInjectingNVTag.iterator();
			if (!iterator.hasNext())
			{
				return originalContent;
			}
			NDNVTagInjectingJavascriptCode configRuleBean = iterator.next();
			if (null == configRuleBean 
			 || configRuleBean.getHtmlElementTag().equals("") 
			 || configRuleBean.getBeforeAfter().equals("")
			 || configRuleBean.getNvTag().equals("")) 
			{
				return originalContent;
			}

			String newHtmlContent = null;
			int beforeAfter = -1;

			try 
			{
				beforeAfter = Integer.parseInt(configRuleBean.beforeAfter);
			}
			catch (Exception e)
			{
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor","injectingNVTag","Exception in parsing before aftervalue value :" + e);
				return originalContent;
			}

			String contentString = new String(originalContent);
			String htmlContent = contentString;
			int htmlTagIndex = htmlContent.indexOf(configRuleBean.getHtmlElementTag());
			// A missing element leaves the array and the context flag as they were.
			if (htmlTagIndex == -1) 
			{
				return originalContent;
			}

			String replacement = configRuleBean.getHtmlElementTag();
			String nvTag = configRuleBean.getNvTag();

			if (beforeAfter == 1) 
			{
				replacement = nvTag.concat(replacement);

			} 
			else 
			{
				replacement = replacement.concat(nvTag);
			}

			newHtmlContent = htmlContent.replaceFirst(Pattern.quote(configRuleBean.getHtmlElementTag()), Matcher.quoteReplacement(replacement));
			if(newHtmlContent == null || !NDTransactionManager.getContext().isNvTagInjectingEnable()) 
			{
				return originalContent;
			}
			NDTransactionManager.getContext().setNvTagInjectingEnable(false);
			char[] newCharArray = newHtmlContent.toCharArray();
			if (NDSys.getBCITrace() > 1)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor  injectNVAgentChar .....");
			return newCharArray;
		}
		catch (Exception e) 
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "injectNVAgent", "Exception in  injecting NV Tag :" + e);
			return originalContent;
		}
	}

	/**
	 * Feeds one character per call into a 30-char sliding window kept in the context and sets the
	 * context's pattern-found flag once any configuration rule's element appears in it. The call
	 * whose character completes the element still returns false; later calls return true without
	 * touching the window until the flag is cleared, as resetAllThreadLocalforInjectNvTag does. An
	 * element longer than 30 chars can never fit the window.
	 */
	public static boolean isPatternFoundForInjectNVTag(int i)
	{
		try
		{
			if(NDSys.getBCITrace() > 1)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor Matching pattern....");
			

			if(NDTransactionManager.getContext().isPatternFound())
			{
				return true;
			}
			// Values 0 to 255 map to the same char, matching the ISO-8859-1 decoding used
			// elsewhere in this class.
			NDTransactionManager.getContext().getByteArrayOfHtmlContent().append((char) i);	
			// Dropping the oldest char after each append that passes 30 keeps the window at 30
			// chars.
			if(NDTransactionManager.getContext().getByteArrayOfHtmlContent().length() > 30)
			{
				NDTransactionManager.getContext().getByteArrayOfHtmlContent().deleteCharAt(0);			
			}

			for(NDNVTagInjectingJavascriptCode configRuleBean : configRuleListforInjectingNVTag)
			{
				String htmlContentInString = NDTransactionManager.getContext().getByteArrayOfHtmlContent().toString();
				if(htmlContentInString.indexOf(configRuleBean.getHtmlElementTag()) != -1)
				{
					if (NDSys.getBCITrace() > 2)
					{
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor  patternMatched " + htmlContentInString);
					}
					NDTransactionManager.getContext().setPatternFound(true);
				}
			}
			return false;
		}
		catch (Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "isPatternFoundForInjectNVTag", "Exception in founding pattern :" + e);
			return false;
		}
		

	}

	/**
	 * Injects straight into the server's output buffer, read from the private field "bb" of
	 * outputBuffer, for each usable configuration rule. A ByteChunk gets a larger backing array
	 * holding the spliced content, with limit and end grown by the tag length; a HeapByteBuffer is
	 * decoded from position to limit and replaced by a new buffer with the spliced bytes. Both
	 * paths need the context flag true, clear it, and reset the pattern window and flag. A missing
	 * element or unparsable flag returns at once, so later rules are not tried.
	 */
	public static void injectNVTag(Object outputBuffer)
	{
        try
        {
            if (NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDNVTagInjectProcessor  injectNVAgent called for API  ....");
            

            for (NDNVTagInjectingJavascriptCode configRuleBean : configRuleListforInjectingNVTag)
            {
                if (null == configRuleBean || configRuleBean.getHtmlElementTag().equals("") || configRuleBean.getBeforeAfter().equals("") || configRuleBean.getNvTag().equals(""))
                {
                    continue;
                }
                
                String newHtmlContent = null;
            
                int beforeAfter = -1;

                try
                {
                    beforeAfter = Integer.parseInt(configRuleBean.beforeAfter);
                }
                catch (Exception e)
                {
                    NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "injectNVTag", "Exception in parsing before aftervalue value :" + e);
                    return;
                }
                
                // The field name "bb" is fixed here, unlike the fieldName parameter taken by the
                // length helpers.
                Field byteBufferchunkField = outputBuffer.getClass().getDeclaredField("bb");
                byteBufferchunkField.setAccessible(true);
                Object bbFieldObject = byteBufferchunkField.get(outputBuffer);
                String byteChunkCLass = bbFieldObject.getClass().toString();
                String[] classParts = byteChunkCLass.split(" ");
                if (NDSys.getBCITrace() > 2)
                      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor class Name : " + classParts[1]);

                //for Tomcat Server
                if(classParts[1].equals("org.apache.tomcat.util.buf.ByteChunk"))
                {
                    Field bytearray = bbFieldObject.getClass().getDeclaredField("buff");
                    bytearray.setAccessible(true);
                    byte[] arrayByte = (byte[]) bytearray.get(bbFieldObject);
                    
                    Method getStartObject = bbFieldObject.getClass().getMethod("getStart");
                    int chunkStart = (Integer) getStartObject.invoke(bbFieldObject);
                    Method getChunkEndObject = bbFieldObject.getClass().getMethod("getEnd");
                    int chunkEnd = (Integer) getChunkEndObject.invoke(bbFieldObject);
                    // Only the written bytes are decoded, one char per byte, so their values are kept.
                    String htmlContent = new String(arrayByte, 0, chunkEnd, StandardCharsets.ISO_8859_1);
                    // The search starts at the chunk's start offset, but everything from index 0
                    // to end is kept, so bytes before start stay in place.
                    int htmlTagIndex = htmlContent.indexOf(configRuleBean.getHtmlElementTag(), chunkStart);
                    if(htmlTagIndex == -1)
                    {
                        return;
                    }
                    
                    String replacement = configRuleBean.getHtmlElementTag();
                    String nvTag = configRuleBean.getNvTag();
                    
                    if(beforeAfter == 1)
                    {  
                        replacement = nvTag.concat(replacement);
                    }
                    else
                    {
                        replacement = replacement.concat(nvTag);
                    }
                    // Splicing at the found index instead of using replaceFirst leaves any earlier
                    // occurrence before start untouched.
                    newHtmlContent = htmlContent.substring(0, htmlTagIndex) + replacement + htmlContent.substring(htmlTagIndex + configRuleBean.getHtmlElementTag().length());
                    // The flag is checked after the splice is built; a cleared flag leaves the
                    // chunk unchanged.
                    if(newHtmlContent != null && NDTransactionManager.getContext().isNvTagInjectingEnable())
                    {
                        NDTransactionManager.getContext().setNvTagInjectingEnable(false);
                    
                        Method limitObject = bbFieldObject.getClass().getMethod("getLimit");
                        Integer limit = (Integer) limitObject.invoke(bbFieldObject);
                        // Example: limit 8192 and a 40-char tag give 8232; end grows by the same
                        // 40, so the chunk covers the spliced content.
                        int newLimit = limit + configRuleBean.getNvTag().length();

                        Method setObject = bbFieldObject.getClass().getMethod("setLimit", int.class);
                        setObject.invoke(bbFieldObject, newLimit);
                        
                        Method getEndObject = bbFieldObject.getClass().getMethod("getEnd");
                        Integer end = (Integer) getEndObject.invoke(bbFieldObject);
                        int newEnd = end + configRuleBean.getNvTag().length();

                        Method setEndObject = bbFieldObject.getClass().getMethod("setEnd", int.class);
                        setEndObject.invoke(bbFieldObject, newEnd);

                        // The new array is the old array length plus the tag length; the spliced
                        // content fills its front and any bytes past it stay zero.
                        byte[] newBuff = new byte[arrayByte.length + configRuleBean.getNvTag().length()];
                        byte[] newContent = newHtmlContent.getBytes(StandardCharsets.ISO_8859_1);
                        System.arraycopy(newContent, 0, newBuff, 0, newContent.length);
                        bytearray.set(bbFieldObject, newBuff);
                        
                        // Resetting clears the window and pattern flag so
                        // isPatternFoundForInjectNVTag starts over.
                        resetAllThreadLocalforInjectNvTag();
                    }
                }
                else
                {
                    // Buffers of any other class, including direct ByteBuffers, are left
                    // untouched.
                    if(classParts[1].equals("java.nio.HeapByteBuffer"))
                    {
                        ByteBuffer byteChunkObject = (ByteBuffer)bbFieldObject;
                        
                        int intialCapacity = byteChunkObject.capacity();
                        
                        // slice covers position to limit without moving the original buffer's
                        // position, so only unread bytes are searched.
                        String htmlContent = StandardCharsets.ISO_8859_1.decode(byteChunkObject.slice()).toString();
                        int htmlTagIndex = htmlContent.indexOf(configRuleBean.getHtmlElementTag());
                        if(htmlTagIndex == -1)
                        {
                            return;
                        }
                        
                        String replacement = configRuleBean.getHtmlElementTag();
                        String nvTag = configRuleBean.getNvTag();
                        
                        if(beforeAfter == 1)
                        {   
                            replacement = nvTag.concat(replacement);
                        }
                        else
                        {
                            replacement = replacement.concat(nvTag);
                        }
                        newHtmlContent = htmlContent.replaceFirst(Pattern.quote(configRuleBean.getHtmlElementTag()), Matcher.quoteReplacement(replacement));
                        if(newHtmlContent != null && NDTransactionManager.getContext().isNvTagInjectingEnable())
                        {
                            NDTransactionManager.getContext().setNvTagInjectingEnable(false);
                            
                            // Capacity is the old capacity plus the new content's length in chars.
                            // The bytes written below are that content, one byte per char.
                            int finalC =intialCapacity+ newHtmlContent.length();
                            ByteBuffer buf = ByteBuffer.allocate(finalC);
                            
                            // The buffer starts as an empty window at position 0. Each loop step
                            // opens the space after the limit, writes one byte and closes the
                            // window over it: after the first step position is 0 and limit 1,
                            // after the second position 0 and limit 2. At the end the buffer reads
                            // exactly the new bytes from position 0.
                            buf.limit(0);

                            byte[] newBytes = newHtmlContent.getBytes(StandardCharsets.ISO_8859_1);
                            for(int i = 0; i < newBytes.length; i++)
                            {
                                toWriteMode(buf);
                                buf.put(newBytes[i]);
                                toReadMode(buf);
                            }

                            // The new buffer replaces the field's value, so outputBuffer no longer
                            // refers to the old buffer object.
                            byteBufferchunkField.set(outputBuffer, buf);
                            
                            resetAllThreadLocalforInjectNvTag();
                            if (NDSys.getBCITrace() > 1)
                                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNVTagInjectProcessor  nVAgentInjected .....");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            if (NDSys.getEnableBCIErrorlog() > 1)
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "injectNVAgent", "Exception in  injecting NV Tag :" + e);
        }
    }

	/**
	 * Clears the context's sliding window and pattern-found flag, which
	 * isPatternFoundForInjectNVTag relies on.
	 */
	public static void resetAllThreadLocalforInjectNvTag()
	{
		NDTransactionManager.getContext().resetByteArrayOfHtmlContent();
		NDTransactionManager.getContext().setPatternFound(false);
	}

	/**
	 * Marks the current position, then opens the space from the limit to the capacity for writing;
	 * toReadMode must follow to close it again.
	 */
	public static void toWriteMode(Buffer buffer)
    {
        buffer.
            mark().
            position(buffer.limit()).
            limit(buffer.capacity());
    }
        
    /**
     * Limits the buffer to what has been written and returns the position to the mark set by
     * toWriteMode; without that mark, reset throws InvalidMarkException.
     */
    public static void toReadMode(Buffer buffer) 
    {
        buffer.
            limit(buffer.position()).
            reset();
    }
    
    /**
     * Walks private fields from the wrapper: currChunkoutput, then sos looked up on that object's
     * class or, failing that, its superclass, then response. A committed response or null content
     * type gives false. Otherwise the trimmed part before ";" goes to matchContentType, and a
     * rejected type also clears the context flag, which the injectors here check before writing.
     */
    public static boolean checkContentTypeWeblogic(Object chunkOutputWrapper)
    {
    	try
    	{
    		Field chunkOutput = chunkOutputWrapper.getClass().getDeclaredField("currChunkoutput");
    		chunkOutput.setAccessible(true);
    		Object chunkOutputObject = chunkOutput.get(chunkOutputWrapper);
    		
    		Field ServletOutputStreamImpl = null;
    		
    		try
    		{
    			ServletOutputStreamImpl = chunkOutputObject.getClass().getDeclaredField("sos");
    			ServletOutputStreamImpl.setAccessible(true);
    		}
    		catch(Exception e)
    		{
    			ServletOutputStreamImpl = chunkOutputObject.getClass().getSuperclass().getDeclaredField("sos");
    			ServletOutputStreamImpl.setAccessible(true);
    		}
    		
    		
    		
            Object servletOutputStreamImplClassObject = ServletOutputStreamImpl.get(chunkOutputObject);
    		
            Field ServletResponseImpl = servletOutputStreamImplClassObject.getClass().getDeclaredField("response");
            ServletResponseImpl.setAccessible(true);
            Object servletResponseImplClassObject = ServletResponseImpl.get(servletOutputStreamImplClassObject);
            
            Method responseCommitted=servletResponseImplClassObject.getClass().getMethod("isCommitted");
            boolean isCommitted=(boolean)responseCommitted.invoke(servletResponseImplClassObject);
            
            if(isCommitted)
            {
            	return false;
            }
            else
            {
                Method getContentType=servletResponseImplClassObject.getClass().getMethod("getContentType");
                String contentType=(String)getContentType.invoke(servletResponseImplClassObject);
                if (NDSys.getBCITrace() > 1)
                {
    				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Inside NDNVTagInjectProcessor checkContentTypeWeblogic API- contentType: " + contentType);
    			}
                if (contentType == null ) 
    			{
    				return false;
    			}
                String content[] = contentType.split(";");
                // Trimmed here, unlike in the other content-type checks, so "text/html ;
                // charset=UTF-8" still matches.
                boolean isContentType = matchContentType(content[0].trim());
                if(!isContentType)
                {
    				NDTransactionManager.getContext().setNvTagInjectingEnable(false);
                }
    			return isContentType;
                
            }
    	}
    	catch(Exception e)
    	{
    		if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkContentTypeWeblogic", "Exception in  checkContentTypeWeblogic :"+e);
            return false;
    	}
    }
    
    /**
     * Same scan as checkRuleForinjectngNVTag using the exchange-based matcher; an excluded rule
     * ends the scan with false.
     */
    public static boolean checkRuleForinjectngNVTagJBoss (Object httpExchange)
	{
		try
		{
			for(NDNVTagInjectingUrl rulebean : policyRuleListforInjectingNVTag)
			{
				if (rulebean.isEnable && !rulebean.isExclude)
				{
					boolean isRuleMatch = matchtheRuleForInjectingNVTagJBoss(rulebean, httpExchange);
					if(!isRuleMatch)
					{
						continue;
					}
					else
					{
						return true;
					}
				}
				else if(rulebean.isExclude)
				{
					if (NDSys.getEnableBCIErrorlog() > 1)
					   NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkRuleForinjectngNVTag", "rule is excluded for injecting NV Tag :" + rulebean.getRuleName());	
					return false;
				}
				else
				{
					if (NDSys.getEnableBCIErrorlog() > 1)
					  NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkRuleForinjectngNVTag", "rule disable for injecting NV Tag :" + rulebean.getRuleName());
				}
			}
			
			return false;
		}
		catch(Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkRuleForinjectngNVTag", "Exception occured in matching NV injecting rule :", e);
			return false;
		}
	}

	/**
	 * Same criteria and order as matchtheRuleForInjectingNVTag, but request data comes from the
	 * exchange object: headers through getRequestHeaders and getFirst, and the method through
	 * getRequestMethod and its toString. getDeclaredMethod finds only methods declared on the
	 * runtime class itself, not inherited ones.
	 */
	public static boolean matchtheRuleForInjectingNVTagJBoss(NDNVTagInjectingUrl rulebean, Object httpExchangeServerObject)
	{
		try
		{
			boolean isruleMatch = false;
			
			if (null != NDTransactionManager.getContext().getBTObj() && !rulebean.btName.equals(""))
			{
				if(!rulebean.btName.equalsIgnoreCase(NDTransactionManager.getContext().getBTObj().getBtName()))
				{
					if (NDSys.getEnableBCIErrorlog() > 2)
					   NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "btName is not Matched - " + NDTransactionManager.getContext().getBTObj().getBtName());
					return false;
				}
				else
				{
					isruleMatch = true;
				}
			}
		
			if (null != NDTransactionManager.getContext().getURL() && !rulebean.getURL().equalsIgnoreCase(""))
			{
				if(!rulebean.getURL().equalsIgnoreCase(NDTransactionManager.getContext().getURL()))
				{
					if (NDSys.getEnableBCIErrorlog() > 2)
					  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "URL is not Matched -" + NDTransactionManager.getContext().getURL());
					return false;
				}
				else
				{
				  isruleMatch = true;
				}
			}
		
			//Accept Type
			if (null != rulebean.getType() && null != rulebean.getSubType())
			{
				List <String> requestaccept = new ArrayList<>();
				try
				{
					// The content-type criterion is checked against the Accept header here: it is
					// split on "," and each entry upper-cased without trimming, and the rule's
					// TYPE/SUBTYPE must equal one entry. Example:
					// "text/html,application/xhtml+xml;q=0.9" holds "TEXT/HTML", so a text/html
					// rule passes; with ", " separators later entries keep a leading space and
					// only the first can match. A missing Accept header throws and fails the rule.
					Method getResponseHeadersObject =httpExchangeServerObject.getClass().getDeclaredMethod("getRequestHeaders");
				    Object headerMapObject = getResponseHeadersObject.invoke(httpExchangeServerObject);
				    
				    Method  getFirstMethod = headerMapObject.getClass().getDeclaredMethod("getFirst",String.class);
				    String content = (String)getFirstMethod.invoke(headerMapObject,"Accept");
					String contentTypeList[] = content.split(",");
					for (String list : contentTypeList)
					{
						requestaccept.add(list.toUpperCase());
					}
					
					if (contentTypeList.length > 0)
					{
						String contentType = rulebean.getType().toUpperCase()+ "/" + rulebean.getSubType().toUpperCase();
						if (!requestaccept.contains(contentType))
						{
							requestaccept = null;
							if (NDSys.getEnableBCIErrorlog() > 2)
							   NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "content type is not matched - " + content);
							return false;
						}
						isruleMatch = true;
						requestaccept = null;
					}
				}
				catch(Exception e)
				{
					if (NDSys.getEnableBCIErrorlog() > 1)
					   NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRule", "Exception in finding content-type :" + e);
					requestaccept = null;
					return false;
				}
				
			}
				
			// urlFile Extension
			if(!rulebean.getUlrFileExtension().equals("") && null != NDTransactionManager.getContext().getURL())
			{
				int beginIndex = NDTransactionManager.getContext().getURL().lastIndexOf(".");
                if(beginIndex==-1)
                {
                	if (NDSys.getEnableBCIErrorlog() > 2)
				      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "URL File Extension is not Matched " + NDTransactionManager.getContext().getURL());
					return false; 
                }
                String urlFileExtension = NDTransactionManager.getContext().getURL().substring(beginIndex, NDTransactionManager.getContext().getURL().length());
                if (NDSys.getBCITrace() > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDNVTagInjectProcessor : url file extension" + urlFileExtension);
				
				if(!urlFileExtension.equals(rulebean.getUlrFileExtension()))
				{
					if (NDSys.getEnableBCIErrorlog() > 2)
					  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "URL File Extension is not Matched " + NDTransactionManager.getContext().getURL());
					return false;
				}
				else
				{
					isruleMatch = true;
				}
			}
			
			if (null != rulebean.getQueryParameter() && null != NDTransactionManager.getContext().getURLParameters() && !rulebean.getQueryParameter().queryName.equals(""))
			{
				String querryURL = NDTransactionManager.getContext().getURLParameters();
				int beginQueryIndex = indexOfQueryName(querryURL, rulebean.getQueryParameter().queryName);
				if (beginQueryIndex == -1)
				{
					if (NDSys.getEnableBCIErrorlog() > 2)
					   NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "Query parameter is not Matched " + NDTransactionManager.getContext().getURLParameters());
					return false;
				}
				
				String temQuerry = querryURL.substring(beginQueryIndex, NDTransactionManager.getContext().getURLParameters().length());
				String[] queryValue = temQuerry.split("&");
				String[] orginalQuery = queryValue[0].split("=");
				String queryNameInURL = orginalQuery[0];
				String queryValueInURL = "";
				if(orginalQuery.length > 1)
				  queryValueInURL = orginalQuery[1];
				if(!isqueryOperationMatch(rulebean.getQueryParameter(), queryValueInURL))
				{
					if (NDSys.getEnableBCIErrorlog() > 2)
					   NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "Query parameter is not Matched " + NDTransactionManager.getContext().getURLParameters());
					return false;
				}
				else
				{
					isruleMatch = true;
				}
			}
			
			if (null != rulebean.getHttpHeader() && !rulebean.getHttpHeader().headerName.equals("") && !rulebean.getHttpHeader().headerValue.equals(""))
			{
				try
				{
					Method getResponseHeadersObject =httpExchangeServerObject.getClass().getDeclaredMethod("getRequestHeaders");
				    Object headerMapObject = getResponseHeadersObject.invoke(httpExchangeServerObject);
				    
				    Method  getFirstMethod = headerMapObject.getClass().getDeclaredMethod("getFirst",String.class);
				    String headerValue = (String)getFirstMethod.invoke(headerMapObject,rulebean.getHttpHeader().headerName);
					if (NDSys.getBCITrace() > 1)
					 NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDNVTagInjectProcessor : header Value" + headerValue);
					// A missing header comes back null and makes trim throw, which fails the rule.
					if(!isHeaderMatch(rulebean.getHttpHeader(), headerValue.trim()))
					{
						if (NDSys.getEnableBCIErrorlog() > 2)
						  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "Header name is not Matched " + headerValue);
						return false;
					}
					isruleMatch = true;
				}
				catch (Exception e)
				{
					if (NDSys.getEnableBCIErrorlog() > 1)
					  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRule", "Exception in getting header value :" + e);
					return false;
				}

			}
					
			//http Method
			if (!rulebean.getHttpMethod().equals(""))
			{
				try
				{
					Method getResponseHeadersObject =httpExchangeServerObject.getClass().getDeclaredMethod("getRequestMethod");
				    Object headerMapObject = getResponseHeadersObject.invoke(httpExchangeServerObject);
				    
				    Method  getFirstMethod = headerMapObject.getClass().getDeclaredMethod("toString");
				    // The method value is turned into text with its toString and compared ignoring
				    // case.
				    String httpMethod = (String)getFirstMethod.invoke(headerMapObject);
					if(!httpMethod.equalsIgnoreCase(rulebean.getHttpMethod()))
					{
						if (NDSys.getEnableBCIErrorlog() > 2)
						  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRuleForInjectingNVTag", "Header method is not matched " + httpMethod);
						return false;
					}
					isruleMatch = true;
				}
				catch (Exception e)
				{
					NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRule", "Exception in getting header method value :" + e);
					return false;
				}
			}
			
			if (NDSys.getBCITrace() > 1)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDNVTagInjectProcessor : rule name : " + rulebean.getRuleName() + "is injecting NV Tag : "+ isruleMatch);
			return isruleMatch;
		}
		catch (Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
			  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "matchtheRule", "Exception in matching rule for injecting NV Tag :" + e);
			
			return false;
		}
	}

	/**
	 * Finds the response Content-Type from a writer or stream: a ServletPrintWriter is first
	 * unwrapped through its outputStream field, then servletRequestContext, getExchange,
	 * getResponseHeaders and getFirst("Content-Type") are followed. A null at any step is logged
	 * and gives false; otherwise the part before ";" goes to matchContentType.
	 */
	public static boolean checkContentTypeJboss(Object servletClassObject)
	{
		try
		{
			Object servletOutputStreamImpltObject = null;
			String servletCLass = servletClassObject.getClass().toString();
            String[] className = servletCLass.split(" ");
			if(className[1].equals("io.undertow.servlet.spec.ServletPrintWriter"))
			{
				Field outputStream = servletClassObject.getClass().getDeclaredField("outputStream");
				outputStream.setAccessible(true);
				servletOutputStreamImpltObject = outputStream.get(servletClassObject);
			}
			else
			{
				servletOutputStreamImpltObject = servletClassObject;
			}
		   
           if(servletOutputStreamImpltObject == null)
           {
        	   if (NDSys.getEnableBCIErrorlog() > 1)
       	          NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkContentTypeJboss", "servletOutputStreamImpltObject is null :");
        	   return false;
           }
		   
			// The field is looked up on the stream's own class only, so an object whose class
			// inherits it throws and gives false.
			Field servletRequestContext = servletOutputStreamImpltObject.getClass().getDeclaredField("servletRequestContext");
			servletRequestContext.setAccessible(true);
			Object servletRequestContextObject = servletRequestContext.get(servletOutputStreamImpltObject);//ServletRequestContext.class
			
			if(servletRequestContextObject == null)
	           {
	        	   if (NDSys.getEnableBCIErrorlog() > 1)
	       	          NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkContentTypeJboss", "servletRequestContextObject is null :");
	        	   return false;
	           }
			
			Method getExchangeMethod = servletRequestContextObject.getClass().getDeclaredMethod("getExchange");
			Object httpExchangeServerObject = getExchangeMethod.invoke(servletRequestContextObject); //HttpServerExchange.class
			
			if(httpExchangeServerObject == null)
	           {
	        	   if (NDSys.getEnableBCIErrorlog() > 1)
	       	          NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkContentTypeJboss", "httpExchangeServerObject is null :");
	        	   return false;
	           }
			
			Method getResponseHeadersObject =httpExchangeServerObject.getClass().getDeclaredMethod("getResponseHeaders");
		    Object headerMapObject = getResponseHeadersObject.invoke(httpExchangeServerObject);//HeaderMap.class
		    
		    if(headerMapObject == null)
	           {
	        	   if (NDSys.getEnableBCIErrorlog() > 1)
	       	          NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkContentTypeJboss", "headerMapObject is null :");
	        	   return false;
	           }
		    
		    Method  getFirstMethod = headerMapObject.getClass().getDeclaredMethod("getFirst",String.class);
		    String contentType = (String)getFirstMethod.invoke(headerMapObject,"Content-Type");
		    
		    if(contentType == null)
	           {
	        	   if (NDSys.getEnableBCIErrorlog() > 1)
	       	          NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkContentTypeJboss", "contentType is null :");
	        	   return false;
	           }
		    
		    if (NDSys.getBCITrace() > 1)
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Inside NDNVTagInjectProcessor checkContentType API- contentType: "+ contentType);

			String content[] = contentType.split(";");
			return matchContentType(content[0]);
			
		}
		catch(Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkContentTypeJboss", " Exception in checking content type  :" + e);
			return false;
		}
		
	}

	/**
	 * Reads the response through the superclass field isc and getResponse, and returns false when
	 * it is committed. Otherwise it takes the Content-Type header object from a method declared
	 * three superclasses up, turns it into text and requires an "="; it drops the first character
	 * and the last three, keeps the text between the first and any next "=", and passes the part
	 * before ";" to matchContentType.
	 */
	public static boolean checkContentTypewebSphere(Object HttpOutputStreamImpl) {
		try {
			if (NDSys.getBCITrace() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"Inside NDNVTagInjectProcessor checkContentType for websphere ");

			boolean isCommited = true;
			Field iscField = HttpOutputStreamImpl.getClass().getSuperclass().getDeclaredField("isc");
			iscField.setAccessible(true);
			Object iscFieldObject = iscField.get(HttpOutputStreamImpl);

			Method getResponseMethod = iscFieldObject.getClass().getDeclaredMethod("getResponse");
			Object getResponseMethodObject = getResponseMethod.invoke(iscFieldObject);

			Method isCommitedMethod = getResponseMethodObject.getClass().getSuperclass()
					.getDeclaredMethod("isCommitted");
			isCommited = (boolean) isCommitedMethod.invoke(getResponseMethodObject);

			if (NDSys.getBCITrace() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"Inside NDNVTagInjectProcessor is response commit for websphere " + isCommited);

			if (isCommited)
				return false;
			else
			{
				Method getContentType = getResponseMethodObject.getClass().getSuperclass().getSuperclass()
						.getSuperclass().getDeclaredMethod("getHeader", String.class);
				Object getContentTypeObject = getContentType.invoke(getResponseMethodObject, "Content-Type");
				// A missing header object makes toString throw, which gives false.
				String contentTypeObject=getContentTypeObject.toString();
				if (NDSys.getBCITrace() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "",
							"Inside NDNVTagInjectProcessor checkContentType API- contentType: " + contentTypeObject);

				if (contentTypeObject.isEmpty() || !contentTypeObject.contains("="))
				{
					return false;
				}
				else
				{
					String content[] = contentTypeObject.substring(1, contentTypeObject.length() - 3).split("=");
					if (content.length < 2) 
					{
						return false;
					}
					String contentType[] = content[1].split(";");
					return matchContentType(contentType[0]);
				}
			}
		} catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkContentTypewebSphere",
						"Exception in checking content type of web sphere:" + e);
			return false;
		}
	}

	/**
	 * Once the context flag has been cleared, adds the first configuration rule's tag length to
	 * the long field bytesRemaining on the stream's superclass and returns length plus the tag
	 * length. Example: bytesRemaining 1000, length 500 and a 40-char tag give 1040 and 540. While
	 * the flag is still true, or when the field cannot be read, length comes back unchanged.
	 */
	public static int changePayLoadLengthForWebSphere(int length, Object outputStreamImplObject) {
		try {
			if (NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"NDNVTagInjectProcessor bytearrayLength : value" + length);

			for (NDNVTagInjectingJavascriptCode configRuleBean : configRuleListforInjectingNVTag)
			{
				if (NDTransactionManager.getContext().isNvTagInjectingEnable())
				{
					continue;
				}
				else
				{
					int tagLength = configRuleBean.getNvTag().length();
					Field bytesRemainingField = outputStreamImplObject.getClass().getSuperclass()
							.getDeclaredField("bytesRemaining");
					bytesRemainingField.setAccessible(true);
					Long bytesRemaining = ((Long) bytesRemainingField.get(outputStreamImplObject)).longValue();
					// The int tag length is widened to long before adding, so the sum is kept as a
					// long.
					Long newbytesRemaining = tagLength + bytesRemaining;
					bytesRemainingField.setLong(outputStreamImplObject, newbytesRemaining);
					if (NDSys.getBCITrace() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "",
								"NDNVTagInjectProcessor changePayLoadLengthForWebSphere :  new value"
										+ (length + tagLength));
					return length + tagLength;

				}
			}
		} catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor",
						"changePayLoadLengthForWebSphere", "Exception in  changePayLoadLengthForWebSphere:" + e);
		}
		return length;
	}

	/**
	 * Follows private fields link, response and response to a message object, then calls
	 * isCommitted declared on its superclass and getHeaderAsString declared three superclasses up,
	 * both made accessible. A committed response or null Content-Type gives false; otherwise the
	 * part before ";" goes to matchContentType.
	 */
	public static boolean checkContentTypeIbmWebSphere(Object WCCByteBufferOutputStream)
	{
		try
		{
			if (NDSys.getBCITrace() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"Inside NDNVTagInjectProcessor checkContentType for checkContentTypeIbmWebSphere ");
			
			boolean isCommited = true;
			Field link = WCCByteBufferOutputStream.getClass().getDeclaredField("link");
			link.setAccessible(true);
			Object WCChannelLink = link.get(WCCByteBufferOutputStream);
			
			Field response = WCChannelLink.getClass().getDeclaredField("response");
			response.setAccessible(true);
			Object WCCResponseImpl = response.get(WCChannelLink);
			
			Field responseField = WCCResponseImpl.getClass().getDeclaredField("response");
			responseField.setAccessible(true);
			Object HttpResponseMessage = responseField.get(WCCResponseImpl);
			
			Method isCommit = HttpResponseMessage.getClass().getSuperclass().getDeclaredMethod("isCommitted");
			isCommit.setAccessible(true);
			boolean isCommitted = (boolean)isCommit.invoke(HttpResponseMessage);
			
			if (NDSys.getBCITrace() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"Inside NDNVTagInjectProcessor is response commit for websphere IBM" + isCommited);

			if (isCommitted)
				return false;
			else
			{
				Method getHeaderAsString = HttpResponseMessage.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredMethod("getHeaderAsString",String.class);
				getHeaderAsString.setAccessible(true);
				String contentType = (String)getHeaderAsString.invoke(HttpResponseMessage, "Content-Type");
					
				if (contentType == null)
				{		
					if (NDSys.getEnableBCIErrorlog() > 1)
						NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkContentTypeIbmWebSphere", "content type is null ");
					return false;
				}
				else
				{
					String content[] = contentType.split(";");
					return matchContentType(content[0]);
				}
			}
			
		}
		catch(Exception e)
		{
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDNVTagInjectProcessor", "checkContentTypeIbmWebSphere", "Exception in checking content type of web IBM sphere:" + e);
			return false;
		}
	}

}
