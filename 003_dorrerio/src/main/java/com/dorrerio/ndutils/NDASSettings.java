/*
 * Holds the settings for thread CPU sampling, thread filtering, NIO buffers, auto-instrumentation
 * sessions and secure JMX access in one mutable object. Most setters take a raw keyword string,
 * parse it and check its range. On bad input they keep the previous value, log through NDListener
 * and usually return false, and on success many of them raise the changeDone flag. validate()
 * should run after the keyword setters, because it reconciles the report interval with the sample
 * interval and turns a threshold of 999 into API-only mode. setDebugSessionMode starts or stops an
 * auto-instrumentation session, updating the session flag, status text, start time and end time,
 * and on stop it asks NDAutoInstrumentation to dump and remove instrumentation. clone() gives a
 * copy with its own filter lists, and clear() empties both lists and then drops them.
 */
package com.dorrerio.ndutils;

import java.util.ArrayList;

/**
 * Cloneable lets clone() start from Object.clone, which copies every field by reference. The two
 * thread-filter lists are then swapped for fresh copies, but nioSettings and all String fields
 * stay shared between the original and the copy.
 */
public class NDASSettings implements Cloneable
{
  // configurable parameters values
  private int threadSampleInterval = 0; /* thread total cpu time sample interval*/
  /**
   * validate() keeps this above threadSampleInterval. For example, with sample 200 and report 100
   * it becomes 200 * 100 = 20000, and with sample 50 and report 20 the product 5000 is raised to
   * the 10000 floor.
   */
  private long threadReportInterval = 10000; /* thread total cpu time report interval*/
  /**
   * Only a plain getter and setter touch this value, so it gets no range check and does not set
   * changeDone.
   */
  private long progressReportInterval = 10000; /* interval for reporting progress in USM */
  /**
   * setThresholdMatchCount accepts values of 1 or more. The exact value 999 makes validate()
   * switch on onlyAPICall.
   */
  private int thresholdMatchCount = 5; //It will track no of entry point functions that will be monitored per second for total usage of cpu for a given thread in 
  										// one sample interval
  private int threadReportDumpMode = 1;             // 1> normal JSON format , 2>MD5 Calculated JSon format , 3> Msg Pack for HTTPS , 4> SSL
  /**
   * setThreadStackCompareDepth accepts only values of 1 or more.
   */
  private int threadStackCompareDepth = 10; 	//it will tells us how much deep we should travel in the stack to compare again the time
  /**
   * setThreadStackCompareOption accepts only 1 or 2.
   */
  private int threadStackCompareOption = 1;  //absolute value comparision, used this for threadstack compare or diff time 
  /**
   * setThreadFilteringStackDepth accepts any value of 0 or more.
   */
  private int threadFilteringStackDepth = 10; //In CPU diff only keep highest count of hot methods based on this keyword and further it is being again filtered based on threshold match count
  /**
   * setASDoNotFilterBlocked sets this to true only for the integer 1. Every other integer leaves
   * it false.
   */
  private boolean ASDoNotFilterBlocked = false; // donot filter blocked threads
  /**
   * Holds the '&'-separated patterns from setASNegativeThreadFilter, and each call replaces the
   * list's contents. The 200 is only the starting capacity, not a limit.
   */
  private ArrayList<String> blackListThreadCollection = new ArrayList<String>(200); //it contains the collection of black listed thread
  /**
   * Holds the '&'-separated patterns from setASPositiveThreadFilters. Like the black list, clone()
   * copies it and clear() sets it to null.
   */
  private ArrayList<String> whiteListThreadCollection = new ArrayList<String>(200); // it contains the collection of positive white filter thread
  /**
   * Becomes true only when the parsed black list is non-empty and the raw keyword is not the
   * literal "NA".
   */
  private boolean ASNegativeThreadFilter = false; // it tells us thread filter negative is enabled or not
  /**
   * Becomes true only when the parsed white list is non-empty and the raw keyword is not the
   * literal "NA".
   */
  private boolean ASPositiveThreadFilters = false; // it tells us thread filter positive is enabled or not
  /**
   * Set to true by validate() when thresholdMatchCount is 999, or set directly by setOnlyAPICall.
   * validate() never clears it.
   */
  private boolean onlyAPICall = false; 
  
  //added for method hotspot enable/disable  
  private boolean methodHotspotEnabled = false;
  /**
   * Set by setEnableTransactionHotspot, which gives true only for the integer 1.
   */
  private boolean enableASTransactionHotspot = false;
  /**
   * Public and filled by Integer.parseInt in its setter, with no range check.
   */
  public int maxTransactionThreadsforHotspot = 10000;

  // 1> SUMMARY , 2> FULL
  private int threadStateReport = 1;
  /**
   * Most keyword setters write their success trace only when this is above 1.
   * setAutoSensorTraceLevel also copies the level into nioSettings.traceLevel.
   */
  private int autoSensorTraceLevel = 0;
  
  /**
   * Kept in step with enableFPInSummaryReport: true when that field is 1 or 2, false when it is 0.
   */
  private boolean ASEnableFPInSummaryReport = false;
  /**
   * Holds the numeric mode (0, 1 or 2) that getEnableFPInSummaryReport returns.
   */
  private int enableFPInSummaryReport =  0; // 0 to disable, default
  /**
   * setMaxStackSizeDiff accepts any value of 0 or more.
   */
  private int maxStackSizeDiff = 30;
  
  // Debug mode AutoInstrumentation at runtime
  public boolean isDebugSessionMode = false;
  // Auto-instrumentation session status sent on auto_instr_status
  public String aiStatus = "NA";
  /**
   * Written together with exitPointWeight by setClassWeight, so both always hold the same value
   * after that call.
   */
  private int exceptionWeight = 5;
  /**
   * Returned by getEntryPointWeight, so the entry-point weight comes from this field.
   */
  private int exitPointWeight = 5;
  /**
   * Set by setMinAutoInstrStackDepth from any parsable integer, with no range check.
   */
  private int minAutoInstrStackDepth = 10;
  /**
   * Session length in seconds, because the end time is computed as start + interval * 1000 ms. The
   * default 1800 gives 1,800,000 ms, which is 30 minutes.
   */
  private long autoInstrSessionInterval = 1800;
  /**
   * Epoch milliseconds at which the current session was enabled. 0 means no session has started,
   * and setAutoInstrSessionInterval uses that to decide whether to recompute the end time.
   */
  private long autoInstrStartTime = 0;
  /**
   * Holds an absolute end time in epoch milliseconds, not a length. For example, a start at
   * 1,000,000 ms with interval 1800 gives 1,801,000 ms.
   */
  private long autoInstrTotalDuration = 0;
  /**
   * Filled by setDebugSessionMode only from a trimmed second field that is neither "NA" nor blank.
   * The plain setter stores whatever it is given.
   */
  private String autoInstrSessionName = "";
  /**
   * setRemoveAutoInstrMethods maps "0" to true and any other non-null text to false, so the
   * default true matches "0".
   */
  public boolean isRemoveAutoInstrMethods = true;
  /* Whenever a method touches the autoInstrSampleInterval samples, then it is selected for instrumentation.
   * Samples can be reach to autoInstrSampleInterval count through any stack depth in a thread state.
   */
  public int autoInstrSampleThreshold = 120;
  /**
   * Parsed with Float.parseFloat, so fractional values such as "60.5" are accepted. No range check
   * is applied.
   */
  public float autoInstrPct = 60;
  /**
   * Read through getAutoDeInstrPct and written by setAutoDeInstrPct.
   */
  public float autoUnInstrPct = 80;
  // Map Size to store the sample count of methods for now.
  public int autoInstrMapSize = 100000;
  public int autoInstrDurationThreshold = 5; //in minutes 
  /**
   * Four fields separated by the literal text "%20". For example, "0%20500%202000%205000" splits
   * into 0, 500, 2000 and 5000. Only the first field is read back, and it drives
   * autoenableTraceXml (0 gives false).
   */
  public String automethodInstrLevel = "0%20500%202000%205000";
  /**
   * Derived from the first field of automethodInstrLevel through setMethodInstrLevelEnable: 0
   * gives false and any other integer gives true.
   */
  public boolean autoenableTraceXml = false;
  
