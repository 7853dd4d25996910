/*
 * Turns a run's transaction tags into ids and text forms: resolved key/value tags become a compact
 * "key=value&..." sequence or an encoded JSON object. Each distinct sequence, and each BT/sequence
 * pair, is mapped to a small integer id taken from shared static counters. Raw tag rules arrive as
 * "&"-separated entries of three "%20"-separated parts and are parsed into NDTag objects, BT rules
 * into a fresh list and global rules into one static list. Both id lookups are synchronized on
 * their maps, so concurrent callers with the same sequence get one id. The tag-sequence lookup
 * also stores the id as the current transaction context's meta id and, for a new sequence, calls
 * the flowpath dump with it.
 */
package com.dorrerio.ndutils.tag;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.google.gson.GsonBuilder;
import com.dorrerio.commons.tags.NDTag;
import com.dorrerio.commons.tags.NDTagsProcessor;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class NDTransactionTagsManager
{


  /**
   * True only when the text given to setEnableTagsSupport parses to 1.
   */
  public static boolean enableTagsSupport = true;
	/**
	 * Last id given to a parsed NDTag; every parse call shares it, so ids keep rising across BT
	 * and global rules and are not reused.
	 */
	private static int ndTagIdCounter = 0;
  /**
   * Each "globalRule" parse appends here, so entries from earlier calls stay in the list.
   */
  public static ArrayList<NDTag> globalTag=new ArrayList<NDTag>();
  private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();
  /**
   * Maps a tag sequence string to its id; getTagSequenceId also locks on this map.
   */
  public static transient Map<String, Integer> tagSequnceToId = new HashMap<String, Integer>();
  /**
   * Keys are "btID" when no tag sequence id is given, else "btID_tagSequenceId";
   * getPerBtTagSequenceId also locks on this map.
   */
  public static transient Map<String, Integer> perBtTagSequenceId = new HashMap<String, Integer>();
  /**
   * Starts at 3 and is incremented before use, so the first new tag sequence gets id 4.
   */
  public static AtomicInteger tagSequenceCount = new AtomicInteger(3);
  /**
   * Starts at 0 and is incremented before use, so the first pair gets id 1; both key forms share
   * this one counter.
   */
  public static AtomicInteger perBtTagSequenceCount = new AtomicInteger(0);


 /* Function | Method      : jsonOfTagSequence(TreeSet<ResolvedTransactionTags> tagSequence)
  * Params                   : tagSequence
  * Returns                  : This method return json of tag sequence
  */

public static String jsonOfTagSequence(TreeSet<ResolvedTransactionTags> tagSequence){
              // Stays empty if anything fails before the JSON is built, so callers get "" rather
              // than null on error.
              String json = "";
              try {

                String key = "",value = "";
                String encodedKey, encodedValue;
                // LinkedHashMap keeps the TreeSet's sorted order in the output; if two tags encode
                // to the same key, the later value replaces the earlier one but the key keeps its
                // first position.
                HashMap<String, String> keyValuePair = new  LinkedHashMap<String, String>();
             // iterate over the resolved tags and encode each key value pair
                for(ResolvedTransactionTags rtgs : tagSequence){
                 // build JSON
                  value = rtgs.getValue();
                  key = rtgs.getKey();
                 // encode key value
                  encodedKey = NDTagsProcessor.encode(key);
                  encodedValue = NDTagsProcessor.encode(value);
                 keyValuePair.put(encodedKey,encodedValue) ;
                }     
               json = gson.toJson(keyValuePair);
               // Gson writes each backslash in a string as two; this turns each such pair back
               // into one, so backslashes in the encoded text appear once in the result.
               json = json.replace("\\\\","\\");
              }catch (Exception ex)
              {
               if(NDBTMonitor.getBtMonitorErrorLevel() > 0)
               {
                NDListener.logBCIError(Server.TestRunIDValue, "NDTransactionTagsManager", "jsonOfTagSequence", "exception occured in creating json of tagSequence", ex);
               }
              }
           return  json;
          }

 /* Function | Method      : createTagSequenceFromResolvedTags(TreeSet<ResolvedTransactionTags> resolvedTransTags)
  * Params                   : resolvedTransTags
  * Returns                  : This method return tag sequence created from resolvedTransTags
  */

public static String createTagSequenceFromResolvedTags(TreeSet<ResolvedTransactionTags> resolvedTransTags){
            // build tag sequence from resolved Transaction Tags 
             StringBuffer tagSequence = new StringBuffer();
             // Example: tags a=1 and b=2 in set order give "a=1&b=2"; each pair is followed by
             // '&', and the last '&' is removed after the loop.
             try{
               for(ResolvedTransactionTags tag : resolvedTransTags){
                 tagSequence.append(tag.getKey());
                 tagSequence.append("=");
                 tagSequence.append(tag.getValue());
                 tagSequence.append("&");
               }
               // For an empty set the buffer is empty, so this deletes index -1 and throws; the
               // catch then leaves "" as the result.
               tagSequence.deleteCharAt(tagSequence.length()-1);
             }catch (Exception ex)
              {
               if(NDBTMonitor.getBtMonitorErrorLevel() > 0)
               {
                NDListener.logBCIError(Server.TestRunIDValue, "NDTransactionTagsManager", "createTagSequenceFromResolvedTags", "exception occured in creating tagSequence", ex);
               }
              }
           return  tagSequence.toString();
          }

 /* Function | Method      : getTagSequenceId(String tagSequnce)
  * Params                   : tagSequnce
  * Returns                  : This method return unique id generated for particular tagSequence
  */

public static int getTagSequenceId(String tagSequnce){
            // get unique id for each tag sequence generated at runtime
            int incrementedValue = 0; 
            // The check and the insert run under the same lock, so two threads with the same new
            // sequence cannot get two different ids.
            synchronized(tagSequnceToId){
             try{
                      // A known sequence reuses its stored id for the context meta id and the
                      // return value without touching the counter.
                      if(tagSequnceToId.containsKey(tagSequnce)){
                      // this tag sequence is already present 
                      NDTransactionManager.getContext().setMetaId(tagSequnceToId.get(tagSequnce));
                      return tagSequnceToId.get(tagSequnce);
                     }else{
                      // tag sequence is not present
                      // create new id and dump in file and map
                      // the dump is done inside dumpTransactionTags method
                      incrementedValue = tagSequenceCount.incrementAndGet();
                      // The mapping is stored before the dump, so if the dump or the context step
                      // throws, the id stays registered and is still returned through the catch.
                      tagSequnceToId.put(tagSequnce,incrementedValue);
                      NDFlowpathGenerator.dumpTransactionTags(incrementedValue);
                      NDTransactionManager.getContext().setMetaId(incrementedValue);
                     }
                    }catch (Exception ex)
                    {
                     if(NDBTMonitor.getBtMonitorErrorLevel() > 0)
                     {
                      NDListener.logBCIError(Server.TestRunIDValue, "NDTransactionTagsManager", "getTagSequenceId", "exception occured in getting tagSequence id", ex);
                     }
              }  
             // Holds the new id on success, or 0 if the failure came before the counter was
             // bumped, e.g. in the known-sequence branch.
             return incrementedValue;
            }
         } 

 /* Function | Method      : getPerBtTagSequenceId(int btID, int tagSequnceID)
  * Params                   : btID, tagSequnceID
  * Returns                  : This method return unique id generated for particular BT and tagSequence
  */

public static int getPerBtTagSequenceId(int btID, int tagSequnceID){
           // get unique id for each BT / tag sequence pair generated at runtime
            synchronized(perBtTagSequenceId){
             try{                        
                  int incrementedValue = 0;
                  String valueOfbtID = String.valueOf(btID);
                  String valueOfTagSequenceId = String.valueOf(tagSequnceID);
                  // An id of 0 or less means no tag sequence, so the BT id alone is the key: btID
                  // 7 gives "7", while btID 7 with sequence 4 gives "7_4".
                  if(tagSequnceID <= 0){
                   if(perBtTagSequenceId.containsKey(valueOfbtID)){
                    return perBtTagSequenceId.get(valueOfbtID);
                   }
                    incrementedValue = perBtTagSequenceCount.incrementAndGet();
                    perBtTagSequenceId.put(valueOfbtID, incrementedValue);
                    return incrementedValue;
                  }
                  else{
                   // tagSequenceId is passed

                   if(perBtTagSequenceId.containsKey(valueOfbtID + "_" + valueOfTagSequenceId)){
                    return perBtTagSequenceId.get(valueOfbtID + "_" + valueOfTagSequenceId);
                   }
                    incrementedValue = perBtTagSequenceCount.incrementAndGet();
                    perBtTagSequenceId.put(valueOfbtID + "_" + valueOfTagSequenceId,incrementedValue);
                    return incrementedValue;
                  }
                }catch (Exception ex){
                 if(NDBTMonitor.getBtMonitorErrorLevel() > 0)
                  {
                   NDListener.logBCIError(Server.TestRunIDValue, "NDTransactionTagsManager", "getPerBtTagSequenceId", "exception occured in getting getPerBtTagSequenceId", ex);
                }
             }  
            // Reached only after a caught exception; 0 is never a real id because the counter
            // starts at 0 and is incremented first.
            return 0;
           }
        }

   
  /**
   * Returns the new list for "bTRule", the shared globalTag list for "globalRule", and null for
   * any other type or on failure, e.g. null input or an entry with fewer than three parts; a bad
   * entry loses the whole BT batch, while global entries parsed before it stay in globalTag.
   */
  public static ArrayList<NDTag> parseTransactionTags(String transTags,String tagType)
  {
    if (NDSys.getBCITrace() > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDTransactionTagsManager | parseTransactionTags  | tags = "+transTags+" | tagType = "+tagType);


    try
    {
      // Example: "x%20ns%20y&p%20ns%20q" splits into two entries, each handed to
      // getObjectAfterParsing.
      String arr[] = transTags.split("&");
      
      if(tagType.equals("bTRule"))
      {
      ArrayList<NDTag> tagList = new ArrayList<NDTag>();
      for (int i = 0; i<arr.length; i++)  {
        NDTag ndTagObj = getObjectAfterParsing(arr[i]);
        tagList.add(ndTagObj);
      }

      return tagList;



    }

     else if (tagType.equals("globalRule"))
     {
     for (int i = 0; i<arr.length; i++) {
     
     NDTag ndTagObj = getObjectAfterParsing(arr[i]);
     // Added to the shared static list, so parsing the same input again adds duplicates.
     globalTag.add(ndTagObj);
     }
     return globalTag;
     
     }
    }catch (Exception ex)
              {
               if(NDBTMonitor.getBtMonitorErrorLevel() > 0)
               {
                NDListener.logBCIError(Server.TestRunIDValue, "NDTransactionTagsManager", "parseTransactionTags", "exception occured in parsing transaction tags", ex);
               }
              }
    return null;
  }
  
  /**
   * Example: "a%20ns%20b" gives key "a", namespace "ns" and value "b" with the next counter id;
   * parts after the third are ignored, and fewer than three throw ArrayIndexOutOfBoundsException
   * to the caller before the counter moves.
   */
  private static NDTag getObjectAfterParsing(String data) {
        
        NDTag ndTagObj = new NDTag();

        // separate all 3 parts for NDTag
        String[] arr = data.split("%20");
    
        String value = arr[0];
        String namespace = arr[1];
        String key = arr[2];
        ndTagIdCounter ++ ;
            
        //Set Id
        ndTagObj.setId(ndTagIdCounter);
        // Set key
        ndTagObj.setKey(value);
        
        //Set namespace
        ndTagObj.setNamespace(namespace);
        
        // Set value
        ndTagObj.setValue(key);
                
        
        return ndTagObj;
    
  }

        public static void setEnableTagsSupport(String enableTags) {
  
        try
        {
            // "1" enables support and any other integer such as "0" or "2" disables it; null or
            // non-numeric text throws, and the flag keeps its earlier value.
            enableTagsSupport = (Integer.parseInt(enableTags) == 1);
            if (NDSys.getBCITrace() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDTransactionTagsManager | setEnableTagsSupport Method called   enableTagsSupport value = " + enableTagsSupport);

        } catch (Exception ex)
        {
            if (NDSys.getEnableBCIErrorlog() > 0)
            {
                NDListener.logBCIError(Server.TestRunIDValue, "NDTransactionTagsManager", "setEnableTagsSupport", "TagsSupportException ", ex);
            }
          }
        }
}
