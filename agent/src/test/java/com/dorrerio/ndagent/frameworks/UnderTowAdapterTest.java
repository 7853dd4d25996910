/*
 * Registers Undertow classes in the static maps and checks their verified listings through
 * NettyAdapterTest.transformAndVerify. The exchange must gain the context field and its wrapper,
 * the registered entry handler must call the entry, reset and depth hooks, and a handler listed in
 * NDSysEx.UnderTowClassMap must call the context swap, init and exit hooks.
 */
package com.dorrerio.ndagent.frameworks;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDSysEx;

public class UnderTowAdapterTest
{
  @Test
  public void exchangeAndEntryHandlerReachTheUndertowHooks() throws Exception
  {
    NDClassTypeConfig.UnderTowClassEntryMap.put("io.undertow.server.HttpServerExchange", "UNDERTOW");
    String exchange = NettyAdapterTest.transformAndVerify(io.undertow.server.HttpServerExchange.class);
    assertTrue(exchange.contains("cavTransactionContext") && exchange.contains("cavTransactionContextSetWrapper"));

    NDClassTypeConfig.UnderTowClassEntryMap.put("io.undertow.server.handlers.BlockingHandler", "UNDERTOW");
    // The method key is the class name, a dot, then the method name and its descriptor.
    NDClassTypeConfig.UnderTowMethodEntryMap.put("io.undertow.server.handlers.BlockingHandler.handleRequest(Lio/undertow/server/HttpServerExchange;)V", "UNDERTOW");
    String entry = NettyAdapterTest.transformAndVerify(io.undertow.server.handlers.BlockingHandler.class);
    assertTrue(entry.contains("initOnServiceMethodEntryForUnderTow") && entry.contains("resetTrxIdForUnderTow") && entry.contains("handleServiceDepthForUderTow"));
  }

  @Test
  public void dispatchedHandlerTakesOverTheContext() throws Exception
  {
    // Only the key is used here; the value is an empty placeholder object.
    NDSysEx.UnderTowClassMap.put("io.undertow.server.handlers.ResponseCodeHandler", new Object());
    String handler = NettyAdapterTest.transformAndVerify(io.undertow.server.handlers.ResponseCodeHandler.class);
    assertTrue(handler.contains("getAndSetTranxContext") && handler.contains("callInitMethod") && handler.contains("callExitMethod"));
  }
}