  /**
   * The three JMX fields below are cleared or filled together by setJMXSecureConnectionParameter,
   * or set one by one through the plain setters.
   */
  public String jmx_url = null;
  public String jmx_user = null;
  public String jmx_password = null;
  /**
   * True only when the first field of the secure-connection keyword parses to exactly 1.
   */
  public boolean enableSecureJMXConnection = false;
  
  /** methods to override keyword values
   */
  
  public String getJmxUrl()
  {
    return jmx_url;
  }

  public void setJmxUrl(String JMX_URL)
  {
    jmx_url = JMX_URL;
  }
  public String getJmxUser()
  {
    return jmx_user;
  }

  public void setJmxUser(String JMX_USER)
  {
    jmx_user = JMX_USER;
  }
  public String getJmxPassword()
  {
    return jmx_password;
  }

  public void setJmxPassword(String JMX_PASSWORD)
  {
    jmx_password = JMX_PASSWORD;
  }

  public int getAutoInstrMapSize()
  {
    return autoInstrMapSize;
  }

  /**
   * Parses the text as an int. If parsing fails, the old size stays and an error is logged.
   * Negative and zero values are stored as given.
   */
  public void setAutoInstrMapSize(String mapSize)
  {
    try
    {
      Integer value = Integer.parseInt(mapSize);
      autoInstrMapSize = value;
      // The confirmation trace is written only when the auto-instrumentation trace level is above
      // 0.
      if(NDAutoInstrumentation.getAutoInstrTraceLevel() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoInstrMapSize value  =" + getAutoInstrMapSize());
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "setAutoInstrMapSize| Unable to set setAutoInstrMapSize mode. Passed value by user : " + mapSize);
    }
  }

  public int getAutoInstrDurationThreshold()
  {
    return autoInstrDurationThreshold;
  }

  /**
   * Same pattern as the map size: parse, store, trace when auto-instrumentation tracing is on, and
   * keep the old value if parsing fails.
   */
  public void setAutoInstrDurationThreshold(String autoInstrDurationThreshold)
  {
    try
    {
      Integer value = Integer.parseInt(autoInstrDurationThreshold);
      this.autoInstrDurationThreshold = value;
      if(NDAutoInstrumentation.getAutoInstrTraceLevel() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoInstrDurationThreshold value  =" + this.autoInstrDurationThreshold);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "setAutoInstrDurationThreshold| Unable to set setAutoInstrDurationThreshold mode. Passed value by user : " + autoInstrDurationThreshold);
    }
  }
  
  



  public float getAutoInstrPct()
  {
    return autoInstrPct;
  }

  /**
   * Float.parseFloat takes decimal text such as "75.5". Text that does not parse leaves the
   * previous percentage and logs an error.
   */
  public void setAutoInstrPct(String autoInstrPct)
  {
    try
    {
      Float value = Float.parseFloat(autoInstrPct);
      this.autoInstrPct = value;
      if(NDAutoInstrumentation.getAutoInstrTraceLevel() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoInstrPct value  =" + getAutoInstrPct());
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "setAutoInstrPct| Unable to set setAutoInstrPct mode. Passed value by user : " + autoInstrPct);
    }
  }

  public float getAutoDeInstrPct()
  {
    return autoUnInstrPct;
  }

  public String getAutoMethodInstrLevel()
  {
    return automethodInstrLevel;
  }

  /**
   * Stores the raw string first and then parses it, so a malformed value stays stored even when
   * the enable flag could not be derived from it.
   */
  public void setAutoMethodInstrLevel(String autoMethodInstrLevel)
  {
    try
    {
      automethodInstrLevel = autoMethodInstrLevel;
      if(NDAutoInstrumentation.getAutoInstrTraceLevel() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setAutoMethodInstrLevel: autoInstrMethodLevel value  =" + autoMethodInstrLevel);

      // Reads the level back through the shared NDSettings.ndASSettings instance, not through this
      // object. The split is on the literal text "%20", not on a space.
      String[] allFields = NDSettings.ndASSettings.getAutoMethodInstrLevel().split("%20");
      // A wrong field count is only logged. Parsing still goes on with the first field, so
      // "1%20500" still enables the flag.
      if(allFields.length != 4)
        NDListener.logBCIError(Server.TestRunIDValue, " Invalid number of fields  : " + NDSettings.ndASSettings.getAutoMethodInstrLevel());

      // Integer.valueOf throws NumberFormatException for non-numeric text, and the outer catch
      // handles it. The enable flag then keeps its earlier value.
      int enableTracexml = Integer.valueOf(allFields[0]);

      setMethodInstrLevelEnable(enableTracexml);
    }
    catch(Exception e)
    {
      // This error is logged only when BCI error logging is enabled, so a bad value can otherwise
      // be dropped silently.
      if(NDSys.getEnableBCIErrorlog() > 0)
         NDListener.logBCIError(Server.TestRunIDValue, "setAutoMethodInstrLevel| Unable to set setAutoMethodInstrLevel mode. Passed value by user : " + autoMethodInstrLevel);
    }
  }

  public boolean isMethodInstrLevelEnable()
  {
    return autoenableTraceXml;
  }

  /**
   * Any nonzero integer enables the flag. For example, 2 gives true and 0 gives false.
   */
  public void setMethodInstrLevelEnable(int enableTraceXml)
  {
    try
    {
      if (enableTraceXml == 0)
        autoenableTraceXml = false;
      else
        autoenableTraceXml = true;
    }
    catch(Exception ex)
    {
        if(NDSys.getEnableBCIErrorlog() > 0)
           NDListener.logBCIError(Server.TestRunIDValue, "setMethodInstrLevelEnable| Unable to set setMethodInstrLevelEnable mode. Passed value by user : "+ enableTraceXml);
    }
  }

  /**
   * Writes autoUnInstrPct, the same field getAutoDeInstrPct returns. Text that does not parse
   * keeps the old percentage.
   */
  public void setAutoDeInstrPct(String autoDeInstrPct)
  {
    try
    {
      Float value = Float.parseFloat(autoDeInstrPct);
      this.autoUnInstrPct = value;
      if(NDAutoInstrumentation.getAutoInstrTraceLevel() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoDeInstrPct value  =" + getAutoDeInstrPct());
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "setAutoDeInstrPct| Unable to set setAutoDeInstrPct mode. Passed value by user : " + autoDeInstrPct);
    }
  }

  public int getAutoInstrSampleInterval()
  {
    return autoInstrSampleThreshold;
  }

  /**
   * Writes autoInstrSampleThreshold, which getAutoInstrSampleInterval also reads. The value is
   * parsed as an int with no range check.
   */
  public void setAutoInstrSampleInterval(String autoInstrSampleInterval)
  {
    try
    {
      int value = Integer.parseInt(autoInstrSampleInterval);
      this.autoInstrSampleThreshold = value;
      if(NDAutoInstrumentation.getAutoInstrTraceLevel() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoInstrSampleInterval value  =" + getAutoInstrSampleInterval());
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "setAutoInstrSampleInterval| Unable to set setThresholdSampleCount mode. Passed value by user : " + autoInstrSampleInterval);
    }
  }


  public boolean isRemoveAutoInstrMethods()
  {
    return isRemoveAutoInstrMethods;
  }

  /**
   * Trims the text, so " 0 " counts as "0" and sets true, while "1" or any other text sets false.
   * null leaves the current value unchanged.
   */
  public void setRemoveAutoInstrMethods(String isRemoveAutoInstrMethods)
  {
    try
    {
      if(isRemoveAutoInstrMethods != null)
      {
        if("0".equals(isRemoveAutoInstrMethods.trim()))
        {
          this.isRemoveAutoInstrMethods = true;
        }
        else
        {
          this.isRemoveAutoInstrMethods = false;
        }
      }
    }
    
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "setRemoveAutoInstrMethods| Unable to set setRemoveAutoInstrMethods mode. Passed value by user : " + isRemoveAutoInstrMethods);
    }
  }

