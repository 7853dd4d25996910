/*
 * Decides, for each class the JVM hands to this ClassFileTransformer, whether to rewrite its
 * bytecode, and rewrites it with ASM when it does. transform runs an ordered chain of checks
 * against configuration lookups and bytecode inspections, such as Play controllers, AWS Lambda
 * handlers, superclass-based entry points and Thread subclasses. The first branch that returns
 * sends the class to doClass, and a class that no branch claims comes back unchanged. doClass
 * either queues the work for a background NDTransformer thread or calls doClassMain, which drives
 * a ClassReader through ClassAdapter into a ClassWriter and records the outcome in
 * NDClassTypeConfig.transformedClassMap. The per-thread isEntrypointClass flag must be set before
 * doClass, because doClassMain reads it to pick frame handling, and the Play and logger ClassNode
 * caches let a subclass match through a parent detected earlier.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDBCISettings;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDEntryPointsProcessor;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The detection caches, the jakarta flag and the background thread are static, so every instance
 * of this transformer shares them; only isEntrypointClass and the collaborator objects belong to
 * each instance.
 */
public class NDInstrument implements ClassFileTransformer {
  NDInstrumentManager instrumentManager = new NDInstrumentManager();
  NDMethodMonitor methodMonitor = new NDMethodMonitor();
  NDListener listener = new NDListener();
  Server server = new Server();
  NDHelper helper = new NDHelper();
  NDClassTypeConfig classTypeConfig = new NDClassTypeConfig();
  NDInterfaceProcessor interfaceProcessor = new NDInterfaceProcessor();
  NDSourceCodeManager sourceCodeManager = new NDSourceCodeManager();
  /**
   * Holds the single background NDTransformer thread; doClass starts a new one only when this is
   * null or the previous thread is no longer alive, so a worker that has stopped is replaced on
   * the next queued class.
   */
  static Thread transformThread = null;
  // Per thread and cleared for each class, so neither a class transformed at the same time on
  // another thread nor the class before it on this one decides it.
  final ThreadLocal<Boolean> isEntrypointClass = ThreadLocal.withInitial(() -> false);

  /**
   * Overwritten by every class that gets past the skip list in transform, so it describes the most
   * recent such class rather than the application: loading jakarta.servlet.Filter sets it true,
   * and a following class such as com.foo.Bar sets it back to false.
   */
  private static boolean isJakartaServiceEntryPoint = false;
  /**
   * Returns the value left by the latest transform call on any thread; classes that leave at the
   * skip list, such as lambda classes, do not change it.
   */
  public static boolean isJakartaClass(){
    return isJakartaServiceEntryPoint;
  }
  
  /**
   * Caches parsed ClassNode objects keyed by internal slash names such as
   * "com/foo/HomeController", the same form as ClassNode.superName, so for the Play and logger
   * caches a class whose direct superclass is already cached is detected as well. Entries are only
   * ever added, never removed. The maps are synchronized because the JVM may call transform from
   * several threads at once.
   */
  static Map<String, ClassNode> nodesPlayframework = Collections.synchronizedMap(new HashMap<String, ClassNode>());
  static Map<String, ClassNode> nodesLoggerframework = Collections.synchronizedMap(new HashMap<String, ClassNode>());
  static Map<String, ClassNode> nodesThreadImpl = Collections.synchronizedMap(new HashMap<String, ClassNode>());
  static Map<String, ClassNode> nodesLambdaFunction = Collections.synchronizedMap(new HashMap<String, ClassNode>());

  public static boolean isClassLoaded = true;
  
