/*
 * Starts the agent's bytecode instrumentation through one of four entry points: premain for a
 * command-line agent, agentmain for attach at run time, bootstrapWithOtelAgent, which may first
 * add ndutil.jar to the bootstrap class path, and startAgent. The three start methods share one
 * static started flag, so only the first of them to run in this class's loader does any work. Each
 * then searches the agent argument by substring, copies the results into static flags on NDSys,
 * NDHelper and NDControlConnModel, and hands the Instrumentation to NDSys. All but startAgent
 * register a ClassFileTransformer loaded from the agent jar, and all end by reading each XML file
 * in the target instrumentation list. agentmain only adds a missing ndAgentJar option and then
 * calls premain.
 */
package com.dorrerio.ndmain;

import com.dorrerio.ndutils.NDControlConnModel;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.plugins.DorrerioApmAgent;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.JarFile;

public class NDMain {

  /**
   * Serves only as the monitor for the synchronized guard at each entry point; its own lock and
   * unlock methods are not called in this class.
   */
  static ReentrantLock lock = new ReentrantLock();
  /**
   * Set true by the first start method to pass its guard and never reset, so every later call
   * returns at once, even when that first start stopped early on a missing argument. It is read
   * and written only under the monitor, which makes the check and the set one atomic step.
   */
  private static boolean isBCIStarted = false;

