/*
 * Holds agent-wide settings in static fields, set from keyword strings or ints, and per-thread
 * flowpath state in ThreadLocals. setFlowPathInstanceId starts a flowpath on the current thread:
 * it stores the instance id, raises the service-method depth and, when thread sampling is on,
 * hands the id to the hotspot data by push or pull. terminateFlowPath closes a flowpath by writing
 * an exit record, dumping the header and sequence blob and resetting the thread state.
 * readInstrumentationFile loads a profile from the ND home directory and, if it looks complete,
 * passes it to setFileInSchema, which validates it against a schema before giving the parsed DOM
 * to NDHelper.
 */
package com.dorrerio.ndutils;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;

public class NDSys {

	/**
	 * Default is 1024*128 = 131072; setInstrMemMinSize replaces it with a parsed keyword value.
	 */
	public static int instrMemMinSize = 1024*128;
	public static int instrMem = 0;

  private static BufferedReader br = null;
  /**
   * In this class the value appears only in the trace written by terminateFlowPath.
   */
  private static long flowPathInstanceInitialID = 4611686018427387904L;

  //URL Request and Seq Blob Logging

  public static int urlReqLogLevel = 0;

  //End URL Request and Seq Blob Logging

  // SQL Query Caching
  private static int SQLQueryCaching = 1;
  // End SQL Query Caching

  public static final ConcurrentHashMap <Long, String> BCIFlowpathInstanceIDMap = new ConcurrentHashMap<Long, String> ();
  private static int bciMaxServiceMethodsPerFP = 100;

  public static int bciMaxNonServiceMethodsPerFP = 5000;

  /**
   * Kept in milliseconds: 300000 ms is 300 s. setFPMaxAllowedAgeInMS takes seconds and converts
   * them.
   */
  private static int fpMaxAllowedAgeInMS  = 300000;
  private static String targetInstrumentationList = "";
  
  /**
   * False until the first profile has been parsed, so NDHelper can tell the first profile load
   * from later ones.
   */
  private static boolean firstSend = false;

  

  public static ThreadLocal<Integer> tlServiceMethodDepth = new ThreadLocal<Integer>() {
    protected Integer initialValue() {
      return fpCounter;
    }
  };
  public static ThreadLocal<Integer> tlServiceMethodId = new ThreadLocal<Integer>() {
    protected Integer initialValue() {
      return 0;
    }
  };
  public static ThreadLocal<Integer> tlNonServiceMethodCount = new ThreadLocal<Integer>() {
    protected Integer initialValue() {
      return 0;
    }
  };
  public static ThreadLocal<Long> tlTestRunNumber = new ThreadLocal<Long>() {
    protected Long initialValue() {
      return 0l;
    }
  };


  public static ThreadLocal<Long> seqNum = new ThreadLocal<Long>() {
    protected Long initialValue() {
      return new Long(0);
    }
  };
  
 
  /**
   * Starts as null on every thread; terminateFlowPath removes it so the next flowpath on a pooled
   * thread starts without the old threshold object.
   */
  public static ThreadLocal<NDBTConfigModel.BTThreashold> tlBTObj = new ThreadLocal<NDBTConfigModel.BTThreashold>() {
    protected NDBTConfigModel.BTThreashold initialValue() {
      return null;
    }
  };
  public static long currentTestRun = 0;

  public static ThreadLocal<Boolean> tlLogCompleteFlowPath = new ThreadLocal<Boolean>() {
    protected Boolean initialValue() {
      return false;
    }
  };

  /**
   * 9999 serves as the starting target depth for each new thread.
   */
  public static ThreadLocal<Integer> tlTargetDepth = new ThreadLocal<Integer>() {
    protected Integer initialValue() {
      return 9999;
    }
  };

  private static String ndHomePath;
  private static String jbossDeployDir;
  
  private static float bciInstrSessionPctVal;

