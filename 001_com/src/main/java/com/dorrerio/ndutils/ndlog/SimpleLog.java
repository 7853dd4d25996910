package com.dorrerio.ndutils.ndlog;

import com.dorrerio.ndutils.ndlog.rollover.RolloverManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;

/**
 * A log file set up from simplelog.* properties: simplelog.logFile, simplelog.logFile.append,
 * simplelog.rollover (a rollover manager is used when set) and simplelog.format.<level>, a
 * MessageFormat over {0} date, {1} level, {2} logger name, {3} thread name, {4} nothing and
 * {5} message. Without a log file it writes to standard error.
 */
public class SimpleLog
{
  public Writer currentWriter;
  private final Properties properties;

  public SimpleLog(Properties properties)
  {
    this.properties = properties;
    String logFile = properties.getProperty("simplelog.logFile");
    try
    {
      if (logFile == null)
        currentWriter = new OutputStreamWriter(System.err);
      else if (properties.getProperty("simplelog.rollover") != null)
        currentWriter = new RolloverManager(new File(logFile), properties.getProperty("simplelog.rollover.filename", logFile + ".{1}"), properties);
      else
        currentWriter = new FileWriter(logFile, "true".equals(properties.getProperty("simplelog.logFile.append")));
    }
    catch (IOException e)
    {
      System.err.println("Unable to open log file " + logFile + " : " + e);
      currentWriter = new OutputStreamWriter(System.err);
    }
  }

  synchronized void log(String level, String loggerName, String message)
  {
    String format = properties.getProperty("simplelog.format." + level, "{5}");
    String line = MessageFormat.format(format, new Date(), level, loggerName, Thread.currentThread().getName(), "", message);
    try
    {
      currentWriter.write(line);
      currentWriter.write(System.lineSeparator());
      currentWriter.flush();
    }
    catch (IOException e)
    {
      System.err.println(line);
    }
  }
}
