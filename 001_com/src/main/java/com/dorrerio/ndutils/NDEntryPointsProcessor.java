/*
 * Reads entry-point lines of the form name|type|mode, records enabled entries in the type-specific
 * static maps of NDClassTypeConfig, and retransforms loaded classes through NDSys.instrumentation.
 * handleEntryPoints drives the general path: parseEntryPointsFileFile filters each line,
 * processEachEntryPoint splits class from method, saveInMaps picks maps by type and
 * addOrRemoveFromMaps edits them. Classes whose entries changed collect in currentEntryList, which
 * retransformClasses consumes before handleEntryPoints clears it. handleInterfaceEntryPoints
 * follows a parallel path for interface entries through currentInterfaceEntryList. All state is
 * static and shared, and the index getters decode integers stored after a colon in saved types.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.plugins.DorrerioApmAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Every member is static, so the collections below act as process-wide state shared by the parse,
 * the map updates and the retransform passes; the nested AdvCustomCalloutMapProperties is the only
 * type here that gets instances.
 */
public class NDEntryPointsProcessor{

	/**
	 * Class names whose map entries changed in the current parse, created on first use by
	 * processEachEntryPoint and kept free of duplicates. retransformClasses and the two package
	 * checks read it, addOrRemoveFromMaps uses it to keep class entries from being removed, and
	 * handleEntryPoints empties it after each run, so null and empty both mean no pending changes.
	 */
	public static ArrayList<String> currentEntryList = null;
	/**
	 * Method names of enabled, known-type entries from the last parse, plus run()V names of Thread
	 * subclasses that retransformClasses registers. parseEntryPointsFileFile replaces the whole
	 * set at its end rather than editing it, so code that kept the previous reference goes on
	 * seeing the old contents.
	 */
	public static HashSet<String> NDEntryPointList = new HashSet<String>();
        /**
         * Set being built for NDEntryPointList; it is a fresh set while parseEntryPointsFileFile
         * runs and is set back to null when that parse publishes it.
         */
        private static HashSet<String> NDEntryPointListRuntime  ;
        /**
         * It has to be read straight after saveInMaps returns, as processEachEntryPoint does,
         * because the next saveInMaps call sets it back to true before checking the type.
         */
        private static boolean isKnownType = false; // whether the last saveInMaps call matched a known type

	/**
	 * Interface names whose entries changed during the last interface parse;
	 * checkAndRetransformInterfaceImplementedClasses compares each loaded class's declared
	 * interfaces against it, and resetMapForNDInterfaceEntryPoint empties it before every
	 * interface parse.
	 */
	public static ArrayList<String> currentInterfaceEntryList = null;
	/**
	 * Every fully qualified name processed by the interface parse, whether or not its maps
	 * changed; it is null until the first interface parse and is replaced with a new set at the
	 * start of each one.
	 */
	public static HashSet<String> NDInterfaceEntryPointList;
	/**
	 * Emptied by resetMapForNDInterfaceEntryPoint and logged by
	 * printDataStructureOfInterfaceEntryPoints.
	 */
	public static HashSet<String> NDInterfaceImplementedEntryPointList = new HashSet<String>();
	public static boolean isInterfaceBaseEntryPoint = false;
        /**
         * Names awaiting automatic registration as Play entries: parseEntryPointsFileFile removes
         * any name that appears as the first field of a configuration line and registers the rest
         * as enabled playEntryPoint entries when auto-detection is on.
         */
        public static  HashSet<String> PlayFqmCollection  =new HashSet<String>();
        /**
         * Scratch copy of PlayFqmCollection that the parse iterates while removing from
         * PlayFqmCollection itself, which keeps the removal from disturbing the iteration; it is
         * emptied after each use.
         */
        public static  HashSet<String> NDEntry  =new HashSet<String>();
        
        /**
         * Budget for the early stop in retransformClasses: it starts at the number of changed
         * classes, grows by one for each Thread subclass or executor class registered during the
         * pass, and shrinks by one per retransformed class only when no JDBC, JMS or executor
         * capture is enabled.
         */
        private static int size = 0;


	// Entry types
	private static final String LOG = "log";
	/**
	 * Type strings are matched in saveInMaps, mostly with equalsIgnoreCase; the constants used
	 * there with startsWith or contains are matched case-sensitively and may carry a suffix after
	 * a colon.
	 */
	public static final String THREAD = "thread";
	private static final String EXCEPTION = "exception";
	private static final String XATRANSACTION = "XATransaction";
	private static final String ORACLE_DB = "oracleDB";
	private static final String DBCONNECTION = "DBConnection";
        public  static final String MICROSOFT_DB = "microsoftDB";
        public static final String NEO4J_DB = "neo4jDB";
        /**
         * Matched as a prefix in saveInMaps, so the rest of the type string after this colon stays
         * part of the stored type.
         */
        public static final String CUSTOM_CALLOUT = "CustomCallout:";
        public static final String GENERIC_SERVICE_ENTRY = "genericEntry:";
        /**
         * A type starting with this text must contain a colon; the integer after the colon is the
         * message index that getCustomLoggerMessageIndex returns, so Customlog:2 yields 2, and a
         * bare Customlog is rejected as invalid.
         */
        public static final String CUSTOM_LOG = "Customlog";
        /**
         * Same colon rule as CUSTOM_LOG; the number after the colon is read by
         * getCustomLoggerErrorMessageIndex, for example CustomErrorlog:3 yields 3. Because the
         * seventh character differs, this prefix never matches the CUSTOM_LOG check.
         */
        public static final String CUSTOM_ERROR_LOG = "CustomErrorlog";
        public static final String MDC_LOG = "LoggerMDC";
        /**
         * Also written by retransformForPlay as the value for detected Play controller classes,
         * and used as the type for names left in PlayFqmCollection after a parse.
         */
        public final static String PLAY_ENTRY = "playEntryPoint";
	public final static String ASYNC_SERVLET = "asyncServlet";
	public final static String PLAY_ASYNCENTRY = "playAsyncEntryPoint";
	public final static String LAMBDA_FUNCTION_ENTRY = "lambdaFunctionEntryPoint";
	public final static String MONGO_ENTRY = "mongodb";
	public static final String DYNAMO_DB = "dynamoDB";
	public final static String REDIS = "redis";
	public static final String IBM_DB = "ibmDB";
        public static final String OPENJPA_DB = "openJPADB";
        /**
         * Any type beginning with this text that no earlier branch catches reaches the generic
         * service branch of saveInMaps and is stored in MethodEntryMap and ClassEntryMap.
         */
        public static final String ENTRY = "Entry";
        public static final String MYSQL_DB = "mysqlDB";
        public static final String CASSANDRA = "cassandra";
	public static final String CLOUDANT_ENTRY ="cloudantEntry";
	public static final String BIGTABLE = "bigTable";
	public static final String BIGQUERY = "bigQuery";
        public static final String ASYNC_CALLOUT = "AsyncHttpCallout";
        public static final String SLF4J_LOGGER_ENTRY = "Slf4jLogger";
        public static final String LOG4J2X_LOGGER_ENTRY = "Log4j2xLogger";
        private static final String JSAutoInject = "JsAutoInject";
        private static final String FTP_CALLOUT = "FtpCallout";
        public static final String POSTGRES_DB = "postgresDB";
        public static final String SPANNER_DB = "spannerDB";
        public static final String GENERIC_JDBC = "GenericJDBC";
        public static final String GENERIC_JMS = "GenericJMS";
        public static final String ASYNC_REDIS_CALLOUT = "AsyncRedisCallout";
        /**
         * Prefix of advanced custom callout types; a full type such as
         * advCustomCallout:svc:Arg:2:1 is split on colons by processAdvanceCustomCallout into
         * backend name, capture mode, index and value type.
         */
        public static final String Adv_CUSTOM_CALLOUT  = "advCustomCallout";
        public static final String UNDERTOW = "UNDERTOW";
        public static final String ASYNC_HTTP_SERVICE= "AsyncHttpService";
        public static final String MONGO_ASYNC="mongoasync";
        /**
         * Type recorded by retransformClasses for loaded classes that implement one of the
         * executor interfaces; saveInMaps does not compare against it.
         */
        public static final String EXECUTOR_ENTRY = "Executor";
        /**
         * Matched as a prefix; the integer after the colon is returned by getRunnableIndex, so
         * CustomExecutor:1 yields 1 and a type without a colon yields -1.
         */
        public static final String CUSTOM_EXECUTOR_ENTRY = "CustomExecutor";
        public static final String RUNNABLE_ENTRY = "Runnable";
        public static final String SPRING_WEB_FLUX = "SpringWebFlux";
        public static final String NETTY = "NETTY"; 
        /**
         * Compared with equalsIgnoreCase, while KAFKA_CONSUMER below is found with a
         * case-sensitive contains check.
         */
        public static final String KAFKA_PRODUCER = "kafkap";
	/**
	 * Because contains is case-sensitive, kafkaCustom does not contain this text and reaches the
	 * custom consumer branch instead.
	 */
	public static final String KAFKA_CONSUMER = "kafkac";
	/**
	 * Also found with contains; such a type needs a colon, and the number after it is returned by
	 * getKafkaMessageConsumerIndex, for example kafkaCustom:2 yields 2.
	 */
	public static final String KAFKA_CONSUMER_CUSTOM = "kafkaCustom";
        public static final String CATCH_CAPTURE_ENTRY = "CatchBlockEntry";       
        private static final String REQRES_BODY_CAPTURE ="reqResBodyCapture";
        
        public static final String PLAY_SERVICE_ENTRY = "PlayServiceEntry";
        public static final String AKKA_ENTRY = "AkkaEntry";
        public static final String KAFKA_CALLBACK = "KafkaCallback";



        /*
          PlayClassEntryMap- This map contains all play entry points in which keys are
          class name and values are type.
          PlayMethodEntryMap-     This map contains all play entry points in which keys are
          method name and values are type.
        */

	public static final String[] executors =
	{ "java.util.concurrent.Executor",
          "java.util.concurrent.ExecutorService",
	  "java.util.concurrent.ScheduledExecutorService"
	};

	/**
	 * Copy of the executors array that isExecutorImplCheckUsingClsObj searches with contains, so
	 * only these three exact interface names count as executors.
	 */
	public static final ArrayList<String> executorIntr = new ArrayList<String>(Arrays.asList(executors));
        /**
         * Cleared at the start of every parseEntryPointsFileFile call and refilled with names
         * whose enabled line has a type equal, ignoring case, to the type
         * NDClassTypeConfig.agentSideEntryPoints holds for that name.
         */
        public static final HashSet<String> specialNDEntryPoints = new HashSet<>();

