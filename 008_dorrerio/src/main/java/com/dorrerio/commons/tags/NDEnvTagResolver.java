/*
 * Resolves a tag key from the process environment, passing keys that contain a dollar sign to a
 * shared utility and reading all other keys directly with System.getenv.
 */
package com.dorrerio.commons.tags;

import com.dorrerio.commons.Utils;

public class NDEnvTagResolver extends NDAbstractTagsResolver{
  
  @Override
  public void initialize(String name) {
   
  }

  @Override
  public String resolve(String tagKey) throws Exception{
    try {
      if(tagKey.contains("$")) // either user want to use OS function or System Environment
      {
        return Utils.resolveFromEnvironment(tagKey);
      }
      else
      {  
        String value = System.getenv(tagKey);
        if(value == null)
        {
          throw new ValueNotFoundAtNamespace("value not present in environment variables");
        }
        return value;
      }
      
    } catch (Exception e) {
      // A missing variable and any other failure end here, so callers get null rather than an
      // exception.
      return null;
    }
  }
}
