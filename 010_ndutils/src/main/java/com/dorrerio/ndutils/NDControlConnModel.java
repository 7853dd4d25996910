/*
 * Holds five public static boolean flags, each starting false and shared process-wide, named for
 * startup settings.
 */
package com.dorrerio.ndutils;

public class NDControlConnModel {

  public static boolean isndlPortAtStartUp = false;

  public static boolean isndcHostAtStartup = false;
  
  public static boolean isinstanceAtStartUp = false;
  
  public static boolean isServerAtStartUp = false;
  
  public static boolean isTierAtStartUp = false;
  
}
