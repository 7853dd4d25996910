/*
 * Holds the fully qualified name of a class with descriptions of its fields and methods;
 * NDClassMetaDetailsProvider.sendMetaDataResp serializes it with Gson into the JSON body of the
 * reply.
 */
package com.dorrerio.ndutils.sourcecode;

import java.util.List;

public class ClassMetaDetails {

	String fqc;
	public List<VariableDetails> classFields;
	public List<MethodMetaDetails> methods;
	public String getFqc() {
		return fqc;
	}
	public void setFqc(String fqc) {
		this.fqc = fqc;
	}
	public List<VariableDetails> getClassFields() {
		return classFields;
	}
	public void setClassFields(List<VariableDetails> classFields) {
		this.classFields = classFields;
	}
	
	
	public List<MethodMetaDetails> getMethods() {
		return methods;
	}
	public void setMethods(List<MethodMetaDetails> methods) {
		this.methods = methods;
	}
}
