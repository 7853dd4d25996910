/*
 * Holds the agent's runtime settings and turns raw keyword strings from the ndSettings file into
 * typed fields with defaults. It also builds the control connection request and heartbeat messages
 * sent to NDC. Setters resolve environment references, decode URL-encoded separators, parse
 * integers or match keywords. Most flag setters log a parse failure and keep the previous value.
 * Logging mode, roll-over period, tags, attributes, the settings-file content set and the
 * optimized-instrumentation flags are static, so they are shared by every instance.
 * setControlConnectionReqMessage reads most other fields at call time, so the relevant setters
 * must run before it.
 */
package com.dorrerio.ndutils;

import com.dorrerio.commons.Encoding;
import com.dorrerio.commons.Utils;
import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.tags.NDTagsProcessor;

import java.net.URLDecoder;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

public class NDBCISettings
{
  //Tier Name
  private String tierName = "Default";
  
  //AppServer Name
  private String appServerName = "NA";
  
  //Application Name
  private String appName = "NA";
  
  //Tier ID
  private int tierID = 0;
  
  //Server ID
  private int serverID = 0;
  
  //Application ID
  private int appID = 0;
  
  //NDC Host
  private String ndcHost = "";
  
  //NDC port
  private int ndcPort = 443;
  
  //BCI Port
  private int bciPort = 7990;
  
  //BCI Startup delay in milliseconds
  private int bciStartupDelay = 120000;
  
  // Sleeping Interval value for sending Control Connection Request To NDC
  private int sleepInterval = 60000; /* 60 seconds */
  
  //Control Connection Request message sent from BCI to NDC
  private String controlConnectionReqMessage = "";
  
  // updating last time at which ndSettings.properties is modified
  private long lastModifiedDate = 0;
  
  /**
   * Stored alongside lastModifiedDate through getPrevEditedSize/setPrevEditedSize; this class only
   * keeps the value and never compares it.
   */
  private long prevFileSize = 0L;
  
  // flag for enableComputeFrame in ndSettings file
  private boolean enableComputeFrame = true; // 1 : yes, 0: no, by default it is 1
  
  // flag for autoInstrumentation in ndSettings file
  // 0: off.
  // 1: on, by default.
  private int enableAutoInstrumentation = FORCED_INSTRUMENTATION_ENABLED;
  
  // flag for enableJsrInlinerForAll in ndSettings file
  private boolean enableJsrInlinerForAll = true; // 1 : yes, 0: no, by default it is 1
  
  // flag for enableCheckadapter in ndSettings file
  private boolean enableCheckAdapter = true; // 1 : yes, 0: no, by default it is true
  
  // flag for BCILoggingMode in ndSettings file
  private static int enableConsoleLog = 2;
  /**
   * Roll-over period in milliseconds, kept as a string; setEnableConsoleLog replaces it only when
   * the mode is 2 or 4 and a second token is given.
   */
  private static String logRollOverPeriod = "60000"; /* 1 Minute Roll Over Period */
  private static String enableConslLog = "FILE";    /* BCI Trace Logs to File By Default */
    
  // Host & Port of Backup NDC 
  private String backupNdcHost = "";
  private String backupNdcPort = "";

  // Proxy for the data connections; an empty host and url mean a direct connection
  private String proxyHost = "";
  private int proxyPort = 0;
  private String proxyUrl = "";
  private String proxyUser = "";
  private String proxyPassword = "";
  private String proxyProtocol = "";
  
  //HeartBeat Settings
  private int heartBeatMissCount = 20;
  private int heartBeatInterval = 1;
  private int heartBeatTimeOut = 1;
  
  //Tier Attributes
  private String tierAttributes = "NA";
  
  //Tags and attributes -- START
  private static String tags = "{}";
  private static String attributes = "{}";
  /**
   * Static fields written through instance setters using this, so a set on any instance is seen by
   * all instances and by the static getters.
   */
  private static String unresolvedTags = "NA";
  private static String unresolvedAttributes = "NA";
  //Tags and attributes -- END
  
  //ApplicationName
  private String endpointPrefix = "Collector";
  private String applicationName = "Default";
  private String tierTag = "NA";
  
  //For SaaS
  private String saasURL = "";
  private String projectKey = "NA";
  private String authToken = "NA";
  private int protoVersion = 1;
  /**
   * Package-private and sent as a number only in the SaaS request message; the non-SaaS message
   * writes the literal agentType=Java instead.
   */
  int agentType = 2;
  /**
   * A static insertion-ordered set: a duplicate line is added once, and the getter hands back the
   * live set itself, not a copy.
   */
  private static Set<String> ndSettingFileContent = new LinkedHashSet();
  public Set<String>getNdSettingFileContent()
  {
    return ndSettingFileContent;
  }
  public void setNdSettingFileContent(String content)
  {
    ndSettingFileContent.add(content);
  }
    
// Flag to enable optimized instrumentation mechanism
  public static boolean enableOptimizedInstrumentation = false;
  
