/*
 * Implements a java.lang.instrument ClassFileTransformer that decides, for each class the JVM
 * defines or redefines, whether to rewrite its bytecode with ASM, and returns either the input
 * bytes or the rewritten ones. transform parses the bytes once into a ClassNode, records where the
 * class came from, and returns early for lambda proxies, ThreadLocal and the agent's own packages.
 * It then runs an ordered chain of checks against static configuration held in NDClassTypeConfig,
 * NDSysEx and related classes, and the first check that matches calls doClass. doClass either
 * rewrites the class at once through doClassMain, or queues it for a background NDTransformer
 * thread and hands back the rewritten bytes on a later call for the same class. The auto-detection
 * helpers keep ClassNodes of detected classes in static maps keyed by internal name, so a subclass
 * loaded later can match through its superclass. Two per-thread flags carry choices made for one
 * class into doClassMain and ClassAdapter.
 */
package com.dorrerio.ndagent;

import com.dorrerio.commons.ApplicationAttributeInformation;
import com.dorrerio.ndutils.NDBCISettings;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDEntryPointsProcessor;
import com.dorrerio.ndutils.NDExceptionCaptureSettings;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDInstrumentManager;
import com.dorrerio.ndutils.NDInterfaceProcessor;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDLoggerInfo;
import com.dorrerio.ndutils.NDMethodMonitor;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.NDTryCatchCaptureSetting;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.ThreadCallOutHandler;
import com.dorrerio.ndutils.TransformedStatusDTO;
import com.dorrerio.ndutils.heapprofiler.NDHeapProfilerManager;
import com.dorrerio.ndutils.plugins.NDPluginJarLoader;
import com.dorrerio.ndutils.sourcecode.NDClassMetaDetailsProvider;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.ClassWriter;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.tree.ClassNode;
import com.dorrerio.org.objectweb.asm.tree.MethodNode;
import com.dorrerio.org.objectweb.asm.util.CheckClassAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

public class NDInstrument implements ClassFileTransformer {

  // Insance variables
  NDInstrumentManager instrumentManager = new NDInstrumentManager();
  /**
   * Helper objects built once per transformer instance, so every class this transformer handles
   * shares the same instances.
   */
  NDMethodMonitor methodMonitor = new NDMethodMonitor();
  NDListener listener = new NDListener();
  Server server = new Server();
  NDHelper helper = new NDHelper();
  NDClassTypeConfig classTypeConfig = new NDClassTypeConfig();
  NDInterfaceProcessor interfaceProcessor = new NDInterfaceProcessor();
  NDSourceCodeManager sourceCodeManager = new NDSourceCodeManager();
  /** Thread to schedule transform task on seperate thread */
  static Thread transformThread = null;
  /**
   * isEntrypointClass marks the current class as an entry point class; such classes are written by NDClassWriter
   * with COMPUTE_FRAMES. Per thread and cleared for each class, so neither a class transformed at the same time on
   * another thread nor the class before it on this one decides it.
   */
  final ThreadLocal<Boolean> isEntrypointClass = ThreadLocal.withInitial(() -> false);
  // Set for the class being transformed, per thread, so a class transformed at the same time on
  // another thread cannot change the servlet adapter chosen for this one.
  private static final ThreadLocal<Boolean> isJakartaServiceEntryPoint = ThreadLocal.withInitial(() -> false);
  /**
   * Returns the flag that doClassMain sets on the calling thread for the class it is rewriting. It
   * is a ThreadLocal, so a call from any other thread sees that thread's own value, which is false
   * until doClassMain has run there.
   */
  public static boolean isJakartaClass() {
    return isJakartaServiceEntryPoint.get();
  }
  
  /**
   * Holds Play controller classes found by handleAutoPlayDetection, keyed by internal name such as
   * "com/example/HomeController". isMatch looks up a new class's superName here, so a subclass of
   * a class already detected is detected as well. The map is synchronized because transform can
   * run on several class-loading threads at once.
   */
  static Map<String, ClassNode> nodesPlayframework = Collections.synchronizedMap(new HashMap<String, ClassNode>());
  
  /**
   * Holds classes found by handleAutoDetectionOfInterfaceBaseEntryPoint, keyed by cNode.name in
   * slash form. Its keys let a class whose superclass was already found match in isMatch even when
   * that superclass is not a configured entry.
   */
  static Map<String, ClassNode> nodesLoggerframework = Collections.synchronizedMap(new HashMap<String, ClassNode>());
  
  /**
   * Holds classes found as Thread implementations by isThreadImplementation, keyed by internal
   * name. It is passed to NDClassMetaDataAnalyzer.isMatching together with "java/lang/Thread".
   */
  static Map<String, ClassNode> nodesThreadImpl = Collections.synchronizedMap(new HashMap<String, ClassNode>());
  /**
   * Holds the ClassNodes of classes that handleAutoLambdaFunctionDetection accepted as Lambda
   * handlers, keyed by internal name.
   */
  static Map<String, ClassNode> nodesLambdaFunction = Collections.synchronizedMap(new HashMap<String, ClassNode>());
  Set<String> loadedJars = ConcurrentHashMap.newKeySet(); // names of the jars classes were loaded from
  public static boolean isClassLoaded = true;

