/*
 * Applies file-based configuration keywords from a ';'-separated control message. A keyword's file
 * text is fetched over the control connection only when its metadata differs from what was last
 * applied. parseFileBasedKeywords first validates the header-list settings, then resets each
 * keyword that is absent or set to NA, then walks the fields and hands each newly fetched file's
 * lines to the component that consumes them. A fetch must send a send_file request, read one
 * metadata acknowledgement that sets size and lmd, and then read exactly that many characters of
 * content, in that order. Per-keyword snapshots live in static NDKeywordFileModel fields that
 * persist between messages, and the static isNewFileExist carries the 1/0/-1 fetch result back to
 * the dispatching loop.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import com.dorrerio.ndutils.customdata.CaptureCustomData;
import com.dorrerio.ndutils.exception.NDExceptionMonitor;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Instances hold the dumping flag, the dump directory and the model being filled during a fetch.
 * All file snapshots are static and so shared by every instance.
 */
public class NDFileBasedKeywordHandler
{

  /**
   * Keyword names exactly as they appear before '=' in the control message. Each is matched by
   * prefix against a trimmed field, and in checkFileBasedkeywords also by a plain substring search
   * over the whole message.
   */
  private static final String HTTP_STATS_COND_CFG = "HTTPStatsCondCfg";
  private static final String ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP = "NDHTTPReqHdrCfgListFullFp";
  private static final String ND_HTTP_REQ_HDR_CFG_LIST_L1_FP = "NDHTTPReqHdrCfgListL1Fp";
  private static final String ND_HTTP_REP_HDR_CFG_LIST_FULL_FP = "NDHTTPRepHdrCfgListFullFp";
  private static final String ND_HTTP_REP_HDR_CFG_LIST_L1_FP = "NDHTTPRepHdrCfgListL1Fp";
  private static final String ND_EXCEPTION_MON_FILE = "ndExceptionMonFile";
  private static final String ND_METHOD_MON_FILE = "ndMethodMonFile";
  private static final String ND_APP_LOG_FILE = "NDAppLogFile";
  private static final String ND_BACKEND_CALL_MON_FILE = "ndBackendMonFile";
  private static final String ND_BACKEND_CALL_RULE_FILE = "ndBackendNamingRulesFile";
  private static final String CAV_NV_URL_FILE = "cavNVURLFile";
  private static final String ND_ENTRY_POINTS_FILE = "NDEntryPointsFile";
  private static final String ND_INTERFACE_FILE = "NDInterfaceFile";
  private static final String ND_EXCEPTION_FILE = "generateExceptionConfFile";
  private static final String ND_TRANS_THRESHOLD_CONFIG_FILE = "BTTConfig";
  private static final String ND_BUSINESS_TRANSACTION_NAMING_RULE_CONFIG_FILE = "BTRuleConfig";
  private static final String ND_BT_ERROR_RULES = "BTErrorRules";
  private static final String CAPTURE_CUSTOM_DATA = "captureCustomData";
  private static final String CAPTURE_SOURCE_CODE_PATTERNS = "enableSourceCodeFilters";
  private static final String BLACK_LIST_FOR_DEBUG_SESSION = "blackListForDebugSession";
  private static final String ND_EXCEPTION_FILTER_FILE = "ndExceptionThrowingClassFilter";
  private static final String UNKNOWN_CLASS_TYPES_FILE = "SafetyNetClassTypesFile";
  
  /**
   * Last applied snapshot for each keyword: file name, size, lmd and content. A fetch overwrites
   * it, a reset empties it, and the next message's metadata is compared against it to decide
   * whether to ask for the file again.
   */
  static NDKeywordFileModel prevConditionFileModel = new NDKeywordFileModel(HTTP_STATS_COND_CFG);
  static NDKeywordFileModel prevReqFullFileModel = new NDKeywordFileModel(ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP);
  static NDKeywordFileModel prevReqL1FileModel = new NDKeywordFileModel(ND_HTTP_REQ_HDR_CFG_LIST_L1_FP);
  static NDKeywordFileModel prevRespFullFileModel = new NDKeywordFileModel(ND_HTTP_REP_HDR_CFG_LIST_FULL_FP);
  static NDKeywordFileModel prevRespL1FileModel = new NDKeywordFileModel(ND_HTTP_REP_HDR_CFG_LIST_L1_FP);
  static NDKeywordFileModel prevExceptionFileModel = new NDKeywordFileModel(ND_EXCEPTION_MON_FILE);
  static NDKeywordFileModel prevMethodMonitorFileModel = new NDKeywordFileModel(ND_METHOD_MON_FILE);
  static NDKeywordFileModel prevAppLogFileModel = new NDKeywordFileModel(ND_APP_LOG_FILE);
  static NDKeywordFileModel prevBackendFileModel = new NDKeywordFileModel(ND_BACKEND_CALL_MON_FILE);
  static NDKeywordFileModel prevBackendCallRuleFileModel = new NDKeywordFileModel(ND_BACKEND_CALL_RULE_FILE);
  static NDKeywordFileModel prevExceptionListFileModel = new NDKeywordFileModel(ND_EXCEPTION_FILE);
  static NDKeywordFileModel prevNVUrlFileModel = new NDKeywordFileModel(CAV_NV_URL_FILE);
  static NDKeywordFileModel prevEntryPointsFileModel = new NDKeywordFileModel(ND_ENTRY_POINTS_FILE);
  static NDKeywordFileModel prevTransactionThresoldFileModel = new NDKeywordFileModel(ND_TRANS_THRESHOLD_CONFIG_FILE);
  static NDKeywordFileModel prevTransactionNamingRuleFileModel = new NDKeywordFileModel(ND_BUSINESS_TRANSACTION_NAMING_RULE_CONFIG_FILE);
  static NDKeywordFileModel prevBTErrorRules = new NDKeywordFileModel(ND_BT_ERROR_RULES);
  static NDKeywordFileModel prevInterfaceFileModel = new NDKeywordFileModel(ND_INTERFACE_FILE);
  static NDKeywordFileModel prevCustomDataFileModel = new NDKeywordFileModel(CAPTURE_CUSTOM_DATA);
  static NDKeywordFileModel prevExceptionSourceCodeModel = new NDKeywordFileModel(CAPTURE_SOURCE_CODE_PATTERNS);
  static NDKeywordFileModel prevBlackListForDebugSessionModel = new NDKeywordFileModel(BLACK_LIST_FOR_DEBUG_SESSION);
  static NDKeywordFileModel prevExceptionThrowingClassFilterFileModel = new NDKeywordFileModel(ND_EXCEPTION_FILTER_FILE);
  static NDKeywordFileModel prevUnknownClassTypesFileModel = new NDKeywordFileModel(UNKNOWN_CLASS_TYPES_FILE);
  /**
   * Result of the latest getFileContent: 1 fetched, 0 unchanged, -1 failed or not reached. It is
   * reset to -1 before each field, so a field whose parsing throws before the comparison counts as
   * a failure instead of inheriting the previous field's result.
   */
  private static int isNewFileExist = -1;
  
  /**
   * Set by a saveConfigFiles field. While true, each file fetched afterwards is also written under
   * filePath.
   */
  private boolean enableFileDumping = false;
  private String filePath = "";
  /**
   * Static counter appended to dumped file names, so repeated fetches of the same file do not
   * overwrite each other.
   */
  private static int currentFileNumber = 0;
  
