/*
 * Turns the agent argument string, an optional properties file and CAV_APP_AGENT_ environment
 * variables into static settings on NDSettings.ndBCISettings, NDSys, NDHelper and NDBCISettings,
 * then starts the logging and control-connection threads. setArgsInProperties cuts values out of
 * the argument string into the static configArgs Properties, loads the config file and the
 * skip-task list, and hands everything to parseArguments, which applies each key.
 * getArgumentsFromEnv runs afterwards, so any value it applies replaces the one taken from the
 * arguments, and it writes the values it applied to a settings file. The SaaS protocol default and
 * the per-server protocol list are settled only after both sources are read. All state is static,
 * so each construction clears the NDC server settings and rebuilds configArgs.
 */
package com.dorrerio.ndmain;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.google.gson.reflect.TypeToken;
import com.dorrerio.ndutils.NDBCISettings;
import com.dorrerio.ndutils.NDBufferLog;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDControlConnModel;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.executor.ExcludeFilter;
import com.dorrerio.ndutils.message.NDIgnoreFQMBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * All fields and helpers are static; an instance holds nothing, and the constructor only fixes the
 * order in which the static steps run.
 */
public class NDMainHelper {
  
  /**
   * Cleared by parseArguments only when the dump options select file dumping without socket or
   * memory-mapped dumping and ndCfg is given; while false, startLoggerAndServerThread starts
   * nothing.
   */
  private static boolean startNDListener = true;
  /**
   * Default ND home, replaced by the ndHome argument or the CAV_APP_AGENT_NDHOME variable and then
   * by whatever NDSys.getNDHome returns after setNDHome.
   */
  private static String ND_HOME_PATH = "/opt/dorrerio/netdiagnostics";
  /**
   * Replaced by the jbossDeployDir argument value; updateBCIBuildVersionAndStartupTime passes it
   * to NDSys, and it runs after the argument is parsed, so it sees the parsed value.
   */
  private static String JBOSS_DEPLOY_DIR = "/usr/jboss/standalone/deployements";
  /**
   * Rebuilt on every setArgsInProperties call. Keys cut from the argument string carry
   * KEYWORD_PREFIX, while keys from the config file are stored exactly as written, so
   * parseArguments sees a file entry only when its key already includes the prefix.
   */
  static Properties configArgs = null;
  private static String ndBuild = null;
  
  /**
   * Every key that parseArguments reads is this prefix followed by a keyword, e.g.
   * netdiagnostics.args.tier.
   */
  private static final String KEYWORD_PREFIX = "netdiagnostics.args.";
  /**
   * An environment variable name is this prefix plus the keyword, upper-cased, e.g. ndcHost is
   * read from CAV_APP_AGENT_NDCHOST.
   */
  private static final String ENVIRONMENT_VAR_PREFIX = "CAV_APP_AGENT_";
  
  /**
   * The fixed substring offsets in setArgsInProperties equal each key's length plus one for the
   * '=', e.g. 7 for ndHome and 9 for instance, so renaming a key also means changing its offset.
   */
  private static final String KEYWORD_ND_HOME = "ndHome";
  private static final String KEYWORD_JBOSS_DEPLOY_DIR = "jbossDeployDir";
  private static final String KEYWORD_LOG_INSTR_CODE = "logInstrCode";
  private static final String KEYWORD_ENABLE_UNTRUSTED_CERT = "enableUntrustedCertificate";
  private static final String KEYWORD_ND_LIST_PORT = "ndlPort";
  private static final String KEYWORD_ND_NDAGENTJAR = "ndAgentJar";
  private static final String KEYWORD_INSTR_PROFILE = "instrumentationProfile";
  private static final String KEYWORD_ND_DATA_DUMP_OPTIONS = "dataDumpOptions";
  private static final String KEYWORD_ND_CONFIGURE = "ndCfg";
  private static final String KEYWORD_APP_NAME = "instance";
  private static final String KEYWORD_APP_SERVER_HOST = "server";
  private static final String KEYWORD_TIER_NAME = "tier";
  private static final String KEYWORD_NDC_HOST = "ndcHost";
  private static final String KEYWORD_NDC_PORT = "ndcPort";
  private static final String KEYWORD_ND_AGENT_ID = "agentId";
  private static final String KEYWORD_ENABLE_OPTIMIZED_INSTRUMENATION = "enableOptimizedInstrumentation";

  /**
   * These two are appended to the prefix without upper-casing, which makes no difference because
   * they are already upper case, e.g. CAV_APP_AGENT_CAV_CONTROLLER.
   */
  private static final String KEYWORD_NDC_CONNECTION_RETRY_INTERVAL = "NDC_CONNECTION_RETRY_INTERVAL";
  private static final String KEYWORD_NDC_CAVCONTROLLER = "CAV_CONTROLLER";


  private static final String KEYWORD_ENABLE_COMPUTE_FRAMES = "enableComputeFrame";
  private static final String KEYWORD_REMOVE_SAFETY_NET = "BCIForceInstr";
  private static final String KEYWORD_SET_JSR_INLINER_FOR_ALL = "enableJsrInlinerForAll";
  private static final String KEYWORD_ENABLE_CHECKADPTER = "enableCheckAdapter";
  
  private static final String KEYWORD_SLEEP_INTERVAL = "sleepInterval";
  private static final String KEYWORD_BCI_TRACE_LOG = "enableBciTrace";
  private static final String KEYWORD_BCI_TRACE_LOG_SIZE = "bciTraceMaxSize";
  private static final String KEYWORD_BCI_TRACE_LOG_COUNT = "bciTraceFileCount";
  private static final String KEYWORD_BCI_LOGGING_MODE = "AgentLoggingMode";
  
  private static final String KEYWORD_ENABLE_EXECUTE_BATCH = "enableExecuteBatch";
  private static final String KEYWORD_SQL_QUERY_CACHING = "SQLQueryCaching";
  
  private static final String KEYWORD_BCI_STARTUP_DELAY = "bciStartUpDelay";
  private static final String KEYWORD_TARGET_INSTRUMENTATION_LIST = "targetInstrumentationList";
  private static final String KEYWORD_BACKUP_NDC_HOST = "backupNdcHostName";
  private static final String KEYWORD_BACKUP_NDC_PORT = "backupNdcPort";
  private static final String KEYWORD_NDC_COMM_PROTOCOL = "NDC_COMM_PROTOCOL";
  
  private static final String KEYWORD_TIER_ATTRIBUTE = "tierAttributes";
  
  private static final String KEYWORD_TAGS = "tags";
  private static final String KEYWORD_ATTRIBUTES = "attributes";
  

  public static final String KEYWORD_APPLICATION_NAME = "appName";
  
  public static final String KEYWORD_ENDPOINT_PREFIX = "endpointPrefix";
  
  public static final String KEYWORD_ENABLE_AUTODETECTION_OF_THREAD = "enableThreadAutoDetection";
  
  private static final String KEYWORD_TIER_TAG = "tierTag";
  private static final String KEYWORD_SAAS_URL = "ndSaasURL";
  private static final String KEYWORD_PROJECT_KEY = "ndProjectKey";
  

  /**
   * The arguments are applied first and the environment second, then the SaaS protocol default,
   * then the threads; setAgentProtocolListForEachServer comes last so that it sees the final
   * protocol and server list.
   */
  public NDMainHelper(String strAgentArgs) {
    
    //if args is not null then set NDAgent jar path, ndhome path
    setArgsInProperties(strAgentArgs);
    // Running after setArgsInProperties lets each environment value that is present replace the
    // same setting taken from the arguments.
    getArgumentsFromEnv();
    
    // check if ndc protocol is not configured by user and if it is in saas mode then set the default ndc protocol to Wss.
    if(NDSettings.ndBCISettings.getNdcServers().isSaasMode()){
      // protocolConfByUser is set when NDC_COMM_PROTOCOL comes from either the arguments or the
      // environment, so an explicit protocol is left as it is in SaaS mode.
      if(!Server.protocolConfByUser){
        NDSettings.ndBCISettings.setNdcCommProtocol("WSS");
      }
    }
    // Starts the threads only after every setting is in place; nothing is started when
    // parseArguments cleared startNDListener.
    startLoggerAndServerThread();
    NDSettings.ndBCISettings.getNdcServers().setAgentProtocolListForEachServer();
  }

