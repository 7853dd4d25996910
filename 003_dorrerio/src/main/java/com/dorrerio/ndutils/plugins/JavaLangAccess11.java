/*
 * Defines classes through the JDK's internal JavaLangAccess, which it gets from
 * jdk.internal.access.SharedSecrets. getLangAccess must run and succeed first, because it fills
 * the javaLangAccess field that defineClass dereferences. Registering a shutdown hook does nothing
 * here.
 */
package com.dorrerio.ndutils.plugins;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.security.ProtectionDomain;

import jdk.internal.access.SharedSecrets;

public class JavaLangAccess11 implements JavaLangAccess {

	public jdk.internal.access.JavaLangAccess javaLangAccess = null;

	@Override
	public void registerShutdownHook(int paramInt, boolean paramBoolean,Runnable paramRunnable) {
		
	}

	public void getLangAccess() {
		try {

			if (NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccess11 getLangAccess inside");
			javaLangAccess = SharedSecrets.getJavaLangAccess();

		} catch (Exception e) {
			if (NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "exception JavaLangAccess11 getLangAccess " + e);
		} catch (Error e) {
			if (NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "error JavaLangAccess11 getLangAccess " + e);
		}

	}

	@Override
	public Class<?> defineClass(ClassLoader cl, String name, byte[] b, ProtectionDomain pd, String source) {
		// Both trace lines in this method are written whatever the trace level is.
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccess11 defineClass inside");
		Class result = javaLangAccess.defineClass(cl, name, b, pd, source);
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "JavaLangAccess11 defineClass after"+result.getName());
		return result;
	}

}
