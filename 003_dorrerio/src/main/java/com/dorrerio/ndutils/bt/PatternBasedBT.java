/*
 * Compiles configured URL, query-parameter, HTTP-method and header patterns into two byte-indexed
 * transition tables, then walks request data through them to find a business transaction id.
 * generatePatternBasedBTStateMachine parses "4|", "5|" and "7|" lines into a PatternBasedBTDTO.
 * createStateMachineTable and createStateMachineTableforHeader then fill the tables from that
 * DTO's rule list, so the DTO must be set before either builder runs. getBTIDFromURL walks the URL
 * and hands off to matchSingleParameter and matchMethod at wildcard or method-flagged states,
 * falling back to ids on the plain URL end. getBTIDFromHeader refines a found id by walking its
 * decimal digits followed by a header value; main runs the same steps offline over a log file and
 * prints ids or pass/fail counts.
 */
package com.dorrerio.ndutils.bt;

import com.dorrerio.commons.tags.NDTag;
import com.dorrerio.ndutils.IConstants;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.tag.NDTransactionTagsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Both tables use the byte value as the row and the state number as the column, and a cell holds
 * the next state. A 0 cell means no transition, because state 0 is only ever the root and new
 * states are numbered from 1 upward.
 */
public class PatternBasedBT {
  /**
   * Rows 32 to 127 hold transitions for printable bytes, and rows 17 to 20 are reused as per-state
   * flag and result rows, since no walked byte can fall below 32. The column count starts at the
   * DTO's max state and grows in steps of 128.
   */
  private short[][] stateMachine = null;
  /**
   * Keyed by a decimal BT id (or parent id) followed by a header value. It starts at 128 columns
   * and grows the same way as stateMachine.
   */
  private short[][] stateMachineforHeader = null;

  /**
   * Row indexes below the printable range, read as per-state cells. EXACTMATCH and STARTWITHMATCH
   * hold a transaction id that ends at that state, SKIPFLAG marks a state followed by a '*'
   * wildcard, and HTTPMETHOD marks a state from which an HTTP method chain continues.
   */
  private static final short EXACTMATCH = 17;
  private static final short STARTWITHMATCH = 18;
  private static final short SKIPFLAG = 19;
  private static final short HTTPMETHOD = 20;

  private static final byte EXACT_MATCH_MODE = 0;
  private static final byte STARTS_WITH_MODE = 1;
 	/**
 	 * Id given to rules whose exclude mode field is not 0, in place of any configured id.
 	 */
 	public static final short BT_PATTERN_BASED_EXCLUDE_ID = -2;
  /**
   * Lookups in this class return the literal -1, equal to this value, when nothing matches.
   */
  public static final short BT_PATTERN_BASED_NOT_FOUND_ID = -1;




  //Used in main
  private String inputPatternOptionsFile;
  /**
   * Read by parseLogFileAndFindTransaction: in mode "0" each line is url?params?method?header,
   * otherwise expectedId,url,params,method.
   */
  private String inputLogPatternFile;
  private String inputURL;
  private int debugLevel = 0;
  /**
   * When false, parseLogFileAndFindTransaction returns before opening the log file.
   */
  private boolean isToReadFromFile = true;
  /**
   * Holds the skip count, the max state and the rule list; both table builders and getBTIDFromURL
   * read it, so it must be set first.
   */
  private PatternBasedBTDTO patternBasedBTDTO;

  /**
   * Set from args[5] in main; "0" selects the occurrence report, and any other value selects the
   * pass/fail comparison.
   */
  private static String mode;

  /**
   * Static tallies of comparison mode, printed at the end of main.
   */
  private static int passCount = 0;

  private static int failCount = 0;

  /**
   * Raised to the highest BT id or parent id seen while parsing rules. It is static, so it carries
   * over across every parse in the process and never goes down.
   */
  public static int maxBtId = 1;

  /**
   * Set by main; it makes logDebug and logError return without logging.
   */
  private boolean isFromMain = false;

  // to fetch pattern data from pattern file and store it in patternbasedbto
  private boolean fetchDataFromFile() {
    // Reads the whole options file into one string in 1024-byte chunks, and the finally block
    // closes the stream even if a read fails.
    try {
      File file = new File(inputPatternOptionsFile);
      FileInputStream fis = new FileInputStream(file);
      byte[] byteBuffer = new byte[1024];
      int noOfbytesRead = -1;
      StringBuffer strData = new StringBuffer();

      try {
        while ((noOfbytesRead = fis.read(byteBuffer)) != -1) {
          strData.append(new String(byteBuffer, 0, noOfbytesRead));
        }
      } finally {
        fis.close();
      }

      // The regex is an escaped newline, so the text is split on '\n' into one entry per line.
      String data[] = strData.toString().split("\\\n");
      // The returned instance already has its own tables built, but only its DTO is kept here, so
      // the caller must build this object's tables afterwards, as main does.
      PatternBasedBT patternBasedBT = PatternBasedBT.generatePatternBasedBTStateMachine(data);
      if (patternBasedBT != null)
        patternBasedBTDTO = patternBasedBT.getPatternBasedBTDTO();
      // True only when at least one rule line was valid, since generatePatternBasedBTStateMachine
      // returns null otherwise and the field then keeps its previous value.
      return patternBasedBTDTO != null;
    } catch (Exception ex) {
      if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to fetchDataFromFile...", ex);
    }
    return false;
  }