  /**
   * This method gets called when a new class is loaded and before it is used by application. We will use the class
   * bytecode according to the settings configured via ASM.
   */
  @Override
  public byte[] transform(ClassLoader loader, String className, Class clazz, ProtectionDomain domain, byte[] bytes) {
    // Some java classes don't get transformed
    // Add other classes as required

    try {
      // Reset at the start of every call, so a true left on this thread by the previous class
      // cannot make this class use the entry-point writer in doClassMain.
      isEntrypointClass.set(false);
      try {

        // Record the jar the class was loaded from
        CodeSource source = domain.getCodeSource();
        // Each link of the chain is tested because a code source, its location or its path can be
        // absent. A null domain throws here instead, and the catch below only logs it, so the
        // transform continues in either case.
        if(null != source && null != source.getLocation() && null != source.getLocation().getPath()){
          
          // The file name is taken from the location path and '!' is stripped. For example, a path
          // ending in "util.jar!" gives "util.jar", and a class directory such as
          // "/opt/app/classes/" gives "classes".
          String jarFileName = new File(source.getLocation().getPath()).getName().replace("!", "");
          // loadedJars is a concurrent set on a transformer instance that can be called from several
          // loading threads at once.
          loadedJars.add(jarFileName);
          // The shared set is handed over again after every addition, so the application attribute
          // is refreshed each time a new location appears.
          ApplicationAttributeInformation.getInstance().setLoadedJarsFiles(loadedJars);
        }
      }
      catch (Exception e) {
        // A failure while reading the location is only logged, and only when the BCI error log
        // level is above 1. It never stops the transform of the class.
        if (NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "transform",
            "Exception occured while getting class path inforamtion " + e);
      }

      // The bytes are parsed once into a tree with SKIP_FRAMES. The detection helpers below read
      // superName, interfaces and methods from this tree instead of parsing again. Bytes that
      // cannot be parsed throw here, and the outer catch returns them unchanged.
      ClassNode cNode = new ClassNode();
      ClassReader cr = new ClassReader(bytes);
      cr.accept(cNode, ClassReader.SKIP_FRAMES);
      // The JVM passes the internal name, for example "java/util/HashMap", which becomes
      // "java.util.HashMap". Configuration lookups use this dotted form, while the node maps and
      // ClassNode fields use the slash form.
      String clname = className.replace('/', '.');

      // Load the AWS Lambda plugin when the API Gateway request event class is loaded
      if (clname.startsWith("com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent")) {
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument " + clname);

        // The plugin jar is opened from the path NDPluginJarLoader reports. If opening or loading
        // fails, the outer catch returns this class's bytes unchanged.
        NDPluginJarLoader.loadAwsLambdaPlugin(loader, domain, new JarFile(new File(NDPluginJarLoader.getAwsLambdaJar())));
      }

      // Clear any previous transformation status of this class
      if (NDClassTypeConfig.transformedClassMap.containsKey(clname)) {
        // Any earlier status for this class name is dropped, so after this call
        // transformedClassMap only holds an entry if doClassMain runs for this load. A class that
        // ends up skipped keeps no stale success or failure.
        NDClassTypeConfig.transformedClassMap.remove(clname);
      }

      // Classes whose internal name contains "$$Lambda", and any class whose name starts with
      // java.lang.ThreadLocal, are returned untouched before any other check or bookkeeping.
      if ((className.contains("$$Lambda")) || clname.startsWith("java.lang.ThreadLocal"))
        return bytes;

      // The agent's own packages are never rewritten, so probes never land in the code that the
      // probes themselves run.
      if (clname.startsWith("com.dorrerio.ndmain")
          || clname.startsWith("com.dorrerio.ndutils") || clname.startsWith("com.dorrerio.ndagent")
          || clname.startsWith("com.dorrerio.commons.agent")) {
        return bytes;
      }
      // Runs for every class that got past the skip filters, before any decision about
      // instrumenting it.
      handleJarInfoCapturingCase(loader, className, clazz, domain, bytes, clname);

      //Added for Play class
      if(!NDSysEx.isPlayVersionSetAtStartup && (clname.contains("play."))){
        // Runs only while the Play version is still unset. The test uses contains and not
        // startsWith, so any name holding "play.", such as "org.example.display.View", also starts
        // the lookup through this class's loader.
        NDSysEx.findPlayVersionAtLoadTime(loader);
      }
      
      /*Setting JavaxOrJakarta value if HttpServlet class load first time */
      if(clname.equals("jakarta.servlet.http.HttpServlet"))
        NDSys.JavaxOrJakarta = "jakarta";
      // The loader of this class is kept in NDSys for use by other code, and each time it is
      // recorded it is also written to the trace.
      if(clname.startsWith("com.ibm.websphere.management.AdminServiceFactory")){
        NDSys.adminSerivceFactoryClassLoader = loader;
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | transform | Class loader of class : " + clname + " Loader : "+loader.toString());
      }
      // From here on, the checks run in a fixed priority order, and the first one that matches
      // returns from doClass. A class caught this early never reaches the auto-detection below, so
      // it is never added to the detection maps.
      if (NDClassTypeConfig.isAsyncCallout(clname)) {
        return doClass(loader, className, clazz, bytes, false, cNode);
      }
      if(NDClassTypeConfig.isPlayServiceEntry(clname)){
        return doClass(loader, className, clazz, bytes, false, cNode);
      }
      if(NDClassTypeConfig.isAkkaEntry(clname)){
       return doClass(loader, className, clazz, bytes, false, cNode);
      }
      
      // The MDC class is recorded with its loader and Class object but not returned, so it still
      // goes through the checks that follow.
      if(clname.equals("org.slf4j.MDC")){
        NDLoggerInfo ndLoggerInfo = new NDLoggerInfo();
        ndLoggerInfo.setClname(clname);
        ndLoggerInfo.setLoader(loader);
        ndLoggerInfo.setClazz(clazz);
        NDSys.logInfoList.add(ndLoggerInfo);
      }
      
      //If heap profile is enable in pass1 then instrument java.lang.Object 
      if(NDHeapProfilerManager.heapProfilerSessionPass1 || NDHeapProfilerManager.memoryleakProfilerSessionPass1){
        // While a heap or memory-leak profiling session is in pass 1, only java.lang.Object is
        // instrumented here.
        if(clname.equals("java.lang.Object")){
          return doClass(loader, className, clazz, bytes, false, cNode);
        }
      }
      
      //If heap profile is enable in pass2 then instrument java classes for Constructors 
      if(NDHeapProfilerManager.heapProfilerSessionPass2 && NDHeapProfilerManager.isConstructorClass(clname)){
       // In pass 2, only classes that NDHeapProfilerManager lists as constructor classes are
       // instrumented here.
       return doClass(loader, className, clazz, bytes, false, cNode);
      }
      //If enable Reactor support then inject class to find current class is reactor lib or not
      if(NDSysEx.enableReactorLibSupport && NDSysEx.isReactorClass(clname)){
        return doClass(loader, className, clazz, bytes, false, cNode);
      }
      if(NDClassTypeConfig.isNettyClass(clname))
        return doClass(loader, className, clazz, bytes, false, cNode);
      //Request Response depth capture for spring webflux
      if(NDClassTypeConfig.isSpringWebFluxClass(clname))
          return doClass(loader, className, clazz, bytes, false, cNode);
      // The three Undertow checks all skip generic callout classes. Such a class falls through to
      // the later chain, where isGenericCalloutClass marks it as an entry point before
      // instrumenting it.
      if(NDClassTypeConfig.isUnderTowClassToRedefine(clname) && !NDClassTypeConfig.isGenericCalloutClass(clname))
          return doClass(loader, className, clazz, bytes, false, cNode);
      if(NDSysEx.UnderTowClassMap.containsKey(clname) && !NDClassTypeConfig.isGenericCalloutClass(clname))
          return doClass(loader, className, clazz, bytes, false, cNode);
      if(NDClassTypeConfig.isUnderTowClass(clname) && !NDClassTypeConfig.isGenericCalloutClass(clname))
          return doClass(loader, className, clazz, bytes, false, cNode);
      
      // A failure in Play detection is logged and treated as "not an entry point", so the class
      // goes on to the checks that follow.
      boolean isclassEntrypoint = false;
      try {
        isclassEntrypoint = this.handleAutoPlayDetection(bytes, className, cNode);
      }
      catch (Exception e) {
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "transform",
            className + " Exception occured while finding playentry point" + e.getLocalizedMessage());
      }
      if (isclassEntrypoint) {
        // Setting the flag makes doClassMain use NDClassWriter with COMPUTE_FRAMES for this class.
        isEntrypointClass.set(isclassEntrypoint);

        return doClass(loader, className, clazz, bytes, false, cNode);
      }

      // Reset before the Lambda check, so that check starts from "not an entry point".
      isclassEntrypoint = false;
      try {
        // Classes from the Lambda runtime's own "lambdainternal." packages are never tested as
        // handler classes.
        if(!clname.contains("lambdainternal."))
        {
          isclassEntrypoint = this.handleAutoLambdaFunctionDetection(bytes, className, cNode);
        }
      }
      catch (Exception e) {
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "transform",
            className + " Exception occured while finding playentry point" + e.getLocalizedMessage());
      }
      if (isclassEntrypoint) {
        isEntrypointClass.set(isclassEntrypoint);
        return doClass(loader, className, clazz, bytes, false, cNode);

      }

