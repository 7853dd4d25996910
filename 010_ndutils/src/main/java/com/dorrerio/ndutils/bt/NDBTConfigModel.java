/*
 * Keeps per-BT slow and very-slow thresholds read from configuration lines and supplies threshold
 * objects to NDBTManager. configureThreasoldValues fills btThresoldConfigMap. Where NDBTManager
 * has already registered a name, it reuses that object so live lookups see the new limits.
 * getBTThresoldObjFromThresholdConfigModel returns a configured entry or creates one that shares
 * the default Thresholds instance. Because that instance is mutable and shared, an "All" line
 * changes the limits of every BT that has no line of its own.
 */
package com.dorrerio.ndutils.bt;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class NDBTConfigModel
{
  private static final byte INDEX_SLOW = 1;
  private static final byte INDEX_VERY_SLOW = 2;
  public static final int DEFAULT_VALUE_SLOW_THRESOLD = 3000; 
  private static final int DEFAULT_VALUE_VERY_SLOW_THRESOLD = 5000;
  private static final String DEFAULT_NAME_FOR_ALL_URI = "All";
  
  private static BTThreashold default_threshold =  new BTThreashold(DEFAULT_NAME_FOR_ALL_URI, new Thresholds(DEFAULT_VALUE_SLOW_THRESOLD,DEFAULT_VALUE_VERY_SLOW_THRESOLD));
  /**
   * Keyed by BT name. Entries are added or updated here but never removed, so a BT left out of a
   * later configuration keeps its last thresholds.
   */
  public static ConcurrentHashMap<String, BTThreashold> btThresoldConfigMap = new ConcurrentHashMap<String, BTThreashold>();
  
  /**
   * Snapshot of the map size, taken at the end of each configureThreasoldValues run. It is not
   * refreshed when getBTThresoldObjFromThresholdConfigModel adds entries.
   */
  public static int thresholdMapSize = 0;
 
  /**
   * Expects lines of the form name|slow|verySlow, for example "Login|2000|4000"; extra fields are
   * ignored. The array and every line in it must be non-null, because the length check runs
   * outside the per-line try.
   */
  public static void configureThreasoldValues(String[] allLinesOfThresoldConfigFile)
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Reading Configuration File From sent from NDC Started.");
    String btName =  null;
    String[] eachFileds = null;
    int slowThresold, verySlowThresold;
    

    for (String currLine : allLinesOfThresoldConfigFile) 
    {
      // Blank lines, comment lines and lines starting with a space are dropped before splitting.
      if (currLine.length() == 0 || currLine.startsWith("#") || currLine.startsWith(" ")) 
      {
        if(NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid line found, so ignoring.");
        continue;
      }
      
      eachFileds = currLine.split("\\|");
      if(eachFileds.length < 3)
      {
        if(NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid line found, so ignoring. CurrentLine : " + currLine);
        continue;
      }
      try
      {
        // Only the name is trimmed. A number with spaces, such as "Login| 2000|4000", fails
        // parseInt, is caught below, and the whole line is skipped.
        btName = eachFileds[0].toString().trim();
        slowThresold = Integer.parseInt(eachFileds[1].toString());
        verySlowThresold = Integer.parseInt(eachFileds[2].toString());
        
        // The order must be strict: "Login|4000|4000" is rejected, and any earlier thresholds for
        // Login stay in place.
        if(slowThresold >= verySlowThresold)
        {
          if(NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SlowThresold could not be greater or equal to verySlowThresoold, so ignoring cureent line : " + currLine + " slowValue : " + slowThresold + " verySlow : " + verySlowThresold);
          continue;
        }

        if(NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Parsing current line , " + currLine + " btName = " + btName + " slowThresold " + slowThresold + " verySlow " + verySlowThresold);
        BTThreashold obj = null;
        Thresholds threshold = new Thresholds(slowThresold, verySlowThresold);
        obj = btThresoldConfigMap.get(btName);
              // if null then means the particular URI is not present so create it.Else existing value should get updated    
        if(null == obj)
        {
          // Running lookups keep the object NDBTManager registered, so reusing it makes the new
          // thresholds visible to them.
          obj = NDBTManager.btNameToIDThresoldObjMap.get(btName);
          if(obj == null)
          {
            obj = new BTThreashold(btName, threshold);
          }
          obj.setThresholds(threshold);
          btThresoldConfigMap.put(btName, obj);
        }
        else
        {  
          // When a name repeats in the same input, each line overwrites the one before, so the
          // last line wins.
          obj.setThresholds(threshold);
        }
        // The shared default is updated field by field rather than replaced, so BTs already
        // holding that Thresholds reference pick up the new values.
        if(DEFAULT_NAME_FOR_ALL_URI.equalsIgnoreCase(btName))
        {
          default_threshold.getThresholds().setSlowThresholds(slowThresold);
          default_threshold.getThresholds().setVerySlowThresholds(verySlowThresold);          
        }
      }
      catch(Exception e)
        {
          if(NDBTMonitor.getBtMonitorErrorLevel() > 1) 
          NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to configureThreasoldValues properly...", e); 
        }
    }

    thresholdMapSize = btThresoldConfigMap.size();
    if(NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Reading Configuration File From sent from NDC Completed. Current Collection Of thresholdSize : " + thresholdMapSize);
    return;
  }
  
  
  /*
   * Update BTThreshold value at runtime
   */  
  protected static void updateThresholdDataAtRuntime(String key, Thresholds thresholdObj)
  {
    // Only BTs already registered by NDBTManager are changed. An unknown key is ignored, and no
    // config entry is created.
    BTThreashold btObj = NDBTManager.btNameToIDThresoldObjMap.get(key);
    if (btObj != null)
    {
      btObj.setThresholds(thresholdObj);
    }
    return;
  }
  
  /***
   * This method resets the metadata dumped flag of all configured BT thresholds
   */
  public static void resetDumpMetadataFlag()
  {
    // Clearing the flag lets getIDObjectOfBT assign an id and write the meta record again the next
    // time it fetches one of these objects for a name missing from NDBTManager's map.
    Iterator<BTThreashold> itrThresholds = btThresoldConfigMap.values().iterator();
    while(itrThresholds.hasNext())
    {
      BTThreashold obj = itrThresholds.next();
      obj.setMetadataDumped(false);
    }
  }  
  
  /**
   * Returns the configured threshold object for the BT, creating one with the default thresholds if none exists.
   *
   * @param BTName
   * @return
   */
  public static BTThreashold getBTThresoldObjFromThresholdConfigModel(String BTName) 
  {
    BTThreashold btObject = btThresoldConfigMap.get(BTName);
    if(null == btObject)
    {
      btObject = new BTThreashold(BTName, default_threshold.getThresholds());
      // putIfAbsent settles a race between two threads creating the same name. The loser discards
      // its object and returns the stored one, so all callers share one instance per name.
      BTThreashold existing = btThresoldConfigMap.putIfAbsent(BTName, btObject);
      if(null != existing)
        btObject = existing;
      return btObject;
    }
    if(NDBTMonitor.getBtMonitorTraceLevel() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Trying to get thrshold value : BTName - " + BTName);
    return btObject;
  }

  /**
   * Stores the thresoldValue and its current status
   */
  public static class BTThreashold
  {
    private String btName;
    /**
     * Stays 0 until NDBTManager assigns an id; findCategoryOfBT treats any id of 0 or less as
     * unknown.
     */
    private int btId;
    /**
     * Set once NDBTManager has written this BT's meta record, and cleared by
     * resetDumpMetadataFlag.
     */
    private boolean isMetadataDumped;
    private Thresholds thresholds;
    private String btHeaderName;
    private String btHeaderValue;
    private byte btCategory;
    
    public void setBtHeaderValue(String btHeaderValue)
    {
      this.btHeaderValue = btHeaderValue; 
    }

    public String getBtHeaderValue()
    {
      return btHeaderValue; 
    }

    public boolean isMetadataDumped()
    {
      return isMetadataDumped;
    }
  
    public void setMetadataDumped(boolean isMetadataDumped)
    {
      this.isMetadataDumped = isMetadataDumped;
    }
    
    public int getBtId()
    {
      return btId;
    }
  
    public void setBtId(int btId)
    {
      this.btId = btId;
    }
  
    public Thresholds getThresholds()
    {
      return thresholds;
    }

    public void setThresholds(Thresholds thresholds)
    {
      this.thresholds = thresholds;
    }

    //Constructor
    public BTThreashold(String btName, Thresholds threshold)
    {
      this.btName = btName;
      this.thresholds = threshold;
    }
    
    public String getBtName()
    {
      return btName;
    }
    
    public byte getbtcategory()
    {
      return btCategory;
    }

    public void setbtCategory(byte Category)
    {
      this.btCategory = Category;
    }
    
    public String getBtHeaderName()
    {
      return btHeaderName;
    }
    public void setBtHeaderName(String btHeaderName)
    {
      this.btHeaderName = btHeaderName;
    }
    
    @Override
    public String toString()
    {
      return "BT Name " + btName + " isMetadataDump - " + isMetadataDumped;
    }
  }
  
  /**
   * One instance may be shared by several BTThreashold objects, so its setters affect all of them.
   * setThresholds on a BTThreashold swaps in a different instance for that BT only.
   */
  public static class Thresholds
  {
    private int slowThresholds;
    private int verySlowThresholds;

    public Thresholds(int slowThresholds, int verySlowThresholds)
    {
      super();
      this.slowThresholds = slowThresholds;
      this.verySlowThresholds = verySlowThresholds;
    }
    
    public int getSlowThresholds()
    {
      return slowThresholds;
    }
    
    public void setSlowThresholds(int slowThresholds)
    {
      this.slowThresholds = slowThresholds;
    }
    
    public int getVerySlowThresholds()
    {
      return verySlowThresholds;
    }
    
    public void setVerySlowThresholds(int verySlowThresholds)
    {
      this.verySlowThresholds = verySlowThresholds;
    }
    
  }
}
