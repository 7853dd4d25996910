package com.dorrerio.ndutils;

public class Server implements Runnable {
  
  public static String TestRunIDValue = "NA";
  public static byte doNotDumpMetaData = 0;
  private static boolean instanceNameFromNDConfig = false;
  public static boolean protocolConfByUser=false;
  
  private static boolean parseAndUpdateInMemory(String currString, String fileMode) {
    boolean flag = false;
    if (null == currString) {
      return false;
    }
    
    // Only the first two pieces are read, so for "k=a=b" the value is "a". Keys that need the full
    // text after '=' split the whole line again further down.
    String[] all = currString.split("=");
    // A bare "key=" splits to a single element. Only "tags=" and "attributes=" act on it: "tags="
    // clears the unresolved tags and resets tags to the default. Any other such line is dropped
    // and never stored as file content.
    if (all.length <= 1) {
      if (currString.equals("tags=")) {
        NDSettings.ndBCISettings.setUnresolvedTags("");
        String defaultTag = "Technology=inline:JAVA";
        NDSettings.ndBCISettings.setTags(defaultTag);
      } else if(currString.equals("attributes=")){
          NDSettings.ndBCISettings.setUnresolvedAttributes("");
      }
      return false;
    } else {
      String key = all[0].trim();
      String value = all[1].trim();

      // This chain and the following chain are separate, so a key can be handled by both. Any key
      // that matches sets flag and keeps the line out of the raw settings content.
      if (key.equalsIgnoreCase("clusterMode")) {
        flag = true;
        // The value must be numeric; "true" throws NumberFormatException to the caller. Only 1
        // turns cluster mode on.
        boolean clusterModelValue = (Integer.parseInt(value) == 1);
        NDSettings.ndBCISettings.getNdcServers().setClusterMode(clusterModelValue);
      } else if (key.equalsIgnoreCase("CONTROLLER")) {
        flag = true;
        // Only the first address in a comma list is used. It must be "host:port", otherwise
        // indexing [1] throws.
        String[] arrCtrlAddress = value.split(",");
        String arrCtrlAdd[] = arrCtrlAddress[0].split(":");
        NDSettings.ndBCISettings.setNDCHost(arrCtrlAdd[0].toString());
        NDSettings.ndBCISettings.setNDCPort(Integer.parseInt(arrCtrlAdd[1].toString()));

        // The primary controller is registered again every time this key arrives, with the port as
        // text.
        NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getNDCHost(), arrCtrlAdd[1], true);
        if(NDSys.bciTraceLevel > 0){
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current ndcHost : " + NDSettings.ndBCISettings.getNDCHost()+ " and current ndcPort : " + NDSettings.ndBCISettings.getNDCPort());
        }
      } else if (key.equalsIgnoreCase("TIER")) {
        flag = true;
        // all[1] can never be null after split, so this check always passes.
        if (all[1] != null) {
          if (!value.equalsIgnoreCase("ALL")) {
            NDSettings.ndBCISettings.setTierName(value);
            if (NDSys.bciTraceLevel > 0) {
              NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current Tier info : " + NDSettings.ndBCISettings.getTierName());
            }
          } else {
            if (NDSys.bciTraceLevel > 0) {
              NDListener.logBCITrace(TestRunIDValue, "", "", "Tier name could Not updated because of ALL value found. previous value of current Tier " + NDSettings.ndBCISettings.getTierName());
            }
          }
        }
      }
      // In file mode "2" the ndcHost, ndcPort, instance and server keys fall through to the else
      // branches. Unless a later branch matches, the line is kept as raw content.
      if (key.equals("ndcHost") && !fileMode.equals("2")) {
        flag = true;
        NDSettings.ndBCISettings.setNDCHost(value);
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current ndcHost : " + NDSettings.ndBCISettings.getNDCHost());
        }
      } else if (key.equals("ndcPort") && !fileMode.equals("2")) {
        flag = true;
        NDSettings.ndBCISettings.setNDCPort(Integer.parseInt(value));
        // Once a host is known, the server is added when not in cluster mode, or in cluster mode
        // only while no server exists yet. This stops a cluster list from growing with the same
        // entry. ndcHost must come before ndcPort for this to take effect.
        if(!"".equals(NDSettings.ndBCISettings.getNDCHost()) && 
                (!NDSettings.ndBCISettings.getNdcServers().isClusterMode() || NDSettings.ndBCISettings.getNdcServers().getServerCount()==0)){
          NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getNDCHost(), value, true);
        }
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current ndcPort : " + NDSettings.ndBCISettings.getNDCPort());
        }

      }else if (key.equalsIgnoreCase("tierAttributes")) {
      flag = true;
      // Splitting the whole line on "tierAttributes=" keeps any '=' inside the value; the trimmed
      // value from split("=") would stop at the first '='. The raw text is used only when more
      // than one character follows the key.
      String[] tierAttributesValue=currString.split("tierAttributes=");
      if(tierAttributesValue[1].length()>1){
      value=tierAttributesValue[1];
            }
      NDSettings.ndBCISettings.setTierAttributes(value);
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current tier attributes : " + NDSettings.ndBCISettings.getTierAttributes());
        }
      }
      else if (key.equalsIgnoreCase("tags")) {
        flag = true;
        String defaultTag = "Technology=inline:JAVA";
        // Splitting on "tags=" keeps embedded '=' characters, so "tags=a=b" stores
        // "a=b,Technology=inline:JAVA". The default tag is appended only when user tags are
        // present.
        String[] tag=currString.split("tags=");
        if(tag[1].length()>0){
        NDSettings.ndBCISettings.setUnresolvedTags(tag[1]);
        value=tag[1]+","+defaultTag;
        }
        NDSettings.ndBCISettings.setTags(value);
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current tags : " + NDSettings.ndBCISettings.getTags());
        }
      } else if (key.equalsIgnoreCase("attributes")) {
          flag = true;
          // Splitting on "attributes=" keeps the whole raw value, including any '=' it holds,
          // instead of the part before the second '='.
          String[] attributes=currString.split("attributes=");
          if(attributes[1].length()>0){
              NDSettings.ndBCISettings.setUnresolvedAttributes(attributes[1]);
              value=attributes[1];
          }
          NDSettings.ndBCISettings.setAttributes(value);
          if (NDSys.bciTraceLevel > 0) {
              NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current attributes : " + NDSettings.ndBCISettings.getAttributes());
          }
       } else if (key.equalsIgnoreCase("appName")) {
        flag = true;
        NDSettings.ndBCISettings.setApplicationName(value);
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current ApplicationName : " + NDSettings.ndBCISettings.getApplicationName());
        }
      } else if (key.equalsIgnoreCase("endpointPrefix")) {
        flag = true;
        NDSettings.ndBCISettings.setEndpointPrefix(value);
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current endPoint prefix : " + NDSettings.ndBCISettings.getEndpointPrefix());
        }
        } else if (key.equalsIgnoreCase("tierTag")) {
        flag = true;
        NDSettings.ndBCISettings.setTierTag(value);
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current Tier Tag : " + NDSettings.ndBCISettings.getTierTag());
        }
      } else if (key.equalsIgnoreCase("ndSaasURL")) {
        flag = true;
        NDSettings.ndBCISettings.setSaasURL(value);

        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current Saas URL : " + NDSettings.ndBCISettings.getSaasURL());
        }
      } else if (key.equalsIgnoreCase("ndProjectKey")) {
        flag = true;
        NDSettings.ndBCISettings.setProjectKey(value);
        // Setting a project key always switches the server list into SaaS mode, whatever ndSaasURL
        // holds.
        NDSettings.ndBCISettings.getNdcServers().setSaasMode(true);
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current Project Key : " + NDSettings.ndBCISettings.getProjectKey());
        }

      }
      else if (key.equalsIgnoreCase("backupNdcHostName")) {
        flag = true;
        // Backup servers are ignored in cluster mode. Host and port can arrive in either order.
        // The second of the pair registers the server as non-primary and then clears both fields,
        // so a later pair starts fresh.
        if(!NDSettings.ndBCISettings.getNdcServers().isClusterMode()){
          NDSettings.ndBCISettings.setBackupNdcHost(value);
          // Backup server is registered once both host and port are known
          if(!"".equals(NDSettings.ndBCISettings.getBackupNdcPort())){
            NDSettings.ndBCISettings.getNdcServers().addNDCServers(value, NDSettings.ndBCISettings.getBackupNdcPort(), false);
            NDSettings.ndBCISettings.setBackupNdcHost("");
            NDSettings.ndBCISettings.setBackupNdcPort("");
          }
        }
      } else if (key.equalsIgnoreCase("backupNdcPort")) {
        flag = true;
        if(!NDSettings.ndBCISettings.getNdcServers().isClusterMode()){
          NDSettings.ndBCISettings.setBackupNdcPort(value);
          if(!"".equals(NDSettings.ndBCISettings.getBackupNdcHost())){
            NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getBackupNdcHost(), value, false);
            NDSettings.ndBCISettings.setBackupNdcHost("");
            NDSettings.ndBCISettings.setBackupNdcPort("");
          }
        }
      }
      else if(key.equalsIgnoreCase("NDC_COMM_PROTOCOL")){
        flag = true;
        protocolConfByUser = true;
        NDSettings.ndBCISettings.setNdcCommProtocol(value);
        NDSettings.ndBCISettings.setSaasCommProtocol(value);
        NDSettings.ndBCISettings.setEnableProtocol(true);
        // This trace is written whatever the trace level, unlike most branches.
        NDListener.logBCITrace(TestRunIDValue, "", "", "Agent Communication Protocol- " + NDSettings.ndBCISettings.getNdcCommProtocol().toString());
      }
      else if (key.equals("instance") && !fileMode.equals("2")) {
        flag = true;
        if (!value.equalsIgnoreCase("ALL")) {
          // When a different instance name replaces one that is already set (not "NA"), the
          // metadata-dump suppression is reset to 0.
          if(!NDSettings.ndBCISettings.getAppName().equals("NA") && !NDSettings.ndBCISettings.getAppName().equals(value)){
            doNotDumpMetaData = 0;
            if(NDSys.bciTraceLevel > 0)
              NDListener.logBCITrace(TestRunIDValue, "", "","Instance name changed in start_instrumentation message dumpMetaData: "+doNotDumpMetaData);
          }
          NDSettings.ndBCISettings.setAppName(value);
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current instance info : " + NDSettings.ndBCISettings.getAppName());
          }
        } else {
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Instance name Not updated because of ALL value found. previous value of current Instance " + NDSettings.ndBCISettings.getAppName());
          }
        }
      } else if (key.equals("server") && !fileMode.equals("2")) {
        flag = true;
        if (!value.equalsIgnoreCase("ALL")) {
          NDSettings.ndBCISettings.setAppServerName(value);
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Updating current server info : " + NDSettings.ndBCISettings.getAppServerName());
          }
        } else {
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Server name Not updated because of ALL value found. previous value of current server " + NDSettings.ndBCISettings.getAppServerName());
          }
        }
      } else if (key.equals("enableComputeFrame")) {
        flag = true;
        if (!value.equalsIgnoreCase("ALL")) {
          NDSettings.ndBCISettings.setEnableComputeFrame(value);
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Updating EnableComputeFrame Flag : " + NDSettings.ndBCISettings.isEnableComputeFrame());
          }
        } else {
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "EnableComputeFrame flag could Not updated because of ALL value found. previous value of EnableComputeFrame " + NDSettings.ndBCISettings.isEnableComputeFrame());
          }
        }
      } else if (key.equals("BCIForceInstr")) {
        flag = true;
        if (!value.equalsIgnoreCase("ALL")) {
          NDSettings.ndBCISettings.setRemoveSafetyNetMode(value);
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Updating removeSafetyNet flag : " + NDSettings.ndBCISettings.getRemoveSafetyNetMode());
          }
        } else {
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "removeSafetyNet flag could Not updated because of ALL value found. previous value of removeSafetyNet " + NDSettings.ndBCISettings.getRemoveSafetyNetMode());
          }
        }
      } else if (key.equals("enableCheckAdapter")) {
        flag = true;
        if (!value.equalsIgnoreCase("ALL")) {
          NDSettings.ndBCISettings.setEnableCheckAdapter(value);
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Updating EnableCheckAdapter Flag from taking value from ndSettings File : " + NDSettings.ndBCISettings.isEnableCheckAdapter());
          }
        } else {
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "EnableCheckAdapter flag could Not updated in ndSettings file because of ALL value found. previous value of EnableCheckAdapter " + NDSettings.ndBCISettings.isEnableCheckAdapter());
          }
        }
      } else if (key.equals("enableExecuteBatch")) {
        flag = true;
        if(!value.equalsIgnoreCase("ALL")){
          NDSys.parseAndSetExecuteBatchFlag(value);
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Updating enableExecuteBatch Flag from taking value from ndSettings File : " + NDSys.enableExecuteBatch );
          }
        } else {
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "enableExecuteBatch flag could Not updated in ndSettings file because of ALL value found. previous value of enableExecuteBatch " + NDSys.enableExecuteBatch);
          }
        }
      }else if( key.equals("BCILoggingMode")){
        flag = true;
        NDBCISettings.setEnableConsoleLog(value);
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Updating EnableConsole flag : " + NDBCISettings.getEnableConsoleLog());
        }
      }else if(  key.equals("enableJsrInlinerForAll")){
        flag = true;
        if (!value.equalsIgnoreCase("ALL")) {
          NDSettings.ndBCISettings.setEnableJsrInlinerForAll(value);
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "Updating enableJsrInlinerForAll flag : " + NDSettings.ndBCISettings.isEnableJsrInlinerForAll());
          }
        } else {
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(TestRunIDValue, "", "", "enableJsrInlinerForAll flag could Not updated because of ALL value found. previous value of enableJsrInlinerForAll " + NDSettings.ndBCISettings.isEnableJsrInlinerForAll());
          }
        }
      }else if(key.equalsIgnoreCase("System.Property.InstanceName") && !instanceNameFromNDConfig){
        flag = true;
        NDSettings.ndBCISettings.setAppName(System.getProperty(value.trim()));
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Instance name is updated from weblogic.name system property "+ NDSettings.ndBCISettings.getAppName());
        }

      } else if (key.equalsIgnoreCase("NDC_CONNECTION_RETRY_INTERVAL")) {
        // A negative interval is ignored. The value is stored in seconds and logged times 1000. A
        // parse error is logged and not rethrown. This branch never sets flag, so the line is also
        // stored as raw content.
        try {
          int val = Integer.parseInt(value);

          if (val > -1) {
            NDSettings.ndBCISettings.getNdcServers().getRetryPolicy().setRetryInterval(Integer.toString(val));
            NDListener.logBCITrace(TestRunIDValue, "", "", "Server | parseAndUpdateInMemory | Updating retryInterval : " + Integer.toString(val * 1000));
          }
        } catch (Exception e) {
          NDListener.logBCIError(TestRunIDValue, "Server", "parseAndUpdateInMemory", "Error occured while parsing NDC_CONNECTION_RETRY_INTERVAL", e);
        }
      } else {
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Ignoring current fields : " + currString);
        }
      }
    }

    // Lines not handled above are kept as raw settings file content
    if (!flag) {
            	NDSettings.ndBCISettings.setNdSettingFileContent(currString);
    }
    // Returns true for every line that splits into a key and value, handled or not. Returns false
    // only for null input or lines without a value.
    return true;
  }

  /**
   * Records the host and port actually connected to. When more than one server is known, one entry
   * is removed from the list.
   */
  public static void handleActualServerInClusterMode(String host, String port) {
    
    
    NDSettings.ndBCISettings.setActualPort(port);
    NDSettings.ndBCISettings.setActualHost(host);
    
    if(NDSettings.ndBCISettings.getNdcServers().getServerCount() > 1){
      NDSettings.ndBCISettings.getNdcServers().removeServer();
    }
  }

  /**
   * Re-route messages are ';'-separated key=value pairs. Each pair is parsed with file mode "0",
   * so the host, port, instance and server keys are applied. Child-server protocols are set only
   * after every pair has been processed. The returned string is always empty.
   */
  public static String parseReRouteMessageAndUpdateClientInfo(String clientmsg) {
    if(NDSys.bciTraceLevel > 0)
      NDListener.logBCITrace(TestRunIDValue, "", "","After getting Reroute message trying to update properties.");
    
    String[] allFields = clientmsg.split(";");
    for(String eachKeyVal : allFields){
      parseAndUpdateInMemoryInReRoute(eachKeyVal, "0");
    }
    
    NDSettings.ndBCISettings.getNdcServers().setProtocolsForChildServer();
    return "";
  }
}
