/*
 * Runs a command line and returns its standard output as the tag value.
 */
package com.dorrerio.commons.tags;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/*This Class is used to extract output of script provided by user*/
public class NDScriptTagResolver extends NDAbstractTagsResolver{

  
  @Override
  public void initialize(String name)  {
    
    try{
     
      String command = name;
      Process p = Runtime.getRuntime().exec(command);
      
    } 
    catch(Exception e){
    
    }
  }

  @Override
  public String resolve(String name) throws Exception {
    
    try{
      String tagStr = "";
      String tagValue ="";
      String command = name;
      // Runtime.exec splits the string on whitespace, so 'path key' runs the script at path with
      // key as its argument.
      Process p = Runtime.getRuntime().exec(command);
      InputStream ip = p.getInputStream();
      try (BufferedReader read = new BufferedReader(new InputStreamReader(ip))) {
      
      while ((tagStr = read.readLine()) != null) {
        // Lines are joined without separators, so output 'a' then 'b' gives 'ab'.
        tagValue += tagStr;
      } 
      } finally {
        p.getOutputStream().close();
        p.getErrorStream().close();
        p.waitFor();
      }
      return tagValue;
    }catch(Exception e){
      
      // Any failure, including a command that cannot start, gives null.
      return null;
    }
  }
}
