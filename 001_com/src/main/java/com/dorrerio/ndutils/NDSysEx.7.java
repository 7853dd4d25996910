package com.dorrerio.ndutils;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class NDSysEx {

  public static void getStatusCodeForPlayAsyncCall(Object obj) {
    if (NDSys.getBCITrace() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getStatusCodeForPlayAsyncCall started");
    }

    Method method;
    int statCode = 0;
    Object resp = obj;
    try {
      if (obj == null)
        return;

      if (resp != null) {
        // Matching by class name keeps this working without Play on the agent classpath. Any class
        // whose name contains "play.mvc.Result" qualifies. Other objects are ignored and no status
        // is dumped.
        if (resp.getClass().getName().contains("play.mvc.Result")) {
          method = resp.getClass().getDeclaredMethod("status");
          Object statusCode = method.invoke(resp);
          if (null != statusCode) {
            statCode = (int) statusCode;
            if (NDSys.getBCITrace() > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getStatusCodeForPlayAsyncCall | Status Code Value : " + statCode);
            }
          }
          // Passing obj lets the cookie-bearing result be written back into obj's "result" field
          // when that field exists. The returned object, not resp, carries the cookie.
          Object res = NDSysEx.setCookieInResponseObjectForPlay(resp, obj);

          if (NDSys.getBCITrace() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getStatusCodeForPlayAsyncCall Cookie set complete");
          }
          // The status is dumped before the body. It is 0 when status() returned null.
          NDHttpCapture.dumpHttpResponseStatusCodeForPlay(statCode);
          // A null res means no cookie was added, so the original response is dumped instead.
          if (res != null) {
            NDHttpCapture.dumpHttpResponseForPlay2_6(res);
          } else {
            NDHttpCapture.dumpHttpResponseForPlay2_6(resp);

          }
        }

      }
    } catch (Exception e) {
      // 999 records a failed status read. It also covers failures thrown before the dump calls
      // above were reached.
      NDHttpCapture.dumpHttpResponseStatusCodeForPlay(999);

      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getStatusCodeValue", "Error while invoking method getStatusCodeValue. Exception - " + e);
      }

    }
  }

  /**
   * Same as the two-argument form, but with nothing to write the new result back into.
   */
  public static Object setCookieInResponseObjectForPlay(Object result) {
    return setCookieInResponseObjectForPlay(result, null);
  }

  /**
   * Adds the cookie, and the X-header when it is set, to a Play result. The result is loaded
   * through its own class loader. Returns the new result, or null when the conditions fail, the
   * object is not a Play result, or any step throws. When obj is given, its "result" field is
   * replaced with the returned object.
   */
  public static Object setCookieInResponseObjectForPlay(Object result, Object obj) {

    Object res = null;

    boolean isMethodFound = false;
    if (NDSys.getBCITrace() > 1){
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay | Cookie entered");
    }

    if(NDHttpCapture.checkConditionsForCookieSettingInResponse(1) == true) {
      if (NDSys.getBCITrace() > 1){
     NDListener.logBCITrace(Server.TestRunIDValue, "", "",
     "NDSysEx | setCookieInResponseObjectForPlay | Cookie METHOD_EXIT_MODE true");
     }
    if (result != null) {
      if (NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay |" + "result not null");
      if (result.getClass().getName().contains("play.mvc.Result")) {
        ClassLoader clload = result.getClass().getClassLoader();
        try {
          // Loads play.mvc.Http through the result's loader so the nested Cookie class resolves
          // from the same loader.
          Class.forName("play.mvc.Http", true, clload);
          Class<?> cookie = Class.forName("play.mvc.Http$Cookie", true, clload);
          if (NDSys.getBCITrace() > 1){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "NDSysEx | setCookieInResponseObjectForPlay | " + cookie.getName() + "<<< name");
          }
          Object cookieObj;
          try {// Play  2.6 onwards
            if (NDSys.getBCITrace() > 1){
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "NDSysEx | setCookieInResponseObjectForPlay | >= 2.6 constructor called");
            }
            // The SameSite enum exists from Play 2.6 onwards. If it cannot be found, or the
            // 8-argument constructor is missing, control falls to the older 7-argument constructor
            // in the catch.
            @SuppressWarnings("unchecked")
            Class<Enum> sameSite = (Class<Enum>) Class.forName("play.mvc.Http$Cookie$SameSite", true, clload);

          if (NDSys.getBCITrace() > 1){
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "NDSysEx | setCookieInResponseObjectForPlay | " + sameSite.getName() + "<<< same site name");
          }
          @SuppressWarnings("unchecked")
          Constructor<?> construct = cookie.getConstructor(String.class, String.class, Integer.class, String.class, String.class, boolean.class, boolean.class,
            sameSite);
          // The cookie is a session cookie with a maxAge of 1000, path "/", the configured domain,
          // not secure, not httpOnly and SameSite LAX. The constant name passed to Enum.valueOf
          // must match exactly, or it throws.
          cookieObj = construct.newInstance(NDSys.getFPHeaderName(), NDSys.getCookieValueWithSessionId(null, 1), 1000, "/", NDSys.getCookieDomainName(), false, false,
            Enum.valueOf(sameSite, "LAX"));
        } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "NDSysEx | setCookieInResponseObjectForPlay |" + "< 2.6 constructor called");
        }
          // prior to Play 2.6
          @SuppressWarnings("unchecked")
          Constructor<?> construct = cookie.getConstructor(String.class, String.class, Integer.class, String.class, String.class, boolean.class, boolean.class);
          // Same values as above, without SameSite. If this constructor also fails, the outer
          // catch logs the error and res stays null.
          cookieObj = construct.newInstance(NDSys.getFPHeaderName(), NDSys.getCookieValueWithSessionId(null, 1), 1000, "/", NDSys.getCookieDomainName(), false, false);
        }

            // withCookies takes a varargs Cookie..., so the argument must be a typed Cookie[] and
            // not an Object[].
            Object[] cookieArr = (Object[]) Array.newInstance(cookie, 1);
            cookieArr[0] = cookieObj;
            Method[] method = result.getClass().getDeclaredMethods();
            for (Method m : method) {
              if (m.getName().equals("withCookies")) {
                // Wrapping the array in Object[] makes invoke pass it as the single varargs
                // parameter instead of spreading its elements.
                res = m.invoke(result, new Object[] {cookieArr});
                isMethodFound = true;
                // Only the first declared method named withCookies is used. The order of
                // getDeclaredMethods is unspecified, so an overload here could be picked
                // arbitrarily.
                break;
              }
            }

            if (isMethodFound) { 
        if (NDSys.getBCITrace() > 1){
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay | Cookie set");
             }
           } else {
         if (NDSys.getBCITrace() > 1){
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay | Cookie not set");
          }
          }

        // The header is added to the result that withCookies returned, so the cookie and the
        // header end up on one object. With no withCookies method, res is null and the header is
        // skipped.
        if (res != null && NDSys.isXheaderSet()) {
         if (NDSys.getBCITrace() > 1){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay | isXheaderSet true");
          }

                String headName = NDSys.getXHeaderName();
                String headValue = NDSys.getXHeaderValue(res, 1);
                if (NDSys.getBCITrace() > 1){
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay | head Name " + headName + " head Value " + headValue);
                 }
                Method m = res.getClass().getDeclaredMethod("withHeader", String.class, String.class);
                // withHeader returns a new result; keeping its return value is what preserves the
                // header.
                res = m.invoke(res, headName, headValue);

              } else {
                if (NDSys.getBCITrace() > 1){
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay | isXheaderSet false");
                 }
              }
         // The write-back only happens when a new result was actually produced. Otherwise obj
         // keeps its original result.
         if (obj != null && res != null) {
            Field fresult = obj.getClass().getDeclaredField("result");
            fresult.setAccessible(true);
            fresult.set(obj, res);
              }
        } catch (Exception e) {  
          if (NDSys.getEnableBCIErrorlog() > 0) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setCookieInResponseObjectForPlay",
       "Error while during method setCookieInResponseObjectForPlay. Exception - " + e);
      }

        }
      } else {
       if (NDSys.getBCITrace() > 1){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
        "NDSysEx | setCookieInResponseObjectForPlay | recieved object class name --- " + result.getClass().getName());
      }
      }
    } else {
       if (NDSys.getBCITrace() > 1){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay | result null");
    }
    }
    if(NDSys.getBCITrace() > 1){
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieInResponseObjectForPlay | done");
    }
   }
    return res;
  }

  /**
   * Marks the current transaction as a blocking Play transaction and starts the flowpath.
   *
   * @param nsFlowpathInstanceIDOpt - optional flowpath instance header value; empty if the header is absent
   * @param httpMethod - The HTTP request verb eg. GET
   * @param parameters - URI's query string parameters
   * @param uri - The HTTP resource that is being serviced
   * @param correlationIdHeaderOpt - optional correlation ID header value; empty if the header is absent
   * @param BTHeaderOpt - optional BT header value; empty if the header is absent
   * @throws Exception
   */
  public static void initOnServiceMethodEntryForPlayOptionalBlocking(Optional<String> nsFlowpathInstanceIDOpt, String httpMethod, String parameters, String uri, Optional<String> correlationIdHeaderOpt, Optional<String> BTHeaderOpt) throws Exception {
    if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "initOnServiceMethodEntryForPlayOptionalBlocking", "Inside initOnServiceMethodEntryForPlayOptionalBlocking Parameters " + parameters + " URI " + uri);
    // The transaction type must be set before the flowpath starts. Here 1 marks blocking and 2
    // marks non-blocking.
    NDTransactionManager.getContext().setPlayTransactionType(1);
    initOnServiceMethodEntryForPlayOptional(nsFlowpathInstanceIDOpt, httpMethod, parameters, uri, correlationIdHeaderOpt, BTHeaderOpt);
  }

  /**
   * Marks the current transaction as a non-blocking Play transaction and starts the flowpath.
   *
   * @param nsFlowpathInstanceIDOpt - optional flowpath instance header value; empty if the header is absent
   * @param httpMethod - The HTTP request verb eg. GET
   * @param parameters - URI's query string parameters
   * @param uri - The HTTP resource that is being serviced
   * @param correlationIdHeaderOpt - optional correlation ID header value; empty if the header is absent
   * @param BTHeaderOpt - optional BT header value; empty if the header is absent
   * @throws Exception
   */
  public static void initOnServiceMethodEntryForPlayOptionalNonBlocking(Optional<String> nsFlowpathInstanceIDOpt, String httpMethod, String parameters, String uri, Optional<String> correlationIdHeaderOpt, Optional<String> BTHeaderOpt) throws Exception {
    // The type is set before logging and init, the same ordering rule as the blocking variant.
    NDTransactionManager.getContext().setPlayTransactionType(2);
    if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "initOnServiceMethodEntryForPlayOptionalNonBlocking", "Inside initOnServiceMethodEntryForPlayOptionalNonBlocking Parameters " + parameters + " URI " + uri);
    initOnServiceMethodEntryForPlayOptional(nsFlowpathInstanceIDOpt, httpMethod, parameters, uri, correlationIdHeaderOpt, BTHeaderOpt);
  }

  /**
   * Unwraps the optional header values and passes them to initOnServiceMethodEntryForPlay.
   *
   * @param nsFlowpathInstanceIDOpt - optional flowpath instance header value; empty if the header is absent
   * @param httpMethod - The HTTP request verb eg. GET
   * @param parameters - URI's query string parameters
   * @param uri - The HTTP resource that is being serviced
   * @param correlationIdHeaderOpt - optional correlation ID header value; empty if the header is absent
   * @param BTHeaderOpt - optional BT header value; empty if the header is absent
   * @throws Exception
   */
  public static void initOnServiceMethodEntryForPlayOptional(Optional<String> nsFlowpathInstanceIDOpt, String httpMethod, String parameters, String uri, Optional<String> correlationIdHeaderOpt, Optional<String> BTHeaderOpt) throws Exception {
    if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initOnServiceMethodEntryForPlayOptional called....");
    // An empty Optional becomes null, which is the value NDSys.initOnServiceMethodEntryForPlay
    // receives for an absent header. The Optionals themselves must not be null.
    String nsFlowpathInstanceID = null;
    String correlationIdHeader = null;
    String BTHeader = null;
    if (nsFlowpathInstanceIDOpt.isPresent()) {
      nsFlowpathInstanceID = nsFlowpathInstanceIDOpt.get();
    }
    if (correlationIdHeaderOpt.isPresent()) {
      correlationIdHeader = correlationIdHeaderOpt.get();
    }
    if (BTHeaderOpt.isPresent()) {
      BTHeader = BTHeaderOpt.get();
    }
    NDSys.initOnServiceMethodEntryForPlay(nsFlowpathInstanceID, httpMethod, parameters, uri, correlationIdHeader, BTHeader);
  }

  /**
   * Reads the status code via getResponse().getStatusCode().value().
   *
   * @param obj - object whose getResponse() method supplies the response
   * @return the status code, or 0 if it could not be read
   */
  public static int getStatusCodeValue(Object obj) {
    Method method;
    int statCode = 0;
    try {
      if (obj == null)
        return 0;

      // Only methods declared directly on obj's class are found. An inherited getResponse throws,
      // and the method then returns 0.
      method = obj.getClass().getDeclaredMethod("getResponse");
      Object resp = method.invoke(obj);

      if (resp != null) {
        // getStatusCode is looked up on the response's immediate superclass. It has to be declared
        // exactly there, not further up the hierarchy.
        method = resp.getClass().getSuperclass().getDeclaredMethod("getStatusCode");
        Object statusCode = method.invoke(resp);
        if (null != statusCode) {
          method = statusCode.getClass().getDeclaredMethod("value");
          Object statusCodeValue = method.invoke(statusCode);
          // The cast unboxes an Integer. Any other type throws, is logged, and 0 is returned.
          statCode = (int) statusCodeValue;
          if (NDSys.getBCITrace() > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getStatusCodeValue | Status Code Value : " + statCode);
          }
        }
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getStatusCodeValue", "Error while invoking method getStatusCodeValue. Exception - " + e);
      }
    }
    return statCode;
  }

  /**
   * Returns the map's string form without the enclosing braces.
   *
   * @param params - Map of name and value
   * @return the parameters, or "NA" if they could not be read
   */
  public static String getParameters(Map params) {
    String parameters;
    String param = "NA";

    try {
      parameters = params.toString();
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getParameters | Parameters from NDSysEx : " + parameters);
      }
      // Map.toString wraps the entries in braces. For example, "{a=1, b=2}" becomes "a=1, b=2" and
      // "{}" becomes "".
      int length = parameters.length();
      // A string shorter than 2 characters is not stripped, and "NA" stays. A null map throws in
      // toString and also yields "NA".
      if (length > 1) {
        param = parameters.substring(1, length - 1);
      }
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getParameters | Parameters from NDSysEx : " + param);
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getParameters", "Error while invoking method getParameters. Exception - " + e);
      }
    }

    return param;
  }

  /**
   * Invokes getFieldValues(String) on the given object to extract the Correlation ID header.
   *
   * @param obj - object providing getFieldValues(String)
   * @return the header value, or "NA" if it could not be read
   */
  public static String getCorrelationHeader(Object obj) {
    String correlationHeader = "NA";
    try {
      // The header name comes from configuration, not from the caller.
      String header = NDSys.getCorrelationIdHeader();
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getCorrelationHeader | Correlation Header from NDSys : " + header);
      }
      // getFieldValues must be declared on obj's own class. setAccessible allows it to be
      // non-public.
      Method method = obj.getClass().getDeclaredMethod("getFieldValues", String.class);
      method.setAccessible(true);
      Object correlation = method.invoke(obj, header);
      // A null return throws here and leaves "NA". Otherwise, whatever toString of the returned
      // value gives is used unchanged.
      correlationHeader = correlation.toString();
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getCorrelationHeader | Correlation Header from Header : " + correlationHeader);
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getCorrelationHeader", "Error while invoking method getCorrelationHeader. ClassName : " + obj.getClass() + " Exception - " + e);
      }
    }
    return correlationHeader;
  }
  /**
   * Invokes getFieldValues(String) on the given object to extract the BT header.
   *
   * @param obj - object providing getFieldValues(String)
   * @param btHeader - name of the BT header
   * @return the header value, or "NA" if it could not be read
   */
  public static String getHeaderForBT(Object obj, String btHeader) {
    String btheader = "NA";
    try {
      String header = btHeader;
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getHeaderForBT | btHeader from NDSys : " + header);
      }
      // Uses the same lookup rules as getCorrelationHeader. The only difference is that the header
      // name is supplied by the caller.
      Method method = obj.getClass().getDeclaredMethod("getFieldValues", String.class);
      method.setAccessible(true);
      Object btHead = method.invoke(obj, header);
      btheader = btHead.toString();
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getHeaderForBT | btHeader from Header : " + btheader);
       }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getHeaderForBT", "Error while invoking method getHeaderForBT. ClassName : " + obj.getClass() + " Exception - " + e);
      }
   }
    return btheader;
 }

  /**
   * Builds a Spring ResponseCookie and adds it through the addCookie method of the response object's superclass.
   *
   * @param respObj - response object whose superclass declares addCookie
   * @param webexchangobj - object whose class loader is used to load ResponseCookie
   * @param cookieName - name of the cookie
   * @param cookieValue - value of the cookie
   */
  public static void setCookieForSpringWebflux(Object respObj, Object webexchangobj, String cookieName, String cookieValue) {
    Method method;
    Object respCookieobj = null;
    try {
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieForSpringWebflux | Invoking method setCookieForSpringWebflux");
      }
     Class clasObj = webexchangobj.getClass();
      // Loads ResponseCookie through the exchange's loader without initializing it, so the
      // application's Spring copy is used.
      Class object = Class.forName("org.springframework.http.ResponseCookie", false, clasObj.getClassLoader());
      method = object.getDeclaredMethod("from", String.class, String.class);
      // from is static, so the receiver passed to invoke is ignored.
      Object respcookiebuilder = method.invoke(object,cookieName, cookieValue);

      Method cookiePath = respcookiebuilder.getClass().getDeclaredMethod("path", String.class);
      cookiePath.setAccessible(true);
      // The builder is mutated in place, so the returned builder is not needed.
      cookiePath.invoke(respcookiebuilder,"/");

      String cookieDomainName = NDSys.getCookieDomainName();
      // The domain is set only when one is configured. Both branches then build the cookie and add
      // it the same way.
      if (cookieDomainName != null) {
        if (NDSys.getBCITrace() > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setCookieForSpringWebflux | Cookie Domain Name : " + cookieDomainName);
        }

        Method cookieDomain = respcookiebuilder.getClass().getDeclaredMethod("domain", String.class);
        cookieDomain.setAccessible(true);
        cookieDomain.invoke(respcookiebuilder, cookieDomainName);

         method = respcookiebuilder.getClass().getDeclaredMethod("build");
        method.setAccessible(true);
        respCookieobj = method.invoke(respcookiebuilder);

        // addCookie must be declared on the immediate superclass of the response, with the
        // ResponseCookie type from the same loader as above.
        method = respObj.getClass().getSuperclass().getDeclaredMethod("addCookie",object);
        method.invoke(respObj, respCookieobj);

      } else {

         method = respcookiebuilder.getClass().getDeclaredMethod("build");
        method.setAccessible(true);
        respCookieobj = method.invoke(respcookiebuilder);

        method = respObj.getClass().getSuperclass().getDeclaredMethod("addCookie",object);
        method.invoke(respObj, respCookieobj);
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setCookieForSpringWebflux", "Error while invoking method setCookieForSpringWebflux. Exception - " + e);
      }
    }

  }

  /**
   * Adds the tier call transaction header to the headers of the given properties object
   * by replacing its headers field with a copy that contains the header.
   *
   * @param AMQBasicPropObj - properties object with getHeaders() and a headers field
   */
  public static void setRabbitMQHeaders(Object AMQBasicPropObj) {
    Method method;
    Field field;
    Map headers;

    if (null == AMQBasicPropObj) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setRabbitMQHeaders", "Returning as AMQBasicPropObj is null");
      }
      return;
    }
    try {
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setRabbitMQHeaders | Invoking method setRabbitMQHeaders");
      }
      final String headerValue = NDSys.getTierCallTrxId();
      // The headers are copied into a new map instead of being changed in place, because the
      // existing map may be read-only. ConcurrentHashMap rejects null keys and values, so a null
      // in the old headers or a null transaction id throws. The error is then logged and the
      // headers stay unchanged.
      Map<String, Object> headersMap = new ConcurrentHashMap<String, Object>();

      method = AMQBasicPropObj.getClass().getDeclaredMethod("getHeaders");
      headers = (Map) method.invoke(AMQBasicPropObj);

      // A null headers map is treated as empty, so only the new header is set.
      if (headers != null) {
        headersMap.putAll(headers);
      }
      // This overwrites any existing value under the same header name.
      headersMap.put(NDHelper.headerName, headerValue);
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | setRabbitMQHeaders | Header Map : " + headersMap);
      }

      // The field is written directly because the headers may have no setter. The object must
      // declare "headers" itself.
      field = AMQBasicPropObj.getClass().getDeclaredField("headers");
      field.setAccessible(true);
      field.set(AMQBasicPropObj, headersMap);

    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setRabbitMQHeaders", "Error while invoking method setRabbitMQHeaders. Exception - ", e);
      }
    }
  }

