package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Application log capture for the log classes (NDClassTypeConfig.isLogClass). Each log method
 * of the class (isLogMethod, and not switched off by isLogMethodToInstrument) hands its message
 * to NDAppLogHandler.dumpLoggingEvent at entry, with the thread, time, logger class and method;
 * the level is the method name. A Throwable argument goes to NDExceptionStats as a logged error.
 */
public class LogAdapter extends ClassVisitor
{
  private String class_name;

  public LogAdapter(int api, ClassVisitor cv)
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
    if (mv != null && NDClassTypeConfig.isLogMethod(fqname) && NDClassTypeConfig.isLogMethodToInstrument(fqname))
      mv = new LogMethodProcessor(mv, access, name, desc, class_name, false);
    return mv;
  }

  /**
   * Shared by the log adapters. With updateMessage, a String message argument is first replaced
   * by NDSys.updateLoggerAccessLog (which buffers it and adds the flowpath tags).
   */
  static class LogMethodProcessor extends AdviceAdapter
  {
    private final String logClass;
    private final String logMethod;
    private final boolean updateMessage;

    LogMethodProcessor(MethodVisitor mv, int access, String name, String desc, String logClass, boolean updateMessage)
    {
      super(Opcodes.ASM7, mv, access, name, desc);
      this.logClass = logClass;
      this.logMethod = name;
      this.updateMessage = updateMessage;
    }

    @Override
    protected void onMethodEnter()
    {
      Type[] args = getArgumentTypes();
      int msgArg = -1;
      for (int i = 0; i < args.length; i++)
      {
        if (args[i].getSort() == Type.OBJECT && !ExceptionAdapter.isThrowableType(args[i]))
        {
          String argDesc = args[i].getDescriptor();
          if (argDesc.equals("Ljava/lang/String;") || argDesc.equals("Ljava/lang/Object;"))
          {
            msgArg = i;
            break;
          }
          if (msgArg < 0)
            msgArg = i;
        }
      }
      if (updateMessage && msgArg >= 0 && args[msgArg].getDescriptor().equals("Ljava/lang/String;"))
      {
        loadArg(msgArg);
        push(logMethod);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "updateLoggerAccessLog", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", false);
        storeArg(msgArg);
      }
      // dumpLoggingEvent(Object logMessage, String threadName, long timeStamp, String className,
      // String fileName, String lineNumber, String methodName, String[] messages, String level)
      if (msgArg >= 0)
      {
        loadArg(msgArg);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;", false);
      }
      else
        mv.visitInsn(ACONST_NULL);
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;", false);
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Thread", "getName", "()Ljava/lang/String;", false);
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
      push(logClass);
      push("");
      push("");
      push(logMethod);
      mv.visitInsn(ACONST_NULL);
      push(logMethod.toUpperCase());
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/logs/NDAppLogHandler", "dumpLoggingEvent",
          "(Ljava/lang/Object;Ljava/lang/String;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;Ljava/lang/String;)V", false);
      for (int i = 0; i < args.length; i++)
      {
        if (ExceptionAdapter.isThrowableType(args[i]))
        {
          mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
          loadArg(i);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDExceptionStats", "dumpExceptionRecordlogger", "(JLjava/lang/Throwable;)V", false);
        }
      }
    }
  }
}
