/*
 * Declares a plug-in whose type matcher selects both ndexample.OrderServlet and
 * ndexample.PriceServlet, with two nested advice classes whose method matchers pick doGet and
 * loadItem. Each advice prints "PLUGIN " followed by the type and method name of the matched
 * method on entry. The integration test looks for these lines in the example application's log.
 */
package com.dorrerio.plugins;

import dorrerio.shaded.net.bytebuddy.asm.Advice;
import dorrerio.shaded.net.bytebuddy.description.method.MethodDescription;
import dorrerio.shaded.net.bytebuddy.description.type.TypeDescription;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatcher;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers;

/** A plug-in with two advice classes for two of the example's classes: prints each call it sees. */
public class LogPlugin {
  public static String getEntryPoint() {
    return "logPlugin";
  }

  public static ElementMatcher<? super TypeDescription> getTypeMatcher() {
    return ElementMatchers.named("ndexample.OrderServlet").or(ElementMatchers.named("ndexample.PriceServlet"));
  }

  public static class DoGetAdvice {
    public static ElementMatcher.Junction<MethodDescription> getMethodMatcher() {
      return ElementMatchers.named("doGet");
    }

    @Advice.OnMethodEnter
    static void enter(@Advice.Origin("#t.#m") String method) {
      System.out.println("PLUGIN " + method);
    }
  }

  public static class LoadItemAdvice {
    public static ElementMatcher.Junction<MethodDescription> getMethodMatcher() {
      // Of the two matched types, only OrderServlet declares loadItem, so only OrderServlet is
      // changed by this advice.
      return ElementMatchers.named("loadItem");
    }

    @Advice.OnMethodEnter
    static void enter(@Advice.Origin("#t.#m") String method) {
      System.out.println("PLUGIN " + method);
    }
  }
}
