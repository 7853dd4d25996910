package com.dorrerio.plugins;

/** Application class the GreetingPlugin instruments. */
public class PluginTarget {
  public String greet() {
    return "hello";
  }

  public static void main(String[] args) {
    System.out.println("GREET " + new PluginTarget().greet());
  }
}
