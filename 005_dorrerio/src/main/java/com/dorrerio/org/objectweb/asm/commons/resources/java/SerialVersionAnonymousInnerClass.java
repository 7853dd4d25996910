/*
 * A Serializable class whose static field holds an instance of an empty anonymous subclass of
 * itself.
 */
package com.dorrerio.org.objectweb.asm.commons.resources.java;

import java.io.Serializable;

@SuppressWarnings("serial")
class SerialVersionAnonymousInnerClass implements Serializable {
  
  public static final SerialVersionAnonymousInnerClass anonymousInnerClass = new SerialVersionAnonymousInnerClass() {
    
  };
  
  public void someMethod() {}
}
