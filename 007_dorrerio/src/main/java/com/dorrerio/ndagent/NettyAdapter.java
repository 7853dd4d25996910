/*
 * Instruments Netty pipeline and handler classes for transaction tracking. `visit` adds a public
 * Object field `cavTransactionContext` only to `DefaultChannelPipeline`. `visitMethod` wraps
 * concrete instance methods of exactly two shapes: a read shape matched by name prefix and
 * descriptor, and `write(ctx, msg, promise)`. The read shape calls `processNettyAtEntry(ctx, msg,
 * headerName)` on entry and `removeTransactionContextForNetty(ctx)` on exit. Write calls
 * `setStatusCodeForNettyHttp(msg)` on entry and `processNettyAtExitForWrite(ctx)` on exit. Entry
 * calls sit inside the try and catch blocks of the base adapter; exit calls do not.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.FieldVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;

/**
 * Class visitor for the Netty classes of NettyClassEntryMap: adds the cavTransactionContext field
 * to DefaultChannelPipeline, starts the transaction in channelRead(ctx, msg) and ends it in
 * write(ctx, msg, promise), through the NDSysEx Netty hooks.
 */
public class NettyAdapter extends ClassVisitor implements Opcodes
{
  private static final String READ_DESC = "(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;)V";
  private static final String WRITE_DESC = "(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;Lio/netty/channel/ChannelPromise;)V";

  private String class_name;
  /**
   * The header name is read when the adapter is built, so every class this instance transforms
   * passes that value.
   */
  private String headerName = NDHelper.headerName;

  public NettyAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    class_name = name.replace('/', '.');

    // NDSysEx reads and writes the context on the pipeline with getDeclaredField/getField, so the
    // field is public and declared on the pipeline class itself.
    if (class_name.equals("io.netty.channel.DefaultChannelPipeline"))
    {
      // Emitted straight after `visit`, so the field sits among the class's own members and
      // matches the name and type the NDSysEx reflection uses.
      FieldVisitor fv = cv.visitField(ACC_PUBLIC, "cavTransactionContext", "Ljava/lang/Object;", null, null);
      if (fv != null)
        fv.visitEnd();
    }
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
    // Abstract and native methods have no code. Static methods have no `this`, so slot 1 and slot
    // 2 would not hold the context and message.
    if (methodVisitor == null || (access & (ACC_ABSTRACT | ACC_STATIC | ACC_NATIVE)) != 0)
      return methodVisitor;

    // Prefix match, so e.g. `channelRead0` with the same `(ctx, Object)V` descriptor is wrapped as
    // well as `channelRead`.
    if (name.startsWith("channelRead") && desc.equals(READ_DESC))
      return new NettyMethodProcessor(methodVisitor, access, name, desc, true);
    if (name.equals("write") && desc.equals(WRITE_DESC))
      return new NettyMethodProcessor(methodVisitor, access, name, desc, false);
    return methodVisitor;
  }

  /**
   * Slot 1 holds the ChannelHandlerContext and slot 2 the message in both method shapes.
   */
  private class NettyMethodProcessor extends TryCatchAdviceAdapter
  {
    private final boolean isRead;

    NettyMethodProcessor(MethodVisitor mv, int access, String name, String desc, boolean isRead)
    {
      super(ASM7, mv, access, name, desc);
      this.isRead = isRead;
    }

    @Override
    protected void onMethodEnter()
    {
      // Entry hooks are bracketed by the base adapter's try and catch blocks.
      addTryBlockOnMethodEntry(mv);
      if (isRead)
      {
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 2);
        mv.visitLdcInsn(headerName);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processNettyAtEntry", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)V", false);
      }
      else
      {
        mv.visitVarInsn(ALOAD, 2);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setStatusCodeForNettyHttp", "(Ljava/lang/Object;)V", false);
      }
      addCatchBlockOnMethodEntry(mv);
    }

    @Override
    protected void onMethodExit(int opcode)
    {
      // `AdviceAdapter` calls this before every return and every ATHROW in the body, so the exit
      // hook runs on both paths; each hook takes the context in slot 1.
      mv.visitVarInsn(ALOAD, 1);
      if (isRead)
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "removeTransactionContextForNetty", "(Ljava/lang/Object;)V", false);
      else
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processNettyAtExitForWrite", "(Ljava/lang/Object;)V", false);
    }
  }
}
