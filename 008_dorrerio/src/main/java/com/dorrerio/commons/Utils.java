package com.dorrerio.commons;

import com.dorrerio.commons.google.gson.JsonObject;
import com.dorrerio.commons.google.gson.JsonParser;

public class Utils
{

  /**
   * Returns the text before the first ':'. For example, "db:5432" gives "db", and null gives "".
   */
  public static String parseHostName(String host)
  {
    if(host == null) {
       return "";
    }

    String[] split = host.split(":");
    return split[0];
  }

  /**
   * Reads the port only when there is exactly one ':'. "db:5432" gives 5432, while "db", "a:b:c"
   * or a non-number give 0.
   */
  public static int parsePort(String port)
  {
    if(port == null) {
      return 0;
    }

    int port_value = 0;
    try {
      String[] split = port.split(":");
      if(split.length == 2) {
        port_value = Integer.parseInt(split[1]);
      }
    }
    catch(NumberFormatException ignore) {}
    return port_value;
  }
  
  /**
   * This method resolves a String or a $ sign and resolves it to its corresponding value
   * either the value is picked from a JSON or a system variable
   */
  public static String resolveFromEnvironment(String args)
  {
    // Without a '$' the input is returned as is, untrimmed; null throws.
    if(args.indexOf("$") > -1)
    {
      args = args.trim();

      String stringToBeReturned = args;
      // the prestring act as a pre txt required for the value
      String preString = "";
      if(args.indexOf("$") >= 1)
        preString = args.substring(0, args.indexOf("$"));  // /oracle should pass only / in preString , "N/A" should pass N/A, as this is to be used in logfiles only

      try
      {
        // this is to verify if only a json key is supposed to be picked up for the argument
        String s = new String(args.substring(args.indexOf('$') + 1));
        // The text after the first '$' and before the first '.' names a variable holding a JSON
        // object; the rest is the key path.
        if(s.contains("."))
        {
          // this is to give a key to be searched in the json object
          String envVariable = s.substring(0, s.indexOf('.'));

          String json = System.getenv(envVariable);
          if(json != null)
          {
            String keyByUser = s.substring(s.indexOf(".") + 1);
            // Both '.' and '_' end up as path separators, so a key that itself contains '_' cannot
            // be addressed.
            keyByUser = keyByUser.replace(".", "_");
            JsonParser parser = new JsonParser();
            JsonObject js = (JsonObject) parser.parse(json);
            // all keys are splitted in an array
            String[] keys = keyByUser.split("_");
            // this loop is to handle the case of having a key which is having three accessing points instead of 1
            // ex - kafka.host.m1.mp
            // here "m1" ia a map which is nested in the key "host" so it has to be accessed as "host.m1.mp"
            for(int i = 0; i < keys.length - 1; i++)
            {
              String k = keys[i];
              if(js.has(k))
              {
                // Missing intermediate keys are skipped, so the last key is read from the deepest
                // object reached.
                js = (JsonObject) js.get(k);
              }
            }
            // toString gives the JSON text, so a string value keeps its quotes. A missing last key
            // throws, and the catch leaves the trimmed input.
            stringToBeReturned = js.get(keys[keys.length - 1]).toString();
          }
          
          else
            stringToBeReturned = args;
        }
        else
        {
          // enabled the reading of value from system environment here also
          String val = System.getenv(s);
          // Everything after '$' is the variable name. "/$ORACLE" gives "/" followed by its value;
          // the prefix is added only on this path.
          stringToBeReturned = val != null ? preString + val : args;
        }
      }
      catch (Exception e)
      {
        System.out.println("com.dorrerio.commons.Utils | resolveArgsFromCustomVariables | " + "Error in resolving value from system environment. " + e);
      }
      
      return stringToBeReturned;
    }
    else
      return args;
  }
  
}
