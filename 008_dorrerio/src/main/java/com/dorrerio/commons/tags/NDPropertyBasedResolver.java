/*
 * Resolves tag keys from one file chosen by initialize, which reads the file as raw text and, when
 * that text looks like key/value pairs, also as Properties. resolve answers by key from the
 * Properties, or falls back to the trimmed raw text.
 */
package com.dorrerio.commons.tags;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/*This class is used to find values from property files*/
public class NDPropertyBasedResolver extends NDAbstractTagsResolver{
  
  private File inputFile;
  private Properties prop = null; 
  private FileInputStream fin  = null;
  private String data = "";
  
  public NDPropertyBasedResolver(){}
  
  public NDPropertyBasedResolver(String name)
  {
    initialize(name);
  }
  
  @Override
  public void initialize(String fileAddr) {
    try {
      
      inputFile = new File(fileAddr);
      
      if (!inputFile.canRead()){
        throw new FileSystemNotFoundException();
      }
      fin = new FileInputStream(inputFile);
      
      data = new String (Files.readAllBytes(Paths.get(fileAddr)));
      
      // Text holding '=' or ':' or an inner line break is parsed as Properties, so a file holding
      // just 'eu-west' is not.
      if(data.contains("=") || data.contains(":") || data.trim().contains("\n")){
        prop = new Properties(); 
        prop.load(fin);
      }
        
    } catch (Exception e) {
      // Clearing both stores here makes later resolve calls return null.
      prop = null;
      data = null;
    } finally {
      if (fin != null) {
        try {
          fin.close();
        } catch (Exception ignored) {
        }
      }
      
    }
  }

  @Override
  public String resolve(String tagKey) throws Exception {
    
    String value = null;
    boolean isTagValueResolved = false;
    
    try
    {
      // if file has no key/value separator, the whole content is the value
      if(prop==null){
        value = data == null ? null : data.trim();
      }
      else{

        value = prop.getProperty(tagKey);
      }

      if(value !=null ){
        isTagValueResolved = true;
      }
      if(!isTagValueResolved){
        // Caught just below, so a missing key returns null.
        throw new ValueNotFoundAtNamespace("value not present in file : " + inputFile);
      }      
    }catch (Exception e) {
    }
    finally {
      if (fin != null)
        fin.close();
    }
    
    return value;
  }
}