  private static int nextFpActiveRef;
  private static int nextDBSqlRef;
  public static int bciTraceLevel;
  private static int bciTraceMaxSize;
  private static int bciTraceMaxCount;
  private static boolean logLevelOneFpMethod;
  private static int bciStartupDelay;
  private static int bciDataBufferMaxSize;
  private static int dataBufferINC;
  private static int dataBuffMaxCount;
  private static int dataFlushInterval;

  /* Variable for Log Buffer Sleep Interval*/
  public static long bciLogSleepInterval;
  public static long targetInstrrofileContentTimeOut;
  // Variable required for changing class loader
  private static ClassLoader classLoader;
  
  private static String ndBuild;
  private static String latestBuild;

  // Error log level and error stack depth
  private static int enableBCIErrorlog;
  private static int enableBCIErrorStackDepth;
  private static long bciStartUpTime;
  public static ThreadLocal<Integer> tlBackendCallDepth;

  /**
   * Forces the current thread's flowpath closed. The trace is written before anything is reset, so
   * it records the state that is being discarded.
   */
  private static void terminateFlowPath() {
    if (NDSys.bciTraceLevel > 0  && Server.InstrumentationBusy == true)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Time out occurred. Resetting All. Before ReSetting flowpathID=" + trxId.get() + ", depth= " + tlServiceMethodDepth.get() + " tlTargetDepth=" + tlTargetDepth.get()+ " tlLogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + " seqNumber=" + seqNum.get() + " testRunnumber=" + NDSys.currentTestRun + " Local TR=" + tlTestRunNumber.get());
    // The flowpath start stamp is shifted by Server.cavEpochDiffTime so the exit record's start
    // time is on the same time base as other records.
    long startTime = NDFlowpathGenerator.tlFlowPathTimeStampInMS.get().longValue() + Server.cavEpochDiffTime; // Setting start time from flocwpath start
    // A status code of -3 picks the thread-pool dummy exit. Any other status writes a normal
    // service-method exit, with -99 in the three value fields since no real exit data exists. Both
    // read the method id before the thread locals are reset.
    if (NDFlowpathGenerator.tlStatusCode.get().intValue() != -3)
      dumpServiceMethodExit(tlServiceMethodId.get().intValue(), Thread.currentThread().getId(), -99, -99, -99, startTime);
    else
      ThreadCallOutHandler.dumpThreadPoolExecutorDummyExitMethod(tlServiceMethodId.get().intValue(), Thread.currentThread().getId());

