/*
 * Declares an empty public class with no fields or methods.
 */
package com.dorrerio.ndutils;

public class NDAppLogAppender {
}
