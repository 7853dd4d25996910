/*
 * Carries one class between the thread that asks for it to be transformed and the thread that
 * transforms it; only the class bytes and the transformed flag are volatile, so a write to either
 * is seen by the other thread without locking.
 */
package com.dorrerio.ndagent;

/**
 * A class handed to the NDTransformer thread: its bytes go in, and the transformed bytes come back
 * with the transformed flag set.
 */
public class NDTransformerDTO
{
  /**
   * Plain fields, so another thread sees them only if they are set before the object is handed
   * over.
   */
  private ClassLoader classLoader;
  private String className;
  private String clname;
  private boolean chkInterface;
  private volatile byte[] classBytes;
  /**
   * If the writer sets classBytes before transformed, a reader that sees transformed as true also
   * sees those bytes, by the volatile happens-before rule.
   */
  private volatile boolean transformed;

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  public void setClassLoader(ClassLoader classLoader)
  {
    this.classLoader = classLoader;
  }

  public String getClassName()
  {
    return className;
  }

  public void setClassName(String className)
  {
    this.className = className;
  }

  public String getClname()
  {
    return clname;
  }

  public void setClname(String clname)
  {
    this.clname = clname;
  }

  public boolean chkInterface()
  {
    return chkInterface;
  }

  public void setChkInterface(boolean chkInterface)
  {
    this.chkInterface = chkInterface;
  }

  public byte[] getClassBytes()
  {
    return classBytes;
  }

  public void setClassBytes(byte[] classBytes)
  {
    this.classBytes = classBytes;
  }

  public boolean isTransformed()
  {
    return transformed;
  }

  public void setTransformed(boolean transformed)
  {
    this.transformed = transformed;
  }
}