	/**
	 * Runs one full update: parse, a dump of all tables at trace level above 1, retransformation
	 * of changed classes when NDSys.isretransform is set, the Play pass in every case, and finally
	 * clearing currentEntryList. Any exception is logged and not rethrown to the caller.
	 */
	public static void handleEntryPoints(String[] entryList){

		try{
			// A null list returns before anything is cleared, so the maps, NDEntryPointList and
			// specialNDEntryPoints keep the contents of the previous run.
			if (null == entryList) {
				if (NDSys.getBCITrace() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "entryList is null, so returning without processing entry point file.");

				return;
			}

			if (NDSys.getBCITrace() > 1) 
			    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Calling handleEntryPoints");        

			// Parsing must come first because it fills currentEntryList, which retransformClasses
			// reads to decide what to retransform.
			parseEntryPointsFileFile(entryList);

			if (NDSys.getBCITrace() > 1) 
			    NDClassTypeConfig.dumpAllHashTables();

			if (NDSys.isretransform)
				retransformClasses();
			// Play classes are retransformed in every case
			retransformForPlay();
			
			// Emptying the list after the retransform passes means the next run starts with no
			// pending classes; if an exception is thrown above, this step is skipped and the list
			// carries over.
			if (null != currentEntryList)
			    currentEntryList.clear();
		}
		catch(Exception e){
			NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "handleEntryPoints", "Exception in parsing entry points", e);
		}
	}


	 /**
	  * Here method parses the InterfaceEntryPoints file, and the corresponding data in different maps 
	  */
	public static void handleInterfaceEntryPoints(String[] entryList){
	  // Unlike handleEntryPoints, this path clears all interface maps before the null check, and
	  // every failure ends in the single log call of the catch.
	  try{
	    
	    if (NDSys.getBCITrace() > 0)
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleInterfaceEntryPoints called:");
	    
	    // Clearing all the needed collections first..
	    resetMapForNDInterfaceEntryPoint();
	    
	    // Because the reset has already run, a null list leaves the interface maps empty instead
	    // of unchanged; this message is logged at any trace level.
	    if (null == entryList) {
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleInterfaceEntryPoints, entryList is null, so returning without processing entry point file.");
	      return;
	    }

	    // Parsing fills currentInterfaceEntryList, which the first retransform pass below matches
	    // against.
	    parseInterfaceEntryPointsFile(entryList);
	    
	   
	    // Both passes and the dump run only when NDSys.isretransform is set; the first
	    // retransforms classes that declare a changed interface, the second retransforms classes
	    // whose direct superclass is in NDClassTypeConfig.GenericInterfaceImplementedClasses.
	    if (NDSys.isretransform)
	    {
	        checkAndRetransformInterfaceImplementedClasses();
	        checkAndRetransformInterfaceImplementedClassesForAbstarctCases();


	      printDataStructureOfInterfaceEntryPoints();
	    }
	  }
	  catch(Exception e){
	    NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "handleInterfaceEntryPoints", "Exception in parsing entry points", e);
	  }
	}
	
	/**
	 * Logs the size and the keys of each interface collection at any trace level, calling
	 * printDataStructureOfInterfaceEntry with exactly one non-null argument each time.
	 */
	public static void printDataStructureOfInterfaceEntryPoints(){
	    
	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : size of GenericInterfaceEntryMap " +NDClassTypeConfig.GenericInterfaceEntryMap.size());
	   printDataStructureOfInterfaceEntry(NDClassTypeConfig.GenericInterfaceEntryMap, null, null);
	  
	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : size of GenericInterfaceMethodEntryMap " +NDClassTypeConfig.GenericInterfaceMethodEntryMap.size());
	   printDataStructureOfInterfaceEntry(NDClassTypeConfig.GenericInterfaceMethodEntryMap, null, null);
	 
	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : size of LoggerClassEntryMap " +NDClassTypeConfig.LoggerClassEntryMap.size());
	   printDataStructureOfInterfaceEntry(NDClassTypeConfig.LoggerClassEntryMap, null, null);
	 
	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : size of LoggerMethodEntryMap " +NDClassTypeConfig.LoggerMethodEntryMap.size());
	   printDataStructureOfInterfaceEntry(NDClassTypeConfig.LoggerMethodEntryMap, null, null);
	 
	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : size of currentInterfaceEntryList " +currentInterfaceEntryList.size());
	   printDataStructureOfInterfaceEntry(null, currentInterfaceEntryList, null);
	 
	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : size of NDInterfaceEntryPointList " +NDInterfaceEntryPointList.size());
	   printDataStructureOfInterfaceEntry(null, null, NDInterfaceEntryPointList);
	 
	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : size of NDInterfaceImplementedEntryPointList " +NDInterfaceImplementedEntryPointList.size());
	   printDataStructureOfInterfaceEntry(null, null, NDInterfaceImplementedEntryPointList);
	}
	
	/**
	 * Logs the keys of the map and the elements of the set and the list, skipping any argument
	 * that is null; map values are not printed.
	 */
	public static void printDataStructureOfInterfaceEntry(Hashtable<String, Object> map, ArrayList<String> list, HashSet<String> set){
	    
	  if(map != null){
	    Enumeration<String> MapKeys;
	    
	    MapKeys = map.keys();
	    
	    
	    while(MapKeys.hasMoreElements())
	    {
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", " MapKeys -" +MapKeys.nextElement().toString());
	    }
	    
	  }
	  
	  
	  if(set != null){
	      
	      Iterator st = set.iterator();
	    
	    
	      while(st.hasNext()) 
	      {
		  NDListener.logBCITrace(Server.TestRunIDValue, "", "", " SetKeys -"+st.next().toString());
	      }
	  }
	  
	  if(list != null){
	      
	      Iterator ls = list.iterator();
	    
	    
	      while(ls.hasNext()) 
	      {
		  NDListener.logBCITrace(Server.TestRunIDValue, "", "", " ListKeys -"+ls.next().toString());
	      }
	  }
	}

	/*
	 * Check and retransform classes whose superclass is a targeted implementing class
	 */
	public static void checkAndRetransformInterfaceImplementedClassesForAbstarctCases() {


	    // Only the direct superclass is compared, not deeper ancestors: if C extends B and B
	    // extends A, and only A is listed, B is retransformed here but C is not.
	    try{

		if (NDSys.getBCITrace() > 0)
		    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation|checkAndRetransformInterfaceImplementedClassesForAbstarctCases |.....");

		// getAllLoadedClasses returns the classes loaded at the moment of the call, so classes
		// loaded afterwards are not covered by this pass.
		Class[] c =  NDSys.instrumentation.getAllLoadedClasses();

		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Total loaded classes " + c.length + " total num of targeted interface is " + currentInterfaceEntryList.size());
		for (Class currCl : c)
		{

		    String rte = currCl.getName().toString();
		    try{

			// getSuperclass returns null for Object, interfaces, primitives and void, and such
			// classes are skipped.
			Class superClass = currCl.getSuperclass(); 
			
                        if(null!=superClass){
                            try{
                                String nameOfSuperClass = superClass.getName();
                                
                             
                                if(NDClassTypeConfig.GenericInterfaceImplementedClasses.contains(nameOfSuperClass)){
                                    
                                    if (NDSys.getBCITrace() > 0)
				    {
                                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Current class implementing targeted superclass : " +nameOfSuperClass+" ,so current class : "+rte+ " retransformed.");
				    }

				    try
				    {
					// Errors are caught as well as exceptions, so a failure such as a verification
					// or format error while retransforming one class is logged and the loop goes
					// on with the next class.
					NDSys.instrumentation.retransformClasses(currCl);
				    }
				    catch (Exception e)
				    {
					NDListener.logBCIError(Server.TestRunIDValue, "","", "Error while retransforming. ClassName : " + currCl.getName() + " Exception - " + e);
				    }
				    catch (Error e)
				    {
					NDListener.logBCIError(Server.TestRunIDValue, "","", "Error while retransforming. ClassName :  " + currCl.getName() + " Error - " + e);
				    }
                                    
                                }
                                
                            }
                            catch(Exception e){
                                
                            }
                        }

		}
		catch(Exception e2){
		    // A failure while handling one class is logged with its name and the scan continues;
		    // failures outside the loop are swallowed by the outer catch without a log.
		    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Exception for current class " + rte);
		}
	    }
	}
	    catch(Exception e){}

	}

        /**
         * For each loaded class, walks up its superclass chain and, at the first ancestor whose
         * own superclass is play.mvc.Controller or is named in NDSys.playEntryPoints, records the
         * loaded class in PlayClasscollectionMap as playEntryPoint and retransforms it. Example:
         * HomeController extends BaseController extends play.mvc.Controller; the first step sees
         * BaseController and moves up, the second sees Controller and marks HomeController, while
         * BaseController is marked on its own turn.
         */
        public static void retransformForPlay() {
            try {
                if (NDSys.getBCITrace() > 0) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformForPlay |.....");
                }
                Class[] c = NDSys.instrumentation.getAllLoadedClasses();
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformForPlay : Total loaded classes " + c.length);
                for (Class currLoadCl : c) {
                    Class currCl = currLoadCl;
                    while (currCl.getSuperclass() != null) {
                        if(currCl.getSuperclass().getName().equals("play.mvc.Controller") || NDSys.playEntryPoints.contains(currCl.getSuperclass().getName())){
                            NDClassTypeConfig.PlayClasscollectionMap.put(currLoadCl.getName(), NDEntryPointsProcessor.PLAY_ENTRY);
                            try {
                                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformForPlay : going to retransform class " + currLoadCl.getName());
                                NDSys.instrumentation.retransformClasses(currLoadCl);
                            } catch (Exception e) {
                                NDListener.logBCIError(Server.TestRunIDValue, "", "retransformForPlay", "Error while retransforming. ClassName : " + currCl.getName() + " Exception - " + e);
                            } catch (Error e) {
                                NDListener.logBCIError(Server.TestRunIDValue, "", "retransformForPlay", "Error while retransforming. ClassName :  " + currCl.getName() + " Error - " + e);
                            }
                            // Stops the walk after the first match, so each loaded class is
                            // recorded and retransformed at most once.
                            break;
                        }
                        currCl = currCl.getSuperclass();
                    }
                }

            } catch (Exception e) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "retransformForPlay", "Exception occured during retransformForPlay. " + e);
            }

        }
	/**
	 * Clears the interface-related maps and lists so an interface parse starts from nothing; each
	 * is null-checked, so it can run before they are created. NDInterfaceEntryPointList is not
	 * cleared here because the parse replaces it. LoggerClassEntryMap is cleared too, so the copy
	 * of its keys made by previousConcreteMap has to be taken before this call.
	 */
	public static void resetMapForNDInterfaceEntryPoint(){
	    if(NDClassTypeConfig.LoggerClassEntryMap != null)
		NDClassTypeConfig.LoggerClassEntryMap.clear();
	    if(NDClassTypeConfig.LoggerMethodEntryMap != null)
		NDClassTypeConfig.LoggerMethodEntryMap.clear();
	    if(NDClassTypeConfig.GenericInterfaceEntryMap != null)
		NDClassTypeConfig.GenericInterfaceEntryMap.clear();
	    if(NDClassTypeConfig.GenericInterfaceMethodEntryMap !=null)
		NDClassTypeConfig.GenericInterfaceMethodEntryMap.clear();
	    if(NDInterfaceImplementedEntryPointList != null)
		NDInterfaceImplementedEntryPointList.clear();
	    if(null!=currentInterfaceEntryList)
	        currentInterfaceEntryList.clear();
            if(NDClassTypeConfig.GenericInterfaceImplementedClasses !=null)
                NDClassTypeConfig.GenericInterfaceImplementedClasses.clear();
	    
	    if(NDSys.getBCITrace() > 0 )
	    	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetMapForNDInterfaceEntryPoint- clearing Maps");

	 }
	
	
	/**
	 * Same line format as parseEntryPointsFileFile: blank lines, lines starting with # and lines
	 * without a dot are skipped, text after the first # is dropped, and the rest is trimmed and
	 * split on |. Only the third field is trimmed again, so spaces next to a pipe stay in the name
	 * and type. Example: com.x.Log.info()V|Slf4jLogger|1 # note gives name com.x.Log.info()V, type
	 * Slf4jLogger and mode 1.
	 */
	private static void parseInterfaceEntryPointsFile(String[] entryList){
	    
	    if(NDSys.getBCITrace() > 0)
	        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseInterfaceEntryPointsFile called:  length: " + entryList.length);
	    
	    // A new set on each call, so names from an earlier interface parse are dropped.
	    NDInterfaceEntryPointList = new HashSet<String>();
	    
	    for (String entryLine : entryList)
	    {
		try{
		    
		    if(entryLine.length() == 0 ||  entryLine.startsWith("#")  || ! entryLine.contains(".")){
			if (NDSys.getBCITrace() > 0)
			    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "line is commented or null, hence going for next entry");
		
			continue;
		    }
		
		    //Ignore comments
                    String[] entryFields = entryLine.split("#");
		    String[] fields = entryFields[0].trim().split("\\|");
		    
		    // Lines with fewer than three fields are skipped; fields beyond the third are ignored.
		    if(fields.length < 3){
			
			if (NDSys.getBCITrace() > 0)
			    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry does not containing all necessary 3 fields. entryLine: " + entryLine  + " hence returning.");
			continue;
		    }
		
		    if (NDSys.getBCITrace() > 0)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing entryLine: " + entryLine + "\n" + fields[0] + "-" + fields[1] + "-" + fields[2]);                    	
			String fqName = fields[0];
		
		
			    int mode = -1;
		
			    {
				try{
				    // A non-numeric mode skips only this line; a negative one is rejected by the
				    // check below.
				    mode = Integer.parseInt(fields[2].trim());
				}catch(Exception e){
				    if (NDSys.getBCITrace() > 0)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Ignoring due to invalid mode at 3rd field. entryLine: " + entryLine);
				    continue;
				}
				
			    }
			    // The dot test on the name is still needed, because the whole-line test above also
			    // passes when the dot is only in the type or mode field.
			    if ( fqName.contains(".") && mode >= 0){
				processEachInterfaceEntryPoint(fields, fqName, mode);
			    }
			    else{
				if (NDSys.getBCITrace() > 0)
				   NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry contains invalid format. Hence returning. entryLine: " + entryLine);

				continue;
			    }
		    
		}catch(Exception e){
		    // Any other failure on a line, such as a null element in the array, is logged and
		    // parsing continues with the next line.
		    NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "parseInterfaceEntryPointsFile", "Exception in parsing entry points file. Skipping current line: " + entryLine, e);
		    continue;
		}
	    }
	}
	
	
	
	/**
	 * Treats the whole name as the method name in both forms and derives the interface name: with
	 * a parenthesis it cuts at the parenthesis and then at the last dot, so com.x.Log.info(I)V
	 * gives com.x.Log; without one it only drops the last segment, so com.x.Log.info also gives
	 * com.x.Log.
	 */
	private static void processEachInterfaceEntryPoint(String[] fields, String fqName, int mode){
	 try{
	    
	    if(NDSys.getBCITrace() > 0)
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "processEachInterfaceEntryPoint method is called-") ;
	    
	    String fqmethodName = "";
	    String interfaceName = "";
	    String packageName = "";
	    
	    
	    
	    if (fqName.contains("(")){
	      
		fqmethodName = fqName;
		//It will be class name with complete package
		interfaceName = getClassName(fqName);
	    } else {
		fqmethodName = fqName;
		interfaceName = fqName.substring(0, fqName.lastIndexOf("."));
        	
	    }
	    
	   
	    
	    // Getting package name from class name
	    packageName = interfaceName.substring(0, interfaceName.lastIndexOf('.'));
	    

	    boolean isChanged;

	    // The package step just above throws when the interface name has no dot, so an entry such
	    // as a.run()V, whose interface name is a, never reaches saveInMaps; the catch below logs
	    // it.
	    isChanged = saveInMaps(fields[1], mode, fqmethodName, interfaceName);
	    
	    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "flag is --" +isChanged + " " + fqmethodName);
	    
	    // Every processed name is recorded here, even when saveInMaps reported no change or
	    // rejected the type.
	    NDInterfaceEntryPointList.add(fqmethodName);
	    
	    // Only entries that changed a map add their interface, and the contains check keeps each
	    // interface name in the list once.
	    if(isChanged){
		
		if(null == currentInterfaceEntryList)
		    currentInterfaceEntryList = new ArrayList<String>();
		
		if (!currentInterfaceEntryList.contains(interfaceName)){
		    currentInterfaceEntryList .add(interfaceName);
		}
		
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "currentInterfaceEntryList size "+currentInterfaceEntryList.size());
		
		
	    }
	    
	    
	   
        }
	 catch(Exception e){
	    NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "processEachInterfaceEntryPoint", "Exception in parsing  interface entry points file", e);
	 }
	}
	
	/*
	 * Check and retransform classes implemented interfaces
	 */
	public static void checkAndRetransformInterfaceImplementedClasses() {


	    // Compares only the interfaces each class declares directly; interfaces reached through a
	    // superclass or a superinterface are not matched here, and the superclass case is handled
	    // by checkAndRetransformInterfaceImplementedClassesForAbstarctCases.
	    try{

		if (NDSys.getBCITrace() > 0)
		    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation|checkAndRetransformInterfaceImplementedClasses |.....");

		Class[] c =  NDSys.instrumentation.getAllLoadedClasses();

		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Total loaded classes " + c.length + " total num of targeted interface is " + currentInterfaceEntryList.size());
		// Counts the interfaces checked for the current class without a match, so the no-match
		// message is logged once the count reaches the number of declared interfaces.
		int lastIdx = 0;
		for (Class currCl : c)
{
		    String rte = currCl.getName().toString();
		    try{

			if (NDSys.getBCITrace() > 1)
			   NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : classname is " +rte);

			// Classes whose names contain no dot, such as those in the default package, are
			// skipped.
			if(rte.indexOf(".") == -1)
			{
			   	if (NDSys.getBCITrace() > 1) {
			        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : continue");
			   	}
			   	continue;
			}

				Class[] allInterfaces = currCl.getInterfaces();
				
				
				if (null == allInterfaces)
				{
					if (NDSys.getBCITrace() > 1)
						 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Ignoring due to no interfaces fr curr class " + rte);
				
				 }
				else
				{

			      		int length = allInterfaces.length;

			      		if (0 == length)
			      		{
			      			if (NDSys.getBCITrace() > 1)
			      			    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Ignoring due to no interfaces fr curr class " + rte);

			      		 }
			      		else
			      		{

			      			lastIdx = 0;

			      			for (Class currInterface : allInterfaces){
			      			    

			      				try
			      				{
			      					String nameOfInterface = currInterface.getName();

			      					if (NDSys.getBCITrace() > 1){
			      						
			      						 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : checking current interface if taregted : " +nameOfInterface);

			      					}

			      					// The list holds only interfaces whose entries changed in the
			      					// last parse, so unchanged interfaces do not trigger
			      					// retransformation.
			      					if(currentInterfaceEntryList.contains(nameOfInterface)){

									if (NDSys.getBCITrace() > 0)
									{
									      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Current class implementing targeted interface : " +nameOfInterface+" ,so current class : "+rte+ " retransformed.");

									}

			      					
			      				 
			      					try
			      					{
			      					    
			      						// Failures here go to the trace log, not the error log,
			      						// and the class then counts as handled.
			      						NDSys.instrumentation.retransformClasses(currCl);
			      					}
			      					catch (Exception e)
			      					{
			      						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + currCl.getName() + " Exception - " + e);
			      					}
			      					catch (Error e)
			      					{
			      						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + currCl.getName() + " Error - " + e);
			      					}
			      						// Leaving the interface loop after the first targeted
			      						// interface retransforms each class at most once even if
			      						// it declares several targeted interfaces; it also skips
			      						// the counting below.
			      						break;
			      				}
			      				}
			      				catch(Exception e){
			      					continue;
			      				}

				      				// Reached only for interfaces that did not match; with three
				      				// declared interfaces and none targeted, the count reaches
				      				// three on the last one and the no-match message is logged at
				      				// trace level above 2.
				      				lastIdx = lastIdx + 1;

			      				if (lastIdx >= length){

			      					if (NDSys.getBCITrace() > 2)
			      					{
			      						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : No interface of class " +rte+ " found in targeted interface list.");
			      					}
			      				}



			      			}
			      		}
				}

			}
		catch(Exception e2){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Exception for current class " + rte);
		}
	    }
	}
	    catch(Exception e){}

	}



	/**
	 * Snapshots the keys of LoggerClassEntryMap into ConcreteMapClassesArray. ConcreteMapClasses
	 * is the Hashtable's live key-set view, so it empties when the map is cleared later, while the
	 * array keeps the copied names for
	 * checkAndRetransformInterfaceImplementedClassForDisableFeature. Any failure, including a null
	 * array or map, is swallowed.
	 */
	public static void previousConcreteMap(){
	    try{
		    NDClassTypeConfig.ConcreteMapClassesArray.clear();
		    NDClassTypeConfig.ConcreteMapClasses = NDClassTypeConfig.LoggerClassEntryMap.keySet();
		    
		     
		    Iterator<String> in = NDClassTypeConfig.ConcreteMapClasses.iterator();
		    
		    while (in.hasNext()) 
		    {
			NDClassTypeConfig.ConcreteMapClassesArray .add(in.next());
		    }
        
		    if (NDSys.getBCITrace() > 0)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "size of prepareConcreteMap:" +NDClassTypeConfig.ConcreteMapClasses.size() + " the size of ConcreteArray-" + NDClassTypeConfig.ConcreteMapClassesArray.size());

		
	    }
	    catch(Exception e){

	    }
	}

	/**
	 * For each snapshotted class name, retransforms the first loaded class whose name equals
	 * it, then moves to the next name.
	 */
	public static void checkAndRetransformInterfaceImplementedClassForDisableFeature()
	{

		try{

		if (NDSys.getBCITrace() > 0)
		    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndRetransformInterfaceImplementedClassForDisableFeature |.....");

		// The loaded classes are fetched once and reused for every name, so the work grows with
		// the number of names times the number of loaded classes.
		Class[] c =  NDSys.instrumentation.getAllLoadedClasses();
		String itrClass;

		// ConcreteMapClasses stays null until previousConcreteMap has assigned it, and in that
		// case nothing is retransformed.
		if(NDClassTypeConfig.ConcreteMapClasses==null)
		    return;
		else
		    if (NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "size of NDClassTypeConfig.ConcreteMapClasses Map is " + NDClassTypeConfig.ConcreteMapClasses.size());

		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Total loaded classes " + c.length );
		// Iterates the copied array rather than the live key view, so the names remain even after
		// the logger map is cleared by an interface reset.
		Iterator<String> concreteIteration = NDClassTypeConfig.ConcreteMapClassesArray.iterator();

		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : NDClassTypeConfig.ConcreteMapClasses Map size -" + NDClassTypeConfig.ConcreteMapClasses.size());

				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : NDClassTypeConfig.ConcreteMapClassesArray Map" + NDClassTypeConfig.ConcreteMapClassesArray.size());
		while(concreteIteration.hasNext())
		{
		    try
		    {
		    itrClass  = concreteIteration.next();
              
		for (Class currCl : c) 
  		{
		    String rte = currCl.getName().toString();
		

		    if(itrClass.equals(rte))
		    {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndRetransformInterfaceImplementedClassForDisableFeature  - ReTransforming class - :  current itrClass :-- "+itrClass);
		    
			try
			{
			    
			    NDSys.instrumentation.retransformClasses(currCl);
			}
			catch (Exception e)
			{
			    NDListener.logBCIError(Server.TestRunIDValue, "", "checkAndRetransformInterfaceImplementedClassForDisableFeature", "Error while retransforming. ClassName : " + currCl.getName() + " Exception - " + e);
			}
			catch (Error e)
			{
			    NDListener.logBCIError(Server.TestRunIDValue, "", "checkAndRetransformInterfaceImplementedClassForDisableFeature", "Error while retransforming. ClassName :  " + currCl.getName() + " Error - " + e);
			}
			break;				
		    }
		 }
		    }
		    catch(Exception e)
		    {
			
		    }
		}
		}
		catch(Exception e)
		{
		    
		}


	}


	/**
	 * Parses the general entry list and rebuilds specialNDEntryPoints and NDEntryPointList. For
	 * each valid line it takes the name out of the pending Play names, parses the mode, notes
	 * agent-side entries and hands the line to processEachEntryPoint; after the loop it registers
	 * the remaining Play names and publishes the new list.
	 */
	private static void parseEntryPointsFileFile(String[] entryList){
            // Emptied first so only lines from this parse can mark special entries.
            specialNDEntryPoints.clear();
		if (NDSys.getBCITrace() > 5)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseEntryPointsFile called:  length: " + entryList.length);

                // processEachEntryPoint adds to this set, so it must exist before the loop starts.
                NDEntryPointListRuntime = new HashSet<String>();

		for (String entryLine : entryList)
		{
			try{

				// A line needs at least one dot somewhere to be considered; blank lines and lines
				// starting with # are skipped.
				if(entryLine.length() == 0 ||  entryLine.startsWith("#")  || ! entryLine.contains(".")){
					if (NDSys.getBCITrace() > 0)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "line is commented or null, hence going for next entry");
				
					continue;
				}

				//Ignore comments
                                String[] entryFields = entryLine.split("#");
				// Text after the first # is discarded, so a trailing comment is allowed; a line
				// such as com.a.B.m()V|thread|1 # worker splits into three fields.
				String[] fields = entryFields[0].trim().split("\\|");

				if(fields.length < 3){
					
					if (NDSys.getBCITrace() > 0)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry does not containing all necessary 3 fields. entryLine: " + entryLine  + " hence returning.");
					continue;
				}

				if (NDSys.getBCITrace() > 0)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing entryLine: " + entryLine + "\n" + fields[0] + "-" + fields[1] + "-" + fields[2]);                    	
					String fqName = fields[0];
				

                                // Runs before the mode is parsed, so any line naming a pending
                                // Play method, even with mode 0 or an invalid mode, takes it out
                                // of PlayFqmCollection and keeps it from being registered below.
                                // Skipped entirely when NDSys.isruntimechangeforplay is set.
                                if (!PlayFqmCollection.isEmpty() && !NDSys.isruntimechangeforplay) {
                                                    try
                                                    {
                                         // Iterating a copy lets the loop remove from
                                         // PlayFqmCollection without disturbing its own iteration.
                                         NDEntry.addAll(PlayFqmCollection);
                                        for (String playfqName : NDEntry) {

                                                if (playfqName.equals(fqName)) {
                                                    PlayFqmCollection.remove(playfqName);

                                                      }
                                                   }
                                            NDEntry.clear();
                                                    }catch(Exception e)
                                                        {
                                                            if (NDSys.getEnableBCIErrorlog() > 0)
							{
								NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "parseEntryPointsFile", "Exception occured while removing entry from playfqmcollection"+e);
                                            }
                                                 }
                                            }
                                                    

                                  
                        		    int mode = -1;
				   	 			    
				    {
					try{
					    // Only the third field is trimmed; a non-numeric mode skips the line after
					    // the trace log and a stack trace.
					    mode = Integer.parseInt(fields[2].trim());
					}catch(Exception e){
					    if (NDSys.getBCITrace() > 0)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Ignoring due to invalid mode at 3rd field. entryLine: " + entryLine);
             
					    e.printStackTrace();
					    continue;
					}
	                             }
                            // For enabled lines, records the class part when its type equals,
                            // ignoring case, the type held for that class in agentSideEntryPoints.
                            // Method names are cut at their last dot, so com.a.B.m()V gives
                            // com.a.B, while class names are looked up as they are.
                            if(mode > 0) 
                            {
                                String type=fields[1];	
                                if(fqName.contains("("))
                                {  
                                    String className=fqName.substring(0, fqName.lastIndexOf('.'));
				    if(NDClassTypeConfig.agentSideEntryPoints.containsKey(className))
				    {
				        if(type.equalsIgnoreCase(NDClassTypeConfig.agentSideEntryPoints.get(className)))
                                        {
                                            specialNDEntryPoints.add(className);
                                        }
				            
				    }
                                }
                                
                                else{
                                      if(NDClassTypeConfig.agentSideEntryPoints.containsKey(fqName))
                                        {
                                            if(type.equalsIgnoreCase(NDClassTypeConfig.agentSideEntryPoints.get(fqName)))
                                        {
                                             specialNDEntryPoints.add(fqName);
                                        }
				        }
                                }
                            }
				// Mode 0 lines still go through so their entries can be removed; negative modes
				// are rejected.
				if ( fqName.contains(".") && mode >= 0){
					processEachEntryPoint(fields, fqName, mode);
				}
				else{
					if (NDSys.getBCITrace() > 0)
					    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry contains invalid format. Hence returning. entryLine: " + entryLine);

					continue;
				}

			}catch(Exception e){
				NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "parseEntryPointsFileFile", "Exception in parsing entry points file. Skipping current line: " + entryLine, e);
				continue;
			}
		}
                // Play names not mentioned in the file are registered as enabled playEntryPoint
                // entries through processEachEntryPoint, using a two-element array because only
                // the type at index 1 is read. This happens before NDEntryPointList is replaced,
                // so these names land in the runtime set.
                if (!PlayFqmCollection.isEmpty() && NDSys.enableAutoDetectPlayEntryPoint  && !NDSys.isruntimechangeforplay) {
                    
                    try
                    {
                        String[] myarray  = new String[2];
                        myarray[0] = "";
                        myarray[1] = NDEntryPointsProcessor.PLAY_ENTRY;
                             for (String fqname : PlayFqmCollection)
                             {
                              processEachEntryPoint(myarray, fqname,1);
                             }
                    }catch(Exception e)
                    {
                        
                        if (NDSys.getEnableBCIErrorlog() > 0)
							{
								NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "parseEntryPointsFile", "Exception in parsing playFramework Application entry points file "+e);
							}
                    }
        

        }
         
                // Thread subclass run() entries added outside a parse are kept while still in the
                // thread method map.
                for (String name : NDEntryPointList) {
                    // Reads the old NDEntryPointList, so this loop has to run before the
                    // assignment below replaces it.
                    if (NDClassTypeConfig.ThreadMethodEntryMap.containsKey(name))
                        NDEntryPointListRuntime.add(name);
                }
		// Publishes the rebuilt set as a whole; the runtime reference is then cleared, so it is
		// null between parses.
		NDEntryPointList=NDEntryPointListRuntime;
                NDEntryPointListRuntime=null;                
		// Only ClassEntryMap is dumped, and its entries appear only at trace level above 1.
		printMap(NDClassTypeConfig.ClassEntryMap);
	}
        
        /**
         * Walks every entry of the map even when tracing is off; each entry is logged only at
         * trace level above 1.
         */
        public static  void printMap(Hashtable<String, Object> map) {
    Iterator<Map.Entry<String, Object>> itr = map.entrySet().iterator();
    while(itr.hasNext())
    {
         Map.Entry<String, Object> entry = itr.next();
    if (NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "entry" + " - " + entry.getKey() + ", " +"type" +" " + "- " + entry.getValue());	
    }
}

	
	/**
	 * Splits the name into class and method, stores it through saveInMaps, adds enabled known-type
	 * entries to the runtime list, and for changed entries either toggles a plugin or queues the
	 * class in currentEntryList. Names with a parenthesis are methods, as com.a.B.m()V with class
	 * com.a.B; names without one are classes and leave methodName empty.
	 */
	private static void processEachEntryPoint(String[] fields, String fqName, int mode){
		try{
			String methodName = "";
			String className = "";
			String packageName = "";

			if(fqName.contains("(")){
				// This is method
				methodName = fqName;
				className = getClassName(fqName);
			}
			else{
				className = fqName;
			}

			// Getting package name from class name
			packageName = className.substring(0, className.lastIndexOf('.'));
                        
                        // The package step just above needs a dot in the class name, so a method
                        // such as B.m()V, whose class is B, throws and is only logged, leaving all
                        // maps untouched.
                        if(NDSys.getBCITrace() > 1)
                            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "type"+fields[1]);

			// Logged at every trace level.
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "processEachEntryPoint | addOrRemoveFromMaps called. classname: " + className + " method name: " + methodName + " mode: " + mode + " type: " + fields[1]);

			boolean isChanged = saveInMaps(fields[1], mode, methodName, className);
                        // Only enabled entries of a known type go into the runtime list; for class
                        // entries the empty method name is added.
                        if(mode > 0 && isKnownType)
                          NDEntryPointListRuntime.add(methodName);

			// A changed entry for a class with a plugin switches the plugin on for mode 1 and off
			// for any other mode, and that class is not queued for retransformation; otherwise the
			// class joins currentEntryList once.
			if(isChanged){

				if(DorrerioApmAgent.isPluginExistsForEntryPoint(className)){
					if(NDSys.getBCITrace() > 0)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDEntryPointsProcessor | processEachEntryPoint | plugin found for className " + className);

					if(mode == 1)
						DorrerioApmAgent.enableAgentOnPlugin(className);
					else
						DorrerioApmAgent.disableAgentOnPlugin(className);
				}
				else{
					if(null == currentEntryList) currentEntryList = new ArrayList<String>();
					if (!currentEntryList.contains(className)){
						currentEntryList.add(className);
					}
				}
			}
		}catch(Exception e){
			NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "processEachEntryPoint", "Exception in parsing entry points file", e);
		}
	}


	/**
	 * Cuts at the first parenthesis and then at the last dot before it:
	 * com.a.B.m(Ljava/lang/String;)V becomes com.a.B.m and then com.a.B. The name must contain a
	 * parenthesis with a dot before it, or substring throws.
	 */
	private static String getClassName(String fqName){
		String methodString = fqName.substring(0, fqName.indexOf("("));
		return methodString.substring(0, methodString.lastIndexOf("."));
	}


        /**
         * Parsed form of one advanced custom callout rule, stored per method name in
         * NDClassTypeConfig.advCustomCalloutMap by processAdvanceCustomCallout. The defaults
         * describe a rule with only a backend: no return or argument capture, index -1 and value
         * type 0.
         */
        public static class AdvCustomCalloutMapProperties {

        String backendName = null;
        /**
         * Set for the Arg and ALL modes; returnType below is set for RT and ALL.
         */
        boolean argumentIndex  = false;
        boolean returnType  = false;
        /**
         * Stays -1 until a numeric fourth colon-separated part is parsed.
         */
        int index = -1;
        int value_Type = 0;
        
        public String getBackendName() {
            return backendName;
        }

        public void setBackendName(String backendName) {
            this.backendName = backendName;
        }

        public boolean isArgumentIndex() {
            return argumentIndex;
        }

        public void setArgumentIndex(boolean argumentIndex) {
            this.argumentIndex = argumentIndex;
        }

        public boolean isReturnType() {
            return returnType;
        }

        public void setReturnType(boolean returnType) {
            this.returnType = returnType;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getValue_Type() {
            return value_Type;
        }

        public void setValue_Type(int value_Type) {
            this.value_Type = value_Type;
        }
        
    }

        /**
         * Returns 0 when no rule exists for the name and the stored index otherwise, which is -1
         * for a rule without a parsable index. Example: a rule from advCustomCallout:svc:Arg:2:1
         * returns 2, and one from advCustomCallout:svc returns -1.
         */
        public static int getadvCustomCalloutMethodArgIndex(String fqname) {
            try {

                if (!NDClassTypeConfig.advCustomCalloutMap.containsKey(fqname)) {
                    return 0;
                }
                return NDClassTypeConfig.advCustomCalloutMap.get(fqname).getIndex();

            } catch (Exception e) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "getadvCustomCalloutMethodArgIndex", "Exception occured in finding argument index:", e);
            }

            return 0;
        }
	// Entry methodName as key and entry type as vlaue in values
	private static boolean saveInMaps(String type, int mode, String methodName, String className){
		// Dispatches on the type in the order written, and the first branch that returns decides;
		// reordering the checks, which mix equalsIgnoreCase, startsWith and contains, can move a
		// type to other maps. isKnownType starts true and is cleared only by the unknown-type
		// branch and the catch. The returned flag comes from the last map update, which for most
		// types is the class map.
		try{
		isKnownType = true;
		// Updates the class map first and returns the method map's result only when a method is
		// given; for a class-only entry the later checks run on the same type.
		if (type.equalsIgnoreCase(NDEntryPointsProcessor.ASYNC_SERVLET)) {
                    addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.AsyncServletClassEntryMap);

                            if (!methodName.isEmpty()) {

				return addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.AsyncServletMethodEntryMap);
			}                
                    
                }
                    
                // Play entries share the Play class and method maps with playAsyncEntryPoint; the
                // stored type value tells them apart.
                if(type.equalsIgnoreCase(NDEntryPointsProcessor.PLAY_ENTRY)){  
                    addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.PlayClassEntryMap);  
                    if(!methodName.equals("")){
                         return addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.PlayMethodEntryMap);  
                        
                    }
                }
                
		if(type.equalsIgnoreCase(NDEntryPointsProcessor.PLAY_ASYNCENTRY))
		{   
                    addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.PlayClassEntryMap);
                    if(!methodName.equals(""))
                    {
                        return addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.PlayMethodEntryMap);
                    }
                    
                }
               		

			// The method is stored first, but the result comes from the class map, so a new method
			// on a class that is already present returns false and the class is not queued again.
			if(type.equalsIgnoreCase(LOG)){
				if(!methodName.equals("")){
					addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.LogMethodEntryMap);
				}

				return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.LogClassEntryMap);
			}
                        
                 // Logger interface types go through addOrRemoveFromMapsForInterface, which
                 // overwrites on enable and removes nothing on disable.
                 if(type.equalsIgnoreCase(LOG4J2X_LOGGER_ENTRY) || type.equalsIgnoreCase(SLF4J_LOGGER_ENTRY)){
			
			addOrRemoveFromMapsForInterface(type, mode, className, NDClassTypeConfig.GenericInterfaceEntryMap);
			if(!methodName.equals(""))
		           return	addOrRemoveFromMapsForInterface(type, mode, methodName, NDClassTypeConfig.GenericInterfaceMethodEntryMap);
			}

			// This literal equals THREAD.
			if(type.equalsIgnoreCase("thread")){
				if(!methodName.equals("")){
					addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.ThreadMethodEntryMap);
				}

				return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.ThreadClassEntryMap);
			}
                        // The prefix test keeps the colon suffix in the stored type, which
                        // getRunnableIndex later parses from ExecutorMethodEntryMap.
                        if(type.startsWith(NDEntryPointsProcessor.CUSTOM_EXECUTOR_ENTRY))
 {
                                if(!methodName.equals("")){
                                    addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.ExecutorMethodEntryMap);
                                }
                         
                                return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.ExecutorClassEntryMap);
                            }
                        
                        // Only the class name is stored for this type and the next; a method name
                        // on such a line is not kept in any map.
                        if (type.equalsIgnoreCase(JSAutoInject)){  
                            
                             return addOrRemoveFromMaps(type, mode,className, NDClassTypeConfig.JsAutoInjectMap);
                        }
                        if(type.equalsIgnoreCase(NDEntryPointsProcessor.REQRES_BODY_CAPTURE)){  
                             return addOrRemoveFromMaps(type, mode,className, NDClassTypeConfig.reqResBodyCaptureMap);
                        }
                        
                        if(type.equalsIgnoreCase(NDEntryPointsProcessor.UNDERTOW)){  
                             addOrRemoveFromMaps(type, mode,className, NDClassTypeConfig.UnderTowClassEntryMap);
                              if(!methodName.equals("")){
                                 return addOrRemoveFromMaps(type, mode,methodName, NDClassTypeConfig.UnderTowMethodEntryMap);
                        }
                           
                        }
                        if(type.equalsIgnoreCase(NDEntryPointsProcessor.NETTY)){  
                             addOrRemoveFromMaps(type, mode,className, NDClassTypeConfig.NettyClassEntryMap);
                             if(!methodName.equals("")){
                                 return addOrRemoveFromMaps(type, mode,methodName,NDClassTypeConfig.NettyMethodEntryMap);
			     }
                        }
                        // Exact Kafka producer type; consumer types are found below by substring.
                        if(type.equalsIgnoreCase(NDEntryPointsProcessor.KAFKA_PRODUCER)){
                                    if (!methodName.equals("")) {
                                        addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.KafkaProducerMethodEntryMap);
                                    }

                                    return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.KafkaProducerClassEntryMap);
                                }

                                // Case-sensitive substring match, so any type containing kafkac,
                                // such as kafkac:1, lands here.
                                if (type.contains(KAFKA_CONSUMER)) {
                                    if (!methodName.equals("")) {
                                        addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.KafkaConsumerMethodEntryMap);
                                    }

                                    return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.KafkaConsumerClassEntryMap);
				}
                                
                                 // A custom consumer type without a colon throws; the inner catch
                                 // rethrows the same exception, and the outer catch turns it into
                                 // isKnownType false and a false result.
                                 if (type.contains(KAFKA_CONSUMER_CUSTOM)) {
                     
                int colon_index = -1;
                Exception invalidKafkaConsumerEntry = new Exception("Invalid kafka consumer entry  as type field as invalid data- " + type);
                try {
                    colon_index = type.indexOf(':');
                    if (colon_index == -1) {
                        throw invalidKafkaConsumerEntry;
                    }
                } catch (Exception e) {
                    throw invalidKafkaConsumerEntry;
                }

				
	if(!methodName.equals("")) {
	   addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.KafkaCustomMethodEntryMap);
	}

	return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.KafkaCustomClassEntryMap);
                }
				

			if(type.equalsIgnoreCase(EXCEPTION)){
				if(!methodName.equals("")){
					addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.ExceptionMethodEntryMap);
				}

				return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.ExceptionClassEntryMap);
			}
                        // These database types share DBClassEntryMap and store only the class
                        // name.
                        if(type.equalsIgnoreCase(NEO4J_DB) || type.equalsIgnoreCase(XATRANSACTION) || type.equalsIgnoreCase(DBCONNECTION) || type.equalsIgnoreCase(MICROSOFT_DB) || type.equalsIgnoreCase(MYSQL_DB)|| type.equalsIgnoreCase(IBM_DB)|| type.equalsIgnoreCase(OPENJPA_DB) || type.equalsIgnoreCase(CASSANDRA)){
        			return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.DBClassEntryMap);
        		}

                        // NoSQL types likewise store only the class name, in NoSQLClassEntryMap.
                        if(type.equalsIgnoreCase(MONGO_ENTRY) || type.equalsIgnoreCase(REDIS) || type.equalsIgnoreCase(CLOUDANT_ENTRY) 
                                || type.equalsIgnoreCase(BIGTABLE) || type.equalsIgnoreCase(BIGQUERY) || type.equalsIgnoreCase(DYNAMO_DB)){
                            return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.NoSQLClassEntryMap);
                        }
					
			if(type.equalsIgnoreCase(POSTGRES_DB)){
				return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.PostgresClassEntryMap);
			}
                        
                        if(type.equalsIgnoreCase(MONGO_ASYNC)){
				return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.DynamicClassTrnsformEntryMap);
			}
                        
                        if(type.equalsIgnoreCase(SPANNER_DB)){
				return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.SpannerClassEntryMap);
			}
                        
                        if(type.equalsIgnoreCase(SPRING_WEB_FLUX)){
				return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.SpringWebfluxClassEntryMap);
			}

                        if(type.equalsIgnoreCase(NETTY)){
				return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.NettyClassEntryMap);
			}
                        
                        if(type.equalsIgnoreCase(GENERIC_JDBC)){
				return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.GenericJdbcEntryMap);
			}
                        
                        if(type.equalsIgnoreCase(GENERIC_JMS)){
				return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.GenericJmsEntryMap);
			}
                        
                        if(type.equalsIgnoreCase(ASYNC_REDIS_CALLOUT)){
				return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.AsyncCalloutClassEntryMap);
			}
                          // A Customlog type without a colon throws and is rejected by the outer
                          // catch; with one, method and class are stored under the full type, so
                          // getCustomLoggerMessageIndex can read the number later.
                          if(type.startsWith(CUSTOM_LOG)){

			    
			int colon_index = -1;
			Exception invalidCustomLogEntry = new Exception("Invalid Custom Log Entry as type field as invalid data- " + type);
			
                try{
			colon_index = type.indexOf(':');
			if(colon_index == -1)
				throw invalidCustomLogEntry;
			
                    }catch(Exception e){
			throw invalidCustomLogEntry;
		}
			if (!methodName.equals("")) {
				addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.CustomLogMethodEntryMap);
			}

			return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.CustomLogClassEntryMap);

		}
                          
                 // Same colon rule as the Customlog branch, stored in the custom exception maps
                 // read by getCustomLoggerErrorMessageIndex.
                 if(type.startsWith(CUSTOM_ERROR_LOG)){

			    
			int colon_index = -1;
			Exception invalidCustomErrorLogEntry = new Exception("Invalid Custom Error Log Entry as type field as invalid data- " + type);
			
                try{
			colon_index = type.indexOf(':');
			if(colon_index == -1)
				throw invalidCustomErrorLogEntry;
			
                    }catch(Exception e){
			throw invalidCustomErrorLogEntry;
		}
			if (!methodName.equals("")) {
				addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.CustomExceptionMethodEntryMap);
			}

			return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.CustomExceptionClassEntryMap);

		}                  
                 // This branch and the async HTTP one below need no colon.
                 if(type.startsWith(MDC_LOG)){

			if (!methodName.equals("")) {
				addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.MDCLogMethodEntryMap);
			}

			return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.MDCLogClassEntryMap);

		}
                 if(type.startsWith(ASYNC_CALLOUT)){

			if (!methodName.equals("")) {
				addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.AsyncHttpMethodEntryMap);
			}

			return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.AsyncHttpClassEntryMap);

		}


