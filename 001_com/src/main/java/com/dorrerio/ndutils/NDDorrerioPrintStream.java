package com.dorrerio.ndutils;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Put in place of the serverOutput stream of a JDK HttpClient (NDSysEx.setPrintStream): passes
 * everything on to the wrapped stream and hands the body of each request written (what follows
 * the blank line after the request headers) to ReqResBodyProcessor.captureReqBody.
 */
public class NDDorrerioPrintStream extends PrintStream
{
  private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

  // How many bytes of HEADER_END have been seen in a row; HEADER_END.length once in the body.
  private int headerEndMatched = 0;

  public NDDorrerioPrintStream(PrintStream out)
  {
    super(out);
  }

  @Override
  public void write(int b)
  {
    capture(new byte[] {(byte) b}, 0, 1);
    super.write(b);
  }

  @Override
  public void write(byte[] buf, int off, int len)
  {
    capture(buf, off, len);
    super.write(buf, off, len);
  }

  private void capture(byte[] buf, int off, int len)
  {
    try
    {
      // a keep-alive connection writes the next request on the same stream
      if (headerEndMatched == HEADER_END.length && isRequestLine(buf, off, len))
        headerEndMatched = 0;
      int bodyStart = off;
      while (headerEndMatched < HEADER_END.length && bodyStart < off + len)
      {
        byte b = buf[bodyStart++];
        headerEndMatched = (b == HEADER_END[headerEndMatched]) ? headerEndMatched + 1 : (b == '\r' ? 1 : 0);
      }
      if (bodyStart < off + len && ReqResBodyProcessor.checkForRequestBodyCapturing())
        ReqResBodyProcessor.captureReqBody(off + len - bodyStart, Arrays.copyOfRange(buf, bodyStart, off + len));
    }
    catch (Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDDorrerioPrintStream", "write", "Exception in capturing request body", e);
    }
  }

  // "GET /path HTTP/1.1\r\n": the first line that the headers are written with
  private static boolean isRequestLine(byte[] buf, int off, int len)
  {
    String text = new String(buf, off, Math.min(len, 8192), StandardCharsets.ISO_8859_1);
    int end = text.indexOf("\r\n");
    return end > 0 && text.substring(0, end).matches("[A-Z]+ \\S+ HTTP/1\\.[01]");
  }
}
