/*
 * Starts the agent from the JVM's agent entry points. premain, bootstrapWithOtelAgent and
 * startAgent share one flag under a common monitor, so only the first of them to be called does
 * any work. Each checks whether a native agent library appears among the JVM input arguments,
 * rejects arguments lacking ndHome (unless CAV_APP_AGENT_NDHOME is set) or ndAgentJar, turns
 * option substrings into static flags on NDHelper, NDSys and NDControlConnModel, and constructs
 * NDMainHelper from the argument. premain and bootstrapWithOtelAgent then load a
 * ClassFileTransformer from the agent jar and register it, and all three finish by reading the
 * .xml instrumentation files NDSys lists. agentmain supplies an ndAgentJar derived from ndHome
 * when none is given and delegates to premain.
 */
package com.dorrerio.ndmain;

import com.dorrerio.ndutils.NDControlConnModel;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.plugins.DorrerioApmAgent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

public class NDMain {

  /**
   * Only its monitor is used, through synchronized blocks around isBCIStarted; lock() is never
   * called in this class.
   */
  static ReentrantLock lock = new ReentrantLock();
  /**
   * Set to true by whichever start method runs first, before its arguments are checked, so a start
   * that fails validation still stops every later one.
   */
  private static boolean isBCIStarted = false;

  public static void premain(String agentArgument, Instrumentation instrumentation) {
    // Start the BCI agent only once
    synchronized (lock) {
      if (isBCIStarted)
        return;
      isBCIStarted = true;
    }

    RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    List<String> arguments = runtimeMxBean.getInputArguments();

    // The input arguments are joined by toString and searched for the native library name for
    // Linux or Windows, so the name may appear inside any option.
    if (arguments.toString().contains("libjavanativeagent.so") || arguments.toString().contains("javanativeagent.dll")) {
      System.out.println("Java Native Agent Enabled");
      NDSys.isNativeAgentEnabledAtStartup = true;
    } else {
      NDSys.isNativeAgentEnabledAtStartup = false;
    }

    System.out.println("ND-INFO  : Staring BCIAgent for Netdiagnostics ...");

    /*Both arguments are mandatory to load the BCIAgent
    ndHome provide base path
    ndAgentJar provides BCi(NDInstrumet) class name*/
    if (agentArgument == null || (!agentArgument.contains("ndHome=") && (System.getenv("CAV_APP_AGENT_NDHOME") == null || System.getenv("CAV_APP_AGENT_NDHOME").isEmpty())) || !agentArgument.contains("ndAgentJar=")) {
      System.out.println("ND-ERROR : Unable to start BCIAgent due to any of the following mandatory arguments missing in javaagent option:-\n1.ndHome\n2.ndAgentJar");
      return;
    }

    // isWL12, isJakartaEE and enableNewThreadCallout only ever set their flag one way; without the
    // option the existing value is kept.
    if (agentArgument.contains("isWL12=1")) {
      NDHelper.isWL12C = true;
    }

    if (agentArgument.contains("isJakartaEE=1")) {
      NDSys.JavaxOrJakarta = "jakarta";
    }

    if (agentArgument.contains("enableNewThreadCallout=0")) {
      NDSys.setEnableNewThreadCallout(false);
    }

    // These are substring tests: spLogs=4 sets level 4 and spLogs=6 sets 10. Any other value
    // leaves NDHelper.logLevel as it was, and a value such as spLogs=40 also matches the first
    // test.
    if (agentArgument.contains("spLogs=4")) {
      NDHelper.logLevel = 4;
    } else if (agentArgument.contains("spLogs=6")) {
      NDHelper.logLevel = 10;
    }

    // Each of these flags is set to true or false on every run by a plain substring test. agentId=
    // alone also sets isndlPortAtStartUp, and an option such as xserver= matches server=.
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
    Properties p = new Properties();
    // Kept only for what its constructor does with the argument; the reference is never read. It
    // runs before NDSys.getNDAgentJar and getTargetInstrumentationList are read below.
    @SuppressWarnings("unused")
    NDMainHelper agentHlpr = new NDMainHelper(agentArgument);

    NDSys.instrumentation = instrumentation;

    // A failure here is printed, and startup goes on to the transformer.
    try {
      DorrerioApmAgent.initialize();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    URLClassLoader cl = null;
    try {
      File file = new File(NDSys.getNDAgentJar());
      // The jar path from NDSys becomes a file: URL for the new loader.
      URL jarfile = file.toURI().toURL();
      // The parent is Object's class loader, the bootstrap loader, so classes are looked up there
      // and then in the agent jar, not on the application class path.
      cl = URLClassLoader.newInstance(new URL[]{jarfile}, Object.class.getClassLoader());
      @SuppressWarnings("unchecked")
      Class<ClassFileTransformer> cls = (Class<ClassFileTransformer>) cl.loadClass("com.dorrerio.ndagent.NDInstrument");
      // This needs a public no-argument constructor; any loading or construction failure is
      // printed, and the JVM runs without this transformer.
      ClassFileTransformer agentTransformer = cls.newInstance();
      NDSys.agentTransformer = agentTransformer;
      // Registered with canRetransform true, so the transformer also sees classes passed to
      // retransformClasses.
      instrumentation.addTransformer(agentTransformer, true);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Recorded even if the transformer failed to load, since the try above catches every
    // Exception.
    NDHelper.setRetransform(instrumentation.isRetransformClassesSupported());

    String instrFileNames = NDSys.getTargetInstrumentationList();
    // An empty list ends startup here, before the class loader is handed to NDSys.
    if (instrFileNames.equals("")) {
      return;
    } else {
      // NDMain's own loader is given to NDSys before any instrumentation file is read.
      ClassLoader classLoader = NDMain.class.getClassLoader(); 
      NDSys.setClassLoader(classLoader);
      // Entries are separated by '&', and only those ending in .xml are read, in order:
      // "a.xml&b.txt&c.xml" reads a.xml, then c.xml.
      String instrFileNameArray[] = instrFileNames.split("&");
      for (int i = 0; i < instrFileNameArray.length; i++) {
        if (instrFileNameArray[i].endsWith(".xml")) {
          NDSys.readInstrumentationFile(instrFileNameArray[i]);
        }
      }
    }
  }

  /**
   * Same as premain, but loads NDInstrumentWithOtelAgent, does not store the instrumentation, and
   * does not call DorrerioApmAgent.initialize.
   */
  public static void bootstrapWithOtelAgent(String agentArgument, Instrumentation instrumentation) {
    // Start the BCI agent only once
    synchronized (lock) {
      if (isBCIStarted)
        return;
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

    /*Both arguments are mandatory to load the BCIAgent
    ndHome provide base path
    ndAgentJar provides BCi(NDInstrumet) class name
     */
    if ((!agentArgument.contains("ndHome=") && (System.getenv("CAV_APP_AGENT_NDHOME") == null || System.getenv("CAV_APP_AGENT_NDHOME").isEmpty())) || !agentArgument.contains("ndAgentJar=")) {
      System.out.println("ND-ERROR : Unable to start BCIAgent due to any of the following mandatory arguments missing in javaagent option:-\n1.ndHome\n2.ndAgentJar");
      return;
    }

    if (agentArgument.contains("isWL12=1")) {
      NDHelper.isWL12C = true;
    }

    if (agentArgument.contains("isJakartaEE=1")) {
      NDSys.JavaxOrJakarta = "jakarta";
    }

    if (agentArgument.contains("enableNewThreadCallout=0")) {
      NDSys.setEnableNewThreadCallout(false);
    }

    if (agentArgument.contains("spLogs=4")) {
      NDHelper.logLevel = 4;
    } else if (agentArgument.contains("spLogs=6")) {
      NDHelper.logLevel = 10;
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
    Properties p = new Properties();
    @SuppressWarnings("unused")
    NDMainHelper agentHlpr = new NDMainHelper(agentArgument);

    URLClassLoader cl = null;
    try {

      File file = new File(NDSys.getNDAgentJar());
      URL jarfile = file.toURI().toURL();
      cl = URLClassLoader.newInstance(new URL[]{jarfile}, Object.class.getClassLoader());
      @SuppressWarnings("unchecked")
      Class<ClassFileTransformer> cls = (Class<ClassFileTransformer>) cl.loadClass("com.dorrerio.ndagent.NDInstrumentWithOtelAgent");
      ClassFileTransformer agentTransformer = cls.newInstance();
      NDSys.agentTransformer = agentTransformer;
      instrumentation.addTransformer(agentTransformer, true);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // As in premain, retransform support is recorded whether or not the transformer above was
    // registered.
    NDHelper.setRetransform(instrumentation.isRetransformClassesSupported());

    // Any class first loaded while these files are read passes through the transformer registered
    // above.
    String instrFileNames = NDSys.getTargetInstrumentationList();
    if (instrFileNames.equals("")) {
      return;
    } else {
      ClassLoader classLoader = NDMain.class.getClassLoader();
      NDSys.setClassLoader(classLoader);
      String instrFileNameArray[] = instrFileNames.split("&");
      for (int i = 0; i < instrFileNameArray.length; i++) {
        if (instrFileNameArray[i].endsWith(".xml")) {
          NDSys.readInstrumentationFile(instrFileNameArray[i]);
        }
      }
    }
  }

  /*Starts the BCIAgent when invoked by another agent;
  unlike premain it registers no class file transformer*/
  public static void startAgent(String agentArgument, Instrumentation instrumentation) {
    // startAgent shares isBCIStarted with premain and bootstrapWithOtelAgent, so whichever runs
    // first wins and the others return at once.
    synchronized (lock) {
      if (isBCIStarted)
        return;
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

    /*Both arguments are mandatory to load the BCIAgent
    ndHome provide base path
    ndAgentJar provides BCi(NDInstrumet) class name*/
    if ((!agentArgument.contains("ndHome=") && (System.getenv("CAV_APP_AGENT_NDHOME") == null || System.getenv("CAV_APP_AGENT_NDHOME").isEmpty())) || !agentArgument.contains("ndAgentJar=")) {
      System.out.println("ND-ERROR : Unable to start BCIAgent due to any of the following mandatory arguments missing in javaagent option:-\n1.ndHome\n2.ndAgentJar");
      return;
    }

    if (agentArgument.contains("isWL12=1")) {
      NDHelper.isWL12C = true;
      System.out.println("NDHelper class loaded contains isWL12=1 ");
    }

    if (agentArgument.contains("spLogs=4")) {
      NDHelper.logLevel = 4;
    } else if (agentArgument.contains("spLogs=6")) {
      NDHelper.logLevel = 10;
    }

    if (agentArgument.contains("ndlPort=") || agentArgument.contains("agentId=")) {
      System.out.println("NDHelper class loaded contains ndlport");
      NDControlConnModel.isndlPortAtStartUp = true;
    } else {
      NDControlConnModel.isndlPortAtStartUp = false;
    }

    if (agentArgument.contains("isJakartaEE=1")) {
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

    Properties p = new Properties();
    @SuppressWarnings("unused")
    NDMainHelper agentHlpr = new NDMainHelper(agentArgument);

    // The instrumentation is stored, unlike in bootstrapWithOtelAgent, while
    // DorrerioApmAgent.initialize is not called.
    NDSys.instrumentation = instrumentation;

    // Records whether the JVM supports retransformation, even though this method registers nothing
    // itself.
    NDHelper.setRetransform(instrumentation.isRetransformClassesSupported());

    String instrFileNames = NDSys.getTargetInstrumentationList();
    // As in premain, an empty list returns before the class loader is set.
    if (instrFileNames.equals("")) {
      return;
    } else {
      ClassLoader classLoader = NDMain.class.getClassLoader();
      NDSys.setClassLoader(classLoader);
      String instrFileNameArray[] = instrFileNames.split("&");
      for (int i = 0; i < instrFileNameArray.length; i++) {
        if (instrFileNameArray[i].endsWith(".xml")) {
          NDSys.readInstrumentationFile(instrFileNameArray[i]);
        }
      }
    }
  }

  /**
   * Entry point when the agent is attached to a running JVM. A null argument goes straight to
   * premain, which rejects it; an argument without ndAgentJar= gets one built from ndHome before
   * premain runs.
   */
  public static void agentmain(String agentArgument,Instrumentation instrumentation) {
    // Default home directory, replaced by an ndHome value found in the argument.
    String ND_HOME_PATH = System.getenv("CAV_APP_AGENT_NDHOME");
    String KEYWORD_ND_HOME = "ndHome";
    String Argument = "";

    if(agentArgument != null && !agentArgument.contains("ndAgentJar=")){
      if (agentArgument != null) {
        String ndHome = "";
        // indexOf finds the first "ndHome" anywhere in the argument, and the +7 below skips those
        // six characters plus the following '='.
        int ndhIdx = agentArgument.indexOf(KEYWORD_ND_HOME);
        if (ndhIdx != -1) {
          // For "ndHome=/opt/nd,tier=T" the index is 0, the substring is "/opt/nd,tier=T", and the
          // comma at index 7 ends the value, giving "/opt/nd".
          String subStrNdH = agentArgument.substring(ndhIdx + 7);
          int mIdx = 0;
          // The value ends at the first "," or ";", whichever comes first.
          if (subStrNdH.indexOf(",") != -1 && (subStrNdH.indexOf(";") == -1 || subStrNdH.indexOf(",") < subStrNdH.indexOf(";"))) {
            mIdx = subStrNdH.indexOf(",");
          } else if (subStrNdH.indexOf(";") != -1) {
            mIdx = subStrNdH.indexOf(";");
          } else {
            mIdx = -1;
          }
          if (mIdx != -1) {
            ndHome = subStrNdH.substring(0, mIdx);
          } else {
            ndHome = subStrNdH;
          }
          ND_HOME_PATH = ndHome;
        }
      }
      // With no ndHome key, ND_HOME_PATH keeps the CAV_APP_AGENT_NDHOME value; the value is
      // appended as one more option, after a "," unless the argument already ends with one.
      Argument = agentArgument + (agentArgument.endsWith(",") ? "" : ",") + "ndAgentJar=" + ND_HOME_PATH + File.separator + "lib" + File.separator + "ndagent-with-dep.jar,";
      // Continuing the example on Unix, premain receives
      // "ndHome=/opt/nd,tier=T,ndAgentJar=/opt/nd/lib/ndagent-with-dep.jar,".
      premain(Argument,instrumentation);
    }
    else {
      // Reached with a null argument or one that already names ndAgentJar; it is passed on
      // unchanged.
      premain(agentArgument, instrumentation);
    }
  }
}
