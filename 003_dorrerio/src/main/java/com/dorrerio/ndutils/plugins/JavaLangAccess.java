/*
 * Common contract for defining a class into a given loader and for registering a shutdown hook.
 */
package com.dorrerio.ndutils.plugins;

import java.security.ProtectionDomain;

public interface JavaLangAccess {
	void registerShutdownHook(int paramInt, boolean paramBoolean,Runnable paramRunnable);
	
	Class<?> defineClass(ClassLoader cl, String name, byte[] b, ProtectionDomain pd, String source);
}
