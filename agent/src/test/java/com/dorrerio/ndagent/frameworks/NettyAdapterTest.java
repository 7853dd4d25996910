/*
 * transformAndVerify runs a class's bytes from the test class path through ClassAdapter and checks
 * the output with ASM's CheckClassAdapter. It returns the checker listing plus the field names, so
 * tests can search that text for hook calls and added fields. OkHttp3AdaptorTest,
 * ReactorAdapterTest and UnderTowAdapterTest reuse it; the test here registers three Netty classes
 * as NETTY first.
 */
package com.dorrerio.ndagent.frameworks;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

import com.dorrerio.ndagent.ClassAdapter;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.ClassWriter;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.util.CheckClassAdapter;

public class NettyAdapterTest
{
  /** Transforms a class of the test class path as NDInstrument.doClassMain does, checks it with CheckClassAdapter and returns the checker's listing and the field names. */
  static String transformAndVerify(Class<?> clazz) throws Exception
  {
    String res = clazz.getName().replace('.', '/') + ".class";
    byte[] bytes;
    // The bytes come from the class's own loader; a resource that cannot be found gives a null
    // stream and fails here.
    try (InputStream in = clazz.getClassLoader().getResourceAsStream(res)) { bytes = in.readAllBytes(); }
    ClassReader cr = new ClassReader(bytes);
    // The input is read with SKIP_FRAMES, so stack map frames are recomputed for the output
    // instead of copied from the original.
    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
    cr.accept(new ClassAdapter(Opcodes.ASM7, cw, false, false, clazz, null), ClassReader.SKIP_FRAMES);
    StringWriter sw = new StringWriter();
    // Verification resolves types through the class's loader; with the dump flag on, the listing
    // includes every method's instructions, which is where the hook names are found.
    CheckClassAdapter.verify(new ClassReader(cw.toByteArray()), clazz.getClassLoader(), true, new PrintWriter(sw));
    // The checker reports a method that fails analysis as an AnalyzerException in its output.
    assertTrue(sw.toString(), !sw.toString().contains("AnalyzerException"));
    com.dorrerio.org.objectweb.asm.tree.ClassNode node = new com.dorrerio.org.objectweb.asm.tree.ClassNode();
    new ClassReader(cw.toByteArray()).accept(node, 0);
    // Field names are appended because the checker listing alone does not show added fields such
    // as cavTransactionContext.
    for (com.dorrerio.org.objectweb.asm.tree.FieldNode f : node.fields)
      sw.write(" field:" + f.name);
    return sw.toString();
  }

  @Test
  public void readAndWriteOfAHandlerReachTheNettyHooks() throws Exception
  {
    NDClassTypeConfig.NettyClassEntryMap.put("io.netty.channel.ChannelInboundHandlerAdapter", "NETTY");
    NDClassTypeConfig.NettyClassEntryMap.put("io.netty.channel.ChannelOutboundHandlerAdapter", "NETTY");
    NDClassTypeConfig.NettyClassEntryMap.put("io.netty.channel.DefaultChannelPipeline", "NETTY");
    String reader = transformAndVerify(io.netty.channel.ChannelInboundHandlerAdapter.class);
    assertTrue(reader, reader.contains("processNettyAtEntry") && reader.contains("removeTransactionContextForNetty"));
    String writer = transformAndVerify(io.netty.channel.ChannelOutboundHandlerAdapter.class);
    assertTrue(writer, writer.contains("setStatusCodeForNettyHttp") && writer.contains("processNettyAtExitForWrite"));
    assertTrue(transformAndVerify(io.netty.channel.DefaultChannelPipeline.class).contains("cavTransactionContext"));
  }
}
