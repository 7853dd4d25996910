package com.dorrerio.ndutils.tool;

import com.dorrerio.ndutils.NDDataDispatcher;
import com.dorrerio.ndutils.NDExceptionStats;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDHttpCapture;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSQLProcessor;
import com.dorrerio.ndutils.NDSQLProcessor.NDQueryDetails;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSys.NDResourceDetails;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.bt.NDBTConfigModel.BTThreashold;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

/**
 * Answers metadata requests by replaying cached record maps (5, 6, 7, 21/22/23, 26, 32-35, 41) to
 * the client, and runs class/method auto discovery. All request state lives in static fields that
 * clearAllVars resets at the start of each request, so every request shares and overwrites the
 * same state.
 */
public class NDClientManager {

  public static long lastSentMetadataTimeStamp = 0L;
  private static long targetTimeStamp = 0L; //to store time stamp till which client needs data
  private static String allFieldsOfClientMessage[];          //to store different fields of client message
  private static String allRecords[];                        //to store different records to be sent
  private static String typeOfRecord;                        //to store current Record
  private static byte destination;                           //to store destination to sent cached Data
  private static byte traceLevel = 0;                        //to store enable trace level
  private static int startIndex = 0;                          //to store starting index of cache record(if any)
  private static Vector errorMessage;                        //to store error messages(if any)
  public static volatile boolean stopSendingData = false;    //to stop sending of meta data
  /**
   * in this method 11 record is written on data connection, if destination includes the data connection.
   */
  private static void dump11Record(Server server, String typeOfMetaRecord){
    // Time is shifted by Server.cavEpochDiffTime so the 11 record carries the product's epoch
    // rather than the Unix epoch.
    long currTime =  System.currentTimeMillis() - Server.cavEpochDiffTime; //Get current epoch time
    // Destination 0 (control only) writes no 11 record. Both 1 and above 1 put the same
    // "11,<time>,<type>" line on the data connection only.
    if(destination == 1 /*only_data_connection*/){
      String record = "11" + "," + currTime + "," + typeOfMetaRecord + "\n";
      dumpOnDataConnection(server,record);
    } else if(destination > 1 /*for both control and data connection*/ ){
      String record = "11" + "," + currTime +  "," +typeOfMetaRecord + "\n";
      dumpOnDataConnection(server,record);
    }
  }

  /**
   * This method is used to write records on data connection
   */
  private static void dumpOnDataConnection(Server ndlistenObj, String record){
    // When no test is running, the record is dropped, and the only notice is a trace message when
    // tracing is on.
    if (Server.controlCommunicationBusyFlag == false) {
      if(traceLevel > 0) {
        Server.sendOutput("nd_meta_data_rep:action=send_meta_data;result=Error :<Unable to write current Cached Record = "+ record + " , on data connection, because currently there is no test running.>\n");
      }
      return;
    }
    byte[] recordBytes = record.getBytes();
    NDDataDispatcher.dumpData(recordBytes,recordBytes.length);
    if(traceLevel > 0) {
      Server.sendOutput("nd_meta_data_rep:action=send_meta_data;result=OK :<Current Cached Record = "+ record + " , is succesfully written on data connection established with current running test "+ Server.TestRunIDValue +".>\n");
    }
  }