  /**
   * Expects "flag%20url%20user%20password". null, empty or "NA" returns without touching any
   * field. With exactly one field the URL, user and password are cleared. With four or more,
   * fields 1 to 3 are taken and the rest ignored. With two or three, only the flag changes.
   */
  public void setJMXSecureConnectionParameter(String jmxparameters)
  {
    try
    {
      if (null == jmxparameters || "".equals(jmxparameters) || "NA".equals(jmxparameters))
      {
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setJMXSecureConnectionParameter , paramters send for JMX secure connection is null");
        return;
      }

      String[] parameters = jmxparameters.split("%20");
      // String.split drops trailing empty strings, so a value made only of separators, such as
      // "%20%20", gives an empty array and ends the call here.
      if (parameters.length < 1)
      {
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setJMXSecureConnectionParameter , All parameters for secure connection is not provided");
        return;
      }

      String value = parameters[0];
      // Only the integer 1 enables secure JMX, so "0" or "2" both disable it. A non-numeric flag
      // throws to the catch below before any URL field changes.
      enableSecureJMXConnection = Integer.parseInt(value) == 1 ? true : false;
      if (parameters.length == 1)
      {
        jmx_url = null;
        jmx_user = null;
        jmx_password = null;
      }
      if (parameters.length >= 4)
      {
        jmx_url = parameters[1];
        jmx_user = parameters[2];
        jmx_password = parameters[3];
      }

      // The password is printed as "****" whenever one is set, so the trace never shows its text.
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setJMXSecureConnectionParameter , Parameters passed are , enableSecureJMXConnection " + enableSecureJMXConnection + " JMX_URL " + jmx_url + " JMX_USER " + jmx_user + " JMX_PASSWORD " + (jmx_password == null ? null : "****"));
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "setJMXSecureConnectionParameter", "Exception in set JMX parameters", e);
    }
  }

  public boolean isDebugSessionMode()
  {
    return isDebugSessionMode;
  }

  /**
   * Expects "mode%20sessionName". Only a positive mode with a usable name starts a session, and a
   * mode of 0 or less stops a running one. Refusals are explained by appending to the caller's
   * errorMessage, which is never cleared here. The caller therefore reads it after the call and
   * must pass a non-null builder.
   */
  public void setDebugSessionMode(String debugSessionStr, StringBuilder errorMessage)
  {
    /**
     * 4 Case handled through this method -
     * 
     * 1> Enable Case without Session Name 
     * 2> Enable Case with  Session Name 
     * 3> Disable Case without any Session Name
     * 4> Disable Case but with any Session Name - NA or any relevant name
     */
    try
    {
      if(null == debugSessionStr || "" == debugSessionStr)
      {
        if(NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDASSettings : Incorrect value given for Keyword :" + debugSessionStr);
      }

      String[] allValues = debugSessionStr.split("%20");
      // Integer.decode also accepts hex or octal forms such as "0x1". A single field means no
      // session name was supplied.
      if(allValues.length == 1)
      {
        int autoInstrMode = Integer.decode(allValues[0]);
        // With a single field, enabling never starts a session. Either a session is already
        // running, or the request is refused for lacking a name, and in both cases a message is
        // appended.
        if(autoInstrMode > 0)  // Enable Case Where Session Name  will be NA
        {
          if(isDebugSessionMode)
          {
            errorMessage.append("AutoInstrumentation is already enabled , hence ignoring this request of again enabling it");
            return;
          }
          else
          {
            if(NDSys.getBCITrace() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                  "NDASSettings : setDebugSessionMode : Enable case without Session Name : Auto-Instrumentation cannot be started without session Name");
            errorMessage
                .append("Session Name for enableAutoInstrSession is not set properly : AutoInstrumentation is not started.");
            isDebugSessionMode = false;
            return;
          }
        }
        else   // Disable Case where Session will be NA
        {
          
          if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDASSettings : setDebugSessionMode : Disable Case");
          // Disabling acts only when a session is running. The lists are dumped before the flag is
          // cleared and before the instrumentation is removed.
          if(isDebugSessionMode)
            {
              if(NDSys.getBCITrace() > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDASSettings : Going to dump Auto-Instr Info files due enableAutoInstrSession = 0");
              NDAutoInstrumentation.dumpInstrumentationLists();
              isDebugSessionMode = false;
              aiStatus = "Completed";
              try
              {
                // If removal fails, the session is already marked "Completed" and inactive. The
                // error is logged and the call returns.
                NDAutoInstrumentation.removeAutoInstrumentedClasses(this);
              }
              catch(Exception e)
              {
                if(NDSys.getBCITrace() > 0)
                  NDListener.logBCIError(Server.TestRunIDValue, "NDASSettings", "setDebugSessionMode",
                      "Error in removing Instrumentation while disabling Auto_instrumentation at runtime", e);
                return;
              }
            }
          // Single-field calls always return here or earlier, so the state summary trace near the
          // end is written only for input with a session name.
          return;
        }
      }
      else if(allValues.length > 1) // Case when session name will be valid
      {
        // Fields after the second are ignored. For example, "1%20checkout%20x" starts session
        // "checkout".
        int autoInstrMode = Integer.decode(allValues[0]);
        if(NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDASSettings : setDebugSessionMode : Enable Case case with Session Name");
        if(autoInstrMode > 0) // Enable Case where Session Name will be valid
        {
          if(isDebugSessionMode)
          {
            errorMessage.append("AutoInstrumentation is already enabled , hence ignoring this request of again enabling it");
            return;
          }
          // A name of "NA" or an empty name is refused before any state changes, so a running
          // session or the previous name is left as it was.
          if(allValues[1].trim().equals("NA") || allValues[1].trim().equals(""))
          {
            if(NDSys.getBCITrace() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                  " Invalid Value provided for autoInstrSessionName :Hence Not starting Auto-Instrumentation ");
            errorMessage
                .append("Value for Session Name for the Auto-Instrumentation cannot be NA or Blank : Please provide some relevant name");
            return;
          }
          // Sets the name, flag, status, start time and end time together, in that order. The end
          // time uses the interval of the shared NDSettings.ndASSettings instance.
          autoInstrSessionName = allValues[1].trim();
          isDebugSessionMode = true;
          aiStatus = "Running";
          autoInstrStartTime = System.currentTimeMillis();
          // With an interval of 1800 s and a start at 1,000,000 ms, the end time is 1,000,000 +
          // 1,800,000 = 2,800,000 ms.
          autoInstrTotalDuration = autoInstrStartTime + NDSettings.ndASSettings.autoInstrSessionInterval * 1000;
        }
        else  // Disable Case wherein Session Name will be anything - NA or some valid value
        {
          if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDASSettings : setDebugSessionMode : Disable Case");
          // Same disable steps as the single-field case, but without an inner try. A removal
          // exception goes to the outer catch after the flag has already been cleared.
          if(isDebugSessionMode)
          {
            if(NDSys.getBCITrace() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDASSettings : Going to dump Auto-Instr Info files due enableAutoInstrSession = 0");
            NDAutoInstrumentation.dumpInstrumentationLists();
            isDebugSessionMode = false;
            aiStatus = "Completed";
            NDAutoInstrumentation.removeAutoInstrumentedClasses(this);
          }
        }
      }

      
      // Logs the resulting session state and the size of the auto-instrumentation method black
      // list, but only when BCI tracing is on.
      if(NDSys.getBCITrace() > 0)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDASSettings : setDebugSessionMode :Values  isDebugSession : "
                + isDebugSessionMode + " autoInstrSessionName : " + autoInstrSessionName + "  autoInstrStartTime : "
                + autoInstrStartTime + " autoInstrInterval : " + autoInstrSessionInterval + " autoInstrDuration :"
                + autoInstrTotalDuration);

        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "NDASSettings : setDebugSessionMode : Size of the BlackListFilter for the AutoInstrSession : "
                + NDClassTypeConfig.blackListAutoInstrMethodList.size());
      }
    }
    catch(Exception ex)
    {
      // Parsing failures and a null errorMessage end up here. Any state changed before the
      // exception stays changed, and the error is only traced.
      if(NDSys.getBCITrace() > 0)
      {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDASSettings: Exception occured while setting isDebugSessionMode enabled. Received Value = " + isDebugSessionMode + " Exception="+ ex);
      }
    }
  }

  public int getExceptionWeight()
  {
    return exceptionWeight;
  }

  /**
   * One parsed value sets both the exception weight and the exit-point weight. For example, "8"
   * makes getExceptionWeight and getEntryPointWeight both return 8.
   */
  public void setClassWeight(String exceptionWeight)
  {
    try
    {
      int value = Integer.parseInt(exceptionWeight);
      this.exceptionWeight = value;
      this.exitPointWeight = value;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "setClassWeight| Unable to set setClassWeight mode. Passed value by user : " + exceptionWeight);
    }
  }

  /**
   * Returns exitPointWeight, which setClassWeight keeps equal to exceptionWeight.
   */
  public int getEntryPointWeight()
  {
    return exitPointWeight;
  }

  public int getMinAutoInstrStackDepth()
  {
    return minAutoInstrStackDepth;
  }

  /**
   * Any parsable integer is stored, including 0 and negative values.
   */
  public void setMinAutoInstrStackDepth(String minAutoInstrStackDepth)
  {
    try
    {
      int value = Integer.parseInt(minAutoInstrStackDepth);
      this.minAutoInstrStackDepth = value;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "setMinAutoInstrStackDepth| Unable to set setMinAutoInstrStackDepth mode. Passed value by user : " + minAutoInstrStackDepth);
    }
  }

  
  // Generated setters and getters fields
  public String getAutoInstrSessionName()
  {
    return autoInstrSessionName;
  }
  /**
   * Unlike setDebugSessionMode, this stores the name without rejecting "NA" or blank text.
   */
  public void setAutoInstrSessionName(String autoInstrSessionName)
  {
    this.autoInstrSessionName = autoInstrSessionName;
  }

  public long getAutoInstrTotalDuration()
  {
    return autoInstrTotalDuration;
  }

  /**
   * Stores the given end time as epoch milliseconds. The trace runs at every trace level and reads
   * the value back through NDSettings.ndASSettings.
   */
  public void setAutoInstrTotalDuration(long autoInstrTotalDuration)
  {
    try
    {
      this.autoInstrTotalDuration = autoInstrTotalDuration;
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDASSettings : setAutoInstrTotalDuration"+NDSettings.ndASSettings.autoInstrTotalDuration);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDASSettings : setAutoInstrTotalDuration| Unable to set setAutoInstrTotalDuration mode. Passed value by user : " + autoInstrTotalDuration);
    }

  }

  public long getAutoInstrStartTime()
  {
    return autoInstrStartTime;
  }

  /**
   * Stores the start time as given. A positive value makes later calls to
   * setAutoInstrSessionInterval recompute the end time from it.
   */
  public void setAutoInstrStartTime(long autoInstrStartTime)
  {
    try
    {
      this.autoInstrStartTime = autoInstrStartTime;
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDASSettings : setAutoInstrStartTime"+NDSettings.ndASSettings.autoInstrStartTime);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDASSettings : setAutoInstrStartTime| Unable to set setAutoInstrStartTime mode. Passed value by user : " + autoInstrStartTime);
    }
  }

  public long getAutoInstrSessionInterval()
  {
    return autoInstrSessionInterval;
  }

  /**
   * The interval is in seconds. If a session has a start time, the end time moves with the new
   * interval. For example, a start at S and a new interval of 600 give an end of S + 600,000 ms.
   * With no start time, only the interval is stored, for the next enable.
   */
  public void setAutoInstrSessionInterval(String debugSessionInterval)
  {
    try
    {
      // Long.parseLong failure keeps both the interval and the end time unchanged.
      this.autoInstrSessionInterval = Long.parseLong(debugSessionInterval);
      if(this.autoInstrStartTime > 0)
      {
        this.autoInstrTotalDuration = this.autoInstrStartTime + (this.autoInstrSessionInterval * 1000);
        if(NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDASSettings : setAutoInstrSessionIntervalTotal Duration : " + autoInstrTotalDuration);
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDASSettings : setAutoInstrSessionInterval| Unable to set setDebugSessionDuration mode. Passed value by user : " + debugSessionInterval);
    }
  }

  public int getMaxStackSizeDiff()
  {
    return maxStackSizeDiff;
  }
  
  // NIO Settings
  public NIOSettings nioSettings = new NIOSettings();
  
//Dead lock capture level
  public byte deadlockCaptureLevel = 0;

  
  /**
   * Set to true by most keyword setters when they apply a value. Nothing in this class resets it
   * to false except an explicit setChangeDone(false).
   */
  private boolean changeDone = false;

  public boolean isASEnableFPInSummaryReport()
  {
    return ASEnableFPInSummaryReport;
  }

  
  /** methods to override keyword values
   */
  
  //maxStackSizeDiff
  public boolean setMaxStackSizeDiff(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue == null)
        return true;
 
      int temp = Integer.parseInt(strKeywordValue);

      if (temp >= 0)
      {
        this.maxStackSizeDiff = temp;
        setChangeDone(true);
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDASSettings: Setting thread maxStackSizeDiff value = " + strKeywordValue + " ms");
        return true;
      }
      else
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting thread maxStackSizeDiff as value is negative. Received Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " +  this.maxStackSizeDiff + " ms");
        return false;
      }
    }
    catch(Exception ex)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDASSettings: Error in setting thread maxStackSizeDiff due to exception = " + ex + ". Received Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + this.maxStackSizeDiff + " ms");
      return false;
    }
  }
  