// Generic service and callout types store the method in MethodEntryMap and the class in
// ClassEntryMap. Case variants of the logger types reach this branch: customlog in lower case
// fails the case-sensitive prefix test above but passes equalsIgnoreCase here.
if (type.startsWith(CUSTOM_CALLOUT)||(type.startsWith(Adv_CUSTOM_CALLOUT)) || type.equalsIgnoreCase("HttpCallout")  		
        || type.equalsIgnoreCase("JdkHttpClient") ||NDClassTypeConfig.ServiceEntryTypes.contains(type) || type.equalsIgnoreCase(CUSTOM_LOG) || type.equalsIgnoreCase(CUSTOM_ERROR_LOG)
        || type.startsWith(ASYNC_HTTP_SERVICE) || type.startsWith(PLAY_ENTRY) || type.startsWith(GENERIC_SERVICE_ENTRY)|| type.startsWith(UNDERTOW)
        || type.startsWith(ENTRY) || type.equalsIgnoreCase("JMSCall") || type.equalsIgnoreCase("ErrorPageEntry")  || type.startsWith(FTP_CALLOUT) || type.equalsIgnoreCase("LDAPCALLOUT") || type.equalsIgnoreCase("SocketCallout") || type.startsWith(PLAY_SERVICE_ENTRY) 
        || type.equalsIgnoreCase(AKKA_ENTRY)|| type.equalsIgnoreCase(ORACLE_DB)) {
    if (NDSys.getBCITrace() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "type" + type);
    }
    if (!methodName.equals("")) {
        addOrRemoveFromMaps(type, mode, methodName, NDClassTypeConfig.MethodEntryMap);
    }
    // Enabling an advanced callout stores its rule keyed by method name and mode 0 removes the
    // rule; any mode above 0 stores it.
    if (mode > 0 && type.startsWith(Adv_CUSTOM_CALLOUT)) {
        processAdvanceCustomCallout(type, methodName);
    } else if (mode == 0 && type.startsWith(Adv_CUSTOM_CALLOUT)) {
        removeCustomCallout(methodName);

    }


    return addOrRemoveFromMaps(type, mode, className, NDClassTypeConfig.ClassEntryMap);
}
  

		else{
                    // Unknown types change no map, clear isKnownType and return false, so
                    // processEachEntryPoint neither lists nor queues them.
                    isKnownType = false;
                    if(NDSys.getBCITrace() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "", "", "Not able insert Entry due to invalid type - " + type + ", class - " + className + ", methodName - " + methodName);

			return false;
		}
		}catch(Exception e){
			isKnownType = false;
			NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "saveInMaps", "Exception in saving entry points in corresponding maps", e);
			return false;
		}
                
	}
        
         /**
          * Splits the type on colons as prefix:backend:mode:index:valueType, keeping any rule
          * already stored for the method unchanged. Example: advCustomCallout:svc:ALL:3:2 sets
          * both capture flags, index 3 and value type 2. With fewer than five parts only the
          * backend is set, yet the rule is still stored.
          */
         private static void processAdvanceCustomCallout(String type, String methodName) {
        try {
            if (NDClassTypeConfig.advCustomCalloutMap.containsKey(methodName)) {
                return;
            }
            AdvCustomCalloutMapProperties advCalloutBean = new AdvCustomCalloutMapProperties();

            String[] property = type.split(":");
            if(property.length>1)
            advCalloutBean.setBackendName(property[1]);
            // A third part other than RT, Arg or ALL sets neither flag, while the index and value
            // type are still parsed.
            if (property.length > 4) {
                if (property[2].equalsIgnoreCase("RT")) {
                    advCalloutBean.setReturnType(true);
                } else if (property[2].equalsIgnoreCase("Arg")) {
                    advCalloutBean.setArgumentIndex(true);
                } else if (property[2].equalsIgnoreCase("ALL")) {
                    advCalloutBean.setReturnType(true);
                    advCalloutBean.setArgumentIndex(true);
                }
		try
                {
                    // A non-numeric index falls back to -1 and a non-numeric value type to 0,
                    // without discarding the rule.
                    advCalloutBean.setIndex(Integer.parseInt(property[3]));
                } catch (Exception e)
                {
                    advCalloutBean.setIndex(-1);
                    if (NDSys.getEnableBCIErrorlog() > 2)
                        NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "advCustomCalloutMap", "Exception in parsing argument index" + e);
	        }
                try
                {
                    advCalloutBean.setValue_Type(Integer.parseInt(property[4]));
                }catch (Exception e)
                {
                    advCalloutBean.setValue_Type(0);
                    if (NDSys.getEnableBCIErrorlog() > 2)
                        NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "advCustomCalloutMap", "Exception in parsing value type" + e);
                }
		
                if (NDSys.bciTraceLevel > 2) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | processAdvanceCustomCallout | Entry successfully process : " + type);
	         }
            } else {

                if (NDSys.bciTraceLevel > 1) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDEntryPointsProcessor |advCustomCalloutMap| Rule is discard for invalid content" + type);
                }
            }

            NDClassTypeConfig.advCustomCalloutMap.put(methodName, advCalloutBean);

        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "advCustomCalloutMap", "Exception in setting rule for advance custom callout " +e);
        }
    }
         
        /**
         * Drops the stored rule for the method name; a name without a rule is left alone.
         */
        private static void removeCustomCallout(String methodName) {
        try {
            if (NDClassTypeConfig.advCustomCalloutMap.containsKey(methodName))
                NDClassTypeConfig.advCustomCalloutMap.remove(methodName);
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
               NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "removeCustomCallout", "Exception in removing entry from advCustomCalloutMap" +e); 
            }
        }
    }
	
	 /**
	  * This method make entry of en type and methodName in mapping to check if Entry is enabled or not
	  * 
	  * @param type
	  * @param mode [mode is value 0 or 1]
	  * @param name
	  * @param map
	  * @return
	  */
	public static boolean addOrRemoveFromMapsForInterface(String type, int mode, String name, Map<String, Object> map)
	{
	  // Unlike addOrRemoveFromMaps it does not look up the current value: a mode above 0 always
	  // puts the name, overwriting any earlier type, and returns true; mode 0 returns true but
	  // removes nothing; a negative mode returns false.
	  try{
	    
	    if (NDSys.getBCITrace() > 1)
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "addOrRemoveFromMapsForInterface called. name: "+ name + " mode: " + mode);
	    
	    boolean isChanged = false;
	    
	      if (NDSys.getBCITrace() > 1){
	        
	        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point " + name + " is not in the map");
	      }
	      
	      if (mode > 0){
	        
	        map.put(name, type);
	        
	        isChanged = true;
	        
	        if (NDSys.getBCITrace() > 1)
	          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point " + name + " is added.");
	      }
	      
	      if(mode == 0 ){
	    
	          isChanged = true;
	        
	        if (NDSys.getBCITrace() > 1)
	          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point " + name + "removing it -");
	      }
	    

	    
	    return isChanged;
	    
	  }catch(Exception e){
	    
	    NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "addOrRemoveFromMapsForInterface", "Exception in adding/removing entry points from corresponding maps", e);
	    return false;
	  }
	}


	/**
	 * This method make entry of en type and methodName in mapping to check if Entry is enabled or not
	 * 
	 * @param type
	 * @param mode [mode is value 0 or 1]
	 * @param name
	 * @param map
	 * @return
	 */
	public static boolean addOrRemoveFromMaps(String type, int mode, String name, Map<String, Object> map){

		// Outcomes: absent with a mode above 0 is added and returns true; absent with mode 0
		// returns true without a change; present with mode 0 is removed, subject to the class rule
		// below, and returns true; present with a mode above 0 returns false and keeps the stored
		// type, so a later line with a different type does not replace it. A negative mode changes
		// nothing and returns false.
		try{

			if (NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "addOrRemoveFromMaps called. name: " + name + " mode: " + mode + " type: " + type);

			Object entryName = null;

			boolean isChanged = false;

				entryName = map.get(name);

			if(null == entryName){
				if (NDSys.getBCITrace() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point " + name + " is not in the map");

				if(mode > 0){
					map.put(name, type);
					isChanged = true;
					if (NDSys.getBCITrace() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point " + name + " is added.");
				}
				if(mode == 0 ){
				    isChanged = true;
					if (NDSys.getBCITrace() > 1)
					    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point " + name + "removing it -");
				}

			}else{

								
				if (NDSys.getBCITrace() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point " + name + " is in the map");
				
				// Class names, which have no parenthesis, stay in the map while the class is in
				// currentEntryList. Example with empty maps: com.a.B.m()V|thread|1 followed by
				// com.a.B|thread|0 first queues com.a.B through the method line, so the class line
				// keeps it, and the result is still true.
				if(mode == 0){
						
					// For classes remove entry just when this is not in current entry list
					if( null != currentEntryList && ! name.contains("(")){
						
						if (!currentEntryList.contains(name)){
							map.remove(name);
							if (NDSys.getBCITrace() > 1){
								NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point class is removed " + name + " is removed.");
							}
						}
					
					}else{
						// Now remove this from the entry point
						map.remove(name);
						if (NDSys.getBCITrace() > 1)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry point " + name + " is removed.");
					}
					isChanged = true;
				}else{
					// No need to do anything as it is already in entry point 
				}
				}
				return isChanged;
			}catch(Exception e){
			NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "addOrRemoveFromMaps", "Exception in adding/removing entry points from corresponding maps", e);
			return false;
		}
	}

	//get the Error/Exception message index from the custom exception logger
	public static int getCustomLoggerErrorMessageIndex(String methodname){
		// Reads the full type stored for the method, such as CustomErrorlog:3, and parses the text
		// after the first colon, giving 3. A missing method, a missing colon or a tail that is not
		// a plain integer, such as 3:x, all give 0.
		try{
			String value = (String) NDClassTypeConfig.CustomExceptionMethodEntryMap.get(methodname);
			if(value == null)
				return 0;
			int colon_index = value.indexOf(':');
			if(colon_index == -1)
				return 0;
			else
				return Integer.parseInt(value.substring(colon_index+1));
		}catch(Exception ex){
			NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "getCustomLoggerErrorMessageIndex", "Exception while getting index of Throwable field in custom error logger",ex);
			return 0;
		}
	}
         //get the message index from the custom kafka consumer entry
        public static int getKafkaMessageConsumerIndex(String methodname) {
        // Same parsing for kafkaCustom types, so kafkaCustom:2 gives 2, but every failure case
        // gives -1 instead of 0.
        try {
            String value = (String) NDClassTypeConfig.KafkaCustomMethodEntryMap.get(methodname);
            if (value == null) {
                return -1;
            }
            int colon_index = value.indexOf(':');
            if (colon_index == -1) {
                return -1;
            } else {
                return Integer.parseInt(value.substring(colon_index + 1));
            }
        } catch (Exception ex) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "getKafkaMessageConsumerIndex", "Exception while getting index of message field in custom logger", ex);
            return -1;
        }

    }
	//get the message index from the custom logger
	public static int getCustomLoggerMessageIndex(String methodname){
		// Same parsing on CustomLogMethodEntryMap, with 0 for every failure case.
		try{
			String value = (String) NDClassTypeConfig.CustomLogMethodEntryMap.get(methodname);
			if(value == null)
				return 0;
			int colon_index = value.indexOf(':');
			if(colon_index == -1)
				return 0;
			else
				return Integer.parseInt(value.substring(colon_index+1));
		}catch(Exception ex){
			NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "getCustomLoggerMessageIndex", "Exception while getting index of message field in custom logger",ex);
			return 0;
		}
	}
	
	//get index of runnable field(entry method specified with some index field)
	public static int getRunnableIndex(String methodname){
		// Same parsing on ExecutorMethodEntryMap, so CustomExecutor:1 gives 1 and failure cases
		// give -1; only method entries carry the index.
		try{
			String value = (String) NDClassTypeConfig.ExecutorMethodEntryMap.get(methodname);
			if(value == null)
				return -1;
			int colon_index = value.indexOf(':');
			if(colon_index == -1)
				return -1;
			else
				return Integer.parseInt(value.substring(colon_index+1));
		}catch(Exception ex){
			NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "getRunnableIndex", "Exception while getting index of runnable field.", ex);
			return -1;
		}
	}

	//check if the package of the class (first two name segments) is in the current entry list
	public static boolean isClassContainsJdbcPackage(String className){

		if(className == null){
			return false;
		}
	
		// With no pending classes the check is false for every name, leaving retransformClasses to
		// rely on its other conditions.
		if(null == currentEntryList || currentEntryList.size() == 0){
			if (NDSys.getBCITrace() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current entry list is empty.");

			return false;
		}
		try{

			int firstDotIndex = className.indexOf('.');
			
			// Keeps the text up to the second dot: org.example.db.Driver gives org.example. A name
			// with fewer than two dots makes substring throw, and the catch returns false.
			String jdbcPackage = className.substring(0, className.indexOf('.',firstDotIndex +1));

			if(!currentEntryList.contains(jdbcPackage)){
				return false;
			}

			if (NDSys.getBCITrace() > 3){
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Retransforming classes containing Jdbc Package : " + className + " jdbcPackage : " + jdbcPackage);
                        }
		}catch(Exception e){
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointProcessor", "isClassContainsJdbcPackage", "Exception occured while checking if class contains jdbc package, class name : " + className, e);

			return false;
		}
		return true;
	}

	//check if the package of the class (first three name segments) is in the current entry list
	public static boolean isClassContainsJmsPackage(String className){

		if(className == null){
			return false;
		}
                
		if(null == currentEntryList || currentEntryList.size() == 0){
			if (NDSys.getBCITrace() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current entry list is empty.");

			return false;
		}
		try{

			int firstDotIndex = className.indexOf('.');
			
			
			int secondDotIndex = className.indexOf('.',firstDotIndex +1);
			
                        // Keeps the text up to the third dot: org.example.mq.Connection gives
                        // org.example.mq. A name with exactly two dots makes substring throw, and
                        // the catch returns false.
                        String jmsPackage = className.substring(0, className.indexOf('.',secondDotIndex +1));
			
                        
			if(!currentEntryList.contains(jmsPackage)){
				return false;
			}

			if (NDSys.getBCITrace() > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Retransforming classes containing Jdbc Package : " + className + " jdbcPackage : " + jmsPackage);
		}catch(Exception e){
			if (NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointProcessor", "isClassContainsJmsPackage", "Exception occured while checking if class contains jdbc package, class name : " + className, e);

			return false;
		}
		return true;
	}
	
	/**
	 * This method retransforms loaded classes implementing jms interfaces.
	 */
	public static void retranformJmsClasses(){
		// Scans every loaded class and retransforms those that NDSysEx.isClassContainsJmsIntefaces
		// accepts, skipping lambda classes after they are logged; per-class failures go to the
		// trace log and do not stop the scan, and currentEntryList is not consulted.
		Class[] c = NDSys.instrumentation.getAllLoadedClasses ();

		for(int i = 0; i< c.length; i++)
                {
			if(NDSysEx.isClassContainsJmsIntefaces(c[i].getName(), c[i], null)){

				if (NDSys.getBCITrace() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDEntryPointProcessor | retranformJmsClasses | transforming class: " + c[i].getName());

				//Ignore lambda classes here
				if(c[i].getName().contains("$$Lambda")) continue;

				try{
					if (NDSys.getBCITrace() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDEntryPointProcessor | retranformJmsClasses | Retranforming class name : " + c[i].getName() + "as this class contains one of the jms interfaces");

					NDSys.instrumentation.retransformClasses(c[i]);
				}catch(Exception e){

					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
				}
				catch(Error e)
				{
					NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
				}
			}
                      
		}
	}
	
	 /**
	  * This method retransform class of jdbc interfaces
	  */
	public static void retransformJdbcClasses(){
		// Same scan as retranformJmsClasses, using the JDBC interface check and logging matches
		// from trace level 1.
		Class[] c = NDSys.instrumentation.getAllLoadedClasses ();

		for(int i = 0; i< c.length; i++)
                {
			if(NDSysEx.isClassContainsJdbcIntefaces(c[i].getName(), c[i], null)){

				if (NDSys.getBCITrace() > 0)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDEntryPointProcessor | retranformJdbcClasses | transforming class: " + c[i].getName());

				//Ignore lambda classes here
				if(c[i].getName().contains("$$Lambda")) continue;

				try{
					if (NDSys.getBCITrace() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDEntryPointProcessor | retransformJdbcClasses | Retranforming class name : " + c[i].getName() + "as this class contains one of the jdbc interfaces");

					NDSys.instrumentation.retransformClasses(c[i]);
				}catch(Exception e){

					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
				}
				catch(Error e)
				{
					NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
				}
			}
                     
		}
	}
	
	/**
	 * Retransforms each loaded class that is pending in currentEntryList, that this pass registers
	 * as a Thread subclass or executor, or that matches enabled JDBC or JMS capture. On the way it
	 * adds or removes run()V entries for Thread subclasses and adds executor class entries, and it
	 * stops early once the size budget runs out.
	 */
	private static void retransformClasses()
	{

	    if (NDSys.getBCITrace() > 1)
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformClasses called.");


	    try
	    {

	        // With no changed classes the pass returns at once, so Thread subclasses and executors
	        // are only scanned after some entry changed.
	        if(null == currentEntryList || currentEntryList.size() == 0)
	        {

	            if (NDSys.getBCITrace() > 1)
	                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without retransforming as no change found in entry classes.");

	            return;
	        }

	        size = currentEntryList.size();

	        Class[] c = NDSys.instrumentation.getAllLoadedClasses ();
	        boolean isRunnableClass, isImplementingExecutor;
	        int mode;

	        for(int i = 0; i< c.length; i++)
	        {
	        	isRunnableClass = false;
	        	
	        	try{

	        		
	        		// Thread itself is excluded below; isAssignableFrom is true for Thread and
	        		// every subclass.
	        		isRunnableClass = Thread.class.isAssignableFrom(c[i]);
	        		
	        		if(Thread.class == c[i])
	        			isRunnableClass = false;

	        		mode = 1; //So by default we want to transform, so make mode =1
	        		
	        		// Resulting cases for a Thread subclass: listed in ThreadClassEntryMap with
	        		// NDSys.isTransformThreadSubClass set, it is not handled as a thread here;
	        		// listed with the flag clear, removal of its run()V and class entries is
	        		// requested with mode 0; not listed with the flag set, they are added with
	        		// mode 1; not listed with the flag clear, nothing is done.
	        		if(isRunnableClass)
	        		{
	        			if(NDClassTypeConfig.ThreadClassEntryMap.containsKey(c[i].getName()))//class enabled by user
	        			{
	        				if(NDSys.isTransformThreadSubClass){//We are transforming thread subclass so no need to have separate run entry point
	        					isRunnableClass = false;//as it will be covered in thread sub class
	        				}
	        				else
	        				{
	        					mode = 0;
	        				}

	        				if (NDSys.getBCITrace() > 1){
	                    		NDListener.logBCITrace(Server.TestRunIDValue, "NDEntryPointProcessor", "retransformClasses", " In first if condition isRunnableClass "+isRunnableClass+" mode "+mode);}


	        			}
	        			if(isRunnableClass && 1 == mode && !NDSys.isTransformThreadSubClass){
	        				isRunnableClass = false;
	        				if (NDSys.getBCITrace() > 2)
		                    		NDListener.logBCITrace(Server.TestRunIDValue, "NDEntryPointProcessor", "retransformClasses", " In second if condition, isRunnableClass : "+isRunnableClass + " mode "+mode + " !NDSys.isTransformThreadSubClass " + !NDSys.isTransformThreadSubClass);	        					
	        			}
	        		}

	        		if(isRunnableClass)
	        		{
	        			if (NDSys.getBCITrace() > 2)
	                    		NDListener.logBCITrace(Server.TestRunIDValue, "NDEntryPointProcessor", "retransformClasses", " isThread "+isRunnableClass+", transformation will be done for - " +c[i].getName());

			        	// Worked case with the flag set: for an unlisted com.a.Worker extending
			        	// Thread, com.a.Worker.run()V and com.a.Worker are added, the run()V name
			        	// joins NDEntryPointList, size grows by one and the class is retransformed
			        	// below; the next parse keeps that name because it is still in
			        	// ThreadMethodEntryMap.
			        	addOrRemoveFromMaps(NDEntryPointsProcessor.THREAD,mode,(c[i].getName()+".run()V"), NDClassTypeConfig.ThreadMethodEntryMap);

			        		addOrRemoveFromMaps(NDEntryPointsProcessor.THREAD,mode,c[i].getName(), NDClassTypeConfig.ThreadClassEntryMap);
			        		if(NDSys.isTransformThreadSubClass){//We are transforming thread subclass so add this run to entrylist also
			        			NDEntryPointList.add(c[i].getName()+".run()V");
						}
			        	size++;
			        }
	        	}catch (Exception ex) {
	        		NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointProcessor", "retransformClasses", "Exception occured, while transforming thread class : "+c[i].getName(),ex);
	        	}
			        
	        	isImplementingExecutor = false;

	        	// While executor capture is enabled, classes implementing an executor interface
	        	// are added with mode 1, which leaves an existing entry as it is, and are
	        	// retransformed below.
	        	if(ThreadCallOutHandler.isExecutorEnable() && isExecutorImplCheckUsingClsObj(c[i], c[i].getName()))//add executor class to class entry map
	        	{	
	        		isImplementingExecutor = true;
	        		addOrRemoveFromMaps(NDEntryPointsProcessor.EXECUTOR_ENTRY,1,c[i].getName(), NDClassTypeConfig.ExecutorClassEntryMap);
	        		size++;
	        		
	        	}

	        	// A class is retransformed if any condition holds; the JDBC and JMS checks are
	        	// evaluated only when their capture flags are set.
	        	if (currentEntryList.contains(c[i].getName()) || 
	        			isRunnableClass   ||
	        			isImplementingExecutor || 
			        	(NDSysEx.isJmsInterfaceCapturingEnabled && (isClassContainsJmsPackage(c[i].getName()) || NDSysEx.isClassContainsJmsIntefaces(c[i].getName(), c[i], null))) ||
			        	(NDSysEx.isJdbcInterfaceCapturingEnabled && (isClassContainsJdbcPackage(c[i].getName()) || NDSysEx.isClassContainsJdbcIntefaces(c[i].getName(), c[i], null))))
	        	 
	        	{  if (NDSys.getBCITrace() > 0)
	        		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "transforming class: " + c[i].getName());
		        	//Ignore lambda classes here
		        	if(c[i].getName().contains("$$Lambda")) continue;
		        	// Lambda classes were skipped just above, and that continue also bypasses the
		        	// budget check at the end of the loop body.
		        	try{
			        	NDSys.instrumentation.retransformClasses(c[i]);
                                }catch(Exception e){

		        		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
		        	}
		        	catch(Error e)
		        	{
		        		NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
		        	}
		        	if (NDSys.getBCITrace() > 1)
		        		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Class: " + c[i].getName() + " is retransformed successfully.");
		        	
		        	// The budget shrinks only when none of the capture features is on; with any of
		        	// them enabled it never decreases, so the loop visits every loaded class.
		        	// Example without them: two pending classes and no thread or executor matches
		        	// give size 2, and the pass returns right after the second retransform.
		        	if(NDSysEx.isJdbcInterfaceCapturingEnabled || NDSysEx.isJmsInterfaceCapturingEnabled || ThreadCallOutHandler.isExecutorEnable()){ 
		        	    //no need to decrement as 1 class can start 2 methods for tranformation.
	        			//size count is decremented to check if we have already added for particular class or subpackages
	        				//nothing to do with transformation.
	        		}
	        		else
	        			size--;
	        	}
	        	// Checked after every class, so the scan ends as soon as the budget reaches zero.
	        	if(size <= 0 )//if there is no class to transform then stop transformation
        			return;
	        }
                

	    }
	    catch(Exception e)
	    {
	        NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "retransformClasses", "Exception occured:", e);	
	    }
	    catch (Error ex) 
	    {
	        // An Error escaping the per-class handlers ends the whole pass and is only traced.
	        NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Returning without retransforming as ERROR has occured - " + ex);
	    }
	    
	}

        /**
         * Returns true when the class declares one of the three executor interfaces, or declares
         * an interface that directly extends one. Example: with interface TaskRunner extends
         * Executor and class Pool implements TaskRunner, the second level matches. getInterfaces
         * lists only directly declared interfaces, so a class that inherits ExecutorService only
         * from its superclass gives false.
         */
        public static boolean isExecutorImplCheckUsingClsObj(Class clazz, String className)
	{
                // The pool classes named here are excluded by substring, so nested classes whose
                // names start with them, such as ThreadPoolExecutor$Worker, are excluded too.
                if((className.contains("java.util.concurrent.ThreadPoolExecutor")) || (className.contains("java.util.concurrent.ScheduledThreadPoolExecutor")) || (className.contains("java.util.concurrent.ForkJoinPool")))
                {
                    return false;
                }
		try 
		{
			Class[] interfaceArr = clazz.getInterfaces();
			if(null == interfaceArr)
			return false;
                      for(Class interfaceName : interfaceArr)
			{
                               if(executorIntr.contains(interfaceName.getName()))
				{
					if (NDSys.getBCITrace() > 1)
						 NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDEntryPointsProcessor | isExecutorImplCheckUsingClsObj | Interface name : " + interfaceName.getName() + " ,Class containing interface : " +className );
					return true;
                                }
                                  
                                    Class[] superInterfaces = interfaceName.getInterfaces();
                                    if(null != superInterfaces){
                                        for (Class superInterfaceName: superInterfaces){
                                             if(executorIntr.contains(superInterfaceName.getName()))
				{
					if (NDSys.getBCITrace() > 1)
						 NDListener.logBCITrace(Server.TestRunIDValue,"", "", "NDEntryPointsProcessor | isExecutorImplCheckUsingClsObj | Interface name : " + interfaceName + " ,Class containing interface : " +className );
					return true;
				}	
                                    }
                                
                                }
        }

			return false;
	}
                catch(Exception e)
		{
   	 		if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "isExecutorImplCheckUsingClsObj", "Error in checking executor class, hence returning false."+ e);
			// Any failure while reading interfaces is treated as not an executor.
			return false;
  	     }
	}

}
