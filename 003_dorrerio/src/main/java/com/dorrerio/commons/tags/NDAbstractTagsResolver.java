package com.dorrerio.commons.tags;

/**
 * Methods are package-private, so only classes in this package can call or override them.
 */
public abstract class NDAbstractTagsResolver
{

  /*This will initialize the resolver if required. provide filename in case of file type resolver, service name in case of remoteservice type resolver*/
  abstract void initialize (String fileOrService);
  
  /*This will take the tagName to resolve.*/
  abstract String resolve (String tagName) throws Exception;
}