  public static boolean isTranformThreadStopped = false;
  
  //Control fields
  private long duration = 0L;
  private String destination = "";
  private int requestType = 1;
  private long lastConnectionTimeStamp = 0L;
  
  
  //Actual host and port of the NDC
  private String actualPort = "";
  private String actualHost = "";
  /**
   * setControlConnectionReqMessage asks this config whether SaaS mode is on and whether its
   * currentActiveServer is a SaaS server, and picks the message format from the answers.
   */
  private NDCServerConfig ndcServers = new NDCServerConfig();
  // For SaaS
  private String saasControllerPort = "443";
  private String saasControllerHost = "controller.example";
    
  //Possible values for auto instrumentation
  public static final int FORCED_INSTRUMENTATION_DISABLED = 0; //  Disables Forced Instrumentation 

  public static final int FORCED_INSTRUMENTATION_ENABLED = 1; // Forced Instrumentation with only Exit Frames

  public static final int FORCED_INSTRUMENTATION_ENABLED_ENTRY_EXIT = 2;  // Forced Instrumentation with Entry and Exit Flags
  
  private static final String className = "NDBCISettings";
  // Local BCI address 
  private String localBCIAddress = "NA";
  private String hostName = "NA";
  private String jvmType = "NA";
  private String javaHome = "NA";
  private String javaVersion = "NA";
  private int exactJavaVersion = 0;
  private String machineType = "NA";
  private String isAgentLess = "Y";
  
  private int removeSafetyNetMode = 2; /* Possible values: 0 disable   1 enable    2 default */
  /**
   * May hold a comma-separated list whose entries can carry a ":port" suffix;
   * setControlConnectionReqMessage keeps only the part before each colon.
   */
  private String ndcCommProtocol = Server.NDCProtocol.WSS.name();
  private String saasCommProtocol = Server.NDCProtocol.WSS.name();
  private String actualServerProtocolInCluster = "";
  private NDTagsProcessor ndTagsProcessor; 
  private boolean enableProtocol = false; 
  private int enableReactor = 0;
  
  public String getActualServerProtocolInCluster() 
  {
    return actualServerProtocolInCluster;
  }

  public void setActualServerProtocolInCluster(String actualServerProtocolInCluster)
  {
    this.actualServerProtocolInCluster = actualServerProtocolInCluster;
  }
    
  public String getSaasControllerPort()
  {
    return saasControllerPort;
  }

  public void setSaasControllerPort(String saasControllerPort)
  {
    this.saasControllerPort = saasControllerPort;
  }

  public String getSaasControllerHost()
  {
    return saasControllerHost;
  }

  public void setSaasControllerHost(String saasControllerHost)
  {
    this.saasControllerHost = saasControllerHost;
  }

  public int getAgentType()
  {
    return agentType;
  }

  public void setAgentType(int agentType)
  {
    this.agentType = agentType;
  }

  public int getProtoVersion()
  {
    return protoVersion;
  }

  public void setProtoVersion(int protoVersion)
  {
    this.protoVersion = protoVersion;
  }

  public String getAuthToken()
  {
    return authToken;
  }

  public void setAuthToken(String authToken)
  {
    this.authToken = authToken;
  }

  
  public String getTierTag()
  {
    return tierTag;
  }

  public void setTierTag(String tierTag)
  {
    this.tierTag = tierTag;
  }

  public String getSaasURL()
  {
    return saasURL;
  }

  public void setSaasURL(String saasURL)
  {
    this.saasURL = saasURL;
  }

  public String getProjectKey()
  {
    return projectKey;
  }

  public void setProjectKey(String projectKey)
  {
    this.projectKey = projectKey;
  }

  
  public String getTierAttributes()
    {
      return tierAttributes;
    }

    public void setTierAttributes(String tierAttributes)
    {
        this.tierAttributes = getJsonForTierAttribute(tierAttributes);
    }

  public String getEndpointPrefix()
  {
    return endpointPrefix;
  }

  public void setEndpointPrefix(String endpointPrefix)
  {
    this.endpointPrefix = endpointPrefix;
  }

  public String getApplicationName()
  {
    return applicationName;
  }

  public void setApplicationName(String applicationName)
  {
    this.applicationName = Encoding.replaceSpecialCharWithUnderscore(applicationName);
  }

