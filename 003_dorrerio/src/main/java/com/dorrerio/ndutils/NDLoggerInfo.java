/*
 * A plain holder pairing a class name with a class loader and a `Class` object. Every field starts
 * null and is reached only through its getter and setter.
 */
package com.dorrerio.ndutils;

public class NDLoggerInfo
{
  private String clname = null;
  private ClassLoader loader = null;
  private Class clazz = null;

  public String getClname() {
    return this.clname;
  }
  public void setClname(String clname) {
    this.clname = clname;
  }
  public ClassLoader getLoader() {
    return this.loader;
  }
  public void setLoader(ClassLoader loader) {
    this.loader = loader;
  }
  public Class getClazz() {
    return this.clazz;
  }
  public void setClazz(Class clazz) {
    this.clazz = clazz;
  }
}
