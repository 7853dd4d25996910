package com.dorrerio.ndutils;

import com.dorrerio.commons.ApplicationAttributeInformation;
import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.agent.impl.ConnectionException;
import com.dorrerio.commons.monitors.jmxmon.monitors.NDMonitorManager;
import com.dorrerio.ndutils.heapprofiler.NDHeapProfilerManager;
import com.dorrerio.ndutils.logs.NDAppLogHandler;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Server implements Runnable {

  private static boolean isWriteIPIntoDisk = false;
  private static String filePathOfInstrProfile = null;

  static NDMonitorManager ndMonitorManager = null;

  NDHelper ndhelper = new NDHelper();
  public static String statusValue = "NA";

  public int numberOfInstrumentedProfile = 0;

  // Map Store Current Instrumentation Profiles in form - As path : IP_Date_Time of BCI for the test
  // These will be used for Managing Collections at Run Time
  private HashMap<String, String> InstrumentProfileMessageMap = new HashMap<String, String>();
  // Map Store Run time Instrumentation Profiles in form - As path : IP_Date_Time of BCI at Run Time for the test
  // These will be used for Managing Collections at Run Time
  private HashMap<String, String> RunTimeInstrumentProfileMessageMap = new HashMap<String, String>();

  // List to Store Whether IP is currently Recieved on control connection for parsing or NOT
  // It has values in form - "firstPart_secondPart_Date_Time"
  // where firstPart = 'IP' and secondPart = "name of Instr Profile"; eg: firstPart_secondPart_IP_Date_Time
  // OR firstPart = 'mo' and secondPart = "mon-id" ; eg: firstPart_secondPart_mo_Date_Time
  static ArrayList<String> PreviousInstrumentProfileInfoList = new ArrayList<String>();

  private int countforcurIP = 0;
  private int NumberOfParsedAndSetInWhiteListFiles = 0;
  private int runTimeNumberOfParsedAndSetInWhiteListFiles = 0;
  private int NumberOfInstrumentFilesTOAsk = 0;
  private int runTimeNumberOfInstrumentFilesTOAsk = 0;

  private boolean OnceCreate = true; // flag when CONTROL commmand finished at startup then Data connections should be
                                     // created.
  private boolean RunTimeFlag = false; // flag when CONTROL commmand finished at run time then Data connections should
                                       // not be created.
  private boolean RunTimeFlagForCount = false;

  public static boolean InstrumentationBusy = false; // flag to be checked before setting instrument profile or
                                                     // terminating conenction when instrument profile is not parsed
                                                     // completely

  private static int currentFileNumber = 0; // for dumping instrumentaion profile
  // Use this flag to make sure that first instr profile is set successfully in the white list manager
  private static boolean firstSend = false;
  private String instrumentationProfileName = null; // this is to show name of instrumentation profile in error msg

  private long receivedBytes; // Bytes recieved from control connection
  private long currentFileSize = 0; // instr profile size recieved from met_data
  private String currentReceivedProfileInfo = ""; // gives info for IP and Mon in the format - IP_Date_Time or
                                                  // mo_Date_Time
  private long idleTimeOutCountForInstrProfile = 0; // when this reaches targetInstrrofileContentTimeOut then an error
                                                    // is reported and the control connection is closed
  private boolean instrProfileParseSuccess = true; // if any exception occurs while reading instr profile content then
                                                  // this will be false
  public static boolean isInstrumentProfileValid = true;
  public static String TestRunIDValue = "NA";
  public static boolean stopDumpingStackTrace = false;
  public static boolean controlCommunicationBusyFlag = false;
  static boolean retryForDataConn = false;

  public static Connection connection;

  private void handleInstrumentationProfileContentOrOtherMessageCase(String clientMsg) {
    try {
      parseReceivedInstrumentProfileContentAndSetInWhiteList(clientMsg);
    } catch (Exception e) {
      NDListener.logBCIError(TestRunIDValue, "Server", "handleInstrumentationProfileContentOrOtherMessageCase",
          "Error in handling instrument profile.", e);
    }
  }

  /**
   * This method is called to parse Instrument profile Content and Set in the WhiteListManager
   * 
   * @param clientMsg
   *          - contains the content of Instrument Profile to be parsed
   */
  private void parseReceivedInstrumentProfileContentAndSetInWhiteList(String clientMsg) {
    try {
      if (clientMsg.startsWith("<?xml")) {

        /**
         * we are recieving profile in the form of String instead of stream check if data available is matching the size
         * of instr profile if it is matching then go for validation else continue adding data into the string.
         */

        handleInstrumentFile(clientMsg);
        // The run-time path is taken only when the profile parsed. A failed run-time profile falls
        // through to the startup bookkeeping in finalHandleInstrfile. RunTimeFlag is cleared
        // before use, so only one profile per run-time request takes this path.
        if(RunTimeFlag && instrProfileParseSuccess){
          RunTimeFlag = false;
          finalHandleInstrfileForRunTimeCase(clientMsg);
          return;
        }
        // This method handles the once create conditions of data connections
        finalHandleInstrfile(clientMsg);
        return;

      } else { // content other than an instrument profile
        // remove entry of current profile from datastructure so that can excute multiple times by controller
        removeFromPreviousInsProfileList();

        // Any non-XML line clears the global validity flag, even a blank one that gets no reply.
        isInstrumentProfileValid = false;

        // Blank lines are ignored silently. Only non-empty unexpected content is echoed back as an
        // error.
        if (clientMsg.trim().length() > 0) {
          sendOutput("nd_control_rep:action=instrumentation_profile;status=" + statusValue
              + ";result=Error:<Invalid Content found On Control Connection : Content - " + clientMsg + " >;"
              + (char) 10);
          if (NDSys.bciTraceLevel > 0)
            NDListener.logBCITrace(TestRunIDValue, "",
                "nd_control_rep:action=instrumentation_profile;status=" + statusValue
                    + ";result=Error:<Invalid Content found On Control Connection : Content - " + clientMsg + " >;"
                    + (char) 10,
                "");

        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(TestRunIDValue, "Server", "parseReceivedInstrumentProfileContentAndSetInWhiteList",
          "Error in handling instrument profile and setting content in whitelist.", e);

      sendOutput("nd_control_rep:action=instrumentation_profile;status=" + statusValue
          + ";result=Error:<Exception occured on setting final constraints of Instrument profile>;" + (char) 10);
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(TestRunIDValue, "",
            "nd_control_rep:action=instrumentation_profile;status=" + statusValue
                + ";result=Error:<Exception occured on setting final constraints of Instrument profile>" + (char) 10,
            "");
    }
  }

  /**
   * 1. check all the Instr profile files recieved or not 2. if so, manage collections and create Data connections
   * once 3. else, validate and send response for multiple profiles
   * 
   * @param clientMsg
   */
  private void finalHandleInstrfile(String clientMsg) {

    if (NDSys.bciTraceLevel > 0) {
      NDListener.logBCITrace(TestRunIDValue, "", "", "Inside finalHandleInstrfile ,where numberOfInstrumentedProfile= "
          + numberOfInstrumentedProfile + " countforcurIP= " + countforcurIP
          + " NumberOfParsedAndSetInWhiteListFiles= " + NumberOfParsedAndSetInWhiteListFiles
          + " NumberOfInstrumentFilesTOAsk= " + NumberOfInstrumentFilesTOAsk + " OnceCreate =" + OnceCreate);
    }

    // This if condition is check whether all instrument profile has been coming are parsed
    if (NumberOfParsedAndSetInWhiteListFiles == NumberOfInstrumentFilesTOAsk) {

      // OnceCreate is cleared after the first completion, so later complete rounds at startup do
      // not start the data connections or set up collections a second time.
      if (OnceCreate) { // This condition is for calling data connection only one so that that data manager is not
                        // initialized more than once
        // creating Data Connections for both BCI and appLog after processing instrument profile and setting constraints
        // Mapping IP's with current avalilabe instrument profiles

        if (NDSys.bciTraceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "", "Creating Data connections.");
        }

        if (NDInstrumentProfileHandler.instrumentTarceLevel > 0) {
          NDListener.logBCITrace(TestRunIDValue, "", "",
              "InstrumentSettings | After collecting all instrument profiles finally managing collections");
        }

        // Collections are managed before the current profiles are recorded and before data
        // connections start, so the connections begin with the final constraint set.
        NDInstrumentManager.manageAllInstrCollections();// managing the remaining Instr Data Collections
        NDInstrumentProfileHandler.keepAllCurrInstrProfiles(InstrumentProfileMessageMap); // maintaining instr profiles at
                                                                                          // startTest

        startDataConnectionsForBothLogAndBCIData();

        OnceCreate = false;
      }
    } else {
      // Validate and send response in case of Multiple Instrument Profile For Startup/StartTest
      validateAndSendMsgForMultipleProfile();
    }
  }

  private void finalHandleInstrfileForRunTimeCase(String clientMsg) {
    // This uses separate run-time counters, so a mid-test modify is tracked independently of the
    // startup counts.
    if (runTimeNumberOfParsedAndSetInWhiteListFiles == runTimeNumberOfInstrumentFilesTOAsk) {

      //BciRep response for mid test modification of Instrumentation Profile
      sendOutput("nd_control_rep:action=modify;result=Ok;" + (char) 10);

      if (NDInstrumentProfileHandler.instrumentTarceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, "", "", "InstrumentSettings | At run time managing collections");
      }

      NDInstrumentManager.manageAllInstrCollections();// managing Instrumentation Collections at Run Time
      NDInstrumentProfileHandler.keepAllCurrInstrProfiles(RunTimeInstrumentProfileMessageMap); // maintaining instr
                                                                                               // profiles at runtime

      dumpMetaDataAtRunTime();
    } else {
      // Validate and send response in case of Multiple Instrument Profile For RunTime case
      validateAndSendMsgforMultipleProfileAtRunTime();
    }
  }

  private void handleInstrumentFile(String clientMsg) throws Exception {
    StringBuffer xmlData = new StringBuffer();
    String resLine = "";
    xmlData.append(clientMsg); // appending first line of instrum content in xml stringbuffer
    // The first line arrives already read by the caller, so it is counted here before the loop.
    // The +1 stands for its line terminator, so the total can match the size reported in the
    // metadata.
    receivedBytes += clientMsg.length() + 1; // Bytes recieved from control connection
    if (NDSys.bciTraceLevel > 2) {
      NDListener.logBCITrace(TestRunIDValue, "", "", "current line = " + clientMsg + " | length = " + clientMsg.length()
          + " | total recieved bytes : " + receivedBytes);
    }

    // The loop ends only when the byte count lands exactly on currentFileSize; each line adds its
    // length plus one for the newline that readResponseLine drops. For example, a 3-line profile
    // with lines of 40, 25 and 30 chars counts 41+26+31 = 98 bytes. If the count passes the size
    // without equalling it, the loop keeps reading.
    while (receivedBytes != currentFileSize) {
      try {
        resLine = connection.readResponseLine();
        xmlData.append(resLine);
        receivedBytes += resLine.length() + 1;
        if (NDSys.bciTraceLevel > 2) {
          NDListener.logBCITrace(TestRunIDValue, "", "",
              "current line = " + resLine + " | length = " + resLine.length() + " | total recieved bytes : "
                  + receivedBytes);
        }
      } catch (ConnectionException e) { // when timed out
        NDListener.logBCIError(TestRunIDValue, "Server", "handleInstrumentFile",
            "Time out occured during reading Instr profile content.Will try again untill the targetbytes not recieved.",
            e);

        idleTimeOutCountForInstrProfile++;

        // This uses equality, not >=, so the limit fires on exactly the Nth consecutive failure.
        // The counter is reset to 0 only when that limit is reached, so failures from earlier
        // profiles add toward the limit of later ones.
        if (idleTimeOutCountForInstrProfile == NDSys.targetInstrrofileContentTimeOut) {
          if (NDSys.bciTraceLevel > 0) {
            NDListener.logBCITrace(
                TestRunIDValue,
                "",
                "nd_control_rep:action=instrumentation_profile;status=" + statusValue
                    + ";result=Error:<Content of instrument profile  not recieved from last  "
                    + NDSys.targetInstrrofileContentTimeOut + " minutes. Where Instrument ProfileSize = "
                    + currentFileSize + ", Recieved Content Size = " + receivedBytes + " So closing Control connection.>",
                "");
          }

          // remove entry of current profile from datastructure so that can excute multiple times by controller
          removeFromPreviousInsProfileList();

          isInstrumentProfileValid = false;
          sendOutput("nd_control_rep:action=instrumentation_profile;status=" + statusValue
              + ";result=Error:<Content of instrument profile  not recieved from last  "
              + NDSys.targetInstrrofileContentTimeOut + " minutes. Where Instrument ProfileSize = " + currentFileSize
              + ", Recieved Content Size = " + receivedBytes + " So closing Control connection.>" + (char) 10);

          // as Instrument profile is not valid then time out the wait for control connection
          idleTimeOutCountForInstrProfile = 0;
          instrProfileParseSuccess = false;
          // The failed profile still counts as handled, so that finalHandleInstrfile can reach the
          // all-parsed state. Without this, the startup data connections would never be created
          // after a timeout.
          NumberOfParsedAndSetInWhiteListFiles++; // update numberOfParsedAndSetInWhiteListFiles for final handling of
                                                  // InstrProfile
          closeCurrentControlConnection();
          return;
        }
      } catch (Exception e) {
        // Non-timeout read failures share the same idle counter and limit as timeouts. Below the
        // limit, the loop simply retries the read.
        idleTimeOutCountForInstrProfile++;

        if (idleTimeOutCountForInstrProfile == NDSys.targetInstrrofileContentTimeOut) {
          // remove entry of current profile from datastructure so that can excute multiple times by controller
          removeFromPreviousInsProfileList();

          isInstrumentProfileValid = false;

          sendOutput("nd_control_rep:action=instrumentation_profile;status="
              + statusValue
              + ";result=Error:<Exception occured while reciveing content of Instrument profile. Where Targeted Idle time for Instrument Profile content = "
              + NDSys.targetInstrrofileContentTimeOut + " minutes.FileSize = " + currentFileSize
              + ", Recieved Content Size = " + receivedBytes
              + " So closing Control connection.>"
              + (char) 10);

          // as Instrument profile is not valid then time out the wait for control connection
          idleTimeOutCountForInstrProfile = 0;
          instrProfileParseSuccess = false;
          NumberOfParsedAndSetInWhiteListFiles++; // update numberOfParsedAndSetInWhiteListFiles for final handling of
                                                  // InstrProfile
          closeCurrentControlConnection();
          return;
        }
      }
    }

    // This is a plain substring check. A missing end tag is reported before the schema is loaded,
    // so a truncated profile never reaches the validator.
    if (!(xmlData.toString().contains("</instrumentationprofile>"))) {
      // remove entry of current profile from datastructure so that can excute multiple times by controller
      removeFromPreviousInsProfileList();

      isInstrumentProfileValid = false;
      sendOutput("nd_control_rep:action=instrumentation_profile;status=" + statusValue
          + ";result=Error:<End tag </instrumentationprofile> of " + instrumentationProfileName
          + " not found. Please check the instrument profile.>;" + (char) 10);
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, "",
            "nd_control_rep:action=instrumentation_profile;status=" + statusValue
                + ";result=Error:<End tag </instrumentationprofile> of " + instrumentationProfileName
                + " not found. Please check the instrument profile.>;" + (char) 10,
            "");
      }
      instrProfileParseSuccess = false;
      // This is counted as parsed, as in the timeout branches, but the control connection stays
      // open here.
      NumberOfParsedAndSetInWhiteListFiles++; // update numberOfParsedAndSetInWhiteListFiles for final handling of
                                              // InstrProfile
      return;
    } else {
      // The content is validated against NDProfileSchema.xml in the install home first and parsed
      // only after that. Any failure, in either the schema load or the parse, lands in the catch
      // below.
      try {
        // validating XML profiles with the schema
        SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

        // Load a WXS schema, represented by a Schema instance.
        Schema myschema = schemaFactory.newSchema(new File(NDSys.getNDHome() + "/schema/NDProfileSchema.xml"));

        // configuring the document builder
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setNamespaceAware(true);
        docBuilderFactory.setValidating(false);
        docBuilderFactory.setSchema(myschema);
        // profile content comes from the control connection, so no DOCTYPE or external entities are allowed
        docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        // for making the xml file
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document doc = null;
        Document doc2 = null;

        // validating the xml file from schema
        StringReader reader = new StringReader(xmlData.toString());
        Validator val = myschema.newValidator();
        // Empty strings forbid the validator from fetching external DTDs or schemas referenced by
        // the received content.
        val.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        val.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        val.validate(new StreamSource(reader));

        if (isWriteIPIntoDisk) {
          doc = dumpInstrumentProfileBCISide(doc2, docBuilder, xmlData);
        } else {
          // The content is encoded as UTF-8 bytes so that the parser decodes it with the same
          // charset.
          doc = docBuilder.parse(new InputSource(new ByteArrayInputStream(xmlData.toString().getBytes("utf-8"))));
        }
        setInWhiteList(doc);

        instrProfileParseSuccess = true;
        return;

      } catch (Exception e) {
        // remove entry of current profile from datastructure so that can excute multiple times by controller
        removeFromPreviousInsProfileList();

        isInstrumentProfileValid = false;
        instrProfileParseSuccess = false;
        // The count moves even on failure. setInWhiteList was not reached, so the count is not
        // incremented twice.
        NumberOfParsedAndSetInWhiteListFiles++; // update numberOfParsedAndSetInWhiteListFiles for final handling of InstrProfile
        sendOutput("nd_control_rep:action=instrumentation_profile;status=" + statusValue
            + ";result=Error:<validation fail  instrumentation profile " + instrumentationProfileName
            + " is not correct : " + e.getMessage() + ">"
            + (char) 10);

        NDListener
            .logBCIError(TestRunIDValue, "Server", "handleInstrumentFile",
                "nd_control_rep:action=instrumentation_profile;status=" + statusValue
                    + ";result=Error:<validation fail  instrumentation profile " + instrumentationProfileName
                    + " is not correct.>", e);
        return;
      }
    }
  }

  /**
   * removed the entry of current profile folder name from the list
   */
  private void removeFromPreviousInsProfileList() {
    if (PreviousInstrumentProfileInfoList.size() > 0) {
      for (int i = 0; i < PreviousInstrumentProfileInfoList.size(); i++) {
        // This is substring matching, so every entry containing currentReceivedProfileInfo is
        // removed. An empty currentReceivedProfileInfo matches every entry.
        if (PreviousInstrumentProfileInfoList.get(i).toString().indexOf(currentReceivedProfileInfo) != -1) {
          PreviousInstrumentProfileInfoList.remove(i); // destroy the entry of profile in list
          i--; // the next entry has moved to this index
        }
      }
    }
  }

  private void setInWhiteList(Document doc) throws Exception {
    // Only the very first call across all Server instances passes false, because firstSend is
    // static.
    if (firstSend == false) {
      ndhelper.setIPListAndMetaData(doc, firstSend);
      firstSend = true;
    } else {
      ndhelper.setIPListAndMetaData(doc, firstSend);
    }

    // update the count after validating the IP and mon
    if (RunTimeFlagForCount) {
      RunTimeFlagForCount = false;
      runTimeNumberOfParsedAndSetInWhiteListFiles++;
    } else {
      NumberOfParsedAndSetInWhiteListFiles++;
    }
  }

  /**
   * To dump instrumentation profile recieved at BCI side we will use this method
   */
  private Document dumpInstrumentProfileBCISide(Document doc2, DocumentBuilder docBuilder, StringBuffer xmlData)
      throws Exception {
    File f;

    // The post-increment gives each dump a distinct number starting at 0. The counter is static,
    // so the numbering is shared by all instances.
    int num = currentFileNumber++;

    // create new file for writing the instrum file
    f = createMultipleInstrDumpFiles(num);
    FileOutputStream fos = new FileOutputStream(f);
    fos.write(xmlData.toString().getBytes());
    fos.flush();
    fos.close();

    // The parse reads back the file just written, so the returned document matches what was
    // dumped. The doc2 argument is overwritten.
    doc2 = docBuilder.parse(f);

    return doc2;
  }

  /**
   * Creates a numbered dump file next to the configured instrumentation profile file path, for debugging
   * instrumentation profiles
   * 
   * @param curFileNumber
   * @return the dump file, or null if the path could not be built
   */
  private File createMultipleInstrDumpFiles(int curFileNumber) {
    try {
      String[] pathParts = null;
      // The dump goes in the same directory as filePathOfInstrProfile, with a prefix. For example,
      // /a/b/ip.xml with number 2 becomes /a/b/InstrProf_2_ip.xml.
      pathParts = filePathOfInstrProfile.split("/");

      String filename = pathParts[pathParts.length - 1].toString();
      // indexOf finds the first occurrence of the name. A directory containing the same text
      // earlier in the path would cut the path short.
      String path = filePathOfInstrProfile.substring(0, filePathOfInstrProfile.indexOf(filename));

      String newNameOfFile = path + "InstrProf_" + curFileNumber + "_" + filename;

      File file = new File(newNameOfFile);
      return file;
    } catch (Exception e) {
      return null;
    }
  }

  private void handleStopInstrumentationCase(String clientMsg) {
    try {
      // The running and stopping states take the same action. Any other status is ignored without
      // a reply, and exceptions are swallowed here.
      if (statusValue.equalsIgnoreCase("running")) {
        handleStoppingCaseAtStopInstrumentCase();
      } else if (statusValue.equalsIgnoreCase("stopping")) {
        handleStoppingCaseAtStopInstrumentCase();
      }

    } catch (Exception e) {
    }
  }

  private void handleStoppingCaseAtStopInstrumentCase() {
    handleStoppingCaseAtStopInstrumentCase(false);
  }

  /**
   * Handles the stop instrumentation case. If isSaaSCase is true then no response is sent for stop instrumentation.
   * 
   * @param isSaaSCase
   */
  public static void handleStoppingCaseAtStopInstrumentCase(boolean isSaaSCase) {

    try {

      if (NDSys.getFpTraceLevel() > 0)
        NDListener.logBCITrace(TestRunIDValue, "", "",
            "After current test completion, FlowpathCount Status -> CompleteFlowpaths : "
                + NDSys.getCompleteFPCounts() + " , SlowVerySlowErrorFlowpaths : " + NDSys.getSlowVrySlowFPCounts()
                + " , ForcedFlowpaths  : " + NDSys.getForcedFPCounts() + " , doNotDiscardFlowpaths  : "
                + NDSys.getDoNotDiscardFPCounts() + " , discardedFlowpaths : " + NDSys.getDiscardedFPCounts());
      // resetting dump on socket feature
      if (NDSys.getDumpSocketOption()) {
        NDSys.setDumpOnSocketFlag(false);
      }

      // The last method records are dumped before the data socket is closed below, so they can
      // still be sent.
      NDSys.dumpMethodLastRecord(10);

      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, "", "", "10 Record Sent");
      }

      stopDumpingStackTrace = true; // flag to stop stack trace thread
      // stop auto sensor
      NDSys.stopAutoSensor();
      // stop the data connections
      NDSys.closeDataSocket();
      NDSys.stopNDAppLogHandler();

      // Whenever test is stopped, this method is called to perform internal cleanup on NDDynamicProfiler level
      NDSys.stopDynamicSession();

      // Close heap dump profiler timer if test is stopped forcefully.
      if (NDHeapProfilerManager.timer != null) {
        NDHeapProfilerManager.timer.stopForcefullyHeapProfiler();
        NDListener.logBCITrace(TestRunIDValue, "", "", " Server |  handleClientMessageForTakingHeapDump | Heap Profiler stopped " );
      }
      
      // resetMonitoringData clears the JMX monitoring map and Hostnames List
      if (ndMonitorManager != null) {
        ndMonitorManager.resetMonitoringData();
        // The manager is dropped after its reset, so a later test builds a new one.
        ndMonitorManager = null;
      }
      
      // In the SaaS case no reply is sent; the stop is only logged.
      if (!isSaaSCase) {
        sendOutput("nd_control_rep:action=stop_instrumentation;status=" + statusValue + ";result=Ok;" + (char) 10);
        NDListener.logBCITrace(TestRunIDValue, "", "", "Response from BCI - " + "nd_control_rep:action=stop_instrumentation;status=" + statusValue + ";result=Ok;" + " -->  NetDiagnostics test stop at " + new Date()
            + " size of cached preparedqueries = " + NDSQLProcessor.preparedQueryIDLookup.size()
            + " size of cached nonPrepared queries = " + NDSQLProcessor.nonPreparedQueryIDLookup.size()
            + " InstrumentationBusy =" + InstrumentationBusy);
        
      } else {
        NDListener.logBCITrace(TestRunIDValue, "", "",
            "At handleStoppingCaseAtStopInstrumentCase,Stopped other Connections as going to connect with SaaS controller");

      }

      // These flags are cleared after the sockets are closed, so another control exchange and data
      // connection retry can start later.
      controlCommunicationBusyFlag = false;
      retryForDataConn = false;
      String path = NDSysEx.getFilePath();
      try {
        if (path != null) {
          ApplicationAttributeInformation.getFileForJavaAgent(path);
        }
      } catch (Exception e) {
        if (NDSys.bciTraceLevel > 0)
          NDListener.logBCIError(TestRunIDValue, "Server", "handleStoppingCaseAtStopInstrumentCase",
              "Exception Occured While getting file path", e);
      }

    } catch (Exception e) {// If any error occured then send error msg to controller
      NDListener.logBCIError(TestRunIDValue, "Server", "handleStoppingCaseAtStopInstrumentCase",
          "Error while stoping instrumentation.", e);
      sendOutput("nd_control_rep:action=stop_instrumentation;status=stopping;result=Error:<Unable to stop Instrument>;"
          + (char) 10);
      if (NDSys.bciTraceLevel > 0) {
        NDListener.logBCITrace(TestRunIDValue, "",
            "nd_control_rep:action=stop_instrumentation;status=stopping;result=Error:<Unable to stop Instrument>;"
                + (char) 10,
            "");
      }
    }
  }

  /**
   * Checks all the connections and sends ack for stop instrumentation
   */
  private void checkAllTheconnectionsAndSendAckForStopInstrumentation(boolean sendResponse) {
    // The mode is chosen by thread sample interval; a value of 0 or less means the auto sensor is
    // off.
    if (NDSettings.ndASSettings.getThreadSampleInterval() > 0) {
      checkConnectionsWithAS(sendResponse);
    } else {// if data connection is opened when auto sensor is disabled
      checkConnectionsWithOutAS(sendResponse);
    }
  }

  /**
   * Waits for AppLog and Data Connections to close when auto sensor is disabled
   */
  private void checkConnectionsWithOutAS(boolean sendResponse) {
    boolean appLog = false;
    boolean data = false;
    // A connection that is already closed counts as a success, with no waiting.
    if (!NDAppLogHandler.connectionClosed) {
      appLog = waitForAppLogConnectionClose();
    } else { // if appLog connection is already closed then appLog should be true
      appLog = true;
    }

    if (!NDSys.connectionClosed) {
      data = waitForDataConnectionClose();
    } else { // if data connection is already closed then data should be true
      data = true;
    }

    if (NDSys.bciTraceLevel > 0) {
      NDListener.logBCITrace(TestRunIDValue, "", "",
          "All connections status are : appLog - " + appLog + " Data - " + data);
    }

    // Both statuses are always computed and logged, even when no reply is wanted.
    if (sendResponse)
      sendResponseWithOutAutoSensorCase(appLog, data);
  }

}
