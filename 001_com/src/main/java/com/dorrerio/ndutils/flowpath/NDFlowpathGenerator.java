/*
 * Builds the comma-separated text records of a flowpath and hands each, as a byte array and a
 * length, to NDDataDispatcher.dumpData. Method entry and exit writers append entries to the local
 * blob of the current transaction context. checkToDumpFPSeqBlob then moves them into the shared
 * sequence blob under the context lock, flushing an incomplete block once maxCharactersInSeqBlob
 * is reached. dumpIncompleteFlowpathSeqBlock writes the header record first if it is not yet out,
 * and dumpCompleteFlowpathSeqBlock drains the rest. For thread call-outs, the header and pending
 * block can be parked on a ThreadCallOutData bean and dispatched later.
 */
package com.dorrerio.ndutils.flowpath;

import com.dorrerio.commons.Encoding;
import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.google.gson.GsonBuilder;
import com.dorrerio.commons.tags.NDTagsProcessor;
import com.dorrerio.ndutils.NDBCISettings;
import com.dorrerio.ndutils.NDDataDispatcher;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDNetHavocMonitor;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.NDTransactionThreadDetails;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.ThreadCallOutHandler;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import com.dorrerio.ndutils.customdata.CaptureCustomData;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicDiagnostics;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicSettings;
import com.dorrerio.ndutils.otel.NDOtelStandardSetting;
import com.dorrerio.ndutils.otel.SpanGenerator;
import com.dorrerio.ndutils.tag.NDTransactionTagsManager;
import com.dorrerio.ndutils.tag.ResolvedTransactionTags;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unchecked warnings come from the raw Iterator and Map.Entry in dumpCachedPageRecord and the raw
 * ArrayList copy in clearalltrancThreadMap.
 */
@SuppressWarnings("unchecked")
public class NDFlowpathGenerator
{
  /**
   * Maps each page name to the id handed out by checkAndSetInPageCollection, which enters a name
   * at most once. It is public and concurrent so dumpCachedPageRecord can replay the known pages
   * while new ones are being added.
   */
  public static ConcurrentHashMap<String, Integer> pageNameIDMap = new ConcurrentHashMap<String, Integer>(1000);
  
  /**
   * Headroom added to the variable-length part when sizing byte arrays. For example, a
   * 5000-character sequence blob gets a 6024-byte array for prefix, ids and separators.
   * dumpCompleteFlowpathSeqBlockForAsync and dumpL1RejectedFlowpath carry no blob and use it as
   * the whole size.
   */
  public static final int MAX_FP_RECORD_SIZE = 1024;
  private static final byte NEW_LINE_CHAR = '\n';
  /**
   * Thread names are cut to this many characters before HTML escaping, so the escaped text written
   * into a record can still be longer than 256.
   */
  private static final int MAX_THREAD_NAME_SIZE = 256;
  
  /**
   * HTML escaping is turned off so characters such as '<', '>' and '=' in tag keys and values
   * reach the 112 record literally. Only dumpTransactionTags uses this instance.
   */
  private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();

  /** The maximum number of characters  in FP entry seq block. */
  public static int maxCharactersInSeqBlob = 16284;

  /** The sequence number. */
  private static int sequenceNumber = 0;
  
  // This flag reflects the way diff threads for thread call-out is dumped with Master FP...
  public static boolean mergeFlowpathForThreadCall = false;
  
  public static boolean isMergeFlowpathForThreadCall() 
  {
    return mergeFlowpathForThreadCall;
  }

