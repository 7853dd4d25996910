package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;

/**
 * Application log capture for classes that implement the SLF4J Logger interface: each logger method
 * (NDClassTypeConfig.isMethodImplentedInterfaceLoggerMethod) has its String message tagged through
 * NDSys.updateLoggerAccessLog and sent to NDAppLogHandler, as LogAdapter does.
 */
public class LoggerAdapter extends ClassVisitor
{
  private String class_name;

  public LoggerAdapter(int api, ClassVisitor cv)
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
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
    String fqname = class_name + "." + name + desc;
    if (mv != null && NDClassTypeConfig.isMethodImplentedInterfaceLoggerMethod(fqname))
      mv = new LogAdapter.LogMethodProcessor(mv, access, name, desc, class_name, true);
    return mv;
  }
}
