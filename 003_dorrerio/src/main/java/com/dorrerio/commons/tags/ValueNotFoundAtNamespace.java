/*
 * Checked exception carrying a message, thrown when a tag is invalid or its value cannot be found.
 */
package com.dorrerio.commons.tags;

public class ValueNotFoundAtNamespace extends Exception
{
  public ValueNotFoundAtNamespace(String e)
  {
    super(e);
  }
}