  @Override
  public byte[] transform(final ClassLoader loader, final String className, final Class clazz,
      final ProtectionDomain domain, final byte[] bytes) {
    try {
      isEntrypointClass.set(false);
      // className arrives in internal form, e.g. "org/slf4j/MDC"; the dotted "org.slf4j.MDC" is
      // used for configuration lookups, while the slash form goes to ASM and the ClassNode caches.
      String clname = className.replace('/', '.');
     
      
      // startsWith also matches nested classes whose names begin with the event class name, e.g.
      // "...APIGatewayProxyRequestEvent$ProxyRequestContext", so the plugin loader is called with
      // each such class's loader and domain. This runs before the skip list and does not end the
      // checks.
      if (clname.startsWith("com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent")) {
    	  if (NDSys.getBCITrace() > 0) {
    		  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument " + clname);
    	  }
    	  
    	  NDPluginJarLoader.loadAwsLambdaPlugin(loader, domain);
      }
      
     

      // Drops the status of an earlier attempt at this name, so after this call the map holds an
      // entry for the class only if doClassMain records a new one during this call.
      if (NDClassTypeConfig.transformedClassMap.containsKey(clname)) {
    	  NDClassTypeConfig.transformedClassMap.remove(clname);
      }       

      // Classes generated for lambdas ("$$Lambda" in the internal name), ThreadLocal, which
      // isEntrypointClass itself uses, and the agent's own packages leave here unchanged, before
      // the jakarta flag is updated.
      if (className.contains("$$Lambda") || clname.startsWith("java.lang.ThreadLocal")|| clname.startsWith("com.dorrerio.ndmain") || clname.startsWith("com.dorrerio.ndutils")  || clname.startsWith("com.dorrerio.ndagent") || clname.startsWith("com.dorrerio.commons.agent")) {
        return bytes;
      }
      
      // A plain substring test on the dotted name, so "jakarta.servlet.http.HttpServlet" sets the
      // flag, and so does any name that merely contains "jakarta"; ApplicationFilterChain, whose
      // name does not, is judged instead by isJakartaEE on its method descriptors.
      if(clname.contains("jakarta"))
      {
        isJakartaServiceEntryPoint = true;
      }
      else if(clname.contains("org.apache.catalina.core.ApplicationFilterChain"))
      {
       if(isJakartaEE(bytes, clname))
       {
          isJakartaServiceEntryPoint = true;
       }
       else 
       {
         isJakartaServiceEntryPoint = false;
       }
      }
      else
      {
        isJakartaServiceEntryPoint = false;
      }
     
      // Runs for every class whose dotted name contains "play." until isPlayVersionSetAtStartup
      // becomes true; the substring also matches names such as "com.foo.display.View".
      if (!NDSysEx.isPlayVersionSetAtStartup && clname.contains("play.")) {
        NDSysEx.findPlayVersionAtLoadTime(loader);
      }
      // remember the class loader of the WebSphere admin service factory
      if (clname.startsWith("com.ibm.websphere.management.AdminServiceFactory")) {
        // The trace is logged without a level check. A null loader makes loader.toString() throw
        // into the outer catch after the assignment, so the class is then returned unchanged.
        NDSys.adminSerivceFactoryClassLoader = loader;
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | transform | Class loader of class : " + clname + " Loader : " + loader.toString());
      } 

          // Play service and Akka entries are sent on with isEntrypointClass still false from the
          // reset, so doClassMain may keep their existing frames instead of recomputing them,
          // provided the class version is above Java 6 and the compute-frame setting is off.
          if (NDClassTypeConfig.isPlayServiceEntry(clname)) {
            return doClass(loader, className, clazz, bytes, false);
          }
          
    	  if (NDClassTypeConfig.isAkkaEntry(clname)) { 
    		return doClass(loader, className, clazz, bytes, false);
    	  }
    	  
          // No return: the MDC class is recorded and still runs through the remaining checks. On a
          // first load clazz is null, so the stored Class is null then, and a new NDLoggerInfo is
          // appended each time this class reaches transform, retransformation included.
          if(clname.equals("org.slf4j.MDC")) {
        	  NDLoggerInfo ndLoggerInfo = new NDLoggerInfo();
        	  
        	  ndLoggerInfo.setClname(clname);
        	  ndLoggerInfo.setLoader(loader);
        	  ndLoggerInfo.setClazz(clazz);
        	  NDSys.logInfoList.add(ndLoggerInfo);
          }
      
     // heap profiler pass 1: instrument java.lang.Object to capture created objects
      if(NDHeapProfilerManager.heapProfilerSessionPass1 || NDHeapProfilerManager.memoryleakProfilerSessionPass1) {
    	  if(clname.equals("java.lang.Object")) {
   		       return doClass(loader, className, clazz, bytes, false); 
    	  }
      }
      
      // heap profiler pass 2: instrument constructor classes
      if(NDHeapProfilerManager.heapProfilerSessionPass2) {
    	  if(NDHeapProfilerManager.isConstructorClass(clname)) {
		       return doClass(loader, className, clazz, bytes, false);
		}
      }
      
      // Reactor support
      if(NDSysEx.enableReactorLibSupport ) {
    	  	if(NDSysEx.isReactorClass(clname))
    	  		return doClass(loader, className, clazz, bytes, false);
      }
    	  
      // Netty support
      if (NDClassTypeConfig.isNettyClass(clname)) {
        return doClass(loader, className, clazz, bytes, false);
      }

      // WebFlux support
      if (NDClassTypeConfig.isSpringWebFluxClass(clname)) {
          return doClass(loader, className, clazz, bytes, false);
      }
    	  
      // Generic callout classes are excluded from the three Undertow branches, so they fall
      // through to the isGenericCalloutClass branch further down, which sets the entry flag before
      // doClass; the other Undertow classes go on with the flag false.
      if(NDClassTypeConfig.isUnderTowClassToRedefine(clname)  && !NDClassTypeConfig.isGenericCalloutClass(clname)){
        return doClass(loader, className, clazz, bytes, false);
      }
      
      if(NDSysEx.UnderTowClassMap.containsKey(clname) && !NDClassTypeConfig.isGenericCalloutClass(clname)){
        return doClass(loader, className, clazz, bytes, false);
      }
      if(NDClassTypeConfig.isUnderTowClass(clname)  && !NDClassTypeConfig.isGenericCalloutClass(clname)){
        return doClass(loader, className, clazz, bytes, false);
      }
      // find if current class is Auto-detected entry point class or not 
      boolean isclassEntrypoint = false;
      try{
      isclassEntrypoint = handleAutoPlayDetection(bytes, className);
      }catch(Exception e){
        if (NDSys.getBCITrace() > 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "transform", className + " Exception occured while finding playentry point" + e.getLocalizedMessage());
        }
      }
      // isEntrypointClass is a per-thread flag read in doClassMain to decide whether frames are
      // recomputed, so it must be set before calling doClass.
      if (isclassEntrypoint) {
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }

      // find if current class is an auto-detected lambda function entry point or not 
	  isclassEntrypoint = false;
      try {
	       	if(!clname.contains("lambdainternal."))
	       		isclassEntrypoint = handleAutoLambdaFunctionDetection(bytes, className);
      } catch(Exception e) {
    	  if (NDSys.getBCITrace() > 0) {
              NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "transform", className + " Exception occured while finding playentry point" + e.getLocalizedMessage());
    	  }
      }
      if (isclassEntrypoint) {
    	 isEntrypointClass.set(true);
         return doClass(loader, className, clazz, bytes, false);
      }
 
      // Thread call out support
      if (ThreadCallOutHandler.isExecutorEnable() && NDClassMetaDataAnalyzer.isClassImplementsExecutorIntefaces(bytes, clname, clazz)) {       
        NDEntryPointsProcessor.addOrRemoveFromMaps("Executor", 1, clname, NDClassTypeConfig.ExecutorClassEntryMap);
      }
      
