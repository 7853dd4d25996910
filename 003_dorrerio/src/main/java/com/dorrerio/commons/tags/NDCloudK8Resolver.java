/*
 * Tag resolver whose initialize does nothing and whose resolve returns null for every tag name.
 */
package com.dorrerio.commons.tags;

public class NDCloudK8Resolver extends NDAbstractTagsResolver
{

  @Override
  public void initialize(String fileOrService)
  {
  }

  @Override
  public String resolve(String tagName) throws Exception
  {
    return null;
  }
}
