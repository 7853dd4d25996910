/*
 * Loads async-method rules from pipe-separated text lines into a shared static map keyed by method
 * name, and keeps the class entry-point map in NDClassTypeConfig in step with it.
 * handleAsyncConfig handles null input and passes the lines to parseAsyncRules. parseAsyncRules
 * builds a fresh rule map and adds or removes each rule's class entry point through
 * addOrRemoveFromMaps. It then drops entry points for classes whose rules have gone since the
 * previous load. Affected class names are collected in asyncMethodFQC and handed to
 * NDAutoInstrumentation.retransformClasses in one call, and resetAsyncRules removes everything in
 * the same way.
 */
package com.dorrerio.ndutils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NDAsyncConfig
{
  /**
   * Keyed by the full method string from a rule's first field, including the descriptor. A later
   * line with the same key replaces the earlier rule, and each parseAsyncRules call swaps in a new
   * map.
   */
  public static ConcurrentHashMap<String, AsyncRule> asyncConfigRules = new ConcurrentHashMap<>();
  
  /**
   * Class names queued for retransformation. It holds a new set only while parseAsyncRules or
   * resetAsyncRules runs, and each of them sets it to null at the end.
   */
  public static HashSet<String> asyncMethodFQC;
  
  /**
   * The third rule field is matched against these names in upper case. parseAsyncRules maps START
   * to 1, DISPATCH to 2 and COMPLETE to 3, which does not follow the declaration order.
   */
  private enum AsyncType
  {
    START,
    COMPLETE,
    DISPATCH
  }
  
  /**
   * This method start processing Async Rules.
   * 
   * @param asyncRules
   * @param isRuntimeChange
   */
  public static void handleAsyncConfig(String[] asyncRules, Boolean isRuntimeChange)
  {
    try
    {
      // On null input nothing changes, so existing rules and entry points stay as they were.
      if(null == asyncRules)
      {
        if(NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AsyncConfigFile is null, so returning without processing AsyncConfigFile.");
        return;
      }
      if(NDSys.getBCITrace() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Calling parseAsyncRules");
      parseAsyncRules(asyncRules, isRuntimeChange);
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDAsyncConfig", "handleAsyncConfig", "Exception in parsing Async rules", e);
    }
  }
  
  /**
   * This methods parsed the async rules.
   * 
   * @param asyncRules
   * @param isRuntimeChange
   */
  public static void parseAsyncRules(String[] asyncRules, Boolean isRuntimeChange)
  {
    if(NDSys.getBCITrace() > 5)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseAsyncRules called:  length: " + asyncRules.length);
    String[] fields;
    int dumpingMode = -1;
    boolean enabled = false;
    int ruleType = 0;
    asyncMethodFQC = new HashSet<>();
    // The previous map is kept here for the stale-rule pass below. Meanwhile the public field
    // points to an empty map that fills as lines are parsed.
    ConcurrentHashMap<String, AsyncRule> tmpAsyncConfigRules = asyncConfigRules;
    asyncConfigRules = new ConcurrentHashMap<>();

    for(String aRule : asyncRules)
    {
      try
      {
        aRule = aRule.trim();
        
        // A line without any '.' cannot hold a qualified method name, so it is dropped before
        // splitting.
        if(aRule.length() == 0 || aRule.startsWith("#") || !aRule.contains("."))
        {
          if(NDSys.getBCITrace() > 0) 
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "line is commented or null, hence going for next entry");
          continue;
        }

        // Expected layout is method|container|type|dumpingMode|enabled, e.g.
        // "com.a.B.run()V|web|start|1|1". Fields beyond the fifth are ignored.
        fields = aRule.split("\\|");
        if(fields.length < 5)
        {
          if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry does not containing all necessary 5 fields. asyncRule: " + aRule + " hence returning.");
          continue;
        }
        else
        {
          if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing asyncRule: " + aRule + "\n" + fields[0] + "-" + fields[1] + "-" + fields[2] + "-" + fields[3]);
        }
        
        String fqmName = fields[0];
        String containerName = fields[1];
        try
        {
          // valueOf throws on an unknown name, which the catch below turns into a skipped line, so
          // ruleType is always set on lines that get past here. The field is upper-cased but not
          // trimmed, so spaces around it fail the match.
          switch(AsyncType.valueOf(fields[2].toUpperCase()))
          {
            case START:
              ruleType = 1;
              break;

            case DISPATCH:
              ruleType = 2;
              break;

            case COMPLETE:
              ruleType = 3;
              break;
          }
        }
        catch(Exception e)
        {
          if(NDSys.getBCITrace()  > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Ignoring due to invalid mode at 3rd field. entryLine: " + aRule);
          continue;
        }
        try
        {
          dumpingMode = Integer.parseInt(fields[3].trim());
        }
        catch(Exception e)
        {
          if(NDSys.getBCITrace()  > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Ignoring due to invalid mode at 4th field. asyncRule: " + aRule);
          continue;
        }
        //Method name must be qualified and dumping mode must be 0..2
        if(!fqmName.contains(".") || dumpingMode < 0 || dumpingMode > 2)
        {
          if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry contains invalid format. Hence returning. asyncRule: " + aRule);
        }
        else
        {
            //Getting enable flag
          try
          {
            // Only the value 1 enables the rule. Any other integer disables it, and a disabled
            // rule is not stored but still takes part in entry-point removal below.
            if(Integer.parseInt(fields[4].trim()) == 1)
              enabled = true;
            else
              enabled = false;
          }
          catch(Exception e)
          {
            if(NDSys.getBCITrace() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Ignoring due to invalid mode at 5th field. entryLine: "+ aRule);
            continue;
          }
          // Throws if fqmName has no '(', and the per-line catch turns that into a skipped line.
          String clsName = getClassName(fqmName);
          if(enabled)
          {
            AsyncRule asyncRule = new AsyncRule(fqmName, containerName, ruleType, dumpingMode);
            asyncConfigRules.put(fqmName, asyncRule);
            
            //To get what is exactly there on the map
            if(NDSys.getBCITrace() > 4)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Present Entry on the map for key : " + fqmName + " is dumping Values : " + asyncConfigRules.get(fqmName).getDumpingMode());
          }
          
          // A disabled rule still goes through here, so its class entry point is removed if
          // present and no enabled rule on that class is in the map; the class is queued for
          // retransformation only when the map actually changed.
          boolean mapChanged = addOrRemoveFromMaps("AsyncEntryPoint", enabled || isClassInRules(clsName), clsName, NDClassTypeConfig.AsyncClassEntryMap);
          if(mapChanged)
            asyncMethodFQC.add(clsName);
        }
      }
      catch (Exception e)
      {
        if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDAsyncConfig", "parseAsyncRules", "Exception in parsing async rule config file. Skipping current line: " + aRule, e);
      }
    }
    //Remove entry points of rules that are no longer present
    try
    {
      // Old keys missing from the new map belong to rules that were deleted or disabled. Their
      // class entry point is removed only if no new rule targets the class and the class was not
      // already handled on this pass.
      for(Map.Entry<String, AsyncRule> entry : tmpAsyncConfigRules.entrySet())
      {
        String key = entry.getKey().toString();
        if(!asyncConfigRules.containsKey(key))
        {
          String clsName = getClassName(key);
          if(!asyncMethodFQC.contains(clsName) && !isClassInRules(clsName))
          {
            boolean mapChanged = addOrRemoveFromMaps("AsyncEntryPoint", false, clsName, NDClassTypeConfig.AsyncClassEntryMap);
            if(mapChanged)
              asyncMethodFQC.add(clsName);
          }
        }     
      }
    }
    catch(Exception ex)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDAsyncConfig", "parseAsyncRules", "Exception while comparing old rules with the new one's", ex);
    }
    
    try
    {
      // Retransformation is done in one batch, after all map changes are made.
      if(asyncMethodFQC.isEmpty() == false)
      {
        NDAutoInstrumentation.retransformClasses(asyncMethodFQC);
      }
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDAsyncConfig", "parseAsyncRules", "Exception while retransforming the classes", e);
    }
    asyncMethodFQC = null;
  }

  /**
   * Example: "com.a.B.run(Ljava/lang/String;)V" is cut at '(' to "com.a.B.run", then at the last
   * '.' to "com.a.B". Cutting at '(' first keeps dots in the descriptor from being taken as the
   * class boundary.
   */
  private static String getClassName(String fqName)
  {
    String methodString = fqName.substring(0, fqName.indexOf("("));
    return methodString.substring(0, methodString.lastIndexOf("."));
  }

  /**
   * Scans whatever map asyncConfigRules holds now. During parseAsyncRules that is the new map,
   * which holds only the enabled rules parsed so far on that pass.
   */
  private static boolean isClassInRules(String clsName)
  {
    for(String key : asyncConfigRules.keySet())
    {
      if(getClassName(key).equals(clsName))
        return true;
    }
    return false;
  }
  
  /**
   * Value type held in asyncConfigRules. When built by parseAsyncRules, ruleType is one of the
   * codes 1 to 3 and dumpingMode is in 0 to 2.
   */
  public static class AsyncRule
  {
    private String fqmName;
    private String containerName;
    private int ruleType;
    private int dumpingMode;

    public AsyncRule(String fqmName, String containerName, int ruleType, int dumpingMode)
    {
      this.fqmName = fqmName;
      this.containerName = containerName;
      this.dumpingMode = dumpingMode;
      this.ruleType = ruleType;
    }

    public String getFqmName()
    {
      return fqmName;
    }

    public void setFqmName(String fqmName)
    {
      this.fqmName = fqmName;
    }

    public String getContainerName()
    {
      return containerName;
    }

    public void setContainerName(String containerName)
    {
      this.containerName = containerName;
    }

    public int getRuleType()
    {
      return ruleType;
    }

    public void setRuleType(int ruleType)
    {
      this.ruleType = ruleType;
    }

    public int getDumpingMode()
    {
      return dumpingMode;
    }

    public void setDumpingMode(int dumpingMode)
    {
      this.dumpingMode = dumpingMode;
    }
  }

  /**
   * Unlike parseAsyncRules, this queues every class that has a rule for retransformation, whether
   * or not its entry point was actually in the map.
   */
  public static void resetAsyncRules()
  {
    asyncMethodFQC = new HashSet<>();
    
    try
    {
      String clsName = null;
      Set<Map.Entry<String, AsyncRule>> set1 = asyncConfigRules.entrySet();
      for (Map.Entry<String, AsyncRule> me : set1)
      {
        clsName = getClassName(me.getKey());

        addOrRemoveFromMaps("AsyncEntryPoint", false, clsName, NDClassTypeConfig.AsyncClassEntryMap);
        asyncMethodFQC.add(clsName);
      }
      // Cleared in place after the loop, so the field keeps the same map object.
      asyncConfigRules.clear();

      if(asyncMethodFQC.isEmpty() == false)
      {
        NDAutoInstrumentation.retransformClasses(asyncMethodFQC);
      } 
      asyncMethodFQC = null;
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDAsyncConfig", "resetAsyncRules", "Error in resetting async rules", e);
    }
  }
  
  /**
   * With mode true, adds name with type as its value if it is absent; with mode false, removes
   * name if it is present. Returns true only when the map was modified, e.g. adding a name that is
   * already there returns false and leaves its value untouched. An exception also returns false,
   * so callers do not queue the class.
   */
  private static boolean addOrRemoveFromMaps(String type, boolean mode, String name, Map<String, Object> map)
  {
    try
    {
      if(NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "addOrRemoveFromMaps called. name: " + name + " mode: " + mode);

      Object entryName = map.get(name);
      boolean isChanged = false;
      if (entryName == null)
      {
        if(NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point " + name + " is not in the map");
        if (mode)
        {
          map.put(name, type);
          isChanged = true;
          if(NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point " + name + " is added.");
        }
      }
      else
      {
       if(NDSys.getBCITrace() > 1)
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point " + name + " is in the map");
        if (!mode)
        {
          map.remove(name);
          isChanged = true;
          if(NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point " + name + " is removed.");
        }
      }
      return (isChanged);
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDAsyncConfig", "addOrRemoveFromMaps", "Exception in adding/removing entry points from corresponding maps", e);
      return(false);
    }
  }
}
