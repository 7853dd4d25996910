/*
 * Carries out two fault-injection requests described by a request bean: ending the running JVM
 * after a delay, and retransforming loaded classes that contain requested methods. intiateJVMKill
 * wraps killJVM, which sleeps, reports completion and then picks an exit path from the bean's kill
 * mode. retransformFQMs first registers each requested class and method with NDInstrumentManager.
 * It then matches the class names against the classes currently loaded through
 * NDSys.instrumentation and retransforms only those that match. Every log line is tagged with
 * Server.TestRunIDValue.
 */
package com.dorrerio.ndutils.havoc;

import com.dorrerio.ndutils.NDInstrumentManager;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDNetHavocMonitor;
import com.dorrerio.ndutils.NDNetHavocRequestBean;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NDJVMKillHavoc 
{
  /**
   * Any Exception from killJVM is caught and logged here, including InterruptedException from the
   * sleep or IllegalArgumentException from a negative latency, so callers never see it; Errors
   * still propagate.
   */
  public static void intiateJVMKill(NDNetHavocRequestBean reqBean)
  {
    try
    {
      killJVM(reqBean);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDJVMKillHavoc", "intiateJVMKill", "exception in killJVM() ", e);
    }
  }
  
  public static void killJVM(NDNetHavocRequestBean reqBean) throws Exception
  {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM sleeping for " + reqBean.getLatencyInSec() + " s");
    // Multiplying by 1000L keeps the product in long arithmetic, so 5 seconds becomes 5000 ms
    // without int overflow on large values.
    Thread.sleep(reqBean.getLatencyInSec()*1000L);
    // The success response goes out before any exit branch, because nothing after exit or halt
    // runs, so it is sent even if the process then terminates.
    NDNetHavocMonitor.sendSuccessResponse(reqBean, "havocCompleted");
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM woke after " + reqBean.getLatencyInSec() + " s");

    // Mode 1 uses exit(0), which runs shutdown hooks; a mode outside 1 to 4 falls through every
    // branch and the method returns with the JVM still running.
    if (reqBean.getKillApplication() == 1) 
    {
      System.out.println("NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 0");
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 0");
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 0");
      Runtime.getRuntime().exit(0);
    }
    else if (reqBean.getKillApplication() == 2) 
    {
      System.out.println("NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 1");
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 1");
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 1");
      // halt, unlike exit, runs no shutdown hooks, so this two-second pause is the only time left
      // for the output and logs above to finish before the process stops with code 1.
      Thread.sleep(2000);
      Runtime.getRuntime().halt(1);
    } 
    else if (reqBean.getKillApplication() == 3) 
    {
      System.out.println("NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 1");
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 1");
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 1");
      // Mode 3 ends with the same code as mode 2 but through exit, so shutdown hooks do run.
      Runtime.getRuntime().exit(1);
    }
    else if (reqBean.getKillApplication() == 4) 
    {
      System.out.println("NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code " + reqBean.getCustomExitCode());
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code " + reqBean.getCustomExitCode());
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code " + reqBean.getCustomExitCode());
      // Mode 4 passes the caller's code straight to exit, so the process status is whatever
      // getCustomExitCode returns.
      Runtime.getRuntime().exit(reqBean.getCustomExitCode());
    }
  }
  
  public static void retransformFQMs(NDNetHavocRequestBean bean)
  {
    try
    {
      Map<String, String> havocClassMap = new HashMap<String, String>(); 
      Class [] loadedClasses = NDSys.instrumentation.getAllLoadedClasses();
      int classArraySize = loadedClasses.length;
      ArrayList<Class> retransClasses = new ArrayList<Class>();

      boolean isFound;
      // string contains mode, search map
      if(bean.getMethodMod() == 2)
      {
        isFound = false;
        String fqm = bean.getMethodFQM();

        // Trimming at the first parenthesis and then at the last dot splits "com.a.B.run(int)"
        // into method "com.a.B.run" and class "com.a.B". A name without "(" makes substring throw,
        // which the outer catch handles, so no class is retransformed.
        fqm = fqm.substring(0, fqm.indexOf("(")); //Getting full qualified name without the arguments

        String className = fqm.substring(0, fqm.lastIndexOf("."));
        NDInstrumentManager.addClassInCurrentInstrMap(className);
        NDInstrumentManager.addMethodInCurrentInstrMap(fqm);
        // Keys are class names, so several methods of one class collapse into a single entry and
        // that class is retransformed once.
        havocClassMap.put(className, "notFound");

      }
      // string is in file list , search map in list in map
      else if(bean.getMethodMod() == 1)
      {
        // Only modes 1 and 2 fill the map; with any other mode it stays empty and the loops below
        // do nothing.
        List<String> fqms = bean.methodNameList;
        for(String fqm: fqms)
        {
          fqm = fqm.substring(0, fqm.indexOf("(")); //Getting full qualified name without the arguments

          String className = fqm.substring(0, fqm.lastIndexOf("."));
          NDInstrumentManager.addClassInCurrentInstrMap(className);
          NDInstrumentManager.addMethodInCurrentInstrMap(fqm);
          havocClassMap.put(className, "notFound");
        }
      }

      // Going through all loaded classes and marking the requested ones as found
      for (Class loadedClass : loadedClasses) 
      {
          
        //Cross - checking whether the requested class is loaded in the given JVM
        if (havocClassMap.containsKey(loadedClass.getName()))
        {
          // storing in retransClasses only if this class is loaded in JVM
          retransClasses.add(loadedClass);
          // Every loaded Class whose name matches is added, so a class loaded by two class loaders
          // is retransformed twice.
          havocClassMap.put(loadedClass.getName(), "found");
        }
          
      }
     
      // If any entry in the map is still marked notFound, some requested classes are not loaded in JVM
      if(havocClassMap.containsValue("notFound"))
      {
        //Retriving the class name that not in JVM
        for (Map.Entry<String, String> mapEntry : havocClassMap.entrySet()) 
        {
          // Logs each requested class that did not match any loaded class; it is skipped here, not
          // retried later.
          if(mapEntry.getValue().equals("notFound")) //Printing in the log that this class is not loaded in JVM
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | retransformFQMs | class not loaded in jvm " + mapEntry.getKey());
        }
      }

      // Here we retransform the classes 
      int size = retransClasses.size();
      for (int j = 0; j < size ; j++ ) 
      {
        try
        {
          // Each class is retransformed in its own call inside its own try, so an Exception or
          // Error for one class is logged and the remaining classes are still processed.
          NDSys.instrumentation.retransformClasses(retransClasses.get(j));
        }
        catch(Exception e)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc.java | retransformFQMs | Exception " + e);
        }
        catch(Error e)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc.java | retransformFQMs | Error " + e);
        }
      }    
    }
    catch(Exception e)
    {
      // Reached when an exception escapes the setup steps, such as the substring failure above, in
      // which case nothing at all is retransformed.
      NDListener.logBCIError(Server.TestRunIDValue, "NDJVMKillHavoc", "retransformFQMs", "Exception occured while transforming class ");
    }
  }
}
