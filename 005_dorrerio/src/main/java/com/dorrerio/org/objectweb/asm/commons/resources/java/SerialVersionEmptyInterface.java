/*
 * An interface that extends Serializable and declares no members of its own.
 */
package com.dorrerio.org.objectweb.asm.commons.resources.java;

import java.io.Serializable;

@SuppressWarnings("serial")
interface SerialVersionEmptyInterface extends Serializable {

}
