package com.dorrerio.ndagent;

import java.util.ArrayList;
import java.util.List;

import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Base of the method processors that add locals and try/catch regions to a method. Locals come
 * from newLocal and are used by writing straight to mv; the original code's locals are renumbered
 * past them by LocalVariablesSorter.
 * The code a subclass injects at method entry is written between addTryBlockOnMethodEntry and
 * addCatchBlockOnMethodEntry: a Throwable raised by it is dropped, the locals it was filling get
 * their default values, and the original body runs as if nothing was injected.
 */
public class TryCatchLocalAdapter extends LocalVariablesSorter
{
  protected String methodName;
  protected String methodDesc;
  protected int methodAccess;

  /** Locals created through newLocal, with their types, in creation order. */
  private final List<Integer> newLocals = new ArrayList<Integer>();
  private final List<Type> newLocalTypes = new ArrayList<Type>();

  private Label entryTryStart;
  private Label entryTryEnd;
  private Label entryHandler;

  public TryCatchLocalAdapter(int api, int access, String name, String desc, MethodVisitor mv)
  {
    super(api, access, desc, mv);
    this.methodName = name;
    this.methodDesc = desc;
    this.methodAccess = access;
  }

  public TryCatchLocalAdapter(int api, int access, String desc, MethodVisitor mv)
  {
    this(api, access, null, desc, mv);
  }

  @Override
  public int newLocal(Type type)
  {
    int local = super.newLocal(type);
    newLocals.add(local);
    newLocalTypes.add(type);
    return local;
  }

  /**
   * Opens the try region that guards the code injected at method entry.
   */
  protected void addTryBlockOnMethodEntry(MethodVisitor mv)
  {
    entryTryStart = new Label();
    entryTryEnd = new Label();
    entryHandler = new Label();
    mv.visitTryCatchBlock(entryTryStart, entryTryEnd, entryHandler, "java/lang/Throwable");
    mv.visitLabel(entryTryStart);
    mv.visitInsn(Opcodes.NOP); // keeps the range non-empty when a method gets no entry code
  }

  /**
   * Closes the region opened by addTryBlockOnMethodEntry. Its handler drops the Throwable and
   * sets every local made by newLocal to its default, so that the code after it sees the same
   * locals on both paths.
   */
  protected void addCatchBlockOnMethodEntry(MethodVisitor mv)
  {
    if (entryTryStart == null)
      return;
    Label entryCatchEnd = new Label();
    mv.visitLabel(entryTryEnd);
    mv.visitJumpInsn(Opcodes.GOTO, entryCatchEnd);
    mv.visitLabel(entryHandler);
    mv.visitInsn(Opcodes.POP);
    storeDefaults(mv, newLocals, newLocalTypes);
    mv.visitLabel(entryCatchEnd);
    entryTryStart = null;
  }

  static void storeDefaults(MethodVisitor mv, List<Integer> locals, List<Type> types)
  {
    for (int i = 0; i < locals.size(); i++)
    {
      Type type = types.get(i);
      switch (type.getSort())
      {
        case Type.LONG:
          mv.visitInsn(Opcodes.LCONST_0);
          break;
        case Type.DOUBLE:
          mv.visitInsn(Opcodes.DCONST_0);
          break;
        case Type.FLOAT:
          mv.visitInsn(Opcodes.FCONST_0);
          break;
        case Type.OBJECT:
        case Type.ARRAY:
          mv.visitInsn(Opcodes.ACONST_NULL);
          break;
        default:
          mv.visitInsn(Opcodes.ICONST_0);
          break;
      }
      mv.visitVarInsn(type.getOpcode(Opcodes.ISTORE), locals.get(i));
    }
  }
}
