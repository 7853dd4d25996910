package com.dorrerio.commons.tags;

/*
*Resolver for Resolving TagName at namespace env(Environment Variables) 
*/

public class NDEnvTagResolver extends NDAbstractTagsResolver
{
  /*
  @param fileOrService
  *In case of namespace Enviournment we do not need any specific file or service name.
  */
  @Override
  public void initialize(String fileOrService)
  {
    
  }

  /*
   * @param tagName It will take tagname to resolve 
   * @return String Return environment variables in form of string
   * */
  @Override
  public String resolve(String tagName) throws Exception
  {
      // A missing variable and any lookup failure both end in null, never in a thrown exception.
      try
      {
          String value = System.getenv(tagName);
          if(value == null)
              throw new ValueNotFoundAtNamespace("value not present in environment variables");
          return value;
      } catch(Exception e)
      {
          //when error occurs then there is nothing todo as we will be having default code 
          //resolving areas which is provided by the user.
          return null;
      }
  }
}
