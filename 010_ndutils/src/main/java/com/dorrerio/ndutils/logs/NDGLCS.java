/*
 * Parses the application log profile and holds the trace level that decides how much diagnostic
 * tracing this package writes. setAppLogTraceLevel parses the level and copies it into
 * nioSettings.traceLevel. parseAppLogProperties first resets the shared log4j settings in
 * NDSettings.ndLog4jSettings, then reads each pipe-separated line, turns the shared logging flag
 * on and hands log4j lines to setLog4jProperties. NDGLCSSettings.log4jConditionMatch later reads
 * that flag and the trace level through NDSettings.ndGLCS.
 */
package com.dorrerio.ndutils.logs;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NIOSettings;
import com.dorrerio.ndutils.Server;

public class NDGLCS {
    
    
    public NIOSettings nioSettings = new NIOSettings();
    byte appLogTraceLevel = 0 ;
    public boolean setAppLogTraceLevel( String strKeywordValue )
    {
      try
      {
        if( ( strKeywordValue !=null ) )
        {
          // Byte.parseByte throws for text that is not a number or is outside -128..127, such as
          // "200". The catch below then resets both trace levels to 0.
          byte temp =  Byte.parseByte( strKeywordValue );
          if( temp >= 0 )
          {
            appLogTraceLevel = temp;
            
            // Levels 0 and 1 are accepted silently. Only 2 and above trace the change.
            if( appLogTraceLevel > 1 ) 
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "NDGLCS", "setAppLogTraceLevel", 
                      "Setting appLogTraceLevel  Value = " + strKeywordValue );
            }
            nioSettings.traceLevel = temp;
            return true;
          }

          // Negative input such as "-1" reaches this point and drops tracing to 0.
          appLogTraceLevel = 0;
          nioSettings.traceLevel = 0;
          NDListener.logBCITrace(Server.TestRunIDValue, "NDGLCS", "setAppLogTraceLevel", 
             "Not setting appLogTraceLevel as value is invalid. Received Value = " + strKeywordValue 
             + ". Previous value will be used. Prev value = " + appLogTraceLevel);

          return false;
        }
        else
        {
          appLogTraceLevel = 0;
          NDListener.logBCITrace(Server.TestRunIDValue, "NDGLCS", "setAppLogTraceLevel", 
             "Not setting appLogTraceLevel as value is invalid. Received Value = " + strKeywordValue 
             + ". Previous value will be used. Prev value = " + appLogTraceLevel);

          return false;
        }
      }
      catch( Exception ex )
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDAppLogSettings", "setAppLogTraceLevel", 
          "Error in setting appLogTraceLevel due to exception " + ex 
          + ". Received Value = " + strKeywordValue 
          + ". Previous value will be used. Prev value = " + appLogTraceLevel);
        appLogTraceLevel = 0;
        nioSettings.traceLevel = 0;
      
        return false;
      }
    }
    
    
    
    public void parseAppLogProperties(String[] appLogList)
    {
      try 
      {
        
        // Clearing levelPackage before setting again so that different levels with same log4j patterns can be also set as expected.
        //This will work in case of new config as well as reconfiguration.
        NDSettings.ndLog4jSettings.levelPackage.clear();
        // Resetting capture and the enabled flag before reading makes a reconfiguration with fewer
        // or no enabled lines switch capture off. Otherwise it would keep the old state.
        NDSettings.ndLog4jSettings.setLog4jCapturingMode(false);
        setLoggingEnabled(false); // making false initially as we are reading again and enable only if required
        try
        {
          if (null == appLogList || appLogList.length == 0)
          {
            if(appLogTraceLevel > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, "NDGLCS", "parseAppLogProperties", "No entry found for logging.");

            // Sets the flag to false, since nothing is present in the log profile.
            setLoggingEnabled(false);
            return;
          }
        }
        catch( Exception e )
        {
          // Sets the flag to false, because of the exception.
          setLoggingEnabled(false);
          NDListener.logBCIError(Server.TestRunIDValue, "NDGLCS", "parseAppLogProperties", "Error occured.",e);
          return;
        }
        //Processing each line
        for(String currLine : appLogList)
        {
          if (currLine.startsWith("#") || "".equals(currLine))
            continue;
          // The pipe is escaped because split takes a regex. Trailing empty fields are dropped, so
          // "1|Log4j|" gives two fields, not three.
          String[] allFields = currLine.split("\\|");
          if (allFields[0].equals("1")) // 1 = Enable , 0 = Disable
          {
            // A line of just "1" has no framework field, so it is skipped and does not enable
            // logging.
            if(allFields.length < 2)
            {
              if(appLogTraceLevel > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, "NDGLCS", "parseAppLogProperties", "Not parsing the current line: " + currLine + ", as it is invalid.");
              continue;
            }
            // Any enabled line with a framework field turns logging on, even if the framework is
            // not Log4j.
            if(!isLoggingEnable)
              setLoggingEnabled(true);
            
            // For example, "1|Log4j|com.foo|WARN" switches on log4j capture and maps prefix
            // com.foo to level 30000.
            if(allFields[1].equalsIgnoreCase("Log4j") ) // For log4j property.
            {
              if(appLogTraceLevel > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "NDGLCS", "parseAppLogProperties", "Parsing the current line: " + currLine + ".");
              
              NDSettings.ndLog4jSettings.setLog4jCapturingMode(true); 
              NDSettings.ndLog4jSettings.setLog4jProperties(allFields);
            }
            
          }
          else
          {
            if(appLogTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "NDGLCS", "parseAppLogProperties", "Not parsing the current line: " + currLine + ", as the logging is not enabled.");
          }
        }
      }
      catch(Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDGLCS", "parseAppLogProperties", "Error occured.",e); 
        return;

      }
    }
    
    /**
     * Static, so the flag is shared by every instance and by the static checks in NDGLCSSettings.
     */
    private static boolean isLoggingEnable = false;
    public void setLoggingEnabled(boolean b)
    {
      isLoggingEnable = b;
    }
    
    public boolean isLoggingEnabled()
    {
      return isLoggingEnable;
    }

    public int getAppLogTraceLevel()
    {
      return appLogTraceLevel ;
    } 
}