//    ASEnableFPInSummaryReport=1
//    ASEnableFPInSummaryReport=2
 
  public void setASEnableFPInSummaryReport(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue != null)
      {
          if(strKeywordValue.equals("1") || strKeywordValue.equals("2"))
          {
            // parseInt cannot fail here because the text has just been matched against "1" or "2".
            this.enableFPInSummaryReport = Integer.parseInt(strKeywordValue);
            this.ASEnableFPInSummaryReport = true;
            setChangeDone(true);
            
            if (autoSensorTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Setting ASEnableFPInSummaryReport value = " +  strKeywordValue);
          }
          else if(strKeywordValue.equals("0"))
          {
            this.enableFPInSummaryReport = 0;
            this.ASEnableFPInSummaryReport = false;
            setChangeDone(true);
            
            if (autoSensorTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Setting ASEnableFPInSummaryReport value = " +  strKeywordValue);
          }
          else 
          {
            if (autoSensorTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting ASEnableFPInSummaryReport as value is invalid. Recieved Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " +  this.ASEnableFPInSummaryReport);
          }
      }
    }
    catch(Exception ex)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Error in setting ASEnableFPInSummaryReport due to exception = " + ex + ". Recieved Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " +  this.ASEnableFPInSummaryReport);
    } 
  }
  
  /**
   * Returns the numeric mode 0, 1 or 2 that setASEnableFPInSummaryReport stored.
   */
  public synchronized int getEnableFPInSummaryReport()
  {
    return enableFPInSummaryReport;
  }
  //    SAMPLE_INTERVAL_TO_CALCULATE_TOTAL_CPU_USAGE_BY_THREAD=1000

  public boolean setThreadSampleInterval(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue == null)
        return true;
 
      int temp = Integer.parseInt(strKeywordValue);

      if (temp >= 0)
      {
        this.threadSampleInterval = temp;
        setChangeDone(true);
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDASSettings: Setting thread sample interval value = " + strKeywordValue + " ms");
        return true;
      }
      else
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting thread sample interval as value is negative. Received Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + this.threadSampleInterval + " ms");
        return false;
      }
    }
    catch(Exception ex)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDASSettings: Error in setting thread sample interval due to exception = " + ex + ". Received Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + this.threadSampleInterval + " ms");
      return false;
    }
  }
   
    //SAMPLE_INTERVAL_TO_CALCULATE_TOTAL_CPU_USAGE_BY_THREAD_REPORTING=2500

  public boolean setThreadReportInterval(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue == null)
        return true;
 
      int temp = Integer.parseInt(strKeywordValue);

      if (temp >= 0 && temp > this.threadSampleInterval)
      {
        this.threadReportInterval = temp;
        setChangeDone(true);
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDASSettings: Setting thread report interval  value = " + strKeywordValue + " ms");
        return true;
      }
      else if (temp >= 0 && temp <= this.threadSampleInterval)
      {
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDASSettings: Setting  thread report interval  value. But the passed report interval = " + temp + " is less than the sample Interval, So thread report interval will be set to 100 times of sample interval = " + (this.threadSampleInterval * 100) + " ms");
       
        this.threadReportInterval = temp;
        setChangeDone(true);
        return true;
      }
      else 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting thread report interval as value is negative. Received Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + threadReportInterval + " ms");
        return false;
      }
    }
    catch(Exception ex)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDASSettings: Error in setting thread report interval due to exception = " + ex + ". Received Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + threadReportInterval + " ms");
      return false;
    }
  }
  //THREAD_REPORTING_MODE=1 //1> normal JSON format , 2>MD5 Calculated JSon format , 3> Msg Pack for HTTPS , 4> SSL
  
  public boolean setThreadReportDumpMode(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue == null)
        return true;
 
      int temp = Integer.parseInt(strKeywordValue);

      if (temp >= 0 && temp <= 4)
      {
        this.threadReportDumpMode = temp;
        setChangeDone(true);
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDASSettings: Setting threadReportDumpMode value = " + strKeywordValue );
        return true;
      }
      else
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting threadReportDumpMode as value is Invalid. Received value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + threadReportDumpMode );
        return false;
      }
    }
    catch(Exception ex)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDASSettings: Error in setting thread report dump mode due to  exception = " + ex + ". Received value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + threadReportDumpMode);
      return false;
    }
  }

  public int getThreadStackCompareDepth()
  {
    return threadStackCompareDepth;
  }
    
  //THREAD_STACK_COMPARE_DEPTH=10 // Keyword usage will be used in thread stack compare code
  
  public boolean setThreadStackCompareDepth(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue == null)
        return true;
 
      int temp = Integer.parseInt(strKeywordValue);

      if (temp >= 1)
      {
        this.threadStackCompareDepth = temp;
        setChangeDone(true);
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDASSettings: Setting ThreadStackCompareDepth value = " + strKeywordValue );
        return true;
      }
      else
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting ThreadStackCompareDepth as value is invalid. Received value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + this.threadStackCompareDepth);
        return false;
      }
    }
    catch(Exception ex)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDASSettings: Error in setting ThreadStackCompareDepth due to exception = " + ex +" .Received value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + this.threadStackCompareDepth);
      return false;
    }
  }
  
