/*
 * Holds app-log instrumentation settings parsed from keyword strings: a 0/1 log4j instrumentation
 * switch, a trace level that is also copied into nioSettings, and a changeDone marker. The setters
 * parse and check their input and log the outcome through NDListener. setInstrLog4J keeps the old
 * value when input is rejected, while setAppLogTraceLevel resets the level to 0 on null or
 * negative input. clone is Object's shallow copy, so clones share one nioSettings object.
 */
package com.dorrerio.ndutils;

public class NDAppLogSettings implements Cloneable {
  public NIOSettings nioSettings = new NIOSettings();
  int instrLog4J = 0;
  int appLogTraceLevel = 0;
  private boolean changeDone = false;

  public NDAppLogSettings() {
  }

  public void setInstrLog4J(String strKeywordValue) {
    try {
      if(strKeywordValue != null) {
        int temp = Integer.parseInt(strKeywordValue);
        // Only 0 or 1 is accepted; "2" leaves instrLog4J and changeDone unchanged.
        if ((temp == 0) || (temp == 1)) {
          instrLog4J = temp;
          setChangeDone(true);
          // This trace check reads the current appLogTraceLevel, so the message appears only if
          // the trace level was set above 1 first.
          if(appLogTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogSettings: Setting InstrLog4J Value = " + strKeywordValue);
        } else {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogSettings: Not setting InstrLog4J as it is negative or greater than 1. Received value = " + strKeywordValue + ".");
        }
      }
    } catch (Exception ex) {
      // A value like "abc" fails parseInt and lands here, leaving instrLog4J unchanged.
      NDListener.logBCIError(Server.TestRunIDValue, "NDAppLogSettings", "setInstrLog4J", "NDAppLogSettings: Error in setting InstrLog4J due to its exception = " + ex + ". Received value=" + strKeywordValue + ".");
    }
  }

  public int getInstrLog4J() {
    return instrLog4J;
  }

  public boolean setAppLogTraceLevel(String strKeywordValue) {
    try {
      if(strKeywordValue != null) {
        int temp = Integer.parseInt(strKeywordValue);
        if (temp >= 0) {
          appLogTraceLevel = temp;
          if(appLogTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogSettings: Setting appLogTraceLevel  Value = " + strKeywordValue);

          // nioSettings.traceLevel is updated only on this success path.
          nioSettings.traceLevel = temp;
          return true;
        } else {
          // For input such as "-1", the level becomes 0 before logging, so the message prints 0 as
          // the previous value; nioSettings is not updated.
          appLogTraceLevel = 0;
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogSettings: Not setting appLogTraceLevel as value is invalid. Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + appLogTraceLevel);
          return false;
        }
      } else {
        appLogTraceLevel = 0;
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAppLogSettings: Not setting appLogTraceLevel as value is invalid. Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + appLogTraceLevel);
        return false;
      }
    } catch (Exception ex) {
      // When parsing fails, appLogTraceLevel keeps its earlier value.
      NDListener.logBCIError(Server.TestRunIDValue, "NDAppLogSettings", "setAppLogTraceLevel", "NDAppLogSettings: Error in setting appLogTraceLevel due to exception " + ex + ". Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + appLogTraceLevel);
      return false;
    }
  }

  public int getAppLogTraceLevel() {
    return appLogTraceLevel;
  }

  public boolean isChangeDone() {
    return changeDone;
  }

  public void setChangeDone(boolean changeDone) {
    this.changeDone = changeDone;
  }
  
  @Override
  public synchronized Object clone() {
    try {  
      // This is a shallow copy, so the clone and the original share nioSettings.
      return super.clone();  
    } catch (CloneNotSupportedException e) {  
      return null;  
    }  
  }
}
