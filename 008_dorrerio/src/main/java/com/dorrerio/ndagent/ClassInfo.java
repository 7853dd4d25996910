package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

import java.io.IOException;
import java.io.InputStream;

/**
 * Type hierarchy facts of one class read from its class file through a class loader, without
 * loading the class, so NDClassWriter can find a common super class while the class is being
 * transformed.
 */
class ClassInfo
{
  private final Type type;
  private final ClassLoader loader;
  private final int access;
  private final String superName;
  private final String[] interfaces;

  /**
   * @param type internal name, e.g. "java/util/ArrayList"
   * @throws IOException when the loader has no class file for the type
   */
  ClassInfo(String type, ClassLoader loader) throws IOException
  {
    this.type = Type.getObjectType(type);
    this.loader = loader;
    InputStream is = loader.getResourceAsStream(type + ".class");
    if (is == null)
      throw new IOException("Class file not found for " + type);
    try
    {
      ClassReader cr = new ClassReader(is);
      access = cr.getAccess();
      superName = cr.getSuperName();
      interfaces = cr.getInterfaces();
    }
    finally
    {
      is.close();
    }
  }

  Type getType()
  {
    return type;
  }

  boolean isInterface()
  {
    return (access & Opcodes.ACC_INTERFACE) != 0;
  }

  /**
   * Returns null for java/lang/Object and for interfaces.
   */
  ClassInfo getSuperclass() throws IOException
  {
    if (superName == null || isInterface())
      return null;
    return new ClassInfo(superName, loader);
  }

  private ClassInfo[] getInterfaces() throws IOException
  {
    ClassInfo[] result = new ClassInfo[interfaces.length];
    for (int i = 0; i < interfaces.length; i++)
      result[i] = new ClassInfo(interfaces[i], loader);
    return result;
  }

  private boolean implementsInterface(ClassInfo that) throws IOException
  {
    for (ClassInfo c = this; c != null; c = c.getSuperclass())
    {
      for (ClassInfo i : c.getInterfaces())
      {
        if (i.type.equals(that.type) || i.implementsInterface(that))
          return true;
      }
    }
    return false;
  }

  private boolean isSubclassOf(ClassInfo that) throws IOException
  {
    for (ClassInfo c = this; c != null; c = c.getSuperclass())
    {
      if (c.type.equals(that.type))
        return true;
    }
    return false;
  }

  /**
   * Same meaning as Class.isAssignableFrom: true when a value of that type can be stored in a
   * variable of this type.
   */
  boolean isAssignableFrom(ClassInfo that) throws IOException
  {
    if (this.type.equals(that.type) || "java/lang/Object".equals(this.type.getInternalName()))
      return true;
    if (that.isSubclassOf(this))
      return true;
    if (this.isInterface() && that.implementsInterface(this))
      return true;
    // An interface extends its super interfaces, so they are assignable from it as well.
    if (that.isInterface() && this.isInterface())
    {
      for (ClassInfo i : that.getInterfaces())
      {
        if (this.isAssignableFrom(i))
          return true;
      }
    }
    return false;
  }

  @Override
  public String toString()
  {
    return type.getInternalName();
  }
}
