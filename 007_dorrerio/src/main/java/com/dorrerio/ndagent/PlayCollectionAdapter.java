/*
 * Instruments Play controller actions. `visitMethod` picks public, concrete, non-static,
 * non-bridge, non-synthetic methods, not constructors or initialisers, whose return descriptor is
 * exactly Result (blocking) or CompletionStage (non-blocking). The processor constructor finds the
 * local slot of the first `Http$Request` parameter. Given one, entry reads the transaction header,
 * correlation header, business-transaction header, method, query string and URI from the request
 * and calls the Optional-based init. Without one, entry passes only the full name. Every exit
 * calls `resetTransactionForPlay`.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

/**
 * Class visitor for the Play controllers found by auto detection (PlayClasscollectionMap). Every
 * action, a public method returning play.mvc.Result (blocking) or a CompletionStage
 * (non-blocking), starts a Play transaction of that type and resets it on exit through
 * NDSysEx.resetTransactionForPlay.
 */
public class PlayCollectionAdapter extends ClassVisitor implements Opcodes
{
  private static final String REQUEST = "play/mvc/Http$Request";

  private String class_name;
  private String headerName = NDHelper.headerName;

  public PlayCollectionAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    class_name = name.replace('/', '.');
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
    // `startsWith("<")` excludes `<init>` and `<clinit>`.
    if (methodVisitor == null || (access & ACC_PUBLIC) == 0 || (access & (ACC_ABSTRACT | ACC_STATIC | ACC_NATIVE | ACC_BRIDGE | ACC_SYNTHETIC)) != 0 || name.startsWith("<"))
      return methodVisitor;

    // Exact descriptor match, so an action declared to return a subtype such as CompletableFuture
    // is not wrapped.
    String returnType = Type.getReturnType(desc).getDescriptor();
    if (returnType.equals("Lplay/mvc/Result;"))
      return new PlayActionProcessor(methodVisitor, access, name, desc, class_name + "." + name + desc, true);
    if (returnType.equals("Ljava/util/concurrent/CompletionStage;"))
      return new PlayActionProcessor(methodVisitor, access, name, desc, class_name + "." + name + desc, false);
    return methodVisitor;
  }

  private class PlayActionProcessor extends TryCatchAdviceAdapter
  {
    private final String fqname;
    private final boolean isBlocking;
    /**
     * Stays -1 when no argument is a Request; slots start at 1, so any found slot is positive.
     */
    private int requestSlot = -1;

    PlayActionProcessor(MethodVisitor mv, int access, String name, String desc, String fqname, boolean isBlocking)
    {
      super(ASM7, mv, access, name, desc);
      this.fqname = fqname;
      this.isBlocking = isBlocking;
      // Slot 0 is `this`; long and double take two slots. E.g. `(JLplay/mvc/Http$Request;)` puts J
      // at 1 and the Request at 3.
      int slot = 1;
      for (Type arg : Type.getArgumentTypes(desc))
      {
        // Only the first Request argument is used.
        if (requestSlot < 0 && arg.getInternalName().equals(REQUEST))
          requestSlot = slot;
        slot += arg.getSize();
      }
    }

    @Override
    protected void onMethodEnter()
    {
      addTryBlockOnMethodEntry(mv);
      if (requestSlot > 0)
      {
        // Play 2.8 style action: the request is an argument, its headers come as Optional.
        mv.visitVarInsn(ALOAD, requestSlot);
        // First argument: the Optional of the transaction header.
        mv.visitLdcInsn(headerName);
        mv.visitMethodInsn(INVOKEINTERFACE, REQUEST, "header", "(Ljava/lang/String;)Ljava/util/Optional;", true);
        pushRequestMethodParamsUri();
        // Pushes the Optional of the correlation header, the fifth argument.
        mv.visitVarInsn(ALOAD, requestSlot);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;", false);
        mv.visitMethodInsn(INVOKEINTERFACE, REQUEST, "header", "(Ljava/lang/String;)Ljava/util/Optional;", true);
        // This Request receives the last `header` call below. Its name comes from
        // `getBTHeader(method, params, uri)`, giving the sixth argument. The stack then matches
        // the six-parameter descriptor (Optional, String, String, String, Optional, Optional).
        mv.visitVarInsn(ALOAD, requestSlot);
        pushRequestMethodParamsUri();
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", false);
        mv.visitMethodInsn(INVOKEINTERFACE, REQUEST, "header", "(Ljava/lang/String;)Ljava/util/Optional;", true);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", isBlocking ? "initOnServiceMethodEntryForPlayOptionalBlocking" : "initOnServiceMethodEntryForPlayOptionalNonBlocking",
            "(Ljava/util/Optional;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/Optional;Ljava/util/Optional;)V", false);
      }
      else
      {
        mv.visitLdcInsn(fqname);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", isBlocking ? "initOnPlayServiceForBlocking" : "initOnPlayServiceForNonBlocking", "(Ljava/lang/String;)V", false);
      }
      addCatchBlockOnMethodEntry(mv);
    }

    /**
     * Pushes three Strings: the HTTP method, the query map as turned into a String by
     * `processPlayMap`, and the URI.
     */
    private void pushRequestMethodParamsUri()
    {
      mv.visitVarInsn(ALOAD, requestSlot);
      mv.visitMethodInsn(INVOKEINTERFACE, REQUEST, "method", "()Ljava/lang/String;", true);
      mv.visitVarInsn(ALOAD, requestSlot);
      mv.visitMethodInsn(INVOKEINTERFACE, REQUEST, "queryString", "()Ljava/util/Map;", true);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;", false);
      mv.visitVarInsn(ALOAD, requestSlot);
      mv.visitMethodInsn(INVOKEINTERFACE, REQUEST, "uri", "()Ljava/lang/String;", true);
    }

    @Override
    protected void onMethodExit(int opcode)
    {
      // A returned result carries the context of a non-blocking action; on a throw the
      // controller stands in for it.
      if (opcode == ARETURN)
        mv.visitInsn(DUP);
      else
        mv.visitVarInsn(ALOAD, 0);
      // Only reference-returning methods are wrapped, so any exit that is not ARETURN is ATHROW.
      // DUP leaves the returned value for the return itself, and the void hook leaves the stack as
      // before.
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "resetTransactionForPlay", "(Ljava/lang/Object;)V", false);
    }
  }
}
