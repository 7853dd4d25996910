/*
 * Records a UID for each class that loads from a jar, built from the jar's file name and byte
 * size, and maps that UID back to the jar path. A later control request can then stream that jar's
 * bytes to the server connection. Loaded classes can be retransformed on request, either through a
 * temporary ClassDumpTransformer or through the agent's own transformer while a flag is raised,
 * and each such call replies with one of the status strings below. Pattern lines of the form
 * pattern|enable|operation fill a map that decides which class names are targeted for source
 * capture, and parsing them retransforms already loaded classes whose names contain a pattern. A
 * separate path parses exception-variable settings from JSON with Gson and passes them to the
 * native agent, with all state kept in static maps and flags shared by every caller.
 */
package com.dorrerio.ndutils.sourcecode;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.ndutils.NDGlobalData;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.nativeagent.NDExceptionVarConfig;
import com.dorrerio.ndutils.nativeagent.NDNativeAgentProfiling;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/******************************************************************************
 * <p>Keeps track of the jars (by UID) that loaded classes come from, sends jar and
 * class contents over the control connection and applies the source code pattern filters.
 ******************************************************************************/
public class NDSourceCodeManager 
{
  private static final String CHAR_UNDERSORE = "_";
  public static final String JUID_STR = "UID=";
  private static final String CHAR_PIPE = "|";
  private static final String CHAR_PIPE_FOR_SPLITTING = "\\|";
  /**
   * Prefix of the reply that lists every known UID; it also begins the NONE_PRESENT reply when no
   * UID is known.
   */
  public static final String DEFAULT_CTRL_MSG = "nd_control_rep:action=start_jarContent_transfer;";
  /**
   * Prefix of the message sent when a jar path that already had a UID is seen again with a
   * different size.
   */
  private static final String DYNAMIC_CTRL_MSG = "nd_control_rep:action=start_dynamicJarContent_transfer;";
  /**
   * Status strings returned to the control connection by sendClassContents,
   * sendModifiedClassContents and retransformClasses; only CLASS_SEND_PASS signals success.
   */
  public static final String CLASS_NOT_LOADED = "Class not loaded in memory";
  public static final String INVALID_CLASS_NAME = "Invald class name";
  public static final String EXCEPTION_IN_SENDING_CLASS = "Exception occured while sending class content";
  public static final String ERROR_WHILE_RETRANSFORM = "Error while retransforming class";
  public static final String CLASS_SEND_PASS = "PASS";

  /**
   * Serves both as the initial capacity of the control-message builders and as the most bytes read
   * and sent per pass when a jar is streamed.
   */
  private static final int DEFAULT_SIZE = 16328;
  public static final String KEY_WORD_ENABLE_VALID_PATTERN = "ndSourceCodePatterns";
  private static final int ENABLED_CHAR_ONLY_SRC = 1;
  private static final int ENABLED_CHAR_ONLY_VAR = 2;
  private static final int ENABLED_CHAR_BOTH_SRC_AND_VAR = 3;

  /**
   * Field positions within one pattern line split on "|": for "com.acme.|1|1" the pattern is
   * "com.acme.", the enable field is the middle "1" and the operation field is the last "1".
   */
  private static final int FILTER_SETTINGS_FIELD_PATTERN = 0;
  private static final int FILTER_SETTINGS_FIELD_ENABLE = 1;
  private static final int FILTER_SETTINGS_FIELD_OPERATION = 2;
  
  /**
   * Class name to UID, filled by saveJarInfoForCurrentLoadedClass; a cleared class keeps its key
   * with a null value rather than being removed.
   */
  private static HashMap<String, String> classNameToJUIDMap = new HashMap<>();
  public static HashMap<String, Object> classNameToLoaderMap = new HashMap<>();
  /**
   * UID to resolved jar path; its keys form the control reply and its values are the files opened
   * by sendJarContents.
   */
  private static HashMap<String, String> juidToJarFileNameMap = new HashMap<String, String>();
  /**
   * Jar path to the UID last computed for it, compared against a fresh UID to detect a jar whose
   * size changed at runtime.
   */
  private static HashMap<String, String> jarFileNameToUIDMap = new HashMap<String, String>();
  /**
   * Pattern text to its parsed properties; a repeated pattern line replaces the earlier entry,
   * since the pattern is the key.
   */
  private static HashMap<String, PatternProperties> taregtedPatternPropMap = new HashMap<String, PatternProperties>();
  /**
   * Capture level compared against the thresholds in the isCodeCapturing* and
   * isStackTraceCapturingEnabled checks.
   */
  private static int enableExWithSrcAndVars = 0;
  /**
   * While true, createJUID returns the cached UID for a known jar without checking the file again,
   * and no dynamic-jar message is sent.
   */
  private static boolean isJarTransferInProgress = false;
  /**
   * Verbosity of the trace output in this class; most trace calls here log only above some level
   * of it.
   */
  public static int exSrcTraceLevel = 0;
  /**
   * Once true, an empty pattern map makes isTargeted return true for every class.
   */
  private static boolean isPatternFileParsed = false;
  private static boolean isPatternDisabled = false;
  public static final String JBOSS_PREFIX = "vfs";
  /**
   * Created on the first sendClassContents call and reused by later calls.
   */
  public static ClassDumpTransformer transformer = null;
	/**
	 * Raised only for the duration of the retransform in sendModifiedClassContents and read
	 * through isModifiedClassContentRequest().
	 */
	private static boolean isModifiedClassContentRequest = false;
	
