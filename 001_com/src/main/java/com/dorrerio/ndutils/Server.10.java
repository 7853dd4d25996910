package com.dorrerio.ndutils;
import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.agent.impl.ConnectionException;
import com.dorrerio.ndutils.message.NDMessageHandler;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class Server implements Runnable {
  private boolean CheckNumberOfFilesAskedInstrumentFilesFlag = false; //Set while counting the profiles to ask for in send_response messages
  private boolean RunTimeFlag = false; //Flag used in case of getting instrument profile at run time.
  private boolean RunTimeFlagForCount = false; //Set when a profile is asked for at run time.
  private String[] InstrumentationProfiles = null;
  private String[] RunTimeInstrumentationProfiles = null; //Instrumentation profile names received at run time
  private String[] InstrumentationProfileMessages = null;
  private String[] RunTimeInstrumentationProfileMessages = null; //Run time profile messages with size and lmd
  private HashMap<String, String> InstrumentProfileMessageMap = new HashMap<String, String>();
  private HashMap<String, String> RunTimeInstrumentProfileMessageMap = new HashMap<String, String>();
  private int countforcurIP = 0;
  private int ipcount = 0;
  private int runTimeipcount = 0; //Count of run time instrument profile names
  private int ipmcount = 0;
  private int runTimeInstrumentProfileMessageCount = 0; //Count of run time profile messages
  private int numOfcall = 0;
  private int numOfcallAtRunTime = 0;
  private boolean sameFlag = true;
  private int NumberOfInstrumentFilesTOAsk = 0;
  private int runTimeNumberOfInstrumentFilesTOAsk = 0; //Number of run time instrument profiles to ask for
  /**
   * Static and shared by all instances; written directly by findNumberOfInstrumentedProfile
   * without the synchronized setter.
   */
  static int runTimeNumberOfInstrumentProfiles = 0; //Number of instrument profiles in the modify message

  private void findNumberOfInstrumentProfilesToAsk() {
    try {
      NumberOfInstrumentFilesTOAsk = 0; //Caution: Set it 0 at the start of the Method

      // The null check is part of the loop condition, so a null profile array counts nothing
      // instead of throwing.
      for (int i = 0; i < numberOfInstrumentedProfile && null != InstrumentationProfiles; i++) {
        // Set for the whole counting pass so checkForIPData can tell counting from asking; it is
        // cleared only on normal exit, so an exception leaves it true.
        CheckNumberOfFilesAskedInstrumentFilesFlag = true;
        //Note: if checkForIPData() returns "NA" the profile is already present and need not be asked for.

        if (!checkForIPData(InstrumentProfileMessageMap.get(InstrumentationProfiles[i].toString())).equals("NA")) {
          NumberOfInstrumentFilesTOAsk++;
        } 
      }
      CheckNumberOfFilesAskedInstrumentFilesFlag = false;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "Server", "findNumberOfInstrumentProfilesToAsk", "Exception occured.", e);
    }
  }

  /*Getting number of new Instrument Profile at Run Time : Start*/
  private void findNumberOfInstrumentProfilesToAskAtRunTime() {
    try {
      runTimeNumberOfInstrumentFilesTOAsk = 0; //Caution: Set it 0 at the start of the Method
      // Unlike the startup count, a null name array ends the loop by break.
      for (int i = 0; i < runTimeNumberOfInstrumentProfiles; i++) {
        CheckNumberOfFilesAskedInstrumentFilesFlag = true;
        if (null == RunTimeInstrumentationProfiles)
          break;
        if (!checkForIPData(RunTimeInstrumentProfileMessageMap.get(RunTimeInstrumentationProfiles[i].toString())).equals("NA")) {
          runTimeNumberOfInstrumentFilesTOAsk++;
        }
      }
      CheckNumberOfFilesAskedInstrumentFilesFlag = false;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "Server", "findNumberOfInstrumentProfilesToAskAtRunTime", "Exception occured.", e);
    }
  }

  /*Getting number of new Instrument Profile at Run Time : END*/

  /* Start : Asking NDCollecter for the next InstrumentProfile whose lmd and size differ.
   * CASE: when there is more then 1 IPs.
   */
  private void validateAndSendMsgForMultipleProfile() {
    try {
      ++numOfcall;
      // i is never used or advanced; countforcurIP drives the loop. It resumes from the last
      // profile asked, so each call asks for at most one profile and the next call continues after
      // it.
      for (int i = countforcurIP; i < numberOfInstrumentedProfile && null != InstrumentationProfiles;) {
        if (!checkForIPData(InstrumentProfileMessageMap.get(InstrumentationProfiles[countforcurIP].toString())).equals("NA")) {
          instrumentationProfileName = InstrumentationProfiles[countforcurIP].toString();
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "nd_control_req:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + InstrumentationProfiles[countforcurIP].toString() + "" + '\n', "");
          }
          sendOutput("nd_control_req:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + InstrumentationProfiles[countforcurIP].toString() + "" + '\n');

          try {
            // A 60 second timeout bounds the wait for the profile content; on failure an error
            // reply is sent and the timeout is set back to 0.
            connection.setConnectionTimeOut(60000);
          } catch (Exception e) {
            sendOutput("nd_control_rep:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + InstrumentationProfiles[countforcurIP].toString() + ";" + "result=Error:<Time out while receiving the instrumentProfile>;" + '\n');
            if (NDSys.bciTraceLevel > 0) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "nd_control_rep:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + InstrumentationProfiles[countforcurIP].toString() + ";" + "result=Error:<Time out while receiving the instrumentProfile>;" + '\n', "");
            }
            try {
              connection.setConnectionTimeOut(0);
            } catch (Exception e1) {
            }
          }
          // Advanced before break so the next call starts at the following profile rather than
          // asking the same one again.
          countforcurIP++;
          sameFlag = false;
          break;
        } else
          countforcurIP++;
      } //for 
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "Server", "validateAndSendMsgForMultipleProfile", "Exception occured.", e);
    }
  }

  /*Run Time cases ,when number of profiles is more then 1 : Start*/
  private boolean validateAndSendMsgforMultipleProfileAtRunTime() {
    ++numOfcallAtRunTime;
    // Restarts at 0 on every call, unlike countforcurIP, so each call re-scans from the first
    // run-time profile and asks for the first one whose data differs.
    int runTimeCountForCurIP = 0;
    boolean sameFlagForRunTime = true;
    if (NDSys.bciTraceLevel > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "runTimeNumberOfInstrumentProfiles =" + runTimeNumberOfInstrumentProfiles + " runTimeCountForCurIP " + runTimeCountForCurIP);
    }
    // Returns true only when every run-time profile reports "NA"; false means one was asked for or
    // the name array is null.
    while (runTimeCountForCurIP < runTimeNumberOfInstrumentProfiles) {
      if (null == RunTimeInstrumentationProfiles) {
        sameFlagForRunTime = false;
        break;
      }
      if (checkForIPData(RunTimeInstrumentProfileMessageMap.get(RunTimeInstrumentationProfiles[runTimeCountForCurIP].toString())).equals("NA")) {
        if (NDSys.bciTraceLevel > 1) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Current profile has same LMD and Size =" + RunTimeInstrumentationProfiles[runTimeCountForCurIP].toString() + "" + '\n');
        }
        runTimeCountForCurIP++;
      } else { //If found differnce in profiles then break the loop and ask for this InstrumentProfile.
        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "nd_control_req:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + RunTimeInstrumentationProfiles[runTimeCountForCurIP].toString() + "" + '\n', "");
        }
        sendOutput("nd_control_req:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + RunTimeInstrumentationProfiles[runTimeCountForCurIP].toString() + "" + '\n');
        // Both flags mark that a run-time profile request is in flight.
        RunTimeFlagForCount = true;
        RunTimeFlag = true;

        try {
          connection.setConnectionTimeOut(60000);
        } catch (Exception e) {
          try {
            connection.setConnectionTimeOut(0);
          } catch (Exception e1) {
          }
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "nd_control_rep:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + RunTimeInstrumentationProfiles[runTimeCountForCurIP].toString() + ";" + "result=Error:<Time out while receiving the instrumentProfile>;" + '\n', "");
          }

          sendOutput("nd_control_rep:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + RunTimeInstrumentationProfiles[runTimeCountForCurIP].toString() + ";" + "result=Error:<Time out while receiving the instrumentProfile>;" + '\n');
        }
        runTimeCountForCurIP++;
        sameFlagForRunTime = false;
        break;
      }
    }
    return sameFlagForRunTime;
  }

  public synchronized int getRunTimeNumberOfInstrumentProfiles() {
    return runTimeNumberOfInstrumentProfiles;
  }

  public static synchronized void setRunTimeNumberOfInstrumentProfiles(int runTimeNumberOfInstrumentProfiles) {
    Server.runTimeNumberOfInstrumentProfiles = runTimeNumberOfInstrumentProfiles;
  }

  /*Run Time cases ,when number of profiles is more then 1 : End*/
  /*Start : Asking NDCollecter for the InstrumentProfile if its lmd and size differ.
   * CASE : when there is ONLY 1 IPs
   */
  private void handleOneInstrumentProfileCase(String data) {
    // Assumes exactly one profile; InstrumentationProfiles[0] must exist and be non-null.
    if (!checkForIPData(InstrumentProfileMessageMap.get(InstrumentationProfiles[0].toString())).equals("NA")) {
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, "", "", "Total Number of InstrumentPorfiles = 1, Number of InstrumentProfileToAsk from NDCollecter = 1.");
      }
      sendMessageAskingInstrumentProfile();
      // Counts the single asked profile here because findNumberOfInstrumentProfilesToAsk is not
      // used on this path.
      NumberOfInstrumentFilesTOAsk++;
      countforcurIP++;
    } else {
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, "", "", "No Need to Ask or parse any InstrumentProfiles as BCIAgent  already have this.");
      }
      // Profile already matches, so no profile is requested and data connections start at once.
      sameLmdNameSizeOfInstProfileFlag = true;
      startDataConnectionsForBothLogAndBCIData();
    }
  }

  private void startDataConnectionsForBothLogAndBCIData() {
    ndlistenerobj.initiateConnection();
  }

  private void sendMessageAskingInstrumentProfile() {
    msgSendInstrumentProf = true;
    instrumentationProfileName = InstrumentationProfiles[0];
    sendOutput("nd_control_req:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + InstrumentationProfiles[0].toString() + "" + '\n');
    if (NDSys.bciTraceLevel > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "nd_control_req:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + InstrumentationProfiles[0].toString() + "" + '\n', "");
    }
    try {
      connection.setConnectionTimeOut(60000);
    } catch (Exception e) {
      // msgSendInstrumentProf was set true above, so this branch always sends the error line,
      // which uses the req prefix rather than rep.
      if (msgSendInstrumentProf) {
        sendOutput("nd_control_req:action=send_instrumentation_profile;status=" + statusValue + ";instrProfile=" + InstrumentationProfiles[0].toString() + ";" + "result=Error:<Time out while receiving the instrumentProfile>;" + '\n');
      }
      try {
        connection.setConnectionTimeOut(0);
      } catch (Exception e1) {
      }
    }
  }

  private void handleInstrumentationProfileCase(String clientMsg) {
    try {
      // Waits up to 60 seconds (1000 * 60 ms) for the profile content after the acknowledgement.
      connection.setConnectionTimeOut(1000 * 60);
    } catch (Exception e) {
      sendOutput("nd_control_req:action=instrumentation_profile;status=" + statusValue + "result=Error:<Time out while receiving content for parsing of the instrumentProfile after getting ack. message >;" + '\n');
      try {
        connection.setConnectionTimeOut(0);
      } catch (ConnectionException e1) {
        e1.printStackTrace();
      }
    }
  }

  private void CreateInstrumentProfileInfoMessageWithLmdAndSize(String clientMsg) {
    String[] allFields = null;
    String[] sizefield = null;
    String sizeField = "";
    String lmdfield = "";
    //Get all the Messages fields(;) in array: allFields
    allFields = clientMsg.split(";");
    for (int i = 0; i < allFields.length; i++) {
      //Profile name key is matched in either case
      if ((allFields[i].toString().startsWith("InstrProfile=") || allFields[i].toString().indexOf("InstrProfile=/") != -1 || allFields[i].toString().startsWith("instrProfile=") || allFields[i].toString().indexOf("instrProfile=/") != -1) && (allFields[i].toString().toLowerCase().endsWith(".xml"))) {
        if (allFields[i + 1].toString().indexOf("size") != -1) {
          sizeField = allFields[i + 1].toString(); //finding size of IP
        }
        if (allFields[i + 2].toString().indexOf("lmd") != -1) {
          lmdfield =allFields[i + 2].toString();// finding last modified time of IP
        }
        //Match each IP with its LMD and size
        for (int j = 0; j < InstrumentationProfiles.length; j++) {
          // Matching is by substring, so a field like "InstrProfile=/a/b.xml" matches a stored
          // name "b.xml"; the first profile in array order that is contained wins.
          if (allFields[i].toString().indexOf(InstrumentationProfiles[j].toString()) != -1) {
            // Each matched profile fills the next slot of InstrumentationProfileMessages, so that
            // array must have room for every match; ipmcount is never reset here, so repeated
            // messages keep advancing it.
            InstrumentationProfileMessages[ipmcount] = "InstrProfile=" + InstrumentationProfiles[j].toString() + ";" + sizeField + ";" + lmdfield + ";";
            InstrumentProfileMessageMap.put(InstrumentationProfiles[j].toString(), InstrumentationProfileMessages[ipmcount].toString());
            ipmcount++;
            break;
          }
        }
      }
    }
  }

  /*Run Time instrumentation profile : Start*/
  private void CreateInstrumentProfileInfoMessageWithLmdAndSizeAtRunTime(String clientMsg) {

    String[] allFields = null;
    String[] sizefield = null;
    String sizeField = "";
    String lmdfield = "";
    //Get all the Messages fields(;) in array: allFields
    allFields = clientMsg.split(";");
    for (int i = 0; i < allFields.length; i++) {
      //Profile name key is matched in either case
      if ((allFields[i].toString().startsWith("InstrProfile=") || allFields[i].toString().indexOf("InstrProfile=/") != -1 || allFields[i].toString().startsWith("instrProfile=") || allFields[i].toString().indexOf("instrProfile=/") != -1) && (allFields[i].toString().toLowerCase().endsWith(".xml"))) {
        if (allFields[i + 1].toString().indexOf("size") != -1) {
          sizeField = allFields[i + 1].toString(); //finding size of IP
        }
        if (allFields[i + 2].toString().indexOf("lmd") != -1) {
          lmdfield =allFields[i + 2].toString();// finding last modified time of IP
        }
        //Match each IP with its LMD and size
        for (int j = 0; j < RunTimeInstrumentationProfiles.length; j++) {
          if (allFields[i].toString().indexOf(RunTimeInstrumentationProfiles[j].toString()) != -1) {
            // runTimeInstrumentProfileMessageCount only grows, so
            // RunTimeInstrumentationProfileMessages must be sized for all run-time matches across
            // calls.
            RunTimeInstrumentationProfileMessages[runTimeInstrumentProfileMessageCount] = "InstrProfile=" + RunTimeInstrumentationProfiles[j].toString() + ";" + sizeField + ";" + lmdfield + ";";
            RunTimeInstrumentProfileMessageMap.put(RunTimeInstrumentationProfiles[j].toString(), RunTimeInstrumentationProfileMessages[runTimeInstrumentProfileMessageCount].toString());
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "RunTimeInstrumentationProfileMessages created for profile name=" + RunTimeInstrumentationProfiles[j].toString() + "===" + RunTimeInstrumentationProfileMessages[runTimeInstrumentProfileMessageCount].toString());
            runTimeInstrumentProfileMessageCount++;
            break;
          }
        }
      }
    }
  }

  /*Run Time instrumentation profile : END*/
  private void findInstrumentprofileNames(String clientMsg) {
    String[] allFields = null;
    String[] profilefield = null;
    //Get all the Messages fields(;) in array: allFields
    allFields = clientMsg.split(";");

    for (int i = 0; i < allFields.length;i++) {
      //Only profile fields ending with .xml are taken as profile names
      if ((allFields[i].toString().startsWith("InstrProfile=") || allFields[i].toString().indexOf("InstrProfile=/") != -1 || allFields[i].toString().startsWith("instrProfile=") || allFields[i].toString().indexOf("instrProfile=/") != -1) && (allFields[i].toString().toLowerCase().endsWith(".xml"))) {
        profilefield = allFields[i].toString().split("=");
        // Takes the text between the first and second '=', so "InstrProfile=/x/p.xml" yields
        // "/x/p.xml"; a path with another '=' would be cut there. ipcount is not reset, so the
        // array must hold every name seen.
        InstrumentationProfiles[ipcount] = profilefield[1].toString();
        ipcount++;
      } else if (allFields[i].toString().startsWith("InstrTraceLevel=")) {
        String[] field = allFields[i].toString().split("=");
        NDInstrumentProfileHandler.setInstrumentTraceLevel(field[1].toString());
      }
    }
  }

  /*Getting Run Time Instrumentation profile names when modify message comes from NDC : START*/
  private void findInstrumentprofileNamesAtRunTime(String clientMsg) {
    String[] allFields = null;
    String[] profilefield = null;
    //Get all the Messages fields(;) in array: allFields
    allFields = clientMsg.split(";");
    for (int i = 0; i < allFields.length; i++) {
      //Only profile fields ending with .xml are taken as profile names
      if ((allFields[i].toString().startsWith("InstrProfile=") || allFields[i].toString().indexOf("InstrProfile=/") != -1 || allFields[i].toString().startsWith("instrProfile=") || allFields[i].toString().indexOf("instrProfile=/") != -1) && (allFields[i].toString().toLowerCase().endsWith(".xml"))) {
        try {
          profilefield = allFields[i].toString().split("=");

          // Array overflow or a missing value lands in the catch, which reports the modify error
          // and stops parsing the rest of the message.
          RunTimeInstrumentationProfiles[runTimeipcount] = profilefield[1].toString();
        } catch (Exception e) {
          sendOutput("nd_control_rep:action=modify;result=Error:<Unable to read instrument profile sent on  modify message by NDCollector.>\n");
          return;
        }
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Captured name of RunTimeInstrumentationProfiles [" + runTimeipcount + "]=" + RunTimeInstrumentationProfiles[runTimeipcount].toString());
        runTimeipcount++;
      } else if (allFields[i].toString().startsWith("InstrTraceLevel=")) {
        String[] field = allFields[i].toString().split("=");
        NDInstrumentProfileHandler.setInstrumentTraceLevel(field[1].toString());
      }
    }
  }

  /*Getting Run Time Instrumentation profile names when modify message comes from NDC :END*/
  public static void sendOutput(String output) {
    // Only these six message types may use the new protocol, and only when NDMessageHandler
    // accepts the text; everything else goes as raw bytes.
    if ((output.startsWith("run_async_command_req") || output.startsWith("run_async_command_rep") || output.startsWith("run_async_command_data_req") || output.startsWith("run_async_command_data_rep") || output.startsWith("nd_meta_data_req") || output.startsWith("nd_meta_data_rep")) && NDMessageHandler.isNewProtocolMessage(output)) {
      NDMessageHandler.sendResponseNewProtocol(output, connection, false);
    } else {
      // Uses the platform default charset; length is taken from the byte array so multi-byte text
      // is sent whole.
      byte[] outputByteBuffer = output.getBytes();
      sendOutputUsingByteBuffer(outputByteBuffer, outputByteBuffer.length);
    }
  }

  public static void sendOutputUsingByteBuffer(byte[] byteBuf, int numReadBytes) {
    try {
      connection.sendRequest(byteBuf, 0, numReadBytes);
    } catch (Exception e) {
      // Send failures are swallowed; they are logged only when the error log level is above 1.
      if(NDSys.getEnableBCIErrorlog() > 1) 
        NDListener.logBCIError(Server.TestRunIDValue, "Server", "sendOutputUsingByteBuffer", "Exception in sending result to NetStorm. Test run may be stopped.", e);
    }
  }

  public static void sendOutputUsingByteBuffer(byte[] byteBuf) {
    try {
      connection.sendRequest(byteBuf, byteBuf.length);
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 1) 
        NDListener.logBCIError(Server.TestRunIDValue, "Server", "sendOutputUsingByteBuffer", "Exception in sending result to NetStorm. Test run may be stopped.", e);
    }
  }

  private void findNumberOfInstrumentedProfile(String clientMsg, boolean isRunTime) {
    String[] allFields = null;
    String[] numOfInsField = null;
    //Get all the Messages fields(;) in array: allFields
    allFields = clientMsg.split(";");
    for (int i = 0; i < allFields.length; i++) {
      // Any field containing "numInstrProfile" is parsed, and a later one overwrites an earlier
      // one; a non-numeric value throws NumberFormatException to the caller.
      if (allFields[i].toString().indexOf("numInstrProfile") != -1) { //checking number of instrument profiles in the message
        numOfInsField = allFields[i].toString().split("=");
        int numOfFiles = Integer.parseInt(numOfInsField[1].toString());
        if (isRunTime)
          runTimeNumberOfInstrumentProfiles = numOfFiles;
        else
          numberOfInstrumentedProfile = Integer.parseInt(numOfInsField[1].toString());
      }
    }
  }

  /**
   * Synchronized on the class so writes from several threads do not interleave; flushed after each
   * write.
   */
  public synchronized static void writeInASDataFile(byte[] byteArray, int len) {
    if (!Server.dumpOnASFile)
      return;

    try {
      outToFile.write(byteArray, 0, len);
      outToFile.flush();
    } catch (IOException e) {
      NDListener.logBCIError(Server.TestRunIDValue, "Server", "writeInASDataFile", "Exception in sending as data report. Exception : " + e);
    }
  }

  public synchronized static void writeInASDataFile(String currStr) {
    if (!Server.dumpOnASFile)
      return;

    try {
      // Length is the character count, not the byte count, so text with multi-byte characters is
      // written short.
      outToFile.write(currStr.getBytes(), 0, currStr.length());
      outToFile.flush();
    } catch (IOException e) {
      NDListener.logBCIError(Server.TestRunIDValue, "Server", "writeInASDataFile", "Exception in sending as data report. Exception : " + e);
    }
  }
  
  

  NDListener ndlistenerobj = new NDListener();

  public static String statusValue = "NA";

  public int numberOfInstrumentedProfile = 0;

  private boolean msgSendInstrumentProf;
  public static boolean sameLmdNameSizeOfInstProfileFlag;

  private String instrumentationProfileName = null;

  public static String TestRunIDValue = "NA";
   
  //dumpOnASFile : Flag to dump data on the AS file
  public static boolean dumpOnASFile = false;
  
  public static java.io.FileOutputStream outToFile = null;
  
  public static Connection connection;
}
