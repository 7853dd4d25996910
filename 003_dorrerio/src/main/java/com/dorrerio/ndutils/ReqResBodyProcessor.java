/*
 * Decides whether HTTP request and response bodies are captured for the current transaction, then
 * hex-encodes captured chunks and writes them out as comma-separated records through
 * NDDataDispatcher. Capture is gated first by the static enable flag and size limit, then by a
 * trace-request value read from the transaction context or its BT object. Reflection-based
 * content-type checks store the accepted type in the context, where the response record writer
 * later reads it. Body chunks build up in per-transaction buffers held by
 * NDTransactionManager.getContext(). They are flushed as a "46," (response) or "45," (request)
 * record once a chunk or the buffer reaches 1000 characters, or when dumpResponseBody or
 * dumpRequestBody is called.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public class ReqResBodyProcessor {
  
  /**
   * Per-transaction limit on captured body size, counted in hex characters, so the default 10000
   * covers about 5000 raw bytes. A value of 0 means no limit, and a negative value blocks all
   * capture (see checkForResponseBody and checkForRequestBody).
   */
  private static long bodyCaptureSize = 10*1000;
  public static String responseContentType = "";
  public static String requestContentType = "";
  public static int traceRequest = 0;
  public static long sizeOfBody = 1000;
  private static final byte NEW_LINE_CHAR = 10;

  /**
   * Starts as true, so both capture checks return false until setEnableBodyCapture or
   * setIscaptureBodyDisable turns capture on.
   */
  public static boolean captureBodyDisable = true;

  public static boolean IscaptureBodyDisable() {
    return captureBodyDisable;
  }

  public static void setIscaptureBodyDisable(boolean iscaptureBodyDisable) {
    captureBodyDisable = iscaptureBodyDisable;
  }

  public static int getTraceRequest() {
    return traceRequest;
  }

  public static void setTraceRequest(int traceRequest) {
    ReqResBodyProcessor.traceRequest = traceRequest;
  }

  public static long getBodyCaptureSize() {
    return bodyCaptureSize;
  }

  public static void setBodyCaptureSize (int bodyCaptureSize) {
    ReqResBodyProcessor.bodyCaptureSize = bodyCaptureSize;
  }

  /**
   * The value is "<flag>%20<size>": flag 0 disables capture, and any other number enables it. For
   * example "1%2020000" enables capture and sets the size to 20000. A parse failure leaves both
   * settings unchanged, or only the flag changed if the size fails to parse.
   */
  public static void setEnableBodyCapture(String enableBodyCapture) {
    try {
    
      // split takes a regex, but "%20" has no special characters, so it splits on that literal
      // text. With no "%20" present, only the flag is parsed.
      String bodyCapture[]= enableBodyCapture.split("%20");
      // Any nonzero flag enables capture. "0%205000" disables capture but still stores 5000 as the
      // size on the next line.
      captureBodyDisable = Integer.parseInt(bodyCapture[0]) == 0;
      if (bodyCapture.length > 1) {
        bodyCaptureSize = Long.parseLong(bodyCapture[1]);
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, " NDSysEx", "setEnableBodyCapture", "Exception occurred while parsing setEnableBodyCapture keyword, value passed is ", e);
    }
  }



  /**
   * Sources are checked in a fixed order: the CAV_NV cookie value, then the header value, then the
   * BT object's trace-request value. A request body is captured when a source yields 1 or 3. The
   * BT object source also needs a positive capture threshold counter. For example, a cookie value
   * of 3 returns true here, and also in checkForResponseBodyCapturing.
   */
  public static boolean checkForRequestBodyCapturing() {

    try {
      // The global switch wins over every per-request source.
      if (IscaptureBodyDisable()) return false;

      // check in CAV_NV Cookie
      int traceReqValueCavNVCookie = checkTraceRequestinCavNVCookie();
      if (traceReqValueCavNVCookie == 1 || traceReqValueCavNVCookie == 3) {
        return true;
      }

      // check in CavFpInstance header
      int traceReqValueCavFpInstanceHeader = checkTraceRequestinCavFpInstanceHeader();
      if (traceReqValueCavFpInstanceHeader == 1 || traceReqValueCavFpInstanceHeader == 3) {
        return true;
      }

      // check in btObj
      int traceReqValueBtObject = checkTraceRequestinBtObject();
      // For the BT object, the trace-request value alone is not enough; its thresholds must also
      // report a positive counter for capturing bodies.
      if ((traceReqValueBtObject == 1 || traceReqValueBtObject == 3)
          && NDTransactionManager.getContext().getBTObj().getThresholds().getThresholdCounterForCaptureReResBody() > 0) {
        return true;
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "checkForRequestBodyCapturing", "Exception in capturing request body ", e);
      // Any exception, including one thrown by the cookie lookup, which has no handler of its own,
      // counts as "do not capture".
      return false;
    }
    return false;
  }


  /**
   * Same order of sources as checkForRequestBodyCapturing, but any value above 1 enables response
   * capture. So 2 and 3 capture the response while 1 does not, and 3 is the value that enables
   * both directions.
   */
  public static boolean checkForResponseBodyCapturing() {
    try {
      if (IscaptureBodyDisable()) return false;
      // check in CAV_NV Cookie
      if (checkTraceRequestinCavNVCookie() > 1) {
        return true;
      }

      // check in CavFpInstance header
      if (checkTraceRequestinCavFpInstanceHeader() > 1) {
        return true;
      }

      // check in btObj
      if ((checkTraceRequestinBtObject() > 1)
          && NDTransactionManager.getContext().getBTObj().getThresholds().getThresholdCounterForCaptureReResBody() > 0) {
        return true;
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "checkForResponseBodyCapturing", "Exception in capturing response body ", e);
      return false;
    }
    return false;
  }


  /**
   * Returns 0 when the context has no BT object, and also when reading it throws. A zero never
   * satisfies either capture check.
   */
  private static int checkTraceRequestinBtObject() {
    try{
      if (null == NDTransactionManager.getContext().getBTObj()) return 0;
      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "check TraceRequest value in BtObject  : " + NDTransactionManager.getContext().getBTObj().getThresholds().getTraceRequest());
      // The BT object and its thresholds are fetched again here instead of being kept from the
      // null check above. A missing thresholds object throws, and the catch turns that into 0.
      return NDTransactionManager.getContext().getBTObj().getThresholds().getTraceRequest();
    }catch(Exception e){
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "checkTraceRequestinBtObject", "Exception in checkTraceRequestinBtObject ", e);
      return 0;
    }
  }


  private static int checkTraceRequestinCavFpInstanceHeader() {
    return 0;
  }


  private static int checkTraceRequestinCavNVCookie() {

    // Has no try block, so a failure in getContext() propagates to the calling capture check,
    // which catches it and returns false.
    return NDTransactionManager.getContext().getTraceRequestFromCavNV();

  }

  /**
   * Walks a chain of private fields by reflection: "_channel" on the given object, "_response"
   * declared on the channel's direct superclass, then "_contentType" on the response's own class.
   * A missing field at any step throws, and the method returns false. An accepted type is stored
   * in the context for the response record.
   */
  public static boolean getResponseContentTypeForJetty(Object httpClient) {

    try {
      Field httpchannel;
      httpchannel = httpClient.getClass().getDeclaredField("_channel");
      httpchannel.setAccessible(true);
      Object channel = httpchannel.get(httpClient);

      // getDeclaredField sees only fields declared on that exact class, so "_response" must sit on
      // the channel's immediate superclass, not on its own class or a higher ancestor.
      Field channelRes = channel.getClass().getSuperclass().getDeclaredField("_response");
      channelRes.setAccessible(true);
      Object response = channelRes.get(channel);
      Field contentType = response.getClass().getDeclaredField("_contentType");

      contentType.setAccessible(true);

      String resContentType = (String) contentType.get(response);
      if (resContentType == null) {
        return false;
      }
      // Drops parameters and upper-cases the media type, so "text/html; charset=UTF-8" becomes
      // "TEXT/HTML" before the comparisons.
      String content[] = resContentType.split(";");
      String contenttype = content[0].toUpperCase();

      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "response content type in dumpResponseBody" + contenttype);


      // matches() must match the whole string, and these patterns contain no regex metacharacters,
      // so each test is an exact comparison against the upper-cased type. Types not accepted here
      // return false and leave the stored content type unchanged.
      if (contenttype.matches("TEXT/HTML") || contenttype.matches("APPLICATION/JSON")||  checkXmlType(contenttype) || contenttype.matches("TEXT/PLAIN")) {
        NDTransactionManager.getContext().setCapturedResponseContentType(contenttype);
        return true;
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "getResponseContentType", "Exception in capturing the content type of Response body. ", e);
      return false;

    }
    return false;
  }

  /**
   * Reads the "coyoteResponse" field of the output buffer and calls its public getContentType() by
   * reflection. It then applies the same normalisation and accepted-type list as the Jetty
   * variant.
   */
  public static boolean checkResponseContentType(Object outputBuffer)
  {

    try {
      Field responseField;
      responseField = outputBuffer.getClass().getDeclaredField("coyoteResponse");
      responseField.setAccessible(true);

      // getMethod finds only public methods, but it also searches superclasses, unlike the
      // getDeclaredField lookup above.
      Method method = responseField.get(outputBuffer).getClass().getMethod("getContentType");

      String contentType = (String) method.invoke(responseField.get(outputBuffer));
      if (contentType == null) {
        return false;
      }
      String content[] = contentType.split(";");
      String contenttype = content[0].toUpperCase();
      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "response content type in dumpResponseBody" + contenttype);


      if (contenttype.matches("TEXT/HTML") || contenttype.matches("APPLICATION/JSON") ||  checkXmlType(contenttype) || contenttype.matches("TEXT/PLAIN")) {
        NDTransactionManager.getContext().setCapturedResponseContentType(contenttype);
        return true;
      }

    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "getResponseContentType", "Exception in capturing the content type of Response body. ", e);
      return false;
    }
    return false;
  }

  /**
   * Expects an already upper-cased type. Returns true for exactly "APPLICATION/XHTML+XML" and
   * "APPLICATION/XML". Any other "+" type, such as "APPLICATION/ATOM+XML", fails the first test
   * and then the plain XML test.
   */
  public static boolean checkXmlType(String contenttype) {

    try {
      if (contenttype.contains("+")) {
        // The "+" is escaped because split takes a regex, in which a bare "+" is a quantifier.
        String[] xmlType = contenttype.split("\\+");
        if (xmlType.length > 1 && xmlType[0].matches("APPLICATION/XHTML") && xmlType[1].matches("XML")) {
          return true;

        }
      }
      // Reached both for types without "+" and for "+" types that were not XHTML+XML.
      if (!contenttype.matches("APPLICATION/XML"))
        return false;
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "checkXmlType", "Exception in xml content type ", e);
      return false;
    }
    return true;
  }

  /**
   * Response capture for a byte slice. It hex-encodes the slice, checks the running size limit,
   * marks the trace request, and makes sure the flowpath header record is emitted. It then buffers
   * the text or flushes it as a "46," record. The String and char[] overloads follow the same
   * steps.
   */
  public static void captureResBody(byte[] actualByteArray, int offset, int length) {
    try {
      if (length < 0) {
        if (NDSys.getBCITrace() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "length is invalid capture response body " + length);
        return;
      }
      // copyOfRange throws for an offset outside the array, which the catch logs. If offset +
      // length runs past the end, the copy is zero-padded, so those zero bytes are encoded as
      // "00".
      byte subArray[] = Arrays.copyOfRange(actualByteArray, offset, offset + length);
      // Hex encoding doubles the length: 300 body bytes become 600 characters, and all later size
      // checks and the 1000-character thresholds use that doubled count.
      String capturedBody = hexEncoding(subArray);

      if (NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "dump response byte array body called :  " + capturedBody);

      // A zero length yields an empty hex string, so nothing is counted or buffered.
      if (capturedBody.length() < 1) {
        return; // If there is no body string, dont capture
      }

      String responseBody = capturedBody.toString();
      // The hex length is what checkForResponseBody adds to the per-transaction running total.
      long responseBodyLength= responseBody.length();

      /**
       * check for response body
       */
      if(!checkForResponseBody(responseBodyLength)) return;


      int traceReq = NDTransactionManager.getContext().getTraceRequest();
      // Sets only the lowest bit and keeps any bits already set, so repeated calls leave the value
      // unchanged after the first.
      traceReq = traceReq | 0x1;
      NDTransactionManager.getContext().setTraceRequest(traceReq);

      // The header record is written before any body record for the flowpath. Later chunks skip
      // this step once the context reports the header as dumped.
      if(!NDTransactionManager.getContext().isFPHeaderDumped()) {
        if(NDSys.bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Flow path header is not dumped yet. Hence dumping. trxId: "+NDTransactionManager.getContext().getTrxId());
        NDFlowpathGenerator.dumpFPHeaderRecord();
      }
      // dump complete response body
      if (responseBody.length() < 1000 && NDTransactionManager.getContext().getCapturedResponseBody().length() < 1000) {
        // Small chunks build up while both the chunk and the buffer are under 1000 characters. For
        // example, a 900-character buffer plus a 200-character chunk is still appended here,
        // giving 1100 characters.
        NDTransactionManager.getContext().getCapturedResponseBody().append(responseBody);
      } else {

        // The current chunk is appended before the flush, so nothing is lost. Continuing the
        // example, a following 50-character chunk finds the buffer at 1100 and flushes all 1150
        // characters as one record. Records can therefore exceed 1000 characters.
        NDTransactionManager.getContext().getCapturedResponseBody().append(responseBody);
        responseBody = NDTransactionManager.getContext().getCapturedResponseBody().toString();
        // The buffer text has already been copied into responseBody by toString(), so dropping the
        // buffer here does not affect the record about to be written.
        NDTransactionManager.getContext().setCapturedResponseBody(null);
        // The sequence is raised before the record is built, so dumpCompleteFlowpathResBody writes
        // the new value. Starting from 0, the first record carries 1.
        NDTransactionManager.getContext().setSequenceOf46Record(NDTransactionManager.getContext().getSequenceOf46Record() + 1);

        dumpCompleteFlowpathResBody(responseBody);
      }

    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "captureResBody", "Exception in capturedBody", e);

    }
  }

  /**
   * Each byte becomes two lowercase hex digits. Masking with 0xFF turns a negative byte such as -1
   * into 255, giving "ff". A byte of 10 gives "a", which is padded to "0a".
   */
  private static String hexEncoding(byte[] subArray) {
    StringBuilder hexString = new StringBuilder();

    for (int i =0; i < subArray.length; i++) {
      String hex = Integer.toHexString(0xFF & subArray[i]);
      if(hex.length() == 1)
        hexString.append('0');

      hexString.append(hex);
    }
    return hexString.toString();
  }

  /**
   * Shared limit check for the three response overloads. With a limit of 0 it accepts without
   * counting. With a negative limit, or a running total already at the limit, it refuses.
   * Otherwise it adds the chunk to the total and accepts. For example, with a limit of 10000 and a
   * total of 9000, a 4000-character chunk is accepted and the total becomes 13000, so the limit
   * can be overshot by one chunk before the next chunk is refused.
   */
  private static boolean checkForResponseBody(long responseBodyLength) {
    try {
      long bodySizeOfRes = ReqResBodyProcessor.getBodyCaptureSize();
      long captureBodySize = NDTransactionManager.getContext().getCaptureBodySizeOfRes();

      if(bodySizeOfRes == 0) {
        return true;
      }
      if(bodySizeOfRes <= 0 || captureBodySize >= bodySizeOfRes) {
        return false;
      }
      long captureSize = captureBodySize + responseBodyLength;
      NDTransactionManager.getContext().setCaptureBodySizeOfRes(captureSize);
      return true;
    } catch(Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "captureReqBody", "Exception in capturedBody", e);
    }
    return false;

  }
  /**
   * Builds one line in the form "46,<fp instance>,<seq prefix>,<callout seq>,<elapsed ms>,<content
   * type>,<length>,<record seq>,<hex body>" ending in a newline, and passes its bytes to
   * NDDataDispatcher. All header fields come from the current transaction context.
   */
  public static void dumpCompleteFlowpathResBody(String responseBody) {
    StringBuilder sb = new StringBuilder();
    byte[] byteRecord = null;
    int count = 0;
    int dynamicLen = 0;// length of variable fields.

    try {
      sb.setLength(0);

      sb.append("46,");
      //calculate FPInstance depending upon fp type
      String fpInstanceForFPHdr;
      
      // Flowpath type 4 appends the first-tier frontend id after a colon. Type 5 appends the
      // parent flowpath id only when the request hash is not -1 and the async map holds an entry
      // for it. Any other type uses the bare instance value.
      if(NDTransactionManager.getContext().getFlowpathType()== 4){
        // first tier frontend
          fpInstanceForFPHdr = NDTransactionManager.getContext().getFPInstanceForFPHdr() + ":"+NDTransactionManager.getContext().getFirstTierFPIDSys();// frontend fpid
      }
      else if (NDTransactionManager.getContext().getFlowpathType() == 5) {
        //asyn req case
        int reqHashCode = NDTransactionManager.getContext().getReqHashCode(); 
        ThreadCallOutHandler.ThreadCallOutData baseReqBeanObj = NDSys.asynGlobalMap.get(reqHashCode);
        fpInstanceForFPHdr = NDTransactionManager.getContext().getFPInstanceForFPHdr();
        if (-1 != reqHashCode && null != baseReqBeanObj) { // parent fp id 
          fpInstanceForFPHdr += ":"+ baseReqBeanObj.getParentFlowpath();
        }
      }
      else
          fpInstanceForFPHdr = NDTransactionManager.getContext().getFPInstanceForFPHdr();
      
      
      sb.append(fpInstanceForFPHdr);
      sb.append(",");

      String seqPfx = NDTransactionManager.getContext().getSeqPfx();
      sb.append(seqPfx);
      sb.append(",");
      sb.append(NDTransactionManager.getContext().getTierCalloutSeqForReqResBodyCapture());
      sb.append(",");

      // Elapsed time in milliseconds relative to the flowpath start. The current time is first
      // shifted by Server.cavEpochDiffTime. For example, if the shifted time is 5000 and the
      // flowpath started at 4200, the field is 800.
      String timeStamp = String.valueOf(System.currentTimeMillis()-Server.cavEpochDiffTime-NDTransactionManager.getContext().getFlowPathTimeStampInMS());
      sb.append(timeStamp);
      sb.append(",");

      // Whatever the last accepted content-type check stored in the context. If no check stored a
      // value, String.valueOf semantics write "null" here.
      String responseContentType = NDTransactionManager.getContext().getCapturedResponseContentType();
      sb.append(responseContentType);
      sb.append(",");

      // This is the hex character count, twice the number of raw body bytes.
      String responseBodyLength = String.valueOf(responseBody.toString().length());
      sb.append(responseBodyLength);
      sb.append(",");

      sb.append(NDTransactionManager.getContext().getSequenceOf46Record());
      sb.append(",");

      sb.append(responseBody);
      sb.append('\n');
      String recordText = sb.toString();
      byteRecord = recordText.getBytes();
      count = recordText.toString().length();

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpCompleteFlowpathResBody", "Execption occurred in dumpCompleteFlowpathResBody...", e);
    }

    // Called after the try block, so it still runs after a failure while building the record. In
    // that case byteRecord is null and count is 0.
    NDDataDispatcher.dumpData(byteRecord, count);

  }
  /**
   * String-body variant of captureResBody. The text is converted with the platform default charset
   * before hex encoding, so the counted length depends on that charset.
   */
  public static void captureResBody(String capturedBody) {
    try {
      if (NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "dump String response body called :  " + capturedBody);

      // A null body throws here and is caught and logged, so nothing is captured.
      if (capturedBody.length() < 1) {
        return; // If there is no body string, dont capture
      }


      if (NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "dump String response body called :  " + capturedBody);

      // With UTF-8, a character such as 'é' encodes to two bytes and so to four hex characters,
      // "c3a9".
      String responseBody = hexEncoding(capturedBody.getBytes());
      long responseBodyLength= responseBody.length();

      /**
       * check for response body
       */
      if(!checkForResponseBody(responseBodyLength)) return;

      // From here on, the steps match the byte-array overload: limit check, trace bit, header
      // record, then buffer or flush as a "46," record.
      int traceReq = NDTransactionManager.getContext().getTraceRequest();
      traceReq = traceReq | 0x1;
      NDTransactionManager.getContext().setTraceRequest(traceReq);


      if(!NDTransactionManager.getContext().isFPHeaderDumped()) {
        if(NDSys.bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Flow path header is not dumped yet. Hence dumping. trxId: "+NDTransactionManager.getContext().getTrxId());
        NDFlowpathGenerator.dumpFPHeaderRecord();
      }
      // dump complete response body
      if (responseBody.length() < 1000 && NDTransactionManager.getContext().getCapturedResponseBody().length() < 1000) {
        NDTransactionManager.getContext().getCapturedResponseBody().append(responseBody);
      } else {

        NDTransactionManager.getContext().getCapturedResponseBody().append(responseBody);
        responseBody = NDTransactionManager.getContext().getCapturedResponseBody().toString();
        NDTransactionManager.getContext().setCapturedResponseBody(null);
        NDTransactionManager.getContext().setSequenceOf46Record(NDTransactionManager.getContext().getSequenceOf46Record() + 1);

        dumpCompleteFlowpathResBody(responseBody);
      }


    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "captureResBody", "Exception in capturedBody", e);
    }
  }

  /**
   * Request-body counterpart of captureResBody. The slice always starts at index 0 and is limited
   * by checkForRequestBody's separate running total. Buffered text goes to the request buffer and
   * is flushed as a "45," record, with its own sequence counter.
   */
  public static void captureReqBody(int length, byte[] actualByteArray) {
    try {
      if(length < 0) {
        if (NDSys.getBCITrace() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "length is invalid  capture req body " + length);
        return;
      }
      // A length greater than the array is zero-padded by copyOfRange, and each padding byte
      // becomes "00" in the hex text.
      byte subArray[] = Arrays.copyOfRange(actualByteArray, 0, length);
      String capturedBody = hexEncoding(subArray);

      if (NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "dump request body called :  " + capturedBody);

      if (capturedBody.length() < 1) {
        return; // If there is no body string, dont capture
      }

      String requestBody = capturedBody;
      long requestBodyLength = requestBody.length();
      /**
       * check for request body
       */
      if(!checkForRequestBody(requestBodyLength)) return;

      int traceReq = NDTransactionManager.getContext().getTraceRequest();
      traceReq = traceReq | 0x1;
      NDTransactionManager.getContext().setTraceRequest(traceReq);

      if (!NDTransactionManager.getContext().isFPHeaderDumped()) {
        if (NDSys.bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Flow path header is not dumped yet. Hence dumping. trxId: " + NDTransactionManager.getContext().getTrxId());
        NDFlowpathGenerator.dumpFPHeaderRecord();
      }
      // Same 1000-character buffering rule as the response path, applied to the request buffer.
      if (requestBody.length() < 1000 && NDTransactionManager.getContext().getCapturedRequestBody().length() < 1000) {
        NDTransactionManager.getContext().getCapturedRequestBody().append(requestBody);
      } else {
        NDTransactionManager.getContext().getCapturedRequestBody().append(requestBody);
        requestBody = NDTransactionManager.getContext().getCapturedRequestBody().toString();

        // The buffer was copied into requestBody just above, so clearing it afterwards keeps this
        // record complete.
        NDTransactionManager.getContext().setCapturedRequestBody(null);
        // The request sequence is raised before the record is written, so the first request record
        // carries the initial value plus one.
        NDTransactionManager.getContext().setSequenceOf45Record(NDTransactionManager.getContext().getSequenceOf45Record() + 1);

        dumpCompleteFlowpathReqBody(requestBody);
      }


    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "captureReqBody", "Exception in capturedBody", e);

    }

  }

  /**
   * Same rules as checkForResponseBody: a limit of 0 accepts without counting, a negative limit or
   * a total already at the limit refuses, and otherwise the chunk is added to the request total.
   * Both directions share the one bodyCaptureSize limit but keep separate totals.
   */
  private static boolean checkForRequestBody(long requestBodyLength) {

    try {
      long bodySizeOfReq = ReqResBodyProcessor.getBodyCaptureSize();
      long captureBodySize = NDTransactionManager.getContext().getCaptureBodySizeOfReq();

      if(bodySizeOfReq == 0) {
        return true;
      }
      if(bodySizeOfReq <= 0 || captureBodySize >= bodySizeOfReq) {
        return false;
      }

      long captureBody = captureBodySize + requestBodyLength;
      NDTransactionManager.getContext().setCaptureBodySizeOfReq(captureBody);
      return true; 
    } catch(Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "captureReqBody", "Exception in checkForRequestBody", e);
    }
    return false;

  }
  /**
   * Builds a "45," line with the same field layout as the response record. Here the content type
   * is the context's request content type, and the sequence is the request sequence.
   */
  public static void dumpCompleteFlowpathReqBody(String requestBody) {

    StringBuilder sb = new StringBuilder();
    byte[] byteRecord = null;
    int count = 0;
    int dynamicLen = 0;// length of variable fields.
    try {

      sb.setLength(0);
      sb.append("45,");
      
      //calculate FPInstance depending upon fp type
      String fpInstanceForFPHdr;
      if (NDTransactionManager.getContext().getFlowpathType() == 4) {
        // first tier frontend
        fpInstanceForFPHdr = NDTransactionManager.getContext().getFPInstanceForFPHdr() + ":" + NDTransactionManager.getContext().getFirstTierFPIDSys();// frontend fpid

      }  else if (NDTransactionManager.getContext().getFlowpathType() == 5) {
        //asyn req case
        int reqHashCode = NDTransactionManager.getContext().getReqHashCode(); 
        ThreadCallOutHandler.ThreadCallOutData baseReqBeanObj = NDSys.asynGlobalMap.get(reqHashCode);
        fpInstanceForFPHdr = NDTransactionManager.getContext().getFPInstanceForFPHdr();
        if (-1 != reqHashCode && null != baseReqBeanObj) { // parent fp id 
          fpInstanceForFPHdr += ":" + baseReqBeanObj.getParentFlowpath();
        }
      }
      else
          fpInstanceForFPHdr = NDTransactionManager.getContext().getFPInstanceForFPHdr();
      
      sb.append(fpInstanceForFPHdr);
      sb.append(",");

      String seqPfx = NDTransactionManager.getContext().getSeqPfx();
      sb.append(seqPfx);
      sb.append(",");
      sb.append(NDTransactionManager.getContext().getTierCalloutSeqForReqResBodyCapture());
      sb.append(",");

      String timeStamp = String.valueOf(System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
      sb.append(timeStamp);
      sb.append(",");

      // checkRequestContentType rewrites this value in place, so after that check it is the
      // upper-cased type without parameters.
      String requestContentType = NDTransactionManager.getContext().getRequestContentType();
      // A null request content type leaves this field empty rather than writing text, so the field
      // count stays the same.
      if (requestContentType != null) {
        sb.append(requestContentType);
      }
      sb.append(",");

      String requestBodyLength = String.valueOf(requestBody.toString().length());
      sb.append(requestBodyLength);
      sb.append(",");

      sb.append(NDTransactionManager.getContext().getSequenceOf45Record());
      sb.append(",");

      sb.append(requestBody);
      sb.append('\n');

      String recordText = sb.toString();
      byteRecord = recordText.getBytes();
      count = recordText.length();

      // Unlike the response writer, the dispatch sits inside the try, so a failure while building
      // the record writes nothing.
      NDDataDispatcher.dumpData(byteRecord, count);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpCompleteFlowpathResBody", "Execption occurred in dumpCompleteFlowpathResBody...", e);
    }

  }
  /**
   * Char-array variant of captureResBody. Offset rules and zero-padding match the byte-array
   * overload, and the chars are encoded with the platform default charset before hex encoding.
   */
  public static void captureResBody(char[] originalContent, int offset, int length) {
    try {
      if(length < 0) {
        if (NDSys.getBCITrace() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "length is invalid  " + length);
        return;
      }
      char subArray[] = Arrays.copyOfRange( originalContent, offset, offset + length);
      String capturedBody = new String(subArray);

      if (NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "dump response character array body called :  " + capturedBody);

      if (capturedBody.length() < 1) {
        return; // If there is no body string, dont capture
      }

      // The remaining steps mirror the byte-array overload, including the 1000-character buffering
      // and the "46," flush.
      String responseBody = hexEncoding(capturedBody.getBytes());
      long responseBodyLength= responseBody.length();

      /**
       * check for response body
       */
      if(!checkForResponseBody(responseBodyLength)) return;

      int traceReq = NDTransactionManager.getContext().getTraceRequest();
      traceReq = traceReq | 0x1;
      NDTransactionManager.getContext().setTraceRequest(traceReq);

      if(!NDTransactionManager.getContext().isFPHeaderDumped()) {
        if(NDSys.bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Flow path header is not dumped yet. Hence dumping. trxId: "+NDTransactionManager.getContext().getTrxId());
        NDFlowpathGenerator.dumpFPHeaderRecord();
      }

      // dump complete response body
      if (responseBody.length() < 1000 && NDTransactionManager.getContext().getCapturedResponseBody().length() < 1000) {
        NDTransactionManager.getContext().getCapturedResponseBody().append(responseBody);
      } else {
        
        NDTransactionManager.getContext().getCapturedResponseBody().append(responseBody);
        responseBody = NDTransactionManager.getContext().getCapturedResponseBody().toString();
        NDTransactionManager.getContext().setCapturedResponseBody(null);
        NDTransactionManager.getContext().setSequenceOf46Record(NDTransactionManager.getContext().getSequenceOf46Record() + 1);
        dumpCompleteFlowpathResBody(responseBody);
      }


    } catch(Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "captureResBody", "Exception in capturedBody", e);
    }

  }

  /**
   * Normalises the request content type stored in the context and reports whether it is an
   * accepted type. It also accepts form-urlencoded bodies, which none of the response checks
   * allow.
   */
  public static boolean checkRequestContentType() {
    try {
      // A missing request content type means no request body capture, and nothing is written back
      // to the context.
      if (NDTransactionManager.getContext().getRequestContentType() == null) {
        return false;
      }
      String contentType = NDTransactionManager.getContext().getRequestContentType();
      String content[] = contentType.split(";");
      String contenttype = content[0].toUpperCase();
      // The normalised form is written back before the type test, so even a rejected type stays
      // stored in upper case without parameters.
      NDTransactionManager.getContext().setRequestContentType(contenttype);

      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "request content type in dumpReqBody " + contenttype);

      if (contenttype.matches("TEXT/HTML") || contenttype.matches("APPLICATION/JSON") || contenttype.matches("APPLICATION/X-WWW-FORM-URLENCODED") ||  checkXmlType(contenttype) || contenttype.matches("TEXT/PLAIN")) {
        return true;
      }

    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "checkRequestContentType", "Exception in request content type", e);
      return false;
    }
    return false;
  }

  /**
   * Flushes any response text still buffered below the 1000-character threshold, typically at the
   * end of the transaction, as one more "46," record. An empty buffer writes nothing and leaves
   * the sequence unchanged.
   */
  public static void dumpResponseBody() 
  {

    try{
      
      // If the buffer was dropped by an earlier flush in captureResBody, this call depends on what
      // the context now returns. Any exception is logged only at error-log level above 2.
      if(NDTransactionManager.getContext().getCapturedResponseBody().length()>0 )
      {
        String responseBody = NDTransactionManager.getContext().getCapturedResponseBody().toString();
        NDTransactionManager.getContext().setSequenceOf46Record(NDTransactionManager.getContext().getSequenceOf46Record()+1);
        dumpCompleteFlowpathResBody(responseBody);
      }
    }catch(Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "dumpResponseBody", "Exception in dumping response body ", e);
    }

  }
  /**
   * Request counterpart of dumpResponseBody. It writes the remaining request buffer as a "45,"
   * record, after raising the request sequence.
   */
  public static void dumpRequestBody() {

    try{
      if(NDTransactionManager.getContext().getCapturedRequestBody().length()>0 )
      {
        String requestBody = NDTransactionManager.getContext().getCapturedRequestBody().toString();
        NDTransactionManager.getContext().setSequenceOf45Record(NDTransactionManager.getContext().getSequenceOf45Record()+1);
        dumpCompleteFlowpathReqBody(requestBody);

      }
    }catch(Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "dumpRequestBody", "Exception in dumping request body ", e);

    }
  }

  /**
   * Replaces newline, colon, comma, pipe, backslash, double quote, single quote and period with
   * numeric character references, and copies all other characters unchanged. For example, "a,b.c"
   * becomes "a&#044;b&#46;c". Spaces and tabs are kept as they are.
   */
  public static String escapeHTMLForBackendWithWhiteSpace(String msgData) {
    // Reuses the context's backend meta record builder instead of allocating a new one. It is
    // cleared first, so any earlier content in it is discarded by this call.
    StringBuilder sb = NDTransactionManager.getContext().getBackendMetaRecord();
    sb.setLength(0);

    int n = msgData.length();
    for (int i = 0; i < n; i++) {
      char c = msgData.charAt(i);
      switch (c) {

        case '\n':
          sb.append("&#010;");
          break;

        case ':':
          sb.append("&#58;");
          break;

        case ',':
          sb.append("&#044;");
          break;

        case '|':
          sb.append("&#124;");
          break;

        case '\\':
          sb.append("&#092;");
          break;

        case 0x22:
          sb.append("&#034;");
          break;

        case 0x27:
          sb.append("&#039;");
          break;

        case 0x2e:
          sb.append("&#46;");
          break;

        default:
          sb.append(c);
          break;
      }
    }
    // toString() returns a new String, so the result is not changed by later reuse of the shared
    // builder.
    return sb.toString();
  }

  // Checks the response content type for JBoss/Undertow
  public static boolean checkResponseContentTypeJboss(Object servletClassObject)
  {
    // getClass().toString() gives "class <name>" (or "interface <name>"), so element 1 of the
    // space split is the fully qualified name compared below.
    try {
      String servletCLass = servletClassObject.getClass().toString();
      String[] className = servletCLass.split(" ");
      Object servletOutputStreamImpltObject = null; 
      // A ServletPrintWriter wraps the output stream, which is read from its private
      // "outputStream" field. Any other object is taken to be the output stream itself.
      if(className[1].equals("io.undertow.servlet.spec.ServletPrintWriter")) {
        Field outputStream = servletClassObject.getClass().getDeclaredField("outputStream");
        outputStream.setAccessible(true);
        servletOutputStreamImpltObject = outputStream.get(servletClassObject);
      }
      else {
        servletOutputStreamImpltObject = servletClassObject;
      }
      if(servletOutputStreamImpltObject == null) {
        if (NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "checkResponseContentTypeJboss", "servletOutputStreamImpltObject is null :");
        return false;
      }

      // getDeclaredField looks only at the object's exact runtime class. A subclass that inherits
      // this field throws NoSuchFieldException, and the method returns false.
      Field servletRequestContext = servletOutputStreamImpltObject.getClass().getDeclaredField("servletRequestContext");
      servletRequestContext.setAccessible(true);
      Object servletRequestContextObject = servletRequestContext.get(servletOutputStreamImpltObject);
      if(servletRequestContextObject == null){
        if (NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "checkResponseContentTypeJboss", "servletRequestContextObject is null :");
        return false;
      }
      
      // Each step of the chain (request context, exchange, response headers, first "Content-Type"
      // value) returns false with a logged message on null. Reflection failures land in the catch.
      Method getExchangeMethod = servletRequestContextObject.getClass().getDeclaredMethod("getExchange");
      Object httpExchangeServerObject = getExchangeMethod.invoke(servletRequestContextObject);
      if(httpExchangeServerObject == null){
        if (NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "checkResponseContentTypeJboss", "httpExchangeServerObject is null :");
        return false;
      }

      Method getResponseHeadersObject = httpExchangeServerObject.getClass().getDeclaredMethod("getResponseHeaders");
      Object headerMapObject = getResponseHeadersObject.invoke(httpExchangeServerObject);
      if(headerMapObject == null){
        if (NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "checkResponseContentTypeJboss", "headerMapObject is null :");
        return false;
      }

      // getDeclaredMethod needs getFirst(String) to be declared on the header map's own class, not
      // only inherited.
      Method getFirstMethod = headerMapObject.getClass().getDeclaredMethod("getFirst",String.class );
      String contentType = (String) getFirstMethod.invoke(headerMapObject, "Content-Type");

      if(contentType == null)
      {
        if (NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "checkResponseContentTypeJboss", "contentType is null :");
        return false;
      }
      
      if (NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Inside ReqResBodyProcessor checkContentType API- contentType: "
            + contentType);

      // From here the JBoss path matches the Jetty one. The type is stripped of parameters and
      // upper-cased, tested against the same accepted list, and stored in the context only when
      // accepted.
      String content[] = contentType.split(";");
      String contenttype = content[0].toUpperCase();

      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "response content type in dumpResponseBody" + contenttype);

      if (contenttype.matches("TEXT/HTML") || contenttype.matches("APPLICATION/JSON") ||  checkXmlType(contenttype) || contenttype.matches("TEXT/PLAIN")) {
        NDTransactionManager.getContext().setCapturedResponseContentType(contenttype);
        return true;
      }

    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "ReqResBodyProcessor", "checkResponseContentTypeJboss", " Exception in checking content type  :"+e);
      return false;
    }
    return false;
  }



}
