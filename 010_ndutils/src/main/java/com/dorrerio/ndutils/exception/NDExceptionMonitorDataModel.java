/*
 * Pairs an exception ID with a concurrent map from Long keys to NDExceptionData, created with
 * initial capacity 100; the map itself is handed out for callers to fill and read.
 */
package com.dorrerio.ndutils.exception;

import java.util.concurrent.ConcurrentHashMap;

public class NDExceptionMonitorDataModel {
	
	private int exceptionID = -1;
	private ConcurrentHashMap<Long, NDExceptionData> exceptionDataMap = null;
	
	public NDExceptionMonitorDataModel(int Id){
		exceptionID = Id;
		exceptionDataMap = new ConcurrentHashMap<Long, NDExceptionData>(100);
	}
	
	public int getExceptionID() {
		return exceptionID;
	}
	
	public ConcurrentHashMap<Long, NDExceptionData> getExceptionDataMap() {
		return exceptionDataMap;
	}
	
	
	

}