//  THREAD_STACK_COMPARE_OPTION=1 // absolute value comparision, used this for threadstack compare or diff time 
  
  public boolean setThreadStackCompareOption(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue == null)
        return true;
 
      int temp = Integer.parseInt(strKeywordValue);

      if (temp == 1 || temp ==  2)
      {
        this.threadStackCompareOption = temp;
        setChangeDone(true);
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDASSettings: Setting Thread stack compare option value= " + strKeywordValue );
        return true;
      }
      else
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting  Thread stack compare option as value should be either 1 0r 2.Received Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + this.threadStackCompareOption);
        return false;
      }
    }
    catch(Exception ex)
    {
      NDListener.logBCITrace(Server.TestRunIDValue,"","","NDASSettings: Error in setting Thread stack compare option due to exception= " + ex + ". Received Value =" +  strKeywordValue + ". Previous value will be used. Prev value = " + this.threadStackCompareOption);
      return false;
    }
  }
  
  public boolean isASDoNotFilterBlocked()
  {
    return ASDoNotFilterBlocked;
  }

  /**
   * Returns true for null and for every integer. It returns false only when the text is not a
   * number. Integers other than 0 and 1 still set the flag to false, but do not mark changeDone.
   */
  public boolean setASDoNotFilterBlocked(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue != null)
      {
        int temp = Integer.parseInt(strKeywordValue);
        
        if(temp == 1)
        {
          this.ASDoNotFilterBlocked = true;
          setChangeDone(true);
          if (autoSensorTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDASSettings: Setting Donot Filter blocked thread value = " +  strKeywordValue);
        }
        else if(temp == 0)
        {
          this.ASDoNotFilterBlocked = false;
          setChangeDone(true);
          if (autoSensorTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Setting  do not filter block thread but value is zero. Received value =" +  strKeywordValue);
        }
        else
        {
          this.ASDoNotFilterBlocked = false;
          NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting  do not filter block thread as value is invalid. Received value =" +  strKeywordValue + ". Previous value will be used. Prev value = " + this.ASDoNotFilterBlocked);
        }
      }
      return true;
      
    }
    catch(Exception ex)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDASSettings: Error in setting for do not filter block thread due to exception." + ex + ". Received value =" +  strKeywordValue + ". Previous value will be used. Prev value = " + this.ASDoNotFilterBlocked);
      return false;
    }
  }
    
 // THRESHOLD_MATCH_COUNT=5
  
  public boolean setThresholdMatchCount(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue == null)
        return true;
 
      int temp = Integer.parseInt(strKeywordValue);

      if (temp >= 1)
      {
        this.thresholdMatchCount = temp;
        setChangeDone(true);
         
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDASSettings: Setting thresholdMatchCount value= " + strKeywordValue );
        return true;
      }
      else
      {
        NDListener.logBCITrace(Server.TestRunIDValue,"","","NDASSettings: Not setting thresoldMatchCount as it is invalid. Received value= " + strKeywordValue + ". Previous value will be used. Prev value = " + this.thresholdMatchCount);
        return false;
      }
    }
    catch(Exception ex)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Error in setting for thresholdMatchCount due to its exception= " + ex + ". Received value= " + strKeywordValue + ". Previous value will be used. Prev value = " + this.thresholdMatchCount);
      return false;
    }
  }
  
 // NIO_MAX_BUFF=1024
  
  public boolean setMaxBuffer(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue == null)
        return true;
 
      int temp = Integer.parseInt(strKeywordValue);
      
      if (temp >= 1 && temp <= 2048)
      {
        nioSettings.maxBuffers = temp;
        setChangeDone(true);
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDASSettings: Setting maxBuffer Value = " + strKeywordValue);
        return true;
      }
      else
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting maxBuffer as it is invalid. Received value = "+ strKeywordValue + ". Previous value will be used. Prev value = " + nioSettings.maxBuffers);
        return false;
      }
    }
    catch(Exception ex)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Error in setting maxBuffer due to its exception = " + ex + ". Received value=" + strKeywordValue + ". Previous value will be used. Prev value = " + nioSettings.maxBuffers);
      return false;
    }
  }
   
 // THREAD_FILTERING_STACK_DEPTH=10
  
  public boolean setThreadFilteringStackDepth(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue == null)
        return true;
 
      int temp = Integer.parseInt(strKeywordValue);

      if (temp >= 0)
      {
        this.threadFilteringStackDepth = temp;
        setChangeDone(true);
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDASSettings: Setting thread Filtering Stack Depth = " + strKeywordValue);
        return true;
      }
      else
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting thread Filtering Stack Depth as value is negative. Received Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + this.threadFilteringStackDepth);
        return false;
      }
    }
    catch(Exception ex)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDASSettings: Error in setting thread Filtering Stack Depth due to exception = " + ex + ". Received Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + this.threadFilteringStackDepth);
      return false;
    }
  }
  
  /**
   * The data buffer size must be at least 1000. For example, "999" returns false and keeps the
   * previous size.
   */
  public boolean setDataBufferSize(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue == null)
        return true;
 
      int temp = Integer.parseInt(strKeywordValue);

      if (temp >= 1000)
      {
        nioSettings.dataBufferSize = temp;
        setChangeDone(true);
        
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDASSettings: Setting dataBufferSize. Value = " + strKeywordValue);
        return true;
      }
      else
      {
        NDListener.logBCITrace(Server.TestRunIDValue,"","","NDASSettings: Not setting  dataBufferSize as value is invalid. Received Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + nioSettings.dataBufferSize);
        return false;
      }
    }
    catch(Exception ex)
    {
      NDListener.logBCITrace(Server.TestRunIDValue,"","","NDASSettings: Error in setting for dataBufferSize due to its exception = " + ex + ". Received Value =" +  strKeywordValue + ". Previous value will be used. Prev value = " + nioSettings.dataBufferSize);
      return false;
    }
  }
  
  /**
   * True once any setter has applied a value. Callers that poll this are expected to clear it
   * themselves through setChangeDone.
   */
  public boolean isChangeDone()
  {
    return changeDone;
  }

  public void setChangeDone(boolean changeDone)
  {
    this.changeDone = changeDone;
  }

  public int getThreadSampleInterval()
  {
    return threadSampleInterval;
  }

  public long getThreadReportInterval()
  {
    return threadReportInterval;
  }

  public int getThresholdMatchCount()
  {
    return thresholdMatchCount;
  }

  public int getThreadReportDumpMode()
  {
    return threadReportDumpMode;
  }

  public int getThreadStackCompareOption()
  {
    return threadStackCompareOption;
  }

  public int getThreadFilteringStackDepth()
  {
    return threadFilteringStackDepth;
  }

 
  

  public int getDataBufferSize()
  {
    return nioSettings.dataBufferSize;
  }


  public int getMaxBuffer()
  {
    return nioSettings.maxBuffers;
  }
 

  /**
   * Returns the live list, so changes a caller makes to it show up in these settings directly.
   */
  public ArrayList<String> getBlackListThreadCollection()
  {
    return blackListThreadCollection;
  }

  /**
   * Replaces the list reference without touching ASNegativeThreadFilter, so the flag can disagree
   * with the new list's contents.
   */
  public void setBlackListThreadCollection(ArrayList<String> blackListThreadCollection)
  {
    this.blackListThreadCollection = blackListThreadCollection;
  }

  public ArrayList<String> getWhiteListThreadCollection()
  {
    return whiteListThreadCollection;
  }

  /**
   * Replaces the list reference without touching ASPositiveThreadFilters. clone() uses this to
   * install its own copy.
   */
  public void setWhiteListThreadCollection(ArrayList<String> whiteListThreadCollection)
  {
    this.whiteListThreadCollection = whiteListThreadCollection;
  }

  public boolean isASNegativeThreadFilter()
  {
    return ASNegativeThreadFilter;
  }

  public void setASNegativeThreadFilter(boolean aSNegativeThreadFilter)
  {
    ASNegativeThreadFilter = aSNegativeThreadFilter;
  }

  public boolean isASPositiveThreadFilters()
  {
    return ASPositiveThreadFilters;
  }

  public void setASPositiveThreadFilters(boolean aSPositiveThreadFilters)
  {
    ASPositiveThreadFilters = aSPositiveThreadFilters;
  }

  public boolean isOnlyAPICall()
  {
    return onlyAPICall;
  }

  public void setOnlyAPICall(boolean onlyAPICall)
  {
    this.onlyAPICall = onlyAPICall;
  }
  
  public boolean isMethodHotspotEnabled()
  {
    return methodHotspotEnabled;
  }

  /**
   * Trims the text, so " 1 " enables hotspots, and any other non-null text disables them. null
   * keeps the current setting.
   */
  public void setMethodHotspotEnabled(String methodHotspotEnabled)
  {
    try
    {
      if(methodHotspotEnabled != null)
      {
        if("1".equals(methodHotspotEnabled.trim()))
        {
          this.methodHotspotEnabled = true;
        }
        else
        {
          this.methodHotspotEnabled = false;
        }
      }
    }
    
    catch(Exception ex)
    {
      if (autoSensorTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue,"", "","NDASSettings: Exception occured while setting methodHotspot enabled. Received Value = " + methodHotspotEnabled + ". Previous value will be used. Prev value = " + threadStateReport + " Exception="+ ex);
    }  
        
   }
  
  public int getMaxTransactionThreadsforHotspot()
  {
    return maxTransactionThreadsforHotspot;
  }

  /**
   * The trace prints the parameter string, which shadows the field of the same name. A parse
   * failure keeps the old count and is logged only when error logging is on.
   */
  public void setMaxTransactionThreadsforHotspot(String maxTransactionThreadsforHotspot)
  {
    try
    {
      this.maxTransactionThreadsforHotspot = Integer.parseInt(maxTransactionThreadsforHotspot);
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setMaxTransactionThreadsforHotspot : value for setMaxTransactionThreadsforHotspot is " + maxTransactionThreadsforHotspot);
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "setMaxTransactionThreadsforHotspot: Exception occured while setting maxTransactionThreadsforHotspot ", e);
    }
  }

  public boolean isEnableTransactionHotspot()
  {
    return enableASTransactionHotspot;
  }

  /**
   * Only the integer 1 enables transaction hotspots, and any other integer disables them.
   * Non-numeric text keeps the previous value and throws to the catch.
   */
  public void setEnableTransactionHotspot(String value)
  {
    try
    {
      enableASTransactionHotspot = Integer.parseInt(value) == 1? true:false;
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setEnableTransactionHotspot : value for enableASTransactionHotspot is " + enableASTransactionHotspot);
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setEnableTransactionHotspot", "Exception occured while parsing enableASTransactionHotspot keyword, value passed is " + value, e);
    }
  }

  
 /*---------------Special keywords ------------------------------------------------*/
  
  /** 
   * THREAD_STATE_REPORT=1 // 1> SUMMARY , 2> FULL
  */
  
  public int getThreadStateReport()
  {
    return threadStateReport;
  }
  
  public int getAutoSensorTraceLevel()
  {
    return autoSensorTraceLevel;
  }

  /**
   * Unlike the null-tolerant setters above, null here returns false. Any non-negative integer is
   * accepted, not only 1 or 2.
   */
  public boolean setThreadStateReport(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue != null)
      {
        int temp = Integer.parseInt(strKeywordValue);
        if (temp >= 0)
        {
          this.threadStateReport = temp;
          setChangeDone(true);
          if (autoSensorTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: setting thread State Report value =" + strKeywordValue);
          return true;
        }
        else
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting thread State Report value as value is negative=" + strKeywordValue + ". Previous value will be used. Prev value = " + threadStateReport);
          return false;
        }  
      }
      else
      {
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting thread state report as value is invalid. Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + threadStateReport);
        return false;
      }
        
      
    }
    catch(Exception ex)
    {
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Exception occured while setting thread state report. Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + threadStateReport + " Exception="+ ex);
        return false;
    }
  }
  /**
   * Byte.parseByte limits input to -128 through 127, so "200" throws and returns false. Negative
   * values are refused, which leaves 0 through 127.
   */
  public boolean setDeadLoclCaptureLevel(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue != null)
      {
        byte temp = Byte.parseByte(strKeywordValue);
        if (temp >= 0)
        {
          this.deadlockCaptureLevel = temp;
          setChangeDone(true);
          if (autoSensorTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: setting deadlock capture level value =" + strKeywordValue);
          return true;
        }
        else
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting deadlock capture level  value as value is negative=" + strKeywordValue + ". Previous value will be used. Prev value = " + threadStateReport);
          return false;
        }  
      }
      else
      {
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting deadlock capture level value is invalid. Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + threadStateReport);
        return false;
      }
        
      
    }
    catch(Exception ex)
    {
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Exception occured while setting deadlock capture level . Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + threadStateReport + " Exception="+ ex);
        return false;
    }
  }
  
  /** 
   * ATCDCPU_TRACE_LEVEL=0
   */
  
  public boolean setAutoSensorTraceLevel(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue != null)
      {
        int temp = Integer.parseInt(strKeywordValue);

        if (temp >= 0)
        {
          // Assigned before the check that follows, so the new level itself decides whether this
          // setter writes its own trace.
          this.autoSensorTraceLevel = temp;
          
          if (autoSensorTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Setting autoSensorTraceLevel  Value = " + strKeywordValue);

          // The NIO trace level is updated only on the accepted path. The reset to 0 below leaves
          // nioSettings.traceLevel as it was.
          this.nioSettings.traceLevel = temp;
          return true;
        }
        else
        {
          // A negative value resets the level to 0 instead of keeping the previous one.
          autoSensorTraceLevel = 0;
          NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting autoSensorTraceLevel as value is invalid. Received Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + autoSensorTraceLevel);
          return false;
        }
      }
      else
      {
        autoSensorTraceLevel = 0;
        NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting autoSensorTraceLevel as value is invalid. Received Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + autoSensorTraceLevel);
        return false;
      }
    }
    catch(Exception ex)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDASSettings", "setAutoSensorTraceLevel", "NDASSettings: Error in setting autoSensorTraceLevel due to exception "+ ex + ". Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + autoSensorTraceLevel);
      return false;
    }
  }
  
  
