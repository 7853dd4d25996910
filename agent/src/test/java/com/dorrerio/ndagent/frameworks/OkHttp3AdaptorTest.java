/*
 * Runs a do-nothing OkHttp Callback from the test class path through
 * NettyAdapterTest.transformAndVerify. The verified listing must call the complete-case and
 * failed-case async callout end hooks.
 */
package com.dorrerio.ndagent.frameworks;

import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class OkHttp3AdaptorTest
{
  public static class Cb implements okhttp3.Callback
  {
    public void onFailure(okhttp3.Call call, IOException e) { }
    public void onResponse(okhttp3.Call call, okhttp3.Response response) { }
  }

  @Test
  public void callbackEndsTheAsyncCallout() throws Exception
  {
    String s = NettyAdapterTest.transformAndVerify(Cb.class);
    assertTrue(s.contains("processAsyncCalloutEndCompleteCase") && s.contains("processAsyncCalloutEndFailedCase"));
  }
}
