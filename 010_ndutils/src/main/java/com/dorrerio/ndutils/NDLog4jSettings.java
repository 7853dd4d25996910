/*
 * Declares an empty class with no fields or methods.
 */
package com.dorrerio.ndutils;

public class NDLog4jSettings
{
}
