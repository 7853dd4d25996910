/*
 * Fetches configuration files named in a semicolon-separated control message over the control
 * connection, and hands their content to the settings handler for each keyword.
 * parseFileBasedKeywords validates the HTTP header-list modes and resets keywords that are absent
 * or NA. It then walks the fields, calling getFileContent or getFileContentStr, which use
 * compareAndGetFileContents to compare the keyword's lmd, size and file name against a static
 * per-keyword NDKeywordFileModel. Only on a difference does it send a send_file request, read the
 * reply header with readAckRecord and read the body with readFileContent. The static
 * isNewFileExist carries the fetch result (1 new, 0 unchanged, -1 failed) back to the branch that
 * decides whether to apply content. A read timeout on a keyword in the critical file list closes
 * the connection and surfaces as CriticalFileError.
 */
package com.dorrerio.ndutils;

import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.agent.impl.ConnectionError;
import com.dorrerio.commons.agent.impl.ConnectionException;
import com.dorrerio.commons.messages.NDMessage;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import com.dorrerio.ndutils.customdata.CaptureCustomData;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicSettings;
import com.dorrerio.ndutils.exception.NDExceptionMonitor;
import com.dorrerio.ndutils.generic.GenericCalloutProcessor;
import com.dorrerio.ndutils.message.NDMessageHandler;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The last applied file for each keyword is kept in static models, so an unchanged file is not
 * fetched again across control messages or handler instances. Per-instance state is limited to the
 * dump flag, the dump path and the record currently being received.
 */
public class NDFileBasedKeywordHandler {
  
  /**
   * Keyword names as they appear before '=' in the control message. The same strings are sent back
   * in send_file requests and matched against the keyword field of reply headers.
   */
  private static final String HTTP_STATS_COND_CFG            = "HTTPStatsCondCfg";
  private static final String ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP = "NDHTTPReqHdrCfgListFullFp";
  private static final String ND_HTTP_REQ_HDR_CFG_LIST_L1_FP = "NDHTTPReqHdrCfgListL1Fp";
  private static final String ND_HTTP_REP_HDR_CFG_LIST_FULL_FP = "NDHTTPRepHdrCfgListFullFp";
  private static final String ND_HTTP_REP_HDR_CFG_LIST_L1_FP = "NDHTTPRepHdrCfgListL1Fp";
  private static final String ND_EXCEPTION_MON_FILE           = "ndExceptionMonFile";
  private static final String ND_METHOD_MON_FILE              = "ndMethodMonFile";
  private static final String ND_APP_LOG_FILE                 = "NDAppLogFile";
  private static final String ND_BACKEND_CALL_MON_FILE        = "ndBackendMonFile";
  private static final String ND_BACKEND_CALL_RULE_FILE       = "ndBackendNamingRulesFile";
  private static final String CAV_NV_URL_FILE                 = "cavNVURLFile";
  private static final String ND_ENTRY_POINTS_FILE            = "NDEntryPointsFile";
  private static final String ND_INTERFACE_ENTRY_POINTS_FILE  = "NDInterfaceEntryPointsFile";
  private static final String ND_INTERFACE_FILE               = "NDInterfaceFile";
  private static final String ND_GENERIC_ENTRY_POINTS_FILE    = "NDGenericEntryPointsFile";
  private static final String ND_METHOD_TRACE_POINTS_FILE     = "ndMethodTracePointFile";
  /**
   * Built once per handler and thrown again from every critical path, so callers up the stack
   * receive this same object each time. Its stack trace is the one captured when the handler was
   * constructed, not where the failure happened.
   */
  CriticalFileError criticalFileError = new CriticalFileError("Critical File Socket Timeout Error");
    
  private static final String ND_EXCEPTION_FILE               = "generateExceptionConfFile";
  private static final String ND_TRANS_THRESHOLD_CONFIG_FILE  = "BTTConfig";
  private static final String ND_BUSINESS_TRANSACTION_NAMING_RULE_CONFIG_FILE = "BTRuleConfig";
  private static final String ND_BT_ERROR_RULES               = "BTErrorRules";
  private static final String CAPTURE_CUSTOM_DATA             = "captureCustomData";
  private static final String CAPTURE_SOURCE_CODE_PATTERNS    = "enableSourceCodeFilters";
  private static final String BLACK_LIST_FOR_DEBUG_SESSION    = "blackListForDebugSession";
  private static final String ND_EXCEPTION_FILTER_FILE        = "ndExceptionThrowingClassFilter";
  private static final String JEDIS_COMMANDS                  = "jedisCommands";
  private static final String UNKNOWN_CLASS_TYPES_FILE        = "SafetyNetClassTypesFile";

  private static final String ND_CRITICAL_FILE_KEYWORD        = "ndCriticalFileKeyword";
  private static final String ND_ASYNC_FILE                   = "NDAsyncRuleConfig";
  private static final String ND_DYNAMIC_DIAGNOSTICS_CONF_FILE = "ndDynamicDiagnosticsConfFile";
  private static final String ND_AUTO_INJECTION_RULE_CONFIG = "NVAutoInjectionRuleFile";

  private static final String ND_TRY_CATCH_INSTR_FILTER_LIST= "NDTryCatchInstrFilterList";
  private static final String ND_CAPTURE_VAR_EXCEPTION = "enableCaptureVarForException";

  /**
   * Stored file record per keyword, holding file name, lmd, size and content. Because these are
   * static they outlive handler instances. compareAndGetFileContents compares against them and
   * overwrites them after a successful fetch, and resetFileBasedkeywords clears them back to
   * defaults.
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
  static NDKeywordFileModel prevBTErrorRules  = new NDKeywordFileModel(ND_BT_ERROR_RULES);
  static NDKeywordFileModel prevInterfaceFileModel = new NDKeywordFileModel(ND_INTERFACE_FILE);
  static NDKeywordFileModel prevCustomDataFileModel = new NDKeywordFileModel(CAPTURE_CUSTOM_DATA);
  static NDKeywordFileModel prevExceptionSourceCodeModel = new NDKeywordFileModel(CAPTURE_SOURCE_CODE_PATTERNS);
  static NDKeywordFileModel prevBlackListForDebugSessionModel = new NDKeywordFileModel(BLACK_LIST_FOR_DEBUG_SESSION);
  static NDKeywordFileModel prevNDCriticalFileKeywordModel = new NDKeywordFileModel(ND_CRITICAL_FILE_KEYWORD);
  static NDKeywordFileModel prevNDDynamicFileKeywordModel = new NDKeywordFileModel(ND_DYNAMIC_DIAGNOSTICS_CONF_FILE);
  static NDKeywordFileModel prevExceptionThrowingClassFilterFileModel = new NDKeywordFileModel(ND_EXCEPTION_FILTER_FILE);
  static NDKeywordFileModel prevUnknownClassTypesFileModel = new NDKeywordFileModel(UNKNOWN_CLASS_TYPES_FILE);
  static NDKeywordFileModel prevJedisCommandsFileModel = new NDKeywordFileModel(JEDIS_COMMANDS);
  static NDKeywordFileModel prevNDAsyncFileModel = new NDKeywordFileModel(ND_ASYNC_FILE);
  static NDKeywordFileModel prevInterfaceEntryPointsFileModel = new NDKeywordFileModel(ND_INTERFACE_ENTRY_POINTS_FILE);
  static NDKeywordFileModel prevGenericEntryPointsFile = new NDKeywordFileModel(ND_GENERIC_ENTRY_POINTS_FILE);
  static NDKeywordFileModel prevMethodTracePointsFile = new NDKeywordFileModel(ND_METHOD_TRACE_POINTS_FILE);
  static NDKeywordFileModel prevNDJavaScriptFileModel=new NDKeywordFileModel(ND_AUTO_INJECTION_RULE_CONFIG);

  static NDKeywordFileModel prevNDTryCatchInstrFilterList=new NDKeywordFileModel(ND_TRY_CATCH_INSTR_FILTER_LIST);
  static NDKeywordFileModel prevNDCaptureVarException=new NDKeywordFileModel(ND_CAPTURE_VAR_EXCEPTION);
  
  /**
   * Upper bound on the char buffer used for each socket read. A file smaller than this gets a
   * buffer sized exactly to it.
   */
  private static final int READ_BUFFER_SIZE = 8192;

  /**
   * Holds the outcome of the latest compareAndGetFileContents call: 1 means new content was
   * fetched, 0 means unchanged, and -1 means failed or not reached. The loop sets it to -1 before
   * each field, and each branch reads it right after its getFileContent call.
   */
  private static int isNewFileExist = -1;
  /**
   * Only index 0 is written in this class. It is set to 1 while BT naming rules are configured and
   * put back to 0 only when the change came at runtime.
   */
  public static int [] metaFlagArray = new int[10];

  //Variable Added for dumping files on BCI Side
  private boolean enableFileDumping=false;
  /**
   * Directory for dumped copies of fetched files. It is set to the configFiles folder under the ND
   * home when saveConfigFiles=1 arrives, and stays empty until then.
   */
  private String filePath="";
  /**
   * Suffix counter for dumped files, shared by all handlers. It is incremented before use, so the
   * first dump ends in _1.
   */
  private static int currentFileNumber = 0;

  /**
   * Receive target for the file being fetched. compareAndGetFileContents points it at the new
   * keyword model, parseFileMetadata and readFileContent fill it, and it is set back to null after
   * its values are copied to the stored model.
   */
  private NDKeywordFileModel recievedFileBasedKeyword;

