/*
 * Does the work of the Lambda runtime locally: for every line of standard input it builds two API
 * Gateway proxy requests (with and without a query string), an SNS event and a String event, calls
 * the matching handler with a fixed fake Context and prints each result with a prefix. After each
 * round it loads the interceptor processor class and prints where it came from. End of input ends
 * the loop.
 */
package com.dorrerio.plugins;

import com.amazonaws.services.lambda.runtime.ClientContext;
import com.amazonaws.services.lambda.runtime.CognitoIdentity;
import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;
import com.amazonaws.services.lambda.runtime.events.SNSEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;

/**
 * Does the Lambda runtime's part: builds the events and calls the handlers, as the runtime would
 * for API Gateway proxy requests with and without a query string, an SNS notification and a
 * String event.
 */
public class LambdaExample {

  /**
   * Answers 200 with a plain-text body that echoes the request path, such as "hello /orders".
   */
  public static class ApiHandler implements RequestHandler<APIGatewayProxyRequestEvent, APIGatewayProxyResponseEvent> {
    public APIGatewayProxyResponseEvent handleRequest(APIGatewayProxyRequestEvent in, Context ctx) {
      return new APIGatewayProxyResponseEvent().withStatusCode(200)
          .withHeaders(Collections.singletonMap("Content-Type", "text/plain")).withBody("hello " + in.getPath());
    }
  }

  public static class SnsHandler implements RequestHandler<SNSEvent, String> {
    public String handleRequest(SNSEvent in, Context ctx) {
      // Reads only the first record; an event with no records would throw
      // IndexOutOfBoundsException.
      return "got " + in.getRecords().get(0).getSNS().getMessage();
    }
  }

  public static class EchoHandler implements RequestHandler<String, String> {
    public String handleRequest(String in, Context ctx) {
      return "echo " + in;
    }
  }

  /**
   * Every getter returns a fixed value built from the function name; identity, client context and
   * logger are null, and none of the handlers here reads them.
   */
  static Context context(final String name) {
    return new Context() {
      public String getAwsRequestId() { return "req-1"; }
      public String getLogGroupName() { return "/aws/lambda/" + name; }
      public String getLogStreamName() { return "local"; }
      public String getFunctionName() { return name; }
      public String getFunctionVersion() { return "$LATEST"; }
      public String getInvokedFunctionArn() { return "arn:aws:lambda:local:0:function:" + name; }
      public CognitoIdentity getIdentity() { return null; }
      public ClientContext getClientContext() { return null; }
      public int getRemainingTimeInMillis() { return 30000; }
      public int getMemoryLimitInMB() { return 128; }
      public LambdaLogger getLogger() { return null; }
    };
  }

  public static void main(String[] args) throws Exception {
    // Like the runtime, wait for invocations: one line of standard input each.
    BufferedReader invocations = new BufferedReader(new InputStreamReader(System.in));
    // Each input line runs one full round of the four invocations; end of input stops the process.
    while (invocations.readLine() != null) {
      // Carries the query parameter id=7; the /health request below has none.
      APIGatewayProxyRequestEvent req = new APIGatewayProxyRequestEvent().withHttpMethod("GET").withPath("/orders")
          .withHeaders(Collections.singletonMap("Host", "localhost"))
          .withMultiValueHeaders(Collections.singletonMap("Host", Collections.singletonList("localhost")))
          .withQueryStringParameters(Collections.singletonMap("id", "7"));
      System.out.println("API " + new ApiHandler().handleRequest(req, context("apiFn")).getBody());
      req = new APIGatewayProxyRequestEvent().withHttpMethod("GET").withPath("/health")
          .withHeaders(Collections.singletonMap("Host", "localhost"))
          .withMultiValueHeaders(Collections.singletonMap("Host", Collections.singletonList("localhost")));
      System.out.println("API " + new ApiHandler().handleRequest(req, context("apiFn")).getBody());

      SNSEvent.SNS sns = new SNSEvent.SNS().withMessage("order-7").withTopicArn("arn:aws:sns:local:0:orders");
      // A single record with event source "aws:sns", which is the one SnsHandler reads.
      SNSEvent sev = new SNSEvent().withRecords(Collections.singletonList(new SNSEvent.SNSRecord().withSns(sns).withEventSource("aws:sns")));
      System.out.println("SNS " + new SnsHandler().handleRequest(sev, context("snsFn")));
      System.out.println("STRING " + new EchoHandler().handleRequest("order-7", context("echoFn")));

      // The processor was defined in the events' loader by NDPluginJarLoader, not found on the class path.
      Class<?> p = Class.forName("com.dorrerio.plugin.interceptor.LambdaFunctionProcessor", false, LambdaExample.class.getClassLoader());
      System.out.println("PROCESSOR " + p.getName() + " source=" + p.getProtectionDomain().getCodeSource());
    }
  }
}
