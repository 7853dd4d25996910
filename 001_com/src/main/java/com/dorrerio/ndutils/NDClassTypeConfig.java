/*
 * Keeps the agent's process-wide registry of instrumentation entry points as static maps and sets,
 * which map a class name or method name to a type string, and answers lookups against them for the
 * rest of the agent. writeIntoHashTables sets the home path that its file readers build on. It
 * then fills the maps from pipe-separated files under config/, from
 * schema/integrationPoints.properties and from the JSON files under config/. Later configure calls
 * replace the blacklist, the critical-file list and the safety-net class types, and can
 * retransform already loaded classes through the JVM Instrumentation handle. The status methods
 * collect per-method instrumentation results into DTOs, encode them with Gson as a JSON array, and
 * send a size header followed by the bytes.
 */
package com.dorrerio.ndutils;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.google.gson.reflect.TypeToken;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import com.dorrerio.ndutils.bt.NDMethodDataBT;
import com.dorrerio.ndutils.customdata.CaptureCustomData;
import com.dorrerio.ndutils.generic.GenericCalloutProcessor;
import com.dorrerio.ndutils.generic.GenericIntegrationPoints;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state is static and shared process-wide; the Hashtable maps synchronize each call, whereas
 * the HashMap, HashSet and ArrayList members do no locking of their own.
 */
public class NDClassTypeConfig {

    // Maps will store class type against fully qualified class name (FQC)
    // Maps will also store method type against fully qualified method name (FQM)
    public final static Hashtable<String, Object> ClassEntryMap = new Hashtable();
    /**
     * Keyed by fully qualified method names that contain '('; isMethodEntry,
     * isMethodCustomCalloutType, getCustomCalloutBackendName and getPatternForGenericEntry cast
     * its values to String.
     */
    public final static Hashtable<String, Object> MethodEntryMap = new Hashtable();
    /**
     * Holds class names from DBClassEntry.txt with their type, plus property keys from
     * integrationPoints.properties whose type getEntryMapForType sends here, such as MYSQLDB or
     * CASSANDRA; the isDB*PreparedClass checks compare its values ignoring case.
     */
    public final static Hashtable<String, Object> DBClassEntryMap = new Hashtable();

    // Database interfaces read from DBInterface.txt
    public final static Hashtable<String, Object> DBInterfaceMap = new Hashtable();
    /**
     * Filled from integrationPoints.properties entries of type Log, keyed by the property key;
     * isLogClass only tests for the key.
     */
    public final static Hashtable<String, Object> LogClassEntryMap = new Hashtable();
    /**
     * Read by isLogMethodToInstrument, where a missing key and the value "1" both mean the method
     * is instrumented.
     */
    public final static Hashtable<String, Object> LogMethodEntryMap = new Hashtable();
    /**
     * Filled by putInThreadMaps and by Thread-typed properties; isClassThreadType accepts only the
     * value "Thread", case ignored.
     */
    public final static Hashtable<String, Object> ThreadClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> ThreadMethodEntryMap = new Hashtable();
    /**
     * Filled by putInExceptionMaps and by Exception-typed properties; isClassExceptionType accepts
     * only "Exception", case ignored.
     */
    public final static Hashtable<String, Object> ExceptionClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> ExceptionMethodEntryMap = new Hashtable();

    /**
     * Receives the five types getEntryMapForType sends here (MONGODB, REDIS, CLOUDANTENTRY,
     * BIGQUERY, BIGTABLE); isClassBasedEntryPoint checks it after DBClassEntryMap and before
     * ClassEntryMap.
     */
    public final static Hashtable<String, Object> NoSQLClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> CustomLogClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> CustomLogMethodEntryMap = new Hashtable();
    /**
     * LoggerMDC entries from integrationPoints.properties land here with the value cut down to the
     * text before the first '|'.
     */
    public final static Hashtable<String, Object> MDCLogClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> MDCLogMethodEntryMap = new Hashtable();
    public final static Hashtable<String, Object> CustomExceptionClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> CustomExceptionMethodEntryMap = new Hashtable();
    public final static Hashtable<String, Object> AsyncHttpClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> AsyncHttpMethodEntryMap = new Hashtable();
    public final static Hashtable<String, Object> PlayClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> PlayMethodEntryMap = new Hashtable();
    public final static Hashtable<String, Object> PlayClasscollectionMap = new Hashtable();
    /**
     * isServiceMethodEntry matches these names case-sensitively, unlike most type checks in this
     * class, which ignore case.
     */
    public final static HashSet<String> ServiceEntryTypes = new HashSet();
    public final static Hashtable<String, Object> LambdaFunctionCollectionMap = new Hashtable();
    /**
     * Checked by isNonServiceMethodEntry; a type listed here sets isNonServletEntryPoint in
     * isMethodEntry.
     */
    public final static HashSet<String> NonServiceEntryTypes = new HashSet();
    public final static Hashtable<String, Object> PostgresClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> SpannerClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> SpringWebfluxClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> NettyClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> NettyMethodEntryMap = new Hashtable();
    /**
     * Keys are package prefixes, not class names: isGenericJdbcClass reports a class whose name
     * starts with any key.
     */
    public final static Hashtable<String, Object> GenericJdbcEntryMap = new Hashtable();
    /**
     * Same prefix semantics as GenericJdbcEntryMap, read by isGenericJmsClass.
     */
    public final static Hashtable<String, Object> GenericJmsEntryMap = new Hashtable();
    /**
     * Maps a targeted interface name to the type that its implementing classes receive when they
     * are registered.
     */
    public final static Hashtable<String, Object> GenericInterfaceEntryMap = new Hashtable();
    /**
     * Keys are interface name, '.', then method part; isInterfaceEntry splits each key at its last
     * '.' to get the interface and the method part it copies onto implementing classes.
     */
    public final static Hashtable<String, Object> GenericInterfaceMethodEntryMap = new Hashtable();
    /**
     * Receives implementing classes found at load time by isInterfaceEntry and
     * addingFqmInConcreteMap; the SLF4J and Log4j2 checks compare its values to "Slf4jLogger" and
     * "Log4j2xLogger".
     */
    public final static Hashtable<String, Object> LoggerClassEntryMap = new Hashtable();
    /**
     * Keys are an implementing class name joined to an interface method part;
     * isMethodImplentedInterfaceLoggerMethod matches them by substring.
     */
    public final static Hashtable<String, Object> LoggerMethodEntryMap = new Hashtable();
    public final static Hashtable<String, Object> DynamicClassTrnsformEntryMap = new Hashtable();
    /**
     * Values are "Runnable", "Executor" or start with "CustomExecutor"; getExecutorType turns them
     * into 1, 2 and 3.
     */
    public final static Hashtable<String, Object> ExecutorClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> ExecutorMethodEntryMap = new Hashtable();
    /**
     * Both Undertow maps are checked for the value "UNDERTOW", case ignored, by isUnderTowClass
     * and isUnderTowMethod.
     */
    public final static Hashtable<String, Object> UnderTowClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> UnderTowMethodEntryMap = new Hashtable();

    //This set holds the classes implementing the interfaces targeted by the user.
    public final static HashSet<String> GenericInterfaceImplementedClasses = new HashSet();
    
    /**
     * Holds type strings, not class names: isClassBasedEntryPoint looks up the type stored for a
     * class and tests it here, case-sensitively.
     */
    public final static HashSet<String> ClassLevelEntryPointList = new HashSet();
    static{
        // These are the class types which are class-based; not method-based.
        ClassLevelEntryPointList.add("XATransaction");
        ClassLevelEntryPointList.add("microsoftDB");
        ClassLevelEntryPointList.add("ibmDB");
        ClassLevelEntryPointList.add("mysqlDB");
        ClassLevelEntryPointList.add("cassandra");
        ClassLevelEntryPointList.add("DBConnection");
        ClassLevelEntryPointList.add("mongodb");
        ClassLevelEntryPointList.add("redis");
        ClassLevelEntryPointList.add("SpringWebFlux");
    }

    public static Set<String> ConcreteMapClasses = new HashSet<>();

    public static ArrayList<String> ConcreteMapClassesArray = new ArrayList();

    public final static Hashtable<String, Object> AsyncClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> AsyncCalloutClassEntryMap = new Hashtable();

    public final static Hashtable<String, Object> KafkaProducerClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> KafkaProducerMethodEntryMap = new Hashtable();
    public final static Hashtable<String, Object> KafkaConsumerClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> KafkaConsumerMethodEntryMap = new Hashtable();
    public final static Hashtable<String, Object> KafkaCustomClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> KafkaCustomMethodEntryMap = new Hashtable();
    
    /**
     * ConcurrentHashMap rejects null keys, so isHandledExcepClass returns false for null before
     * calling containsKey.
     */
    public final static ConcurrentHashMap<String, Object> HandledExcepClassEntryMap = new ConcurrentHashMap();

    public static boolean isPlayResultInterface = false;
    /**
     * For agent retransformation of dynamic class types
     */
    public static Set<UnknownClassType> UnknownClassTypeSet = Collections.newSetFromMap(new ConcurrentHashMap<UnknownClassType, Boolean>());
    /**
     * Names of classes queued for retransformation during one configureSafetyNetClassTypeSet run;
     * created on first use, drained by retransformClasses and cleared at the end of each run.
     */
    public static ArrayList<String> currentClassList = null;

    // Package prefixes excluded from auto instrumentation
    public static ArrayList<String> blackListAutoInstrMethodList = new ArrayList(200);
    /**
     * Starts with the two defaults from the static block; configureCriticalFileList assigns a new
     * list rather than editing this one.
     */
    public static ArrayList<String> ndCriticalFileList = new ArrayList<>(50);

    /**
     * FilterMDCLoggingPattern appends to both pattern lists and does not replace them, so patterns
     * from several LoggerMDC entries accumulate.
     */
    public static ArrayList<String> WhitePatternList = new ArrayList();
    public static ArrayList<String> BlackPatternList = new ArrayList();

    /**
     * Set by writeIntoHashTables before any file is read; the config/ and schema/ paths are built
     * from it.
     */
    private static String NDHomePath = "";

    /**
     * Only key presence is tested, by isJsAutoInject and by checkConfigMaps for class patterns.
     */
    public static final Hashtable<String, Object> JsAutoInjectMap = new Hashtable();
    public static final Hashtable<String, NDEntryPointsProcessor.AdvCustomCalloutMapProperties> advCustomCalloutMap = new Hashtable();

    /**
     * Only key presence is tested, by isReqResBodyCapturing.
     */
    public static final Hashtable<String, Object> reqResBodyCaptureMap = new Hashtable();

    /**
     * Maps used for the method instrumentation status feature
     */
    public static final HashMap<String, TransformedStatusDTO> transformedClassMap = new HashMap();
    /**
     * Filled only by classLoadedInJVM for classes missing from transformedClassMap, and cleared at
     * the start of each methodInstrStatus call.
     */
    public static final HashMap<String, TransformedStatusDTO> loadedClassMap = new HashMap();
    /**
     * Holds the records of the current status request keyed by pattern; both status methods clear
     * it first and then serialize its values.
     */
    public static HashMap<String, MethodInstrStatusDTO> methodInstrStatusMap = new HashMap();

    /**
     * Entry points read from integrationPoints.properties
     * Key : fqm
     * Value : entry point type
     */
    public final static HashMap<String, String> agentSideEntryPoints = new HashMap();

    public final static Hashtable<String, Object> AsyncServletClassEntryMap = new Hashtable();
    public final static Hashtable<String, Object> AsyncServletMethodEntryMap = new Hashtable();
    
    /**
     * Flags describing the entry type found for a method, filled by isMethodEntry().
     * Users can check which flag is set, so as to know the entry type.
     */
    public static class NDAgentFlags {

