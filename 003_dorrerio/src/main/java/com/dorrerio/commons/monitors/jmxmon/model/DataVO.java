/*
 * Holds one attribute reading: its name, type code, position index, current and previous value,
 * ordered by index.
 */
package com.dorrerio.commons.monitors.jmxmon.model;

public class DataVO implements Comparable<DataVO>{

	private int type;
	private Object value;
	private String attrName; //attribute name
	private int index;
	
	/**
	 * Changed only through setPrevValue; setValue does not move the old value here.
	 */
	private Object prevValue;

	public DataVO(String attrName, int type, int index) 
	{
		this.attrName = attrName;
		this.index = index;
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	

	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Object getPrevValue() {
		return prevValue;
	}

	public void setPrevValue(Object prevValue) {
		this.prevValue = prevValue;
	}
	

	@Override
	public String toString() {
		// Gives name:index:type:value, such as "heap:3:1:512".
		return attrName + ':' + index +  ':' + type +  ':' + value;
	}

	@Override
	public int compareTo(DataVO obj) {
		// Subtracts indices, so index 2 against 5 gives -3 and 2 sorts first.
		int compareCount = obj.getIndex();
		return this.getIndex() - compareCount;
	}
}