  // add data in pattern based dto
  public static PatternBasedBT generatePatternBasedBTStateMachine(String[] data) {

    ArrayList<PatternBasedBTDefinition> businessTrasactionList = new ArrayList<PatternBasedBTDefinition>();
    PatternBasedBT patternBasedBT = new PatternBasedBT();
    PatternBasedBTDTO patternBasedBTDTOTmp = new PatternBasedBTDTO();

    // Lines are recognised by prefix only; any line not starting with "#", "4|", "5|" or "7|" is
    // ignored without a message.
    for (String line : data) {

      if (line.startsWith("#"))
        continue;
      else if (line.startsWith("4|")) // no of skip char
      {
        // A "4|" line sets how many leading bytes to skip in every pattern and in every URL looked
        // up; a missing or non-numeric value gives 0.
        String[] tempDataArray = line.split("\\|");
        int skipChars = 0;
        try {
          if (tempDataArray.length >= 2)
            skipChars = Integer.parseInt(tempDataArray[1].trim());
        } catch (Exception e) {
          skipChars = 0;
          if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to generatePatternBasedBTStateMachine...", e);
        }
        patternBasedBTDTOTmp.setNoOfskipChar(skipChars);
      } else if (line.startsWith("5|")) // max state
      {
        String[] tempDataArray = line.split("\\|");
        // Defaults to 128 columns when the "5|" value is missing or not a number. This is only the
        // starting width, because the builders grow the table past it.
        int maxState = 128;
        try {
          if (tempDataArray.length >= 2)
            maxState = Integer.parseInt(tempDataArray[1].trim());
        } catch (NumberFormatException e) {
          maxState = 128;
        }
        patternBasedBTDTOTmp.setMaxState(maxState);
      } else if (line.startsWith("7|")) // BT rule line
      {
        String[] tempDataArray = line.split("\\|");
        // Rule lines need at least six fields, from the "7" tag through the exclude mode; shorter
        // lines are traced and dropped.
        if (tempDataArray.length >= 6)
        {
          PatternBasedBTDefinition patternBasedBTDefinition = createAndGetPatternBasedBTDefinition(tempDataArray);
          if (patternBasedBTDefinition != null) // if everything is ok
            businessTrasactionList.add(patternBasedBTDefinition);
          else {
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "Invalid pattern based line - " + line);
          }
        } else
        {
          if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid pattern based line - " + line);
        }

      }
    } // end of for

    // The DTO is attached even when no rule is valid, but the caller then receives null and never
    // sees it.
    patternBasedBT.setPatternBasedBTDTO(patternBasedBTDTOTmp);

    patternBasedBTDTOTmp.setPatternBasedBTDefinitionList(businessTrasactionList);

    if (businessTrasactionList.size() == 0)
      return null;