//  ASPositiveThreadFilters=java.nio.channels.SocketChannel.write(&java.io.BufferedInputStream.read

  public boolean setASPositiveThreadFilters(String aSPositiveThreadFilters)
  {
    try
    {
      // Clearing happens first, so the old patterns are gone even if the split below throws.
      whiteListThreadCollection.clear();
      String[] eachIndividualPattern = aSPositiveThreadFilters.split("&");
      for (int i = 0; i < eachIndividualPattern.length; i++)
      {
        whiteListThreadCollection.add(eachIndividualPattern[i]);
      }

      if (whiteListThreadCollection.size() > 0 && (!aSPositiveThreadFilters.equals("NA")))
      {
        ASPositiveThreadFilters = true;
        setChangeDone(true);
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings:Setting AS Positive Thread Filters");
      }
      else
      {
        // The off branch does not mark changeDone, unlike the matching branch in
        // setASNegativeThreadFilter.
        ASPositiveThreadFilters = false;
        NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings:Not Setting AS Positive Thread Filters");
        
      }
    }
    catch (Exception e)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Error in parsing black filter list");
      return false;
    }
    if (autoSensorTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "","","+VE Filters are" + aSPositiveThreadFilters + " flag positiveFiltering= " + ASPositiveThreadFilters + " Size of whiteListThreadCollection= " + whiteListThreadCollection.size() );
    
    return true;
  
  }
  /** 
   * validate all setting 
   */
  public void validate()
  {
    if(this.threadReportInterval <= this.threadSampleInterval)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Warning - Thread report interval ("+this.threadReportInterval +
                              " ms) is not valid. Setting to 100 times of Sample Interval " + this.threadSampleInterval * 100);
      // For example, sample 500 and report 400 give 500 * 100 = 50000. Sample 0 and report 0 give
      // 0, which the floor below raises to 10000.
      this.threadReportInterval = this.threadSampleInterval * 100;
      if(this.threadReportInterval < 10000) // keeping minimum Report interval to 10 sec
        this.threadReportInterval = 10000;
    }
    // Only the exact value 999 triggers API-only mode. 998 or 1000 leave onlyAPICall as it was.
    if (999 == thresholdMatchCount)
    {
       NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Warning - Thread thresoldMatchCount is found 999, so running on OnlyAPI Mode.");
       this.onlyAPICall = true;
    }
    
   
    
  }
  
  /**
   * Same parsing as the positive filter. For example, "p1&p2&p3" gives three patterns. Both
   * branches mark changeDone, so even switching the negative filter off counts as a change.
   */
  public boolean setASNegativeThreadFilter(String aSNegativeThreadFilter)
  {
    try // e.g pattern should be implant1&implant2&implant3
    {
      blackListThreadCollection.clear();
      String[] eachIndividualPattern = aSNegativeThreadFilter.split("&");
      for (int i = 0; i < eachIndividualPattern.length; i++)
      {
        blackListThreadCollection.add(eachIndividualPattern[i]);
      }
      if (blackListThreadCollection.size() > 0 && (!aSNegativeThreadFilter.equals("NA")))
      {
        ASNegativeThreadFilter = true;
        setChangeDone(true);
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Setting AS Negative Thread Filters= " + blackListThreadCollection.toString());
      }
      else
      {
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not Setting AS Negative Thread Filters= " +blackListThreadCollection.toString());
        ASNegativeThreadFilter = false;
        setChangeDone(true);
      }
      if (autoSensorTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "","","-VE Filters are" + aSNegativeThreadFilter + " flag negativeFiltering= " + ASNegativeThreadFilter + " Size of blackListThreadCollection= " + blackListThreadCollection.size());
      return true;
    }
    catch (Exception e)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Error in parsing black filter list");
      return false;
    }
  }


  
  
  /**
   * Builds a one-line summary of the sampling, filtering and NIO values. Auto-instrumentation and
   * JMX fields, including the password, are not included.
   */
  public String toString()
  {
    return " threadSampleInterval = " + threadSampleInterval + " ms, threadReportInterval= " + threadReportInterval +
           " ms, thresholdMatchCount= " + thresholdMatchCount + ", threadReportDumpMode = " + threadReportDumpMode + 
           ", threadStackCompareDepth = " + threadStackCompareDepth + ", threadStackCompareOption= " + threadStackCompareOption +
           ", threadFilteringStackDepth= " + threadFilteringStackDepth + ", ASDoNotFilterBlocked= " + ASDoNotFilterBlocked +
           ", dataBufferSize= " + nioSettings.dataBufferSize + 
           ", blackListThreadCollection size = " + blackListThreadCollection.size() + ", whiteListThreadCollection size= "+ whiteListThreadCollection.size() + 
           ", ASNegativeThreadFilter= " + ASNegativeThreadFilter + ", ASPositiveThreadFilters = " + ASPositiveThreadFilters +
           ", onlyAPICall= " + onlyAPICall + ", threadStateReport= " + threadStateReport +  ", ASEnableFPInSummaryReport= " + ASEnableFPInSummaryReport +
           ", MinimumBufferCount = " + nioSettings.minBuffers + ", MaximumBufferCount = " + nioSettings.maxBuffers + ", resumeBufferFreePCT = " + nioSettings.resumeBuffFreePct + 
           ", isAllocateAfterFailure = " + nioSettings.allocAfterFailure + ", ASTraceLevel= " +autoSensorTraceLevel;
  }
  
  /**
   * Call this only when the object is being discarded. The lists end up null, and the filter
   * setters, toString and clone all dereference them.
   */
  public void clear()
  {
    whiteListThreadCollection.clear();
    blackListThreadCollection.clear();
    
    whiteListThreadCollection = null;
    blackListThreadCollection = null;
  }
  
  /**
   * synchronized so only one thread at a time runs clone() on this object. The copies made with
   * addAll mean later filter edits on either object do not reach the other. Any failure is logged
   * and returns null, so callers must handle a null result.
   */
  @SuppressWarnings("unchecked")
  public synchronized Object clone()
  {
    try
    {
      NDASSettings tmpObj = (NDASSettings) super.clone();
      ArrayList<String> whiteListThreadCollectionTmp = new ArrayList<String>();
      ArrayList<String> blackListThreadCollectionTmp = new ArrayList<String>();
      
      whiteListThreadCollectionTmp.addAll(whiteListThreadCollection);
      blackListThreadCollectionTmp.addAll(blackListThreadCollection);
      
      tmpObj.setWhiteListThreadCollection(whiteListThreadCollectionTmp);
      tmpObj.setBlackListThreadCollection(blackListThreadCollectionTmp);
      return tmpObj;
    }
    catch (Exception ex)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDASSettings", "clone", "NDASSettings:  Error in clone method : "+ ex);
      return null;
    }
  }

  /**
   * NIO buffers setting
   */
  
  /*KEYWORD USE
   *                  
   * KEYWORD:- NIO_RESUME_DATA_BUFF_FREE_PCT
   * VALID VALUES:- 1 Through 100
   * DESCRIPTION:- Minimum Pct of free data buffers (of total buffers configured in keyword NIO_MAX_BUFF) required to resume the reading of data from sockets which were pasued due to unavailability of free data buffers..
   *    
   */
  
  public boolean setASResumeDataBuffFreePct(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue != null)
      {
        int temp = Integer.parseInt(strKeywordValue);

        if (temp >= 1 && temp <= 100)
        {
          nioSettings.resumeBuffFreePct = temp;
          setChangeDone(true);
          
          if (autoSensorTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDASSettings: Setting resumeBuffFreePct = " + strKeywordValue);
         
          return true;
        }
        else
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting resumeBuffFreePct as value is invalid. Received Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + nioSettings.resumeBuffFreePct);
          return false;
        }   
      }
      else
      {
        NDListener.logBCITrace(Server.TestRunIDValue,"","",  "NDASSettings: Error in setting resumeBuffFreePct due to null value found.");
        return false;
      }
    }
    catch(Exception ex)
    {
      NDListener.logBCITrace(Server.TestRunIDValue,"","","NDASSettings: Error in setting resumeBuffFreePct due to exception = " + ex + ". Received Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + nioSettings.resumeBuffFreePct);
      return false;
    }
  }

