/*
 * Keeps the list of controller servers an agent may connect to, chooses which one is active, and
 * moves to another server after repeated connection failures. Servers live in serverArray, with
 * slot 0 for the primary, slot 1 for a cluster backup and further slots for disaster-recovery
 * backups, while indexServerArray counts the stored entries. connectionRetryFailed counts failures
 * against the retry policy and switches servers once the limit is passed; makeConnectionSuccess
 * resets that count. Control messages from the controller are parsed to update the retry policy,
 * the server state and the agent protocol in use. The chosen host and port are written into
 * NDSettings.ndBCISettings, and the mode flags, retry counter and protocol index are static, so
 * every instance shares them.
 */
package com.dorrerio.ndutils;

public class NDCServerConfig {

  /**
   * Per-instance retry limits, starting at 3 retries and 60000 ms, overwritten by the retryPolicy
   * token of a control message.
   */
  RetryPolicy retrypolicy = new RetryPolicy() ;

  /**
   * Set to true when a backup is added outside cluster mode, and false when a cluster backup is
   * added or the settings are cleared; it decides whether failures rotate through backups.
   */
  static boolean disasterRecoveryState = false;
  public Servers currentActiveServer;
  /**
   * Created lazily with 5 slots and grown by increaseServerArraySize; set back to null by
   * cleareNDCServerSettings.
   */
  public Servers[] serverArray = null;

  /**
   * Number of stored servers, used as the loop bound and as the wrap point in getNextNDCServer. It
   * is a count, not the highest used slot: a backup added while slot 0 is empty sits at slot 1
   * with a count of 1.
   */
  int indexServerArray = 0;
  /**
   * Consecutive failed connection attempts, reset by makeConnectionSuccess and whenever the retry
   * limit is passed.
   */
  static  int retryCounter = 0;

  final static String className = "NDCServerConfig";
  /**
   * Index into the active server's commProtocolArr of the protocol currently used to connect;
   * reset to 0 when servers are cleared or the cluster backup is dropped.
   */
  public static int AgentProtocolIndex = 0;
  public static boolean clusterMode = false;
  public static boolean saasMode = false;

  public boolean isSaasMode() {
    return saasMode;
  }

  /**
   * Turning SaaS mode on also turns cluster mode on, but turning it off leaves cluster mode as it
   * was.
   */
  public void setSaasMode(boolean saasMode) {
    this.saasMode = saasMode;
    if(saasMode){
    	setClusterMode(true);
    }
  }

  public boolean isClusterMode() {
    return clusterMode;
  }

  public void setClusterMode(boolean clusterMode) {
    this.clusterMode = clusterMode;
  }
  
  /**
   * Delegates to the active server, so a server must be selected first or a NullPointerException
   * follows.
   */
  public  int getProtocolPort(int currentAgentProtocolIndex){
  	return currentActiveServer.getProtocolPort(currentAgentProtocolIndex);
  }
  
  public  String getProtocolName(int currentAgentProtocolIndex){
  	return currentActiveServer.getProtocolName(currentAgentProtocolIndex);
  }
  
  /**
   * Expects "name:port", for example "tcp:7892" becomes name "tcp" and port "7892"; a string
   * without a colon throws ArrayIndexOutOfBoundsException. The matched protocol entry also has its
   * port overwritten with the given port.
   */
  public int getIndexOfMatchedProtocol(String protocol){
  	String[] protocols = protocol.split(":");
  	return currentActiveServer.getIndexOfMatchedProtocol(protocols[0], protocols[1]);
  }

  // Decrements the server count, never going below zero.
  public void removeServer(){
  	 indexServerArray--;
  	 if(indexServerArray < 0){
  		 indexServerArray = 0;
  	 }
  }

  /**
   * Returns the stored count, which can differ from the highest occupied slot.
   */
  public int getServerCount(){
  	return indexServerArray;
  }