/**
 * Starts a flowpath for a Netty request with the given URI.
 * 
 * @param uri
 */
  public static void initOnServiceMethodEntryForNetty(String uri){
    try{
      if(NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnServiceMethodEntryForNetty | Now calling  initOnServiceMethodEntryForPlay for creating flowpath. URI : " + uri);
      // Only the URI is known for Netty. The method, parameters and all headers are passed as
      // null.
      NDSys.initOnServiceMethodEntryForPlay(null, null, null, uri, null, null);
     }
    catch(Exception e){
      // Errors are logged only when both the trace level is above 3 and instrumentation is busy.
      if(NDSys.bciTraceLevel > 3 && Server.InstrumentationBusy)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while calling method initOnServiceMethodEntryForNetty", e);
     }
   }

  /** Invokes the pipeline method declared in the superclass of the given object to get the pipeline object.
   *
   * @param obj object whose superclass declares pipeline().
   * @return the pipeline object, or null if it could not be read.
   */
  public static Object getPipelineObjectNetty(Object obj){
      if(null == obj) {
        if(NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getPipelineObjectNetty | Pipeline object is null hence returning null.");
        return null;
      }
      try {
        // pipeline() must be declared on the immediate superclass of obj. setAccessible allows it
        // to be non-public.
        Method method = obj.getClass().getSuperclass().getDeclaredMethod("pipeline");
        method.setAccessible(true);
        Object pipelineObject = method.invoke(obj);
        if(NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getPipelineObjectNetty | Returning pipeline object. Hashcode of pipeline object : " + pipelineObject.hashCode());
        return pipelineObject;
      } catch(Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getPipelineObjectNetty", "Error while getting pipeline object. Exception - " + e);
        // Any failure returns null, the same as a null input, so callers cannot tell the two cases
        // apart.
        return null;
      }
     }

}
