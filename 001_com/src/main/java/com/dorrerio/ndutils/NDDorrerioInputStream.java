package com.dorrerio.ndutils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Put in place of the serverInput stream of a JDK HttpClient (NDSysEx.setInputStream): passes
 * everything on from the wrapped stream and hands the body of each response read (what follows
 * the blank line after the response headers) to ReqResBodyProcessor.captureResBody.
 */
public class NDDorrerioInputStream extends FilterInputStream
{
  private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};
  private static final byte[] STATUS_LINE_START = {'H', 'T', 'T', 'P', '/', '1', '.'};

  // How many bytes of HEADER_END have been read in a row; HEADER_END.length once in the body.
  private int headerEndMatched = 0;

  public NDDorrerioInputStream(InputStream in)
  {
    super(in);
  }

  @Override
  public int read() throws IOException
  {
    int b = super.read();
    if (b >= 0)
      capture(new byte[] {(byte) b}, 0, 1);
    return b;
  }

  @Override
  public int read(byte[] buf, int off, int len) throws IOException
  {
    int n = super.read(buf, off, len);
    if (n > 0)
      capture(buf, off, n);
    return n;
  }

  private void capture(byte[] buf, int off, int len)
  {
    try
    {
      // a keep-alive connection reads the next response from the same stream
      if (headerEndMatched == HEADER_END.length && startsWith(buf, off, len, STATUS_LINE_START))
        headerEndMatched = 0;
      int bodyStart = off;
      while (headerEndMatched < HEADER_END.length && bodyStart < off + len)
      {
        byte b = buf[bodyStart++];
        headerEndMatched = (b == HEADER_END[headerEndMatched]) ? headerEndMatched + 1 : (b == '\r' ? 1 : 0);
      }
      if (bodyStart < off + len && ReqResBodyProcessor.checkForResponseBodyCapturing())
        ReqResBodyProcessor.captureResBody(buf, bodyStart, off + len - bodyStart);
    }
    catch (Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDDorrerioInputStream", "read", "Exception in capturing response body", e);
    }
  }

  private static boolean startsWith(byte[] buf, int off, int len, byte[] prefix)
  {
    if (len < prefix.length)
      return false;
    for (int i = 0; i < prefix.length; i++)
      if (buf[off + i] != prefix[i])
        return false;
    return true;
  }
}