  /**
   * Model being filled during a fetch. compareAndGetFileContents points it at the new metadata,
   * parseFileMetadata and readFileContent write into it, and the result is then copied to the
   * stored snapshot.
   */
  private NDKeywordFileModel recievedFileBasedKeyword;

  /**
   * Handles one control message such as 'BTTConfig=...;BTRuleConfig=NA;'. Validation and resets
   * run before the loop, so a keyword reset for NA is already cleared when its field is skipped.
   * The socket, reader and thread are passed through to the fetch code, which reads the reply on
   * the same connection. isRuntimeChange decides whether a keyword merely missing from the message
   * is reset. Any exception stops processing of the remaining fields and is only logged.
   */
  public void parseFileBasedKeywords(String clientMsg, Socket clientSocket, BufferedReader br, Thread serverThread, boolean isRuntimeChange)
  {
    String allFields[];
    NDKeywordFileModel newFileBasedKeyword = null;
    if (NDSys.bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseFileBasedKeywords method called.");

    try
    {
      // Only reports errors to the collector. Its early returns end the checks but do not stop the
      // processing below.
      validateFileBasedKeywords(clientMsg);

      checkFileBasedkeywords(clientMsg, isRuntimeChange);
      // Fields are split on ';' with no escaping, so a value containing ';' is split as well.
      allFields = clientMsg.split(";");

      for (int i = 0; i < allFields.length; i++)
      {
        // This local is only passed along. getFileContent builds its own model, so here it stays
        // null.
        newFileBasedKeyword = null;
        isNewFileExist = -1;
        // Fields are matched by prefix in this order, and the first matching branch wins. A field
        // matching no keyword is ignored.
        if ((allFields[i].trim()).startsWith(HTTP_STATS_COND_CFG + "="))
        {
          // The NA test searches the whole message and needs the trailing ';'. A last field
          // 'HTTPStatsCondCfg=NA' with no ';' is therefore treated as a file reference.
          if (clientMsg.indexOf(HTTP_STATS_COND_CFG + "=NA;") != -1)
          {
            // For this keyword NA always passes the reset test in checkFileBasedkeywords, so
            // conditions are already disabled and the snapshot emptied when this skip happens.
            continue;
          }

          String conditions[] = getFileContent(allFields[i], prevConditionFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
          // When unchanged or when the fetch failed, the conditions already in effect are kept.
          if (isNewFileExist <= 0)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in HTTPStatsCondCfg. Hence continuing without asking for the corresponding file.");
          }
          else
            NDHttpConditionStats.manageAllSpecifiedConditions(conditions);
        }

        else if ((allFields[i].trim()).startsWith(ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP + "="))
        {
          if (clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP + "=NA;") != -1)
          {
            continue;
          }

          // header mode 2 is the CONFIGURED mode
          if (NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getHdrMode() != 2)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Header mode is not CONFIGURED for captureHTTPReqFullFp. Hence continuing without asking for the corresponding file.");
          }
          else
          {
            String[] fileContent = getFileContent(allFields[i], prevReqFullFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
            // Only an unchanged file is skipped here. On a failed fetch (-1) fileContent is null,
            // and getConfiguredHeaders sends the empty-content error to the collector instead.
            if (isNewFileExist == 0)
            {
              if (NDSys.bciTraceLevel > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in NDHTTPReqHdrCfgListFullFp. Hence continuing without asking for the corresponding file.");
            }
            else
            {
              getConfiguredHeaders(prevReqFullFileModel.getKeywordName(), fileContent, NDSettings.ndHttpCaptureSettings.getReqFullFPSettings());
            }
          }
        }

        else if ((allFields[i].trim()).startsWith(ND_HTTP_REQ_HDR_CFG_LIST_L1_FP + "="))
        {
          if (clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_L1_FP + "=NA;") != -1)
          {
            continue;
          }

          if (NDSettings.ndHttpCaptureSettings.getReqL1FPSettings().getHdrMode() != 2)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Header mode is not CONFIGURED for captureHTTPReqL1Fp. Hence continuing without asking for the corresponding file.");
          }
          else
          {
            String[] fileContent = getFileContent(allFields[i], prevReqL1FileModel, newFileBasedKeyword, clientSocket, br, serverThread);
            if (isNewFileExist == 0)
            {
              if (NDSys.bciTraceLevel > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in NDHTTPReqHdrCfgListL1Fp. Hence continuing without asking for the corresponding file.");
            }
            else
            {
              // Same flow as the request full-FP branch, applied to the request L1 settings.
              getConfiguredHeaders(prevReqL1FileModel.getKeywordName(), fileContent, NDSettings.ndHttpCaptureSettings.getReqL1FPSettings());
            }
          }
        }
        else if ((allFields[i].trim()).startsWith(ND_HTTP_REP_HDR_CFG_LIST_FULL_FP + "="))
        {
          if (clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_FULL_FP + "=NA;") != -1)
          {
            continue;
          }

          if (NDSettings.ndHttpCaptureSettings.getRespFullFPSettings().getHdrMode() != 2)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Header mode is not CONFIGURED for captureHTTPRespFullFp. Hence continuing without asking for the corresponding file.");
          }
          else
          {
            String[] fileContent = getFileContent(allFields[i], prevRespFullFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
            if (isNewFileExist == 0)
            {
              if (NDSys.bciTraceLevel > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in NDHTTPRepHdrCfgListFullFp. Hence continuing without asking for the corresponding file.");
            }
            else
            {
              // Response full-FP follows the same flow: mode 2 required, unchanged files skipped,
              // null content reported as an error.
              getConfiguredHeaders(prevRespFullFileModel.getKeywordName(), fileContent, NDSettings.ndHttpCaptureSettings.getRespFullFPSettings());
            }
          }
        }
        else if ((allFields[i].trim()).startsWith(ND_HTTP_REP_HDR_CFG_LIST_L1_FP + "="))
        {
          if (clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_L1_FP + "=NA;") != -1)
          {
            continue;
          }

          if (NDSettings.ndHttpCaptureSettings.getRespL1FPSettings().getHdrMode() != 2)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Header mode is not CONFIGURED for captureHTTPRespL1Fp. Hence continuing without asking for the corresponding file.");
          }
          else
          {
            String[] fileContent = getFileContent(allFields[i], prevRespL1FileModel, newFileBasedKeyword, clientSocket, br, serverThread);
            if (isNewFileExist == 0)
            {
              if (NDSys.bciTraceLevel > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in NDHTTPRepHdrCfgListL1Fp. Hence continuing without asking for the corresponding file.");
            }
            else
            {
              getConfiguredHeaders(prevRespL1FileModel.getKeywordName(), fileContent, NDSettings.ndHttpCaptureSettings.getRespL1FPSettings());
            }
          }
        }

        else if ((allFields[i].trim()).startsWith(ND_EXCEPTION_MON_FILE + "="))
        {
          if (clientMsg.indexOf(ND_EXCEPTION_MON_FILE + "=NA;") != -1)
          {
            // NA skips the file. The exception-monitoring snapshot is reset in
            // checkFileBasedkeywords only when Server.exceptionMonitoringFileBased is false, not
            // because of NA.
            continue;
          }

          String[] exceptionMonList = getFileContent(allFields[i], prevExceptionFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
          // Applied only when the file was newly fetched (1). On 0 or -1 the list parsed earlier
          // stays in effect.
          if (isNewFileExist <= 0)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in ndExceptionMonFile. Hence continuing without asking for the corresponding file.");
          }
          else
          {
            NDExceptionMonitor.parseExceptionMonitoringList(null, exceptionMonList, true);
          }
        }
        else if ((allFields[i].trim()).startsWith(ND_METHOD_MON_FILE + "="))
        {
          if (clientMsg.indexOf(ND_METHOD_MON_FILE + "=NA;") != -1)
          {
            continue;
          }

          // As with exception monitoring, whether the stored method list is cleared depends on
          // Server.methodMonitoringFileBased, not on this field.
          String[] methodMonList = getFileContent(allFields[i], prevMethodMonitorFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
          if (isNewFileExist <= 0)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in ndMethodMonFile. Hence continuing without asking for the corresponding file.");
          }
          else
          {
            NDMethodMonitor.setMethodMonList(methodMonList);
          }
        }
        else if ((allFields[i].trim()).startsWith(ND_APP_LOG_FILE + "="))
        {
          if (clientMsg.indexOf(ND_APP_LOG_FILE + "=NA;") != -1)
          {
            continue;
          }

          String[] appLogList = getFileContent(allFields[i], prevAppLogFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
          // On 0 or -1 the earlier parsed settings are kept, and logging is turned on again
          // whenever levelPackage holds entries from an earlier parse.
          if (isNewFileExist <= 0)
          {
            if (!NDSettings.ndLog4jSettings.levelPackage.isEmpty())
              NDSettings.ndGLCS.setLoggingEnabled(true);
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in NDAppLogFile. Hence continuing without asking for the corresponding file.");
          }
          else
          {
            NDSettings.ndGLCS.parseAppLogProperties(appLogList);
          }
        }
        else if ((allFields[i].trim()).startsWith(ND_BACKEND_CALL_MON_FILE))
        {
          if (clientMsg.indexOf(ND_BACKEND_CALL_MON_FILE + "=NA;") != -1)
          {
            continue;
          }

          String[] backendPointsInfo = getFileContent(allFields[i], prevBackendFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
          if (isNewFileExist <= 0)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in ndBackendMonFile. Hence continuing without asking for the corresponding file.");
          }
          else
          {
            // Receives every line of the newly fetched file, comment and blank lines included. Any
            // filtering is up to the parser.
            NDBackendManager.parseBackendPoints(backendPointsInfo);
          }
        }

        else if ((allFields[i].trim()).startsWith(ND_BACKEND_CALL_RULE_FILE))
        {
          if (clientMsg.indexOf(ND_BACKEND_CALL_RULE_FILE + "=NA;") != -1)
          {
            continue;
          }

          String[] backendPointsNamingInfo = getFileContent(allFields[i], prevBackendCallRuleFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
          if (isNewFileExist <= 0)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in ndBackendNamingRulesFile. Hence continuing without asking for the corresponding file.");
          }
          else
          {
            NDBackendManager.parseBackendPointsNamingInfo(backendPointsNamingInfo);
          }
        }
        else if ((allFields[i].trim()).startsWith(ND_EXCEPTION_FILE + "="))
        {
          if (clientMsg.indexOf(ND_EXCEPTION_FILE + "=NA;") != -1)
          {
            continue;
          }

          String[] ExceptionList = getFileContent(allFields[i], prevExceptionListFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
          if (isNewFileExist <= 0)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in NDExceptionFile. Hence continuing without asking for the corresponding file.");
          }
          else
          {
            NDSys.parseExceptionPointsNamingInfo(ExceptionList);
          }
        }

        else if ((allFields[i].trim()).startsWith(CAV_NV_URL_FILE))
        {
          if (clientMsg.indexOf(CAV_NV_URL_FILE + "=NA;") != -1)
          {
            continue;
          }

          String[] arrCookieURL = getFileContent(allFields[i], prevNVUrlFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
          if (isNewFileExist <= 0)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in cavNVURLFile. Hence continuing without asking for the corresponding file.");
          }
          else
          {
            NDSettings.ndHttpCaptureSettings.setNVURLsForCookie(arrCookieURL);
          }
        }

        else if ((allFields[i].trim()).startsWith(ND_ENTRY_POINTS_FILE + "="))
        {
          if (clientMsg.indexOf(ND_ENTRY_POINTS_FILE + "=NA;") != -1)
          {
            continue;
          }

          String[] entryList = getFileContent(allFields[i], prevEntryPointsFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
          if (isNewFileExist <= 0)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in NDEntryPointsFile. Hence continuing without asking for the corresponding file.");
          }
          else
          {
            NDEntryPointsProcessor.handleEntryPoints(entryList);
          }
        }
        
        else if ((allFields[i].trim()).startsWith(ND_INTERFACE_FILE + "=") && clientMsg.indexOf(ND_INTERFACE_FILE + "=NA;") == -1)
        {
          String[] interfaceList = getFileContent(allFields[i], prevInterfaceFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
          if (isNewFileExist <= 0)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in NDInterfaceFile. Hence continuing without asking for the corresponding file.");
          }
          else
          {
            NDInterfaceProcessor.processInterfaceList(interfaceList);
          }
        }
        
        else if((allFields[i].trim()).startsWith(ND_INTERFACE_FILE + "=") && (clientMsg.indexOf(ND_INTERFACE_FILE + "=NA;") != -1) && NDInterfaceProcessor.isInterfacesTargeted)
        {
          //No need to ask for file, but we need to reset the status.
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation found enabled, while File is coming blank, so reseting to disabled for interface instrumentation.");
          // Runs without a fetch. checkFileBasedkeywords never resets the interface snapshot, so a
          // later message naming the same file with the same metadata compares as unchanged.
          NDInterfaceProcessor.isInterfacesTargeted = false;
          NDInterfaceProcessor.updateCollectionOfInterfaces();
        }

        else if ((allFields[i].trim()).startsWith(ND_TRANS_THRESHOLD_CONFIG_FILE + "="))
        {
          if (clientMsg.indexOf(ND_TRANS_THRESHOLD_CONFIG_FILE + "=NA;") != -1)
          {
            continue;
          }

          String[] thresoldLines = getFileContent(allFields[i], prevTransactionThresoldFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
          if (isNewFileExist <= 0)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_TRANS_THRESHOLD_CONFIG_FILE + ". Hence continuing without asking for the corresponding file.");
          }
          else
          {
            // Threshold lines are applied only on a new fetch. An NA or absent keyword empties
            // only the snapshot, and the thresholds already configured are not touched in this
            // class.
            NDBTConfigModel.configureThreasoldValues(thresoldLines);
          }
        }
        else if ((allFields[i].trim()).startsWith(ND_BUSINESS_TRANSACTION_NAMING_RULE_CONFIG_FILE + "="))
        {
          if (clientMsg.indexOf(ND_BUSINESS_TRANSACTION_NAMING_RULE_CONFIG_FILE + "=NA;") != -1)
          {
            continue;
          }

          String[] namingRules = getFileContent(allFields[i], prevTransactionNamingRuleFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
          if (isNewFileExist <= 0)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in BTRuleConig. Hence continuing without asking for the corresponding file.");
          }
          else
          {
            // BT naming rules, unlike thresholds, are also cleared through resetBTRules when the
            // keyword is reset in checkFileBasedkeywords.
            NDBTRuleExecutor.configureNamingRulesForBT(namingRules);
          }
        }
        else if ((allFields[i].trim()).startsWith(ND_BT_ERROR_RULES + "="))
        {
          if (clientMsg.indexOf(ND_BT_ERROR_RULES + "=NA;") != -1)
          {
            continue;
          }

          String[] errorCodeRules = getFileContent(allFields[i], prevBTErrorRules, newFileBasedKeyword, clientSocket, br, serverThread);
          if (isNewFileExist <= 0)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_BT_ERROR_RULES + ". Hence continuing without asking for the corresponding file.");
          }
          else
          {
            // Error-code rules follow the same pattern: reset with resetErrorCodesDataStructure
            // when absent or NA, reconfigured here only on a new fetch.
            NDBTManager.configureBTErrorRules(errorCodeRules);
          }
        }
        else if ((allFields[i].trim()).startsWith(ND_EXCEPTION_FILTER_FILE + "="))
        {
          if (clientMsg.indexOf(ND_EXCEPTION_FILTER_FILE + "=NA;") != -1)
          {
            continue;
          }

          String[] exceptionFilterClasses = getFileContent(allFields[i], prevExceptionThrowingClassFilterFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
          if (isNewFileExist <= 0)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in Exception throwing class file list. Hence continuing without asking for the corresponding file.");
          }
          else
          {
        	  NDExceptionCaptureSettings.parseExceptionThrowingClassFilteringList(exceptionFilterClasses);
          }
        }
        else if ((allFields[i].trim()).startsWith(CAPTURE_CUSTOM_DATA + "="))
        {
          if (clientMsg.indexOf(CAPTURE_CUSTOM_DATA + "=NA;") != -1)
          {
            continue;
          }

          String[] customDataRules = getFileContent(allFields[i], prevCustomDataFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
          if (isNewFileExist <= 0)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_BT_ERROR_RULES + ". Hence continuing without asking for the corresponding file.");
          }
          else
          {
            // Custom data capture is reset by resetCustomDataCapturing when the keyword is absent
            // or NA, and rebuilt here from a newly fetched file.
            CaptureCustomData.parseCaptureCustomDataFile(customDataRules);
          }
        }
        else if ((allFields[i].trim()).startsWith(BLACK_LIST_FOR_DEBUG_SESSION + "="))
        {
          if (clientMsg.indexOf(BLACK_LIST_FOR_DEBUG_SESSION + "=NA;") != -1)
          {
            continue;
          }

          String[] blackListClasses = getFileContent(allFields[i], prevBlackListForDebugSessionModel, newFileBasedKeyword, clientSocket, br, serverThread);
          if (isNewFileExist <= 0)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + BLACK_LIST_FOR_DEBUG_SESSION + ". Hence continuing without asking for the corresponding file.");
          }
          else
          {
            // Every line of the file, blank ones included, is passed to the blacklist
            // configuration one at a time.
            for (String blackListClass : blackListClasses)
            {
              NDClassTypeConfig.configureBlackListForDebugSession(blackListClass);
            }
          }
        }
        else if ((allFields[i].trim()).startsWith(UNKNOWN_CLASS_TYPES_FILE + "="))
        {
          if (clientMsg.indexOf(UNKNOWN_CLASS_TYPES_FILE + "=NA;") != -1)
          {
            continue;
          }

          String[] unknownThrowingTypes = getFileContent(allFields[i], prevUnknownClassTypesFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
          if (isNewFileExist <= 0)
          {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + UNKNOWN_CLASS_TYPES_FILE + ". Hence continuing without asking for the corresponding file.");
          }
          else
          {
            NDClassTypeConfig.configureSafetyNetClassTypeSet(unknownThrowingTypes, false);
          }
        }
        else if ((allFields[i].trim()).startsWith(CAPTURE_SOURCE_CODE_PATTERNS + "="))
        {
          // Unlike other keywords, NA here actively disables the patterns and clears the targeted
          // map each time a message carries it. The source-code snapshot is never reset in this
          // class, so the same file sent again after NA compares as unchanged and is not
          // re-parsed.
          String[] sourceCodePatterns;
          if ((clientMsg.indexOf(CAPTURE_SOURCE_CODE_PATTERNS + "=NA;") != -1))
          {
            NDSourceCodeManager.setPatternDisabled(true);
            NDSourceCodeManager.resetTaregtedPatternPropMap();
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Disabled sourcecode filters.");
          }
          else
          {
            sourceCodePatterns = getFileContent(allFields[i], prevExceptionSourceCodeModel, newFileBasedKeyword, clientSocket, br, serverThread);
            if (isNewFileExist <= 0)
            {
              if (NDSys.bciTraceLevel > 3)
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in captureSourceCodePatterns. Hence continuing without asking for the corresponding file.");
            }
            else
            {
              NDSourceCodeManager.parseCaptureSourceCodePatternsFile(sourceCodePatterns);
            }
          }
        }
        else if ((allFields[i].trim()).startsWith("saveConfigFiles="))
        {
        	// Takes the text between the first and second '='; a field of "saveConfigFiles=" gives
        	// an empty value, which is rejected as invalid.
        	String[] strKeywordValue = allFields[i].split("=", -1);
        	// The flag is an instance field read in readFileContent. It therefore affects only
        	// files fetched after this field is processed, in this or later messages handled by
        	// the same instance.
        	setFlagForDumpingFiles(strKeywordValue[1]);
        }
      }
    }
    catch (Exception e)
    {
      // A failure here abandons the remaining fields. Snapshots already updated for earlier fields
      // keep their new values.
      NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "parseFileBasedKeywords", "Exception while parsing file based keywords due to exception: " + e + ".");
    }
  }

  /**
   * Resets the snapshot, and for some keywords the live settings, of each keyword that is absent
   * from the message or set to NA. Keywords with the isRuntimeChange clause keep their state on a
   * runtime change unless NA is sent explicitly. The others reset whenever they are absent.
   * Presence is a substring test on the whole message.
   */
  private void checkFileBasedkeywords(String clientMsg, boolean isRuntimeChange)
  {

    // Worked case: at runtime (true) with HTTPStatsCondCfg absent, the first part is true but the
    // second is false || (true && false), so conditions stay active. At startup (false) the same
    // message disables them.
    if (((clientMsg.indexOf(HTTP_STATS_COND_CFG) == -1) || (clientMsg.indexOf(HTTP_STATS_COND_CFG + "=NA;") != -1)) && (isRuntimeChange == false || (isRuntimeChange == true && clientMsg.indexOf(HTTP_STATS_COND_CFG + "=NA;") != -1)))
    {
      NDHttpConditionStats.disableHttpConditions();
      resetFileBasedkeywords(prevConditionFileModel);
    }

    // Header-list snapshots have no runtime clause and reset whenever absent or NA. The header
    // lists already stored in the capture settings are not changed here.
    if ((clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP) == -1) || (clientMsg.indexOf((ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP) + "=NA;") != -1))
    {
      resetFileBasedkeywords(prevReqFullFileModel);
    }

    if ((clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_L1_FP) == -1) || (clientMsg.indexOf((ND_HTTP_REQ_HDR_CFG_LIST_L1_FP) + "=NA;") != -1))
    {
      resetFileBasedkeywords(prevReqL1FileModel);
    }

    if ((clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_FULL_FP) == -1) || (clientMsg.indexOf((ND_HTTP_REP_HDR_CFG_LIST_FULL_FP) + "=NA;") != -1))
    {
      resetFileBasedkeywords(prevRespFullFileModel);
    }

    if ((clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_L1_FP) == -1) || (clientMsg.indexOf((ND_HTTP_REP_HDR_CFG_LIST_L1_FP) + "=NA;") != -1))
    {
      resetFileBasedkeywords(prevRespL1FileModel);
    }
    
    // Method and exception monitoring depend on Server flags, not on this message. When the flag
    // is false, monitoring is cleared on each call, and the emptied snapshot forces a fresh fetch
    // if the keyword is present.
    if(Server.methodMonitoringFileBased == false)
    {
      NDMethodMonitor.setMethodMonList(null);
      resetFileBasedkeywords(prevMethodMonitorFileModel);
    }

    if(Server.exceptionMonitoringFileBased == false)
    {
      NDExceptionStats.setMonitoringEnabled(false);
      resetFileBasedkeywords(prevExceptionFileModel);
    }

    // App logging is disabled together with the snapshot reset. The loop's unchanged path may turn
    // it back on only when the keyword is present.
    if (((clientMsg.indexOf(ND_APP_LOG_FILE) == -1) || clientMsg.indexOf(ND_APP_LOG_FILE + "=NA;") != -1) && (isRuntimeChange == false || (isRuntimeChange == true && clientMsg.indexOf(ND_APP_LOG_FILE + "=NA;") != -1)))
    {
      NDSettings.ndGLCS.setLoggingEnabled(false);
      resetFileBasedkeywords(prevAppLogFileModel);
    }

    // Backend points, entry points and thresholds reset only their snapshot. Nothing else is
    // cleared for them here.
    if ((clientMsg.indexOf(ND_BACKEND_CALL_MON_FILE) == -1) || clientMsg.indexOf(ND_BACKEND_CALL_MON_FILE + "=NA;") != -1)
    {
      resetFileBasedkeywords(prevBackendFileModel);
    }

    // Backend naming rules are removed from the live map as well, so naming falls back to whatever
    // remains in NDBackendManager until a new file is parsed.
    if (((clientMsg.indexOf(ND_BACKEND_CALL_RULE_FILE) == -1) || clientMsg.indexOf(ND_BACKEND_CALL_RULE_FILE + "=NA;") != -1) && (isRuntimeChange == false || (isRuntimeChange == true && clientMsg.indexOf(ND_BACKEND_CALL_RULE_FILE + "=NA;") != -1)))
    {
      resetFileBasedkeywords(prevBackendCallRuleFileModel);
      NDBackendManager.backendCallNamingRules.clear();
    }

    if (((clientMsg.indexOf(CAV_NV_URL_FILE) == -1) || clientMsg.indexOf(CAV_NV_URL_FILE + "=NA;") != -1) && (isRuntimeChange == false || (isRuntimeChange == true && clientMsg.indexOf(CAV_NV_URL_FILE + "=NA;") != -1)))
    {
      resetFileBasedkeywords(prevNVUrlFileModel);
      NDSettings.ndHttpCaptureSettings.clearNVURLLists();
    }
    
    if ((clientMsg.indexOf(ND_ENTRY_POINTS_FILE) == -1) || clientMsg.indexOf(ND_ENTRY_POINTS_FILE + "=NA;") != -1)
    {
      resetFileBasedkeywords(prevEntryPointsFileModel);
    }

    if (((clientMsg.indexOf(ND_EXCEPTION_FILE) == -1) || clientMsg.indexOf(ND_EXCEPTION_FILE + "=NA;") != -1) && (isRuntimeChange == false || (isRuntimeChange == true && clientMsg.indexOf(ND_EXCEPTION_FILE + "=NA;") != -1)))
    {
      resetFileBasedkeywords(prevExceptionListFileModel);
      NDSys.clearAllUserGeneratedExceptions();
    }

    if(((clientMsg.indexOf(ND_BUSINESS_TRANSACTION_NAMING_RULE_CONFIG_FILE) == -1) || clientMsg.indexOf(ND_BUSINESS_TRANSACTION_NAMING_RULE_CONFIG_FILE + "=NA;") != -1) && (isRuntimeChange == false || (isRuntimeChange == true && clientMsg.indexOf(ND_BUSINESS_TRANSACTION_NAMING_RULE_CONFIG_FILE + "=NA;") != -1)))
      
    {
      resetFileBasedkeywords(prevTransactionNamingRuleFileModel);
      NDBTRuleExecutor.resetBTRules();
    }
    
    if(((clientMsg.indexOf(ND_TRANS_THRESHOLD_CONFIG_FILE) == -1) || clientMsg.indexOf(ND_TRANS_THRESHOLD_CONFIG_FILE + "=NA;") != -1))
    {
      resetFileBasedkeywords(prevTransactionThresoldFileModel);
    }
    if(((clientMsg.indexOf(ND_BT_ERROR_RULES) == -1) || clientMsg.indexOf(ND_BT_ERROR_RULES + "=NA;") != -1) && (isRuntimeChange == false || (isRuntimeChange == true && clientMsg.indexOf(ND_BT_ERROR_RULES + "=NA;") != -1)))
    {
      resetFileBasedkeywords(prevBTErrorRules);
      NDBTManager.resetErrorCodesDataStructure();
    }
    if((clientMsg.indexOf(CAPTURE_CUSTOM_DATA) == -1 || clientMsg.indexOf(CAPTURE_CUSTOM_DATA + "=NA;") != -1) && (isRuntimeChange == false || (isRuntimeChange == true && clientMsg.indexOf(CAPTURE_CUSTOM_DATA + "=NA;") != -1)))
    {
      resetFileBasedkeywords(prevCustomDataFileModel);
      CaptureCustomData.resetCustomDataCapturing();
    }
    if((clientMsg.indexOf(ND_EXCEPTION_FILTER_FILE) == -1 || clientMsg.indexOf(ND_EXCEPTION_FILTER_FILE + "=NA;") != -1) && (isRuntimeChange == false || (isRuntimeChange == true && clientMsg.indexOf(ND_EXCEPTION_FILTER_FILE + "=NA;") != -1)))
    {
      resetFileBasedkeywords(prevExceptionThrowingClassFilterFileModel);
      // A new empty set replaces the filter list instead of the existing set being cleared.
      NDExceptionStats.exceptionThrowingClasseFilterList = new HashSet<String>();
    }

    if((clientMsg.indexOf(UNKNOWN_CLASS_TYPES_FILE) == -1 || clientMsg.indexOf(UNKNOWN_CLASS_TYPES_FILE + "=NA;") != -1) && (isRuntimeChange == false || (isRuntimeChange == true && clientMsg.indexOf(UNKNOWN_CLASS_TYPES_FILE + "=NA;") != -1)))
    {
      // Only the snapshot is reset for SafetyNet types and the debug-session blacklist. The
      // configured sets are not cleared here.
      resetFileBasedkeywords(prevUnknownClassTypesFileModel);
    }
    if((clientMsg.indexOf(BLACK_LIST_FOR_DEBUG_SESSION) == -1 || clientMsg.indexOf(BLACK_LIST_FOR_DEBUG_SESSION + "=NA;") != -1) && (isRuntimeChange == false || (isRuntimeChange == true && clientMsg.indexOf(BLACK_LIST_FOR_DEBUG_SESSION + "=NA;") != -1)))
    {
      resetFileBasedkeywords(prevBlackListForDebugSessionModel);
      
    }
  }

  /**
   * Empties the snapshot, keeping only the keyword name, so the metadata of the next file named
   * for this keyword differs and the file is fetched again.
   */
  private static void resetFileBasedkeywords(NDKeywordFileModel httpKeywordFileModel)
  {
    if (NDSys.bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting default for KeywordName: " + httpKeywordFileModel.getKeywordName());
    httpKeywordFileModel.setFileName("");
    httpKeywordFileModel.setLmd("");
    httpKeywordFileModel.setSize(0);
    httpKeywordFileModel.setFileContent("");
  }

  /**
   * Uses the text between the first and second '=' of the field as the new metadata, so a value
   * containing '=' is cut there. Sets isNewFileExist from the comparison and returns the stored
   * content as lines only after a fetch. Returns null when the file is unchanged, the fetch
   * failed, or the field has no value and the index throws.
   */
  private String[] getFileContent(String allFields, NDKeywordFileModel httpKeywordFileModel, NDKeywordFileModel newFileBasedKeyword, Socket clientSocket, BufferedReader br, Thread serverThread)
  {
    if (NDSys.bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getFileContent method called for " + httpKeywordFileModel.getKeywordName() + ".");
    String[] fileContent = null;
    String KeywithValue[] = null;
    try
    {
      KeywithValue = allFields.split("=");
      // The caller's newFileBasedKeyword is replaced only locally. The new model is not returned
      // to the loop.
      newFileBasedKeyword = new NDKeywordFileModel(httpKeywordFileModel.getKeywordName(), KeywithValue[1]);
      isNewFileExist = compareAndGetFileContents(httpKeywordFileModel, newFileBasedKeyword, clientSocket, br, serverThread);
      // Content comes from the stored snapshot that compareAndGetFileContents has just
      // overwritten. The split handles CRLF and LF, so 'a', CRLF, 'b', LF gives [a, b], with
      // trailing empty lines dropped.
      if (isNewFileExist > 0)
        fileContent = httpKeywordFileModel.getFileContent().split("\r?\n");
      else if(isNewFileExist < 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error Occured while retrieving new version of file");
    }
    catch (Exception e)
    {
      // An exception before the comparison leaves isNewFileExist at -1 from the loop's reset, and
      // null is returned.
      NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "getFileContent", "Exception while getting file content due to exception: " + e + ".");
    }
    return fileContent;
  }

  /**
   * Builds the header-name list from a header configuration file and stores it in the given
   * capture settings. Lines starting with '#' and empty lines are skipped. The name is the text
   * before the first '|', kept once in first-seen order: 'Host|a', '#x', 'Host|b', 'Accept' gives
   * [Host, Accept]. Lines are not trimmed, so ' Host' and 'Host' count as different names.
   */
  private void getConfiguredHeaders(String keywordName, String fileContent[], NDHttpReqRespCaptureSettings reqRespCaptureSettings)
  {
    if (NDSys.bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getConfiguredHeaders method called for " + keywordName + ".");
    try
    {
      // Null comes from a failed fetch. The collector is then sent an error, and the settings keep
      // their previous list.
      if(fileContent == null || fileContent.length == 0)
      {
        if(NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning as given file has no content with giving error: File specified in " + keywordName + " keyword is null.");

        Server.sendOutput("nd_control_rep:result=" + "Error:" + "<Content of specified file in " + keywordName + " is found null." + "\n");
        return;
      }
      ArrayList<String> headerList = new ArrayList<String>();
      for (int i = 0; i < fileContent.length; i++)
      {
        String currLine = fileContent[i];
        if (currLine.startsWith("#") || "".equals(currLine))
          continue;
        String currLineContent[] = currLine.split("\\|");

        if (!headerList.contains(currLineContent[0]))
        {
          headerList.add(currLineContent[0]);
        }
      }
      if (NDSys.bciTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting headers = " + headerList + " in hdr list for keyword = " + keywordName + ".");
      
      // The list is set only after every line was processed. An exception in the loop leaves the
      // old list in place.
      reqRespCaptureSettings.setHdrList(headerList);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "getConfiguredHeaders", "Exception while getting header names from file due to exception: " + e + ".");
    }
  }

  /**
   * Checks that each header capture setting in CONFIGURED mode (2) has a file named in its list
   * keyword. At most one error is sent per call: for the first failing setting in the order
   * request full, request L1, response full, response L1. Settings after a failure are not
   * checked.
   */
  void validateFileBasedKeywords(String clientMsg)
  {
    if (NDSys.bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "validateFileBasedKeywords method called.");
    try
    {
      if (NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().hdrMode == 2 && ((clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP + "=" + "NA;") != -1) || (clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP) == -1)))
      {
        if (NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning as reqFullFPSettings hdr mode is CONFIGURED and corresponding file is not given in " + ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP + " keyword, with throwing the error message: Bad configuration. File is not specified in " + ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP + " keyword, where as hdr list mode is CONFIGURED in captureHTTPReqFullFp keyword.");

        Server.sendOutput("nd_control_rep:result=" + "Error:" + "<Bad configuration. File is not specified in " + ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP + " keyword, where as hdr list mode is CONFIGURED in captureHTTPReqFullFp keyword." + "\n");
        return;
      }

      if (NDSettings.ndHttpCaptureSettings.getReqL1FPSettings().hdrMode == 2 && ((clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_L1_FP + "=" + "NA;") != -1) || (clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_L1_FP) == -1)))
      {
        if (NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning as reqL1FPSettings hdr mode is CONFIGURED and corresponding file is not given in " + ND_HTTP_REQ_HDR_CFG_LIST_L1_FP + " keyword, with throwing the error message: Bad configuration. File is not specified in " + ND_HTTP_REQ_HDR_CFG_LIST_L1_FP + " keyword, where as hdr list mode is CONFIGURED in captureHTTPReqL1Fp keyword.");

        Server.sendOutput("nd_control_rep:result=" + "Error:" + "<Bad configuration. File is not specified in " + ND_HTTP_REQ_HDR_CFG_LIST_L1_FP + " keyword, where as hdr list mode is CONFIGURED in captureHTTPReqL1Fp keyword." + "\n");
        return;
      }
      
      if (NDSettings.ndHttpCaptureSettings.getRespFullFPSettings().hdrMode == 2 && ((clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_FULL_FP + "=" + "NA;") != -1) || (clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_FULL_FP) == -1)))
      {
        if (NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning as respFullFPSettings hdr mode is CONFIGURED and corresponding file is not given in " + ND_HTTP_REP_HDR_CFG_LIST_FULL_FP + " keyword, with throwing the error message: Bad configuration. File is not specified in " + ND_HTTP_REP_HDR_CFG_LIST_FULL_FP + " keyword, where as hdr list mode is CONFIGURED in captureHTTPRespFullFp keyword.");

        Server.sendOutput("nd_control_rep:result=" + "Error:" + "<Bad configuration. File is not specified in " + ND_HTTP_REP_HDR_CFG_LIST_FULL_FP + " keyword, where as hdr list mode is CONFIGURED in captureHTTPRespFullFp keyword." + "\n");
        return;
      }

      // Response L1 is checked last, so a mode other than 2 can end the method directly.
      if (NDSettings.ndHttpCaptureSettings.getRespL1FPSettings().hdrMode != 2)
      {
        return;
      }

      if (((clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_L1_FP + "=" + "NA;") != -1) || (clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_L1_FP) == -1)))
      {
        if (NDSys.bciTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning as respL1FPSettings hdr mode is CONFIGURED and corresponding file is not given in " + ND_HTTP_REP_HDR_CFG_LIST_L1_FP + " keyword, with throwing the error message: Bad configuration. File is not specified in " + ND_HTTP_REP_HDR_CFG_LIST_L1_FP + " keyword, where as hdr list mode is CONFIGURED in captureHTTPRespL1Fp keyword.");

        Server.sendOutput("nd_control_rep:result=" + "Error:" + "<Bad configuration. File is not specified in " + ND_HTTP_REP_HDR_CFG_LIST_L1_FP + " keyword, where as hdr list mode is CONFIGURED in captureHTTPRespL1Fp keyword." + "\n");
        return;
      }

    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "validateFileBasedKeywords", "Exception while validating the file based keywords due to exception: " + e + ".");
      return;
    }
  }

  /**
   * Returns 1 after fetching a changed file, 0 when lmd, size and file name all match the stored
   * snapshot, and -1 when the fetch throws. They are compared in that order, and the first
   * difference decides: stored lmd x and size 100 against new lmd x and size 120 is a size
   * mismatch and triggers a fetch. On failure the snapshot is left as before, so the next message
   * compares against it again.
   */
  private int compareAndGetFileContents(NDKeywordFileModel prevFile, NDKeywordFileModel newFile, Socket clientSocket, BufferedReader br, Thread serverThread)
  {
    if (NDSys.bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "compareAndGetFileContents method called.");
    boolean isChanged = false;
    if (!newFile.getLmd().equals(prevFile.getLmd()))
    {
      isChanged = true;
      if (NDSys.bciTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "lmd mismatch. prev :" + prevFile.getLmd() + "\nNew : " + newFile.getLmd());
    }
    if (!isChanged)
    {
      if (newFile.getSize() != prevFile.getSize())
      {
        if (NDSys.bciTraceLevel > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "size mismatch. prev :" + prevFile.getSize() + "\nNew : " + newFile.getSize());
        isChanged = true;
      }
      if (!isChanged)
      {
        // Equal lmd and size with another file name still counts as a change.
        if (!newFile.getFileName().equals(prevFile.getFileName()))
        {
          if (NDSys.bciTraceLevel > 3)
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "filename mismatch. prev :" + prevFile.getFileName() + "\nNew : " + newFile.getFileName());
          isChanged = true;
        }
      }
    }
    if (isChanged)
    {
      if (NDSys.bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Profile is not available in Memory, so need to ask contents from NDCollector.");

      try
      {
        // The new model becomes the target the reply parsing writes into. Its file name is the one
        // from this message, since the acknowledgement supplies only keyword, size and lmd.
        recievedFileBasedKeyword = newFile;
        sendMessageToGetNewFileContent(newFile.getKeywordName(), clientSocket, br, serverThread);
        // The snapshot is updated only after both the acknowledgement and the full content have
        // been read.
        prevFile.setFileName(recievedFileBasedKeyword.getFileName());
        prevFile.setSize(recievedFileBasedKeyword.getSize());
        prevFile.setLmd(recievedFileBasedKeyword.getLmd());
        prevFile.setFileContent(recievedFileBasedKeyword.getFileContent());
        recievedFileBasedKeyword = null;
        return 1;
      }
      catch (Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "compareAndGetFileContents", "Error occurred while retrieving new file from NDCollector : Exception - ", e);
        return -1;
      }
    } 
    else
    {
      if (NDSys.bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File is in sync with socket. No change");
      return 0;
    }
  }

  /**
   * The order is required: send the request, read one acknowledgement that sets the expected size,
   * then read exactly that many characters. Reading content first would consume the metadata line
   * as file text.
   */
  private void sendMessageToGetNewFileContent(String keywordName, Socket clientSocket, BufferedReader br, Thread serverThread) throws Exception
  {
    if (NDSys.bciTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendMessageToGetNewFileContent Method Called");
    // For BTTConfig the request is 'nd_control_req:action=send_file;keyword=BTTConfig;' followed
    // by a newline.
    Server.sendOutput("nd_control_req:" + "action=" + "send_file" + ";" + "keyword" + "=" + keywordName + ";" + "\n");
    if (NDSys.bciTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Request Message form BCI = " + "nd_control_req:" + "action=" + "send_KeywordFile" + ";" + "keyword" + "=" + keywordName + ";" + "\n");
    readAckRecord(clientSocket, br, serverThread);
    readFileContent(clientSocket, br, serverThread);
  }

  /**
   * Reads the first character of the reply on its own, so the timeout and thread state are checked
   * before handleReadAckRecordBytes reads the rest of the line. Errors are logged and rethrown, so
   * compareAndGetFileContents returns -1.
   */
  private void readAckRecord(Socket clientSocket, BufferedReader br, Thread serverThread) throws Exception
  {
    if (NDSys.bciTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "readAckRecord Method Called");
    try
    {
      if (NDSys.bciTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Going to read one byte from control connection. Socket timeout = " + clientSocket.getSoTimeout() + " ms");

      int c = 0;
      try
      {
        if ((null != clientSocket) && (null != br) && (null != serverThread))
        {
          // Read timeout of 60000 ms. A silent collector makes read throw SocketTimeoutException
          // after a minute, and the timeout stays set on the socket afterwards.
          clientSocket.setSoTimeout(60000);
          c = br.read(); 
        }
        else
        {
          throw new Exception(
          "Internal error occured: possible reasons could be clientSocket, bufferedReader, control thread or any of them are not available");
        }
      }
      catch (SocketTimeoutException ste)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "readAckRecord", "SocketTimeoutException on control connection. Socket = " + clientSocket.toString() + " Exception=", ste);
        throw ste;
      }
      // Checked after the blocking read, so a thread interrupted while waiting fails the fetch
      // instead of parsing a record.
      if ((null != serverThread) && (serverThread.isInterrupted() == true))
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "serverThread interrupted. status = " + serverThread.isInterrupted() + " ClientSocket= " + clientSocket.toString());
        serverThread = null;
        throw new Exception("Server Thread is interrupted");
      }
      // A zero character skips metadata parsing. The model then keeps the size it had when the
      // fetch started, and readFileContent uses that.
      if (0 !=  c)
      {
        handleReadAckRecordBytes(clientSocket, br, serverThread, c); 
      }
      if (NDSys.bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Done read of complete line from control connection. Socket timeout = " + clientSocket.getSoTimeout() + " ms");
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "readAckRecord", "Exception occured while trying to read acknowlegdement record.", e);
      throw e;
    }
  }
  /**
   * Rebuilds the line by putting the already consumed first character in front of the rest read by
   * readLine. A file acknowledgement is parsed. A line containing 'reconnect;' is treated as a
   * heartbeat, and another record is read recursively. Anything else fails the fetch.
   */
  private void handleReadAckRecordBytes(Socket clientSocket, BufferedReader br, Thread serverThread, int c) throws Exception
  {
    if (NDSys.bciTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleReadBytes Method Called");
    String clientMsg;
    clientMsg = br.readLine();
    clientMsg = (char)c + clientMsg;
    if (NDSys.bciTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "clientMessage found = " + clientMsg);
    // The match is on the prefix 'nd_control_rep:action=file' of the trimmed line.
    if ((clientMsg.trim()).startsWith("nd_control_rep:" + "action=" + "file"))
    {
      NDListener.logBCITrace(Server.TestRunIDValue, clientMsg, "", "Now recieving file Metadata for file based Keyword");
      parseFileMetadata(clientMsg);
    }
    else if(clientMsg.trim().indexOf("reconnect;") != -1)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, clientMsg, "", "Now receiving heartbeat in between");
      readAckRecord(clientSocket, br, serverThread);
    }
    else
    {
      throw new Exception("Invalid acknowledgement recieved from NDCollector.");
    }
  }

  /**
   * Decodes the acknowledgement and takes keyword, size and lmd by position from fields 1, 2 and
   * 3. 'nd_control_rep:action=file;keyword=BTTConfig;size=120;lmd=abc' sets keyword BTTConfig,
   * size 120 and lmd abc. Each value is set only if its field has the expected name, and nothing
   * is set unless field 1 starts with 'keyword='. Too few fields or a non-numeric size throw, are
   * logged and rethrown.
   */
  private void parseFileMetadata(String clientMsg) throws Exception
  {
    String[] KeywithValue;
    String[] allFields;
    if (NDSys.bciTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseFileMetadata Method Called");
    try
    {
      if (NDSys.bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Before Decoding Client message : " + clientMsg);
      // The one-argument URLDecoder.decode turns %XX sequences and '+' into characters using the
      // platform default charset. Decoding happens before splitting, so an encoded ';' becomes a
      // separator.
      clientMsg = URLDecoder.decode(clientMsg);
      if (NDSys.bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Decoding Client message : " + clientMsg);
      allFields = clientMsg.split(";");
      if ((allFields[1].toString().trim()).startsWith("keyword" + "="))
      {
        KeywithValue = allFields[1].toString().split("=");
        if ("keyword".equals(KeywithValue[0]))
          recievedFileBasedKeyword.setKeywordName(KeywithValue[1]);
        KeywithValue = allFields[2].toString().split("=");
        if ("size".equals(KeywithValue[0]))
          recievedFileBasedKeyword.setSize(Integer.parseInt(KeywithValue[1]));
        KeywithValue = allFields[3].toString().split("=");
        if ("lmd".equals(KeywithValue[0]))
          recievedFileBasedKeyword.setLmd(KeywithValue[1]);
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "parseFileMetadata", "Exception while parsing client message for HTTPReqRepHdrCfgdLst keyword", e);
      throw e;
    }
  }

  /**
   * Reads exactly the announced size in characters, since BufferedReader counts chars, into a
   * StringBuilder in chunks of at most 8192. A size of 20000 needs reads of up to 8192, 8192 and
   * 3616. A size of 0 makes a zero-length buffer, skips the loop and stores empty content.
   */
  private void readFileContent(Socket clientSocket, BufferedReader br, Thread serverThread) throws Exception
  {
    if (NDSys.bciTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleKeywordFile Method Called");
    int fileSize = recievedFileBasedKeyword.getSize();
    if (fileSize < 0)
    {
      throw new Exception("Invalid file size received from NDCollector. size=" + fileSize);
    }
    StringBuilder fileContent = new StringBuilder();
    char[] resBuffer = new char[Math.min(fileSize, 8192)];

    int readOffset = 0;
    int remainingBytesOfFile = fileSize;
    int read = 0;
    while (readOffset < fileSize) // reading file Bytes from the socket and storing
    {
      try
      {
        if ((null != clientSocket) && (null != br) && (null != serverThread))
        {
          clientSocket.setSoTimeout(60000);
          // Capping the length at the remaining count keeps the next message on the connection
          // from being read into the file.
          read = br.read(resBuffer, 0, Math.min(resBuffer.length, remainingBytesOfFile));
          if (read < 0)
          {
            // A negative count means end of stream. Throwing here keeps the partial text out of
            // the snapshot.
            throw new Exception("Connection closed before complete file was received");
          }
          fileContent.append(resBuffer, 0, read);
          readOffset += read;
          remainingBytesOfFile -= read;
        }
        else
        {
          throw new Exception(
              "Internal error occured: possible reasons could be clientSocket, bufferedReader, control thread or any of them are not available");
        }
      }
      catch (Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "readFileContent", "Exception while reading bytes on socket. readByte=" + readOffset + " remainingBytesOfFile=" + remainingBytesOfFile, e);
        throw e;
      }
    }
    if (NDSys.bciTraceLevel >= 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bytes Read" + fileContent);
    recievedFileBasedKeyword.setFileContent(fileContent.toString());
    // Dumping happens before the snapshot is updated, and its errors are only logged, so they
    // never fail the fetch.
    if(this.enableFileDumping)
    {
      dumpFilesBCISide(recievedFileBasedKeyword.getFileName(), recievedFileBasedKeyword.getFileContent());
    } 
  }
  
  /**
   * Accepts only '0' (off) or '1' (on, creating NDHome/configFiles if it does not exist). Other
   * numbers are logged and ignored. Non-numeric text, an empty value included, throws
   * NumberFormatException, which is logged, and the previous flag is kept.
   */
  private void setFlagForDumpingFiles(String strKeywordValue)
  {
    try
    {
      if (strKeywordValue != null)
      {
        int temp = Integer.parseInt(strKeywordValue);
        if (temp == 0 || temp == 1)
        {
          if (temp == 0)
          {
            enableFileDumping = false;
          }
          else
          {
            enableFileDumping = true;
            // filePath is assigned only when enabling, so turning dumping off later keeps the last
            // path.
            filePath = NDSys.getNDHome() + "/configFiles";
            try
            {
              File file = new File(filePath);
              if(!file.exists())
              {
                file.mkdir();
              }
            }
            catch(Exception e)
            {
              NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "setFlagFordumpingFiles", "Error in creating directory for dumping files due to exception " + e + ".");
            }
            
          }  
          if (NDSys.bciTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDFileBasedKeywordHandler: Setting file dumping flag  Value = " + enableFileDumping);
        }
        else
        {
          if (NDSys.bciTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDFileBasedKeywordHandler: Not setting file dumping flag as value is invalid. Received Value = " + strKeywordValue + ". Default value will be used. Default value = " + enableFileDumping);
        }
      } 
      else
      {
        if (NDSys.bciTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDFileBasedKeywordHandler: Not setting file dumping flag as value is invalid. Received Value = " + strKeywordValue + ". Default value will be used. Default value = " + enableFileDumping);
      }
    } 
    catch (Exception ex)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "setFlagFordumpingFiles", "Error in setting file dumping flag due to exception " + ex + ". Received Value = " + strKeywordValue + ". Previous value will be used. Prev value = " + enableFileDumping);
    }
  }
  
  /**
   * Writes one fetched file as filePath/<base name>_<n>, where n is the next value of the shared
   * counter. 'conf/BTTConfig.txt' dumped first becomes configFiles/BTTConfig.txt_1. Errors are
   * only logged.
   */
  private void dumpFilesBCISide(String fileName, String fileContent)
  {
    try
    {
      // Pre-increment makes the first dump number 1. The number is taken before the write, so a
      // failed write still uses one up.
      int num = ++currentFileNumber;
      // Only the part after the last '/' is kept, so files from different directories with the
      // same base name are told apart only by the counter.
      if(fileName.contains("/"))
      { 
        String[] fullFileName = null;
        fullFileName = fileName.split("/");
        fileName = fullFileName[(fullFileName.length - 1)];
      }
      String newNameOfFile = filePath + "/" + fileName +"_" + num ;
     
      File file =new File(newNameOfFile);

      FileOutputStream fos=new FileOutputStream(file);
      // getBytes uses the platform default charset, so the dumped bytes may differ from what the
      // collector sent. The stream is closed even on an exception.
      try {
        fos.write(fileContent.getBytes());

            fos.flush();
      } finally {
        fos.close(); 
      }
    }
    catch(Exception e)
    {
       NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "dumpFilesBCISide", "Error in dumping file " + fileName + " due to exception " + e + ".");
    }
  }
}
