/*
 * Holds two mutable cookie-monitoring settings: an enable switch that starts on and a trace level
 * that starts at 1, with no range check on either.
 */
package com.dorrerio.ndutils.cookie;

public class NDCookieSettings {
	
	private boolean isCookieMonEnabled = true;
	private byte cookieMonTraceLevel = 1;
	
	public boolean isCookieMonEnabled() {
		return isCookieMonEnabled;
	}
	public void setCookieMonEnabled(boolean isCookieMonEnabled) {
		this.isCookieMonEnabled = isCookieMonEnabled;
	}
	public byte getCookieMonTraceLevel() {
		return cookieMonTraceLevel;
	}
	public void setCookieMonTraceLevel(byte cookieMonTraceLevel) {
		this.cookieMonTraceLevel = cookieMonTraceLevel;
	}

}
