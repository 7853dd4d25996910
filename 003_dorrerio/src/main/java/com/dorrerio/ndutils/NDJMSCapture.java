/*
 * Builds one comma-separated text record of type 16 from the string form of `params` and passes
 * its bytes to `NDDataDispatcher`. Nothing is written when the thread's test run number differs
 * from the current one. The record is "16,<trxId>,<time>,<escaped text>" ending in a newline.
 * `escapeSpecialChars` replaces characters that would break that layout with numeric entities.
 */
package com.dorrerio.ndutils;

public class NDJMSCapture
{

  public static void dumpJMSRequest(Object obj, Object params)
  {
    if (NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
              "NDHttpCapture: Returning with out Dumping http request record, as current test run is not matching with locat test run number: flowpathID=" + 
              NDSys.getTrxId() + " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun=" + NDSys.getThreadLocalTestRunNumber());

      return;
    }

    String p = params.toString();
    String msg = "NA";
    // Text of 16384 chars or more is cut to its first 16300 chars, so 20000 chars keep 16300 and
    // 16383 chars are kept whole. The cut comes before escaping, so the escaped field can still be
    // longer.
    if (p.length() >= 16384) {
      msg = p.substring(0, 16300);
    }
    else
    {
      msg = p;
    }
    
    try
    {
      // The builder comes from the transaction context and is reused, so it is cleared before the
      // new record is written.
      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
      sb.setLength(0);
      sb.append("16,");
      sb.append(NDSys.getTrxId());
      sb.append(',');
      // The time is shifted back by `Server.cavEpochDiffTime`, so it is measured from that epoch
      // and not from the Unix epoch.
      long modifiedTime = System.currentTimeMillis() - Server.cavEpochDiffTime;
      sb.append(modifiedTime);
      sb.append(',');

      escapeSpecialChars(sb, msg);
      sb.append('\n');

      int len = sb.length();
      
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Dumping 16 Record : " + sb.toString());
      // The context byte array must hold at least `len` entries. Each char is narrowed to its low
      // 8 bits, and `count` ends equal to `len`.
      byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();
      int count = 0;
      for (int i = 0; i < len; count++) {
        byteRecord[i] = (byte)sb.charAt(i);
        i++;
      }
      NDDataDispatcher.dumpData(byteRecord, count);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpURLMetaDataRecord", 
        "Exception occured in dumpURLMetaDataRecord.....", e);
    }
  }

  /**
   * Appends `msgData` to `sb` one char at a time. Newline, backslash, single quote, comma and
   * double quote become five-char entities such as "&#044;" for a comma, so "a,b" becomes
   * "a&#044;b".
   */
  public static void escapeSpecialChars(StringBuilder sb, String msgData)
  {
    int n = msgData.length();
    for (int i = 0; i < n; i++) {
      char c = msgData.charAt(i);
      switch (c) {
      case '\n':
        sb.append("&#010;");
        break;
      case '\\':
        sb.append("&#092;");
        break;
      case '\'':
        sb.append("&#039;");
        break;
      case ',':
        sb.append("&#044;");
        break;
      case '"':
        sb.append("&#034;");
        break;
      default:
        sb.append(c);
      }
    }
  }
}
