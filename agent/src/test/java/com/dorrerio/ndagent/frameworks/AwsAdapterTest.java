/*
 * Checks that ClassAdapter, applied through FrameworkClassLoader, puts the Lambda request and
 * response hook calls into a RequestHandler's String-typed handleRequest but not into the
 * Object-typed bridge that the generic interface produces. It also checks that the transformed
 * handler still returns its input.
 */
package com.dorrerio.ndagent.frameworks;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.tree.ClassNode;
import com.dorrerio.org.objectweb.asm.tree.MethodInsnNode;

public class AwsAdapterTest
{
  /**
   * Parses the bytes into a ClassNode and reports whether any method whose name plus descriptor
   * starts with method contains a call to a method named hook; the owner of the call is not
   * checked.
   */
  static boolean calls(byte[] b, String method, String hook)
  {
    ClassNode cn = new ClassNode();
    new ClassReader(b).accept(cn, 0);
    return cn.methods.stream().filter(m -> (m.name + m.desc).startsWith(method)).anyMatch(m ->
        java.util.Arrays.stream(m.instructions.toArray()).anyMatch(i -> i instanceof MethodInsnNode && ((MethodInsnNode) i).name.equals(hook)));
  }

  public static class Handler implements com.amazonaws.services.lambda.runtime.RequestHandler<String, String>
  {
    public String handleRequest(String in, com.amazonaws.services.lambda.runtime.Context ctx) { return in; }
  }

  /** A RequestHandler found by NDInstrument gets the Lambda request and response hooks in its typed handleRequest only. */
  @Test
  public void lambdaHandlerGetsRequestAndResponseHooks() throws Exception
  {
    // The map entry must be in place before the loader is built, because its constructor does the
    // transformation.
    NDClassTypeConfig.LambdaFunctionCollectionMap.put(Handler.class.getName(), "lambdaFunctionEntryPoint");
    // Prefix and target are both Handler's name, so only Handler and names that start with it are
    // loaded child-first.
    FrameworkClassLoader loader = new FrameworkClassLoader(Handler.class.getName(), Handler.class.getName());
    assertTrue(calls(loader.transformed, "handleRequest(Ljava/lang/String;", "processLambdaFunctionRequestEvent"));
    assertTrue(calls(loader.transformed, "handleRequest(Ljava/lang/String;", "processLambdaFunctionResponseEvent"));
    // The bridge handleRequest(Object, Context) must stay free of the request hook.
    assertTrue(!calls(loader.transformed, "handleRequest(Ljava/lang/Object;", "processLambdaFunctionRequestEvent"));
    Object h = loader.loadClass(Handler.class.getName()).getConstructor().newInstance();
    // The handler is called reflectively with a null Context and must return "ok" unchanged.
    assertTrue("ok".equals(h.getClass().getMethod("handleRequest", String.class, com.amazonaws.services.lambda.runtime.Context.class).invoke(h, "ok", null)));
  }
}
