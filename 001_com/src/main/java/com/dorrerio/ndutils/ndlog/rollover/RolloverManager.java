/*
 * Counts the characters written to the open log file and, once the size strategy fires, closes it,
 * shifts the numbered rolled files up by one and reopens an empty file; writes and the timer
 * thread go through synchronized methods, so a check never runs in the middle of a write.
 */
package com.dorrerio.ndutils.ndlog.rollover;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Writer over a log file that rolls it over when its strategy says so: checked on every write and
 * every rollover period by the timer. A rolled file is renamed to the rollover file name with {1}
 * replaced by its number (1 is the newest); at most filelimit rolled files are kept.
 */
public class RolloverManager extends Writer
{
  public Timer timer;
  private final File logFile;
  private final String rolloverFileName;
  private final RolloverStrategy strategy;
  private final int fileLimit;
  private Writer out;
  private long size;

  public RolloverManager(File logFile, String rolloverFileName, Map properties) throws IOException
  {
    this.logFile = logFile;
    this.rolloverFileName = rolloverFileName;
    // Keeps one rolled file by default; zero means the current file is deleted on rollover instead
    // of renamed.
    this.fileLimit = Integer.parseInt(String.valueOf(properties.getOrDefault("simplelog.rollover.filelimit", "1")).trim());
    this.strategy = new FileSizeRolloverStrategy();
    strategy.configure(properties);
    File dir = logFile.getAbsoluteFile().getParentFile();
    if (dir != null)
      dir.mkdirs();
    boolean append = "true".equals(properties.get("simplelog.logFile.append"));
    // With append on and a non-empty file, OnStartup rolls the old content away so the new run
    // starts with an empty file.
    if (append && logFile.length() > 0 && "true".equals(properties.get("simplelog.rollover.OnStartup")))
    {
      rollFiles();
      append = false;
    }
    openFile(append);
    long period = Long.parseLong(String.valueOf(properties.getOrDefault("simplelog.rollover.period", "60000")).trim());
    // A daemon thread, so the pending timer does not keep the JVM alive.
    timer = new Timer("ND-LogRollover", true);
    timer.schedule(new TimerTask() {
      public void run()
      {
        try
        {
          checkRollover();
        }
        catch (IOException e)
        {
          // the next write or period tries again
        }
      }
    }, period, period);
  }

  private void openFile(boolean append) throws IOException
  {
    out = new FileWriter(logFile, append);
    // Counts chars written since opening, seeded from the file length in bytes when appending.
    size = append ? logFile.length() : 0;
  }

  private File rolledFile(int index)
  {
    // {0} is empty and {1} is the index, e.g. "app.log.{1}" with 2 gives "app.log.2"; only the
    // last path part is kept, placed beside the log file.
    String name = MessageFormat.format(rolloverFileName, "", String.valueOf(index));
    return new File(logFile.getAbsoluteFile().getParentFile(), new File(name).getName());
  }

  private void rollFiles()
  {
    File oldest = rolledFile(fileLimit);
    if (oldest.exists())
      oldest.delete();
    // Goes from the highest index down so each rename targets a slot already emptied, e.g. with
    // limit 3: delete 3, move 2 to 3, move 1 to 2, then the log to 1.
    for (int i = fileLimit - 1; i >= 1; i--)
    {
      File f = rolledFile(i);
      if (f.exists())
        f.renameTo(rolledFile(i + 1));
    }
    if (fileLimit > 0)
      logFile.renameTo(rolledFile(1));
    else
      logFile.delete();
  }

  private synchronized void checkRollover() throws IOException
  {
    // An empty file is never rolled, so a zero size limit does not roll on every timer tick.
    if (size > 0 && strategy.rolloverNow(new Date(), size))
    {
      out.close();
      rollFiles();
      openFile(false);
    }
  }

  public synchronized void write(char[] cbuf, int off, int len) throws IOException
  {
    out.write(cbuf, off, len);
    // len counts chars, so with a multibyte encoding this can differ from the file's byte count.
    size += len;
    out.flush();
    checkRollover();
  }

  public synchronized void flush() throws IOException
  {
    out.flush();
  }

  public synchronized void close() throws IOException
  {
    timer.cancel();
    out.close();
  }

  /**
   * Rolls over once the file reaches simplelog.rollover.fileSize.size ("<n>b", "<n>k" or "<n>m").
   */
  static class FileSizeRolloverStrategy implements RolloverStrategy
  {
    private long maxSize = 10 * 1024 * 1024;

    public boolean rolloverNow(Date dateTime, long size)
    {
      return size >= maxSize;
    }

    public void configure(Map properties) throws IOException
    {
      Object value = properties.get("simplelog.rollover.fileSize.size");
      if (value == null)
        return;
      String sizeText = value.toString().trim().toLowerCase();
      long unit = 1;
      if (sizeText.endsWith("k"))
        unit = 1024;
      else if (sizeText.endsWith("m"))
        unit = 1024 * 1024;
      // Drops the trailing unit letter, such as b, so "10k" parses as 10 * 1024 = 10240.
      if (!Character.isDigit(sizeText.charAt(sizeText.length() - 1)))
        sizeText = sizeText.substring(0, sizeText.length() - 1);
      try
      {
        maxSize = Long.parseLong(sizeText.trim()) * unit;
      }
      catch (NumberFormatException e)
      {
        throw new IOException("Invalid simplelog.rollover.fileSize.size : " + value);
      }
    }
  }
}
