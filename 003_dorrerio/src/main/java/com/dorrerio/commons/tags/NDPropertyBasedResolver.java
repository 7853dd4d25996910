package com.dorrerio.commons.tags;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.FileSystemNotFoundException;
import java.util.Properties;

/*
*Resolver for Resolving TagName at namespace nds(Filebased) 
*/

public class NDPropertyBasedResolver extends NDAbstractTagsResolver
{
  /**
   * These are static, so every instance shares one file and one Properties object. Each initialize
   * call switches the source for all callers.
   */
  private static File inputFile;
  private static Properties prop = new Properties();
  private static FileInputStream fin = null;
  
  
  //initialize will take filename as an input for resolving.
  @Override
  public void initialize(String fileOrService)
  {
    try
    {
        inputFile = new File(fileOrService);
        // An unreadable path returns early, but inputFile already points at it. resolve then fails
        // to open it and returns null.
        if(!inputFile.canRead())
            throw new FileSystemNotFoundException();
    }catch(Exception e)
    {
        //if file is not found then namespace nds is skipped 
        //there is nothing to do with it resolving areas from user provided code will be taken care
        return;
    }
  }

  @Override
  public String resolve(String tagName) throws Exception
  {
      String value = null;
      boolean isTagValueResolved = false;
      
      // Reloads the file on every call into the shared Properties, which is cleared first so
      // only keys from the current file are found.
      try
      {
          fin = new FileInputStream(inputFile);
          prop.clear();
          prop.load(fin);
          value = prop.getProperty(tagName);
          if(value!=null)
          {
              isTagValueResolved = true;
          }
          if(!isTagValueResolved)
          {
              throw new ValueNotFoundAtNamespace("value not present in file : " + inputFile);
          }
      } catch(Exception e)
      {
          // Lookup failures come back as null rather than being thrown.
          return value;
      }finally
      {
          if(fin != null)
              fin.close();
      }
      return value;
  }
}
