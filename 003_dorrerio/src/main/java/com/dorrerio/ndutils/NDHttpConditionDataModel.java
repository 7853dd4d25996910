package com.dorrerio.ndutils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This holds the per-thread NDHttpConditionMonitorData of one HTTP condition ID. The map is
 * concurrent, so entries can be added from several threads.
 */
public class NDHttpConditionDataModel {

	private int httpConditionID = -1;
	private ConcurrentHashMap<Long, NDHttpConditionMonitorData> conditionDataMap = null;

	public NDHttpConditionDataModel(int Id){
		httpConditionID = Id;
		conditionDataMap = new ConcurrentHashMap<Long, NDHttpConditionMonitorData>(100);
	}

	public int getHttpConditionID() {
		return httpConditionID;
	}

	public ConcurrentHashMap<Long, NDHttpConditionMonitorData> getConditionDataMap() {
		return conditionDataMap;
	}
}