	/**
	 * Last successfully parsed exception-variable settings; while null, setExcpetionVarConfig
	 * sends its built-in defaults to the native agent.
	 */
	public static NDExceptionVarConfig configuration = null;
  
  
  /**
   * Only drops the stored settings; nothing is sent to the native agent until
   * setExcpetionVarConfig runs again, and that call would then pass the defaults.
   */
  public static void resetExcpetionVarFlag()
  {
    try
    {
      configuration = null;
    }
    catch (Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSourceCodeManager", "resetExcpetionVarFlag", "Error in resetting Exception Config", e);
    }
  }
  /**
   * On a parse failure the assignment below never happens, so the previous configuration stays in
   * place and nothing is applied; the failure is logged only when the BCI error log level is above
   * 1.
   */
  public static void parseExceptionVarConfig(String configJson)
  {
    Gson gson = new Gson();
    try
    {
      configuration =  gson.fromJson(configJson, NDExceptionVarConfig.class);
      // Applies the new settings at once, so a successful parse always reaches the native agent in
      // the same call.
      setExcpetionVarConfig();
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSourceCodeManager", "parseCapExceptionVarConfig", "Exception occuered while parsing config json - ", e);
    }
    
    
  }
  // applies the parsed exception variable configuration to the native agent
  public static void setExcpetionVarConfig()
  {
    try
    {
      // Defaults used while configuration is null: capture off, every variable kind off, rate 2,
      // stack depth 20, no blacklist.
      boolean enableExceptionCapture = false; 
      boolean isClassVaribale = false;
      boolean isMethodArgs = false;
      boolean isLocalVaribale = false;
      boolean isThreadlocals = false;
      int rate = 2;
      int stackTdepth = 20;
      String exceptionblackList = null;
      int logBufferSize = 0;
      int objectValueSize = 1000;
      if(configuration != null)
        { 
          
          enableExceptionCapture = configuration.isEnableExceptionCapture();
          stackTdepth = configuration.getStackTraceDepth();
          rate = configuration.getRate();
          logBufferSize = configuration.getlogBufferSize();
          objectValueSize = configuration.getObjectValueSize();

          // Replaces the shared log queue with a new one of the configured size on every call that
          // has a configuration.
          NDSysEx.getGlobalData().setLogQueue(new NDGlobalData.LogQueue(logBufferSize)); //set log buffer size
          
          // Without a variable-capture object the four variable flags stay false, even when
          // exception capture itself is enabled.
          if(configuration.getEnableVarCaptureObject() != null)
            { 
              isClassVaribale = configuration.getEnableVarCaptureObject().isClasVar();
              isMethodArgs = configuration.getEnableVarCaptureObject().isMethodArg();
              isLocalVaribale = configuration.getEnableVarCaptureObject().isMethodLocal();
              isThreadlocals = configuration.getEnableVarCaptureObject().isthreadLocalVar();
            }
          if(configuration.getExceptionBlackList() != null)
                  { 
                    // The blacklist's string form is passed on with every space removed.
                    exceptionblackList = configuration.getExceptionBlackList().toString();
                      exceptionblackList = exceptionblackList.replaceAll(" ", "");
                  }
       
        }
      if(NDSys.getBCITrace() > 0)
      {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","configuration object-"+configuration+"Enabel variable capture object  "+(configuration != null ? configuration.getEnableVarCaptureObject() : null)+" the parsed json values are - " + enableExceptionCapture +"-->"+ isClassVaribale +"-->"+ isMethodArgs+"-->"+ isLocalVaribale+"-->"+ isThreadlocals+"-->"+ rate+"-->"+stackTdepth+"-->"+exceptionblackList+"-->"+logBufferSize+"-->"+objectValueSize);
      }
      // variables can only be captured when the native agent was applied at startup
      if (!NDSys.isNativeAgentEnabledAtStartup) {
        // Only logged; the native call below is still made with the same values.
        NDListener.logBCIError(Server.TestRunIDValue, "NDSourceCodeManager", "setExceptionVarConfig", "cannot capture variables in Exception because native agent is not applied.");
      }
      
      NDNativeAgentProfiling.enableCaptureVariableinException(enableExceptionCapture,isClassVaribale,isMethodArgs, isLocalVaribale, isThreadlocals, rate, stackTdepth, exceptionblackList);
      // Sets the exception capture mode setting to "0", reached only after the native call returns
      // without throwing.
      NDSettings.ndExceptionCaptureSettings.setExceptionCaptureMode("0");
    }
    catch(Exception ex)
    {
      if(NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSourceCodeManager", "setExcpetionVarConfig","Exception occuered while parsing config json - ",ex);
    }
    catch(Error er)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSourceCodeManager", "setExcpetionVarConfig", "Some Error occured while handling exception config json: " + er);
    
    }
  }
  public static boolean isPatternFileParsed() {
    return isPatternFileParsed;
  }
  public static void setPatternFileParsed(boolean isPatternFileParsed) {
    NDSourceCodeManager.isPatternFileParsed = isPatternFileParsed;
  }
  
