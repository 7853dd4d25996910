/*
 * Registers the driver's error-handling callback class as "mongoasync" and loads it through
 * FrameworkClassLoader. It then builds a callback around a user callback and maps an async data
 * bean under the callback's hashCode. Completing the callback must remove that entry and still
 * deliver the result to the user callback.
 */
package com.dorrerio.ndagent.frameworks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.mongodb.async.SingleResultCallback;
import com.mongodb.diagnostics.logging.Logger;
import com.mongodb.diagnostics.logging.Loggers;
import com.dorrerio.ndutils.NDSysEx;

public class MongoAsyncCallbackAdapterTest
{
  /** The driver's error-handling callback, registered as NoSQLAdapter's retransform does, closes the async call mapped under its hashCode. */
  @Test
  public void onResultClosesTheMappedAsyncCall() throws Exception
  {
    String cls = "com.mongodb.internal.async.ErrorHandlingResultCallback";
    NDClassTypeConfig.DynamicClassTrnsformEntryMap.put(cls, "mongoasync");
    FrameworkClassLoader loader = new FrameworkClassLoader(cls, cls);
    AtomicReference<Object> delivered = new AtomicReference<>();
    SingleResultCallback<Object> user = (result, t) -> delivered.set(result);
    // errorHandlingCallback is static, so it is invoked with a null receiver; the logger is only
    // there to satisfy its signature.
    Object callback = loader.loadClass(cls).getMethod("errorHandlingCallback", SingleResultCallback.class, Logger.class)
        .invoke(null, user, Loggers.getLogger("test"));
    // The key is the wrapper's hashCode, the same key checked after onResult.
    NDSysEx.asynDataMap.put(callback.hashCode(), NDSysEx.newAsyncDataBeanInstance(1, 0, 0));

    // A null throwable takes the success path with "doc" as the result.
    callback.getClass().getMethod("onResult", Object.class, Throwable.class).invoke(callback, "doc", null);

    assertFalse(NDSysEx.asynDataMap.containsKey(callback.hashCode()));
    assertEquals("doc", delivered.get());
  }
}