      // Catch-block capture both registers the class and claims it, without setting the entry
      // flag.
      if(NDTryCatchCaptureSetting.isTryCatchCapturingEnable() && NDSysEx.isTryCatchCaptureCls(clname)){
    	  NDEntryPointsProcessor.addOrRemoveFromMaps("CatchBlockEntry", 1, clname, NDClassTypeConfig.HandledExcepClassEntryMap);
    	  return doClass(loader, className, clazz, bytes, false);
      }
      
      // JMS interface enabled targets
      if (NDSysEx.isJmsInterfaceCapturingEnabled 
    		  			&& (NDSysEx.isClassContainsJmsIntefaces(clname, clazz) || NDClassTypeConfig.isGenericJmsClass(clname))) {
          return doClass(loader, className, clazz, bytes, false);
      } 
      
      // JDBC interface enabled targets
      if (NDSysEx.isJdbcInterfaceCapturingEnabled 
    		  			&& (NDSysEx.isClassContainsJdbcIntefaces(clname, clazz) || NDClassTypeConfig.isGenericJdbcClass(clname))) {
          return doClass(loader, className, clazz, bytes, false);
      }      
      
      // Mongo async classes, Kafka consumer and custom classes, and async Kafka producer classes
      // are all claimed with the entry flag still false.
      if(NDClassTypeConfig.isMongoAsyncClass(clname))
      {
        return doClass(loader, className, clazz, bytes, false);
      }

         // instrument Kafka Consumer classes/interface
      if(NDClassTypeConfig.isKafkaConsumerClass(clname) || NDClassTypeConfig.isKafkaCustomClass(clname)){
    	  return doClass(loader, className, clazz, bytes, false);
    	  
      }  
      // instrument Kafka Producer for Async classes/interface

      if(NDClassTypeConfig.isKafkaProducerAsyncClass(clname))
      {
        return doClass(loader, className, clazz, bytes, false);
    	  
      }

