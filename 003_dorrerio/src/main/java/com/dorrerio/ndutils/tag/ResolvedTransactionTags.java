package com.dorrerio.ndutils.tag;

/**
 * One tag resolved for the current transaction (from a header, query parameter, inline rule or
 * trace point) as a key and its value.
 */
public class ResolvedTransactionTags
{
  private String key;
  private String value;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return key + "=" + value;
  }
}
