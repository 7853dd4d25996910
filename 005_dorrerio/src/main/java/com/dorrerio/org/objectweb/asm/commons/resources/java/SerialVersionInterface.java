/*
 * An interface extending Serializable with one abstract method that takes an Object array.
 */
package com.dorrerio.org.objectweb.asm.commons.resources.java;

import java.io.Serializable;

@SuppressWarnings("serial")
interface SerialVersionInterface extends Serializable {
  
  void someMethod(Object[] objects);
}