	  // if entry point is interface base the handle here 
	  boolean isConcreteclassEntryPoint = false;
	  // Checks the direct superclass against LoggerClassEntryMap and the logger ClassNode cache; a
	  // hit is traced under the "transforming logger class" label and claimed with the entry flag
	  // set.
	  if (NDEntryPointsProcessor.isInterfaceBaseEntryPoint) {
		try {
			isConcreteclassEntryPoint = handleAutoDetectionOfInterfaceBaseEntryPoint(bytes, clazz, clname);

		} catch (Exception e) {
			if (NDSys.getBCITrace() > 0) {
				NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "transform", className
						+ " Exception occured while finding interface base entry point" + e.getLocalizedMessage());
			}
		}
		if (isConcreteclassEntryPoint) {
			if (NDSys.getBCITrace() > 0) {
				NDListener.logBCITrace(Server.TestRunIDValue, "NDInstrument", "transforming logger class", className);
			}
	        isEntrypointClass.set(true);
			return doClass(loader, className, clazz, bytes, false);
		}
	  }
	  
      // No return: this only records whether play.mvc.Result is an interface or a class in the
      // running application, and the class continues through the checks.
      if (clname.equals("play.mvc.Result") ) {
    	  if(!isInterface(bytes)) {
    		  NDClassTypeConfig.isPlayResultInterface = false; 
    	  }else {
    		  NDClassTypeConfig.isPlayResultInterface = true;
    	  }
      }
      
     
      if(NDEntryPointsProcessor.isInterfaceBaseEntryPoint)
      {
        if(NDInstrumentManager.instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : isInterfacesTargeted : By interface entry point file -" + NDEntryPointsProcessor.isInterfaceBaseEntryPoint + "className- " + clname);
        // This check works from clazz rather than from the bytes, and it is reached only when the
        // superclass check above did not claim the class.
        boolean isSUccess = NDClassTypeConfig.isCurrClassImplementingTargetedInterface(clazz);
        if(NDInstrumentManager.instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : isInterfacesTargeted : By interface entry point file -" + NDEntryPointsProcessor.isInterfaceBaseEntryPoint + " isSUccess : "+ isSUccess + " clname " + clname + " className : " + className);
        if (isSUccess)
        {
          if(NDInstrumentManager.instrTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Current class : " + clname + " , going to start with AutoInstrumentation  "); 
               return doClass(loader, className, clazz, bytes, false);
        }
      }

      // The interface check reads the class bytes, as clazz is null on first load.
      if(NDInterfaceProcessor.isInterfacesTargeted || (NDInstrumentManager.isInterfaceTargetedByXml && !isInterface(bytes)))
      {
        if(NDInstrumentManager.instrTraceLevel > 2)        
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : isInterfacesTargeted : By File Base Keyword:-->"+ NDInterfaceProcessor.isInterfacesTargeted+"or By Xml:-->"+ NDInstrumentManager.isInterfaceTargetedByXml +" className- " + clname);
        boolean isSUccess = NDInterfaceProcessor.isCurrClassImplementingTargetedInterface(clazz);
        if(NDInstrumentManager.instrTraceLevel > 2)         
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : isInterfacesTargeted : By File Base Keyword:-->"+ NDInterfaceProcessor.isInterfacesTargeted+"or By Xml:-->"+ NDInstrumentManager.isInterfaceTargetedByXml + " isSUccess : "+ isSUccess + " clname " + clname + " className : " + className);
        
        if (isSUccess)
        {
           if(NDInstrumentManager.instrTraceLevel > 1)        
             NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Current class : " + clname + " , going to start with AutoInstrumentation  ");      
          return doClass(loader, className, clazz, bytes, false);
        }
      }

      // Is class is of MDC logger type
      if (NDClassTypeConfig.isClassMDCLoggerType(clname)) {
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }

      // Is class of spanner type
      if (NDClassTypeConfig.isSpannerClass(clname)) {
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }
      // Is Class Entry point                                             

      if (NDClassTypeConfig.isClassEntry(clname)) {
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }

      // Transform Thread implementation and extended classes   
      if (isThreadImplementation(bytes, className)) {
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }

      if(NDClassTypeConfig.isJsAutoInject(clname))
      {
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false); 
      }
      
      if (NDClassTypeConfig.isReqResBodyCapturing(clname)) {
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }
      //going for doClass if class is of DB Type 
      if (NDClassTypeConfig.isDBClass(clname)) { 
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }
      
      // going for doclass if class is a Postgres class
      
      if (NDClassTypeConfig.isPostgresClass(clname)) {
          isEntrypointClass.set(true);
          return doClass(loader, className, clazz, bytes, false);
      }

      if (NDClassTypeConfig.isNoSQLClass(clname)) {
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }

      // going for doclass if class is of log type
      if (NDClassTypeConfig.isLogClass(clname)) {
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }

      if (NDClassTypeConfig.isClassThreadType(clname)) {
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }
      
      // executor type classes
      if (NDClassTypeConfig.isClassExecutorType(clname)) {
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }
      
      // exception type classes
      if (NDClassTypeConfig.isClassExceptionType(clname)) {
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }

      //going for doClass for custom logging classes
      if (NDClassTypeConfig.isClassCustomLoggerType(clname)) {
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }

	  // custom error logging
      if (NDClassTypeConfig.isClassCustomErrorLoggerType(clname)) {
    	  isEntrypointClass.set(true);
    	  return doClass(loader, className, clazz, bytes, false);
      }

      // Going for "doCLass" if current class matches with callout_class metric
      if (NDClassTypeConfig.isAsync_Callout_Class(clname)) {
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }
      
      //Going for doClass if class is a generic callout class
      if (NDClassTypeConfig.isGenericCalloutClass(clname)) {
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }

      // class whose metadata request is still pending
      if(NDClassMetaDetailsProvider.isClassMetaDataReqPending(clname)){
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }

      // Going for "doCLass" if current class matches with Trace point patern
      // metric
      if (NDClassTypeConfig.isTracePointClass(clname)) {
        isEntrypointClass.set(true);
        return doClass(loader, className, clazz, bytes, false);
      }
                    
      // check for play BCI
      	if (NDClassTypeConfig.isPlayClass(clname,"playEntryPoint")||NDClassTypeConfig.getAllMethodFQC(clname)) {
      		isEntrypointClass.set(true);
      		return doClass(loader, className, clazz, bytes, false);                    
      	}
      
      	if (NDClassTypeConfig.isPlayAsyncClass(clname,"playAsyncEntryPoint")||NDClassTypeConfig.getAllMethodFQC(clname)) {
      		isEntrypointClass.set(true);
      		return doClass(loader, className, clazz, bytes, false);                    
      	}
      	
      
        // Every earlier branch that set the flag has already returned, so this keeps it false for
        // the remaining ones: async classes, DB interfaces, redefinitions and monitored classes
        // may keep their existing frames in doClassMain.
        isEntrypointClass.set(false);
    
        //going for doClass if class is in async_class list    
        if (NDClassTypeConfig.isAsyncClass(clname)) {    
          return doClass(loader, className, clazz, bytes, false);
        }
    
      // IF CLASS is of DBInterface/Abstract Class		
      if (NDClassTypeConfig.isDBInterface(clname)) {
        // chkInterface true goes to ClassAdapter for DB interface or abstract types; besides the
        // interface-listed redefinitions below, this is the only branch in transform that passes
        // true.
        return doClass(loader, className, clazz, bytes, true);
      }

      if (NDInstrumentManager.isClassToRedefine(clname)) {
        // classes listed as interfaces are instrumented with the interface check
        if (!NDHelper.isInInterfaces(clname)) {
          return doClass(loader, className, clazz, bytes, false);
        } else {
          return doClass(loader, className, clazz, bytes, true);
        }
      }
       
       //If class is for method monitoring then transform it
       if(NDMethodMonitor.isClassRetransformedForMonitoring(clname))
	     return doClass(loader, className, clazz, bytes, false);
       
      // Reached only when no rule claimed the class. The dump uses the simple name after the last
      // '/', e.g. "com/foo/Bar" gives "Bar.clazz", so same-named classes in different packages
      // write the same file and the later one replaces the earlier.
      if (NDInstrumentManager.isCreateJadFileRequest()) {
        String name = className.substring(className.lastIndexOf("/") + 1);
        getZadFileOnRequest(className, name, bytes);
      }
      
        if (NDSourceCodeManager.isModifiedClassContentRequest()) {
          // Sends the unchanged bytes here, while doClassMain sends the instrumented ones for the
          // classes it rewrites.
          sendModifiedContentClass(className, bytes);
        }

      return bytes;
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 2){
          NDListener.logBCIError(Server.TestRunIDValue,"NDInstrument", "transform", "Exception occured while transforming class " + className, e);
      }
    }
    return bytes;
  }

  /**
   * Parses the class with SKIP_FRAMES and returns false when thread auto-detection is off or on
   * any exception. On a match it registers "<name>.run()V", e.g. "com.foo.Worker.run()V", in the
   * thread method and class maps and in the entry-point list. It also caches the node under its
   * slash name in nodesThreadImpl, the map passed to the matcher.
   */
  private boolean isThreadImplementation(byte classBytes[], String className) {
    try {
      if(!NDSysEx.isAutoDetectionOfThreadEnable)
        return false;
      
      String cName = className.replace('/', '.');
      ClassNode cNode = new ClassNode();
      ClassReader cr = new ClassReader(classBytes);
      cr.accept(cNode, ClassReader.SKIP_FRAMES);

      if (!NDClassMetaDataAnalyzer.isMatching(cNode, nodesThreadImpl, "java/lang/Thread"))
        return false;

      NDEntryPointsProcessor.addOrRemoveFromMaps("thread", 1, cName + ".run()V", NDClassTypeConfig.ThreadMethodEntryMap);
      NDEntryPointsProcessor.addOrRemoveFromMaps("thread", 1, cName, NDClassTypeConfig.ThreadClassEntryMap);
      // NDEntryPointList gains one entry each time a matching thread class reaches this point,
      // retransforms included.
      NDEntryPointsProcessor.NDEntryPointList.add(cName + ".run()V");
        nodesThreadImpl.put(className, cNode);
      return true;
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "isThreadImplementation", " Exception occured in " + className + " while finding ,Is current class a thread implementation?", e);
    }
    return false;
  } 

  // checks whether the class extends a class from the interface based entry points
  public boolean handleAutoDetectionOfInterfaceBaseEntryPoint(byte bytes[], Class clazz, String clname) {
    try {
      ClassNode cNode;
      ClassReader cr;
      cNode = new ClassNode();
      cr = new ClassReader(bytes);
      cr.accept(cNode, ClassReader.SKIP_FRAMES);
      if (isMatch(cNode, nodesLoggerframework, NDClassTypeConfig.LoggerClassEntryMap) && NDClassTypeConfig.LoggerClassEntryMap.size() < 50000) {
        NDClassTypeConfig.addingFqmInConcreteMap(clname);
        nodesLoggerframework.put(cNode.name, cNode);
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "handleAutoDetectionOfInterfaceBaseEntryPoint", " Execption occured while finding entry point" + clname + e.getLocalizedMessage());
      }
      return false;
    }
    return false;
  }
  /**
   * Walks the keys of interfaceImplemnetedclas, converting each one, e.g. "com.foo.BaseLogger" to
   * "com/foo/BaseLogger", before comparing it with cn.superName. The cache test does not depend on
   * the key, so it decides on the first pass; with an empty key set the loop never runs and false
   * is returned even when the superclass is cached. An exception while reading a key ends the
   * search with false.
   */
  private boolean isMatch(ClassNode cn, Map<String, ClassNode> nodesloggerImpl, Hashtable<String, Object> interfaceImplemnetedclas) {
	Set<String> interfaceImplemnetedclasSet = interfaceImplemnetedclas.keySet();
	Iterator<String> itr = interfaceImplemnetedclasSet.iterator();
	while (itr.hasNext()) {
		try {
			String clasName = itr.next().replace(".", "/");
			if (clasName.equals(cn.superName)) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "interfaceImplemnetedclassSet super class name is " + cn.superName);
				return true;
			}
			if (nodesloggerImpl.containsKey(cn.superName)) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "nodesloggerImpl super class name is " + cn.superName);
				return true;
			}
		} catch (Exception e) {
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "isMatch", " Execption occured while finding playentry point" + e.getLocalizedMessage());
			return false;
		}
	}
	return false;
  }
	  
  // detects AWS lambda function handler classes
   public boolean handleAutoLambdaFunctionDetection(byte bytes[], String clname) {
	    try {
	    	  if (NDSys.getBCITrace() > 1)
			      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | handleAutoLambdaFunctionDetection | called " + clname);
	    	  
		      ClassNode cNode;
		      ClassReader cr;
		      cNode = new ClassNode();
		      cr = new ClassReader(bytes);
		      cr.accept(cNode, ClassReader.SKIP_FRAMES);
	
		      String cname = clname.replace('/', '.');
		      
		      if(isLambdaInterfaceMatch(cNode, nodesLambdaFunction)) {
			        
			        if(NDClassTypeConfig.LambdaFunctionCollectionMap.size() < 50000) {
			        	NDClassTypeConfig.LambdaFunctionCollectionMap.put(cname, "lambdaFunctionEntryPoint");        
			            nodesLambdaFunction.put(clname, cNode);
			        } else {
			        	if (NDSys.getBCITrace() > 0) {
			        		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | handleAutoLambdaFunctionDetection | LambdaFunctionCollection map exceed the max limit" + clname);
			        	}
			        	return false;
			        }
			        if (NDSys.getBCITrace() > 1) {
			        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "class added into the class map for auto detect entryPoint" + clname);
			        }
			        return true;
		      }
	    }catch (Exception e) {
		        if (NDSys.getBCITrace() > 1) {
		            NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "handleAutoLambdaFunctionDetection", " Execption occured while finding LAMBDA_FUNCTION_ENTRY point" + clname + e.getLocalizedMessage(), e);
		        }
		        return false;
		  }
	      return false;  
	}
  
   // checks whether the class implements an AWS lambda request handler interface
  private boolean isLambdaInterfaceMatch(ClassNode cn, Map<String, ClassNode> nodesplayImpl) {
	    try {
	    	List<String> lambdaFunctionInterfaces = cn.interfaces;
	    	
	    	if (NDSys.getBCITrace() > 1)
			      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isLambdaInterfaceMatch | " + lambdaFunctionInterfaces.toString());

	    	if ((lambdaFunctionInterfaces.contains("com/amazonaws/services/lambda/runtime/RequestHandler"))  ||	(lambdaFunctionInterfaces.contains("com/amazonaws/services/lambda/runtime/RequestStreamHandler"))) {
				if (NDSys.getBCITrace() > 1)
		 	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isLambdaInterfaceMatch | true " + lambdaFunctionInterfaces.toString() + " IConstants.lmbdaRequestHandlerInterface " + "com/amazonaws/services/lambda/runtime/RequestHandler");
				return true;
			}
	    } catch (Exception e) {
	        if (NDSys.getEnableBCIErrorlog() > 0) {
	            NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "isLambdaInterfaceMatch", " Execption occured while finding LambdaInterface entry point" + e.getLocalizedMessage());
	        }
	        return false;
       }
	    return false;
	}
   

  // detects play controller classes
  public boolean handleAutoPlayDetection(byte bytes[], String clname) {
    try {
      ClassNode cNode;
      ClassReader cr;
      cNode = new ClassNode();
      cr = new ClassReader(bytes);
      cr.accept(cNode, ClassReader.SKIP_FRAMES);

      String cname = clname.replace('/', '.');
      // clname is still in slash form here, which is the form isMatch compares with
      // playEntryPoints.
      if (isMatch(clname, cNode, nodesPlayframework, "play/mvc/Controller")) {
        if (NDClassTypeConfig.PlayClasscollectionMap.size() < 50000) {
          NDClassTypeConfig.PlayClasscollectionMap.put(cname, "playEntryPoint");
          nodesPlayframework.put(clname, cNode);
        } else {
          NDListener.logBCITrace(Server.TestRunIDValue, "NDInstrument", "handleAutoPlayDetection", "playClasscollection map exceed the max limit" + clname);
          return false;
        }
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "class added into the class map for auto detect entryPoint" + clname);
        return true;
      } else {
        if (NDClassTypeConfig.PlayClasscollectionMap.containsKey(cname)) {
          nodesPlayframework.put(clname, cNode);
          return true;
        }

      }

    } catch (Exception e) {
      if (NDSys.getBCITrace() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "handleAutoPlayDetection", " Execption occured while finding playentry point" + clname + e.getLocalizedMessage());
      return false;
    }

    return false;
  }

  /**
   * True when the direct superclass is "play/mvc/Controller", or when the superclass was cached by
   * an earlier detection, so C extends B extends Controller matches once B was detected. It is
   * also true when NDSys.playEntryPoints contains the superclass or the class's own name. All
   * compared names are in slash form, so only slash-form entries in playEntryPoints can match.
   */
  private boolean isMatch(String clName, ClassNode cn, Map<String, ClassNode> nodesplayImpl, String play) {
    try {
      if (play.equals(cn.superName)) {
        return true;
      } else {
        if (nodesplayImpl.containsKey(cn.superName)) {
          return true;
        }
      }
      
     if ((NDSys.playEntryPoints.contains(cn.superName)) || (NDSys.playEntryPoints.contains(clName)))
        return true;
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "isMatch", " Execption occured while finding playentry point" + e.getLocalizedMessage());
      return false;
    }
    return false;
  }

  /**
   * Reads just the access flags from the class header instead of parsing the whole class;
   * malformed bytes make ClassReader throw, and the catch in transform handles that.
   */
  private boolean isInterface(byte[] byteArray) {
    return (new ClassReader(byteArray).getAccess() & Opcodes.ACC_INTERFACE) != 0;
  }

  /**
   * Records the code source location of the class, e.g. a jar URL, against its dotted name, and
   * swallows every exception, including the one a null domain causes. When argument capture is on,
   * it also stores a new instance of clazz. On a first load clazz is null, and that attempt falls
   * into the empty catch, as it does for a class without an accessible no-argument constructor.
   */
  private void handleJarInfoCapturingCase(ClassLoader loader, String className, Class clazz, ProtectionDomain domain, byte[] bytes, String clname) {
    try {
      if (NDSourceCodeManager.exSrcTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " current class is : " + className + " modified name : " + clname); 
      }
      CodeSource cs = domain.getCodeSource();
      if (null != cs) {
        URL jarfile = cs.getLocation();
        if (null != jarfile) {
          /*
           * if code capturing for arguments is enabled, map the class name
           * to an instance of the loaded class (classNameToLoaderMap).
           */
          if (null != loader && NDSourceCodeManager.isCodeCapturingForArgumentsEnabled()) {
            try {
              NDSourceCodeManager.classNameToLoaderMap.put(clname, clazz.newInstance());
            } catch (Exception e) {   
            }
          }
            
           // Saved even when argument capture is off or the instance could not be created.
           NDSourceCodeManager.saveJarInfoForCurrentLoadedClass(clname, jarfile.toString());
          if (NDSourceCodeManager.exSrcTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Jar fileInfos found.");
          }
        } else {
          if (NDSourceCodeManager.exSrcTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "  No Jar files found.");
          }
        }
      } else {
        if (NDSourceCodeManager.exSrcTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "  No codesource found.");
        }
      }

    } catch (Exception ex) {
    }
  }

  /**
   * Chooses a rule set by Server.isToRedefine. When false, entry, DB and log classes are
   * rewritten, and DB interfaces with chkInterface true. When true, the redefine list is rewritten
   * first, then interface-listed classes with chkInterface true, then monitored classes. Anything
   * else is returned unchanged, and the entry flag is not touched here, so doClassMain sees
   * whatever this thread last stored.
   */
  private byte[] handleWeblogic12cIssue(ClassLoader loader, String className, Class clazz, ProtectionDomain domain, byte[] bytes) {
    if (!Server.isToRedefine) {
      String clname = className.replace('/', '.');
      if (NDClassTypeConfig.isClassEntry(clname)) {
        return doClass(loader, className, clazz, bytes, false);
      } else if (NDClassTypeConfig.isDBClass(clname)) {

        return doClass(loader, className, clazz, bytes, false);
      } else if (NDClassTypeConfig.isLogClass(clname)) {
        return doClass(loader, className, clazz, bytes, false);
      } else {
        if (NDClassTypeConfig.isDBInterface(clname)) {
          return doClass(loader, className, clazz, bytes, true);
        } else {
          return bytes;
        }
      }
    } else {

      String clname = className.replace('/', '.');
      if (NDInstrumentManager.isClassToRedefine(clname)) {
        return doClass(loader, className, clazz, bytes, false);
      } else if (NDHelper.isInInterfaces(clname)) {
        return doClass(loader, className, clazz, bytes, true);
      } else if (NDMethodMonitor.isClassRetransformedForMonitoring(clname)) {
         return doClass(loader, className, clazz, bytes, false);
      } else {
        {
          return bytes;
        }
      }
    }
  }

  // hands the class to the optimized instrumentation thread when enabled, else transforms it here
  private byte[] doClass(final ClassLoader loader, final String name, final Class clazz, final byte[] b, final boolean chkInterface) {

    String clname = name.replace('/', '.');
    try {
      NDTransformerDTO transMgrBean = null;
      // The queued path is used only while Server.InstrumentationBusy and the optimized setting
      // are both true. The map entry for the dotted name then picks one of three outcomes: with no
      // entry, a request is queued and the original bytes are returned; an entry marked
      // transformed returns its bytes and is removed; an entry still pending returns the original
      // bytes. A queued class therefore loads uninstrumented now, and only a later call for the
      // same name returns the rewritten bytes.
      if (Server.InstrumentationBusy && NDBCISettings.enableOptimizedInstrumentation) {
        if (transformThread != null && transformThread.isAlive()) {
          if (NDSys.getBCITrace() > 2) {
        	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | doClass | Optimized instrumentation thread : running, no need to create thread");
          }
        } else {
          if (NDSys.getBCITrace() > 0) {
        	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | doClass | Optimized instrumentation thread : not running, hence creating a new thread");
          }
          NDTransformer transformer = new NDTransformer();
          transformThread = new Thread(transformer, "NDTransformer");
          // Daemon, so the worker never keeps the JVM from exiting.
          transformThread.setDaemon(true);
          transformThread.start();
        }
        transMgrBean = NDTransformer.transformerRequestMap.get(clname);
        if (transMgrBean != null && transMgrBean.isTransformed()) {
          if (NDSys.getBCITrace() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | doClass | Class already transformed : returning with modified bytes for className - " + name);
          }
          // The bytes are read and the entry is removed, so the next call for this name starts a
          // new request; a null result falls back to the input bytes.
          byte[] modifiedBytes = NDTransformer.transformerRequestMap.get(clname).getClassBytes();
          NDTransformer.transformerRequestMap.remove(clname); // removing it from map
          if (modifiedBytes != null) {
            return modifiedBytes;
          } else {
            if (NDSys.getEnableBCIErrorlog() > 1)
            	NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Byte found in map is null for className - " + name);
            return b;
          }
        } else if (transMgrBean == null) {
          if (NDSys.getBCITrace() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | doClass | Class is being put in map, classname - " + name);
          }
          transMgrBean = new NDTransformerDTO();
          transMgrBean.setClassLoader(loader);
          transMgrBean.setClassName(name);
          // The queued request carries the interface check that this call got.
          transMgrBean.setChkInterface(chkInterface);
          transMgrBean.setClassBytes(b);
          transMgrBean.setClname(clname);
          // The request is queued before its map entry is added.
          NDTransformer.tranformerRequestQueue.put(transMgrBean);
          NDTransformer.transformerRequestMap.put(clname, transMgrBean);
          //returning without instrumentation, the transformer thread will transform the class.
          return b;
        } else if (!transMgrBean.isTransformed()) {
          if (NDSys.getEnableBCIErrorlog() > 1) {
        	  NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Class " + name + " is pending transformation in seperate thread");
          }
          //returning without instrumentation, as instrumentation is already in progress in different thread (map entry exist for class name)
          return b;
        }
      }
      //doClass when enableOptimizedInstrumentation not enabled
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | doClass | enableOptimizedInstrumentation keyword is disabled or test is not started");
      }
      // Passes the dotted name, so inside doClassMain "com/foo/Bar" arrives as "com.foo.Bar" with
      // no '/' left.
      return doClassMain(loader, clname, clazz, b, chkInterface);

    } catch (Exception ex) {
      // An exception here returns the input bytes, so the class loads as it was.
      NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Exception Occured. className - " + name, ex);
      if (NDHelper.logLevel > 5) {
        ex.printStackTrace();
      }
      return b;
    }
  }

  /**
   * Returns the rewritten bytes, or the input bytes when any step fails, since b is reassigned
   * only after toByteArray succeeds. Called from doClass with the dotted name, so className below
   * equals that whole name, e.g. "com.foo.Bar", and a dump file becomes "com.foo.Bar.clazz".
   */
  public byte[] doClassMain(final ClassLoader loader, final String name, final Class clazz, byte[] b, final boolean chkInterface) {

    String className = name.substring(name.lastIndexOf("/") + 1);

    boolean insDone = false;    

    if (NDSys.getBCITrace() > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | doClassMain | Requesting to transform class : " + name);
    }

    String entryName = name.replace("/", ".");
    try {

      ClassReader cr = new ClassReader(b);
      // Offset 6 of a class file holds the major version, after the 4-byte magic and the 2-byte
      // minor version; 50 is Java 6 and 52 is Java 8.
      short classVersion =  cr.readShort(6);      
      // Local, so concurrent transforms on this transformer cannot overwrite each other's flags.
      boolean jsrInlinerRequired;
      boolean isComputeFrame;
      // A Java 5 class (49) always gets the jsr inliner, while a Java 8 class (52) gets it only
      // when the inliner is enabled for all classes.
      if (NDSettings.ndBCISettings.isEnableJsrInlinerForAll() || classVersion <50) {
    	  jsrInlinerRequired = true;
      } else {
    	  jsrInlinerRequired = false;
      }
      
      
      ClassWriter cw;
      // Existing frames are kept, with ClassWriter(0), only for a class newer than Java 6 that is
      // not flagged as an entry point on this thread while compute-frame is off, e.g. a Java 8
      // Netty class claimed with the flag false. Every other class, including any class of version
      // 50 or below, goes through NDClassWriter with COMPUTE_FRAMES, given the loader and the
      // class name.
      if((classVersion > Opcodes.V1_6) && !(isEntrypointClass.get()) && !(NDSettings.ndBCISettings.isEnableComputeFrame())){
        isComputeFrame = false;
        cw = new ClassWriter(0);
      }
      else
      {
        isComputeFrame = true;
        cw = new NDClassWriter(loader,ClassWriter.COMPUTE_FRAMES, isEntrypointClass.get(), name);
      }
      ClassVisitor visitor = null;
      // CheckClassAdapter sits between the adapter and the writer and checks the visited class as
      // it passes through.
      if(NDSettings.ndBCISettings.isEnableCheckAdapter()) {
    	  visitor = new CheckClassAdapter(cw);
      }
      else
    	  visitor = cw;
      
      // The adapter receives the jsr and interface flags computed above.
      ClassAdapter cv = new ClassAdapter(Opcodes.ASM7, visitor, chkInterface, jsrInlinerRequired, clazz);
      // With COMPUTE_FRAMES the writer rebuilds all frames, so the input frames are skipped;
      // otherwise EXPAND_FRAMES hands the adapter frames in expanded form, which ClassWriter(0)
      // writes out as given.
      if (isComputeFrame) {
        cr.accept(cv, ClassReader.SKIP_FRAMES);
      } else {        
        cr.accept(cv, ClassReader.EXPAND_FRAMES);
      }
      b = cw.toByteArray();
      insDone = true;
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | doClassMain | Transformed  class : " + name + " successfully");
      TransformedStatusDTO tobj = new TransformedStatusDTO();      
      tobj.setSuccess(true);
      tobj.setMessage("Successfully transformed");
      // Keyed by the dotted name; transform clears this entry at the start of the next attempt for
      // the same class.
      NDClassTypeConfig.transformedClassMap.put(entryName, tobj);
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Failure in Transformation of class - " + name, ex);        
      TransformedStatusDTO tobj = new TransformedStatusDTO();      
      tobj.setSuccess(false);
      tobj.setMessage("Failure in Transformation of class");
      NDClassTypeConfig.transformedClassMap.put(entryName, tobj);
      if (NDHelper.logLevel > 5) {
        ex.printStackTrace();
      }
    }  catch (VerifyError ve) {
      System.out.println("java.lang.VerifyError while transforming class - " + className + " , bytecode dump in InsClassInByteCode folder dump");
      // b still holds the input bytes here, so the dump is of the class as received.
      getZadFileOnRequest(name, className, b);
      ve.printStackTrace();
    } catch (Error e) {
      NDListener.logBCIError(Server.TestRunIDValue,"NDInstrument", "doClass", "Failure in Transformation of class" + className + " has Error loading asm." + e.getLocalizedMessage());
      if (NDHelper.logLevel > 5) {
        e.printStackTrace();
      }
    }
    finally{
      // insDone becomes true only after toByteArray returned, so every failure path, the Error
      // catches included, logs here when logLevel is above 3.
      if (!insDone && NDHelper.logLevel > 3) {
    	  NDListener.logBCIError(Server.TestRunIDValue,"NDInstrument", "doClass", "Failed to instrument (some classpath issue): " + name);
      }
    }
    // Runs after success or failure, so the dump holds the instrumented bytes, or on failure the
    // input bytes.
    if ((NDSys.getLogInstrCodeValue() != 0) || NDInstrumentManager.isCreateJadFileRequest()) {
      getZadFileOfThisClass(name, className, b);
    }
        if (NDSourceCodeManager.isModifiedClassContentRequest()) {
          sendModifiedContentClass(className, b);
        }
    return b;
  }
  
    /**
     * Sends an acknowledgement with the dotted name and the byte count before the raw bytes, so
     * the length goes out ahead of the payload; a null array sends nothing. Errors are logged with
     * className in the class field.
     */
    private void sendModifiedContentClass(String className, byte b[]) {
    try {
           String clname = className.replace('/', '.');
            if(null == b){
                return;
            }
            NDSourceCodeManager.sendClassAckMessageToNDC(clname, b.length);
            Server.sendOutputUsingByteBuffer(b,b.length);
            
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, className, "transform", "Exception Occured while parsing message from NDCollector...", e);
    }
  }

  /**
   * A plain pass-through to getZadFileOnRequest.
   */
  private void getZadFileOfThisClass(final String name, String className,
          byte[] b) {
    getZadFileOnRequest(name, className, b);
  }

  /**
   * Writes b to the dump directory as "<className>.clazz", creating the directory when missing and
   * overwriting any existing file. The path is joined without a separator, so the configured path
   * must end with one: "/tmp/dump/" with "Bar" gives "/tmp/dump/Bar.clazz", while "/tmp/dump"
   * gives "/tmp/dumpBar.clazz". The stream is closed in finally; a null b or an unwritable path is
   * logged and ignored.
   */
  private void getZadFileOnRequest(final String name, String className,
          byte[] b) {
    try {

      File dir = new File(NDSys.getPathTODumpByteCode());
      if (!dir.exists()) {
        dir.mkdirs();
      }
      File newFile = new File(NDSys.getPathTODumpByteCode()
              + className + ".clazz");
      FileOutputStream fos = new FileOutputStream(newFile);

      try {
        fos.write(b);
      } finally {
        fos.close();
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "getZadFileOnRequest", "Exception in logging instrumented code", e);
      if (NDHelper.logLevel > 5) {
        e.printStackTrace();
      }
    }
  }
  
   // checks whether the class has a doFilter method taking jakarta types
   public static boolean isJakartaEE(byte bytes[], String clname) {
    try {
      if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | isJakartaEE | called "+ clname);
      ClassNode cNode;
      ClassReader cr;
      cNode = new ClassNode();
      cr = new ClassReader(bytes);
      cr.accept(cNode, ClassReader.SKIP_FRAMES);
      List<MethodNode> methodNodes = cNode.methods;
      for(MethodNode mNode : methodNodes)
      {
        if(mNode.name.contains("doFilter") && mNode.desc.contains("jakarta"))
        {
          return true;
        }
      }
      
    } catch (Exception e) {
      if (NDSys.getBCITrace() > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "isJakartaEE", " Execption occured while checking isJakartaEE fqm " + clname + e.getLocalizedMessage(), e);
      }
    }

    return false;
  } 
}