  public String getActualPort()
  {
    return actualPort;
  }

  public void setActualPort(String actualPort)
  {
    this.actualPort = actualPort;
  }

  public String getActualHost()
  {
    return actualHost;
  }

  public void setActualHost(String actualHost)
  {
    this.actualHost = actualHost;
  }
  
   public long getLastConnectionTimeStamp()
  {
    return lastConnectionTimeStamp;
  }

  public void setLastConnectionTimeStamp(long lastConnectionTimeStamp)
  {
    this.lastConnectionTimeStamp = lastConnectionTimeStamp;
  }

  public int getRequestType()
  {
    return requestType;
  }

  public void setRequestType(int requestType)
  {
    this.requestType = requestType;
  }

  public String getDestination()
  {
    return destination;
  }

  public void setDestination(String destination)
  {
    this.destination = destination;
  }

  public long getDuration()
  {
    return duration;
  }

  public void setDuration(long duration)
  {
    // Zero and negative durations are both stored as 0; for example -5 becomes 0 and 3000 stays
    // 3000.
    if (duration > 0)
      this.duration = duration;
    else
      this.duration = 0;
  }

  /**
   * Field initializers run in declaration order, so this reads ndcPort after it has been set to
   * 443 and yields "TCP:443". Later calls to setNDCPort or setNDCHost do not rebuild it.
   */
  private String ndcControlConnectionRepMessage = Server.NDCProtocol.TCP.name() + ":" + getNDCPort() + "";

  public String getNdcControlConnectionRepMessage()
  {
    return ndcControlConnectionRepMessage;
  }

  public void setNdcControlConnectionRepMessage(String ndcControlConnectionRepMessage)
  {
    this.ndcControlConnectionRepMessage = ndcControlConnectionRepMessage;
  }

  public boolean isEnableProtocol() 
  {
   
    return enableProtocol;
  }

  public void setEnableProtocol(boolean enableProtocol) 
  {
    this.enableProtocol = enableProtocol;
  }

  public String getNdcCommProtocol() 
  {
    return ndcCommProtocol;
  }

  public void setNdcCommProtocol(String ndcCommProtocol) 
  {
    // Environment references in the protocol list are resolved once here, so the getter returns
    // the resolved text.
    this.ndcCommProtocol = Server.resolveFromEnvironment(ndcCommProtocol);
  }

  public String getSaasCommProtocol() 
  {
    
    return saasCommProtocol;
  }

  public void setSaasCommProtocol(String saasCommProtocol) 
  {
   // Turns URL-encoded commas back into commas; for example "WSS%2CTCP" is stored as "WSS,TCP".
   // The contains test uses the trimmed text, but the stored value keeps any surrounding spaces.
   if(saasCommProtocol.trim().contains("%2C")){
     saasCommProtocol = saasCommProtocol.replace("%2C", ",");
   }
    this.saasCommProtocol = saasCommProtocol;
  }
  
  public String getIsAgentLess()
  {
    return isAgentLess;
  }

  public void setIsAgentLess(String isAgentLess)
  {
    this.isAgentLess = isAgentLess;
  }
  

  public String getHostName()
  {
    return hostName;
  }

  public void setHostName(String hostName)
  {
    this.hostName = hostName;
  }
  
  public String getJvmType()
  {
    return jvmType;
  }

  public void setJvmType(String jvmType)
  {
    this.jvmType = jvmType;
  }

  public String getJavaHome()
  {
    return javaHome;
  }

  public void setJavaHome(String javaHome)
  {
    this.javaHome = javaHome;
  }

  public String getJavaVersion()
  {
    return javaVersion;
  }

  public void setJavaVersion(String javaVersion)
  {
    this.javaVersion = javaVersion;
    // Must come after the assignment, because setExactJavaVersion reads the version back through
    // getJavaVersion.
    setExactJavaVersion();
  }