  /**
   * Each variable that is present is applied to the shared settings and recorded as a key=value
   * line in sb; at the end those lines replace the content of the settings file named by
   * Server.createFileInfo. If the early check fails, nothing is applied and no file is written.
   */
  private void getArgumentsFromEnv() {
    
    
    StringBuilder sb = new StringBuilder();
    String envVarValue = null;
    String confFileName = null;
    // The retry-interval and CAV_CONTROLLER names below are used as written rather than
    // upper-cased.
    String ndcHost = System.getenv((ENVIRONMENT_VAR_PREFIX + KEYWORD_NDC_HOST).toUpperCase());
    String ndcPort = System.getenv((ENVIRONMENT_VAR_PREFIX + KEYWORD_NDC_PORT).toUpperCase());
    String projectKey = System.getenv((ENVIRONMENT_VAR_PREFIX + KEYWORD_PROJECT_KEY).toUpperCase());
    String retryInterval = System.getenv((ENVIRONMENT_VAR_PREFIX + KEYWORD_NDC_CONNECTION_RETRY_INTERVAL));
    String cavController = System.getenv((ENVIRONMENT_VAR_PREFIX + KEYWORD_NDC_CAVCONTROLLER));
    
    
    // A project key switches on SaaS mode before the check below, so the check takes SaaS mode
    // into account whether it came from this variable or from an ndProjectKey argument.
    if(null != projectKey && !projectKey.trim().isEmpty()){
      NDSettings.ndBCISettings.getNdcServers().setSaasMode(true);
    }
    
    // Returns early in two cases: outside SaaS mode when NDCHOST, NDCPORT and CAV_CONTROLLER are
    // all unset or empty, and in SaaS mode when CAV_APP_AGENT_NDPROJECTKEY is unset or empty, even
    // if it was an argument that enabled SaaS mode.
    if((!NDSettings.ndBCISettings.getNdcServers().isSaasMode() && 
       (null == ndcHost || ndcHost.isEmpty()) &&
       (null == ndcPort || ndcPort.isEmpty()) &&
       (null == cavController || cavController.isEmpty())) || (NDSettings.ndBCISettings.getNdcServers().isSaasMode() && (null == projectKey || projectKey.isEmpty()))) {
      System.out.println("Some Condition failed while parsing env Variables, Hence returning.....");
      return;
    }
    
    if(cavController != null && !cavController.trim().isEmpty()){
      String[] arr = cavController.split(":");
      if (arr.length >= 1)
        ndcHost = arr[0].trim();
      if (arr.length >= 2)
        ndcPort = arr[1].trim();
    }
    
    // The host is applied only when it is not blank; when it comes from NDCHOST it is stored
    // without trimming.
    if(null != ndcHost && !ndcHost.trim().isEmpty()){
      NDSettings.ndBCISettings.setNDCHost(ndcHost);
      sb.append(KEYWORD_NDC_HOST+"="+ndcHost+"\n");
    }
    if(null != ndcPort && !ndcPort.trim().isEmpty()) {
      // A non-numeric port is logged and ignored.
      try{
        NDSettings.ndBCISettings.setNDCPort(Integer.parseInt(ndcPort));
        sb.append(KEYWORD_NDC_PORT+"="+ndcPort+"\n");
      }catch(NumberFormatException e){
        NDListener.logBCIError(Server.TestRunIDValue, "NDMainHelper", "getArgumentsFromEnv", "Error occured while parsing "+NDMainHelper.KEYWORD_NDC_PORT, e);
      }
    }
    // The project key is stored here; SaaS mode was already switched on above when the key is
    // present.
    if(null != projectKey && !projectKey.trim().isEmpty()){
      NDSettings.ndBCISettings.setProjectKey(projectKey);
      sb.append(KEYWORD_PROJECT_KEY+"="+projectKey+"\n");
      NDSettings.ndBCISettings.getNdcServers().setSaasMode(true);
    }
    
    // Tier, server and instance each also set a matching NDControlConnModel startup flag when they
    // are supplied.
    envVarValue = System.getenv((NDMainHelper.ENVIRONMENT_VAR_PREFIX + NDMainHelper.KEYWORD_TIER_NAME).toUpperCase());
    if(null != envVarValue && !envVarValue.trim().isEmpty()){
      NDSettings.ndBCISettings.setTierName(envVarValue);
      sb.append(KEYWORD_TIER_NAME+"="+envVarValue+"\n");
      NDControlConnModel.isTierAtStartUp = true;
      envVarValue = null;
    }
    
    envVarValue = System.getenv((NDMainHelper.ENVIRONMENT_VAR_PREFIX + NDMainHelper.KEYWORD_APP_SERVER_HOST).toUpperCase());
    if(null != envVarValue  && !envVarValue.trim().isEmpty()){
      NDSettings.ndBCISettings.setAppServerName(envVarValue);
      sb.append(KEYWORD_APP_SERVER_HOST+"="+envVarValue+"\n");
      NDControlConnModel.isServerAtStartUp = true;
      envVarValue = null;
    }
    
    envVarValue = System.getenv((NDMainHelper.ENVIRONMENT_VAR_PREFIX + NDMainHelper.KEYWORD_APP_NAME).toUpperCase());
    if(null != envVarValue  && !envVarValue.trim().isEmpty()){
      NDSettings.ndBCISettings.setAppName(envVarValue);
      sb.append(KEYWORD_APP_NAME+"="+envVarValue+"\n");
      NDControlConnModel.isinstanceAtStartUp = true;
      envVarValue = null;
    }
    
    // The backup host and port may come in either order; whichever arrives second finds the other
    // one non-empty, adds a non-primary server (false) and resets both pending values to "".
    // Example: BACKUPNDCHOSTNAME=h2 with the pending port still empty only stores h2;
    // BACKUPNDCPORT=7893 then adds (h2, "7893", false).
    envVarValue = System.getenv((NDMainHelper.ENVIRONMENT_VAR_PREFIX + NDMainHelper.KEYWORD_BACKUP_NDC_HOST).toUpperCase());
    if (null != envVarValue && !envVarValue.trim().isEmpty()) {
      NDSettings.ndBCISettings.setBackupNdcHost(envVarValue);
      sb.append(KEYWORD_BACKUP_NDC_HOST+"="+envVarValue+"\n");
      
      if (!"".equals(NDSettings.ndBCISettings.getBackupNdcPort())) {
        NDSettings.ndBCISettings.getNdcServers().addNDCServers(envVarValue, NDSettings.ndBCISettings.getBackupNdcPort(), false);
        NDSettings.ndBCISettings.setBackupNdcHost("");
        NDSettings.ndBCISettings.setBackupNdcPort("");
      }
      envVarValue = null;
    }
    envVarValue = System.getenv((NDMainHelper.ENVIRONMENT_VAR_PREFIX + NDMainHelper.KEYWORD_BACKUP_NDC_PORT).toUpperCase());
    if (null != envVarValue && !envVarValue.trim().isEmpty()) {
      NDSettings.ndBCISettings.setBackupNdcPort(envVarValue);
      sb.append(KEYWORD_BACKUP_NDC_PORT+"="+envVarValue+"\n");
      if (!"".equals(NDSettings.ndBCISettings.getBackupNdcHost())) {
        NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getBackupNdcHost(), envVarValue, false);
        NDSettings.ndBCISettings.setBackupNdcHost("");
        NDSettings.ndBCISettings.setBackupNdcPort("");
      }
      envVarValue = null;
    }
    
    // Sets both the NDC and SaaS protocols and marks the protocol as user-chosen, which stops the
    // constructor from defaulting to WSS.
    envVarValue = System.getenv((NDMainHelper.ENVIRONMENT_VAR_PREFIX + NDMainHelper.KEYWORD_NDC_COMM_PROTOCOL).toUpperCase());
    if (null != envVarValue && !envVarValue.trim().isEmpty()) {
      NDSettings.ndBCISettings.setNdcCommProtocol(envVarValue);
      NDSettings.ndBCISettings.setSaasCommProtocol(envVarValue);
      sb.append(KEYWORD_NDC_COMM_PROTOCOL+"="+envVarValue+"\n");
      Server.protocolConfByUser = true;
      envVarValue = null;
    }
    