    // Both builders read the DTO set just above, so this order is required.
    patternBasedBT.createStateMachineTable();
    patternBasedBT.createStateMachineTableforHeader();
    return patternBasedBT;
  }

  /**
   * Field layout after the "7" tag: 1 name, 2 BT id, 3 match type, 4 pattern, 5 exclude mode, 6
   * pattern mode, 7 parameter, 8 HTTP method, 9 header name=value, 10 parent BT id, 11 async flag,
   * 12 self rule id, 13 parent rule id, 14 tags. Returns null when a required field is bad, and
   * the caller then logs the line as invalid.
   */
  private static PatternBasedBTDefinition createAndGetPatternBasedBTDefinition(String[] tempDataArray) {
    try {
      PatternBasedBTDefinition patternBasedBTDefinition = new PatternBasedBTDefinition();
      patternBasedBTDefinition.setTransactionName(tempDataArray[1].trim());

      byte excludeMode = 0;
      try {
        // A non-numeric exclude mode rejects the whole rule rather than defaulting.
        excludeMode = Byte.parseByte(tempDataArray[5].trim());
      } catch (Exception e) {
        excludeMode = 0;
        if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to createAndGetPatternBasedBTDefinition...",
                  e);
        return (null);
      }

      short transactionId = BT_PATTERN_BASED_EXCLUDE_ID;

      // Mode =1 means exclude rule, In exclude rule if tx_id is configured then ignore it
      if (excludeMode == 0) {
        try {
          transactionId = Short.parseShort(tempDataArray[2].trim());
          if (transactionId == 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "", "",
                    " Invalid Configuration ," + "BT Id is Configured Zero, This Rule has been discarded " );
            return null;
          }
          if (transactionId > maxBtId) {
            maxBtId = transactionId;
          }
        } catch (Exception e) {
          if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
            NDListener.logBCIError(Server.TestRunIDValue, "", "",
                    "Unable to createAndGetPatternBasedBTDefinition...", e);
          return (null);
        }
      }
      patternBasedBTDefinition.setBusinessTransactionId(transactionId);

      byte matchType = 0;
      try {
        // A non-numeric match type defaults to 0, which the builders store as an exact-match id;
        // other values are stored as starts-with.
        matchType = Byte.parseByte(tempDataArray[3].trim());
      } catch (Exception e) {
        matchType = 0;
      }

      try {
        // Pattern mode 0 is URL only, 1 adds a parameter, 2 adds an HTTP method and 3 adds both; a
        // missing or bad field gives 0.
        patternBasedBTDefinition.setPatternMode(Byte.parseByte(tempDataArray[6].trim()));
      } catch (Exception e) {
        patternBasedBTDefinition.setPatternMode((byte) 0);
      }

      patternBasedBTDefinition.setMatchType(matchType);
      patternBasedBTDefinition.setPattern(tempDataArray[4].trim());

      try {
        // Parameter rules are compiled as the URL pattern followed by "*param*", so "/x" with
        // parameter "id" becomes "/x*id*". The wildcard state after "/x" is where getBTIDFromURL
        // hands the query string to matchSingleParameter.
        if ("1".equals(tempDataArray[6].trim())) {
          patternBasedBTDefinition.setPattern(patternBasedBTDefinition.getPattern() + "*" + tempDataArray[7] + "*");
        }
        if ("2".equals(tempDataArray[6].trim())) {
          patternBasedBTDefinition.setHttpMethod(tempDataArray[8]);
        }
        if ("3".equals(tempDataArray[6].trim())) {
          patternBasedBTDefinition.setPattern(patternBasedBTDefinition.getPattern() + "*" + tempDataArray[7] + "*");
          patternBasedBTDefinition.setHttpMethod(tempDataArray[8]);
        }
      } catch (Exception e) {
        patternBasedBTDefinition.setPatternMode((byte) 0);
      }

      try {

        // "NA", "-" or an empty field means no header value. Otherwise "name=value" is split at
        // '=', and a bare name gives a null value. A missing field 9 sets the name to "NA", which
        // createStateMachineTableforHeader skips.
        if ("NA".equals(tempDataArray[9].trim()) || "-".equals(tempDataArray[9].trim())
                || "".equals(tempDataArray[9].trim())) {
          patternBasedBTDefinition.setBTHeaderValue(null);

        } else {
          String[] tempDataArray1 = tempDataArray[9].trim().split("=");
          patternBasedBTDefinition.setBTHeaderName(tempDataArray1[0]);
          if (tempDataArray1.length > 1) {
            patternBasedBTDefinition.setBTHeaderValue(tempDataArray1[1]);
          } else {
            patternBasedBTDefinition.setBTHeaderValue(null);
          }
        }
      } catch (Exception e) {
        patternBasedBTDefinition.setBTHeaderName("NA"); // for excluding null checking
        patternBasedBTDefinition.setBTHeaderValue(null);
      }

      try {
        // setting parent id

        short transactionId_header = IConstants.DEFAULT_PARENT_ID;
        // A numeric parent id links this rule to header lookups under that parent, and a
        // non-numeric one rejects the rule. A missing field 10 leaves the default parent.
        if ("NA".equals(tempDataArray[10].trim()) || "-".equals(tempDataArray[10].trim())
                || "".equals(tempDataArray[10].trim())) {
          patternBasedBTDefinition.setParentBTId(IConstants.DEFAULT_PARENT_ID);

        } else {
          try {
            transactionId_header = Short.parseShort(tempDataArray[10].trim());

            patternBasedBTDefinition.setParentBTId(transactionId_header);
            if (transactionId_header > maxBtId) {
              maxBtId = transactionId_header;
            }
          } catch (Exception e) {
            if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
              NDListener.logBCIError(Server.TestRunIDValue, "", "",
                      "Unable to createAndGetPatternBasedBTDefinition...", e);
            return (null);
          }

        }

      } catch (Exception e) {
        patternBasedBTDefinition.setParentBTId(IConstants.DEFAULT_PARENT_ID);
      }

      // Any configured parent makes this a header-child rule, which createStateMachineTable leaves
      // out of the URL table.
      if (patternBasedBTDefinition.getParentBTId() != IConstants.DEFAULT_PARENT_ID.shortValue()) {
        patternBasedBTDefinition.setHeaderChildRule(true);
      }
      // parent id should not be same as bt id

      if (patternBasedBTDefinition.getParentBTId() == patternBasedBTDefinition.getBusinessTransactionId()) {
        if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "", "",
                  "Unable to createAndGetPatternBasedBTDefinition...");
        return (null);
      }

      int isTranxAsync = 0;

      try {
        // Async is true only when field 11 parses to exactly 1; an absent or non-numeric field
        // gives false.
        if (tempDataArray.length >= 12) {
          isTranxAsync = Integer.parseInt(tempDataArray[11]);
          patternBasedBTDefinition.setTranxAsync(isTranxAsync == 1);
        } else {
          patternBasedBTDefinition.setTranxAsync(false);
        }
      } catch (Exception e) {
        patternBasedBTDefinition.setTranxAsync(false);
      }

      // Rule ids and tags are optional; their parse failures are logged and the definition is
      // still returned.
      if (tempDataArray.length > 12) {
        try {
          patternBasedBTDefinition.setSelfRuleId(Integer.parseInt(tempDataArray[12]));
        } catch (Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set the self rule id. ", e);
        }
      }

      if (tempDataArray.length > 13) {
        try {
          patternBasedBTDefinition.setParentRuleId(Integer.parseInt(tempDataArray[13]));
        } catch (Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set the parent rule id", e);
        }
      }
      if (tempDataArray.length > 14) {
        try {
          ArrayList<NDTag> list = NDTransactionTagsManager.parseTransactionTags(tempDataArray[14], "bTRule");

          patternBasedBTDefinition.setListOfTags(list);

          return patternBasedBTDefinition;
        } catch (Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set the list of tags in btPatternRule",
                    e);
          return patternBasedBTDefinition;
        }
      }
      return patternBasedBTDefinition;
    } catch (Exception e) {
      if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to createAndGetPatternBasedBTDefinition...", e);
      return null;
    }
  }

  /**
   * Inserts every non-header-child pattern into one shared trie. nextState is a single counter
   * across all patterns, so each new state gets a fresh column and shared prefixes reuse existing
   * states. Example with 0 skip chars: "/a" makes '/' go from 0 to 1 and 'a' from 1 to 2, with
   * EXACTMATCH[2] holding its id. A later "/b" reuses state 1 and adds 'b' from 1 to 3.
   */
  private void createStateMachineTable() {

    stateMachine = new short[128][patternBasedBTDTO.getMaxState()];
    int i = 0;
    short nextState = 0;

    short curState = 0;

    ArrayList<PatternBasedBTDefinition> businessTrasactionList = patternBasedBTDTO.getpatternBasedBTDefinitionList();

    for (PatternBasedBTDefinition bto : businessTrasactionList) {
      if (bto.isHeaderChildRule()) {
        continue; // header Child Not required for State Machine
      }
      String pattern = bto.getPattern();
      if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started createStateMachineTable method ..."
                + " Processing bto = " + bto.getPattern());

      byte byteArray[] = pattern.getBytes();

      // The first noOfskipChar bytes of every pattern are not compiled. getBTIDFromURL skips the
      // same count in the URL, so the two stay aligned.
      i = patternBasedBTDTO.getNoOfskipChar();

      curState = 0;

      for (; i < byteArray.length; i++) {
        short curVal = 0;
        byte currentChar = byteArray[i];

        // A non-printable byte stops the pattern where it is; states already added for its prefix
        // stay in the table without an id.
        if (!isCharInPrintableRange(currentChar)) {
          if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started createStateMachineTable method ..."
                    + " Given Pattern " + bto.getPattern() + " is not in printable range. So neglecting given pattern");
          break;
        }
        if (currentChar == '*') {

          if (i == byteArray.length - 1) {
            // trailing '*': mark the current state as the end of the pattern
            if (stateMachine[STARTWITHMATCH][curState] != 0) {
              if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started createStateMachineTable method ..."
                        + " Already a transaction with id = " + stateMachine[STARTWITHMATCH][curState]
                        + " exists for given pattern " + bto.getPattern()
                        + ", so now updating it with new Transaction ID :" + bto.getBusinessTransactionId());
            }

            // A trailing '*' sets the exact id for any match type, so a URL ending right here also
            // matches, and sets starts-with only for type 1. Mode 2 and 3 rules keep their id on
            // the method chain instead.
            if (bto.getPatternMode() < 2) {
              stateMachine[EXACTMATCH][curState] = bto.getBusinessTransactionId();
            }

            if ((bto.getMatchType() == 1) && (bto.getPatternMode() < 2)) {
              stateMachine[STARTWITHMATCH][curState] = bto.getBusinessTransactionId();
            }

            break;
          } else {
            // An inner '*' consumes the following byte as the next pattern byte and flags the
            // current state, so at lookup the URL may hold any run of bytes between the prefix and
            // that byte. Example: "/a*c" gives '/' from 0 to 1, 'a' from 1 to 2, SKIPFLAG[2]=1,
            // then 'c' from 2 to 3.
            currentChar = byteArray[++i];

            if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                      "Started createStateMachineTable method ..." + " Found * so skipping it."
                              + " Processing next character at index = " + i + ", character = " + ((char) currentChar));

            stateMachine[SKIPFLAG][curState] = 1;
          }
        }
        // Copying value in next state
        curVal = stateMachine[currentChar][curState];

        // No edge exists yet for this byte, so the next state number is allocated. The edge is
        // written before growing, which works because curState is already a valid column; growing
        // then makes room for the new column.
        if (curVal == 0) {
          nextState++;
          stateMachine[currentChar][curState] = nextState;
          // Growing copies all 128 rows into a table that is 128 columns wider.
          if (nextState >= stateMachine[0].length) {
            stateMachine = copyAndIncSizeOfStateMachine();

            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Growing stateMachine ..." + " Length of new array: "
                    + "Rows:" + stateMachine.length + ", Cols:" + stateMachine[0].length);
          }

          if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started createStateMachineTable method ..."
                    + " current char " + ((char) currentChar) + " [" + curState + "] =" + nextState);
          curState = nextState;
        } else
          curState = curVal;

        // At the last byte of the pattern, type 0 stores the id as exact and any other type as
        // starts-with, unless a method chain follows (mode 2 or 3).
        if (i == byteArray.length - 1) {
          if (bto.getMatchType() == 0) {
            short stateValue = stateMachine[EXACTMATCH][curState];

            if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started createStateMachineTable method ..."
                      + " Start Match is found " + EXACTMATCH + " for state: " + curState + " TXID "
                      + bto.getBusinessTransactionId());

            if (bto.getPatternMode() < 2) {
              stateMachine[EXACTMATCH][curState] = bto.getBusinessTransactionId();
            }

          } else {
            short stateValue = stateMachine[STARTWITHMATCH][curState];
            if (stateValue != 0 && stateValue != 0) {
              if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started createStateMachineTable method ..."
                        + " Already a transaction " + stateValue + " exists for given pattern " + bto.getPattern()
                        + ", so now updating it with new Transaction ID :" + bto.getBusinessTransactionId());
            }
            if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started createStateMachineTable method ..."
                      + " Start Match is found" + STARTWITHMATCH + " for state: " + curState + " TXID "
                      + bto.getBusinessTransactionId());
            if (bto.getPatternMode() < 2) {
              stateMachine[STARTWITHMATCH][curState] = bto.getBusinessTransactionId();
            }
          }
        }
      }

      // Method rules flag the URL end state and continue the trie with the method bytes, storing
      // the id at the method's last byte; for example, "/a" with "GET" ends at the state reached
      // after 'T'.
      if (bto.getPatternMode() >= 2) {
        stateMachine[HTTPMETHOD][curState] = 1;
        byte methodByteArray[] = bto.getHttpMethod().getBytes();
        for (i = 0; i < methodByteArray.length; i++) {
          short curVal = 0;
          byte currentChar = methodByteArray[i];
          if (!isCharInPrintableRange(currentChar)) {
            if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started createStateMachineTable method ..."
                      + " Given Pattern " + bto.getPattern() + " is not in printable range. So neglecting given pattern");
            break;
          }
          // Copying value in next state
          curVal = stateMachine[currentChar][curState];
          if (curVal == 0) {
            nextState++;
            stateMachine[currentChar][curState] = nextState;
            if (nextState >= stateMachine[0].length) {
              stateMachine = copyAndIncSizeOfStateMachine();

              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Growing stateMachine ..."
                      + " Length of new array: " + "Rows:" + stateMachine.length + ", Cols:" + stateMachine[0].length);
            }

            if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started createStateMachineTable method ..."
                      + " current char " + ((char) currentChar) + " [" + curState + "] =" + nextState);
            curState = nextState;
          } else
            curState = curVal;

          if (i == methodByteArray.length - 1) {
            if (bto.getMatchType() == 0) {
              short stateValue = stateMachine[EXACTMATCH][curState];

              if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started createStateMachineTable method ..."
                        + " Start Match is found " + EXACTMATCH + " for state: " + curState + " TXID "
                        + bto.getBusinessTransactionId());
              stateMachine[EXACTMATCH][curState] = bto.getBusinessTransactionId();
            } else if (bto.getMatchType() == 1) {
              stateMachine[STARTWITHMATCH][curState] = bto.getBusinessTransactionId();
            }
          }
        }
      }
    }
  }

  /**
   * Builds the header trie from every rule whose header name is not "NA". The key is the parent BT
   * id when one is set, else the rule's own id, written in decimal and followed by the header
   * value, and the rule's own id is stored at the key's end. Example: own id 12, parent 5 and
   * value "abc" give key "5abc", with EXACTMATCH = 12 at its last state for match type 0. Because
   * keys begin with an id, a lookup only finds rules filed under the id it is given.
   */
  private void createStateMachineTableforHeader() {

    stateMachineforHeader = new short[128][128];
    int i = 0;
    short nextState = 0;
    short curState = 0;

    PatternBasedBTDefinition bto;
    short lastTxID;
    ArrayList<PatternBasedBTDefinition> businessTrasactionList1 = patternBasedBTDTO.getpatternBasedBTDefinitionList();
    for (Iterator<PatternBasedBTDefinition> iterator = businessTrasactionList1.iterator(); iterator.hasNext();) {
      bto = iterator.next();
      if ("NA".equals(bto.getBTHeaderName().trim())) {
        continue;
      }

      lastTxID = bto.getBusinessTransactionId();

      short lastTxBTId = lastTxID;
      String header = bto.getBTHeaderValue();

      if (bto.getParentBTId() != IConstants.DEFAULT_PARENT_ID.shortValue()) {// if a parent bt id is configured
        lastTxBTId = bto.getParentBTId();// then use it instead of own bt id
      }

      String headerPattern = lastTxBTId + header;

      curState = 0;

      if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started createstateMachineforHeaderTable method ..."
                + " Processing bto = " + header);

      byte headerbyteArray[] = headerPattern.getBytes();

      for (i = 0; i < headerbyteArray.length; i++) {
        short curVal = 0;
        byte currentChar = headerbyteArray[i];

        if (!isCharInPrintableRange(currentChar)) {
          if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started createstateMachineforHeaderTable method ..."
                    + " Given Pattern " + header + " is not in printable range. So neglecting given pattern");

          break;
        }
        // Copying value in next state
        curVal = stateMachineforHeader[currentChar][curState];
        if (curVal == 0) {
          nextState++;
          stateMachineforHeader[currentChar][curState] = nextState;
          if (nextState >= stateMachineforHeader[0].length) {
            stateMachineforHeader = copyAndIncSizeOfstateMachineforHeader();

            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Growing stateMachineforHeader ..."
                    + " Length of new array: " + "Rows:" + stateMachineforHeader.length + ", Cols:"
                    + stateMachineforHeader[0].length);
          }

          if (NDBTMonitor.getBtMonitorTraceLevel() > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                    "Started createstateMachineforHeaderTable method ..." + " current char " + ((char) currentChar) + " ["
                            + curState + "] =" + nextState);
          }
          curState = nextState;
        } else
          curState = curVal;

        // Match types other than 0 and 1 store no id here.
        if (i == headerbyteArray.length - 1) {
          if (bto.getMatchType() == 0) {
            stateMachineforHeader[EXACTMATCH][curState] = lastTxID;
          } else if (bto.getMatchType() == 1) {

            stateMachineforHeader[STARTWITHMATCH][curState] = lastTxID;
          }

          if (NDBTMonitor.getBtMonitorTraceLevel() > 1) {

            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started createstateMachineforHeaderTable method ..."
                    + " Start Match is found " + EXACTMATCH + " for state: " + curState + " TXID ");

          }
        }
      }
    } // for End
  }

  /**
   * Same growth as copyAndIncSizeOfStateMachine applied to the header table: all 128 rows are
   * kept, 128 columns are added and the old cells are copied.
   */
  private short[][] copyAndIncSizeOfstateMachineforHeader() {
    short stateMachineTmp[][] = new short[128][stateMachineforHeader[0].length + 128];

    if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started copyAndIncSizeOfStateMachineforHeader method ..."
              + " current length - " + stateMachineforHeader[0].length + " is growing to - " + stateMachineTmp[0].length);

    for (int i = 0; i < stateMachineforHeader.length; i++)
      for (int j = 0; j < stateMachineforHeader[0].length; j++)
        stateMachineTmp[i][j] = stateMachineforHeader[i][j];
    return stateMachineTmp;
  }

  /**
   * Walks the decimal text of lastTxId from the root, and any digit without an edge returns -1.
   * After the last digit, the header value continues the walk in matchHeader, and a null or blank
   * header returns -1. Example: lastTxId 5 and header "abc" reach the state for "5", then look up
   * "abc" from there.
   */
  public short getBTIDFromHeader(short lastTxId, String header) {
    short lastTxID = -1;
    byte byteArray[] = Short.toString(lastTxId).getBytes();

    short nextState = 0;
    int i = 0;
    short value = 0;
    if (null == header)
      return -1;
    while (i < byteArray.length) {
      byte curChar = byteArray[i];

      if (!isCharInPrintableRange(curChar)) {

        if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started getBTIDFromURL method ..." + " Given Pattern"
                  + lastTxId + "is not in printable range. So neglecting given pattern");

        lastTxID = -1;
        break;
      }
      // Start Match and Exact match
      value = stateMachineforHeader[curChar][nextState];
      if (value != 0) {
        if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                  "Started getBTIDFromURL method ..." + " Value is found for current char:" + ((char) curChar)
                          + " value  " + value);

        if (i == byteArray.length - 1) {
          if (null == header || "".equals(header.trim())) { // in case when no header value is given

            return -1;
          }
          return matchHeader(nextState, value, header);
        }
      }

      else {
        return -1;
      }
      nextState = value;
      i++;
    }
    return lastTxID;
  }

  /**
   * Continues from state value through the header bytes; the incoming nextState is ignored. Only
   * the last byte's state is checked, exact before starts-with, so the header must end exactly
   * where a stored key ends. A byte with no edge returns -1, and a non-printable byte also ends
   * with -1.
   */
  public short matchHeader(short nextState, short value, String header) {
    short lastTxID = -1;
    byte byteArray[] = header.getBytes();
    nextState = value;
    int i = 0;
    short idmatchstate = value;
    while (i < byteArray.length) {
      byte curChar = byteArray[i];

      if (isCharInPrintableRange(curChar)) {
        // Start Match and Exact match
        value = stateMachineforHeader[curChar][nextState];
        if (value != 0) {
          if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started getBTIDFromURL method ..."
                    + " Value is found for current char:" + ((char) curChar) + " value  " + value);

          if (i == byteArray.length - 1) {
            if (stateMachineforHeader[EXACTMATCH][value] != 0) {
              return stateMachineforHeader[EXACTMATCH][value];
            }
            if (stateMachineforHeader[STARTWITHMATCH][value] != 0) {
              return stateMachineforHeader[STARTWITHMATCH][value];
            }

            return -1;

          }
        }

        else {
          return -1;
        }
        nextState = value;
        i++;

      } else {

        if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started getBTIDFromURL method ..." + " Given Pattern"
                  + header + "is not in printable range. So neglecting given pattern");

        break;
      }

    }
    return lastTxID;
  }

  /**
   * Accepts bytes 32 to 127 only. Java bytes are signed, so bytes of 0x80 and above, such as UTF-8
   * multibyte sequences, are negative and rejected. This range also keeps the flag rows 17 to 20
   * from ever being walked as transitions.
   */
  private boolean isCharInPrintableRange(byte currentChar) {
    if ((currentChar > 31) && (currentChar < 128))
      return true;

    if (NDBTMonitor.getBtMonitorTraceLevel() > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started isCharInPrintableRange method ..."
              + " Given Character " + ((char) currentChar) + " is not in range.");

    return false;
  }

  /**
   * Returns a copy of the URL table with all 128 rows and 128 more columns; the caller must assign
   * it back to stateMachine.
   */
  private short[][] copyAndIncSizeOfStateMachine() {
    short stateMachineTmp[][] = new short[128][stateMachine[0].length + 128];

    if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started copyAndIncSizeOfStateMachine method ..."
              + " current length - " + stateMachine[0].length + " is growing to - " + stateMachineTmp[0].length);

    for (int i = 0; i < stateMachine.length; i++)
      for (int j = 0; j < stateMachine[0].length; j++)
        stateMachineTmp[i][j] = stateMachine[i][j];
    return stateMachineTmp;
  }

  /**
   * These overloads pass null for parameters and method, which turns off parameter matching and
   * method matching.
   */
  public short getBTIDFromURL(String url) {
    return getBTIDFromURL(url, null);
  }

  public short getBTIDFromURL(String url, String parameters) {
    return getBTIDFromURL(url, parameters, null);
  }

  /**
   * Walks the URL from byte noOfskipChar and keeps the latest starts-with id seen as the fallback
   * result. skipIdx is the most recent wildcard state and matchedAfterSkip counts bytes matched
   * since it, so a miss after a wildcard backs up and retries instead of failing. At the last URL
   * byte, the end state decides the result in this order: query parameters if it is a wildcard
   * state, then an HTTP method chain, exact, starts-with, then the fallback.
   */
  public short getBTIDFromURL(String url, String parameters, String method) {
    short lastTxID = -1;

    byte byteArray[] = url.getBytes();

    short nextState = 0;
    int i = patternBasedBTDTO.getNoOfskipChar();

    byte curChar;
    short value = 0;

    short skipIdx = 0;
    short matchedAfterSkip = 0;

    while (i < byteArray.length) {
      curChar = byteArray[i];
      // if a character is not in printable range then neglect given url
      if (!isCharInPrintableRange(curChar)) {

        if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started getBTIDFromURL method ..." + " Given Pattern"
                  + url + "is not in printable range. So neglecting given pattern");

        lastTxID = -1;
        break;
      }

      // Start Match and Exact match
      value = stateMachine[curChar][nextState];
      if (value == 0) {
        // With no wildcard behind the walk, a miss ends it: a method-flagged state tries the
        // method first, and otherwise the best starts-with id so far is returned.
        if (stateMachine[SKIPFLAG][nextState] == 0 && skipIdx == 0) {
          if (stateMachine[HTTPMETHOD][nextState] != 0) { // in case when method is configured for BT
            return checkIfURLOnlyPatternExists(matchMethod(nextState, nextState, method, lastTxID), nextState);
          }
          return lastTxID;
        }
        // Example for "/a*c" (states 1, 2, 3 as built above) and URL "/abc": 'a' reaches wildcard
        // state 2, 'b' misses there and is skipped with the state kept at 2, then 'c' reaches 3 at
        // the last byte and EXACTMATCH[3] is returned.
        if (stateMachine[SKIPFLAG][nextState] != 0)
          skipIdx = nextState;

        // When the miss follows partial matching past the wildcard, i backs up by the matched
        // count. The i++ below then resumes one byte after where that partial match began, from
        // the wildcard state.
        if (skipIdx != nextState)
          i = i - matchedAfterSkip;

        {
          matchedAfterSkip = 0;
        }

        nextState = skipIdx;

        // A last byte that misses is absorbed by the wildcard, and the parameters are then matched
        // from the wildcard state.
        if (i == byteArray.length - 1) {
          if (null != parameters) { // in case when urlParams are given
            return checkIfURLOnlyPatternExists(matchSingleParameter(nextState, nextState, parameters, lastTxID, method),
                    nextState);
          }
          return lastTxID;
        }
        i++;
      } else {
        if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                  "Started getBTIDFromURL method ..." + " Value is found for current char:" + ((char) curChar)
                          + " value  " + value);

        // At the last byte, a wildcard end state with parameters goes to parameter matching first,
        // then the method chain, then the plain URL ids on this state.
        if (i == byteArray.length - 1) { // exact match at end to use skip character possibility

          if (stateMachine[SKIPFLAG][value] != 0 && null != parameters) { // if skip is found and url params are
                                                                           // configured then match url param
            return checkIfURLOnlyPatternExists(
                    checkMethodFallbackAfterParam(
                            matchSingleParameter(nextState, value, parameters, lastTxID, method), value, nextState,
                            method),
                    value);
          }
          if (stateMachine[HTTPMETHOD][value] != 0) {
            return checkIfURLOnlyPatternExists(matchMethod(nextState, value, method, lastTxID), value);
          } else if (stateMachine[EXACTMATCH][value] != 0) {
            return stateMachine[EXACTMATCH][value];
          } else if (stateMachine[STARTWITHMATCH][value] != 0) {
            return stateMachine[STARTWITHMATCH][value];
          }
          return lastTxID;
        } else // For Start Match
        {
          // Before the end, the deepest starts-with id seen so far is kept, so a longer URL falls
          // back to it. Example: rule "/a" as starts-with and URL "/abc" store the id when 'a' is
          // reached, and it is returned when 'b' misses.
          if (stateMachine[STARTWITHMATCH][value] != 0) {
            lastTxID = stateMachine[STARTWITHMATCH][value];
          }
        }

        // Counts bytes matched after the wildcard, so a later miss knows how far to back up.
        if (skipIdx != 0)
          matchedAfterSkip++;

        nextState = value;

        // Reaching a flagged state records it as the current wildcard point.
        if (stateMachine[SKIPFLAG][nextState] != 0) {
          skipIdx = nextState;

        }
        i++;
      }
    }
    // Reached when the URL is no longer than the skip count, or when a non-printable byte stops
    // the walk.
    return lastTxID;
  }

  // checking exact match if it occurs only for url without parameter
  private short checkIfURLOnlyPatternExists(short lastTxID, short value) {
    try {
      if (lastTxID == -1) {
        if (stateMachine[EXACTMATCH][value] != 0) {
          lastTxID = stateMachine[EXACTMATCH][value];
        } else if (stateMachine[STARTWITHMATCH][value] != 0) {
          lastTxID = stateMachine[STARTWITHMATCH][value];
        }
      }

    } catch (ArrayIndexOutOfBoundsException e) {
      NDListener.logBCIError(Server.TestRunIDValue, "PatternBasedBT", "checkIfURLOnlyPatternExists",
              "invalid index while checking for match condition", e);
    }

    return lastTxID;
  }

  /**
   * Runs after parameter matching: if that found nothing and the state is method-flagged, the
   * method chain is tried from the same state.
   */
  private short checkMethodFallbackAfterParam(short lastTxID, short value, short nextState, String method) {

    try {
      if (lastTxID == -1) {
        if (stateMachine[HTTPMETHOD][value] != 0) {
          lastTxID = matchMethod(nextState, value, method, lastTxID);
        }
      }
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "PatternBasedBT", "checkMethodFallbackAfterParam",
              "invalid index while checking for match condition", ex);
    }

    return lastTxID;
  }

  /**
   * Matches the query string against the parameter branches that hang off the wildcard state
   * (urlMatchState). A branch may only be entered at the first byte or right after '&', and a miss
   * returns to urlMatchState to wait for the next parameter. A parameter counts as matched when it
   * ends at '&' or at the end of the string, or when its name is followed by '=' and the value
   * then misses.
   */
  private short matchSingleParameter(short nextState, short value, String parameters, short lastTxID, String method) {

    short endOfParamNameState = 0;
    nextState = value;
    short urlMatchState = value;
    byte byteArray[] = parameters.getBytes();

    byte curChar;
    for (int k = 0; k < byteArray.length; k++) {
      curChar = byteArray[k];
      if (!isCharInPrintableRange(curChar)) {
        if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started getBTIDFromURL method ..." + " Given Pattern"
                  + parameters + "is not in printable range. So neglecting given pattern");

        lastTxID = -1;
        break;
      }
      // Start Match and Exact match
      value = stateMachine[curChar][nextState];
      if (value != 0) {
        if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                  "Started getBTIDFromURL method ..." + " Value is found for current char:" + ((char) curChar)
                          + " value  " + value);

        // Outside a branch, a byte that has an edge from the wildcard state is ignored unless it
        // starts a parameter, so "xid=5" does not match the parameter "id".
        if (k == 0 || byteArray[k - 1] == '&' || nextState != urlMatchState) {

          if (k == byteArray.length - 1) {
            if (stateMachine[HTTPMETHOD][value] != 0) {
              lastTxID = matchMethod(nextState, value, method, lastTxID);
              if (lastTxID != -1) {
                return lastTxID;
              }
            }
            if (stateMachine[EXACTMATCH][value] != 0) {
              return stateMachine[EXACTMATCH][value];
            } else if (stateMachine[STARTWITHMATCH][value] != 0) {
              return stateMachine[STARTWITHMATCH][value];
            }

          } else {
            // '=' next marks the end of a parameter name, while '&' next means this parameter has
            // no value, so its ids are checked at once.
            if (byteArray[k + 1] == '=') {
              endOfParamNameState = value;
            }

            if (byteArray[k + 1] == '&') {
              if (stateMachine[HTTPMETHOD][value] != 0) {
                lastTxID = matchMethod(nextState, value, method, lastTxID);
                if (lastTxID != -1) {
                  return lastTxID;
                }
              }
              if (stateMachine[EXACTMATCH][value] != 0) {
                return stateMachine[EXACTMATCH][value];
              } else if (stateMachine[STARTWITHMATCH][value] != 0) {
                return stateMachine[STARTWITHMATCH][value];
              }
            }
          }
          nextState = value;
        }
      } else {
        // Example for "/x*id*" (wildcard state 2, 3 after 'i', 4 after 'd' holding EXACTMATCH[4])
        // and parameters "id=5": 'i' enters 3, and 'd' reaches 4 and records it because '='
        // follows. '=' has no edge from 4, so EXACTMATCH[4] is returned.
        if (endOfParamNameState != 0) {
          if (stateMachine[HTTPMETHOD][endOfParamNameState] != 0) {
            lastTxID = matchMethod(nextState, endOfParamNameState, method, lastTxID);
            if (lastTxID != -1) {
              return lastTxID;
            }
          }
          if (stateMachine[EXACTMATCH][endOfParamNameState] != 0) {
            lastTxID = stateMachine[EXACTMATCH][endOfParamNameState];
            return lastTxID;
          } else if (stateMachine[STARTWITHMATCH][endOfParamNameState] != 0) {
            return stateMachine[STARTWITHMATCH][endOfParamNameState];
          }
        }
        nextState = urlMatchState;
      }
    }

    return lastTxID;
  }

  /**
   * Continues from state value through the method bytes and returns the id stored at the last
   * byte's state, exact first. A null or blank method, or a byte without an edge, returns the
   * incoming lastTxID unchanged, leaving the caller's fallback in charge, while a non-printable
   * byte gives -1. Bytes are compared as given, so the case must match the configured method.
   */
  private short matchMethod(short nextState, short value, String method, short lastTxID) {
    if (null == method || "".equals(method.trim())) {
      return lastTxID;
    }
    nextState = value;
    byte byteArray[] = method.getBytes();
    for (int k = 0; k < byteArray.length; k++) {
      byte curChar = byteArray[k];
      {
        if (isCharInPrintableRange(curChar)) {
          // Start Match and Exact match
          value = stateMachine[curChar][nextState];
          if (value != 0) {
            if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started getBTIDFromURL method ..."
                      + " Value is found for current char:" + ((char) curChar) + " value  " + value);

            if (k == byteArray.length - 1) {
              if (stateMachine[EXACTMATCH][value] != 0) {
                return stateMachine[EXACTMATCH][value];
              } else if (stateMachine[STARTWITHMATCH][value] != 0) {
                return stateMachine[STARTWITHMATCH][value];
              }
            }
            nextState = value;

          } else {

            return lastTxID;
          }

        } else {
          if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Started getBTIDFromURL method ..." + " Given Pattern"
                    + method + "is not in printable range. So neglecting given pattern");
          lastTxID = -1;
          break;
        }
      }
    }

    return lastTxID;
  }

  private void parseOpt(String[] args) {

  }

  /**
   * Checks only the pattern options file; a missing file or a directory prints a message and exits
   * the JVM through usage.
   */
  public void validateFiles() {
    try {
      File inputFileObj = new File(inputPatternOptionsFile);
      if (!inputFileObj.exists()) {
        usage("Given " + "input file(" + inputPatternOptionsFile + ") is not exist." + "Please check again...");
      }

      if (inputFileObj.isDirectory()) {
        usage("Inpute File(" + inputPatternOptionsFile + ") is a directory. Please give correct file...");
      }

    } catch (Exception e) {
      usage(e.getMessage());
    }

  }

  /**
   * Exits with status 0, even when reporting an error.
   */
  private void usage(String err) {
    System.out.println(err);
	    System.exit(0);
  }

  /**
   * In mode "0", each distinct log line is looked up once and printed with its occurrence count,
   * counted against the full list of lines. In other modes, each non-blank CSV line is looked up
   * and its id is compared as text with the expected id in field 0. An exception from any line is
   * printed and stops reading the rest of the file.
   */
  private void parseLogFileAndFindTransaction() {
    BufferedReader br = null;
    try {
      if (isToReadFromFile == false) {
        return;
      }

      File inputFile = new File(inputLogPatternFile);

      if (!inputFile.exists()) {
        System.out.println("Input log file doesn't exist so returning");
        return;
      }

      FileInputStream fis = new FileInputStream(inputFile);
      br = new BufferedReader(new InputStreamReader(fis));
      String dataLine = null;
	  String[] dataLineArr = null;
	  String[] dataLineArr1 = null;
	  String[] dataLineArr2 = null;
      if (mode.equals("0")){
        System.out.println("Actual Transaction ID    Occurance      URL");


        List<String> list = new ArrayList<String>();
        while ((dataLine = br.readLine()) != null){
          list.add(dataLine);

        }
        dataLineArr = list.toArray(new String[list.size()]);
        List asList = Arrays.asList(dataLineArr);
        Set<String> mySet = new HashSet<String>(asList);
        for(String s : mySet) {

          // The -1 limit keeps empty trailing fields, so "url?" still yields an empty parameter
          // field. When field 3 is non-empty, the URL result is refined through the header table.
          String[] setArray = s.split("\\?", -1);

          if(setArray.length>1) {
            short Tid = getBTIDFromURL(setArray[0], setArray[1], setArray[2]);
            if(setArray[3] !=null && !"".equals(setArray[3])) {
              Tid = this.getBTIDFromHeader(Tid, setArray[3]);
            }
            System.out.println(Tid+"   "+Collections.frequency(asList, s)+"   " +s);
          }
        }

      }
      else {
        System.out.println("Status" + "   " + "Expected Transaction Id" + "    " + "Actual Transaction ID" + "   " + "URL");

        while ((dataLine = br.readLine()) != null){
          String status;
		   dataLineArr = dataLine.split(",", -1);
		  if (!"".equals(dataLine.trim())) {
            short Tid = getBTIDFromURL(dataLineArr[1], dataLineArr[2], dataLineArr[3]);

            String tid = String.valueOf(Tid);
            // Compared as strings, so the expected id must be written in plain decimal, e.g. "12"
            // rather than "012".
            if (dataLineArr[0].equals(tid)) {
              status = "Pass";
              passCount++;
            } else {
              status = "Fail";
              failCount++;
            }

            System.out.println(status + "   " + dataLineArr[0] + "   " + Tid + "   " + dataLineArr[1]);
          }
        }
      }

    } catch (Exception e) {

      e.printStackTrace();
    } finally {
      try {
        if (br != null)
          br.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public PatternBasedBT() {

  }

  public PatternBasedBTDTO getPatternBasedBTDTO() {
    return patternBasedBTDTO;
  }

  public void setPatternBasedBTDTO(PatternBasedBTDTO patternBasedBTDTO) {
    this.patternBasedBTDTO = patternBasedBTDTO;
  }

  /**
   * Logging helpers are silent when run from main; otherwise they trace the message only when the
   * trace level is above 1.
   */
  private void logDebug(String message) {
    if (isFromMain) {
      return;
    }
    if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", message);
    return;
  }

  /**
   * The exception argument is not written; only the message is traced.
   */
  private void logError(String message, Exception e) {
    if (isFromMain) {
      return;
    }
    if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", message);
    return;
  }

  private void logError(String message) {
    if (isFromMain) {
      return;
    }
    if (NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", message);
    return;
  }

  /**
   * args[4] names the output file that replaces both stdout and stderr, and args[5] is the mode.
   * fetchDataFromFile keeps only the DTO of the instance it builds, so this object's own tables
   * are built from that DTO afterwards, before the log file is processed.
   */
  public static void main(String[] args) {
    PatternBasedBT businessTransactionOBJ = new PatternBasedBT();
    FileOutputStream fos;
	PrintStream ps ;
    File file;
    try {
		mode = args[5];
	        file = new File(args[4]);
		fos = new FileOutputStream(file);
		ps = new PrintStream(fos);
		// From here on, every report line and stack trace goes to the output file.
		System.setOut(ps);
		System.setErr(ps);
      businessTransactionOBJ.isFromMain = true;
		businessTransactionOBJ.parseOpt(args);
		if (!businessTransactionOBJ.fetchDataFromFile()) {
		  System.out.println("Unable to read patterns from file " + businessTransactionOBJ.inputPatternOptionsFile);
		  return;
		}
		businessTransactionOBJ.createStateMachineTable();
    businessTransactionOBJ.createStateMachineTableforHeader();
    businessTransactionOBJ.parseLogFileAndFindTransaction();

    // Totals are printed only in comparison mode.
    if(!mode.equals("0")) {
    System.out.println("total failed transation is= " + failCount);
    System.out.println("total passed transaction is= " + passCount);
    System.out.println("total transation are=" + (failCount+ passCount));
    }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
  }
  /**
   * Debug dump with one output line per table row, each showing the row index followed by every
   * state column.
   */
  private void printStateMachine(short stateMachine[][])
  {
    int i = 0, k = 0;
    for(i=0;i < stateMachine.length; i++)
    {
      System.out.print("\n " + i + "| ");
      for(k = 0; k < stateMachine[i].length; k++)
        System.out.print(stateMachine[i][k]+ " ");
    }
  }
}
