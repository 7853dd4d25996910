/*
 * Assigns numeric ids to BT names, writes a meta record for each new id, and classifies a
 * transaction as normal, slow, very slow, error or unknown. getIDObjectOfBT registers names in
 * btNameToIDThresoldObjMap and takes their threshold objects from NDBTConfigModel; once
 * NDBTMonitor's maximum count is reached, new names fold into "Others". findCategoryOfBT checks
 * the status code against arrErrorCodes before comparing the duration with the BT's thresholds.
 * The error table starts with 400 to 599 marked as errors and is edited by configureBTErrorRules.
 */
package com.dorrerio.ndutils.bt;

import com.dorrerio.ndutils.NDDataDispatcher;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.bt.NDBTConfigModel.BTThreashold;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class NDBTManager
{

  public static final byte CATEGORY_TRANSACTION_NORMAL = 10;
  public static final byte CATEGORY_TRANSACTION_SLOW = 11;
  public static final byte CATEGORY_TRANSACTION_VERY_SLOW = 12;
  public static final byte CATEGORY_TRANSACTION_ERROR = 13;
  public static final byte CATEGORY_TRANSACTION_STALLED = 14;
  /**
   * Returned for a null object, for an id of 0 or less, or when the thresholds cannot be read.
   */
  public static final byte CATEGORY_TRANSACTION_UNKNWON = 9;

  // It will contain btName as key and value as thresold configuration object.
  public static ConcurrentHashMap<String, BTThreashold> btNameToIDThresoldObjMap = new ConcurrentHashMap<String, BTThreashold>();

  /**
   * Starts at 1 and is pre-incremented, so the first new BT gets id 2 and id 1 is left for
   * "Others".
   */
  public static AtomicInteger uniqueBTMID = new AtomicInteger(1);

  /**
   * Counts findCategoryOfBT calls for objects that never received an id.
   */
  public static AtomicInteger countOfUnknown = new AtomicInteger(0);
  /**
   * Indexed directly by status code, from 0 to 600; true marks the code as an error.
   */
  public static boolean[] arrErrorCodes = new boolean[601];

  static
  {
    resetErrorCodesDataStructure();
  }
  
  /**
   * Sets the inclusive range from lowerRange to upperRange, and a range with lower above upper
   * changes nothing. An index outside 0 to 600 throws and is caught, but entries written before it
   * stay set, so 590 to 700 still marks 590 to 600.
   */
  public static void updateErrorCode(int lowerRange,int upperRange,boolean isErrorCodes)
  {
    try
    {
      for(int code=lowerRange;code<=upperRange;code++)
      {
        arrErrorCodes[code] = isErrorCodes;
      }
    }
    catch (Exception e)
    {
      if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid range, lowerBound - " + lowerRange + " upperBound - " + upperRange + "range should be in 0 - 600");
    }
  }
  
  public static void resetErrorCodesDataStructure()
  {
    // Clears the whole table first, so the default 400 to 599 rule does not inherit flags from
    // earlier rules.
    updateErrorCode(0, 600, false);
    updateErrorCode(400, 599, true);
  }  

  /**
   * Rules are applied in input order on top of the current table, which is not reset first, so a
   * later line overrides an earlier one for overlapping codes.
   */
  public static void configureBTErrorRules(String[] fileContents)
  {
    if (NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Reading error code Configuration File From sent from NDC Started.");
    
    try
    {
      if(null == fileContents)
      {
        if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "recievied file content as null for http status code");
        return;
      }
      
      for (String currLine : fileContents)
      {
        // If encounter with a blank line or # line or space start line, then
        // continue and read the next line.
        if (currLine.length() == 0 || currLine.startsWith("#") || currLine.startsWith(" "))
        {
          if (NDBTMonitor.getBtMonitorTraceLevel() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid line found, so ignoring.");
          continue;
        }
          
        // Type 0 is the status-code rule; lines of any other type are skipped.
        if(!currLine.startsWith("0"))
        {
          if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Only status code BT configuration is allowed right now so ignoring rule - " + currLine);
          continue;
        }

        //fields 0. Type 1. Enabled 2. Rule name 3. Status Code Low level 4. Status Code High level 5. Description
        String[] fields = currLine.split("\\|");
        // Expects type|enabled|name|low|high|description. For example, "0|1|Client|400|499|x"
        // marks 400 to 499 as errors. A line with fewer than six fields is skipped.
        if (fields.length < 6)
        {
          if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid line found, so ignoring. line - " + currLine);
          continue;
        }

        String ruleName = fields[2];
        int lowerBound, upperBound;
        boolean isErrorCode;
        try
        {
          // Unparsable bounds fall back to 0 and 600, so a line with both bounds unreadable covers
          // the whole table.
          lowerBound = Integer.parseInt(fields[3]);
        }
        catch (Exception e)
        {
          if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "lower bound has invalid value making to default - 0");
          lowerBound = 0;
        }
        
        try
        {
          upperBound = Integer.parseInt(fields[4]);
        }
        catch (Exception e)
        {
          if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "upper bound has invalid value making to default - 600");
          upperBound = 600;
        }
        String description = fields[5];


        try
        {
          // An enabled value of 1 marks the range as errors, any other number clears it, and a
          // non-number falls back to true.
          isErrorCode = getIntToBool(Integer.parseInt(fields[1]));
        }
        catch (Exception e)
        {
          if (NDBTMonitor.getBtMonitorTraceLevel() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "error enabled field has invalid value making to default - true. that is status code will be considered as error");
          isErrorCode = true;
        }
        
        updateErrorCode(lowerBound, upperBound, isErrorCode);
      }
      if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Reading Configuration File From sent from NDC Completed.");
    }
    catch (Exception ex)
    {
      // A failure outside the per-field parsing, such as a null line, abandons the remaining
      // lines; rules already applied stay in the table.
      if (NDBTMonitor.getBtMonitorErrorLevel() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to parse BT Error rule.", ex);
    }
  }  
  
  private static boolean getIntToBool(int val)
  {
    if(1 == val)
      return true;
    else
      return false;
  }  

  /**
   * This method takes a BT name as an input and returns its threshold object. If the BT is not known yet,
   * a new id is assigned (or the BT is treated as "Others" once the maximum BT count is reached).
   * 
   * @param BT - Input BT name
   * @return Threshold object corresponding to input BT.
   */
  public static BTThreashold getIDObjectOfBT(String BT)
  {
    try
    {
      if (null == BT)
        return null;

      // Known names take a lock-free path. On a miss the lock is taken and the name is read again,
      // so two threads cannot register the same name twice.
      BTThreashold btThreshold = btNameToIDThresoldObjMap.get(BT);

      if (null != btThreshold)
        return btThreshold;

      //Only for unknown cases entering this code;
      synchronized (btNameToIDThresoldObjMap)
      {
        btThreshold = btNameToIDThresoldObjMap.get(BT);
        if (null == btThreshold)
        {
          // The counter advances even when the name ends up as "Others", so it keeps climbing past
          // maxCount.
          int id = uniqueBTMID.incrementAndGet();

          int maxCount = NDBTMonitor.getMaxBTCount();

          // With a maxCount of 5, new names get ids 2, 3 and 4, and the fourth new name draws 5
          // and is recorded as "Others" with id 1. The original name is not stored, so each later
          // call for it comes back through this locked block.
          if (id >= maxCount)
          {
            BT = "Others";
            id = 1;
            if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getIDObjectOfBT method is under progress. Since Current BT : " + BT + " appeared after maximum count : " + maxCount + " , So treating this to Others Category.");
          }

          btThreshold = NDBTConfigModel.getBTThresoldObjFromThresholdConfigModel(BT);
          if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getIDObjectOfBT threshold object " + btThreshold);
          // The first time a config object is met, it gets the id, enters the map, gets an
          // aggregate slot and has its meta record written. Later, for example "Others" on each
          // overflow, the object comes back unchanged with its earlier id unless its flag was
          // reset.
          if (!btThreshold.isMetadataDumped())
          {
            btThreshold.setBtId(id);
            btNameToIDThresoldObjMap.put(BT, btThreshold);
            NDBTMonitor.checkAndIncrementAggrBTDataArray(btThreshold, id);
            dumpBTMetaRecord(BT, id);
            btThreshold.setMetadataDumped(true);
          }
          if (NDBTMonitor.getBtMonitorTraceLevel() > 5)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getIDObjectOfBT not dumping metadata as max bt count reached " + btThreshold);
        }
        return btThreshold;
      }
    }
    catch (Exception e)
    {
      if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to getIDObjectOfBT.", e);
    }
    // Null means the name was null or an exception occurred; findCategoryOfBT maps null to
    // unknown.
    return null;
  }  
  
  /**
   * The caller supplies the id and the target map, and this parameter hides the static field. The
   * dumped flag is neither checked nor set, so every call overwrites the headers and writes
   * another meta record.
   */
  public static BTThreashold getIDObjectOfBTForPatternBased(String BT, int id, String headerName, String headerValue, ConcurrentHashMap<String, BTThreashold> btNameToIDThresoldObjMap)
  {
    try
    {
      BTThreashold btThreshold = NDBTConfigModel.getBTThresoldObjFromThresholdConfigModel(BT);
      
      btThreshold.setBtId(id);
      btThreshold.setBtHeaderName(headerName);
      btThreshold.setBtHeaderValue(headerValue);
      btNameToIDThresoldObjMap.put(BT, btThreshold);
      NDBTMonitor.checkAndIncrementAggrBTDataArray(btThreshold, id);

      dumpBTMetaRecord(BT, id);
      return btThreshold;
    }
    catch (Exception e)
    {
      if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to getIDObjectOfBTForPatternBased.", e);
    }
    return null;
  }  
  /**
   * 
   * @param btObj
   * @param duration
   * @param statusCode
   * @return category: normal, slow, very slow, error or unknown
   */
  public static byte findCategoryOfBT(BTThreashold btObj, int duration, int statusCode)
  {
    if(null == btObj) return CATEGORY_TRANSACTION_UNKNWON;
    // An id of 0 or less means the object was never given an id by either registration path.
    if (btObj.getBtId() <= 0)
    {
      countOfUnknown.incrementAndGet();
      //can add this count to database
      return CATEGORY_TRANSACTION_UNKNWON;
    }  
    boolean isBTError = false; 
    try
    {
      // Negative codes skip the lookup, and codes above 600 throw and are caught. Either way the
      // transaction is not flagged as an error and goes on to the duration check.
      if(statusCode >= 0)
      {
        isBTError = arrErrorCodes[statusCode];
      }      
    }
    catch(Exception ex)
    {
      if(NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "findCategoryOfBT : status code - " + statusCode + " is not in valid range couldn't identify error code.");
    }
    

    // An error status wins over any duration.
    if (isBTError)
    {
      return CATEGORY_TRANSACTION_ERROR;
    }

    // resutl can be either Slow,or veryslow or normal
    return getBTCategoryBasedOnThresold(duration, btObj);
  }  

  private static byte getBTCategoryBasedOnThresold(int duration, BTThreashold bt)
  {
    try
    {
      int currSlowThresold = bt.getThresholds().getSlowThresholds();
      int currVerySlowThresold = bt.getThresholds().getVerySlowThresholds();

      if(NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started getBTCategoryBasedOnThresold method ... where currSlowThresold " + currSlowThresold + " currVeryslowThresold " + currVerySlowThresold + " duration " + duration + " BTName " + bt);
      // Each bound belongs to the higher category. With limits of 3000 and 5000, a duration of
      // 2999 is normal, 3000 and 4999 are slow, and 5000 is very slow.
      if (duration < currSlowThresold)
        return CATEGORY_TRANSACTION_NORMAL;

      if (duration >= currVerySlowThresold)
        return CATEGORY_TRANSACTION_VERY_SLOW;

      return CATEGORY_TRANSACTION_SLOW;
    }
    catch(Exception e)
    {
      // Reached, for example, when the object holds no Thresholds; the result is then unknown.
      if(NDBTMonitor.getBtMonitorErrorLevel() > 1) NDListener.logBCIError(Server.TestRunIDValue, "Exception occured while finding category ");    
    }
    
    return CATEGORY_TRANSACTION_UNKNWON;
  }

  /**
   * Writes one meta record, with its current id, for each name in the map at the time of
   * iteration. Names added during the loop may or may not be included.
   */
  public static void dumpCachedBTRecord()
  {
    if (NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpCachedBTRecord method Started.");
    try
    {
      Iterator i = btNameToIDThresoldObjMap.entrySet().iterator();
      while (i.hasNext())
      {
        Map.Entry me = (Map.Entry) i.next();
        dumpBTMetaRecord((String)me.getKey(), ((NDBTConfigModel.BTThreashold)me.getValue()).getBtId());
      } 
      if (NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpCachedBTRecord method completed.");
    }
    catch (Exception e)
    {
      if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to dumpCachedBTRecord.", e);
    }
  }
  
  private static void dumpBTMetaRecord(String bT, int id)
  {
    if (NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpBTMetaRecord method completed.");
    try
    {
      // Obtained from NDSys and reset first, because it may still hold content from an earlier
      // record.
      StringBuilder sb = NDSys.methodRecord.get();
      sb.setLength(0);
      // The layout is 7,id,name followed by a newline; id 3 with name Login gives "7,3,Login\n",
      // which is 10 bytes.
      sb.append("7,");
      sb.append(id);
      sb.append(',');
      sb.append(bT);
      sb.append("\n");
      
      int len = sb.length();
      byte[] byteRecord = NDSys.byteArray.get();
      int count = 0;
      for (int i = 0; i < len; i++)
      {
        // Each char is narrowed to a byte. A record longer than the array throws and is caught
        // below, and then nothing is dispatched.
        byteRecord[i] = (byte) sb.charAt(i);
        count++;
      }
      // Only the first count bytes are sent; the array may be longer.
      NDDataDispatcher.dumpData(byteRecord, count);
      if (NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpBTMetaRecord method completed.");
    }
    catch (Exception e)
    {
      if (NDBTMonitor.getBtMonitorErrorLevel() > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to dumpBTMetaRecord.", e);
    }
  }
}
