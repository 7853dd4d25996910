/*
 * Applies runtime configuration changes sent as a modify message made of "key=value" entries
 * separated by semicolons. handleRunTimeChangeCase clones the live AutoSensor settings into a
 * working copy, marks a runtime upgrade as in progress while the entries are parsed, and returns
 * an error string, which is empty on success. Each entry is routed by its key: AutoSensor keys
 * edit the working copy, and every other known key sets a static setting in its subsystem at once.
 * The AutoSensor copy only takes effect when applyASRunTimeChanges is later called on the same
 * instance, which swaps it in and restarts AutoSensor. applyAppLogRunTimeChanges separately starts
 * the application log connection if it is now needed.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDMethodDataBT;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.logs.NDAppLogHandler;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;

public class NDRuntimeChanges {
	/**
	 * Result of the latest parse, shared by the parsing methods and overwritten on each message;
	 * an empty string means every entry was accepted.
	 */
	private String errorMessage = "";
	boolean errorFlag = true;
	/**
	 * Working copy of the AutoSensor settings, created fresh for each message by
	 * handleRunTimeChangeCase. It stays null until that first call and is set back to null when
	 * applyASRunTimeChanges finds nothing changed.
	 */
	NDASSettings ndASSetting = null;
	
	/**
	 * Entry point for one modify message. It returns "" when all entries are accepted, otherwise
	 * the message for the entry that failed.
	 */
	public String handleRunTimeChangeCase(String clientMsg) {
		// Cloning means AutoSensor keys change a copy while the running AutoSensor keeps the old
		// object. The change flag is cleared so that isChangeDone reflects only this message.
		ndASSetting = (NDASSettings)NDSettings.ndASSettings.clone();
		ndASSetting.setChangeDone(false);
		// The progress flag covers only the parse. The finally block clears it even when an
		// entry's setter throws out of the loop, for example from one of the branches below that
		// has no try/catch.
		NDSys.setRunTimeUpgradationProgress(true);
		try {
			errorMessage = parseRunTimeArguments(clientMsg);
		} finally {
			NDSys.setRunTimeUpgradationProgress(false);
		}
		return errorMessage;
	}
	
	/**
	 * A message needs at least one ';' before it is parsed. "a=1" is rejected as a whole, while
	 * "a=1;" splits into the single entry "a=1", because split drops trailing empty strings. A
	 * null message throws NullPointerException.
	 */
	private String parseRunTimeArguments(String clientMsg) {
	        String[] allArguments = null;
		if(clientMsg.indexOf(";") != -1) {
			allArguments = clientMsg.split(";");
			errorMessage = parseAllFieldsAndSetInModelIfAllSuccess(allArguments);
		}
		else {
			errorMessage="Unable to Parse runtime arguments received in  modify message sent by NDCollector.";
		}
		return errorMessage;
	}
	
	/**
	 * Entries are applied in message order, and most failures return at once. Entries before the
	 * failing one stay applied and are not rolled back, and entries after it are never seen.
	 */
	private String parseAllFieldsAndSetInModelIfAllSuccess(String[] allArguments) {
	        String[] ArgumentAndValue = null;
		// Cleared so that an error from an earlier message is not returned for this one.
		errorMessage = "";
		for(int i=0;i < allArguments.length; i++) {
		        // The split is on every '=', so only entries with exactly one '=' are handled.
		        // "a=b=c" gives three parts and "a=" gives one, so both fall to the final else and
		        // are skipped.
		        ArgumentAndValue = allArguments[i].split("=");
					if(ArgumentAndValue != null && ArgumentAndValue.length==2) {
						// The trimmed key and value feed the exact-match AutoSensor and app-log
						// checks and the setters. The startsWith tests below use the raw entry
						// instead, so an entry with leading spaces matches none of them.
						String strKeyword = ArgumentAndValue[0].toString().trim();
						String strKeywordValue = ArgumentAndValue[1].toString().trim();
						// AutoSensor keywords are applied on the cloned settings
						if(checkAndSetASKeywords(strKeyword,strKeywordValue)) {
							continue;
						}
						// Only AppLogTraceLevel is handled inside this branch. An instrLog4J entry
						// gets false back and, being in an if-else chain, reaches no other branch,
						// so it has no effect.
						if(allArguments[i].startsWith("instrLog4J") || allArguments[i].startsWith("AppLogTraceLevel")) {
							if(checkAndSetAppLogKeywords(strKeyword,strKeywordValue)) {
							  continue;
							}
						}
						else if(allArguments[i].startsWith("SQLTraceLevel")){
					          // Branches like this one, with no try/catch, let any exception from
					          // the setter leave handleRunTimeChangeCase instead of producing an
					          // error message.
					          NDSettings.ndSQLSettings.setSQLTraceLevel(strKeywordValue);
						}
						else if(allArguments[i].startsWith("groupedQueryThreshold")){
					          NDSettings.ndSQLSettings.setGroupedQueryThreshold(strKeywordValue);
						}
						else if(allArguments[i].startsWith("SQLPreparedQueryFilter")){
					          NDSettings.ndSQLSettings.setPreparedNegativeFilterList(strKeywordValue);
						}
						else if(allArguments[i].startsWith("enableForcedFPChain=")){
					          NDSys.parseForcedFPChainMode(strKeywordValue);
						}
						else if(allArguments[i].startsWith("enableFPTrace=")){
					          NDSys.parseFPTraceLevel(strKeywordValue);
						}
                                                else if(allArguments[i].startsWith("SQLNonPreparedQueryFilter")){
					          NDSettings.ndSQLSettings.setNonPreparedNegativeFilterList(strKeywordValue);
                                                }
                                                else if(allArguments[i].startsWith("DBIPName")){
					          NDSQLProcessor.setDBIPName(strKeywordValue);
                                                }
                                                else if(allArguments[i].startsWith("enableExecuteBatch")){
					          NDSys.parseAndSetExecuteBatchFlag(strKeywordValue);
						}
						else if(allArguments[i].startsWith("enableExceptionInSeqBlob")){
					          NDExceptionStats.setEnableExceptionInSeqBlob(strKeywordValue);
						}
						else if(allArguments[i].startsWith("captureErrorLogs") ){
							  NDExceptionStats.setCaptureErrorLogs(strKeywordValue);
						}
                                                else if(allArguments[i].startsWith("enableMethodBreakDownTime")){
							  // Wrapped branches turn any exception into a message naming the
							  // keyword and stop processing the remaining entries.
							  try {
								  NDSys.parseEnableMethodBreakDownTime(strKeywordValue);
							  }catch(Exception e) {
								this.errorMessage="Unable to Parse the modify message for enableMethodBreakDownTime argument.";
										return this.errorMessage;
							  }
                                                }
                                                else if(allArguments[i].startsWith("maxExceptionMessageLength")){
                                                          NDExceptionStats.setMaxExceptionMessageLength(strKeywordValue);
                                                }
						else if(allArguments[i].startsWith("UnhandleExceptionStatusConf")){
						    NDSys.setUnhandleExceptionStatusConf(strKeywordValue);
                                                }
						else if(allArguments[i].startsWith("enableCheckAdapter")){
						    NDSettings.ndBCISettings.setEnableCheckAdapter(strKeywordValue);
                                                }
                                                else if(allArguments[i].startsWith("enableFPCpuTime=")) {
							  NDSys.parseFlowpathCPUTimeMode(strKeywordValue);
                                                }
                                                else if(allArguments[i].startsWith("enableIPResourceURL=")) {
							  NDSQLProcessor.parseAndSetProcessResourceUrl(strKeywordValue);
                                                }
                                                else if(allArguments[i].startsWith("enableErrorRedirectionPage=")){
						    NDSys.parseAndSetEnableErrorRedirectionPageValue(strKeywordValue);
                                                }
											else if(allArguments[i].startsWith("enableTransformThreadSubClass=")){
												NDSys.parseAndSetTransformThreadSubClass(strKeywordValue);
											}
						else if(allArguments[i].startsWith("correlationIDHeader"))
						{
              NDSys.setCorrelationIdHeader(strKeywordValue);
						}
						else if(allArguments[i].startsWith("autoInstrSampleInterval")){
						    NDAutoInstrumentation.setAutoInstrSampleInterval(strKeywordValue);
						}
						else if(allArguments[i].startsWith("autoInstrPct")){
						    NDAutoInstrumentation.setAutoInstrPct(strKeywordValue);
						}
						else if(allArguments[i].startsWith("autoDeInstrPct")){
						    NDAutoInstrumentation.setAutoDeInstrPct(strKeywordValue);
						}
						else if(allArguments[i].startsWith("autoInstrMapSize")){
						    NDAutoInstrumentation.setAutoInstrMapSize(strKeywordValue);
						}
						else if(allArguments[i].startsWith("autoInstrTraceLevel")){
						    NDAutoInstrumentation.setAutoInstrTraceLevel(strKeywordValue);
						}
						else if(allArguments[i].startsWith("autoInstrMaxAvgDuration")){
						    NDAutoInstrumentation.setAutoInstrDurationThreshold(strKeywordValue);
						}						
						else if(allArguments[i].startsWith("dumpDefaultCassandraQuery")){
						    
                    					NDSQLProcessor.parseAndSetDefaultCassandraQueryCapturing(strKeywordValue);
						}
						else if(allArguments[i].startsWith("enableDCHeartBeat")) {
                          NDSys.setNdcBciDataConnectionHeartBeat(strKeywordValue);
						}
						else if(allArguments[i].startsWith("enableExceptionsWithSourceAndVars")){
						  // Here exceptions are swallowed. The entry has no effect, no error is
						  // reported and the loop goes on to the next entry.
						  try{
						    NDSourceCodeManager.enableExceptionsWithSourceAndVars(strKeywordValue);
                          }catch(Exception e){}
						}
						else if(allArguments[i].startsWith("enableExSrcTraceLevel")){
						  try{
						    NDSourceCodeManager.enableExSrcTraceLevel(strKeywordValue);
                          }catch(Exception e){}
						}
                         else if(allArguments[i].startsWith("dumpSQLQuery")) {
        						try {
        						    // Unlike the other branches, this passes the untrimmed value.
        						    // A value of "1 " therefore reaches
        						    // handleDumpSQLQueryAtRunTime with its space and does not
        						    // match "1" there.
        						    handleDumpSQLQueryAtRunTime(ArgumentAndValue[1].toString());
        						}catch(Exception e) {
        						this.errorMessage="Unable to Parse the modify message for dumpSQLQuery argument.";	
        							return errorMessage;
        						}
                         }
						else if(allArguments[i].startsWith("maxCharInSeqBlob")){
						  try{
                            // A non-numeric value such as "abc" throws NumberFormatException. That
                            // is only logged, and the loop continues without setting an error.
                            NDFlowpathGenerator.setMaxCharactersInSeqBlob(Integer.parseInt(strKeywordValue));
						  } catch (Exception e) {
								NDListener.logBCIError(Server.TestRunIDValue, "Server", "parsingKeywords", "Exception in setting maxCharInSeqBlob. Exception : " + e);
						  }
						}
						else if(allArguments[i].startsWith("captureMethodForAllFP")){
						    NDSys.setCaptureMethodForAllFP(strKeywordValue);
						}
						else if(allArguments[i].startsWith("maxResourceDetailMapSize")){
						  NDSys.setMaxResourceDetailMapSize(strKeywordValue);
						}
						else if(allArguments[i].startsWith("maxQueryDetailMapSize")){
						  NDSQLProcessor.setMaxQueryDetailMapSize(strKeywordValue);
						}
						else if(allArguments[i].startsWith("formatIPResourceURL")){
						  NDSys.parseFormatIPResourceURL(strKeywordValue);
						}
						else if(allArguments[i].startsWith("enableCloudantBackendMode")){
							try {
							    NDSys.parseAndSetCloudantMode(strKeywordValue);
							}catch(Exception e) {
							this.errorMessage = "Unable to Parse the modify message for enableCloudantBackendMode argument. value " + strKeywordValue;
							return errorMessage;
							}
						}
						else if(allArguments[i].startsWith("genNewMonRecord")){
							try {
							      // Integer.parseInt rejects non-numeric text, so "x" produces the
							      // genNewMonRecord error and ends the parse.
							      NDAutoSensorUsingStackTrace.setMonitorEnabledForID(Integer.parseInt(strKeywordValue));
							}catch(Exception e) {
							this.errorMessage = "Unable to Parse the modify message for genNewMonRecord argument. value " + strKeywordValue;
							return errorMessage;
							}
						}
						else if(allArguments[i].startsWith("ndFlowpathMasks")){
							try {
							    NDSys.handleFPMasksForFlowpathGen(true, strKeywordValue);
							}catch(Exception e) {
							this.errorMessage = "Unable to Parse the modify message for ndFlowpathMasks argument. value " + strKeywordValue;
							return errorMessage;
							}
						}
						else if(allArguments[i].startsWith("enableHeartBeatLog")){
							try {
							    NDSys.parseAndSetHeartBeatLogs(strKeywordValue);
							}catch(Exception e) {
							this.errorMessage = "Unable to Parse the modify message for enableHeartBitLog argument. value " + strKeywordValue;
							return errorMessage;
							}
						}
						else if(allArguments[i].startsWith("instrLevel")) {
    						try {
    						    handleInstrLevelAtRunTime(strKeywordValue);
    						}catch(Exception e) {
    						this.errorMessage="Unable to Parse the modify message for instrLevel argument.";	
    							return errorMessage;
    						}
						}
						else if(allArguments[i].startsWith("logLevelOneFpMethod")) {
    						try {
    						    handleStndaloneCase(strKeywordValue);
    						}catch(Exception e) {
    						this.errorMessage="Unable to Parse the modify message for logLevelOneFpMethod argument.";	
    							return errorMessage;
    						}
						}
						else if(allArguments[i].startsWith("entryMethodMaxDepth")){
    						try {
    							NDSys.setEntryMethodMaxDepth(Integer.parseInt(strKeywordValue));
    						}catch(Exception e) {
    						    this.errorMessage="Unable to Parse the modify message for entryMethodMaxDepth argument.";	
    							return errorMessage;
    						}
						}
						else if(allArguments[i].startsWith("urlReqLogLevel")) {
    						try {
    							NDSys.setUrlReqLogLevel(Integer.parseInt(strKeywordValue));
    						}catch(Exception e) {
    						    this.errorMessage="Unable to Parse the modify message for urlReqLogLevel argument.";	
    							return errorMessage;
    						}
						}
						else if(allArguments[i].startsWith("bciUriLogLevel")) {
    						try {
    						    NDSys.setBCIURILogLevel(Integer.parseInt(strKeywordValue));
    						}catch(Exception e) {
    						    this.errorMessage="Unable to Parse the modify message for bciUriLogLevel argument.";	
    							return errorMessage;
    						}
						}
						else if(allArguments[i].startsWith("bciUriMaxLength")) {
    						try {
    						    NDSys.setBCIURIMaxLen(Integer.parseInt(strKeywordValue));
    						}catch(Exception e) {
    						    this.errorMessage="Unable to Parse the modify message for bciUriMaxLength argument.";	
    							return errorMessage;
    						}
						}
						else if(allArguments[i].startsWith("BCILoggingMode")) {
    						try {
    						    NDBCISettings.setEnableConsoleLog(strKeywordValue);
    						}catch(Exception e) {
    						    this.errorMessage="Unable to Parse the modify message for BCILoggingMode argument.";	
    							return errorMessage;
    						}
						}
						else if(allArguments[i].startsWith("bciTraceFileCount")) {
    						try {
    						    NDSys.setBCITraceFileCount(Integer.parseInt(strKeywordValue));
    						}catch(Exception e) {
    						    this.errorMessage="Unable to Parse the modify message for bciTraceFileCount argument.";	
    							return errorMessage;
    						}
						}
						else if(allArguments[i].startsWith("bciInstrSessionPct") ){
    						try {
    						    NDSys.setBCIInstrumentSessionPct(strKeywordValue);
    						}catch(Exception e) {
    						    this.errorMessage="Unable to Parse the modify message for bciInstrSessionPct argument.";	
    							return errorMessage;
    						}
						}
						else if(allArguments[i].startsWith("interfaceTraceLevel") ){
    						try {
    						    NDInterfaceProcessor.parseInterfaceInstrumentationTraceLevel(strKeywordValue);
    						}catch(Exception e) {
    						    this.errorMessage="Unable to Parse the modify message for interfaceTraceLevel argument.";	
    							return errorMessage;
    						}
						}
						else if(allArguments[i].startsWith("enableBciDebug") ){
    						try {
    						    NDSys.setBCITrace(Integer.parseInt(strKeywordValue));
    						}catch(Exception e) {
    						    this.errorMessage="Unable to Parse the modify message for enableBciDebug argument.";	
    							return errorMessage;
    						}
						}
						else if(allArguments[i].startsWith("enableBciError") ){
    						try {
    						    NDSys.setEnableBCIErrorlog(strKeywordValue);
    						}catch(Exception e) {
    						    this.errorMessage="Unable to Parse the modify message for enableBciError argument.";	
    							return errorMessage;
    						}
						}
						else if(allArguments[i].startsWith("enableJVMThreadMonitor")){
    						try {
    							NDThreadMonitor.handleJVMThreadMonitoringAtRunTime(strKeywordValue);
    						}catch(Exception e) {
    						    this.errorMessage="Unable to Parse the modify message for enableJVMThreadMonitor argument.";	
    							return errorMessage;
    						}
						}
						else if(allArguments[i].startsWith("enableThreadMonTraceLevel")) {
    						try {
    				            NDThreadMonitor.setThreadMonitoringTraceLevel(Integer.parseInt(strKeywordValue));
    						}catch(Exception e) {
    						    this.errorMessage="Unable to Parse the modify message for enableThreadMonTraceLevel argument.";	
    							return errorMessage;
    						}
						}
						else if(allArguments[i].startsWith("enableBackendMonTrace")) {
    						try {
    						    NDBackendMonitor.setBackendMonTraceLevel(Integer.parseInt(strKeywordValue));
    						}catch(Exception e) {
    						    this.errorMessage="Unable to Parse the modify message for enableBackendMonTrace argument.";	
    							return errorMessage;
    						}
						}
						else if(allArguments[i].startsWith("enableThreadCallout")){
    						try {
                           		    ThreadCallOutHandler.setThreadCallOutParameters(strKeywordValue);
    						}catch(Exception e) {
    						    this.errorMessage="Unable to Parse the modify message for enableThreadCallout argument.";	
    							return errorMessage;
    						}
                           	}
                           else if(allArguments[i].startsWith("threadIdleTimeout")){
    						try {
                   		    ThreadCallOutHandler.setThreadIdleTimeOut(Integer.parseInt(strKeywordValue));
    						}catch(Exception e) {
    						    this.errorMessage="Unable to Parse the modify message for threadIdleTimeout argument.";	
    							return errorMessage;
    						}
				}
				else if(allArguments[i].startsWith("bciTraceMaxSize")){
    						try {
    						    NDSys.setBCITraceFileSize(Integer.parseInt(strKeywordValue));
    						}catch(Exception e) {
    						    this.errorMessage="Unable to Parse the modify message for bciTraceMaxSize argument.";	
    							return errorMessage;
    						}
				}
				else if(allArguments[i].startsWith("dataDumpOptions")) {
                                      try {
						// The entry is split again, which gives the same array as before, and the
						// untrimmed value is used. The helper's return value is dropped, but the
						// helper also writes the shared errorMessage field. An invalid option
						// therefore becomes the final result, while later entries are still
						// applied.
						ArgumentAndValue = allArguments[i].split("=");
						handleDataDumpOptionsAtRunTime(ArgumentAndValue[1].toString());
					  }catch(Exception e) {
						this.errorMessage = "Unable to Parse the modify message for dataDumpOptions argument.";
							return errorMessage;
					  }
				}
				else if(allArguments[i].startsWith("socketBufferSize")){
                                    try {
					  // This only stores the value; the helper does not check it here.
					  handleSocketBufferSizeAtRunTime(strKeywordValue);
					}catch(Exception e) {
					  this.errorMessage = "Unable to Parse the modify message for socketBufferSize argument.";
						return errorMessage;
					}
				}
				else if(allArguments[i].startsWith("numInstrProfile")){
				    try {
					  // A non-numeric count fails in parseInt and is reported as a numInstrProfile
					  // error.
					  Server.setRunTimeNumberOfInstrumentProfiles(Integer.parseInt(strKeywordValue));
                                        }catch(Exception e) {
                                          this.errorMessage= "Unable to Parse the modify message for numInstrProfile argument.";
						return errorMessage;
                                        }
				}
				else if(allArguments[i].startsWith("flushInterval")){
                                    try {
					  // A non-numeric interval fails in the helper's parseInt and is reported
					  // here.
					  handleFlushIntervalAtRunTime(strKeywordValue);
					}catch(Exception e) {
					  this.errorMessage="Unable to Parse the modify message for flushInterval argument.";
						return errorMessage;
					}
				}
				else if(allArguments[i].startsWith("enableCpuTime")){
                                    try {
					  NDSys.parseEnableCPUTime(strKeywordValue);
                                    }catch(Exception e) {
					  this.errorMessage="Unable to Parse the modify message for enableCpuTime argument.";
						return errorMessage;
                                    }
				}
				else if(allArguments[i].startsWith("instrMemMinSize")){
				    // This test has to come before "instrMem", because "instrMemMinSize=..." also
				    // starts with "instrMem" and would otherwise be sent to the wrong setter.
				    try {
					  handleInstrMemMinSizeAtRunTime(strKeywordValue);
                                    }catch(Exception e) {
					  this.errorMessage="Unable to Parse the modify message for instrMemMinSize argument.";	
						return errorMessage;
                                    }
				}
				else if(allArguments[i].startsWith("instrMem")){
                                    try {
					  handleInstrMemAtRunTime(strKeywordValue);
                                    }catch(Exception e) {
					  this.errorMessage="Unable to Parse the modify message for instrMem argument.";
						return errorMessage;
                                    }
				}
				else if(allArguments[i].startsWith("FPMaxAllowedAgeInSec")){
                                    try {
					  handleFPMaxAllowedAgeInSecAtRunTime(strKeywordValue);
                                    }catch(Exception e) {
					  this.errorMessage="Unable to Parse the modify message for FPMaxAllowedAgeInSec argument.";	
						return this.errorMessage;
                                    }
				}
				else if(allArguments[i].startsWith("generateExceptionInMethod")){
                                    try {
					  NDSys.setGenerateException(strKeywordValue);
                                    }catch(Exception e) {
					  this.errorMessage="Unable to Parse the modify message for generateExceptionInMethod argument.";
						return errorMessage;
                                    }
				}
				else if(allArguments[i].startsWith("putDelayInMethod")){
                                    try {
                            // This local builder hides the errorMessage field inside the try
                            // block. Any non-blank text the setter writes into it is returned as
                            // the result without being stored in the field. The catch block, which
                            // is outside this scope, uses the field again.
                            StringBuilder errorMessage = new StringBuilder();
                          	AddDelay.setDelayMethodKeyword(strKeywordValue, errorMessage);
									if(!("").equals(errorMessage.toString().trim())){
											return errorMessage.toString();
									}
                                    }catch(Exception e) {
					  this.errorMessage="Unable to Parse the modify message for putDelayInMethod argument.";	
						return errorMessage;
                                    }
				}
				else if(allArguments[i].startsWith("enableAddingHdrForEndeca")) {
                                    try {
					  NDSys.enableHdrSettingForEndeca(strKeywordValue);
                                    }catch(Exception e) {
					  this.errorMessage="Unable to Parse the modify message for enableAddingHdrForEndeca argument.";	
						return errorMessage;
                                    }
				}
				else if(allArguments[i].startsWith("bciMaxNonServiceMethodsPerFP")) {
                                    try {
					  NDSys.setBciMaxNonServiceMethodsPerFP(Integer.parseInt(strKeywordValue));
                                    }catch(Exception e) {
					  this.errorMessage="Unable to Parse the modify message for bciMaxNonServiceMethodsPerFP argument.";	
						return errorMessage;
                                    }
				}
				else if(allArguments[i].startsWith("bciMaxServiceMethodsPerFP")) {
                                    try {
					  NDSys.setBciMaxServiceMethodsPerFP(Integer.parseInt(strKeywordValue));
                                    }catch(Exception e) {
					  this.errorMessage="Unable to Parse the modify message for bciMaxServiceMethodsPerFP argument.";	
						return errorMessage;
                    }
				}
				else if(allArguments[i].startsWith("enableBTMonitor=")) {
					  NDBTMonitor.parseBTMonitorKeyword(strKeywordValue);
				}
				else if(allArguments[i].startsWith("BTAggDataArraySize=")) {
					  NDBTMonitor.parseBTAggDataArraySize(strKeywordValue);
				}
				else if(allArguments[i].startsWith("enableBTMonitorTrace=")) {
					  NDBTMonitor.parseBTMonitorTraceLevel(strKeywordValue);
				}
				else if(allArguments[i].startsWith("enableBTMonitorError=")) {
					  NDBTMonitor.parseBTMonitorErrorLevel(strKeywordValue);
				}
				else if(allArguments[i].startsWith("maxBTCount=")) {
					  NDBTMonitor.parseMaxBTCount(strKeywordValue);
				}
				else if(allArguments[i].startsWith("maxIPCount=")) {
					  NDBackendMonitor.parseMaxIPCount(strKeywordValue);
				}
				else if(allArguments[i].startsWith("doNotDiscardFlowPaths=")) {
					  NDBTMonitor.parseDoNotDiscardVal(strKeywordValue);
				}
				else if(allArguments[i].startsWith("backendErrorDetectionMode=")) {
					  NDSys.parseAndSetBackendErrorDetectionMode(strKeywordValue);
				}
				else if(allArguments[i].startsWith("enableIPStatusCode=")) {
					  NDSys.parseAndSetStatusCodeErrorDetectionMode(strKeywordValue);
				}
				else if(allArguments[i].startsWith("enableUpdateLogMsgForNF=")) {
					  NDAppLogHandler.setEnableUpdateLogsForNF(strKeywordValue);
				}
				else if(allArguments[i].startsWith("BTRuleOverridePolicy=")) {
					  NDMethodDataBT.setBtRuleOverriedPolicy(strKeywordValue);
				}
				else if(allArguments[i].startsWith("threadDumpFormat=")) {
					  NDSys.parseAndSetThreadDumpFormatValue(strKeywordValue);
				}
				else if(allArguments[i].startsWith("bciLogSleepInterval=")) {
                                  // A failure here also ends the parse, with a bciLogSleepInterval
                                  // error.
                                  try {
									NDSys.setBCILogSleepInterval(strKeywordValue);
                                  } catch(Exception e) {
                                    this.errorMessage= "Unable to Parse the modify message for bciLogSleepInterval argument.";	
										return errorMessage;
                                  }
				}
		  }
		 else {
		         // Malformed entries never produce an error. They are logged only when
		         // bciTraceLevel is above 1 and are otherwise skipped silently.
		         if(NDSys.bciTraceLevel > 1) {
		        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Ignoring Argument as it is not in proper foramt. Argument = " 
		           + allArguments[i]);
		         }  
		 }
	}
	// This is "" unless a helper such as handleDataDumpOptionsAtRunTime wrote a message into the
	// field without returning early.
	return errorMessage;
	}
	
	private void handleInstrMemAtRunTime(String value) {
		NDSys.setInstrMem(value);
	}

	private void handleFPMaxAllowedAgeInSecAtRunTime(String value) {
	  // The parsed integer is passed on unchanged. A non-numeric value throws
	  // NumberFormatException, which the caller turns into the FPMaxAllowedAgeInSec error.
	  NDSys.setFPMaxAllowedAgeInMS(Integer.parseInt(value));
	}

	private void handleInstrMemMinSizeAtRunTime(String value) {
		NDSys.setInstrMemMinSize(value);
	}

	/**
	 * Matching ignores case, so "Socket" and "FILE" are accepted. Each choice sets the dump
	 * options and both destination flags as a consistent set: socket on with file off, or the
	 * reverse.
	 */
	private String handleDataDumpOptionsAtRunTime(String value) {
		errorMessage = "";
		if("socket".equalsIgnoreCase(value)){
	        	NDSys.setDumpOptions(false, true);
	        	NDSys.setFileSystemFlag(false);
	        	NDSys.setDumpOnSocketFlag(true);
	        }else
	        if("file".equalsIgnoreCase(value)){
		        NDSys.setDumpOptions(true, false);
		        NDSys.setFileSystemFlag(true);
		        NDSys.setDumpOnSocketFlag(false);
	        }else{
			// An unknown option changes no flags. It leaves this message in the shared field and
			// logs an error.
			errorMessage = "Invalid dumpOption found at runtime from NDCollector";
			NDListener.logBCIError(Server.TestRunIDValue, "NDMethodManager","isMethodForMonitoring", "Invalid dumpOption found at runtime from NDCollector.");
		}
		return errorMessage;
	}

	private void handleSocketBufferSizeAtRunTime(String value) {
		NDSys.setBufferSize(value);
	}

	/**
	 * The value must parse as an integer, otherwise NumberFormatException reaches the caller and
	 * becomes the flushInterval error.
	 */
	private void handleFlushIntervalAtRunTime(String value) {
	  // Flush interval is never set below 2000
	  if(Integer.parseInt(value) <2000) {
		  // For example, "1500" is below the limit, so both the stream and NDSys receive "2000".
		  FlushBufferOutStream.setFlushInterval("2000");
		  NDSys.setDataFlushInterval("2000");
	  } else {
        // For example, "5000" is passed through unchanged to both.
        FlushBufferOutStream.setFlushInterval(value);
        NDSys.setDataFlushInterval(value);
      }	  
	}


	private void handleStndaloneCase(String strKeywordValue) {
		
		// A non-numeric value throws here and is reported as the logLevelOneFpMethod error.
		NDSys.setLogLevelOneFpMethod(Integer.parseInt(strKeywordValue));
	}

	private void handleDumpSQLQueryAtRunTime(String value) {
		// The raw value is always stored. The runtime flag changes only for exactly "1" or "0";
		// any other value leaves it as it was.
		NDSys.setDumpSQLQuery(value);
		if("1".equals(value))
		{

		    NDSys.DumpSQLAtRunTimeFlag = true;
		}
		else if("0".equals(value))
		{
		    NDSys.DumpSQLAtRunTimeFlag = false;
		}
	}

	private void handleInstrLevelAtRunTime(String value) {
		NDSys.setInstrLevel(value);
	}

	/**
	 * Matches only the exact trimmed key AppLogTraceLevel and writes it straight to the live
	 * settings. Returning true tells the caller to skip the rest of the chain.
	 */
	private boolean checkAndSetAppLogKeywords(String strKeyword, String strKeywordValue) {
	  
	  if(strKeyword.equals("AppLogTraceLevel")) {
		  NDSettings.ndGLCS.setAppLogTraceLevel(strKeywordValue);
		  return true;
	  }
	  return false;
	}

	  /**
	   * Case-sensitive exact match on the trimmed key; it returns true for any AutoSensor key it
	   * knows, so the caller skips the startsWith chain. Most keys only edit the clone and wait
	   * for applyASRunTimeChanges. ASMaxRestartInterval goes straight to NDSys instead of the
	   * clone.
	   */
	  private boolean checkAndSetASKeywords(String strKeyword, String strKeywordValue) {
	    if(strKeyword.equals("ASReportInterval")) 
	        ndASSetting.setThreadReportInterval(strKeywordValue);
	    else if(strKeyword.equals("ASSampleInterval")) 
			ndASSetting.setThreadSampleInterval(strKeywordValue);
	    else if(strKeyword.equals("maxStackSizeDiff"))
		    ndASSetting.setMaxStackSizeDiff(strKeywordValue);
	    else if(strKeyword.equals("ASThresholdMatchCount")) 
	        ndASSetting.setThresholdMatchCount(strKeywordValue);
	    else if(strKeyword.equals("ASReportDumpMode")) 
	        ndASSetting.setThreadReportDumpMode(strKeywordValue);
	   else if(strKeyword.equals("ASStackComparingDepth")) 
	        ndASSetting.setThreadStackCompareDepth(strKeywordValue);
	   else  if(strKeyword.equals("ASStackCompareOption")) 
	        ndASSetting.setThreadStackCompareOption(strKeywordValue);
	   else if(strKeyword.equals("ASStateReport"))
	       ndASSetting.setThreadStateReport(strKeywordValue);
	   else if(strKeyword.equals("ASMethodHotspots"))
	       ndASSetting.setMethodHotspotEnabled(strKeywordValue);
		else if(strKeyword.equals("ASTraceLevel")){
			// Written to both the clone and the live settings, so the value takes effect now and
			// also survives the later swap. The next three keys follow the same pattern.
			ndASSetting.setAutoSensorTraceLevel(strKeywordValue);
			NDSettings.ndASSettings.setAutoSensorTraceLevel(strKeywordValue);
		}
		else if(strKeyword.equals("enableDebugSession")){
			ndASSetting.setDebugSessionMode(strKeywordValue);
			NDSettings.ndASSettings.setDebugSessionMode(strKeywordValue);
		}
		else if(strKeyword.equals("autoInstrClassWeight")) {
		  ndASSetting.setClassWeight(strKeywordValue);
		  NDSettings.ndASSettings.setClassWeight(strKeywordValue);
		}
		else if(strKeyword.equals("minStackDepthDebugSession")){
		  ndASSetting.setMinAutoInstrStackDepth(strKeywordValue);
		  NDSettings.ndASSettings.setMinAutoInstrStackDepth(strKeywordValue);
		}
		else if(strKeyword.equals("ASMaxRestartInterval")) {
			NDSys.setWaitTimeInSecs(strKeywordValue);
		}
		else if(strKeyword.equals("ASDepthFilter")) {
			ndASSetting.setThreadFilteringStackDepth(strKeywordValue);
		}
		else if(strKeyword.equals("ASNegativeThreadFilter")) {
			ndASSetting.setASNegativeThreadFilter(strKeywordValue);
		}
		else if(strKeyword.equals("ASPositiveThreadFilters")) {
			ndASSetting.setASPositiveThreadFilters(strKeywordValue);
		}
		else if(strKeyword.equals("ASEnableFPSummaryReport")) {
			ndASSetting.setASEnableFPInSummaryReport(strKeywordValue);
		}
		else if(strKeyword.equals("ASDoNotFilterBlocked")) {
			ndASSetting.setASDoNotFilterBlocked(strKeywordValue);
		}
		else if(strKeyword.equals("ASDataBufferMaxCount")) {
			ndASSetting.setMaxBuffer(strKeywordValue);
		}
		else if(strKeyword.equals("ASDataBufferMinCount")) {
			ndASSetting.setASMinBuffers(strKeywordValue);
		}
		else if(strKeyword.equals("ASDataBufferSize")) {
			ndASSetting.setDataBufferSize(strKeywordValue);
		}
		else if(strKeyword.equals("ASResumeDataBuffFreePct")) {
			ndASSetting.setASResumeDataBuffFreePct(strKeywordValue);
		}
		else if(strKeyword.equals("ASAllocateDataBuffOnFailure")) {
			ndASSetting.setASAllocDataBuffOnFailure(strKeywordValue);
		}
		else if(strKeyword.equals("ASReportBufferMaxSize")) {
			ndASSetting.setReportBufferMaxSize(strKeywordValue);
		}
		else {
		   return false;
		}
		return true;
	  }
	  
	  /**
	   * Must run after handleRunTimeChangeCase on the same instance, because it dereferences
	   * ndASSetting, which is null before that call. When nothing changed, the clone is cleared
	   * and dropped and the running AutoSensor is left alone.
	   */
	  public void applyASRunTimeChanges() {
		if(!ndASSetting.isChangeDone()) {  //apply only if something was changed.
			ndASSetting.clear();
			ndASSetting = null;
			return;
		}
		// The clone is validated before anything is stopped, so AutoSensor is only interrupted
		// once the new settings have passed this step.
		ndASSetting.validate();
		// AutoSensor is stopped before the old settings are cleared and replaced, and it is
		// restarted only after the swap, so the restart uses the new object.
		NDSys.stopAutoSensor();
		NDSettings.ndASSettings.clear();
	    NDSettings.ndASSettings = ndASSetting;  //Replacing the previous settings with the new one.
		// The installed settings carry no pending-change mark. The next message clones them and
		// begins from a cleared flag.
		NDSettings.ndASSettings.setChangeDone(false); 
		NDSys.checkAndStartAutoSensor();
	  }
	  
	  /**
	   * Starts the connection only when it is not already open and logging is enabled in the live
	   * settings. A running connection is never stopped here, even if logging has been switched
	   * off.
	   */
	  public void applyAppLogRunTimeChanges(NDSys ndsys) {
		  if(!NDSys.appLogCon && NDSettings.ndGLCS.isLoggingEnabled()){
			  //Need to Start the App log connection
			  ndsys.checkAndStartAppLogConnection();
		  }
	  }

}