  /**
   * Handle connection retry fail case
   * 1.If not dr mode and not cluster mode, then do nothing
   * 2.If connections is configured in DR mode then go for next NDC server
   * 3.If connection is configured in cluster mode then go to master(NDC server) 
   */
  public void connectionRetryFailed() {
    try {
      retryCounter++;

      // The switch happens only once the counter is greater than the retry count, so with the
      // default of 3 the fourth consecutive failure triggers it, and the counter starts again at 0
      // for the next round.
      if(retryCounter > retrypolicy.getRetrycount()) {
        retryCounter = 0;

        // With neither DR nor cluster mode only the counter is reset, and the active server stays
        // the same.
        if(disasterRecoveryState || isClusterMode()) {
          int currentIdx = 0;

          // In SaaS mode there is no rotation: unless the active server is already a SaaS server,
          // the shared server list is emptied and replaced by one primary SaaS entry built from
          // the SaaS controller host and port, and the method returns before any host or port is
          // published. A null active server here throws and ends up in the catch block.
          if(isSaasMode()) {
            if(!currentActiveServer.isSaasServer()) {
              NDSettings.ndBCISettings.getNdcServers().cleareNDCServerSettings();
              NDSettings.ndBCISettings.getNdcServers().currentActiveServer = null;
              NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getSaasControllerHost(), NDSettings.ndBCISettings.getSaasControllerPort(), true, true, "");
              Server.handleStoppingCaseAtStopInstrumentCase(isSaasMode());
            }

            if(NDSys.getBCITrace() > 0) {
              NDListener.logBCITrace( Server.TestRunIDValue, "", "", "After retry failure,now will try to connect with SaaS Controller, Host: " + NDSettings.ndBCISettings.getSaasControllerHost() + " ,Port: " + NDSettings.ndBCISettings.getSaasControllerPort());
            }
            return;
          }

          // Without an active server the search starts from index 0, so the next candidate is slot
          // 1, or slot 0 again when only one server is counted.
          if(currentActiveServer != null) {// for current server array  index
            currentIdx =  currentActiveServer.getArrIndex();
          }

          // For example, with a count of 3 and the active server at index 2 the next server is
          // slot 0; from index 0 it is slot 1.
          Servers tmpServer = getNextNDCServer(currentIdx); // get next server(primary/ backup) from server array

          // No switch happens when the next slot is empty or holds the server already in use, as
          // with a single counted server.
          if(null != tmpServer && tmpServer != currentActiveServer) {
            long connectionDuration = 0;

            // The time connected is measured from the last connection timestamp, adjusted by
            // Server.cavEpochDiffTime; it stays 0 when no timestamp was recorded.
            if(NDSettings.ndBCISettings.getLastConnectionTimeStamp() > 0)
              connectionDuration = System.currentTimeMillis() - Server.cavEpochDiffTime - NDSettings.ndBCISettings.getLastConnectionTimeStamp();

            NDSettings.ndBCISettings.setDuration(connectionDuration);
            currentActiveServer = tmpServer;

            // In cluster mode without DR, switching drops the slot-1 backup from the array and
            // from the count, clears the actual host and port, resets the protocol index and sets
            // request type 3, so later rotations see only the remaining entries.
            if(isClusterMode() && (serverArray[1] != null) && !disasterRecoveryState) {
              NDSettings.ndBCISettings.setActualHost("");
              NDSettings.ndBCISettings.setActualPort("");
              AgentProtocolIndex = 0;
              serverArray[1] = null;
              NDSettings.ndBCISettings.setRequestType(3);// set backup request type 3 for cluster mode
              indexServerArray--;
            }

            // Publishes the new server so the connection code reads its host and port, and raises
            // Server.isNDCServerSwitched to signal the change.
            NDSettings.ndBCISettings.setNDCHost(currentActiveServer.getNdcHost());
            NDSettings.ndBCISettings.setNDCPort(currentActiveServer.getPort());

            Server.isNDCServerSwitched = true;
            if(NDSys.bciTraceLevel > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDCServer switched. current Active Server index"+currentActiveServer.getArrIndex()+"clusterMode - " + isClusterMode() +"current Active server- " + currentActiveServer+", retryPolicy-"+ retrypolicy);
          }
        }
      }

      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace( Server.TestRunIDValue, "", "", "retryCounter -"+retryCounter+", disasterRecoveryState - "+disasterRecoveryState+", retryPolicy - "+retrypolicy+", currentActiverServer - "+currentActiveServer);
    } catch(Exception e) {
      // Any exception during the switch falls back to the primary in slot 0, with the same cluster
      // cleanup as in the normal path.
      currentActiveServer =  serverArray[0];

      if(isClusterMode() && (serverArray[1] != null)) {
        NDSettings.ndBCISettings.setActualHost("");
        NDSettings.ndBCISettings.setActualPort("");
        AgentProtocolIndex = 0;
        serverArray[1] = null;
        NDSettings.ndBCISettings.setRequestType(3);// set backup request type 3 for cluster mode
        indexServerArray--;
      }
    }
  }
  /**
   * Advances to the next server in response to a DR failure message; returns true only when a
   * different, non-null server became active, and false on any exception, in which case the active
   * server is left unchanged because the assignment never completes.
   */
  public  boolean handleDRFailedMessageFromNDC(){
  	
  	 try{
  		 
  		 int currentIndex = 0;
  		  if(currentActiveServer != null){
  			  currentIndex =  currentActiveServer.getArrIndex();
  		  }
  		 
  		 Servers tmpServer = currentActiveServer ;
  		 
  		 currentActiveServer = getNextNDCServer(currentIndex);
  		 
  		 if(NDSys.bciTraceLevel > 0)
  		    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDRFailedMessageFromNDC :: currentIndex -"+currentIndex+", currentActiveServer"+currentActiveServer);
  		 
  		 // For example, with only one counted server getNextNDCServer wraps to that same server
  		 // and no switch is reported.
  		 if(tmpServer == currentActiveServer)
  			return false;
  		 
  		 // getNextNDCServer can return an empty slot. In that case the previous server is kept,
  		 // and no switch is reported.
  		 if(currentActiveServer == null){
  			 currentActiveServer = tmpServer;
  			 return false;
  		 }
  		 
  		 NDSettings.ndBCISettings.setNDCHost(currentActiveServer.getNdcHost());
  		 NDSettings.ndBCISettings.setNDCPort(currentActiveServer.getPort());
  		 Server.isNDCServerSwitched = true;
  		 return true;
  	 }catch(Exception ex){
  		 return false;
  	 }
  }

  // get agent supported active protocol index
  public int getActiveProtocolIndex(){
  	return AgentProtocolIndex;
  }

  // set agent supported active protocol index
  public void setActiveProtocolIndex(int activeProtocolIndex){
  	this.AgentProtocolIndex = activeProtocolIndex;
  }

  // get the next ndc server in the array, wrapping around to the first one.
  public Servers getNextNDCServer(int currentServerIndex){

    // The wrap uses the count, not the array length, so slots past the count are never returned.
    // For example, count 3: index 1 gives slot 2 and index 2 gives slot 0. The returned slot can
    // be null.
    if((currentServerIndex + 1) >= indexServerArray) {
      currentServerIndex = 0;
    } else {
      currentServerIndex = currentServerIndex + 1;
    }

    return serverArray[currentServerIndex];
  }

  public Servers getPrimaryNDCServer(){

    // Returns the first counted entry flagged primary, or null when there is none, including when
    // serverArray is still null and the count is 0.
    for(int i = 0; i < indexServerArray; i++) {
      Servers ndcServer = serverArray[i];

      if(ndcServer != null && ndcServer.isPrimary) {
        return ndcServer;
      }
    }
    return null;
  }

  public void makeConnectionSuccess() {
    // Resets the failure count so the next failure starts a new round toward the retry limit.
    retryCounter = 0;
  }

  public void addNDCServers(String host, String port, boolean isPrimaryServer) {
    // Adds a non-SaaS server with no named protocol, so the first configured protocol takes the
    // server port.
    addNDCServers(host, port, isPrimaryServer, false, "");
  }