  /**
   * Only an integer equal to 1 turns merging on; any other integer, such as 0 or 2, turns it off.
   * Text that does not parse, including null or " 1" with spaces, throws inside parseInt. That
   * leaves the previous value in place and is logged when BCI error logging is enabled.
   */
  public static void setMergeFlowpathForThreadCall(String str) 
  {
    try
    {
      mergeFlowpathForThreadCall = Integer.parseInt(str) == 1;
    } 
    catch (Exception e) 
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "setMergeFlowpathForThreadCall", "Error in parsing keyword setMergeFlowpathForThreadCall  ", e);
    }
  }

  /**
   * Stores the status code on the current context, and dumpCompleteFlowpathSeqBlock writes it into
   * the complete record. A value of -3 makes setFPHeaderValues skip BT resolution and makes the
   * header builders take the sequence from getCurrThreadSeq.
   */
  public static void setTloclStatusCode(Integer status){
    
    NDTransactionManager.getContext().setStatusCode(status);
  }

  /**
   * Gets the max characters in seq blob.
   *
   * @return the max characters in seq blob
   */
  public static int getMaxCharactersInSeqBlob()
  {
    return maxCharactersInSeqBlob;
  }

  /**
   * Sets the max characters in seq blob.
   *
   * @param maxCharactersInSeqBlob the new max characters in seq blob
   */
  public static void setMaxCharactersInSeqBlob(int maxCharactersInSeqBlob)
  {
    // A smaller value makes checkToDumpFPSeqBlob flush more often; the new value also changes the
    // array size in copyFPHeaderRecordInBean.
    NDFlowpathGenerator.maxCharactersInSeqBlob = maxCharactersInSeqBlob;
  }

  /**
   * Dumps a 41 record for every cached page.
   */
  public static void dumpCachedPageRecord()
  {
    try
    {
      // ConcurrentHashMap iterators are weakly consistent, so pages registered during the loop may
      // or may not be replayed, and no ConcurrentModificationException is thrown.
      // dumpPageMetaRecord catches its own errors, so one bad entry does not stop the loop.
      Iterator i = NDFlowpathGenerator.pageNameIDMap.entrySet().iterator();
      while(i.hasNext())
      {
        Map.Entry me = (Map.Entry)i.next();
        dumpPageMetaRecord((Integer)me.getValue(), String.valueOf(me.getKey()));
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpCachedPageRecord", "Problem occured in dumpCachedPageRecord.....", e);
    }
  }

  /**
   *
   * @param id
   *  pageID for page.
   *  @param page
   *  Page Name.
   */
  private static void dumpPageMetaRecord(int id, String page)
  {
    try
    {
      // The StringBuilder and byte array come from the current context and are reused between
      // records, so the length is cleared first and the byte array reset follows the dispatch. For
      // id 3 and page "/home" the text is "41,3,/home" plus a newline, 11 characters.
      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
      sb.setLength(0);
      sb.append("41,");
      sb.append(id);
      sb.append(',');
      sb.append(page);
      sb.append("\n");

      int len = sb.length();
      if (NDSys.bciTraceLevel > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Dumping 41 Record : " + sb.toString());
      }
      byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();
      int count = 0;
      // Each char is cast to a byte, keeping only its low eight bits, and count ends equal to the
      // StringBuilder length.
      for (int i = 0; i < len; i++)
      {
        byteRecord[i] = (byte) sb.charAt(i);
        count++;
      }

      NDDataDispatcher.dumpData(byteRecord, count);
      NDTransactionManager.getContext().resetByteArraySys();

    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpPageMetaRecord", "Exception occured in dumpURLMetaDataRecord.....", e);
    }

  }
  /**
   * Returns the id of the page, assigning a new id and dumping a 41 record for an unseen page.
   * @param pageName
   * @return the page id, or -1 on error
   */
  public static synchronized long checkAndSetInPageCollection(String pageName)
  {
    try
    {
      // Synchronized on the class so the lookup, increment and put happen as one step: two threads
      // seeing a new name at once still produce one id and one record. Example: "/a" returns 1 and
      // writes a record, "/a" again returns 1 with no record, and "/b" returns 2. The record is
      // written while the class lock is held.
      Integer pageID = pageNameIDMap.get(pageName);
      if (null == pageID)
      {
        sequenceNumber++;
        pageNameIDMap.put(pageName, sequenceNumber);
        dumpPageNameMetaRecord(pageName, sequenceNumber);

        return sequenceNumber;
      }
      else
        return pageID.intValue();
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpCompleteFlowpathSeqBlock", "Problem occured in dumpCompleteFlowpathSeqBlock.....", e);
      // Returns -1 when any step throws, for instance a null page name, which
      // ConcurrentHashMap.get rejects.
      return -1;
    }
  }

  /**
   * Writes the page meta record into a fresh array sized for the page name plus the fixed
   * fields. If an exception is logged, the partial record is still dispatched.
   */
  private static void dumpPageNameMetaRecord(String pageName, int pageID)
  {
    byte[] byteRecord = null;
    int count = 0;

    try
    {
      // Sized as the page name length plus MAX_FP_RECORD_SIZE, so the name and the decimal id
      // always fit; a 10-character name gets 1034 bytes.
      byteRecord = new byte[MAX_FP_RECORD_SIZE + pageName.length()];
      byteRecord[0] = 52;
      count++;
      byteRecord[count] = 49;
      count++;
      byteRecord[count] = 44;
      count++;

      // The id is written as decimal digits, one byte per digit, between the two fixed bytes of
      // value 44.
      String pageIDStr = String.valueOf(pageID);
      for(int i = 0; i < pageIDStr.length(); i++)
      {
        byteRecord[count] = (byte)pageIDStr.charAt(i);
        count++;
      }
      byteRecord[count] = 44;
      count++;

      for(int i = 0; i < pageName.length(); i++)
      {
        byteRecord[count] = (byte)pageName.charAt(i);
        count++;
      }
      byteRecord[count] = NEW_LINE_CHAR;
      count++;

    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpPageNameMetaRecord", "Exception occured in dumpURLMetaDataRecord.....", e);
    }

    // If pageName is null the array is never created, and this call receives null with a count of
    // 0.
    NDDataDispatcher.dumpData(byteRecord, count);
  }
  /**
   * Stores the HTML-escaped URL and query parameters on the current context for the header record.
   * With both present, parameters are cut to the configured query length and escaped, then the URI
   * is escaped. With only parameters, only URLParameters is set; with only the URI, only URL is
   * set; with neither, nothing is set here.
   */
  public static void handleNewFlowpath(String uri, String parameters)
  {
    try
    {
      String url = "";
      if (null != parameters)
      {
        if (null != uri){
          StringBuilder sb = NDTransactionManager.getContext().getFPSeqBlockRecordBuffer();
          sb.setLength(0);
          
          // Truncation happens before escaping, so the limit applies to the raw text. With a limit
          // of 5, "a=1&b=2" is cut to "a=1&b" before it is escaped.
          int length = NDSettings.ndHttpCaptureSettings.getHttpCaptureUriQueryLen();
          if (parameters.length() > length) 
          {
            parameters = parameters.substring(0, NDSettings.ndHttpCaptureSettings.getHttpCaptureUriQueryLen());
          }

          // The shared buffer is read with toString right after each escape because the next
          // escape clears and refills it.
          Encoding.escapeHTML(sb, parameters);
          NDTransactionManager.getContext().setURLParameters(sb.toString());
          
          url = uri;
          if (null != url)
          {
            sb.setLength(0);
            Encoding.escapeHTML(sb, url);
            NDTransactionManager.getContext().setURL(sb.toString());

            sb = null;
          }
        }else{
          StringBuilder sb = NDTransactionManager.getContext().getFPSeqBlockRecordBuffer();
          sb.setLength(0);

          int length = NDSettings.ndHttpCaptureSettings.getHttpCaptureUriQueryLen();
          if (parameters.length() > length) 
          {
            parameters = parameters.substring(0, NDSettings.ndHttpCaptureSettings.getHttpCaptureUriQueryLen());
          }

          Encoding.escapeHTML(sb, parameters);
          NDTransactionManager.getContext().setURLParameters(sb.toString());
          
        }      
      } else if (null != uri)
      {
        StringBuilder sb = NDTransactionManager.getContext().getFPSeqBlockRecordBuffer();
        sb.setLength(0);
        url = uri;
        Encoding.escapeHTML(sb, url);
        NDTransactionManager.getContext().setURL(sb.toString());

        sb = null;
      } 
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "handleNewFlowpath", "Problem occured in dumpCompleteFlowpathSeqBlock.....", e);
    }   
  }

  /**
   * Runs once the request is known. It fixes the first-tier flowpath id and resolves the BT from
   * the URL, parameters, HTTP method and BT header. It then registers the thread for dynamic
   * diagnostics and transaction hotspot tracking. A null BT marks the flowpath as excluded; any
   * exception is caught and logged, so the caller continues either way.
   */
  public static void setFPHeaderValues(String fpidForFPHdr, String httpMethod, String requestLength,String BTHeader)
  {
    try
    {
      NDTransactionManager.getContext().setFPInstanceForFPHdr(fpidForFPHdr);
      // When no first-tier id is set yet, the current transaction id takes its place. It is
      // registered as forced when complete flowpath logging is on, otherwise stored as the
      // first-tier id unless the flowpath type is 4. When an id is already set, currFlowpath stays
      // empty, and a forced id turns this flowpath into a complete one.
      String firstFP = NDTransactionManager.getContext().getFirstTierFPIDSys();
      String currFlowpath = "";
      if (firstFP.equals(""))
      {
        currFlowpath = NDSys.getTrxId();
        if(NDSys.getThreadLocalLogCompleteFlowPath())
        {
          NDSys.setForceFPChain(currFlowpath);        
        }else if(NDTransactionManager.getContext().getFlowpathType() != 4){
          NDTransactionManager.getContext().setFirstTierFPIDSys(currFlowpath);
        }
      } 
      else if(NDSys.checkFpIsForcedForComplete(firstFP)){
        NDSys.makeCompleteFlowpath(NDSys.BCIPctOption.FORCEFUL);
      }
      
      // Status -3 skips BT resolution: only the BT already on the context is registered for
      // transaction hotspot. The method then returns without net havoc, instrumentation level or
      // dynamic diagnostics.
      if (NDTransactionManager.getContext().getStatusCode() == -3) {
        if( NDSettings.ndASSettings.isEnableTransactionHotspot()){
          NDBTConfigModel.BTThreashold btObj = NDTransactionManager.getContext().getBTObj();
          if( btObj != null){
            if(NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDFlowpathGenerator.setFPHeaderValues alltrancThreadsMap size  : "+NDSys.ndAutoSensorUsingStackTrace.alltrancThreadsMap.size());
            saveInAllActiveThreadsForTransactionHotspot(btObj, Thread.currentThread().getId(), currFlowpath);
          }
        }
        //need to do it when Transaction Hotspot is enabled
        return;
      }
      
      if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue,"","", "setFPHeaderValues under progress ... "+NDBTRuleExecutor.isPatternBasedNamingOn);
    
      NDBTConfigModel.BTThreashold btObj = null;
      String url = NDTransactionManager.getContext().getURL();
      int id = -1;
      // Pattern-based naming resolves an id from the URL only when the context has no BT yet. When
      // a BT exists with a header name other than "NA", the id is re-resolved from the header.
      // Example: existing BT 7, header given, getBTIDFromHeader returns -1 and BT 7 has no header
      // value, so the id stays 7 and the same threshold object is reloaded.
      if (NDBTRuleExecutor.isPatternBasedNamingOn) 
      {
        if(null == NDTransactionManager.getContext().getBTObj())
        {
          id = NDBTRuleExecutor.getPatternBasedBTObj().getBTIDFromURL(NDTransactionManager.getContext().getURL(), NDTransactionManager.getContext().getURLParameters(), httpMethod);
          btObj = NDBTMonitor.getThresoldObjFromAggDataArray(id);
          NDTransactionManager.getContext().setBTObj(btObj);
        }else{
          if(!"NA".equals(NDTransactionManager.getContext().getBTObj().getBtHeaderName()))
          {
             id = NDBTRuleExecutor.getPatternBasedBTObj().getBTIDFromHeader((short)NDTransactionManager.getContext().getBTObj().getBtId(),BTHeader);
             if(id == -1 && null != BTHeader && null == NDTransactionManager.getContext().getBTObj().getBtHeaderValue())
             {
               id = NDTransactionManager.getContext().getBTObj().getBtId();
             }
             NDTransactionManager.getContext().setBTObj(NDBTMonitor.getThresoldObjFromAggDataArray(id));
          }
        }
        // Whichever branch ran, the result is read back from the context, so with a header name of
        // "NA" the existing BT is kept unchanged.
        btObj = NDTransactionManager.getContext().getBTObj();
      } else {
        // Rule-based naming yields a BT name, which is mapped to its id object; a null result
        // falls into the exclusion branch below.
        String btName = NDBTRuleExecutor.executeRulesAndReturnBTName(url, NDTransactionManager.getContext().getURLParameters(), httpMethod, BTHeader);
        btObj = NDBTManager.getIDObjectOfBT(btName);
      }
      
      if (btObj != null) 
      {
        // The URL handed to NetHavoc gets '?' and the parameters appended whenever the URL is
        // non-null, even if the parameters are empty, so "/cart" becomes "/cart?".
        String uRl = NDTransactionManager.getContext().getURL();
        if(uRl != null){
          uRl = uRl.concat("?").concat(NDTransactionManager.getContext().getURLParameters());
        }
        // Apply NetHavoc on Inbound
        NDNetHavocMonitor.applyNetHavocInbound(NDNetHavocMonitor.HavocType.InBoundService_Delay, btObj.getBtName(), uRl);
      }
      
      // A null BT is treated as excluded. Thread-local and special locals are reset, any BT still
      // on the context gets category 10, and the context BT is reset before returning.
      if(null == btObj)
      {
        if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue,"","", "btObj is found null. Considering it as excluded case. trxid: "+NDSys.getTrxId() + " url: "+url + " isPatternBasedNamingOn: "+NDBTRuleExecutor.isPatternBasedNamingOn);
        
        //Flowpath has been excluded from monitoring. So drop the flowpath including cal stack.
        NDSys.resetAllThreadLocals();
        NDSys.resetSpecialLocals();

        try{
          if(NDTransactionManager.getContext().getBTObj() != null)
            NDTransactionManager.getContext().getBTObj().setbtCategory((byte)10);
        }
        catch(Exception e){
          if (NDSys.bciTraceLevel > 4)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Exception generated in setFPHeaderValues() while assigning default category to the tlbtobj"+
            NDTransactionManager.getContext().getBTObj().getbtcategory()+" NDTransactionManager.getContext().tlLogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+" flowpathID="+NDTransactionManager.getContext().getTrxId());
          }
        }
        NDTransactionManager.getContext().resetBTObj();
        return;
      }else{
        NDTransactionManager.getContext().setBTObj(btObj);
      }
      
      //Trigger Instrumentation level from threshold object of BT
      NDBTConfigModel.BTThreashold btObject = null;
      // Thresholds are looked up by BT name in btThresoldConfigMap and, when found, their
      // instrumentation level is applied. A failure there is only logged, so the registration
      // steps below still run.
      btObject =  NDBTConfigModel.btThresoldConfigMap.get(btObj.getBtName());
      if(btObject != null)
      {
        try
        { 
          NDSysEx.setInstrLevelFromConf(btObject.getThresholds().getInstrLevel());
        }
        catch(Exception ex)
        {
          if (NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "Exception generated in setFPHeaderValues() while triggering intrumentation level from BT Threshold ");            
        }

      }
      
      //Save current thread in activeAllThreads of NDDynamicDiagnostics
      NDDynamicSettings dynamicSettings = NDSettings.ndDynamicSettings;
      // Registration happens after the BT is stored on the context, so the saved thread details
      // carry the resolved BT.
      if(dynamicSettings != null && NDDynamicDiagnostics.enableDDAI){
        saveInAllActiveThreads(dynamicSettings,btObj);
      }
      
      if( NDSettings.ndASSettings.isEnableTransactionHotspot()){
        if(NDSys.getBCITrace() > 2 )
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH: saving ThreadID :"+Thread.currentThread().getId());
        // currFlowpath is empty here when a first-tier id already existed, so the stored details
        // then carry an empty flowpath id.
        saveInAllActiveThreadsForTransactionHotspot(btObj, Thread.currentThread().getId(), currFlowpath);
      }

      if(NDSys.getBCITrace() > 2 ) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "following have been set:- FPID for header: " + fpidForFPHdr + " first tier ID: " + NDTransactionManager.getContext().getFirstTierFPIDSys() + " httpMethod: " + httpMethod + " requestLength: " + requestLength+" trxID: "+NDSys.getTrxId()+" btId: "+btObj.getBtId()+" url: "+url);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "setFPHeaderValues", "Problem occured in setting fp header attributes", e);
    }
  }

  /**
   * Records the current thread with its BT, thread id and flowpath id in the shared hotspot map.
   * The key is the Thread object rather than the threadId argument, so a later call on the same
   * thread replaces the entry. The map is trimmed first when its size is above the threshold: with
   * threshold 1000, the call that finds 1001 entries removes the 500 oldest, then adds one. A null
   * BT stores nothing.
   */
  public static void saveInAllActiveThreadsForTransactionHotspot(NDBTConfigModel.BTThreashold btObj, long threadId, String currFlowpath)
  { 
    try{
      if(btObj != null){
        if(NDSys.ndAutoSensorUsingStackTrace.alltrancThreadsMap.size() > NDSysEx.getAlltrancThreadsMapThresholdValue())
        {
          clearalltrancThreadMap();
        }
        NDTransactionThreadDetails ndTransactionThread = new NDTransactionThreadDetails(btObj  , threadId,  currFlowpath);
        NDSys.ndAutoSensorUsingStackTrace.alltrancThreadsMap.put(Thread.currentThread(), ndTransactionThread);
        if(NDSettings.ndASSettings.getAutoSensorTraceLevel()  > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH :saveInAllActiveThreadsForTransactionHotspot, put in alltrancThreadsMap successfully ID :"+Thread.currentThread().getId());
      }else{
        if(NDSettings.ndASSettings.getAutoSensorTraceLevel() > 0  )
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TBH : saveInAllActiveThreadsForTransactionHotspot, BTobj is null not putting in map. ");
      }
    
    }catch(Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "saveInAllActiveThreads", "Exception in saving thread Ids for dynamic diagnostics", e);
    }
  }

  //if alltrancThreadsMap contains greater than threshold value, sort it in acc to start time and delete the half of it.
  private static void clearalltrancThreadMap() 
  {
    try
    {
      // Works on a snapshot list, so removals do not disturb the sort. Entries are ordered by BT
      // start time ascending, and the first threshold/2 keys, the oldest, are removed: with
      // threshold 10 and 11 entries, 5 go and 6 remain.
      List<Map.Entry<Thread, NDTransactionThreadDetails>> entryList = new ArrayList(NDSys.ndAutoSensorUsingStackTrace.alltrancThreadsMap.entrySet());

      // Sort the list by start time
      entryList.sort(new Comparator<Map.Entry<Thread, NDTransactionThreadDetails>>() 
      {
        @Override
        public int compare(Map.Entry<Thread, NDTransactionThreadDetails> o1, Map.Entry<Thread, NDTransactionThreadDetails> o2) 
        {
          // Long.compare avoids the overflow that subtracting two long start times and narrowing
          // to int could produce.
          return Long.compare(o1.getValue().getBtStartTime(), o2.getValue().getBtStartTime());
        }
      });

      int n = NDSysEx.getAlltrancThreadsMapThresholdValue() / 2;
      for (int i = 0; i < n; i++) 
      {
        NDSys.ndAutoSensorUsingStackTrace.alltrancThreadsMap.remove(entryList.get(i).getKey());
      }
    } catch (Exception e) 
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "clearalltrancThreadMap", "Exception in clearing alltrancThreadsMap ", e);
     
      // Any failure, for example an index past the end if entries vanished after the size check,
      // falls back to emptying the whole map.
      NDSys.ndAutoSensorUsingStackTrace.alltrancThreadsMap.clear();
    }
  }

  /**
   * Registers the current thread in activeAllThreads of the shared NDDynamicDiagnostics, keyed by
   * thread id with its BT and name, so a second call on the same thread replaces the entry. The
   * shared object is created here when NDSys.ndDynamicDiagnostics is null. Nothing is stored when
   * either argument is null.
   */
  public static void saveInAllActiveThreads(NDDynamicSettings dynamicSettings, NDBTConfigModel.BTThreashold btObj){
    try{
      if(btObj != null && dynamicSettings != null){
        NDDynamicDiagnostics currObj = NDSys.ndDynamicDiagnostics;
        if(currObj == null){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "saveInAllActiveThreads : Check 1");
          currObj = new NDDynamicDiagnostics();
          NDSys.ndDynamicDiagnostics = currObj;
        }
        long threadID = Thread.currentThread().getId();
        String threadName = Thread.currentThread().getName();
        if(NDSettings.ndDynamicSettings.ddTraceLevel > 4){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDFlowpathGenerator : saveInAllActiveThreads ,Thread ID put for Dynamic Diagnostics :"+threadID);
        }
        NDDynamicDiagnostics.DDThreadDetails ddThreadDetails = new NDDynamicDiagnostics.DDThreadDetails(threadID,btObj,threadName);
        currObj.activeAllThreads.put(threadID, ddThreadDetails);
      }
      
      
    }catch(Exception e){
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "saveInAllActiveThreads", "Exception in saving thread Ids for dynamic diagnostics", e);
    }
  }

  /**
   * @param fpID
   * @param duration
   * @param mid 
   * @param startTime
   * @param eventID
   * @param pageID
   * @param cpuTime 
   */
  public static void updateOnlyMethodExitFPSeqBlob(String fpID, int duration,  int mid, long startTime, long eventID, long pageID, long cpuTime, long unSignedhash, long waitTime, long syncTime, long callStackDepth, long entrySeq)
  {
    // Exit-only format:
    // mid_eventID:entrySeq:seqNum_depth_relStart:duration_[pageID_]cpu[breakdown]_flag|, where
    // flag is 1 for methods with custom data capture. Example: mid 12, eventID 2, entrySeq 5,
    // seqNum 9, depth 3, relative start 40, duration 15, pageID -1, cpu 0, breakdown off and no
    // capture give "12_2:5:9_3_40:15__0_0|".
    try{
      StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
      sb.append(mid);
      sb.append('_');
      sb.append(eventID);

      sb.append(':');
      sb.append(entrySeq);

      sb.append(':');
      sb.append(NDTransactionManager.getContext().getSeqNum());
      sb.append('_');
      sb.append(callStackDepth);
      sb.append('_');

      if(startTime > 0){
        // Start times are shifted by Server.cavEpochDiffTime and made relative to the flowpath
        // timestamp, both in ms; a start time of 0 or less writes '0' instead.
        long modifiedTime = startTime - Server.cavEpochDiffTime;
        long relativeTime = modifiedTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
        sb.append(relativeTime);
      }else{
        sb.append('0');
      }
      sb.append(':');

      sb.append(duration);
      sb.append('_');

      // Here any pageID of -2 or more keeps the field and its separator, written empty unless
      // positive; below -2 both are dropped. The other writers keep the field only above -2.
      if(pageID >= -2){
        if(pageID > 0)
          sb.append(pageID);
        sb.append('_');
      }
      if(cpuTime > 0){
        sb.append(cpuTime);
      }else{
        
          sb.append("0");
      }
      // Breakdown adds ':' when cpuTime is above -2, then wait and sync separated by ':' and two
      // closing colons. A value of 0 or below writes '0', and -2 or below leaves the field empty.
      // Example: cpu 5, wait 3, sync -1 give "5:3:0::".
      if(NDSys.isMethodBreakDownAtMethodLevel())
      {
        if (cpuTime > -2){
            sb.append(":");
        }
        if (waitTime > -2){
          if( waitTime > 0){
            sb.append(waitTime);
          }else{
            sb.append("0");
          }
        }

        sb.append(':');
        if (syncTime > -2){
          if( syncTime > 0){
            sb.append(syncTime);
          }else{
            sb.append("0");
          }
        }
        sb.append(':');
        sb.append(':');
      }
      
      sb.append('_');
      if(ThreadCallOutHandler.autoCaptureCustomData.contains(mid)|| null != CaptureCustomData.methodArgsMap.get(mid))
        sb.append('1');
      else
        sb.append('0');

      sb.append('|');   

      checkToDumpFPSeqBlob(sb);
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "updateOnlyMethodExitFPSeqBlob", "Exception occured in updateOnlyMethodExitFPSeqBlob.....", e);
    }
    // Runs after the try, so the depth goes down by one even when building the entry failed.
    NDTransactionManager.getContext().setCallStackDepth(callStackDepth - 1);
  }

  /**
   * Old-format writer: mid_eventID[:seqNum]_value_[pageID_][cpu[breakdown]_][hash_][_], where
   * value is the duration for a positive eventID and the relative start time otherwise. Example:
   * mid 4, eventID 1, duration 30, pageID 5, cpu 7, hash 99 with SQL dumping on and breakdown off
   * give "4_1_30_5_7_99__". The final '_' is the one added for positive eventIDs. Methods named in
   * doNotDumpMethods are skipped.
   */
  public static void updateFPSeqBlob(String fpID, int duration,  int mid, long startTime, long eventID, long pageID, long cpuTime, long unSignedhash, long waitTime, long syncTime){
    try{
      String mName = NDHelper.mlookup.get(mid);
      // The name comes from NDHelper.mlookup; the isEmpty test lets the common case of no
      // exclusions skip the contains call.
      if(!NDSys.doNotDumpMethods.isEmpty() && NDSys.doNotDumpMethods.contains(mName)){
        if(NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "updateFPSeqBlob" , "skipping capturing for "+mName);
        return;
      }
      
      StringBuilder sb  = NDTransactionManager.getContext().getLocalBlob();
      sb.append(mid);
      
      sb.append('_');
      sb.append(eventID);
      
      // Only mids registered for custom data capture, in either collection, get the ':' and the
      // context sequence number.
      if(ThreadCallOutHandler.autoCaptureCustomData.contains(mid)|| null != CaptureCustomData.methodArgsMap.get(mid)){
        sb.append(':');
        sb.append(NDTransactionManager.getContext().getSeqNum()); //Sequence Number for 20 records
      }
      
      sb.append('_');
      if(eventID > 0){
        sb.append(duration);
      }else{
        long modifiedTime = startTime - Server.cavEpochDiffTime;
        long relativeTime = modifiedTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
        sb.append(relativeTime);
      }
      
      sb.append('_');
      if (pageID > -2){
        if(pageID > 0)
          sb.append(pageID);
        sb.append('_');
      }
      // A cpuTime of -2 or below drops the value and also its trailing '_' further down; 0 or -1
      // still writes '0'.
      if (cpuTime > -2){
        if(cpuTime > 0){
          sb.append(cpuTime);
        }else{
            sb.append("0");
        }
      }
      if(NDSys.isMethodBreakDownAtMethodLevel())
      {
        if (cpuTime > -2)
          sb.append(":");
        if (waitTime > -2){
          if( waitTime > 0){
            sb.append(waitTime);
          }else{
              sb.append("0");
          }
        }
        sb.append(':');
        if (syncTime > -2){
          if( syncTime > 0){
            sb.append(syncTime);
          }else{
            sb.append("0");
          }
        }
        sb.append(':');
        sb.append(':');
      }
      if (cpuTime > -2)
        sb.append('_');
      // The hash value is written only when positive and SQL query dumping is on. Its separator is
      // written whenever the hash is above -2, so with dumping off the field is left empty.
      if (unSignedhash > -2){
        if (unSignedhash > 0 && NDSys.getDumpSqlQuery() > 0)
          sb.append(unSignedhash);
        sb.append('_');
      }
      if (eventID > 0)
        sb.append('_');
      checkToDumpFPSeqBlob(sb);
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "updateFPSeqBlob", "Exception occured in updateFPSeqBlob.....", e);
    }
  }

  /**
   * Appends a method record, tagged with the thread id, to the local sequence blob.
   * @param fpID
   * @param duration
   * @param mid 
   * @param startTime
   * @param eventID
   * @param pageID
   * @param cpuTime 
   * @param tid
   */
  public static void updateFPSeqBlob(String fpID, int duration,  int mid, long startTime, long eventID, long pageID, long cpuTime, long unSignedhash, long waitTime, long syncTime, long tid){
    try{
      String mName = NDHelper.mlookup.get(mid);
      if(!NDSys.doNotDumpMethods.isEmpty() && NDSys.doNotDumpMethods.contains(mName)){
        if(NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "updateFPSeqBlob" , "skipping capturing for "+mName);
        return;
      }
     
      StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();
      // Identical to the overload without tid except that ':' and the thread id follow the mid, so
      // mid 4 on thread 31 starts "4:31_".
      sb.append(mid);
      sb.append(':');
      sb.append(tid);
      sb.append('_');
      sb.append(eventID);
      
      if(ThreadCallOutHandler.autoCaptureCustomData.contains(mid)|| null != CaptureCustomData.methodArgsMap.get(mid)){
        sb.append(':');
        sb.append(NDTransactionManager.getContext().getSeqNum()); //Sequence Number for 20 records
      }
      
      sb.append('_');
      if(eventID > 0){
        sb.append(duration);
      }else{
        long modifiedTime = startTime - Server.cavEpochDiffTime;
        long relativeTime = modifiedTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
        sb.append(relativeTime);
      }
      
      sb.append('_');
      if (pageID > -2){
        if(pageID > 0)
          sb.append(pageID);
        sb.append('_');
      }
      if (cpuTime > -2){
        if(cpuTime > 0){
          sb.append(cpuTime);
        }else{
          sb.append("0");
        }
      }
      if(NDSys.isMethodBreakDownAtMethodLevel())
      {
        if (cpuTime > -2)
          sb.append(":");
        if (waitTime > -2){
          if( waitTime > 0){
            sb.append(waitTime);
          }else{
            sb.append("0");
          }
        }
        sb.append(':');
        if (syncTime > -2){
          if( syncTime > 0){
            sb.append(syncTime);
          }else{
            sb.append("0");
          }
        }
        sb.append(':');
        sb.append(':');
      }
      if (cpuTime > -2)
        sb.append('_');
      if (unSignedhash > -2){
        if (unSignedhash > 0 && NDSys.getDumpSqlQuery() > 0)
          sb.append(unSignedhash);
        sb.append('_');
      }
      if (eventID > 0)
        sb.append('_');
      checkToDumpFPSeqBlob(sb);
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "updateFPSeqBlob", "Exception occured in updateFPSeqBlob.....", e);
    }
  }
  
  /**
   * New entry format: mid_eventID:seqNum:depth_relStart_[pageID_]flag|. It carries the sequence
   * number and current call stack depth for every mid it is given, with flag 1 for custom data
   * capture. Example: mid 8, eventID 0, seqNum 4, depth 2, relative start 15, pageID 3 and no
   * capture give "8_0:4:2_15_3_0|".
   */
  public static void updateFPSeqBlobAtMethodEntryNewFormat(String fpID, int duration,  int mid, long startTime, long eventID, long pageID, long cpuTime, long unSignedhash){
    
    try{ 
      StringBuilder sb  = NDTransactionManager.getContext().getLocalBlob();
      sb.append(mid);
      
      sb.append('_');
      sb.append(eventID);
      
      sb.append(':');
      sb.append(NDTransactionManager.getContext().getSeqNum());
      
      sb.append(':');
      sb.append(NDTransactionManager.getContext().getCallStackDepth());
        
      sb.append('_');
      
      long modifiedTime = startTime - Server.cavEpochDiffTime;
      long relativeTime = modifiedTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      sb.append(relativeTime);
      
      sb.append('_');
      if (pageID > -2){
        if(pageID > 0)
          sb.append(pageID);
        sb.append('_');
      }
      
      if(ThreadCallOutHandler.autoCaptureCustomData.contains(mid)|| null != CaptureCustomData.methodArgsMap.get(mid))
        sb.append('1');
      else
        sb.append('0');
      
      sb.append('|');  
      
      checkToDumpFPSeqBlob(sb);
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "updateFPSeqBlobAtMethodEntryNewFormat", "Exception occured in updateFPSeqBlobAtMethodEntryNewFormat.....", e);
    }
  }
  
  /**
   * Appends frames from the current stack as entries with event id 2, rate-limited per
   * transaction. After filtering, frame 0 is compared with the previous call and up to
   * methodCallStackTraceCount later frames are written. Example: frames A, B, C, D with count 2,
   * where A is not the saved name, write the ids of B and C as "idB_2_idC_2_" in the old format.
   */
  public static void updateFPMethodCallStackTrace(){
    try 
    {
      StringBuilder sbStackTrace = new StringBuilder();
      String fqm = null;
      int stackTraceDepth = NDSys.methodCallStackTraceCount;
       //Check for max no. of stackTrace to be call-out per Transaction
      
      // First fetch the previous stack trace time of the Transaction  
      if(NDTransactionManager.getContext().getPrevStackTraceTime() > 0)
      {
        long duration = System.currentTimeMillis() - NDTransactionManager.getContext().getPrevStackTraceTime();
        if(duration <= NDSys.maxDurationBetweenStackTrace || NDTransactionManager.getContext().getStackTracePerTranxCount() > NDSys.maxStackTracePerTranx){
          return;
        }
      }
      
      StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      // Time and count are updated before filtering, so a capture later dropped as a duplicate
      // still counts toward both limits.
      NDTransactionManager.getContext().setPrevStackTraceTime(System.currentTimeMillis());
      NDTransactionManager.getContext().setStackTracePerTranxCount(NDTransactionManager.getContext().getStackTracePerTranxCount() + 1);

      // Need to filter methods as getStackTrace is PlatForm dependent
      // At the time of capturing StackTrace, remove all "com.dorrerio" and  "java.lang.Thread.getStackTrace" entry from the StackTrace

      List<String> filteredList = new ArrayList<>();
      // Matching uses a substring of each frame's toString text, so a frame is dropped wherever
      // either text appears in it.
      for (int i = 0; i < stackTrace.length; i++)
      {
        fqm = stackTrace[i].toString();
        if(!fqm.contains("com.dorrerio.") && !fqm.contains("java.lang.Thread.getStackTrace")){
          filteredList.add(fqm);
        }
      }
      
      // When the first remaining frame equals the name saved by the previous call, nothing is
      // written. Either way the second frame, or "" when there is none, is saved for the next
      // call. An empty list or a single frame also writes nothing.
      if(filteredList.isEmpty() || filteredList.get(0).equals(NDTransactionManager.getContext().getPrevMethodName()))
      {
        if(filteredList.size() > 1) 
          NDTransactionManager.getContext().setPrevMethodName(filteredList.get(1).toString());
        else
          NDTransactionManager.getContext().setPrevMethodName(""); 
        return;
      }else{
        
        if(filteredList.size() > 1) 
          NDTransactionManager.getContext().setPrevMethodName(filteredList.get(1).toString());
        else
        {
          NDTransactionManager.getContext().setPrevMethodName("");
          return;
        }
      }
      
      // if recorded stack trace depth is more than actual call stack of the currently recorded stack trance then adjust value accordingly
      if(stackTraceDepth > filteredList.size() - 1){
        stackTraceDepth = filteredList.size() - 1;
      }
      
      // Starts at 1 because frame 0 is the one compared above; each frame text is turned into a
      // method id by NDHelper.getMethodId.
      for (int i = 1; i <= stackTraceDepth; i++)
      {
        int methodStackTraceID = NDHelper.getMethodId(filteredList.get(i).toString());
        
        // Exit-only mode ends each entry with '|', matching the exit writer, while the old format
        // ends with '_'.
        if(NDSys.isDumpOnlyMethodExitInFP){
          sbStackTrace.append(methodStackTraceID);
          sbStackTrace.append("_2|");
        }
        else if(!NDSys.isDumpOnlyMethodExitInFP){
          sbStackTrace.append(methodStackTraceID);
          sbStackTrace.append("_2_");
        }
      }
      
      // The frames go through the same local blob and flush path as ordinary entries.
      if (sbStackTrace.length() != 0){
        StringBuilder sb  = NDTransactionManager.getContext().getLocalBlob();
        sb.append(sbStackTrace);
        checkToDumpFPSeqBlob(sb);
      }
    } catch (Exception e) 
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "updateFPMethodCallStackTrace", "Exception occured in updateFPMethodCallStackTrace!", e);
    }
  }
  
  /**
   * Old-format entry writer: mid_eventID[:seqNum[:1]]_relStart_[pageID_]. The sequence number is
   * added for custom data capture or trace point methods, and ':1' marks a trace point. Example:
   * trace point mid 6, eventID 0, seqNum 11, relative start 25 and pageID -1 give "6_0:11:1_25__".
   * Names in doNotDumpMethods are skipped.
   */
  public static void updateFPSeqBlobAtMethodEntry(String fpID, int duration,  int mid, long startTime, long eventID, long pageID, long cpuTime, long unSignedhash){
    try{
      String mName = NDHelper.mlookup.get(mid);
      if(!NDSys.doNotDumpMethods.isEmpty() && NDSys.doNotDumpMethods.contains(mName)){
        if(NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "updateFPSeqBlobAtMethodEntry" , "skipping capturing for "+mName);
        return;
      }
      StringBuilder sb  = NDTransactionManager.getContext().getLocalBlob();
      sb.append(mid);
      
      sb.append('_');
      sb.append(eventID);
      
      if(ThreadCallOutHandler.autoCaptureCustomData.contains(mid)|| null != CaptureCustomData.methodArgsMap.get(mid) || TracePointProcessor.isTracePointMethod(mName)){
        sb.append(':');
        sb.append(NDTransactionManager.getContext().getSeqNum()); //Sequence Number for 20 records
        
        if(TracePointProcessor.isTracePointMethod(mName))
        {
          sb.append(':');
          sb.append('1');
        }
      }
      
      sb.append('_');
      
      long modifiedTime = startTime - Server.cavEpochDiffTime;
      long relativeTime = modifiedTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      sb.append(relativeTime);
      
      sb.append('_');
      if (pageID > -2){
        if(pageID > 0)
          sb.append(pageID);
        sb.append('_');
      }
      
      checkToDumpFPSeqBlob(sb);
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "updateFPSeqBlob", "Exception occured in dumpURLMetaDataRecord.....", e);
    }
  }

  /**
   * Appends a method entry record, tagged with the thread id, to the local sequence blob.
   * @param fpID
   * @param duration
   * @param mid 
   * @param startTime
   * @param eventID
   * @param pageID
   * @param cpuTime 
   * @param tid
   */
  public static void updateFPSeqBlobAtMethodEntry(String fpID, int duration,  int mid, long startTime, long eventID, long pageID, long cpuTime, long unSignedhash, long tid){
    try{
      String mName = NDHelper.mlookup.get(mid);
      if(!NDSys.doNotDumpMethods.isEmpty() && NDSys.doNotDumpMethods.contains(mName)){
        if(NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "updateFPSeqBlobAtMethodEntry" , "skipping capturing for "+mName);
        return;
      }
      StringBuilder sb  = NDTransactionManager.getContext().getLocalBlob();
      // Same as the overload without tid, except that ':' and the thread id follow the mid.
      sb.append(mid);
      sb.append(':');
      sb.append(tid);
      
      sb.append('_');
      sb.append(eventID);
      
      if(ThreadCallOutHandler.autoCaptureCustomData.contains(mid)|| null != CaptureCustomData.methodArgsMap.get(mid) || TracePointProcessor.isTracePointMethod(mName)){
        sb.append(':');
        sb.append(NDTransactionManager.getContext().getSeqNum()); //Sequence Number for 20 records
        
        if(TracePointProcessor.isTracePointMethod(mName))
        {
          sb.append(':');
          sb.append('1');
        }
      }
      
      sb.append('_');
      
      long modifiedTime = startTime - Server.cavEpochDiffTime;
      long relativeTime = modifiedTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      sb.append(relativeTime);
      
      sb.append('_');
      if (pageID > -2){
        if(pageID > 0)
          sb.append(pageID);
        sb.append('_');
      }
      
      checkToDumpFPSeqBlob(sb);
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "updateFPSeqBlob", "Exception occured in dumpURLMetaDataRecord.....", e);
    }
  }

  /**
   * Entries from the ordinary writers flush only on size.
   */
  public static void checkToDumpFPSeqBlob(StringBuilder localSb){
    checkToDumpFPSeqBlob(localSb, false);
  }
  
  /**
   * Appends a local blob to the shared sequence blob under the context lock. Once the shared blob
   * reaches maxCharactersInSeqBlob, or when isThreadCallout is true, it is copied and cleared
   * inside the lock. The copy is dispatched after unlocking, so the record is built and sent
   * without holding the lock. Example with the default 16284: 16280 pending plus 10 appended gives
   * 16290, flushed as one block. localSb itself is not cleared here.
   */
  public static void checkToDumpFPSeqBlob(StringBuilder localSb, boolean isThreadCallout){
    String lclsb = "";
    NDTransactionManager.getContext().getLock().lock();
    StringBuilder sb = NDTransactionManager.getContext().getSequenceBlob();
    try{
      sb.append(localSb);  
      if(sb.length() >= maxCharactersInSeqBlob || isThreadCallout)
      {
        lclsb = sb.toString();
        sb.setLength(0);
      }
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "checkToDumpFPSeqBlob", "Exception occured in while copying local SeqBlob to global SeqBlob.....", e);
    }finally{
      NDTransactionManager.getContext().getLock().unlock();
    }     
    
    // The condition is re-checked on the copy. When nothing was taken, lclsb is empty and only a
    // call-out request goes on, sending a block with an empty body.
    if(lclsb.length() >= maxCharactersInSeqBlob || isThreadCallout)
    {
      dumpIncompleteFlowpathSeqBlock(lclsb);
    }
  }
  
