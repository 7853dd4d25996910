/*
 * Declares a body type for binary content; it adds no members of its own.
 */
package com.dorrerio.commons.messages;

public class NDMessageBinaryBody extends NDMessageBody {
}