  public void addNDCServers(String host, String port, boolean isPrimaryServer, boolean isSaasServer, String protocolName){
  	// An exception from the Servers constructor, such as an invalid backup port, is caught below
  	// and the server is not added.
  	try{
  		// The current count, or one past it outside cluster mode while slot 0 is still empty,
  		// becomes the server's array index. The constructor forces 0 for a
  		// primary and turns 0 into 1 for a backup.
  		int newIndex = indexServerArray;
  		if(!isClusterMode() && serverArray != null && serverArray[0] == null)
  			newIndex++;
  		Servers ndcServer =  new Servers(host, port, isPrimaryServer, newIndex, isSaasServer);
  		ndcServer.setPrimary(isPrimaryServer);
  		
  		int port_int = ndcServer.getPort();
  		// Rebuilds the protocol list from configuration; a non-empty protocolName gives that
  		// protocol the server port, otherwise the first listed protocol gets it.
  		ndcServer.setAgentCommProtocol(isPrimaryServer, port_int, isSaasServer, protocolName);
  		
  		NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDCServer:---" + ndcServer + ", Ignoring it");

  		if(null == serverArray)
  			serverArray = new Servers[5];

    // Check duplicate server entry add.
  		for(int i=0; i < indexServerArray; i++) {
  			// Equality compares only host and port, so the same host on another port is accepted;
  			// only slots within the count are checked.
  			if(ndcServer.equals(serverArray[i])) {
  				if(NDSys.getBCITrace() > 0)
  					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Duplicate entry of NDCServer:"+ndcServer + ", Ignoring it");

  				return;
  			}
  		}

  		// Grows the array before storing. A DR backup is placed at its arrIndex, which equals the
  		// current count, or one past it while slot 0 is empty.
  		if(ndcServer.arrIndex >= serverArray.length)
  			increaseServerArraySize(ndcServer.arrIndex);

  		// If configured in cluster mode then add at index 1 else at index 0.
  		// If server is standby then add at index 1 else add at index 0.Ignore the index value (zero value) defined in arrIndex
  		// If multiple backup servers are defined then add them at their index in the array
  		
  		if(isClusterMode() && !isPrimaryServer) {
  			serverArray[1] = ndcServer;
  			disasterRecoveryState = false;

  			if(NDSys.getBCITrace() > 0)
  				NDListener.logBCITrace( Server.TestRunIDValue, "", "", "cluster mode set true, NDCServer - " + ndcServer);
  		} else if(!isPrimaryServer){
  			// A backup outside cluster mode turns on DR state and is stored at its own index, so
  			// several backups fill slots 1, 2, and so on as the count grows.
  			disasterRecoveryState = true;
  			serverArray[ndcServer.arrIndex] = ndcServer;

  			if(NDSys.getBCITrace() > 0)
  				NDListener.logBCITrace( Server.TestRunIDValue, "", "", "disasterRecoverState set true, NDCServer - " + ndcServer);
  		} else {
  			// A new primary always replaces slot 0 without changing the count.
  			if(serverArray[0] != null)
  				indexServerArray--;
  			serverArray[0] = ndcServer;
  		}

  		// Every stored server raises the count; for a replaced primary this cancels the earlier
  		// decrement, so a count of 1 stays 1.
  		indexServerArray++;

  		if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " addNDCServers()-Added Server details are- host is:"+host+"Port is:"+port+"isPrimaryServer:"+isPrimaryServer+"indexServerArray:"+indexServerArray);

  		if(NDSys.getBCITrace() > 0) {
  			try {
  				// The inclusive bound also reaches one slot past the count, such as a backup
  				// stored at slot 1 while the count is 1; an out-of-range read is swallowed by the
  				// inner catch.
  				for(int i=0; i<= indexServerArray; i++) {
  					if((serverArray[i] != null) && (NDSys.bciTraceLevel > 0))
  						NDListener.logBCITrace( Server.TestRunIDValue, "", "", "NDCServer Index" + i + " host : " + serverArray[i].ndcHost + ", port : " + serverArray[i].ndcport);
  				}
  			} catch(Exception e) {
  			}
  		}
  	} catch (Exception e){
  		// Any failure is logged and the server is skipped; nothing is thrown to the caller.
  		if(NDSys.bciTraceLevel > 0)
        	NDListener.logBCIError(Server.TestRunIDValue, className, "", "Error in Adding Server details are- host is:"+host+"Port is:"+port+"isPrimaryServer:"+isPrimaryServer+"indexServerArray:"+indexServerArray, e);
  		NDListener.logBCITrace( Server.TestRunIDValue, "", "", " NDCServer:---" + ", Ignoring it");
  	}
  }

  /**
   * Grows the array by doubling plus one until the index fits: length 5 with index 5 gives 11, and
   * index 12 gives 23. Existing entries keep their slots.
   */
  private void increaseServerArraySize(int serverIndex) {
    if(NDSys.bciTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", className + "::increaseServerArraySize : arrayIndex -"+ serverIndex);

    int arraySize = serverArray.length;
    while(arraySize <= serverIndex)
      arraySize = (arraySize*2) + 1;

    Servers[] tmpArray = new Servers[arraySize];

    for(int i=0; i<serverArray.length; i++)
    {
      tmpArray[i] =  serverArray[i];
    }

    serverArray = tmpArray;
    return;
  }

  /**
   * Clears the list, count, protocol index and DR flag, but leaves the active server, retry
   * counter and cluster and SaaS flags as they are.
   */
  public void cleareNDCServerSettings(){
  	if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace( Server.TestRunIDValue, "", "", className + "::clearNDCServerSettings");

  	serverArray = null;
  	indexServerArray = 0;
  	AgentProtocolIndex = 0;
  	disasterRecoveryState = false;
  }

  public RetryPolicy getRetryPolicy() {
    return retrypolicy;
  }

  /**
   * Chooses the active server in a fixed order: with none chosen it ensures a primary in slot 0
   * from the settings host and port, then single mode forces slot 0, and cluster mode without DR
   * prefers the backup in slot 1. The result is then published to the settings.
   */
  public void updateNDCServerSettings() {
    // check ndc mode(DR or Cluster) configure in properties file. If no then go to single ndc mode
    // If DR mode then set first server Primary and second server Backup
    // set current active server
    if(null == currentActiveServer) {
      if(serverArray == null)
        serverArray = new Servers[5];

      if((serverArray != null) && (serverArray[0] == null)) {
        // The primary comes from the configured host and port, with the port turned into a string
        // for the constructor.
        addNDCServers(NDSettings.ndBCISettings.getNDCHost(), NDSettings.ndBCISettings.getNDCPort() + "", true);
      }

      if((serverArray != null) && null != serverArray[0])
          currentActiveServer = serverArray[0];
    }

    // Outside cluster and DR mode the primary in slot 0 is chosen every time this runs.
    if(!isClusterMode() &&  !(disasterRecoveryState) && (null != serverArray) && (null != serverArray[0]))
          currentActiveServer = serverArray[0];

    if(isClusterMode() && (serverArray[1] != null) && !(disasterRecoveryState)) { // server is NDC2 if server at index 1
      currentActiveServer = serverArray[1];

      if(NDSys.bciTraceLevel > 2)
        NDListener.logBCITrace( Server.TestRunIDValue, "", "", "current active server array index "+ currentActiveServer.arrIndex);
    }

    if(null != currentActiveServer) {
      // In cluster mode the request type follows whether the current active server is primary or not.
      if(currentActiveServer.isPrimary && (NDSettings.ndBCISettings.getRequestType() == 2) && isClusterMode()) {
        NDSettings.ndBCISettings.setRequestType(3);// if current active server is primary then request type will be 3 for backup server
      } else if(!(currentActiveServer.isPrimary) && (NDSettings.ndBCISettings.getRequestType() != 2) && isClusterMode())
        NDSettings.ndBCISettings.setRequestType(2); // if current active server is backup then request type will be 2

      // Publishes the chosen server so the connection code uses its host and port.
      NDSettings.ndBCISettings.setNDCHost(currentActiveServer.getNdcHost());
      NDSettings.ndBCISettings.setNDCPort(currentActiveServer.getPort());
    }

  }

  public void setAgentProtocolListForEachServer(){
  	try {
  		if(serverArray != null){
  			if(NDSys.bciTraceLevel > 0)
  		        NDListener.logBCITrace( Server.TestRunIDValue, "", "", "total no of server" + indexServerArray);
  			
  			// Rebuilds every counted server's protocol list from the configured protocol string. An
  			// empty slot within the count (slot 0 before a primary is added) is passed over.
  			for(int i=0;i<indexServerArray;i++){
  				if(serverArray[i] == null) continue;
  				boolean isPrimary = serverArray[i].isPrimary();
  				int port = serverArray[i].getPort();
  				// Passing an empty protocol name means the first configured protocol takes the
  				// server's own port.
  				serverArray[i].setAgentCommProtocol(isPrimary,port, serverArray[i].isSaasServer(), "");
  			}
  		} else {
  			if(NDSys.bciTraceLevel > 0)
  		        NDListener.logBCITrace( Server.TestRunIDValue, "", "", "total no of server" + indexServerArray);
  		}
  	} catch (Exception ex){
  		if(NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setAgentProtocolListForEachServer", "exception ocuured-", ex);
  	}
  }

  public  void setProtocolsForChildServer(){
  	
  	// If Server Array has at least 2 servers then give the protocol matching the actual server protocol the port of the server at index 1.
  	if (indexServerArray >= 2) {
  		
  		if(serverArray[1] != null){
  			int port = serverArray[1].getPort();
  			Servers.CommProtocol[] commProtocolArr = serverArray[1].getCommProtocolArr(); 
  			// Names are compared without case, and every entry matching the actual protocol gets
  			// the slot-1 server port.
  			for(int i=0; i<commProtocolArr.length; i++){
  				if(commProtocolArr[i].getProtocolName().equalsIgnoreCase(NDSettings.ndBCISettings.getActualServerProtocolInCluster())){
  					commProtocolArr[i].setPort(port + "");
  					if(NDSys.bciTraceLevel > 0)
  				        NDListener.logBCITrace( Server.TestRunIDValue, "", "", "Port updated in child communication protocol list, updated port for actual server : "+port+" ,Protocol is : " + commProtocolArr[i].getProtocolName());
  				}
  			}
  		}
  	}
  }

  public Servers getCurrentActiveServer() {
    return currentActiveServer;
  }

  /**
   * Returns true when the control connection was closed because the controller's protocol or port
   * differs from the one in use, and false otherwise. The controller's list is walked in order and
   * the first protocol also known to the agent decides the outcome. Only the supportedProtocols
   * token is read; other tokens are skipped.
   */
  public boolean setProtocolFromResponseMessage(String clientMessage)
  {
  	try {
  		String[] tokenizedMsg;

  		tokenizedMsg = clientMessage.split(";");

  		for(String token : tokenizedMsg)   

  		{

  			if(!"".equals(token) && (null != token)) {
  				if (token.startsWith("supportedProtocols=")){

  					Server server =new Server();
  					String clientMsgArr[] = token.split("=");
  					// A token of just "supportedProtocols=" splits into one element, so the method
  					// reports failure and returns false.
  					if (clientMsgArr.length < 2){
  						if(NDSys.bciTraceLevel > 0)
  				        	NDListener.logBCIError(Server.TestRunIDValue, className, "setProtocolFromResponseMessage", "clientMessage is not corrrect");
  						return false;
  					}
  					// The raw list is stored so OverrideArrayFromResponseMessage can apply its
  					// ports again later.
  					NDSettings.ndBCISettings.setNdcControlConnectionRepMessage(clientMsgArr[1]);

  					String[] supportedProtocolArray = clientMsgArr[1].trim().split(",");//get NDC communication protocol list

  					if(NDSys.bciTraceLevel > 0)
  		            	NDListener.logBCITrace( Server.TestRunIDValue, "", "", "NDC Supported Protocol List- " + clientMsgArr[1]);

  					//get Agent communication protocol
  					int ActiveAgentProtocolIndex = NDSettings.ndBCISettings.getNdcServers().getActiveProtocolIndex();
  					if(NDSys.bciTraceLevel > 0)
  			  			NDListener.logBCITrace( Server.TestRunIDValue, "", "", "Current connected Acive Agent protocol- " + NDSettings.ndBCISettings.getNdcServers().getProtocolName(ActiveAgentProtocolIndex));
  					
  					if(NDSys.bciTraceLevel > 0)
  			  			NDListener.logBCITrace( Server.TestRunIDValue, "", "", "Current connected Active Agent protocol Port- " + NDSettings.ndBCISettings.getNdcServers().getProtocolPort(ActiveAgentProtocolIndex));

  					//Match agent protocol list and ndc protocol list 
  					for(int i = 0; i < supportedProtocolArray.length; i++){
  						// The port is read before the match call because getIndexOfMatchedProtocol
  						// overwrites the matched entry's port with the controller's value, and the
  						// two are compared afterwards.
  						int port = NDSettings.ndBCISettings.getNdcServers().getProtocolPort(ActiveAgentProtocolIndex); //port for current connected curernt protocol
  						int ProtocolIndex = NDSettings.ndBCISettings.getNdcServers().getIndexOfMatchedProtocol(supportedProtocolArray[i]);// Get matched protocol index from all protocol list
  						if(NDSys.bciTraceLevel > 0)
              NDListener.logBCITrace( Server.TestRunIDValue, "", "", "ActiveAgentProtocolIndex- " + ActiveAgentProtocolIndex);
  						if(ProtocolIndex != -1) {
  							// The active protocol index moves to the match before the decision, so
  							// it already points at the new protocol when the connection is closed.
  							NDSettings.ndBCISettings.getNdcServers().setActiveProtocolIndex(ProtocolIndex);
  							if(NDSys.bciTraceLevel > 0)
                  NDListener.logBCITrace( Server.TestRunIDValue, "", "", "MatchedAgentProtocolIndex- " + ProtocolIndex);

  							// For example, active index 0 is TCP and the controller lists WS:80
  							// matching index 1: the index changes, the connection is closed and
  							// true is returned.
  							if(ActiveAgentProtocolIndex != ProtocolIndex) { // if both active agent protocol and matched protocol index are not same
  								server.closeCurrentControlConnection();
  								if(NDSys.bciTraceLevel > 0)
  									NDListener.logBCITrace( Server.TestRunIDValue, "", "", "NDC Protocol- " + (supportedProtocolArray[i])
  										+ "  and " + "Current connected  Agent protocol " +NDSettings.ndBCISettings.getNdcServers().getProtocolName(ActiveAgentProtocolIndex)
  										+ "are not same so control connection broken-");	
  								if(NDSys.bciTraceLevel > 0)
  									NDListener.logBCITrace( Server.TestRunIDValue, "", "", "Switching Protocol-");
  								return true;
  							} else if(ActiveAgentProtocolIndex == ProtocolIndex) {
  								// Same protocol but a new port, for example 7892 before and 7893
  								// from the controller, also closes the connection; equal ports
  								// keep it open and return false.
  								if(port != NDSettings.ndBCISettings.getNdcServers().getProtocolPort(ProtocolIndex)) { // if port are not same
  									server.closeCurrentControlConnection();
  									if(NDSys.bciTraceLevel > 0)
  										NDListener.logBCITrace( Server.TestRunIDValue, "", "", "NDC Protocol- " + (supportedProtocolArray[i])
  											+ "  and " + "Current connected  Agent protocol" +NDSettings.ndBCISettings.getNdcServers().getProtocolName(ActiveAgentProtocolIndex)
  											+ "  are same-");
  									if(NDSys.bciTraceLevel > 0)  
  										NDListener.logBCITrace( Server.TestRunIDValue, "", "", "NDC Protocol Port-" + NDSettings.ndBCISettings.getNdcServers().getProtocolPort(ProtocolIndex)
  											+ " and " + "Current connected  Agent protocol Port" + port + " are not same so control connection broken-");
  									return true;
  								} else {
  									if(NDSys.bciTraceLevel > 0)
  										NDListener.logBCITrace( Server.TestRunIDValue, "", "", "NDC Protocol Port-" + NDSettings.ndBCISettings.getNdcServers().getProtocolPort(ProtocolIndex)
  											+ " and " + "Current connected Active Agent protocol Port" + port +" are same so control connection persist.");
  									return false;
  								}
  							}
  						} else {
  							if(NDSys.bciTraceLevel > 0)	
  								NDListener.logBCITrace( Server.TestRunIDValue, "", "", "NDC protocol-"+(supportedProtocolArray[i])+"is not in Agent supported protocol list so moving");
  						}
  					}

  					//If NDC protocol List is not in agent protocol List than agent protocol will not be change								
  					if(NDSys.bciTraceLevel > 0)
  						NDListener.logBCITrace( Server.TestRunIDValue, "", "", "WARNING:-" + "NDC Protocol- " + (java.util.Arrays.toString(supportedProtocolArray)) + "  are not in Agent communication protocol list.---so Control Connection will Persist-");
  				}
  			}
  		}
  	} catch(Exception ex) {
  		if(NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setProtocolFromResponseMessage", " Exception occured-", ex);
  	}

  	return false;
  }

  /**
   * Applies the stored controller protocol list again so each matched entry of the active server
   * takes the controller's port; the protocol index is not changed. An empty, null or "NA" message
   * does nothing.
   */
  public void OverrideArrayFromResponseMessage(){
  	try{
  		String token = NDSettings.ndBCISettings.getNdcControlConnectionRepMessage();
  		if("".equals(token) || (null == token) || "NA".equals(token))
  			return;


  		String[] supportedProtocolArray = token.trim().split(",");//get NDC communication protocol list
  		for(int i = 0; i < supportedProtocolArray.length; i++){

  			NDListener.logBCITrace( Server.TestRunIDValue, "", "", "Before Array override - index is -" + AgentProtocolIndex);
  			NDSettings.ndBCISettings.getNdcServers().getIndexOfMatchedProtocol(supportedProtocolArray[i]);// overrides the port of the matched protocol
  			NDListener.logBCITrace( Server.TestRunIDValue, "", "", "After Array override - index is -" + AgentProtocolIndex);
  		}
  	} catch(Exception ex){
  		if(NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, className, "OverrideArrayFromResponseMessage", " Exception occured-", ex);
  	}
  }

  /**
   * Reads "state=" and "retryPolicy=" tokens from a control message; nothing is done without an
   * active server.
   */
  public void setPolicyFromResponseMessage(String clientMessage) {
    try {
      NDListener.logBCITrace( Server.TestRunIDValue, "", "", "the current Active server is -" + currentActiveServer);
      if(currentActiveServer == null)
        return;

      // If the message is : "supportedProtocol=tcp:7892;" then tokenisedMsg will have 1 member;
      // if the message is : "state=0;supportedProtocols=http:443,tcp:7897,http:80;" then tokensisedMsg will have 3 members; 
      String[] tokenizedMsg;
      tokenizedMsg = clientMessage.split(";");

      for(String token : tokenizedMsg) {
        if(!"".equals(token) && (null != token)) {
          if(token.startsWith("state=")) {

            // For example, "state=0" stores 0 in the active server. "state=" has no value, so the
            // lookup throws and the catch block ends processing of the remaining tokens.
            String stateArray[] = token.split("=");

            if(stateArray != null) {
              String serverState = stateArray[1];
              getCurrentActiveServer().setState(serverState);
            }
          } else if(token.startsWith("retryPolicy=")) {
            String[] retryPolicyArray = token.split("=");

            //retry policy sequence
            /*
	    	  1. connection.retry.count
	    	  2. connection.retry.interval(in sec)
	    	  3. heartbeat.miss.count
	    	  4. heartbeat.interval (in sec)
	    	  5. heartbeat.timeout(in sec)
	    	  Here values were separated by % and like this : 1%2%3%4%5
             */

            String policy = retryPolicyArray[1];

            // For example, "3%10%2%30%60" sets 3 retries, a 10000 ms interval, 2 missed
            // heartbeats, a 30 heartbeat interval and a 60 timeout; the heartbeat values are
            // passed on as strings, and missing trailing values leave the old settings.
            String[] retryPolicyArraytmp = policy.split("%");

            if(retryPolicyArraytmp.length > 1) {		// ignores messages carrying a single value like retryPolicy=0
              getRetryPolicy().setRetrycount(retryPolicyArraytmp[0]);
              getRetryPolicy().setRetryInterval(retryPolicyArraytmp[1]);
              if(retryPolicyArraytmp.length > 2)
                NDSettings.ndBCISettings.setHeartBeatMissCount(retryPolicyArraytmp[2]);
              if(retryPolicyArraytmp.length > 3)
                NDSettings.ndBCISettings.setHeartBeatInterval(retryPolicyArraytmp[3]);
              if(retryPolicyArraytmp.length > 4)
                NDSettings.ndBCISettings.setHeartBeatTimeOut(retryPolicyArraytmp[4]);

            } else {
              if(NDSys.bciTraceLevel > 0)
                NDListener.logBCITrace( Server.TestRunIDValue, "", "", "Message is invalid-"+clientMessage);
            }
          }
        }
      }
    } catch(Exception ex) {
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, className, "setPolicyFromResponseMessage", "Exception while parsing retry policy from control message", ex);
    }
  }
  
  /**
   * Retry limits used by connectionRetryFailed; the setters parse strings and keep the previous
   * value when parsing fails.
   */
  public static class RetryPolicy {
    int retryCount = 3;
    int retryInterval = 60000;			// in milli seconds

    @Override
    public String toString() {
      return "[count:" + retryCount + ",Interval: " + retryInterval+ "]";
    }

    public int getRetrycount() {
      return retryCount;
    }

    public void setRetrycount(String retrycount) {
      try {
        this.retryCount = Integer.parseInt(retrycount);
      } catch(NumberFormatException ex) {
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCIError(Server.TestRunIDValue, className, "setRetrycount", "Exception - ", ex);
      }
    }

    public int getRetryInterval() {
      return retryInterval;
    }

    public void setRetryInterval(String retryInterval) {
      try {
        // The message gives seconds, stored as milliseconds: "10" becomes 10000.
        this.retryInterval = Integer.parseInt(retryInterval)* 1000;
      } catch(Exception ex) {
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCIError(Server.TestRunIDValue, className, "setRetryInterval", "Exception - ", ex);
      }
    }
  }

  /**
   * One controller endpoint: host, port, state, its slot in serverArray, primary and SaaS flags,
   * and the list of protocols the agent may use with it.
   */
  public static class Servers {
    private String ndcHost = "";
    private int ndcport = IConstants.DEFAULT_NDC_PORT;
    /**
     * Starts as 1 for a primary and 0 for a backup, and is later replaced by the value from a
     * state token.
     */
    private int state = 1;
    private int arrIndex = 0;

    public CommProtocol commProtocolArr[] = null;

    boolean isPrimary;
    boolean isSaasServer = false;

    public boolean isSaasServer() {
      return isSaasServer;
    }



    public void setSaasServer(boolean isSaasServer) {
      this.isSaasServer = isSaasServer;
    }



    public boolean isPrimary() {
      return isPrimary;
    }

    public void setPrimary(boolean isPrimary) {
      this.isPrimary = isPrimary;
    }
		
    /**
     * Finds the first protocol whose name matches without case, overwrites its port with the given
     * one and returns its index; returns -1 when none matches or on an exception.
     */
    public int getIndexOfMatchedProtocol(String protocol , String port){
    	try{
    		for(int i = 0; i < commProtocolArr.length; i++){
    			if(commProtocolArr[i].getProtocolName().equalsIgnoreCase(protocol)){
  				  	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "object " + commProtocolArr[i].getProtocolName()+":"+commProtocolArr[i].getPort()+ " Return index -"+i);
    				commProtocolArr[i].setPort(port);
    				return i;
    			}
    		}	
    		return -1;
    	}catch(Exception ex){
      		NDListener.logBCIError(Server.TestRunIDValue, "Servers", "getIndexOfMatchedProtocol", "Exception occured",ex);
    		return -1;
    	}
    }
    
    /**
     * An index past the end falls back to entry 0; for example, with 2 entries index 3 returns the
     * first entry's port. A negative index throws.
     */
    public int getProtocolPort(int index){
    	if(commProtocolArr.length > index)
    		return commProtocolArr[index].getPort();
    	else {
    		return commProtocolArr[0].getPort();
    	}
    }
    
    public String getProtocolName(int index){
      // Logs the whole protocol list on every call before looking up the name, with the same
      // fallback to entry 0 as getProtocolPort.
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " the array size is " + commProtocolArr.length);
      for(int i=0; i< commProtocolArr.length; i++) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " the protocol is- " + commProtocolArr[i].getProtocolName());
      }
    	if(commProtocolArr.length > index)
    		return commProtocolArr[index].getProtocolName();
    	else {
    		return commProtocolArr[0].getProtocolName();
    	}
    }
    
    
    public CommProtocol[] getCommProtocolArr() {
      return commProtocolArr;
    }

    public void setCommProtocolArr(CommProtocol[] commProtocolArr) {
      this.commProtocolArr = commProtocolArr;
    }


    public String getNdcHost() {
      return ndcHost;
    }

    public void setNdcHost(String ndcHost) {
      this.ndcHost = ndcHost;
    }

    public int getPort() {
      return ndcport;
    }

    public void setNdcPort(int port) {
      this.ndcport = port;
    }

    public int getState() {
      return state;
    }

    public void setState(String state) {
      try {
        this.state = Integer.parseInt(state);
      } catch(NumberFormatException nfe) {
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCIError(Server.TestRunIDValue, className, "setState", "Invalid state in control message", nfe);
      }
    }

    @Override
    public boolean equals(Object obj) {
// Valid case: -- ndcServer=host1:port1,host2:port2, different host & different port
// Valid case: -- ndcServer=host1:port1,host1:port2, same host & different port
// Valid case: -- ndcServer=host1:port1,host2:port1, different host & same port
// Not Valid Case: -- ndcServer=host1:port1,host1:port1, same host and same port

      try {

        // Servers are equal when host and port match; primary flag, slot and protocols are
        // ignored.
        if(!(obj instanceof Servers))
          return false;

        Servers object = (Servers)obj;

        if(!ndcHost.equals(object.ndcHost) || ndcport != object.ndcport)
          return false;

        return true;
      } catch(Exception ex) {
        return false;
      }
    }

    @Override
    public String toString() {
      return "[Host:"+ ndcHost+",port:"+ndcport+","+(isPrimary?"Primary":"Backup")+",arrIdx - "+arrIndex+"]";
    }

    public int getArrIndex() {
      return arrIndex;
    }

    /**
     * The state argument marks a primary. An out-of-range or unparsable port falls back to the
     * default for a primary (the WSS default for SaaS) and also writes it to the settings, while
     * for a backup it throws, for example "Invalid NDC port range - 70000".
     */
    public Servers(String host, String port, boolean state, int arrIndex, boolean isSaasServer) throws Exception {
      this.ndcHost= host;
      int defaultPort;
      if(isSaasServer) {
        defaultPort = Integer.parseInt(IConstants.DEFAULT_WSS_PORT);
      } else {
        defaultPort = IConstants.DEFAULT_NDC_PORT;
      }
      try {
        int portAsInt = Integer.parseInt(port);
        if(portAsInt < 1 || portAsInt >= 65536) {
          if(state) {
            NDListener.logBCIError(Server.TestRunIDValue, className, "Constructor", "Invalid Port for Primary Server, default port number("+defaultPort+") is applied.");
            this.ndcport = defaultPort;
            NDSettings.ndBCISettings.setNDCPort(defaultPort);
          } else {
            throw new Exception("Invalid NDC port range - "+port);
          }
        } else {
          this.ndcport = portAsInt;
        }
      } catch(NumberFormatException nfe) {
        if(state) {
          NDListener.logBCIError(Server.TestRunIDValue, className, "Constructor", "Invalid Port for Primary Server, default port number("+defaultPort+") is applied.");
          this.ndcport = defaultPort;
          NDSettings.ndBCISettings.setNDCPort(defaultPort);
        } else {
          throw new Exception("Garbage port value configured - "+port);
        }
      }

      // The raw port is parsed again for the initial protocol entry, so it may hold a value the
      // range check replaced, such as 0; when parsing fails the entry keeps its default port.
      CommProtocol cp = new CommProtocol();
      try {
        cp.port = Integer.parseInt(port);
      } catch(Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, className, "Constructor", "Exception in parsing port");
      }
      this.commProtocolArr = new CommProtocol[1];
      this.commProtocolArr[0] = cp;
      this.state = state?1:0;

      // A primary always sits in slot 0 and a backup never does, so a backup given index 0 moves
      // to slot 1.
      if(state)
        arrIndex = 0;
      else if(arrIndex == 0)
        arrIndex = 1;

      this.arrIndex = arrIndex;
      isPrimary = state;
      this.isSaasServer = isSaasServer;
    }
		
    public void setAgentCommProtocol(boolean isPrimary, int serverPort) {
      setAgentCommProtocol(isPrimary, serverPort, false, "");
    }

    public void setAgentCommProtocol(boolean isPrimary, int serverPort, boolean isSaasServer, String protocolName){
    	try{
        // URL-encoded commas ("%2C") are turned into commas, and the decoded string is written
        // back to the settings before splitting.
        if(NDSettings.ndBCISettings.getNdcCommProtocol().trim().contains("%2C")) {
          NDSettings.ndBCISettings.setNdcCommProtocol(NDSettings.ndBCISettings.getNdcCommProtocol().trim().replace("%2C", ","));
        }
        String[] protocolArray;
        if(isSaasServer) {
          protocolArray = NDSettings.ndBCISettings.getSaasCommProtocol().trim().split(",");
        } else {
          protocolArray = NDSettings.ndBCISettings.getNdcCommProtocol().trim().split(",");
        }
    		this.commProtocolArr = new CommProtocol[protocolArray.length];
    		Server.NDCProtocol protocolList[] = Server.NDCProtocol.values();
    		for(int i = 0; i < protocolArray.length; i++){
    			String[] tempProtocol = protocolArray[i].split(":");
    			CommProtocol cp = new CommProtocol();
    			if(tempProtocol.length > 0){
    				// An unknown protocol name is only logged; it is still stored as an entry
    				// below.
    				for(int j=0; j<protocolList.length; j++){
    					if(tempProtocol[0].equalsIgnoreCase(protocolList[j].name())){
    						break;
    					}
    					
    					if(j == protocolList.length -1){
    						NDListener.logBCIError(Server.TestRunIDValue, className, "setAgentCommProtocol", "Undefined Protocol is given, which is not correct");
    					}
    				}
    				
    				cp.setProtocolName(tempProtocol[0].toUpperCase());

    				// A protocol named by the caller gets the server port, whatever its position
    				// in the list.
    				if(!"".equals(protocolName) && cp.getProtocolName().equalsIgnoreCase(protocolName)) { // if protocol name is available than set port
    					cp.setPort(serverPort + "");
    					if(NDSys.bciTraceLevel > 0)
	    					NDListener.logBCITrace( Server.TestRunIDValue, "", "", "Updated Port " + serverPort +" for protocol " + cp.getProtocolName() + " ,For server : "+toString());
    				} else { // otherwise the first protocol takes the server port
    					// The first entry always uses the server port; a port written beside it in
    					// the configuration is only compared, and a mismatch logs a warning.
    					if(i == 0){
    						if(tempProtocol.length == 2){ // if port is also supplied with protocol string then verify port
    							if(isPrimary && !(serverPort + "").equals(tempProtocol[1])){ //If server is primary then compare server side port with agent side
    								NDListener.logBCIError(Server.TestRunIDValue, className, "setAgentCommProtocol","WARNING:Agent Side and NDC side Port not matched ");
    							} else if(!isPrimary && !(serverPort + "").equals(tempProtocol[1])){ //If server is slave then compare server side port with agent side
    								NDListener.logBCIError(Server.TestRunIDValue, className, "setAgentCommProtocol","WARNING:Agent Side given Backup NDC port and NDC side Port not matched ");
    							}
    						}
    						cp.setPort(serverPort + "");
    					}else{
    						// Later entries take their configured port, or the default for TCP, WS
    						// or WSS when none is given; other names keep the CommProtocol
    						// default. For example, "tcp:7892,ws,wss:443" with server port 7891
    						// gives TCP 7891 with a warning, WS on its default, and WSS 443.
    						if(tempProtocol.length == 2){
    							cp.setPort(tempProtocol[1]);
    						}else{
    							if(Server.NDCProtocol.TCP.name().equalsIgnoreCase(tempProtocol[0])){
      								cp.setPort(IConstants.DEFAULT_TCP_PORT);
      							}else if(Server.NDCProtocol.WS.name().equalsIgnoreCase(tempProtocol[0])){
      								cp.setPort(IConstants.DEFAULT_WS_PORT);
      							}else if(Server.NDCProtocol.WSS.name().equalsIgnoreCase(tempProtocol[0])){
      								cp.setPort(IConstants.DEFAULT_WSS_PORT);
      							}
      						}
    					}
    				}

    			}
    			this.commProtocolArr[i] = cp;
    			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "object " + commProtocolArr[i].getProtocolName()+":"+commProtocolArr[i].getPort()+ " Return index -"+i);
          }	
    		
    		// When splitting leaves no entries, for example a string of only commas, one fallback
    		// entry is made with the configured NDC port, using WSS for a SaaS server in SaaS mode
    		// and TCP otherwise.
    		if(commProtocolArr.length == 0){
    			this.commProtocolArr = new CommProtocol[1];
    			CommProtocol protocol = new CommProtocol();
    			protocol.setPort(NDSettings.ndBCISettings.getNDCPort() + "");
    			protocol.setProtocolName(Server.NDCProtocol.TCP.name());
    			if(NDSettings.ndBCISettings.getNdcServers().isSaasMode() && isSaasServer()) {
    			  protocol.setProtocolName(Server.NDCProtocol.WSS.name());
    			}
    			this.commProtocolArr[0] = protocol;
    		}
    		
    		setCommProtocolArr(commProtocolArr);

    	} catch(Exception ex) {
        // Exceptions are logged and not rethrown.
        NDListener.logBCIError(Server.TestRunIDValue, "Servers", "setAgentProtocol", "Exception occurs in setting Agent communication protocol");
      }
    }
    
    /**
     * A protocol name and port pair, starting as TCP on the default NDC port; setPort keeps the
     * old port when the string cannot be parsed.
     */
    public static class CommProtocol {
    	private int port = IConstants.DEFAULT_NDC_PORT; 
    	private String protocolName = Server.NDCProtocol.TCP.name();
    	
    	public String getProtocolName() {
			return protocolName;
		}
		
		public void setProtocolName(String protocolName) {
			this.protocolName = protocolName;
		}
		
		public int getPort() {
			return port;
		}
		
		public void setPort(String port) {
			try{
				this.port = Integer.parseInt(port);
			}catch(Exception ex){
	      NDListener.logBCIError(Server.TestRunIDValue, "CommProtocol", "setPort", "Invalid Port-");
			}
		}	
    	
    }
  }
}
