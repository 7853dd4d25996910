package com.dorrerio.ndutils.mbean;

public class GcUtils 
{
  
  /**
   * Returns value1 as a percentage of value2, capped at 100; a zero divisor gives 0. For example,
   * 50 and 200 give 25.0, and 300 and 200 give 100.
   */
  public static double calculatePctValue(double value1, double value2)
  {
    double percentValue = 0.0;
    try {
      if(value2!=0){
        percentValue = (value1 * 100.0/value2);
      }
      if (percentValue > 100){
        return 100;
      }
      return percentValue;
    } catch (Exception e) {
      return percentValue;
    }
  }
  
  /**
   * A zero divisor gives 0.0 instead of Infinity or NaN.
   */
  public static double calculateAvgValue(double value1, double value2)
  {
    double avgTime = 0.0;
    try {
      if (value2 != 0) {
        avgTime = value1/value2;
      }
      return avgTime;
    } catch (Exception e) {
      return 0.0;
    }
  }

  /**
   * Return the value of after-before when after is greater than before and value of after is truly greater than before. Otherwise, returns 0.
   */
  public static long getPositiveDifferenceValue(long higherValue, long lowerValue){
    // Clamps counter deltas at 0 so that a counter reset or going backwards never yields a
    // negative value.
    if (higherValue <= lowerValue)
        return 0;
    return higherValue - lowerValue;
  }
  
  /**
   * Return the value of after-before when after is greater than before and value of after is truly greater than before. Otherwise, returns 0.
   */
  public static double getPositiveDifferenceValue(double higherValue, double lowerValue){
    if (higherValue <= lowerValue)
        return 0;
    return higherValue - lowerValue;
  }

  public static long getLongValueFromObject(Object attribute) {
    long returnValue = 0;
    if (attribute != null) {
      try {
        // Any non-numeric text, including decimals such as "1.5", becomes 0.
        returnValue = Long.parseLong(attribute.toString());
      } catch (NumberFormatException e) {
        returnValue = 0;
      }
    }
    return returnValue;
  }

  public static double getValueInKB(Object object){
    long longValue = getLongValueFromObject(object);
    // Bytes are converted to KB, for example 2048 gives 2.0.
    return longValue/1024.0;
}
}
