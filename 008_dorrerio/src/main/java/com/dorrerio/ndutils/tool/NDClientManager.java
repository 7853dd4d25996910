/*
 * Answers client requests for metadata that the agent has cached in shared static maps, and runs
 * auto-discovery of the methods of loaded classes. A request comes either as ";"-separated text
 * through processClientMessage or as an NDMessage header through processClientMessageNewProtocol.
 * Each path resets the static request state with clearAllVars, then reads a destination, a trace
 * level and a ","-separated list of record fields. handleCurrRecord dispatches each field to a
 * per-type collector, which walks one cache map, formats "type,..." lines and hands each line to
 * sendData. sendData routes a line to the content buffer, the control output, the data connection
 * or both, depending on Is_metadata_newFormat and destination; problems collect in errorMessage
 * and are reported once every field is done. Auto-discovery parses substring white and black
 * lists, filters every loaded class name and then every declared method name, and sends matching
 * signatures to control output, a file or both.
 */
package com.dorrerio.ndutils.tool;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.google.gson.GsonBuilder;
import com.dorrerio.commons.messages.NDMessage;
import com.dorrerio.commons.messages.NDMessageHeader;
import com.dorrerio.commons.tags.NDTagsProcessor;
import com.dorrerio.ndutils.NDDataDispatcher;
import com.dorrerio.ndutils.NDExceptionStats;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDHttpCapture;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSQLProcessor;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.tag.NDTransactionTagsManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class NDClientManager {

    /**
     * Timestamp taken from the record field now being handled; zero means none was given.
     * checkAndSendCachedRecord resets it for each field and compares it with
     * lastSentMetadataTimeStamp.
     */
    private static long targetTimeStamp = 0;

    /**
     * Fields of a text request split on ";": index 4 holds the record list, 5 the destination and
     * 6 the trace level, when present.
     */
    private static String[] allFieldsOfClientMessage;

    /**
     * Record fields of the current request split on ",". clearAllVars puts a 50-slot array of
     * nulls here, and a null first slot tells processClientMessage that no record list was parsed.
     */
    private static String[] allRecords;

    /**
     * The record field currently being dispatched; it is "All" until a field is read.
     */
    private static String typeOfRecord;

    private static int startIndex;

    /**
     * Output route used by sendData in the text protocol: 0 is control output only, 1 is the data
     * connection only, and any higher value is both. dump11Record writes a marker only when this
     * is 1 or more.
     */
    private static byte destination;

    /**
     * Any value above 0 adds trace logging and per-record success or error lines on control
     * output.
     */
    private static byte traceLevel;

    /**
     * Error texts gathered while handling one request; a non-empty list makes the new protocol
     * reply "Failed" and the text protocol send one error line per entry.
     */
    private static Vector errorMessage;

    /**
     * Checked after each class in the discovery loop, so another thread can stop a long discovery
     * run; volatile makes that thread's write visible to the loop.
     */
    public static volatile boolean stopSendingData;

    private static String[] destTrace;

    /**
     * Lower bound for request timestamps: a field whose timestamp is non-zero and below this value
     * is rejected with a "Wrong Timestamp" error instead of being sent.
     */
    public static long lastSentMetadataTimeStamp = 0;

    /**
     * Reply body for the new protocol: sendData and dump11Record append each record line here, and
     * processClientMessageNewProtocol passes it to initiateSendContent. clearAllVars replaces it
     * with a fresh builder for every request.
     */
    public static StringBuilder content = new StringBuilder();

    /**
     * Selects buffering: true routes every record into content regardless of destination; it is
     * set by whichever entry point ran last, because clearAllVars leaves it untouched.
     */
    public static Boolean Is_metadata_newFormat = false;

    /**
     * Sends a marker "11,<time>,<type>" ahead of a batch on the data connection, or buffers it
     * into content in the new protocol, for example "11,1234,5" or "11,1234,All". Nothing is sent
     * when destination is 0. Both branches build the same line, so any destination of 1 or more
     * behaves the same here.
     */
    private static void dump11Record(Server ndlistenObj, String typeOfMetaRecord) {
        // Wall-clock milliseconds shifted by Server.cavEpochDiffTime; for example, 5000 with an
        // offset of 2000 writes "11,3000,<type>".
        long currTime = (System.currentTimeMillis() - Server.cavEpochDiffTime);
        String Record = null;

        if (destination == 1) {

            Record = "11," + currTime + "," + typeOfMetaRecord + '\n';
            // Destination 1 goes through sendData, which buffers in the new protocol and otherwise
            // writes only to the data connection.
            sendData(ndlistenObj, Record);
        } else if (destination > 1) {

            Record = "11," + currTime + "," + typeOfMetaRecord + '\n';
            if (Is_metadata_newFormat) {
                content.append(Record);
            } else {
                dumpOnDataConnection(ndlistenObj, Record);
            }
        }
    }

    /**
     * Writes one record to the data connection through NDDataDispatcher, but only while
     * Server.controlCommunicationBusyFlag is set. Otherwise the record is dropped, and with
     * tracing on, an error line goes to control output instead. No error is added to errorMessage
     * in either case.
     */
    private static void dumpOnDataConnection(Server ndlistenObj, String Record) {
        if (!Server.controlCommunicationBusyFlag) { // if Data Connection is not connected.
            if (traceLevel > 0) {
                Server.sendOutput("nd_meta_data_rep:action=send_meta_data;result=Error :<Unable to write current Cached Record = " + Record + " , on data connection, because currently there is no test running.>\n");
            }
            return;
        }

        // The length passed is the byte count of the encoded record, which also covers keys
        // with non-ASCII characters.
        byte[] recordBytes = Record.getBytes();
        NDDataDispatcher.dumpData(recordBytes, recordBytes.length);

        if (traceLevel > 0) {
            Server.sendOutput("nd_meta_data_rep:action=send_meta_data;result=OK :<Current Cached Record = " + Record + " , is succesfully written on data connection established with current running test " + Server.TestRunIDValue + ".>\n");
        }

    }

    /**
     * Handles a request whose fields come from an NDMessage header. Record lines are buffered into
     * content, and the whole buffer is returned in one initiateSendContent reply, marked Success
     * or Failed with the collected errors. Any exception, such as a non-numeric destination, is
     * logged and no reply is sent.
     */
    public static void processClientMessageNewProtocol(NDMessage ndMessage, Server ndlistenObj) {
        NDMessageHeader headerMessage;
        // Clearing first makes each request start from empty state, because every field used below
        // is static and shared with the text protocol.
        clearAllVars();
        Is_metadata_newFormat = true;
        NDHandleUploadDownload ndHandleUploadDownload;
        try {
            headerMessage = ndMessage.getNdMessageHeader();
            ndHandleUploadDownload = new NDHandleUploadDownload();

            String recordField = headerMessage.getMessage();
            if (recordField != null) {
                // Replacing the 50-slot null array here means parseEachFieldOfAllRecords only ever
                // sees real fields on this path.
                allRecords = recordField.split(",");

                if (headerMessage.getDestination() != null) {
                    destination = Byte.parseByte(headerMessage.getDestination());
                }

                if (headerMessage.getTraceLevel() != null) {
                    traceLevel = Byte.parseByte(headerMessage.getTraceLevel());
                }

                // Fields are handled one by one only when the message is longer than one character
                // after trimming and contains no "ALL" in any case; for example, "5_10,6" is
                // handled, while "All" and "all" are both skipped here.
                if ((recordField.trim().length() > 1) && !(recordField.toUpperCase().contains("ALL"))) {
                    // The header's text stands in as the request text quoted in error messages.
                    parseEachFieldOfAllRecords(ndlistenObj, headerMessage.toString());
                }

                // For send_meta_data messages the destination is forced to 0; in this protocol
                // sendData buffers anyway, so this affects only the dump11Record marker, which is
                // skipped at 0.
                if (headerMessage.getMsgName().startsWith("send_meta_data")) {
                    destination = 0; // through control Connection
                    // This check is case-sensitive, so only "All" sends the full cache here; a
                    // field such as "all" is skipped by both checks and produces an empty Success
                    // reply.
                    if (recordField.contains("All")) {
                        handleAllMetaDataSending(ndlistenObj);
                    }
                }

                // The buffered content is passed in both cases, so records sent before an error
                // still reach the client with the Failed status.
                if (errorMessage.size() > 0) {
                    ndHandleUploadDownload.initiateSendContent(ndMessage, content.toString(), "none", "Failed", errorMessage.toString());
                } else {
                    ndHandleUploadDownload.initiateSendContent(ndMessage, content.toString(), "text", "Success", null);
                }
            } else {
                // A null message gets only a trace entry, and no reply is sent to the client.
                NDListener.logBCITrace(Server.TestRunIDValue, "NDClientManager ", "processClientMessageNewProtocol", "Invalid Request Message null comming From Message Header");
            }
        } catch (Exception ne) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDClientManager", "processClientMessageNewProtocol", "Invalid request : " + ndMessage.toString(), ne);
        }

    }

    /**
     * Handles a ";"-separated text request. parseCurrentRequestMessage sets the destination, trace
     * level and record list, and each record field is then handled in turn. Errors collected along
     * the way are sent as separate lines on control output. Any exception aborts the remaining
     * fields and sends one error line.
     */
    public static void processClientMessage(String clientMessage, Server ndlistenObj) {
        try {
            Is_metadata_newFormat = false;
            clearAllVars();
            parseCurrentRequestMessage(ndlistenObj, clientMessage);
            // Without a record list, parseCurrentRequestMessage has already sent everything (or
            // its error), and there are no fields left to handle.
            if (allRecords[0] != null)
                parseEachFieldOfAllRecords(ndlistenObj, clientMessage);

            // Each collected error becomes its own reply line, so a request with two bad fields
            // yields two error lines.
            if (errorMessage.size() > 0) {
                for (int i = 0; i < errorMessage.size(); i++) {
                    Server.sendOutput("nd_meta_data_rep:action=send_meta_data;result=Error :<" + errorMessage.get(i).toString() + ">\n");
                }
            }
            if (traceLevel > 0) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "processClientMessage method completed. clientMessage = " + clientMessage);

            }
        } catch (Exception ne) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDClientManager", "processClientMessage", "Invalid request : " + clientMessage, ne);
            // Reached, for example, when a record field has a non-numeric index such as "5_x", or
            // when the destination is not a byte.
            Server.sendOutput("nd_meta_data_rep:action=send_meta_data;result=Error: <While processing client message, exception occured. Exception :- " + ne + "\n");
        }
    }

    /**
     * Resets all per-request static state to its defaults: trace off, no timestamp, destination 0,
     * type "All", empty errors and a new content buffer. Both entry points call it before parsing
     * anything, so nothing from the previous request leaks into the next one.
     * Is_metadata_newFormat and lastSentMetadataTimeStamp are not reset here.
     */
    private static void clearAllVars() {
        traceLevel = 0;
        targetTimeStamp = 0;
        // A fresh array holds only nulls until a parsed record list replaces it.
        allRecords = new String[50];
        allFieldsOfClientMessage = new String[7];
        typeOfRecord = "All";
        destination = 0;
        startIndex = 0; // default
        errorMessage = new Vector();
        content = new StringBuilder();
    }

    /**
     * Hands every parsed field to handleCurrRecord in list order. A list of length 0 counts as an
     * invalid request; for example, ",".split(",") returns an empty array, which records an error.
     * Splitting an empty string gives one empty field, and handleCurrRecord then rejects that
     * field.
     */
    private static void parseEachFieldOfAllRecords(Server ndlistenObj, String clientMessage) {
        if (allRecords.length > 1) {
            for (int i = 0; i < allRecords.length; i++) {
                typeOfRecord = allRecords[i].toString();
                handleCurrRecord(ndlistenObj, clientMessage, typeOfRecord);
            }
        } else if (allRecords.length == 1) {
            typeOfRecord = allRecords[0].toString();
            handleCurrRecord(ndlistenObj, clientMessage, typeOfRecord);
        } else {
            errorMessage.add("Invalid Request : " + clientMessage);
        }
    }

    /**
     * Chooses the handler by prefix, in the order written, so "21_4" selects type 21 and "26"
     * selects type 26, but "50" would also start with "5" and select type 5. "All" sends the
     * summary report and then every cache; "Summary" sends only the report. Any other prefix, such
     * as "9", records an invalid-request error and processing moves on to the next field.
     */
    private static void handleCurrRecord(Server ndlistenObj, String clientMessage, String typeOfRecordField) {
        if (typeOfRecordField.startsWith("All")) {
            sendSummaryReport(ndlistenObj);
            handleAllMetaDataSending(ndlistenObj);
        } else if (typeOfRecordField.startsWith("Summary")) {
            sendSummaryReport(ndlistenObj);
        } else if (typeOfRecordField.startsWith("5")) {
            checkAndSendCachedRecord(ndlistenObj, 5, typeOfRecordField);
        } else if (typeOfRecordField.startsWith("6")) {
            checkAndSendCachedRecord(ndlistenObj, 6, typeOfRecordField);
        } else if (typeOfRecordField.startsWith("7")) {
            checkAndSendCachedRecord(ndlistenObj, 7, typeOfRecordField);
        } else if (typeOfRecordField.startsWith("21")) {
            checkAndSendCachedRecord(ndlistenObj, 21, typeOfRecordField);
        } else if (typeOfRecordField.startsWith("32")) {
            checkAndSendCachedRecord(ndlistenObj, 32, typeOfRecordField);
        } else if (typeOfRecordField.startsWith("33")) {
            checkAndSendCachedRecord(ndlistenObj, 33, typeOfRecordField);
        } else if (typeOfRecordField.startsWith("34")) {
            checkAndSendCachedRecord(ndlistenObj, 34, typeOfRecordField);
        } else if (typeOfRecordField.startsWith("35")) {
            checkAndSendCachedRecord(ndlistenObj, 35, typeOfRecordField);
        } else if (typeOfRecordField.startsWith("41")) {
            checkAndSendCachedRecord(ndlistenObj, 41, typeOfRecordField);
        } else if (typeOfRecordField.startsWith("26")) {
            checkAndSendCachedRecord(ndlistenObj, 26, typeOfRecordField);
        } else if (typeOfRecordField.startsWith("112")) {
            checkAndSendCachedRecord(ndlistenObj, 112, typeOfRecordField);
        } else {
            errorMessage.add("Invalid Request recieved from client : " + clientMessage);
        }
    }

    /**
     * Parses one numeric record field and sends the matching cached records after an "11" marker.
     * In the text form, "5_10" asks for id 10 alone, "5_+10" for ids above 10, and a ":<time>"
     * suffix adds a timestamp, as in "5_+10:1700". In the new form the timestamp is a third "_"
     * part, as in "5_10_1700". A field with no "_", such as "5", sends the whole cache for that
     * type.
     */
    private static void checkAndSendCachedRecord(Server ndlistenObj, int recTpe, String currrecord) {
        long index = 0;
        boolean isMultiple = false;
        boolean isSpecific = false;
        int indexOfColon = -1;
        targetTimeStamp = 0;
        String[] record = currrecord.split("_");
        // In the new format, "5_10_1700" splits into three parts, so the timestamp is 1700 and
        // indexOfColon marks the last "_"; this makes the index parse below read "10".
        if (Is_metadata_newFormat) {

            if (record.length > 2) {
                indexOfColon = currrecord.lastIndexOf("_");
                targetTimeStamp = Long.parseLong(record[2]);
            }

        } else {
            // Text format: everything after the first ":" is the timestamp; "7_3:900" gives 900,
            // and a non-numeric suffix throws NumberFormatException.
            if (currrecord.contains(":")) {
                indexOfColon = currrecord.indexOf(":");
                targetTimeStamp = Long.parseLong(currrecord.substring(indexOfColon + 1, currrecord.length()));
            }
        }

        // Any "_" makes the request target ids. The index is the text between "+" (multiple) or
        // the first "_" (single) and the timestamp separator, or the end when there is no
        // timestamp. For example, "5_+10:1700" gives index 10 with isMultiple true.
        if (currrecord.contains("_")) {
            isSpecific = true;
            if (currrecord.contains("+")) {

                if (indexOfColon > -1) {
                    index = Long.parseLong(currrecord.substring(currrecord.indexOf('+') + 1, indexOfColon));
                } else {
                    index = Long.parseLong(currrecord.substring(currrecord.indexOf('+') + 1, currrecord.length()));
                }

                isMultiple = true;

            } else {

                if (indexOfColon > -1) {
                    index = Long.parseLong(currrecord.substring(currrecord.indexOf('_') + 1, indexOfColon));
                } else {
                    index = Long.parseLong(currrecord.substring(currrecord.indexOf('_') + 1, currrecord.length()));
                }

            }

        }

        if (isSpecific) {

            // A specific request with no timestamp (0) is always sent; with a timestamp it must
            // not be older than the last sent metadata.
            if (targetTimeStamp > 0 && (targetTimeStamp < lastSentMetadataTimeStamp)) {
                errorMessage.add("Wrong Timestamp : RecordField- " + currrecord + ". Paased timeStamp- " + targetTimeStamp + " ,Should be more than last sent metadata timestamp " + lastSentMetadataTimeStamp);
                return;
            }
            dump11Record(ndlistenObj, recTpe + "");
            findRecordTypeAndSendCachedData(ndlistenObj, index, recTpe, isSpecific, isMultiple);

        } else {

            // For a whole-type request, no timestamp sends everything. A timestamp below the last
            // sent one is rejected, and any other timestamp also sends everything, because index 0
            // makes the collectors ignore isMultiple.
            if (targetTimeStamp == 0) {

                dump11Record(ndlistenObj, recTpe + "");
                findRecordTypeAndSendCachedData(ndlistenObj, index, recTpe, isSpecific, isMultiple);

            } else if (targetTimeStamp < lastSentMetadataTimeStamp) {

                errorMessage.add("Wrong Timestamp : RecordField- " + currrecord + ". Paased timeStamp- " + targetTimeStamp + " ,Should be more than last sent metadata timestamp " + lastSentMetadataTimeStamp);
                return;

            } else {
                dump11Record(ndlistenObj, recTpe + "");
                findRecordTypeAndSendCachedData(ndlistenObj, index, recTpe, isSpecific, true);
            }

        }
    }

    /**
     * Routes a parsed request to the collector for its type. Types 7, 21 and 112 receive the long
     * index as it is. The others receive it narrowed with (int), so an index above
     * Integer.MAX_VALUE wraps around before comparison. An unknown type matches no case, so
     * nothing is sent.
     */
    private static void findRecordTypeAndSendCachedData(Server ndlistenObj, long index, int recTpe, boolean isSpecific, boolean isMultiple) {
        switch (recTpe) {
        case 5:
            collectAndSendOnlyCached5Records(ndlistenObj, (int) index, isSpecific, isMultiple);
            break;

        case 6:
            collectAndSendOnlyCached6Records(ndlistenObj, (int) index, isSpecific, isMultiple);
            break;

        case 7:
            collectAndSendOnlyCached7Records(ndlistenObj, index, isSpecific, isMultiple);
            break;

        case 21:
            collectAndSendOnlyCached21Records(ndlistenObj, index, isSpecific, isMultiple);
            break;

        case 26:
            collectAndSendOnlyCached26Records(ndlistenObj, (int) index, isSpecific, isMultiple);
            break;

        case 32:
            collectAndSendOnlyCached32Records(ndlistenObj, (int) index, isSpecific, isMultiple);
            break;

        case 33:
            collectAndSendOnlyCached33Records(ndlistenObj, (int) index, isSpecific, isMultiple);
            break;

        case 34:
            collectAndSendOnlyCached34Records(ndlistenObj, (int) index, isSpecific, isMultiple);
            break;

        case 35:
            collectAndSendOnlyCached35Records(ndlistenObj, (int) index, isSpecific, isMultiple);
            break;
        case 41:
            collectAndSendOnlyCached41Records(ndlistenObj, (int) index, isSpecific, isMultiple);
            break;
        case 112:
            collectAndSendOnlyCached112Records(ndlistenObj, (int) index, isSpecific, isMultiple);
            break;

        }
    }

    /**
     * Reads the text request by field count. With seven or more fields, for example
     * "a;b;c;d;5_10,6;1;2", the record list is "5_10","6", the destination is 1 and the trace
     * level is 2. Six fields omit the trace level, and five fields force destination 0. With fewer
     * fields, a message that starts with the send_meta_data prefix gets the whole cache on control
     * output. Anything else gets an error line. In these last two cases allRecords keeps its null
     * first slot, so no per-field handling follows.
     */
    private static void parseCurrentRequestMessage(Server ndlistenObj, String clientMessage) {
        allFieldsOfClientMessage = clientMessage.split(";");

        if (allFieldsOfClientMessage.length > 6) {

            traceLevel = Byte.parseByte(allFieldsOfClientMessage[6].toString());

            destination = Byte.parseByte(allFieldsOfClientMessage[5].toString());

            String recordField = allFieldsOfClientMessage[4].toString();

            allRecords = recordField.split(",");

        } else if (allFieldsOfClientMessage.length > 5) {
            destination = Byte.parseByte(allFieldsOfClientMessage[5].toString());
            String recordField = allFieldsOfClientMessage[4].toString();
            allRecords = recordField.split(",");
        } else if (allFieldsOfClientMessage.length > 4) {
            destination = 0; // Forcefully setting destination i.e exchanging through controlConnection.
            String recordField = allFieldsOfClientMessage[4].toString();
            allRecords = recordField.split(",");
        } else if (clientMessage.startsWith("nd_meta_data_req:action=send_meta_data;")) {
            destination = 0;
            handleAllMetaDataSending(ndlistenObj);
        } else {
            // The line sent here ends with a newline, like the other replies.
            Server.sendOutput("nd_meta_data_rep:action=send_meta_data;result=Error :<Invalid request recieved. Req. Message : " + clientMessage + ">.\n");
        }

    }

    /**
     * Writes one block with the entry count of each cache map to control output. It ignores
     * destination and the new-protocol buffer, so in the new protocol it never reaches content.
     */
    private static void sendSummaryReport(Server ndlistenObj) {
        Server.sendOutput("-------------------SummaryReport(CachedRecords)---------------------: " + "\nTotal no. of instrumented Methods(5 Records) : "
                + NDHelper.clookup.size() + "\nTotal no. of Cached Pages(41 Records) : " + NDFlowpathGenerator.pageNameIDMap.size() + ", " + "\nTotal Number of Cached URLs(7 Records) : "
                + NDBTManager.btNameToIDThresoldObjMap.size() + ", " + "\nTotal Number of cached Prepared SQL Query :" + NDSQLProcessor.preparedQueryIDLookup.size() + ", "
                + "\nTotal Number of cached NonPrepared SQL Query :" + NDSQLProcessor.nonPreparedQueryIDLookup.size() + ", " + "\nTotal Number of Cached Headers(6 Records) : "
                + NDHttpCapture.headerNameValueMap.size() + ", " + "\nTotal Number of Cached Exception Classes(32 Records) : " + NDExceptionStats.exceptionClassIdMap.size() + ", "
                + "\nTotal Number of Cached ThrowingClasses(33 Records) : " + NDExceptionStats.throwingClassIdMap.size() + ", " + "\nTotal Number of Cached ThrowingMethods(34 Records) :"
                + NDExceptionStats.throwingMethodIdMap.size() + ", " + "\nTotal Number of Cached Exception Messages (35 Records):" + NDExceptionStats.exceptionMessageIdMap.size() + ", "
                + "\nTotal Number of Tag Records Messages (112 Records):" + NDTransactionTagsManager.tagSequnceToId.size()
                + "\n-------------------SummaryReport(CachedRecords)---------------------\n");

    }

    /**
     * Sends one "All" marker and then every cache in a fixed order: 5, 6, 7, 21, 32 to 35, 41, 26
     * and 112. No index or timestamp filtering applies, and the marker is skipped when destination
     * is 0.
     */
    private static void handleAllMetaDataSending(Server ndlistenObj) {
        dump11Record(ndlistenObj, "All");
        collectAndSendOnlyCached5Records(ndlistenObj);
        collectAndSendOnlyCached6Records(ndlistenObj);
        collectAndSendOnlyCached7Records(ndlistenObj);
        collectAndSendOnlyCached21Records(ndlistenObj);
        collectAndSendOnlyCached32Records(ndlistenObj);
        collectAndSendOnlyCached33Records(ndlistenObj);
        collectAndSendOnlyCached34Records(ndlistenObj);
        collectAndSendOnlyCached35Records(ndlistenObj);
        collectAndSendOnlyCached41Records(ndlistenObj);
        collectAndSendOnlyCached26Records(ndlistenObj);
        collectAndSendOnlyCached112Records(ndlistenObj);

    }

    /**
     * Sends every cached exception message as "35,<message>,<id>", with the name before the id,
     * unlike the indexed overload below, which puts the id first.
     */
    private static void collectAndSendOnlyCached35Records(Server ndlistenObj) {

        Map<String, Integer> exceptionMessageIdMap = NDExceptionStats.exceptionMessageIdMap;
        Iterator i = null;
        i = exceptionMessageIdMap.entrySet().iterator();

        // gettting data to a new client
        sendCachedDataToNewClient(i, 35, ndlistenObj, false);
        i = null;
    }

    /**
     * Sends type 35 exception messages by id. Index 0 sends all of them; a single id is first
     * checked with containsValue, so a missing id only records an error. A range sends ids above
     * the index: with ids 1 to 5, "35_+3" sends 4 and 5, each as "35,<id>,<message>".
     */
    private static void collectAndSendOnlyCached35Records(Server ndlistenObj, int index, boolean isSpecific, boolean isMultiple) {

        Map<String, Integer> exceptionMessageIdMap = NDExceptionStats.exceptionMessageIdMap;
        Iterator i = null;
        i = exceptionMessageIdMap.entrySet().iterator();

        if (index != 0) {

            if (isSpecific && !isMultiple) {
                if (NDExceptionStats.exceptionMessageIdMap.containsValue(index)) {
                    sendCachedSpecificSingleRecordForExceptions(i, 35, ndlistenObj, index);
                } else {
                    errorMessage.add("No cached element found in " + 35 + " record, for specified index : " + index);
                }
            } else {
                sendCachedDataToNewClientForExceptions(i, 35, ndlistenObj, index);
            }

        } else {
            sendCachedDataToNewClientForExceptions(i, 35, ndlistenObj);
        }
        i = null;
    }

    /**
     * Sends the first entry whose Integer value equals index, as "<type>,<key>,<value>", and stops
     * there; for example, index 7 with entry ("x",7) gives "5,x,7". Callers check containsValue
     * first, so no error is recorded here when nothing matches.
     */
    private static void sendCachedSpecificSingleRecord(Iterator i, int rcType, Server ndlistenObj, int index, boolean isSQL) {

        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            String Record = "na";

            int val = (int) me.getValue();
            if (val == index) {
                Record = rcType + "," + me.getKey() + "," + me.getValue() + '\n';
                sendData(ndlistenObj, Record);
                break;
            }

        }

    }

    /**
     * Like sendCachedSpecificSingleRecord, but the id comes before the name: entry
     * ("NullPointer",4) with index 4 gives "32,4,NullPointer".
     */
    private static void sendCachedSpecificSingleRecordForExceptions(Iterator i, int rcType, Server ndlistenObj, int index) {

        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            String Record = "na";
            int val = (int) me.getValue();
            if (val == index) {

                Record = rcType + "," + me.getValue() + "," + me.getKey() + '\n';
                sendData(ndlistenObj, Record);
                break;
            }

        }

    }

    /**
     * Same id-first layout as the exception variant, used for page names (type 41); the caller
     * checks first that the id exists.
     */
    private static void sendCachedSpecificSingleRecordForPageName(Iterator i, int rcType, Server ndlistenObj, int index) {

        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            String Record = "na";
            int val = (int) me.getValue();
            if (val == index) {

                Record = rcType + "," + me.getValue() + "," + me.getKey() + '\n';
                sendData(ndlistenObj, Record);
                break;
            }

        }

    }

    /**
     * Long-index form of the single-record sender. The cast requires each map value to be a boxed
     * Long, and an Integer value would throw ClassCastException.
     */
    private static void sendCachedSpecificSingleRecord(Iterator i, int rcType, Server ndlistenObj, long index, boolean isSQL) {

        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            String Record = "na";

            long val = (long) me.getValue();
            if (val == index) {
                Record = rcType + "," + me.getKey() + "," + me.getValue() + '\n';
                sendData(ndlistenObj, Record);
                break;
            }

        }

    }

    /**
     * Finds the business transaction whose BTThreashold id equals index and sends "7,<id>,<name>".
     * Unlike the map-based single senders, it records the not-found error itself, because its
     * caller does not check beforehand.
     */
    private static void sendCachedSpecificSingle7Record(Iterator<Map.Entry<String, NDBTConfigModel.BTThreashold>> i, int rcType, Server ndlistenObj, long index, boolean isSQL) {
        Map.Entry<String, NDBTConfigModel.BTThreashold> me;

        boolean isRecordFound = false;

        while (i.hasNext()) {
            me = i.next();
            String Record = "na";

            long val = me.getValue().getBtId();
            if (val == index) {
                Record = rcType + "," + me.getValue().getBtId() + "," + me.getKey() + '\n';
                sendData(ndlistenObj, Record);
                isRecordFound = true;
                break;
            }
        }
        if (!isRecordFound) {
            errorMessage.add("No cached element found in 7 record, for specified index : " + index);
        }
    }

    /**
     * Final routing point for every record line. The new protocol always buffers into content.
     * Otherwise destination 0 goes to control output, 1 to the data connection, and 2 or more to
     * both, with the data connection written first. A negative destination matches no branch and
     * the line is dropped.
     */
    private static void sendData(Server ndlistenObj, String Record) {
        if (Is_metadata_newFormat) {
            content.append(Record);

        } else {
            if (destination == 0) {
                Server.sendOutput(Record);
            } else if (destination == 1) {
                dumpOnDataConnection(ndlistenObj, Record);
            } else if (destination > 1) {
                dumpOnDataConnection(ndlistenObj, Record);
                Server.sendOutput(Record);
            }
        }
    }

    /**
     * Sends the first query whose qID equals index as "<rcType>,0,<qID>,<query text>". The record
     * type comes from NDSQLProcessor's prepared or non-prepared record id, not from the literal
     * 21.
     */
    private static void sendCachedSpecificSingle21Record(Iterator i, int rcType, Server ndlistenObj, long index, boolean isSQL) {
        Map.Entry<String, NDSQLProcessor.NDQueryDetails> me;
        while (i.hasNext()) {
            me = (Map.Entry<String, NDSQLProcessor.NDQueryDetails>) i.next();
            String Record = "na";

            long qID = me.getValue().getqID();
            if (qID == index) {
                Record = rcType + ",0," + qID + "," + me.getKey() + '\n';
                sendData(ndlistenObj, Record);
                break;
            }

        }

    }

    // This method is used to send particular single 26 Record with specified index.
    private static void sendCachedSpecificSingle26Record(Iterator i, int rcType, Server ndlistenObj, long index, boolean isSQL) {
        // Matches on NDResourceDetails.getrID and writes "26,<rID>,<resource key>"; a missing id
        // is checked for by the caller, not here.
        Map.Entry<String, NDSys.NDResourceDetails> me;
        while (i.hasNext()) {
            me = (Map.Entry<String, NDSys.NDResourceDetails>) i.next();
            String Record = "na";

            long rID = me.getValue().getrID();
            if (rID == index) {
                Record = rcType + "," + rID + "," + me.getKey() + '\n';
                sendData(ndlistenObj, Record);
                break;
            }

        }

    }

    /**
     * Sends every cached throwing method as "34,<name>,<id>", with the name first, through the
     * generic sender.
     */
    private static void collectAndSendOnlyCached34Records(Server ndlistenObj) {

        Map<String, Integer> throwingMethodIdMap = NDExceptionStats.throwingMethodIdMap;
        Iterator i = null;
        i = throwingMethodIdMap.entrySet().iterator();

        // gettting data to a new client
        sendCachedDataToNewClient(i, 34, ndlistenObj, false);
        i = null;
    }

    /**
     * Indexed send for type 34 throwing methods: 0 sends all id-first, a single id is checked with
     * containsValue, and a range sends ids above the index.
     */
    private static void collectAndSendOnlyCached34Records(Server ndlistenObj, int index, boolean isSpecific, boolean isMultiple) {

        Map<String, Integer> throwingMethodIdMap = NDExceptionStats.throwingMethodIdMap;
        Iterator i = null;
        i = throwingMethodIdMap.entrySet().iterator();

        if (index != 0) {

            if (isSpecific && !isMultiple) {
                if (NDExceptionStats.throwingMethodIdMap.containsValue(index)) {
                    sendCachedSpecificSingleRecordForExceptions(i, 34, ndlistenObj, index);
                } else {
                    errorMessage.add("No cached element found in " + 34 + " record, for specified index : " + index);
                }
            } else {
                sendCachedDataToNewClientForExceptions(i, 34, ndlistenObj, index);
            }

        } else {
            sendCachedDataToNewClientForExceptions(i, 34, ndlistenObj);
        }
        i = null;
    }

    /**
     * Sends every cached throwing class as "33,<name>,<id>".
     */
    private static void collectAndSendOnlyCached33Records(Server ndlistenObj) {

        Map<String, Integer> throwingClassIdMap = NDExceptionStats.throwingClassIdMap;
        Iterator i = null;
        i = throwingClassIdMap.entrySet().iterator();

        // gettting data to a new client
        sendCachedDataToNewClient(i, 33, ndlistenObj, false);
        i = null;
    }

    /**
     * Indexed send for type 33 throwing classes, with the same 0, single and range rules as types
     * 32, 34 and 35.
     */
    private static void collectAndSendOnlyCached33Records(Server ndlistenObj, int index, boolean isSpecific, boolean isMultiple) {

        Map<String, Integer> throwingClassIdMap = NDExceptionStats.throwingClassIdMap;
        Iterator i = null;
        i = throwingClassIdMap.entrySet().iterator();

        if (index != 0) {

            if (isSpecific && !isMultiple) {
                if (NDExceptionStats.throwingClassIdMap.containsValue(index)) {
                    sendCachedSpecificSingleRecordForExceptions(i, 33, ndlistenObj, index);
                } else {
                    errorMessage.add("No cached element found in " + 33 + " record, for specified index : " + index);
                }
            } else {
                sendCachedDataToNewClientForExceptions(i, 33, ndlistenObj, index);
            }

        } else {
            sendCachedDataToNewClientForExceptions(i, 33, ndlistenObj);
        }
        i = null;
    }

    /**
     * Sends every cached exception class as "32,<name>,<id>".
     */
    private static void collectAndSendOnlyCached32Records(Server ndlistenObj) {

        Map<String, Integer> exceptionClassIdMap = NDExceptionStats.exceptionClassIdMap;
        Iterator i = null;
        i = exceptionClassIdMap.entrySet().iterator();

        // gettting data to a new client
        sendCachedDataToNewClient(i, 32, ndlistenObj, false);
        i = null;
    }

    /**
     * Indexed send for type 32 exception classes; for example, "32_6" sends only id 6, or records
     * an error if no entry holds 6.
     */
    private static void collectAndSendOnlyCached32Records(Server ndlistenObj, int index, boolean isSpecific, boolean isMultiple) {

        Map<String, Integer> exceptionClassIdMap = NDExceptionStats.exceptionClassIdMap;
        Iterator i = null;
        i = exceptionClassIdMap.entrySet().iterator();

        if (index != 0) {

            if (isSpecific && !isMultiple) {
                if (NDExceptionStats.exceptionClassIdMap.containsValue(index)) {
                    sendCachedSpecificSingleRecordForExceptions(i, 32, ndlistenObj, index);
                } else {
                    errorMessage.add("No cached element found in " + 32 + " record, for specified index : " + index);
                }
            } else {
                sendCachedDataToNewClientForExceptions(i, 32, ndlistenObj, index);
            }

        } else {
            sendCachedDataToNewClientForExceptions(i, 32, ndlistenObj);
        }
        i = null;
    }

    /**
     * Sends every cached query, prepared first and then non-prepared, each under its own
     * NDSQLProcessor record id. An empty map is skipped, so an empty cache sends nothing and
     * records no error.
     */
    private static void collectAndSendOnlyCached21Records(Server ndlistenObj) {

        Iterator i = null;
        if (NDSQLProcessor.preparedQueryIDLookup.size() > 0) {
            i = NDSQLProcessor.preparedQueryIDLookup.entrySet().iterator();
            sendCachedDataToNewClientForQuery(i, NDSQLProcessor.preparedQueryRecordID, ndlistenObj, true);
        }

        if (NDSQLProcessor.nonPreparedQueryIDLookup.size() > 0) {
            i = NDSQLProcessor.nonPreparedQueryIDLookup.entrySet().iterator();
            sendCachedDataToNewClientForQuery(i, NDSQLProcessor.nonPreparedQueryRecordID, ndlistenObj, true);
        }
        i = null;
    }

    // Sends all cached 26 type records to a new client.
    private static void collectAndSendOnlyCached26Records(Server ndlistenObj) {

        Iterator i = null;
        if (NDSys.resourceIDLookup.size() > 0) {
            i = NDSys.resourceIDLookup.entrySet().iterator();
            sendCachedDataToNewClientForResource(i, 26, ndlistenObj, true);
        }

        i = null;
    }

    /**
     * Indexed send across both query maps. An iterator exists only for a non-empty map, and the
     * null checks below rely on that. A single id scans both maps, and the prepared map wins when
     * both hold the same id. A range sends every query in both maps whose qID is above the index.
     */
    private static void collectAndSendOnlyCached21Records(Server ndlistenObj, long index, boolean isSpecific, boolean isMultiple) {

        Iterator i = null;
        Iterator j = null;

        if (NDSQLProcessor.preparedQueryIDLookup.size() > 0) {
            i = NDSQLProcessor.preparedQueryIDLookup.entrySet().iterator();
        }

        if (NDSQLProcessor.nonPreparedQueryIDLookup.size() > 0) {
            j = NDSQLProcessor.nonPreparedQueryIDLookup.entrySet().iterator();
        }

        // An index of 0 sends both maps in full through sendCachedDataToNewClientForSQL.
        if (index != 0) {

            if (isSpecific && !isMultiple) {
                boolean indexInPrepared = false, indexInNonPrepared = false;
                Collection<NDSQLProcessor.NDQueryDetails> allPrepared = NDSQLProcessor.preparedQueryIDLookup.values();
                Collection<NDSQLProcessor.NDQueryDetails> allNonPrepared = NDSQLProcessor.nonPreparedQueryIDLookup.values();

                for (NDSQLProcessor.NDQueryDetails obj : allPrepared) {
                    if (obj.getqID() == index) {
                        indexInPrepared = true;
                    }
                }

                for (NDSQLProcessor.NDQueryDetails obj : allNonPrepared) {
                    if (obj.getqID() == index) {
                        indexInNonPrepared = true;
                    }
                }

                if (indexInPrepared && null != i) {// If index found in preparedQueryIDLookup
                    sendCachedSpecificSingle21Record(i, NDSQLProcessor.preparedQueryRecordID, ndlistenObj, index, false);
                } else if (indexInNonPrepared && null != j) {
                    sendCachedSpecificSingle21Record(j, NDSQLProcessor.nonPreparedQueryRecordID, ndlistenObj, index, false);
                } else {
                    // The message names 21/22/23 because prepared and non-prepared queries use
                    // their own record ids in the output.
                    errorMessage.add("No cached element found in  " + 21 + "/22/23 records, for specified index : " + index);
                }

            } else {
                if (null != i) {
                    sendCached21DataToNewClient(i, NDSQLProcessor.preparedQueryRecordID, ndlistenObj, index, true);
                }

                if (null != j) {
                    sendCached21DataToNewClient(j, NDSQLProcessor.nonPreparedQueryRecordID, ndlistenObj, index, true);
                }
            }

        } else {
            if (null != i) {
                sendCachedDataToNewClientForSQL(i, NDSQLProcessor.preparedQueryRecordID, ndlistenObj);
            }

            if (null != j) {
                sendCachedDataToNewClientForSQL(j, NDSQLProcessor.nonPreparedQueryRecordID, ndlistenObj);
            }
        }
        i = null;
    }

    // This method is used to send cached 112 type data to new Client, all of it or by index.
    private static void collectAndSendOnlyCached112Records(Server ndlistenObj, long index, boolean isSpecific, boolean isMultiple) {

        // Keys are tag strings of "key=value" pairs joined by "&", and values are their ids;
        // encodedTags turns each key into the output line.
        Iterator<Map.Entry<String, Integer>> i = NDTransactionTagsManager.tagSequnceToId.entrySet().iterator();

        if (index != 0) {

            if (isSpecific && !isMultiple) {
                sendCachedSpecificSingle112Record(i, 112, ndlistenObj, index, false);
            } else {
                sendCachedDataToNewClientFor112Rec(i, 112, ndlistenObj, index, false);
            }

        } else {
            sendCachedDataFor112RecToNewClient(i, 112, ndlistenObj, false);
        }
        i = null;
    }

    // This method is give particular instance of 112 type record with given index.
    private static void sendCachedSpecificSingle112Record(Iterator<Map.Entry<String, Integer>> i, int rcType, Server ndlistenObj, long index, boolean isSQL) {
        // Failures inside encodedTags, such as a pair without "=", are logged here. No not-found
        // error is recorded in that case, because the check after the loop is skipped.
        try {
            Map.Entry<String, Integer> tagSequenceEntry;

            boolean isRecordFound = false;

            while (i.hasNext()) {
                tagSequenceEntry = i.next();

                String Record = "na";

                long metaId = tagSequenceEntry.getValue();
                String tags = tagSequenceEntry.getKey();

                if (metaId == index) {

                    // A newline ends the record, as in the range and full senders.
                    Record = encodedTags(rcType, metaId, tags) + '\n';
                    sendData(ndlistenObj, Record);
                    isRecordFound = true;
                    break;
                }
            }

            if (!isRecordFound) {
                errorMessage.add("No cached element found in 112 record, for specified index : " + index);
            }
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDClientManager", "sendCachedSpecificSingle112Record", "Exception occured, While Handling tagSequnceToIdMap", e);
        }
    }

    // This method will give 112 type cached records whose id is greater than the given index.
    private static void sendCachedDataToNewClientFor112Rec(Iterator<Map.Entry<String, Integer>> i, int rcType, Server ndlistenObj, long index, boolean isSQL) {
        Map.Entry<String, Integer> tagSequenceEntry;

        while (i.hasNext()) {
            tagSequenceEntry = i.next();
            String Record = "na";

            long metaId = tagSequenceEntry.getValue();
            String tags = tagSequenceEntry.getKey();

            // Ids at or below the index are skipped; with index 3 and ids 2 and 4, only 4 is sent.
            // Exceptions from encodedTags are not caught here and end the request in the caller.
            if (metaId <= index) {
                continue;
            }
            Record = encodedTags(rcType, metaId, tags) + '\n';

            sendData(ndlistenObj, Record);

        }
    }

    // This method will give All(without giving any index) 112 type cached records.
    private static void sendCachedDataFor112RecToNewClient(Iterator<Map.Entry<String, Integer>> i, int rcType, Server ndlistenObj, boolean isSQL) {
        Map.Entry<String, Integer> tagSequenceEntry;

        while (i.hasNext()) {
            tagSequenceEntry = i.next();
            String Record = "na";

            long metaId = tagSequenceEntry.getValue();
            String tags = tagSequenceEntry.getKey();

            // Every entry is sent, in the map's iteration order.
            Record = encodedTags(rcType, metaId, tags) + '\n';
            sendData(ndlistenObj, Record);

        }
    }

    // This method is used to encode 112 records key as well as its Value.
    private static String encodedTags(int rcType, long metaId, String tags) {
        // Builds "<type>,<id>," followed by a JSON object of the tag pairs. Each key and value is
        // passed through NDTagsProcessor.encode, and LinkedHashMap keeps the pairs in the order
        // they appear in the string. If two pairs encode to the same key, the later value replaces
        // the earlier one but keeps its position.
        StringBuilder sb = new StringBuilder();
        HashMap<String, String> appendMap = new LinkedHashMap<>();
        sb.append(rcType).append(",").append(metaId).append(",");
        String[] fields = tags.split("&");

        appendMap.clear();
        for (int i = 0; i < fields.length; i++) {
            // A pair without "=" gives a one-element array, and record[1] then throws
            // ArrayIndexOutOfBoundsException. Any "=" after the first stays in the value.
            String[] record = fields[i].split("=", 2);
            String encodedKey = NDTagsProcessor.encode(record[0]);
            String encodedValue = NDTagsProcessor.encode(record[1]);
            appendMap.put(encodedKey, encodedValue);
        }

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String convertToJson = gson.toJson(appendMap);

        sb.append(convertToJson);

        return sb.toString();

    }

    // This method will give All 112 records without giving any index(particular record or range of records).
    private static void collectAndSendOnlyCached112Records(Server ndlistenObj) {

        // Full send of every tag record, with no index filter and no error for an empty map.
        Iterator<Map.Entry<String, Integer>> i = NDTransactionTagsManager.tagSequnceToId.entrySet().iterator();

        // gettting data to a new client
        sendCachedDataFor112RecToNewClient(i, 112, ndlistenObj, false);
        i = null;
    }

    // Sends a specific cached 26 type record if index!=0 and isSpecific is true and isMultiple is false
    private static void collectAndSendOnlyCached26Records(Server ndlistenObj, long index, boolean isSpecific, boolean isMultiple) {

        // The iterator stays null for an empty resource map. A range or full request then sends
        // nothing and records no error, while a single-id request still records a not-found error.
        Iterator i = null;
        if (NDSys.resourceIDLookup.size() > 0) {
            i = NDSys.resourceIDLookup.entrySet().iterator();
        }

        if (index != 0) {

            if (isSpecific && !isMultiple) {
                boolean indexInResourceMap = false;
                Collection<NDSys.NDResourceDetails> allResources = NDSys.resourceIDLookup.values();
                for (NDSys.NDResourceDetails obj : allResources) {
                    if (obj.getrID() == index) {
                        indexInResourceMap = true;
                    }
                }

                if (indexInResourceMap && null != i) {// If index found in resourceIDLookup
                    sendCachedSpecificSingle26Record(i, 26, ndlistenObj, index, false);
                } else {
                    errorMessage.add("No cached element found in  " + 26 + " records, for specified index : " + index);
                }
            } else if (null != i) {
                sendCached26DataToNewClient(i, 26, ndlistenObj, index, true);// 26 type records with id above index
            }
        } else if (null != i) {
            sendCachedDataToNewClientForResource(i, 26, ndlistenObj);
        }
        i = null;
    }

    /**
     * Sends every business transaction as "7,<btId>,<name>".
     */
    private static void collectAndSendOnlyCached7Records(Server ndlistenObj) {

        Map<String, NDBTConfigModel.BTThreashold> btNameToIDThresoldMap = NDBTManager.btNameToIDThresoldObjMap;
        Iterator<Map.Entry<String, NDBTConfigModel.BTThreashold>> i = btNameToIDThresoldMap.entrySet().iterator();

        // gettting data to a new client
        sendCachedDataFor7RecToNewClient(i, 7, ndlistenObj, false);
        i = null;
    }

    /**
     * Sends every page as "41,<name>,<id>" with the name first; the indexed overload puts the id
     * first.
     */
    private static void collectAndSendOnlyCached41Records(Server ndlistenObj) {

        Map<String, Integer> PageNameIDMap = NDFlowpathGenerator.pageNameIDMap;
        Iterator i = null;
        i = PageNameIDMap.entrySet().iterator();

        // gettting data to a new client
        sendCachedDataToNewClient(i, 41, ndlistenObj, false);
        i = null;
    }

    /**
     * Indexed send for type 7. A single id relies on sendCachedSpecificSingle7Record to record its
     * own not-found error; a range sends ids above the index; and 0 sends all of them.
     */
    private static void collectAndSendOnlyCached7Records(Server ndlistenObj, long index, boolean isSpecific, boolean isMultiple) {

        Iterator<Map.Entry<String, NDBTConfigModel.BTThreashold>> i = NDBTManager.btNameToIDThresoldObjMap.entrySet().iterator();

        if (index != 0) {

            if (isSpecific && !isMultiple) {
                sendCachedSpecificSingle7Record(i, 7, ndlistenObj, index, false);
            } else {
                sendCachedDataToNewClientFor7Rec(i, 7, ndlistenObj, index, false);
            }

        } else {
            sendCachedDataFor7RecToNewClient(i, 7, ndlistenObj, false);
        }
        i = null;
    }

    /**
     * Indexed send for type 41 pages, id first: 0 sends all, a single id is checked with
     * containsValue, and a range sends ids above the index.
     */
    private static void collectAndSendOnlyCached41Records(Server ndlistenObj, int index, boolean isSpecific, boolean isMultiple) {

        Map<String, Integer> PageNameIDMap = NDFlowpathGenerator.pageNameIDMap;
        Iterator i = null;
        i = PageNameIDMap.entrySet().iterator();

        if (index != 0) {

            if (isSpecific && !isMultiple) {
                if (NDFlowpathGenerator.pageNameIDMap.containsValue(index)) {
                    sendCachedSpecificSingleRecordForPageName(i, 41, ndlistenObj, index);
                } else {
                    errorMessage.add("No cached element found in " + 41 + " record, for specified index : " + index);
                }
            } else {
                sendCachedDataToNewClientForPageName(i, 41, ndlistenObj, index);
            }

        } else {
            sendCachedDataToNewClientForPageName(i, 41, ndlistenObj);
        }
        i = null;
    }

    /**
     * Sends every cached header as "6,<header>,<id>".
     */
    private static void collectAndSendOnlyCached6Records(Server ndlistenObj) {

        Map<String, Integer> headerNameValueID = NDHttpCapture.headerNameValueMap;
        Iterator i = null;
        i = headerNameValueID.entrySet().iterator();

        // gettting data to a new client
        sendCachedDataToNewClient(i, 6, ndlistenObj, false);
        i = null;
    }

    /**
     * Indexed send for type 6 headers, name first. The int index picks the int overload of the
     * generic range sender, which with isSQL false compares ids against the index.
     */
    private static void collectAndSendOnlyCached6Records(Server ndlistenObj, int index, boolean isSpecific, boolean isMultiple) {

        Map<String, Integer> headerNameValueID = NDHttpCapture.headerNameValueMap;
        Iterator i = null;
        i = headerNameValueID.entrySet().iterator();

        if (index != 0) {

            if (isSpecific && !isMultiple) {
                if (NDHttpCapture.headerNameValueMap.containsValue(index)) {
                    sendCachedSpecificSingleRecord(i, 6, ndlistenObj, index, false);
                } else {
                    errorMessage.add("No cached element found in " + 6 + " record, for specified index : " + index);
                }

            } else {
                sendCachedDataToNewClient(i, 6, ndlistenObj, index, false);
            }

        } else {
            sendCachedDataToNewClient(i, 6, ndlistenObj, false);
        }
        i = null;
    }

    /**
     * Sends every cached instrumented method as "5,<name>,<id>".
     */
    private static void collectAndSendOnlyCached5Records(Server ndlistenObj) {
        Map<String, Integer> clookup = NDHelper.clookup;
        Iterator i = null;
        i = clookup.entrySet().iterator();

        // gettting data to a new client
        sendCachedDataToNewClient(i, 5, ndlistenObj, false);
        i = null;
    }

    /**
     * Indexed send for type 5 methods; for example, "5_+100" sends every method whose id is above
     * 100, and "5_100" sends only id 100.
     */
    private static void collectAndSendOnlyCached5Records(Server ndlistenObj, int index, boolean isSpecific, boolean isMultiple) {
        Map<String, Integer> clookup = NDHelper.clookup;
        Iterator i = null;
        i = clookup.entrySet().iterator();

        if (index != 0) {

            if (isSpecific && !isMultiple) {
                if (NDHelper.clookup.containsValue(index)) {
                    sendCachedSpecificSingleRecord(i, 5, ndlistenObj, index, false);
                } else {
                    errorMessage.add("No cached element found in " + 5 + " record, for specified index : " + index);
                }
            } else {
                sendCachedDataToNewClient(i, 5, ndlistenObj, index, false);
            }

        } else {
            sendCachedDataToNewClient(i, 5, ndlistenObj, false);
        }
        i = null;
    }

    /**
     * Sends every entry as "<type>,<key>,<value>" in the map's iteration order; the isSQL flag
     * does not change the output.
     */
    private static void sendCachedDataToNewClient(Iterator i, int rcType, Server ndlistenObj, boolean isSQL) {

        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            String Record = "na";

            Record = rcType + "," + me.getKey() + "," + me.getValue() + '\n';
            sendData(ndlistenObj, Record);

        }

    }

    /**
     * Sends every query as "<rcType>,0,<qID>,<query text>"; the fixed 0 field is part of the line
     * layout.
     */
    private static void sendCachedDataToNewClientForQuery(Iterator i, int rcType, Server ndlistenObj, boolean isSQL) {

        while (i.hasNext()) {
            Map.Entry<String, NDSQLProcessor.NDQueryDetails> me = (Map.Entry<String, NDSQLProcessor.NDQueryDetails>) i.next();
            String Record = "na";

            long qID = me.getValue().getqID();

            Record = rcType + ",0," + qID + "," + me.getKey() + '\n';
            sendData(ndlistenObj, Record);

        }

    }

    /**
     * Sends every resource as "26,<rID>,<key>"; this overload differs from the three-argument one
     * only by its unused flag.
     */
    private static void sendCachedDataToNewClientForResource(Iterator i, int rcType, Server ndlistenObj, boolean isSQL) {

        while (i.hasNext()) {
            Map.Entry<String, NDSys.NDResourceDetails> me = (Map.Entry<String, NDSys.NDResourceDetails>) i.next();
            String Record = "na";

            long rID = me.getValue().getrID();

            Record = rcType + "," + rID + "," + me.getKey() + '\n';
            sendData(ndlistenObj, Record);

        }

    }

    /**
     * Sends every entry id first, as "<type>,<id>,<name>", for the exception caches.
     */
    private static void sendCachedDataToNewClientForExceptions(Iterator i, int rcType, Server ndlistenObj) {

        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            String Record = "na";

            Record = rcType + "," + me.getValue() + "," + me.getKey() + '\n';
            sendData(ndlistenObj, Record);

        }

    }

    /**
     * Sends every page id first, as "41,<id>,<name>".
     */
    private static void sendCachedDataToNewClientForPageName(Iterator i, int rcType, Server ndlistenObj) {

        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            String Record = "na";

            Record = rcType + "," + me.getValue() + "," + me.getKey() + '\n';
            sendData(ndlistenObj, Record);

        }

    }

    /**
     * Produces the same "<rcType>,0,<qID>,<query>" lines as sendCachedDataToNewClientForQuery.
     */
    private static void sendCachedDataToNewClientForSQL(Iterator i, int rcType, Server ndlistenObj) {

        while (i.hasNext()) {
            Map.Entry<String, NDSQLProcessor.NDQueryDetails> me = (Map.Entry<String, NDSQLProcessor.NDQueryDetails>) i.next();
            String Record = "na";

            long qID = me.getValue().getqID();

            Record = rcType + ",0," + qID + "," + me.getKey() + '\n';
            sendData(ndlistenObj, Record);

        }

    }

    private static void sendCachedDataToNewClientForResource(Iterator i, int rcType, Server ndlistenObj) {

        while (i.hasNext()) {
            Map.Entry<String, NDSys.NDResourceDetails> me = (Map.Entry<String, NDSys.NDResourceDetails>) i.next();
            String Record = "na";

            long rID = me.getValue().getrID();

            Record = rcType + "," + rID + "," + me.getKey() + '\n';
            sendData(ndlistenObj, Record);

        }

    }

    // sending 7 rec
    private static void sendCachedDataFor7RecToNewClient(Iterator<Map.Entry<String, NDBTConfigModel.BTThreashold>> i, int rcType, Server ndlistenObj, boolean isSQL) {
        Map.Entry<String, NDBTConfigModel.BTThreashold> me;

        while (i.hasNext()) {
            me = i.next();
            String Record = "na";

            Record = rcType + "," + me.getValue().getBtId() + "," + me.getKey() + '\n';
            sendData(ndlistenObj, Record);

        }

    }

    /**
     * Range sender for int ids. The callers shown pass isSQL false, so entries whose value is
     * above the index are sent name first; for example, index 3 with entries (a,2) and (b,5) sends
     * only "6,b,5".
     */
    private static void sendCachedDataToNewClient(Iterator i, int rcType, Server ndlistenObj, int index, boolean isSQL) {

        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            String Record = "na";
            if (isSQL) {
                long key = (long) me.getKey();
                if (key <= index) {
                    continue;
                }
                Record = rcType + "," + me.getValue() + "," + me.getKey() + '\n';
            } else {
                int val = (int) me.getValue();
                if (val <= index) {
                    continue;
                }
                Record = rcType + "," + me.getKey() + "," + me.getValue() + '\n';
            }
            sendData(ndlistenObj, Record);

        }

    }

    /**
     * Range sender for exception caches: ids above the index are sent id first; for example, index
     * 2 with ids 1, 2 and 3 sends only id 3.
     */
    private static void sendCachedDataToNewClientForExceptions(Iterator i, int rcType, Server ndlistenObj, int index) {

        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            String Record = "na";

            int val = (int) me.getValue();
            if (val <= index) {
                continue;
            }
            Record = rcType + "," + me.getValue() + "," + me.getKey() + '\n';
            sendData(ndlistenObj, Record);

        }

    }

    /**
     * Range sender for pages: ids above the index are sent as "41,<id>,<name>".
     */
    private static void sendCachedDataToNewClientForPageName(Iterator i, int rcType, Server ndlistenObj, int index) {

        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            String Record = "na";

            int val = (int) me.getValue();
            if (val <= index) {
                continue;
            }
            Record = rcType + "," + me.getValue() + "," + me.getKey() + '\n';
            sendData(ndlistenObj, Record);

        }

    }

    /**
     * Long-index range sender; the cast needs each value to be a boxed Long, and ids at or below
     * the index are skipped.
     */
    private static void sendCachedDataToNewClient(Iterator i, int rcType, Server ndlistenObj, long index, boolean isSQL) {

        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            String Record = "na";

            long val = (long) me.getValue();
            if (val <= index) {
                continue;
            }
            Record = rcType + "," + me.getKey() + "," + me.getValue() + '\n';
            sendData(ndlistenObj, Record);

        }

    }

    /**
     * Sends business transactions whose BTThreashold id is above the index, as "7,<id>,<name>".
     */
    private static void sendCachedDataToNewClientFor7Rec(Iterator<Map.Entry<String, NDBTConfigModel.BTThreashold>> i, int rcType, Server ndlistenObj, long index, boolean isSQL) {

        Map.Entry<String, NDBTConfigModel.BTThreashold> me;
        while (i.hasNext()) {
            me = i.next();
            String Record = "na";

            long val = me.getValue().getBtId();
            if (val <= index) {
                continue;
            }
            Record = rcType + "," + me.getValue().getBtId() + "," + me.getKey() + '\n';
            sendData(ndlistenObj, Record);

        }

    }

    /**
     * Sends queries whose qID is above the index from one SQL map; the caller runs it once for
     * each non-empty map.
     */
    private static void sendCached21DataToNewClient(Iterator i, int rcType, Server ndlistenObj, long index, boolean isSQL) {
        Map.Entry<String, NDSQLProcessor.NDQueryDetails> me;
        while (i.hasNext()) {
            me = (Map.Entry<String, NDSQLProcessor.NDQueryDetails>) i.next();
            String Record = "na";
            long qID = me.getValue().getqID();
            if (qID <= index) {
                continue;
            }
            Record = rcType + ",0," + qID + "," + me.getKey() + '\n';
            sendData(ndlistenObj, Record);

        }

    }

    /**
     * Sends resources whose rID is above the index, as "26,<rID>,<key>".
     */
    private static void sendCached26DataToNewClient(Iterator i, int rcType, Server ndlistenObj, long index, boolean isSQL) {
        Map.Entry<String, NDSys.NDResourceDetails> me;
        while (i.hasNext()) {
            me = (Map.Entry<String, NDSys.NDResourceDetails>) i.next();
            String Record = "na";
            long rID = me.getValue().getrID();
            if (rID <= index) {
                continue;
            }
            Record = rcType + "," + rID + "," + me.getKey() + '\n';
            sendData(ndlistenObj, Record);

        }

    }

    /**
     * A message containing "adsf" only asks the client for file content and returns null, so
     * callers must handle null. Otherwise the message is parsed into filter settings and discovery
     * runs. The result is {total ms, loaded class count, matched method count}, or {-1,-1,-1} when
     * the mode is unsupported.
     */
    public static long[] handleAutoDiscoveryMessage(String clientMsg, Server ndlistenObj) {
        long[] allFields = { -1, -1, -1 };
        BufferedWriter bw = null;

        long startTime = System.currentTimeMillis();

        if (clientMsg.contains("adsf")) {
            ParseAndCreateFileBasedFilterSetting(clientMsg, true);

            return null;
        }

        Object targetCollectionObj[] = ParseAndCreateFilterSetting(clientMsg);

        allFields = startAutoDiscoveryWithCurrentFilter(startTime, targetCollectionObj);
        return allFields;
    }
    
    /**
     * Runs discovery over a six-slot filter array: 0 is the method blacklist, 1 the class
     * blacklist, 2 the method whitelist, 3 the class whitelist, 4 the mode and 5 the debug level.
     * Mode 0 sends to control output, 1 writes to a file and 2 does both. The debug level adds
     * more tracing above 0, 1, 2, 5 and 6.
     */
    public static long[] startAutoDiscoveryWithCurrentFilter(long startTime, Object targetCollectionObj[]) {
        NDListener.logBCITrace("", "", "", "startAutoDiscoveryWithCurrentFilter for clientManager started ....... startTiem " + startTime);
        long[] allFields = { -1, -1, -1 };
        int dumpingMode = 0;
        int debugMode = 0;
        BufferedWriter bw = null;
        try {

            // Unset slots leave mode and debug at 0, and a non-numeric value is swallowed and also
            // leaves the default.
            if (null != targetCollectionObj[4]) {
                dumpingMode = Integer.parseInt(targetCollectionObj[4].toString());
            }

            if (null != targetCollectionObj[5]) {
                debugMode = Integer.parseInt(targetCollectionObj[5].toString());
            }
        } catch (NumberFormatException e) {
        }

        if (debugMode > 0) {
            NDListener.logBCITrace("", "", "", "ParseAndCreateFilterSetting completed. Where debugMode = " + debugMode + " dumpingMode = " + dumpingMode);
        }

        // Only modes 0, 1 and 2 are run; any other mode returns {-1,-1,-1} without touching any
        // class.
        if ((dumpingMode < 0) || (dumpingMode > 2)) {
            if (debugMode > 0) {
                NDListener.logBCITrace("", "", "", "Specified mode is not supported, dumpingMode = " + dumpingMode);
            }
            return allFields;
        }

        long startTimeForColl = 0;
        long endTimeForColl = 0;

        if (debugMode > 6) {
            startTimeForColl = System.currentTimeMillis();
            NDListener.logBCITrace("", "", "", "Collecting all loaded classes from JVM started.");
        }

        // Instrumentation.getAllLoadedClasses returns every class the JVM has loaded, so c.length
        // reported below counts all of them, not only the filtered ones.
        Class[] c = NDSys.instrumentation.getAllLoadedClasses();

        if (debugMode > 6) {
            endTimeForColl = System.currentTimeMillis();
            NDListener.logBCITrace("", "", "", "Collecting all loaded classes from JVM completed. total time taken for only fetching loaded classes : " + (endTimeForColl - startTimeForColl) + " miliseconds.");
        }

        // A file is opened only for modes 1 and 2; if createAfileObj fails it returns null, and
        // methods are then not written to any file.
        if (dumpingMode > 0) {
            bw = createAfileObj(debugMode);
        }

        long mCount = 0;
        String[] whitePatternsClass = null;
        String[] blackPatternsClass = null;

        if (debugMode > 1) {
            NDListener.logBCITrace("", "", "", "Parse Class for Black and White List Both type");
        }

        // The pattern slots must hold String arrays; a value of another type throws
        // ClassCastException, which is printed and leaves that list null.
        try {
            // if class pattern consist this filters
            if (null != targetCollectionObj[3]) {
                whitePatternsClass = (String[]) targetCollectionObj[3];

                if (debugMode > 1) {
                    NDListener.logBCITrace("", "", "", "before checking classes ...white patternsize = " + whitePatternsClass.length);
                }
            }

            // if class pattern consist this filters
            if (null != targetCollectionObj[1]) {// it has black list

                blackPatternsClass = (String[]) targetCollectionObj[1];

                if (debugMode > 1) {
                    NDListener.logBCITrace("", "", "", "before checking classes ...black pattern size = " + blackPatternsClass.length);
                }
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Iterate over all the classes.
        for (Class cl : c) {

            // Class names use substring matching. For example, with whitelist ["com.app"] and
            // blacklist ["Test"], "com.app.Foo" passes, "com.app.FooTest" is skipped, and
            // "org.x.Bar" fails the whitelist.
            if (checkFoClasses(cl.getName(), whitePatternsClass, true)) {// name matches a white pattern, or no white patterns are given.

                if (debugMode > 2) {
                    NDListener.logBCITrace("", "", "", cl.getName() + " is present inside whitelist. Moving towards blacklist check.");
                }

                if (checkFoClasses(cl.getName(), blackPatternsClass, false)) // name matches a blacklist pattern, so it is excluded.
                {
                    continue;
                }

                if (debugMode > 2) {
                    NDListener.logBCITrace("", "", "", cl.getName() + " is also not present inside blacklist.So moving towards sending discovery record.");
                }
            } else { // This is the case if the class name not parse the white pattern.

                continue;
            }
            // Errors as well as exceptions are caught for each class, so one class whose methods
            // cannot be resolved, such as with NoClassDefFoundError, does not stop the walk.
            try {

                mCount = mCount + handleAllMethodsOfCurrentClass(cl, dumpingMode, debugMode, bw, targetCollectionObj);

            } catch (Exception e) {

                NDListener.logBCIError("", "", "", "Exception occured, while processing discovery message", e);

            } catch (Error e) {

                NDListener.logBCIError("", "Error occured, while processing discovery message, ERROR is " + e.toString());

            }
            // The stop flag is checked only between classes, so the current class is finished
            // first, and the flag is not cleared here.
            if (stopSendingData) {
                NDListener.logBCIError("", "Since Timeout message sent from NDC, so stopping sending of ADRaw data.");
                break;
            }

        }

        long endTime = System.currentTimeMillis();
        // The time is measured from the startTime passed in, so it includes message parsing as
        // well as the class walk.
        long totalTime = endTime - startTime;
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Total time taken to process auto discovered data for mode : " + dumpingMode + " is " + totalTime + " milli seconds.");

        try {
            // Closing the BufferedWriter also flushes any buffered method lines to the file.
            if (null != bw) {
                bw.close();
            }
        } catch (IOException e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDClientManager", "HandleAutoDiscoveredMessage", "Exception while closing filewriter for autodiscovered data", e);
        }

        allFields[0] = totalTime;
        allFields[1] = c.length;
        allFields[2] = mCount;
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "startAutoDiscoveryWithCurrentFilter for clientManager completed ....... " + c.length + " c.length mthds mCount");

        return allFields;
    }

    // This method will ask for file based filter setting
    public static String ParseAndCreateFileBasedFilterSetting(String clientMsg, boolean isToAsk) {
        String toAskFileInfo = "";
        String[] allFields = clientMsg.split(";");

        for (String eachFields : allFields) {
            if (eachFields.contains("adsf")) {
                toAskFileInfo = eachFields;
                break;
            }
        }

        if (isToAsk == true) {
            Server.sendOutput("nd_control_req:action=send_file_content;" + toAskFileInfo + ";" + '\n');
            NDListener.logBCITrace("", "", "nd_control_req:action=send_file_content;" + toAskFileInfo + ";", "");
        }
        return toAskFileInfo;
    }

    /**
     * Fills the six filter slots from "key=value" fields, splitting each value on ","; for
     * example, "bpfc=com.a,org.b" gives slot 1 ["com.a","org.b"]. Keys are matched with contains
     * in the order shown, so "wpfc=com.bpfm" lands in the method blacklist slot. A field without
     * "=" throws, the rest of the message is ignored, and the slots filled so far are returned.
     */
    private static Object[] ParseAndCreateFilterSetting(String clientMsg) {

        String[] allFields = clientMsg.split(";");
        Object allCollection[] = new Object[6];
        try {
            for (String eachFields : allFields) {

                if (eachFields.contains("bpfm")) {
                    // method black list
                    String[] eachKeyAndValue = eachFields.split("=");
                    String[] allValues = eachKeyAndValue[1].toString().split(",");// pattern (,) strings

                    allCollection[0] = allValues;

                } else if (eachFields.contains("bpfc")) {
                    // class black list
                    String[] eachKeyAndValue = eachFields.split("=");
                    String[] allValues = eachKeyAndValue[1].toString().split(",");// pattern (,) strings

                    allCollection[1] = allValues;

                } else if (eachFields.contains("wpfm")) {
                    // method white list
                    String[] eachKeyAndValue = eachFields.split("=");
                    String[] allValues = eachKeyAndValue[1].toString().split(",");// pattern (,) strings

                    allCollection[2] = allValues;

                } else if (eachFields.contains("wpfc")) {
                    // class white list
                    String[] eachKeyAndValue = eachFields.split("=");
                    String[] allValues = eachKeyAndValue[1].toString().split(",");// pattern (,) strings

                    allCollection[3] = allValues;

                } else if (eachFields.contains("mode")) {
                    String[] eachKeyAndValue = eachFields.split("=");
                    String mode = eachKeyAndValue[1].toString();
                    allCollection[4] = Integer.parseInt(mode);

                } else if (eachFields.contains("enableDebug")) {
                    String[] eachKeyAndValue = eachFields.split("=");
                    int debugMode = Integer.parseInt(eachKeyAndValue[1].toString());
                    allCollection[5] = debugMode;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return allCollection;
    }

    /**
     * Checks each method declared directly on the class (inherited ones are not included) against
     * the method whitelist and blacklist. Each match is written in toGenericString form, which
     * includes modifiers, generic types, parameters and throws clauses. Returns the number of
     * matches, counted even when neither output receives the line.
     */
    private static int handleAllMethodsOfCurrentClass(Class cl, int dumpingMode, int debugMode, BufferedWriter bw, Object[] filterPatternCollection) throws Exception, Error {
        int mcount = 0;

        if (debugMode > 5) {
            NDListener.logBCITrace("", "", "", "handleAllMethodsOfCurrentClass method Started.");
        }

        Method[] allMethodsOfCurrClass = cl.getDeclaredMethods();
        String[] whitePatterns = null;
        String[] blackPatterns = null;

        try {
            if (null != filterPatternCollection[2]) {
                whitePatterns = (String[]) filterPatternCollection[2];

                if (debugMode > 5) {
                    NDListener.logBCITrace("", "", "", "before checking methods ...white size = " + whitePatterns.length);
                }
            }

            if (null != filterPatternCollection[0]) {// it has black list
                blackPatterns = (String[]) filterPatternCollection[0];

                if (debugMode > 5) {
                    NDListener.logBCITrace("", "", "", "before checking methods ...white size = " + blackPatterns.length);
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }

        for (Method mObj : allMethodsOfCurrClass) {

            if (checkFoMethods(mObj.getName(), whitePatterns, true)) {// it return false if it did not contains
                if (debugMode > 5) {
                    NDListener.logBCITrace("", "", "", mObj.getName() + " is present inside whitelist. Moving towards blacklist check.");
                }

                boolean result = checkFoMethods(mObj.getName(), blackPatterns, false);// it again check against black
                                                                                      // pattern.
                if (result) // if the string is containing pattern of blacklist Terminate.
                {
                    continue;
                }

                if (debugMode > 5) {
                    NDListener.logBCITrace("", "", "", mObj.getName() + " is also not present inside blacklist.So moving towards sending discovery record.");
                }

                // Modes 0 and 2 send each matching method as its own line on control output.
                if (dumpingMode == 0 || dumpingMode == 2) {// onCntlConn
                    Server.sendOutput(mObj.toGenericString() + '\n');// sending single method to control connection
                }

                // A failed file write is logged for that method only; the method is still counted
                // and later methods are still written.
                if (null != bw) {

                    try {

                        // writing discovered method in file
                        bw.write(mObj.toGenericString() + '\n');

                    } catch (Exception e) {
                        NDListener.logBCIError(Server.TestRunIDValue, "NDClientManager", "handleAllMethodsOfCurrentClass", "Exception while writing discovered method to file", e);
                    }
                }
                mcount = mcount + 1;
            } else {
                continue;
            }
        }
        return mcount;
    }

    /**
     * A null whitelist admits every name and a null blacklist excludes none. Otherwise a name
     * matches if it contains any pattern, with case-sensitive matching. An empty pattern, such as
     * from "wpfm=get,,set", matches every name.
     */
    private static boolean checkFoMethods(String methodName, String fList[], boolean isWhiteList) {
        if (null == fList) {
            if (isWhiteList) // if white patterns null return true
            {
                return true;
            } else // if black pattern null then return false
            {
                return false;
            }
        }
        for (String cuurPattern : fList) {
            if (methodName.contains(cuurPattern)) {
                return true;
            } else {
                continue;
            }
        }

        return false;
    }

    /**
     * Applies the same rules as checkFoMethods to class names; for example, pattern "app" matches
     * "com.app.Foo" anywhere in the name.
     */
    private static boolean checkFoClasses(String className, String fList[], boolean isWhiteList) {
        if (null == fList) {
            if (isWhiteList) // if white patterns null return true
            {
                return true;
            } else // if black pattern null then return false
            {
                return false;
            }
        }

        for (String cuurPattern : fList) {
            if (className.contains(cuurPattern)) {
                return true;
            } else {
                continue;
            }
        }
        return false;
    }

    /**
     * Opens NDHome/logs/<instanceInfo>discovery.adr for writing. FileWriter creates or truncates
     * the file when constructed, so each discovery run starts with an empty file. Any failure,
     * such as a missing logs directory, returns null rather than throwing.
     */
    private static BufferedWriter createAfileObj(int debugMode) {
        BufferedWriter bw = null;
        try {
            File file = new File(NDSys.getNDHome() + "/logs/" + Server.instanceInfo + "discovery.adr");
            FileWriter fw = new FileWriter(file);
            bw = new BufferedWriter(fw);

            if (!file.exists()) {
                if (debugMode > 0) {
                    NDListener.logBCITrace("", "", "", "File " + file.getName() + " does not exist, so creating a new one.");
                }

                file.createNewFile();

            }

        } catch (Exception e) {
            return null;
        }
        return bw;
    }

    public static void main(String[] args) {
    }
}