  public static boolean isPatternDisabled() {
    return isPatternDisabled;
  }
  public static void setPatternDisabled(boolean isDisabled) {
    isPatternDisabled = isDisabled;
  }
  /**
   * Returns false on every path; the result of this call is the two map entries it may add. A path
   * not starting with the JBoss prefix loses its first five characters, so
   * "file:/opt/app/lib/a.jar" becomes "/opt/app/lib/a.jar".
   */
  public static boolean saveJarInfoForCurrentLoadedClass(String className, String JarFileName) 
  {
    
    
    if(exSrcTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " handleOperationsFilter | Jar File found : " + JarFileName + " className : " + className);

    // A JBoss "vfs" path is rebuilt as the deploy directory plus the last "/segment.war"; with no
    // ".war" in the name, no UID is recorded for the class.
    if(JarFileName.startsWith(JBOSS_PREFIX)) 
    {
      String temp = "";
      int warIndex = JarFileName.lastIndexOf(".war"); 
      if(warIndex == -1)
        return false;
      temp = JarFileName.substring(0, warIndex + 4); //+4 for ".war"     
      // For "vfs:/x/app.war/WEB-INF/lib/a.jar", temp is "vfs:/x/app.war", this line keeps
      // "/app.war", and the next line prefixes the JBoss deploy directory.
      JarFileName = temp.substring(temp.lastIndexOf("/"));
      JarFileName = NDSys.getJbossDeployDir() + JarFileName;            
    }
    else 
      JarFileName = JarFileName.substring(5);
      
    // A null UID, from a missing file or an empty file name, leaves both maps unchanged.
    String JUID = createJUID(JarFileName, className);
    
    if(null != JUID)
    {
      if(exSrcTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " handleOperationsFilter |Created UID : " + JUID);
      
      // A class seen again overwrites its earlier UID; the old UID stays in juidToJarFileNameMap
      // and is still listed in the control reply.
      classNameToJUIDMap.put(className, JUID);
      juidToJarFileNameMap.put(JUID, JarFileName);
    }
    return false;
  }
  
  /**
   * The UID is the text after the last "/" plus "_" plus the file length, so "/opt/lib/a.jar" of
   * 2048 bytes gives "a.jar_2048". Null is returned when the file does not exist, when the path
   * ends in "/", or when an exception is thrown.
   */
  private static String createJUID(String jarFileName, String className)
  {
    try
    {
      String juidObj = jarFileNameToUIDMap.get(jarFileName);
      String juid;
      // During a transfer a jar that was seen before is not read from disk again, so UIDs stay
      // fixed while the server fetches their contents.
      if((null != juidObj) && isJarTransferInProgress)
      {
        if(exSrcTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " createJUID |Jar already discovered earlier. So sending UID " + juidObj + " for current class : " + className);
        return juidObj;
      }
      
      File f = new File(jarFileName);
      
      if(f.exists())
      {
        long sizeInBytes = f.length();      
        
        String jarName = jarFileName.substring(jarFileName.lastIndexOf("/") + 1);
        
        if(null != jarName && !jarName.isEmpty())
        {
          juid = jarName + CHAR_UNDERSORE + sizeInBytes;
          // Outside a transfer the fresh UID is compared with the cached one, which is how a
          // rebuilt jar of a new size gets reported.
          if(!isJarTransferInProgress)
            sendRunTimeJarDiscoverInfo(juidObj, juid);
          
          // Stored whether or not it changed, so the next comparison is against the latest size.
          jarFileNameToUIDMap.put(jarFileName, juid);
          return juid;
        }
        else
          return null;
      }
      else
      {
        if(exSrcTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " createJUID |Invalid Jar found for current class : " + className);
        return null;
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, " Unable to create UID message. Jar : " + jarFileName + " class : " + className);
      return null;
    }
  }

