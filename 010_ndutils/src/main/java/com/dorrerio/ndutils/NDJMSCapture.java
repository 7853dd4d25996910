/*
 * Writes a JMS message as a comma-separated record to NDDataDispatcher, but only when the thread's
 * test run number matches the current test run. The record is assembled in the builder from
 * NDSys.methodRecord.get(), with the message escaped by escapeSpecialChars. It is then copied into
 * the byte array from NDSys.byteArray.get() and sent with its length.
 */
package com.dorrerio.ndutils;

public class NDJMSCapture {
	
	public static void dumpJMSRequest(Object sessionObj, Object messageObj)
	{
		
		// On a mismatch the method only writes a trace line and returns, so nothing is dispatched
		// for a stale run.
		if (NDSys.getCurrentTestRun() != NDSys.getThreadLocalTestRunNumber()) {
		      NDListener.logBCITrace(Server.TestRunIDValue,"", "",
		          "NDHttpCapture: Returning with out Dumping http request record, as current test run is not matching with locat test run number: flowpathID="
		              + NDSys.getTrxId() + " currentTestrun number=" + NDSys.getCurrentTestRun() + " localTestrun="
		              + NDSys.getThreadLocalTestRunNumber());
		      return;
		    }
		
		// messageObj must be non-null, because toString() runs before the try block and its
		// exception reaches the caller.
		String s = messageObj.toString();
		// if message has 16384 or more chars, keep only its first 16300 chars
	    String msg = "NA";
	    if (s.length() >= 16384)
	      msg = s.substring(0, 16300);
	    else
	      msg = s;
	
	    try {
	      StringBuilder sb = NDSys.methodRecord.get();
	      // The builder is reused, so clearing it keeps text from an earlier record out of this
	      // one.
	      sb.setLength(0);
	      // Record layout is "16,<trxId>,<time>,<escaped message>\n".
	      sb.append("16,");
	      sb.append(NDSys.getTrxId());
	      sb.append(',');
	      // The timestamp is wall-clock millis minus Server.cavEpochDiffTime, not raw epoch
	      // millis.
	      long modifiedTime = (System.currentTimeMillis() - Server.cavEpochDiffTime);
	      sb.append(modifiedTime);
	      sb.append(',');
	      // Escaping means commas and newlines inside the message cannot add fields or end the
	      // record early.
	      escapeSpecialChars(sb, msg);
	      sb.append('\n');
	      int len = sb.length();
	
	      NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDHttpCapture: Dumping 16 Record : " + sb.toString());
	      byte[] byteRecord = NDSys.byteArray.get();
	      int count = 0;
	      // Each char is cast to one byte, keeping its low eight bits, and count ends equal to
	      // len, trailing newline included.
	      for (int i = 0; i < len; i++) {
	        byteRecord[i] = (byte) sb.charAt(i);
	        count++;
	      }
	      NDDataDispatcher.dumpData(byteRecord, count);
	    } catch (Exception e) {
	      // Any exception while building or dispatching is logged and not rethrown.
	      NDListener.logBCIError(Server.TestRunIDValue,"NDHttpCapture", "dumpURLMetaDataRecord", "Exception occured in dumpURLMetaDataRecord.....",
	          e);
	    }	
		
	}
	
	/**
	 * Replaces quote, apostrophe, comma, newline and backslash with numeric entities; for example
	 * "a,b" becomes "a&#044;b", growing 1 char to 6.
	 */
	public static void escapeSpecialChars(StringBuilder sb, String msgData) {
	    int n = msgData.length();
	    for (int i = 0; i < n; i++) {
	      char c = msgData.charAt(i);
	      // Escapes are appended to sb after whatever the caller already wrote, and all other
	      // chars pass through unchanged.
	      switch (c) {
	      case '"':
	        sb.append("&#034;");
	        break;
	      case '\'':
	        sb.append("&#039;");
	        break;
	      case ',':
	        sb.append("&#044;");
	        break;
	      case '\n':
	        sb.append("&#010;");
	        break;
	      case '\\':
	        sb.append("&#092;");
	        break;
	      default:
	        sb.append(c);
	      }
	    }
	  }
	

}
