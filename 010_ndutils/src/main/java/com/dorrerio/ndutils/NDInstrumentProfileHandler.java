package com.dorrerio.ndutils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class NDInstrumentProfileHandler
{
  private static HashMap<String, String> earleirInstrProfMap = new HashMap<String, String>();

  public static int instrumentTarceLevel = 0;

  /**
 * this method will save all the info of current intstr profiles in prev data.
 * @param currInstrProfileMap
 */
  public static void keepAllCurrInstrProfiles(HashMap<String, String> currInstrProfileMap)
  {
    // Tracing is off at level 0; level 1 and above logs method entry, level 2 and above logs each
    // map element, and level 4 and above dumps both maps before comparing.
    if(instrumentTarceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | keepAllCurrInstrProfiles method called.");
  
    // Clearing before putAll replaces the saved snapshot entirely, so keys absent from the current
    // map do not survive from older tests.
    earleirInstrProfMap.clear();
    earleirInstrProfMap.putAll(currInstrProfileMap);
  }

  /**
 * compares the given profiles of the current test with the profiles saved from the previous test.
 * @param currInstrProfileMap
 * @return true if any profile was added, removed or modified, else false.
 */
  public static boolean isModifiedInstrProfList(HashMap<String, String> currInstrProfileMap)
  {
    if(instrumentTarceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | isModifiedInstrProfList method called.");

    if(instrumentTarceLevel > 3)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Showing Current profiles: ");
      showAllElements(currInstrProfileMap);
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Showing Previous profiles: ");
      showAllElements(earleirInstrProfMap);
    }

    // A size mismatch alone proves an add or removal, so the per-key walk is skipped. With equal
    // sizes, every current key found in the saved map also proves no key was removed.
    if(earleirInstrProfMap.size() != currInstrProfileMap.size())
    {
      if(instrumentTarceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | earlier profile map size is not equal to current profile map size. so need to clear previous list: ");
      return true;
    }

    Iterator<Entry<String, String>> currIter = currInstrProfileMap.entrySet().iterator();
    Entry<String, String> entry;
    String item;

    while(currIter.hasNext())
    {
      entry = currIter.next();
      item = entry.getKey();

      // With sizes equal, a current key missing from the saved map means some saved key was
      // dropped, so this covers both an add and a removal.
      if(!earleirInstrProfMap.containsKey(item))
      {
        if(instrumentTarceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | In previous profile, current profile " + entry.getValue() + " was not present, so need to clear previous profiles, and ask currently defined files.");
        
        return true;
      }
      else
      {
        //now checking for whether current prof whose info is ok from before, is it modified, for that comparing the current info to the previos info.
        if(!entry.getValue().equals(earleirInstrProfMap.get(item)))
        {
          //this block will be executed if previous only contains the current entry but it has been modified from before.
          if(instrumentTarceLevel > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | In previous profile, current profile " + entry.getValue() + " was present,But it is modified in current test.Previous Info: " + earleirInstrProfMap.get(item) + ".So need to clear previous profiles, and ask currently targeted files.");

          return true;
        }
      }
    }

    if(instrumentTarceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | No change found in instrumentation profiles for current testrun, so no need to ask any.");

    // Two empty maps reach this point and count as unchanged.
    return false;
  }

  /**
 * this is to log all elements of the given profile map.
 * @param sourceCollection
 * @return an empty map
 */
  public static HashMap<String, String> showAllElements(HashMap<String, String> sourceCollection)
  {
    // The returned map is never filled; callers get an empty map and the method exists only for
    // its logging.
    HashMap<String, String> resultCollection = new HashMap<String, String>();
    Iterator<Entry<String, String>> currIter = sourceCollection.entrySet().iterator();
    Entry<String, String> entry;

    while(currIter.hasNext())
    {
      entry = currIter.next();
      if(instrumentTarceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Cureent element - Key: " + entry.getKey() + " Value: " + entry.getValue());
    }
    return resultCollection;
  }

  /**
 * this method will check current instrumentTarceLevel value is valid or not, if it is valid then it will set it.<br>
 * else it will return false.
 * @param strKeywordValue
 * @return
 */
  public static boolean setInstrumentTraceLevel(String strKeywordValue)
  {
    try
    {
      int temp;

      // Null, zero and negative values leave the existing level in place and return false; a
      // non-numeric value throws NumberFormatException and goes to the catch.
      if(strKeywordValue != null)
      {
        temp = Integer.parseInt(strKeywordValue);
        if(temp >0)
        {
          instrumentTarceLevel = temp;
          if(instrumentTarceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Setting instrumentTarceLevel  Value = " + instrumentTarceLevel);

          return true;
        }
      }

      // This log only runs when the previous level is above 1, so a rejected value is silent when
      // tracing was off.
      if(instrumentTarceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Not setting instrumentTarceLevel as value is invalid. Received Value = " + strKeywordValue + ". Default value will be used. Default value = " + instrumentTarceLevel);

      return false;
    }
    catch(Exception ex)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentProfileHandler", "setInstrumentTraceLevel", "InstrumentSettings | Error in setting httpCaptureUriQueryLength due to exception " + ex + ". Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + instrumentTarceLevel);
      return false;
    }
  }

  public static int getInstrumentTarceLevel()
  {
    return instrumentTarceLevel;
  }
}
