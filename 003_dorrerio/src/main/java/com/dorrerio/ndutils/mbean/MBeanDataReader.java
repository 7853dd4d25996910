/*
 * Contract for loading collected data into a model.
 */
package com.dorrerio.ndutils.mbean;

public interface MBeanDataReader {
  public void getAndSetModelData() throws Exception;
}
