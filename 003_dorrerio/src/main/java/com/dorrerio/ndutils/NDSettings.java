package com.dorrerio.ndutils;

import com.dorrerio.ndutils.cookie.NDCookieSettings;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicSettings;
import com.dorrerio.ndutils.logs.NDGLCS;
import com.dorrerio.ndutils.logs.NDGLCSSettings;
import com.dorrerio.ndutils.session.NDSessionCaptureSettings;

/**
 * Stores settings for various services.
 */
public class NDSettings {

  // AS specific settings
  public static NDASSettings ndASSettings = new NDASSettings();

  // Cookie specific settings
  public static NDCookieSettings ndCookieSettings = new NDCookieSettings();

  // SQL settings
  public static NDSQLSettings ndSQLSettings = new NDSQLSettings();

  // Http capture settings
  public static NDHttpCaptureSettings ndHttpCaptureSettings = new NDHttpCaptureSettings();

  // Exception capture settings
  public static NDExceptionCaptureSettings ndExceptionCaptureSettings = new NDExceptionCaptureSettings();

  // BCI settings
  public static NDBCISettings ndBCISettings = new NDBCISettings();
  
  // Class for generate leg call stack data
  public static NDGLCS ndGLCS = new NDGLCS();
  /**
   * Not public; it exists to enclose ndLog4jSettings, which is an inner-class instance and needs
   * an outer NDGLCSSettings.
   */
  static NDGLCSSettings ndGLCSSettings=new NDGLCSSettings();
  /**
   * Depends on ndGLCSSettings being set up first; static fields run in textual order, so keep
   * these two lines in this order.
   */
  public static NDGLCSSettings.NDLog4jSettings ndLog4jSettings=ndGLCSSettings.new NDLog4jSettings();

  // Session id capture Settings
  public static NDSessionCaptureSettings ndSessionSettings = new NDSessionCaptureSettings();
  
  // Dynamic diagnostics settings
  public static NDDynamicSettings ndDynamicSettings = new NDDynamicSettings();

  // Seperator string to be used for vector's name and instance joining
  public static String ndVectorSeperator = "_";

  // Interval in ms after which NDMonitor data will be given to NDServer
  // Default value is 10 seconds
  public static long ndMonitorInterval = 10000;
  // Same monitor interval in seconds
  public static int ndMonitorIntervalInSecs = 10;

  // Interval in ms at which progress message sending to NDServer
  // Default value is 10 seconds
  public static long ndProgressInterval = 10000;

  public static int threadCleanUpCount = 5;

  /*Mode of dumping monitor data to netstorm.
   *    0: Dump monitor data as it is to netstorm.
   *    1: default. Reconfigure monitor data [Topology id, group id] combination to [Vector id]
   *       to netstorm.*/
  public static int monitorDataDumpMode = 1;
}
