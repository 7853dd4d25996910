/*
 * Transforms classes as the JVM loads them and rewrites selected ones with ASM, routing each
 * through ClassAdapterWithOtelAgent. transform records the loaded jar, skips the agent's own and
 * lambda classes, and then checks profiler, interface, redefine and monitoring rules in turn; the
 * first rule that matches sends the class to doClass. doClass either rewrites at once through
 * doClassMain or, during optimized instrumentation, queues the class for a background
 * NDTransformer thread and hands back its finished bytes on a later call. Each rewrite records
 * success or failure in NDClassTypeConfig.transformedClassMap, and the result can be dumped to
 * disk or sent to the collector.
 */
package com.dorrerio.ndagent;

import com.dorrerio.commons.ApplicationAttributeInformation;
import com.dorrerio.ndutils.NDBCISettings;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDEntryPointsProcessor;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDInstrumentManager;
import com.dorrerio.ndutils.NDInterfaceProcessor;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDMethodMonitor;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.TransformedStatusDTO;
import com.dorrerio.ndutils.heapprofiler.NDHeapProfilerManager;
import com.dorrerio.ndutils.sourcecode.NDSourceCodeManager;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.ClassWriter;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.tree.ClassNode;
import com.dorrerio.org.objectweb.asm.util.CheckClassAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NDInstrumentWithOtelAgent implements ClassFileTransformer {
  /**
   * Static, so all instances share one background NDTransformer thread; doClass starts a new
   * thread only when this is null or no longer alive.
   */
  static Thread transformThread = null;
  /**
   * Read by doClassMain: when true, frames are always recomputed with NDClassWriter, whatever the
   * class version.
   */
  boolean isEntrypointClass = false;
  /**
   * Concurrent set because transform can run on several loading threads at once; duplicates
   * collapse.
   */
  Set<String> loadedJars = ConcurrentHashMap.newKeySet();
  public static boolean isClassLoaded = true;

  /**
   * Returns the input array whenever no rule matches or anything fails. clazz is null for a first
   * load, which is why the trace messages fall back to className. A null domain raises an
   * exception inside the inner try; it is only logged, and the rules are still checked.
   */
  public byte[] transform(ClassLoader loader, String className, Class clazz, java.security.ProtectionDomain domain, byte[] b){
    try {
      try{
      CodeSource codeSource = domain.getCodeSource();

      if(codeSource != null && codeSource.getLocation() != null && codeSource.getLocation().getPath() != null) {
        File file = new File(codeSource.getLocation().getPath());
        // Drops "!" from a nested-jar path, e.g. "/opt/app.jar!" gives "app.jar".
        String jarFileName = file.getName().replace("!", "");
        loadedJars.add(jarFileName);
        // Hands over the same live set on every call, so it keeps growing with each new code
        // source.
        ApplicationAttributeInformation.getInstance().setLoadedJarsFiles(loadedJars);
      }
      }catch(Exception ex){
        if(NDSys.getEnableBCIErrorlog() > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "transform", "Exception occured while getting class path inforamtion " + ex);
        }
      }
      ClassNode cNode = new ClassNode();

      ClassReader cr = new ClassReader(b);
      // Parsed once here and passed down to doClassMain, so the adapter gets a tree view of the
      // original class.
      cr.accept(cNode, ClassReader.SKIP_FRAMES);
      String clname = className.replace('/', '.');

	// Clears any earlier status, so after this call the map holds an entry only if doClassMain ran
	// this time.
	if(NDClassTypeConfig.transformedClassMap.containsKey(clname))
	  NDClassTypeConfig.transformedClassMap.remove(clname);

      // Lambda classes, ThreadLocal and the agent's own packages are returned unchanged, so the
      // agent never rewrites its own classes.
      if (className.contains("$$Lambda") || clname.startsWith("java.lang.ThreadLocal") || clname.startsWith("com.dorrerio.ndmain")
          || clname.startsWith("com.dorrerio.ndutils") || clname.startsWith("com.dorrerio.ndagent") || clname.startsWith("com.dorrerio.commons.agent")) {
        return b;
      }      

      //Checking if class to transform is OBJECT and session is of heapprofiler pass1
      if((NDHeapProfilerManager.heapProfilerSessionPass1 || NDHeapProfilerManager.memoryleakProfilerSessionPass1) && clname.equals("java.lang.Object")){
        // Heap profiler checks come first, so in pass 1 java.lang.Object and in pass 2 constructor
        // classes are transformed before any interface or redefine rule is tested.
        return doClass(loader, className, clazz, b, false, cNode);      
      } else if(NDHeapProfilerManager.heapProfilerSessionPass2 && NDHeapProfilerManager.isConstructorClass(clname)){
        return doClass(loader, className, clazz, b, false, cNode);      
      }

      if(NDEntryPointsProcessor.isInterfaceBaseEntryPoint){
        if (NDInstrumentManager.instrTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : isInterfacesTargeted : By interface entry point file -" + NDEntryPointsProcessor.isInterfaceBaseEntryPoint + "className- " +  clname);
        } 
        // Entry-point interface matching; a class that does not implement a targeted interface
        // falls through to the later rules.
        boolean isSUccess = NDClassTypeConfig.isCurrClassImplementingTargetedInterface(clazz);
        if (NDInstrumentManager.instrTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : isInterfacesTargeted : By interface entry point file -" + NDEntryPointsProcessor.isInterfaceBaseEntryPoint + " isSUccess : " + isSUccess +" clname "+ clname +" className : "+ (clazz == null ? className : clazz.getName()));
        } 
        if (isSUccess) {
	      if (NDInstrumentManager.instrTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Current class : " + clname + " , going to start with AutoInstrumentation  ");
          }
          return doClass(loader, className, clazz, b, false, cNode);
        }
      }

      // Thanks to short-circuiting, isInterface parses the bytes only when targeting comes from
      // XML alone, and interfaces themselves are then skipped.
      if(NDInterfaceProcessor.isInterfacesTargeted || (NDInstrumentManager.isInterfaceTargetedByXml && !isInterface(b))){
        if (NDInstrumentManager.instrTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : isInterfacesTargeted : By File Base Keyword:-->" + NDInterfaceProcessor.isInterfacesTargeted + "or By Xml:-->"+NDInstrumentManager.isInterfaceTargetedByXml+" className- " +  clname);
        } 
        boolean isSUccess = NDInterfaceProcessor.isCurrClassImplementingTargetedInterface(clazz);
        if (NDInstrumentManager.instrTraceLevel > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : isInterfacesTargeted : By File Base Keyword:-->" + NDInterfaceProcessor.isInterfacesTargeted +"or By Xml:-->"+NDInstrumentManager.isInterfaceTargetedByXml+" isSUccess : " + isSUccess +" clname "+ clname +" className : "+ (clazz == null ? className : clazz.getName()));
        } 
        if (isSUccess) {
	      if (NDInstrumentManager.instrTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Current class : " + clname + " , going to start with AutoInstrumentation  ");
          }
          return doClass(loader, className, clazz, b, false, cNode);
        }
      }

      // The last argument, chkInterface, is true only for names NDHelper lists as interfaces, e.g.
      // a listed interface is sent with true and an ordinary class with false.
      if (NDInstrumentManager.isClassToRedefine(clname)) {        
        if (!NDHelper.isInInterfaces(clname))
          return doClass(loader, className, clazz, b, false, cNode);
        else
          return doClass(loader, className, clazz, b, true, cNode);
      }
      if (NDMethodMonitor.isClassRetransformedForMonitoring(clname)) {       
        return doClass(loader, className, clazz, b, false, cNode);
      }

      // Reached only when no rule matched, so the dump and the content message below carry the
      // untransformed bytes.
      if (NDInstrumentManager.isCreateJadFileRequest()) {
        // Simple name for the dump file, e.g. "com/acme/Foo" gives "Foo".
        String name = className.substring(className.lastIndexOf("/") + 1);
        getZadFileOnRequest(className, name, b);
      }

      if (NDSourceCodeManager.isModifiedClassContentRequest()) {
        sendModifiedContentClass(className, b);
      }
    }catch(Exception e){
      if(NDSys.getEnableBCIErrorlog() > 2) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "transform", "Exception occured while transforming class " + className, e);
      }
    }
    return b;
  }
  //Checking given class is interface or not
  private boolean isInterface(byte[] byteArray) {
    // Reads only the access flags from the header and tests the interface bit.
    return (new ClassReader(byteArray).getAccess() & Opcodes.ACC_INTERFACE) != 0;
  }



  /**
   * Without optimized instrumentation this delegates straight to doClassMain. Otherwise each class
   * moves through three states in transformerRequestMap: absent (queue it and return the original
   * bytes), queued but not done (return the original bytes), done (return the rewritten bytes and
   * drop the entry).
   */
  private byte[] doClass(ClassLoader loader, String name, Class clazz, byte[] b, boolean chkInterface, ClassNode cNode) {
    String clname = name.replace('/', '.');
    try{
	    byte[] modifiedBytes = null;
	    NDTransformerDTO transMgrBean = null;
      
      //this is for when we are doing optimized instrumentation
      if(Server.InstrumentationBusy && NDBCISettings.enableOptimizedInstrumentation){	
        // Restarts the worker if it has died, so queued requests keep being served.
        if(transformThread != null && transformThread.isAlive()){
          if (NDSys.getBCITrace() > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | doClass | Optimized instrumentation thread : running, no need to create thread");
          }
        } else {
          if(NDSys.getBCITrace() > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | doClass | Optimized instrumentation thread : not running, hence creating a new thread");
          }
          NDTransformer transformer = new NDTransformer();
          transformThread = new Thread(transformer, "NDTransformer");
          // Daemon, so the worker does not keep the JVM alive at shutdown.
          transformThread.setDaemon(true);
          transformThread.start();
		}
		//get the transformation request of this class from the map
		transMgrBean = NDTransformer.transformerRequestMap.get(clname);

		if(transMgrBean != null && transMgrBean.isTransformed()){
		  if (NDSys.getBCITrace() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | doClass | Class already transformed : returning with modified bytes for className - " + name);          
          }
		  // Taking the bytes and removing the entry lets a later load of the same name start a
		  // fresh request.
		  modifiedBytes = NDTransformer.transformerRequestMap.get(clname).getClassBytes();
		  NDTransformer.transformerRequestMap.remove(clname);
        if(modifiedBytes != null)
		    return modifiedBytes;
        else{
          if(NDSys.getEnableBCIErrorlog() > 1) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Byte found in map is null for className - " + name);          
          }
          // A done request with null bytes falls back to the original class instead of returning
          // null.
          return b;
        }
		  }else if(transMgrBean == null){
        if (NDSys.getBCITrace() > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | doClass | Class is being put in map, classname - " + name);
        }
		    //create a transformation request and set all values
		    transMgrBean = new NDTransformerDTO();
		    transMgrBean.setClassLoader(loader);
		    transMgrBean.setClassName(name);
		    // The queued request carries the interface check that was passed in.
		    transMgrBean.setChkInterface(chkInterface);
		    transMgrBean.setClassBytes(b);
		    transMgrBean.setClname(clname);
		    //queue the request and put it into the map
		    NDTransformer.tranformerRequestQueue.put(transMgrBean);
        NDTransformer.transformerRequestMap.put(clname, transMgrBean);
		    return b;
		  }else if(!transMgrBean.isTransformed()){
		    if(NDSys.getEnableBCIErrorlog() > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Class " + name + " is pending transformation in seperate thread");
        }
		    return b;
		  }
     }else{
       if (NDSys.getBCITrace() > 2) {
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | doClass | enableOptimizedInstrumentation keyword is disabled or test is not started");
         }
       // Uses clname, which already has dots; doClassMain's slash-based simple-name split then
       // returns the whole dotted name.
       return doClassMain(loader, clname,  clazz, b, chkInterface, cNode);
     }
	}catch(Exception ex){
	  // Logged no matter what the error-log level is, unlike the other failures in this class.
	  NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Exception Occured. className - " + name, ex);
	  if(NDHelper.logLevel > 5){
	    ex.printStackTrace();
	  }
	}
    return b;
  }

  /**
   * Returns the rewritten bytes, or the input bytes if rewriting throws, because b is reassigned
   * only after toByteArray returns.
   */
  public byte[] doClassMain(ClassLoader loader, String name, Class clazz, byte[] b, boolean chkInterface, ClassNode cNode) {
    String className = name.substring(name.lastIndexOf("/") + 1);
    boolean insDone = false;
    if (NDSys.getBCITrace() > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | doClassMain | Requesting to transform class : " + name);	
    }

    String entryName = name.replace("/", ".");
    try {
	    ClassReader cr = new ClassReader(b);
	    // Offset 6 of a class file holds the major version, e.g. 52 for a Java 8 class.
	    short classVersion = cr.readShort(6);
	    // jsrInlinerRequired and isComputeFrame are kept local so concurrent transforms on one
	    // instance cannot overwrite each other's values.
	    boolean jsrInlinerRequired;
	    boolean isComputeFrame;
	    // Classes older than version 50 can contain JSR/RET subroutines, so the adapter is told to
	    // inline them; a setting can force this for every class.
	    if(NDSettings.ndBCISettings.isEnableJsrInlinerForAll() || classVersion < 50)
	      jsrInlinerRequired = true;
	    else
	      jsrInlinerRequired = false;
      
	    ClassWriter cw;
	    //Computing frames only when required.
	    if((classVersion > 50) && (isEntrypointClass == false) && (!NDSettings.ndBCISettings.isEnableComputeFrame())){
	      isComputeFrame = false;
	      cw = new ClassWriter(0);
	    }else{
	      isComputeFrame = true;
	      // COMPUTE_FRAMES has to find common superclasses, so NDClassWriter is given the loader
	      // of the class being defined.
	      cw = new NDClassWriter(loader, ClassWriter.COMPUTE_FRAMES, isEntrypointClass, name);
	    }

      ClassVisitor outputVisitor;
      if(NDSettings.ndBCISettings.isEnableCheckAdapter()) {
        // Placed between the adapter and the writer so that ASM checks the visited stream before
        // it is written.
        ClassVisitor checkAdapter = new CheckClassAdapter(cw);  
        outputVisitor = checkAdapter;
      } else {
        outputVisitor = cw;
      }
      
	    ClassAdapterWithOtelAgent adapter = new ClassAdapterWithOtelAgent(Opcodes.ASM7, outputVisitor, chkInterface, jsrInlinerRequired, clazz, cNode);
	    if(isComputeFrame)
	      cr.accept(adapter, ClassReader.SKIP_FRAMES);
	    else
	      cr.accept(adapter, ClassReader.EXPAND_FRAMES);

	    b = cw.toByteArray();
	    insDone = true;
	    if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrument | doClassMain | Transformed  class : " + name + " successfully");
        // Outside the trace if: runs on every success, whatever the trace level.
        TransformedStatusDTO tobj = new TransformedStatusDTO();
        tobj.setSuccess(true);
        tobj.setMessage("Successfully transformed");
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
      } catch (VerifyError ve) {
        // b is still the input array here, so the dump written below holds the original class.
        System.out.println("java.lang.VerifyError while transforming class - " + className + " , bytecode dump in InsClassInByteCode folder dump");
        getZadFileOnRequest(name, className, b);
        ve.printStackTrace();
      } catch (java.lang.Error e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Failure in Transformation of class" + className + " has Error loading asm." + e.getLocalizedMessage());
        if (NDHelper.logLevel > 5) {
          e.printStackTrace();
        }
      } finally {
        // Also runs after success; insDone then suppresses the message.
        if (!insDone && NDHelper.logLevel > 3) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "doClass", "Failed to instrument (some classpath issue): " + name);
        }
      }

      // Dumps the outcome, rewritten or original, when instruction logging is non-zero or a dump
      // was requested.
      if ((NDSys.getLogInstrCodeValue() != 0) || NDInstrumentManager.isCreateJadFileRequest()) {
        getZadFileOfThisClass(name, className, b);
      }

      if (NDSourceCodeManager.isModifiedClassContentRequest()) {
        sendModifiedContentClass(className, b);
      }
	  return b;
  }

  private void sendModifiedContentClass(String className, byte[] b) {
    try {
      String clname = className.replace('/', '.');
      if (null == b) {
        return;
      }

      // The acknowledgement, carrying the byte count, is sent before the raw bytes, so the
      // receiver knows how many bytes follow.
      NDSourceCodeManager.sendClassAckMessageToNDC(clname, b.length);
      Server.sendOutputUsingByteBuffer(b, b.length);

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, className, "transform", "Exception Occured while parsing message from NDCollector...", e);
    }
  }

  private void getZadFileOfThisClass(String name, String className, byte[] b) {
      getZadFileOnRequest(name, className, b);
  }

  private void getZadFileOnRequest(String name, String className, byte[] b) {
    try {
      File dir = new File(NDSys.getPathTODumpByteCode());
      if (!dir.exists()) {
        dir.mkdirs();
      }

      // The file name is the dump path string with the simple class name and ".clazz" appended
      // directly; no separator is added, and classes with the same simple name in different
      // packages write to the same file.
      File newFile = new File(NDSys.getPathTODumpByteCode() + className + ".clazz");
      FileOutputStream fos = new FileOutputStream(newFile);
      fos.write(b);
      fos.close();

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "getZadFileOnRequest", "Exception in logging instrumented code", e);
      if (NDHelper.logLevel > 5) {
        e.printStackTrace();
      }
    }
  }
}
