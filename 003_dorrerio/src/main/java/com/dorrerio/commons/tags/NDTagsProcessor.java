/*
 * Turns a comma-separated list of tags of the form key=namespace:name[:source...] into a JSON
 * object mapping each tag key to its resolved value. processTags resets the result list,
 * parseMessage splits the input, resolvedTags validates and resolves each tag into an NDTag, and
 * convertToJSON filters, encodes and serializes them. The inline namespace uses the name itself as
 * the value, env reads an environment variable, and nds looks the name up in property files. Tags
 * that fail validation or resolve to nothing are left out without error.
 */
package com.dorrerio.commons.tags;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NDTagsProcessor
{
  /**
   * Not reset between processTags calls, so ids keep rising across calls on the same instance.
   */
  private int ndTagIdCounter = 0;
  /**
   * Static, so both resolvers are shared by every processor instance; the property resolver keeps
   * its file in static state, which is why initialize is called right before each of its resolve
   * calls.
   */
  private static NDAbstractTagsResolver instanceOfNDEnvTagResolver = new NDEnvTagResolver();
  private static NDAbstractTagsResolver instanceOfNDPropertyBasedResolver = new NDPropertyBasedResolver();
  private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
  private List<NDTag> listOfResolvedTags;
  private Map<String, String> mapOfResolvedTags; 
  private String defaultSource = "";

  public NDTagsProcessor( String defaultConfigPath)
  {
      if( defaultConfigPath != null && defaultConfigPath != "")
         defaultSource = defaultConfigPath;
  }
  
  public NDTagsProcessor()
  {
  }
  
  public String processTags(String tags, int outputType)
  {
      // A fresh list per call, so tags from an earlier call never reach this output.
      listOfResolvedTags = new ArrayList<NDTag>();
      //parse tags, resolve them and store the resolved tags in list
      parseMessage(tags);
      //create Json from list of resolved tags
      return convertToJSON();
  }

  private void parseMessage(String tags)
  {
      // Splitting on every comma means a comma cannot appear inside a tag; colons can be written
      // as %3A, commas have no such form.
      String[] tagArray = tags.split(",");

      for(int i=0;i<tagArray.length;i++)
      {
          resolvedTags(tagArray[i]);
      }
  }

  private void resolvedTags(String tag)
  {
      String[] tagResolverArray = tag.split(":"); 
      try
      {
          // Rejects, for example, "a=b=c:x" (two '='), "a:x" (no '='), and "a=env: " (blank name);
          // the catch below then drops the tag.
          if(tagResolverArray.length < 2 || !(tagResolverArray[0].contains("=")) 
                                         || tagResolverArray[0].indexOf("=") != tagResolverArray[0].lastIndexOf("=") 
                                         || tagResolverArray[1].trim().isEmpty())
                throw new ValueNotFoundAtNamespace("Invalid tag syntax : basic conditions for tags not verified : ");
          
          String tagKey = tagResolverArray[0].substring(0, tagResolverArray[0].indexOf("="));
          String nameSpace = tagResolverArray[0].substring(tagResolverArray[0].indexOf("=")+1);
          
          // The namespace must equal inline, env or nds exactly, and a blank key is rejected too.
          if(tagKey.trim().isEmpty() || !(nameSpace.equals(NDTag.TagNameSpace.namespace_inline.name) || nameSpace.equals(NDTag.TagNameSpace.namespace_enviournment.name) || nameSpace.equals(NDTag.TagNameSpace.namespace_nds.name)))
              throw new ValueNotFoundAtNamespace("Invalid tag syntax : ");
          
          String tagKeyInSource = tagResolverArray[1];
          tagKeyInSource = tagKeyInSource.replaceAll("%3A", ":");
          String[] tagSources  = null;
          // Any segments after the name are property file paths for nds, tried in the given order.
          if(tagResolverArray.length > 2)
          {
              tagSources = new String[tagResolverArray.length-2];
              for(int i=2; i<tagResolverArray.length; i++)
              {
                tagSources[i-2] = tagResolverArray[i].replaceAll("%3A", ":");
              }
          }
          String tagValue = null;
          NDTag tagObject = new NDTag();

          if(nameSpace.equals(NDTag.TagNameSpace.namespace_enviournment.name))
          {
              tagValue = instanceOfNDEnvTagResolver.resolve(tagKeyInSource);
              tagObject.setValue(tagValue);
          }
          else if(nameSpace.equals(NDTag.TagNameSpace.namespace_nds.name))
          {
              // The default config path, when set, is tried before the tag's own sources.
              if(defaultSource != "") {
                  instanceOfNDPropertyBasedResolver.initialize(defaultSource);
                  tagValue = instanceOfNDPropertyBasedResolver.resolve(tagKeyInSource);
              }
            // Stops at the first file giving a non-null value; with sources a and b, b is read
            // only if the name is not found through the default path or a.
            for(int j=0;tagValue == null && tagSources != null && j<tagSources.length;j++)
            {
                instanceOfNDPropertyBasedResolver.initialize(tagSources[j]);
                tagValue = instanceOfNDPropertyBasedResolver.resolve(tagKeyInSource);
            }
            tagObject.setValue(tagValue);
          }
          else if(nameSpace.equals(NDTag.TagNameSpace.namespace_inline.name))
          {
            tagObject.setValue(tagKeyInSource);
          }

            tagObject.setKey(tagKey);
            tagObject.setNamespace(nameSpace);
            // Pre-increment, so the first tag gets id 1.
            tagObject.setId(++ndTagIdCounter);
            listOfResolvedTags.add(tagObject);
            
      } catch(Exception e)
      {
          return;
      }
  }

  private String convertToJSON()
  {
      String json = "";
      try
      {
          mapOfResolvedTags = new TreeMap<String, String>();
          
          for(int i=0;i<listOfResolvedTags.size();i++)
          {
              NDTag ndTag = listOfResolvedTags.get(i);
              // Tags whose lookup found nothing are left out; the TreeMap orders keys
              // alphabetically and a repeated key keeps the last value.
              if(ndTag.getValue() != null)
              {
                  String encodedKey = encode(ndTag.getKey());
                  String encodedValue = encode(ndTag.getValue());
                  mapOfResolvedTags.put(encodedKey, encodedValue);
              }
          }
          
          json = gson.toJson(mapOfResolvedTags);
      } catch(Exception e)
      {
          // On failure the empty string is returned.
          return json;
      }
      return json;
  }

  /**
   * Replaces each character listed in the table below with an underscore and keeps all others; for
   * example "my key:1" becomes "my_key_1".
   */
  public static String encode(String value)
  {
      StringBuffer sb1 = new StringBuffer();
      int [] encodedArr = new int[256];
      for(int i=0;i<256;i++)
      {
          encodedArr[i]= i;
          encodedArr[34] = 95;      //"
          encodedArr[39] = 95;      //'
          encodedArr[44] = 95;      //,
          encodedArr[58] = 95;      //:
          encodedArr[59] = 95;      //;
          encodedArr[123] = 95;     //{
          encodedArr[124] = 95;     //|
          encodedArr[125] = 95;     //}
          encodedArr[9] = 95;       //tab's
          encodedArr[32] = 95;      //space
      }

      for(int i=0;i<value.length();i++)
      {
          try
          {
              // A char of 256 or above indexes past the table and throws, so the catch appends it
              // unchanged.
              sb1.append((char)encodedArr[value.charAt(i)]);
          } catch (Exception e)
          {
              sb1.append(value.charAt(i));
          }
      }
      return sb1.toString();
  }
}
