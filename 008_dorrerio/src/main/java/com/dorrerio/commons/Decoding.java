package com.dorrerio.commons;

public class Decoding 
{
  /**
   * Reverses encodeForTierCalls; an input that already contains "&#95;" also turns it into '_'.
   */
  public static String decodeForTierCalls(String name)
  {
    name = name.replaceAll("&#95;", "_");
    return name;
  }
}