    // The header and blob are dumped after the exit record and before the reset, while the thread
    // locals still hold this flowpath's data.
    dumpHeaderAndCompleteSeqBlob();
    resetAllThreadLocals();
    tlBTObj.remove();
    // In case of Forceful reset this value
    tlServiceMethodDepth.set(0);
    if (NDSys.bciTraceLevel > 0  && Server.InstrumentationBusy == true)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " terminateFlowPath called. After ReSetting flowpathID=" + tlServiceMethodDepth.get() + " tlTargetDepth=" + tlTargetDepth.get() + " tlLogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + " seqNumber=" + seqNum.get() + " flowpathID=" + trxId.get() + " testRunnumber=" + NDSys.currentTestRun + " Local TR=" + tlTestRunNumber.get() + " InitialBCIID=" + NDSys.flowPathInstanceInitialID);
  }

  /**
   * Called when a flowpath starts on this thread. It records which test run the flowpath belongs
   * to, so later trace lines can compare it with NDSys.currentTestRun.
   */
  private static void setFlowPathInstanceId(String nsFlowpathInstanceID) 
  {
    tlTestRunNumber.set(currentTestRun);
    trxId.set(nsFlowpathInstanceID);
    // This if code for Top service method only
    tlServiceMethodDepth.set(tlServiceMethodDepth.get().intValue() + 1);
    //Adding NS FPID in hotspot collection's threadData object, only when or if hotspot is on.
    if ((NDSettings.ndASSettings.getThreadSampleInterval() > 0) && (NDSettings.ndASSettings.isASEnableFPInSummaryReport())) 
    {
      //NS Call -  PushMode - 1
      if (1 == NDSettings.ndASSettings.getEnableFPInSummaryReport()) {
        // Mode 1 pushes the id into the thread's hotspot entry. Mode 2 adds it to
        // BCIFlowpathInstanceIDMap. Any other mode does nothing. Passing 0 marks the id as
        // NS-generated in trace output.
        applyPushingHeadersForHotspots(nsFlowpathInstanceID, 0);
      } //NS Call -  PullMode  - 2
      else if (2 == NDSettings.ndASSettings.getEnableFPInSummaryReport()) 
      {
        applyPullingHeadersForHotspots(nsFlowpathInstanceID, 0);
      }
    }
  }

  /**
   * Only a thread that already has an entry in the stack-trace collection gets the id. A thread
   * with no sampled hotspots is skipped and, at trace level 3 or above, the skip is logged.
   * isFromBCI only chooses the trace wording (0 NS, 1 BCI); any other value still sets the id but
   * logs nothing.
   */
  private static void applyPushingHeadersForHotspots(String header, int isFromBCI) {
    //Adding NS FPID in hotspot collection's threadData object, only when current thread exist inside current thread collection.
    if (null != NDAutoSensorUsingStackTrace.getCurrentStackTraceCollection().get(Thread.currentThread().getId())) {
      if (0 == isFromBCI) {
        if (NDSys.bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Pushing NS Generated Header into Hotspot collection. Where flowpathInstanceID " + header + ", for hotspot Thread ID : " + Thread.currentThread().getId());
        }
      } 
      else if (1 == isFromBCI) {
        if (NDSys.bciTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Pushing BCI Generated Header into Hotspot collection. Where flowpathInstanceID " + header + ", for hotspot Thread ID : " + Thread.currentThread().getId());
        }
      }

      ((ThreadData)NDAutoSensorUsingStackTrace.getCurrentStackTraceCollection().get(Thread.currentThread().getId())).setFlowPathInstanceID(header);
    } else {
      if (NDSys.bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Not Pushing BCI Generated Header into Hotspot collection. Where flowpathInstanceID " + header + ", for Thread ID : " + Thread.currentThread().getId() + ", Because of current thread does not contain any hotspots inside the hotspot collection.");
      }
    }
  }

  /**
   * Unlike the push path, this always stores the id, replacing any earlier entry for the same
   * thread id. isFromBCI only affects the trace text.
   */
  private static void applyPullingHeadersForHotspots(String header, int isFromBCI) {
    //Adding NS FPID in collection, Map against Thread ID.
    BCIFlowpathInstanceIDMap.put(Thread.currentThread().getId(), header);
    if (0 == isFromBCI) {
      if (NDSys.bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Putting NS Generated flowpathInstanceID inside FPInstanceIDCollection. Where FPID : " + header + " And Thread Name : " + Thread.currentThread().getName() + ", having ThreadID : " + Thread.currentThread().getId() + ", And Total Size of Collection Is : " + BCIFlowpathInstanceIDMap.size());
      }
    } 
    else if (1 == isFromBCI) {
      if (NDSys.bciTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Putting BCI Generated flowpathInstanceID inside FPInstanceIDCollection. Where FPID : " + header + " And Thread Name : " + Thread.currentThread().getName() + ", having ThreadID : " + Thread.currentThread().getId() + ", And Total Size of Collection Is : " + BCIFlowpathInstanceIDMap.size());
      }
    }
  }

  private static void setMDCValueForLog4J() 
  {
  }

  /**
   * Writes a record of the form "num," followed by a newline, e.g. num=10 gives "10,\n" (4 chars).
   * Digits and comma are single-byte in common charsets, so the char length used as the byte count
   * matches. Dispatcher errors are logged, not thrown.
   */
  public static void dumpMethodLastRecord(int num)
	{
		String tenRecord = num + "," + (char) 0x0A;
		try
		{
			NDDataDispatcher.dumpData(tenRecord.getBytes(), tenRecord.length());
		}catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodLastRecord", "Error in dumping 10 record.", e);
		}
	}
  
  /**
   * Integer.parseInt throws NumberFormatException on bad input and this setter does not catch it,
   * unlike setBCIInstrumentSessionPct.
   */
  public static void setInstrMem(String strKeywordValue)
  {
	  	instrMem = Integer.parseInt(strKeywordValue);	  
  }
  public static void setInstrMemMinSize(String strKeywordValue)
  {
	  	instrMemMinSize = Integer.parseInt(strKeywordValue);	  
  }
  
  public static int getUrlReqLogLevel() {
    return urlReqLogLevel;
  }

  public static void setUrlReqLogLevel(int urlReqLogLevel) {
    NDSys.urlReqLogLevel = urlReqLogLevel;
  }
  public static void setNDHome(String ndHome) {
    ndHomePath = ndHome;
  }

  public static String getNDHome() {
    return ndHomePath;
  }

  public static String getJbossDeployDir() {
    return jbossDeployDir;
  }

  public static void setJbossDeployDir(String jbossDeployDir) {
    NDSys.jbossDeployDir = jbossDeployDir;
  }

  /**
   * On a parse failure the error is logged and the previous percentage is kept.
   */
  public static void setBCIInstrumentSessionPct(String strKeywordValue) {
    try {
      float pctval;
      pctval = Float.parseFloat(strKeywordValue);
      bciInstrSessionPctVal = pctval;

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setBCIInstrumentSessionPct", "Unable to Parse the modify message for bciInstrSessionPct argument."+strKeywordValue, e);
    }
  }

  public static float getBCIInstrumentSessionPct() {
    return bciInstrSessionPctVal;
  }

  public static void setNextFpActiveRef(int val) {
    nextFpActiveRef = val;
  }

  public static int getNextFpActiveRef() {
    return nextFpActiveRef;
  }

  public static void setNextDBRef(int val) {
    nextDBSqlRef = val;
  }

  public static int getNextDBRef() {
    return nextDBSqlRef;
  }

  public static int getBCITrace() {
    return bciTraceLevel;
  }

  public static void setBCITrace(int bciTrace) {
    bciTraceLevel = bciTrace;
  }

  /**
   * A value that does not parse leaves the earlier interval in place, and only the error is
   * logged.
   */
  public static void setBCILogSleepInterval(String logSleepInterval) {
    try {
      bciLogSleepInterval = Long.parseLong(logSleepInterval);
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setBCILogSleepInterval", "bciLogSleepInterval|error in parsing values for NDHelper ");
    }
  }  

  public static long getBCILogSleepInterval() {
    return bciLogSleepInterval;
  }
  
  public static int getBCITraceFileSize() {
    return bciTraceMaxSize;
  }

  public static void setBCITraceFileSize(int size) {
    bciTraceMaxSize = size;
  }
  
  public static void setBCITraceFileCount(int count) {
	    bciTraceMaxCount = count;
	  }
  
  public static int getBCITraceFileCount() {
	    return bciTraceMaxCount;
	  }

  /**
   * Any positive depth turns the flag on; zero or a negative number turns it off.
   */
  public static void setLogLevelOneFpMethod(int depth1fpMethod) {
    if (0 < depth1fpMethod) {
      logLevelOneFpMethod = true;
    } else {
      logLevelOneFpMethod = false;
    }
  }

  public static boolean isLogLevelOneFpMethod() {
    return logLevelOneFpMethod;
  }

  public static int getSQLQueryCaching() {
    return SQLQueryCaching;
  }

  public static void setSQLQueryCaching(int SQLQueryCachingValue) {
    SQLQueryCaching = SQLQueryCachingValue;
  }
  
  public static int getDataBuffMaxCount() {
    return dataBuffMaxCount;
  }
  public static void setDataBufferMaxCount(int count) {
    dataBuffMaxCount = count;
  }

  /**
   * Input is in seconds and stored in milliseconds, e.g. 5 gives 5000. Int arithmetic wraps for
   * inputs above 2147483.
   */
  public static void setBCIStartUpDelay(int delayTime) {
    bciStartupDelay = delayTime * 1000;
  }

  public static int getBCIStartUpDelay() 
  {
    return bciStartupDelay;
  }

  public static void setDataBufferIncreament(int incrment) {
    dataBufferINC = incrment;
  }

  public static int getDataBufferIncreament() {
    return dataBufferINC;
  }

  public static void setDataBufferMaxSize(int maxSize) {
    bciDataBufferMaxSize = maxSize;
  }

  public static int getDataBufferMaxSize() {
    return bciDataBufferMaxSize;
  }

  /**
   * Synchronized so that concurrent keyword updates set the field one at a time. A non-numeric
   * string throws NumberFormatException to the caller.
   */
  public static synchronized void setDataFlushInterval(String strKeywordValue) {
    dataFlushInterval = Integer.parseInt(strKeywordValue);
  }

  public static int getBciMaxServiceMethodsPerFP() {
	    return bciMaxServiceMethodsPerFP;
  }

  public static void setBciMaxServiceMethodsPerFP(int bciMaxServiceMethodsPerFP) {
	    NDSys.bciMaxServiceMethodsPerFP = bciMaxServiceMethodsPerFP;
	    
  }
  public static int getBciMaxNonServiceMethodsPerFP() {
	    return bciMaxNonServiceMethodsPerFP;
}

  public static void setBciMaxNonServiceMethodsPerFP(int bciMaxNonServiceMethodsPerFP) {
	    NDSys.bciMaxNonServiceMethodsPerFP = bciMaxNonServiceMethodsPerFP;
	    
}
  
  public static int getFPMaxAllowedAgeInMS() {
	    return fpMaxAllowedAgeInMS;
}

  /**
   * The parameter is in seconds, e.g. 300 gives 300000, the default. Int arithmetic wraps above
   * 2147483 seconds.
   */
  public static void setFPMaxAllowedAgeInMS(int FPMaxAllowedAgeInSec) {
	    NDSys.fpMaxAllowedAgeInMS = FPMaxAllowedAgeInSec *1000;
	    
}
  
 
  /**
   * Reads ND_HOME_PATH/instrprof/<fileName> into one string. A missing file is logged and ignored.
   * All errors are logged rather than thrown, so callers get no failure signal.
   */
  public static void readInstrumentationFile(String fileName)
  {
    try
    {
    	String filePath = NDHelper.ND_HOME_PATH + "/instrprof/" + fileName;
    	File fileObj = new File(filePath);
    	 
    	if(!fileObj.exists())
    	{
    		NDListener.logBCIError(Server.TestRunIDValue, "NDSys",  "readInstrumentationFile", "File not exists. File = " + fileObj.getName());
    	  	return;
    	}	

		FileInputStream fis = new FileInputStream(fileObj);
		BufferedReader br   = new BufferedReader(new InputStreamReader(fis));

    	// The loop stops when the counted characters reach the file length or readLine returns
    	// null. Each line counts its length plus one for its terminator, e.g. lines "ab","c" with
    	// "\n" endings give 3+2=5, which matches a 5-byte file.
    	long currentFileSize = fileObj.length();               
    	StringBuffer xmlData = new StringBuffer();
    	String resLine = "";
    	int receivedBytes = 0;
    	
    	while(receivedBytes != currentFileSize)
    	{
    		try
    		{
    			resLine = br.readLine();
    			// End of file reached before the counted size matched
    			if (resLine == null)
    				break;
    			// Lines are joined with no separator, so the XML reaches the parser with the line
    			// breaks removed.
    			xmlData.append(resLine);
    			receivedBytes += resLine.length() + 1;
    		}catch (Exception e) 
    		{
    	          if (getBCITrace() > 0) {
    	            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "readInstrumentationFile", "Error in reading instrument profile. " + fileName, e);
    	          }
    		  }
    	}
		
		// A profile without the closing root tag is treated as incomplete. The streams are closed
		// and nothing is applied, so a partly written file does not replace the current profile.
		if(!xmlData.toString().contains("</instrumentationprofile>"))
		{
    		br.close();
    		fis.close();
			return;
		}		
		br.close();
		fis.close();
		setFileInSchema(xmlData.toString());
	   }catch (Exception e) {
	          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "readInstrumentationFile", "Error in reading instrument profile. " + fileName, e);
	      }	
  	}
  
  
  /**
   * Validates the profile twice against NDProfileSchema.xml: once with a standalone Validator on
   * the string, then again while the validating DocumentBuilder parses it. Any failure is logged
   * and NDHelper is not called.
   */
  private static void setFileInSchema(String xmlData)
  {
	  NDHelper ndhelper = new NDHelper();
	  try
	  {
		   SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		   Schema myschema = schemaFactory.newSchema(new File(NDHelper.ND_HOME_PATH + "/config/NDProfileSchema.xml"));
		   DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	   	   docBuilderFactory.setNamespaceAware(true);
	   	   docBuilderFactory.setValidating(true);
	   	   docBuilderFactory.setSchema(myschema);
	   	   // Do not resolve external entities in the profile
	   	   docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	   	   docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	   	   DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

	   	   Document doc = null,doc2 = null;
	   	   
		   StringReader reader = new StringReader(xmlData.toString());
		   Validator val = myschema.newValidator();
		   val.validate(new StreamSource(reader));
		 
		   // The string is re-encoded as UTF-8 bytes for the parser, so the parser reads UTF-8
		   // bytes rather than the string itself.
		   doc = docBuilder.parse(new org.xml.sax.InputSource(new ByteArrayInputStream(xmlData.toString().getBytes("utf-8"))));
		   if(!firstSend)
		   {
			   // The first successful parse passes false and then sets the flag. Every later parse
			   // passes true.
			   ndhelper.setIPListAndMetaData(doc, firstSend);
			   firstSend = true;
		   }
		   else
			   ndhelper.setIPListAndMetaData(doc, firstSend);
		   
	  }
	  catch(Exception e)
	  {
		   NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setFileInSchema", "Error in setting file schema.", e);
	  }
  }

	public static long getTargetInstrrofileContentTimeOut() {
		return targetInstrrofileContentTimeOut;
	}
	
	public static void setTargetInstrrofileContentTimeOut(long targetInstrrofileContentTimeOut) {
		NDSys.targetInstrrofileContentTimeOut = targetInstrrofileContentTimeOut;
	}
  
  public static int getEnableBCIErrorlog() {
    return enableBCIErrorlog;
  }

  /**
   * Input is the level, optionally followed by "%20" and a stack depth. "3%205" sets level 3 and
   * depth 5. "3" alone sets depth 9999. "0" sets depth 0. Other levels leave the depth as it was.
   * Parse errors are swallowed, and the level may already have been set when the depth fails to
   * parse.
   */
  public static void setEnableBCIErrorlog(String enableBCIErrorlog) {
    try {
      String[] allFields = enableBCIErrorlog.split("%20");
      NDSys.enableBCIErrorlog = ( int) Integer.parseInt(allFields[0].toString());
      if (NDSys.enableBCIErrorlog == 3) {
        if (allFields.length > 1) {
          NDSys.enableBCIErrorStackDepth = Integer.parseInt(allFields[1].toString());
        } else {
          NDSys.enableBCIErrorStackDepth = 9999;
        }
      } else if (NDSys.enableBCIErrorlog == 0) {
        NDSys.enableBCIErrorStackDepth = 0;
      }
    } catch (Exception ex) {

    }
  }

  public static int getEnableBCIErrorStackDepth() {
    return enableBCIErrorStackDepth;
  }

  public static void setEnableBCIErrorStackDepth(int enableBCIErrorStackDepth) {
    NDSys.enableBCIErrorStackDepth = enableBCIErrorStackDepth;
  }

    public static String getLatestBuild() {
    return latestBuild;
  }

  public static void setLatestBuild(String latestBuild) {
    NDSys.latestBuild = latestBuild;
  }
  
  public static void setClassLoader(ClassLoader classLoaderValue) {
    classLoader = classLoaderValue;
  }
  
  public static ClassLoader getClassLoader() {
    return classLoader;
  }
  
  public static String getTargetInstrumentationList() {
    return targetInstrumentationList;
  }
  
  public static void setTargetInstrumentationList(String targetInstrumentationListValue) {
    targetInstrumentationList = targetInstrumentationListValue;
  }

  public static String getNdBuild() {
    return ndBuild;
  }
  
  public static void setNdBuild(String build) {
    ndBuild = build;
  }
  
  /**
   * Compares case-insensitively with the stored build. On a mismatch the incoming build is kept as
   * latestBuild and false is returned. A null ndBuild always counts as a mismatch.
   */
  public static boolean verifyDeployedBuildAndBCIRunningBuild(String build) {
    if(!build.equalsIgnoreCase(ndBuild)) {
      latestBuild = build;
      return false;
    }
    return true;
  }

  /**
   * Writes a new-connection marker. The version is added only when Server.fpgVID is not "0.0";
   * both forms start and end with a newline.
   */
  private void dumpNewConnectionRecord() 
  {
    String msg = "\n99,NewConnection\n";
    if(!Server.fpgVID.equals("0.0"))
      msg = "\n99,NewConnection,FPGVersion:" + Server.fpgVID + (char) 0x0A;  

	NDDataDispatcher.dumpData(msg.getBytes(), msg.length());
  }
  
  public static String getFPHeaderName() {
    return NDSettings.ndHttpCaptureSettings.getFPHeaderName();
  }
  
  public static String getCookieDomainName() {
    return NDSettings.ndHttpCaptureSettings.getCookieDomainName();
  }
  
  public static boolean isXheaderSet() {
    return NDSettings.ndHttpCaptureSettings.isSetHeaderInResponse();
  }

  public static String getXHeaderName() {
    return NDSettings.ndHttpCaptureSettings.getXHeaderName();
  }
  public static int getTlNonServiceMethodCount() {
    return tlNonServiceMethodCount.get().intValue();
  }

  public static void setTlNonServiceMethodCount(int nonServiceMethodCount) {
    tlNonServiceMethodCount.set(nonServiceMethodCount);
  }

  public static void setBCIStartUpTime(long time) {
	  bciStartUpTime = time;	  
  }
  
  public static long getBCIStartUpTime() {
	    return bciStartUpTime;
  }
  
  /**
   * A negative depth is first clamped to 0 and then raised, so -2 becomes 1 and not -1.
   */
  public static void entryOnBackendCall() 
  {
	  if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
		  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "entryOnBackendCall called. Incrementing backend depth: " + tlBackendCallDepth.get());
	   if (tlBackendCallDepth.get().intValue() < 0)
	      tlBackendCallDepth.set(0);
	   tlBackendCallDepth.set(tlBackendCallDepth.get().intValue() + 1);
  }
  
  /**
   * Only lowers the depth while it is above zero, so an exit without a matching entry cannot drive
   * it negative.
   */
  public static void exitOnBackendCall() 
  {
	  if (tlBackendCallDepth.get().intValue() > 0) 
	  {
	      tlBackendCallDepth.set(tlBackendCallDepth.get().intValue() - 1);
	      if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
	    	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "exitOnBackendCall called. After decreasing backend depth. tlBackendCallDepth=" + tlBackendCallDepth.get()+ " tlLogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + " seqNumber=" + seqNum.get() + " flowpathID=" + trxId.get() + " testRunnumber=" + NDSys.currentTestRun + " Local TR=" + tlTestRunNumber.get());
    }
  }
}
