/*
 * Holds one keyword's file details: file name, size, lmd and content. The two-argument constructor
 * URL-decodes the value and parses it, while toString gives only the keyword name.
 */
package com.dorrerio.ndutils;

import java.net.URLDecoder;

/**
 * The Model Class for list of files
 */

public class NDKeywordFileModel {
  private String keywordName = "";
  private String fileName = "";
  private String lmd = "";
  private int size = 0;
  private String fileContent = "";
  
  public NDKeywordFileModel(String keywordName, String encodedKeywordValue) {
	  this.keywordName   = keywordName;
	  // The one-argument URLDecoder.decode uses the platform default charset.
	  String keywordRecieved = URLDecoder.decode(encodedKeywordValue);
	  parseKeywordFields(keywordRecieved);
  }
  
  public NDKeywordFileModel(String keywordName) {
	  this.keywordName   = keywordName;	  
  }
  
  public String toString() 
  {
    return (keywordName);
  }
  
  public String getKeywordName(){
	  return keywordName;
  }

  public void setKeywordName(String keywordName) {
	  this.keywordName = keywordName;
  }
  
  public String getLmd() {
	  return lmd; 
  }
  
  public void setLmd(String lmd) {
	  this.lmd = lmd;
  }

  public int getSize() {
	  return size;
  }
  
  public void setSize(int size) {
	  this.size = size;
  }

  public String getFileContent() {
	  return fileContent;
  }
  
  public void setFileContent(String fileContent) {
	  this.fileContent = fileContent;
  }
  
  public String getFileName() {
	  return fileName;
  }
  
  public void setFileName(String fileName) {
	  this.fileName = fileName;
  }

  public void parseKeywordFields(String keywordValue) {
	 // Field 0 is the file name, and later fields are key=value pairs. For example,
	 // "a.jar;size=120;lmd=x" gives fileName a.jar, size 120 and lmd x.
	 String[] allFields = keywordValue.split(";");
	 
	 for(int i = 0 ; i < allFields.length ; i++) 
	 {
		 if(i == 0) 
		 {
			 fileName = allFields[0];
		 } 
		 else 
		 {
			 // Keys are trimmed but values are not, and unknown keys are skipped. For a size or
			 // lmd field with no '=', reading index 1 throws ArrayIndexOutOfBoundsException. A
			 // non-numeric size throws NumberFormatException.
			 String[] keywithValue = allFields[i].split("=");
			 
			 if("size".equals(keywithValue[0].trim().toString()))
			 {
				 size = Integer.parseInt((keywithValue[1].toString()));	 
			 }
			 
			 if("lmd".equals(keywithValue[0].trim().toString()))
			 {
				 lmd = (keywithValue[1].toString());
			 }
		 }
	 }
	 
  }
}
