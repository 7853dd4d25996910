package com.dorrerio.ndutils;

/**
 * Data shared by the agent's modules. It holds the buffer of the last application log lines,
 * which is appended to captured exception stack traces.
 */
public class NDGlobalData
{
  private volatile LogQueue logQueue;

  public LogQueue getLogQueue()
  {
    return logQueue;
  }

  public void setLogQueue(LogQueue logQueue)
  {
    this.logQueue = logQueue;
  }

  /**
   * Keeps the last 'size' log messages; a new message pushes out the oldest one.
   */
  public static class LogQueue
  {
    private final String[] messages;
    private int next = 0;
    private int count = 0;

    public LogQueue(int size)
    {
      messages = new String[Math.max(size, 0)];
    }

    public synchronized void enQueue(String message)
    {
      if (messages.length == 0)
        return;
      messages[next] = message;
      next = (next + 1) % messages.length;
      if (count < messages.length)
        count++;
    }

    /** The buffered messages, oldest first, one a line; null when none is buffered. */
    public synchronized String displayQueue()
    {
      if (count == 0)
        return null;
      StringBuilder sb = new StringBuilder();
      int first = (next - count + messages.length) % messages.length;
      for (int i = 0; i < count; i++)
      {
        if (i > 0)
          sb.append('\n');
        sb.append(messages[(first + i) % messages.length]);
      }
      return sb.toString();
    }
  }
}