        /**
         * Every flag starts false; isMethodEntry raises the service, Play, thread and Undertow
         * flags independently, and at most one flag chosen from the method's type string.
         */
        public boolean hessianCallOut = false;
        public boolean httpCallOut = false;
        public boolean customCallOut = false;
        public boolean customLogger = false;
        public boolean customErrorLogger = false;
        public boolean entryForWeblogicJSP = false;
        public boolean entryForATGDynamoReq = false;
        public boolean jerseyCall = false;
        public boolean jmsCall = false;
        public boolean playEntryPoint = false;
        public boolean genericEntry = false;
        public boolean isMethodInsideEntryPoint = false;
        public boolean isServiceEntryPoint = false;
        public boolean AsynchttpCallOut = false;
        public boolean FtpCallout = false;
        public boolean JsAutoInject = false;
        public boolean advCustomCallOut = false;
        public boolean underTowEntry = false;
        public boolean isThreadCall = false;
        public boolean isNonServletEntryPoint = false;
        public boolean isAsyncHttpService = false;
        public boolean LDAPCallout = false;
        public boolean PlayServiceEntry = false;
        public boolean isAkkaEntry = false;
        public boolean isOracleDB = false;
    }

    /**
     * getEntryMapForType matches these names against integrationPoints.properties types after
     * upper-casing them; a type with no constant here makes valueOf throw, so a new type needs
     * both a constant and a case there.
     */
    enum EntryType {

        LOG,
        HTTPCALLOUT,
        THREAD,
        EXCEPTION,
        XATRANSACTION,
        ORACLEDB,
        DBCONNECTION,
        MICROSOFTDB,
        NEO4JDB,
        CUSTOMLOG,
        CUSTOMERRORLOG,
        PLAYENTRYPOINT,
        MONGODB,
        REDIS,
        IBMDB,
        OPENJPADB,
        MYSQLDB,
        CASSANDRA,
        CLOUDANTENTRY,
        BIGTABLE,
        BIGQUERY,
        ASYNCHTTPCALLOUT,
        LOGGER,
        JSAUTOINJECT,
        FTPCALLOUT,
        POSTGRESDB,
        SPANNERDB,
        NETTY,
        SPRINGWEBFLUX,
        GENERICJDBC,
        ASYNCREDISCALLOUT,
        UNDERTOW,
        KAFKAP,
        KAFKAC,
        LDAPCALLOUT,
        SOCKETCALLOUT,
        LOGGERMDC,
        PLAYASYNCENTRYPOINT,
        PLAYSERVICEENTRY,
        AKKAENTRY
    }
    static{
        // Default critical files
        ndCriticalFileList.add("NDEntryPointsFile");
        ndCriticalFileList.add("BTRuleConfig");

        // Default package prefixes excluded from auto instrumentation
        blackListAutoInstrMethodList.add("com.dorrerio.nd");
        // These prefixes apply only until configureBlackListForDebugSession replaces the whole
        // list, defaults included.
        blackListAutoInstrMethodList.add("com.dorrerio.asm");
        blackListAutoInstrMethodList.add("org.postgresql.jdbc2.AbstractJdbc2Statement");
        blackListAutoInstrMethodList.add("com.bea");
        blackListAutoInstrMethodList.add("java.net");
        blackListAutoInstrMethodList.add("java.io");
        blackListAutoInstrMethodList.add("java.lang");
        blackListAutoInstrMethodList.add("java.text");
        blackListAutoInstrMethodList.add("java.util");
        blackListAutoInstrMethodList.add("sun.");
        blackListAutoInstrMethodList.add("java.beans");
        blackListAutoInstrMethodList.add("java.nio");
        blackListAutoInstrMethodList.add("weblogic.");
        blackListAutoInstrMethodList.add("jsp_servlet._");
        blackListAutoInstrMethodList.add("com.octetstring");
        blackListAutoInstrMethodList.add("org.hibernate.validator");
        blackListAutoInstrMethodList.add("atg.servlet.security");
        blackListAutoInstrMethodList.add("com.sun");
        blackListAutoInstrMethodList.add("javax.");

        // Class types treated as service entry points
        ServiceEntryTypes.add("HttpServletService");
        ServiceEntryTypes.add("EntryForWebLogicJSP");
        ServiceEntryTypes.add("ApacheJsperService");
        ServiceEntryTypes.add("EntryForJBOSS");
        ServiceEntryTypes.add("jerseyCall");
        ServiceEntryTypes.add("glassFishJersey");
        ServiceEntryTypes.add("JMSCall");
        ServiceEntryTypes.add("ATGServlet");
        ServiceEntryTypes.add("ATGDynamoService");
        ServiceEntryTypes.add("HessianCallOut");
        ServiceEntryTypes.add("ErrorPageEntry");
        ServiceEntryTypes.add("JsAutoInject");
        ServiceEntryTypes.add("jettyEntry");
        ServiceEntryTypes.add("JakartaEE");

        // AsyncHttpService is not in ServiceEntryTypes and does not start with "Entry", so
        // isMethodEntry gives a method of that class type isNonServletEntryPoint instead of
        // isServiceEntryPoint.
        NonServiceEntryTypes.add("AsyncHttpService");
    }

    /**
     * Rebuilds the safety-net set of class types from pipe-separated lines and queues each class
     * whose entry is new or being removed. A valid line has at least five fields: class name with
     * '/' or '.' separators, two type strings, a super class and an integer mode. The new set
     * replaces the old one as a whole, so any class type absent from the input leaves the set.
     * When isInstanceStartUpforUnknownClass is false, queued classes that are already loaded are
     * retransformed. A null array returns with no change.
     */
    public static void configureSafetyNetClassTypeSet(String unknownTypeList[], boolean isInstanceStartUpforUnknownClass) {
        // Built locally and assigned to UnknownClassTypeSet only after every line is read, so the
        // published set is replaced in one step.
        Set<UnknownClassType> UnknownClassTypeSetRuntime = new HashSet();

        String className = "";
        try {
            if (null == unknownTypeList) {
                if (NDSys.getBCITrace() > 0) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "unknownTypeList is null, so returning without processing unknown class type File.");
                }

                return;
            }

