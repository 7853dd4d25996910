/*
 * Groups NDMethodMonitorData objects for one method ID in a concurrent map keyed by Long, created
 * with initial capacity 100.
 */
package com.dorrerio.ndutils;

public class NDMethodMonitorDataModel {
  private int methodID = -1;
  private java.util.concurrent.ConcurrentHashMap<Long, NDMethodMonitorData> methodDataMap = null;

  public NDMethodMonitorDataModel(int mId) {
    this.methodID = mId;
    methodDataMap = new java.util.concurrent.ConcurrentHashMap<Long, NDMethodMonitorData>(100);
  }

  public int getMethodID() {
    return methodID;
  }

  /**
   * Returns the live map, so entries callers add or remove are seen by every holder.
   */
  public java.util.concurrent.ConcurrentHashMap<Long, NDMethodMonitorData> getMethodDataMap() {
    return methodDataMap;
  }

 
}