  /**
   * Command-line agent entry point, also reached through agentmain once that method has added
   * ndAgentJar to the argument.
   */
  public static void premain(String agentArgument, Instrumentation instrumentation){
    synchronized (lock) {
      if (isBCIStarted) {
        return;
      }
      isBCIStarted = true;
    }

    RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    List<String> arguments = runtimeMxBean.getInputArguments();
    // The JVM input arguments are joined by List.toString and searched for the native library file
    // name, an .so or a .dll; a match anywhere in any option counts.
    if (arguments.toString().contains("libjavanativeagent.so") || arguments.toString().contains("javanativeagent.dll")) {
      System.out.println("Java Native Agent Enabled");
      NDSys.isNativeAgentEnabledAtStartup = true;
    } else {
      NDSys.isNativeAgentEnabledAtStartup = false;
    }
    System.out.println("ND-INFO  : Staring BCIAgent for Netdiagnostics ...");

    // Mandatory Agent Arguments ndHome and ndAgentJar
    if (agentArgument == null || (!agentArgument.contains("ndHome=") && (System.getenv("CAV_APP_AGENT_NDHOME") == null || System.getenv("CAV_APP_AGENT_NDHOME").isEmpty())) ||
        !agentArgument.contains("ndAgentJar=")) {
      // Reached when the argument is null, lacks ndAgentJar=, or lacks ndHome= while
      // CAV_APP_AGENT_NDHOME is unset or empty; for example "ndAgentJar=/x.jar" alone passes only
      // when that variable is set. Nothing more is configured, and the started flag stays set.
      System.out.println("ND-ERROR : Unable to start BCIAgent due to any of the following mandatory arguments missing in javaagent option:-\n1.ndHome\n2.ndAgentJar");
      return;
    }
    
    // Options are found by plain substring search, so their order and place in the argument do not
    // matter.
    if (agentArgument.contains("isWL12=1")) {
      NDHelper.isWL12C = true;
    }

    // The namespace is changed only when the option is present; otherwise the existing value of
    // JavaxOrJakarta is kept.
    if(agentArgument.contains("isJakartaEE=1")) {
      NDSys.JavaxOrJakarta = "jakarta";
    }
    
    
    // Only an explicit 0 turns new-thread callouts off; without the option the setting is not
    // touched here.
    if (agentArgument.contains("enableNewThreadCallout=0")) {
      NDSys.setEnableNewThreadCallout(false);
    }
    
    // Only spLogs values 4 and 6 change the level, to 4 and 10; any other value leaves
    // NDHelper.logLevel as it was.
    if (agentArgument.contains("spLogs=4")) {
      NDHelper.logLevel = 4; // For INFO
    } else if (agentArgument.contains("spLogs=6")) {
      NDHelper.logLevel = 10; // For DIAG
    }
    // Each startup flag below is written in both branches, so every call records presence or
    // absence; agentId= counts the same as ndlPort=.
    if (agentArgument.contains("ndlPort=") || agentArgument.contains("agentId=")) {
      NDControlConnModel.isndlPortAtStartUp = true;
    } else {
      NDControlConnModel.isndlPortAtStartUp = false;
    }

    if (agentArgument.contains("instance=")) {
      NDControlConnModel.isinstanceAtStartUp = true;
    } else {
      NDControlConnModel.isinstanceAtStartUp = false;
    }

    if (agentArgument.contains("server=")) {
      NDControlConnModel.isServerAtStartUp = true;
    } else {
      NDControlConnModel.isServerAtStartUp = false;
    }

    if (agentArgument.contains("tier=")) {
      NDControlConnModel.isTierAtStartUp = true;
    } else {
      NDControlConnModel.isTierAtStartUp = false;
    }
    if (agentArgument.contains("ndcHost=")) {
      NDControlConnModel.isndcHostAtStartup = true;
    } else {
      NDControlConnModel.isndcHostAtStartup = false;
    }
    
    System.out.println("BCIMode Info : NDControlConnModel.isndcHostAtStartup " + NDControlConnModel.isndcHostAtStartup + " NDControlConnModel.isinstanceAtStartUp= " + NDControlConnModel.isinstanceAtStartUp + "  NDControlConnModel.isndlPortAtStartUp = " + NDControlConnModel.isndlPortAtStartUp);
    Properties agentProperties = new Properties();

    NDMainHelper nmh = new NDMainHelper(agentArgument);
    // sets instrumentation in NDSys
    NDSys.instrumentation = instrumentation;

    try {
      // A failure here is printed and startup goes on, so transformer registration does not depend
      // on this call succeeding.
      DorrerioApmAgent.initialize();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Register NDInstrument transformer
    URLClassLoader cl = null;
    try{
      // The jar path comes from NDSys.getNDAgentJar; a missing file shows up only when loadClass
      // fails, which lands in the catch below.
      File file = new File(NDSys.getNDAgentJar());
      URL jarfile = file.toURI().toURL();
      // Parent is the bootstrap class loader
      cl = URLClassLoader.newInstance(new URL[]{jarfile}, Object.class.getClassLoader()); 
      // The class is resolved through a loader whose parent is the bootstrap loader, so it sees
      // only the agent jar and the bootstrap path, not the application class path.
      Class<ClassFileTransformer> cls = (Class<ClassFileTransformer>) cl.loadClass("com.dorrerio.ndagent.NDInstrument");

      // Class.newInstance needs an accessible no-argument constructor; any exception here or above
      // is printed and startup continues with no transformer registered.
      ClassFileTransformer agentTransformer = cls.newInstance();
      // set agent transformer
      NDSys.agentTransformer = agentTransformer;
      // Passing true makes the transformer retransform-capable, so it also sees classes given to
      // retransformClasses, not only classes as they are first defined.
      instrumentation.addTransformer(agentTransformer, true);
    }catch(Exception e){
      e.printStackTrace();
    }

    //set retransform support
    NDHelper.setRetransform(instrumentation.isRetransformClassesSupported());


    // Names in this list are joined by "&", and only entries ending in .xml are read; an empty
    // string skips both the class loader setup and the reads.
    String instrFileNames = NDSys.getTargetInstrumentationList();

    // if instrumentationFile name does not exist, then continue with default
    if (!instrFileNames.equals("")) {
      // NDSys receives NDMain's own class loader before any file is read, so each
      // readInstrumentationFile call runs with it already set.
      ClassLoader classLoader = NDMain.class.getClassLoader();

      // Setting instrumentation class loader
      NDSys.setClassLoader(classLoader);

      // Example: "a.xml&b.txt&c.xml" reads a.xml and then c.xml, skipping b.txt.
      String[] instrFileNameArray = instrFileNames.split("&");
      for (int i = 0; i < instrFileNameArray.length; i++) {
        if(instrFileNameArray[i].endsWith(".xml"))
          NDSys.readInstrumentationFile(instrFileNameArray[i]);
      }
    }

  }


  /**
   * Same startup as premain with these differences: when ndHome= is given, ndHome/lib/ndutil.jar
   * is first appended to the bootstrap class path and Otel agent mode is turned on; the
   * transformer class is NDInstrumentWithOtelAgent; and the plugin initializer is not called.
   */
  public static void bootstrapWithOtelAgent(String agentArgument, Instrumentation instrumentation){
    synchronized (lock) {
      if (isBCIStarted) {
        return;
      }
      isBCIStarted = true;
    }

    if (agentArgument.contains("ndHome=")) {
      String ndHome = "";
      int ndhIdx = agentArgument.indexOf("ndHome=");
      if (ndhIdx!=-1){
        // Here any comma ends the value, even when a semicolon comes before it; a semicolon is
        // used only when there is no comma. Example: "ndHome=/opt/nd,tier=t" gives "/opt/nd", and
        // "ndHome=/opt/nd" gives the whole rest.
        String subStrNdH = agentArgument.substring(ndhIdx+7);
        int mIdx = 0;
        if (subStrNdH.indexOf(",")!=-1){
          mIdx = subStrNdH.indexOf(",");
        } else if (subStrNdH.indexOf(";")!=-1){
          mIdx = subStrNdH.indexOf(";");
        }else{
          mIdx = -1;
        }
        if (mIdx!=-1) {
          ndHome = subStrNdH.substring(0, mIdx);
        }else{
          ndHome = subStrNdH;
        }
      }
      String libPath = ndHome + "/lib/ndutil.jar";
      try {
        JarFile utilJar = new JarFile(new File(libPath));
        // Appending the jar lets its classes be found by the bootstrap loader, which is also the
        // parent of the transformer's loader created below.
        instrumentation.appendToBootstrapClassLoaderSearch(utilJar);
        NDSys.setEnableOtelAgentMode(true);
      } catch (IOException e) {
        // On an unreadable jar the method logs only when the BCI error log level is above 2, then
        // returns with the started flag still set, so no entry point can start afterwards.
        int logLevel = NDSys.getEnableBCIErrorlog();
        if (logLevel>2) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDMain","bootstrapWithOtelAgent","Exception occured ",e);
        }
        return;
      }
    }

    // From here the steps match premain, apart from the transformer class and the missing plugin
    // initializer call.
    RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    List<String> arguments = runtimeMxBean.getInputArguments();
    if (arguments.toString().contains("libjavanativeagent.so") || arguments.toString().contains("javanativeagent.dll")) {
      System.out.println("Java Native Agent Enabled");
      NDSys.isNativeAgentEnabledAtStartup = true;
    } else {
      NDSys.isNativeAgentEnabledAtStartup = false;
    }
    System.out.println("ND-INFO  : Staring BCIAgent for Netdiagnostics ...");

    // Mandatory Agent Arguments ndHome and ndAgentJar
    if ((!agentArgument.contains("ndHome=") && (System.getenv("CAV_APP_AGENT_NDHOME") == null || System.getenv("CAV_APP_AGENT_NDHOME").isEmpty())) ||
        !agentArgument.contains("ndAgentJar=")) {
      System.out.println("ND-ERROR : Unable to start BCIAgent due to any of the following mandatory arguments missing in javaagent option:-\n1.ndHome\n2.ndAgentJar");
      return;
    }

    if (agentArgument.contains("isWL12=1")) {
      NDHelper.isWL12C = true;
    }

    if(agentArgument.contains("isJakartaEE=1")) {
      NDSys.JavaxOrJakarta = "jakarta";
    }


    if (agentArgument.contains("enableNewThreadCallout=0")) {
      NDSys.setEnableNewThreadCallout(false);
    }

    if (agentArgument.contains("spLogs=4")) {
      NDHelper.logLevel = 4; // For INFO
    } else if (agentArgument.contains("spLogs=6")) {
      NDHelper.logLevel = 10; // For DIAG
    }
    if (agentArgument.contains("ndlPort=") || agentArgument.contains("agentId=")) {
      NDControlConnModel.isndlPortAtStartUp = true;
    } else {
      NDControlConnModel.isndlPortAtStartUp = false;
    }

    if (agentArgument.contains("instance=")) {
      NDControlConnModel.isinstanceAtStartUp = true;
    } else {
      NDControlConnModel.isinstanceAtStartUp = false;
    }

    if (agentArgument.contains("server=")) {
      NDControlConnModel.isServerAtStartUp = true;
    } else {
      NDControlConnModel.isServerAtStartUp = false;
    }

    if (agentArgument.contains("tier=")) {
      NDControlConnModel.isTierAtStartUp = true;
    } else {
      NDControlConnModel.isTierAtStartUp = false;
    }
    if (agentArgument.contains("ndcHost=")) {
      NDControlConnModel.isndcHostAtStartup = true;
    } else {
      NDControlConnModel.isndcHostAtStartup = false;
    }

    System.out.println("BCIMode Info : NDControlConnModel.isndcHostAtStartup " + NDControlConnModel.isndcHostAtStartup + " NDControlConnModel.isinstanceAtStartUp= " + NDControlConnModel.isinstanceAtStartUp + "  NDControlConnModel.isndlPortAtStartUp = " + NDControlConnModel.isndlPortAtStartUp);
    Properties agentProperties = new Properties();

    NDMainHelper nmh = new NDMainHelper(agentArgument);
    // sets instrumentation in NDSys
    NDSys.instrumentation = instrumentation;

    URLClassLoader cl = null;
    try{
      File file = new File(NDSys.getNDAgentJar());
      URL jarfile = file.toURI().toURL();
      // Parent is the bootstrap class loader
      cl = URLClassLoader.newInstance(new URL[]{jarfile}, Object.class.getClassLoader());
      // Resolved the same way as in premain; the bootstrap parent of this loader can also see
      // ndutil.jar if it was appended above.
      Class<ClassFileTransformer> cls = (Class<ClassFileTransformer>) cl.loadClass("com.dorrerio.ndagent.NDInstrumentWithOtelAgent");

      ClassFileTransformer agentTransformer = cls.newInstance();

      // set agent transformer
      NDSys.agentTransformer = agentTransformer;
      instrumentation.addTransformer(agentTransformer, true);
    }catch(Exception e){
      e.printStackTrace();
    }

    //set retransform support
    NDHelper.setRetransform(instrumentation.isRetransformClassesSupported());


    String instrFileNames = NDSys.getTargetInstrumentationList();

    // if instrumentationFile name does not exist, then continue with default
    if (!instrFileNames.equals("")) {
      ClassLoader classLoader = NDMain.class.getClassLoader();

      // Setting instrumentation class loader
      NDSys.setClassLoader(classLoader);

      String[] instrFileNameArray = instrFileNames.split("&");
      for (int i = 0; i < instrFileNameArray.length; i++) {
        if(instrFileNameArray[i].endsWith(".xml"))
          NDSys.readInstrumentationFile(instrFileNameArray[i]);
      }
    }

  }

  
  /**
   * Same argument handling and instrumentation list reading as premain, but this path loads and
   * registers no ClassFileTransformer, leaves NDSys.agentTransformer untouched and skips the
   * plugin initializer.
   */
  public static void startAgent(String agentArgument, Instrumentation instrumentation){
    synchronized (lock) {
      if (isBCIStarted) {
        return;
      }
      isBCIStarted = true;
    }

    RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    List<String> arguments = runtimeMxBean.getInputArguments();
    if (arguments.toString().contains("libjavanativeagent.so") || arguments.toString().contains("javanativeagent.dll")) {
      System.out.println("Java Native Agent Enabled");
      NDSys.isNativeAgentEnabledAtStartup = true;
    } else {
      NDSys.isNativeAgentEnabledAtStartup = false;
    }
    System.out.println("ND-INFO  : Staring BCIAgent for Netdiagnostics ...");

    // Mandatory Agent Arguments ndHome and ndAgentJar
    if ((!agentArgument.contains("ndHome=") && (System.getenv("CAV_APP_AGENT_NDHOME") == null || System.getenv("CAV_APP_AGENT_NDHOME").isEmpty())) ||
            !agentArgument.contains("ndAgentJar=")) {
      System.out.println("ND-ERROR : Unable to start BCIAgent due to any of the following mandatory arguments missing in javaagent option:-\n1.ndHome\n2.ndAgentJar");
      return;
    }

    if (agentArgument.contains("isWL12=1")) {
      NDHelper.isWL12C = true;
      System.out.println("NDHelper class loaded contains isWL12=1 ");
    }

    if (agentArgument.contains("spLogs=4")) {
      NDHelper.logLevel = 4; // For INFO
    } else if (agentArgument.contains("spLogs=6")) {
      NDHelper.logLevel = 10; // For DIAG
    }

    if (agentArgument.contains("ndlPort=") || agentArgument.contains("agentId=")) {
      System.out.println("NDHelper class loaded contains ndlport");
      NDControlConnModel.isndlPortAtStartUp = true;
    } else {
      NDControlConnModel.isndlPortAtStartUp = false;
    }

    if(agentArgument.contains("isJakartaEE=1")) {
      NDSys.JavaxOrJakarta = "jakarta";
    }

    if (agentArgument.contains("enableNewThreadCallout=0")) {
      NDSys.setEnableNewThreadCallout(false);
    }

    if (agentArgument.contains("instance=")) {
      NDControlConnModel.isinstanceAtStartUp = true;
    } else {
      NDControlConnModel.isinstanceAtStartUp = false;
    }

    if (agentArgument.contains("server=")) {
      NDControlConnModel.isServerAtStartUp = true;
    } else {
      NDControlConnModel.isServerAtStartUp = false;
    }

    if (agentArgument.contains("tier=")) {
      NDControlConnModel.isTierAtStartUp = true;
    } else {
      NDControlConnModel.isTierAtStartUp = false;
    }
    if (agentArgument.contains("ndcHost=")) {
      NDControlConnModel.isndcHostAtStartup = true;
    } else {
      NDControlConnModel.isndcHostAtStartup = false;
    }
    System.out.println("BCIMode Info : NDControlConnModel.isndcHostAtStartup " + NDControlConnModel.isndcHostAtStartup + " NDControlConnModel.isinstanceAtStartUp= " + NDControlConnModel.isinstanceAtStartUp + "  NDControlConnModel.isndlPortAtStartUp = " + NDControlConnModel.isndlPortAtStartUp);

    Properties agentProperties = new Properties();

    NDMainHelper nmh = new NDMainHelper(agentArgument);
    // sets instrumentation in NDSys
    NDSys.instrumentation = instrumentation;

    //set retransform support
    NDHelper.setRetransform(instrumentation.isRetransformClassesSupported());

    String instrFileNames = NDSys.getTargetInstrumentationList();

    // if instrumentationFile name does not exist, then continue with default
    if (!instrFileNames.equals("")) {
      ClassLoader classLoader = NDMain.class.getClassLoader();

      // Setting instrumentation class loader
      NDSys.setClassLoader(classLoader);

      String[] instrFileNameArray = instrFileNames.split("&");
      for (int i = 0; i < instrFileNameArray.length; i++) {
        if(instrFileNameArray[i].endsWith(".xml"))
          NDSys.readInstrumentationFile(instrFileNameArray[i]);
      }
    }

  }
  
