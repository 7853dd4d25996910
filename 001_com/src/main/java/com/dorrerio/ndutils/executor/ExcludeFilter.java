package com.dorrerio.ndutils.executor;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tasks that must not be wrapped for thread call-outs, by kind; a task is matched on the name of
 * its class (skipTaskClasses entries and config/ExecutorSkipTaskClasses.json).
 */
public class ExcludeFilter
{
  public enum ExcludeType { RUNNABLE }

  private static final Map<ExcludeType, Set<String>> excludeMap = new ConcurrentHashMap<ExcludeType, Set<String>>();

  public static void add(Map<ExcludeType, List<String>> map)
  {
    for (Map.Entry<ExcludeType, List<String>> entry : map.entrySet())
    {
      Set<String> names = excludeMap.get(entry.getKey());
      if (names == null)
      {
        names = ConcurrentHashMap.newKeySet();
        excludeMap.put(entry.getKey(), names);
      }
      for (String name : entry.getValue())
      {
        if (name != null)
          names.add(name.trim());
      }
    }
  }

  public static boolean exclude(ExcludeType type, Object task)
  {
    if (task == null)
      return false;
    Set<String> names = excludeMap.get(type);
    return names != null && names.contains(task.getClass().getName());
  }

  public static void clearAllMaps()
  {
    excludeMap.clear();
  }
}
