package com.dorrerio.ndutils.heapprofiler;

import com.dorrerio.ndutils.nativeagent.NDNativeAgentProfiling;

public class NDObjectTagger {

  /**
   * Tagging is skipped for the agent's own classes and common JDK types, which are matched by
   * substring, so subpackages and classes with a matching name prefix are skipped too.
   */
  public static boolean isTagClass = false;
  public static int depth = 0;
  /**
   * There is one counter slot per thread ID modulo 10000, so two threads whose IDs differ by a
   * multiple of 10000 share the same slot.
   */
  public static int[] objectInitDepth = new int[10000];

  public static void setTag(Object obj) {
    try {
      if (obj == null) {
        return;
      }

      if (obj.getClass().getName().contains("java.util.HashMap")
          || obj.getClass().getName().contains("java.lang.StringBuilder")
          || obj.getClass().getName().contains("java.lang.Integer")
          || obj.getClass().getName().contains("com.dorrerio.org.objectweb.asm")
          || obj.getClass().getName().contains("java.util.HashSet")
          || obj.getClass().getName().contains("java.util.List")
          || obj.getClass().getName().contains("java.util.ArrayList")
          || obj.getClass().getName().contains("java.lang.Throwable")
          || obj.getClass().getName().contains("java.lang.Thread")
          || obj.getClass().getName().contains("com.dorrerio.ndutils")
          || obj.getClass().getName().contains("com.dorrerio.ndagent")
          || obj.getClass().getName().contains("com.dorrerio.ndasm")
          || obj.getClass().getName().contains("com.dorrerio.ndmain")
          || obj.getClass().getName().contains("com.dorrerio.samples")
          || obj.getClass().getName().contains("com.dorrerio.ndasm7")
          || obj.getClass().getName().contains("com.dorrerio.ndagentlauncher")
          || obj.getClass().getName().contains("com.dorrerio.cavagent")
          || obj.getClass().getName().contains("com.dorrerio.commons")) {
        return;
      }
      
      int id = 0;
      id = (int) ((Thread.currentThread().getId()) % 10000);
      //for init
      objectInitDepth[id] = objectInitDepth[id]  + 1;
      if (objectInitDepth[id] > 1) {
        return;
      }

      NDNativeAgentProfiling.setObjectTag(obj);
      // The depth is reset only after a successful tag, so if a tag fails the slot stays above
      // zero.
      objectInitDepth[id] = 0;
    } catch (Exception | Error e) {
    }
  }

}