    envVarValue = System.getenv((NDMainHelper.ENVIRONMENT_VAR_PREFIX + NDMainHelper.KEYWORD_TIER_ATTRIBUTE).toUpperCase());
    if (null != envVarValue && !envVarValue.trim().isEmpty()) {
      NDSettings.ndBCISettings.setTierAttributes(envVarValue);
      sb.append(KEYWORD_TIER_ATTRIBUTE+"="+envVarValue+"\n");
      envVarValue = null;
    }
    
    // Applied even when empty, because only null is checked. The raw value is kept as the
    // unresolved tags, and the stored tags get the Technology default appended: "env=prod" becomes
    // "env=prod,Technology=inline:JAVA", and "" becomes just the default.
    envVarValue = System.getenv((NDMainHelper.ENVIRONMENT_VAR_PREFIX + NDMainHelper.KEYWORD_TAGS).toUpperCase());
    if (null != envVarValue) {
      NDSettings.ndBCISettings.setUnresolvedTags(envVarValue);
      String defaultTag = "Technology=inline:JAVA";
      
      if(envVarValue.isEmpty()){
        envVarValue = defaultTag;
      }else {
        envVarValue = envVarValue+","+defaultTag;
      }
      NDSettings.ndBCISettings.setTags(envVarValue);
      sb.append(KEYWORD_TAGS+"="+envVarValue+"\n");
      envVarValue = null;
    }
    
    // Unlike tags, attributes are stored unchanged as both the unresolved and the resolved value,
    // and an empty value is accepted.
    envVarValue = System.getenv((NDMainHelper.ENVIRONMENT_VAR_PREFIX + NDMainHelper.KEYWORD_ATTRIBUTES).toUpperCase());
    if (null != envVarValue) {
      NDSettings.ndBCISettings.setUnresolvedAttributes(envVarValue);
      NDSettings.ndBCISettings.setAttributes(envVarValue);
      sb.append(KEYWORD_ATTRIBUTES+"="+envVarValue+"\n");
      envVarValue = null;
    }
    
    envVarValue = System.getenv((NDMainHelper.ENVIRONMENT_VAR_PREFIX + NDMainHelper.KEYWORD_APPLICATION_NAME).toUpperCase());
    if (null != envVarValue && !envVarValue.trim().isEmpty()) {
      NDSettings.ndBCISettings.setApplicationName(envVarValue);
      sb.append(KEYWORD_APPLICATION_NAME+"="+envVarValue+"\n");
      envVarValue = null;
    }
    envVarValue = System.getenv((NDMainHelper.ENVIRONMENT_VAR_PREFIX + NDMainHelper.KEYWORD_ENDPOINT_PREFIX).toUpperCase());
    if (null != envVarValue && !envVarValue.trim().isEmpty()) {
      NDSettings.ndBCISettings.setEndpointPrefix(envVarValue);
      sb.append(KEYWORD_ENDPOINT_PREFIX+"="+envVarValue+"\n");
      envVarValue = null;
    }
    
