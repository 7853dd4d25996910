/*
 * Declares a plug-in that matches only ndexample.OrderServlet and, on exit from fetchPrice,
 * appends " [plugin]" to the returned price text.
 */
package com.dorrerio.plugins;

import dorrerio.shaded.net.bytebuddy.asm.Advice;
import dorrerio.shaded.net.bytebuddy.description.method.MethodDescription;
import dorrerio.shaded.net.bytebuddy.description.type.TypeDescription;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatcher;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers;

/** A plug-in as DorrerioApmAgent reads it (manifest AdviceClassName): marks the example's price. */
public class PricePlugin {
  public static String getEntryPoint() {
    return "pricePlugin";
  }

  public static ElementMatcher<? super TypeDescription> getTypeMatcher() {
    return ElementMatchers.named("ndexample.OrderServlet");
  }

  public static class PriceAdvice {
    public static ElementMatcher.Junction<MethodDescription> getMethodMatcher() {
      return ElementMatchers.named("fetchPrice");
    }

    @Advice.OnMethodExit
    static void exit(@Advice.Return(readOnly = false) String ret) {
      // readOnly = false makes this assignment replace the method's return value, so "125" becomes
      // "125 [plugin]".
      ret = ret + " [plugin]";
    }
  }
}
