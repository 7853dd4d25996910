package com.dorrerio.ndutils.sourcecode;

import java.util.List;

/**
 * Name, descriptor, line range, arguments and local variables of one method, serialized by Gson
 * into the class meta data response.
 */
public class MethodMetaDetails {

	String name;
	String signature;
	int startLineNo;
	int endLineNo;
	public List<VariableDetails> methodArgs;
	public List<VariableDetails> localVar;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public int getStartLineNo() {
		return startLineNo;
	}
	public void setStartLineNo(int startLineNo) {
		this.startLineNo = startLineNo;
	}
	public int getEndLineNo() {
		return endLineNo;
	}
	public void setEndLineNo(int endLineNo) {
		this.endLineNo = endLineNo;
	}
}
