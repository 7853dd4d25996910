/*
 * Runs a delayed application-kill havoc and, separately, retransforms the loaded classes behind
 * requested methods. run delegates to intiateJVMKill, which calls killJVM and logs any exception
 * it throws. killJVM sleeps for the request's latency, sends a completion response, then ends the
 * JVM in the way the request's kill code selects. retransformFQMs reduces each requested method
 * name to its class name, registers both with the instrument manager, and asks the JVM to
 * retransform those classes that are already loaded.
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

public class NDJVMKillHavoc implements Runnable {
  
  NDNetHavocRequestBean bean;
  
  public NDJVMKillHavoc(NDNetHavocRequestBean bean) {
    this.bean = bean;
  }
  
  @Override
  public void run() {
    
    // Exceptions from killJVM are caught in intiateJVMKill, so this thread does not end with an
    // uncaught exception.
    intiateJVMKill(bean);
  }
  
  public static void intiateJVMKill(NDNetHavocRequestBean reqBean) {  
    try {
      
      killJVM(reqBean);
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDJVMKillHavoc", "intiateJVMKill", "exception in killJVM() ", e);
    }
  }
  
  public static void killJVM(NDNetHavocRequestBean reqBean) throws Exception {

    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM sleeping for " + reqBean.getLatencyInSec() + " s");    
    
    // The 1000L literal makes this a long multiplication, so large second counts do not overflow
    // int; for example 5 seconds gives 5000 ms.
    Thread.sleep(reqBean.getLatencyInSec() * 1000L);
    
    // The response goes out before any exit or halt, because code after those calls does not run.
    NDNetHavocMonitor.sendSuccessResponse(reqBean, "havocCompleted");
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM woke after " + reqBean.getLatencyInSec() + " s");
    
    // Code 1 exits with 0, 2 halts with 1, 3 exits with 1 and 4 exits with the request's custom
    // code; any other value returns normally and the JVM keeps running.
    if(reqBean.getKillApplication() == 1) {
      System.out.println("NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 0");
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 0");
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 0");
      Runtime.getRuntime().exit(0);
    } else if(reqBean.getKillApplication() == 2) {    
      System.out.println("NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 1");
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 1");
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 1");
      // wait before halting, as halt skips shutdown hooks
      Thread.sleep(2000);
      Runtime.getRuntime().halt(1);
    } else if(reqBean.getKillApplication() == 3) {
      System.out.println("NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 1");
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 1");
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code 1");
      Runtime.getRuntime().exit(1);
    } else if(reqBean.getKillApplication() == 4) {
      System.out.println("NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code " + reqBean.getCustomExitCode());
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code " + reqBean.getCustomExitCode());
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | killJVM | Exiting java process/application due to invocation of application kill havoc by ND agent with exit code " + reqBean.getCustomExitCode());
      // Runtime.exit runs shutdown hooks before the process ends with this status.
      Runtime.getRuntime().exit(reqBean.getCustomExitCode());
    }
  }
  
  public static void retransformFQMs(NDNetHavocRequestBean bean) {
    try {
      // class name -> "notFound"/"found" depending on whether it is loaded in the jvm
      Map<String, String> havocClassMap = new HashMap<>();
      // This is a snapshot, so a class loaded after this call is not in the array and is reported
      // below as not loaded.
      Class[] loadedClasses = NDSys.instrumentation.getAllLoadedClasses();
      int classArraySize = loadedClasses.length;
      ArrayList<Class> retransClasses = new  ArrayList<Class>();

      if(bean.getMethodMod() == 2) {
        boolean isFound = false;
        
        String fqm = bean.getMethodFQM();
        // For "com.a.B.m(int)" this gives "com.a.B.m" and then class "com.a.B"; a name without "("
        // or "." makes substring throw, which the outer catch logs.
        fqm =  fqm.substring(0, fqm.indexOf("("));
        String className = fqm.substring(0 , fqm.lastIndexOf("."));
        NDInstrumentManager.addClassInCurrentInstrMap(className);
        NDInstrumentManager.addMethodInCurrentInstrMap(fqm);
        // The map is keyed by class name, so several methods of one class leave one entry and the
        // class is retransformed once.
        havocClassMap.put(className, "notFound");
        
      } else if(bean.getMethodMod() == 1) {
        List<String> fqms = bean.methodNameList;
        // An unparsable entry throws out of this loop, leaving the entries before it registered
        // and nothing retransformed.
        for(String fqm : fqms) {
           fqm =  fqm.substring(0, fqm.indexOf("("));
           String className = fqm.substring(0 , fqm.lastIndexOf("."));
           NDInstrumentManager.addClassInCurrentInstrMap(className);
           NDInstrumentManager.addMethodInCurrentInstrMap(fqm);
           havocClassMap.put(className, "notFound");
        }
      }
        
      
      for(Class loadedClass : loadedClasses) {
        // Every Class with a requested name is added, so a class loaded by more than one class
        // loader is retransformed once per loader.
        if(havocClassMap.containsKey(loadedClass.getName())) {
          retransClasses.add(loadedClass);
          havocClassMap.put(loadedClass.getName(), "found");
        } 
      }
      // An entry still marked notFound means that requested class is not loaded yet, so those
      // classes are only logged and not retransformed.
      if(havocClassMap.containsValue("notFound")) {
        for (Map.Entry<String, String> mapEl : havocClassMap.entrySet()) {
          if(mapEl.getValue().equals("notFound")) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc | retransformFQMs | class not loaded in jvm " + mapEl.getKey());
          }
        }
      }
      int size = retransClasses.size();
      for(int j = 0; j < size ; j++) {
         try {
           // Each class is retransformed in its own try, so a failure on one, including an Error
           // such as a LinkageError, is logged and the rest still run.
           NDSys.instrumentation.retransformClasses(retransClasses.get(j));
         } catch (Exception e) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc.java | retransformFQMs | Exception " + e);
         } catch (Error e) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJVMKillHavoc.java | retransformFQMs | Error " + e);
         }
      }
      
      
    } catch(Exception e) {
      // Reached when something outside the per-class loop fails, such as parsing a method name, in
      // which case nothing is retransformed.
      NDListener.logBCIError(Server.TestRunIDValue, "NDJVMKillHavoc", "retransformFQMs", "Exception occured while transforming class ");
    }
  }
}
