package com.dorrerio.ndutils.bt;

import com.dorrerio.commons.tags.NDTag;
import com.dorrerio.ndutils.NDDataDispatcher;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

//** Class name: NDBTManager
//** Purpose: End to End Transaction
//** Functionality: This class is responsible for below operations
//** - Get unique id
//** - Manage category of the transaction
public class NDBTManager
{
  // Constants for business category
  public static final byte CATEGORY_TRANSACTION_NORMAL = 10;
  public static final byte CATEGORY_TRANSACTION_SLOW = 11;
  public static final byte CATEGORY_TRANSACTION_VERY_SLOW = 12;
  public static final byte CATEGORY_TRANSACTION_ERROR = 13;
  public static final byte CATEGORY_TRANSACTION_STALLED = 14;
  public static final byte CATEGORY_TRANSACTION_UNKNWON = 9;

  public static ConcurrentHashMap<String, NDBTConfigModel.BTThreashold> btNameToIDThresoldObjMap = new ConcurrentHashMap<String, NDBTConfigModel.BTThreashold>();  // BT to ID Map which will contains all the Parent BTs

  
  /**
   * Starts at 1 and is incremented before use, so the first BT registered here gets id 2; id 1 is
   * left for the "Others" bucket assigned on overflow.
   */
  public static AtomicInteger uniqueBTMID = new AtomicInteger(1);            // It is a global variable to maintain a unique id for each NS BT
  public static AtomicInteger countOfUnknown = new AtomicInteger(0);         // number of transactions whose BT had no valid id
  
  
  // status codes 0 - 600, true if the status code is treated as an error
  public static boolean arrErrorCodes[] = new boolean[601];
  
  static {
    resetErrorCodesDataStructure();
  }
  
  public static void updateErrorCode(int lowerRange, int upperRange, boolean isErrorCodes) {
    try {
      // Any bound outside 0 - 600 throws inside the loop, so entries already written before the
      // bad index keep the new value; a range with lower above upper changes nothing.
      for (int i = lowerRange; i <= upperRange; i++)
        arrErrorCodes[i]  = isErrorCodes;
    } catch (Exception e) {
      if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid range, lowerBound - " + lowerRange + " upperBound - " +upperRange + "range should be in 0 - 600");
    }
  }
  
