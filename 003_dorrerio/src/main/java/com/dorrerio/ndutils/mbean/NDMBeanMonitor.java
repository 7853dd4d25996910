/*
 * Parses the GC monitoring switch and trace level from text into static fields, and builds one
 * text record of Java GC metrics. generateJavaGCMonitorReport fetches the monitor instance from
 * NDSys and calls captureGCMetrices on it. That method asks the instance's gcDataReader to gather
 * data and print it, and the text is written into the caller's StringBuilder after the static
 * vector prefixes. Those prefixes stay "NA" until createVectorPrefix has run, so it has to be
 * called before a report is meant to carry real tier and app identity.
 */
package com.dorrerio.ndutils.mbean;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

/*this is the entry point for the MBean monitor related coding
 */
public class NDMBeanMonitor {

  /**
   * Public and null by default, with no setter here; until it is assigned, captureGCMetrices
   * returns null and no report is produced.
   */
  public GCDataReader gcDataReader = null;
  public static final String SUNJDK = "SunHotSpot";
  public static final String SUNJDK8 = "SunHotSpot8";
  public static boolean enableJavaGCMonitor = false;
  public static int ndMBeanMonTraceLevel = 1;

  /**
   * Placeholders shared by all instances, replaced only by createVectorPrefix.
   */
  private static String vectorPrefix = "NA";
  private static String vectorPrefixID = "NA";

  /**
   * Appended straight after vectorPrefixID, whose trailing "|" separates the two.
   */
  private static String Java_GC_vectorID = "1";

  public static int getNdMBeanMonTraceLevel() {
    return ndMBeanMonTraceLevel;
  }

  public GCDataReader getGcDataReader() {
    return gcDataReader;
  }

  /**
   * Creates the vector prefix appended to the dumped monitoring records:
   * tier name, app server name and app name joined by the configured vector separator,
   * and the matching prefix of tier and app IDs.
   */
  public static void createVectorPrefix() {
    vectorPrefix = NDSys.getTierName() + NDSettings.ndVectorSeperator + NDSys.getAppServerName() + NDSettings.ndVectorSeperator + NDSys.getAppName();
    // With tier ID 3 and app ID 7 this is "3|7|", which the report completes to "3|7|1".
    vectorPrefixID = NDSys.getTierID() + "|" + NDSys.getAppID() + "|";
  }

  /**
   * Method to set Monitoring trace level of MBean Monitor.
   * @param traceLevelIn
   */
  public static void setNdMBeanMonTraceLevel(String traceLevelIn) {
    String traceLevel = traceLevelIn;
    try {
      // On a parse failure, including null or text with spaces, the previous level is kept
      // (initially 1).
      ndMBeanMonTraceLevel = Integer.parseInt(traceLevel);
      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setNdMBeanMonTraceLevel : value for ndMBeanMonTraceLevel is " + ndMBeanMonTraceLevel);
      }
    } catch (Exception ex) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDMBeanMonitor", "setNdMBeanMonTraceLevel", "Exception occured while parsing ndMBeanMonTraceLevel keyword, value passed is " + traceLevel, ex);
      }
    }
  }

  public static boolean isEnableJavaGCMonitor() {
    return enableJavaGCMonitor;
  }

  public static void setEnableJavaGCMonitor(String value) {
    try {
      // Only a value parsing to exactly 1 enables monitoring; any other number disables it, and
      // unparsable text leaves the flag unchanged.
      enableJavaGCMonitor = Integer.parseInt(value) == 1;
      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setEnableJavaGCMonitor : value for enableJavaGCMonitor is " + enableJavaGCMonitor);
      }
    } catch (Exception ex) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDMBeanMonitor", "setEnableJavaGCMonitor", "Exception occured while parsing ndMBeanMonTraceLevel keyword, value passed is " + value, ex);
      }
    }
  }

  //capturing gc metrices
  public String captureGCMetrices() {
    // Per-call tracing appears only at trace level 5 or higher.
    if (ndMBeanMonTraceLevel > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "captureGCMetrices ,method called");
    }

    String result = null;

    try {
      if (null == gcDataReader) {
        // A missing reader yields null, which generateJavaGCMonitorReport treats as failure.
        return null;
      }

      // Data is gathered and then printed. An exception from either step is logged and leaves
      // result null.
      gcDataReader.getGcData();

      result = gcDataReader.printResult();
    } catch (Exception e) {

      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDMBeanMonitor", "captureGCMetrices", "Exception in getting Java GC data ", e);
      }
    }

    return result;
  }

  //76 record for dumping gc monitoring data
  public static boolean generateJavaGCMonitorReport(StringBuilder sb) {
    if (getNdMBeanMonTraceLevel() > 4) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateJavaGCMonitorReport called, going to dump 76 record ");
    }

    String result = null;
    try {
      // Clearing first means the caller's buffer is left empty whenever no record is produced.
      sb.setLength(0);
      // If this lookup fails or returns null, the resulting exception is caught below and the
      // method returns false.
      NDMBeanMonitor mbeanMonitor = NDSys.ndAutoSensorUsingStackTrace.getMBeanMonitor(); // Get the instance

      result = mbeanMonitor.captureGCMetrices();

      if (null != result) {
        // Record layout: "76," then the tier and app IDs and the GC vector ID, a colon, the tier,
        // server and app names, "|", the metrics text and a newline. For example:
        // "76,3|7|1:T<sep>S<sep>A|<metrics>\n".
        sb.append("76,");
        sb.append(vectorPrefixID);
        sb.append(Java_GC_vectorID);
        sb.append(':');
        sb.append(vectorPrefix);
        sb.append('|');
        sb.append(result);
        sb.append('\n');
        // The full record is traced only at level 4 or higher.
        if (getNdMBeanMonTraceLevel() > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping JavaGC Monitoring Record : " + sb.toString());
        }
      } else {
        if (NDSys.getBCITrace() > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not able to create vectors for the required Java GC metrices");
        }
        // No metrics text means no record; the buffer stays empty and the caller gets false.
        return false;
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDMBeanMonitor", "generateJavaGCMonitorReport", "Error in generating Java GC monitoring data report. data will be discarded.", e);
      }
      return false;
    }
    return true;
  }
}
