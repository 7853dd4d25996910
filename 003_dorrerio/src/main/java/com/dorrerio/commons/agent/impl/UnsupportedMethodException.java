/*
 * A ConnectionException subtype built from a message alone, adding no state.
 */
package com.dorrerio.commons.agent.impl;

@SuppressWarnings("serial")
public class UnsupportedMethodException extends ConnectionException {
	public UnsupportedMethodException(String msg) {
		super(msg);
	}
}