  /**
   * Requests the files of the file based keywords in the control message and applies their content.
   * @param clientMsg
   * @param clientSocket
   * @param serverThread 
   * @param isRuntimeChange
   */
  public void parseFileBasedKeywords(String clientMsg, Connection clientSocket, Thread serverThread, boolean isRuntimeChange) throws Exception {
    if (NDSys.bciTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseFileBasedKeywords method called.");

    try {
      //Validate header list files and reset keywords that are missing or NA
      validateFileBasedKeywords(clientMsg);
      // Runs after validation and before the loop. Validation's error reply does not stop
      // processing. The reset pass clears the stored record and settings of keywords that are
      // absent or NA before any file is requested for this message.
      checkFileBasedkeywords(clientMsg, isRuntimeChange);

      NDKeywordFileModel newFileBasedKeyword = null;
      // Fields are split on ';' only. Each field keeps its own surrounding whitespace, which is
      // why every prefix test below trims first.
      String[] allFields = clientMsg.split(";");
      for (int i = 0; i < allFields.length; i++) {
        // Stays null. getFileContent builds its own model from the field value and does not hand
        // it back here.
        newFileBasedKeyword=null;
        // Cleared for every field so a branch never reads the previous field's fetch result. A
        // field that matches no branch leaves it at -1.
        isNewFileExist = -1;
        // Each branch fires only when the field starts with the keyword and the whole message
        // nowhere contains KEYWORD=NA; with the semicolon. An NA value is therefore recognised
        // only when ';' follows it. Branches are tested in the order written, so the first
        // matching prefix wins.
        if (allFields[i].trim().startsWith(HTTP_STATS_COND_CFG + "=") && (clientMsg.indexOf(HTTP_STATS_COND_CFG + "=NA;") == -1)) {
          String[] conditions = getFileContent(allFields[i], prevConditionFileModel, newFileBasedKeyword, clientSocket, serverThread);
          // Both 0 (unchanged) and -1 (fetch failed) skip applying, so the conditions applied
          // earlier stay in effect.
          if(isNewFileExist <= 0){
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + HTTP_STATS_COND_CFG + ". Hence continuing without asking for the corresponding file.");
          } else {
            // Runs only for 1, so the handler is given only newly received conditions.
            NDHttpConditionStats.manageAllSpecifiedConditions(conditions);
          }
        } else if (allFields[i].trim().startsWith(ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP + "=") && (clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP + "=NA;") == -1)) {
          //Header mode 2 is CONFIGURED
          if (NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().getHdrMode() != 2) {
            // A header list file is fetched only when that capture setting is in mode 2. In any
            // other mode the field is skipped without sending a request.
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Header mode is not CONFIGURED for captureHTTPReqFullFp. Hence continuing without asking for the corresponding file.");
            // Moves on to the next field. Nothing follows the if-chain inside the loop, so this
            // has the same effect as leaving the branch.
            continue; 
          } else {
            String[] fileContent = getFileContent(allFields[i], prevReqFullFileModel, newFileBasedKeyword, clientSocket, serverThread);
            // Unlike most branches, only 0 is tested here. A failed fetch (-1) still reaches
            // getConfiguredHeaders with null content, which sends an error reply instead of
            // changing the header list.
            if(isNewFileExist == 0) {
              if (NDSys.bciTraceLevel > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP + ". " +  "Hence continuing without asking for the corresponding file.");
            } else {
              // Applies the distinct header names from the new file to the request full-FP capture
              // settings.
              getConfiguredHeaders(prevReqFullFileModel.getKeywordName(), fileContent, NDSettings.ndHttpCaptureSettings.getReqFullFPSettings());
            }
          }
        } else if (allFields[i].trim().startsWith(ND_HTTP_REQ_HDR_CFG_LIST_L1_FP + "=") && (clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_L1_FP + "=NA;") == -1)) {
          if (NDSettings.ndHttpCaptureSettings.getReqL1FPSettings().getHdrMode() != 2) {
            // Same flow as the full-FP branch above, for the request level-1 settings.
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Header mode is not CONFIGURED for captureHTTPReqL1Fp. Hence continuing without asking for the corresponding file.");
            continue; 
          } else {
            String[] fileContent = getFileContent(allFields[i], prevReqL1FileModel, newFileBasedKeyword, clientSocket, serverThread);
            if(isNewFileExist == 0) {
              if (NDSys.bciTraceLevel > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_HTTP_REQ_HDR_CFG_LIST_L1_FP + ". " +  "Hence continuing without asking for the corresponding file.");
            } else {
              // Distinct header names go to the request level-1 settings.
              getConfiguredHeaders(prevReqL1FileModel.getKeywordName(), fileContent, NDSettings.ndHttpCaptureSettings.getReqL1FPSettings());
            }
          }
        } else if (allFields[i].trim().startsWith(ND_HTTP_REP_HDR_CFG_LIST_FULL_FP + "=") && (clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_FULL_FP + "=NA;") == -1)) {
          if (NDSettings.ndHttpCaptureSettings.getRespFullFPSettings().getHdrMode() != 2) {
            // Same flow, for the response full-FP settings.
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Header mode is not CONFIGURED for captureHTTPRespFullFp. Hence continuing without asking for the corresponding file.");
            continue; 
          } else {
            String[] fileContent = getFileContent(allFields[i], prevRespFullFileModel, newFileBasedKeyword, clientSocket, serverThread);
            if(isNewFileExist == 0) {
              if (NDSys.bciTraceLevel > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_HTTP_REP_HDR_CFG_LIST_FULL_FP + ". " +  "Hence continuing without asking for the corresponding file.");
            } else {
              // Distinct header names go to the response full-FP settings.
              getConfiguredHeaders(prevRespFullFileModel.getKeywordName(), fileContent, NDSettings.ndHttpCaptureSettings.getRespFullFPSettings());
            }
          }
        } else if (allFields[i].trim().startsWith(ND_HTTP_REP_HDR_CFG_LIST_L1_FP + "=") && (clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_L1_FP + "=NA;") == -1)) {
          if (NDSettings.ndHttpCaptureSettings.getRespL1FPSettings().getHdrMode() != 2) {
            // Same flow, for the response level-1 settings.
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Header mode is not CONFIGURED for captureHTTPRespL1Fp. Hence continuing without asking for the corresponding file.");
            continue; 
          } else {
            String[] fileContent = getFileContent(allFields[i], prevRespL1FileModel, newFileBasedKeyword, clientSocket, serverThread);
            if(isNewFileExist == 0) {
              if (NDSys.bciTraceLevel > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_HTTP_REP_HDR_CFG_LIST_L1_FP + ". " +  "Hence continuing without asking for the corresponding file.");
            } else {
              // Distinct header names go to the response level-1 settings.
              getConfiguredHeaders(prevRespL1FileModel.getKeywordName(), fileContent, NDSettings.ndHttpCaptureSettings.getRespL1FPSettings());
            }
          }
        } else if (allFields[i].trim().startsWith(ND_EXCEPTION_MON_FILE + "=") && (clientMsg.indexOf(ND_EXCEPTION_MON_FILE + "=NA;") == -1)) {
          // The content is returned as an array of lines, and it is non-null only when new content
          // was fetched.
          String[] exceptionMonList = getFileContent(allFields[i], prevExceptionFileModel, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_EXCEPTION_MON_FILE + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            // null is passed as the first argument and true as the last. The array holds the
            // file's lines, split on LF or CRLF.
            NDExceptionMonitor.parseExceptionMonitoringList(null, exceptionMonList, true);
          }
        } else if (allFields[i].trim().startsWith(ND_METHOD_MON_FILE + "=") && (clientMsg.indexOf(ND_METHOD_MON_FILE + "=NA;") == -1)) {
          String[] methodMonList = getFileContent(allFields[i], prevMethodMonitorFileModel, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_METHOD_MON_FILE + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            // Replaces the method monitoring list with the new lines. checkFileBasedkeywords sets
            // the list to null when method monitoring is not file based.
            NDMethodMonitor.setMethodMonList(methodMonList);
          } 
        } else if (allFields[i].trim().startsWith(ND_APP_LOG_FILE + "=") && (clientMsg.indexOf(ND_APP_LOG_FILE + "=NA;") == -1)) {
          String[] appLogList = getFileContent(allFields[i], prevAppLogFileModel, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) {
            // Even when no new file was applied, logging is switched on whenever package levels
            // from an earlier file are already present.
            if(!NDSettings.ndLog4jSettings.levelPackage.isEmpty()) {
              NDSettings.ndGLCS.setLoggingEnabled(true);
            }
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_APP_LOG_FILE + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            // The new lines are parsed as application log properties.
            NDSettings.ndGLCS.parseAppLogProperties(appLogList);
          }
        } else if (allFields[i].trim().startsWith(ND_BACKEND_CALL_MON_FILE) && (clientMsg.indexOf(ND_BACKEND_CALL_MON_FILE + "=NA;") == -1)) {
          // This branch and the next match the keyword as a bare prefix with no '=' appended,
          // unlike the other branches.
          String[] backendPointsInfo = getFileContent(allFields[i], prevBackendFileModel, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_BACKEND_CALL_MON_FILE + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            NDBackendManager.parseBackendPoints(backendPointsInfo);
          }
        } else if (allFields[i].trim().startsWith(ND_BACKEND_CALL_RULE_FILE) && (clientMsg.indexOf(ND_BACKEND_CALL_RULE_FILE + "=NA;") == -1)) {
          String[] backendPointsNamingInfo = getFileContent(allFields[i], prevBackendCallRuleFileModel, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_BACKEND_CALL_RULE_FILE + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            // Backend call naming rules. checkFileBasedkeywords clears backendCallNamingRules and
            // jmsBackendRule when this keyword is reset.
            NDBackendManager.parseBackendPointsNamingInfo(backendPointsNamingInfo);
          }
        } else if (allFields[i].trim().startsWith(ND_EXCEPTION_FILE + "=") && (clientMsg.indexOf(ND_EXCEPTION_FILE + "=NA;") == -1)) {
          String[] ExceptionList = getFileContent(allFields[i], prevExceptionListFileModel, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + "NDExceptionFile" + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            // Lines from the exception list file are parsed into exception point naming info.
            NDSys.parseExceptionPointsNamingInfo(ExceptionList);
          }
        } else if (allFields[i].trim().startsWith(CAV_NV_URL_FILE) && (clientMsg.indexOf(CAV_NV_URL_FILE + "=NA;") == -1)) {
          String[] arrCookieURL = getFileContent(allFields[i], prevNVUrlFileModel, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + CAV_NV_URL_FILE + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            // Each line is handed to the cookie URL setting. clearNVURLLists runs when this
            // keyword is reset.
            NDSettings.ndHttpCaptureSettings.setNVURLsForCookie(arrCookieURL);
          }
        } else if (allFields[i].trim().startsWith(ND_TRY_CATCH_INSTR_FILTER_LIST + "=") && (clientMsg.indexOf(ND_TRY_CATCH_INSTR_FILTER_LIST + "=NA;") == -1)) {
          // Uses getFileContentStr because the try-catch filter parser takes the whole text rather
          // than lines.
          String filterList= getFileContentStr(allFields[i], prevNDTryCatchInstrFilterList, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_TRY_CATCH_INSTR_FILTER_LIST + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            NDTryCatchCaptureSetting.parseFilterList(filterList);
          }
        } else if (allFields[i].trim().startsWith(ND_CAPTURE_VAR_EXCEPTION + "=") && (clientMsg.indexOf(ND_CAPTURE_VAR_EXCEPTION + "=NA;") == -1)) {
          // The whole file text is passed on unsplit, held here as configJson.
          String configJson= getFileContentStr(allFields[i], prevNDCaptureVarException, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_CAPTURE_VAR_EXCEPTION + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            NDSourceCodeManager.parseExceptionVarConfig(configJson);
          }
        }else if (allFields[i].trim().startsWith(ND_ENTRY_POINTS_FILE + "=") && (clientMsg.indexOf(ND_ENTRY_POINTS_FILE + "=NA;") == -1)) {
          String[] entryList = getFileContent(allFields[i], prevEntryPointsFileModel, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_ENTRY_POINTS_FILE + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            // Entry point lines are handled only when new content arrived.
            NDEntryPointsProcessor.handleEntryPoints(entryList);
          }
        }else if (allFields[i].trim().startsWith(ND_GENERIC_ENTRY_POINTS_FILE + "=") && (clientMsg.indexOf(ND_GENERIC_ENTRY_POINTS_FILE + "=NA;") == -1)) {
          // Generic entry points are in isFileToAlwaysAsk's list, so isNewFileExist is 1 whenever
          // the fetch succeeds, even if nothing changed.
          String genericIntegrationPointsList = getFileContentStr(allFields[i], prevGenericEntryPointsFile, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_GENERIC_ENTRY_POINTS_FILE + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            GenericCalloutProcessor.processEachIntegrationPoint(genericIntegrationPointsList);
          }
        } else if (allFields[i].trim().startsWith(ND_METHOD_TRACE_POINTS_FILE + "=") && (clientMsg.indexOf(ND_METHOD_TRACE_POINTS_FILE + "=NA;") == -1)) {
          // Trace points are also refetched on every message, so a successful fetch always
          // reprocesses them.
          String methodTracePointsList = getFileContentStr(allFields[i], prevMethodTracePointsFile, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_METHOD_TRACE_POINTS_FILE + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            TracePointProcessor.processTracePoints(methodTracePointsList);
          }
        }else if (allFields[i].trim().startsWith(ND_INTERFACE_ENTRY_POINTS_FILE + "=") && (clientMsg.indexOf(ND_INTERFACE_ENTRY_POINTS_FILE + "=NA;") != -1)) {
          //Blank interface entry point file: reset the interface entry point map and retransform implementing classes.
          NDEntryPointsProcessor.isInterfaceBaseEntryPoint = false;
          // The NA branch for interface entry points is tested before the non-NA one below. It
          // runs on every message carrying NA, with no file request or comparison.
          NDEntryPointsProcessor.previousConcreteMap();
          NDEntryPointsProcessor.resetMapForNDInterfaceEntryPoint();
          // Retransformation of implementing classes runs last, after the flag is cleared and the
          // interface map is reset.
          NDEntryPointsProcessor.checkAndRetransformInterfaceImplementedClassForDisableFeature();
        } else if (allFields[i].trim().startsWith(ND_INTERFACE_ENTRY_POINTS_FILE + "=") && (clientMsg.indexOf(ND_INTERFACE_ENTRY_POINTS_FILE + "=NA;") == -1)) {
          String[] entryList = getFileContent(allFields[i], prevInterfaceEntryPointsFileModel, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + "NDInterfaceBaseEntryPoint" + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            // The flag is set before the entry list is handled, and only when new content arrived.
            NDEntryPointsProcessor.isInterfaceBaseEntryPoint = true;
            NDEntryPointsProcessor.handleInterfaceEntryPoints(entryList);
          }
        }  else if (allFields[i].trim().startsWith(ND_INTERFACE_FILE + "=") && (clientMsg.indexOf(ND_INTERFACE_FILE + "=NA;") == -1)) {
          String[] interfaceList = getFileContent(allFields[i], prevInterfaceFileModel, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + "NDInterfaceFile" + ". " +  "Hence continuing without asking for the corresponding file.");
          }else{
            // Interface names from the new file are processed.
            NDInterfaceProcessor.processInterfaceList(interfaceList);
          }
        }else if (allFields[i].trim().startsWith(ND_INTERFACE_FILE + "=") && (clientMsg.indexOf(ND_INTERFACE_FILE + "=NA;") != -1) && NDInterfaceProcessor.isInterfacesTargeted) {
          //Blank interface file while interfaces are targeted: disable interface instrumentation.
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation found enabled, while File is coming blank, so reseting to disabled for interface instrumentation.");
          // Reached only when the file is NA while interfaces were targeted. The flag is cleared
          // before updateCollectionOfInterfaces runs.
          NDInterfaceProcessor.isInterfacesTargeted = false;
          NDInterfaceProcessor.updateCollectionOfInterfaces();
        }else if (allFields[i].trim().startsWith(ND_TRANS_THRESHOLD_CONFIG_FILE + "=") && (clientMsg.indexOf(ND_TRANS_THRESHOLD_CONFIG_FILE + "=NA;") == -1)) {
          String[] thresoldLines = getFileContent(allFields[i], prevTransactionThresoldFileModel, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) { 
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_TRANS_THRESHOLD_CONFIG_FILE + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            // Threshold lines for business transactions are configured from the new content.
            NDBTConfigModel.configureThreasoldValues(thresoldLines);
          }
        }else if (allFields[i].trim().startsWith(ND_BUSINESS_TRANSACTION_NAMING_RULE_CONFIG_FILE + "=") && (clientMsg.indexOf(ND_BUSINESS_TRANSACTION_NAMING_RULE_CONFIG_FILE + "=NA;") == -1)) {
          String[] namingRules = getFileContent(allFields[i], prevTransactionNamingRuleFileModel, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) { 
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in BTRuleConig. Hence continuing without asking for the corresponding file.");
          } else {
            // metaFlagArray[0] is 1 for the duration of configureNamingRulesForBT. For a startup
            // configuration it is left at 1 afterwards.
            metaFlagArray[0] = 1;
            NDBTRuleExecutor.configureNamingRulesForBT(namingRules);
            // Only a runtime change puts the flag back to 0.
            if(isRuntimeChange)metaFlagArray[0] = 0;            
          }
        }else if (allFields[i].trim().startsWith(ND_BT_ERROR_RULES + "=") && (clientMsg.indexOf(ND_BT_ERROR_RULES + "=NA;") == -1)) {
          String[] errorCodeRules = getFileContent(allFields[i], prevBTErrorRules, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) { 
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_BT_ERROR_RULES + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            // Error-code rules for business transactions are configured from the new lines.
            NDBTManager.configureBTErrorRules(errorCodeRules);
          }
        }else if (allFields[i].trim().startsWith(ND_AUTO_INJECTION_RULE_CONFIG + "=") && (clientMsg.indexOf(ND_AUTO_INJECTION_RULE_CONFIG + "=NA;") == -1)) {
          String[] namingRules = getFileContent(allFields[i], prevNDJavaScriptFileModel, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) { 
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in BTRuleConig. Hence continuing without asking for the corresponding file.");
          } else {

            // Rules for NV tag injection. A false result is only logged as an empty rule file, and
            // nothing is reset.
            boolean isruleOK=NDNVTagInjectProcessor.configureNamingRulesForNVTagInjecting(namingRules);
            if(!isruleOK)
            {
              if (NDSys.getBCITrace() > 1)
                NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "parseFileBasedKeywords","rule file regarding injecting NV Tag is Empty");
            }
          }
        } else if(allFields[i].trim().startsWith(ND_EXCEPTION_FILTER_FILE + "=") && (clientMsg.indexOf(ND_EXCEPTION_FILTER_FILE + "=NA;") == -1)) {
          String[] exceptionFilterClasses = getFileContent(allFields[i], prevExceptionThrowingClassFilterFileModel, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) {
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in Exception throwing class file list. Hence continuing without asking for the corresponding file.");
          } else {
            // Exception-throwing class names from the new file feed the filter list.
            NDExceptionCaptureSettings.parseExceptionThrowingClassFilteringList(exceptionFilterClasses);
          }
        } else if(allFields[i].trim().startsWith(CAPTURE_CUSTOM_DATA + "=") && (clientMsg.indexOf(CAPTURE_CUSTOM_DATA + "=NA;") == -1)) {
          String[] customDataRules = getFileContent(allFields[i] ,prevCustomDataFileModel, newFileBasedKeyword, clientSocket, serverThread);
           if(isNewFileExist <= 0) { 
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_BT_ERROR_RULES + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            // Custom data rules are parsed only when new content arrived.
            CaptureCustomData.parseCaptureCustomDataFile(customDataRules);
          }
        }else if (allFields[i].trim().startsWith(BLACK_LIST_FOR_DEBUG_SESSION + "=") && (clientMsg.indexOf(BLACK_LIST_FOR_DEBUG_SESSION + "=NA;") == -1)) {
          String[] blackListClasses = getFileContent(allFields[i] ,prevBlackListForDebugSessionModel, newFileBasedKeyword, clientSocket, serverThread);
           if(isNewFileExist <= 0) { 
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + BLACK_LIST_FOR_DEBUG_SESSION + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            // Class names in the new file form the debug-session blacklist.
            NDClassTypeConfig.configureBlackListForDebugSession(blackListClasses);
          }
        }else if (allFields[i].trim().startsWith(ND_CRITICAL_FILE_KEYWORD + "=") && (clientMsg.indexOf(ND_CRITICAL_FILE_KEYWORD + "=NA;") == -1)) {
          String[] criticalClassFileList = getFileContent(allFields[i] ,prevNDCriticalFileKeywordModel, newFileBasedKeyword, clientSocket, serverThread);
           if(isNewFileExist <= 0) { 
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_CRITICAL_FILE_KEYWORD + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            // The critical file list set here is what readAckRecord checks on a read timeout to
            // decide whether to close the connection.
            NDClassTypeConfig.configureCriticalFileList(criticalClassFileList);
          }
        }else if (allFields[i].trim().startsWith(ND_DYNAMIC_DIAGNOSTICS_CONF_FILE + "=") && (clientMsg.indexOf(ND_DYNAMIC_DIAGNOSTICS_CONF_FILE + "=NA;") == -1)) {
          // Dynamic diagnostics is in isFileToAlwaysAsk's list, so this file is requested on every
          // message that names it.
          String[] dynamicSettingsFileList = getFileContent(allFields[i] ,prevNDDynamicFileKeywordModel, newFileBasedKeyword, clientSocket, serverThread);
           if(isNewFileExist <= 0) { 
            // Written regardless of trace level whenever no new file was applied.
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "In check method called.");
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + ND_DYNAMIC_DIAGNOSTICS_CONF_FILE + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            NDDynamicSettings.parseDynamicSettingsFile(dynamicSettingsFileList);
          }
        } else if(allFields[i].trim().startsWith(JEDIS_COMMANDS + "=") && (clientMsg.indexOf(JEDIS_COMMANDS + "=NA;") == -1)) {
          String[] jedisMethodList = getFileContent(allFields[i] ,prevJedisCommandsFileModel, newFileBasedKeyword, clientSocket, serverThread);
           if(isNewFileExist <= 0) { 
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + JEDIS_COMMANDS + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            // Jedis command names from the file replace the current set.
            NDNoSQLProcessor.setJedisCommands(jedisMethodList);
          }
        }
        else if (allFields[i].trim().startsWith(UNKNOWN_CLASS_TYPES_FILE + "=") && (clientMsg.indexOf(UNKNOWN_CLASS_TYPES_FILE + "=NA;") == -1)) {
          String[] unknownThrowingTypes = getFileContent(allFields[i] ,prevUnknownClassTypesFileModel, newFileBasedKeyword, clientSocket, serverThread);
           if(isNewFileExist <= 0) { 
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + UNKNOWN_CLASS_TYPES_FILE + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            // The false second argument is passed through unchanged to
            // configureSafetyNetClassTypeSet.
            NDClassTypeConfig.configureSafetyNetClassTypeSet(unknownThrowingTypes, false);
          }
        }
        else if (allFields[i].trim().startsWith(CAPTURE_SOURCE_CODE_PATTERNS + "=")) {
          // This keyword handles its NA case inside its own branch, so the prefix test above
          // carries no NA condition.
          if ((clientMsg.indexOf(CAPTURE_SOURCE_CODE_PATTERNS + "=NA;") != -1)) {
            //Source code filters disabled: mark patterns disabled and reset the targeted pattern properties.
            NDSourceCodeManager.setPatternDisabled(true);
            // Disabling marks the patterns disabled before the targeted pattern map is reset, and
            // no file is requested.
            NDSourceCodeManager.resetTaregtedPatternPropMap();
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Disabled sourcecode filters.");

          } else {
            String[] sourceCodePatterns = getFileContent(allFields[i], prevExceptionSourceCodeModel, newFileBasedKeyword, clientSocket, serverThread);
            if(isNewFileExist <= 0) { 
              if (NDSys.bciTraceLevel > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in captureSourceCodePatterns. Hence continuing without asking for the corresponding file.");
            } else {
              // New source-code pattern lines are parsed only when fetched.
              NDSourceCodeManager.parseCaptureSourceCodePatternsFile(sourceCodePatterns);
            }
          }
        }
        else if (allFields[i].trim().startsWith("saveConfigFiles=")) {
          // Expects "saveConfigFiles=<0|1>". A field with no value gives an empty value, which is
          // rejected as invalid.
          String[] strKeywordValue = allFields[i].split("=", -1);
          // Index 1 is the text between the first and second '='. The -1 limit keeps an empty
          // trailing value, so index 1 exists even for "saveConfigFiles=". The field is split
          // untrimmed.
          setFlagForDumpingFiles(strKeywordValue[1]);
        }  else if (allFields[i].trim().startsWith(ND_ASYNC_FILE + "=") && (clientMsg.indexOf(ND_ASYNC_FILE + "=NA;") == -1)) {
          String[] asyncConfiguration = getFileContent(allFields[i], prevNDAsyncFileModel, newFileBasedKeyword, clientSocket, serverThread);
          if(isNewFileExist <= 0) { 
            if (NDSys.bciTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No change is observed in the file provided in " + "asyncConfiguration" + ". " +  "Hence continuing without asking for the corresponding file.");
          } else {
            // isRuntimeChange is passed through to the async handler along with the new lines.
            NDAsyncConfig.handleAsyncConfig(asyncConfiguration,isRuntimeChange);
          }        
        }
      }
    }catch (CriticalFileError ex){
      // A critical file failure ends processing of the whole message. Remaining fields are
      // skipped, and the shared criticalFileError goes to the caller.
      if (NDSys.getBCITrace() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "parseFileBasedKeywords", "CriticalFileError due to Critical File Timeout: " + ex + ".");
      throw criticalFileError;
    } catch (Exception e) {
      // Any other exception is logged and swallowed. Fields after the failing one are not
      // processed, and the method returns normally.
      NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "parseFileBasedKeywords", "Exception while parsing file based keywords due to exception: " + e + ".");
    }
  }
  
  /**Use for File Based keyword: Checks the keywords and when it will be not available, then we set respective data structures to default values,
   * which are being filled on the basis of File specified in Keywords 
   * @param clientMsg
   * @param isRuntimeChange
   */
  private void checkFileBasedkeywords(String clientMsg, boolean isRuntimeChange) {
    // Most checks here follow this pattern: reset when the keyword is absent or NA, but on a
    // runtime change only when it is explicitly NA. A runtime message that omits the keyword
    // therefore keeps the current file. Example: at runtime with no HTTPStatsCondCfg, the first
    // clause is true, the second false, and nothing resets. With HTTPStatsCondCfg=NA; both clauses
    // are true. Presence is a substring test on the whole message.
    if (((clientMsg.indexOf(HTTP_STATS_COND_CFG) == -1) || (clientMsg.indexOf(HTTP_STATS_COND_CFG + "=NA;") != -1))&& (!isRuntimeChange || (isRuntimeChange && (clientMsg.indexOf(HTTP_STATS_COND_CFG + "=NA;") != -1)))) {
      // Conditions are disabled before the stored record is cleared, so the next named file is
      // fetched and applied fresh.
      NDHttpConditionStats.disableHttpConditions();
      resetFileBasedkeywords(prevConditionFileModel);
    }
    
    // Header list records have no runtime clause. They reset whenever the keyword is absent or NA,
    // at startup or at runtime.
    if ((clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP) == -1) || (clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP + "=NA;") != -1)) {
      resetFileBasedkeywords(prevReqFullFileModel);
    }
    
    if ((clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_L1_FP) == -1) || (clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_L1_FP + "=NA;") != -1)) {
      resetFileBasedkeywords(prevReqL1FileModel);
    }
    
    if ((clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_FULL_FP) == -1) || (clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_FULL_FP + "=NA;") != -1)) {
      resetFileBasedkeywords(prevRespFullFileModel);
    }
    
    if ((clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_L1_FP) == -1) || (clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_L1_FP + "=NA;") != -1)) {
      resetFileBasedkeywords(prevRespL1FileModel);
    }

    // The Jedis command set is reset together with its stored record.
    if(((clientMsg.indexOf(JEDIS_COMMANDS) == -1) || (clientMsg.indexOf(JEDIS_COMMANDS  + "=NA;") != -1)) && (!isRuntimeChange || (isRuntimeChange && (clientMsg.indexOf(JEDIS_COMMANDS  + "=NA;") != -1)))) {
      NDNoSQLProcessor.resetJedisCommands();
      resetFileBasedkeywords(prevJedisCommandsFileModel);
    }

    // Depends on a server flag, not on the message. Whenever method monitoring is not file based,
    // the list is set to null and the record cleared.
    if (!Server.methodMonitoringFileBased) {
      NDMethodMonitor.setMethodMonList(null);
      resetFileBasedkeywords(prevMethodMonitorFileModel);
    }
    
    // Likewise driven by the server flag. Exception monitoring is switched off when it is not file
    // based.
    if (!Server.exceptionMonitoringFileBased) {
      NDExceptionStats.setMonitoringEnabled(false);
      resetFileBasedkeywords(prevExceptionFileModel);
    }
    
    // Logging is turned off here. The NDAppLogFile branch can turn it back on from existing
    // package levels.
    if (((clientMsg.indexOf(ND_APP_LOG_FILE) == -1) || (clientMsg.indexOf(ND_APP_LOG_FILE + "=NA;") != -1)) && (!isRuntimeChange || (isRuntimeChange && (clientMsg.indexOf(ND_APP_LOG_FILE + "=NA;") != -1)))) {
      NDSettings.ndGLCS.setLoggingEnabled(false);
      resetFileBasedkeywords(prevAppLogFileModel);
    }
    
    // Backend monitoring file has no runtime clause, so it resets on absence even at runtime.
    if ((clientMsg.indexOf(ND_BACKEND_CALL_MON_FILE) == -1) || (clientMsg.indexOf(ND_BACKEND_CALL_MON_FILE + "=NA;") != -1)) {
      resetFileBasedkeywords(prevBackendFileModel);
    }

    // Clearing the two backend rule maps keeps old naming rules from applying once the file is
    // gone.
    if (((clientMsg.indexOf(ND_BACKEND_CALL_RULE_FILE) == -1) || (clientMsg.indexOf(ND_BACKEND_CALL_RULE_FILE + "=NA;") != -1))&& (!isRuntimeChange || (isRuntimeChange && (clientMsg.indexOf(ND_BACKEND_CALL_RULE_FILE + "=NA;") != -1)))) {
      resetFileBasedkeywords(prevBackendCallRuleFileModel);
      NDBackendManager.backendCallNamingRules.clear();
      NDBackendManager.jmsBackendRule.clear();
    }

    // Cookie URL lists are emptied along with the stored record.
    if (((clientMsg.indexOf(CAV_NV_URL_FILE) == -1) || (clientMsg.indexOf(CAV_NV_URL_FILE + "=NA;") != -1)) && (!isRuntimeChange || (isRuntimeChange && (clientMsg.indexOf(CAV_NV_URL_FILE + "=NA;") != -1)))) {
      resetFileBasedkeywords(prevNVUrlFileModel);
      NDSettings.ndHttpCaptureSettings.clearNVURLLists();
    }
    
    // Entry points, generic entry points and interface entry points reset on absence even at
    // runtime.
    if (((clientMsg.indexOf(ND_ENTRY_POINTS_FILE) == -1) || (clientMsg.indexOf(ND_ENTRY_POINTS_FILE + "=NA;") != -1))) {
      resetFileBasedkeywords(prevEntryPointsFileModel);
    }
    
    if (((clientMsg.indexOf(ND_GENERIC_ENTRY_POINTS_FILE) == -1) || (clientMsg.indexOf(ND_GENERIC_ENTRY_POINTS_FILE + "=NA;") != -1))) {
      resetFileBasedkeywords(prevGenericEntryPointsFile);
    }
  
    // Trace points are reset as well as the stored record, under the runtime rule.
    if (((clientMsg.indexOf(ND_METHOD_TRACE_POINTS_FILE) == -1) || (clientMsg.indexOf(ND_METHOD_TRACE_POINTS_FILE + "=NA;") != -1)) && (!isRuntimeChange || (isRuntimeChange && (clientMsg.indexOf(ND_METHOD_TRACE_POINTS_FILE + "=NA;") != -1)))) {
      resetFileBasedkeywords(prevMethodTracePointsFile);
      TracePointProcessor.resetTracePoint();
    }
    
    
    if (((clientMsg.indexOf(ND_INTERFACE_ENTRY_POINTS_FILE) == -1) || (clientMsg.indexOf(ND_INTERFACE_ENTRY_POINTS_FILE + "=NA;") != -1))) {
      resetFileBasedkeywords(prevInterfaceEntryPointsFileModel);
    }

    // User-generated exceptions are cleared when the exception list file is dropped.
    if (((clientMsg.indexOf(ND_EXCEPTION_FILE) == -1) || (clientMsg.indexOf(ND_EXCEPTION_FILE + "=NA;") != -1))&& (!isRuntimeChange || (isRuntimeChange && (clientMsg.indexOf(ND_EXCEPTION_FILE + "=NA;") != -1)))) {
      resetFileBasedkeywords(prevExceptionListFileModel);
      NDSys.clearAllUserGeneratedExceptions();
    }

    // BT naming rules are reset along with the stored record.
    if (((clientMsg.indexOf(ND_BUSINESS_TRANSACTION_NAMING_RULE_CONFIG_FILE) == -1) || (clientMsg.indexOf(ND_BUSINESS_TRANSACTION_NAMING_RULE_CONFIG_FILE + "=NA;") != -1))&& (!isRuntimeChange || (isRuntimeChange && (clientMsg.indexOf(ND_BUSINESS_TRANSACTION_NAMING_RULE_CONFIG_FILE + "=NA;") != -1)))) {
      resetFileBasedkeywords(prevTransactionNamingRuleFileModel);
      NDBTRuleExecutor.resetBTRules();
    }

    // Presence is tested with '=' appended here, unlike most checks, which search for the bare
    // name.
    if (((clientMsg.indexOf(ND_AUTO_INJECTION_RULE_CONFIG + "=") == -1) || (clientMsg.indexOf(ND_AUTO_INJECTION_RULE_CONFIG + "=NA;") != -1)) && (!isRuntimeChange || (isRuntimeChange && (clientMsg.indexOf(ND_AUTO_INJECTION_RULE_CONFIG + "=NA;") != -1)))) {
      resetFileBasedkeywords(prevNDJavaScriptFileModel);
      NDNVTagInjectProcessor.resetInjectingNVTagRules();
    }


    // The threshold record resets on absence regardless of runtime, and no threshold values are
    // reset here.
    if (((clientMsg.indexOf(ND_TRANS_THRESHOLD_CONFIG_FILE) == -1) || (clientMsg.indexOf(ND_TRANS_THRESHOLD_CONFIG_FILE + "=NA;") != -1))) {
      resetFileBasedkeywords(prevTransactionThresoldFileModel);
    }

    // Error-code data structures are reset with the stored record.
    if (((clientMsg.indexOf(ND_BT_ERROR_RULES) == -1) || (clientMsg.indexOf(ND_BT_ERROR_RULES + "=NA;") != -1))&& (!isRuntimeChange || (isRuntimeChange && (clientMsg.indexOf(ND_BT_ERROR_RULES + "=NA;") != -1)))) {
      resetFileBasedkeywords(prevBTErrorRules);
      NDBTManager.resetErrorCodesDataStructure();
    }
    // Only the stored record is reset. No dynamic-diagnostics settings are cleared here.
    if (((clientMsg.indexOf(ND_DYNAMIC_DIAGNOSTICS_CONF_FILE) == -1) || (clientMsg.indexOf(ND_DYNAMIC_DIAGNOSTICS_CONF_FILE + "=NA;") != -1))&& (!isRuntimeChange || (isRuntimeChange && (clientMsg.indexOf(ND_DYNAMIC_DIAGNOSTICS_CONF_FILE + "=NA;") != -1)))) {
      resetFileBasedkeywords(prevNDDynamicFileKeywordModel);
    }
    
    // Custom data capturing is reset along with its record.
    if (((clientMsg.indexOf(CAPTURE_CUSTOM_DATA) == -1) || (clientMsg.indexOf(CAPTURE_CUSTOM_DATA + "=NA;") != -1))&& (!isRuntimeChange || (isRuntimeChange && (clientMsg.indexOf(CAPTURE_CUSTOM_DATA + "=NA;") != -1)))) {
      resetFileBasedkeywords(prevCustomDataFileModel);
      CaptureCustomData.resetCustomDataCapturing();
    }
     // A new empty set replaces the filter list rather than clearing the old one in place.
     if (((clientMsg.indexOf(ND_EXCEPTION_FILTER_FILE) == -1) || (clientMsg.indexOf(ND_EXCEPTION_FILTER_FILE + "=NA;") != -1))&& (!isRuntimeChange || (isRuntimeChange && (clientMsg.indexOf(ND_EXCEPTION_FILTER_FILE + "=NA;") != -1)))) {
      resetFileBasedkeywords(prevExceptionThrowingClassFilterFileModel);
      NDExceptionStats.exceptionThrowingClasseFilterList = new HashSet<String>();
    }
    // Only the stored record is cleared. The safety-net class type set is left as it is.
    if (((clientMsg.indexOf(UNKNOWN_CLASS_TYPES_FILE) == -1) || (clientMsg.indexOf(UNKNOWN_CLASS_TYPES_FILE + "=NA;") != -1))&& (!isRuntimeChange || (isRuntimeChange && (clientMsg.indexOf(UNKNOWN_CLASS_TYPES_FILE + "=NA;") != -1)))) {
      resetFileBasedkeywords(prevUnknownClassTypesFileModel);
    }
     
    // Unlike the others, the blacklist resets only on a runtime change with an explicit NA. At
    // startup an absent or NA keyword leaves it unchanged.
    if (((clientMsg.indexOf(BLACK_LIST_FOR_DEBUG_SESSION) == -1) || (clientMsg.indexOf(BLACK_LIST_FOR_DEBUG_SESSION + "=NA;") != -1))&& (isRuntimeChange && (clientMsg.indexOf(BLACK_LIST_FOR_DEBUG_SESSION + "=NA;") != -1))) {
      resetFileBasedkeywords(prevBlackListForDebugSessionModel);
      NDClassTypeConfig.blackListAutoInstrMethodList = new ArrayList<String>(200);
    }
    // Same rule as the blacklist. The critical file list used by readAckRecord is replaced with an
    // empty list.
    if (((clientMsg.indexOf(ND_CRITICAL_FILE_KEYWORD) == -1) || (clientMsg.indexOf(ND_CRITICAL_FILE_KEYWORD + "=NA;") != -1))&& (isRuntimeChange && (clientMsg.indexOf(ND_CRITICAL_FILE_KEYWORD + "=NA;") != -1))) {
      resetFileBasedkeywords(prevNDCriticalFileKeywordModel);
      NDClassTypeConfig.ndCriticalFileList = new ArrayList<String>(50);
    }

    // Try-catch capture settings are reset with the record.
    if (((clientMsg.indexOf(ND_TRY_CATCH_INSTR_FILTER_LIST) == -1) || (clientMsg.indexOf(ND_TRY_CATCH_INSTR_FILTER_LIST + "=NA;") != -1))&& (!isRuntimeChange || (isRuntimeChange && (clientMsg.indexOf(ND_TRY_CATCH_INSTR_FILTER_LIST + "=NA;") != -1)))) {
      resetFileBasedkeywords(prevNDTryCatchInstrFilterList);
      NDTryCatchCaptureSetting.resetTryCatchCapt();
    }

    // The exception-variable capture flag is reset with the record.
    if (((clientMsg.indexOf(ND_CAPTURE_VAR_EXCEPTION) == -1) || (clientMsg.indexOf(ND_CAPTURE_VAR_EXCEPTION + "=NA;") != -1))&& (!isRuntimeChange || (isRuntimeChange && (clientMsg.indexOf(ND_CAPTURE_VAR_EXCEPTION + "=NA;") != -1)))) {
      resetFileBasedkeywords(prevNDCaptureVarException);
      NDSourceCodeManager.resetExcpetionVarFlag();
    }

     // Uses literal strings equal to ND_ASYNC_FILE with '=' appended, under the runtime rule.
     if (((clientMsg.indexOf("NDAsyncRuleConfig=")==-1)||(clientMsg.indexOf("NDAsyncRuleConfig=NA;") != -1))&&(!isRuntimeChange||(isRuntimeChange&&(clientMsg.indexOf("NDAsyncRuleConfig=NA;") != -1))))
     {
      resetFileBasedkeywords(prevNDAsyncFileModel);
      NDAsyncConfig.resetAsyncRules();
     }
  }
  
  /**
   * Use for file based ky words : Resets every keyword which we fill by fetching file data.
   * @param httpKeywordFileModel
   */
  private static void resetFileBasedkeywords(NDKeywordFileModel httpKeywordFileModel) {
    
    if (NDSys.bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting default for KeywordName: " + httpKeywordFileModel.getKeywordName());
    
    // Clearing name, lmd, size and content makes the next comparison differ from any keyword
    // carrying non-default values, so that file is requested again. The keyword name is kept, so
    // the model still identifies its keyword.
    httpKeywordFileModel.setFileName("");
    httpKeywordFileModel.setLmd("");
    httpKeywordFileModel.setSize(0);
    httpKeywordFileModel.setFileContent("");
  }
  
  /**
   * Returns the fetched file as lines when new content arrived, and null otherwise. The outcome is
   * also left in isNewFileExist for the calling branch. Non-critical failures are logged and yield
   * null.
   */
  private String[] getFileContent(String allFields, NDKeywordFileModel httpKeywordFileModel, NDKeywordFileModel newFileBasedKeyword, Connection clientSocket, Thread serverThread) throws CriticalFileError {
    if (NDSys.bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getFileContent method called for " + httpKeywordFileModel.getKeywordName() + ".");

    String[] fileContent = null;
    String[] KeywithValue = null;

    try {
      // Index 1 is the value after the keyword, and any further '=' starts an element that is
      // ignored. A field with nothing after '=' makes index 1 throw, which is caught below with
      // isNewFileExist left as the loop set it.
      KeywithValue = allFields.split("=");

      //Creating FileModel for New FileBasedkeyWord
      newFileBasedKeyword = new NDKeywordFileModel(httpKeywordFileModel.getKeywordName(), KeywithValue[1]);
      // On success the stored model for the keyword holds the new content, and the lines are read
      // back from it, not from the new model.
      isNewFileExist = compareAndGetFileContents(httpKeywordFileModel, newFileBasedKeyword, clientSocket, serverThread);
      if(isNewFileExist > 0)  {//File is not in sync with Socket (new filecontent captured)
        // Content is split on "\n" or "\r\n", so no "\r" is kept at the end of a line. An empty file
        // yields a single empty string.
        fileContent = httpKeywordFileModel.getFileContent().split("\r?\n");
      } else if(isNewFileExist < 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error Occured while retrieving new version of file");
      }
    } catch(CriticalFileError ex){
      if (NDSys.getBCITrace() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "getFileContent", "CriticalFileError due to critical file error: " + ex + ".");
      // Rethrows the handler's shared criticalFileError instead of the caught instance.
      throw criticalFileError;
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "getFileContent", "Exception while getting file content due to exception: " + e + ".");
    }
    return fileContent;
  }
  
  /**
   * Same flow as getFileContent, but the whole text is returned unsplit for parsers that take one
   * string. Error logs here depend on the BCI error-log setting.
   */
  private String getFileContentStr(String allFields, NDKeywordFileModel httpKeywordFileModel, NDKeywordFileModel newFileBasedKeyword, Connection clientSocket, Thread serverThread) throws CriticalFileError {
    if (NDSys.bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getFileContent method called for " + httpKeywordFileModel.getKeywordName() + ".");

    String fileContent = null;
    String[] KeywithValue = null;

    try {
      // Same value extraction as in getFileContent. A missing value throws and is logged below.
      KeywithValue = allFields.split("=");

      //Creating FileModel for New FileBasedkeyWord
      newFileBasedKeyword = new NDKeywordFileModel(httpKeywordFileModel.getKeywordName(), KeywithValue[1]);
      isNewFileExist = compareAndGetFileContents(httpKeywordFileModel, newFileBasedKeyword, clientSocket, serverThread);
      if(isNewFileExist > 0)  {//File is not in sync with Socket (new filecontent captured)
        fileContent = httpKeywordFileModel.getFileContent();
      } else if(isNewFileExist < 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error Occured while retrieving new version of file");
      }
    } catch(CriticalFileError ex){
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "getFileContent", "CriticalFileError due to critical file error: " + ex + ".");
      throw criticalFileError;
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "getFileContent", "Exception while getting file content, due to following exception: " + e + ".");
    }
    return fileContent;
  }

  
  /**
   * Collects distinct header names. Lines starting with '#' and empty lines are skipped, and each
   * other line contributes the text before its first '|'. Example: 'Host|a', '#x', 'Host|b',
   * 'Accept' give [Host, Accept] in first-seen order.
   */
  private void getConfiguredHeaders(String keywordName, String[] fileContent, NDHttpReqRespCaptureSettings reqRespCaptureSettings) {
    if (NDSys.bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getConfiguredHeaders method called for " + keywordName + ".");

    try {
      // Null arrives when the fetch failed. An error reply is sent on the control connection and
      // the current header list stays unchanged.
      if(fileContent == null || fileContent.length == 0) {
        if (NDSys.bciTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning as given file has no content with giving error: File specified in " + keywordName + " keyword is null.");
        Server.sendOutput("nd_control_rep:result=Error:<Content of specified file in " + keywordName + " is found null.\n");
        return;
      }
      
      ArrayList<String> headerList = new ArrayList<String>();
      String currLine;
      String[] currLineContent; 

 
      for(int i = 0; i < fileContent.length; i++) {
        currLine = fileContent[i];
        if(currLine.startsWith("#") || "".equals(currLine))
          continue;
        
        // A line with no '|' yields itself as element 0, so the whole line becomes the header
        // name.
        currLineContent = currLine.split("\\|");
        if(!headerList.contains(currLineContent[0])) {
          headerList.add(currLineContent[0]);
        }
      }
      
      if (NDSys.bciTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting headers = " + headerList + " in hdr list for keyword = " + keywordName + ".");

      // The new list replaces the previous one only after every line was read, so an exception
      // midway leaves the old list in place.
      reqRespCaptureSettings.setHdrList(headerList);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "getConfiguredHeaders", "Exception while getting header names from file due to exception: " + e + ".");
    }
  }

  /**
   * Checks the four HTTP header settings in a fixed order and stops at the first in mode 2 whose
   * list file is absent or NA. At most one error reply is sent per message. It only reports, and
   * the caller continues regardless.
   */
  void validateFileBasedKeywords(String clientMsg) {
    if (NDSys.bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "validateFileBasedKeywords method called.");
    try {
      //Header mode 2 is CONFIGURED
      if ((NDSettings.ndHttpCaptureSettings.getReqFullFPSettings().hdrMode == 2) && ((clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP + "=NA;") != -1) || (clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP) == -1))) {
        if (NDSys.bciTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning as reqFullFPSettings hdr mode is CONFIGURED and corresponding file is not given in " + ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP + " keyword, with throwing the error message: Bad configuration. File is not specified in " + ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP + " keyword, where as hdr list mode is CONFIGURED in captureHTTPReqFullFp keyword.");
        Server.sendOutput("nd_control_rep:result=Error:<Bad configuration. File is not specified in " + ND_HTTP_REQ_HDR_CFG_LIST_FULL_FP + " keyword, where as hdr list mode is CONFIGURED in captureHTTPReqFullFp keyword.\n");
        return;
      } else if ((NDSettings.ndHttpCaptureSettings.getReqL1FPSettings().hdrMode == 2) && ((clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_L1_FP + "=NA;") != -1) || (clientMsg.indexOf(ND_HTTP_REQ_HDR_CFG_LIST_L1_FP) == -1))) {
        if (NDSys.bciTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning as reqL1FPSettings hdr mode is CONFIGURED and corresponding file is not given in " + ND_HTTP_REQ_HDR_CFG_LIST_L1_FP + " keyword, with throwing the error message: Bad configuration. File is not specified in " + ND_HTTP_REQ_HDR_CFG_LIST_L1_FP + " keyword, where as hdr list mode is CONFIGURED in captureHTTPReqL1Fp keyword.");
        Server.sendOutput("nd_control_rep:result=Error:<Bad configuration. File is not specified in " + ND_HTTP_REQ_HDR_CFG_LIST_L1_FP + " keyword, where as hdr list mode is CONFIGURED in captureHTTPReqL1Fp keyword.\n");
        return;
      } else if ((NDSettings.ndHttpCaptureSettings.getRespFullFPSettings().hdrMode == 2) && ((clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_FULL_FP + "=NA;") != -1) || (clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_FULL_FP) == -1))) {
        if (NDSys.bciTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning as respFullFPSettings hdr mode is CONFIGURED and corresponding file is not given in " + ND_HTTP_REP_HDR_CFG_LIST_FULL_FP + " keyword, with throwing the error message: Bad configuration. File is not specified in " + ND_HTTP_REP_HDR_CFG_LIST_FULL_FP + " keyword, where as hdr list mode is CONFIGURED in captureHTTPRespFullFp keyword.");
        Server.sendOutput("nd_control_rep:result=Error:<Bad configuration. File is not specified in " + ND_HTTP_REP_HDR_CFG_LIST_FULL_FP + " keyword, where as hdr list mode is CONFIGURED in captureHTTPRespFullFp keyword.\n");
        return;
      } else if ((NDSettings.ndHttpCaptureSettings.getRespL1FPSettings().hdrMode == 2) && ((clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_L1_FP + "=NA;") != -1) ||  (clientMsg.indexOf(ND_HTTP_REP_HDR_CFG_LIST_L1_FP) == -1))) {
        if (NDSys.bciTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning as respL1FPSettings hdr mode is CONFIGURED and corresponding file is not given in " + ND_HTTP_REP_HDR_CFG_LIST_L1_FP + " keyword, with throwing the error message: Bad configuration. File is not specified in " + ND_HTTP_REP_HDR_CFG_LIST_L1_FP + " keyword, where as hdr list mode is CONFIGURED in captureHTTPRespL1Fp keyword.");
        Server.sendOutput("nd_control_rep:result=Error:<Bad configuration. File is not specified in " + ND_HTTP_REP_HDR_CFG_LIST_L1_FP + " keyword, where as hdr list mode is CONFIGURED in captureHTTPRespL1Fp keyword.\n");
        return;
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "validateFileBasedKeywords", "Exception while validating the file based keywords due to exception: " + e + ".");
    }
  }
  
  /**
   * Three keywords are refetched on every message, whatever their lmd, size or name. The name is
   * trimmed before comparison, and a null name throws inside the try and yields false.
   */
  public boolean isFileToAlwaysAsk(String KeywordName) {
    try {
      if (KeywordName.trim().equals(ND_DYNAMIC_DIAGNOSTICS_CONF_FILE)) {
        if (NDSys.getBCITrace() > 0) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "In isFileToAlwaysAsk, Doing isChanged true for KeywordName :" + KeywordName + " Constant :" + ND_DYNAMIC_DIAGNOSTICS_CONF_FILE);
        }
        return true;
      }
      else if (KeywordName.trim().equals(ND_GENERIC_ENTRY_POINTS_FILE)) {
        if (NDSys.getBCITrace() > 0) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "In isFileToAlwaysAsk, Doing isChanged true for KeywordName :" + KeywordName + " Constant :" + ND_GENERIC_ENTRY_POINTS_FILE);
        }
        return true;
      }
      else if (KeywordName.trim().equals(ND_METHOD_TRACE_POINTS_FILE)) {
        if (NDSys.getBCITrace() > 0) {
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "In isFileToAlwaysAsk, Doing isChanged true for KeywordName :" + KeywordName + " Constant :" + ND_METHOD_TRACE_POINTS_FILE);
        }
        return true;
      }
    
      else
        return false;
    } 
    catch(Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "isFileToAlwaysAsk", "Exception in isFileToAlwaysAsk method", e);
      }
        return false;
    }
  }
  
  /**
   * Sends Message to get the new file
   * @param prevFile : keywordFileModel having prev file data
   * @param newFile : keywordFileModel as per keyword received from Control
   * @param clientSocket
   * @param serverThread
   * @return : 1 if the file was stale and new content was received, 0 if unchanged, -1 on error
   * @throws CriticalFileError 
   */
  private int compareAndGetFileContents(NDKeywordFileModel prevFile, NDKeywordFileModel newFile, Connection clientSocket, Thread serverThread) throws  CriticalFileError, Exception{
    if (NDSys.bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "compareAndGetFileContents method called.");
    
    // Starts from the always-ask result. Each later test can only set it to true, never back to
    // false.
    boolean isChanged = false;
    //Some files are always requested again
    isChanged = isFileToAlwaysAsk(newFile.getKeywordName());   
    
    //Checking with LMD
    if (!newFile.getLmd().equals(prevFile.getLmd())) {
      // An lmd difference alone is enough to fetch. The size and name tests below are then
      // skipped.
      isChanged = true;
      if (NDSys.bciTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "lmd mismatch. prev :" + prevFile.getLmd() + "\nNew : " + newFile.getLmd());
    }
     
    //cheking if testRun present in profile is same as testrun in controlConnection Keyword
    if(!Server.prevTRNum.equalsIgnoreCase(Server.TestRunIDValue) && newFile.getKeywordName().equalsIgnoreCase(ND_BUSINESS_TRANSACTION_NAMING_RULE_CONFIG_FILE))
      isChanged = true;

    //checking with file size 
    if (!isChanged && newFile.getSize() != prevFile.getSize()) {
      // Size and file name are compared only while nothing else has marked the file changed, so
      // these traces appear only when lmd matched.
      if (NDSys.bciTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "size mismatch. prev :" + prevFile.getSize() + "\nNew : " + newFile.getSize());
      isChanged = true;
    }

    //Checking if filename is same as prev file that is current running
    if (!isChanged && !newFile.getFileName().equals(prevFile.getFileName())) {
      if (NDSys.bciTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "filename mismatch. prev :" + prevFile.getFileName() + "\nNew : " + newFile.getFileName());
      isChanged = true;
    }

    //In case of corrupt/stale file, requesting for new file, and then parsing new file into data structures
    if (isChanged) {
      if (NDSys.bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Profile is not available in Memory, so need to ask contents from NDCollector.");
      try {
        // newFile becomes the receive target, so the reply header's keyword, size and lmd replace
        // the values from the control message. parseFileMetadata never sets a file name, so the
        // name copied below comes from the model built from the message field.
        this.recievedFileBasedKeyword = newFile;
        sendMessageToGetNewFileContent(newFile.getKeywordName(), newFile.getFileName(), clientSocket, serverThread);
        //The file header and content read from the control connection are now in recievedFileBasedKeyword
        prevFile.setFileName(this.recievedFileBasedKeyword.getFileName());
        // The copy to the stored static model happens only after both header and body were read.
        // An exception before this point leaves the stored model unchanged, and the next message
        // compares against it again.
        prevFile.setSize(this.recievedFileBasedKeyword.getSize());
        prevFile.setLmd(this.recievedFileBasedKeyword.getLmd());
        prevFile.setFileContent(this.recievedFileBasedKeyword.getFileContent());
        // Cleared after a successful copy. On the failure paths below it keeps pointing at
        // newFile.
        this.recievedFileBasedKeyword = null;
        //File received from Collector : File is not in sync with socket. 
        return 1;
      } catch(CriticalFileError e){
        if (NDSys.getBCITrace() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "compareAndGetFileContents", "criticalFileError occurred while critical file : Exception - ", e);
        
        // Rethrown as the shared instance, so getFileContent and parseFileBasedKeywords see the
        // same object.
        throw criticalFileError;
      } catch (Exception e) {
        // Other failures are logged here and reported as -1, so the caller skips applying content.
        NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "compareAndGetFileContents", "Error occurred while retrieving new file from NDCollector : Exception - ", e);
      }
      return -1;
    } 
    if (NDSys.bciTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File is in sync with socket. No change");

    //File not changed : File is in sync with socket
    return 0;
  }
  
  /**
   * Sends the request for the keyword file to NDC and reads the reply
   * @param keywordName
   * @param fileName
   * @param clientSocket
   * @param serverThread
   * @throws Exception
   */
  private void sendMessageToGetNewFileContent(String keywordName, String fileName, Connection clientSocket, Thread serverThread) throws Exception {
    if (NDSys.bciTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendMessageToGetNewFileContent Method Called");

    // Requests for generic entry points and trace points also carry fileName, while every other
    // keyword is requested by name alone.
    if (keywordName.trim().equals(ND_GENERIC_ENTRY_POINTS_FILE) || keywordName.trim().equals(ND_METHOD_TRACE_POINTS_FILE)) {
      
      Server.sendOutput("nd_control_req:action=send_file;keyword=" + keywordName + ";fileName=" + fileName + ";" + '\n');
      if (NDSys.bciTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Request Message form BCI = nd_control_req:action=send_KeywordFile;keyword=" + keywordName + ";fileName=" + fileName + ";" + '\n');
    
    }
    else {
      
      Server.sendOutput("nd_control_req:action=send_file;keyword=" + keywordName + ";" + '\n');
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Request Message form BCI = nd_control_req:action=send_KeywordFile;keyword=" + keywordName + ";" + '\n');
    }

    // The order is fixed: the header read here supplies the size that readFileContent then reads
    // from the same connection.
    readAckRecord(clientSocket, serverThread, keywordName);
    
    readFileContent(clientSocket, serverThread);
  }
 
  /**
   * Read Ack Record after requesting NDC Sending Correct file for particular Keyword
   * @param clientSocket
   * @param serverThread
   * @param keywordName : Keyword Name For current Processing
   * @throws Exception
   */
  private void readAckRecord(Connection clientSocket, Thread serverThread, String keywordName) throws Exception {
    if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "readAckRecord Method Called For Keyword :" + keywordName);

    String clientMsg=null;
    try {
      if (NDSys.bciTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Going to read one byte from control connection. Socket timeout = " + clientSocket.getConnectionTimeOut() + " ms");
      }

      try {
        if (null != clientSocket  && null != serverThread) {
          // A 60000 ms timeout is set before each header read. readFileContent sets the same value
          // before each body read.
          clientSocket.setConnectionTimeOut(60000);
          clientMsg = clientSocket.readResponseLine();
        } else {
          throw new Exception ("Internal error occured: possible reasons could be clientSocket, bufferedReader, control thread or any of them are not available");
        }
      } catch(ConnectionException ste){
        ConnectionError err = ste.getError();
        // A ConnectionException with any other error code is rethrown as it is.
        if (err.equals(ConnectionError.SOCKET_TIME_OUT)) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SocketTimeout for keyword :    " + keywordName);
          // Only keywords in the critical file list close the connection and raise
          // criticalFileError. Any other timeout propagates as the original ConnectionException.
          if(NDClassTypeConfig.ndCriticalFileList.contains(keywordName)){
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SocketTimeout Breaking Control Connection Due to critical file Failure:  " + keywordName);
            clientSocket.closeConnection();
            throw criticalFileError;
          } else {
            throw ste;
          }
        }
        throw ste;
      }

      // Checked after the read returns, so an interrupted control thread aborts the fetch even
      // when a line did arrive.
      if (null != serverThread  && serverThread.isInterrupted() ) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "serverThread interrupted. status = " + serverThread.isInterrupted() + " ClientSocket= " + clientSocket.toString());
        serverThread=null;
        throw new Exception("Server Thread is interrupted");
      }
      
      // A null line is not processed and the method returns normally. readFileContent then reads
      // using the size already held in recievedFileBasedKeyword.
      if(clientMsg!=null)
      {
        handleReadAckRecordBytes( clientSocket,clientMsg,  serverThread,keywordName);
      }

      if (NDSys.bciTraceLevel > 4)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Done read of complete line from control connection. Socket timeout = " + clientSocket.getConnectionTimeOut() + " ms");

    } catch (Exception e) {
      // Logs and rethrows every failure unchanged, CriticalFileError included.
      NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "readAckRecord", "Exception occured while trying to read acknowlegdement record. For :" + keywordName + "", e);
      throw e;
    }
  }
  /**
   * Inner non-static exception, so each instance needs an enclosing handler, which the
   * criticalFileError field provides. The constructor's text is kept in its own message field.
   */
  public class CriticalFileError extends Exception {
    String message;
    public CriticalFileError(){
    }
    public CriticalFileError(String msg) {
      message = msg;
    }
  }

  /** It takes bytes from connection then will start processing that If message comes according new Protocol . 
   *
   * @param clientSocket
   * @param clientMsg
   * @param serverThread
   * @param keywordName
   * @throws Exception
   */
  private void handleReadAckRecordBytes(Connection clientSocket, String clientMsg, Thread serverThread, String keywordName) throws Exception 
    {
    if (NDSys.bciTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "","", "handleReadAckRecordBytes Method Called for keyword :" + keywordName);

          if (NDSys.bciTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "clientMessage found = " + clientMsg);

          if (NDSys.bciTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Before Decoding Client message : " + clientMsg);

          // The line is URL-decoded here for matching, and parseFileMetadata decodes the raw line
          // itself, so no text is decoded twice.
          String rawClientMsg = clientMsg;
          // URLDecoder turns '+' into a space and %xx sequences into characters. A malformed %
          // sequence throws IllegalArgumentException out of this method.
          clientMsg = URLDecoder.decode(clientMsg,"UTF-8");

          if (NDSys.bciTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Decoding Client message : " + clientMsg);


          // The expected header looks like nd_control_rep:action=file;keyword=K;size=N;lmd=L,
          // because parseFileMetadata reads fields 1 to 3 by position.
          if (clientMsg.contains("nd_control_rep:action=file;keyword=")) {
            // Matched by substring on the decoded line, not by exact field comparison.
            if (clientMsg.contains("keyword=" + keywordName)) {
              
              if (NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Keyword header received properly parsing metadata for " + keywordName);
              
              parseFileMetadata(rawClientMsg);
            } else {
              //Header of another keyword: skip its content and read the next header
              try {
                // Field 2 of a foreign header is taken as its size. Example:
                // 'nd_control_rep:action=file;keyword=BTTConfig;size=120;lmd=x' while waiting for
                // BTRuleConfig discards 120 chars, then reads the next line.
                String[] allFields = clientMsg.split(";");
                String[] KeywithValue = allFields[2].toString().split("=");
                int size = Integer.parseInt(KeywithValue[1]);
                if (NDSys.getBCITrace() > 0)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid Content found on Socket of size" + size + "   For keyword :  " + keywordName);
                readInvalidFileContent(clientSocket, serverThread, size);
                
                //once Invalid bytes are read,we call again readAckRecord method
                readAckRecord(clientSocket, serverThread, keywordName);
              } catch (CriticalFileError cfe) {
                // A critical failure raised by the nested readAckRecord passes straight up.
                throw cfe;
              } catch (Exception e) {
                // Any other failure is logged and swallowed. This method then returns, and the
                // caller goes on to readFileContent with the size already held.
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Exception while callling readInvalidFileContent for the keyword :" + keywordName);
                NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "handleReadAckRecordBytes", "Exception occured while trying to read acknowlegdement record. For :" + keywordName, e);
              }
            }

          } else if(Server.ndMessageProtocol.isNewProtocolMessage(clientMsg))
          {
            NDListener.logBCITrace(Server.TestRunIDValue, clientMsg, "","Message received using new protocol...");
            // New-protocol messages arriving while a file is awaited are handled here. This branch
            // then calls readAckRecord again, so the expected file header is still read before
            // readFileContent runs.
            NDMessage ndMessage = Server.ndMessageProtocol.readMessage(clientMsg, clientSocket);
            // Ack messages are only logged. Every other new-protocol message is dispatched before
            // waiting for the file header again.
            boolean isAck = ndMessage.ndMessageHeader.getAck() == 1;
            if(isAck)
            {
              if(NDMessageHandler.ndMessageProtocolTraceLevel > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, clientMsg, "","Acknowledgement Message received from NDC");
            }
            else
            {
                NDMessageHandler.handleNDCMessage(ndMessage);
            }
            // Each line that is not the awaited header adds one more nested readAckRecord call,
            // until the header arrives or a read fails.
            readAckRecord(clientSocket, serverThread, keywordName);
          } else {
            if (NDSys.getBCITrace() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid message while waiting for filebased keyword header,Ignoring content" + clientMsg);
            // Unrecognised lines are dropped and the header is awaited again.
            readAckRecord(clientSocket, serverThread, keywordName);
          }
        }

        /**
         * Reads the bytes of file(whose content is not valid) of size = size, it just reads the bytes of file.
         * @param clientSocket
         * @param serverThread
         * @param size
         * @throws Exception
         */
    public static void readInvalidFileContent(Connection clientSocket, Thread serverThread, int size) throws Exception {
          // Discards exactly size chars from the connection in chunks and keeps nothing. Counts
          // are in chars as returned by readResponse.
          if (NDSys.bciTraceLevel > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "readInvalidFileContent Method Called");
          
    // The buffer is min(size, 8192). Example: size 20000 reads chunks of up to 8192, 8192 and
    // 3616. A size of 0 gives an empty buffer and skips the loop. A negative size fails here with
    // NegativeArraySizeException.
    char resBuffer[] = new char[Math.min(size, READ_BUFFER_SIZE)];
    int readOffset = 0;

          if (NDSys.bciTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "readInvalidFileContent: Size is :" + size);

    int remainingBytesOfFile = size;
    int read = 0;
    // Exceptions are logged inside the loop and rethrown, so a failure leaves the loop. Otherwise
    // the loop ends when readOffset reaches size.
    while (readOffset < size) {
      try {
        if (null != clientSocket  && null != serverThread ) {
          // Each call asks for no more than the remaining count, so skipping stops exactly at the
          // end of the foreign content and the next line stays in the stream.
          read = clientSocket.readResponse(resBuffer, 0, Math.min(remainingBytesOfFile, resBuffer.length));
          // Written for every chunk regardless of trace level.
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "readInvalidFileContent: Doing reading :"+ read);
          if (read < 0)
            throw new Exception("End of stream reached while reading invalid bytes");
          // readOffset and remainingBytesOfFile always sum to size, so the loop ends exactly when
          // nothing remains.
          readOffset += read;
          remainingBytesOfFile -= read;
        } else {
          throw new Exception ("Internal error occured: possible reasons could be clientSocket, bufferedReader, control thread or any of them are not available");
        }
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "readInvalidFileContent", "Exception while reading invalid bytes on socket. readByte=" + readOffset + " remainingBytesOfFile=" + remainingBytesOfFile, e);
        throw e;
      }
    }
    if (NDSys.bciTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid Bytes found of size : " +size+"read successfully");
  }

    /**
     * Fills keyword name, size and lmd of recievedFileBasedKeyword from a header line. Fields are
     * read by position (1 keyword, 2 size, 3 lmd), and each is applied only when its name matches.
     * A header with fewer fields throws, which is logged and rethrown.
     */
    private void parseFileMetadata(String clientMsg) throws Exception {
          if (NDSys.bciTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseFileMetadata Method Called");

      try {
            if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Before Decoding Client message : " + clientMsg);

            // The single-argument URLDecoder.decode uses the platform default charset, unlike the
            // UTF-8 decode in handleReadAckRecordBytes.
            clientMsg = URLDecoder.decode(clientMsg);

            if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Decoding Client message : " + clientMsg);

        String[] allFields = clientMsg.split(";");

        // If field 1 is not the keyword field, nothing is set and the sizes from the control
        // message stay in force.
        if (allFields[1].toString().trim().startsWith("keyword=")) {
          String[] KeywithValue = allFields[1].toString().split("=");
          // Only the text between the first and second '=' is used as each value.
          if ("keyword".equals(KeywithValue[0])) {
            recievedFileBasedKeyword.setKeywordName(KeywithValue[1]);
          }

          KeywithValue = allFields[2].toString().split("=");
          if ("size".equals(KeywithValue[0])) {
            // A size that is not an integer throws NumberFormatException, which the catch below
            // logs and rethrows, failing the fetch.
            recievedFileBasedKeyword.setSize(Integer.parseInt(KeywithValue[1]));
          }

          KeywithValue = allFields[3].toString().split("=");
          if ("lmd".equals(KeywithValue[0])) {
            recievedFileBasedKeyword.setLmd(KeywithValue[1]);
          }
        }
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "parseFileMetadata", "Exception while parsing client message for HTTPReqRepHdrCfgdLst keyword", e);
        throw e;
      }
    }

    /**
     * This reads Valid file content from socket and stores it in recievedFileBasedKeyword
     * @param clientSocket
     * @param serverThread
     * @throws Exception
     */
  private void readFileContent(Connection clientSocket, Thread serverThread) throws Exception {
          // Reads exactly the size from the header into a StringBuilder and stores the text in
          // recievedFileBasedKeyword. It must run after parseFileMetadata has set that size.
          if (NDSys.bciTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleKeywordFile Method Called");

    StringBuilder fileContent = new StringBuilder();
    // Example: size 10000 gives an 8192-char buffer and reads of up to 8192, then 1808. The buffer
    // is reused, and only the first read chars of each call are appended.
    char resBuffer[] = new char[Math.min(recievedFileBasedKeyword.getSize(), READ_BUFFER_SIZE)];
    int readOffset = 0;
    int remainingBytesOfFile = recievedFileBasedKeyword.getSize();
    int read = 0;

    // Loops until exactly the header's size has been read. A zero size skips the loop and leaves
    // the content empty. A negative read result throws an exception, which ends the loop.
    while (readOffset < recievedFileBasedKeyword.getSize()) {
      try {
        if (null != clientSocket  && null != serverThread ) {
          // The timeout is applied again before every chunk.
          clientSocket.setConnectionTimeOut(60000);
          read = clientSocket.readResponse(resBuffer, 0, Math.min(remainingBytesOfFile, resBuffer.length));
          if (read < 0)
            throw new Exception("End of stream reached before file content was read");
          // A zero-length read appends nothing and leaves the counters unchanged, so the loop
          // simply reads again.
          if (read > 0)
            fileContent.append(resBuffer, 0, read);
          readOffset += read;
        remainingBytesOfFile -= read;
        } else {
          throw new Exception ("Internal error occured: possible reasons could be clientSocket, bufferedReader, control thread or any of them are not available");
        }
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "readFileContent", "Exception while reading bytes on socket. readByte=" + readOffset + " remainingBytesOfFile=" + remainingBytesOfFile, e);
        throw e;
      }
    }
    
    // At trace level 2 and above, the entire file text is written to the trace.
    if (NDSys.bciTraceLevel >= 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bytes Read" +fileContent);

    // This text is what compareAndGetFileContents copies into the stored model and what
    // getFileContent later splits into lines.
    recievedFileBasedKeyword.setFileContent(fileContent.toString());
    // Dumping happens only after saveConfigFiles=1 arrived in an earlier field or message. The
    // name used is whatever the keyword model holds, since the reply header does not change it.
    if(enableFileDumping)
      dumpFilesBCISide(recievedFileBasedKeyword.getFileName(),recievedFileBasedKeyword.getFileContent());

  }
  
  /**
   * Accepts only 0 or 1. Any other number, or a non-number that makes parseInt throw, leaves
   * enableFileDumping as it was and logs the reason.
   */
  private void setFlagForDumpingFiles(String strKeywordValue) {
    try {
      if (strKeywordValue != null) {
        int temp = Integer.parseInt(strKeywordValue);
        if ((temp != 0) &&  (temp != 1)) {
          if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDFileBasedKeywordHandler: Not setting file dumping flag as value is invalid. Received Value = " + strKeywordValue + ". Default value will be used. Default value = " + enableFileDumping);
          return;
        } else {
          // 0 switches dumping off but keeps the filePath set earlier.
          if (temp == 0)
            enableFileDumping = false;
          else {
            enableFileDumping = true;
            // The folder sits under the ND home directory, and mkdir creates only the last path
            // level.
            filePath=NDSys.getNDHome()+"/configFiles";
            try {
              File file = new File(filePath);
              if (!file.exists())
                file.mkdir();
            } catch (Exception e) {
              NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "setFlagFordumpingFiles", "Error in creating directory for dumping files due to exception "+ e +"." );
            }
          }
              
          if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDFileBasedKeywordHandler: Setting file dumping flag  Value = " + enableFileDumping);
        } 
      } else {
        if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDFileBasedKeywordHandler: Not setting file dumping flag as value is invalid. Received Value = " + strKeywordValue + ". Default value will be used. Default value = " + enableFileDumping);
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "setFlagFordumpingFiles", "Error in setting file dumping flag due to exception "+ ex +". Received Value = "+ strKeywordValue +". Previous value will be used. Prev value = "+ enableFileDumping +"" );
    }
  }
    
    /**
     * Writes one copy of a fetched file under filePath, named after the last '/'-separated part of
     * its file name plus an increasing suffix. Example: 'cfg/bt/rules.txt' with the counter at 4
     * becomes filePath/rules.txt_5. Failures are logged and do not affect the fetch.
     */
    private void dumpFilesBCISide(String fileName, String fileContent) {
      try {
        // Pre-increment, so numbering starts at 1 and each dump gets a new number across all
        // handlers.
        int num = ++currentFileNumber;
        if(fileName.contains("/")) {
          String[] fullFileName = null;
          fullFileName = fileName.split("/");
          fileName= fullFileName[fullFileName.length-1];
        }

        String newNameOfFile=filePath+"/"+fileName+"_"+num;
        File file = new File(newNameOfFile);
        // FileOutputStream creates the target file or truncates an existing one with the same
        // name.
        FileOutputStream fos = new FileOutputStream(file);
        // getBytes uses the platform default charset. The stream is closed even on an exception.
        try {
          fos.write(fileContent.getBytes());
          fos.flush();
        } finally {
          fos.close();
        }
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDFileBasedKeywordHandler", "dumpFilesBCISide", "Error in dumping file "+fileName+" due to exception "+ e +"." );    
      }
      
    }
  

}