/**
 * KEYWORD NIO_ALLOC_DATA_BUFF_ON_FAILURE=0 
 * DESCRIPTION Flag to decide whether we want to allocate new buffers, in case all buffers alloted for reading the data are exhausted.
*/
public boolean setASAllocDataBuffOnFailure(String strKeywordValue)
{
  try
  {
    if(strKeywordValue != null)
    {
      int temp = Integer.parseInt(strKeywordValue);
      if (temp == 1)
      {
        nioSettings.allocAfterFailure = temp;
        setChangeDone(true);
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Setting allocationDataBuffOnFailure value = " + strKeywordValue);
      }
      else if (temp == 0)
      {
        nioSettings.allocAfterFailure = temp;
        setChangeDone(true);
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Setting  allocationDataBuffOnFailure value = " + strKeywordValue);
      }
      else
      {
        nioSettings.allocAfterFailure = temp;
        NDListener.logBCITrace(Server.TestRunIDValue,"","","NDASSettings: Not setting  allocationDataBuffOnFailure as value is negative. Received value =" +  strKeywordValue + ". Previous value will be used. Prev value = " + nioSettings.allocAfterFailure);
      }
   
    }
    return true;
    
  }
  catch(Exception ex)
  {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDASSettings: Error in setting allocationDataBuffOnFailure due to exception." + ex +". Received value =" +  strKeywordValue + ". Previous value will be used. Prev value = " + nioSettings.allocAfterFailure);
    return false;
  }
}

