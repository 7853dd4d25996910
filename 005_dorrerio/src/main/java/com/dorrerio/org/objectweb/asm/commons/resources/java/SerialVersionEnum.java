/*
 * An enum of three constants that declares no fields or methods.
 */
package com.dorrerio.org.objectweb.asm.commons.resources.java;

@SuppressWarnings("serial")
enum SerialVersionEnum {
  V1,
  V2,
  V3;
}
