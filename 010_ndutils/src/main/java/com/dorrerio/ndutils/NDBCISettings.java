/*
 * Holds one agent's runtime settings: tier, server and application identity, NDC host and ports,
 * timing values, heartbeat limits, instrumentation flags and host and JVM details. Most setters
 * store their argument as given. The setters that read integers from settings text parse them, log
 * a BCI error when parsing fails and keep the previous value. setControlConnectionReqMessage
 * builds the control connection request from the identity fields plus process data from NDSys, so
 * the identity setters must run before it, and the getter returns an empty string until it has
 * run. The console log mode is static, so every instance shares it, and NDBufferLog reads it when
 * it writes.
 */
package com.dorrerio.ndutils;

public class NDBCISettings {

	/**
	 * "NA" marks an unset name; setControlConnectionReqMessage sends an empty value in its place
	 * for the tier, server and application names.
	 */
	private String tierName = "NA";
	// Name of the Appliation Server
	private String appServerName = "NA";
	// Name of the Application
	private String appName = "NA";
	// ID of the Tier
	private int tierID = 0;
	// ID of the server
	private int serverID = 0;
	// ID of the Application
	private int appID = 0;

	// HOst name of the NDE
	private String ndcHost = "";
	// Port of the NDE
	private int ndcPort = 7892;
	// Port on which BCI will open server Port
	private int bciPort = 7990;
	// Delay For BCI Thread
	private int bciStartupDelay = 120000;
	// Sleep Interval
	private int sleepInterval = 60000;
	
	/**
	 * Stays empty until setControlConnectionReqMessage builds it, and each rebuild replaces the
	 * previous text.
	 */
	private String controlConnectionReqMessage = "";
	/**
	 * Only stored and returned here; the caller supplies both values through setLastModifiedDate
	 * and setPrevEditedSize.
	 */
	private long lastModifiedDate = 0;
	private long prevFileSize = 0;
	private boolean enableComputeFrame = true;
	/**
	 * Holds one of the FORCED_INSTRUMENTATION_* values; the default 1 is
	 * FORCED_INSTRUMENTATION_ENABLED.
	 */
	private int enableAutoInstrumentation = 1;
	private boolean enableJsrInlinerForAll = true;
	private boolean enableCheckAdapter = true;
	/**
	 * Static, so a single mode serves all instances and is read through the static getter; the
	 * default 2 is the same mode the FILE setting selects.
	 */
	private static int enableConsoleLog = 2;
	private static String enableConslLog = "FILE";
	
	/**
	 * Both backup values are kept as text; the port is not parsed or checked here.
	 */
	private String backupNdcHost = "";
	private String backupNdcPort = "";
	
	/**
	 * The interval and timeout below hold minutes once their setters have run, because those
	 * setters divide the given seconds by 60.
	 */
	private int heartBeatMissCount = 20;
	private int heartBeatInterval = 1;
	private int heartBeatTimeOut = 1;
	
	/**
	 * Created with the settings object; getNdcServers returns this same instance each time, so
	 * changes made through it are seen by every holder of these settings.
	 */
	private NDCServerConfig ndcServers = new NDCServerConfig();
	
	/*Values of forced Instrumentation Mode*/
	public static final int FORCED_INSTRUMENTATION_DISABLED = 0;
	public static final int FORCED_INSTRUMENTATION_ENABLED = 1;
	public static final int FORCED_INSTRUMENTATION_ENABLED_ENTRY_EXIT = 2;
	
	
	private static final String className = "NDBCISettings";
	
    private String localBCIAddress = "NA";
    
    private String hostName = "NA";
    
    private String jvmType = "NA"; 
    
    private String javaHome = "NA";
    
    private String javaVersion = "NA";
    
    private String machineType = "NA";
    
    /**
     * Sent as given in the isAgentLess field of the control request.
     */
    private String isAgentLess = "Y";

    //Mode For SafetyNet Classes
    private int removeSafetyNetMode = 2;
	
    
	public String getIsAgentLess() {
		return isAgentLess;
	}