  /**
   * Sends nothing on the first discovery of a jar (no previous UID) or when the UID is unchanged.
   * For a jar that grew to 4096 bytes the message is the dynamic prefix followed by
   * "UID=a.jar_4096" and a newline.
   */
  private static void sendRunTimeJarDiscoverInfo(String juidObj, String juid) 
  {
    if(null != juidObj && !juidObj.equals(juid))
    {
      if(exSrcTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendRunTimeJarDiscoverInfo | CASE- HOT DEPLOYMENT - JAR SIZE CHANGED - A new JAR DISCOVERED at runtime, so need to send the dynamic Loaded Jar message");
      
      final StringBuilder sb = new StringBuilder(DEFAULT_SIZE);
      sb.append(DYNAMIC_CTRL_MSG).append(JUID_STR).append(juid).append('\n');
      Server.sendOutput(sb.toString());
    }

  }

	/**
	 * Retransforms the loaded class while the modified-class-content flag is set,
	 * so that its modified content is sent to NDCollector.
	 */
	public static String sendModifiedClassContents(String currClass) {
		// Logged regardless of exSrcTraceLevel, unlike most traces in this class.
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendModifiedClassContents -" + currClass);
		try {
			if(null == currClass)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " sendClassContents | NULL FOUND FOR FQC");
          return NDSourceCodeManager.INVALID_CLASS_NAME;
        }
      
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " sendClassContents | FOUND FQC : " + currClass);
        
        // Scans every loaded class and acts on the first whose name matches exactly; a second
        // class of the same name in another loader is not retransformed.
        Class[] classes = NDSys.instrumentation.getAllLoadedClasses();
        
