/*
 * Sets the contract shared by every tag resolver: initialize with a name, then resolve a key to a
 * value.
 */
package com.dorrerio.commons.tags;

public abstract class NDAbstractTagsResolver {
  
  public abstract String resolve(String name) throws Exception;
  
  public abstract void initialize(String name);
  
}