/**
   * Dump incomplete flowpath sequence block.
   *
   * @param sb the sb
   */
  public static void dumpIncompleteFlowpathSeqBlock(String sb)
  {
    byte[] byteRecord = null;
    int count = 0;
    try{
      // The header record must precede the first block. dumpFPHeaderRecord sets the dumped flag
      // itself, so the header is written at most once while the flag stays set.
      if (!NDTransactionManager.getContext().isFPHeaderDumped()){
        dumpFPHeaderRecord();
      }
      
      int seqBlockLength = sb.length();
      byteRecord = new byte[seqBlockLength + MAX_FP_RECORD_SIZE];

      // Merged call-outs get the prefix "83,1,<thread id>,", exit-only mode "43,1," and everything
      // else "3,". Example: plain mode, transaction id 1001 and blob "4_0_120__" give
      // "3,1001:::,4_0_120__" followed by a newline.
      if (isMergeFlowpathForThreadCall() && NDTransactionManager.getContext().isThreadCallout()) {
        byteRecord[0] = (byte) '8';
        count += 1;
        byteRecord[count] = (byte) '3';
        count += 1; 
        byteRecord[count] = (byte) ',';
        count += 1;
        byteRecord[count] = (byte) '1';  // merged flag
        count += 1;
        byteRecord[count] = (byte) ',';
        count += 1;

        String threadId = String.valueOf(Thread.currentThread().getId());
        for(int i = 0; i < threadId.length(); i++) {
          byteRecord[count] = (byte)threadId.charAt(i);
          count += 1;
        }
        byteRecord[count] = (byte) ',';
        count += 1;
      } else if(NDSys.isDumpOnlyMethodExitInFP){
        byteRecord[0] = (byte) '4';
        count += 1;
        byteRecord[count] = (byte) '3';
        count += 1;
        byteRecord[count] = (byte) ',';
        count += 1;
        byteRecord[count] = (byte) '1';  //complete snapshot 
        count += 1;
        byteRecord[count] = (byte) ',';
        count += 1;
      } else {
        byteRecord[0] = (byte) '3';
        count += 1;
        byteRecord[count] = (byte) ',';
        count += 1;
      }
      
      String fpID;
      // Merged call-outs take the id from the header instance: type 4 appends the first-tier id,
      // and type 5 appends the parent flowpath of the bean found under the request hash code.
      // Otherwise the transaction id gets ":::" appended.
      if (isMergeFlowpathForThreadCall() && NDTransactionManager.getContext().isThreadCallout()) {  
        if(NDTransactionManager.getContext().getFlowpathType() == 4)
          fpID = NDTransactionManager.getContext().getFPInstanceForFPHdr() + ":" + NDTransactionManager.getContext().getFirstTierFPIDSys();
        else if(NDTransactionManager.getContext().getFlowpathType() == 5){
          // A hash code of -1, or no bean in asynGlobalMap, leaves the header instance id without
          // a parent part.
          int reqHashCode = NDTransactionManager.getContext().getReqHashCode();
          ThreadCallOutHandler.ThreadCallOutData baseReqBeanObj = NDSys.asynGlobalMap.get(reqHashCode);
          fpID = NDTransactionManager.getContext().getFPInstanceForFPHdr();
          if(-1 != reqHashCode && null != baseReqBeanObj)
            fpID = fpID+":"+baseReqBeanObj.getParentFlowpath();
        }else{
          fpID = NDTransactionManager.getContext().getFPInstanceForFPHdr();
        }
      } else {
          fpID = NDSys.getTrxId() + ":::";
      }

      for(int i = 0; i < fpID.length(); i++){
        byteRecord[count] = (byte)fpID.charAt(i);
        count += 1;
      }
      byteRecord[count] = (byte) ',';
      count += 1;
      
     for(int i = 0; i < seqBlockLength; i++){
        byteRecord[count] = (byte)sb.charAt(i);
          count += 1;
      }
      byteRecord[count] = (byte) '\n';
      count += 1;
      if(NDSys.getBCITrace() > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumping Incomplete Flowpath Sequence Block: " + sb.toString());
      
      sb = null;
      
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpIncompleteFlowpathSeqBlock", "Exception occured in dumpIncompleteFlowpathSeqBlock.....", e);
    }
    
    // Sent outside the try; a failure before the array exists passes null with a count of 0.
    NDDataDispatcher.dumpData(byteRecord, count);
  }
  
  /**
   * Builds the same incomplete block as dumpIncompleteFlowpathSeqBlock from the drained shared
   * blob, but writes no header. It stores the bytes and length on the bean instead of dispatching
   * them. The drained entries are then sent through dumpFPHeaderAndSeqBlobForAsync.
   */
  public static void copyIncompleteFlowpathSeqBlockInBean(ThreadCallOutHandler.ThreadCallOutData reqBeanObj)
  {
    String sb = "";
    NDTransactionManager.getContext().getLock().lock();
    try {
      // The take-and-clear pair runs under the same context lock checkToDumpFPSeqBlob uses, so no
      // appended entry falls between reading and clearing.
      StringBuilder sharedSb = NDTransactionManager.getContext().getSequenceBlob();
      sb = sharedSb.toString();
      sharedSb.setLength(0);
      } catch(Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "copyIncompleteFlowpathSeqBlockInBean", "Problem occured while copying sequence blob", e);
       } finally {
        NDTransactionManager.getContext().getLock().unlock();
      }
    
    try{
      int seqBlockLength = sb.length();
      byte[] byteRecord = new byte[seqBlockLength + MAX_FP_RECORD_SIZE];
      
      int count = 0;
      
      if (isMergeFlowpathForThreadCall() && NDTransactionManager.getContext().isThreadCallout() ) {
        byteRecord[0] = (byte) '8';
        count += 1;
        byteRecord[count] = (byte) '3';
        count += 1; 
        byteRecord[count] = (byte) ',';
        count += 1;
        
        byteRecord[count] = (byte) '1';  // merged flag
        count += 1;
        byteRecord[count] = (byte) ',';
        count += 1;
        
        String threadId = String.valueOf(Thread.currentThread().getId());
        for(int i = 0; i < threadId.length(); i++){
          byteRecord[count] = (byte)threadId.charAt(i);
          count += 1;
        }
        byteRecord[count] = (byte) ',';
        count += 1;
      } else if(NDSys.isDumpOnlyMethodExitInFP){
        byteRecord[0] = (byte) '4';
        count += 1;
        byteRecord[count] = (byte) '3';
        count += 1;
        byteRecord[count] = (byte) ',';
        count += 1;
        byteRecord[count] = (byte) '1';  //complete snapshot 
        count += 1;
        byteRecord[count] = (byte) ',';
        count += 1;
      } else {
        byteRecord[0] = (byte) '3';
        count += 1;
        byteRecord[count] = (byte) ',';
        count += 1;
      }
      
      String fpID;
      
      if (isMergeFlowpathForThreadCall() && NDTransactionManager.getContext().isThreadCallout()) {
        // For flowpath type 4 this copy uses trxId:firstTier f:firstTier: instead of the header
        // instance; with trxId 7 and first tier 5 the id is "7:5f:5:".
        if(NDTransactionManager.getContext().getFlowpathType() == 4)
          fpID = NDTransactionManager.getContext().getTrxId() + ":" + NDTransactionManager.getContext().getFirstTierFPIDSys() + "f:" + NDTransactionManager.getContext().getFirstTierFPIDSys() + ":";
        else if(NDTransactionManager.getContext().getFlowpathType() == 5){
          int reqHashCode = NDTransactionManager.getContext().getReqHashCode();
          ThreadCallOutHandler.ThreadCallOutData baseReqBeanObj = NDSys.asynGlobalMap.get(reqHashCode);
          fpID = NDTransactionManager.getContext().getFPInstanceForFPHdr();
          if(-1 != reqHashCode && null != baseReqBeanObj)
            fpID = fpID+":"+baseReqBeanObj.getParentFlowpath();
        }else {
          fpID = NDTransactionManager.getContext().getFPInstanceForFPHdr();
        }

      } else {
          fpID = NDSys.getTrxId() + ":::";
      }
      
      for(int i = 0; i < fpID.length(); i++){
        byteRecord[count] = (byte)fpID.charAt(i);
        count += 1;
      }
      byteRecord[count] = (byte) ',';
      count += 1;
      
      for(int i = 0; i < seqBlockLength; i++){
        byteRecord[count] = (byte)sb.charAt(i);
          count += 1;
      }
      byteRecord[count] = (byte) '\n';
      count += 1;
      
      if(NDSys.getBCITrace() > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Copying Incomplete Flowpath Sequence Block in Async map: " + sb.toString());
        
      sb = null;
      // The record is stored, not sent; dumpFPHeaderAndSeqBlobForAsync dispatches it later with
      // this length.
      reqBeanObj.setParentFPIncomSeqBlobRecord(byteRecord);
      reqBeanObj.setParentFPIncomSeqBlobLength(count);
      
    }catch(Exception e){
      if (NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "copyIncompleteFlowpathSeqBlockInBean", "Exception occured in copyIncompleteFlowpathSeqBlockInBean.....", e);
    }
  }
 
  /**
   * Drains the shared sequence blob and writes the complete record: prefix, flowpath id, status,
   * category, CPU and optional wait and sync breakdown. These are followed by duration, BT id, GC
   * flag and time, trace request, optional meta id and the blob. OTel spans are generated before
   * the record is dispatched. The BT must already be on the context; without it the exception is
   * logged and the part built so far is sent.
   */
  public static void dumpCompleteFlowpathSeqBlock(byte category, long fpCPUTime, int fpDuration , long fpWaitTime, long fpSyncTime)
  {
    String sb = "";
    NDTransactionManager.getContext().getLock().lock();
    try {
          StringBuilder sharedSb = NDTransactionManager.getContext().getSequenceBlob();
          sb = sharedSb.toString();
          sharedSb.setLength(0);
        } catch(Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 0) 
            NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpCompleteFlowpathSeqBlock", "Problem occured while copying sequence blob", e);
        } finally  {
          NDTransactionManager.getContext().getLock().unlock();
        }

        int seqBlockLength = sb.length();
        byte[] byteRecord = null;
        int count = 0;
        
        try{
          byteRecord = new byte[seqBlockLength + MAX_FP_RECORD_SIZE];

          // Example in plain mode: id 1001, status 200, category 2, CPU off, breakdown off,
          // duration 350, BT 3, no GC, trace request 0, tags off and blob "x" give
          // "4,1001:::,200,2,0,350,3,0,0,0,x" and a newline.
          if( isMergeFlowpathForThreadCall() && NDTransactionManager.getContext().isThreadCallout()) {
          byteRecord[0] = (byte) '8';
            count += 1;
            byteRecord[count] = (byte) '4';
            count += 1; 
            byteRecord[count] = (byte) ',';
            count += 1;
            
            byteRecord[count] = (byte) '1';  // merged flag
            count += 1;
            byteRecord[count] = (byte) ',';
            count += 1;

            String threadId = String.valueOf(Thread.currentThread().getId());
            for(int i = 0; i < threadId.length(); i++){
              byteRecord[count] = (byte)threadId.charAt(i);
              count += 1;
            }
            byteRecord[count] = (byte) ',';
            count += 1;
          } 
          else if(NDSys.isDumpOnlyMethodExitInFP){
            byteRecord[0] = (byte) '4';
            count += 1;
            byteRecord[count] = (byte) '4';
            count += 1;
            byteRecord[count] = (byte) ',';
            count += 1;
            byteRecord[count] = (byte) '1';  //complete snapshot 
            count += 1;
            byteRecord[count] = (byte) ',';
      count += 1;
          }else{
      byteRecord[0] = (byte) '4';
      count += 1;
      byteRecord[count] = (byte) ',';
      count += 1;
    }
    
    String trxId;
            if (isMergeFlowpathForThreadCall() && NDTransactionManager.getContext().isThreadCallout()) {  
        if(NDTransactionManager.getContext().getFlowpathType() == 4)
                trxId = NDTransactionManager.getContext().getFPInstanceForFPHdr() + ":" + NDTransactionManager.getContext().getFirstTierFPIDSys();
        
     else if(NDTransactionManager.getContext().getFlowpathType() == 5){
          int reqHashCode = NDTransactionManager.getContext().getReqHashCode();
          ThreadCallOutHandler.ThreadCallOutData baseReqBeanObj = NDSys.asynGlobalMap.get(reqHashCode);
          trxId = NDTransactionManager.getContext().getFPInstanceForFPHdr();
          if(-1 != reqHashCode && null != baseReqBeanObj)
            trxId = trxId+":"+baseReqBeanObj.getParentFlowpath();
        }else   
                trxId = NDTransactionManager.getContext().getFPInstanceForFPHdr();
            } else {
          trxId = NDSys.getTrxId() + ":::";
      }

            for(int i = 0; i < trxId.length(); i++) {
              byteRecord[count] = (byte)trxId.charAt(i);
               count += 1;
             }
      byteRecord[count] = (byte) ',';
      count += 1;
      
            String statusCode = String.valueOf(NDTransactionManager.getContext().getStatusCode());
            // Type 5 flowpaths write -99 unless isUnderTowServiceEntryEnable is true on the
            // context.
            if(NDTransactionManager.getContext().getFlowpathType() == 5 && !NDTransactionManager.getContext().isUnderTowServiceEntryEnable())
              statusCode = "-99";
            
     for(int i = 0; i < statusCode.length(); i++){
        byteRecord[count] = (byte)statusCode.charAt(i);
          count += 1;
      }
      byteRecord[count] = (byte) ',';
      count += 1;

      String categoryStr = ""+category;
      for(int i = 0; i < categoryStr.length(); i++){
        byteRecord[count] = (byte)categoryStr.charAt(i);
      count += 1;
    }

      // With CPU at flowpath level off, a literal 0 keeps the field present.
      if(NDSys.isCpuAtFlowpathLevel())
      {
        byteRecord[count] = (byte) ',';
        count += 1;
        String cpuTimeStr = ""+fpCPUTime;
        for(int i = 0; i < cpuTimeStr.length(); i++){
          byteRecord[count] = (byte)cpuTimeStr.charAt(i);
            count += 1;
        }
      }else{
        byteRecord[count] = (byte) ',';
        count += 1;
        //default CPU Time
        byteRecord[count] = (byte) '0';
        count += 1;
      }

      // The breakdown attaches to the CPU field as ":wait:sync::", each written as 0 when not
      // positive; wait 4 and sync 0 give ":4:0::".
      if(NDSys.isMethodBreakDownAtFlowpathLevel())
      {
        byteRecord[count] = (byte) ':';
        count += 1;
        if(fpWaitTime > 0){
          String waitTimeStr = ""+fpWaitTime;
          for(int i = 0; i < waitTimeStr.length(); i++){
            byteRecord[count] = (byte)waitTimeStr.charAt(i);
            count += 1;
          }
        }else{
          byteRecord[count] = (byte) '0';
          count += 1;
        }
          
        byteRecord[count] = (byte) ':';
        count += 1;
        if(fpSyncTime > 0){
          String SyncTimeStr = ""+fpSyncTime;
          for(int i = 0; i < SyncTimeStr.length(); i++){
            byteRecord[count] = (byte)SyncTimeStr.charAt(i);
            count += 1;
          }
        }else{
          byteRecord[count] = (byte) '0';
          count += 1;
        }
        byteRecord[count] = (byte) ':';
        count += 1;
        
        byteRecord[count] = (byte) ':';
        count += 1;
      }

      byteRecord[count] = (byte) ',';
      count += 1;

      String fpDurationStr = ""+fpDuration;
      for(int i = 0; i < fpDurationStr.length(); i++){
        byteRecord[count] = (byte)fpDurationStr.charAt(i);
        count += 1;
      }
      byteRecord[count] = (byte) ',';
      count += 1;

      String btID = String.valueOf(NDTransactionManager.getContext().getBTObj().getBtId());
      for(int i = 0; i < btID.length(); i++){
        byteRecord[count] = (byte)btID.charAt(i);
        count += 1;
      }
      byteRecord[count] = (byte) ',';
      count += 1;  

      // GC data comes from the hotspot map entry of the current thread, which exists only when
      // saveInAllActiveThreadsForTransactionHotspot ran on it. With no entry or no GC, the fields
      // read "0,0,".
      NDTransactionThreadDetails threadDetails = NDSys.ndAutoSensorUsingStackTrace.alltrancThreadsMap.get(Thread.currentThread());
      if(NDSys.getBCITrace() > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensorUsingStackTrace.alltrancThreadsMap Async Thread Details : "+threadDetails );
      
      if(threadDetails != null && threadDetails.getNdTransactionContext().isGcOccured())
      {
        byteRecord[count] = '1';
        count += 1;
        byteRecord[count] = ',';
        count += 1;
        String duration = String.valueOf(threadDetails.getNdTransactionContext().getTotalGCInvokeTime());
        for(int i = 0; i < duration.length(); i++)
        {
          byteRecord[count] = (byte)duration.charAt(i);
          count += 1;
        }
        byteRecord[count] = ',';
        count += 1;
      }else{
        byteRecord[count] = '0';
        count += 1;
        byteRecord[count] = ',';
        count += 1;
        byteRecord[count] = '0';
        count += 1;
        byteRecord[count] = ',';
        count += 1;
      }   

      // If reading the trace request throws, a byte of value 0, not the digit '0', is written in
      // its place; the meta id uses the same fallback.
      try{
        String traceRequest = String.valueOf(NDTransactionManager.getContext().getTraceRequest());
          for(int i = 0; i < traceRequest.length(); i++){
            byteRecord[count] = (byte)traceRequest.charAt(i);
            count += 1;
          }
      }catch(Exception e){
          byteRecord[count] = (byte)0;
          count += 1;
      }

      byteRecord[count] = (byte) ',';
      count += 1;  

      //append metaId to complete fp record
      if(NDTransactionTagsManager.enableTagsSupport)
      {
        try{
          String metaId = String.valueOf(NDTransactionManager.getContext().getMetaId());
          for(int i = 0; i < metaId.length(); i++){
            byteRecord[count] = (byte)metaId.charAt(i);
            count += 1;
          }
        }catch(Exception e){
          byteRecord[count] = (byte)0;
          count += 1;
        }
        byteRecord[count] = (byte) ',';
        count += 1;
          
      }
      // The blob was drained before building, so entries appended after the drain go into the next
      // record, not this one.
      for(int i = 0; i < seqBlockLength; i++){
         byteRecord[count] = (byte)sb.charAt(i);
         count += 1;
      }

            if(NDSys.getBCITrace() > 4)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping complete record: " + sb.toString());
      byteRecord[count] = (byte) '\n';
      count += 1;
      sb = null;
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpCompleteFlowpathSeqBlock", "Problem occured in dumpCompleteFlowpathSeqBlock.....", e);
    }

    // Spans are produced before dispatch whether or not building the record failed; call-outs use
    // the call-out span generator.
    if(NDOtelStandardSetting.isOTELStandardEnabled && NDOtelStandardSetting.isTransactionSpansEnabled && NDTransactionManager.getContext().isThreadCallout())
    {
      SpanGenerator.generateTransactionSpanForThreadCallout();
    } else if(NDOtelStandardSetting.isOTELStandardEnabled && NDOtelStandardSetting.isTransactionSpansEnabled && !NDTransactionManager.getContext().isThreadCallout())
    {
      SpanGenerator.generateTransactionSpan();
    }
    
    NDDataDispatcher.dumpData(byteRecord, count);
  }
  
  /**
   * Writes a complete record for a call-out's parent flowpath from values saved on parentReqBean.
   * It carries no sequence blob, so only the fixed MAX_FP_RECORD_SIZE array is allocated.
   * Category, duration, trace request and GC data still come from the arguments and the current
   * thread. The merged prefix is chosen when the parent is not the main thread and carries the
   * parent's thread id.
   */
  public static void dumpCompleteFlowpathSeqBlockForAsync(byte category, long fpCPUTime, int fpDuration , long fpWaitTime, long fpSyncTime, ThreadCallOutHandler.ThreadCallOutData parentReqBean)
  {
    //dumping ASYNCHRONOUS complete sequence block
    if (NDSys.bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "In dumpCompleteFlowpathSeqBlockForAsync");
    
    byte[] byteRecord = null;
    int count = 0;
    try{
      byteRecord = new byte[MAX_FP_RECORD_SIZE];
      count = 0;

      if( isMergeFlowpathForThreadCall() && !parentReqBean.isParentMainThread() ) {
        byteRecord[0] = (byte) '8';
        count += 1;
        byteRecord[count] = (byte) '4';
        count += 1; 
        byteRecord[count] = (byte) ',';
        count += 1;
        
        byteRecord[count] = (byte) '1';  // merged flag
          count += 1;
        byteRecord[count] = (byte) ',';
        count += 1;

        String threadId = Long.toString(parentReqBean.getParentThreadID());
        for(int i = 0; i < threadId.length(); i++){
          byteRecord[count] = (byte)threadId.charAt(i);
          count += 1;
        }
        byteRecord[count] = (byte) ',';
        count += 1;
      } 
      else if(NDSys.isDumpOnlyMethodExitInFP){
        byteRecord[0] = (byte) '4';
        count += 1;
        byteRecord[count] = (byte) '4';
        count += 1;
        byteRecord[count] = (byte) ',';
        count += 1;
        byteRecord[count] = (byte) '1';  //complete snapshot 
        count += 1;
        byteRecord[count] = (byte) ',';
    count += 1;
      } else {
    byteRecord[0] = (byte) '4';
    count += 1;
    byteRecord[count] = (byte) ',';
    count += 1;
      }

    // The parent flowpath id is written as stored, without the ":::" that
    // dumpCompleteFlowpathSeqBlock adds in plain mode.
    String trxId = parentReqBean.getParentFlowpath(); //fetching parent flowpath from parentReqBean object
    for(int i = 0; i < trxId.length(); i++) {
      byteRecord[count] = (byte)trxId.charAt(i);
       count += 1;
     }
    byteRecord[count] = (byte) ',';
    count += 1;

    // Status comes from the bean, so no -99 substitution happens here.
    String statusCode = String.valueOf(parentReqBean.getParentStatusCode());
    for(int i = 0; i < statusCode.length(); i++){
      byteRecord[count] = (byte)statusCode.charAt(i);
          count += 1;
      }
      byteRecord[count] = (byte) ',';
      count += 1;

      String categoryStr = ""+category;
    for(int i = 0; i < categoryStr.length(); i++){
      byteRecord[count] = (byte)categoryStr.charAt(i);
      count += 1;
    }

      if(NDSys.isCpuAtFlowpathLevel())
      {
        byteRecord[count] = (byte) ',';
        count += 1;
        String cpuTimeStr = ""+parentReqBean.getParentCPUTime();
        for(int i = 0; i < cpuTimeStr.length(); i++){
          byteRecord[count] = (byte)cpuTimeStr.charAt(i);
          count += 1;
        }
      }else{
        byteRecord[count] = (byte) ',';
        count += 1;
        //default CPU Time
        byteRecord[count] = (byte) '0';
        count += 1;
      }

      if(NDSys.isMethodBreakDownAtFlowpathLevel())
      {
        byteRecord[count] = (byte) ':';
        count += 1;
        if(fpWaitTime > 0){
          String waitTimeStr = ""+parentReqBean.getParentWaitTime();
          for(int i = 0; i < waitTimeStr.length(); i++){
            byteRecord[count] = (byte)waitTimeStr.charAt(i);
            count += 1;
          }
        }else{
          byteRecord[count] = (byte) '0';
          count += 1;
        }
          
        byteRecord[count] = (byte) ':';
        count += 1;
        if(fpSyncTime > 0){
          String SyncTimeStr = ""+parentReqBean.getParentSyncTime();
          for(int i = 0; i < SyncTimeStr.length(); i++){
            byteRecord[count] = (byte)SyncTimeStr.charAt(i);
            count += 1;
          }
        }else{
          byteRecord[count] = (byte) '0';
          count += 1;
        }
        byteRecord[count] = (byte) ':';
        count += 1;
        
        byteRecord[count] = (byte) ':';
        count += 1;
      }

      byteRecord[count] = (byte) ',';
    count += 1;
    
    String fpDurationStr = ""+fpDuration;
    for(int i = 0; i < fpDurationStr.length(); i++){
      byteRecord[count] = (byte)fpDurationStr.charAt(i);
          count += 1;
      }
      byteRecord[count] = (byte) ',';
      count += 1;

      String btID = String.valueOf(parentReqBean.getBtObj().getBtId());
      for(int i = 0; i < btID.length(); i++){
        byteRecord[count] = (byte)btID.charAt(i);
        count += 1;
      }
      byteRecord[count] = (byte) ',';
      count += 1;  

      NDTransactionThreadDetails threadDetails = NDSys.ndAutoSensorUsingStackTrace.alltrancThreadsMap.get(Thread.currentThread());
      if(NDSys.getBCITrace() > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensorUsingStackTrace.alltrancThreadsMap Async Thread Details : "+threadDetails );
      
      if(threadDetails != null && threadDetails.getNdTransactionContext().isGcOccured())
      {
        byteRecord[count] = '1';
        count += 1;
        byteRecord[count] = ',';
        count += 1;
        String duration = String.valueOf(threadDetails.getNdTransactionContext().getTotalGCInvokeTime());
        for(int i = 0; i < duration.length(); i++)
        {
          byteRecord[count] = (byte)duration.charAt(i);
          count += 1;
        }
        byteRecord[count] = ',';
        count += 1;
      }else{
        byteRecord[count] = '0';
        count += 1;
        byteRecord[count] = ',';
        count += 1;
        byteRecord[count] = '0';
        count += 1;
        byteRecord[count] = ',';
        count += 1;
      }   

      String traceRequest = String.valueOf(NDTransactionManager.getContext().getTraceRequest());
      for(int i = 0; i < traceRequest.length(); i++){
        byteRecord[count] = (byte)traceRequest.charAt(i);
        count += 1;
      }

      byteRecord[count] = (byte) ',';
      count += 1;  
      byteRecord[count] = (byte) '\n';
            count += 1;
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpCompleteFlowpathSeqBlockForAsync", "Problem occured in dumpCompleteFlowpathSeqBlock.....", e);
    }

    NDDataDispatcher.dumpData(byteRecord, count);
  }
  
  /**
   * Writes the header record: prefix, flowpath instance id, start second, thread id and sequence.
   * It continues with BT id, URL with parameters, correlation header, ndSid, NVSid and NVPid. It
   * ends with the escaped thread name, flowpath type, optional queue time, three OTel fields and
   * the start time in ms. The dumped flag is set first, so dumpIncompleteFlowpathSeqBlock does not
   * retry even after a failed build.
   */
  public static void dumpFPHeaderRecord(){
    byte[] byteRecord = null;
    int count = 0;
    int dynamicParLen =0;
    try{
      NDTransactionManager.getContext().setFPHeaderDumped(true);

      // The array is sized from the variable fields plus MAX_FP_RECORD_SIZE: URL, parameters, the
      // correlation header when present, and the thread sequence. If any of them is null, the
      // extra length falls back to 2048.
      try{
        if (null != NDTransactionManager.getContext().getCorrelationIdHeader())
          dynamicParLen = NDTransactionManager.getContext().getURL().length() + NDTransactionManager.getContext().getURLParameters().length() + NDTransactionManager.getContext().getCorrelationIdHeader().length() + NDTransactionManager.getContext().getCurrThreadSeq().length();
        else dynamicParLen = NDTransactionManager.getContext().getURL().length() + NDTransactionManager.getContext().getURLParameters().length() + NDTransactionManager.getContext().getCurrThreadSeq().length();
      
      }catch(Exception ex){
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpFPHeaderRecord", "Exception occured while finding dynamic FPHeader Length", ex);
        dynamicParLen = 2048; 
      }
      
      byteRecord = new byte[MAX_FP_RECORD_SIZE + dynamicParLen];

      // Merged call-outs start with "82,1," and all others with "2,"; no thread id is added here,
      // unlike the block prefixes.
      if (isMergeFlowpathForThreadCall() && NDTransactionManager.getContext().isThreadCallout()) {
        byteRecord[0] = (byte) '8';
        count += 1;
        byteRecord[count] = (byte) '2';
        count += 1; 
        byteRecord[count] = (byte) ',';
        count += 1;
        
        byteRecord[count] = (byte) '1';  // merged flag
        count += 1;
        byteRecord[count] = (byte) ',';
        count += 1;
      } else {  // master
        byteRecord[0] = (byte) '2';
        count += 1;
        byteRecord[count] = (byte) ',';
        count += 1;
      }

      String fpInstanceForFPHdr;
      // Type 4 builds trxId:firstTier:prevFPID:, and type 5 appends the parent flowpath of the
      // bean under the request hash code. Other types use the header instance id stored by
      // setFPHeaderValues.
      if(NDTransactionManager.getContext().getFlowpathType() == 4)
                fpInstanceForFPHdr = NDTransactionManager.getContext().getTrxId() + ":" + NDTransactionManager.getContext().getFirstTierFPIDSys() + ":" + NDTransactionManager.getContext().getPrevFPID() + ":";
       else if (NDTransactionManager.getContext().getFlowpathType() == 5){
          int reqHashCode = NDTransactionManager.getContext().getReqHashCode();
          ThreadCallOutHandler.ThreadCallOutData baseReqBeanObj = NDSys.asynGlobalMap.get(reqHashCode);
          fpInstanceForFPHdr = NDTransactionManager.getContext().getFPInstanceForFPHdr();
          if(-1 != reqHashCode && null != baseReqBeanObj)
            fpInstanceForFPHdr = fpInstanceForFPHdr+":"+baseReqBeanObj.getParentFlowpath();
       }
       else
          fpInstanceForFPHdr = NDTransactionManager.getContext().getFPInstanceForFPHdr();

      for(int i = 0; i < fpInstanceForFPHdr.length(); i++){
        byteRecord[count] = (byte)fpInstanceForFPHdr.charAt(i);
        count += 1;
      }
      byteRecord[count] = (byte) ',';
      count += 1;
      
      // epoch time in seconds
      String timeStamp = String.valueOf(NDTransactionManager.getContext().getFlowPathTimeStampInMS() / 1000);
      for(int i = 0; i < timeStamp.length(); i++){
        byteRecord[count] = (byte)timeStamp.charAt(i);
        count += 1;
      }
      byteRecord[count] = (byte) ',';
      count += 1;
      String threadId = String.valueOf(NDTransactionManager.getContext().getThreadId());
      for(int i = 0; i <threadId.length(); i++){
        byteRecord[count] = (byte)threadId.charAt(i);
      count += 1;
      }
      byteRecord[count] = (byte) ',';
      count += 1;
      
      String seq;
      if(NDTransactionManager.getContext().getStatusCode() == -3)
      {
        seq = NDTransactionManager.getContext().getCurrThreadSeq();
      }
            else if (NDTransactionManager.getContext().getFlowpathType() == 4){
              seq = NDTransactionManager.getContext().getSeqPfx() +".1";
            }
            else
              seq = NDTransactionManager.getContext().getSeqPfx();
      for(int i = 0; i <seq.length(); i++) {
        byteRecord[count] = (byte)seq.charAt(i);
          count += 1;
      }
      byteRecord[count] = (byte) '.';
      count += 1;

      byteRecord[count] = (byte) '1';
      count += 1;
      byteRecord[count] = (byte) ',';
      count += 1;  

      String btID = String.valueOf(NDTransactionManager.getContext().getBTObj().getBtId());
      for(int i = 0; i <btID.length(); i++){
        byteRecord[count] = (byte)btID.charAt(i);
        count += 1;
      }
      byteRecord[count] = (byte) ',';
      count += 1;  

      String url = NDTransactionManager.getContext().getURL();
      for(int i = 0; i < url.length(); i++){
        byteRecord[count] = (byte)url.charAt(i);
        count += 1;

      }
      // The '?' is added only for non-empty parameters, unlike the NetHavoc URL in
      // setFPHeaderValues.
      if(!"".equals(NDTransactionManager.getContext().getURLParameters()))
      {
        byteRecord[count] = (byte)'?';
        count += 1;

        String urlParameters = NDTransactionManager.getContext().getURLParameters();
        for(int i = 0; i < urlParameters.length(); i++){
          byteRecord[count] = (byte)urlParameters.charAt(i);
          count += 1;
        }
      }
      byteRecord[count] = (byte) ',';
      count += 1;

      // The correlation field is left empty, with its comma kept, unless capture is enabled and a
      // header exists.
      if(NDSys.captureCorrelationEnabled && NDTransactionManager.getContext().getCorrelationIdHeader() != null)
      {
        String corrIdHeader = NDTransactionManager.getContext().getCorrelationIdHeader();
        for(int i = 0; i < corrIdHeader.length(); i++) {
          byteRecord[count] = (byte)corrIdHeader.charAt(i);
          count += 1;
        }
      }
      byteRecord[count] = (byte) ',';
      count += 1;

      //adding ndSid

      String nvIds = NDTransactionManager.getContext().getNdSid();
      // An empty id is written as "0".
      if("".equals(nvIds))
        nvIds="0";
      for(int i = 0; i < nvIds.length(); i++) {
        byteRecord[count] = (byte)nvIds.charAt(i);
        count += 1;
      }

      byteRecord[count] = (byte) ',';
      count += 1;
      //adding eun id
      nvIds = NDTransactionManager.getContext().getNVSid();
      if("".equals(nvIds))
        nvIds="0";
      for(int i = 0; i < nvIds.length(); i++) {
        byteRecord[count] = (byte)nvIds.charAt(i);
        count += 1;
      }

      byteRecord[count] = (byte) ',';
      count += 1;  
      
       //adding pid
      nvIds = String.valueOf(NDTransactionManager.getContext().getNVPid());
      for(int i = 0; i < nvIds.length(); i++) {
        byteRecord[count] = (byte)nvIds.charAt(i);
        count += 1;
      }


      byteRecord[count] = (byte) ',';
      count += 1;  
          
      // The context thread name is cut to 256 characters, then HTML-escaped through the context's
      // reusable SQL record buffer, which is cleared first.
      String thread_Name = NDTransactionManager.getContext().getThreadName();
        if(thread_Name.length() > MAX_THREAD_NAME_SIZE)
        {
          thread_Name = thread_Name.substring(0, MAX_THREAD_NAME_SIZE);
        }
        //escape for java encoding
        StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
        sbb.setLength(0);
       
      Encoding.escapeHTML(sbb, thread_Name);
      thread_Name = sbb.toString();
        for(int i = 0; i < thread_Name.length(); i++){
          byteRecord[count] = (byte)thread_Name.charAt(i);
          count += 1;
        }
        byteRecord[count] = (byte) ',';
        count += 1;
      
        //adding flowpath type to fpHdr
        String flowathType = String.valueOf(NDTransactionManager.getContext().getFlowpathType());
        for(int i = 0; i < flowathType.length(); i++)
        {
          byteRecord[count] = (byte)flowathType.charAt(i);
          count += 1;
        }

        // Queue time adds a field only when the setting equals 1, so the field count varies with
        // that setting.
        if(NDSys.getEnableWaitSyncQueueTime() == 1)
        {
            byteRecord[count] = (byte) ',';
            count += 1;  

            String queueTime = String.valueOf(NDTransactionManager.getContext().getReqQueueTime());
            for(int i = 0; i < queueTime.length(); i++){
              byteRecord[count] = (byte)queueTime.charAt(i);
              count += 1;
            } 
        }

        byteRecord[count] = (byte) ',';
        count += 1;

        // With OTel off the three OTel fields stay empty but their commas remain, so the fields
        // after them keep their positions.
        if(NDOtelStandardSetting.isOTELStandardEnabled)
        {
          String otelTraceID = NDTransactionManager.getContext().getOtelTraceID();
          int lenTraceId = otelTraceID.length();
          for(int i = 0; i < lenTraceId; i++) 
          {
            byteRecord[count ++] = (byte)otelTraceID.charAt(i);
          }
        }

      byteRecord[count] = (byte) ',';
      count += 1;

      if(NDOtelStandardSetting.isOTELStandardEnabled)
      {
        String OtelParentID = NDTransactionManager.getContext().getOtelParentID();
        int lenParentId = OtelParentID.length();
         for(int i = 0; i < lenParentId; i++) 
          {
            byteRecord[count ++] = (byte)OtelParentID.charAt(i);
          }
      }

      byteRecord[count ++] = (byte) ',';

      if(NDOtelStandardSetting.isOTELStandardEnabled)
      {
        String otelTraceFlag = NDTransactionManager.getContext().getOtelTraceFlag();
      int lenOtelTraceFlag = otelTraceFlag.length();
      for(int i = 0; i < lenOtelTraceFlag; i++) 
      {
        byteRecord[count ++] = (byte)otelTraceFlag.charAt(i);
      }
    }

        byteRecord[count] = (byte) ',';
        count += 1;  

        // The full ms start time closes the record, after the seconds value written near the
        // start.
        String timeInMS = String.valueOf(NDTransactionManager.getContext().getFlowPathTimeStampInMS());
        for(int i = 0; i < timeInMS.length(); i++){
          byteRecord[count] = (byte)timeInMS.charAt(i);
            count += 1;
        } 

      byteRecord[count] = NEW_LINE_CHAR;
      count += 1;
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpFPHeaderRecord", "Exception occured in dumpFPHeaderRecord.....", e);
    }

    NDDataDispatcher.dumpData(byteRecord, count);
  }

 
  /**
   * Builds a header record like dumpFPHeaderRecord but stores it on the bean, and copies the
   * context's dumped flag instead of setting it. The array is sized from maxCharactersInSeqBlob,
   * and thread id and name come from Thread.currentThread() rather than the context. Type 4 gets
   * no extra ".1" in the sequence.
   */
  public static void copyFPHeaderRecordInBean(ThreadCallOutHandler.ThreadCallOutData reqBeanObj) {
    if(NDSys.bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "copyFPHeaderRecordInBean called...");
    try{
   
    // Sized as MAX_FP_RECORD_SIZE plus maxCharactersInSeqBlob, 17308 bytes with the default,
    // rather than from the field lengths.
    byte[] byteRecord = new byte[MAX_FP_RECORD_SIZE + maxCharactersInSeqBlob];
    int count = 0;

    if (isMergeFlowpathForThreadCall() && NDTransactionManager.getContext().isThreadCallout() ) {
      byteRecord[0] = (byte) '8';
      count += 1;
      byteRecord[count] = (byte) '2';
      count += 1; 
      byteRecord[count] = (byte) ',';
      count += 1;
      
      byteRecord[count] = (byte) '1';  // merged flag
      count += 1;
      byteRecord[count] = (byte) ',';
      count += 1;
    } else {  // master
      byteRecord[0] = (byte) '2';
      count += 1;
      byteRecord[count] = (byte) ',';
      count += 1;
    }

    String fpInstanceForFPHdr;
    if(NDTransactionManager.getContext().getFlowpathType() == 4)
            fpInstanceForFPHdr = NDTransactionManager.getContext().getTrxId() + ":" + NDTransactionManager.getContext().getFirstTierFPIDSys() + ":" + NDTransactionManager.getContext().getPrevFPID() + ":";
   else if (NDTransactionManager.getContext().getFlowpathType() == 5){
      int reqHashCode = NDTransactionManager.getContext().getReqHashCode();
      ThreadCallOutHandler.ThreadCallOutData baseReqBeanObj = NDSys.asynGlobalMap.get(reqHashCode);
      fpInstanceForFPHdr = NDTransactionManager.getContext().getFPInstanceForFPHdr();
      if(-1 != reqHashCode && null != baseReqBeanObj)
        fpInstanceForFPHdr = fpInstanceForFPHdr+":"+baseReqBeanObj.getParentFlowpath();
    }else
       fpInstanceForFPHdr = NDTransactionManager.getContext().getFPInstanceForFPHdr();

    for(int i = 0; i < fpInstanceForFPHdr.length(); i++){
      byteRecord[count] = (byte)fpInstanceForFPHdr.charAt(i);
      count += 1;
    }
    byteRecord[count] = (byte) ',';
    count += 1;
    
    // epoch time in seconds
    String timeStamp = String.valueOf(NDTransactionManager.getContext().getFlowPathTimeStampInMS() / 1000);
    for(int i = 0; i < timeStamp.length(); i++){
      byteRecord[count] = (byte)timeStamp.charAt(i);
      count += 1;
    }
    byteRecord[count] = (byte) ',';
    count += 1;
    String threadId = String.valueOf(Thread.currentThread().getId());
    for(int i = 0; i <threadId.length(); i++){
      byteRecord[count] = (byte)threadId.charAt(i);
    count += 1;
    }
    byteRecord[count] = (byte) ',';
    count += 1;
    
    String seq;
    if(NDTransactionManager.getContext().getStatusCode() == -3)
    {
      seq = NDTransactionManager.getContext().getCurrThreadSeq();
    }
    else
    {
      seq = NDTransactionManager.getContext().getSeqPfx();
    }
    for(int i = 0; i <seq.length(); i++) {
      byteRecord[count] = (byte)seq.charAt(i);
        count += 1;
    }
    byteRecord[count] = (byte) '.';
    count += 1;

    byteRecord[count] = (byte) '1';
    count += 1;
    byteRecord[count] = (byte) ',';
    count += 1;  

    String btID = String.valueOf(NDTransactionManager.getContext().getBTObj().getBtId());
    for(int i = 0; i <btID.length(); i++){
      byteRecord[count] = (byte)btID.charAt(i);
      count += 1;
    }
    byteRecord[count] = (byte) ',';
    count += 1;  

    String url = NDTransactionManager.getContext().getURL();
    for(int i = 0; i < url.length(); i++){
      byteRecord[count] = (byte)url.charAt(i);
      count += 1;

    }
    if(!"".equals(NDTransactionManager.getContext().getURLParameters()))
    {
      byteRecord[count] = (byte)'?';
      count += 1;

      String urlParameters = NDTransactionManager.getContext().getURLParameters();
      for(int i = 0; i < urlParameters.length(); i++){
        byteRecord[count] = (byte)urlParameters.charAt(i);
        count += 1;
      }
    }
    byteRecord[count] = (byte) ',';
    count += 1;

    if(NDSys.captureCorrelationEnabled && NDTransactionManager.getContext().getCorrelationIdHeader() != null)
    {
      String corrIdHeader = NDTransactionManager.getContext().getCorrelationIdHeader();
      for(int i = 0; i < corrIdHeader.length(); i++) {
        byteRecord[count] = (byte)corrIdHeader.charAt(i);
        count += 1;
      }
    }
    byteRecord[count] = (byte) ',';
    count += 1;

    //adding ndSid

    String nvIds = NDTransactionManager.getContext().getNdSid();
    if("".equals(nvIds))
      nvIds="0";
    for(int i = 0; i < nvIds.length(); i++) {
      byteRecord[count] = (byte)nvIds.charAt(i);
      count += 1;
    }

    byteRecord[count] = (byte) ',';
    count += 1;
    //adding eun id
    nvIds = NDTransactionManager.getContext().getNVSid();
    if("".equals(nvIds))
      nvIds="0";
    for(int i = 0; i < nvIds.length(); i++) {
      byteRecord[count] = (byte)nvIds.charAt(i);
      count += 1;
    }

    byteRecord[count] = (byte) ',';
    count += 1;  
          
     //adding pid
    nvIds = String.valueOf(NDTransactionManager.getContext().getNVPid());
    for(int i = 0; i < nvIds.length(); i++) {
      byteRecord[count] = (byte)nvIds.charAt(i);
      count += 1;
    }


    byteRecord[count] = (byte) ',';
    count += 1;  
          
    String thread_Name = Thread.currentThread().getName();
        if(thread_Name.length() > MAX_THREAD_NAME_SIZE)
        {
          thread_Name = thread_Name.substring(0, MAX_THREAD_NAME_SIZE);
        }
        //escape for java encoding
    StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
    sbb.setLength(0);
       
      Encoding.escapeHTML(sbb, thread_Name);
    thread_Name = sbb.toString();
        for(int i = 0; i < thread_Name.length(); i++){
          byteRecord[count] = (byte)thread_Name.charAt(i);
          count += 1;
        }
        byteRecord[count] = (byte) ',';
        count += 1;
      
        //adding flowpath type to fpHdr
        String flowathType = String.valueOf(NDTransactionManager.getContext().getFlowpathType());
        for(int i = 0; i < flowathType.length(); i++)
        {
          byteRecord[count] = (byte)flowathType.charAt(i);
          count += 1;
        }

        if(NDSys.getEnableWaitSyncQueueTime() == 1)
        {
            byteRecord[count] = (byte) ',';
            count += 1;  

            String queueTime = String.valueOf(NDTransactionManager.getContext().getReqQueueTime());
            for(int i = 0; i < queueTime.length(); i++){
              byteRecord[count] = (byte)queueTime.charAt(i);
              count += 1;
            } 
        }

        byteRecord[count] = (byte) ',';
        count += 1;

        if(NDOtelStandardSetting.isOTELStandardEnabled)
        {
          String otelTraceID = NDTransactionManager.getContext().getOtelTraceID();
          int lenTraceId = otelTraceID.length();
          for(int i = 0; i < lenTraceId; i++) 
          {
            byteRecord[count ++] = (byte)otelTraceID.charAt(i);
          }
        }

      byteRecord[count] = (byte) ',';
      count += 1;

      if(NDOtelStandardSetting.isOTELStandardEnabled)
      {
        String OtelParentID = NDTransactionManager.getContext().getOtelParentID();
        int lenParentId = OtelParentID.length();
         for(int i = 0; i < lenParentId; i++) 
          {
            byteRecord[count ++] = (byte)OtelParentID.charAt(i);
          }
      }

      byteRecord[count ++] = (byte) ',';

      if(NDOtelStandardSetting.isOTELStandardEnabled)
      {
        String otelTraceFlag = NDTransactionManager.getContext().getOtelTraceFlag();
      int lenOtelTraceFlag = otelTraceFlag.length();
      for(int i = 0; i < lenOtelTraceFlag; i++) 
      {
        byteRecord[count ++] = (byte)otelTraceFlag.charAt(i);
      }
    }

        byteRecord[count] = (byte) ',';
        count += 1;  

        String timeInMS = String.valueOf(NDTransactionManager.getContext().getFlowPathTimeStampInMS());
        for(int i = 0; i < timeInMS.length(); i++){
          byteRecord[count] = (byte)timeInMS.charAt(i);
            count += 1;
        } 

    byteRecord[count] = NEW_LINE_CHAR;
    count += 1;
    reqBeanObj.setParentFPHeaderRecord(byteRecord);
    reqBeanObj.setParentFPHeaderLength(count);
    // Lets the later sender know whether this context had already dumped its own header when the
    // copy was made.
    reqBeanObj.setParentFPHeaderDumped(NDTransactionManager.getContext().isFPHeaderDumped());
    
    }catch(Exception e){
      if (NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "copyFPHeaderRecordInBean", "Exception occured in copyFPHeaderRecordInBean.....", e);
    }
  }

  /**
   * Sends the header and incomplete block stored on the bean, in that order, each only if present,
   * using the stored lengths rather than the array sizes.
   */
  public static void dumpFPHeaderAndSeqBlobForAsync(ThreadCallOutHandler.ThreadCallOutData parentReqBean){
    if (NDSys.bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpFPHeaderAndSeqBlobForAsync called...");
    try{
      
    if(null != parentReqBean.getParentFPHeaderRecord())
    {
        byte[] byteheaderRecord = parentReqBean.getParentFPHeaderRecord();
        int count = parentReqBean.getParentFPHeaderLength();
        
        NDDataDispatcher.dumpData(byteheaderRecord, count);
    }
    if(null != parentReqBean.getParentFPIncomSeqBlobRecord())
    {
      byte[] byteRecord = parentReqBean.getParentFPIncomSeqBlobRecord();
      int fpseqblobcount = parentReqBean.getParentFPIncomSeqBlobLength();
      
      NDDataDispatcher.dumpData(byteRecord, fpseqblobcount);
    }  
  }catch(Exception e){
    if (NDSys.getEnableBCIErrorlog() > 0) 
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpFPHeaderAndSeqBlobForAsync", "", e);
  }
  }
  
  /**
   * Writes "80,1," then the segment:root:parent:main ids, the current time shifted by
   * cavEpochDiffTime, the thread id and parentFPSeq.parentSeq.1. It ends with the escaped thread
   * name and the tail from NDSysEx.appendAsyncCallOutCompleteInfoIn80Record. Dispatch happens
   * inside the try, so a failure sends nothing.
   */
  public static void dumpAsyncEndRecord(NDSysEx.AsyncDataBean asyncDataBean , int statusCode , double duration, int isAsyncCall, int mid){
    byte[] byteRecord = new byte[16284];
    int count = 0;
    try{
      
      byteRecord[0] = '8';
      count += 1;
      byteRecord[count] = '0';
      count += 1; 
      byteRecord[count] = ',';
      count += 1;
      
      byteRecord[count] = '1';  // merged flag
      count += 1;
      byteRecord[count] = ',';
      count += 1;

      String recId = NDSys.getSegmentFPId();
      for(int i = 0; i <recId.length() ; i++){
        byteRecord[count] = (byte)recId.charAt(i);
        count += 1;
      }
      byteRecord[count] = ':';
      count += 1;

      // A null root id leaves an empty part between the colons: segment s1, parent p and main m
      // give "s1::p:m".
      if(null != asyncDataBean.getRootFPId())
      {
        String rootId = asyncDataBean.getRootFPId();
        for(int i = 0; i < rootId.length(); i++){
          byteRecord[count] = (byte)rootId.charAt(i);
          count += 1;
        }
      }
      byteRecord[count] = ':';
      count += 1;

      String parentFPId = asyncDataBean.getParentTrnxId();
      for(int i = 0; i < parentFPId.length(); i++){
        byteRecord[count] = (byte)parentFPId.charAt(i);
        count += 1;
      }
      byteRecord[count] = ':';
      count += 1;

      String mainFPId = asyncDataBean.getMainFPId();
      for(int i = 0; i < mainFPId.length(); i++){
        byteRecord[count] = (byte)mainFPId.charAt(i);
        count += 1;
      }

      byteRecord[count] = ',';
      count += 1;

      // This timestamp is in ms, shifted by Server.cavEpochDiffTime but not made relative to the
      // flowpath start.
      String timeStamp = String.valueOf(System.currentTimeMillis() - Server.cavEpochDiffTime);
      for(int i = 0; i < timeStamp.length(); i++){
        byteRecord[count] = (byte)timeStamp.charAt(i);
        count += 1;
      }
      byteRecord[count] = ',';
      count += 1;
      String threadId = String.valueOf(Thread.currentThread().getId());
      for(int i = 0; i <threadId.length(); i++){
        byteRecord[count] = (byte)threadId.charAt(i);
        count += 1;
      }

      byteRecord[count] = ',';
      count += 1;


      // Parent FP sequence, '.', parent sequence number, then ".1" below: parent "3" and number 4
      // give "3.4.1".
      String SeqNum =  asyncDataBean.getParentFPSeqNum()+"."+Long.toString(asyncDataBean.getParentSeqNumber());
      for(int i = 0; i <SeqNum.length(); i++) {
        byteRecord[count] = (byte)SeqNum.charAt(i);
        count += 1;
      }
      
      byteRecord[count] = '.';
      count += 1;

      byteRecord[count] = '1';
      count += 1;

      byteRecord[count] = ',';
      count += 1; 

      String thread_Name = Thread.currentThread().getName();
      if(thread_Name.length() > MAX_THREAD_NAME_SIZE)
      {
        thread_Name = thread_Name.substring(0, MAX_THREAD_NAME_SIZE);
      }
      //escape for java encoding
      StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
      sbb.setLength(0);
       
      Encoding.escapeHTML(sbb, thread_Name);
      thread_Name = sbb.toString();
      for(int i = 0; i < thread_Name.length(); i++){
        byteRecord[count] = (byte)thread_Name.charAt(i);
        count += 1;
      }
      byteRecord[count] = (byte) ',';
      count += 1;

      // A null tail leaves the record ending right after the thread name's comma.
      String endRec = NDSysEx.appendAsyncCallOutCompleteInfoIn80Record(asyncDataBean, statusCode, duration,isAsyncCall, mid);
      if(null != endRec){
      for(int i = 0; i < endRec.length(); i++){
        byteRecord[count] = (byte)endRec.charAt(i);
        count += 1;
      }
      }
      byteRecord[count] = '\n';
      count += 1;

      NDDataDispatcher.dumpData(byteRecord, count);
    }catch(Exception e){
      if (NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpAsyncEndRecord", "Problem occured in dumpAsyncEndRecord.....", e);
    }
  }
  
  /**
   * Writes a short rejected record and discards pending sequence entries. Plain mode gives
   * "4,<trxId>,-99,<category>," and a newline, such as "4,1001,-99,5,", while merged call-outs
   * start with "84,1,<thread id>,". The transaction id is written without the ":::" suffix used by
   * the complete record.
   */
  public static void dumpL1RejectedFlowpath(byte category){
    // Rejected Flowpath
    byte[] byteRecord = null;
    int count = 0;
    try{
      byteRecord = new byte[MAX_FP_RECORD_SIZE];

      count = 0;

      if( isMergeFlowpathForThreadCall() && NDTransactionManager.getContext().isThreadCallout() ) {
        byteRecord[0] = (byte) '8';
        count += 1;
        byteRecord[count] = (byte) '4';
        count += 1; 
        byteRecord[count] = (byte) ',';
        count += 1;
        
        byteRecord[count] = (byte) '1';  // merged flag
        count += 1;
       
        byteRecord[count] = (byte) ',';
        count += 1;

        String threadId = String.valueOf(Thread.currentThread().getId());
        for(int i = 0; i <threadId.length(); i++){
          byteRecord[count] = (byte)threadId.charAt(i);
          count += 1;
        }

        byteRecord[count] = (byte) ',';
        count += 1;
        }else{
        byteRecord[0] = (byte) '4';
      count += 1;

        byteRecord[count] = (byte) ',';
      count += 1;

      }
        String trxId = NDSys.getTrxId();
      for(int i = 0; i < trxId.length(); i++) {
        byteRecord[count] = (byte)trxId.charAt(i);
        count += 1;
      }
      byteRecord[count] = (byte) ',';
      count += 1;

      byteRecord[count] = (byte)'-';
      count += 1;
      byteRecord[count] = (byte)'9';
      count += 1;
      byteRecord[count] = (byte)'9';
      count += 1;
      byteRecord[count] = (byte) ',';
      count += 1;
      
      String categoryStr = ""+category;
        for(int i = 0; i < categoryStr.length(); i++){
          byteRecord[count] = (byte)categoryStr.charAt(i);
        count += 1;
      }
      byteRecord[count] = (byte) ',';
      count += 1;

      byteRecord[count] = NEW_LINE_CHAR;
      count += 1;

      // Clearing the shared blob drops entries not yet flushed, so they are not sent after the
      // rejection.
      NDTransactionManager.getContext().getSequenceBlob().setLength(0);
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpL1RejectedFlowpath", "Problem occured in dumpL1RejectedFlowpath.....", e);
    }

    NDDataDispatcher.dumpData(byteRecord, count);
  }
  

  /**
   * Dump 91 Backend name meta record.
   * @param backendName
   * @param prevTier
   * @param prevServer
   * @param prevInstance
   */
  public static void dump91Record(String backendName, String prevTier, String prevServer, String prevInstance)
  {
    try
    {
      // Layout is 91,backend,prevTier,tier,prevServer,prevInstance,appServer,appName, with a
      // trailing comma before the newline; the local tier, server and app names come from NDSys.
      // Null arguments are appended as the text "null".
      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
      sb.setLength(0);
      sb.append("91,");
      sb.append(backendName);
      sb.append(",");
      sb.append(prevTier);
      sb.append(",");
      sb.append(NDSys.getTierName());
      sb.append(",");
      sb.append(prevServer);
      sb.append(",");
      sb.append(prevInstance);
      sb.append(",");
      sb.append(NDSys.getAppServerName());
      sb.append(",");
      sb.append(NDSys.getAppName());
      sb.append(",");
      sb.append("\n");

      int len = sb.length();
      if (NDSys.bciTraceLevel > 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHttpCapture: Dumping 91 Record : " + sb.toString());
      }
      byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();
      int count = 0;
      for (int i = 0; i < len; i++)
      {
        byteRecord[i] = (byte) sb.charAt(i);
        count++;
      }

      NDDataDispatcher.dumpData(byteRecord, count);
      NDTransactionManager.getContext().resetByteArraySys();

    } 
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dump91Record", "Exception occured in dump91Record.....", e);
    }
  }
  
  /**
   * Dump capture group tags in 110 record.
   */
  public static void dumpConnectionTimeRecForTags() 
  {
    try 
    {
      // The tags string from NDBCISettings is written as is after "110,"; a null value becomes the
      // text "null".
      String jsonEncodedValueOfTags = NDBCISettings.getTags(); // Json encoded value of captureGroup tags.

      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
      sb.setLength(0);
      sb.append("110,");
      sb.append(jsonEncodedValueOfTags);
      sb.append("\n");

      int len = sb.length();
      if (NDSys.bciTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDFlowPathGenerator: Dumping 110 Record : " + sb.toString());

      byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();
      int count = 0;

      for (int i = 0; i < len; i++)
      {
        byteRecord[i] = (byte) sb.charAt(i);
        count++;
      }

      NDDataDispatcher.dumpData(byteRecord, count);
      NDTransactionManager.getContext().resetByteArraySys();
    } 
    catch (Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpConnectionTimeRecForTags", "Exception occured in dumping 110 Record.....", e);
    }
  }
  
 /**
  * Dump attributes in 111 record.
  */
  public static void dumpConnectionTimeRecForAttributes() 
  {
    try 
    {
      // Same shape as the 110 record, with the attributes string from NDBCISettings after "111,".
      String jsonEncodedValueOfAttributes =  NDBCISettings.getAttributes();

      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
      sb.setLength(0);
      sb.append("111,");
      sb.append(jsonEncodedValueOfAttributes);
      sb.append("\n");

      int len = sb.length();
      if (NDSys.bciTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDFlowPathGenerator: Dumping 111 Record : " + sb.toString());

      byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();
      int count = 0;

      for (int i = 0; i < len; i++)
      {
        byteRecord[i] = (byte) sb.charAt(i);
        count++;
      }

      NDDataDispatcher.dumpData(byteRecord, count);
      NDTransactionManager.getContext().resetByteArraySys();
    } 
    catch (Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpConnectionTimeRecForAttributes", "Exception occured in dumping 111 Record.....", e);
    } 
  }
  
  /**
   * Writes "112,<metaId>,<json>", where the JSON object holds each resolved tag of the context,
   * key and value encoded by NDTagsProcessor, in the TreeSet's order. Two tags whose encoded keys
   * match keep the first key's position and the last value.
   */
  public static void dumpTransactionTags(int metaId)
  {
    try 
    {
      TreeSet<ResolvedTransactionTags> tagList = NDTransactionManager.getContext().getResolvedTrxTags();
      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
      NDTransactionManager.getContext().getTrxId();
        
      sb.setLength(0);
      sb.append("112,");
      sb.append(metaId);
      sb.append(",");
      
      // A map of this call's own; its insertion order fixes the JSON key order.
      HashMap<String, String> mapOfResolvedTrxTags = new LinkedHashMap<String, String>();
      //Encoding each resolved tag's key and value
      for(ResolvedTransactionTags tag : tagList) 
      {
        String encodedKey = NDTagsProcessor.encode(tag.getKey());
        String encodedValue = NDTagsProcessor.encode(tag.getValue());
        mapOfResolvedTrxTags.put(encodedKey, encodedValue);
      }
      
      //Json encoding the hashMap
      String encodedJson = gson.toJson(mapOfResolvedTrxTags);
      // Gson doubles each backslash already present in the encoded strings; this turns every pair
      // of backslashes back into one, so a value holding one backslash appears with one.
      encodedJson = encodedJson.replace("\\\\", "\\");
      
      sb.append(encodedJson);
      sb.append("\n");

      int len = sb.length();
      if (NDSys.bciTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue,"","", "NDFlowPathGenerator: Dumping 112 Record : " + sb.toString());

      // Uses the shared context byte array, reset after dispatch like the other meta records.
      byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();
      int count = 0;

      for (int i = 0; i < len; i++)
      {
        byteRecord[i] = (byte) sb.charAt(i);
        count++;
      }

      NDDataDispatcher.dumpData(byteRecord, count);
      NDTransactionManager.getContext().resetByteArraySys();
    } 
    catch (Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFlowpathGenerator", "dumpTransactionTags", "Exception occured in dumping 112 Record.....", e);
    }
  }
}