  /**
   * Derives the major version number. "1.8.0_291" takes the single character at index 2 and gives
   * 8; "11.0.2" takes the text before the first dot and gives 11; "17" has no dot and gives 17. A
   * value that fails to parse is logged, and exactJavaVersion keeps its previous value, 0 at
   * first.
   */
  public void setExactJavaVersion()
  {
    String java_version = getJavaVersion();
    try
    {
      if (java_version.startsWith("1."))
      {
        exactJavaVersion = Integer.parseInt(java_version.substring(2, 3));
      }
      else
      {
        int dot = java_version.indexOf(".");
        
        if(dot != -1)
        {
          exactJavaVersion = Integer.parseInt(java_version.substring(0, dot));
        }
        else
        {
          exactJavaVersion = Integer.parseInt(java_version);
        }
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand", "run", "error in parsing java version " + java_version, e);
    }
  }

  public int getExactJavaVersion()
  {
    return exactJavaVersion;
  }

  
  public String getMachineType()
  {
    return machineType;
  }

  public void setMachineType(String machineType)
  {
    this.machineType = machineType;
  }
  
  public String getLocalBCIAddress()
  {
    return localBCIAddress;
  }

  public void setLocalBCIAddress(String localBCIAddress)
  {
    this.localBCIAddress = localBCIAddress;
  }

  
  
  
  public void setTierName(String tier)
  {
    
    // Environment references are resolved first, then special characters are replaced with
    // underscores, so the replacement also applies to text that came from the environment.
    tierName = Encoding.replaceSpecialCharWithUnderscore(Utils.resolveFromEnvironment(tier));
  }
  
  public String getTierName()
  {
    return tierName;
  }
  
  public void setAppServerName(String server)
  {
    appServerName = Utils.resolveFromEnvironment(server);
  }
  
  public String getAppServerName()
  {
    return appServerName;
  }
  
  public void setAppName(String instance)
  {
    // A null argument is ignored, so appName keeps its current value ("NA" by default).
    if(null != instance)
      appName = Utils.resolveFromEnvironment(instance);
  }
  
  public String getAppName()
  {
    return appName;
  }
  
  public void setTierID(int tierId)
  {
    tierID = tierId;
  }
  
  public int getTierID()
  {
    return tierID;
  }
  
  public void setServerID(int serverId)
  {
    serverID = serverId;
  }
  
  public int getServerID()
  {
    return serverID;
  }
  
  public void setAppID(int instanceId)
  {
    appID = instanceId;
  }
  
  public int getAppID()
  {
    return appID;
  }
    
  public void setNDCHost(String host)
  {
    // Host and port both come from the same resolved string, so this call also overwrites ndcPort.
    // A port set earlier with setNDCPort is replaced by whatever parsePort returns.
    ndcHost = Utils.parseHostName(Utils.resolveFromEnvironment(host));
    ndcPort = Utils.parsePort(Utils.resolveFromEnvironment(host)); 
  }
  
  public String getNDCHost()
  {
    return ndcHost;
  }
  
  public void setNDCPort(int port)
  {
    ndcPort = port;
  }
  
  public int getNDCPort()
  {
    return ndcPort;
  }
  
  public void setBCIPort(int bciPrt)
  {
    bciPort = bciPrt;
  }
  
  public int getBCIPort()
  {
    return bciPort;
  }
  
  public void setBciStartupDelay(int delay)
  {
    bciStartupDelay = delay;
  }
  
  public int getBciStartupDelay()
  {
    return bciStartupDelay;
  }
  
  public int getSleepInterval()
  {
    return sleepInterval;
  }
  
  public static int getEnableConsoleLog()
  {
    return enableConsoleLog;
  }
  
  
  public void setEnableReactor(int value)
  {
    enableReactor = value;
  }

  public int getEnableReactor()
  {
    return enableReactor;
  }

  
  /**
   * The value is split on "%20", a URL-encoded space: the first token picks the mode and the
   * second, if present, the roll-over period. For example "FILE%20300000" gives mode 2 and period
   * "300000"; "CONSOLE%2030000" gives mode 3 and leaves the period unchanged. An unknown first
   * token falls back to 2. An empty string skips parsing but is still traced. A null value throws
   * inside the try, and the catch restores mode 2 and "60000".
   */
  public static void setEnableConsoleLog( String value)
  {
    String[] allFields;
    try {
       if(!value.equals("") && value.length() != 0 ) {
         allFields = value.split("%20");
         if("OUTPUT_STREAM".equals(allFields[0]) || "CONSOLE".equals(allFields[0])){
             enableConsoleLog = 3;
         } else if("FILE".equals(allFields[0])) {
           enableConsoleLog = 2;
         } else if("ALL".equals(allFields[0])){
           enableConsoleLog = 4;
         }else{
         // Unknown entry, use the default value
           enableConsoleLog = 2;
         }
      //if Enable Log Mode = 2 or 4 then set RollOverTimePeriod  
      if((enableConsoleLog ==2 || enableConsoleLog ==4 ) && allFields.length >1)
         setLogRollOverPeriod(allFields[1]);
       }
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BCILogging Keyword value: "+value+" Updating EnableConsole flag : " + getEnableConsoleLog() +  "Log Rollover Time Period " + getLogRollOverPeriod());
    } catch(Exception ex) {
        // In case of exceptions Just set Default Support log levels
        enableConsoleLog = 2;
        logRollOverPeriod = "60000";
        // Some wrong value is set in ndSettings Log and Continue
        NDListener.logBCIError("NA", "Inalid Value provided for BCILoggingMode  flag in ndSettings file. BCI will ignore this");
    }
  }
    
  /**
   * Static and shared; it returns the last period accepted by setEnableConsoleLog or
   * setLogRollOverPeriod.
   */
  public static String getLogRollOverPeriod() {
    return logRollOverPeriod;
  }

  public static void setLogRollOverPeriod( String logRollOverPeriod)
  {
    NDBCISettings.logRollOverPeriod = logRollOverPeriod;
  }

  public void setSleepInterval(int interval)
  {
    sleepInterval = interval;
  }
        
  // should set controlConnectionReqMessage
  public void setControlConnectionReqMessage()
  {
    StringBuilder sbProtocol = new StringBuilder();
    String app = "", server = "", tier = "";
    if(!getAppName().equals("NA"))
      app = appName;
    if(!getAppServerName().equals("NA"))
      server = appServerName;
    if(!getTierName().equals("NA"))
      tier = tierName;
    
    // Builds the supportedProtocols value from entry names only; for example "WSS:443,TCP:7892"
    // gives "WSS,TCP".
    String protocolArray[] = NDSettings.ndBCISettings.getNdcCommProtocol().trim().split(",");

    for (int i = 0; i < protocolArray.length; i++)
    {
      String tempProtocol[] = protocolArray[i].split(":");
      sbProtocol.append(tempProtocol[0]);
      sbProtocol.append(",");
    }
    
    // Removes the trailing comma added after the last entry. An empty protocol setting splits into
    // one empty entry, leaving just ",", which this shortens to "".
    if(sbProtocol.length()>0)
     sbProtocol.setLength(sbProtocol.length()-1);

    // If SaaS mode then construct this control connection msg otherwise construct the existing msg 
    if(NDSettings.ndBCISettings.getNdcServers().isSaasMode() && NDSettings.ndBCISettings.getNdcServers().currentActiveServer.isSaasServer())
    {
      controlConnectionReqMessage = "cav_saas_auth_agent_msg_req:agentVersion=" + NDSys.getNdBuild() + ";agentStartTime=" + NDSys.getBCIStartUpTime() + ";ndHome=" + NDSys.getNDHome() + ";pid=" + NDSys.getPID() + ";agentIp="
                                 + getLocalBCIAddress() + ";agentHostName=" + getHostName() + ";isAgentLess=" + getIsAgentLess() + ";jvmType=" + getJvmType() + ";javaVersion=" + getJavaVersion() + ";javaHome=" + getJavaHome() 
                                 + ";machineType=" + getMachineType() + ";supportedProtocols=" + sbProtocol.toString() + ";requestType=" + getRequestType() 
                                 + ";lastConnectionTimeStamp=" + getLastConnectionTimeStamp() + ";connDuration=" + getDuration() + ";connDestination=" + getDestination() + ";projectKey=" + getProjectKey() + ";protoVer=" + getProtoVersion()  + ";agentType=" + getAgentType() + ";\n";
    }
    else
    {
      controlConnectionReqMessage = "nd_ctrl_msg_req:appName=" + app + ";ndAppServerHost=" + server + ";tierName=" + tier + ";bciVersion=" + NDSys.getNdBuild() + ";bciStartTime=" + NDSys.getBCIStartUpTime()
                                   + ";ndHome=" + NDSys.getNDHome() + ";pid=" + NDSys.getPID()+";BCITimeStamp="+System.currentTimeMillis()+";serverIp="+getLocalBCIAddress()+";hostName="+getHostName() 
                                   + ";isAgentLess=" + getIsAgentLess()+";jvmType=" + getJvmType() + ";javaVersion=" + getJavaVersion() + ";javaHome=" + getJavaHome()
                                   + ";machineType=" + getMachineType() + ";supportedProtocols=" + sbProtocol.toString() + ";requestType=" + getRequestType() + ";lastConnectionTimeStamp=" + getLastConnectionTimeStamp() 
                                   + ";connDuration=" + getDuration() + ";connDestination=" + getDestination() + ";tags=" + getTags() + ";attributes=" + getAttributes() + ";applicationName=" + getApplicationName() + ";endpointPrefix=" + getEndpointPrefix() + ";authtoken=" + getAuthToken() + ";protoVer=" + getProtoVersion()  
                                   + ";agentType=Java" + ";\n";
    }
    
  }
  
  /**
   * Returns the message built by the last call to setControlConnectionReqMessage; it is empty
   * until that method has run.
   */
  public String getControlConnectionReqMessage()
  {
    return controlConnectionReqMessage;
  }
  
  public long getLastModifiedDate()
  {
    return lastModifiedDate;
  }
  
  public void setLastModifiedDate(long date)
  {
    lastModifiedDate = date;
  }

  public long getPrevEditedSize()
  {
    return prevFileSize;
  }

  public void setPrevEditedSize(long size)
  {
    prevFileSize  = size;
  }
  
  public boolean isEnableComputeFrame()
  {
    return enableComputeFrame;
  }
  
  public void setEnableComputeFrame(String enableComputeFrame)
  {
    try
    {
      // "1" enables the flag and any other integer, such as "0" or "5", disables it. Text that is
      // not a number goes to the catch and leaves the flag unchanged.
      int value = (Integer.parseInt(enableComputeFrame.trim()));
      if(value == 1)
        this.enableComputeFrame = true;
      else
        this.enableComputeFrame = false;
    }
    catch(Exception ex)
    {
      NDListener.logBCIError("NA", "Inalid Value provided for enableComputeFrame flag in ndSettings file. BCI will ignore this");
    }
  }

  public int getEnableAutoInstrumentation() 
  {
    return enableAutoInstrumentation;
  }
  
  /**
   * 1 maps to FORCED_INSTRUMENTATION_ENABLED, 2 to FORCED_INSTRUMENTATION_ENABLED_ENTRY_EXIT, and
   * every other integer maps to disabled.
   */
  public void setEnableAutoInstrumentation(String mode)
  {
    try
    {
      // Surrounding spaces are trimmed before parsing; for example " 2 " selects entry and exit
      // instrumentation, and "abc" is logged and leaves the mode unchanged.
      int value = (Integer.parseInt(mode.trim()));
      
      if(value == 1)
        enableAutoInstrumentation = FORCED_INSTRUMENTATION_ENABLED;
      else if(value == 2)
        enableAutoInstrumentation = FORCED_INSTRUMENTATION_ENABLED_ENTRY_EXIT;
      else
        enableAutoInstrumentation = FORCED_INSTRUMENTATION_DISABLED;
    }
    catch(Exception ex)
    {
      NDListener.logBCIError("NA", "Inalid Value provided for autoInstrumentation flag in ndSettings file. BCI will ignore this");
    }
  }
  
  public boolean isEnableCheckAdapter()
  {
    return enableCheckAdapter;
  }
  
  public void setEnableCheckAdapter(String enableCheckAdapter)
  {
    try
    {
      int value = (Integer.parseInt(enableCheckAdapter.trim()));
      if(value == 1)
        this.enableCheckAdapter = true;
      else
        this.enableCheckAdapter = false;
    }
    catch(Exception ex)
    {
      NDListener.logBCIError("NA", "Inalid Value provided for enableCheckadapter flag in ndSettings file. BCI will ignore this");
    }
  }
  
  public int getRemoveSafetyNetMode()
  {
    return removeSafetyNetMode;
  }
  
  public void setRemoveSafetyNetMode(String removeSafetyNet)
  {
    try
    {
      // Matching ignores case, so "enable" gives 1 and "Disable" gives 0, while any other text
      // gives 2. Only a null argument reaches the catch, which leaves the previous mode.
      if("ENABLE".equalsIgnoreCase(removeSafetyNet.trim()))
        removeSafetyNetMode = 1;
      else if("DISABLE".equalsIgnoreCase(removeSafetyNet.trim()))
        removeSafetyNetMode = 0;
      else 
        removeSafetyNetMode = 2;
    }
    catch(Exception ex)
    {
      NDListener.logBCIError("NA", "Inalid Value provided for removeSafetyNet flag in ndSettings file. BCI will ignore this");
    }
  }

  public boolean isEnableJsrInlinerForAll()
  {
    return enableJsrInlinerForAll;
  }
  
  public void setEnableJsrInlinerForAll(String enableJsrInlinerForAll)
  {
    try
    {
      // Follows the same rule as the other integer flags: exactly 1 means true, any other number
      // means false, and a parse failure keeps the old value.
      int value = (Integer.parseInt(enableJsrInlinerForAll.trim()));
      if(value == 1)
        this.enableJsrInlinerForAll = true;
      else
        this.enableJsrInlinerForAll = false;
    }
    catch(Exception ex)
    {
      NDListener.logBCIError("NA", "Inalid Value provided for enableJsrInlinerForAll flag in ndSettings file. BCI will ignore this");
    }
  }
  
  public String getBackupNdcHost() {
    return backupNdcHost;
  }

  public void setBackupNdcHost(String backupNdcHost)
  {
    this.backupNdcHost = backupNdcHost;
  }

  public String getBackupNdcPort()
  {
    return backupNdcPort;
  }

  public String getProxyHost()
  {
    return proxyHost;
  }

  public int getProxyPort()
  {
    return proxyPort;
  }

  public String getProxyUrl()
  {
    return proxyUrl;
  }

  public String getProxyUser()
  {
    return proxyUser;
  }

  public String getProxyPassword()
  {
    return proxyPassword;
  }

  public String getProxyProtocol()
  {
    return proxyProtocol;
  }

  public void setBackupNdcPort(String backupNdcPort)
  {
    this.backupNdcPort = backupNdcPort;
  }
  
  
    public int getHeartBeatMissCount()
    {
        return heartBeatMissCount;
    }
    
    public void setHeartBeatMissCount(String heartBeatMissCount)
    {
        try
        {
            // The input is not trimmed, so " 20" fails to parse; the failure is logged and the
            // previous count of 20 stays.
            this.heartBeatMissCount = Integer.parseInt(heartBeatMissCount);
        }
        catch (NumberFormatException ex)
        {
            NDListener.logBCIError(Server.TestRunIDValue, className, "setHeartBeatMissCount", "Exception - ", ex);
        }
    }

    public int getHeartBeatInterval()
    {
        return heartBeatInterval;
    }

    public void setHeartBeatInterval(String heartBeatInterval)
    {
        try
        {
            // For example "300" gives 5 and "30" gives 0, because integer division drops the
            // remainder.
            this.heartBeatInterval = Integer.parseInt(heartBeatInterval)/60;
        }
        catch (Exception ex)
        {
            NDListener.logBCIError(Server.TestRunIDValue, className, "setHeartBeatInterval", "Exception - ", ex);
        }

    }
    
    public int getHeartBeatTimeOut()
    {
        return heartBeatTimeOut;
    }

    public void setHeartBeatTimeOut(String heartBeatTimeOut)
    {
        try
        {
            // Same conversion as the interval: the parsed value is divided by 60, so "120" stores
            // 2.
            this.heartBeatTimeOut = Integer.parseInt(heartBeatTimeOut)/60;
        }
        catch (Exception ex)
        {
            NDListener.logBCIError(Server.TestRunIDValue, className, "setHeartBeatTimeOut", "Exception - ", ex);
        }
    }
    
    //This method will provide the message to send NDC to maintain the heartBeat Signal
    public String getControlConnectionHeartBeatMessage(int heartBeatCount)
    {
        // For a count of 3 this returns "nd_control_req:action=reconnect;heartBeat 3;\n"; the
        // count is separated from the word by a space, not by "=".
        return "nd_control_req:action=reconnect;heartBeat "+ heartBeatCount+";\n";
    }

    public NDCServerConfig getNdcServers()
    {
      return ndcServers;
    }

    
     public boolean isEnableOptimizedInstrumentation()
    {
      return enableOptimizedInstrumentation;
    }
   
    public static void setEnableOptimizedInstrumentation(String enableOptimizedInstrumentation)
    {
      try
      {
        // Only the integer 1 turns the feature on; any other number turns it off.
        int val  = Integer.parseInt(enableOptimizedInstrumentation.trim());
        boolean optInstval = (val==1 ? true : false);
        boolean prevKeywordVal = NDBCISettings.enableOptimizedInstrumentation;
                 
        // The stop flag changes only when the setting actually changes: switching off marks the
        // transform thread stopped, and switching on clears that mark. Setting the same value
        // again leaves the stop flag alone.
        if(prevKeywordVal != optInstval)
        {
          if(optInstval == false)
          {
            NDBCISettings.setTransformThreadStop(true);

          }
          else
          {
            NDBCISettings.setTransformThreadStop(false);
          }
        }
          NDBCISettings.enableOptimizedInstrumentation = optInstval;
      }  
        catch (Exception e)
        {
          // On a parse failure neither flag is changed, because both assignments come after the
          // parse.
          NDListener.logBCIError(Server.TestRunIDValue, className, "enableOptimizedInstrumentation", "Error in setting value of optimized instrumentation thread ", e);
        }
    }

  public static boolean isTransformThreadStopped()
  {
    return isTranformThreadStopped;
  }

  public static void setTransformThreadStop(boolean isTranformThreadStopped)
  {
    NDBCISettings.isTranformThreadStopped = isTranformThreadStopped;
  }
   /**
    * Only text that contains "ndRegion" in any letter case is converted; anything else is returned
    * unchanged and is not URL-decoded. The text is URL-decoded and split on "|", and each entry is
    * read as key=value. An entry fills a field when its text contains ndRegion, ndZone or
    * ndApplication; these inner checks are case-sensitive, and an entry without "=" is skipped.
    * The filled TierAttributes is turned into JSON with Gson and returned Base64-encoded. For
    * example "ndRegion=east|ndZone=a" yields the Base64 of JSON carrying region "east" and zone
    * "a".
    */
   public static String getJsonForTierAttribute(String tierAttributes)
    {
        if(tierAttributes.toLowerCase().indexOf("ndRegion".toLowerCase()) != -1 )
        {
            TierAttributes tAttributes = new TierAttributes();
            tierAttributes= URLDecoder.decode(tierAttributes);
            String[] args = tierAttributes.split("\\|");
            String[] targetFields = null; 
            String keyValue = null;
            Gson jsonTier = new Gson();

            for(int i=0; i<args.length; i++)
            {
                keyValue = args[i].toString(); 
                if(keyValue.indexOf("ndRegion") != -1)
                {
                    // Only the piece after the first "=" is used; if the value itself contains
                    // "=", the text after that second "=" is dropped.
                    targetFields = keyValue.split("=");
                    if(targetFields.length > 1)  
                     tAttributes.setNdRegion(targetFields[1].trim());
                }
                else if(keyValue.indexOf("ndZone") != -1)
                {
                    targetFields = keyValue.split("=");
                    if(targetFields.length > 1)  
                        tAttributes.setNdZone(targetFields[1].trim());
                }
                else if(keyValue.indexOf("ndApplication") != -1 )
                {
                    targetFields = keyValue.split("=");
                    if(targetFields.length > 1)  
                        tAttributes.setNdApplication(targetFields[1].trim());
                } 
            }
            
            String jsonString = jsonTier.toJson(tAttributes);
            Base64.Encoder encoder = Base64.getEncoder();
            byte data[] = jsonString.getBytes();
            return encoder.encodeToString(data);
        }
        else
            return tierAttributes;
    }

    // Parses "host:port" into ndcHost and ndcPort
    private void parseAndSetNDCHostPort(String args)
    {
      // For example "ndc1:7892" sets host ndc1 and port 7892, and "ndc1" sets only the host. With
      // a non-numeric port, the host has already been replaced and the port stays the same. The
      // error is logged only when the BCI error log level is above 1.
      try
      {
        String[] split = args.split(":");
        if(split.length >= 1)
          ndcHost = split[0];
        if(split.length >= 2)
          ndcPort = Integer.parseInt(split[1]);
      }
      catch(Exception ex)
      {
        if(NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, className, "parseAndSetNDCHostPort", "exception while resolving host and port " + args, ex);
      }
    }

    public static String getUnresolvedTags()
  {
    return unresolvedTags;
  }

  /**
   * Although written through this, the field is static, so the value is shared by all instances.
   */
  public void setUnresolvedTags(String unresolvedTags)
  {
    this.unresolvedTags = unresolvedTags;
  }

  public static String getUnresolvedAttributes()
  {
    return unresolvedAttributes;
  }

  public void setUnresolvedAttributes(String unresolvedAttributes)
  {
    this.unresolvedAttributes = unresolvedAttributes;
  }

  public static String getTags()
  {
    return tags;
  }

  /**
   * A new NDTagsProcessor is built from the settings file name on each call, and its static ndHome
   * is assigned before processTags runs. A result of "{}" leaves the shared tags unchanged.
   */
  public void setTags(String tags)
  {
    // Process tags to replace Environment Variable
    String ndSettingsFileName = Server.getNdSettingsFileName();
    ndTagsProcessor = new NDTagsProcessor(ndSettingsFileName);
    NDTagsProcessor.ndHome = NDSys.getNDHome();
    String tagsResolved = ndTagsProcessor.processTags(tags, 1);
    if(!(tagsResolved.equals("{}")))
    {
     this.tags = tagsResolved;
    }
  }

  public static String getAttributes()
  {
    return attributes;
  }

  public void setAttributes(String attributes)
  {
    // Process tags to replace Environment Variable
    String ndSettingsFileName = Server.getNdSettingsFileName();
    
    // Replaces the processor held by the instance, so after this call ndTagsProcessor is the one
    // from the last setTags or setAttributes call.
    this.ndTagsProcessor = new NDTagsProcessor(ndSettingsFileName);
    NDTagsProcessor.ndHome = NDSys.getNDHome();
    String attributesResolved = ndTagsProcessor.processTags(attributes, 1);
    // Processing that yields "{}" keeps the previous attributes, so a blank or unresolved setting
    // does not clear a value set earlier.
    if(!(attributesResolved.equals("{}")))
    {
     this.attributes = attributesResolved;
    }
  }
}
