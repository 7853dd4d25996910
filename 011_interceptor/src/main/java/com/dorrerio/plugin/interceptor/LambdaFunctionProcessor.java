/*
 * Instruments AWS Lambda invocations, recording HTTP-triggered calls as service-method
 * transactions. At invocation start, findRequestEventType sends an API Gateway proxy request event
 * to request parsing, which collects headers, the query string, cookies and the flowpath,
 * correlation and BT header values. That parsing starts the transaction, dumps the request and
 * captures its body. Any other event, or a null one, falls back to a generic entry named after the
 * function. At the end, findResponseEventType handles a proxy response: it records the status
 * code, adds a flowpath Set-Cookie to the returned event, dumps the headers and captures the body.
 * Both sides share the per-transaction context from NDTransactionManager.getContext(), and both
 * capture bodies only at service method depth 1. handleAmazonHttpClient tags outgoing AWS SDK
 * requests with the flowpath header.
 */
package com.dorrerio.plugin.interceptor;

import com.amazonaws.Request;
import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;
import com.amazonaws.services.lambda.runtime.events.SNSEvent;
import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.google.gson.GsonBuilder;
import com.dorrerio.ndutils.NDHavocException;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDHttpCapture;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.ReqResBodyProcessor;
import com.dorrerio.ndutils.Server;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All behaviour is in static methods except the two event-logging methods, which need an instance.
 */
public class LambdaFunctionProcessor {

  Gson gson = new GsonBuilder().setPrettyPrinting().create();

  /*
   * Detect event type, if it is HTTP trigger, process accordingly otherwise call init on GenericEntry.
   */
  public static void findRequestEventType(Object event, Object context) throws Exception {
    //consider type other than lambda proxy REST too.
    if (event != null) { //inside if detect event type as lambda proxy rest
      // The instanceof test also accepts subclasses of the proxy request event. SNS events fail
      // this test, so they go to the generic entry, not to parseSNSEvent.
      if (event instanceof APIGatewayProxyRequestEvent) {
        if (NDSys.getBCITrace() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside findRequestEventType going to call parseAPIGatewayProxyRequestEvent");
        }
        parseAPIGatewayProxyRequestEvent((APIGatewayProxyRequestEvent) event);
      } else {
        initOnGenericEntry(context); //Other events will not be captured, generic entry call instead
      }
    } else {
      initOnGenericEntry(context); //Will Come here only when event is null, generic entry call instead
    }
    //mark the deployment mode as AWS Lambda
    int value = NDSys.DeployementEnum.AWS_LAMBDA.value;
    // This runs on every path, including a null context, where initOnGenericEntry makes no entry.
    NDTransactionManager.getContext().setDeployementMod(value);
    if (NDSys.getBCITrace() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor |AWS_LAMBDA value : " + value);
    }
  }

