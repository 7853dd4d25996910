/*
 * Holds SQL capture settings: a list of query patterns for prepared statements, one for
 * non-prepared statements, a trace level and a grouped-query threshold. Each setter takes a raw
 * keyword string, parses it and replaces the stored value. Routine NDListener traces are written
 * only when sqlTraceLevel is above 1, while rejection and error messages are logged regardless.
 * Both lists start with the single pattern "SELECT 1 FROM DUAL", which the first call to the
 * matching setter discards. Setting the trace level first makes the other setters' trace output
 * visible.
 */
package com.dorrerio.ndutils;

import java.util.ArrayList;

public class NDSQLSettings {
  /**
   * These are public and mutable. The setters clear and refill these same list instances rather
   * than assigning new ones, so any holder of a reference sees each change.
   */
  public ArrayList<String> SQLPreparedQueryFilterList = null;
  public ArrayList<String> SQLNonPreparedQueryFilterList = null;

  public int sqlTraceLevel = 0;
  public long groupedQueryThreshold = 0;

  public NDSQLSettings() {
    SQLPreparedQueryFilterList = new ArrayList<String>();
    SQLNonPreparedQueryFilterList = new ArrayList<String>();

    SQLPreparedQueryFilterList.add("SELECT 1 FROM DUAL");
    SQLNonPreparedQueryFilterList.add("SELECT 1 FROM DUAL");
  }

  /**
   * @param strKeywordValue
   *      : '&' separated query patterns; "NA" or empty clears the list
  */
  public void setPreparedNegativeFilterList(String strKeywordValue) {
    if (sqlTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SQLSetting: Recieved FilterPattern for Prepared Query : " + strKeywordValue);

    try {
      // The list is cleared before the value is inspected. So "NA", "" and null all leave it
      // empty; for null, the equals call throws into the catch below.
      SQLPreparedQueryFilterList.clear();
      if (strKeywordValue.equals("NA") || strKeywordValue.equals("")) {
        if (sqlTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SQLSetting: Cleared Prepared SQL Query filter list as value is NA or empty");
        return;
      }

      // String.split drops trailing empty strings, so "A&B&" yields [A, B], while "A&&B" still
      // adds an empty pattern in the middle. Example: "SELECT x&SELECT y" gives two entries.
      String eachIndividualPattern[] = strKeywordValue.split("&");
      for (int i = 0 ; i < eachIndividualPattern.length; i++)
        SQLPreparedQueryFilterList.add(eachIndividualPattern[i]);

      if (sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SQLSetting: Changed Prepared SQL Query filter list = " + SQLPreparedQueryFilterList.toString() + " Size of Non Prepared SQLQueryFilterList :" + SQLPreparedQueryFilterList.size());
    } catch (Exception e) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SQLSetting: Exception (" + e + ") in setting Prepared SQL Query filter list. List = " + SQLPreparedQueryFilterList.toString() + " Passed FilterPattern for PreparedQuey : " + strKeywordValue);
    }
  }

  /**
   * @param strKeywordValue
   *      : '&' separated query patterns; "NA" or empty clears the list
  */
  public void setNonPreparedNegativeFilterList(String strKeywordValue) {
    if (sqlTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SQLSetting: Recieved FilterPattern for NONPrepared Query : " + strKeywordValue);

    try {
      // Same clear-then-parse rule as the prepared list: "NA", an empty value or null all leave
      // this list empty.
      SQLNonPreparedQueryFilterList.clear();
      if (strKeywordValue.equals("NA") || strKeywordValue.equals("")) {
        if (sqlTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SQLSetting: Cleared Non Prepared SQL Query filter list as value is NA or empty");
        return;
      }
    
      String eachIndividualPattern[] = strKeywordValue.split("&");
      for (int i = 0 ; i < eachIndividualPattern.length; i++)
        SQLNonPreparedQueryFilterList.add(eachIndividualPattern[i]);
    
      if (sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SQLSetting: Changed NonPrepared SQL Query filter list = " + SQLNonPreparedQueryFilterList.toString() + " Size of Non Prepared SQLQueryFilterList :" + SQLNonPreparedQueryFilterList.size());
    } catch (Exception e) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SQLSetting: Exception (" + e + ") in setting NonPrepared SQL Query filter list. List = " + SQLNonPreparedQueryFilterList.toString() + " ,Passed Query Pattern : " + strKeywordValue);
    }
  }


  /**
   * @param strKeywordValue
   *      : numeric threshold; a negative value resets it to 0
  */
  public void setGroupedQueryThreshold(String strKeywordValue) {
    try{
      if (strKeywordValue != null) {
        // The value is parsed as an int even though the field is a long. Non-numeric text, or a
        // number outside the int range, throws NumberFormatException into the catch and leaves the
        // previous threshold in place.
        int temp = Integer.parseInt(strKeywordValue);
        if (temp >= 0) {
          groupedQueryThreshold = temp;
          if (sqlTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "NDSQLSetting: Setting GroupedQueryThreshold  Value = " + strKeywordValue);
        } else {
          // A negative number such as "-5" sets the threshold to 0, while a null value leaves the
          // old threshold untouched.
          groupedQueryThreshold = 0;
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSQLSetting: Not setting GroupedQueryThreshold as value is invalid. Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + sqlTraceLevel);
        }
      } else {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSQLSetting: Not setting GroupedQueryThreshold as value is null. Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + sqlTraceLevel);
      }
    }catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSQLSettings", "setGroupedQueryThreshold", "Exception is occur during set queryThreshold", e);
    }
  }

  public void setSQLTraceLevel(String strKeywordValue) {
    // This check uses the level in force before this call, so raising the level from 0 does not
    // trace its own receipt.
    if (sqlTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SQLSetting: Recieved SQLTraceLevel value : " + strKeywordValue);

    try {
      if (strKeywordValue != null) {
        int temp = Integer.parseInt(strKeywordValue);
        if (temp >= 0) {
          // The new level takes effect immediately, so the confirmation trace below already uses
          // it. For example, setting "2" from 0 logs the confirmation.
          sqlTraceLevel = temp;
          if (sqlTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "SQLSetting: Setting SQLTraceLevel  Value = " + strKeywordValue);
        } else {
          // Negative input such as "-1" resets the level to 0, which also silences the level-gated
          // traces in every setter.
          sqlTraceLevel = 0;
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SQLSetting: Not setting SQLTraceLevel as value is invalid. Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + sqlTraceLevel);
        }
      } else {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SQLSetting: Not setting SQLTraceLevel as value is null. Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + sqlTraceLevel);
      }
    } catch (Exception ex) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SQLSettings: Error in setting sqlTraceLevel due to exception " + ex + ". Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + sqlTraceLevel);
    }
  }

  public int getSqlTraceLevel() {
        return sqlTraceLevel;
    }
}
