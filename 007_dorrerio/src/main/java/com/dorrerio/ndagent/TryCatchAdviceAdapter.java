package com.dorrerio.ndagent;

import java.util.ArrayList;
import java.util.List;

import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.AdviceAdapter;

/**
 * AdviceAdapter counterpart of TryCatchLocalAdapter: onMethodEnter runs after the super
 * constructor call of a constructor, onMethodExit before each return and throw. The code injected
 * in onMethodEnter is guarded the same way, between addTryBlockOnMethodEntry and
 * addCatchBlockOnMethodEntry.
 */
public class TryCatchAdviceAdapter extends AdviceAdapter
{
  private final List<Integer> newLocals = new ArrayList<Integer>();
  private final List<Type> newLocalTypes = new ArrayList<Type>();

  private Label entryTryStart;
  private Label entryTryEnd;
  private Label entryHandler;

  public TryCatchAdviceAdapter(int api, MethodVisitor mv, int access, String name, String desc)
  {
    super(api, mv, access, name, desc);
  }

  @Override
  public int newLocal(Type type)
  {
    int local = super.newLocal(type);
    newLocals.add(local);
    newLocalTypes.add(type);
    return local;
  }

  @Override
  protected void onMethodEnter()
  {
  }

  @Override
  protected void onMethodExit(int opcode)
  {
  }

  protected void addTryBlockOnMethodEntry(MethodVisitor mv)
  {
    entryTryStart = new Label();
    entryTryEnd = new Label();
    entryHandler = new Label();
    mv.visitTryCatchBlock(entryTryStart, entryTryEnd, entryHandler, "java/lang/Throwable");
    mv.visitLabel(entryTryStart);
    mv.visitInsn(Opcodes.NOP); // keeps the range non-empty when a method gets no entry code
  }

  protected void addCatchBlockOnMethodEntry(MethodVisitor mv)
  {
    if (entryTryStart == null)
      return;
    Label entryCatchEnd = new Label();
    mv.visitLabel(entryTryEnd);
    mv.visitJumpInsn(Opcodes.GOTO, entryCatchEnd);
    mv.visitLabel(entryHandler);
    mv.visitInsn(Opcodes.POP);
    TryCatchLocalAdapter.storeDefaults(mv, newLocals, newLocalTypes);
    mv.visitLabel(entryCatchEnd);
    entryTryStart = null;
  }
}
