package com.dorrerio.ndutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Server implements Runnable{

  private static String       className = "Server";

  private static boolean     checkNDSettingLMDSize = true;   // false -- Don't check NDSetting file LMD and Size at the time of reading from File
                                                             // true -- check against LMD and Size of previously read ndsetting file ..

  public static String TestRunIDValue = "NA";
  // Instance information: TierName, ServerName and AppName, each followed by the vector separator
  public static String instanceInfo = "NA";
  // This holds status of whether internal heart beat will be sent or not
  public static boolean heartBeatFlag = false;

  private static boolean instanceNameFromNDConfig = false;
  public static boolean protocolConfByUser = false;
 

  /**
   * This Function handles Saas Reply, it parses it on the separators, and sets values accordlingly
   * Format of Message : host=$NDC_HOST;port=$NDC_PORT;authtoken=$AUTH_TOKEN
   * @param recMsg Incoming message from first request after authentication
   * @return returns "true" if parsing is successful, if parsing fails returns "false"
   * 
   */
  public boolean parseMessageOnAuthSuccess(String recMsg)
  {
    if (NDSys.getBCITrace() > 0)
      NDListener.logBCITrace(TestRunIDValue,"","", "Inside parseMessageOnAuthSuccess Message: "+recMsg);    
    // An empty or "NA" host or port rejects the whole reply before any setting is changed, so the
    // previous NDC host, port and token stay in place.
    if(recMsg.contains("host=;") || recMsg.contains("host=NA;") || recMsg.contains("port=;") || recMsg.contains("port=NA;"))
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(TestRunIDValue, className, "parseMessageOnAuthSuccess", "Host or port was not present in reply from Saas Controller");
      return false;
    }
    String[] allFields;
    try
    {
      // Fields are applied in the order they appear. A repeated key overwrites the earlier value,
      // and unknown keys are ignored.
      allFields = recMsg.split(";");
      for(String keyVal: allFields)
      {
        if("".equals(keyVal) || null == keyVal)
          continue;
        if(keyVal.startsWith("host="))
        {
          // A trailing "host=" with no value and no closing ';' gives a one-element array. The [1]
          // index then throws, the catch below handles it, and the method returns false. Fields
          // applied before that point stay applied.
          String[] fields = keyVal.split("=");
          if(fields!=null)
          {
          String value = fields[1];
          NDSettings.ndBCISettings.setNDCHost(value);
          }
        }
        else if(keyVal.startsWith("port="))
        {
          String[] fields = keyVal.split("=");
          if(fields!=null)
          {
          String value = fields[1];
          // A non-numeric port throws NumberFormatException, which makes the method return false.
          // A host already set from an earlier field is not rolled back.
          NDSettings.ndBCISettings.setNDCPort(Integer.parseInt(value));
          }
        }
        else if(keyVal.startsWith("authtoken="))
        {
          // 10 is the length of "authtoken=". Everything after it is kept verbatim, including
          // further '=' signs: "authtoken=ab=c" gives "ab=c". An empty token leaves the previous
          // token unchanged.
          String authToken = keyVal.substring(10,keyVal.length());
          if(null != authToken && !authToken.isEmpty())
            NDSettings.ndBCISettings.setAuthToken(authToken);
        }
      }
      // The auth token itself is never written to the trace log
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(TestRunIDValue,"","", "Parsing of Saas Reply Successful, NDC Host: " + NDSettings.ndBCISettings.getNDCHost() + ", NDC Port: " + NDSettings.ndBCISettings.getNDCPort()+ ", Auth Token: " + (NDSettings.ndBCISettings.getAuthToken() != null ? "<hidden>" : "null"));
      return true;
    }
    catch (Exception e)
    {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(TestRunIDValue, className, "parseMessageOnAuthSuccess", "Exception occured while parsing reply from Saas Controller");
      return false;
    }   
  }

  /**
   * This function sets flag for heart beating, it only allows heart beat if heart beat interval is non-zero
   * @param clientMessage is Information message sent by Agents, we check it if it contains ";state="
   */
  private void setHeartBeatFlag(String clientMessage)
  {
    // Both conditions are needed. A zero or negative interval turns heartbeat off even when the
    // message carries ";state=".
    if(clientMessage.contains(";state=") && NDSettings.ndBCISettings.getHeartBeatInterval() > 0)
      heartBeatFlag = true;
    else
      heartBeatFlag = false;      
  }

  /**
   * This function checks if it is 1st loop, if it is then it retries the connection channel.
   * @param dRLoopcount is loop count for connection
   * @return result of the retried connection on 1st loop, else false
   */
  private boolean handleDRFailedMessagefromNDC(int dRLoopcount)
  {
    // Only the first loop retries. On any later loop the DR failure is handled, the connection is
    // marked successful and false is returned without reconnecting.
    if(dRLoopcount != 0) {
      NDSettings.ndBCISettings.getNdcServers().handleDRFailedMessageFromNDC();
      NDSettings.ndBCISettings.getNdcServers().makeConnectionSuccess();
      return false;
    }
    // This section is getting executed for 1st Loop
    dRLoopcount++;
    if (NDSettings.ndBCISettings.getNdcServers().handleDRFailedMessageFromNDC())
      return startConnectionChannel(dRLoopcount);
    return false;
  }

  /**
   * Update instanceInfo with Tier Name, AppServer Name and App Name
   */
  public static void updateInstanceInfo(){
    // Tier T, server S and app A give "T<sep>S<sep>A<sep>". The trailing separator is always
    // present.
    instanceInfo = NDSettings.ndBCISettings.getTierName() + NDSettings.ndVectorSeperator + NDSettings.ndBCISettings.getAppServerName() + NDSettings.ndVectorSeperator  +
                   NDSettings.ndBCISettings.getAppName() + NDSettings.ndVectorSeperator;
  }


  /**
   * Records the settings file's size and last-modified time so a later read can skip an unchanged
   * file. It returns false only for a null path or an exception; a missing file still returns
   * true.
   */
  private boolean updateLMDSize(String[] ndSetting)
  {
    String absfileName = ndSetting[0];   
    try {
    if(null == absfileName)
    {
       NDListener.logBCITrace(TestRunIDValue,"","","Unable to calculate targeted path so returning.");
       return false;
    }

    File raf = new File(absfileName);
    if (raf.exists() == false) {
      NDListener.logBCITrace(TestRunIDValue,"","", "ERROR : ndsettings file not exists in expected path. So returning with out updating LMD and Size of file : "+ absfileName);
      return true;
    }
    //calculate length of file
    long curFileLength = raf.length();

    //calculate LMD
    long lastModifiedTime = raf.lastModified();

    //compare LMD and size with previous
    if((curFileLength == NDSettings.ndBCISettings.getPrevEditedSize()) && (lastModifiedTime == NDSettings.ndBCISettings.getLastModifiedDate()))
    {
      NDListener.logBCITrace(TestRunIDValue,"","", "INFO: Current file : "+ absfileName +" is having same LMD and Size,so no need to update LMD and Size any more. Size : " + curFileLength + " bytes. previousFileSize : " + NDSettings.ndBCISettings.getPrevEditedSize() + " bytes. curFileModificationTime -> " + convertToDate(lastModifiedTime) + " (" + convertToDate2(lastModifiedTime)+ ")" + " and previousModificationTime -> " + convertToDate(NDSettings.ndBCISettings.getLastModifiedDate()) + " (" + convertToDate2(lastModifiedTime) + ").");
     return true;
    }

    NDSettings.ndBCISettings.setLastModifiedDate(lastModifiedTime);
    NDSettings.ndBCISettings.setPrevEditedSize(curFileLength);
    return true;
    }
    catch(Exception e)
    { 
      return false; 
    }
  }

  public static String[] createFileInfo()
  {
    // Index 0 is the target path and index 1 is the mode: "0" for ndsettings, "2" for cmon.env.
    // Instance mode, and ndlPort mode with an existing port file, leave the initial "1".
    String[] currFileInfo = {"", "1"};
    String currFile = currFileInfo[0];
    String childFile = "0";

    try
    {
      //case 1 : if isinstanceAtStartUp is true, use the instance specific file and exit
      if(NDControlConnModel.isinstanceAtStartUp == true)
      {
        // Tier T, server S and app A give ndsettings_T_S_A.conf. The tier and server parts appear
        // only when their startup flags are set. The file's existence is not checked here.
        currFile = NDSys.getNDHome() + "/config/ndsettings_";
        if(NDControlConnModel.isTierAtStartUp == true)
        {
          currFile = currFile + NDSettings.ndBCISettings.getTierName() + "_";
        }
        if((NDControlConnModel.isServerAtStartUp == true) )
        {
          currFile = currFile + NDSettings.ndBCISettings.getAppServerName() + "_";
        }
        currFile = currFile + NDSettings.ndBCISettings.getAppName() + ".conf"; 
        currFileInfo[0] = currFile;
        NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with Instance mode. Targeting file: " + currFile + " to establish control connection with New NDCollector.");
        //Set the file name
        setNdSettingsFileName(currFile);
        return currFileInfo;
      }
      //case 2: if isndlPortAtStartUp is true
      if(NDControlConnModel.isndlPortAtStartUp == true)
      {
        //check for ndsettings_<port>
        currFile = NDSys.getNDHome() + "/config/ndsettings_" + NDSettings.ndBCISettings.getBCIPort() + ".conf";
        currFileInfo[0]=currFile;
        File f = new File(currFile);
        if (!f.exists()) { //if it does not exist
          //change to default ndsetting.conf
          currFile = NDSys.getNDHome() + "/config/ndsettings.conf";
          currFileInfo[0]=currFile;
          childFile = "0";
          currFileInfo[1]=childFile;
          f = new File(currFile);
          if (!f.exists()) {
            currFile = NDSys.getCmonWorkPath() + File.separator + "sys" + File.separator + "cmon.env";
            currFileInfo[0]=currFile;
            childFile = "2"; //mode for cmon.env
            currFileInfo[1]=childFile; 
            //in SaaS mode without cmon.env, fall back to the default ndsettings.conf
            File file = new File(currFile);
            // In SaaS mode with no cmon.env, f still points at the missing ndsettings.conf. It is
            // handed on so that file gets created.
            if(!file.exists() && NDSettings.ndBCISettings.getNdcServers().isSaasMode())
            {
                currFile = NDSys.getNDHome() + "/config/ndsettings.conf";
                currFileInfo[0] = currFile;
                currFileInfo[1] = "0";
                //Set the file name
                setNdSettingsFileName(currFile);
              return createFileInfoForSaaS(currFileInfo,f);
            }
            
            NDListener.logBCITrace(TestRunIDValue,"","","default ndsetting.conf File does not exist, so using cmon.env file");
            NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with Autoscaling mode. Targeting file: " + currFile + " for getting information and update it's property to establish control connection with New NDCollector.");
          } else {
            NDListener.logBCITrace(TestRunIDValue,"","","ndlPort File does not exist, so using default ndsetting.conf");
            NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with Autoscaling mode. Targeting file: " + currFile + " for getting information and update it's property to establish control connection with New NDCollector.");
          }
        } else {
          NDListener.logBCITrace(TestRunIDValue,"","","File exist using - " + currFile);
          NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with NDLPort mode. Targeting file: " + currFile + " to establish control connection with New NDCollector.");
          setNdSettingsFileName(currFile);
          return currFileInfo;
        }
        //Set the file name
        setNdSettingsFileName(currFile);
        return currFileInfo;
      }
      else {
        // Neither instance mode nor ndlPort mode applies: try the default ndsettings.conf, then
        // cmon.env.
        currFile = NDSys.getNDHome() + "/config/ndsettings.conf";
        currFileInfo[0]=currFile;
        File f = new File(currFile);
      if (f.exists()) { //if default file exist
        NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with Autoscaling mode. Targeting file: " + currFile + " for getting information and update it's property to establish control connection with New NDCollector.");
         //Set the file name
        setNdSettingsFileName(currFile);
        return currFileInfo;
      } else { //if it does not exist try cmon.env
        currFile = NDSys.getCmonWorkPath() + File.separator + "sys" + File.separator + "cmon.env";
        currFileInfo[0]=currFile;
        childFile = "2"; //mode for cmon.env
        currFileInfo[1]=childFile;
        //in SaaS mode without cmon.env, fall back to the default ndsettings.conf
        File file = new File(currFile);
        if(!file.exists() && NDSettings.ndBCISettings.getNdcServers().isSaasMode())
        {
            currFile = NDSys.getNDHome() + "/config/ndsettings.conf";
            currFileInfo[0] = currFile;
            currFileInfo[1] = "0";
            //Set the file name
            setNdSettingsFileName(currFile);
          return createFileInfoForSaaS(currFileInfo,f);
        }
        NDListener.logBCITrace(TestRunIDValue,"","","default ndsetting.conf File does not exist, so using cmon.env file");
        NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with Autoscaling mode. Targeting file: " + currFile + " for getting information and update it's property to establish control connection with New NDCollector.");
      }
     //Set the file name
      setNdSettingsFileName(currFile);
      return currFileInfo;
      }
    } catch(Exception e)
    {
      NDListener.logBCITrace(TestRunIDValue,"","","ERROR: BCIAgent is unable to target any file for getting and updating configuration informations for control connection.");
      // Any exception yields null instead of an array, so callers must check for null before
      // indexing.
      return null;
    }
  } 
 
  // This function will be called if BCI is in SaaS mode, and we use default file placed in NDHome/config, in case it does not exist, this file 
  // wil be created, falling back to the temp directory if creation fails
  public static String[] createFileInfoForSaaS(String[] currFileInfo,File file)
  {
    String currFile = currFileInfo[0];
    String fileContent = "#Empty File created for handling SaaS Mode";
    try
    {
      // createNewFile does nothing if the file already exists. FileWriter then truncates it and
      // writes the placeholder comment.
      file.createNewFile(); 
      FileWriter writer = new FileWriter(file);
      writer.write(fileContent);
      writer.flush();
      writer.close();
      NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with Autoscaling mode. Targeting file: " + currFile + " for getting information and update it's property to establish control connection with New NDCollector.");
      return currFileInfo;
    }
    catch(Exception e)
    {
      NDListener.logBCITrace(TestRunIDValue,"","","Exception occured while creating default ndsetting.conf,Now going to create in temp directory.");
      //If default file creation fails, try to create in tempdirectory
      currFile = System.getProperty("java.io.tmpdir") + File.separator + "ndsettings.conf";
      currFileInfo[0] = currFile;
      file = new File(currFile);
      //return file if already existing
      if(file.exists())
      {
        NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with Autoscaling mode. Targeting file: " + currFile + " for getting information and update it's property to establish control connection with New NDCollector.");
        return currFileInfo;
      }
      //else create the file
      try
      {
        file.createNewFile();
        FileWriter writer = new FileWriter(file);
        writer.write(fileContent);
        writer.flush();
        writer.close();
      }
      catch(IOException e1)
      {
        NDListener.logBCITrace(TestRunIDValue,"","","ERROR: BCIAgent is unable to target any file for getting and updating configuration informations for control connection.");
        // Null only when both the default and the temp-directory creation fail.
        return null;
      }
    }
    NDListener.logBCITrace(TestRunIDValue,"","","INFO: BCIAgent is running with Autoscaling mode. Targeting file: " + currFile + " for getting information and update it's property to establish control connection with New NDCollector.");
    return currFileInfo;
  }


  //Function to read BCI trace file max size and backup count from the given config file.
  public static boolean readFromConfigAndUpdateBCITraceSizeAndCount(String absfileName)
  {
    try
    {
      if(null == absfileName)
      {
        return false;
      }

      File raf = new File(absfileName);
    if (raf.exists() == false) {
        return false;
    }

      BufferedReader input = new BufferedReader( new FileReader(raf));
      try{
        // An empty file returns false. The finally block still closes the reader.
        if(raf.length() == 0)
          return false;


         String currLine = null;
         while ((currLine = input.readLine()) != null) 
         {
          // Comment lines, blank lines and lines without '=' are skipped.
          if(!currLine.startsWith("#") && !"".equals(currLine) && currLine.indexOf('=') != -1)
            parseAndUpdateSizeInMemory(currLine);
         }
      }
      finally
      {
        input.close();
      }
      return true;
    }   
    catch(Exception e) {   return false;  }
  }


  /**
   * Parse name=value String line and update BCI trace file max size or backup count in memory
   */
  private static void parseAndUpdateSizeInMemory(String currString)
  {
    try
    {
      // The split is on every '=', so only the text between the first and second '=' is used as
      // the value. A missing value or non-numeric number throws and is silently ignored, leaving
      // the earlier setting in place.
      String[] all  = currString.split("=");
      String key = all[0].toString();
      String value = all[1].toString();
      if(key.equals("bciTraceMaxSize")) //Max Size in Bytes
      {
        NDSys.setBCITraceFileSize(Integer.parseInt(value));
        System.out.println("ND-INFO:- BCI Debug and Error Log file Max Size is updated to "+value+" bytes.");
      }   
      else if(key.equals("bciTraceFileCount"))
      {
        NDSys.setBCITraceFileCount(Integer.parseInt(value));
        System.out.println("ND-INFO:- BCI Debug and Error Log files Max Backup counts are updated to "+value+".");
      }
    }   
    catch(Exception e) {}
  }

  /**
   * Read NDC host and NDC Port from ndsettings.conf/cmon.env file, and store that value in BCISettings class
   * @param ndSetting is array containing absolute path of targeted File and mode for e.g "0" for ndsetting_parent/child and "2" for cmon.env
   */
  public static boolean readFromConfigAndUpdateNDCHostAndNDCPort(String[] ndSetting)
  {
    String absfileName     = ndSetting[0];
    // The mode is passed to every parsed line so keys are read according to the file type ("0"
    // ndsettings, "2" cmon.env).
    String fileMode    = ndSetting[1];

    try
    {
      if(null == absfileName)
      {
        NDListener.logBCITrace(TestRunIDValue,"","","ERROR: Unable to calculate targeted path so returning back ...");
        return false;
      }

      File raf = new File(absfileName);
      if (raf.exists() == false) {
        NDListener.logBCITrace(TestRunIDValue,"","","Expected ndsettingsfile not exists in expected path :" + absfileName + ". So returning back.");
        // A missing file returns true and leaves the current servers untouched, unlike a null
        // path, which returns false.
        return true;
      }

      //calculate length of file
      long curFileLength = raf.length();
      
      //calculate LMD
      long lastModifiedTime = raf.lastModified();

      //compare LMD and size with previous
      if(checkNDSettingLMDSize && (curFileLength == NDSettings.ndBCISettings.getPrevEditedSize()) && (lastModifiedTime == NDSettings.ndBCISettings.getLastModifiedDate()))
      {
        NDListener.logBCITrace(TestRunIDValue,"","", "INFO: Current file : "+ absfileName +" is having same LMD and Size,so no need to process any more ... curFilelength= " + curFileLength + " bytes. previousFilelength = " + NDSettings.ndBCISettings.getPrevEditedSize() + " bytes. curFileModificationTime -> " + convertToDate(lastModifiedTime) + " (" + convertToDate2(lastModifiedTime)+ ")"  +" and previousModificationTime -> " + convertToDate(NDSettings.ndBCISettings.getLastModifiedDate()) + " (" + convertToDate2(lastModifiedTime) + ").");
        return true;
      }

      // Size and timestamp are stored before parsing. If parsing throws, the catch resets them to
      // 0 so the next call reads the file again.
      NDSettings.ndBCISettings.setLastModifiedDate(lastModifiedTime);
      NDSettings.ndBCISettings.setPrevEditedSize(curFileLength);

      BufferedReader input = new BufferedReader( new FileReader(raf));
      try {
         // Because size and timestamp were already stored, an empty file is not read again until
         // it changes.
         if(raf.length() == 0)
         {
          NDListener.logBCITrace(TestRunIDValue,"","","readFromConfigAndUpdateNDCHostAndNDCPort File '"+absfileName+"' is empty, so ignoring ...");
          return false;
         }

         String currLine = null;
         /* clear previously loaded NDC servers before re-reading the file */
         NDSettings.ndBCISettings.getNdcServers().cleareNDCServerSettings();

         // Reset so that only the current file's content can set this flag during parsing.
         instanceNameFromNDConfig = false;
             
         while ((currLine = input.readLine()) != null)
         {
          if(!currLine.startsWith("#") && !"".equals(currLine) && currLine.indexOf('=') != -1)
            parseAndUpdateInMemory(currLine, fileMode);
         }
         // In case of SaaS Mode, we will use SaaS Controller Host/Port
         if(NDSettings.ndBCISettings.getNdcServers().isSaasMode()){
           NDSettings.ndBCISettings.getNdcServers().cleareNDCServerSettings(); // Need to empty so that in case of refresh controller host ports dont replace old ones but replace all
           // In SaaS mode every server read from the file is replaced by the single SaaS
           // controller entry.
           setSaasControllerHostAndPort();
           NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getSaasControllerHost(), NDSettings.ndBCISettings.getSaasControllerPort(), true, true, ""); // Last true in isSaasMode
           // WSS becomes the protocol only when the user has not configured one; a user's choice
           // is kept.
           if(!protocolConfByUser)
             NDSettings.ndBCISettings.setNdcCommProtocol("WSS");
         }
         // In cluster mode the actual server is added only when both its host and port are
         // non-empty. It comes after the SaaS handling, so it is added on top of the SaaS entry
         // when both modes hold.
         if(NDSettings.ndBCISettings.getNdcServers().isClusterMode() && (!NDSettings.ndBCISettings.getActualHost().equals("") && !NDSettings.ndBCISettings.getActualPort().equals("")))
         {
           handleActualServerInClusterMode(NDSettings.ndBCISettings.getActualHost(),NDSettings.ndBCISettings.getActualPort());
           NDSettings.ndBCISettings.getNdcServers().addNDCServers(NDSettings.ndBCISettings.getActualHost(), NDSettings.ndBCISettings.getActualPort(), false);
         }
         // Runs after all servers are added so every entry, including the SaaS or actual server,
         // gets its protocol list.
         NDSettings.ndBCISettings.getNdcServers().setAgentProtocolListForEachServer();
      }
      catch(Exception ex)
      {
        NDListener.logBCIError(TestRunIDValue,"Server", "readFromConfigAndUpdateNDCHostAndNDCPort", "Exception in updating in memory readFromConfigAndUpdateNDCHostAndNDCPort", ex);
        NDListener.logBCITrace(TestRunIDValue,"","","WARNING: unable to read ndsetting file, please validate file permissions");
        // Zeroing size and timestamp guarantees the next call re-reads the file instead of
        // skipping it as unchanged.
        NDSettings.ndBCISettings.setPrevEditedSize(0);
        NDSettings.ndBCISettings.setLastModifiedDate(0);
      }
      finally
      {
        input.close();
      }
    }
    catch(Exception e) 
    {    
      NDListener.logBCIError(TestRunIDValue,"Server", "in readFromConfigAndUpdateNDCHostAndNDCPort", "Exception in reading  ndsettings file", e);
      NDListener.logBCITrace(TestRunIDValue,"","","WARNING: unable to read ndsetting file, please validate file permissions");
      NDSettings.ndBCISettings.setPrevEditedSize(0);
      NDSettings.ndBCISettings.setLastModifiedDate(0);   
    }

    // Returns true even after an exception; failures are only logged and reflected by the reset
    // size and timestamp.
    return true;
  } 


  
  private static String convertToDate(long time){
    Date currentDate = new Date(time);
    // A new SimpleDateFormat is made on each call because instances are not safe to share across
    // threads.
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    return(df.format(currentDate));
  }
  
  private static String convertToDate2(long time){
    Date currentDate = new Date(time);
    return(currentDate.toString());
  }

}
