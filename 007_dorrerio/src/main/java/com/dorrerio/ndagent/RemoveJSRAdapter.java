package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.commons.JSRInlinerAdapter;

/**
 * Inlines the JSR/RET subroutines of old class files (before version 50), which the frame
 * computing writer cannot handle.
 */
public class RemoveJSRAdapter extends ClassVisitor
{
  public RemoveJSRAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (mv == null)
      return null;
    return new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
  }
}