/**
 * Returns nothing, so callers cannot tell whether the value was applied. The 1 to 2048 bounds
 * match setMaxBuffer, but no check keeps this minimum at or below the maximum.
 */
public void setASMinBuffers(String strKeywordValue)
{
  try
  {
    if(strKeywordValue != null)
    {
      int temp = Integer.parseInt(strKeywordValue);
      
      if (temp >= 1 && temp <= 2048)
      {
        nioSettings.minBuffers = temp;
        setChangeDone(true);
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Setting Minimum Buffers Value = " + strKeywordValue);
      }
      else
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Not setting Minimum Buffers as it is zero or negative. Received value = "+ strKeywordValue + ". Previous value will be used. Prev value = " + nioSettings.minBuffers);
      }
    }
  }
  catch(Exception ex)
  {
    NDListener.logBCITrace(Server.TestRunIDValue, "","","NDASSettings: Error in setting Minimum Buffers due to its exception = " + ex + ". Received value=" + strKeywordValue + ". Previous value will be used. Prev value = " + nioSettings.minBuffers);
  }
}

/**
 * Returns true whatever deadlockCaptureLevel holds.
 */
public boolean captureDeadLock()
{
  return true;
}

  /**
   * Null-tolerant like setDataBufferSize, with the same minimum of 1000, but it writes
   * nioSettings.reportBufferMaxSize.
   */
  public boolean setReportBufferMaxSize(String strKeywordValue)
  {
    try
    {
      if(strKeywordValue == null)
        return true;
 
      int temp = Integer.parseInt(strKeywordValue);

      if (temp >= 1000)
      {
        nioSettings.reportBufferMaxSize = temp;
        setChangeDone(true);
        
        if (autoSensorTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDASSettings: Setting reportBufferMaxSize. Value = " + strKeywordValue + " , reportBufferMaxSize " + nioSettings.reportBufferMaxSize);
        return true;
      }
      else
      {
        NDListener.logBCITrace(Server.TestRunIDValue,"","","NDASSettings: Not setting  reportBufferMaxSize as value is invalid. Received Value = " +  strKeywordValue + ". Previous value will be used. Prev value = " + nioSettings.reportBufferMaxSize);
        return false;
      }
    }
    catch(Exception ex)
    {
      NDListener.logBCITrace(Server.TestRunIDValue,"","","NDASSettings: Error in setting for reportBufferMaxSize due to its exception = " + ex + ". Received Value =" +  strKeywordValue + ". Previous value will be used. Prev value = " + nioSettings.reportBufferMaxSize);
      return false;
    }
  }
  
  public long getProgressReportInterval()
  {
    return progressReportInterval;
  }
  
  /**
   * Stores the interval as given, with no range check and without marking changeDone.
   */
  public void setProgressReportInterval(long progressReportInterval)
  {
    this.progressReportInterval = progressReportInterval;
  }
}
