/*
 * A Serializable class with one protected static int constant and one method returning an empty
 * array.
 */
package com.dorrerio.org.objectweb.asm.commons.resources.java;

import java.io.Serializable;

@SuppressWarnings("serial")
class SerialVersionClass implements Serializable {
  @SuppressWarnings("unused")
  protected static final int someField = 32;
  
  public Object[] someMethod() {
    return new Object[0];
  }
}
