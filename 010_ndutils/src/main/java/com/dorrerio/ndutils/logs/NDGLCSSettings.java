/*
 * Holds the log4j capture filter as a table from logger-name prefix to minimum numeric level, and
 * decides whether one log4j event is captured. NDLog4jSettings.setLog4jProperties fills
 * levelPackage from one pipe-split profile line, using getLevel to turn a level name into a
 * number. log4jConditionMatch first checks the active flag, the transaction id and the test run.
 * It then checks the enabled flags, finds the longest prefix of the logger name in levelPackage
 * and compares the event priority with that prefix's level. NDGLCS.parseAppLogProperties clears
 * the table and calls setLog4jProperties once per log4j line.
 */
package com.dorrerio.ndutils.logs;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

public class NDGLCSSettings 
{

    static String logFrameName = "Log4j";

    public String getLogFrameName() {
        return logFrameName;
    }

    private void setLogFrameName(String logFrameName) {
        this.logFrameName = logFrameName;
    }
    
    public class NDLog4jSettings 
    {
      boolean isLog4jCapturingEnable;
      ArrayList<String> packagePattern ;
      /**
       * The key "" stands for every logger name, because every string starts with "".
       */
      public  Hashtable<String,Integer> levelPackage;
      
      //Constructor
      public NDLog4jSettings() 
      {
        levelPackage = new Hashtable<String,Integer>();
        packagePattern = null;
        isLog4jCapturingEnable = false;
      }

      public void setLog4jProperties(String[] allFields) 
      {
        try 
        {
          // Expected fields: [0] enable flag, [1] framework name, [2] comma-separated logger
          // prefixes, [3] level name.
          int length = allFields.length;
          //If the level or packagePattern is not mentioned, the default values will be used.
          int lvl = 40000; // Default log level
          String[] patternArray = null;
          
          // Two fields means no prefix and no level, so every logger is captured from level 40000
          // upward.
          if(length == 2)
          {
            levelPackage.put("" , 40000);  
          }
          else  
          if(length == 3)
          {
            lvl = 40000; 
            if(!allFields[2].equals(""))   //log4j|all classes
              patternArray = allFields[2].split(",");
            else
            {
              levelPackage.put("" , lvl);
            }
          }
          else if (length > 3)
          {
            // Unknown names fall back to 40000 in getLevel. For example, "warn" becomes 30000.
            String level = allFields[3].toUpperCase();
            lvl = getLevel(level);
            if(!allFields[2].equals("")) //log4j|all classes
              patternArray = allFields[2].split(",");
            else
              levelPackage.put("" , lvl);
          }

          if(patternArray != null)
          {
            for (int i = 0; i < patternArray.length; i++) 
            {
              // The table is not cleared here, so a prefix repeated on a later line takes that
              // line's level.
              levelPackage.put(patternArray[i], lvl);
            }
          }
          if(NDSettings.ndGLCS.getAppLogTraceLevel() > 4)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "NDLog4jSettings", "setLog4jProperties","Setting hashtable Value = " + levelPackage);
          }
        } 
        catch (Exception e) 
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDLog4jSettings", "setLog4jProperties", "Error in setting log4j properties due to exception " + e);
        }
      }
       
      public boolean isLog4jCapturingEnable() 
      {
        return isLog4jCapturingEnable;
      }
 
      public void setLog4jCapturingMode(boolean capturingMode)
      {
        isLog4jCapturingEnable = capturingMode;
      }

      /**
       * Higher numbers mean more severe levels. OFF uses Integer.MAX_VALUE, so almost no priority
       * reaches it. ALL uses Integer.MIN_VALUE, so every priority passes.
       */
      private int getLevel(String level)
      {
        int lvl = 40000;
        if(level.equalsIgnoreCase("FATAL"))
          lvl = 50000;
        else if(level.equalsIgnoreCase("ERROR"))
          lvl = 40000;
        else if(level.equalsIgnoreCase("WARN"))
          lvl = 30000;
        else if(level.equalsIgnoreCase("INFO"))
          lvl = 20000;
        else if(level.equalsIgnoreCase("DEBUG"))
          lvl = 10000;
        else if(level.equalsIgnoreCase("OFF"))
          lvl = Integer.MAX_VALUE;
        else if(level.equalsIgnoreCase("ALL"))
          lvl = Integer.MIN_VALUE;
        return lvl;
      }
    }
    
    public static boolean log4jConditionMatch( int priority, String loggerName )
    {

    // Events outside an active transaction of the current test run are never captured, whatever
    // the filter holds.
    if (NDSys.getFpActive() == 0)
       return false;

      if(null == NDSys.getTrxId())
        return false;
 
      if(NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber())
        return false;

      if(NDSettings.ndGLCS.isLoggingEnabled() && NDSettings.ndLog4jSettings.isLog4jCapturingEnable())
      {
        Set<String> keys = NDSettings.ndLog4jSettings.levelPackage.keySet();
        
        //getting length of the longest matching package pattern
        int length = 0;
        String pattern = "";
        boolean patternMatch = false;
        for(String packagePattern : keys)
        {
          // For example, logger "com.foo.Bar" with keys "" and "com.foo" matches both.
          if(!loggerName.startsWith(packagePattern))
          {
            if(NDSettings.ndGLCS.getAppLogTraceLevel() > 4)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "NDGLCSSettings", "log4jConditionMatch", 
              "Logger name: "+loggerName + " does not start with packagePattern: "+packagePattern+" ,so continuing without processing current log. Log priority: "+priority+" ,logger name: "+loggerName+" .Condition priority: "+ NDSettings.ndLog4jSettings.levelPackage.get(packagePattern)+" package pattern: "+packagePattern);
            }
            continue;
          }
          patternMatch = true;
          // The strict comparison leaves pattern at "" when only the "" key matches, which is
          // still a valid key. Two different prefixes of equal length cannot both match one name,
          // so ties never arise.
          if(packagePattern.length() > length)
          {
            length = packagePattern.length();
            pattern = packagePattern;
          }
        }     
        
        if(!patternMatch)
        {
          if(NDSettings.ndGLCS.getAppLogTraceLevel() > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "NDGLCSSettings", "log4jConditionMatch", "Condition does not match, hence returning.");
          return false; 
        }
        
        // Using the earlier example with "com.foo" at 30000, a priority of 30000 is captured and
        // 20000 is not, even if "" is set lower.
        boolean b = priority >= NDSettings.ndLog4jSettings.levelPackage.get(pattern);
        if(NDSettings.ndGLCS.getAppLogTraceLevel() > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "NDGLCSSettings", "log4jConditionMatch", "Status of condition for loggerName: "+loggerName+" ,level: "+NDSettings.ndLog4jSettings.levelPackage.get(pattern)+" is "+b+" for the pattern: "+pattern);
        return b;
      }
      else 
      {
        if(NDSettings.ndGLCS.getAppLogTraceLevel() > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "NDGLCSSettings", "log4jConditionMatch", "Logging is disabled so returning.");
        return false;
      }
    }
}