  /**
   * Entry point for attach at run time. When the argument lacks ndAgentJar=, it builds one that
   * points at ndagent-with-dep.jar under the home directory and passes it to premain. A null
   * argument, or one that already has ndAgentJar=, goes to premain unchanged, and a null one stops
   * there at the mandatory check.
   */
  public static void agentmain(String agentArgument, Instrumentation instrumentation){                     
      // The default home comes from CAV_APP_AGENT_NDHOME and is replaced only when the argument
      // names a home of its own.
      String ND_HOME_PATH = System.getenv("CAV_APP_AGENT_NDHOME");
      String KEYWORD_ND_HOME = "ndHome";
      String Argument = "";
      if(agentArgument != null && !agentArgument.contains("ndAgentJar=")){
   
        if (agentArgument != null){
              String ndHome = "";
              int ndhIdx = agentArgument.indexOf(KEYWORD_ND_HOME);
              if (ndhIdx!=-1){
                // The offset 7 skips "ndHome=". The value ends at the first "," or ";", whichever
                // comes first, else at the end of the string.
                String subStrNdH = agentArgument.substring(ndhIdx+7);
                int mIdx = 0;
                // Example: for "ndHome=/opt/nd;tier=t,x=1" the rest is "/opt/nd;tier=t,x=1", with
                // the semicolon at index 7 and the comma at 14, so the value is "/opt/nd".
                if (subStrNdH.indexOf(",")!=-1 && (subStrNdH.indexOf(";")==-1 || subStrNdH.indexOf(",")<subStrNdH.indexOf(";"))){
                   mIdx = subStrNdH.indexOf(",");
                }else if (subStrNdH.indexOf(";")!=-1){
                   mIdx = subStrNdH.indexOf(";");
                }else{
                    mIdx = -1;
                }
                if (mIdx!=-1){
                    ndHome = subStrNdH.substring(0,mIdx);
                }else{
                    ndHome = subStrNdH;
                }
                ND_HOME_PATH = ndHome;
            }
    }
     // The jar path is appended as one more option, after a "," unless the argument already
     // ends with one. Example: "ndHome=/opt/nd" becomes
     // "ndHome=/opt/nd,ndAgentJar=/opt/nd/lib/ndagent-with-dep.jar," on a "/" separator system.
     Argument = agentArgument + (agentArgument.endsWith(",") ? "" : ",") + "ndAgentJar=" + ND_HOME_PATH + File.separator + "lib" + File.separator +"ndagent-with-dep.jar"+","; 
     
    
    // premain then finds both mandatory options in the built argument, with the jar path taken
    // from the home chosen above.
    premain(Argument, instrumentation);
    }else{
        premain(agentArgument, instrumentation);
 }
 }
}
