package com.dorrerio.cavagent;

import com.dorrerio.ndutils.NDSys;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

public class NDAgentMain
{
  private static String ND_HOME_PATH = null;
  private static final String KEYWORD_ND_HOME = "ndHome";

  static boolean enableclassloaderlogs = false;

  static ReentrantLock lock = new ReentrantLock();

  private static boolean isBCIStarted = false;

  static NDClassloader customclassloader = null;

  public static void premain(String agentArgument, Instrumentation instrumentation)
  {
    try
    {
      if (agentArgument != null)
      {
        // Extract ND HOME path from "ndHome=<path>", terminated by ',' or ';'
        String ndHome = "";
        int ndhIdx = agentArgument.indexOf(KEYWORD_ND_HOME);
        if (ndhIdx != -1)
        {
          // Skips "ndHome" and the one separator character after it; the key is matched anywhere
          // in the string, so it must not appear inside another option first. E.g.
          // "ndHome=/opt/nd,x" gives "/opt/nd,x" here.
          String subStrNdH = agentArgument.substring(ndhIdx + KEYWORD_ND_HOME.length() + 1);
          int mIdx = 0;
          // Whichever of a comma or semicolon comes first ends the value, so
          // "ndHome=/a;b=1,c" yields "/a".
          if (subStrNdH.indexOf(",") != -1 && (subStrNdH.indexOf(";") == -1 || subStrNdH.indexOf(",") < subStrNdH.indexOf(";")))
          {
            mIdx = subStrNdH.indexOf(",");
          }
          else if (subStrNdH.indexOf(";") != -1)
          {
            mIdx = subStrNdH.indexOf(";");
          }
          else
          {
            mIdx = -1;
          }
          if (mIdx != -1)
          {
            ndHome = subStrNdH.substring(0, mIdx);
          }
          else
          {
            ndHome = subStrNdH;
          }
          ND_HOME_PATH = ndHome;
        }
        // Runs whenever an argument is given, so a string without "ndHome" passes null here.
        NDSys.setNDHome(ND_HOME_PATH);
      }
      //Passing param from cmd arguemnt to enable classloader logs.
      if(agentArgument != null && agentArgument.contains("enableclassloaderlogs")){
    	 enableclassloaderlogs = true;
      }

      // Agent, com.dorrerio.ndmain and util must be in same class loader. So we are creating a new class loader
      // and loading classes using this class loader.(create Main class through this reflactively)
      // Parent of this class loader is the loader of Object class (bootstrap), so it does not delegate to the system classloader.

      File fileAgent = new File(NDSys.getNDHome() + File.separator + "lib" + File.separator + "ndagent-with-dep.jar");
      // All three jars resolve under the same home; if that home is null the paths start with
      // "null".
      File fileMain = new File(NDSys.getNDHome() + File.separator + "lib" + File.separator + "ndmain.jar");
      File fileUtil = new File(NDSys.getNDHome() + File.separator + "lib" + File.separator + "ndutil.jar");

      URL jarAgent = fileAgent.toURI().toURL();
      URL jarMain = fileMain.toURI().toURL();
      URL jarUtil = fileUtil.toURI().toURL();
      // Custom class loader is kept as a single static instance so that all classes load in the same class loader.
      customclassloader = new NDClassloader(new URL[]{jarAgent, jarMain, jarUtil} , Object.class.getClassLoader());
      // Setting the class loader into NDSys and setting flag for enable or disable logging
      NDSys.setNewClassloader(customclassloader,enableclassloaderlogs);
      // Loaded by name through the custom loader rather than imported, so NDMain and its
      // dependencies come from these jars and not the system class path.
      Class c = customclassloader.loadClass("com.dorrerio.ndmain.NDMain");

      Object ndmain = c.newInstance();
      Method method = c.getDeclaredMethod("startAgent", new Class[]{String.class, Instrumentation.class});
      method.invoke(ndmain, new Object[]{agentArgument, instrumentation});

      //Adding instrument class transformer
      Class<ClassFileTransformer> transformerClass = (Class<ClassFileTransformer>)customclassloader.loadClass("com.dorrerio.ndagent.NDInstrument");
      // The second argument marks the transformer as able to retransform classes that are already
      // loaded.
      NDSys.agentTransformer = transformerClass.newInstance();
      instrumentation.addTransformer(NDSys.agentTransformer, true);
    }
    catch (Exception e)
    {
      // Any failure only prints the trace, so the application keeps starting without the agent.
      e.printStackTrace();
    }
  }
}