  /**
   * This method is used to process client message, If there is a typeOfRecord(Example :- Summary) or field(Example :- 5, 6)  in client message, then data is written according to passed record Id.
   */
  public static void processClientMessage(String clientMessage, Server server) {
    try{
      // Reset must come before parsing so a previous request's trace level, destination, timestamp
      // and errors do not carry over.
      clearAllVars(); // clear all variables
      parseCurrentRequestMessage(server, clientMessage);  //check client message and type of request(Request for for complete data OR Request for cached data)
      parseEachFieldOfAllRecords(server, clientMessage);  //parse each field of passed records and process them.
      // Errors are gathered while every record field is processed. They are then sent afterwards
      // as one Error reply each.
      if(errorMessage.size() > 0){
        for(int i =0 ; i < errorMessage.size(); i++){
          Server.sendOutput("nd_meta_data_rep:action=send_meta_data;result=Error :<"+errorMessage.get(i).toString()+">\n");
        }
      }
      if(traceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue,"", "", "processClientMessage method completed. clientMessage = " + clientMessage);
      }
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue,"NDClientManager", "processClientMessage", "Invalid request : " + clientMessage, e);
      Server.sendOutput("nd_meta_data_rep:action=send_meta_data;result=Error: <"+ "While processing client message, exception occured. Exception :- " + e + "\n");
    }
  }
  
  /**
   * This method initializes all the variables used while reteriving the client message.
   */
  private static void clearAllVars(){
    traceLevel = 0;                                                 //to store enable trace level.
    targetTimeStamp = 0L;
    allRecords = new String[50];                                    //to store different records to be sent
    allFieldsOfClientMessage = new String[7];                       //to store different fields of client message
    typeOfRecord = "All";                                           //to store current Record
    destination = 0;                                                //to store destination to sent cached Data
    startIndex = 0;                                                 //to store starting index of cache record(if any)
    errorMessage = new Vector();
  }
  
  /**
   * This method is used to to parse every field of records and then call concerning 11 record and cachedRecord methods for info of that particular records.
   */
  private static void parseEachFieldOfAllRecords(Server server, String clientMessage){
    if(allFieldsOfClientMessage.length <= 4){//no record list in request, already handled while parsing
      return;
    }
    if(allRecords.length > 1){//if more than 1 records are passed 
      for(int i = 0 ; i < allRecords.length; i++){//parse and send each record at a time
        typeOfRecord = allRecords[i].toString();
        handleCurrRecord(server, clientMessage, typeOfRecord);
      }
    } else if(allRecords.length == 1){//if only one record is passed
        typeOfRecord = allRecords[0].toString();
        handleCurrRecord(server, clientMessage, typeOfRecord);
    } else{//if no record is passed 
      errorMessage.add("Invalid Request : " + clientMessage);
    }
    
  }
  
  /**
   * This method performs following steps.
   * 1. Send All Cached Records If whole (All) request is received.
   * 2. Send Summary of Cached Records.  
   * 3. Send Specific Cached Record. 
   */
  private static void handleCurrRecord(Server server, String clientMessage, String typeOfRecordField){
    // Matching uses startsWith, so a type id must not begin with an id checked above it. "All"
    // sends the summary first and then every record type.
    if(typeOfRecordField.startsWith("All")) { //If request for all to get cached records OR Summary.
      //send summary report .
      sendSummaryReport(server);
      // collect and send all records .
      handleAllMetaDataSending(server);
    } else if(typeOfRecordField.startsWith("Summary")){//If request for summary to get summary of cached records.
      sendSummaryReport(server);
    } else if(typeOfRecordField.startsWith("5")){//If request for cached 5 records(Instrumented method) .
      checkAndSendCachedRecord(server, 5, typeOfRecordField);
    } else if(typeOfRecordField.startsWith("6")){//If request for cached 6 records(Header) .
      checkAndSendCachedRecord(server, 6, typeOfRecordField);
    } else if(typeOfRecordField.startsWith("7")){//If request for 7 records(BTs) .
      checkAndSendCachedRecord(server, 7, typeOfRecordField);
    } else if(typeOfRecordField.startsWith("21")){//If request for 21 records(sql queries) .
      checkAndSendCachedRecord(server, 21, typeOfRecordField);
    } else if(typeOfRecordField.startsWith("32")){//If request for 32 records(exception classes) .
      checkAndSendCachedRecord(server, 32, typeOfRecordField);
    } else if(typeOfRecordField.startsWith("33")){//If request for 33 records(throwing classes names) .
      checkAndSendCachedRecord(server, 33, typeOfRecordField);
    } else if(typeOfRecordField.startsWith("34")){//If request for 34 records(throwing methods names) .
      checkAndSendCachedRecord(server, 34, typeOfRecordField);
    } else if(typeOfRecordField.startsWith("35")){//If request for 35 records(exception messages) .
      checkAndSendCachedRecord(server, 35, typeOfRecordField);
    } else if(typeOfRecordField.startsWith("41")){//If request for 41 records(JSP pages name) .
      checkAndSendCachedRecord(server, 41, typeOfRecordField);
    } else if(typeOfRecordField.startsWith("26")){//If request for 26 records(Resource Provider) .
      checkAndSendCachedRecord(server, 26, typeOfRecordField);
    }else{
      errorMessage.add("Invalid Request recieved from client : "+ clientMessage );
    }
  }
  
  
  /**
   * This method checks if passed is only record or is it based onthe specific index or if multiple indexes is passed and calls corresponding method.
   */
  private static void checkAndSendCachedRecord(Server server, int recTpe, String currrecord){
    // Record field layout: "<type>[_<index>|_+<index>][:<timestamp>]". For example, "6_3" is
    // record 6, index 3, sent alone. "5_+10:2000" is record 5, every index above 10, timestamp
    // 2000. A plain "7" sends every cached 7 record.
    long index = 0L;
    boolean isMultiple = false;
    boolean isSpecific = false;
    int indexOfColon = -1;
    targetTimeStamp = 0;
    if(currrecord.contains(":")){
      indexOfColon = currrecord.indexOf(":");
      targetTimeStamp = Long.parseLong(currrecord.substring(indexOfColon+1, currrecord.length())); 
    }
    if(currrecord.contains("_")){
      isSpecific = true;
      if(currrecord.contains("+")){//multiple record
        if(indexOfColon > -1){
          // For the "+" form, the index is read from after '+' up to the colon, or to the end if
          // there is no colon. A non-numeric part throws, and processClientMessage turns that into
          // an error reply.
          index = Long.parseLong(currrecord.substring(currrecord.indexOf('+')+1, indexOfColon));   //get the starting index to start sending all records again  
        }else{
          index = Long.parseLong(currrecord.substring(currrecord.indexOf('+')+1, currrecord.length()));   //get the starting index to start sending all records again
        }
        isMultiple = true;
      } else{ //specific record    
        if(indexOfColon > -1){
          index = Long.parseLong(currrecord.substring(currrecord.indexOf('_')+1, indexOfColon));   //get the  index of specific cached record 
        }else{
          index = Long.parseLong(currrecord.substring(currrecord.indexOf('_')+1, currrecord.length()));   //get the  index of specific cached record
        }
      } 
    }
    if(isSpecific){
      // A timestamp of 0 means none was given. Any other value must not be older than
      // lastSentMetadataTimeStamp, or the field is rejected and no 11 record is written for it.
      if(targetTimeStamp > 0 && targetTimeStamp < lastSentMetadataTimeStamp){
        errorMessage.add("Wrong Timestamp : RecordField- " + currrecord + ". Paased timeStamp- " + targetTimeStamp+" ,Should be more than last sent metadata timestamp " + lastSentMetadataTimeStamp);
        return;
      }
      dump11Record(server, recTpe+"");
      findRecordTypeAndSendCachedData(server, index, recTpe, isSpecific, isMultiple);//call method according to specific record Id
    }else{//only Id of record is passed without any specific index.           
      if(targetTimeStamp == 0){  //if no time stamp is passed.
        dump11Record(server, recTpe+"");
        findRecordTypeAndSendCachedData(server, index, recTpe, isSpecific, isMultiple);//call method without any specific index
      }else{
        if(targetTimeStamp < lastSentMetadataTimeStamp){
          errorMessage.add("Wrong Timestamp : RecordField- " + currrecord + ". Paased timeStamp- " + targetTimeStamp+" ,Should be more than last sent metadata timestamp " + lastSentMetadataTimeStamp);
          return;
        }
        dump11Record(server, recTpe+"");
        // Timestamp present but no index: isMultiple is forced true with index 0, so the handler
        // sends every cached record of this type.
        findRecordTypeAndSendCachedData(server, index, recTpe, isSpecific, true); 
      }
    }
  }
  
  /**
   * This method is ued to find type of record and call corresponding method according to recordId.
   * There are different methods for each record type.
   */
  private static void findRecordTypeAndSendCachedData(Server server, long index, int recTpe, boolean isSpecific, boolean isMultiple){
    switch(recTpe){
      // The index is parsed as long and cast to int for map types whose ids are Integer. Types 7
      // and 21 keep the long.
      case 5: collectAndSendOnlyCached5Records(server, (int)index,isSpecific, isMultiple);
          break;
      case 6: collectAndSendOnlyCached6Records(server, (int)index, isSpecific, isMultiple);
          break;
      case 7: collectAndSendOnlyCached7Records(server, index, isSpecific, isMultiple);
          break;
      case 21: collectAndSendOnlyCached21Records(server, index, isSpecific, isMultiple);
          break;
      case 26: collectAndSendOnlyCached26Records(server, (int)index, isSpecific, isMultiple);
          break;
      case 32: collectAndSendOnlyCached32Records(server, (int)index, isSpecific, isMultiple);
          break;
      case 33: collectAndSendOnlyCached33Records(server, (int)index, isSpecific, isMultiple);
          break;
      case 34: collectAndSendOnlyCached34Records(server, (int)index, isSpecific, isMultiple);
          break;
      case 35: collectAndSendOnlyCached35Records(server, (int)index, isSpecific, isMultiple);
          break;
      case 41: collectAndSendOnlyCached41Records(server, (int)index, isSpecific, isMultiple);
          break;
    }
  }
  
  
  /**
   * This method is used to parse each type of record and calls complete meta data and cached data(specific or full) records method accordingly.
   */
  private static void parseCurrentRequestMessage(Server server, String clientMessage){
    allFieldsOfClientMessage = clientMessage.split(";");
    // Fields split on ';' are: index 4 = comma-separated record list, 5 = destination, 6 = trace
    // level. With only 5 fields the destination defaults to 0. A message with fewer fields that
    // has the plain send_meta_data prefix dumps everything on the control connection.
    if(allFieldsOfClientMessage.length > 6){//if length of all fields is more than 6. If client is requesting for sending meta data and has also passed trace level.
      traceLevel = Byte.parseByte(allFieldsOfClientMessage[6].toString());//this will check if trace is enable or not
      destination = Byte.parseByte(allFieldsOfClientMessage[5].toString());
      String recordField = allFieldsOfClientMessage[4].toString();
      allRecords = recordField.split(",");
    }else if(allFieldsOfClientMessage.length > 5){//if length of all fields is more than 5. If client is requesting for sending meta data.
      destination = Byte.parseByte(allFieldsOfClientMessage[5].toString());
      String recordField = allFieldsOfClientMessage[4].toString();
      allRecords = recordField.split(",");
    }else if(allFieldsOfClientMessage.length > 4){//if length of all fields is more than 4. If client is requesting for sending meta data.
      destination = 0; //set the default value.
      String recordField = allFieldsOfClientMessage[4].toString();
      allRecords = recordField.split(",");
    }
    else if(clientMessage.startsWith("nd_meta_data_req:action=send_meta_data;")) {//If request is for complete list.
      //send data on control connection
      destination = 0;
      handleAllMetaDataSending(server);
    } else {
      // When this reply is sent, allRecords is still the 50-slot array set by clearAllVars.
      Server.sendOutput("nd_meta_data_rep:action=send_meta_data;result=Error :<Invalid request recieved. Req. Message : "+ clientMessage +">.\n");
    }
    
  }
  
  
  private static void sendSummaryReport(Server server){ 
    Server.sendOutput("-------------------SummaryReport(CachedRecords)---------------------: " +  "\nTotal no. of instrumented Methods(5 Records) : " + NDHelper.clookup.size() 
        + "\nTotal no. of Cached Pages(41 Records) : " + NDFlowpathGenerator.pageNameIDMap.size() 
        + ", \nTotal Number of Cached URLs(7 Records) : " + NDBTManager.btNameToIDThresoldObjMap.size() 
        + ", \nTotal Number of cached Prepared SQL Query :" + NDSQLProcessor.preparedQueryIDLookup.size() 
        + ", \nTotal Number of cached NonPrepared SQL Query :" + NDSQLProcessor.nonPreparedQueryIDLookup.size() 
        + ", \nTotal Number of Cached Headers(6 Records) : " + NDHttpCapture.headerNameValueMap.size() 
        + ", \nTotal Number of Cached Exception Classes(32 Records) : " + NDExceptionStats.exceptionClassIdMap.size()
        + ", \nTotal Number of Cached ThrowingClasses(33 Records) : " + NDExceptionStats.throwingClassIdMap.size()
        + ", \nTotal Number of Cached ThrowingMethods(34 Records) :" + NDExceptionStats.throwingMethodIdMap.size()
        + ", \nTotal Number of Cached Exception Messages (35 Records):" + NDExceptionStats.exceptionMessageIdMap.size()
        + "\n-------------------SummaryReport(CachedRecords)---------------------\n");
  }
  
  
  /**
   * This method calls all cached data method one by one.
   */
  private static void handleAllMetaDataSending(Server server){ 
    // Full dump order: an 11 "All" header, then types 5, 6, 7, 21/22/23, 32, 33, 34, 35, 41, 26.
    String typeOfMetaData = "All";
    dump11Record(server,typeOfMetaData);
    collectAndSendOnlyCached5Records(server);//collect and send cached instrumented methods
    collectAndSendOnlyCached6Records(server);//collect and send cached headers
    collectAndSendOnlyCached7Records(server);//collect and send cached URLs
    collectAndSendOnlyCached21Records(server);//collect and send cached sql Query
    collectAndSendOnlyCached32Records(server);
    collectAndSendOnlyCached33Records(server);
    collectAndSendOnlyCached34Records(server);
    collectAndSendOnlyCached35Records(server);
    collectAndSendOnlyCached41Records(server);
    collectAndSendOnlyCached26Records(server);
  }

  /**
   * This method is used to collect cached 35 records and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached35Records(Server server){
    Iterator i = NDExceptionStats.exceptionMessageIdMap.entrySet().iterator();
    sendCachedDataToNewClient(i, 35, server, false);
    i = null;
  }
  
  /**
   * This method is used to collect cached 35 records and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached35Records(Server server, int index, boolean isSpecific, boolean isMultiple){
    Iterator i = NDExceptionStats.exceptionMessageIdMap.entrySet().iterator();
    if(index != 0){
      if(isSpecific && !isMultiple){
        // containsValue is given an int that autoboxes to Integer, so it matches only maps whose
        // ids are stored as Integer.
        if(NDExceptionStats.exceptionMessageIdMap.containsValue(index)){
          sendCachedSpecificSingleRecordForExceptions(i, 35, server, index);
        }else{
          errorMessage.add("No cached element found in 35 record, for specified index : " + index);
        }
      }else{
      sendCachedDataToNewClientForExceptions(i, 35, server, index);
      }
    }else{
      sendCachedDataToNewClientForExceptions(i, 35, server);
    }
    i = null;
  }
  
  private static void sendCachedSpecificSingleRecord(Iterator i,int rcType, Server server, int index, boolean isSQL){
    Map.Entry me;
    while(i.hasNext()){
      me = (Map.Entry) i.next();
      String record = "na";
      // Assumes the map values are Integer ids. The record is "type,key,id", and the loop stops at
      // the first match.
      int val = (int)me.getValue();
      if(val == index){
        record = rcType + "," + me.getKey() + "," + me.getValue() + "\n";
        sendData(server, record);
        break;
      }
    }
  }
  
  private static void sendCachedSpecificSingleRecordForExceptions(Iterator i,int rcType, Server server, int index){
    Map.Entry me;
    while(i.hasNext()){
      me = (Map.Entry) i.next();
      String record = "na";
      int val = (int)me.getValue();
      if(val == index){
        // Exception and page-name records put the id before the name ("type,id,name"). Records 5
        // and 6 put the key first.
        record = rcType + "," + me.getValue() + "," + me.getKey() + "\n";
        sendData(server, record);
        break;
      }
    }
  }
  
  private static void sendCachedSpecificSingleRecordForPageName(Iterator i,int rcType, Server server, int index){
    Map.Entry me;
    while(i.hasNext()){
      me = (Map.Entry) i.next();
      String record = "na";
      int val = (int)me.getValue();
      if(val == index){
        record = rcType + "," + me.getValue() + "," + me.getKey() + "\n";
        sendData(server, record);
        break;
      }
    }
  }
  
  
  
  private static void sendCachedSpecificSingleRecord(Iterator i,int rcType, Server server, long index, boolean isSQL){
    Map.Entry me;
    while(i.hasNext()){
      me = (Map.Entry) i.next();
      String record = "na";
      // The long variant unboxes the value as Long, so it fits maps whose ids are Long.
      long val = (Long)me.getValue();
      if(val == index){
        record = rcType + "," + me.getKey() + "," + me.getValue() + "\n";
        sendData(server, record);
        break;
      }
    }
  }
  
  private static void sendCachedSpecificSingle7Record(Iterator<Entry<String, BTThreashold>> i,int rcType, Server server, long index, boolean isSQL){
    Map.Entry me;
    boolean isRecordFound = false;
    while(i.hasNext()){
      me = (Map.Entry) i.next();
      String record = "na";
      // A BT id comes from the threshold object rather than the map value. The record is
      // "type,btId,btName".
      long val = ((BTThreashold)me.getValue()).getBtId();
      if(val == index){
        record = rcType + "," + ((BTThreashold)me.getValue()).getBtId() + "," + me.getKey()+"\n";
        sendData(server, record);
        isRecordFound = true;
        break;
      }
    }
    // Only the 7 lookup reports a missing index from inside the scan. The other types check before
    // scanning.
    if(!isRecordFound){
      errorMessage.add("No cached element found in 7 record, for specified index : " + index);
    }
  }
  
  /**
   * Destination rule: 0 goes to the control connection, 1 to the data connection, and above 1 to
   * the data connection first and then control.
   */
  private static void sendData(Server server, String record){
    if(destination == 0){
      Server.sendOutput(record);
    }else if(destination == 1){/*only_data_connection*/
      dumpOnDataConnection(server, record);
    }else if(destination > 1){/*data and control connection both*/
      dumpOnDataConnection(server, record);
      Server.sendOutput(record);
    }
  }
  
  private static void sendCachedSpecificSingle21Record(Iterator i,int rcType, Server server, long index, boolean isSQL){
    Map.Entry<String, NDQueryDetails> me;
    while(i.hasNext()){
      me = (Entry<String, NDQueryDetails>) i.next();
      String record = "na";
      long qID = ((NDQueryDetails)me.getValue()).getqID(); 
      if(qID == index){
        // Query record layout: "recordId,0,qID,query". The record id comes from NDSQLProcessor and
        // differs between prepared and non-prepared queries.
        record = rcType + "," + "0" + "," + qID + "," + me.getKey()+"\n";
        sendData(server, record);
        break;
      }
    }
  }
  
  private static void sendCachedSpecificSingle26Record(Iterator i,int rcType, Server server, long index, boolean isSQL){
    Map.Entry<String, NDSys.NDResourceDetails> me;
    while(i.hasNext()){
      me = (Entry<String, NDResourceDetails>) i.next();
      String record = "na";
      long rID = ((NDResourceDetails)me.getValue()).getrID(); 
      if(rID == index){
        record = rcType + "," + rID  + "," + me.getKey()+"\n";
        sendData(server, record);
        break;
      }
    }
  }
  
  /**
   * This method is used to collect cached 34 records and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached34Records(Server server){
    Iterator i = NDExceptionStats.throwingMethodIdMap.entrySet().iterator();
    sendCachedDataToNewClient(i, 34, server, false);
    i = null;
  }
  
  /**
   * This method is used to collect cached 34 records and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached34Records(Server server, int index, boolean isSpecific, boolean isMultiple){
    Iterator i = NDExceptionStats.throwingMethodIdMap.entrySet().iterator();
    if(index != 0){
      if(isSpecific && !isMultiple){
        if(NDExceptionStats.throwingMethodIdMap.containsValue(index)){
          sendCachedSpecificSingleRecordForExceptions(i, 34, server, index);
        }else{
          errorMessage.add("No cached element found in 34 record, for specified index : " + index);
        }
      }else{
        sendCachedDataToNewClientForExceptions(i, 34, server, index);
      }
    }else{
      sendCachedDataToNewClientForExceptions(i, 34, server);
    }
    i = null;
  }
  
 
  
  /**
   * This method is used to collect cached 33 records and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached33Records(Server server){
    Iterator i = NDExceptionStats.throwingClassIdMap.entrySet().iterator();
    sendCachedDataToNewClient(i,33, server,false);
    i = null;
  }
  
  /**
   * This method is used to collect cached 33 records and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached33Records(Server server, int index, boolean isSpecific,boolean isMultiple){
    Iterator i = NDExceptionStats.throwingClassIdMap.entrySet().iterator();
    if(index != 0){
      if(isSpecific && !isMultiple){
        if(NDExceptionStats.throwingClassIdMap.containsValue(index)){
          sendCachedSpecificSingleRecordForExceptions(i, 33, server, index);
        }else{
          errorMessage.add("No cached element found in 33 record, for specified index : " + index);
        }
      }else{
        sendCachedDataToNewClientForExceptions(i, 33, server, index);
      }
    }else{
      sendCachedDataToNewClientForExceptions(i, 33, server);
    }
    i = null;
  }

  /**
   * This method is used to collect cached 32 records and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached32Records(Server server){
    Iterator i = NDExceptionStats.exceptionClassIdMap.entrySet().iterator();
    sendCachedDataToNewClient(i, 32, server, false);
    i = null;
  }
  
  /**
   * This method is used to collect cached 32 records and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached32Records(Server server, int index, boolean isSpecific, boolean isMultiple){
    Iterator i = NDExceptionStats.exceptionClassIdMap.entrySet().iterator();
    if(index != 0){
      if(isSpecific && !isMultiple){
        if(NDExceptionStats.exceptionClassIdMap.containsValue(index)){
          sendCachedSpecificSingleRecordForExceptions(i, 32, server, index);
        }else{
          errorMessage.add("No cached element found in 32 record, for specified index : " + index);
        }
      }else{
        sendCachedDataToNewClientForExceptions(i, 32, server, index);
      }
    }else{
      sendCachedDataToNewClientForExceptions(i, 32, server);
    }
    i = null;
  }
  
  /**
   * This method is used to collect cached 21 (sql query) records and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached21Records(Server server){
    Iterator i = null;
    // Empty maps are skipped, so nothing is sent for a query kind with no cached entries.
    if(NDSQLProcessor.preparedQueryIDLookup.size() > 0){
      i = NDSQLProcessor.preparedQueryIDLookup.entrySet().iterator();
      sendCachedDataToNewClientForQuery(i, NDSQLProcessor.preparedQueryRecordID,  server, true);
    }
    if(NDSQLProcessor.nonPreparedQueryIDLookup.size() > 0){
      i = NDSQLProcessor.nonPreparedQueryIDLookup.entrySet().iterator();
      sendCachedDataToNewClientForQuery(i, NDSQLProcessor.nonPreparedQueryRecordID,  server, true);
    }
    i = null;
  }
  
  /**
   * This method is used to collect cached 26 (resource) records and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached26Records(Server server){
    Iterator i = null;
    if(NDSys.resourceIDLookup.size() > 0){
      i = NDSys.resourceIDLookup.entrySet().iterator();
      sendCachedDataToNewClientForResource(i, 26, server, true);
    }
    i = null;
  }
  
  /**
   * This method is used to collect cached 21 (sql query) records for passed index and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached21Records(Server server, long index, boolean isSpecific, boolean isMultiple){
    Iterator i = null;
    Iterator j = null;
    // The iterators stay null when their map is empty. Every later use checks for null first.
    if(NDSQLProcessor.preparedQueryIDLookup.size() > 0){
      i = NDSQLProcessor.preparedQueryIDLookup.entrySet().iterator();
    }
    if(NDSQLProcessor.nonPreparedQueryIDLookup.size() > 0){
      j = NDSQLProcessor.nonPreparedQueryIDLookup.entrySet().iterator();
    }
    if(index != 0){
      if(isSpecific && !isMultiple){
        boolean indexInPrepared = false,indexInNonPrepared = false;
        Collection<NDQueryDetails> allPrepared =  NDSQLProcessor.preparedQueryIDLookup.values();
        Collection<NDQueryDetails> allNonPrepared =  NDSQLProcessor.nonPreparedQueryIDLookup.values();
        for(NDQueryDetails obj: allPrepared){
          if(obj.getqID() == index){
            indexInPrepared = true;
          }
        }
        for(NDQueryDetails obj: allNonPrepared){
          if(obj.getqID() == index){
            indexInNonPrepared = true;
          }
        }
        // If an id exists in both maps, the prepared query wins and only it is sent.
        if(indexInPrepared && null != i){
          sendCachedSpecificSingle21Record(i, NDSQLProcessor.preparedQueryRecordID, server, index, false);
        }else if(indexInNonPrepared && null != j){
          sendCachedSpecificSingle21Record(j, NDSQLProcessor.nonPreparedQueryRecordID, server, index, false);
        }else{
          // One error text covers record types 21, 22 and 23 because prepared and non-prepared
          // queries are searched together.
          errorMessage.add("No cached element found in  21/22/23 records, for specified index : " + index);
        }
      }else{
        if(null != i){
          sendCached21DataToNewClient(i, NDSQLProcessor.preparedQueryRecordID, server, index, true);
        }
        if(null != j){
          sendCached21DataToNewClient(j, NDSQLProcessor.nonPreparedQueryRecordID, server, index, true);
        }
      }
    }else{
      if(null != i){
        sendCachedDataToNewClientForSQL(i, NDSQLProcessor.preparedQueryRecordID, server);
      }
      if(null != j){
        sendCachedDataToNewClientForSQL(j, NDSQLProcessor.nonPreparedQueryRecordID, server);
      }
    }
    i = null;
  }
  
  /**
   * This method is used to collect cached 26 (resource) records for passed index and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached26Records(Server server, long index, boolean isSpecific, boolean isMultiple){
    Iterator i = null;
    if(NDSys.resourceIDLookup.size() > 0){
      i = NDSys.resourceIDLookup.entrySet().iterator();
    }
    if(index != 0){
      if(isSpecific && !isMultiple){
        boolean indexInResourceMap = false;
        Collection<NDResourceDetails> allResources =  NDSys.resourceIDLookup.values();
        for(NDResourceDetails obj: allResources){
          if(obj.getrID() == index){
            indexInResourceMap = true;
          }
        }
        // The resource map is scanned once to confirm the id before a second scan sends it.
        if(indexInResourceMap && null != i){
          sendCachedSpecificSingle26Record(i, 26, server, index, false);
        }else{
          errorMessage.add("No cached element found in  26 records, for specified index : " + index);
        }
      }else{
        if(null != i){
          sendCached26DataToNewClient(i, 26, server, index, true);
        }
        
      }
    }else{
      if(null != i){
        sendCachedDataToNewClientForResource(i, 26, server);
      }
      
    }
    i = null;
  }
  
  
  /**
   * This method is used to collect cached 7 records and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached7Records(Server server){
    Iterator<Entry<String, BTThreashold>> i = NDBTManager.btNameToIDThresoldObjMap.entrySet().iterator();
    sendCachedDataFor7RecToNewClient(i, 7, server, false);
    i = null;
  }
  private static void collectAndSendOnlyCached41Records(Server server){
    Iterator i = NDFlowpathGenerator.pageNameIDMap.entrySet().iterator();
    sendCachedDataToNewClient(i, 41, server, false);
    i = null;
  }
  
  /**
   * This method is used to collect cached 7 records and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached7Records(Server server, long index, boolean isSpecific, boolean isMultiple){
    Iterator<Entry<String, BTThreashold>> i = NDBTManager.btNameToIDThresoldObjMap.entrySet().iterator();
    if(index != 0){
      if(isSpecific && !isMultiple){
        sendCachedSpecificSingle7Record(i, 7, server, index, false);
      }else{
        sendCachedDataToNewClientFor7Rec(i, 7, server,index, false);
      }
    }else{
      sendCachedDataFor7RecToNewClient(i, 7, server, false);
    }
    i = null;
  }
  
  /**
   * This method is used to collect cached 41 records and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached41Records(Server server, int index, boolean isSpecific,  boolean isMultiple){
    Iterator i = NDFlowpathGenerator.pageNameIDMap.entrySet().iterator();
    if(index != 0){
      if(isSpecific && !isMultiple){
        if(NDFlowpathGenerator.pageNameIDMap.containsValue(index)){
          sendCachedSpecificSingleRecordForPageName(i, 41, server, index);
        }else{
          errorMessage.add("No cached element found in 41 record, for specified index : " + index);
        }
      }else{
        sendCachedDataToNewClientForPageName(i, 41, server, index);
      }
    }else{
      sendCachedDataToNewClientForPageName(i, 41, server);
    }
    i = null;
  }
  
  /**
   * This method is used to collect cached 6 records and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached6Records(Server server){
    Iterator i = NDHttpCapture.headerNameValueMap.entrySet().iterator();
    sendCachedDataToNewClient(i, 6, server, false);
    i = null;
  }
  
  /**
   * This method is used to collect cached 6 records and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached6Records(Server server, int index, boolean isSpecific,  boolean isMultiple){
    Iterator i = NDHttpCapture.headerNameValueMap.entrySet().iterator();
    if(index != 0){
      if(isSpecific && !isMultiple){
        if(NDHttpCapture.headerNameValueMap.containsValue(index)){
          sendCachedSpecificSingleRecord(i, 6, server, index, false);
        }else{
          errorMessage.add("No cached element found in 6 record, for specified index : " + index);
        }
      }else{
        sendCachedDataToNewClient(i, 6, server, index, false);
      }
    }else{
      sendCachedDataToNewClient(i, 6, server, false);
    }
    i = null;
  }
  
  /**
   * This method is used to collect cached 5 records and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached5Records(Server server){
    Iterator i = NDHelper.clookup.entrySet().iterator();
    sendCachedDataToNewClient(i, 5, server, false);
    i = null;
  }
  
  /**
   * This method is used to collect cached 5 records for passed index and send corresponding data to client.
   */
  private static void collectAndSendOnlyCached5Records(Server server, int index, boolean isSpecific,  boolean isMultiple){
    Iterator i = NDHelper.clookup.entrySet().iterator();
    if(index != 0){
      if(isSpecific && !isMultiple){
        if(NDHelper.clookup.containsValue(index)){
          sendCachedSpecificSingleRecord(i, 5, server, index, false);
        }else{
          errorMessage.add("No cached element found in 5 record, for specified index : " + index);
        }
      }else{
        sendCachedDataToNewClient(i, 5, server, index, false);
      }
    }else{
      sendCachedDataToNewClient(i, 5, server, false);
    }
    i = null;
  }
  
  private static void sendCachedDataToNewClient(Iterator i,int j, Server server, boolean isSQL){
    Map.Entry me;
    while(i.hasNext()){
      me = (Map.Entry) i.next();
      String record =  "na";   
      record = j+","+me.getKey()+","+me.getValue()+"\n";
      sendData(server, record);
    }
  }
  private static void sendCachedDataToNewClientForQuery(Iterator i,int j, Server server, boolean isSQL){
    Map.Entry<String, NDQueryDetails> me;
    while(i.hasNext()){
      me = (Entry<String, NDQueryDetails>) i.next();
      String record =  "na";   
      long qID = ((NDQueryDetails)me.getValue()).getqID();
      record = j+","+"0"+","+qID+","+me.getKey()+"\n";
      sendData(server, record);
    }
  }
  
  private static void sendCachedDataToNewClientForResource(Iterator i,int j, Server server, boolean isSQL){
    Map.Entry<String, NDResourceDetails> me;
    while(i.hasNext()){
      me = (Entry<String, NDResourceDetails>) i.next();
      String record =  "na";   
      long rID = ((NDResourceDetails)me.getValue()).getrID();
      record = j+","+rID+","+me.getKey()+"\n";
      sendData(server, record);
    }
  }
  
  private static void sendCachedDataToNewClientForExceptions(Iterator i,int j, Server server){
    Map.Entry me;
    while(i.hasNext()){
      me = (Map.Entry) i.next();
      String record =  "na";   
      record = j+","+me.getValue()+","+me.getKey()+"\n";
      sendData(server, record);
    }
  }
  private static void sendCachedDataToNewClientForPageName(Iterator i,int j, Server server){
    Map.Entry me;
    while(i.hasNext()){
      me = (Map.Entry) i.next();
      String record =  "na";   
      record = j+","+me.getValue()+","+me.getKey()+"\n";
      sendData(server, record);
    }
  }
  
  private static void sendCachedDataToNewClientForSQL(Iterator i,int j, Server server){
    Map.Entry<String, NDQueryDetails> me;
    while(i.hasNext()){
      me = (Entry<String, NDQueryDetails>) i.next();
      String record =  "na";   
      long qID = ((NDQueryDetails)me.getValue()).getqID();
      record = j+","+"0"+","+qID+","+me.getKey()+"\n";
      sendData(server, record);
    }
  }
  private static void sendCachedDataToNewClientForResource(Iterator i,int j, Server server){
    Map.Entry<String, NDSys.NDResourceDetails> me;
    while(i.hasNext()){
      me = (Entry<String, NDResourceDetails>) i.next();
      String record =  "na";   
      long rID = ((NDResourceDetails)me.getValue()).getrID();
      record = j+","+rID+","+me.getKey()+"\n";
      sendData(server, record);
    }
  }
  
  private static void sendCachedDataFor7RecToNewClient(Iterator<Entry<String, BTThreashold>> i,int j, Server server, boolean isSQL){
    Map.Entry me;
    while(i.hasNext()){
      me = (Entry<String, BTThreashold>) i.next();
      String record =  "na";   
      record = j+","+((BTThreashold)me.getValue()).getBtId()+","+me.getKey() +"\n";
      sendData(server, record);
    }
  }
  
 
  /**
   * Incremental sends use a strict comparison: "+10" sends ids 11 and above. With isSQL the key,
   * not the value, is compared as a long.
   */
  private static void sendCachedDataToNewClient(Iterator i,int j, Server server, int index,  boolean isSQL){
    Map.Entry me;
    while(i.hasNext()){
      me = (Map.Entry) i.next();
      String record =  "na";
      if(isSQL){
        long key = (long)me.getKey();
        if(key > index){
          record = j+","+me.getValue()+","+me.getKey()+"\n";
        }else{
          continue;
        }
      }else{
        int val = (int)me.getValue();
        if(val > index){
          record = j+","+me.getKey()+","+me.getValue()+"\n";
        }else{
          continue;
        }
      }
      sendData(server, record);
    }
  }
  
  private static void sendCachedDataToNewClientForExceptions(Iterator i,int j, Server server, int index){
    Map.Entry me;
    while(i.hasNext()){
      me = (Map.Entry) i.next();
      String record =  "na";
      int val = (int)me.getValue();
      if(val > index){
        record = j+","+me.getValue()+","+me.getKey()+"\n";
      }else{
        continue;
      }
      sendData(server, record);
    }
  }
  
  private static void sendCachedDataToNewClientForPageName(Iterator i,int j, Server server, int index){
    Map.Entry me;
    while(i.hasNext()){
      me = (Map.Entry) i.next();
      String record =  "na";
      int val = (int)me.getValue();
      if(val > index){
        record = j+","+me.getValue()+","+me.getKey()+"\n";
      }else{
        continue;
      }
      sendData(server, record);
    }
  }
  
  /**
   * Unboxes values as Long, unlike the int overload.
   */
  private static void sendCachedDataToNewClient(Iterator i,int j, Server server,long index,  boolean isSQL){
    Map.Entry me;
    while(i.hasNext()){
      me = (Map.Entry) i.next();
      String record =  "na";
      long val = (long)me.getValue();
      if(val > index){
       record = j+","+me.getKey()+","+me.getValue()+"\n";
      }else{
        continue;
      }
      sendData(server, record);
    }
  }
  

  
  private static void sendCachedDataToNewClientFor7Rec(Iterator<Entry<String, BTThreashold>> i,int j, Server server,long index,  boolean isSQL){
    Map.Entry me;
    while(i.hasNext()){
      me = (Entry<String, BTThreashold>) i.next();
      String record =  "na";
      long val = ((BTThreashold)me.getValue()).getBtId();
      if(val > index){
       record = j+","+((BTThreashold)me.getValue()).getBtId()+","+me.getKey()+"\n";
      }else{
        continue;
      }
      sendData(server, record);
    }
  }
  
  private static void sendCached21DataToNewClient(Iterator i,int j, Server server, long index, boolean isSQL){
    Map.Entry<String, NDQueryDetails> me;
    while(i.hasNext()){
      me = (Entry<String, NDQueryDetails>) i.next();
      String record =  "na";
      long qID = ((NDQueryDetails)me.getValue()).getqID();
      if(qID > index){
       record = j+","+"0" +  "," + qID + "," + me.getKey()+"\n";
      }else{
        continue;
      }
      sendData(server, record);
    }
  }
  
  private static void sendCached26DataToNewClient(Iterator i,int j, Server server, long index, boolean isSQL){
    Map.Entry<String, NDResourceDetails> me;
    while(i.hasNext()){
      me = (Entry<String, NDResourceDetails>) i.next();
      String record =  "na";
      long rID = ((NDResourceDetails)me.getValue()).getrID();
      if(rID > index){
       record = j+","+rID + "," + me.getKey()+"\n";
      }else{
        continue;
      }
      sendData(server, record);
    }
  }
  
  public static long[] handleAutoDiscoveryMessage(String clientMsg, Server server){
    // Returns null for a file-based filter request (adsf), because only a file content request is
    // sent then. Callers must handle null.
    long[] allFields = {-1,-1,-1};   
    BufferedWriter bw = null;
    long startTime = System.currentTimeMillis();
    if(clientMsg.contains("adsf")){
      ParseAndCreateFileBasedFilterSetting(clientMsg,true);/*send request for sending file content.*/
      return null;
    }
    Object[] targetCollectionObj = ParseAndCreateFilterSetting(clientMsg);
    allFields =  startAutoDiscoveryWithCurrentFilter(startTime, targetCollectionObj);
    return allFields;
  }

  /*
   *  Collects all loaded classes and sends the methods passing the given filter setting.
   *  @param startTime {@link long}
   *  @param targetCollectionObj {@link Object[]}
   *  @return total time, number of loaded classes and number of discovered methods
   * */

  public static long[] startAutoDiscoveryWithCurrentFilter(long startTime, Object[] targetCollectionObj){
    NDListener.logBCITrace("","","","startAutoDiscoveryWithCurrentFilter for clientManager started ....... startTiem "+ startTime);
    long[] allFields = {-1,-1,-1};    
    int dumpingMode = 0, debugMode = 0;
    BufferedWriter bw = null;
    //extract all fields and update its properties
    try{
      // Collection slots: 0 = method blacklist, 1 = class blacklist, 2 = method whitelist, 3 =
      // class whitelist, 4 = mode, 5 = debug level. A null slot means the setting was not given.
      if(null != targetCollectionObj[4]){
        dumpingMode = Integer.parseInt(targetCollectionObj[4].toString());
      } 
      if(null != targetCollectionObj[5]){
        debugMode = Integer.parseInt(targetCollectionObj[5].toString());
      } 
    }
    catch(NumberFormatException nfe){
    }

    if(debugMode > 0){
      NDListener.logBCITrace("","","","ParseAndCreateFilterSetting completed. Where debugMode = "+ debugMode + " dumpingMode = "+ dumpingMode);
    }
    // Mode 0 sends methods on the control connection, 1 writes them only to the file, and 2 does
    // both. Any other mode returns {-1,-1,-1}.
    if(!(0 <= dumpingMode && dumpingMode < 3)){   /*Specified mode is not supported*/
      if(debugMode > 0){
        NDListener.logBCITrace("","","","Specified mode is not supported, dumpingMode = "+ dumpingMode);
      }
      return allFields;
    }

    long startTimeForColl = 0, endTimeForColl = 0; //var used for noting time for collecting all loaded classes from JVM
    if(debugMode > 6){
      startTimeForColl = System.currentTimeMillis(); //noting start time of collection of all loaded classes from JVM
      NDListener.logBCITrace("","","","Collecting all loaded classes from JVM started.");
    }
    // Requires NDSys.instrumentation to be set. The snapshot covers classes loaded at this moment
    // only.
    Class[] c = NDSys.instrumentation.getAllLoadedClasses();

    if(debugMode > 6){
      endTimeForColl = System.currentTimeMillis();  //noting end time of collection of all loaded classes from JVM
      NDListener.logBCITrace("","","","Collecting all loaded classes from JVM completed. total time taken for only fetching loaded classes : "+ (endTimeForColl - startTimeForColl) + " miliseconds.");
    }

    if(dumpingMode > 0){
      bw = createAfileObj(debugMode);
    }
    long mCount = 0;
    String[] whitePatternsClass = null;
    String[] blackPatternsClass = null;
    if(debugMode > 1){
      NDListener.logBCITrace("","","","Parse Class for Black and White List Both type");
    }
    try {
      if(null != targetCollectionObj[3]){
        whitePatternsClass = (String[])targetCollectionObj[3];
        if(debugMode > 1){
          NDListener.logBCITrace("","","","before checking classes ...white patternsize = "+ whitePatternsClass.length);
        }
      }
      if(null != targetCollectionObj[1]){
        blackPatternsClass = (String[])targetCollectionObj[1];
        if(debugMode > 1){
          NDListener.logBCITrace("","","","before checking classes ...black pattern size = "+ blackPatternsClass.length);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    for(Class cl : c){
      // A class must contain a whitelist substring (no whitelist means all classes pass) and must
      // contain no blacklist substring (no blacklist means none are excluded).
      if(checkFoClasses(cl.getName(),whitePatternsClass,true)){/*is Present in my whitelist classes*/
        if(debugMode > 2){
          NDListener.logBCITrace("","","",cl.getName()+ " is present inside whitelist. Moving towards blacklist check.");
        }
        if(!checkFoClasses(cl.getName(),blackPatternsClass,false)){/*Not present inside my blacklist*/
          if(debugMode > 2){
            NDListener.logBCITrace("","","",cl.getName()+ " is also not present inside blacklist.So moving towards sending discovery record.");
          }
          // A failure on one class, including an Error such as a linkage failure, is logged and
          // the scan moves on to the next class.
          try{
            mCount +=  handleAllMethodsOfCurrentClass(cl, dumpingMode, debugMode, bw, targetCollectionObj);
          }catch(Exception e){
            NDListener.logBCIError("", "", "", "Exception occured, while processing discovery message", e);
          }catch(Error e2){
            NDListener.logBCIError("", "Error occured, while processing discovery message, ERROR is " + e2.toString());
          }
          
          // The stop flag is checked only between classes and is not cleared here. Once set, it
          // also cuts short later scans until something resets it.
          if(stopSendingData){
            NDListener.logBCIError("", "Since Timeout message sent from NDC, so stopping sending of ADRaw data.");
            break;
          }
        }
      }
    }
    long endTime = System.currentTimeMillis();
    long totalTime = (endTime - startTime);
    NDListener.logBCITrace(Server.TestRunIDValue,"","","Total time taken to process auto discovered data for mode : "+ dumpingMode +" is "+ totalTime + " milli seconds.");
    try {
      if (null != bw)
        bw.close();
    } catch (IOException e) {
      NDListener.logBCIError(Server.TestRunIDValue,"NDClientManager", "HandleAutoDiscoveredMessage", "Exception while closing filewriter for autodiscovered data",e);
    }
    // Result layout: [0] total ms since startTime, [1] loaded class count (not the filtered
    // count), [2] methods sent or written.
    allFields[0] = totalTime;
    allFields[1] = c.length;
    allFields[2] = mCount;
    NDListener.logBCITrace(Server.TestRunIDValue,"","","startAutoDiscoveryWithCurrentFilter for clientManager completed ....... "+ c.length+ " c.length mthds mCount");
    return allFields;
  }
  
  /*
   * This method invoked when start message received and filter setting file conatins in it(adsf=<filename>).
   *  @param clientMsg {@link String}
   * 
   */
  public static String ParseAndCreateFileBasedFilterSetting(String clientMsg,boolean isToAsk){
    String toAskFileInfo = "";
    String[] allFields = clientMsg.split(";");
    // Only the first field containing "adsf" is used. If none is found, an empty string is sent in
    // the request.
    for(String eachFields : allFields){//find out which key-value pair contains adsf(ad file name)
      if(eachFields.contains("adsf")){
        toAskFileInfo = eachFields;
        break;
      }
    }
    if(isToAsk){/*if discover connection request is already sent than set this false*/
      Server.sendOutput("nd_control_req:action=send_file_content;" + toAskFileInfo+";\n");/*send request for sending file info */  
      NDListener.logBCITrace("","","nd_control_req:action=send_file_content;" + toAskFileInfo+";","");
    }
    return toAskFileInfo;
  }
  
  /*
   *  Extract all fields and update properties of this class.
   *  @param clientMsg {@link String}
   *  @return Object[]
   *  **/
  private static Object[] ParseAndCreateFilterSetting(String clientMsg){
    String[] allFields = clientMsg.split(";");
    Object[] allCollection = new Object[6];
    try{
      //parse whole Client MEssage
      for(String eachFields : allFields){
        // Fields are matched with contains in this order. A field holding more than one key is
        // taken as the first key that matches.
        if(eachFields.contains("bpfm")){/*add black pattern for methods*/
          String[] eachKeyAndValue = eachFields.split("=");
          String[] allValues = eachKeyAndValue[1].toString().split(",");
          allCollection[0] = allValues;
        }else if(eachFields.contains("bpfc")){/*add black pattern for classes*/
          String[] eachKeyAndValue = eachFields.split("=");
          String[] allValues = eachKeyAndValue[1].toString().split(",");
          allCollection[1] = allValues;
        }else if(eachFields.contains("wpfm")){/*add white pattern for methods*/
          String[] eachKeyAndValue = eachFields.split("=");
          String[] allValues = eachKeyAndValue[1].toString().split(",");
          allCollection[2] = allValues;
        }else if(eachFields.contains("wpfc")){/*add white pattern for class*/
          String[] eachKeyAndValue = eachFields.split("=");
          String[] allValues = eachKeyAndValue[1].toString().split(",");
          allCollection[3] = allValues;
        }else if(eachFields.contains("mode")){/*set the mode*/
          String[] eachKeyAndValue = eachFields.split("=");
          String mode = eachKeyAndValue[1].toString();
          // A missing '=' or a non-numeric value throws, which stops parsing of the remaining
          // fields. Slots already filled are kept.
          allCollection[4] = Integer.parseInt(mode);
        }else if(eachFields.contains("enableDebug")){/*if customer wants enable Trace*/
          String[] eachKeyAndValue = eachFields.split("=");  
          int debugMode = Integer.parseInt(eachKeyAndValue[1].toString());
          allCollection[5] = debugMode;
        }
      }
    }
    catch(Exception e){
      e.printStackTrace();
    }
    return allCollection;
  }

  /*
   * This method is used to find out all the methods of a perticular class. And checks filtering condition before sending these methods.
   * @param cl {@link Class}
   *  @param dumpingMode {@link Integer}
   *  @param debugMode {@link Integer}
   *  @param bw {@link BufferedWriter}
   */
  private static int handleAllMethodsOfCurrentClass(Class cl, int dumpingMode, int debugMode, BufferedWriter bw, Object[] filterPatternCollection) throws Exception, Error{
    int mcount = 0;
    if(debugMode > 5){
      NDListener.logBCITrace("","","","handleAllMethodsOfCurrentClass method Started.");
    }
    // Only methods declared by the class itself are listed, not inherited ones.
    Method[] allMethodsOfCurrClass = cl.getDeclaredMethods(); //get all methods from class
    String[] whitePatterns = null;
    String[] blackPatterns = null;
    //extract black and whiteList
    try {
      if(null != filterPatternCollection[2]){
        whitePatterns = (String[])filterPatternCollection[2];
        if(debugMode > 5){
          NDListener.logBCITrace("","","","before checking methods ...white size = "+ whitePatterns.length);
        }
      }
      if(null != filterPatternCollection[0]){
        blackPatterns = (String[])filterPatternCollection[0];
        if(debugMode > 5){
          NDListener.logBCITrace("","","","before checking methods ...white size = "+ blackPatterns.length);
        }
      }
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    for(Method mObj : allMethodsOfCurrClass){
      if(checkFoMethods(mObj.getName(),whitePatterns,true)){/*is Present in my whitelist methods*/
        if(debugMode > 5){
          NDListener.logBCITrace("","","", mObj.getName()+" is present inside whitelist. Moving towards blacklist check.");
        }
        if(!checkFoMethods(mObj.getName(),blackPatterns,false)){/*if not present in my blacklist methods, than send them*/
          if(debugMode > 5){
            NDListener.logBCITrace("","","",mObj.getName()+" is also not present inside blacklist.So moving towards sending discovery record.");
          }
          if(dumpingMode == 0 || dumpingMode == 2){
            // toGenericString gives the full signature with modifiers and generic types, one
            // method per line.
            Server.sendOutput(mObj.toGenericString()+'\n');
          }
          if(null != bw){
            try{
              bw.write(mObj.toGenericString()+'\n');
            }catch(Exception e){
              NDListener.logBCIError(Server.TestRunIDValue, "NDClientManager", "handleAllMethodsOfCurrentClass", "Exception while writing discovered method to file", e);
            }
          }
          mcount++;
        }
      }
    }
    return mcount;
  }

  /*
   * This methods checks fiter condition for methods
   */
  private static boolean checkFoMethods(String methodName, String[] filterList,boolean isWhiteList){
    // A null list lets every name pass as a whitelist and blocks none as a blacklist. Matching is
    // a plain substring test.
    if(null == filterList){
      if(isWhiteList){
        return true;
      }else{
        return false;
      }
    }
    for(String cuurPattern : filterList){
      if(methodName.contains(cuurPattern)){
        return true;
      }
    }
    return false;
  }

  /*
   * This methods checks fiter condition for classes
   */
  private static boolean checkFoClasses(String className, String[] filterList,boolean isWhiteList){
    if(null == filterList){
      if(isWhiteList){
        return true;
      }else{
        return false;
      }
    }
    for(String cuurPattern : filterList){
      if(className.contains(cuurPattern)){
        return true;
      }
    }
    return false;
  }

  /*
   * Invoked to create a file object if needed and then get BufferedWriter instance for it.
   */
  private static BufferedWriter createAfileObj(int debugMode){
    try{
      // Written to <ND home>/logs/<instanceInfo>discovery.adr. The FileWriter creates or truncates
      // the file on every discovery run.
      File file = new File(NDSys.getNDHome()+"/logs/"+Server.instanceInfo+"discovery.adr");

      //Create the file
      FileWriter fw = new FileWriter(file);
      //Get the buffered writer
      BufferedWriter bw = new BufferedWriter(fw);
      //Check whether the file exists
      if (!file.exists()) {
        if(debugMode > 0){
          NDListener.logBCITrace("","","","File "+file.getName()+ " does not exist, so creating a new one.");
        }
        file.createNewFile();
      }
      return bw;
    }catch(Exception e){
      // On any failure the writer is null, so mode 1 then produces no output anywhere while still
      // counting methods.
      return null;
    }
  }
  public static void main(String arg[]){
  }
}