    // The logging mode goes through the static NDBCISettings.setEnableConsoleLog, not through the
    // ndBCISettings instance.
    envVarValue = System.getenv((NDMainHelper.ENVIRONMENT_VAR_PREFIX + NDMainHelper.KEYWORD_BCI_LOGGING_MODE).toUpperCase());
    if (null != envVarValue && !envVarValue.trim().isEmpty()) {
      
      NDBCISettings.setEnableConsoleLog(envVarValue);
      sb.append(KEYWORD_BCI_LOGGING_MODE+"="+envVarValue+"\n");
      envVarValue = null;
    }
    envVarValue = System.getenv((NDMainHelper.ENVIRONMENT_VAR_PREFIX + NDMainHelper.KEYWORD_TIER_TAG).toUpperCase());
    if (null != envVarValue && !envVarValue.trim().isEmpty()) {
      
      NDSettings.ndBCISettings.setTierTag(envVarValue);
      sb.append(KEYWORD_TIER_TAG+"="+envVarValue+"\n");
      envVarValue = null;
    }
    envVarValue = System.getenv((NDMainHelper.ENVIRONMENT_VAR_PREFIX + NDMainHelper.KEYWORD_SAAS_URL).toUpperCase());
    if (null != envVarValue && !envVarValue.trim().isEmpty()) {
      
      NDSettings.ndBCISettings.setSaasURL(envVarValue);
      sb.append(KEYWORD_SAAS_URL+"="+envVarValue+"\n");
      envVarValue = null;
    }
    // Negative values are not applied and non-numeric ones are logged as errors, but the raw value
    // is written to the settings file under the key retryInterval in both cases. The trace shows
    // the value times 1000, so 5 is logged as 5000.
    if(null != retryInterval && !retryInterval.trim().isEmpty()){
      try{
        int val = Integer.parseInt(retryInterval);
        if((val > -1)){
          NDSettings.ndBCISettings.getNdcServers().getRetryPolicy().setRetryInterval(Integer.toString(val));
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMainHelper | getArgumentsFromEnv | Updating retryInterval : "+Integer.toString(val*1000));
        }
      }catch(Exception e){
        NDListener.logBCIError(Server.TestRunIDValue, "NDMainHelper", "getArgumentsFromEnv", "Error occured while parsing "+NDMainHelper.KEYWORD_NDC_CONNECTION_RETRY_INTERVAL, e);
      }
      sb.append("retryInterval"+"="+retryInterval+"\n");
    }
    // Only the first element of the array from Server.createFileInfo is used, as the file path;
    // when it is null the collected lines are not written.
    String[] ndSetting = Server.createFileInfo();
    confFileName = ndSetting[0];
    if (null != confFileName) {
      putArgumentInConfFile(confFileName, sb.toString());
    }
  }

  /**
   * Overwrites fileName with fileContent. Existing content is only reported, not kept. The writer
   * is closed even when write throws.
   */
  public static void putArgumentInConfFile(String fileName, String fileContent) {
    
    try {
      File file = new File(fileName);
      // A non-empty file only produces a console message; the FileWriter opened below truncates it
      // anyway.
      if (file.length() > 0) {
        System.out.println("File already contains some information,Going to flush content...");
      }
      
      FileWriter writer = new FileWriter(file);
      try {
        writer.write(fileContent);
        writer.flush();
      } finally {
        writer.close();
      }

    } catch (IOException e) {
      // The IOException is not passed on, so callers cannot tell whether the write happened.
      System.out.println("Not able to write content in ndsettings file...");
    }
  }
  
  /**
   * The steps run in this order: clear the servers and configArgs, resolve the ND home, the JBoss
   * directory, the build version, the config file and the explicitly located keys, then split the
   * string into tokens whose key=value form overrides those keys, and finally call parseArguments.
   * With a null argument only the first two steps run, so the home, the version and parseArguments
   * are all skipped.
   */
  private static void setArgsInProperties(String agentArgument) {
    //Clearing server settings here
    NDSettings.ndBCISettings.getNdcServers().cleareNDCServerSettings();
    NDMainHelper.configArgs = new Properties();
    
    if (agentArgument!= null) {
      String ndHome = "";
      int ndhIdx = agentArgument.indexOf(KEYWORD_ND_HOME + "=");
      if (ndhIdx != -1) {
        // Skips "ndHome=" (7 chars), so the value runs from after the '=' up to the
        // first ',' or, failing that, the first ';'. Example: "ndHome=/a,x=1" gives "/a"; the
        // untrimmed result goes through NDSys.setNDHome and is read back from NDSys.getNDHome.
        String subStrNdH = agentArgument.substring(ndhIdx + 7);
        int mIdx = 0;
        // The value ends at whichever of ',' or ';' comes first.
        if (subStrNdH.indexOf(",") != -1 && (subStrNdH.indexOf(";") == -1 || subStrNdH.indexOf(",") < subStrNdH.indexOf(";")))
          mIdx = subStrNdH.indexOf(",");
        else if (subStrNdH.indexOf(";") != -1)
          mIdx = subStrNdH.indexOf(";");
        else
          mIdx = -1;

        if (mIdx != -1) {
          ndHome = subStrNdH.substring(0, mIdx);
        } else {
          ndHome = subStrNdH;
        }
        // The home value is read back from NDSys after being set, so ND_HOME_PATH, the ndHome
        // property and the ndHome system property all hold the value NDSys keeps.
        NDSys.setNDHome(ndHome);
        ND_HOME_PATH = NDSys.getNDHome();
        NDSys.setLogInstrValuAndPath(ND_HOME_PATH);
        configArgs.setProperty(KEYWORD_PREFIX + KEYWORD_ND_HOME, ND_HOME_PATH);  
        System.setProperty(KEYWORD_ND_HOME, ND_HOME_PATH);
      } else {
        // The environment variable replaces the default only when it is set and not empty.
        String envNdHome = System.getenv((NDMainHelper.ENVIRONMENT_VAR_PREFIX + NDMainHelper.KEYWORD_ND_HOME).toUpperCase());
        if (envNdHome != null && !envNdHome.isEmpty()) {
          ND_HOME_PATH = envNdHome;
        }
        // The default or environment path goes through NDSys in the same way as an argument value,
        // but it is not written into configArgs or the system properties.
        NDSys.setNDHome(ND_HOME_PATH);
        ND_HOME_PATH = NDSys.getNDHome();
      }
      // NDHelper keeps its own copy of the home path, and that copy is updated only here.
      NDHelper.ND_HOME_PATH = ND_HOME_PATH;
      
      String jbossDeployDir = "";
      
      // The key is matched without '=', and unlike ndHome a ',' anywhere after it wins over an
      // earlier ';'. Example: "jbossDeployDir=/d;x=1,y=2" yields "/d;x=1".
      int jbossDeployDirIdx = agentArgument.indexOf(KEYWORD_JBOSS_DEPLOY_DIR);

      if (jbossDeployDirIdx != -1) {
        String subStrJbossDeploy = agentArgument.substring(jbossDeployDirIdx + 15);
        int mIdx = 0;
        if (subStrJbossDeploy.indexOf(",") != -1)
          mIdx = subStrJbossDeploy.indexOf(",");
        else if(subStrJbossDeploy.indexOf(";") != -1)
          mIdx = subStrJbossDeploy.indexOf(";");
        else
          mIdx = -1;
          
        if (mIdx != -1) {
          jbossDeployDir = subStrJbossDeploy.substring(0, mIdx);
        } else {
          jbossDeployDir = subStrJbossDeploy;
        }
        
        JBOSS_DEPLOY_DIR = jbossDeployDir;
        NDSys.setLogInstrValuAndPath(KEYWORD_JBOSS_DEPLOY_DIR);
        configArgs.setProperty(KEYWORD_PREFIX + KEYWORD_JBOSS_DEPLOY_DIR, jbossDeployDir);
        System.setProperty(KEYWORD_JBOSS_DEPLOY_DIR, jbossDeployDir);
      } 
      // The version file is read from etc/version when an etc directory exists under the home, and
      // otherwise from version in the home itself.
      File etc = new File(ND_HOME_PATH + File.separator + "etc");
      if (etc.exists() && etc.isDirectory()) {
        updateBCIBuildVersionAndStartupTime(ND_HOME_PATH + File.separator + "etc" + File.separator + "version");
      } else {
        updateBCIBuildVersionAndStartupTime(ND_HOME_PATH + File.separator + "version");
      }  
      
      String ndConfFilePath = "";
      // This uses the same rule of ',' before ';' as jbossDeployDir. With no ndConfigFile the
      // default nd.properties is read, and readConfigArgs also falls back to that file when the
      // given path does not exist.
      int ndConfFileIdx = agentArgument.indexOf("ndConfigFile=");
            //Read config Arg file here
      if (ndConfFileIdx != -1) {
        String subStrNdConfFile = agentArgument.substring(ndConfFileIdx + 13);
            int cIdx = 0;
            if(subStrNdConfFile.indexOf(",") != -1) 
              cIdx = subStrNdConfFile.indexOf(",");
            else if(subStrNdConfFile.indexOf(";") != -1)
              cIdx = subStrNdConfFile.indexOf(";");
            else
              cIdx = -1;
            
            if(cIdx != -1) {
              ndConfFilePath = subStrNdConfFile.substring(0, cIdx );
            } else {
              ndConfFilePath = subStrNdConfFile;             
            }
            readConfigArgs(ndConfFilePath);
      } else  {
              readConfigArgs(ND_HOME_PATH + "/config/nd.properties");
      }
      
      // Any exception in this block, including a failed parse inside parseArguments, is printed,
      // and every later step in the block is skipped.
      try {
          File file=null;
          String logPath =  ND_HOME_PATH;
          String appName = "", appID = "", appServName = "" , appServID = "", tierName = "", tierID = "";
          String ndcHost = "", ndcPort = "", enableconslog = "", backupNdcHost= "", backupNdcPort="", tierAttributes = "";
          String applicationName = "", endpointPrefix = "";
          String enableThreadAutoDetection = "";
          // The first occurrence of "instance" anywhere is used, and here ';' wins over ','.
          // Example: "instance=app1,tier=t1" leaves "app1,tier=t1" after the offset, finds no ';'
          // and cuts at the ',' to give "app1".
          int appNameIdx = agentArgument.indexOf(KEYWORD_APP_NAME);
          if (appNameIdx != -1) {
              String subStrJvm = agentArgument.substring(appNameIdx + 9);
              int cIdx = 0;
              if(subStrJvm.indexOf(";") != -1) 
                cIdx = subStrJvm.indexOf(";");
              else
                cIdx = subStrJvm.indexOf(",");
                
              if(cIdx != -1) {
                appName = subStrJvm.substring(0, cIdx );
              } else {
                appName = subStrJvm;             
              }
              configArgs.setProperty(KEYWORD_PREFIX + KEYWORD_APP_NAME, appName);            
          }
          
          
          int appServerIdx = agentArgument.indexOf(KEYWORD_APP_SERVER_HOST);
          int asIdx = 0;
          if (appServerIdx != -1) {
                String subStrJvm = agentArgument.substring(appServerIdx + 7);
                if(subStrJvm.indexOf(";") != -1) 
                  asIdx = subStrJvm.indexOf(";");
                else
                  asIdx = subStrJvm.indexOf(",");
                
                if(asIdx != -1) {
                  appServName = subStrJvm.substring(0, asIdx );
                } else {
                  appServName = subStrJvm;             
                }
                
                // An empty server value such as "server=;tier=t" is replaced with the local host
                // name; a failed lookup throws into the catch below.
                if(appServName.length() == 0) {                
                  appServName = InetAddress.getLocalHost().getHostName();
                  NDListener.logBCITrace("", "", "", "Found ServerName is Blank then set the HostName as ServerName");                  
                }  
                configArgs.setProperty(KEYWORD_PREFIX + KEYWORD_APP_SERVER_HOST, appServName);
          }
          
          
          // Matching "tier=" instead of "tier" keeps this from picking up tierAttributes or
          // tierTag.
          int TierNameIdx = agentArgument.indexOf(KEYWORD_TIER_NAME+"=");
          int tirnIdx = 0;
          if (TierNameIdx != -1) {
                String subStrJvm = agentArgument.substring(TierNameIdx + 5);
                if(subStrJvm.indexOf(";") != -1) 
                  tirnIdx = subStrJvm.indexOf(";");
                else
                  tirnIdx = subStrJvm.indexOf(",");
                
                if(tirnIdx != -1) {
                  tierName = subStrJvm.substring(0, tirnIdx );
                } else {
                  tierName = subStrJvm;             
                }
                configArgs.setProperty(KEYWORD_PREFIX + KEYWORD_TIER_NAME, tierName);              
          }
          
          
          int tierAttributesIdx = agentArgument.indexOf(KEYWORD_TIER_ATTRIBUTE);
          if (tierAttributesIdx != -1) {
              String subStrJvm = agentArgument.substring(tierAttributesIdx + 15);
              int cIdx = 0;
              if(subStrJvm.indexOf(";") != -1) 
                cIdx = subStrJvm.indexOf(";");
              else
                cIdx = subStrJvm.indexOf(",");
                
              if(cIdx != -1) {
                tierAttributes = subStrJvm.substring(0, cIdx );
              } else {
                tierAttributes = subStrJvm;             
              }
              configArgs.setProperty(KEYWORD_PREFIX + KEYWORD_TIER_ATTRIBUTE, tierAttributes);            
          }
          
          int applicationNameIdx = agentArgument.indexOf(KEYWORD_APPLICATION_NAME);
          if (applicationNameIdx != -1) {
              String subStrJvm = agentArgument.substring(applicationNameIdx + 8);
              int cIdx = 0;
              if(subStrJvm.indexOf(";") != -1) 
                cIdx = subStrJvm.indexOf(";");
              else
                cIdx = subStrJvm.indexOf(",");
                
              if(cIdx != -1) {
                applicationName = subStrJvm.substring(0, cIdx );
              } else {
                applicationName = subStrJvm;             
              }
              configArgs.setProperty(KEYWORD_PREFIX + KEYWORD_APPLICATION_NAME, applicationName);            
          }
          
          int endPointIdx = agentArgument.indexOf(KEYWORD_ENDPOINT_PREFIX);
          if (endPointIdx != -1) {
              String subStrJvm = agentArgument.substring(endPointIdx + 15);
              int cIdx = 0;
              if(subStrJvm.indexOf(";") != -1) 
                cIdx = subStrJvm.indexOf(";");
              else
                cIdx = subStrJvm.indexOf(",");
                
              if(cIdx != -1) {
                endpointPrefix = subStrJvm.substring(0, cIdx );
              } else {
                endpointPrefix = subStrJvm;             
              }
              configArgs.setProperty(KEYWORD_PREFIX + KEYWORD_ENDPOINT_PREFIX, endpointPrefix);            
          }
          
          // The four NDC values below are cut with parseNDCServer, which ends each value at the
          // first ';' or, if there is none, at the first ','.
          int ndcHostIdx = agentArgument.indexOf(KEYWORD_NDC_HOST);
          if (ndcHostIdx != -1) {
              String subStrJvm = agentArgument.substring(ndcHostIdx + 8);
              ndcHost = parseNDCServer(subStrJvm, ndcHost);
              configArgs.setProperty(KEYWORD_PREFIX + KEYWORD_NDC_HOST, ndcHost);
          }
          
          int ndcPortIdx = agentArgument.indexOf(KEYWORD_NDC_PORT);
          if (ndcPortIdx != -1) {
              String subStrJvm = agentArgument.substring(ndcPortIdx + 8);
              ndcPort = parseNDCServer(subStrJvm, ndcPort);
              configArgs.setProperty(KEYWORD_PREFIX + KEYWORD_NDC_PORT, ndcPort);
          }
          
          int backupNdcHostIdx = agentArgument.indexOf(KEYWORD_BACKUP_NDC_HOST);
          if (backupNdcHostIdx != -1) {
              String subStrJvm = agentArgument.substring(backupNdcHostIdx + 18);
              backupNdcHost = parseNDCServer(subStrJvm,backupNdcHost);
              configArgs.setProperty(KEYWORD_PREFIX + KEYWORD_BACKUP_NDC_HOST, backupNdcHost);
          }
          int backupndcPortIdx = agentArgument.indexOf(KEYWORD_BACKUP_NDC_PORT);
          if (backupndcPortIdx != -1) {
              String subStrJvm = agentArgument.substring(backupndcPortIdx + 14);
              backupNdcPort = parseNDCServer(subStrJvm,backupNdcPort);
              configArgs.setProperty(KEYWORD_PREFIX + KEYWORD_BACKUP_NDC_PORT, backupNdcPort);
          }
          int enableAutoDetectionOfThreadIdx = agentArgument.indexOf(KEYWORD_ENABLE_AUTODETECTION_OF_THREAD);
          if (enableAutoDetectionOfThreadIdx != -1) {
              String subStrJvm = agentArgument.substring(enableAutoDetectionOfThreadIdx + 26);
              enableThreadAutoDetection = parseNDCServer(subStrJvm,enableThreadAutoDetection);
              configArgs.setProperty(KEYWORD_PREFIX + KEYWORD_ENABLE_AUTODETECTION_OF_THREAD, enableThreadAutoDetection);
          }
        
          if(configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_ND_HOME) != null)  {
      }
          
          // Both of these loads read from the resolved home, so they have to run after the home is
          // settled.
          NDClassTypeConfig.writeIntoHashTables(ND_HOME_PATH);
          readAndParseSkipTaskClasses(ND_HOME_PATH);
          
          // If the string contains any ';', only ';' separates tokens. Example: "a=1;b=2,c=3"
          // gives the tokens "a=1" and "b=2,c=3".
          String[] args = null;
          if (agentArgument.indexOf(";") != -1)
            args = agentArgument.split(";");
          else if(agentArgument.indexOf(",") != -1)
            args = agentArgument.split(",");
          else
            args = new String[] { agentArgument };

          // The HashSet drops duplicate tokens, and its iteration order is unspecified; when two
          // different tokens set the same key, the one the set yields last wins.
          Set argSet = new HashSet(Arrays.asList(args));
        Iterator argIterator = argSet.iterator();
        while (argIterator.hasNext()) {
          String arg = (String) argIterator.next();
          // Each token starting with "time" adds a shutdown hook that closes the data socket and
          // the server socket and stops the NDListener server.
          if (arg.startsWith("time")) {
            System.out.println("time is included.");
            Runtime.getRuntime().addShutdownHook(new Thread() {
              public void run() {
                NDSys ndSys = new NDSys();
                Server server = new Server();
                NDListener ndl = new NDListener();
                NDSys.closeDataSocket();
                server.closeSocket();
                ndl.stopNDServer();
              }
            });
          }
          
          // Each check is a plain startsWith, and a well-formed token replaces the value the
          // indexOf pass stored under the same key, trimmed by setArgsProperty; e.g. "instance=
          // app1 " ends as "app1".
          if(arg.startsWith("ndCfg"))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_ND_CONFIGURE, arg);   
          
          if (arg.startsWith("logInstrCode")) 
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_LOG_INSTR_CODE, arg);   
          
          if(arg.startsWith("enableUntrustedCertificate"))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_ENABLE_UNTRUSTED_CERT, arg);
          
          if(arg.startsWith("ndAgentJar"))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_ND_NDAGENTJAR, arg);
          
          if(arg.startsWith("ndHome"))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_ND_HOME, arg);
          
          if(arg.startsWith(KEYWORD_APP_NAME))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_APP_NAME, arg);
          
          if(arg.startsWith("server"))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_APP_SERVER_HOST, arg);
          
          if(arg.startsWith(KEYWORD_TIER_NAME+"="))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_TIER_NAME, arg);
          
          if(arg.startsWith(KEYWORD_NDC_HOST))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_NDC_HOST, arg);
          
          if(arg.startsWith(KEYWORD_NDC_PORT))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_NDC_PORT, arg);
          
          if(arg.startsWith(KEYWORD_SLEEP_INTERVAL))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_SLEEP_INTERVAL, arg);
          
          if(arg.startsWith("enableReactor"))
            setArgsProperty(KEYWORD_PREFIX + "enableReactor", arg);

          if (arg.startsWith(KEYWORD_BCI_LOGGING_MODE))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_BCI_LOGGING_MODE, arg);
          
          if (arg.startsWith(KEYWORD_BCI_TRACE_LOG))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_BCI_TRACE_LOG, arg);

          if (arg.startsWith(KEYWORD_BCI_TRACE_LOG_SIZE))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_BCI_TRACE_LOG_SIZE, arg);
          
          if (arg.startsWith(KEYWORD_BCI_TRACE_LOG_COUNT))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_BCI_TRACE_LOG_COUNT, arg);
          
          if (arg.startsWith(KEYWORD_SQL_QUERY_CACHING))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_SQL_QUERY_CACHING, arg);
          
          if (arg.startsWith(KEYWORD_BCI_STARTUP_DELAY)) 
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_BCI_STARTUP_DELAY, arg);
          
          if (arg.startsWith(KEYWORD_TARGET_INSTRUMENTATION_LIST)) 
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_TARGET_INSTRUMENTATION_LIST, arg);
          
          if(arg.startsWith(KEYWORD_BACKUP_NDC_PORT))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_BACKUP_NDC_PORT, arg);
          
          if(arg.startsWith(KEYWORD_NDC_COMM_PROTOCOL))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_NDC_COMM_PROTOCOL, arg);
          
          if(arg.startsWith(KEYWORD_BACKUP_NDC_HOST))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_BACKUP_NDC_HOST, arg);
          
          if(arg.startsWith(KEYWORD_ND_LIST_PORT))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_ND_LIST_PORT, arg);
          
          if(arg.startsWith(KEYWORD_ND_AGENT_ID))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_ND_LIST_PORT, arg);
          
          if (arg.startsWith(KEYWORD_ND_DATA_DUMP_OPTIONS))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_ND_DATA_DUMP_OPTIONS, arg);
          
          if (arg.startsWith(KEYWORD_INSTR_PROFILE))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_INSTR_PROFILE, arg);
          
          if (arg.startsWith(KEYWORD_ND_DATA_DUMP_OPTIONS))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_ND_DATA_DUMP_OPTIONS, arg);
          
          if (arg.startsWith(KEYWORD_ENABLE_COMPUTE_FRAMES))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_ENABLE_COMPUTE_FRAMES, arg);
          
          if (arg.startsWith(KEYWORD_ENABLE_CHECKADPTER))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_ENABLE_CHECKADPTER, arg);
          
          if (arg.startsWith(KEYWORD_ENABLE_EXECUTE_BATCH))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_ENABLE_EXECUTE_BATCH, arg);
          
          if (arg.startsWith(KEYWORD_REMOVE_SAFETY_NET))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_REMOVE_SAFETY_NET, arg);
          
          if(arg.startsWith(KEYWORD_SET_JSR_INLINER_FOR_ALL))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_SET_JSR_INLINER_FOR_ALL, arg);
          
          if (arg.startsWith(KEYWORD_ENABLE_OPTIMIZED_INSTRUMENATION))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_ENABLE_OPTIMIZED_INSTRUMENATION, arg);
          
          if(arg.startsWith(KEYWORD_TIER_ATTRIBUTE))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_TIER_ATTRIBUTE, arg);
          
          if(arg.startsWith(KEYWORD_APPLICATION_NAME))
            setArgsProperty(KEYWORD_PREFIX+KEYWORD_APPLICATION_NAME, arg);

          if(arg.startsWith(KEYWORD_ENDPOINT_PREFIX))
            setArgsProperty(KEYWORD_PREFIX+KEYWORD_ENDPOINT_PREFIX, arg);
          
          if(arg.startsWith(KEYWORD_TIER_TAG))
            setArgsProperty(KEYWORD_PREFIX+KEYWORD_TIER_TAG, arg);
          
          if(arg.startsWith(KEYWORD_SAAS_URL))
            setArgsProperty(KEYWORD_PREFIX+KEYWORD_SAAS_URL, arg);
          
          if(arg.startsWith(KEYWORD_PROJECT_KEY))
            setArgsProperty(KEYWORD_PREFIX+KEYWORD_PROJECT_KEY, arg);
          
          if(arg.startsWith(KEYWORD_ENABLE_AUTODETECTION_OF_THREAD))
            setArgsProperty(KEYWORD_PREFIX + KEYWORD_ENABLE_AUTODETECTION_OF_THREAD, arg);
        }
        // Runs only after every source has filled configArgs, so each setting is applied once,
        // from its final value.
        parseArguments();
      } catch (Exception e) {
        System.out.println("Error in setArgsInProperties method Of BCIAgent : " + e.toString());
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Returns the text up to the first ';' or, if there is none, up to the first ','; the second
   * parameter is only overwritten. Example: "7892;tier=t" gives "7892".
   */
  private static String parseNDCServer(String subStrJvm, String ndcServerInfo) {
    int ndcIdx = 0;
    if (subStrJvm.indexOf(";") != -1)
      ndcIdx = subStrJvm.indexOf(";");
    else
      ndcIdx = subStrJvm.indexOf(",");
    
    if(ndcIdx != -1) {
      ndcServerInfo = subStrJvm.substring(0, ndcIdx );
    } else {
      ndcServerInfo = subStrJvm;             
    }
    return ndcServerInfo;
  }
  
  
  /**
   * Reads a JSON array of NDIgnoreFQMBean from config/ExecutorSkipTaskClasses.json, keeps the fqm
   * of entries whose type is exactly "Runnable" (case-sensitive) and registers them with
   * ExcludeFilter under RUNNABLE.
   */
  private static void readAndParseSkipTaskClasses(String ndHomePath) {
    try {
      String path = Paths.get(ndHomePath, "config", "ExecutorSkipTaskClasses.json").toString();
     
      List<NDIgnoreFQMBean> fqmBeanList;
      try (FileReader reader = new FileReader(path)) {
        fqmBeanList = new Gson().fromJson(reader, new TypeToken<List<NDIgnoreFQMBean>>() {
        }.getType());
      }
      
      List<String> fqmList = fqmBeanList.stream().filter(st -> "Runnable".equals(st.getType())).map(NDIgnoreFQMBean::getFqm).collect(Collectors.toList());
      
      Map<ExcludeFilter.ExcludeType, List<String>> map = new HashMap<>();
      map.put(ExcludeFilter.ExcludeType.RUNNABLE, fqmList);
      
      ExcludeFilter.add(map);
      
    } catch (Exception e) {
      // A missing or unreadable file lands here and is logged only when the BCI error-log level is
      // above 1.
      if (NDSys.getEnableBCIErrorlog() > 1) 
      NDListener.logBCIError(Server.TestRunIDValue, "NDMainHelper", "readAndParseSkipTaskClasses", "Exception occured:", e);
    }
  }
  
  /**
   * Every return in this method returns false, so the result does not show whether the version was
   * read. The JBoss directory is passed to NDSys before the file is checked, so that step happens
   * even when the version file is missing.
   */
  public static boolean updateBCIBuildVersionAndStartupTime(String fileName) {
    try {
      NDSys.setJbossDeployDir(JBOSS_DEPLOY_DIR);
      File fileObj = new File(fileName);
      if (!fileObj.exists()) {
        System.out.println("WARNING : Unable to catch build version of BCIAgent. File " + ND_HOME_PATH + "/etc/version not exists.");
        NDSys.setBCIStartUpTime(System.currentTimeMillis());
        return false;
      } else if (!fileObj.canRead()) {
        System.out.println("WARNING : Unable to read build version of BCIAgent.");
        NDSys.setBCIStartUpTime(System.currentTimeMillis());        
        return false;        
      }
      BufferedReader br = new BufferedReader(new FileReader(fileName));
      try {
        String line = br.readLine();
        String buildVersion = "";
        // Each line is appended after a space: lines "7.0" and "b12" give " 7.0 b12".
        while (null != line) {       
          buildVersion = buildVersion + " " + line;
          line = br.readLine();
        }
        NDSys.setNdBuild(buildVersion);
        NDSys.setBCIStartUpTime(System.currentTimeMillis());
      } finally {
        br.close();
      }
    } catch (Exception e) { }
    return false;
  }
  
  /**
   * Runs cat on the version file and joins its first two lines with '_': "7.0" and "b12" give
   * "7.0_b12". A one-line file appends the null that readLine returns, as the text "null". Either
   * exception sets the build to "NA".
   */
  public static void parseNDVersion() {
    try {
      Process p = null;
      File etc = new File(ND_HOME_PATH + "/etc");
      if (etc.exists() && etc.isDirectory()) {
        p = Runtime.getRuntime().exec("cat " + ND_HOME_PATH + File.separator + "etc" + File.separator + "version");
      } else {
        p = Runtime.getRuntime().exec("cat " + ND_HOME_PATH + File.separator + "version");
      }
      p.waitFor();        
      BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
      StringBuffer s = new StringBuffer();
      for (int i =0; i != 2; i++) {
        if (i == 1)
          s.append("_");
        s.append(reader.readLine());
      }
      NDSys.setNdBuild(s.toString());
      NDSys.setBCIStartUpTime(System.currentTimeMillis());
    } catch (IOException e1) {
      NDSys.setNdBuild("NA");      
    } catch (InterruptedException e2) {
      NDSys.setNdBuild("NA");
    }
  }
  
  
  /**
   * Reads each prefixed key from configArgs and pushes it into the settings. A numeric key with a
   * non-numeric value throws NumberFormatException out of this method, and the catch in
   * setArgsInProperties then skips every key after it.
   */
  private static void parseArguments() {
    String strKeywordValue = null;
    NDListener ndl = new NDListener();

    boolean dumpInFile = false;
    boolean dumpOnSocket = false;
    boolean dumpInMemory = false;
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_ND_DATA_DUMP_OPTIONS);
    if (strKeywordValue != null) {
      // Each mode is detected as a substring in three fixed casings. "memorymappedfile" also
      // contains "file", so "MemoryMappedFile" sets dumpInFile as well. Any "none" substring
      // leaves socket only, and a value of exactly "none" in any case turns all three off. With no
      // value at all, socket dumping is on.
      if ((strKeywordValue.indexOf("file") != -1) || (strKeywordValue.indexOf("File") != -1) || (strKeywordValue.indexOf("FILE") != -1)) {
        dumpInFile = true;
      }  
      if ((strKeywordValue.indexOf("socket") != -1) || (strKeywordValue.indexOf("Socket") != -1) || (strKeywordValue.indexOf("SOCKET") != -1)) {
        dumpOnSocket = true;
      }  
      if ((strKeywordValue.indexOf("memorymappedfile") != -1) || (strKeywordValue.indexOf("MemoryMappedFile") != -1) || (strKeywordValue.indexOf("MEMORYMAPPEDFILE") != -1)) {
        dumpInMemory = true;
      }  
      
      if((strKeywordValue.indexOf("none") != -1) || (strKeywordValue.indexOf("None") != -1) || (strKeywordValue.indexOf("NONE") != -1)){
        dumpInMemory = false;
        dumpInFile = false;
        dumpOnSocket = true; 
      }
      if (strKeywordValue.equalsIgnoreCase("none")){
        dumpInMemory = false;
        dumpOnSocket = false;
        dumpInFile = false;
      }
        
      strKeywordValue = null;
    } else {
      dumpOnSocket = true;
    }  
    // dumpInMemory is not passed to NDSys; it only decides below between enabling socket-based IP
    // and switching off the listener.
    NDSys.setDumpOptions(dumpInFile, dumpOnSocket);

    if(dumpInFile){
      strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_ND_CONFIGURE);
      if (strKeywordValue != null) {
        // File-only dumping needs no listener
        if (dumpOnSocket || dumpInMemory)
          NDHelper.socketBasedIPEnable(true);
        else 
          startNDListener = false;
        
        NDHelper ndh = new NDHelper();
        // With file dumping, the ndCfg value is handed to NDHelper as the black and white list
        // path.
        ndh.getBlackAndWhiteListFilePath(strKeywordValue);
        strKeywordValue = null;
      }  
    }  

    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_LOG_INSTR_CODE);
    if (strKeywordValue != null) {
      // This creates only the last directory, InsClassInByteCode, under the home, so the home
      // itself must already exist.
      int logInstrCode = Integer.parseInt(strKeywordValue);
      String pathTODumpByteCode = ND_HOME_PATH + "/InsClassInByteCode/";
      NDSys.setLogInstrValuAndPath(logInstrCode, pathTODumpByteCode);
      try{
        File file= new File(pathTODumpByteCode);
        if(!file.exists()){
            file.mkdir();
        }
      }catch (Exception e) {
            e.printStackTrace();
      }
        
      strKeywordValue = null;
    } 

    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_ENABLE_UNTRUSTED_CERT);
    if (strKeywordValue != null) {
      int enableUntrustedCertificate = Integer.parseInt(strKeywordValue);
      if (NDSys.bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value of enableUntrustedCertificate : " + enableUntrustedCertificate + " setting it value!");
      NDSys.setEnableUntrustedCertificate(enableUntrustedCertificate);
      strKeywordValue = null;
    }

    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_ND_NDAGENTJAR);
    if (strKeywordValue != null) {
      NDSys.setNDAgentJar(strKeywordValue);
      strKeywordValue = null;
    }

    // This holds either the normalised home stored earlier or a trimmed raw ndHome token, which
    // replaced it in the token loop.
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_ND_HOME);
    if (strKeywordValue != null) {
      NDSys.setNDHome(strKeywordValue);
      strKeywordValue = null;
    }

    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_ND_LIST_PORT);
    if (strKeywordValue != null) {
      NDSettings.ndBCISettings.setBCIPort(Integer.parseInt(strKeywordValue));
      strKeywordValue = null;
    }

    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_APP_NAME);
    if(strKeywordValue != null ) {
      NDSettings.ndBCISettings.setAppName(strKeywordValue );
      strKeywordValue = null ;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_TIER_ATTRIBUTE);
    if(strKeywordValue != null ) {
      NDSettings.ndBCISettings.setTierAttributes(strKeywordValue );
      strKeywordValue = null ;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_APPLICATION_NAME);
    if(strKeywordValue != null){
      NDSettings.ndBCISettings.setApplicationName(strKeywordValue);
      strKeywordValue = null ;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_ENDPOINT_PREFIX);
    if(strKeywordValue != null){
      NDSettings.ndBCISettings.setEndpointPrefix(strKeywordValue);
      strKeywordValue = null ;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_TIER_TAG);
    if(strKeywordValue != null ) {
      NDSettings.ndBCISettings.setTierTag(strKeywordValue);
      strKeywordValue = null ;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_SAAS_URL);
    if(strKeywordValue != null ) {
      NDSettings.ndBCISettings.setSaasURL(strKeywordValue);
      strKeywordValue = null ;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_PROJECT_KEY);
    if(strKeywordValue != null ) {
      NDSettings.ndBCISettings.setProjectKey(strKeywordValue);
      NDSettings.ndBCISettings.getNdcServers().setSaasMode(true);
      strKeywordValue = null ;
    }
    
    // With no server value, the local host name is used, and if that lookup throws, the output of
    // the hostname command from NDSysEx is used instead.
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_APP_SERVER_HOST);
    if(strKeywordValue != null){
      NDSettings.ndBCISettings.setAppServerName(strKeywordValue);
      strKeywordValue = null ;
    }
    else {
      try{
        NDSettings.ndBCISettings.setAppServerName(InetAddress.getLocalHost().getHostName());
      }catch (Exception e){
        String hostname = NDSysEx.getCommandOutput("hostname");
        NDSettings.ndBCISettings.setAppServerName(hostname);
        e.printStackTrace();
      }
      strKeywordValue = null ;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_TIER_NAME);
    if(strKeywordValue != null ) {
      NDSettings.ndBCISettings.setTierName(strKeywordValue);
      strKeywordValue = null ;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_NDC_HOST);
    if(strKeywordValue != null ) {
      NDSettings.ndBCISettings.setNDCHost(strKeywordValue);
      strKeywordValue = null ;
    }
    
    // The primary server (true) is added only when a host is already set, and the host was applied
    // just above. Example: ndcHost=h1 and ndcPort=7892 give addNDCServers("h1", "7892", true).
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_NDC_PORT);
    if(strKeywordValue != null ) {
      NDSettings.ndBCISettings.setNDCPort(Integer.parseInt(strKeywordValue));
      
      if (!"".equals(NDSettings.ndBCISettings.getNDCHost())) {
        NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getNDCHost(), strKeywordValue, true);
      }
      strKeywordValue = null ;
    }
    
    // Backup host and port follow the same pairing as in getArgumentsFromEnv: whichever is applied
    // second adds a non-primary server and resets both to "".
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_BACKUP_NDC_HOST);
    if(strKeywordValue != null ) {
      NDSettings.ndBCISettings.setBackupNdcHost(strKeywordValue);
      
      if (!"".equals(NDSettings.ndBCISettings.getBackupNdcPort())) {
        NDSettings.ndBCISettings.getNdcServers().addNDCServers(strKeywordValue, NDSettings.ndBCISettings.getBackupNdcPort(), false);
        NDSettings.ndBCISettings.setBackupNdcHost("");
        NDSettings.ndBCISettings.setBackupNdcPort("");
      }
      strKeywordValue = null ;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_BACKUP_NDC_PORT);
    if(strKeywordValue != null ) {
      NDSettings.ndBCISettings.setBackupNdcPort(strKeywordValue);
      if (!"".equals(NDSettings.ndBCISettings.getBackupNdcHost())) {
        NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getBackupNdcHost(), strKeywordValue, false);
        NDSettings.ndBCISettings.setBackupNdcHost("");
        NDSettings.ndBCISettings.setBackupNdcPort("");
      }
      strKeywordValue = null ;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_SLEEP_INTERVAL);
    if(strKeywordValue != null ) {
      NDSettings.ndBCISettings.setSleepInterval(Integer.parseInt(strKeywordValue));
      strKeywordValue = null;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + "enableReactor");
    if(strKeywordValue != null ) {
      NDSettings.ndBCISettings.setEnableReactor(Integer.parseInt(strKeywordValue));
      strKeywordValue = null;
    }
    
    // Errors from the thread auto-detection setting are discarded, so a bad value does not stop
    // the keys after it.
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + NDMainHelper.KEYWORD_ENABLE_AUTODETECTION_OF_THREAD);
    if (strKeywordValue != null) {
        try {
          NDSysEx.setEnableAutoDetectionOfThread(strKeywordValue);
          strKeywordValue = null;
        } catch (Exception e) {
        }
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_BCI_LOGGING_MODE);
    if(strKeywordValue != null) {
      NDBCISettings.setEnableConsoleLog(strKeywordValue);
      strKeywordValue = null;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_BCI_TRACE_LOG);
    if(strKeywordValue != null ) {
      NDSys.setBCITrace(Integer.parseInt(strKeywordValue));
      strKeywordValue = null;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_BCI_TRACE_LOG_SIZE);
    if(strKeywordValue != null) {
      NDSys.setBCITraceFileSize(Integer.parseInt(strKeywordValue));
      strKeywordValue = null;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_BCI_TRACE_LOG_COUNT);
    if(strKeywordValue != null) {
      NDSys.setBCITraceFileCount(Integer.parseInt(strKeywordValue));
      strKeywordValue = null;
    }

    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_SQL_QUERY_CACHING);
    if(strKeywordValue != null ) {
      NDSys.setSQLQueryCaching(Integer.parseInt(strKeywordValue));
      strKeywordValue = null;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_BCI_STARTUP_DELAY);
    if(strKeywordValue != null ) {
      NDSettings.ndBCISettings.setBciStartupDelay(Integer.parseInt(strKeywordValue));
      strKeywordValue = null;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_NDC_COMM_PROTOCOL);
    if(strKeywordValue != null ) {
      NDSettings.ndBCISettings.setNdcCommProtocol(strKeywordValue);
      NDSettings.ndBCISettings.setSaasCommProtocol(strKeywordValue);
      // Marks the protocol as user-chosen, so the constructor does not switch to WSS in SaaS mode.
      Server.protocolConfByUser = true;
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Agent communication protocol -"+NDSettings.ndBCISettings.getNdcCommProtocol().toString()); 
      strKeywordValue = null;
    }

    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_TARGET_INSTRUMENTATION_LIST);
    if(strKeywordValue != null ) {
      NDSys.setTargetInstrumentationList(strKeywordValue);
      strKeywordValue = null;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_ENABLE_COMPUTE_FRAMES);
    if(strKeywordValue != null) {
      NDSettings.ndBCISettings.setEnableComputeFrame(strKeywordValue);
      strKeywordValue = null;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_ENABLE_CHECKADPTER);
    if(strKeywordValue != null) {
      NDSettings.ndBCISettings.setEnableCheckAdapter(strKeywordValue);
      strKeywordValue = null;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_ENABLE_EXECUTE_BATCH);
    if (strKeywordValue != null) {
      NDSys.parseAndSetExecuteBatchFlag(strKeywordValue);
      strKeywordValue = null;
    }
  
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_REMOVE_SAFETY_NET);
    if(strKeywordValue != null) {
      NDSettings.ndBCISettings.setRemoveSafetyNetMode(strKeywordValue);
      strKeywordValue = null;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_SET_JSR_INLINER_FOR_ALL);
    if (strKeywordValue != null) {
      NDSettings.ndBCISettings.setEnableJsrInlinerForAll(strKeywordValue);
      strKeywordValue = null;
    }
    
    strKeywordValue = configArgs.getProperty(KEYWORD_PREFIX + KEYWORD_ENABLE_OPTIMIZED_INSTRUMENATION);
    if (strKeywordValue != null) {
      NDBCISettings.setEnableOptimizedInstrumentation(strKeywordValue);
      strKeywordValue = null;
    }  
  }
  

  /**
   * The trace size and count are read from ndsettings.conf under NDSys's home before the trace log
   * directory is set up with them. The buffer log is registered with NDListener before its thread
   * starts, and the control connection starts last.
   */
  private static void startLoggerAndServerThread() {
    if(startNDListener) {
      NDSys.collectJVMProperties();
      Server.readFromConfigAndUpdateBCITraceSizeAndCount(NDSys.getNDHome() + "/config/ndsettings.conf");
      
      NDListener.setBCITraceLogDir(NDSys.getBCITraceFileSize(), NDSys.getBCITraceFileCount());
      NDBufferLog bufferLog = new NDBufferLog();
      NDListener.setNDBufferLog(bufferLog);
      bufferLog.startLogThread();
      
      
      Server server = new Server();
      server.startControlConnecionThread();
    }
  }

  /**
   * A value is stored only when the token splits into exactly two parts on '=': "tier = t1" stores
   * "t1", "a=b=c" is dropped, and "a=" is dropped because split removes the trailing empty part.
   */
  private static void setArgsProperty(String keyword, String strArgument) {
    String[] argInfo = strArgument.split("=");
    if (argInfo.length == 2) {
      configArgs.setProperty(keyword, argInfo[1].trim());
    }
  }

  /**
   * Lines are trimmed. Blank lines and lines starting with '#' are skipped, and only lines that
   * split into exactly two parts on '=' are stored, under their raw keys without the
   * netdiagnostics.args. prefix. The reader is closed even when an exception is thrown.
   */
  private static void readConfigArgs(String fileNameWithPath) {
    try {
      File fileObj = new File(fileNameWithPath);
      // A missing path falls back to the default nd.properties under the home; if that file is
      // missing too, nothing is read and no error is reported.
      if (!fileObj.exists()) {
        fileObj = new File(ND_HOME_PATH + "/config/nd.properties");
        if (!fileObj.exists()) {
          return;
        }
      }
      FileInputStream fis = new FileInputStream(fileObj);
      BufferedReader br = new BufferedReader(new InputStreamReader(fis));
      try {
      String strLine = "";
      while ((strLine = br.readLine()) != null) {
        strLine = strLine.trim();
        if (strLine.length() == 0 || strLine.startsWith("#")) {
          continue;
        }
        String[] arrTemp = strLine.split("=");
        if ((arrTemp != null) && (arrTemp.length == 2)) {
          // This runs before the argument keys are cut out, so a prefixed key in the file is
          // overwritten when the argument string sets the same key.
          configArgs.setProperty((arrTemp[0].trim()), arrTemp[1].trim());
        }
      }
      } finally {
        br.close();
        fis.close();
      }
    } catch (Exception e) {
      // On failure the entries stored before the error stay in configArgs.
      e.printStackTrace();
      return;
    }
  }
}
