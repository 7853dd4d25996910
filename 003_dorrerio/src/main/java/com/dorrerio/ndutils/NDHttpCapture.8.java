package com.dorrerio.ndutils;

import com.dorrerio.commons.tags.NDTag;
import com.dorrerio.ndutils.session.NDSessionCaptureSettings;
import com.dorrerio.ndutils.tag.NDTransactionTagsManager;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NDHttpCapture {

  /**
   * Shared across threads. It maps each header name or value to the numeric id sent in its 6
   * record, so every distinct string is dumped only once per JVM.
   */
  public static ConcurrentHashMap<String, Integer> headerNameValueMap = new ConcurrentHashMap<String, Integer>(25);

  /**
   * Last id handed out. It is only advanced inside createHeaderNameValueMap, so ids start at 1 and
   * increase by one.
   */
  private static int httpHeaderNameOrValueId = 0;
  /**
   * Read once when the class is initialised, so later changes to the capture settings do not
   * affect the trace checks here.
   */
  public static int ndHttpCptureTraceLevel = NDSettings.ndHttpCaptureSettings.getHttpTraceLevel();

  /**
   * Get Specified Headers For Response
   *
   * @param resheadermap response headers
   * @param reqRespCapture capture settings holding the headers to dump
   * @throws NoSuchMethodException
   */
  private static void getSpecifiedHeadersForResponseForPlay(Map resheadermap, NDHttpReqRespCaptureSettings reqRespCapture) throws NoSuchMethodException {
    // Collects the configured response headers into the context's name/value id buffer, then
    // flushes that buffer as one 13 record.
    if (ndHttpCptureTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: getSpecifiedHeadersForResponse() called. Going to dump specified headers for response");

    String headerValue = null;
    String headerValueForCondition = null;
    try {
      for (int i = 0; i < reqRespCapture.getHdrList().size(); i++) {
        String headerName = (String) reqRespCapture.getHdrList().get(i);
        Iterator<Map.Entry<String, String>> entries = resheadermap.entrySet().iterator();

        while (entries.hasNext()) {
          Map.Entry<String, String> entry = entries.next();
          String headerName1 = entry.getKey();
          // Header names are compared case-sensitively against the configured list.
          if (headerName.equals(headerName1))
            headerValue = (String) entry.getValue();

          if (headerValue == null) {
            if (ndHttpCptureTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Continuing in the loop for response as the header value is found null for header name = " + headerName);
            continue;
          }
          if (NDHttpConditionStats.getHttpMonitorEnabled())
            headerValueForCondition = headerValue;

          int headerNameId = getIDAndDumpHttpMetaRecord(headerName);

          // Length mode 0 means the value is encoded without truncation; any other mode cuts it to
          // getHdrValueMaxLength() characters first.
          if (0 == reqRespCapture.getHdrValueLengthMode()) {
            headerValue = encodeURL(headerValue, 0);
          } else {
            headerValue = encodeURL(headerValue, reqRespCapture.getHdrValueMaxLength());
          }

          // Headers listed in the capture settings' header set also get their values interned as
          // ids. All other headers carry the encoded value inline.
          if (!NDSettings.ndHttpCaptureSettings.getHdrSet().contains(headerName)) {
            appendHeaderNameIdAndValue(headerNameId, headerValue, 13);
          } else {
            int headerValueId = getIDAndDumpHttpMetaRecord(headerValue);
            appendHeaderNameIdAndValueId(headerNameId, headerValueId, 13);
          }
        }
        // This runs once per configured header, after all response entries have been scanned,
        // using the value captured for condition monitoring.
        if (NDHttpConditionStats.getHttpMonitorEnabled())
          saveHdrValAtConditionIndex(NDHttpConditionStats.httpStatsCondRespHdrsMap, headerName, headerValueForCondition);
      }

      // Dump 12 or 13 Record
      // isRequest = false; means dumping 13 record i.e for response
      dumpMappingOfHdrNameIdWithValue(false);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getSpecifiedHeadersForResponseForPlay", "Exception occured in getSpecifiedHeadersForResponse.....", e);
    }
  }

  /**
   * Writes "12,<trxId>," for a request or "13,<trxId>," for a response, followed by the buffered
   * header ids, and ends the line with '\n'. The buffer is then cleared so the next record starts
   * empty.
   */
  private static void dumpMappingOfHdrNameIdWithValue(boolean isRequest) {
    try {
      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
      byte byteRecord[] = NDTransactionManager.getContext().getByteArraySys();
      int count = 0;

      sb.setLength(0);
      if (isRequest)
        sb.append("12,");
      else
        sb.append("13,");
      sb.append(NDSys.getTrxId()).append(',');

      int sbLength = sb.length();
      // Each char is narrowed to one byte, so only single-byte characters survive unchanged.
      for (int i = 0; i < sbLength; i++) {
        byteRecord[count] = (byte) sb.charAt(i);
        count++;
      }

      // The last character of the buffer is left out, which drops its trailing separator before
      // the newline is added.
      int headerNameValueIdLength = NDTransactionManager.getContext().getHeaderNameValueId().length() - 1;
      for (int i = 0; i < headerNameValueIdLength; i++) {
        // Offset by sbLength so the ids follow the "NN,trxId," prefix.
        byteRecord[i + sbLength] = (byte) NDTransactionManager.getContext().getHeaderNameValueId().charAt(i);
        count++;
      }

      if (ndHttpCptureTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Dumping mapping record of header name Id with header value: " + sb.toString() + NDTransactionManager.getContext().getHeaderNameValueId().toString());

      // Byte 10 is '\n' and terminates the record.
      byteRecord[sbLength + headerNameValueIdLength] = 10;
      count++;

      NDDataDispatcher.dumpData(byteRecord, count);

      // The buffer is cleared only after a successful dump. If an exception occurs, its contents
      // remain in place.
      NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpMappingOfHdrNameIdWithValue", "Exception occured in dumpMappingOfHdrNameIdWithValue.....", e);
    }
  }

  /**
   * Same layout as the 12/13 record, but with prefix "18,". The byte array is enlarged when the
   * buffered ids do not fit.
   */
  private static void dump18Record() {
    try {
      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
      NDTransactionManager.getContext().resetByteArraySys();
      byte byteRecord[] = NDTransactionManager.getContext().getByteArraySys();

      int count = 0;

      sb.setLength(0);
      sb.append("18,");
      sb.append(NDSys.getTrxId()).append(',');

      int sbLength = sb.length();
      for (int i = 0; i < sbLength; i++) {
        byteRecord[count] = (byte) sb.charAt(i);
        count++;
      }

      int headerNameValueIdLength = NDTransactionManager.getContext().getHeaderNameValueId().length() - 1;

      int currLength = byteRecord.length;
      int targetLength = currLength;

      // The size is doubled until it exceeds the id length plus one. For example, with a 1024-byte
      // array and 1500 chars of ids, the size becomes 2048.
      if (currLength <= headerNameValueIdLength) {
        do {
          targetLength = targetLength * 2; // doubling value one by one
        } while (targetLength <= (headerNameValueIdLength) + 1);

        byteRecord = new byte[targetLength];

        // A new array starts empty, so the "18,<trxId>," prefix is copied into it again.
        count = 0;// setting value 0
        for (int i = 0; i < sbLength; i++) {
          byteRecord[count] = (byte) sb.charAt(i);
          count++;
        }
      }

      for (int i = 0; i < headerNameValueIdLength; i++) {
        byteRecord[i + sbLength] = (byte) NDTransactionManager.getContext().getHeaderNameValueId().charAt(i);
        count++;
      }

      if (ndHttpCptureTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Dumping 18 record of header name Id with header value: " + sb.toString() + NDTransactionManager.getContext().getHeaderNameValueId().toString());

      byteRecord[sbLength + headerNameValueIdLength] = 10;
      count++;

      NDDataDispatcher.dumpData(byteRecord, count);

      NDTransactionManager.getContext().getHeaderNameValueId().setLength(0);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dump18Record", "Exception occured in dump18Record.....", e);
    }
  }

  /**
   * Dump 19 record for specific session attribute
   */

  public static void dump17Record() {
    try {
      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();

      NDTransactionManager.getContext().resetByteArraySys();
      byte byteRecord[] = NDTransactionManager.getContext().getByteArraySys();
      int count = 0;

      sb.setLength(0);
      sb.append("19,");
      sb.append(NDSys.getTrxId()).append(',');

      int sbLength = sb.length();
      for (int i = 0; i < sbLength; i++) {
        byteRecord[count] = (byte) sb.charAt(i);
        count++;
      }

      int headerNameValueIdLength = NDTransactionManager.getContext().getHeaderNameValueId2Specific().length() - 1;

      int currLength = byteRecord.length;
      int targetLength = currLength;

      // The size is doubled until it holds the ids plus the newline byte.
      if (currLength <= headerNameValueIdLength) {
        do {
          targetLength = targetLength * 2; // doubling value one by one
        } while (targetLength <= (headerNameValueIdLength) + 1);

        byteRecord = new byte[targetLength];

        // The prefix is written again into the freshly allocated array.
        count = 0;// setting value 0
        for (int i = 0; i < sbLength; i++) {
          byteRecord[count] = (byte) sb.charAt(i);
          count++;
        }
      }

      for (int i = 0; i < headerNameValueIdLength; i++) {
        byteRecord[i + sbLength] = (byte) NDTransactionManager.getContext().getHeaderNameValueId2Specific().charAt(i);
        count++;
      }

      if (ndHttpCptureTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Dumping 17 record of header name Id with header value: " + sb.toString() + NDTransactionManager.getContext().getHeaderNameValueId2Specific().toString());
      byteRecord[sbLength + headerNameValueIdLength] = 10;
      count++;

      NDDataDispatcher.dumpData(byteRecord, count);// dumping byte array

      NDTransactionManager.getContext().getHeaderNameValueId2Specific().setLength(0); // clearing builder
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dump17 Record", "Exception occured in dump17 Record.....", e);
    }
  }

  /**
   * Dumps field 6 record for a header name or value the first time it is seen and returns its id.
   *
   * @param headerNameOrValue
   */

  public synchronized static int getIDAndDumpHttpMetaRecord(String headerNameOrValue) {
    // The method is synchronized, so a string is never given two ids or dumped twice when threads
    // race.
    Integer headerNameOrValueID = headerNameValueMap.get(headerNameOrValue);
    if (null != headerNameOrValueID) {
      if (ndHttpCptureTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Returning without dumping 6 Record for " + headerNameOrValue + ", as it is already dumped");
      return headerNameOrValueID;
    }

    try {
      // The id is stored in the map before the record is written. If writing fails, the id is
      // still returned and the 6 record is not retried.
      headerNameOrValueID = createHeaderNameValueMap(headerNameOrValue);

      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
      sb.setLength(0);// setting length to zero
      // Record format: "6,<string>,<id>\n".
      sb.append("6,");
      sb.append(headerNameOrValue).append(',');
      sb.append(headerNameOrValueID);
      sb.append("\n");
      if (ndHttpCptureTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Dumping 6 Record : " + sb.toString());
      int len = sb.length();
      byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();

      int count = 0;
      for (int i = 0; i < len; i++) {
        byteRecord[count] = (byte) sb.charAt(i);
        count++;

      }
      NDDataDispatcher.dumpData(byteRecord, count);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "getIDAndDumpHttpMetaRecord", "Exception occured in getIDAndDumpHttpMetarecord.....", e);
    }
    return headerNameOrValueID;
  }

  /**
   * Responsible for conducting URL Encoding.
   *
   * @param header
   * @param maxlength maximum length kept before encoding, 0 for no limit
   * @return the encoded value
   */

  public static String encodeURL(String header, int maxlength) {
		// Throws NullPointerException if header is null.
		int headerLength = header.length();
    // Truncation happens before encoding, so the result can be longer than maxlength. For example,
    // "a b c" with a maxlength of 3 becomes "a b", which encodes to "a+b".
    if ((maxlength != 0) && (headerLength) > maxlength) {
			header = header.substring(0, maxlength);
		}		
    // The single-argument encode uses the platform default charset.
    return URLEncoder.encode(header);
  }
  

  private static synchronized int createHeaderNameValueMap(String headerNameOrValue) {
    // Always called with the class lock held via getIDAndDumpHttpMetaRecord.
    httpHeaderNameOrValueId++;
    //Store header name or value and there index
    headerNameValueMap.put(headerNameOrValue, httpHeaderNameOrValueId);
    return httpHeaderNameOrValueId;
  }

  /**
   * Dumps a selected header or request parameter value for condition monitoring.
   *
   * @param hdrName
   * @param hdrVal
   */
  public static void handleConditionMonitorReqForMetadata(String hdrName, String hdrVal) {
    try {
      // A null name or value is ignored rather than recorded.
      if (null == hdrVal || null == hdrName) {
        if (ndHttpCptureTraceLevel > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleConditionMonitorReqForMetadata method called.. Ignoring due to null value found.");
        return;
      }
      if (ndHttpCptureTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleConditionMonitorReqForMetadata method called.. where headerName : " + hdrName + " hdrVal : " + hdrVal);

      // adding dollar at the start of header name so as to differentiate it with the normal http header monitoring.
      int headerNameId = getIDAndDumpHttpMetaRecord("$" + hdrName);
      // Buffered as a request-side (12) entry.
      appendHeaderNameIdAndValue(headerNameId, hdrVal, 12);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "handleConditionMonitorReqForMetadata", "Exception  ", e);
    }
  }

  /**
   * A non-negative type routes the value to the session-attribute-specific buffer. A negative type
   * adds it to the general buffer as an 18 entry.
   */
  public static void createMetaRecordForHttpSessionAttr(String name, String value, int type) {

    // The value is encoded in full, with no length limit.
    value = encodeURL(value, 0);
    int headerNameId = getIDAndDumpHttpMetaRecord(name);
    if(type > -1){
    	appendHeaderNameIdAndValue2SpecificSessAttr(headerNameId, type, value);
    }else {
    appendHeaderNameIdAndValue(headerNameId, value, 18);
    }

  }
  
  /**
   * Same routing as the three-argument form, except that mode and mid are passed through for
   * specific attributes.
   */
  public static void createMetaRecordForHttpSessionAttr(String name, String value, int type, int mode, int mid) {

	    value = encodeURL(value, 0);
	    int headerNameId = getIDAndDumpHttpMetaRecord(name);
	    if(type > -1){
	    	appendHeaderNameIdAndValue2SpecificSessAttr(headerNameId, type, value, mode,mid);
	    }else {
	    appendHeaderNameIdAndValue(headerNameId, value, 18);
	    }

	  }


  /**
   * The result never exceeds MAX_FIELD_VALUE_LENGTH. With a limit of 100, a value of 97 or more
   * characters is cut to 97 and "..." is appended, giving exactly 100.
   */
  private static String checkAndTrimValueUptoMaxChar(String headerValue) {
    int headerLen = headerValue.length();
    int maxChar = NDSessionCaptureSettings.MAX_FIELD_VALUE_LENGTH - 3;
    // A value of exactly maxChar characters is also given the "..." suffix.
    if (maxChar <= headerLen) {
      headerValue = headerValue.substring(0, maxChar) + "...";
    }

    return headerValue;
  }

  /**
   * True once the buffered length reaches MAX_RECORD_VALUE_LENGTH, signalling that the buffer
   * should be flushed.
   */
  private static boolean validateIsNeedToDumpNow(int currLength) {
    if (currLength >= NDSessionCaptureSettings.MAX_RECORD_VALUE_LENGTH)
      return true;
    else
      return false;
  }
  
  /**
   * This method is to get the response headers map by reflection and dump it in case of play
   * @param obj
   */
	public static void dumpHttpResponseForPlay2_6(Object obj) {

    if (ndHttpCptureTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: dumpHttpResponseForPlay2_6() called. Going to dump specified headers for response");

    // This trace is written regardless of the trace level.
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: dumpHttpResponseForPlay2_6 " + obj.getClass().getName());
    try {
      Method headers = obj.getClass().getDeclaredMethod("headers");
      headers.setAccessible(true);

      Map<String, String> headersMap = (Map<String, String>) headers.invoke(obj);

      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: dumpHttpResponseForPlay2_6 headersMap size " + headersMap.size());
      // Dump Response header
      dumpHttpResponseInNormalCaseForPlay(headersMap);

    } catch (Exception e) {
      // Failures are logged only when the BCI error log level is above 1. Otherwise they are
      // silently ignored.
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpCapture", "dumpHttpResponseForPlay2_6", "Exception in dumpHttpResponseForPlay2_6 ", e);
    }
	
	}

  /** 
   * Resolving tag for global or pattern matching tag for request headers
   * @param headerName
   * @param headerValues
   * @param headerValue
   */
    private static void resolvingTagFromReqHeaders(String headerName, Collection<String> headerValues, String headerValue)
    {
      try
      {
        if(headerName != null)
        {
          // The transaction's own tags are applied before the global tags, and both sets are
          // evaluated against the same header.
          ArrayList<NDTag> listOfTags = NDTransactionManager.getContext().getBTObj().getListOfTags();

          if(listOfTags != null)
            NDSys.resolveTxTagsFromRequestHeader(headerName, headerValue, headerValues, listOfTags);

          if(NDTransactionTagsManager.globalTag != null)
            NDSys.resolveTxTagsFromRequestHeader(headerName, headerValue, headerValues, NDTransactionTagsManager.globalTag);
        }
      }
      catch(Exception e){
      }
    }

    /** 
     * Resolving tag for global or pattern matching tag for response headers
     * @param headerName
     * @param headerValues
     * @param headerValue
     */
    private static void resolvingTagFromResHeaders(String headerName, Collection<String> headerValues, String headerValue)
    {
      try
      {
        if(headerName != null)
        {
          // Same ordering as for request headers: transaction tags first, then global tags.
          ArrayList<NDTag> listOfTags = NDTransactionManager.getContext().getBTObj().getListOfTags();

          if(listOfTags != null)
            NDSys.resolveTxTagsFromResponseHeader(headerName, headerValue, headerValues, listOfTags);

          if(NDTransactionTagsManager.globalTag != null)
            NDSys.resolveTxTagsFromResponseHeader(headerName, headerValue, headerValues, NDTransactionTagsManager.globalTag);
        }
      }
      catch(Exception e){
      }
    } 
}