  /**
   * A null context means no entry is made at all. A non-null context must be a Lambda Context;
   * otherwise the cast throws ClassCastException to the caller.
   */
  private static void initOnGenericEntry(Object context) throws Exception {
    if (context != null) {
      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside findRequestEventType going to call initOnGenericEntryMethod");
      }
      //entry call for other events other than HTTP
      Context ctx = (Context) context;
      // The transaction is named by the Lambda function name, since a non-HTTP event has no path
      // or method to use.
      NDSys.initOnGenericEntryMethod(ctx.getFunctionName());
    }
  }
  
  //Will be used for lambda function/proxy Rest 
  public static void findResponseEventType(Object event) throws Exception {
    // For a null response, or one that is not a proxy response, no status is recorded and no
    // cookie is injected.
    if (event == null) {
      return;
    }
    if (event instanceof APIGatewayProxyResponseEvent) {
      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside findResponseEventType going to call parseAPIGatewayProxyResponseEvent");
      }
      parseAPIGatewayProxyResponseEvent((APIGatewayProxyResponseEvent) event);
    }
  }

  /**
   * The order matters: the header values and the query string are built first, then the
   * service-method entry starts the transaction, the request is dumped, and body capture runs last
   * so it sees the service method depth that the context then holds.
   */
  public static void parseAPIGatewayProxyRequestEvent(APIGatewayProxyRequestEvent requestEvent) throws Exception {
    if (NDSys.getBCITrace() > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "LambdaFunctionProcessor | inside parseAPIGatewayProxyRequestEvent called");
    }

    /*
     * we are adding headers to avoid block if no header is sent from client side,
     * then it is possible getHeaders returns null.
     */
    Map<String, String> headers = requestEvent.getHeaders();
    if (headers == null) {
      headers = new HashMap();
      // With this placeholder, the flowpath, correlation and BT lookups below all return null, and
      // the dumped headers contain only this marker pair.
      headers.put("RequestHeaders", "NotFound");
    }

    // This is the same header name that handleAmazonHttpClient adds to outgoing AWS calls. The
    // lookup uses the map's own get, unlike the content-type lookup in captureReqBody, which
    // ignores case.
    String nsFlowpathInstanceID = headers.get(NDHelper.headerName);
    String httpMethod = requestEvent.getHttpMethod();

    String uri = requestEvent.getPath();
    Map<String, String> queryStringParameters = requestEvent.getQueryStringParameters();
    String correlationIdHeader = headers.get(NDSys.getCorrelationIdHeader());
    // The raw query (k=v&k2=v2) built from the decoded map, as the BT lookup, the flowpath URL and
    // the query-parameter tags expect it; null when the request has no query string.
    String queryString = null;
    // Each key and value is URL-encoded and joined in the map's iteration order. For example,
    // {a=1, b=x y} gives "a=1&b=x+y". An empty map gives "", not null.
    if (queryStringParameters != null) {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, String> e : queryStringParameters.entrySet())
        sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
            .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
      queryString = sb.toString();
    }
    // getBTHeader chooses a header name from the method, query and path. Its value in this
    // request, or null, is passed to the entry.
    String BTHeader = headers.get(NDSys.getBTHeader(httpMethod, queryString, uri));

    // Cookies are read only from the multi-value headers, under the exact key "Set-Cookie". The
    // result is null when the event has no multi-value headers.
    Map<String, List<String>> multiValueHeaders = requestEvent.getMultiValueHeaders();
    //get Set-Cookie values from multiValueHeaders
    List<String> cookie = multiValueHeaders == null ? null : multiValueHeaders.get("Set-Cookie");

    //Add cookie param in headers
    Map allHeaders = new HashMap(headers);
    if (cookie != null) {
      String[] arr = new String[cookie.size()];
      arr = cookie.toArray(new String[0]);
      // The cookies stay out of the plain headers map, so captureReqBody never sees them.
      allHeaders.put("Set-Cookie", arr);
    }
    if (NDSys.getBCITrace() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside parseAPIGatewayProxyRequestEvent nsFlowpathInstanceID :" + nsFlowpathInstanceID + " http method : " + httpMethod.toString() + "queryStringParameters " + queryString + " path " + uri + " correlationIdHeader " + correlationIdHeader + " BTHEader " + BTHeader);
    }

    // Only an NDHavocException is rethrown, with a fixed message, and it skips the dump and body
    // capture. Any other failure is logged when the error log is enabled, and the request is still
    // dumped.
    try {
      NDSys.initOnServiceMethodEntryForAWS(nsFlowpathInstanceID, httpMethod, queryString, uri, correlationIdHeader, BTHeader, cookie);
    } catch (Exception e) {
      if (e instanceof NDHavocException) {
        throw new NDHavocException("Transactions failed due to some internal exception");
      } else {
        if (NDSys.getEnableBCIErrorlog() > 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "", "", "LambdaFunctionProcessor | exception in initOnServiceMethodEntryForPlay " + e.getMessage(), e);
        }
      }
    }
    // The timestamp is taken at dump time, after the entry call has returned.
    NDHttpCapture.dumpHttpRequestForPlay(System.currentTimeMillis(), uri, queryString, allHeaders, httpMethod);
    captureReqBody(requestEvent, headers);
  }

  /*
   * Request body is captured only when body capturing is enabled and the request content type is supported
   */
  public static void captureReqBody(APIGatewayProxyRequestEvent requestEvent, Map<String, String> headers) {
    // Every failure in body capture is caught and logged here, so it never reaches the request
    // path.
    try {
      //this is captureBody enable/disable
      if (ReqResBodyProcessor.IscaptureBodyDisable()) {
        if (NDSys.getBCITrace() > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","LambdaFunctionProcessor | inside parseAPIGatewayProxyRequestEvent | captureReqBody disabled");
        }
        return;
      }
      // The lookup ignores case; when no content type header is present the application/json
      // default applies instead.
      String contentType = getHeaderIgnoreCase(headers, "content-type");
      if (contentType == null) {
        contentType = "application/json"; //default
      }
      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "LambdaFunctionProcessor | inside parseAPIGatewayProxyRequestEvent content-type " + contentType);
      }
      // The request content type is stored as received, without the upper-casing the response path
      // applies.
      NDTransactionManager.getContext().setRequestContentType(contentType);

      String body = requestEvent.getBody();
      if (body == null) {
        // A missing body is captured as the literal text "NotFound", subject to the checks below.
        body = "NotFound";
      }

      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","LambdaFunctionProcessor | inside parseAPIGatewayProxyRequestEvent ReqResBodyProcessor.checkForRequestBodyCapturing() " + ReqResBodyProcessor.checkForRequestBodyCapturing() + " ReqResBodyProcessor.checkRequestContentType() " + ReqResBodyProcessor.checkRequestContentType() + " request body " + body + " depth "+ NDTransactionManager.getContext().getServiceMethodDepth());
      }
      //Capture body only on depth 1
      if (ReqResBodyProcessor.checkForRequestBodyCapturing() && NDTransactionManager.getContext().getServiceMethodDepth() == 1 && ReqResBodyProcessor.checkRequestContentType()) {
        if (NDSys.getBCITrace() > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","LambdaFunctionProcessor | inside parseAPIGatewayProxyRequestEvent | calling captureReqBody");
        }
        // The first argument is the body's character count, while getBytes() encodes with the
        // platform default charset.
        ReqResBodyProcessor.captureReqBody(body.length(), body.getBytes());
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "LambdaFunctionProcessor", "captureReqBody", "exception occured while capturing APIGatewayProxy request body", e);
      }
    }
  }

  /**
   * A linear scan returns the value of the first key, in iteration order, that matches the name
   * ignoring case, or null if none does. Callers pass a non-null map, which is why both parse
   * methods substitute a placeholder.
   */
  private static String getHeaderIgnoreCase(Map<String, String> headers, String name) {
    for (Map.Entry<String, String> e : headers.entrySet()) {
      if (name.equalsIgnoreCase(e.getKey())) {
        return e.getValue();
      }
    }
    return null;
  }

  public static void parseAPIGatewayProxyResponseEvent(APIGatewayProxyResponseEvent responseEvent) {
    if (NDSys.getBCITrace() > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside parseAPIGatewayProxyResponseEvent ");
    }

    Map<String, String> headers = responseEvent.getHeaders();
    int statusCode = responseEvent.getStatusCode();
    // The status code is stored before the null-header check, so it is recorded even when the
    // response has no headers.
    NDTransactionManager.getContext().setStatusCode(statusCode);

    /*
     * we are adding headers to avoid block if no header is sent from client side,
     * then it is possible getHeaders returns null.
     */
    if (headers == null) {
      headers = new HashMap();
      // When this placeholder is used, headers is a local map, not the event's, which is why a
      // step further down copies the cookie back onto the event.
      headers.put("ResponseHeaders", "NotFound");
    }

    if (NDSys.getBCITrace() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside parseAPIGatewayProxyResponseEvent  getServiceMethodDepth : " + NDTransactionManager.getContext().getServiceMethodDepth());
    }
    // This must run before the response dump so that the recorded headers include the injected
    // cookie, unless the function set its own cookie, which stays in headers.
    String appCookie = headers.get("Set-Cookie");
    // When the event's own header map is used, this call writes straight into it. A response
    // without its own Set-Cookie therefore returns the injected cookie to the client.
    SetCookieInAPIGateWayResponseHeaders(headers); //This method appends set-cookie in responseheaders map
    // Example: the function returned Set-Cookie "a=1". After injection the header holds the
    // flowpath cookie, which differs, so the flowpath cookie is appended to a copy of the
    // multi-value Set-Cookie list and set on the event, and the header goes back to "a=1". If the
    // two values are equal, nothing extra happens.
    if (appCookie != null && !appCookie.equals(headers.get("Set-Cookie"))) {
      // The map and the list are copied with new HashMap and ArrayList, so the event's original
      // collections are replaced, never modified.
      Map<String, List<String>> multiValueHeaders = responseEvent.getMultiValueHeaders() == null ? new HashMap<>() : new HashMap<>(responseEvent.getMultiValueHeaders());
      List<String> cookies = multiValueHeaders.get("Set-Cookie") == null ? new ArrayList<>() : new ArrayList<>(multiValueHeaders.get("Set-Cookie"));
      cookies.add(headers.get("Set-Cookie"));
      multiValueHeaders.put("Set-Cookie", cookies);
      responseEvent.setMultiValueHeaders(multiValueHeaders);
      headers.put("Set-Cookie", appCookie);
    }
    // A null original header map means the cookie only exists in the local placeholder map. Only
    // the Set-Cookie entry is copied into a new mutable map on the event, without the
    // "ResponseHeaders" marker. If injection failed, nothing is set.
    if (responseEvent.getHeaders() == null && headers.get("Set-Cookie") != null) {
      responseEvent.setHeaders(new HashMap<>(Collections.singletonMap("Set-Cookie", headers.get("Set-Cookie"))));
    }
    // The dump receives the placeholder marker too when the response had no headers.
    NDHttpCapture.dumpHttpResponseInNormalCaseForPlay(headers);

    //Capture response body
    captureResBody(responseEvent, headers);
  }
  /**
   * This method appends set-cookie in responseheaders map
   */
  public static void SetCookieInAPIGateWayResponseHeaders(Map<String, String> headers) {
    // If building the cookie throws, the error is logged and the map is left unchanged, so no
    // cookie is injected.
    try {
      StringBuilder sb = new StringBuilder();
      // This builds one Set-Cookie value holding the flowpath header name and its session cookie,
      // with attributes separated by ';'. Calling headers.put replaces any Set-Cookie header the
      // function already returned; parseAPIGatewayProxyResponseEvent puts that one back.
      sb.append(NDSys.getFPHeaderName()).append("=").append(NDSys.getCookieValueWithSessionId(null, 1)).append(";");
      // The value has the form "<flowpath header>=<session
      // value>;Max-Age=1000;Path=/;Domain=<domain>;Secure;HttpOnly;SameSite=LAX". Max-Age counts
      // seconds.
      sb.append("Max-Age=").append(1000).append(";");
      sb.append("Path=").append("/").append(";"); //added Path Value to Cookie
      sb.append("Domain=").append(NDSys.getCookieDomainName()).append(";"); //Added Domain name in Cookie
      sb.append("Secure").append(";");
      sb.append("HttpOnly").append(";");
      sb.append("SameSite=").append("LAX");

      headers.put("Set-Cookie", sb.toString());
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "LambdaFunctionProcessor", "SetCookieInAPIGateWayResponseHeaders ", "Exception in appendig Set-Cookie.", e);
      }
    }
  }

  public static void captureResBody(APIGatewayProxyResponseEvent responseEvent, Map<String, String> headers) {
    // As on the request side, any failure is caught and logged, so response handling always
    // completes.
    try {
      //this is captureBody enable/disable
      if (ReqResBodyProcessor.IscaptureBodyDisable()) {
        if (NDSys.getBCITrace() > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","LambdaFunctionProcessor | inside parseAPIGatewayProxyResponseEvent | captureReqBody disabled");
        }
        return;
      }

      String contentType = getHeaderIgnoreCase(headers, "content-type");
      if (contentType == null) {
        contentType = "application/json"; //default
      }
      // Upper-casing is what makes the exact matches below work. Parameters such as
      // "; charset=utf-8" are left out of those matches, so such a value is still captured.
      contentType = contentType.toUpperCase();

      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "LambdaFunctionProcessor | inside parseAPIGatewayProxyResponseEvent content-type " + contentType);
      }
      NDTransactionManager.getContext().setRequestContentType(contentType);

      String body = responseEvent.getBody();
      if (body == null) {
        body = "NotFound";
      }

      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","LambdaFunctionProcessor | inside parseAPIGatewayProxyResponseEvent ReqResBodyProcessor.checkForResponseBodyCapturing() " + ReqResBodyProcessor.checkForResponseBodyCapturing() + " response body " + body + " depth " + NDTransactionManager.getContext().getServiceMethodDepth());
      }
      //Capture body only on depth 1
      if (ReqResBodyProcessor.checkForResponseBodyCapturing() && NDTransactionManager.getContext().getServiceMethodDepth() == 1) {
        // For example, "application/json; charset=utf-8" becomes "APPLICATION/JSON" after
        // upper-casing and the split. A value without ';' is only trimmed.
        String mediaType = contentType.split(";")[0].trim();
        // String.matches takes a regex, but these patterns contain no metacharacters, so each acts
        // as an exact comparison. Only TEXT/HTML, APPLICATION/JSON, TEXT/PLAIN or a type accepted
        // by checkXmlType is captured; anything else only writes a trace line.
        if (!mediaType.matches("TEXT/HTML") && (!mediaType.matches("APPLICATION/JSON") && !ReqResBodyProcessor.checkXmlType(mediaType)) && !mediaType.matches("TEXT/PLAIN")) {
          if (NDSys.getBCITrace() > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "LambdaFunctionProcessor | inside parseAPIGatewayProxyResponseEvent contentType is not correct - " + contentType);
          }
        } else {
          // The stored type is the full upper-cased value, including parameters, not the stripped
          // media type.
          NDTransactionManager.getContext().setCapturedResponseContentType(contentType);
          if (NDSys.getBCITrace() > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","LambdaFunctionProcessor | inside parseAPIGatewayProxyResponseEvent | calling captureResBody");
          }
          ReqResBodyProcessor.captureResBody(body);
        }
      }

    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "LambdaFunctionProcessor", "captureResBody", "exception occured while capturing APIGatewayProxy response body", e);
      }
    }
  }
  
  /**
   * This method reads raw keys from a map, writes trace lines without checking the trace level,
   * and records nothing in the transaction context.
   */
  public void parseAPIGatewayV2ProxyRequestEvent(HashMap requestEvent) {
    NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside parseAPIGatewayV2ProxyRequestEvent called");
    Object httpMethod = requestEvent.get("httpMethod");
    Object headers = requestEvent.get("headers");
    Object multiValueHeaders = requestEvent.get("multiValueHeaders");
    NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside parseAPIGatewayV2ProxyRequestEvent multiValueHeaders values : " + httpMethod.toString());
    NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside parseAPIGatewayV2ProxyRequestEvent headers values : " + headers.toString());
    NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside parseAPIGatewayV2ProxyRequestEvent multiValueHeaders values : " + multiValueHeaders.toString());
  }

  /**
   * Each record's source, version, message, signature and signing certificate URL are traced
   * without checking the trace level. Nothing is recorded in the transaction.
   */
  public void parseSNSEvent(SNSEvent snsEvent) {
    NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside parseSNSEvent ");
    List<SNSEvent.SNSRecord> records = snsEvent.getRecords();
    NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside parseSNSEvent records size : " + records.size());

    for (SNSEvent.SNSRecord record : records) {
      String eventSource = record.getEventSource();
      NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside parseSNSEvent records eventSource : " + eventSource);

      String eventVersion = record.getEventVersion();
      NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside parseSNSEvent records eventVersion : " + eventVersion);

      SNSEvent.SNS sns = record.getSNS();
      NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside parseSNSEvent records sns : " + sns);

      String message = sns.getMessage();
      NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside parseSNSEvent records message : " + message);

      String signature = sns.getSignature();
      NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside parseSNSEvent records signature : " + signature);

      String signingCertUrl = sns.getSigningCertUrl();
      NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | inside parseSNSEvent records signingCertUrl : " + signingCertUrl);
    }
  }

  /**
   * The argument must be an AWS SDK Request. Any exception, including a failed cast, is logged
   * rather than thrown, so the SDK call goes ahead without the header.
   */
  public static void handleAmazonHttpClient(Object req){
    try {
      if (NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "LambdaFunctionProcessor | handleAmazonHttpClient1 " + "|req" + req.getClass().getName());
      Request<?> reqObj = (Request<?>) req;

      if (NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "LambdaFunctionProcessor | handleAmazonHttpClient1 " + "|reqObj " + reqObj);

      // Both clocks are read before the backend call is registered: milliseconds for the start
      // timestamp and nanoseconds for timing.
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();
      if(reqObj!=null) {
        String ServiceName = reqObj.getServiceName();
        URI uriObj = reqObj.getEndpoint();
        String uri =  uriObj.toString();
        String host = uriObj.getHost();
        // java.net.URI returns -1 when the endpoint has no explicit port. The value is used only
        // in the trace.
        int port = uriObj.getPort();
        String resourcePath = reqObj.getResourcePath();
        if (NDSys.getBCITrace() > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleAmazonHttpClient1 |"+ "uriObj --" + uriObj + "uri-----" + uri + "host ---" + host + "port----" + port + "ServiceName---" + ServiceName + "resourcePath--" + resourcePath);
        }
        String header = NDSys.handleAWSHttpBackendCall(uriObj,startTime,startTimeInNano,ServiceName);
        if(NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | handleAmazonHttpClient1 "+ "|header " + header);
        // The header uses the same name that parseAPIGatewayProxyRequestEvent reads as the
        // flowpath instance ID, so an instrumented receiver can link the call.
        reqObj.addHeader(NDHelper.headerName,header);
        if(NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue,"","","LambdaFunctionProcessor | handleAmazonHttpClient1 "+ "|reqObj " + reqObj);
      }
    }catch(Exception e){
      // Unlike the other catch blocks, this one logs even when the error log setting is off.
      NDListener.logBCIError(Server.TestRunIDValue, "LambdaFunctionProcessor | handleAmazonHttpClient1", "","exception occured due  getting  Url and hostName" + e.getMessage(), e);
    }
  }

}
