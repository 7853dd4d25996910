/*
 * Defines a logger that takes the class name and method name with every message. Byte constants
 * rank severity from FATAL at 0 up to TRACE at 5.
 */
package com.dorrerio.commons.agent.api;

public interface Logger
{
    public static final byte FATAL = 0;
    public static final byte ERROR = 1;
    public static final byte WARN  = 2;
    public static final byte INFO  = 3;
    public static final byte DEBUG = 4;
    public static final byte TRACE = 5;

    public void info(String className, String methodName, String msg);
    public void debug(String className, String methodName, String msg);
    public void logAlways(String className, String methodName, String msg);
    public void warn(String className, String methodName, String msg);
    public void warn(String className, String methodName, String msg, Throwable t);
    public void error(String className, String methodName, String msg);
    public void error(String className, String methodName, String msg, Throwable t);
    public void trace(String className, String methodName, String msg);

    public byte getDebugLevel();
}
