/*
 * Turns on Reactor support and checks LambdaSubscriber in two ways. The first test searches the
 * verified listing for the context field and the context hooks. The second loads the transformed
 * class and calls onError with an error consumer that throws. The thread's own transaction context
 * must be back in place after the exception escapes.
 */
package com.dorrerio.ndagent.frameworks;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.junit.Test;

import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.NDTransactionContext;
import com.dorrerio.ndutils.NDTransactionManager;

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

  @Test
  public void threadGetsItsContextBackWhenTheErrorCallbackThrows() throws Exception
  {
    NDSysEx.enableReactorLibSupport = true;
    String name = "reactor.core.publisher.LambdaSubscriber";
    Class<?> c = new FrameworkClassLoader("reactor.", name).loadClass(name);
    // Only the second argument, the error consumer, is non-null, so onError reaches the throwing
    // consumer.
    Constructor<?> k = c.getDeclaredConstructor(Consumer.class, Consumer.class, Runnable.class, Consumer.class);
    k.setAccessible(true);
    Consumer<Throwable> failing = t -> { throw new IllegalStateException("error callback failed"); };
    Object subscriber = k.newInstance(null, failing, null, null);
    // getField finds public fields only, so the transformed class must declare
    // cavTransactionContext as public.
    Field context = c.getField("cavTransactionContext");
    context.setAccessible(true);
    // The subscriber's context is a different object from the thread's, so assertSame can tell
    // whether it was swapped back.
    context.set(subscriber, new NDTransactionContext());
    NDTransactionContext own = new NDTransactionContext();
    NDTransactionManager.setContext(own);
    Method onError = c.getMethod("onError", Throwable.class);
    onError.setAccessible(true);
    try
    {
      onError.invoke(subscriber, new RuntimeException("order failed"));
      // Reached only if onError returned normally, which means the consumer's exception did not
      // propagate.
      fail();
    }
    catch (InvocationTargetException e)
    {
      assertTrue(e.getCause() instanceof IllegalStateException);
    }
    assertSame(own, NDTransactionManager.getContext());
  }
}
