/*
 * Copies cookies from a captured HTTP request into the request-header condition store through
 * NDHttpCapture.saveHdrValAtConditionIndex, keyed by cookie name. handleCapturedCookies gets them
 * from a request object by reflection, calling its public getCookies, getName and getValue
 * methods, so any object with those methods works. handleCapturedCookiesForPlay takes one name and
 * value pair directly. Both trace at levels read from NDHttpCapture.ndHttpCptureTraceLevel: above
 * 1 when there are no cookies, above 2 per cookie, and above 4 on entry and exit.
 */
package com.dorrerio.ndutils.cookie;

import com.dorrerio.ndutils.NDHttpCapture;
import com.dorrerio.ndutils.NDHttpConditionStats;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;

import java.lang.reflect.Method;

public class NDCookieStats {
	
	public static void handleCapturedCookies(Object httpServletRequest) {
		
		if (NDHttpCapture.ndHttpCptureTraceLevel > 4)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCapturedCookies method called...");
		Object[] cookiesObjArr = null;
		try {
			// A missing method, a failed call or a result that is not an array lands in the catch,
			// which logs it and leaves the array null, so the method returns below.
			Method getCookies = httpServletRequest.getClass().getMethod("getCookies");			
			cookiesObjArr = (Object[]) getCookies.invoke(httpServletRequest); 
			
		} catch (Exception ex) {
			
			NDListener.logBCIError(Server.TestRunIDValue, "NDCookieStats", "handleCapturedCookies", "Exception in capturing cookies  Exception ", ex);
		}
		
		if(null == cookiesObjArr){
			if (NDHttpCapture.ndHttpCptureTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No cookies found ..so returning from here ..");
			return;
		}
		
		// Each cookie has its own try block, so a cookie whose accessors fail is logged and the
		// remaining cookies are still saved.
		for (Object currCookieObj : cookiesObjArr) {
			try {
				Method getName = currCookieObj.getClass().getMethod("getName");
				String currCookiName = (String) getName.invoke(currCookieObj);
				Method getValue = currCookieObj.getClass().getMethod("getValue");
				String currCookiVal = (String) getValue.invoke(currCookieObj);
				// cookie values may hold session tokens, so they are not written to the trace
				if (NDHttpCapture.ndHttpCptureTraceLevel > 2)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Success .... currCookieName : " + currCookiName +" , currCookieVal : ****");			
				NDHttpCapture.saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, currCookiName, currCookiVal);

			} catch (Exception e) {
				NDListener.logBCIError(Server.TestRunIDValue, "NDCookieStats", "handleCapturedCookies", "Exception in capturing cookies  Exception ", e);
			}
			// This trace sits inside the loop, so it is written once per cookie and names that
			// cookie's class.
			if (NDHttpCapture.ndHttpCptureTraceLevel > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCapturedCookies method completed....." +currCookieObj.getClass().getName());
		}
	}
	
	
	public static void handleCapturedCookiesForPlay(String currCookiName, String currCookiVal) {
		
		if (NDHttpCapture.ndHttpCptureTraceLevel > 4)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCapturedCookiesForPlay method called...");
		
		
		// A pair with either part null is skipped with the no-cookies trace, and nothing is saved.
		if (null != currCookiName && null != currCookiVal) {
			try {
				// cookie values may hold session tokens, so they are not written to the trace
				if (NDHttpCapture.ndHttpCptureTraceLevel > 2)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Success .... currCookieName : " + currCookiName +" , currCookieVal : ****");			
				NDHttpCapture.saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondReqHdrsMap, currCookiName, currCookiVal);

			} catch (Exception e) {
				NDListener.logBCIError(Server.TestRunIDValue, "NDCookieStats", "handleCapturedCookiesForPlay", "Exception in capturing cookies  Exception ", e);
			}
			if (NDHttpCapture.ndHttpCptureTraceLevel > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCapturedCookiesForPlay method completed....." +currCookiName);
			
		} else {			
			if (NDHttpCapture.ndHttpCptureTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No cookies found ..so returning from here ..");
			return;	
		}
		
	}
	
	

}