      /**
       * Register classes implementing executor interfaces
       * */
      if (ThreadCallOutHandler.isExecutorEnable()) {
        // Executor implementers are only registered under their dotted name in
        // ExecutorClassEntryMap. The class is not returned here, so it still goes through the
        // later checks.
        if (NDClassMetaDataAnalyzer.isClassImplementsExecutorIntefaces(bytes, clname, clazz)) {
          NDEntryPointsProcessor.addOrRemoveFromMaps("Executor", 1, clname, NDClassTypeConfig.ExecutorClassEntryMap);
        }
      }

      /* Adding Handled Exception class Entry list */
      if (NDTryCatchCaptureSetting.isTryCatchCapturingEnable() && NDExceptionCaptureSettings.isTryCatchCaptureCls(clname)) {
        // A class listed for try/catch capture is registered in HandledExcepClassEntryMap and then
        // instrumented with chkInterface false.
        NDEntryPointsProcessor.addOrRemoveFromMaps("CatchBlockEntry", 1, clname, NDClassTypeConfig.HandledExcepClassEntryMap);
        return doClass(loader, className, clazz, bytes, false, cNode);
      }

      /** If Jms Keyword is on then will check in each class that class contains jms interfaces or not. 
       * */

      if (NDSysEx.isJmsInterfaceCapturingEnabled) {
        // The JMS test runs only while JMS interface capture is on. It matches either a class that
        // implements a JMS interface or a configured generic JMS class.
        if (NDSysEx.isClassContainsJmsIntefaces(clname, clazz, cNode) || NDClassTypeConfig.isGenericJmsClass(clname)) {
          return doClass(loader, className, clazz, bytes, false, cNode);
        }
      }
      
      // The same two-way test as the JMS one, applied to JDBC interfaces and configured generic
      // JDBC classes.
      if (NDSysEx.isJdbcInterfaceCapturingEnabled) {
        if (NDSysEx.isClassContainsJdbcIntefaces(clname, clazz, cNode) || NDClassTypeConfig.isGenericJdbcClass(clname)) { 
          return doClass(loader, className, clazz, bytes, false, cNode);
        }
      }
      
      
       // Unlike the JMS and JDBC tests, this OkHttp3 callback test is not gated by a setting and
       // runs for every class that reaches it.
       if(NDSysEx.isClassContainsOkHttp3CallbackIntefaces(clname, clazz, cNode)){
        return doClass(loader, className, clazz, bytes, false, cNode);
       }
       