            // Created lazily because the field starts null; later runs reuse the list emptied at
            // the end of the previous run.
            if (null == currentClassList) {
                currentClassList = new ArrayList();
            }
            for (String entryLine : unknownTypeList) {
                try {
                    // The trim applies only to the emptiness test, so a line with spaces before
                    // '#' is not treated as a comment and goes on to be parsed.
                    if (entryLine.trim().length() == 0 || entryLine.startsWith("#") || null == entryLine) {
                        if (NDSys.getBCITrace() > 0) {
                            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "configureSafetyNetClassTypeSet,line is commented or null, hence going for next entry line - " + entryLine);
                        }

                        continue;
                    }

                    if (NDSys.getBCITrace() > 0) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "configureSafetyNetClassTypeSet , processing each Entry from the file --" + entryLine);
                    }

                    // split takes a regular expression, so '|' must be escaped;
                    // "com/a/Foo|T1|T2|java.lang.Object|1" yields five fields with mode 1 and
                    // class name "com.a.Foo".
                    String fields[] = entryLine.split("\\|");
                    /**
                     * The 5th field is the mode: 1 adds the class type to the set, any other number removes it.
                     * A line whose mode cannot be parsed is ignored.
                     */
                    if (fields.length < 5) {
                        if (NDSys.getBCITrace() > 0) {
                            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry does not containing all necessary 2 fields. entryLine: " + entryLine + " hence returning.");
                        }

                        continue;
                    }

                    // A parse failure skips the line, so only an explicitly written number reaches
                    // the branch below; the field is trimmed first, so " 1" still parses as 1.
                    int mode = 0;
                    try {
                        mode = Integer.parseInt(fields[4].trim());
                    } catch (Exception e) {
                        if (NDSys.getBCITrace() > 0) {
                            NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "configureSafetyNetClassTypeSet", "Ignoring due to invalid mode at 5th field. entryLine: " + entryLine, e);
                        }

                        continue;
                    }

                    /**
                     * fields[0] holds the class name, fields[1] and fields[2] the types and fields[3] the super class.
                     */
                    // The class name may use "/" as separator, replace it with "."
                    className = fields[0].replace("/", ".");

                    // Mode 1 keeps the entry in the new set. The class is queued only when the old
                    // set holds no equal entry, and equality ignores the super class, so a line
                    // that changes only the super class queues nothing.
                    if (1 == mode) {
                        UnknownClassType unknownClassType = new UnknownClassType(className, fields[1], fields[2], fields[3]);
                        UnknownClassTypeSetRuntime.add(unknownClassType);
                        if (!UnknownClassTypeSet.contains(unknownClassType)) {
                            currentClassList.add(className);
                            if (NDSys.getBCITrace() > 0) {
                                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "The class types added from set is :---className : " + unknownClassType.getClassName() + "  type1 --- : " + unknownClassType.getClass_Type1() + "type2 ---: " + unknownClassType.getClass_Type2());
                            }
                        }
                    } else {
                        // Any other mode leaves the entry out of the new set and queues the class
                        // unconditionally; the entry drops out of the published set at the swap
                        // below.
                        currentClassList.add(className);
                        if (NDSys.getBCITrace() > 0) {
                            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "The class types removed from set is :---className : " + className + "  type1 --- " + fields[1] + "type 2--- " + fields[2]);
                        }
                    }

                } catch (Exception e) {
                    // A failure on one line is logged and the loop moves on, so one bad entry does
                    // not discard the others.
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Throwable Types: Exception (" + e + ") in setting each entry from the file Unknown Throwable Type Set. Set = " + entryLine + " Passed FilterPattern for UnknownThrowableTypeSet : " + entryLine);
                }
            }
            // Assigned before retransformClasses runs, so lookups made while classes are
            // retransformed already see the new set.
            UnknownClassTypeSet = UnknownClassTypeSetRuntime;

            // Startup callers such as readFromConfigFile pass true, so the queue is cleared below
            // without any retransformation.
            if (!isInstanceStartUpforUnknownClass) {
                retransformClasses();
            }
            // Clearing also drops names that matched no loaded class, so they are not carried into
            // the next run.
            if (null != currentClassList) {
                currentClassList.clear();
            }
        } catch (Exception e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Throwable Types: Exception (" + e + ") in setting overall file for Unknown Throwable Type Set. Set = " + e);
        }
    }

    /**
     * Tells whether the class part of a method name has a type listed in ClassLevelEntryPointList.
     * The first of DBClassEntryMap, NoSQLClassEntryMap, SpringWebfluxClassEntryMap and
     * ClassEntryMap that holds the class decides the answer; later maps are not consulted even if
     * that type is not class level. Null or empty input gives false, and so does a name with no
     * '.', through the exception path.
     */
    public static boolean isClassBasedEntryPoint(String fqName) {
        try {
            if (null == fqName || fqName.equals("")) {
                return false;
            }

            // For "com.a.Dao.find(I)V" this keeps "com.a.Dao.find" and then "com.a.Dao"; a name
            // without '(' is used whole before the cut at the last '.'.
            String methodString = fqName.substring(0, fqName.indexOf("(") >= 0 ? fqName.indexOf("(") : fqName.length());
            String className = methodString.substring(0, methodString.lastIndexOf("."));

            String type;

            type = (String) DBClassEntryMap.get(className);
            if (null != type) {
                return ClassLevelEntryPointList.contains(type);
            }

            type = (String) NoSQLClassEntryMap.get(className);
            if (null != type) {
                return ClassLevelEntryPointList.contains(type);
            }

            type = (String) SpringWebfluxClassEntryMap.get(className);
            if (null != type) {
                return ClassLevelEntryPointList.contains(type);
            }

            type = (String) ClassEntryMap.get(className);
            if (null == type) {
                return false;
            }

            return ClassLevelEntryPointList.contains(type);
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "isClassBasedEntryPoint", "Exception occured while checking whether method in entry map. ", e);
            }
            return false;
        }
    }


    /**
     * Reports whether any interface the class declares directly is in
     * NDEntryPointsProcessor.currentInterfaceEntryList and has a type in GenericInterfaceEntryMap.
     * For each such interface it also registers the class's versions of that interface's methods
     * in the Logger maps. getInterfaces lists only directly declared interfaces, so those reached
     * through a superclass or superinterface are not examined. Any exception gives false.
     */
    public static boolean isCurrClassImplementingTargetedInterface(Class clazz) {
        try {
            if (null == clazz) {
                return false;
            }

            String className = clazz.getName();
            boolean isTransform = false;
            if (NDInstrumentManager.instrTraceLevel > 2)
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation :  isCurrClassImplementingTargetedInterface called ....className : " + className);

            Class[] allInterfaces = clazz.getInterfaces();
            if (allInterfaces == null) {
                if (NDInstrumentManager.instrTraceLevel > 2){
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation :  NUm interfaces found for " + className + " is 0");
                }
                return false;
            } else {
                if (NDInstrumentManager.instrTraceLevel > 2){
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation :  NUm interfaces found for " + className + " is " + allInterfaces.length);
                }
            }

            if (NDInstrumentManager.instrTraceLevel > 2)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation :  targeted size of currentInterfaceEntryList is " + NDEntryPointsProcessor.currentInterfaceEntryList.size());

            for (Class currInterface : allInterfaces) {
                String currInterf = currInterface.getName().trim();
                if (NDInstrumentManager.instrTraceLevel > 2)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation By NDInterfacefile: Current interface name : " + currInterf);
                // A targeted interface without a type in GenericInterfaceEntryMap is only logged
                // and leaves isTransform unchanged.
                if (NDEntryPointsProcessor.currentInterfaceEntryList != null && NDEntryPointsProcessor.currentInterfaceEntryList.contains(currInterf)) {
                    if (GenericInterfaceEntryMap.get(currInterf) != null) {
                        if (NDInstrumentManager.instrTraceLevel > 1)
                            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation-- if.. size of GenericInterfaceEntryMap" + GenericInterfaceEntryMap.size());
                        // The Logger maps are the targets, so classes found here are what
                        // isClassImplentedSLF4jInterface, isClassImplentedLog4j2xInterface and
                        // isMethodImplentedInterfaceLoggerMethod later see.
                        isInterfaceEntry(currInterf, className, LoggerClassEntryMap, LoggerMethodEntryMap);
                        isTransform = true;
                    }

                    if (NDInstrumentManager.instrTraceLevel > 1)
                         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation-- :  targeted size of currentInterfaceEntryList is " + NDEntryPointsProcessor.currentInterfaceEntryList.size());
                }
            }

            return isTransform;
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 1) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "isCurrClassImplementingTargetedInterface", "InterfaceInstrumentation : Exception occured-in isCurrClassImplementingTargetedInterface ");
            }

            return false;
        }
    }
        
    /**
     * Copies every key in GenericInterfaceMethodEntryMap onto the given class, whatever interface
     * the key belongs to. For each key it stores the class and className + "." + method part in
     * the Logger maps with that key's type. The method part follows the key's last '.', so key
     * "org.x.Api.send(I)V" on class "com.a.Impl" gives "com.a.Impl.send(I)V". With several keys,
     * LoggerClassEntryMap keeps the type of whichever key is iterated last.
     */
    public static void addingFqmInConcreteMap(String className){
        try{
            if (GenericInterfaceMethodEntryMap != null) {
                    Set<String> keySet = GenericInterfaceMethodEntryMap.keySet();
                    Iterator<String> itr = keySet.iterator();
                    while (itr.hasNext()) {
                        String interfaceFqm = itr.next().toString();
                        Object type = GenericInterfaceMethodEntryMap.get(interfaceFqm);
                        String method_Name = "";
                        try {
                            method_Name = interfaceFqm.substring(interfaceFqm.lastIndexOf('.') + 1);
                            String methodName = className + "." + method_Name;
                            LoggerClassEntryMap.put(className, type);
                            LoggerMethodEntryMap.put(methodName, type);
                        } catch (Exception ex) {
                            NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "addingFqmInConcreteMap", "class Name is -" + className);
                        }
                    }
                }        
        }catch(Exception ex){
            NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "addingFqmInConcreteMap excepion occured", "class Name is -" + className);
        }
    }
    /**
     * For every GenericInterfaceMethodEntryMap key whose part before the last '.' equals
     * currInterf, puts className into classMap and className plus the method part into methodMap,
     * using the type GenericInterfaceEntryMap gives currInterf. It also adds the class to
     * GenericInterfaceImplementedClasses. Nothing is registered when
     * NDEntryPointsProcessor.NDInterfaceEntryPointList is empty or the interface has no type.
     * Exceptions are logged, not thrown.
     */
    public static void isInterfaceEntry(String currInterf, String className, Hashtable<String, Object> classMap, Hashtable<String, Object> methodMap) {
        if (NDInstrumentManager.instrTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isInterfaceEntry: Putting current class : " + className + " current interface Name is -" + currInterf);
            
        try {
            //If NDInterfaceEntryPointList is empty means no interfaces found, no need of dynamic instrumentation.
            if (!NDEntryPointsProcessor.NDInterfaceEntryPointList.isEmpty()) {
                String type = (String) GenericInterfaceEntryMap.get(currInterf);
                if (type != null) {
                    Set<String> keySet = GenericInterfaceMethodEntryMap.keySet();
                    Iterator<String> itr = keySet.iterator();
                    while (itr.hasNext()) {
                        String interfaceFqm = itr.next().toString();
                        // For key "org.x.Api.send(I)V" the interface part is "org.x.Api" and,
                        // below, the method part is "send(I)V".
                        String interface_Name = interfaceFqm.substring(0, interfaceFqm.lastIndexOf('.'));
                        try {
                            if (interface_Name.equals(currInterf)) {
                                String method_Name = interfaceFqm.substring(interfaceFqm.lastIndexOf('.') + 1);
                                String fqm = className + "." + method_Name;

                                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation----: curret interface : " + currInterf + "class Name -" + className + "created fqm is-" + fqm + " interface fqm is-" + interfaceFqm);
                                classMap.put(className, type);
                                methodMap.put(fqm, type);
                                GenericInterfaceImplementedClasses.add(className);
                            }
                        } catch (Exception ex) {
                            NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "isInterfaceEntry", " EXception occured" + ex);
                        }
                    }

                }

                if (NDInstrumentManager.instrTraceLevel > 1)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current class : " + className + " , implementing " + currInterf + ", so instrumentation is enabled for current class, with out depending on instrumentation profile.");
            } else {
                if (NDInstrumentManager.instrTraceLevel > 1)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : curret interface : " + currInterf + " is not present in targetd list of interfaces, class is : " + className);
            }
        } catch (Exception ex) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "isInterfaceEntry", " EXception occured----" + ex);
        }
    }

    //this function for checking logclass implementing slf4j interface or Not
    public static boolean isClassImplentedSLF4jInterface(String logClassName) {
        // Exact, case-sensitive comparison; a class missing from the map gives null and therefore
        // false.
        Object obj = LoggerClassEntryMap.get(logClassName);
        if (obj != null && obj.equals("Slf4jLogger")) {

            return true;
        }
        return false;
    }

    //this function for checking logclass implementing log4j2x interface or Not
    public static boolean isClassImplentedLog4j2xInterface(String logClassName) {
        // Same exact match as the SLF4J check, against the Log4j2 type string.
        Object obj = LoggerClassEntryMap.get(logClassName);
        if (obj != null && obj.equals("Log4j2xLogger")) {

            return true;
        }
        return false;
    }

    /**
     * Returns true when any key of LoggerMethodEntryMap occurs anywhere inside logMethodName, a
     * substring test rather than an exact lookup. For example, key "com.a.Impl.send(I)V" matches
     * that exact name and any longer string that contains it. An empty map gives false.
     */
    public static boolean isMethodImplentedInterfaceLoggerMethod(String logMethodName) {
        try {
            String methodName = "";
            Set<String> keySet = LoggerMethodEntryMap.keySet();
            Iterator<String> itr = keySet.iterator();
            while (itr.hasNext()) {
                methodName = itr.next().toString();
                if (logMethodName.contains(methodName)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "addingFqmInConcreteMap", "logMethodName Name is -" + logMethodName);
            return false;
        }

        return false;
    }
    
    /**
     * Retransforms each loaded class whose name is queued in currentClassList. A name is removed
     * after its class retransforms without error, so the scan over all loaded classes can stop
     * once the queue is empty. Names that match no loaded class stay queued for the caller to
     * clear.
     */
    private static void retransformClasses() throws UnmodifiableClassException {
        if (null == currentClassList || currentClassList.size() == 0) {
            if (NDSys.getBCITrace() > 0) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without retransforming as no change found in classes provided for unKnownClass types.");
            }

            return;
        }

        // getAllLoadedClasses returns only classes the JVM has already loaded, so a queued class
        // that is not loaded yet is not retransformed here.
        Class[] c = NDSys.instrumentation.getAllLoadedClasses();
        for (int i = 0; i < c.length; i++) {
            try {
                if (currentClassList.contains(c[i].getName())) {
                    NDSys.instrumentation.retransformClasses(c[i]);
                    currentClassList.remove(c[i].getName());

                    if (NDSys.getBCITrace() > 0) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Class: " + c[i].getName() + " is retransformed successfully.");
                    }
                }
                if (currentClassList.size() == 0) {
                    return;
                }
            } catch (Exception ex) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointProcessor", "retransformClasses", "Exception occured, while transforming thread class : " + c[i].getName(), ex);
            } catch (Error e) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
            }
        }
    }

    /**
     * Read from config/ directory all entries from file and copy into respective HashTables
     */
    public static void writeIntoHashTables(String ND_HOME_PATH) {

        // Set before any reader runs, because each file path below is built from it.
        NDHomePath = ND_HOME_PATH;

        // The pipe-separated config/ files, including the safety-net file, are read first, then
        // schema/integrationPoints.properties, then the JSON files under config/. Each reader
        // catches and logs its own exceptions, so a missing or broken file does not stop the later
        // ones.
        readFromConfigFile("ClassEntry.txt");
        readFromConfigFile("MethodEntry.txt");
        readFromConfigFile("DBClassEntry.txt");
        readFromConfigFile("DBInterface.txt");
        readFromConfigFile("ThreadMethodEntry.txt");
        readFromConfigFile("LogClassEntry.txt");
        readFromConfigFile("LogMethodEntry.txt");
        readFromConfigFile("ExceptionMethodEntry.txt");
        readFromConfigFile("SafetyNetClassTypesFile.txt");
        readFromPropertyFile("integrationPoints.properties");
        readFromGenricPropertyFile();
        // The dump runs only when bciTraceLevel is above 1.
        if (NDSys.bciTraceLevel > 1) {
            dumpAllHashTables();
        }

    }

    /**
     * Reads every file under config/ whose name ends in ".json" and passes each file's whole text
     * to GenericCalloutProcessor.processEachIntegrationPoint, one call per file. If config/ is not
     * a directory, listFiles returns null and the resulting exception is logged. An exception on
     * one file also stops the files after it.
     */
    private static void readFromGenricPropertyFile() {
        try {
            File file = new File(NDHomePath + "/config/");
            File jasonFile[] = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".json");
                }
            });
            for (int i = 0; i < jasonFile.length; i++) {
                // new String(bytes) decodes with the platform default charset.
                String genericIntegrationPointsList =  new String(Files.readAllBytes(jasonFile[i].toPath()));
                GenericCalloutProcessor.processEachIntegrationPoint(genericIntegrationPointsList);
            }
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "readFromGenricPropertyFile", "Exception occured, while reading json file : " + e);
        }
    }

    /**
     * Read entries from a file in the config/ directory
     * Fields are separated by pipe or |
     */
    private static void readFromConfigFile(String fileName) {
        // Reads one pipe-separated file from config/ line by line, skipping empty lines and lines
        // starting with '#'. What a line does depends on the file name. Rows of DBClassEntry.txt
        // and DBInterface.txt go into their maps as first field to second field. Lines of
        // SafetyNetClassTypesFile.txt are collected and passed to configureSafetyNetClassTypeSet
        // in one call after the last line. In a DB file, a row with no '|' fails at info[1], and
        // the catch then ends reading of the whole file.
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(NDHomePath + "/config/" + fileName, "r");
            // An empty file is logged and skipped; a missing file throws from the constructor, and
            // the catch logs it.
            if (null == raf || raf.length() == 0) {
                raf.close();
                NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "readFromConfigFile", "File '" + fileName + "' is empty.");
                return;
            }

            String strLine;
            ArrayList<String> safetyNetLines = new ArrayList();
            // RandomAccessFile.readLine maps each byte to one char, so multi-byte UTF-8 text is
            // not decoded as such.
            while ((strLine = raf.readLine()) != null) {
                if (strLine.startsWith("#") || "".equals(strLine)) {
                    continue;
                }

                // For "com.a.Stmt|Prepared", info[0] is "com.a.Stmt" and info[1] is "Prepared";
                // any fields after the second are ignored.
                String[] info = strLine.split("\\|");
                if ("DBClassEntry.txt".equalsIgnoreCase(fileName)) {
                    DBClassEntryMap.put(info[0], info[1]);
                }

                if ("DBInterface.txt".equalsIgnoreCase(fileName)) {
                    DBInterfaceMap.put(info[0], info[1]);
                }

                if ("SafetyNetClassTypesFile.txt".equalsIgnoreCase(fileName)) {
                    // Each line is collected and all lines are applied together once the file is
                    // read. They are applied with startup mode, so no retransformation happens.
                    safetyNetLines.add(strLine);
                }
            }

            if (!safetyNetLines.isEmpty()) {
                NDClassTypeConfig.configureSafetyNetClassTypeSet(safetyNetLines.toArray(new String[0]), true);
            }

            raf.close();
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "readFromConfigFile", "Exception while processing file " + fileName + ".", e);
            // The file may still be open when a later step throws; closeQuietly closes it without
            // letting a close failure replace the error just logged.
            closeQuietly(raf);
        }
    }

    /**
     * Loads schema/integrationPoints.properties, where each key is a method or class name and each
     * value its type. Every non-empty value is trimmed and recorded in agentSideEntryPoints, then
     * stored under the key in the map getEntryMapForType picks for the upper-cased type. A type
     * with no EntryType constant makes valueOf throw, and the catch then ends the loop. Because
     * stringPropertyNames gives no defined order, which keys were already stored at that point
     * varies.
     */
    private static void readFromPropertyFile(String fileName) {
        FileInputStream fis = null;
        try {
            Properties entryProperties = new Properties();
            File fileObj = new File(NDHomePath + "/schema/" + fileName);
            if (null == fileObj || !fileObj.exists()) {
                if (NDSys.getEnableBCIErrorlog() > 0) {
                    NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "readFromPropertyFile", "File '" + fileName + "' does not exsist.");
                }

                return;
            }

            if (fileObj.length() == 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "readFromPropertyFile", "File '" + fileName + "' is empty.");
                return;
            }

            fis = new FileInputStream(fileObj);
            entryProperties.load(fis);

            Set<String> fqms = entryProperties.stringPropertyNames();
            for (String fqm : fqms) {
                String type = entryProperties.getProperty(fqm);
                if (null == type || type.equals("")) {
                    continue;
                }
                type = type.trim();
                // The raw trimmed value goes into agentSideEntryPoints before any LoggerMDC
                // cutting, so that map keeps the pattern text.
                agentSideEntryPoints.put(fqm, type);

                // A LoggerMDC value looks like
                // "LoggerMDC|WhiteListPattern=a,b|BlackListPattern=c". With exactly three parts
                // the white and black patterns are added to their lists. In every case only the
                // text before the first '|' is kept as the type.
                if (type.startsWith("LoggerMDC")) {
                    String patternArray[] = type.split("\\|");
                    if (null != patternArray && patternArray.length == 3) {
                        if (patternArray[1].contains("WhiteListPattern")) {
                            FilterMDCLoggingPattern(patternArray[1], WhitePatternList);
                        }
                        if (patternArray[2].contains("BlackListPattern")) {
                            FilterMDCLoggingPattern(patternArray[2], BlackPatternList);
                        }
                    }
                    type = patternArray[0];
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "in Logger type is  " + type + "the size of white list" + WhitePatternList.size() + " the size of black list " + BlackPatternList.size());
                }
                // For type "HttpCallout" this looks up HTTPCALLOUT and stores the key in
                // ClassEntryMap; LOGGER and JSAUTOINJECT give null, so such keys are kept only in
                // agentSideEntryPoints.
                Hashtable<String, Object> entryMap = getEntryMapForType(type.toUpperCase());
                if (null != entryMap) {
                    entryMap.put(fqm, type);
                }
            }
            fis.close();
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "readFrompropertyFile", "Exception while processing file " + fileName + ".", e);
            closeQuietly(fis);
        }
    }

    /**
     * Closes a non-null resource and swallows any exception, for error paths where a close failure
     * must not hide the first error.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (null != closeable) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Splits "WhiteListPattern=a, b" at '=' and the right side at ',', appending the trimmed "a"
     * and "b" to the list. A filter without '=' has no second part, so indexing it throws; the
     * error is logged and the list is unchanged.
     */
    private static void FilterMDCLoggingPattern(String filter, ArrayList<String> list) {
        try {
            String[] pattern;
            String filterPattern[] = filter.split("=");
            if (filterPattern.length > 0) {
                pattern = filterPattern[1].split(",");
                for (int i = 0; i < pattern.length; i++) {
                    list.add(pattern[i].trim());
                }
            }
        } catch (Exception ex) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "FilterMDCLoggingPattern", "getting Exception ", ex);
        }
    }

    /**
     * Picks the map that holds entries of an upper-cased type. Several types share one map, for
     * example the eight DB-related types from XATRANSACTION to CASSANDRA all go to
     * DBClassEntryMap. LOGGER and JSAUTOINJECT fall to the default and return null. A name that is
     * not an EntryType constant throws IllegalArgumentException from valueOf.
     */
    private static Hashtable<String, Object> getEntryMapForType(String type) {
        switch (EntryType.valueOf(type)) {
            case LOGGERMDC:
                return MDCLogClassEntryMap;

            case PLAYENTRYPOINT:
            case PLAYASYNCENTRYPOINT:
                return PlayClassEntryMap;

            case LOG:
                return LogClassEntryMap;

            case THREAD:
                return ThreadClassEntryMap;

            case EXCEPTION:
                return ExceptionClassEntryMap;

            case XATRANSACTION:
            case DBCONNECTION:
            case MICROSOFTDB:
            case MYSQLDB:
            case IBMDB:
            case OPENJPADB:
            case NEO4JDB:
            case CASSANDRA:
                return DBClassEntryMap;

            case MONGODB:
            case REDIS:
            case CLOUDANTENTRY:
            case BIGQUERY:
            case BIGTABLE:
                return NoSQLClassEntryMap;
            case POSTGRESDB:
                return PostgresClassEntryMap;
            case SPANNERDB:
                return SpannerClassEntryMap;

            case GENERICJDBC:
                return GenericJdbcEntryMap;

            case SPRINGWEBFLUX:
                return SpringWebfluxClassEntryMap;

            case NETTY:
                return NettyClassEntryMap;

            case ASYNCREDISCALLOUT:
                return AsyncCalloutClassEntryMap;

            case HTTPCALLOUT:
            case LDAPCALLOUT:
            case ORACLEDB:
            case SOCKETCALLOUT:
            case CUSTOMLOG:
            case CUSTOMERRORLOG:
            case FTPCALLOUT:
            case AKKAENTRY:
            case PLAYSERVICEENTRY:
                return ClassEntryMap;

            case ASYNCHTTPCALLOUT:
                return AsyncHttpClassEntryMap;

            case UNDERTOW:
                return UnderTowClassEntryMap;

            case KAFKAP:
                return KafkaProducerClassEntryMap;
                
            case KAFKAC:
                return KafkaConsumerClassEntryMap;

            default:
                return null;
        }
    }

    /**
     * Replaces the whole auto-instrumentation blacklist, defaults included, with the given entries
     * except those starting with '#'. The new list is filled first and assigned afterwards, so a
     * failure part way through leaves the previous list in place. An empty array gives an empty
     * blacklist, and null returns without change.
     */
    public static void configureBlackListForDebugSession(String[] blackListClassList) {
        try {
            if (null == blackListClassList) {
                if (NDSys.getBCITrace() > 0) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "blackListClass is null, so returning without processing criticalFileList File name.");
                }
                return;
            }
            ArrayList<String> blackListFilterAutoInstr = new ArrayList<>(200);
            for (String blackListClass : blackListClassList) {
                if ((!blackListClass.startsWith("#"))) {
                    blackListFilterAutoInstr.add(blackListClass);
                    if (NDSys.getBCITrace() > 1) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "class has been added in blacklist file  :" + blackListClass);
                    }
                }
            }
            NDClassTypeConfig.blackListAutoInstrMethodList = blackListFilterAutoInstr;
            if (NDSys.getBCITrace() > 0) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "configureBlackListForDebugSession :  The size of BlackListFilterList is :" + NDClassTypeConfig.blackListAutoInstrMethodList.size());
            }
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "configureBlackListForDebugSession", "Exception occured in parsing blackList .", e);
        }
    }

    /**
     * Replaces the critical file list with the given names, taken as they are with no '#'
     * filtering; null returns without change. The list is built first and assigned afterwards, so
     * a failure part way through leaves the old list in place.
     */
    public static void configureCriticalFileList(String[] criticalFileList) {
        try {
            if (null == criticalFileList) {
                if (NDSys.getBCITrace() > 0) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "criticalFileList is null, so returning without processing criticalFileList File name.");
                }
                return;
            }
            // This local shadows the field of the same name; the field changes only at the
            // assignment after the loop.
            ArrayList<String> ndCriticalFileList = new ArrayList<>(50);
            for (String criticalFile : criticalFileList) {
                ndCriticalFileList.add(criticalFile);
                if (NDSys.getBCITrace() > 1) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", " configureCriticalFileList Entry of ndCriticalFileList file is   :  " + criticalFile + "  added successfully");
                }
            }
            NDClassTypeConfig.ndCriticalFileList = ndCriticalFileList;
            if (NDSys.getBCITrace() > 0) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", " configureCriticalFileList the size of ndCriticalFileList file is :" + NDClassTypeConfig.ndCriticalFileList.size());
            }
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "configureCriticalFileList", "Exception occured in parsing criticalFileList .", e);
        }
    }

    /**
     * Records the method under its full name and its class under the text before '(' cut at the
     * last '.'; "com.a.Svc.fail()V" gives class "com.a.Svc". The name must contain '(' with a '.'
     * before it, otherwise substring throws to the caller.
     */
    private static void putInExceptionMaps(String methodName, String type) {
        ExceptionMethodEntryMap.put(methodName, type);

        String className = methodName.substring(0, methodName.indexOf("("));
        className = className.substring(0, className.lastIndexOf("."));
        ExceptionClassEntryMap.put(className, type);
    }

    /**
     * Same split as putInExceptionMaps, into the thread maps.
     */
    private static void putInThreadMaps(String methodName, String type) {
        ThreadMethodEntryMap.put(methodName, type);

        String className = methodName.substring(0, methodName.indexOf("("));
        className = className.substring(0, className.lastIndexOf("."));
        ThreadClassEntryMap.put(className, type);
    }

    /**
     * Writes one BCI trace line per entry for a subset of the maps, skipping empty ones;
     * writeIntoHashTables calls it when bciTraceLevel is above 1.
     */
    public static void dumpAllHashTables() {

        if (!ClassEntryMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : ClassEntryMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Class entry name: " + entry.getKey() + " type: " + entry.getValue());
            }
        }

        if (!MethodEntryMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : MethodEntryMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method entry name: " + entry.getKey() + " type: " + entry.getValue());
            }
        }

        if (!DBClassEntryMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : DBClassEntryMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DB Class entry name: " + entry.getKey() + " type: " + entry.getValue());
            }
        }

        if (!DBInterfaceMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : DBInterfaceMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DB Interface entry name: " + entry.getKey() + " type: " + entry.getValue());
            }
        }

        if (!ThreadMethodEntryMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : ThreadMethodEntryMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Thread Method entry name: " + entry.getKey() + " type: " + entry.getValue());
            }
        }

        if (!PostgresClassEntryMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : PostgresClassEntryMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Postgres Class entry name: " + entry.getKey() + " type: " + entry.getValue());
            }
        }

        if (!SpannerClassEntryMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : SpannerClassEntryMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Spanner Class Entry Map name: " + entry.getKey() + " type: " + entry.getValue());
            }
        }

        if (!NettyClassEntryMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : NettyClassEntryMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Netty Class Entry Map name: " + entry.getKey() + " type: " + entry.getValue());
            }
        }

        if (!SpringWebfluxClassEntryMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : SpringWebfluxClassEntryMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Spring web flux Class Entry Map name: " + entry.getKey() + " type: " + entry.getValue());
            }
        }

        if (!GenericJdbcEntryMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : GenericJdbcEntryMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generic Jdbc Entry Mapname: " + entry.getKey() + " type: " + entry.getValue());
            }
        }

        if (!LogMethodEntryMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : LogMethodEntryMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Log Method entry name: " + entry.getKey() + " type: " + entry.getValue());
            }
        }

        if (!PlayMethodEntryMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : PlayMethodEntryMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Play Method entry name: " + entry.getKey() + " type: " + entry.getValue());
            }
        }

        if (!ExceptionMethodEntryMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : ExceptionMethodEntryMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Exception Method entry name: " + entry.getKey() + " type: " + entry.getValue());
            }
        }
        if (!NoSQLClassEntryMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : NoSQLClassEntryMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NoSql Method entry name: " + entry.getKey() + " type: " + entry.getValue());
            }
        }
        if (!AsyncCalloutClassEntryMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : AsyncCalloutClassEntryMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Async Callout Method entry name: " + entry.getKey() + " type: " + entry.getValue());
            }
        }
        if (!AsyncHttpClassEntryMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : AsyncHttpClassEntryMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Async Http Class entry name: " + entry.getKey() + " type: " + entry.getValue());
            }
        }
        if (!AsyncHttpMethodEntryMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : AsyncHttpMethodEntryMap.entrySet()) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Async Http Method entry name: " + entry.getKey() + " type: " + entry.getValue());
            }
        }
    }

    public static boolean isClassEntry(String entryClassName) {
        return ClassEntryMap.containsKey(entryClassName);
    }
    
    /**
     * Returns true when NDBTRuleExecutor's method data or CaptureCustomData lists the class,
     * checked in that order; returns false otherwise or on any exception.
     */
    public static boolean getAllMethodFQC(String entryClassName) {
        try{
            if(NDBTRuleExecutor.getMethodDataBT().getAllMethodFQC().contains(entryClassName)){
                return true;
            }
            if(CaptureCustomData.getCaptureCustomData().getAllMethodFQC().contains(entryClassName)){
                return true;
            }
            return false;
        }catch(Exception ex){
            NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "getAllMethodFQC", "Exception - ", ex);
            return false;
        }
    }

    /**
     * Builds the flag set for one method name. The service, non-service, Play, thread and Undertow
     * flags are set independently. A method with no type in MethodEntryMap then returns; otherwise
     * isMethodInsideEntryPoint is set, plus at most one flag chosen from its type string. The name
     * must contain a '.', because the class part is cut at the last one.
     */
    public static NDAgentFlags isMethodEntry(String entryMethodName) {
        NDAgentFlags ndAgentFlags = new NDAgentFlags();
        // For "com.a.Web.service(Ljavax/servlet/ServletRequest;)V" the class part is "com.a.Web",
        // because that descriptor separates packages with '/' rather than '.'.
        String className = entryMethodName.substring(0, entryMethodName.lastIndexOf('.'));
        String value = (String) MethodEntryMap.get(entryMethodName);
        // Both service flags need a matching class type in ClassEntryMap and the method itself in
        // MethodEntryMap.
        if (isServiceMethodEntry(className) && MethodEntryMap.containsKey(entryMethodName)) {
            ndAgentFlags.isServiceEntryPoint = true;
        }
        if (isNonServiceMethodEntry(className) && MethodEntryMap.containsKey(entryMethodName)) {
            ndAgentFlags.isNonServletEntryPoint = true;
        }
        
        if (isplayMethod(entryMethodName)) {
            ndAgentFlags.playEntryPoint = true;
        }
        if (isThreadMethod(entryMethodName)) {
            ndAgentFlags.isThreadCall = true;
        }
        if (isUnderTowMethod(entryMethodName)) {
            ndAgentFlags.underTowEntry = true;
        }
        
        // Any method that passes this check has a non-empty type, so the containsKey test right
        // after it is true for that method.
        if(value == null || value.isEmpty()){
            return ndAgentFlags;
        }
        if (MethodEntryMap.containsKey(entryMethodName)) {
            ndAgentFlags.isMethodInsideEntryPoint = true;
        }
        
        // The first matching branch wins. Exact names are compared ignoring case, while the prefix
        // tests such as "CustomCallout:" and "genericEntry:" are case-sensitive;
        // "CustomCallout:payments" sets only customCallOut.
        if ("EntryForWebLogicJSP".equalsIgnoreCase(value)) {
            ndAgentFlags.entryForWeblogicJSP = true;
        }else if ("ATGDynamoService".equalsIgnoreCase(value)) {
            ndAgentFlags.entryForATGDynamoReq = true;
        }else if ("HessianCallOut".equalsIgnoreCase(value)) {
            ndAgentFlags.hessianCallOut = true;
        }else if ("HttpCallout".equalsIgnoreCase(value) || "SocketCallout".equalsIgnoreCase(value)) {
            ndAgentFlags.httpCallOut = true;
        }else if ("FtpCallout".equalsIgnoreCase(value)) {
            ndAgentFlags.FtpCallout = true;
        }else if (value.startsWith("CustomCallout:")) {
            ndAgentFlags.customCallOut = true;
        }else if (value.startsWith("Customlog")) {
            ndAgentFlags.customLogger = true;
        }else if (value.startsWith("CustomErrorlog")) {
            ndAgentFlags.customErrorLogger = true;
        }else if ("jerseyCall".equalsIgnoreCase(value) || "jettyEntry".equalsIgnoreCase(value)) {
            ndAgentFlags.jerseyCall = true;
        } else if (value.startsWith("genericEntry:")) {
            ndAgentFlags.genericEntry = true;
        }else if ("JMSCall".equalsIgnoreCase(value)) {
            ndAgentFlags.jmsCall = true;
        }else if ("JsAutoInject".equalsIgnoreCase(value)) {
            ndAgentFlags.JsAutoInject = true;
        } else if (value.startsWith("advCustomCallout")) {
            ndAgentFlags.advCustomCallOut = true;
        }else if ("AsyncHttpService".equalsIgnoreCase(value)) {
            ndAgentFlags.isAsyncHttpService = true;
        }else if ("LDAPCallout".equalsIgnoreCase(value)) {
            ndAgentFlags.LDAPCallout = true;
        }else if ("PlayServiceEntry".equalsIgnoreCase(value)) {
            ndAgentFlags.PlayServiceEntry = true;
        }else if ("AkkaEntry".equalsIgnoreCase(value)) {
            ndAgentFlags.isAkkaEntry = true;
        }else if ("oracleDB".equalsIgnoreCase(value)) {
            ndAgentFlags.isOracleDB = true;
        }
       
        return ndAgentFlags;
    }

    /**
     * Lists which configuration sources mention the pattern: "NDEntry" for any entry map, then
     * "MethodMonitor" and "InstrumentationProfile". A pattern containing '(' is checked as a
     * method against method-keyed maps. Any other pattern is checked as a class against
     * class-keyed maps and the profile's class map, and never yields "MethodMonitor". The list is
     * empty when nothing matches.
     */
    public static List<String> checkConfigMaps(String pattern) {

        List<String> configList = new ArrayList();
        if (pattern.contains("(")) {
            if (PlayMethodEntryMap.containsKey(pattern)
                    || LogMethodEntryMap.containsKey(pattern)
                    || ThreadMethodEntryMap.containsKey(pattern)
                    || ExecutorMethodEntryMap.containsKey(pattern)
                    || UnderTowMethodEntryMap.containsKey(pattern)
                    || NettyMethodEntryMap.containsKey(pattern) 
                    || KafkaProducerMethodEntryMap.containsKey(pattern)
                    || KafkaConsumerMethodEntryMap.containsKey(pattern)
                    || KafkaCustomMethodEntryMap.containsKey(pattern)
                    || ExceptionMethodEntryMap.containsKey(pattern)
                    || CustomLogMethodEntryMap.containsKey(pattern)
                    || CustomExceptionMethodEntryMap.containsKey(pattern)
                    || MDCLogMethodEntryMap.containsKey(pattern)
                    || MethodEntryMap.containsKey(pattern)
                    || AsyncHttpMethodEntryMap.containsKey(pattern)) {
                configList.add("NDEntry");
            }

            if (NDMethodMonitor.currMonitoringMethodList.containsKey(pattern)) {
                configList.add("MethodMonitor");
            }
            if (NDInstrumentManager.addedInstrMethodMap.containsKey(pattern)) {
                configList.add("InstrumentationProfile");
            }
        } else {
            if (PlayClassEntryMap.containsKey(pattern)
                    || LogClassEntryMap.containsKey(pattern)
                    || ThreadClassEntryMap.containsKey(pattern)
                    || ExecutorClassEntryMap.containsKey(pattern)
                    || UnderTowClassEntryMap.containsKey(pattern)
                    || NettyClassEntryMap.containsKey(pattern)
                    || KafkaProducerClassEntryMap.containsKey(pattern) 
                    || DBClassEntryMap.containsKey(pattern)
                    || KafkaConsumerClassEntryMap.containsKey(pattern)
                    || KafkaCustomClassEntryMap.containsKey(pattern)
                    || ExceptionClassEntryMap.containsKey(pattern)
                    || NoSQLClassEntryMap.containsKey(pattern)
                    || PostgresClassEntryMap.containsKey(pattern)
                    || DynamicClassTrnsformEntryMap.containsKey(pattern)
                    || SpannerClassEntryMap.containsKey(pattern)
                    || SpringWebfluxClassEntryMap.containsKey(pattern)
                    || NettyClassEntryMap.containsKey(pattern)
                    || AsyncCalloutClassEntryMap.containsKey(pattern)
                    || CustomLogClassEntryMap.containsKey(pattern)
                    || CustomExceptionClassEntryMap.containsKey(pattern)
                    || MDCLogClassEntryMap.containsKey(pattern)
                    || ClassEntryMap.containsKey(pattern)
                    || JsAutoInjectMap.containsKey(pattern)
                    || GenericJdbcEntryMap.containsKey(pattern)
                    || GenericJmsEntryMap.containsKey(pattern)
                    || AsyncHttpClassEntryMap.containsKey(pattern)) {
                configList.add("NDEntry");
            }
            if (NDInstrumentManager.addedInstrClassMap.containsKey(pattern)) {
                configList.add("InstrumentationProfile");
            }
        }
        return configList;
    }

    /**
     * Builds the status record for one method pattern and stores it in methodInstrStatusMap under
     * that pattern. The method id comes from NDHelper.clookup when present and the sources from
     * checkConfigMaps. The transform result comes from the class part before the last '.'. A class
     * found in transformedClassMap has its entry overwritten with a success record; otherwise
     * classLoadedInJVM records whether the class is loaded.
     */
    public static void setValuesForMethodInstr(String pattern) {
        MethodInstrStatusDTO mobj = new MethodInstrStatusDTO();
        mobj.setFqpattern(pattern);

        if (NDHelper.clookup.containsKey(pattern)) {
            int mid = NDHelper.clookup.get(pattern);
            mobj.setMethodId(mid);
        }

        // For "com.a.Svc.run()V" the class part is "com.a.Svc".
        String class_name = pattern.substring(0, pattern.lastIndexOf('.'));
        if (transformedClassMap.containsKey(class_name)) {
            TransformedStatusDTO tobj = new TransformedStatusDTO();
            tobj.setSuccess(true);
            tobj.setMessage("Successfully transformed");
            transformedClassMap.put(class_name, tobj);
            mobj.setTransform(transformedClassMap.get(class_name).isSuccess());
            mobj.setMesssage(transformedClassMap.get(class_name).getMessage());
        } else {
            // classLoadedInJVM stores an entry on both of its paths, so the two gets below find a
            // record.
            classLoadedInJVM(class_name);
            mobj.setTransform(loadedClassMap.get(class_name).isSuccess());
            mobj.setMesssage(loadedClassMap.get(class_name).getMessage());
        }
        List<String> configMapList = NDClassTypeConfig.checkConfigMaps(pattern);
        mobj.setConfig(configMapList);
        methodInstrStatusMap.put(pattern, mobj);

    }

    /**
     * Records in loadedClassMap whether any loaded class has exactly the given name, stopping at
     * the first match. Both outcomes store success false, with a message that the class is loaded
     * but not transformed, or not loaded.
     */
    public static void classLoadedInJVM(String pattern) {
        TransformedStatusDTO tobj = new TransformedStatusDTO();
        Class[] c = NDSys.instrumentation.getAllLoadedClasses();
        for (Class clname : c) {
            if (clname.getName().equals(pattern)) {
                tobj.setSuccess(false);
                tobj.setMessage("Class is loaded in JVM but not transformed");
                loadedClassMap.put(pattern, tobj);
                return;
            }
        }
        tobj.setSuccess(false);
        tobj.setMessage("Class is not loaded in JVM");
        loadedClassMap.put(pattern, tobj);
    }

    /**
     * Reports every class in transformedClassMap. It clears methodInstrStatusMap and builds one
     * record per class with its sources and message. It then encodes the records as a JSON array
     * and sends the acknowledgement header followed by the JSON bytes. The pattern is only echoed
     * in the header.
     */
    public static void transformedClassInstrStatus(String pattern) {
        methodInstrStatusMap.clear();
        for (Map.Entry<String, TransformedStatusDTO> entry : transformedClassMap.entrySet()) {
            MethodInstrStatusDTO mobj = new MethodInstrStatusDTO();
            mobj.setFqpattern(entry.getKey());
            // Transform is set only for successful entries; failed ones keep the record's default
            // value.
            if (entry.getValue().isSuccess()) {
                mobj.setTransform(true);
            }

            List<String> configMapList = NDClassTypeConfig.checkConfigMaps(entry.getKey());
            mobj.setConfig(configMapList);
            mobj.setMesssage(entry.getValue().getMessage());
            methodInstrStatusMap.put(entry.getKey(), mobj);
        }

        Gson gson = new Gson();
        Type gsonType = new TypeToken<Collection<MethodInstrStatusDTO>>(){}.getType();
        String gsonString = gson.toJson(methodInstrStatusMap.values(), gsonType);
        // The size in the header is the byte count from getBytes in the platform default charset,
        // which can exceed the character count for non-ASCII text; the header goes out first
        // because it announces that size.
        byte[] gsonByteBuffer = gsonString.getBytes();
        NDClassTypeConfig.sendClassAckMessageToNDC(pattern, gsonByteBuffer.length);
        Server.sendOutputUsingByteBuffer(gsonByteBuffer, gsonByteBuffer.length);
    }

    /**
     * Answers a status request for one pattern. A pattern with '(' is reported as one method.
     * Otherwise each clookup key containing the pattern is collected, and each collected key with
     * '(' is reported as a method. If no key contains the pattern, a single class-level record is
     * built for it. The records are then sent the same way as in transformedClassInstrStatus.
     */
    public static void methodInstrStatus(String pattern) {
        methodInstrStatusMap.clear();
        loadedClassMap.clear();

        if (pattern.contains("(")) {
            setValuesForMethodInstr(pattern);
        } else {
            HashSet<String> fqcSet = new HashSet();
            Set<String> keySet = NDHelper.clookup.keySet();
            for (String fqc : keySet) {
                // contains is a substring test, so pattern "com.a.Svc" also collects keys of
                // "com.a.SvcImpl".
                if (fqc.contains(pattern)) {
                    fqcSet.add(fqc);
                }
            }

            if (!fqcSet.isEmpty()) {
                for (String fqc : fqcSet) {
                    // Collected keys without '(' are skipped, so when every match is a class key
                    // the reply is an empty JSON array.
                    if (fqc.contains("(")) {
                        setValuesForMethodInstr(fqc);
                    }
                }
            } else {

                MethodInstrStatusDTO mobj = new MethodInstrStatusDTO();
                mobj.setFqpattern(pattern);
                NDClassTypeConfig.classLoadedInJVM(pattern);
                mobj.setTransform(loadedClassMap.get(pattern).isSuccess());
                mobj.setMesssage(loadedClassMap.get(pattern).getMessage());
                List<String> configMapList = NDClassTypeConfig.checkConfigMaps(pattern);
                mobj.setConfig(configMapList);
                methodInstrStatusMap.put(pattern, mobj);
            }
        }

        Gson gson = new Gson();
        Type gsonType = new TypeToken<Collection<MethodInstrStatusDTO>>(){}.getType();
        String gsonString = gson.toJson(methodInstrStatusMap.values(), gsonType);
        byte[] gsonByteBuffer = gsonString.getBytes();
        NDClassTypeConfig.sendClassAckMessageToNDC(pattern, gsonByteBuffer.length);
        Server.sendOutputUsingByteBuffer(gsonByteBuffer, gsonByteBuffer.length);
    }

    /**
     * Sends one control line naming the action, the payload size and the pattern, for example
     * Size=120 and Pattern=com.a.Svc for a 120-byte reply. Status and Result are sent as a single
     * space, and the line ends with a newline.
     */
    public static void sendClassAckMessageToNDC(String pattern, int size) {
        try {
            String reply = "nd_control_rep:action=send_method_instrumentation_status_transfer;Status= ;Result= ;Size=" + size + ";Pattern=" + pattern + ";\n";
            NDListener.logBCITrace(Server.TestRunIDValue, "", reply, "");
            Server.sendOutput(reply);
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, pattern, "sendClassAckMessageToNDC", "Exception Occured while parsing message from NDCollector...", e);
        }
    }

    /**
     * Looks up the business-transaction rule bean for the exact method name; returns null when
     * none is registered or when any exception is thrown.
     */
    public static NDMethodDataBT.NDMethodDataRuleBean getMethodBusinessTrxEntry(String entryMethodName) {
        try{
            return NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(entryMethodName);
        }catch(Exception ex){
            NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "getMethodBusinessTrxEntry", "Exception - ", ex);
            return null;
        }
    }

    /**
     * True only when ClassEntryMap gives the class the type "JdkHttpClient", case ignored. The
     * single-type checks below follow the same pattern: a missing or empty value gives false, and
     * a non-String value throws ClassCastException at the cast.
     */
    public static boolean isJdkHttpClient(String entryClassName) {
        String value = (String) ClassEntryMap.get(entryClassName);
        if (value == null || value.isEmpty()) {
            return false;
        } else if ("JdkHttpClient".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }
    
    /**
     * Two type strings count as an HTTP callout, the same pair that sets httpCallOut in
     * isMethodEntry.
     */
    public static boolean isHttpCallout(String entryClassName) {
        String value = (String) ClassEntryMap.get(entryClassName);
        if (value == null || value.isEmpty()) {
            return false;
        } else if ("HttpCallout".equalsIgnoreCase(value) || "SocketCallout".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }
    /**
     * ORACLEDB entries from integrationPoints.properties are stored in ClassEntryMap, which is
     * where this check reads.
     */
    public static boolean isOracleDB(String entryClassName) {
        String value = (String) ClassEntryMap.get(entryClassName);
        if (value == null || value.isEmpty()) {
            return false;
        } else if ("oracleDB".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }
    
    /**
     * Unlike the neighbouring checks, any failure here, including a non-String value failing the
     * cast, is caught and gives false.
     */
    public static boolean isFTPCallout(String entryClassName) {
        try{
            String value = (String) ClassEntryMap.get(entryClassName);
            if (value == null || value.isEmpty()) {
                return false;
            } else if ("FtpCallout".equalsIgnoreCase(value)) {
                return true;
            }
            return false;
        }catch(Exception ex){
            if(NDSys.bciTraceLevel > 0){
                NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "isFTPCallout", "Exception - ", ex); 
            }
            return false;
        }
    }
    
    /**
     * Reads AsyncHttpClassEntryMap, not ClassEntryMap, and expects the type "AsyncHttpCallout",
     * case ignored.
     */
    public static boolean isAsyncCallout(String entryClassName) {
        String value = (String) AsyncHttpClassEntryMap.get(entryClassName);
        if (value == null || value.isEmpty()) {
            return false;
        } else if ("AsyncHttpCallout".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    /**
     * Method-level counterpart of isAsyncCallout, reading AsyncHttpMethodEntryMap.
     */
    public static boolean isAsyncCalloutMethodEntry(String entryMethodName) {
        String value = (String) AsyncHttpMethodEntryMap.get(entryMethodName);
        if (value == null || value.isEmpty()) {
            return false;
        } else if ("AsyncHttpCallout".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    /**
     * PLAYSERVICEENTRY types from integrationPoints.properties are stored in ClassEntryMap, which
     * this reads; the comparison ignores case.
     */
    public static boolean isPlayServiceEntry(String entryClassName) {
        String value = (String) ClassEntryMap.get(entryClassName);
        if (value == null || value.isEmpty()) {
            return false;
        } else if ("PlayServiceEntry".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    /**
     * AKKAENTRY types are also stored in ClassEntryMap; this matches "AkkaEntry", case ignored.
     */
    public static boolean isAkkaEntry(String entryClassName) {
        String value = (String) ClassEntryMap.get(entryClassName);
        if (value == null || value.isEmpty()) {
            return false;
        } else if ("AkkaEntry".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    /**
     * A case-sensitive prefix test, so any value beginning "advCustomCallout" matches.
     */
    public static boolean isClassAdvanceCustomCalloutType(String customCalloutClassName) {
        String value = (String) ClassEntryMap.get(customCalloutClassName);
        if (null == value) {
            return false;
        }

        if (value.startsWith("advCustomCallout")) {
            return true;
        } 
       
        return false;
    }

    /**
     * Compares against "ldapCallout" ignoring case, so the "LDAPCallout" spelling used in
     * isMethodEntry also matches.
     */
    public static boolean isLDAPCallout(String entryClassName) {
        String value = (String) ClassEntryMap.get(entryClassName);
        if (value == null || value.isEmpty()) {
            return false;
        } else if ("ldapCallout".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }
    
    /**
     * Case-sensitive: only the exact value "JakartaEE" matches.
     */
    public static boolean isJakartaServiceMethodEntry(String entryClassName) {
        String value = (String) ClassEntryMap.get(entryClassName);
        if (value == null || value.isEmpty()) {
            return false;
        } else if (value.equals("JakartaEE")) {
            return true;
        }
        return false;
    }

    /**
     * A class counts as a service entry when its ClassEntryMap type is in ServiceEntryTypes or
     * starts with "Entry" or "genericEntry:", all case-sensitive. Every false result prints the
     * whole ClassEntryMap when BCI trace is above 0 and also logs an error line when it is above
     * 2.
     */
    public static boolean isServiceMethodEntry(String entryClassName) {
        String value = (String) ClassEntryMap.get(entryClassName);
        if (null != value && !value.isEmpty()) {
            if (ServiceEntryTypes.contains(value)) {
                return true;
            }
            if (value.startsWith("Entry") || value.startsWith("genericEntry:")) {
                return true;
            }
        }

        if (NDSys.getBCITrace() > 0) {
            NDEntryPointsProcessor.printMap(ClassEntryMap);
        }

        if (NDSys.getBCITrace() > 2) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "isServiceMethodEntry", "Entry class - " + entryClassName + ", has invalid type - " + value + ", in NDEntryPointsFile.");
        }

        return false;
    }

    /**
     * Only types in NonServiceEntryTypes count here; a false result triggers the same tracing as
     * in isServiceMethodEntry.
     */
    public static boolean isNonServiceMethodEntry(String entryClassName) {
        String value = (String) ClassEntryMap.get(entryClassName);
        if (null != value && !value.isEmpty()) {
            if (NonServiceEntryTypes.contains(value)) {
                return true;
            }        }

        if (NDSys.getBCITrace() > 0) {
            NDEntryPointsProcessor.printMap(ClassEntryMap);
        }

        if (NDSys.getBCITrace() > 2) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "isNonServiceMethodEntry", "Entry class - " + entryClassName + ", has invalid type - " + value + ", in NDEntryPointsFile.");
        }

        return false;
    }
    

    public static boolean isDBClass(String DBClassName) {
        return DBClassEntryMap.containsKey(DBClassName);
    }

    public static boolean isPostgresClass(String PgClassName) {
        return PostgresClassEntryMap.containsKey(PgClassName);
    }

    public static boolean isSpannerClass(String PgClassName) {
        return SpannerClassEntryMap.containsKey(PgClassName);
    }

    public static boolean isSpringWebFluxClass(String className) {
        return SpringWebfluxClassEntryMap.containsKey(className);
    }

    public static boolean isNettyClass(String className) {
        return NettyClassEntryMap.containsKey(className);
    }

    public static boolean isNettyMethod(String methodName) {
        return NettyMethodEntryMap.containsKey(methodName);
    }

    public static boolean isReqResBodyCapturing(String className) {
        return reqResBodyCaptureMap.containsKey(className);
    }

    /**
     * Exact key lookup whose value must be "UNDERTOW", case ignored; isMethodEntry uses it to set
     * underTowEntry.
     */
    public static boolean isUnderTowMethod(String entryMethodName) {
        String value = (String) UnderTowMethodEntryMap.get(entryMethodName);
        if (value == null || value.isEmpty()) {
            return false;
        } else if (value.equalsIgnoreCase("UNDERTOW")) {
            return true;
        }
        return false;
    }

    /**
     * Class-level counterpart of isUnderTowMethod, reading UnderTowClassEntryMap.
     */
    public static boolean isUnderTowClass(String entryClassName) {

        String value = (String) UnderTowClassEntryMap.get(entryClassName);
        if (value == null || value.isEmpty()) {
            return false;
        } else if (value.equalsIgnoreCase("UNDERTOW")) {
            return true;
        }
        return false;
    }

    /**
     * Matches a single fixed class name, independent of any map.
     */
    public static boolean isUnderTowClassToRedefine(String entryClassName) {
        if (entryClassName.equals("io.undertow.server.HttpServerExchange")) {
            return true;
        }
        return false;
    }

    /**
     * Treats each GenericJdbcEntryMap key as a prefix, so key "com.vendor.jdbc" matches
     * "com.vendor.jdbc.Driver". A null name or any exception gives false.
     */
    public static boolean isGenericJdbcClass(String className) {
        if (null == className) {
            return false;
        }
        try {
            Set<String> keys = GenericJdbcEntryMap.keySet();
            Iterator<String> itr = keys.iterator();
            String jdbcPackageName;
            if (null != itr) {
                while (itr.hasNext()) {
                    jdbcPackageName = itr.next();
                    if (className.startsWith(jdbcPackageName)) {
                        if (NDSys.bciTraceLevel > 4) {
                            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDClassTypeConfig | isGenericJdbcClass | JDBC packaging : " + jdbcPackageName + "Class matched with jdbc package : " + className);
                        }
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "isGenericJdbcClass", "Error in checking jdbc class, hence returning false." + e);
            }
            return false;
        }
        return false;
    }

    /**
     * Same prefix matching as isGenericJdbcClass, against the JMS keys.
     */
    public static boolean isGenericJmsClass(String className) {
        if (null == className) {
            return false;
        }
        try {
            Set<String> keys = GenericJmsEntryMap.keySet();
            Iterator<String> itr = keys.iterator();
            String jmsPackageName;
            if (null != itr) {
                while (itr.hasNext()) {
                    jmsPackageName = itr.next();
                    if (className.startsWith(jmsPackageName)) {
                        if (NDSys.bciTraceLevel > 4) {
                            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDClassTypeConfig | isGenericJmsClass | JMS packaging : " + jmsPackageName + " Class matched with jms package : " + className);
                        }
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "isGenericJmsClass", "Error in checking jdbc class, hence returning false." + e);
            }
            return false;
        }
        return false;
    }

    public static boolean isNoSQLClass(String NoSqlClassName) {
        return NoSQLClassEntryMap.containsKey(NoSqlClassName);
    }

    public static boolean isAsync_Callout_Class(String asyncClassName) {
        return AsyncCalloutClassEntryMap.containsKey(asyncClassName);
    }

    /**
     * Reads DynamicClassTrnsformEntryMap; only key presence is tested.
     */
    public static boolean isMongoAsyncClass(String asyncMongoClassName) {
        return DynamicClassTrnsformEntryMap.containsKey(asyncMongoClassName);
    }

    public static boolean isDBInterface(String DBInterfaceName) {
        return DBInterfaceMap.containsKey(DBInterfaceName);
    }

    public static boolean isLogClass(String logClassName) {
        return LogClassEntryMap.containsKey(logClassName);
    }

    /**
     * True only when the stored type equals the given type exactly, case included.
     */
    public static boolean isPlayClass(String playClassName, String type) {
        if (PlayClassEntryMap.containsKey(playClassName) && type.equals(PlayClassEntryMap.get(playClassName))) {
            return true;
        }
        return false;
    }

    /**
     * Performs the same test as isPlayClass against the same map.
     */
    public static boolean isPlayAsyncClass(String playClassName, String type) {
        if (PlayClassEntryMap.containsKey(playClassName) && type.equals(PlayClassEntryMap.get(playClassName))) {
            return true;
        }
        return false;
    }

    public static boolean isPlaycollection(String playClassName) {
        return PlayClasscollectionMap.containsKey(playClassName);
    }

    public static boolean isLambdaFunctionCollection(String lambdaFunctionClassName) {
        return LambdaFunctionCollectionMap.containsKey(lambdaFunctionClassName);
    }

    public static boolean isJsAutoInject(String autoInject) {
        return JsAutoInjectMap.containsKey(autoInject);
    }

    public static boolean isJMSCall(String entryClassName) {
        String value = (String) ClassEntryMap.get(entryClassName);
        if (value == null || value.isEmpty()) {
            return false;
        } else if ("JMSCall".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    public static boolean isCustomLogMethod(String logMethodName) {

        return CustomLogMethodEntryMap.containsKey(logMethodName);
    }

    public static boolean isMDCLogMethod(String logMethodName) {
        return MDCLogMethodEntryMap.containsKey(logMethodName);
    }

    /**
     * Prefix test on MDCLogClassEntryMap values, matching the "LoggerMDC" type that
     * readFromPropertyFile stores there.
     */
    public static boolean isClassMDCLoggerType(String customCalloutClassName) {
        String value = (String) MDCLogClassEntryMap.get(customCalloutClassName);
        if (null == value) {
            return false;
        }

        if (value.startsWith("LoggerMDC")) {
            return true;
        }

        return false;
    }

    public static boolean isCustomExceptionMethod(String exceptionMethodName) {
        return CustomExceptionMethodEntryMap.containsKey(exceptionMethodName);
    }

    public static boolean isCustomLogClass(String logClassName) {
        return CustomLogClassEntryMap.containsKey(logClassName);
    }

    public static boolean isLogMethod(String logMethodName) {
        return LogMethodEntryMap.containsKey(logMethodName);
    }

    public static boolean isplayMethod(String playMethodName) {
        if (PlayMethodEntryMap.containsKey(playMethodName)) {
            return true;
        }
        return false;
    }

    public static boolean isThreadMethod(String threadMethodName) {
        if (ThreadMethodEntryMap.containsKey(threadMethodName)) {
            return true;
        }
        return false;
    }

    /**
     * Accepts only the value "Thread", case ignored; a class missing from the map gives false.
     */
    public static boolean isClassThreadType(String threadClassName) {
        String value = (String) ThreadClassEntryMap.get(threadClassName);
        if (null == value) {
            return false;
        }

        if ("Thread".equalsIgnoreCase(value)) {
            return true;
        } 
       
        return false;
    }

    /**
     * Null is rejected before the lookup because Hashtable.containsKey throws on a null key.
     */
    public static boolean isClassExecutorType(String executorClassName) {
        if (null == executorClassName) {
            return false;
        }

        return ExecutorClassEntryMap.containsKey(executorClassName);
    }

    /**
     * Same null guard for the method-keyed executor map.
     */
    public static boolean isMethodExecutorType(String executorMethodName) {
        if (null == executorMethodName) {
            return false;
        }

        return ExecutorMethodEntryMap.containsKey(executorMethodName);
    }

    /**
     * Method to check executor class type
     * @param executorClassName
     * @return type of executor: 1 runnable, 2 executor, 3 custom executor, -1 unknown
     */
    public static int getExecutorType(String executorClassName) {
        // "Runnable" and "Executor" are compared ignoring case, "CustomExecutor" as a
        // case-sensitive prefix, so "CustomExecutorPool" gives 3. A non-String value fails the
        // cast and also gives -1.
        if ((null != executorClassName) && (ExecutorClassEntryMap.containsKey(executorClassName))) {
            try {
                String type = (String) ExecutorClassEntryMap.get(executorClassName);
                if (type.equalsIgnoreCase("Runnable")) { //Runnable and Calleable type
                    return 1;
                } else if (type.equalsIgnoreCase("Executor")) { //executr type ThreadPoolExecutor
                    return 2;
                } else if (type.startsWith("CustomExecutor")) {
                    return 3;
                } else {
                    return -1;
                }
            } catch (Exception e) {
                if (NDSys.getEnableBCIErrorlog() > 0) {
                    NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "getExecutorType", "Exception occured while getting ExecutorType. " + e);
                }
                return -1;
            }
        }

        return -1;
    }

    /**
     * Decides whether a method of a registered executor class is instrumented. Runnable types (1)
     * accept names containing "run()V" or "call()". Executor types (2) accept the listed execute,
     * submit and schedule descriptors. Custom executors (3) and unknown classes fall through to
     * false. The name must contain '(', otherwise the substring throws and the catch returns
     * false.
     */
    public static boolean isExecutorMethodToInstrument(String fqName) {
        try {
            if (null == fqName || fqName.equals("")) {
                return false;
            }

            // For "com.a.Task.run()V" the class part is "com.a.Task".
            String methodString = fqName.substring(0, fqName.indexOf("("));
            String className = methodString.substring(0, methodString.lastIndexOf("."));

            int type = getExecutorType(className);

            if (type == 1) {
                if (fqName.contains("run()V") || fqName.contains("call()")) {//matching fqm of run method or call method of runnable and calleable respectively
                    return true;
                } else {
                    return false;
                }
            } else if (type == 2) {
                if (fqName.contains("execute(Ljava/lang/Runnable;)V")
                        || fqName.contains("submit(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;")
                        || fqName.contains("submit(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;")
                        || fqName.contains("submit(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;")
                        || fqName.contains("schedule(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;")
                        || fqName.contains("schedule(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;")
                        || fqName.contains("scheduleAtFixedRate(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;")
                        || fqName.contains("scheduleWithFixedDelay(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "isExecutorMethodToInstrument", "Exception occured while checking whether method in executor entry map. ", e);
            }
        }

        return false;
    }

    /**
     * Case-sensitive prefix test for "CustomCallout:" on the class's ClassEntryMap type.
     */
    public static boolean isClassCustomCalloutType(String customCalloutClassName) {
        String value = (String) ClassEntryMap.get(customCalloutClassName);
        if (null == value) {
            return false;
        }

        if (value.startsWith("CustomCallout:")) {
            return true;
        } 
       
        return false;
    }

    /**
     * Same prefix test on the method's MethodEntryMap type.
     */
    public static boolean isMethodCustomCalloutType(String methodName) {
        String value = (String) MethodEntryMap.get(methodName);
        if (null == value) {
            return false;
        }

        if (value.startsWith("CustomCallout:")) {
            return true;
        } 
       
        return false;
    }
    
    /**
     * Get Custom Callout Backend Name from method.
     * @param customMethodForCallout
     * @return customCalloutBackendName
     */
    public static String getCustomCalloutBackendName(String customMethodForCallout) {
        // Starts from the method name as the fallback. Type "CustomCallout:payments" gives
        // "payments". For "CustomCallout:" split drops the trailing empty string and leaves one
        // field, so the method name is returned. For "CustomCallout:a:b" only "a" is used.
        String customCalloutBackendName = customMethodForCallout;
        String value = (String) MethodEntryMap.get(customMethodForCallout);
        if (null != value && value.startsWith("CustomCallout:")) {
            String[] fields = value.split(":");
            if (fields.length > 1) {
                customCalloutBackendName = fields[1].toString();
            }
        }
        return customCalloutBackendName;
    }
    
    /**
     * Case-sensitive prefix test for "Customlog" on CustomLogClassEntryMap values.
     */
    public static boolean isClassCustomLoggerType(String customCalloutClassName) {
        String value = (String) CustomLogClassEntryMap.get(customCalloutClassName);
        if (null == value) {
            return false;
        }

        if (value.startsWith("Customlog")) {
            return true;
        } 
       
        return false;
    }

    /**
     * Case-sensitive prefix test for "CustomErrorlog" on CustomExceptionClassEntryMap values.
     */
    public static boolean isClassCustomErrorLoggerType(String customCalloutClassName) {
        String value = (String) CustomExceptionClassEntryMap.get(customCalloutClassName);
        if (null == value) {
            return false;
        }

        if (value.startsWith("CustomErrorlog")) {
            return true;
        } 
       
        return false;
    }
    
    /**
     * Method-level prefix test for "Customlog" on CustomLogMethodEntryMap values.
     */
    public static boolean isMethodCustomLoggerType(String methodName) {
        String value = (String) CustomLogMethodEntryMap.get(methodName);
        if (null == value) {
            return false;
        }

        if (value.startsWith("Customlog")) {
            return true;
        } 
       
        return false;
    }

    /**
     * Returns everything after the first ':' of a "genericEntry:" type, so
     * "genericEntry:/orders/list" gives "/orders/list", keeping any later ':'; any other method
     * name is returned unchanged.
     */
    public static String getPatternForGenericEntry(String customMethodForCallout) {
        String value = (String) MethodEntryMap.get(customMethodForCallout);
        if (value != null && value.startsWith("genericEntry:")) { 
            String pattern = value.substring(value.indexOf(':') + 1);
            if (NDSys.getBCITrace() > 2) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "genericEntryPoint dummy url name - " + pattern);
            }
            return pattern;
        }
        return customMethodForCallout;
    }

    /**
     * A missing entry gives null, and equalsIgnoreCase returns false for null, so no separate null
     * check is needed.
     */
    public static boolean isMethodThreadType(String threadMethodName) {
        String value = (String) ThreadMethodEntryMap.get(threadMethodName);
        if ("Thread".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    /**
     * Instruments by default: a method absent from LogMethodEntryMap returns true, and a present
     * one returns true only when its value is "1".
     */
    public static boolean isLogMethodToInstrument(String logMethodName) {
        if (!LogMethodEntryMap.containsKey(logMethodName)) {
            return true;
        }

        if ("1".equalsIgnoreCase((String) LogMethodEntryMap.get(logMethodName))) {
            return true;
        }

        return false;
    }

    /**
     * Accepts only the value "Exception", case ignored; a class missing from the map gives false.
     */
    public static boolean isClassExceptionType(String exceptionClassName) {
        String value = (String) ExceptionClassEntryMap.get(exceptionClassName);
        if (null == value) {
            return false;
        }

        if ("Exception".equalsIgnoreCase(value)) {
            return true;
        } 
       
        return false;
    }

    /**
     * The null-tolerant comparison from isMethodThreadType, applied to "Exception".
     */
    public static boolean isMethodExceptionType(String exceptionMethodName) {
        String value = (String) ExceptionMethodEntryMap.get(exceptionMethodName);
        if ("Exception".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    /**
     * Each DB check tests key presence first, then compares the class's type to one fixed name,
     * ignoring case: "Prepared", "DB2Prepared", "microsoftDB", "mysqlDB" or "neo4jDB".
     */
    public static boolean isDBPreparedClass(String className) {
        if (!DBClassEntryMap.containsKey(className)) {
            return false;
        }

        if ("Prepared".equalsIgnoreCase((String) DBClassEntryMap.get(className))) {
            return true;
        }

        return false;
    }

    public static boolean isDB2PreparedClass(String className) {
        if (!DBClassEntryMap.containsKey(className)) {
            return false;
        }

        if ("DB2Prepared".equalsIgnoreCase((String) DBClassEntryMap.get(className))) {
            return true;
        }

        return false;
    }

    public static boolean isMicrosoftPreparedClass(String className) {
        if (!DBClassEntryMap.containsKey(className)) {
            return false;
        }

        if ("microsoftDB".equalsIgnoreCase((String) DBClassEntryMap.get(className))) {
            return true;
        }

        return false;
    }

    public static boolean isMysqlPreparedClass(String className) {
        if (!DBClassEntryMap.containsKey(className)) {
            return false;
        }

        if ("mysqlDB".equalsIgnoreCase((String) DBClassEntryMap.get(className))) {
            return true;
        }

        return false;
    }

    public static boolean isNeo4jPreparedClass(String className) {
        if (!DBClassEntryMap.containsKey(className)) {
            return false;
        }

        if ("neo4jDB".equalsIgnoreCase((String) DBClassEntryMap.get(className))) {
            return true;
        }

        return false;
    }

    public static boolean isAsyncClass(String asyncclassname) {
        if (null == asyncclassname) {
            return false;
        }
        return AsyncClassEntryMap.containsKey(asyncclassname);

    }

    /**
     * Looks in NDAsyncConfig.asyncConfigRules, not in AsyncClassEntryMap.
     */
    public static boolean isAsyncMethod(String methname) {
        if (null == methname) {
            return false;
        }

        return NDAsyncConfig.asyncConfigRules.containsKey(methname);
    }

    public static boolean isHandledExcepClass(String classname) {
        if (null == classname) {
            return false;
        }
        return HandledExcepClassEntryMap.containsKey(classname);
    }

    public static boolean isKafkaProducerAsyncClass(String asyncClassName) {
        return KafkaProducerClassEntryMap.containsKey(asyncClassName);
    }

    public static boolean isKafkaProducerMethod(String asyncMethodName) {
        return KafkaProducerMethodEntryMap.containsKey(asyncMethodName);
    }

    public static boolean isKafkaConsumerClass(String asyncClassName) {
        return KafkaConsumerClassEntryMap.containsKey(asyncClassName);
    }

    public static boolean isKafkaConsumerMethod(String asyncMethodName) {
        return KafkaConsumerMethodEntryMap.containsKey(asyncMethodName);
    }

    public static boolean isKafkaCustomClass(String asyncClassName) {
        return KafkaCustomClassEntryMap.containsKey(asyncClassName);
    }

    public static boolean isKafkaCustomMethod(String asyncMethodName) {
        return KafkaCustomMethodEntryMap.containsKey(asyncMethodName);
    }

    /**
     * A null name or no active trace point list gives false.
     */
    public static boolean isTracePointClass(String classname) {
        if ((null == classname) || (null == TracePointProcessor.currActiveTracePointList)) {
            return false;
        }

        return TracePointProcessor.currActiveTracePointList.contains(classname);
    }

    /**
     * The null checks run first; an exception from contains is logged when the error log level is
     * above 1, and false is returned.
     */
    public static boolean isGenericCalloutClass (String classname) {
        boolean isGen = false;
        if ((null == classname) || (null == GenericCalloutProcessor.CurrTransformListForGenericCallout)) {
            return false;
        }
        try {
            isGen = GenericCalloutProcessor.CurrTransformListForGenericCallout.contains(classname);
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 1) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "isGenericCalloutClass", "Exception Occured....", e);
            }
        }
        return isGen;
    }

    /**
     * Exact match against the integration point's fqm; a null integration point gives false.
     */
    public static boolean isGenericCalloutMethod(GenericIntegrationPoints integrationPoint, String methodname) {
        if (null == integrationPoint) {
            return false;
        }
        if (methodname.equals(integrationPoint.getFqm()))
            return true;
        else 
            return false;
    }

    /**
     * One safety-net entry holding the first four fields parsed by configureSafetyNetClassTypeSet.
     * Equality and hash use only the class name and the two types, so two entries that differ only
     * in super class count as one in a set.
     */
    public static class UnknownClassType {

        private String className;
        private String class_Type1;
        private String class_Type2;
        private String super_Class;

        /**
         * Leaves every field null, and equals reads className and both types without null checks,
         * so those fields should be set before the instance is compared.
         */
        public UnknownClassType() {
        }

        public UnknownClassType(String className, String class_Type1, String class_Type2, String super_Class) {
            this.className = className;
            this.class_Type1 = class_Type1;
            this.class_Type2 = class_Type2;
            this.super_Class = super_Class;
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public void setClass_Type1(String class_Type1) {
            this.class_Type1 = class_Type1;
        }

        public void setClass_Type2(String class_Type2) {
            this.class_Type2 = class_Type2;
        }

        public void setSuper_Class(String super_Class) {
            this.super_Class = super_Class;
        }

        public String getClass_Type1() {
            return class_Type1;
        }

        public String getClass_Type2() {
            return class_Type2;
        }

        public String getSuper_Class() {
            return super_Class;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }

            // instanceof is false both for a different type and for null, so either case reaches
            // the false return below without a cast.
            UnknownClassType unknownClassType = null;
            if (obj instanceof UnknownClassType) {
                unknownClassType = (UnknownClassType) obj;
            }

            if (unknownClassType == null) {
                return false;
            }

            // super_Class is not compared, which matches the fields used by hashCode below.
            if (this.className.equals(unknownClassType.className) && this.class_Type1.equals(unknownClassType.class_Type1) && this.class_Type2.equals(unknownClassType.class_Type2)) {
                return true;
            }

            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so equal entries share a hash;
            // Objects.hash accepts null fields.
            return Objects.hash(class_Type1, class_Type2, className);
        }
    }
}