	public void setIsAgentLess(String isAgentLess) {
		this.isAgentLess = isAgentLess;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getJvmType() {
		return jvmType;
	}

	public void setJvmType(String jvmType) {
		this.jvmType = jvmType;
	}

	public String getJavaHome() {
		return javaHome;
	}

	public void setJavaHome(String javaHome) {
		this.javaHome = javaHome;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public String getMachineType() {
		return machineType;
	}

	public void setMachineType(String machineType) {
		this.machineType = machineType;
	}
    
	public String getLocalBCIAddress() {
        return localBCIAddress;
    }

    public void setLocalBCIAddress(String localBCIAddress) {
        this.localBCIAddress = localBCIAddress;
    }

	/**
	 * @param tier
	 *            the tierName to set
	 */
	public void setTierName(String tier) {
		this.tierName = tier;
	}

	/**
	 * 
	 * @return the tierName
	 */
	public String getTierName() {
		return tierName;
	}

	public void setAppServerName(String server) {
		this.appServerName = server;
	}

	public String getAppServerName() {
		return appServerName;
	}

	/**
	 * A null name is ignored, so the current name, "NA" unless set before, stays.
	 */
	public void setAppName(String instance) {
		if (null != instance) {
			this.appName = instance;
		}
	}

	public String getAppName() {
		return appName;
	}

	public void setTierID(int tierId) {
		this.tierID = tierId;
	}

	/**
	 * 
	 * @return tierID
	 */
	public int getTierID() {
		return tierID;
	}

	public void setServerID(int serverId) {
		this.serverID = serverId;
	}

	public int getServerID() {
		return serverID;
	}

	public void setAppID(int instanceId) {
		this.appID = instanceId;
	}

	public int getAppID() {
		return appID;
	}

	/**
	 * @param host
	 *            the ndcHost to set
	 */
	public void setNDCHost(String host) {
		this.ndcHost = host;
	}

	/**
	 * @return the ndcHost
	 */
	public String getNDCHost() {
		return ndcHost;
	}

	/**
	 * @param port
	 *            the ndcPort to set
	 */
	public void setNDCPort(int port) {
		this.ndcPort = port;
	}

	/**
	 * @return ndcPort
	 */
	public int getNDCPort() {
		return ndcPort;
	}

	/**
	 * @param bciPrt
	 *            the bciPort to set
	 */
	public void setBCIPort(int bciPrt) {
		this.bciPort = bciPrt;
	}

	/**
	 * @return bciPort
	 */
	public int getBCIPort() {
		return bciPort;
	}

	public void setBciStartupDelay(int delay) {
		this.bciStartupDelay = delay;
	}

	/**
	 * 
	 * @return bciStartupDelay
	 */
	public int getBciStartupDelay() {
		return bciStartupDelay;
	}

	/**
	 * 
	 * @return sleepInterval
	 */
	public int getSleepInterval() {
		return sleepInterval;
	}

	public static int getEnableConsoleLog() {
		return enableConsoleLog;
	}
	
    // 2 = file only, 3 = output stream only, 4 = both
    public static void setEnableConsoleLog(String enableConsleLog) {
    try {
    	if("OUTPUT_STREAM".equals(enableConsleLog)) {
    		enableConsoleLog = 3;
    	}
    	else if ("FILE".equals(enableConsleLog)) {
    		enableConsoleLog = 2;
    	}
    	
    	else if ("ALL".equals(enableConsleLog)) {
    		enableConsoleLog = 4;
    	}
    	else {
    		enableConsoleLog = 2;
    	}
    	} catch (Exception ex) { 	
    		enableConsoleLog = 2;
    	   NDListener.logBCIError("NA", "Inalid Value provided for BCILoggingMode " + " flag in ndSettings file. BCI will ignore this");
    	}
    }
	
	
	public void setSleepInterval(int interval) {
		this.sleepInterval = interval;
	}
	
	public void setControlConnectionReqMessage () {
		String app = "";
		String server = ""; 
		String tier = "";
		// Only these three names are blanked when unset; hostName, jvmType and the other fields
		// are still sent as "NA".
		if(!getAppName().equals("NA")) app = appName;
		if(!getAppServerName().equals("NA")) server = appServerName;
		if(!getTierName().equals("NA")) tier = tierName;
		
		// The text is the "nd_ctrl_msg_req:" prefix followed by key=value pairs, each ending in
		// ';', and a final newline. BCITimeStamp is taken when the message is built, so the stored
		// message keeps that time until this method runs again. With appName unset, the message
		// starts "nd_ctrl_msg_req:appName=;ndAppServerHost=".
		this.controlConnectionReqMessage = "nd_ctrl_msg_req" + ":" + "appName=" + app + ";" + "ndAppServerHost=" + server + ";" + "tierName=" + tier + ";"
				+ "bciVersion=" + NDSys.getNdBuild() + ";" + "bciStartTime=" + NDSys.getBCIStartUpTime() + ";"
				+ "ndHome=" + NDSys.getNDHome() + ";" + "pid=" + NDSys.getPID() + ";" + "BCITimeStamp="
				+ System.currentTimeMillis() + ";" + "serverIp=" + this.getLocalBCIAddress() + ";" + "hostName="
				+ this.getHostName() + ";" + "isAgentLess=" + this.getIsAgentLess() + ";" + "jvmType="
				+ this.getJvmType() + ";" + "javaVersion=" + this.getJavaVersion() + ";" + "javaHome="
				+ this.getJavaHome() + ";" + "machineType=" + this.getMachineType() + ";" + "\n";
		
		
	}
	
	public String getControlConnectionReqMessage () {
		return controlConnectionReqMessage;
	}

	
	public long getLastModifiedDate () {
		return lastModifiedDate;
	}
	
	public void setLastModifiedDate (long date) {
		this.lastModifiedDate = date;
	}
	
	/**
	 * Returns the value stored by setPrevEditedSize.
	 */
	public long getPrevEditedSize () {
		return prevFileSize;
	}
	public void setPrevEditedSize (long size) {
		this.prevFileSize = size;
	}
	
	
	public boolean isEnableComputeFrame() {
		return enableComputeFrame;
	}

	/**
	 * Only the integer 1, with surrounding spaces allowed, turns the flag on, and any other
	 * integer such as 0 or 2 turns it off. Text that does not parse, or null, is logged and leaves
	 * the flag unchanged.
	 */
	public void setEnableComputeFrame( String enableComputeFrame) {
		try{
		int value = Integer.parseInt(enableComputeFrame.trim());
		if(value == 1){ 
			this.enableComputeFrame = true;
		} else {
			this.enableComputeFrame = false;
		}
		} catch(Exception ex){
			NDListener.logBCIError("NA",  "Inalid Value provided for enableComputeFrame flag in ndSettings file. BCI will ignore this");
		}
	}

	public int getEnableAutoInstrumentation() {
		return enableAutoInstrumentation;
	}

	public void setEnableAutoInstrumentation(String mode ) { 
		try{
		// 1 maps to ENABLED and 2 maps to ENABLED_ENTRY_EXIT. Every other integer maps to
		// DISABLED. Text that does not parse leaves the previous mode.
		int value = Integer.parseInt(mode.trim());
		if(value == 1){ 
			this.enableAutoInstrumentation = NDBCISettings.FORCED_INSTRUMENTATION_ENABLED;
		} else if(value == 2){
			this.enableAutoInstrumentation = NDBCISettings.FORCED_INSTRUMENTATION_ENABLED_ENTRY_EXIT;
		} else {
			this.enableAutoInstrumentation = NDBCISettings.FORCED_INSTRUMENTATION_DISABLED;
		}
		} catch(Exception ex){
			 NDListener.logBCIError("NA",  "Inalid Value provided for autoInstrumentation flag in ndSettings file. BCI will ignore this");
		}
	}
	
	public boolean isEnableCheckAdapter() {
		return enableCheckAdapter;
	}

	/**
	 * Parses like setEnableComputeFrame: " 1 " gives true, "0" gives false, and "on" is logged and
	 * leaves the current value.
	 */
	public void setEnableCheckAdapter(String enableCheckAdapter) {
		try{
		int value = Integer.parseInt(enableCheckAdapter.trim());
		if(value == 1){ 
			this.enableCheckAdapter = true;
		} else {
			this.enableCheckAdapter = false;
		}
		} catch(Exception ex){
			NDListener.logBCIError("NA",  "Inalid Value provided for enableCheckadapter flag in ndSettings file. BCI will ignore this");
		}
	}
	
	public int getRemoveSafetyNetMode() {
		return removeSafetyNetMode;
	}

	/**
	 * The value is trimmed and compared ignoring case, so " enable " gives 1. Null throws inside
	 * the try, is logged, and keeps the current mode.
	 */
	public void setRemoveSafetyNetMode(String removeSafetyNet) {
		try{
			if ("ENABLE".equalsIgnoreCase(removeSafetyNet.trim())){
				this.removeSafetyNetMode = 1;
			}
			else if ("DISABLE".equalsIgnoreCase(removeSafetyNet.trim())){
				this.removeSafetyNetMode = 0;
			}
			else {
				this.removeSafetyNetMode = 2;
			}
		} catch(Exception ex){
			NDListener.logBCIError("NA",  "Inalid Value provided for removeSafetyNet flag in ndSettings file. BCI will ignore this");
		}
	}
	
	public boolean isEnableJsrInlinerForAll() {
		return enableJsrInlinerForAll;
	}

	/**
	 * Parses like setEnableComputeFrame: only 1 enables, other integers disable, and text that
	 * does not parse keeps the current value.
	 */
	public void setEnableJsrInlinerForAll(String enableJsrInlinerForAll) {
		try{
		int value = Integer.parseInt(enableJsrInlinerForAll.trim());
		if(value == 1){ 
			this.enableJsrInlinerForAll = true;
		} else {
			this.enableJsrInlinerForAll = false;
		}
		} catch(Exception ex){
			NDListener.logBCIError("NA",  "Inalid Value provided for enableJsrInlinerForAll flag in ndSettings file. BCI will ignore this");
		}
	}
	
	public String getBackupNdcHost() {
		return backupNdcHost;
	}

	public void setBackupNdcHost(String backupNdcHost) {
		this.backupNdcHost = backupNdcHost;
	}

	public String getBackupNdcPort() {
		return backupNdcPort;
	}

	public void setBackupNdcPort(String backupNdcPort) {
		this.backupNdcPort = backupNdcPort;
	}
	
	public int getHeartBeatMissCount() {
		return heartBeatMissCount;
	}

	/**
	 * There is no trimming here, so " 20" fails to parse. A value that does not parse, or null, is
	 * logged with its exception and leaves the count unchanged.
	 */
	public void setHeartBeatMissCount(String heartBeatMissCount) {
		try{
		this.heartBeatMissCount = Integer.parseInt(heartBeatMissCount);
		}catch(NumberFormatException ex){
			NDListener.logBCIError(Server.TestRunIDValue, className, "setHeartBeatMissCount", "Exception - ", ex);
		}
	}
	
	public int getHeartBeatInterval() {
		return heartBeatInterval;
	}

	// Seconds are converted into minutes
	public void setHeartBeatInterval(String heartBeatInterval) {
		try {
			// Integer division drops the remainder: "90" gives 1, "150" gives 2, and any value
			// under 60 gives 0.
			this.heartBeatInterval = Integer.parseInt(heartBeatInterval)/60;
		} catch (Exception ex) {
			NDListener.logBCIError(Server.TestRunIDValue, className, "setHeartBeatInterval", "Exception - ", ex);
		}
	}


	public int getHeartBeatTimeOut() {
		return heartBeatTimeOut;
	}
 
	// Seconds are converted into minutes
	public void setHeartBeatTimeOut(String heartBeatTimeOut) {
		try {
			// This uses the same division as the interval: "120" gives 2 and "45" gives 0.
			this.heartBeatTimeOut = Integer.parseInt(heartBeatTimeOut)/60;
		} catch (Exception ex) {
			NDListener.logBCIError(Server.TestRunIDValue, className, "setHeartBeatTimeOut", "Exception - ", ex);
		}
	}
	
	
	
	/**
	 * For heartBeatCount 5, the result is "nd_control_req:action=reconnect;heartBeat 5;\n".
	 */
	public String getControlConnectionHeartBeatMessage(int heartBeatCount) {
		return "nd_control_req:action=reconnect;heartBeat " + heartBeatCount + ";\n"; 
	}
	
	public NDCServerConfig getNdcServers() {
		return ndcServers;
	}
}
