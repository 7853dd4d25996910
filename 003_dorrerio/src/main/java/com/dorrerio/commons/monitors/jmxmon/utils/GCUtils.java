/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.dorrerio.commons.monitors.jmxmon.utils;

public class GCUtils 
{
}
