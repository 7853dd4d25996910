package com.dorrerio.ndagent.frameworks;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorrerio.ndutils.NDSysEx;

public class ReactorAdapterTest
{
  @Test
  public void subscriberKeepsAndRestoresTheContext() throws Exception
  {
    NDSysEx.enableReactorLibSupport = true;
    Class<?> c = Class.forName("reactor.core.publisher.LambdaSubscriber");
    String s = NettyAdapterTest.transformAndVerify(c);
    assertTrue(s.contains("cavTransactionContext") && s.contains("setTransactionContextWebFlux") && s.contains("getAndSetTranxContext"));
  }
}
