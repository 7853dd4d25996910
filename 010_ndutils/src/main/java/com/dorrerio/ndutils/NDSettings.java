/*
 * Gathers the process-wide settings objects and a few shared tuning values as static fields. Each
 * is created once, when the class is initialised, and shared by every thread.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.cookie.NDCookieSettings;
import com.dorrerio.ndutils.logs.NDGLCS;
import com.dorrerio.ndutils.logs.NDGLCSSettings;
import com.dorrerio.ndutils.session.NDSessionCaptureSettings;

public class NDSettings {
  public static NDASSettings ndASSettings = new NDASSettings();
  public static NDCookieSettings ndCookieSettings = new NDCookieSettings();
  public static NDSQLSettings ndSQLSettings = new NDSQLSettings();
  public static NDHttpCaptureSettings ndHttpCaptureSettings = new NDHttpCaptureSettings();
  public static NDExceptionCaptureSettings ndExceptionCaptureSettings = new NDExceptionCaptureSettings();
  public static NDBCISettings ndBCISettings = new NDBCISettings();
  public static  NDGLCS ndGLCS = new NDGLCS();
  /**
   * This field must stay declared before ndLog4jSettings. Static fields initialise in textual
   * order, and the inner-class instance below needs this enclosing object to exist.
   */
  static NDGLCSSettings ndGLCSSettings = new NDGLCSSettings();
  public static NDGLCSSettings.NDLog4jSettings ndLog4jSettings = ndGLCSSettings.new NDLog4jSettings();
  public static NDSessionCaptureSettings ndSessionSettings = new NDSessionCaptureSettings();
  public static String ndVectorSeperator = "_";
  /**
   * ndMonitorInterval and ndMonitorIntervalInSecs are independent fields, so assigning one does
   * not change the other.
   */
  public static long ndMonitorInterval = 10000;
  public static int ndMonitorIntervalInSecs = 10;
  public static long ndProgressInterval = 10000;
  public static int threadCleanUpCount = 5;
  public static int monitorDataDumpMode = 1;
}