  /**
   * Default rule: every status code is non-error except 400 - 599. Configuration lines applied
   * afterwards overwrite ranges of this table in file order, so a later line wins where ranges
   * overlap.
   */
  public static void resetErrorCodesDataStructure() {
    updateErrorCode(0, 600, false);
    updateErrorCode(400, 599, true);
  }
  
  
  /**
   * Each line is "protocol|enabled|rule name|lower|upper|message", for example
   * "0|1|server|500|599|msg" marks 500 - 599 as errors. Only protocol 0 lines are applied, and the
   * table is not reset first, so earlier settings stay unless a line covers them.
   */
  public static void configureBTErrorRules(String[] fileContents) {
      if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Reading error code Configuration File From sent from NDC Started.");
      
      String currLine = "";
      try {
        if (null == fileContents) {
          if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "recievied file content as null for http status code");
          return;
        }
        String fields[] ;
        for(int i=0;i<fileContents.length;i++){
          currLine = fileContents[i];
          // Check for blank and comment
          if (currLine.length() == 0| currLine.startsWith("#") || currLine.startsWith(" "))
          {
            if(NDBTMonitor.getBtMonitorTraceLevel() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid line found, so ignoring.");
            continue;
          }

          // split it by | and then read all fields
          //0 for http , 1 for tuxedo
          if (!currLine.startsWith("0")) // check for http status code
          {
            if(NDBTMonitor.getBtMonitorTraceLevel() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Only status code BT configuration is allowed right now so ignoring rule - " + currLine);
            continue;
          }
          
          fields = currLine.split("\\|");
          
          if (fields.length < 6) { // protocol = 0, error enabled = 1, rule name = 2, lower bound = 3, upper bound = 4,  message = 5  
            if(NDBTMonitor.getBtMonitorTraceLevel() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid line found, so ignoring. line - " + currLine);
            continue;
          }
          
          int lowerBound, upperBound;
          String description;
          
          String ruleName = fields[2];
          try {
            lowerBound = Integer.parseInt(fields[3]);
          } catch (Exception e) {
            if(NDBTMonitor.getBtMonitorTraceLevel() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "lower bound has invalid value making to default - 0");
            // An unparsable bound falls back to the full 0 - 600 range, so a line with both bounds
            // bad rewrites the whole table.
            lowerBound = 0;
          }
          
          try {
            upperBound = Integer.parseInt(fields[4]);
          } catch (Exception e) {
            if(NDBTMonitor.getBtMonitorTraceLevel() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "upper bound has invalid value making to default - 600");
            upperBound = 600;
          }

          description = fields[5];
          
          boolean isErrorCode;
          
          try {
            // Only the value 1 enables error; any other number, including 2, marks the range as
            // non-error, while a non-number defaults to error.
            isErrorCode = getIntToBool(Integer.parseInt(fields[1]));
          } catch (Exception e) {
            if(NDBTMonitor.getBtMonitorTraceLevel() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "error enabled field has invalid value making to default - true. that is status code will be considered as error");
            isErrorCode = true;
          }
          
          updateErrorCode(lowerBound, upperBound, isErrorCode);

        }
        if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Reading Configuration File From sent from NDC Completed.");
      } catch (Exception ex) {
        if (NDBTMonitor.getBtMonitorErrorLevel() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to parse BT Error rule.", ex);
      }
  }

  private static boolean getIntToBool(int val) {
    if (1 == val)
      return true;
    else
      return false;
  }
  
  // Get BT's threshold object from Map; if not found, create it, assign a new ID
  // and dump its meta record
  public static NDBTConfigModel.BTThreashold getIDObjectOfBT(String BT)
  {
    try
    {
      if (null == BT)
        return null;

      // If found in BT to ID MAP then return it
      NDBTConfigModel.BTThreashold btThreshold = btNameToIDThresoldObjMap.get(BT);
      if (null != btThreshold)
        return btThreshold;

      // need to synchronize this so that only one thread have access for it
      synchronized (btNameToIDThresoldObjMap)
      {
        // Checked again under the lock because another thread may have registered the same BT
        // between the unlocked get and entering this block; without it one name could receive two
        // ids and two meta records.
        btThreshold = btNameToIDThresoldObjMap.get(BT);
        if (null == btThreshold)
        {

          // Get Unique ID for this BT but if max value reached then write BT ID as 1
          int id = uniqueBTMID.incrementAndGet();

          int maxCount = NDBTMonitor.getMaxBTCount();

          // The counter keeps growing past maxCount, so every later new BT also maps to id 1 under
          // the name "Others"; ids handed out below the limit are never reused.
          if (id >= maxCount)
          {
            id = 1;
            BT = "Others";
            if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getIDObjectOfBT method is under progress. Since Current BT : " + BT + " appeared after maximum count : " + maxCount + " , So treating this to Others Category.");
          }

          // get threashold object for BT name
          btThreshold = NDBTConfigModel.getBTThresoldObjFromThresholdConfigModel(BT);

          if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getIDObjectOfBT threshold object " + btThreshold);

          // Once "Others" has been registered and dumped, later overflowing BTs get the same
          // shared object back without being put under their own name, so they miss the fast
          // lookup and take the lock every time.
          if (!btThreshold.isMetadataDumped())
          {
            // set transaction Id for BT
            btThreshold.setBtId(id);

            btNameToIDThresoldObjMap.put(BT, btThreshold);
          
            // update aggregation object for this
            NDBTMonitor.checkAndIncrementAggrBTDataArray(btThreshold, id);
            
            dumpBTMetaRecord(BT, id);
            
            btThreshold.setMetadataDumped(true);
          }


          if (NDBTMonitor.getBtMonitorTraceLevel() > 5)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getIDObjectOfBT not dumping metadata as max bt count reached " + btThreshold);
          return btThreshold;
        } else {
          return btThreshold;
        }
      }

    } catch (Exception e) {
      if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to getIDObjectOfBT.", e);
    }

    return null;
  }
  
  // when creating bt on the basis of header then, we must need to set some values in bt 
  public static NDBTConfigModel.BTThreashold getIDObjectOfBTForPatternBased(String BT, ArrayList<NDTag> listOfTags, int id, String headerName, String headerValue, ConcurrentHashMap<String, NDBTConfigModel.BTThreashold> btNameToIDThresoldObjMap, boolean isTranxAsync, int selfRuleId, int parentRuleId)
  {
    try
    {
      // get threashold object for BT name
      NDBTConfigModel.BTThreashold btThreshold = NDBTConfigModel.getBTThresoldObjFromThresholdConfigModel(BT);

      // set transaction Id for BT
      btThreshold.setBtId(id);
      
      // set header Name for bt 
      btThreshold.setBtHeaderName(headerName);
      
      // set header Value for bt 
      btThreshold.setBtHeaderValue(headerValue);
      
      // set transaction async for bt 
      btThreshold.setTranxAsync(isTranxAsync);
      
      // set self Rule Id
      btThreshold.setSelfRuleId(selfRuleId);
      
      // set parent rule id for rule 
      btThreshold.setParentRuleId(parentRuleId);
      
      // set list of tags in threashold object
      btThreshold.setListOfTags(listOfTags);
      
      // add in bt to id map
      btNameToIDThresoldObjMap.put(BT, btThreshold);
      
      // do update aggregition object
      NDBTMonitor.checkAndIncrementAggrBTDataArray(btThreshold, id);

      dumpBTMetaRecord(BT, id);

      return btThreshold;
    } catch (Exception e) {
      if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to getIDObjectOfBTForPatternBased.", e);
    }

    return null;
  }

  // Find Category of the Transaction based on BTName
  // 10 - Normal    ---- Duration is between 0 and Slow Threshold
  // 11 - Slow     ---- Duration is between Slow Threshold and Very Slow Threshold
  // 12 - Very Slow ---- Duration is more than Very Slow Threshold
  // 13 - Error --- Status code is configured as error
  public static byte findCategoryOfBT(NDBTConfigModel.BTThreashold btObj, int duration, int statusCode)
  {
    // reject wrong object
    if(null == btObj)
      return CATEGORY_TRANSACTION_UNKNWON;
     
    // A BT object without a positive id is counted as unknown before any status or duration check.
    if (btObj.getBtId() <= 0) { // bt has no valid id
      countOfUnknown.incrementAndGet();
      return CATEGORY_TRANSACTION_UNKNWON;
    }
    
    // identify error on the basis of status codes received from configuration.
    boolean isBTError = false;
    try {
      // Negative codes skip the lookup and codes above 600 throw and are logged; both fall through
      // to the duration-based category.
      if (statusCode >= 0)
        isBTError = arrErrorCodes[statusCode];
    } catch (Exception ex) {
      if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "findCategoryOfBT : status code - " + statusCode + " is not in valid range couldn't identify error code.");
    }

    if (isBTError)
      return CATEGORY_TRANSACTION_ERROR; 

    // evaluate category for BT based on verysloww , slow threshold
    return getBTCategoryBasedOnThresold(duration, btObj);
  }

  private static byte getBTCategoryBasedOnThresold(int duration, NDBTConfigModel.BTThreashold bt)
  {
    try
    {

      int currSlowThresold = bt.getThresholds().getSlowThresholds();
      int currVerySlowThresold = bt.getThresholds().getVerySlowThresholds();
      if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started getBTCategoryBasedOnThresold method ... where currSlowThresold " + currSlowThresold + " currVeryslowThresold " + currVerySlowThresold + " duration " + duration + " BTName " + bt);

      // Calculate appropriate Category
      if (duration < currSlowThresold)
        return CATEGORY_TRANSACTION_NORMAL;
      else if (duration >= currVerySlowThresold)
        return CATEGORY_TRANSACTION_VERY_SLOW;
      else
        return CATEGORY_TRANSACTION_SLOW;
    } catch (Exception e) {
        if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "Exception occured while finding category ");
    }

    // on error return business category as Others
    return CATEGORY_TRANSACTION_UNKNWON;
  }

  // Iterate the map and dump every single Entry 
  public static void dumpCachedBTRecord()
  {
    if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpCachedBTRecord method Started.");

    try
    {
      // Get Iterator from the map
      Iterator<Map.Entry<String, NDBTConfigModel.BTThreashold>> i = btNameToIDThresoldObjMap.entrySet().iterator();

      // iterate the map
      while (i.hasNext())
      {
        Map.Entry<String, NDBTConfigModel.BTThreashold> me = i.next();
        // Writes the meta record again for every cached BT, so the reader receives the full set of
        // id to name mappings.
        dumpBTMetaRecord(me.getKey(), me.getValue().getBtId());
      }

      if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpCachedBTRecord method completed.");
    }
    catch (Exception e)
    {
      if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to dumpCachedBTRecord.", e);
    }
  }

  // Writes a BT meta record "7,<id>,<bt name>\n"
  private static void dumpBTMetaRecord(String bT, int id)
  {
    if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpBTMetaRecord method completed.");

    try
    {
      // get writer we are using StringBuilder and direct write bytes without converting to string
      StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
      // The builder and the byte array are reused buffers taken from the current transaction
      // context, so the builder is cleared before use.
      sb.setLength(0);
      // Insert Record type into StringBuilder
      sb.append("7,");

      // now append given id
      sb.append(id);

      // put delimiter
      sb.append(',');

      // append bt name
      sb.append(bT);

      sb.append("\n");

      int len = sb.length();

      byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();

      int count = 0;

      for (int i = 0; i < len; i++)
      {
        // Each char is cast to one byte, so characters outside the 0 - 255 range lose their upper
        // bits, and the record must fit in the context byte array.
        byteRecord[i] = (byte) sb.charAt(i);
        count++;
      }

      NDDataDispatcher.dumpData(byteRecord, count);

      if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpBTMetaRecord method completed.");
    } catch (Exception e) {
      if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to dumpBTMetaRecord.", e);
    }
  }
}
