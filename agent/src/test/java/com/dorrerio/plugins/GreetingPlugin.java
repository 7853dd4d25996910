package com.dorrerio.plugins;

import dorrerio.shaded.net.bytebuddy.asm.Advice;
import dorrerio.shaded.net.bytebuddy.description.method.MethodDescription;
import dorrerio.shaded.net.bytebuddy.description.type.TypeDescription;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatcher;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers;

/** A plug-in as DorrerioApmAgent reads it (manifest AdviceClassName), packaged by PluginJarIT. */
public class GreetingPlugin {
  public static String getEntryPoint() {
    return "greetingPlugin";
  }

  public static ElementMatcher<? super TypeDescription> getTypeMatcher() {
    return ElementMatchers.named("com.dorrerio.plugins.PluginTarget");
  }

  public static class GreetAdvice {
    public static ElementMatcher.Junction<MethodDescription> getMethodMatcher() {
      return ElementMatchers.named("greet");
    }

    @Advice.OnMethodExit
    static void exit(@Advice.Return(readOnly = false) String ret) {
      ret = ret + " [plugin]";
    }
  }
}