      // Mongo async classes
      if(NDClassTypeConfig.isMongoAsyncClass(clname)){
       return doClass(loader, className, clazz, bytes, false, cNode);
      }
      /* Support added for KafkaConsumer client api*/
      if(NDClassTypeConfig.isKafkaConsumerClass(clname) || NDClassTypeConfig.isKafkaCustomClass(clname)){
        return doClass(loader, className, clazz, bytes, false, cNode);
      }
      if(NDClassTypeConfig.isKafkaProducerAsyncClass(clname)){
       return doClass(loader, className, clazz, bytes, false, cNode);
      }
      // Interface-based detection matches through the superclass chain recorded in
      // nodesLoggerframework. A match also marks the class as an entry point before it is
      // instrumented.
      if (NDEntryPointsProcessor.isInterfaceBaseEntryPoint) {
        boolean isConcreteclassEntryPoint = false;
        try {
          isConcreteclassEntryPoint = this.handleAutoDetectionOfInterfaceBaseEntryPoint(bytes, clazz, clname, cNode);
        }
        catch (Exception e) {
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "transform",
              className + " Exception occured while finding interface base entry point" + e.getLocalizedMessage());
        }
        if (isConcreteclassEntryPoint) {
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "NDInstrument", "transforming logger class", className);
          this.isEntrypointClass.set(isConcreteclassEntryPoint);
          return doClass(loader, className, clazz, bytes, false, cNode);
        }
      }

      // Record whether play.mvc.Result is an interface
      if (clname.equals("play.mvc.Result")) {
        if (!isInterface(bytes)) {
          NDClassTypeConfig.isPlayResultInterface = false;
        }
        else {
          NDClassTypeConfig.isPlayResultInterface = true;
        }
      }
	
      // This second interface-based test works from the Class object. Under the
      // ClassFileTransformer contract, clazz is the class being redefined or retransformed, and it
      // is null on a first definition.
      if (NDEntryPointsProcessor.isInterfaceBaseEntryPoint) {

        if (NDInstrumentManager.instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "InterfaceInstrumentation : isInterfacesTargeted : By interface entry point file -"
                + NDEntryPointsProcessor.isInterfaceBaseEntryPoint + "className- " + clname);

        boolean isSUccess = false;
        isSUccess = NDClassTypeConfig.isCurrClassImplementingTargetedInterface(clazz);

        if (NDInstrumentManager.instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "InterfaceInstrumentation : isInterfacesTargeted : By interface entry point file -"
                + NDEntryPointsProcessor.isInterfaceBaseEntryPoint + " isSUccess : " + isSUccess + " clname " + clname + " className : "
                + className);
        if (isSUccess) {
          if (NDInstrumentManager.instrTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "InterfaceInstrumentation : Current class : " + clname + " , going to start with AutoInstrumentation  ");
          return doClass(loader, className, clazz, bytes, false, cNode);
        }
      }

      // Because && binds tighter than ||, the isInterface test only gates the XML-targeted case.
      // When the file-based keyword is set, interface classes also reach the check below.
      if (NDInterfaceProcessor.isInterfacesTargeted || NDInstrumentManager.isInterfaceTargetedByXml && !isInterface(bytes)) {
        if (NDInstrumentManager.instrTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : isInterfacesTargeted : By File Base Keyword:-->"
              + NDInterfaceProcessor.isInterfacesTargeted + "or By Xml:-->" + NDInstrumentManager.isInterfaceTargetedByXml + " className- "
              + clname);

        boolean isSUccess = NDInterfaceProcessor.isCurrClassImplementingTargetedInterface(clazz);

        if (NDInstrumentManager.instrTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : isInterfacesTargeted : By File Base Keyword:-->"
              + NDInterfaceProcessor.isInterfacesTargeted + "or By Xml:-->" + NDInstrumentManager.isInterfaceTargetedByXml + " isSUccess : "
              + isSUccess + " clname " + clname + " className : " + className);

        if (isSUccess) {

          if (NDInstrumentManager.instrTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "InterfaceInstrumentation : Current class : " + clname + " , going to start with AutoInstrumentation  ");
          return doClass(loader, className, clazz, bytes, false, cNode);
        }
      }

      // The tests are evaluated left to right and stop at the first true. isThreadImplementation,
      // which registers the class as a side effect, therefore only runs when the three tests
      // before it fail. Any match marks the class as an entry point, so it is written with
      // COMPUTE_FRAMES.
      if (NDClassTypeConfig.isClassMDCLoggerType(clname) ||
          NDClassTypeConfig.isSpannerClass(clname) ||
          NDClassTypeConfig.isClassEntry(clname) ||
          isThreadImplementation(bytes, className, cNode) ||
          NDClassTypeConfig.isJsAutoInject(clname) ||
          NDClassTypeConfig.isReqResBodyCapturing(clname) ||
          NDClassTypeConfig.isDBClass(clname) ||
          NDClassTypeConfig.isPostgresClass(clname) ||
          NDClassTypeConfig.isNoSQLClass(clname) ||
          NDClassTypeConfig.isLogClass(clname) ||
          NDClassTypeConfig.isClassThreadType(clname) ||
          NDClassTypeConfig.isClassExecutorType(clname) ||
          NDClassTypeConfig.isClassExceptionType(clname) ||
          NDClassTypeConfig.isClassCustomLoggerType(clname) ||
          NDClassTypeConfig.isClassCustomErrorLoggerType(clname) || 
          NDClassTypeConfig.isAsync_Callout_Class(clname) ||
          NDClassTypeConfig.isGenericCalloutClass(clname) ||
          NDClassMetaDetailsProvider.isClassMetaDataReqPending(clname)||
          NDClassTypeConfig.isTracePointClass(clname)  ||
          NDClassTypeConfig.isPlayClass(clname, "playEntryPoint")||
          NDClassTypeConfig.getAllMethodFQC(clname)||
          NDClassTypeConfig.isPlayAsyncClass(clname, "playAsyncEntryPoint")||
          NDClassTypeConfig.getAllMethodFQC(clname)) // Add more type of classes 
        {

        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false, cNode);
      }
      
      // Set to false explicitly, so none of the remaining branches writes the class in entry-point
      // mode.
      isEntrypointClass.set(false);

      if (NDClassTypeConfig.isAsyncClass(clname)) {
        return doClass(loader, className, clazz, bytes, false, cNode);
      } else if (NDClassTypeConfig.isDBInterface(clname)) {
        // DB interface classes are the branch that passes chkInterface true to the adapter.
        return doClass(loader, className, clazz, bytes, true, cNode);
      } else if (NDInstrumentManager.isClassToRedefine(clname)) {
        // Classes listed for redefinition pass chkInterface true only when NDHelper lists them
        // among the interfaces.
        if (!NDHelper.isInInterfaces(clname))
          return doClass(loader, className, clazz, bytes, false, cNode);
        else
          return doClass(loader, className, clazz, bytes, true, cNode);
      } else if (NDMethodMonitor.isClassRetransformedForMonitoring(clname)) {
        return doClass(loader, className, clazz, bytes, false, cNode);
      } else {

        // If request comes to create jad file
        if (NDInstrumentManager.isCreateJadFileRequest()) {
          // Takes the simple name for the dump file, for example "com/example/Foo" gives "Foo".
          String name = className.substring(className.lastIndexOf("/") + 1);

          getZadFileOnRequest(className, name, bytes);
        }

        if (NDSourceCodeManager.isModifiedClassContentRequest()) {
          sendModifiedContentClass(className, bytes);
        }
        return bytes;
      }
    }
    catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 2) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "transform",
          "Exception occured while transforming class " + className, e);
      }
      // Any Exception in the whole chain leaves the class loading with its original bytes. Errors
      // are not caught here.
      return bytes; // If exception then return same bytecode
    }
  }
  
  
  /**
   * Returns true only when thread auto-detection is on and the class matches java/lang/Thread or a
   * thread class found earlier. A match registers "<name>.run()V", for example
   * "com.example.Worker.run()V", in the method map and the entry list. It also adds the class to
   * the class map and stores its node, so subclasses match later. A failure is logged and gives
   * false.
   */
  private boolean isThreadImplementation(byte[] classBytes, String className, ClassNode cNode){
    
    try {
      if (!NDSysEx.isAutoDetectionOfThreadEnable)
        return false;
      
      String cName = className.replace('/', '.');
      
      boolean isMatched = NDClassMetaDataAnalyzer.isMatching(cNode, nodesThreadImpl, "java/lang/Thread");
      if (!isMatched)
        return false;
     
      NDEntryPointsProcessor.addOrRemoveFromMaps("thread", 1, cName + ".run()V", NDClassTypeConfig.ThreadMethodEntryMap);
      NDEntryPointsProcessor.addOrRemoveFromMaps("thread", 1, cName, NDClassTypeConfig.ThreadClassEntryMap);
      NDEntryPointsProcessor.NDEntryPointList.add(cName + ".run()V");
      nodesThreadImpl.put(className, cNode);
      return true;
    }
    catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "isThreadImplementation", " Exception occured in " + className
          + " while finding ,Is current class a thread implementation?", e);
    }
    return false;
  }

  /**
   * Returns true when isMatch finds the class's direct superclass among the configured
   * LoggerClassEntryMap keys or the classes already detected. Once LoggerClassEntryMap holds 50000
   * entries, further matches return false and are not recorded. The node is stored under
   * cNode.name in slash form, the same form isMatch reads.
   */
  public boolean handleAutoDetectionOfInterfaceBaseEntryPoint(byte[] bytes, Class clazz, String clname, ClassNode cNode) {
    try {

      boolean isSuccess = isMatch(cNode, nodesLoggerframework, NDClassTypeConfig.LoggerClassEntryMap);
      if (isSuccess) {
        if (NDClassTypeConfig.LoggerClassEntryMap.size() >= 50000) {
          // Limit the number of classes added into the class map
          return false;
        }
        NDClassTypeConfig.addingFqmInConcreteMap(clname);
        nodesLoggerframework.put(cNode.name, cNode);
        return true;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      if (NDSys.getBCITrace() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "handleAutoDetectionOfInterfaceBaseEntryPoint",
          " Execption occured while finding entry point" + clname + e.getLocalizedMessage());
    }
    return false;
  }

  /**
   * Each map key is turned into slash form and compared with the superclass, for example
   * "com.example.BaseHandler" becomes "com/example/BaseHandler". The second test does not depend
   * on the key, so it is decided on the first pass of the loop. With an empty key map the loop
   * never runs and the result is false, even when the superclass sits in the node map. An
   * exception on any key ends the whole check with false.
   */
  private boolean isMatch(ClassNode cn, Map<String, ClassNode> nodesloggerImpl, Hashtable<String, Object> interfaceImplemnetedclas) {

    Set<String> interfaceImplemnetedclasSet = interfaceImplemnetedclas.keySet();
    Iterator<String> itr = interfaceImplemnetedclasSet.iterator();
    while (itr.hasNext()) {
      try {

        String logClasName = itr.next();
        logClasName = logClasName.replace(".", "/");
        if (logClasName.equals(cn.superName)) {

          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "interfaceImplemnetedclassSet super class name is " + cn.superName);
          return true;
        }
        else if (nodesloggerImpl.containsKey(cn.superName)) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "nodesloggerImpl super class name is " + cn.superName);
          return true;
        }
      }
      catch (Exception e) {

        if (NDSys.getEnableBCIErrorlog() > 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "isMatch",
            " Execption occured while finding playentry point" + e.getLocalizedMessage());
        }
        return false;
      }
    }

    return false;
  }

  /**
   * Here clname is the slash-form name that transform passes in. It goes into
   * LambdaFunctionCollectionMap in dotted form and into nodesLambdaFunction in slash form. Once
   * the collection map holds 50000 entries, further matches return false and are not recorded.
   */
  public boolean handleAutoLambdaFunctionDetection(byte[] bytes, String clname, ClassNode cNode) {
    try {
      if (NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | handleAutoLambdaFunctionDetection | called " + clname);

      String cname = clname.replace('/', '.');
      boolean isSuccess = isLambdaInterfaceMatch(cNode, nodesLambdaFunction);
      if (isSuccess) {

        //this map store all the class that implement the RequestHandler interface
        if (NDClassTypeConfig.LambdaFunctionCollectionMap.size() >= 50000) {
          if (NDSys.getBCITrace() > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "NDInstrument | handleAutoLambdaFunctionDetection | LambdaFunctionCollection map exceed the max limit" + clname);
          }
          return false;
        }
        NDClassTypeConfig.LambdaFunctionCollectionMap.put(cname, "lambdaFunctionEntryPoint");
        nodesLambdaFunction.put(clname, cNode);

        if (NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "class added into the class map for auto detect entryPoint" + clname);

        return true;
      }

    }
    catch (Exception e) {

      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "handleAutoLambdaFunctionDetection",
          " Execption occured while finding LAMBDA_FUNCTION_ENTRY point" + clname + e.getLocalizedMessage(), e);
      }

    }
    return false;

  }

  /**
   * Only the interfaces the class declares itself are read from the node. A class that gets a
   * handler interface through its superclass alone is not matched. A failure is logged and gives
   * false.
   */
  private boolean isLambdaInterfaceMatch(ClassNode cn, Map<String, ClassNode> nodesplayImpl) {
    try {
      //if we got any classes that having interface name "com/amazonaws/services/lambda/runtime/RequestHandler"
      List<String> lambdaFunctionInterfaces = cn.interfaces;
      if (NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isLambdaInterfaceMatch | " + lambdaFunctionInterfaces.toString());

      // Either Lambda handler interface, the plain one or the stream one, is enough for a match.
      if (lambdaFunctionInterfaces.contains("com/amazonaws/services/lambda/runtime/RequestHandler")
          || lambdaFunctionInterfaces.contains("com/amazonaws/services/lambda/runtime/RequestStreamHandler")) {
        if (NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "isLambdaInterfaceMatch | true "
            + lambdaFunctionInterfaces.toString()
            + " IConstants.lmbdaRequestHandlerInterface " + "com/amazonaws/services/lambda/runtime/RequestHandler");

        return true;
      }
    }
    catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "isLambdaInterfaceMatch",
          " Execption occured while finding LambdaInterface entry point" + e.getLocalizedMessage());
      }
    }
    return false;
  }

  /**
   * Records a match under the dotted name with the tag "playEntryPoint", the same tag transform
   * later passes to NDClassTypeConfig.isPlayClass. A class that no longer matches but is already
   * in the map, for example on a redefinition, still returns true and has its node refreshed. Once
   * the map holds 50000 entries, a new match returns false without reaching that fallback.
   */
  @SuppressWarnings("rawtypes")
  public boolean handleAutoPlayDetection(byte[] bytes, String clname, ClassNode cNode) {
    try {

      String cname = clname.replace('/', '.');

      boolean isSuccess = isMatch(clname, cNode, nodesPlayframework, "play/mvc/Controller");
      if (isSuccess) {
        if (NDClassTypeConfig.PlayClasscollectionMap.size() < 50000) {                              
          NDClassTypeConfig.PlayClasscollectionMap.put(cname, "playEntryPoint");
          nodesPlayframework.put(clname, cNode);
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "class added into the class map for auto detect entryPoint"+clname);
          return true;
        }
        NDListener.logBCITrace(Server.TestRunIDValue, "NDInstrument", "handleAutoPlayDetection", "playClasscollection map exceed the max limit"+clname);
        return false;
      }
      //it will check if the class is already detected as entrypoint then it will add in map
      boolean isSaveCalss = false;
      isSaveCalss = NDClassTypeConfig.PlayClasscollectionMap.containsKey(cname);
      if (isSaveCalss) {
        nodesPlayframework.put(clname, cNode);
        return true;
      }
    }
    catch (Exception e) {

      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "handleAutoPlayDetection",
          " Execption occured while finding playentry point" + clname + e.getLocalizedMessage());
      }

    }
    return false;
  }

  /**
   * Three tests, tried in order: the direct superclass is "play/mvc/Controller"; the superclass
   * was detected before; or the configured Play entry points contain the superclass or the class
   * itself. Both clName and cn.superName arrive in slash form, so the configured entries are
   * compared in that form.
   */
  private boolean isMatch(String clName, ClassNode cn, Map<String, ClassNode> nodesplayImpl, String play) {

    try {
      if (play.equals(cn.superName))
        return true;
      else if (nodesplayImpl.containsKey(cn.superName))
        return true;
      else if (NDSys.playEntryPoints.contains(cn.superName) || NDSys.playEntryPoints.contains(clName))
        return true;
    }
    catch (Exception e) {

      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "isMatch",
          " Execption occured while finding playentry point" + e.getLocalizedMessage());
      }

    }

    return false;
  }

  /**
   * Reads only the access flags from the class header, without building a tree, and tests the
   * ACC_INTERFACE bit.
   */
  private boolean isInterface(byte[] byteArray) {

    ClassReader cr = new ClassReader(byteArray);
    int access = cr.getAccess();
    return (access & Opcodes.ACC_INTERFACE) != 0;
  }

  /**
   * This method collect the Jar files and loaded class information.
   */
  private void handleJarInfoCapturingCase(ClassLoader loader, String className, Class clazz, ProtectionDomain domain, byte[] bytes, String clname) {

    // The jar location is saved only when the class has both a code source and a location. The
    // whole method is wrapped so that nothing it does can stop the transform.
    try {

      if (NDSourceCodeManager.exSrcTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " current class is : " + className + " modified name : " + clname);

      CodeSource cs = domain.getCodeSource();
      if (null != cs) {
        URL jarfile = cs.getLocation(); // If there is jar file infos available.
        if (null != jarfile) {

          if (null != loader) {
            if (NDSourceCodeManager.isCodeCapturingForArgumentsEnabled()) {
              try {
                NDSourceCodeManager.classNameToLoaderMap.put(clname, clazz.newInstance());
              }
              catch (Exception e) {
              }
            }
          }

          // The location is saved as its URL string, for example "file:/opt/app/lib/util.jar".
          NDSourceCodeManager.saveJarInfoForCurrentLoadedClass(clname, jarfile.toString()); // To save jar info of current loaded class.
          if (NDSourceCodeManager.exSrcTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Jar fileInfos found.");
        }
        else {
          if (NDSourceCodeManager.exSrcTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "  No Jar files found.");
        }
      }
      else {
        if (NDSourceCodeManager.exSrcTraceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "  No codesource found.");
      }
    }
    catch (Exception e) {
    }
  }
  
  /**
   * Added method for WeblogicIssue 
   */
 
  private byte[] handleWeblogic12cIssue(ClassLoader loader, String className, Class clazz, ProtectionDomain domain, byte[] bytes, ClassNode cNode) {
    // When Server.isToRedefine is false, only entry-point, DB and log classes are rewritten, plus
    // DB interfaces with the interface check on. Otherwise the redefinition, interface and
    // monitoring lists decide in that order, and any other class keeps its bytes.
    if (!Server.isToRedefine) {

      /* Only entry point, DB and log classes are transformed; DB interfaces are transformed with interface check */
      String clname = className.replace('/', '.');
      if (NDClassTypeConfig.isClassEntry(clname) || NDClassTypeConfig.isDBClass(clname) || NDClassTypeConfig.isLogClass(clname)) {
        return doClass(loader, className, clazz, bytes, false, cNode);
      } else if (NDClassTypeConfig.isDBInterface(clname)) {
        return doClass(loader, className, clazz, bytes, true, cNode);
      }

      return bytes;
    }

    String clname = className.replace('/', '.');
    if (NDInstrumentManager.isClassToRedefine(clname)) {
      return doClass(loader, className, clazz, bytes, false, cNode);
    } else if (NDHelper.isInInterfaces(clname)) {
      return doClass(loader, className, clazz, bytes, true, cNode);
    } else if (NDMethodMonitor.isClassRetransformedForMonitoring(clname)) {
      return doClass(loader, className, clazz, bytes, false, cNode);
    } else {
      return bytes;
    }
  }

  /**
   * Class doClass invokes ClassAdapter class to insert monitors in the pre-defined methods
   * 
   * @return : instrumented byte code
   */
  private byte[] doClass(ClassLoader loader, String name, Class clazz, byte[] b, boolean chkInterface, ClassNode cNode) {

    // The dotted name is the key of NDTransformer.transformerRequestMap, and it is also the name
    // handed to doClassMain.
    String clname = name.replace('/', '.');
  
    try {
        // Queued mode applies only while Server.InstrumentationBusy and
        // enableOptimizedInstrumentation are both true. In every other case the class is rewritten
        // inline below.
        NDTransformerDTO transMgrBean = null;// Transformer thread synchronization 
      // Check if transformer thread is enabled
      if (Server.InstrumentationBusy && NDBCISettings.enableOptimizedInstrumentation)
      { // Check if thread is already running
        
        // A single background thread serves the queue, and a new one is started only when none is
        // alive. It is a daemon, so it does not keep the JVM from exiting.
        if (null != transformThread && transformThread.isAlive()) {
          if (NDSys.getBCITrace() > 2)

            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "NDInstrument | doClass | Optimized instrumentation thread : running, no need to create thread");
        }
        else // if not, then make new thread
        {
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "NDInstrument | doClass | Optimized instrumentation thread : not running, hence creating a new thread");

          NDTransformer transformer = new NDTransformer();
          transformThread = new Thread(transformer, "NDTransformer");
          transformThread.setDaemon(true);
          transformThread.start();
        }
     
        // Checking if in map transformer request bean is already present or not         
        transMgrBean = NDTransformer.transformerRequestMap.get(clname);
        
        if (null != transMgrBean && transMgrBean.isTransformed()) {
          if (NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "NDInstrument | doClass | Class already transformed : returning with modified bytes for className - "
              + name);

          //Getting the modified bytes for class from transformationmap
          byte[] modifiedBytes = NDTransformer.transformerRequestMap.get(clname).getClassBytes();

          // The entry is removed once its bytes are handed out, so a later call for this class
          // queues a fresh request.
          NDTransformer.transformerRequestMap.remove(clname); //Removing the request bean from map
          if (null != modifiedBytes) {
            return modifiedBytes;
          } else {
            if (NDSys.getEnableBCIErrorlog() > 1)
              NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Byte found in map is null for className - " + name);
            // A completed request with no bytes falls back to the input bytes, and that class
            // stays unmodified.
            return b; // Returning same byte; as modified byte not found
          }
        }
 
        else if (null == transMgrBean) {
          if (NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "NDInstrument | doClass | Class is being put in map, classname - " + name);
          transMgrBean = new NDTransformerDTO();

          // set required parameters in transformerThreadBean
          transMgrBean.setClassLoader(loader);
          transMgrBean.setClassName(name);
          // The queued request carries the interface check that this call got.
          transMgrBean.setChkInterface(chkInterface);
          transMgrBean.setClassBytes(b);
          transMgrBean.setClname(clname);
          // The request goes onto the queue before it goes into the map, and this call returns the
          // unmodified bytes.
          NDTransformer.tranformerRequestQueue.put(transMgrBean);
          NDTransformer.transformerRequestMap.put(clname, transMgrBean); //puting into the map
          return b;
        }
        else if (!transMgrBean.isTransformed()) {
          if (NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Class " + name + " is pending transformation in seperate thread");
          return b;
        }
      }
      if (NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
        "NDInstrument | doClass | enableOptimizedInstrumentation keyword is disabled or test is not started");
    // Direct path: the class is rewritten on the calling thread, and the result or the input bytes
    // are returned.
    return doClassMain(loader, clname, clazz, b, chkInterface, cNode);
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Exception Occured. className - " + name, ex);
      if (NDHelper.logLevel > 5) {
        ex.printStackTrace();
      }
      // Any Exception in either path is logged and leaves the class with its input bytes.
      return b;
    }
  }


  /**
   * Builds the ASM chain of reader, ClassAdapter, optional CheckClassAdapter and writer, and
   * returns the rewritten bytes. If rewriting fails, it returns the input bytes. It records
   * success or failure in transformedClassMap under the dotted name, and can dump or send the
   * result afterwards.
   */
  public byte[] doClassMain(ClassLoader loader, String name, Class clazz, byte[] b, boolean chkInterface, ClassNode cNode) {
    // With a slash-form name, "com/example/Foo" gives "Foo". With a dotted name, as doClass passes
    // it, no slash is found and the whole name is kept.
    String className = name.substring(name.lastIndexOf("/") + 1); // Removing package names
    boolean insDone = false;
    if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
      "NDInstrument | doClassMain | Requesting to transform class : " + name);
    String entryName = name.replace("/", ".");
 
    try {
      //Analyzing the EntryPoint classes used in jakarta and apache and set the value of isJakartaClass
      //here, on the thread that builds the ClassAdapter that reads it (also for queued classes)
      if(entryName.contains("jakarta")){
        // The flag is assigned on every call, so no earlier class on this thread leaves its value
        // behind. Any name containing "jakarta" sets it. For ApplicationFilterChain the doFilter
        // descriptors decide it, and every other class clears it.
        isJakartaServiceEntryPoint.set(true);
      }else if (entryName.contains("org.apache.catalina.core.ApplicationFilterChain")) {
        if(isJakartaEE(b, entryName, cNode))
          isJakartaServiceEntryPoint.set(true);
        else
          isJakartaServiceEntryPoint.set(false);
      }
      else{
        isJakartaServiceEntryPoint.set(false);
      }
      ClassReader cr = new ClassReader(b);
      // Class file major version
      short classVersion = cr.readShort(6);
      // jsrInlinerRequired is set for class files older than version 50 or when JSR inlining is
      // enabled for all classes; isComputeFrame tells whether this class uses computeFrame. Both
      // are local, so concurrent transforms on this transformer cannot overwrite each other's.
      boolean jsrInlinerRequired;
      boolean isComputeFrame;
      
      // The JSR inliner is used for versions below 50, or for every class when the inline-all
      // setting is on. For example, a version 49 class always gets it, while a version 52 class
      // gets it only with that setting on.
      if((!NDSettings.ndBCISettings.isEnableJsrInlinerForAll()) && (classVersion >= Opcodes.V1_6)){
        jsrInlinerRequired = false;
      }else{
        jsrInlinerRequired = true;
      }
      
      ClassVisitor visitor;
      
      ClassWriter cw;
      // ClassWriter(0) computes no frames, so the adapter has to keep the existing frames valid.
      // That is why this path reads with EXPAND_FRAMES below. Version 50 classes, entry points and
      // the compute-frame setting all take the NDClassWriter path with COMPUTE_FRAMES instead.
      if ((classVersion > Opcodes.V1_6) && !isEntrypointClass.get() && !(NDSettings.ndBCISettings.isEnableComputeFrame())) {
        isComputeFrame = false;
        cw = new ClassWriter(0);
      } else {
        isComputeFrame = true;
        cw = new NDClassWriter(loader, ClassWriter.COMPUTE_FRAMES, isEntrypointClass.get(), name);
      }      
      
      // With the setting on, CheckClassAdapter sits between the adapter and the writer and checks
      // the events the adapter emits.
      if (NDSettings.ndBCISettings.isEnableCheckAdapter()) {//enableCheckClassAdapter keyword is introduced
        visitor = new CheckClassAdapter(cw);
      } else {
        visitor = cw;
      }
      
      ClassAdapter classAdapter = new ClassAdapter(Opcodes.ASM7, visitor, chkInterface, jsrInlinerRequired, clazz, cNode);
      
      // When ComputeFrame is allowed 
      if(isComputeFrame){
        // When frames are recomputed, the old ones would be discarded, so they are skipped on
        // reading. Otherwise they are expanded, so the adapter receives them in full form and can
        // carry them through.
        cr.accept(classAdapter, ClassReader.SKIP_FRAMES);
      }
      else{
        cr.accept(classAdapter, ClassReader.EXPAND_FRAMES);
      }
      
      // b is replaced only after the writer succeeds. On any throw before this point, the input
      // bytes are what gets returned and dumped.
      b = cw.toByteArray();
      insDone = true;
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
        "NDInstrument | doClassMain | Transformed  class : " + name + " successfully");
      TransformedStatusDTO tobj = new TransformedStatusDTO();
      tobj.setSuccess(true);
      tobj.setMessage("Successfully transformed");
      NDClassTypeConfig.transformedClassMap.put(entryName, tobj);
    }
    catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Failure in Transformation of class - " + name, ex);
      TransformedStatusDTO tobj = new TransformedStatusDTO();
      tobj.setSuccess(false);
      tobj.setMessage("Failure in Transformation of class");
      NDClassTypeConfig.transformedClassMap.put(entryName, tobj);
      if (NDHelper.logLevel > 5) {
        ex.printStackTrace();
      }
    } 
    catch (VerifyError ve) {
      System.out.println("java.lang.VerifyError while transforming class - " + className
        + " , bytecode dump in InsClassInByteCode folder dump");
      getZadFileOnRequest(name, className, b);
      ve.printStackTrace();
      
    }catch (Error e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Failure in Transformation of class" + className
        + " has Error loading asm." + e.getLocalizedMessage());
      if (NDHelper.logLevel > 5) {
        e.printStackTrace();
      }
    }
    finally {
      // insDone is still false after any throw, so this logs the failure only when the log level
      // is above 3.
      if (!insDone) {

        if (NDHelper.logLevel > 3) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Failed to instrument (some classpath issue): " + name);
        }
      }
    }

    // The dump holds whatever b is now: the rewritten bytes on success, or the input bytes on
    // failure.
    if ((NDSys.getLogInstrCodeValue() != 0) || NDInstrumentManager.isCreateJadFileRequest()) {
      getZadFileOfThisClass(name, className, b);
    }

    if (NDSourceCodeManager.isModifiedClassContentRequest()) {
      sendModifiedContentClass(className, b);
    }
    return b;
  }

  /**
   * Sending modified class content to NDCollector server
   * 
   * @param className
   * @param b modified byte array contents of class.
   */
  private void sendModifiedContentClass(String className, byte[] b) {

    // Sends an acknowledgement with the dotted name and the byte length first, then the raw bytes,
    // so the receiver knows the size before the content arrives. A null array sends nothing.
    try {
      String clname = className.replace('/', '.');

      if (null == b)
        return;
      NDSourceCodeManager.sendClassAckMessageToNDC(clname, b.length);
      
      Server.sendOutputUsingByteBuffer(b, b.length);
    }
    catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, className, "transform", "Exception Occured while parsing message from NDCollector...", e);
    }
  }

  /**
   * Writes the class bytes through the same routine the on-request dump uses.
   */
  private void getZadFileOfThisClass(String name, String className, byte[] b) {
    getZadFileOnRequest(name, className, b);
  }

  /**
   * getZadFileOnRequest dumps the class bytes into the byte code dump directory
   * 
   * @param name
   *          class name
   * @param className
   *          simple class name used for the file name
   * @param b
   */
  private void getZadFileOnRequest(String name, String className, byte[] b) {
    // The file path is built by plain concatenation, so the dump path has to end with a separator.
    // For example, "/tmp/dump/" plus "Foo" gives "/tmp/dump/Foo.clazz". An existing file with that
    // name is overwritten, and the stream is closed even if the write fails.
    try {
      File dir = new File(NDSys.getPathTODumpByteCode());
      if (!dir.exists()) {
        dir.mkdirs();
      }

      final File newFile = new File(NDSys.getPathTODumpByteCode() + className + ".clazz");

      FileOutputStream fos = new FileOutputStream(newFile);
      try {
        fos.write(b);
      } finally {
        fos.close();
      }
    }
    catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "getZadFileOnRequest", "Exception in logging instrumented code", e);

      if (NDHelper.logLevel > 5) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns true on the first method whose name contains "doFilter" and whose descriptor mentions
   * "jakarta", for example "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;)V".
   * javax descriptors, or a failure while scanning, give false.
   */
  public static boolean isJakartaEE(byte[] bytes, String clname, ClassNode cNode) {
    try {
      if (NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | isJakartaEE | called " + clname);

      List<MethodNode> methodNodes = cNode.methods;
      for(MethodNode mNode : methodNodes){
        if(mNode.name.contains("doFilter") && mNode.desc.contains("jakarta"))
          return true;
      }
    }
    catch (Exception e) {
      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "isJakartaEE",
          " Execption occured while checking isJakartaEE fqm " + clname + e.getLocalizedMessage(), e);
      }
    }
    return false;
  }
}
