package com.dorrerio.ndutils.sourcecode;

/**
 * Name and type name of one class field, method argument or local variable, serialized by Gson
 * into the class meta data response.
 */
public class VariableDetails {

	String name;
	String type;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
