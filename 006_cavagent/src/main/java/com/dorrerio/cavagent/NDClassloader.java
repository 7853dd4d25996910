package com.dorrerio.cavagent;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the agent, ndmain and ndutil jars together, so their classes see each other; it
 * delegates to its parent first.
 */
public class NDClassloader extends URLClassLoader
{
  static
  {
    ClassLoader.registerAsParallelCapable();
  }

  public NDClassloader(URL[] urls, ClassLoader parent)
  {
    super(urls, parent);
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
  {
    Class<?> c = super.loadClass(name, resolve);
    if (NDAgentMain.enableclassloaderlogs)
      System.out.println("NDClassloader : loaded " + name + " from " + c.getClassLoader());
    return c;
  }
}
