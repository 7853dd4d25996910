/*
 * Declares what a plugin advice class supplies: an entry point, a type matcher and a method
 * matcher that defaults to null; DorrerioApmAgent calls static methods of these names
 * reflectively.
 */
package com.dorrerio.ndutils.plugins;

import dorrerio.shaded.net.bytebuddy.description.method.MethodDescription;
import dorrerio.shaded.net.bytebuddy.description.type.TypeDescription;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatcher;

public abstract class DorrerioApmInstrumentation
{
    public abstract String getEntryPoint();
    public abstract ElementMatcher<? super TypeDescription> getTypeMatcher();
    public ElementMatcher.Junction<MethodDescription> getMethodMatcher()
    {
    	return null;
    }
}
