/*
 * Turns a comma-separated list of tag specifications into a JSON object of resolved key/value
 * pairs. processTags splits the input, and resolvedTags parses each entry as
 * key=namespace:sourceKey[:source...], picks a resolver by namespace (environment, property files,
 * scripts, cloud metadata scripts, inline, system facts) and appends an NDTag to the per-call
 * list. convertToJSON then sanitizes keys and values and serializes them sorted by key. The
 * resolvers and the property-file cache are static and so shared by all instances, while fileType,
 * propertyFile and fileName are scratch fields overwritten for each tag. Malformed or failing
 * entries are silently dropped.
 */
package com.dorrerio.commons.tags;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class NDTagsProcessor {

  /**
   * Numbers each accepted tag; it is never reset, so ids keep rising across processTags calls on
   * the same instance.
   */
  private int ndTagIdCounter = 0;
  private static NDAbstractTagsResolver instanceOfNDEnvTagResolver = new NDEnvTagResolver(); // object of Environment resolver
  /**
   * Shared by all instances and pointed at a new file by initialize for every nds lookup.
   */
  private static NDAbstractTagsResolver instanceOfNDPropertyBasedResolver = new NDPropertyBasedResolver(); // object of Property file resolver
  private static NDAbstractTagsResolver instanceOfNDScriptTagResolver = new NDScriptTagResolver();
  private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
  private List<NDTag> listOfResolvedTags;
  /**
   * The TreeMap keeps the JSON output sorted by encoded key.
   */
  private Map<String, String> mapOfResolvedTags;
  /**
   * The property file the nds namespace consults first; it stays empty unless the constructor
   * receives a non-empty path.
   */
  private String defaultSource = ""; 
  private String propertyFile = "";
  /**
   * Base directory whose scripts subfolder holds the bundled resolver scripts; it must be set
   * before any namespace that falls back to those scripts.
   */
  public static String ndHome = null;
  /**
   * Cache of property resolvers keyed by file path and shared across instances; a file is read
   * only on its first lookup, so later edits to it are not seen.
   */
  public static Map<String, NDAbstractTagsResolver> ndPropMap = new HashMap<String, NDAbstractTagsResolver>();
  /**
   * -1 means no source type has been chosen; otherwise it holds a FileType value for the tag being
   * parsed.
   */
  private int fileType = -1;
  private String fileName = "";
  private String defaultPath = "";
  private String defaultPathForAWS = "";
  private String defaultPathForJSON = "";
  
  public NDTagsProcessor(String defaultConfigPath){
    if(defaultConfigPath != null && defaultConfigPath != "")
      defaultSource = defaultConfigPath;
  }

  public NDTagsProcessor() { }

  /**
   * Each call starts a fresh result list, so only the tags parsed in this call appear in the
   * returned JSON.
   */
  public String processTags(String tags, int outputType) {
    //create a list of resolved tags
    listOfResolvedTags = new ArrayList<NDTag>();

    //parse the tags message
    parseMessage(tags);

    // convert resolved tags to JSON
    return convertToJSON();
  }

  private void parseMessage(String tags) {
    // Commas always separate entries; unlike colons, no escape for a comma is decoded, so values
    // cannot contain one.
    String tagArray[] = tags.split(",");
    for (int i = 0; i < tagArray.length; i++) {
      resolvedTags(tagArray[i]);
    }
  }
  
  /**
   * Integer codes stored in fileType that pick how a tag's source is read.
   */
  public enum FileType
  {
    fileType_prop(0),
    fileType_script(1),
    fileType_defaultAws(2),
    fileType_json(3);
    
    public int value;
    FileType(int value) {
      this.value = value;
    }
    public int getValue() {
      return value;
    }
  }

  /*This method will extract resolvers source value and perform Processing*/
  private void resolvedTags(String tag) {

    // The parts are key=namespace, the source key, then optional sources; a colon inside any of
    // them must be written as %3A.
    String tagResolverArray[] = tag.split(":");
    fileType = -1;
    propertyFile = "";

    try {
      
      // Rejects entries with no source key, or with zero or several '=' in the first part; e.g.
      // 'zone=X:az' yields key 'zone', namespace 'X' and source key 'az', while 'a=b=c:az' fails.
      if (tagResolverArray.length < 2 || !tagResolverArray[0].contains("=") || tagResolverArray[0].indexOf("=") != tagResolverArray[0].lastIndexOf("=") || tagResolverArray[1].trim().isEmpty())
        throw new ValueNotFoundAtNamespace("Invalid tag syntax : basic conditions for tags not verified : ");

      String tagKey = tagResolverArray[0].substring(0, tagResolverArray[0].indexOf("="));
      String nameSpace = tagResolverArray[0].substring(tagResolverArray[0].indexOf("=") + 1);
      
      // Only the first source decides the file type, though every later part is also kept as a
      // source below.
      if (tagResolverArray.length >= 3) {
        
        propertyFile = tagResolverArray[2];
        String pathParts[] = propertyFile.split(Pattern.quote(File.separator));
        
        // Matches by substring on the last path element, so 'app.properties.bak' also counts as a
        // properties file.
        if(pathParts[pathParts.length-1].contains(".properties")) 
        {
          fileType = FileType.fileType_prop.getValue();
        }
        else if(pathParts[pathParts.length-1].contains(".json")) 
        {
          fileType = FileType.fileType_json.getValue();
          
          // A JSON file becomes a command line that runs the bundled JSON resolver script with the
          // file as its argument; on systems that are neither Linux nor Windows the raw path is
          // kept.
          if (System.getProperty("os.name").contentEquals("Linux"))
            propertyFile = ndHome + File.separator + "scripts" + File.separator + "jsonfilemetadataresolve.sh "+ propertyFile;
          else if (System.getProperty("os.name").contains("Windows"))
            propertyFile = ndHome + File.separator + "scripts" + File.separator + "jsonfilemetadataresolve.bat "+ propertyFile;
        }
        else if(pathParts[pathParts.length-1].contains(".sh") || pathParts[pathParts.length-1].contains(".bat")) 
        {
          fileType = FileType.fileType_script.getValue();
        }
        else {
          
          // no known extension: detect the file type from its first line
          BufferedReader text = new BufferedReader(new FileReader(propertyFile));
          String readText;
          try {
            readText = text.readLine();
          } finally {
            text.close();
          }
          // A brace anywhere in the first line means JSON, a shebang or '@' means script, and
          // anything else is treated as properties.
          if(readText.contains("{")){
            
            fileType = FileType.fileType_json.getValue();
            if (System.getProperty("os.name").contentEquals("Linux"))
              propertyFile = ndHome + File.separator + "scripts" + File.separator + "jsonfilemetadataresolve.sh "+ propertyFile;
            else if (System.getProperty("os.name").contains("Windows"))
              propertyFile = ndHome + File.separator + "scripts" + File.separator + "jsonfilemetadataresolve.bat "+ propertyFile;
          }
          else if(readText.contains("#!") || readText.contains("@")){
            
            fileType = FileType.fileType_script.getValue();
            } 
            else{
              
              fileType = FileType.fileType_prop.getValue();
            }
        }

      }
      // we are handling this case when file path is not provided and source is a cloud then we
      // need to execute custom script for finding details from cloud
      else{
        
        // Only cloud namespaces get a default here: the bundled cloud script, which
        // resolverForCloud picks later.
        if(propertyFile.contentEquals("") && (nameSpace.equals(NDTag.TagNameSpace.namespace_aws.name) || nameSpace.equals(NDTag.TagNameSpace.namespace_azure.name) || nameSpace.equals(NDTag.TagNameSpace.namespace_gcp.name))){
          fileType = FileType.fileType_defaultAws.getValue();
        }
      }
      
      
      if (tagKey.trim().isEmpty() || !checkNameSpace(nameSpace))
        throw new ValueNotFoundAtNamespace("Invalid tag syntax : ");
       
      String tagKeyInSource = tagResolverArray[1];
      // For example, 'a%3Ab' becomes 'a:b'.
      tagKeyInSource = tagKeyInSource.replaceAll("%3A", ":");
      String[] tagSources = null;

      //single or multiple sources were provided
      if (tagResolverArray.length > 2) {
        // Holds every part after the source key, in order, for namespaces that try several
        // sources.
        tagSources = new String[tagResolverArray.length - 2];
        for (int i = 2; i < tagResolverArray.length; i++)
          tagSources[i - 2] = tagResolverArray[i].replaceAll("%3A", ":");
      }

      String tagValue = null;

      //if tag created successfully, set the details and increment tag id
      NDTag tagObject = new NDTag();

      /* Resolver Objects determined according to source given */

      //if source is the system environment, search in environment
      if (nameSpace.equals(NDTag.TagNameSpace.namespace_enviournment.name)) {
        
        tagValue = instanceOfNDEnvTagResolver.resolve(tagKeyInSource);
        // A missing variable leaves the value null; the tag is kept but left out of the JSON.
        tagObject.setValue(tagValue);
      }

      //if source is nds default resolver, 
      else if (nameSpace.equals(NDTag.TagNameSpace.namespace_nds.name)) 
      {
        // The constructor's default file is tried before any sources listed in the tag.
        if (defaultSource != "")
        {
          instanceOfNDPropertyBasedResolver.initialize(defaultSource);
          tagValue = instanceOfNDPropertyBasedResolver.resolve(tagKeyInSource);
        }

        //if there are multiple resolver location that user passed, fetch the value in that order
        for (int j = 0; (tagValue == null) && (tagSources != null) && j < tagSources.length; j++, tagValue = instanceOfNDPropertyBasedResolver.resolve(tagKeyInSource))
        {
          // The for-update resolves right after each initialize: with sources [a, b], a is loaded
          // and queried, and b is tried only if a gave null; the loop stops at the first non-null
          // value.
          instanceOfNDPropertyBasedResolver.initialize(tagSources[j]);
        }
        
        tagObject.setValue(tagValue);
      }

      else if (nameSpace.equals(NDTag.TagNameSpace.namespace_inline.name)) {
        
        // The source key itself is the value, so an inline entry whose source key is '1.2' stores
        // '1.2'.
        tagObject.setValue(tagKeyInSource);
      }
      
      else if (nameSpace.equals(NDTag.TagNameSpace.namespace_aws.name)) {
        
        if (System.getProperty("os.name").contentEquals("Linux"))
          fileName = "awsmetadataresolver.sh";
        else if (System.getProperty("os.name").contains("Windows"))
          fileName = "awsmetadataresolver.bat";
        
        // Passes the CAV_APP_AGENT_ENV_NAME environment value as an extra argument; if it is
        // unset, the text 'null' is appended.
        resolverForCloud(tagObject, propertyFile, tagKey, tagKeyInSource + " " + System.getenv("CAV_APP_AGENT_ENV_NAME"), fileName);
        
      }
      
      else if (nameSpace.equals(NDTag.TagNameSpace.namespace_kubernetes.name)) 
      {
        // Kubernetes needs an explicit properties or JSON file; a script or no file drops the tag.
        if(fileType == FileType.fileType_prop.getValue()){
          tagObject.setValue(propFile(propertyFile, tagKey, tagKeyInSource));
        }
        else if(fileType == FileType.fileType_json.getValue()){
          tagObject.setValue(scriptFile(propertyFile, tagKey, tagKeyInSource));
        }
        else{
          throw new ValueNotFoundAtNamespace("Invalid file Type");
        }
      }
      
      else if(nameSpace.equals(NDTag.TagNameSpace.namespace_gcp.name)) {
        
        if (System.getProperty("os.name").contentEquals("Linux"))
          fileName = "gcpmetadataresolve.sh";
        else if (System.getProperty("os.name").contains("Windows"))
          fileName = "gcpmetadataresolve.bat";
        
        resolverForCloud(tagObject, propertyFile, tagKey, tagKeyInSource, fileName);
        
      }
      
      else if(nameSpace.equals(NDTag.TagNameSpace.namespace_azure.name)) {
        
        if (System.getProperty("os.name").contentEquals("Linux"))
          fileName = "azuremetadataresolve.sh";
        else if (System.getProperty("os.name").contains("Windows"))
          fileName = "azuremetadataresolve.bat";
        
        resolverForCloud(tagObject, propertyFile, tagKey, tagKeyInSource, fileName);
        
      }
      else if(nameSpace.equals(NDTag.TagNameSpace.namespace_prop.name)) {
        
        tagObject.setValue(propFile(propertyFile, tagKey, tagKeyInSource));
        
      }
      else if(nameSpace.equals(NDTag.TagNameSpace.namespace_sys.name)) {
        
        // With no file, four keys have built-in answers and any other key is passed to the bundled
        // sample script; with a file, that file runs as a script.
        if(propertyFile.contentEquals("")){
          if(tagKeyInSource.contentEquals("agentType")){
            tagObject.setValue("JAVA");
          }
          else if(tagKeyInSource.contentEquals("machineType")){
            tagObject.setValue(System.getProperty("os.name"));
          }
          else if(tagKeyInSource.contentEquals("os")){
            tagObject.setValue(System.getProperty("os.name"));
          }
          else if(tagKeyInSource.contentEquals("version")){
            tagObject.setValue(System.getProperty("java.version"));
          }
          else {
        
          if (System.getProperty("os.name").contentEquals("Linux"))
          fileName = "samplescript.sh";
          else if (System.getProperty("os.name").contains("Windows"))
          fileName = "samplescript.bat";
    
          defaultPath = ndHome + File.separator + "scripts" + File.separator + fileName;
          tagObject.setValue(scriptFile(defaultPath, tagKey, tagKeyInSource));
          }
        }
        else{
          tagObject.setValue(scriptFile(propertyFile, tagKey, tagKeyInSource));
        }
        
      }
        
      tagObject.setKey(tagKey);
      tagObject.setNamespace(nameSpace);
      tagObject.setId(++ndTagIdCounter);
      listOfResolvedTags.add(tagObject);
    } catch (Exception e) {
      
    }
  }
  
  /**
   * Returns null for an empty path; otherwise it uses or creates the cached resolver for that
   * path, and rewraps any failure so that resolvedTags drops the tag.
   */
  private String propFile(String propertyFile, String tagKey,
      String tagKeyInSource) throws Exception{
    
    String tagValue = null;
    try{
      
      if(propertyFile != "") {
        
        // reuse a cached resolver for this file if present
        if(ndPropMap.containsKey(propertyFile)){
          
          tagValue = ndPropMap.get(propertyFile).resolve(tagKeyInSource);
        }
        else{
          
          NDAbstractTagsResolver fileResolver = new NDPropertyBasedResolver(propertyFile);
          ndPropMap.put(propertyFile, fileResolver);
          
          tagValue = fileResolver.resolve(tagKeyInSource);
        }
      }
      
      return tagValue;
    }
    catch (Exception e) {
      
      throw new ValueNotFoundAtNamespace("value not found in propFile: ");
    }
  }
  
  /**
   * The path is started once through initialize without the key, then again with the key appended;
   * only the second run's output is returned. For a JSON file, propertyFile already holds 'script
   * file', so the command becomes 'script file key'.
   */
  private String scriptFile(String propertyFile, String tagKey,
      String tagKeyInSource) throws Exception {
    
    String tagValue  = null;
    try{
      
      if(propertyFile != "") {
        
        instanceOfNDScriptTagResolver.initialize(propertyFile);
        tagValue = instanceOfNDScriptTagResolver.resolve(propertyFile + " " +tagKeyInSource);
      }
      return tagValue;

    }catch(Exception e){
      
      throw new ValueNotFoundAtNamespace("value not found at script file : ");
    }
  }
  
  /**
   * Dispatches on the fileType set by resolvedTags: property files are queried by key, user
   * scripts and wrapped JSON commands are run with the key, and the default case runs the bundled
   * script named by filename under ndHome/scripts.
   */
  private void resolverForCloud(NDTag tagObject, String propertyFile,
      String tagKey, String tagKeyInSource, String filename) throws Exception {

    if(fileType == FileType.fileType_prop.getValue())
    {
      tagObject.setValue(propFile(propertyFile, tagKey, tagKeyInSource));
    }
    else if(fileType == FileType.fileType_script.getValue())
    {
      tagObject.setValue(scriptFile(propertyFile, tagKey, tagKeyInSource));
    }
    else if(fileType == FileType.fileType_defaultAws.getValue())
    {
      if (System.getProperty("os.name").contentEquals("Linux"))
        fileName = filename;
      else 
        fileName = filename;
      defaultPathForAWS = ndHome + File.separator + "scripts" + File.separator + fileName;
      tagObject.setValue(scriptFile(defaultPathForAWS, tagKey, tagKeyInSource));
    }
    else if(fileType == FileType.fileType_json.getValue())
    {
      if (System.getProperty("os.name").contentEquals("Linux"))
        fileName = "jsonfilemetadataresolve.sh";
      else 
        fileName = "jsonfilemetadataresolve.bat";
     
      defaultPathForJSON = ndHome + File.separator + "scripts" + File.separator + fileName;
      tagObject.setValue(scriptFile(propertyFile, tagKey, tagKeyInSource));
    }
     
  }

  /**
   * Tags with a null value are skipped, and a later tag whose encoded key equals an earlier one
   * replaces it; any failure returns an empty string.
   */
  private String convertToJSON() {
    String json = "";

    try {
      //convert resolved tags to JSON
      mapOfResolvedTags = new TreeMap<String, String>();

      for (int i = 0; i < listOfResolvedTags.size(); i++) {
        NDTag ndTag = listOfResolvedTags.get(i);
        if (ndTag.getValue() != null) {
        String encodedKey = encode(ndTag.getKey());
        String encodedValue = encode(ndTag.getValue());
        mapOfResolvedTags.put(encodedKey , encodedValue);
        }
      }
      
      json = gson.toJson(mapOfResolvedTags);
      json = json.replace("\\\\", "\\");
    } catch (Exception e) {
    }
    
    return json;
  }
  
  /**
   * Maps each character below code 256 through a table that turns double and single quotes, comma,
   * colon, semicolon, braces, pipe, tab, space and backslash into '_'. Higher codes fall outside
   * the table and are copied unchanged. For example, 'us east:1' becomes 'us_east_1'.
   */
  public static String encode(String value) 
  {
    StringBuffer sb1 = new StringBuffer();
    int[] encodedArr = new int[256]; 
    for(int i=0; i< 256 ; i++ ){
    encodedArr[i] = i;
    encodedArr['"'] = '_';
    encodedArr['\''] = '_';
    encodedArr[','] = '_';
    encodedArr[':'] = '_';
    encodedArr[';'] = '_';
    encodedArr['{'] = '_';
    encodedArr['|'] = '_';
    encodedArr['}'] = '_';
    encodedArr['\t'] = '_';
    encodedArr[' '] = '_';
    encodedArr['\\'] = '_';
    }
    
    for(int i=0; i< value.length(); i++ )
      try{
        sb1.append((char)encodedArr[value.charAt(i)]); 
      }
      catch(Exception e){
        sb1.append(value.charAt(i));
      }
      return sb1.toString();
  }
  
  /**
   * Accepts exactly the nine namespaces that resolvedTags dispatches on; any other name rejects
   * the tag.
   */
  private boolean checkNameSpace(String nameSpace) {
    if (nameSpace.equals(NDTag.TagNameSpace.namespace_inline.name))
    {
      return true;
    }
    else if (nameSpace.equals(NDTag.TagNameSpace.namespace_enviournment.name))
    {
      return true;
    }
    else if (nameSpace.equals(NDTag.TagNameSpace.namespace_nds.name))
    {
      return true;
    }
    else if (nameSpace.equals(NDTag.TagNameSpace.namespace_aws.name))
    {
      return true;
    }
    else if (nameSpace.equals(NDTag.TagNameSpace.namespace_prop.name))
    {
      return true;
    }
    else if (nameSpace.equals(NDTag.TagNameSpace.namespace_sys.name))
    {
      return true;
    }
    else if (nameSpace.equals(NDTag.TagNameSpace.namespace_kubernetes.name))
    {
      return true;
    }
    else if (nameSpace.equals(NDTag.TagNameSpace.namespace_gcp.name))
    {
      return true;
    }
    else if (nameSpace.equals(NDTag.TagNameSpace.namespace_azure.name))
    {
      return true;
    }
    return false;
  }
}
