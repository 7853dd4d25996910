package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.AdviceAdapter;

/**
 * MDC logging: each listed MDC log method (NDClassTypeConfig.isMDCLogMethod) calls
 * NDAppLogHandler.updateMDCLogMessage at entry, which puts the CavTOPO/CavFP keys of the current
 * flowpath into the MDC class (or removes them), before the line is logged. The MDC class is the
 * part after ':' of the entry type ("LoggerMDC:org.slf4j.MDC"), org.slf4j.MDC when not given; it
 * is loaded through the loader of this (the class object for static methods).
 */
public class LoggerMdcAdapter extends ClassVisitor
{
  public LoggerMdcAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  private String class_name;

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    class_name = name.replace('/', '.');
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
    String fqname = class_name + "." + name + desc;
    if (mv == null || !NDClassTypeConfig.isMDCLogMethod(fqname))
      return mv;
    Object type = NDClassTypeConfig.MDCLogMethodEntryMap.get(fqname);
    String t = (type == null) ? "" : type.toString();
    final String mdcClass = (t.indexOf(':') != -1) ? t.substring(t.indexOf(':') + 1) : "org.slf4j.MDC";
    final boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
    final String owner = class_name.replace('.', '/');
    return new AdviceAdapter(Opcodes.ASM7, mv, access, name, desc) {
      @Override
      protected void onMethodEnter()
      {
        if (isStatic)
          mv.visitLdcInsn(Type.getObjectType(owner));
        else
          loadThis();
        push(mdcClass);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/logs/NDAppLogHandler", "updateMDCLogMessage", "(Ljava/lang/Object;Ljava/lang/String;)V", false);
      }
    };
  }
}