        for(Class clazz : classes) 
        {
          if(currClass.equals(clazz.getName()))
          {
          	// Set just before the retransform and cleared in the finally block, so the flag is up
          	// only while this retransform runs.
          	isModifiedClassContentRequest = true; 
          	
            try
            {
            	NDSys.instrumentation.retransformClasses(clazz);
            }
            catch(Exception e)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + clazz.getName() + " Exception - " + e);
              return NDSourceCodeManager.EXCEPTION_IN_SENDING_CLASS;
            }
            catch(Error e)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + clazz.getName() + " Error - " + e);
              return NDSourceCodeManager.EXCEPTION_IN_SENDING_CLASS;
            } finally {
            	isModifiedClassContentRequest = false;
            }
            // Reached only when the retransform threw nothing.
            return NDSourceCodeManager.CLASS_SEND_PASS;
          }
        }
        // No loaded class has that exact name.
        return NDSourceCodeManager.CLASS_NOT_LOADED;
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "", "", " Exception occured while sending class content ", e);
			return NDSourceCodeManager.EXCEPTION_IN_SENDING_CLASS;
		}
	}
   
  public static boolean isModifiedClassContentRequest() {
		return isModifiedClassContentRequest;
	}
  public static void sendClassAckMessageToNDC(String clname, int size) {
  	try {
			// For class "a.B" and size 1200 the reply reads
			// action=sending_modifiedClassContent_transfer;Size=1200;FQC=a.B; followed by a
			// newline.
			String reply = "nd_control_rep:action=sending_modifiedClassContent_transfer;Size=" + size + ";FQC=" + clname + ";\n";
  		NDListener.logBCITrace(Server.TestRunIDValue, "", reply, "");
  		Server.sendOutput(reply);
  	} catch (Exception e) {
  		NDListener.logBCIError(Server.TestRunIDValue, clname, "sendClassAckMessageToNDC", "Exception Occured while parsing message from NDCollector...", e);
  	}
   }
	/**
	 * Creates the reply message with all JUIDs for the control connection.
	 * 
	 * @return Reply message
	 */
  public static String createJUIDMessageForCtrlConnection()
  {
    // Each non-empty UID is appended as "UID=<uid>|" and the trailing pipe is cut below, so two
    // UIDs give "...;UID=a.jar_10|UID=b.jar_20". HashMap iteration fixes no particular order.
    Iterator<Map.Entry<String,String>> currIter = juidToJarFileNameMap.entrySet().iterator();
    final StringBuilder sb = new StringBuilder(DEFAULT_SIZE);
    sb.append(DEFAULT_CTRL_MSG);
    
    while(currIter.hasNext())
    {
      Map.Entry<String,String> entry = currIter.next();
      String key = entry.getKey();
      if(null != key && !key.equals(""))
      {
        sb.append(JUID_STR).append(key).append(CHAR_PIPE);
      }
    }
    
    String resultStr = sb.toString();
    if(juidToJarFileNameMap.size() > 0)
    {
      resultStr = resultStr.substring(0, resultStr.length() - 1) ;
    }
    else
    {
      // With no UID known, the reply is the default prefix followed by result=NONE_PRESENT.
      resultStr = DEFAULT_CTRL_MSG + "result=NONE_PRESENT";
      if(exSrcTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createJUIDMessageForCtrlConnection | No Jar UIDs found. Hence sending NONE_PRESENT message.");
    }
    
    return resultStr;
  }
  
  /**
   * Returns null for a class never recorded and for one cleared by removeJUIDForCurrentClass.
   */
  public static String getJUIDForCurrentClass(String clasName)
  {
    return classNameToJUIDMap.get(clasName);
  }

  /**
   * The key is kept with a null value, and the UID's jar path stays in juidToJarFileNameMap.
   */
  public static void removeJUIDForCurrentClass(String clasName)
  {
    if(null != classNameToJUIDMap.get(clasName))
    {
      classNameToJUIDMap.put(clasName, null);
    }
  }
  
  /**
   * True as soon as one enabled pattern matches under its operation mode. Failing that, true when
   * code capture is on with patterns disabled, or when a parse has run and left no patterns;
   * otherwise false, which includes the state before any parse.
   */
  public static boolean isTargeted(String clname)
  {
    Iterator<Map.Entry<String,PatternProperties>> currIter = taregtedPatternPropMap.entrySet().iterator();
    while(currIter.hasNext())
      {
          Map.Entry<String,PatternProperties> entry = currIter.next();
          String key = entry.getKey();
          PatternProperties pObj = entry.getValue();
          if(isToTargetForSourceCode(key, clname, pObj))
          {
            if(exSrcTraceLevel > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isTragetedClass | returning true. currclass : " + clname);
            return true;
          }
          
       
      }
    
    if((isCodeCapturingEnabled() && isPatternDisabled()) || (taregtedPatternPropMap.size() == 0 && isPatternFileParsed))
    {
      if(exSrcTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isTragetedClass | returning true, because of no filters available. currClass : " + clname);
      return true;
    }
    else
    {
      if(exSrcTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isTragetedClass | returning false. currClass : " + clname);
      return false;
    }
    
  }

  /**
   * The live map is returned, so callers see and can change the same entries this class uses.
   */
  public static HashMap<String, PatternProperties> getTaregtedPatternPropMap() {
    return taregtedPatternPropMap;
  }
  
  /**
   * The parsed flag is left as it is, so after a clear following a parse isTargeted returns true
   * for every class.
   */
  public static void resetTaregtedPatternPropMap()
  {
    taregtedPatternPropMap.clear();
  }

  /**
   * Expects "UID=" followed by a UID. For "UID=my_lib.jar_2048" the "=" and last "_" give the key
   * "my_lib.jar_2048", the name "my_lib.jar" and the size 2048, so underscores inside the name are
   * kept. Returns the argument on success, "OLD_JAR_NA" for a size mismatch, and null otherwise.
   */
  public static String sendJarContents(String UID)
  {
    try
    {
      if(null == UID)
      {
        if(exSrcTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " sendJarContents | NULL FOUND FOR UID");
        return null;
      }
      
      if(exSrcTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " sendJarContents | FOUND UID : " + UID);
      
      int indexOfEqualsTo = UID.indexOf("=");
      int indexOfUnderscore = UID.lastIndexOf(CHAR_UNDERSORE);
      
      String uIDname = UID.substring(indexOfEqualsTo + 1);
      String jarName = UID.substring(indexOfEqualsTo + 1, indexOfUnderscore);
      long jarSize = Long.decode(UID.substring(indexOfUnderscore + 1));
      
      // Only UIDs recorded by saveJarInfoForCurrentLoadedClass can be served; anything else
      // returns null.
      String jarFileWithPath = juidToJarFileNameMap.get(uIDname);
      if(null == jarFileWithPath)
      {
        if(exSrcTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " sendJarContents | uIdname : " + uIDname + " jarName : " + jarName + " jarSize : " + jarSize + " jarfilewithPath : NOT FOUND.");
        return null;
      }
      
      if(exSrcTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " sendJarContents | uIdname : " + uIDname + " jarName : " + jarName + " jarSize : " + jarSize + " jarfilewithPath : " + jarFileWithPath);
      
      File f = new File(jarFileWithPath);
      long s = f.length();
      // The file changed since its UID was made; File.length() returns 0 for a missing file, so a
      // deleted jar also lands here.
      if(s != jarSize) {
      	return "OLD_JAR_NA";
      }
      
      DataInputStream fileStream = new DataInputStream(new FileInputStream(jarFileWithPath));
      try
      {
      int currOffset = 0;
      long totalNumOfReadBytes = 0;
      int count = 0;
      
      if(exSrcTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " sendJarContents | Trying to read content of Jar :"+ jarFileWithPath + " jarName " + jarName + " size " + jarSize);
      
      // Reads at most DEFAULT_SIZE bytes per pass and sends each chunk at once, stopping when the
      // bytes read reach the size taken from the UID. Because the size check above passed, that
      // size equals the file length.
      do
      {
        if(exSrcTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " sendJarContents | Count : " + ++count + " totalNumOfReadBytes : " + totalNumOfReadBytes + " currOffset : " + currOffset);
    
        // A new buffer is allocated on each pass, and only the first numReadBytes of it are sent.
        byte[] currBuff = new byte[DEFAULT_SIZE];
        
                
        int numReadBytes = 0;

        try
        {
          if(exSrcTraceLevel > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " sendJarContents | Going to read bytes ...where currOffset :"+ currOffset + " currLength : " + DEFAULT_SIZE);
          numReadBytes = fileStream.read(currBuff, 0, DEFAULT_SIZE);
          
          Server.sendOutputUsingByteBuffer(currBuff, numReadBytes);
         
          if(exSrcTraceLevel > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " sendJarContents | Completed reading of bytes. numReadBytes :"+ numReadBytes);
        }
        catch(Exception e)
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSourceCodeManager", "sendJarContents", "Exception occured... while sending jar content.", e);
          // A failure midway returns null after earlier chunks were already sent; the finally
          // block below still closes the file.
          return null;
        }
        currBuff = null;
        currOffset += numReadBytes;
        totalNumOfReadBytes += numReadBytes;
        
        if(exSrcTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " sendJarContents | total read bytes : " + totalNumOfReadBytes + " total targeted bytes " + jarSize);
         
      }
      
      while(totalNumOfReadBytes < jarSize);
      
      if(exSrcTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " sendJarContents |  Total number of bytes read : " + currOffset + " jarfile : " + jarFileWithPath);
      }
      finally
      {
        // Closes the file on both the normal path and the early null return inside the loop.
        fileStream.close();
      }
      
      // The unchanged argument doubles as the success marker for the caller.
      return UID;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", " Exception occured", e);
      return null;
    }
  }

	public static String retransformClasses(Instrumentation inst, ClassFileTransformer transformer, Class<?> clazz) {

		try {
			if (exSrcTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", " retransformClasses | retransforming class : " + clazz.getName());
			// Re-adding the agent transformer after the dump transformer puts it later in
			// registration order, and Instrumentation calls transformers in that order. The dump
			// transformer therefore sees the class bytes before the agent transformer changes
			// them.
			inst.removeTransformer(NDSys.agentTransformer);
			inst.addTransformer(transformer, true);
			inst.addTransformer(NDSys.agentTransformer, true);
			inst.retransformClasses(clazz);
		} catch (Throwable  e) {
			String errorMsg = "Error while retransforming class, name: " + clazz.getName() + " Error : " + e;
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDSourceCodeManager | " + errorMsg);
			return NDSourceCodeManager.ERROR_WHILE_RETRANSFORM;
		} finally {
			// Runs on success and failure alike, so the dump transformer is never left registered,
			// while the agent transformer stays registered.
			inst.removeTransformer(transformer);
		} 
		// Reports PASS only when the retransform succeeded.
		return NDSourceCodeManager.CLASS_SEND_PASS;
	}
  
  /**
   * Retransforms the first loaded class with that exact name through the shared dump transformer
   * and passes any non-PASS result straight back.
   */
  public static String sendClassContents(String currClass)
  {
    try
    {
      boolean isClassLoaded = false;
      if(null == currClass)
      {
        if(exSrcTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " sendClassContents | NULL FOUND FOR FQC");
        return NDSourceCodeManager.INVALID_CLASS_NAME;
      }
      
      if(exSrcTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " sendClassContents | FOUND FQC : " + currClass);
      
      // Created once and reused, so every call registers and removes the same transformer
      // instance.
      if(null == transformer)
        transformer = new ClassDumpTransformer();
      
      
      Instrumentation inst = NDSys.instrumentation;
      Class[] classes = inst.getAllLoadedClasses();
      
      for(Class clazz : classes) 
      {
        if(currClass.equals(clazz.getName()))
        {
          isClassLoaded = true;
          String result = retransformClasses(inst, transformer, clazz);
          if(!NDSourceCodeManager.CLASS_SEND_PASS.equals(result))
            return result;
          break;
        }
      }
      
      if(!isClassLoaded)
        return CLASS_NOT_LOADED;
      else
        return NDSourceCodeManager.CLASS_SEND_PASS;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", " Exception occured while sending class content ", e);
      return NDSourceCodeManager.EXCEPTION_IN_SENDING_CLASS;
    }
  }
    
  public static void enableExceptionsWithSourceAndVars(String val)
  {
    try
    {
      // Integer.decode also takes hex and octal forms such as "0x3"; a value it rejects keeps the
      // previous level and is only traced.
      enableExWithSrcAndVars = Integer.decode(val);
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " set enableExWithSrcAndVars. Passed value : " + val + " after updated value : " + enableExWithSrcAndVars);
    }
    catch(Exception e)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Unable to set enableExceptionsWithSourceAndVars. Passed value : " + val + " previous value : " + enableExWithSrcAndVars);
    }
  }
  
  public static void enableExSrcTraceLevel(String val)
  {
    try 
    {
      // Same parsing rules as the capture level: a rejected value keeps the previous trace level.
      exSrcTraceLevel = Integer.decode(val);
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " set exSrcTraceLevel. Passed value : " + val + " after updated value : " + exSrcTraceLevel);
    }
    catch(Exception e)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " unable to set exSrcTraceLevel. Passed value : " + val + " previous value : " + exSrcTraceLevel);
    }
  }
  
  /**
   * One of a ladder of thresholds on the same level: above 0 stack traces, above 1 code, then
   * class variables, arguments, locals, thread locals and inside objects at above 2 through above
   * 6. A level of 3 therefore enables stack traces, code and class variables but not arguments.
   */
  public static boolean isCodeCapturingEnabled()
  {
    if(enableExWithSrcAndVars > 1)
      return true;
    else
      return false;
  }
  
  public static boolean isCodeCapturingForClassVarEnabled()
  {
    if(enableExWithSrcAndVars > 2)
      return true;
    else
      return false;
  }
  
  public static boolean isCodeCapturingForArgumentsEnabled()
  {
    if(enableExWithSrcAndVars > 3)
      return true;
    else
      return false;
  }
  
  public static boolean isCodeCapturingForLocalVarsEnabled()
  {
    if(enableExWithSrcAndVars > 4)
      return true;
    else
      return false;
  }
  
  public static boolean isCodeCapturingForThreadLocalsEnabled()
  {
    if(enableExWithSrcAndVars > 5)
      return true;
    else
      return false;
  }
  
  public static boolean isCodeCapturingForInsideObjectsEnabled()
  {
    if(enableExWithSrcAndVars > 6)
      return true;
    else
      return false;
  }
  
  public static boolean isStackTraceCapturingEnabled()
  {
    if(enableExWithSrcAndVars > 0)
      return true;
    else
      return false;
  }
  
  /**
   * Replaces all patterns, marks the file as parsed, then retransforms each loaded class whose
   * name contains any pattern. That retransform test ignores the enable and operation fields, so a
   * disabled or startsWith pattern still triggers it when its text appears anywhere in the name.
   */
  public static void parseCaptureSourceCodePatternsFile(String[] sourceCodePatterns)
  {
    taregtedPatternPropMap.clear();
    for(String currLine : sourceCodePatterns)
    {
      handleTheCurrentLine(currLine);    
    }
    
    isPatternFileParsed = true;
    
    int i = 0;
    Class[] c = NDSys.instrumentation.getAllLoadedClasses();
    for(Class currClass : c)
    {
      handleCurrentClassForReTransform(currClass);
    }
  }
  
  /**
   * Stops at the first matching pattern, so each class is retransformed at most once per parse.
   */
  private static void handleCurrentClassForReTransform(Class currClass)
  {
    Iterator<Map.Entry<String,PatternProperties>> currIter = taregtedPatternPropMap.entrySet().iterator();
    while(currIter.hasNext())
    {
      if(handleCurrPatternAndClass(currClass, currIter))
        break;
    }
    
  }
  
  /**
   * Advances the caller's iterator itself, so the caller must check hasNext before every call.
   * Runtime lambda classes, whose names contain "$$Lambda", are skipped before any pattern check.
   */
  private static boolean handleCurrPatternAndClass(Class currClass,
      Iterator<Map.Entry<String, PatternProperties>> currIter) {
    String currClassName = currClass.getName();
    Map.Entry<String,PatternProperties> entry = currIter.next();
    String key = entry.getKey();
    PatternProperties pObj = entry.getValue();
    if(currClassName.contains("$$Lambda"))
      return false;
    if(isToTransform(key, currClassName))
    {
      try 
    { 
        if(exSrcTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleCurrPatternAndClass | retransforming currentclass : " + currClassName);
        NDSys.instrumentation.retransformClasses(currClass);
      } 
      catch (Exception e) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + currClassName + " Exception - " + e);
      }
      catch (Error e) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + currClassName + " Error - " + e);
      } 
      // True even when the retransform failed, so no later pattern retries the same class.
      return true;
    }
    return false;
  }

  private static void handleTheCurrentLine(String currLine)
  {
    // Null lines, blank lines and lines starting with "#" after trimming are skipped.
    if(null != currLine && !currLine.trim().equals("") && !currLine.trim().startsWith("#"))
    {
      // String.split drops trailing empty fields, so "com.acme||" gives one field and is rejected
      // below; fields past the third are ignored, and the pattern text is not trimmed.
      String[] allFields = currLine.split(CHAR_PIPE_FOR_SPLITTING);
      int numOfFields  = allFields.length;
      if(numOfFields < 3)
      {
        if(exSrcTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseCaptureSourceCodePatternsFile | Invalid line found due to less number fields found. Ignoring current line : " + currLine);      
        return;
      }
      
      PatternProperties pObj;
      
      try
      {
        String currPattern = allFields[NDSourceCodeManager.FILTER_SETTINGS_FIELD_PATTERN];
        // The operation field is passed before the enable field; an exception from setProperties
        // skips only this line.
        pObj = new PatternProperties().setProperties(allFields[NDSourceCodeManager.FILTER_SETTINGS_FIELD_OPERATION], allFields[NDSourceCodeManager.FILTER_SETTINGS_FIELD_ENABLE]);
        taregtedPatternPropMap.put(currPattern, pObj);
        
        if(exSrcTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseCaptureSourceCodePatternsFile | Current pattern : " + currPattern + " set its properties : " + currLine);
        
      }
      catch(Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", " Exception occured, so ignoring...", e);
      }
    }
    else
    {
      if(exSrcTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseCaptureSourceCodePatternsFile | parseCaptureCustomDataFile ignoring current line - " + currLine);      
    }
  }
  
  /**
   * Plain substring test, so pattern "Service" matches "com.a.UserService" as well as
   * "com.Services.X".
   */
  private static boolean isToTransform(String currPattern, String currClassName)
  {
    if(currClassName.indexOf(currPattern) > -1)
    {
      if(exSrcTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isToTransform | returning true as curent pattern : " + currPattern + " is present in current class: " + currClassName);
      return true;
    }
    else
    {
      if(exSrcTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isToTransform |returning false as curent pattern : " + currPattern + " is not present in current class: " + currClassName);
      return false;      
    }
  }
  
  private static boolean isToTargetForSourceCode(String currPattern, String currClassName, PatternProperties pObj)
  {
    // Only a pattern whose enable value is above 0 is checked against the class name; any other
    // value never targets a class.
    int isEnabled = pObj.applyCurrPattern;

    int operationMode = pObj.operationMode;
    
    if(isEnabled > 0)
    {
      if(handleOperationsFilter(currClassName, currPattern, operationMode))
      {
        if(exSrcTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isToTargetForSourceCode | returning true");
        return true;        
      }
      else
        return false;
    }
    else
    {
      if(exSrcTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isToTargetForSourceCode | Current pattern : " + currPattern + " will not to be applied on class : " + currClassName + " returning true.");
      return false;      
    }
    
  }

  /**
   * Mode 0 tests contains, 1 startsWith, 2 endsWith, 3 equals, and any other mode fails. With
   * pattern "com.a" and class "com.a.B", modes 0 and 1 match while modes 2 and 3 do not.
   */
  private static boolean handleOperationsFilter(String currClassName, String currPattern, int operationMode) 
  {
    switch(operationMode)
    {
      case 0:
        if(exSrcTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " handleOperationsFilter | matched ANY Condition for class : " + currClassName);
        if(currClassName.indexOf(currPattern) >= 0)
          return true;
        else
          return false;
      case 1:
        if(exSrcTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " handleOperationsFilter | matched startsWith Condition for class : " + currClassName);
        if(currClassName.startsWith(currPattern))
          return true;
        else
          return false;
      case 2:
        if(exSrcTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " handleOperationsFilter | matched endsWith Condition for class : " + currClassName);
        if(currClassName.endsWith(currPattern))
          return true;
        else
          return false;
      case 3:
        if(exSrcTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " handleOperationsFilter | matched Equals Condition for class : " + currClassName);
        if(currClassName.equals(currPattern))
          return true;
        else
          return false;
      default:
        if(exSrcTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " handleOperationsFilter | not matched ANY Condition for class : " + currClassName);
        return false;
    }
  }
  
  /**
   * Controls whether createJUID reuses cached UIDs and suppresses dynamic-jar messages.
   */
  public static void setJarTransferProgress(boolean b)
  {
    isJarTransferInProgress = b;
  }
}
