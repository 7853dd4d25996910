package com.dorrerio.ndutils.sourcecode;

/**
 * Settings of one source code pattern line ("pattern|enable|operation"): whether the pattern is
 * applied (above 0) and how class names are matched (0 contains, 1 startsWith, 2 endsWith,
 * 3 equals).
 */
public class PatternProperties
{
  int applyCurrPattern;
  int operationMode;

  /**
   * A value that is not a number throws NumberFormatException, and the caller drops the line.
   */
  public PatternProperties setProperties(String operation, String enable)
  {
    operationMode = Integer.parseInt(operation.trim());
    applyCurrPattern = Integer.parseInt(enable.trim());
    return this;
  }

  @Override
  public String toString() {
    return "enable=" + applyCurrPattern + ", operation=" + operationMode;
  }
}
