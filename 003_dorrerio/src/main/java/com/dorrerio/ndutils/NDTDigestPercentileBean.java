/*
 * Holds the static keyword settings for two percentile features, BT and IP. Each feature has an
 * enable flag, an aggregation interval in ms with its text label, a serialize mode, a compression
 * factor, a centroid count, a group id and a graph id, and both features share one digest type.
 * setBTPercentile and setIPPercentile split a "%20"-separated keyword and pass each field by
 * position to its own setter. Each setter parses its string; if parsing fails it keeps the old
 * value and logs only when NDSys.getEnableBCIErrorlog() exceeds 2. The enable setters call
 * NDBTMonitor or NDBackendMonitor only when the flag actually changes.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTMonitor;

public class NDTDigestPercentileBean 
{
  /**
   * Used as the class-name argument of every error log entry written here.
   */
  private static String className = "NDTDigestPercentileBean";
  
 public static boolean enableBTPercentile = false; // Keyword value
  /**
   * 300000 ms is 5 minutes, which matches the default label "5m" in actualDurationValueForBT.
   */
  public static long aggIntervalBTPercentile =  300000; // Keyword value, in ms
  public static byte serializeModeBTPercentile = 2; // Keyword value
  public static double compressFactBTPercentile = 100.0; // Keyword values of tdigest.
  public static int centroidBTPercentile = 100; // keyword values
  public static int groupIdBTPercentile = 10793; // Default value
  /**
   * Byte-typed, so a keyword value outside -128..127 fails to parse and the default stays.
   */
  public static byte graphIdBTPercentile = 1; // Default value

  //IP Percentile variable
  public static boolean enableIPPercentile = false; // Keyword value
  public static long aggIntervalIPPercentile =  300000; // Keyword value, in ms
  public static byte serializeModeIPPercentile = 2; // Keyword value
  public static double compressFactIPPercentile = 100.0; // Keyword values of tdigest.
  public static int centroidIPPercentile = 100; // keyword values
  public static int groupIdIPPercentile = 10794; // Default value
  public static byte graphIdIPPercentile = 1; // Default value

  // Digest kind for BT and IP percentiles (one static type in CommonDigest): 1 T-digest (96 record), 2 C-digest (121 record)
  private static int digestType = 1;
  // Aggregation interval labels as given in the keyword (e.g. "1m"), written as duration index in 121 records
  public static String actualDurationValueForBT = "5m";
  /**
   * Both IP defaults, 300000 ms and "5m", describe the same 5 minutes, as on the BT side.
   */
  public static String actualDurationValueForIP = "5m";

  public static int getDigestType()
  {
    return digestType;
  }

  // Optional 8th keyword field of tDigestPercentileBT/IP; only 1 and 2 are accepted
  public static void setDigestType(String value)
  {
    try
    {
      // A number other than 1 or 2, such as "3", parses but is dropped without a log entry; only a
      // non-numeric or null value reaches the catch and is logged.
      int type = Integer.parseInt(value);
      if(type == 1 || type == 2)
        digestType = type;
    }catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setDigestType", "Unable to set digestType keyword value. Passed value by user : " + value);
    }
  }

  // Fields are separated by "%20": enable, aggInterval, serializeMode, compressFact, centroid, groupId, graphId
  public static void setBTPercentile(String value)
  {
    try
    {
      // "%20" holds no regex metacharacters, so it splits on that literal text. For example,
      // "1%202m%202" gives three fields and sets only enable, interval and serialize mode. Any
      // later fields keep their values, and fields past the eighth are ignored. An empty string
      // gives one empty field, so enable fails to parse and is logged. A null value throws here
      // and is logged by the outer catch.
      String[] arrValue = value.split("%20");
      
      // The enable field is applied first, so the monitor's enable call runs while interval,
      // serialize mode and the other fields still hold their previous values.
      if(arrValue.length >= 1)
        setEnableBTPercentile(arrValue[0]);
      
      if(arrValue.length >= 2)
        setAggIntervalBTPercentile(arrValue[1]);
     
      if(arrValue.length >= 3)
        setSerializeModeBTPercentile(arrValue[2]);
      
      if(arrValue.length >= 4)
        setCompressFactBTPercentile(arrValue[3]);
      
      if(arrValue.length >= 5)
        setCentroidBTPercentile(arrValue[4]);
      
      if(arrValue.length >= 6)
        setGroupIdBTPercentile(arrValue[5]);
      
      if(arrValue.length >= 7)
        setGraphIdBTPercentile(arrValue[6]);

      // digestType is shared with setIPPercentile, so an eighth field in whichever keyword is
      // applied last decides the digest kind for both.
      if(arrValue.length >= 8)
        setDigestType(arrValue[7]);
    }catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setBTPercentile", "Unable to set setBTPercentile keyword value. Passed value by user : " + value);
    }
  }

  public static int getGroupIdBTPercentile() 
  {
    return groupIdBTPercentile;
  }

  public static void setGroupIdBTPercentile(String value) 
  {
		try
		{
      // A non-numeric group id leaves the default of 10793 in place.
      groupIdBTPercentile = Integer.parseInt(value);
    }catch(Exception e)
		{
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setGroupIdBTPercentile", "Unable to set groupIdBTPercentile keyword value. Passed value by user : " + value);
		}
  }

  public static int getGraphIdBTPercentile() 
	{
    return graphIdBTPercentile;
  }

  public static void setGraphIdBTPercentile(String value) 
	{
  	try 
		{
    	graphIdBTPercentile = Byte.parseByte(value);
    }catch(Exception e)
		{
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setGraphIdBTPercentile", "Unable to set graphIdBTPercentile keyword value. Passed value by user : " + value);
		}
  }

	public static boolean isEnableBTPercentile() 
	{
    return enableBTPercentile;
  }

  /***
   * Enables or disables percentile for BT monitoring ("1" enables)
   * @param value keyword value
   */

  public static void setEnableBTPercentile(String value) 
  {
    // The old flag is saved before parsing so the transition check below can compare old and new;
    // after a failed parse they match and no monitor call is made.
    boolean prevEnableBTPercentile = enableBTPercentile;
    try
    {
      // Only exactly 1 enables; "0", "2" or "-1" all give false and switch the feature off.
      enableBTPercentile = Integer.parseInt(value) == 1;
    }catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setEnableBTPercentile", "Unable to set enableBTPercentile keyword value. Passed value by user : " + value);
    }
    // NDBTMonitor is told only on a false-to-true or true-to-false change, so applying the same
    // value again makes no call.
    if(!prevEnableBTPercentile) 
    {
    	if(enableBTPercentile)
    		NDBTMonitor.enablePercentileForBtMonitoring();
    } 
    else 
    {
    	if(!enableBTPercentile)
    		NDBTMonitor.disablePercentileForBtMonitoring();
    }
  }

  public static long getAggIntervalBTPercentile() 
  {
    return aggIntervalBTPercentile;
  }
 
  public static void setAggIntervalBTPercentile(String value) 
  {
    try 
    {
    // Units are tested in the order s, m, h, and the first letter found anywhere in the string
    // decides the unit. For example, "2m" gives 2*60*1000 = 120000 ms, "90s" gives 90000 and "1h"
    // gives 3600000. A bare number such as "300" matches no branch, so neither the interval nor
    // the label changes.
    if(value.contains("s"))//2s
    {
    	aggIntervalBTPercentile = Long.parseLong(value.substring(0, value.indexOf("s")))* 1000;
    } 
    else if(value.contains("m"))//2m
    {
    		aggIntervalBTPercentile = Long.parseLong(value.substring(0, value.indexOf("m")))* 60 *1000;
    }
    else if(value.contains("h"))//2h
    {
    		aggIntervalBTPercentile = Long.parseLong(value.substring(0, value.indexOf("h")))* 60 * 60 *1000;
    }
    // This line runs only if the parse above did not throw, so the label is stored only when a new
    // interval was stored too. The label is kept as written, e.g. "2m", not as milliseconds.
    if(value.contains("s") || value.contains("m") || value.contains("h"))
      actualDurationValueForBT = value;
    }
    catch (Exception e) 
    {
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setAggIntervalBTPercentile", "Unable to set aggIntervalBTPercentile keyword value. Passed value by user : " + value);
    }
  }

  public static byte getSerializeModeBTPercentile() 
  {
    return serializeModeBTPercentile;
  }

  public static void setSerializeModeBTPercentile(String value) 
  {
    try 
    {
      // Byte.parseByte accepts only -128..127; a larger value throws and the previous mode stays.
      serializeModeBTPercentile = Byte.parseByte(value);
    }
    catch (Exception e) 
    {
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setSerializeModeBTPercentile", "Unable to set serializeModeBTPercentile keyword value. Passed value by user : " + value);
    }
  }

  public static double getCompressFactBTPercentile() {
    return compressFactBTPercentile;
  }

  public static void setCompressFactBTPercentile(String value)
  {
    try 
    {
      // The text is parsed at float precision and then widened into the double field, so the
      // stored factor carries float rounding.
      compressFactBTPercentile = Float.parseFloat(value);
    }
    catch (Exception e) 
    {
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setCompressFactBTPercentile", "Unable to set compressFactBTPercentile keyword value. Passed value by user : " + value);
    }
  }

  public static int getCentroidBTPercentile() {
    return centroidBTPercentile;
  }

  public static void setCentroidBTPercentile(String value)
  {
    try 
    {
      // Any int is accepted here, including zero or negative counts, since nothing checks the
      // range.
      centroidBTPercentile = Integer.parseInt(value);
    }
    catch (Exception e) 
    {
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setCentroidBTPercentile", "Unable to set centroidBTPercentile keyword value. Passed value by user : " + value);
    }
  }

  //For IP Percentile
  public static void setIPPercentile(String value)
  {
    try
    {
      // This mirrors setBTPercentile field for field, except that enabling notifies
      // NDBackendMonitor. An eighth field here also overwrites the digestType shared with BT.
      String[] arrValue = value.split("%20");
      
      if(arrValue.length >= 1)
        setEnableIPPercentile(arrValue[0]);
      
      if(arrValue.length >= 2)
        setAggIntervalIPPercentile(arrValue[1]);
     
      if(arrValue.length >= 3)
        setSerializeModeIPPercentile(arrValue[2]);
      
      if(arrValue.length >= 4)
        setCompressFactIPPercentile(arrValue[3]);
      
      if(arrValue.length >= 5)
        setCentroidIPPercentile(arrValue[4]);
      
      if(arrValue.length >= 6)
        setGroupIdIPPercentile(arrValue[5]);
      
      if(arrValue.length >= 7)
        setGraphIdIPPercentile(arrValue[6]);

      if(arrValue.length >= 8)
        setDigestType(arrValue[7]);
    } 
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setIPPercentile", "Unable to set IPPercentile keyword value. Passed value by user : " + value);
    }
  }

  public static int getGroupIdIPPercentile() 
  {
    return groupIdIPPercentile;
  }

  public static void setGroupIdIPPercentile(String value) 
  {
		try
		{
			  // A non-numeric group id leaves the default of 10794 in place.
			  groupIdIPPercentile = Integer.parseInt(value);
    }
    catch(Exception e)
		{
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setGroupIdIPPercentile", "Unable to set groupIdIPPercentile keyword value. Passed value by user : " + value);
    }
  }

  public static int getGraphIdIPPercentile() 
	{
    return graphIdIPPercentile;
  }

  public static void setGraphIdIPPercentile(String value) 
	{
  	try 
		{
    	graphIdIPPercentile = Byte.parseByte(value);
    }
    catch(Exception e)
		{
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setGraphIdIPPercentile", "Unable to set graphIdIPPercentile keyword value. Passed value by user : " + value);
    }
  }

  public static boolean isEnableIPPercentile() 
	{
    return enableIPPercentile;
  }

  public static void setEnableIPPercentile(String value) 
  {
    // The flag is saved before parsing so a failed parse, which leaves it unchanged, triggers no
    // backend call.
    boolean prevEnableIPPercentile = enableIPPercentile;
    try
    {
      enableIPPercentile = Integer.parseInt(value) == 1;
    }catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setEnableIPPercentile", "Unable to set enableIPPercentile keyword value. Passed value by user : " + value);
    }
    // NDBackendMonitor is called only when the flag flips: enable on false to true, disable on
    // true to false.
    if(!prevEnableIPPercentile) 
    {
    	if(enableIPPercentile)
    		NDBackendMonitor.enablePercentileForbackendMonitoring();
    } 
    else 
    {
    	if(!enableIPPercentile)
    		NDBackendMonitor.disablePercentileForbackendMonitoring();
    }
  }

  public static long getAggIntervalIPPercentile() 
  {
    return aggIntervalIPPercentile;
  }
 
  public static void setAggIntervalIPPercentile(String value) 
  {
    try 
    {
    // The unit rules match the BT interval setter. For example, "10s" gives 10000 ms, and a value
    // with no s, m or h changes nothing.
    if(value.contains("s"))//2s
    {
    	aggIntervalIPPercentile = Long.parseLong(value.substring(0, value.indexOf("s"))) * 1000;
    } 
    else if(value.contains("m"))//2m
    {
    	aggIntervalIPPercentile = Long.parseLong(value.substring(0, value.indexOf("m")))* 60 * 1000;
    }
    else if(value.contains("h"))//2h
    {
    	aggIntervalIPPercentile = Long.parseLong(value.substring(0, value.indexOf("h"))) * 60 * 60 * 1000;
    }
    // The label is updated only after a successful parse, so actualDurationValueForIP stays in
    // step with aggIntervalIPPercentile.
    if(value.contains("s") || value.contains("m") || value.contains("h"))
      actualDurationValueForIP = value;
    }
    catch (Exception e) 
    {
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setAggIntervalIPPercentile", "Unable to set aggIntervalIPPercentile keyword value. Passed value by user : " + value);
    }
  }

  public static byte getSerializeModeIPPercentile() 
  {
    return serializeModeIPPercentile;
  }

  public static void setSerializeModeIPPercentile(String value) 
  {
    try 
    {
      // Values outside the byte range throw, are logged, and keep the earlier mode.
      serializeModeIPPercentile = Byte.parseByte(value);
    }catch (Exception e) 
    {
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setSerializeModeIPPercentile", "Unable to set serializeModeIPPercentile keyword value. Passed value by user : " + value);
    }
  }

  public static double getCompressFactIPPercentile() 
  {
    return compressFactIPPercentile;
  }

  public static void setCompressFactIPPercentile(String value)
  {
    try 
    {
      // As on the BT side, float parsing limits the precision of the stored double.
      compressFactIPPercentile = Float.parseFloat(value);
    } 
    catch (Exception e) 
    {
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setCompressFactIPPercentile", "Unable to set compressFactIPPercentile keyword value. Passed value by user : " + value);
    }
  }

  public static int getCentroidIPPercentile() 
  {
    return centroidIPPercentile;
  }

  public static void setCentroidIPPercentile(String value)
  {
    try 
    {
      // No range check is made, so zero or negative centroid counts are stored as given.
      centroidIPPercentile = Integer.parseInt(value);
    }catch (Exception e) 
    {
      if(NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setCentroidIPPercentile", "Unable to set centroidIPPercentile keyword value. Passed value by user : " + value);
    }
  }
}
