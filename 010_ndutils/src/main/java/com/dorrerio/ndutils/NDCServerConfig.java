package com.dorrerio.ndutils;

/**
 * Keeps the NDC servers in a list (primary at index 0, backups after) and the retry policy that
 * decides when to fail over.
 */
public class NDCServerConfig
{

   RetryPolicy retrypolicy = new RetryPolicy();

   /**
    * Static, so the disaster recovery flag and retry counter are shared by all instances, while
    * the server array is per instance.
    */
   static boolean disasterRecoveryState = false;
   public Servers currentActiveServer;
   public Servers [] serverArray = null;

   /**
    * Number of registered servers; serverArray slots at or beyond it are unused.
    */
   int indexServerArray = 0;
   static int retryCounter = 0;
   static final String className = "NDCServerConfig";

  
   /**
    * Called after each failed connect. Once the count goes past retryCount, for example the fourth
    * failure with the default 3, it resets and, in disaster recovery state only, moves to the next
    * server.
    */
   public void connectionRetryFailed()
   {
     // increase retry counter
    retryCounter++;

     //check if retry policy is over; switch server only in disaster recovery state
    if (retryCounter > retrypolicy.getRetrycount())
    {
      // Reset before switching, so the next server gets a full retry budget.
      retryCounter =0;
      if(disasterRecoveryState)
      {
        int currentIdx = 0;
        if (currentActiveServer != null) currentIdx = currentActiveServer.getArrIndex();
        Servers tmpServer = getNextNDCServer(currentIdx);
        
                if ( (null != tmpServer) && (tmpServer != currentActiveServer) )
                {
                  //change host and port
                  currentActiveServer = tmpServer;
                  // Later connections read host and port from NDSettings, so the switch takes
                  // effect on the next connect.
                  NDSettings.ndBCISettings.setNDCHost(currentActiveServer.getNdcHost());
                  NDSettings.ndBCISettings.setNDCPort(currentActiveServer.getPort());
             
                   //set isNDCServerSwitched to true  
                  Server.isNDCServerSwitched = true;
                  if (NDSys.bciTraceLevel > 0)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDCServer switched. current Active Server index"+currentActiveServer.getArrIndex()+"current Active server- " + currentActiveServer + ", retryPolicy-"+retrypolicy);
                }
       }
    }
    if (NDSys.getBCITrace() > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retryCounter -" + retryCounter + ", disasterRecoveryState - " + disasterRecoveryState + ", retryPolicy - "+ retrypolicy+ ", currentActiverServer - " + currentActiveServer);
  }

  /**
   * This function handles DR failed message from the NDC by switching to the next
   * server from the array of NDC servers and updating the NDC host and port settings.
   * 
   * @return : True if changing Server is success, false if some issue occurs.
   */
  public boolean handleDRFailedMessageFromNDC()
  {
    try
    {
      int currentIndex = 0;
      if (currentActiveServer != null) currentIndex = currentActiveServer.getArrIndex();
      Servers tmpServer = currentActiveServer;
      // currentActiveServer is replaced before the comparison; tmpServer keeps the old one for the
      // no-change check and the null fallback.
      currentActiveServer = getNextNDCServer(currentIndex);
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDRFailedMessageFromNDC :: currentIndex -"+currentIndex + ", currentActiveServer" + currentActiveServer);
      // With one server the next index wraps back to the same object, so false means nothing was
      // switched.
      if (tmpServer == currentActiveServer) return false;
      // This check is require for only one NDCServer case
      if (currentActiveServer == null) 
      {
        currentActiveServer = tmpServer;
        return false;
      }
      // This is done so that future connections establish from this server
      NDSettings.ndBCISettings.setNDCHost(currentActiveServer.getNdcHost());
      NDSettings.ndBCISettings.setNDCPort(currentActiveServer.getPort());
      Server.isNDCServerSwitched = true;

      return true;
    }
    catch (Exception ex)
    {
      // Any exception is treated as a failed switch and leaves currentActiveServer as it was at
      // that point.
      return false;
    }
  }


  /**
   * Function to get Next NDC for which BCI need to connect in case of disaster recovery mode.
   * currentServerIndex is the index of server array from which moving to next NDC
   * if the next index is past the registered servers then the first server is returned.
   * 
   * @param currentServerIndex Index of serverArray
   *
   * @return object of Server at index currentServerIndex+1
   */
  public Servers getNextNDCServer(int currentServerIndex)
  {
    // Wraps to 0 past the last registered server; for example, with 2 servers index 1 goes to 0. A
    // null slot at index 0 (backups but no primary) returns null.
    currentServerIndex++;
    if(currentServerIndex >= indexServerArray) currentServerIndex = 0;
    return serverArray[currentServerIndex]; 
  }

  /**
   * Function to get Primary NDC for which BCI need to connect in case of disaster recovery mode.
   *
   * @return object of primary Server
   */
  public Servers getPrimaryNDCServer()
  {
    // Scans only the registered slots; returns null if none is flagged primary.
    for(int i = 0; i < indexServerArray; i++)
    {
      Servers ndcServer = serverArray[i]  ;
      if(ndcServer != null && ndcServer.isPrimary)
      {
        return ndcServer;
      }
    }
    return null;
  }

  /**
   * Function to call when making connection is successfull
   * resets the retryCounter  
   * 
   */

  public void makeConnectionSuccess()
  {
    retryCounter = 0;
  }

  /**
   * Function for adding NDC Servers  
   *
   * @param host
   * @param port
   * @param isPrimaryServer
   */

  public void addNDCServers(String host, String port, boolean isPrimaryServer)
  {
     try
    {
    // The new server's index is the current count, or one past it while slot 0 is still empty,
    // and the constructor moves a backup off index 0.
    Servers ndcServer = new Servers(host, port, isPrimaryServer, (serverArray != null && serverArray[0] == null) ? indexServerArray + 1 : indexServerArray);
  
    if (null == serverArray) {
        serverArray = new Servers[5];
    }
    
  
    //check if duplicate ndcServer is in array or not
    for (int i = 0;i<indexServerArray;i++){
      // Duplicates are matched by host and port only, so the same endpoint given as primary and
      // backup is kept once.
      if (ndcServer.equals(serverArray[i])) {
        if (NDSys.getBCITrace() > 0) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Duplicate entry of NDCServer:" + ndcServer + ", Ignoring it");
        return;
      }
    }
    
    //increase the Array size in case all elements are filled 
    if(ndcServer.arrIndex >= serverArray.length)
      increaseServerArraySize(ndcServer.arrIndex);
    
    //backup server goes at its own index, primary server at index 0
    if(!isPrimaryServer){
      // Adding any backup turns on failover in connectionRetryFailed.
      disasterRecoveryState = true;
      // A backup added first still takes index 1, leaving slot 0 free for a later primary.
      serverArray[ndcServer.arrIndex] = ndcServer;
      if (NDSys.getBCITrace() > 0) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "disasterRecoverState set true, NDCServer - " + ndcServer);
    }
    else {
      //check if primary already registered.
      if (null != serverArray[0])
      {
        if (NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Primary NDCServer is already registered:" + serverArray[0] + ", Ignoring duplicate entry for Primary :" + ndcServer);
      // A second primary is dropped without raising the count.
      return;
      }
      // The primary always goes to slot 0 whatever the count; backups added before it start at
      // slot 1, so the count covers every slot.
      serverArray[0] = ndcServer;
    }

   

    indexServerArray++;
    
    if (NDSys.bciTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " addNDCServers()-Added Server details are- host is:"+host + "Port is:"+port +"isPrimaryServer:"+isPrimaryServer + "indexServerArray:"+indexServerArray );
    if (NDSys.getBCITrace() > 0)
    {
      try 
      {
        // Goes up to and including the count; the slot after the last may be out of range, and the
        // empty catch absorbs that.
        for (int i = 0; i <= indexServerArray; i++)
        {
          if (serverArray[i] != null) 
          {
              if (NDSys.bciTraceLevel > 0)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDCServer Index" + i + " host : " + serverArray[i].ndcHost + ", port : " + serverArray[i].ndcport);  
          }
        }
      } catch (Exception ex){
        
      }
    }
    }
    catch (Exception e)
    
    {
        if (NDSys.bciTraceLevel > 0)
         NDListener.logBCIError(Server.TestRunIDValue, "NDCServerConfig", "", "Error in Adding Server details are- host is:"+host + "Port is:"+port +"isPrimaryServer:"+isPrimaryServer + "indexServerArray:"+indexServerArray, e);
    
    }
  }

  /**
   * Function to call from addNDCServers Function for increasing serverArray array  
   *
   * @param serverIndex
   */
  private void increaseServerArraySize(int serverIndex)
  {
    if (NDSys.bciTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDCServerConfig::increaseServerArraySize"+" : arrayIndex -"+serverIndex);
    int arraySize = serverArray.length;
    while (arraySize <= serverIndex) arraySize = (arraySize * 2) + 1;
    Servers[] tmpArray = new Servers[arraySize];
    for (int i=0; i< serverArray.length; i++)
    {
      tmpArray[i] = serverArray[i];
    }
    serverArray = tmpArray;
  }

  /**
   * Function for clearing the NDC server settings  
   * serverArray set to null
   * disasterRecoveryState reset to false
   * indexServerArray set to 0
   * 
   */

  public void cleareNDCServerSettings()
  {
    if (NDSys.bciTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDCServerConfig::clearNDCServerSettings");
    // currentActiveServer and the retry counter are kept; only the list and the flag are reset.
    serverArray = null;
    indexServerArray = 0;
    disasterRecoveryState = false;
  }

  /**
   * Function to get retry policy  
   * 
   * @return retrypolicy
   */

  public RetryPolicy getRetryPolicy()
  {
    return retrypolicy;
  }

  /**
   * Function to call to update NDC Server 
   * 
   */

  public void updateNDCServerSettings()
  {
    //when current active server is null, add primary NDCServer at first position
    if(null == currentActiveServer)
    {
      // Seeds the primary from the current NDSettings host and port only when an array exists with
      // an empty slot 0.
      if(null != serverArray && null == serverArray[0])
        addNDCServers(NDSettings.ndBCISettings.getNDCHost(), NDSettings.ndBCISettings.getNDCPort()+"", true);
      
      if(null != serverArray && null != serverArray[0])
        currentActiveServer = serverArray[0];
        
    }
    
    // Pushes the active server's endpoint back into NDSettings so connections use it.
    if(null != currentActiveServer)
    {
      NDSettings.ndBCISettings.setNDCHost(currentActiveServer.getNdcHost());
      NDSettings.ndBCISettings.setNDCPort(currentActiveServer.getPort());
    }

  }

  public Servers getCurrentActiveServer(){
    return currentActiveServer;
  }

  /*
   * This method updates the primary flag of the current active server from the given state
   * and clears the primary flag of the other server.
   */

  public void updateServerState(String serverState) {
    // State "1" makes the active server primary; anything else clears the flag. A non-number
    // throws.
    getCurrentActiveServer().isPrimary = Integer.parseInt(serverState) == 1;
    Servers currServer = getCurrentActiveServer();
    int arrInd = 0;
    // arrInd stays 0 unless the active server is now primary. With arrInd 0 the flag is cleared at
    // index 1; when a server at index 1 or above is now primary, at index 0.
    if(currServer.isPrimary) arrInd = currServer.getArrIndex();
    // Only touch the other server if it actually exists
    if(serverArray.length > 1) {
      if(arrInd >= 1) { if (serverArray[0] != null) serverArray[0].isPrimary = false; }
      else if (serverArray[1] != null) serverArray[1].isPrimary = false;
    }
  }
  

  /*
   * Whenever any message from NDC, this method check the message and parse it for state of server and retrypolicy
   */

  public void setPolicyFromResponseMessage(String clientMessage)
  {
    //ignore message if currentActiveServer is not initialized
    try
    {
        if (currentActiveServer == null) {
          return;
        }
      // Message is ';'-separated tokens such as state=N and
      // retryPolicy=count%interval[%hbMiss[%hbInterval[%hbTimeout]]].
      String [] tokenizedMsg = clientMessage.split(";");
      for (String token : tokenizedMsg){
        if ("".equals(token) || null == token ) continue;

        //Handle state
        if(token.startsWith("state="))
        {
            String [] stateArray = token.split("=");
            if(stateArray != null)
            {
              // A token of just "state=" has no second part and throws; the outer catch logs it
              // and skips the remaining tokens.
              String serverState= stateArray[1];
              getCurrentActiveServer().setState(serverState);
              updateServerState(serverState);
            }
        }
        //Handle retry policies
        else if (token.startsWith("retryPolicy="))
        {
          String [] retryPolicyArray = token.split("=");
          String policy = retryPolicyArray[1];
          String [] retryPolicyArraytmp = policy.split("%");
          // At least count and interval are needed; heartbeat fields apply by position, only when
          // present.
          if (retryPolicyArraytmp.length > 1)
          {
            getRetryPolicy().setRetrycount(retryPolicyArraytmp[0]);  
            getRetryPolicy().setRetryInterval(retryPolicyArraytmp[1]); 
            if (retryPolicyArraytmp.length > 2) NDSettings.ndBCISettings.setHeartBeatMissCount(retryPolicyArraytmp[2]); 
            if (retryPolicyArraytmp.length > 3) NDSettings.ndBCISettings.setHeartBeatInterval(retryPolicyArraytmp[3]); 
            if (retryPolicyArraytmp.length > 4) NDSettings.ndBCISettings.setHeartBeatTimeOut(retryPolicyArraytmp[4]);
          } else if (NDSys.bciTraceLevel > 0)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Message is invalid-" + clientMessage);
          }
        }
      }
      
    } catch (Exception ex)
    {
       if (NDSys.bciTraceLevel > 0)
           NDListener.logBCIError(Server.TestRunIDValue, "NDCServerConfig", "setPolicyFromResponseMessage", "Exception while parsing retry policy from control message", ex);
    }
  }
    
  /**
   * This class stores the retry policy
   */ 
  static public class RetryPolicy
  {
    int retryCount = 3;
    /**
     * Milliseconds: 60000 by default. The setter takes seconds and multiplies by 1000.
     */
    int retryInterval = 2*30*1000;

    
    @Override
    public String toString()
    {
      return "[count:"+retryCount+",Interval: "+retryInterval+"]";
    }
    public int getRetrycount()
    {
      return retryCount;
    }
    public void setRetrycount(String retrycount)
    {
      try{
        this.retryCount = Integer.parseInt(retrycount);
      } catch (NumberFormatException ex)
      {
        if (NDSys.bciTraceLevel > 0)
          NDListener.logBCIError(Server.TestRunIDValue, className, "setRetrycount", "Exception - ", ex);
      }
    }
    public int getRetryInterval()
    {
      return retryInterval;
    }
    
    public void setRetryInterval(String retryInterval)
    {
      try{
        this.retryInterval = Integer.parseInt(retryInterval)*1000;
      } catch (Exception ex)
      {
        if (NDSys.bciTraceLevel > 0)
          NDListener.logBCIError(Server.TestRunIDValue, className, "setRetryInterval", "Exception - ", ex);
      }
    }
  }
  /**
   * This class for storing server settings
   */
  static public class Servers
  {
    private String ndcHost = "";
    /**
     * Used when a primary server's configured port is missing or out of range.
     */
    private int ndcport = 7892;
    private int state = 1;
    private int arrIndex = 0;
    boolean isPrimary;
  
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
    public int getState()
    {
      return state;
    }
    public void setState(String state)
    {
      try{
        this.state = Integer.parseInt(state);
      } catch (NumberFormatException nfe)
      {
        if (NDSys.bciTraceLevel > 0)
          NDListener.logBCIError(Server.TestRunIDValue, className, "setState", "Invalid state in control message", nfe);
      }
    }

    /**
     * Two servers are equal when their host and port match  
     * 
     */

    @Override
    public boolean equals(Object obj)
    {
      try
      {
        if (!(obj instanceof Servers)) return false;
        Servers object = (Servers) obj;
        // hashCode is not overridden to match, so hash-based collections will not use this
        // equality.
        if (!ndcHost.equals(object.ndcHost) || ndcport != object.ndcport) return false;
        return true;
      } catch (Exception ex)
      {
        return false;
      }
    }
  
    @Override
    public String toString()
    {
     return "[Host:" + ndcHost + ",port:" + ndcport + "," + (isPrimary? "Primary":"Backup") + ",arrIdx - " + arrIndex + "]";
    }
    
    public int getArrIndex() {
    	return arrIndex;
    }
    
    /**
     *Constructor for class Servers
     *  
     */

    public Servers (String host, String port, boolean state, int arrIndex) throws Exception
    {
      ndcHost = host;

      try
      {
        //set port
        int portAsInt = Integer.parseInt(port);
        // Valid ports are 1 to 65535. A bad primary port falls back to 7892 and also resets
        // NDSettings; a bad backup port throws, and addNDCServers logs and drops the server.
        if(0 < portAsInt  && 65536 > portAsInt)
          ndcport = portAsInt;
        else if (state)
        {
        	NDListener.logBCIError(Server.TestRunIDValue,"NDCServerConfig" , "Constructor", "Invalid Port for Primary Server, default port number(7892) is applied.");
        	ndcport = 7892;
        	NDSettings.ndBCISettings.setNDCPort(7892);
        }
        else
          throw new Exception("Invalid NDC port range - " + port);
      } 
      catch (NumberFormatException nfe)
      {
        if(state)
        {
        	NDListener.logBCIError(Server.TestRunIDValue,"NDCServerConfig" , "Constructor", "Invalid Port for Primary Server, default port number(7892) is applied.");
        	ndcport = 7892;
        	NDSettings.ndBCISettings.setNDCPort(7892);
        }
        else
          throw new Exception("Garbage port value configured - " + port);
      }   

      // state is 1 for primary and 0 for backup; setState may later change it from NDC messages.
      this.state = state ? 1 : 0;

      // Primary server always sits at index 0; a backup server is never placed at index 0
      if (state)
      {
        arrIndex = 0;
      }
      else if (arrIndex == 0) arrIndex = 1;
      this.arrIndex = arrIndex;
      isPrimary = state;
      
    }
  }
}
