package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendMonitor;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class NDSys
{
	private static BufferedReader br = null;
	public static Instrumentation instrumentation;
	private static int SQLQueryCaching = 1;
	private static int bciMaxServiceMethodsPerFP = 100;
	public static int bciMaxNonServiceMethodsPerFP = 5000;
	private static int fpMaxAllowedAgeInMS = 5 * 60 * 1000; //5 mins
	private static String targetInstrumentationList = "";
	private static int generateExceptionPct = 0;
	private static String methodForException = "";
	private static int exceptionType = 0;
	private static String exceptionMessage = "Exception generated for testing in Cav_NV environment";
	private static long delayTimeInMethod = 0;
	private static String methodForDelay = "";
	private static boolean firstSend = false;
	public static long currentTestRun = 0l;
	public static int bciTraceLevel;
	private static int bciTraceMaxCount;
	private static boolean logLevelOneFpMethod;
	private static int bciStartupDelay;
	private static int bciDataBufferMaxSize;
	private static int dataBufferINC;
	private static int dataBuffMaxCount;
	private static int dataFlushInterval;
	public static long targetInstrrofileContentTimeOut;
	private static ClassLoader classLoader;
	private static String ndBuild;
	private static String latestBuild;
	private static int enableBCIErrorlog;
	private static int enableBCIErrorStackDepth;
	private static long bciStartUpTime;

	static public void setBCITraceFileCount(int count)
	{
		bciTraceMaxCount = count;
	}

	static public int getBCITraceFileCount()
	{
		return  bciTraceMaxCount;
	}

	static public void setLogLevelOneFpMethod(int depth1fpMethod)
	{
		// Any positive depth turns this on; zero or a negative value turns it off.
		if(0 < depth1fpMethod)
			logLevelOneFpMethod = true;
		else
			logLevelOneFpMethod = false;
	}

	static public boolean isLogLevelOneFpMethod()
	{
		return logLevelOneFpMethod;
	}

	static public int getSQLQueryCaching()
	{
		return SQLQueryCaching;
	}

	public static void setSQLQueryCaching(int SQLQueryCachingValue)
	{
		NDSys.SQLQueryCaching = SQLQueryCachingValue;
	}

	static public int getDataBuffMaxCount()
	{
		return dataBuffMaxCount;
	}

	static public void setDataBufferMaxCount(int count)
	{
		dataBuffMaxCount = count;
	}

	static public void setBCIStartUpDelay(int delayTime)
	{
		// Stored in milliseconds. Example: 30 seconds is stored as 30000.
		bciStartupDelay = delayTime*1000;    //convert seconds into milisecond
	}

	static public int getBCIStartUpDelay()
	{
		return bciStartupDelay;
	}

	static public void setDataBufferIncreament(int incrment)
	{
		dataBufferINC = incrment;
	}

	static public int getDataBufferIncreament()
	{
		return dataBufferINC;
	}

	static public void setDataBufferMaxSize(int maxSize)
	{
		bciDataBufferMaxSize = maxSize;
	}

	static public int getDataBufferMaxSize()
	{
		return bciDataBufferMaxSize;
	}

	synchronized public static void setDataFlushInterval(String strKeywordValue)
	{
		// A value that is not a number throws NumberFormatException back to the caller.
		NDSys.dataFlushInterval = Integer.parseInt(strKeywordValue);
	}

	/**** this data member applies on service methods ****/

	public static int getBciMaxServiceMethodsPerFP() {
		return bciMaxServiceMethodsPerFP;
	}

	public static void setBciMaxServiceMethodsPerFP(int bciMaxServiceMethodsPerFP) {
		NDSys.bciMaxServiceMethodsPerFP = bciMaxServiceMethodsPerFP;
	}

	/**** this data member applies on NON-service methods ****/

	public static int getBciMaxNonServiceMethodsPerFP() {
		return bciMaxNonServiceMethodsPerFP;
	}

	public static void setBciMaxNonServiceMethodsPerFP(int bciMaxNonServiceMethodsPerFP) {
		NDSys.bciMaxNonServiceMethodsPerFP = bciMaxNonServiceMethodsPerFP;
	}

	static public int getFPMaxAllowedAgeInMS()
	{
		return fpMaxAllowedAgeInMS;
	}

	public static void setFPMaxAllowedAgeInMS(int FPMaxAllowedAgeInSec)
	{
		// The argument is in seconds and stored in milliseconds; the 5-minute default equals 300
		// seconds.
		NDSys.fpMaxAllowedAgeInMS = FPMaxAllowedAgeInSec * 1000;
	}

	/**
	 * This method is used to read Instrumentation data from the given profile under instrprof and store it in String Buffer.
	 *
	 * @param fileName- profile name
	 */
	public static void readInstrumentationFile(String fileName)
	{
		try
		{
			// The profile is always looked up under the instrprof directory of the ND home path; a
			// missing file is logged and nothing else changes.
			String filePath = NDHelper.ND_HOME_PATH+"/instrprof/"+ fileName;
			File fileObj = new File(filePath);        //Container for fileName.

			if(!fileObj.exists()) //if file not exists
			{
				NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "readInstrumentationFile", "File not exists. File = "+fileObj.getName());
				return;
			}

			FileInputStream fis = new FileInputStream(fileObj);    //object fis for read data from file.
			BufferedReader br = new BufferedReader(new InputStreamReader(fis)); //For reading data line by line.
			long currentFileSize = fileObj.length();  //get the file size

			StringBuffer xmlData = new StringBuffer(); //xmlData is for read and write Instrumentation data.
			String resLine = ""; //Is for read Instrumentation data line by line.
			int receivedBytes = 0; //Is for total bytes read data from files.

			// The byte count assumes one byte per character and a one-byte line ending, so
			// multi-byte text or CRLF endings make it miss the file length; the null check on
			// readLine is what actually ends the loop in that case.
			while(!(receivedBytes == currentFileSize))  //Is condition for reading all data from profile.
			{
			   try
			   {	
			   		resLine = br.readLine();  //Read instrumentation data (line by line) from buffer(br).
			   		if(resLine == null) //end of file reached
			   			break;
		            xmlData.append(resLine); //Write profile data (line by line) into decalred String xmlData.
		            // The +1 counts the newline that readLine strips. Example: lines "ab" and "cd"
		            // in a 6-byte file give 3 + 3 = 6, which matches the file length.
		            receivedBytes = receivedBytes+ resLine.length() +1; //Received bytes are sum with length of resLine.+1 for add (/n)newline on second last line in received bytes.
		       }
		       catch(Exception e)
		       {
		       		if(NDSys.getBCITrace()> 0)
		 	   			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "readInstrumentationFile", "Error in reading instrument profile. "+ fileName, e);
				}
			}

			// A profile without the closing root tag is treated as incomplete and is skipped
			// without being parsed or logged; both branches still close the streams.
			if(xmlData.toString().contains("</instrumentationprofile>"))
			{
				br.close(); //close buffer.
				fis.close();	//after receiving all data, close the stream fis.
				setFileInSchema(xmlData.toString());   //set file in schema
			}
			else
			{
				br.close(); //close buffer.
				fis.close();	//after receiving all data, close the stream fis.
			}
		}
		catch (Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "readInstrumentationFile", "Error in reading instrument profile. "+ fileName, e);
		}
	}
	
	/**
	 * This method is used to set the data into schema.
	 * 
	 * @param xmlData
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
            //do not resolve external entities of the profile
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = null;
            Document doc2 = null;
            StringReader reader = new StringReader(xmlData.toString());
            // The profile is checked against the schema once on its own and once more by the
            // schema-aware builder below; a schema error in either throws into the catch and
            // leaves the earlier IP list and metadata in place.
            Validator val = myschema.newValidator();
            try
            {
            	// Not every schema implementation knows this property, so its failure is ignored
            	// and validation still goes ahead.
            	val.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            }
            catch(Exception e)
            {
            	//property not supported by this parser
            }
			val.validate(new StreamSource(reader));

            doc = docBuilder.parse(new InputSource(new ByteArrayInputStream(xmlData.toString().getBytes("utf-8"))));
            // The first successful profile is passed with false and every later one with true, so
            // the helper can tell the first load from a reload.
            if (!firstSend) {
                ndhelper.setIPListAndMetaData(doc, firstSend);
                firstSend = true;
            } else {
                ndhelper.setIPListAndMetaData(doc, firstSend);
            } 
		}
		catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setFileInSchema", "Error in setting file schema.", e);
		}
	}

	static public long getTargetInstrrofileContentTimeOut() {
		return targetInstrrofileContentTimeOut;
	}

	public static void setTargetInstrrofileContentTimeOut(
			long targetInstrrofileContentTimeOut) {
		NDSys.targetInstrrofileContentTimeOut = targetInstrrofileContentTimeOut;
	}

	public static int getEnableBCIErrorlog() {
		return enableBCIErrorlog;
	}

	public static void setEnableBCIErrorlog(String enableBCIErrorlog) {
		try{
			//0 -> Disable logging 1-> Log-only summary 3-> Log summary along with stack of certain depth
			//9999 default value for deatail, % sign is for multiple value. ex 3%20[value for detail]
			String[] allFields = enableBCIErrorlog.split("%20");
			// A value that does not parse is swallowed by the empty catch, so the mode and depth
			// keep their previous values.
			NDSys.enableBCIErrorlog = Integer.parseInt(allFields[0]);
			if(NDSys.enableBCIErrorlog == 3){
				if(allFields.length > 1){ //specifies details of error stack depth
					enableBCIErrorStackDepth = Integer.parseInt(allFields[1]);
				}
				else{
					enableBCIErrorStackDepth =9999;
				}
			}
			else if(NDSys.enableBCIErrorlog== 0)
			enableBCIErrorStackDepth = 0;
		}catch(Exception e)
		{}
	}

	public static int getEnableBCIErrorStackDepth() {
		return enableBCIErrorStackDepth;
	}

	public static void setEnableBCIErrorStackDepth(int enableBCIErrorStackDepth) {
		NDSys.enableBCIErrorStackDepth = enableBCIErrorStackDepth;
	}

	public static String  getLatestBuild() {
		return latestBuild;
	}

	public static void setLatestBuild(String latestBuild) {
		NDSys.latestBuild = latestBuild;
	}

	/** This method is used to set Classloader.
	 *
	 * @param classLoaderValue
	 */
	public static void setClassLoader(ClassLoader classLoaderValue)
	{
		classLoader = classLoaderValue;
	}

	/** This method is used to get Classloader.
	 */
	public static ClassLoader getClassLoader()
	{ return classLoader; }

	public static String getTargetInstrumentationList() {
		return targetInstrumentationList;
	}

	public static void setTargetInstrumentationList(
			String targetInstrumentationListValue) {
		NDSys.targetInstrumentationList = targetInstrumentationListValue;
	}

	public static String getNdBuild() {
		return ndBuild;
	}

	public static void setNdBuild(String build) {
		ndBuild = build;
	}

	public static boolean verifyDeployedBuildAndBCIRunningBuild(String build)
	{
		// A mismatch records the reported build as the latest one, so the caller can read it back
		// afterwards.
		if(build.equalsIgnoreCase(ndBuild))
			return true;
		else
		{
			latestBuild = build;
			return false;
		}
	}

	private void dumpNewConnectionRecord()
	{
		String msg = "\n99,NewConnection\n";
		if(!Server.fpgVID.equals("0.0"))
			msg = "\n99,NewConnection,FPGVersion:2.0\n";
		// Passing the String length as the byte count only matches while the message stays ASCII.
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
		return NDTransactionManager.getContext().getNonServiceMethodCount();
	}

	public static void setTlNonServiceMethodCount(int nonServiceMethodCount) {
		NDTransactionManager.getContext().setNonServiceMethodCount( nonServiceMethodCount);
	}

	public static void setBCIStartUpTime(long time){
		bciStartUpTime = time;
	}
	public static long getBCIStartUpTime(){
		return bciStartUpTime;
	}


	public static void entryOnBackendCall()
	{
		if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "entryOnBackendCall called. Incrementing backend depth: "+ NDTransactionManager.getContext().getBackendCallDepth());
		// A negative depth left over from mismatched exits is reset to zero first, so the count
		// restarts at 1.
		if(NDTransactionManager.getContext().getBackendCallDepth() < 0)
		{
			NDTransactionManager.getContext().setBackendCallDepth(0); //check for negative values
		}
		NDTransactionManager.getContext().setBackendCallDepth(NDTransactionManager.getContext().getBackendCallDepth() + 1);
		
	}

	public static void exitOnBackendCall()
	{
		// The depth never drops below zero; an exit without a matching entry does nothing.
		if(NDTransactionManager.getContext().getBackendCallDepth() > 0)
		{
			NDTransactionManager.getContext().setBackendCallDepth(NDTransactionManager.getContext().getBackendCallDepth() - 1);
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "exitOnBackendCall called. After decreasing backend depth. NDTransactionManager.getContext().tlBackendCallDepth="+NDTransactionManager.getContext().getBackendCallDepth()
						+" NDTransactionManager.getContext().tlLogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+ " seqNumber="+NDTransactionManager.getContext().getSeqNum()+ " flowpathID="+NDTransactionManager.getContext().getTrxId()+
						" testRunnumber="+NDSys.currentTestRun +" Local TR="+NDTransactionManager.getContext().getTestRunNumber());
		}
	}

	public static void exitOnBackendCallExceptionCase()
	{
		if(NDTransactionManager.getContext().getBackendCallDepth() > 0)
		{
			// On an exception the whole nesting is dropped at once rather than one level, because
			// the inner exits may have been skipped.
			NDTransactionManager.getContext().setBackendCallDepth(0);
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "exitOnBackendCall called. After decreasing backend depth. NDTransactionManager.getContext().tlBackendCallDepth="+NDTransactionManager.getContext().getBackendCallDepth()
						+" NDTransactionManager.getContext().tlLogCompleteFlowPath= "+NDTransactionManager.getContext().isLogCompleteFlowPath()+ " seqNumber="+NDTransactionManager.getContext().getSeqNum()+ " flowpathID="+NDTransactionManager.getContext().getTrxId()+
						" testRunnumber="+NDSys.currentTestRun +" Local TR="+NDTransactionManager.getContext().getTestRunNumber());
		}
	}


	public static long getPID()
	{
		String processName = ManagementFactory.getRuntimeMXBean().getName();
		long pid = 0;
		try
		{
			// The runtime name is usually "pid@host". When it is not, 0 is returned instead of an
			// exception.
			pid = Long.parseLong(processName.split("@")[0]);
		}
		catch(Exception e)
		{
			pid = 0;
		}
		return pid;
	}

	public static void setGenerateException(String strKeywordValue)
	{
		try
		{
			if(bciTraceLevel > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setGenerateException called. strKeywordValue: "+strKeywordValue);
			// An encoded semicolon is decoded before splitting so that method signatures such as
			// "(Ljava/lang/String;)V" survive intact.
			strKeywordValue = strKeywordValue.replaceAll("%3B", ";");
			String[] arrGenerateExceptionKeyword = strKeywordValue.split("%20");
			// A single field only changes the percentage and returns below; the target method,
			// type and message stay as they were.
			if(arrGenerateExceptionKeyword.length == 1)
			{
				generateExceptionPct = Integer.parseInt(arrGenerateExceptionKeyword[0]);
			}
			
			if(arrGenerateExceptionKeyword.length < 2)
			return;

			generateExceptionPct = Integer.parseInt(arrGenerateExceptionKeyword[0]);
			methodForException = arrGenerateExceptionKeyword[1];
			// The method must look like package.Class.method(signature). When it does not, the
			// percentage and method name are already stored, but nothing is retransformed.
			if(!methodForException.contains(".") || !methodForException.contains("(") || !methodForException.contains(")"))
			{
				if(bciTraceLevel > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid mehtod is given. methodForException: "+ methodForException);
				return;
			}
			if(arrGenerateExceptionKeyword.length >= 3)
			exceptionType = Integer.parseInt(arrGenerateExceptionKeyword[2]);

			if(arrGenerateExceptionKeyword.length >= 4)
			exceptionMessage = arrGenerateExceptionKeyword[3];

			// The type and message are stored before retransforming so the rewritten class picks
			// up the current values.
			retransformClass(methodForException); //Retransforming the class...
			if(bciTraceLevel > 4)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method for Exception " + methodForException + " generateExceptionPct: " + generateExceptionPct + " exceptionType: " + exceptionType + " exceptionMessage: " + exceptionMessage);
		}
		catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setGenerateException", "Invalid value for generateExceptionInMethod keyword - " + strKeywordValue + " Error - ", e);
		}
	}

	private static void retransformClass(String methodName)
	{
		try
		{
			// The class is everything before the last dot and the package everything before the
			// dot after that. Example: "a.b.C.m()V" gives class "a.b.C" and package "a.b". A class
			// with no package makes the second substring throw, and the outer catch logs it.
			String className = methodName.substring(0, methodName.lastIndexOf('.'));
			String packageName = className.substring(0, className.lastIndexOf('.'));
			// The package, class and method are registered before retransforming so the
			// transformer treats them as targets when the class is redefined.
			NDInstrumentManager.addPackageInCurrentInstrMap(packageName);
			NDInstrumentManager.addClassInCurrentInstrMap(className);
			NDInstrumentManager.addMethodInCurrentInstrMap(methodName);
			// Only classes already loaded are retransformed here; a class loaded later is handled
			// only through the entries registered above.
			Class[] c=instrumentation.getAllLoadedClasses();
			String clsName = "";
			for (int i=0; i<c.length; i++)
			{
				clsName = c[i].getName();
				if(className.equals(clsName))
				{
					if(getBCITrace() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "transforming class: " + clsName);

					try
					{
						instrumentation.retransformClasses(c[i]);
					}
					catch(Exception e)
					{
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : "+  c[i].getName() + " Exception - "+ e);
					}
					catch(Error e)
					{
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  "+  c[i].getName() + " Error - "+ e);
					}

					// The success trace is written even when retransformation failed and was
					// logged just above.
					if(getBCITrace() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "","Class: "+ clsName + " is retransformed successfully.");
					// Only the first loaded class with this name is retransformed, even if other
					// class loaders hold classes of the same name.
					return;
				}
			}
		}
		catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "retransformClass", "Exception occured:", e);
		}
	}

	/**
	 * Set Keyword value for method to delay of given seconds
	 * @param strKeywordValue
	 */
	public static void setDelayMethodKeyword(String strKeywordValue)
	{
		try
		{
			strKeywordValue = strKeywordValue.replaceAll("%3B", ";");
			String[] arrGenerateExceptionKeyword = strKeywordValue.split("%20");
			if(arrGenerateExceptionKeyword.length < 2)
			return;

			// Seconds are multiplied in int arithmetic before widening to long, so values above
			// about 2.1 million seconds overflow.
			delayTimeInMethod = Integer.parseInt(arrGenerateExceptionKeyword[0]) * 1000 ; //to convert seconds into milliseconds
			methodForDelay = arrGenerateExceptionKeyword[1];
			if(!methodForDelay.contains(".") || !methodForDelay.contains("(") || !methodForDelay.contains(")"))
			{
				if(bciTraceLevel > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid mehtod is given. methodForDelay: "+ methodForDelay);
				return;
			}

			retransformClass(methodForDelay); //Retransforming the class...

			if(bciTraceLevel > 4)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "delayTimeInMethod(ms): " + delayTimeInMethod + " methodForDelay: " + methodForDelay);
		}
		catch(Exception e)
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setDelayMethodKeyword", "Invalid value for generateExceptionInMethod keyword - " + strKeywordValue + " Error - ", e);
		}
	}
}
