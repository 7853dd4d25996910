/*
 * Runs a JVM heap-profiling session: it parses a JSON configuration, counts and sizes object
 * allocations reported by instrumented constructors, and writes the results to JSON and properties
 * files before sending a final response. In the first pass, objectInitSize fills
 * objectSizeCountMap per class. sortMapAndRetransformTopCls then moves the top classes into
 * sortedMap and retransforms them. In the second pass, processObjAndGetSample keys allocations by
 * class and stack-trace hash in stackTraceSizeCountMap. All state is held in static fields shared
 * across threads, so parseHeapProfilerConfig must succeed before startHeapProfiler, and reset
 * clears one session's data before the next begins.
 */
package com.dorrerio.ndutils.heapprofiler;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.ndutils.NDAutoInstrumentation;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.message.NDMessageHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description - This class is associated with heap profiling operations. All functionality and variables related to
 * heap profiling are kept in this class.
 */
public class NDHeapProfilerManager
{
	/**
	 * Readable aliases for the boolean session flags below; true means a pass is active.
	 */
	public static boolean SESSION_ON = true;
	public static boolean SESSION_OFF = false;
	/**
	 * Top-N classes chosen after the first pass, keyed by class name; getType and
	 * isConstructorClass use it to decide which classes the second pass tracks.
	 */
	public static Map<String, NDHeapProfilerSizeCountBean> sortedMap = new HashMap<String, NDHeapProfilerSizeCountBean>();
	//contains server's memoryleak profiling response for a list of class names 
	public static String memoryLeakProfilerSortedString = null;
	// this list represents a list of class to be captured in memory leak profiling
	public static ArrayList<String> memoryLeakTopNClasses = new ArrayList<String>();
	public static ConcurrentHashMap<String, Integer> counterMap = new ConcurrentHashMap<String, Integer>();
	//List to keep track transformed classes
	public static HashSet<String> currTransformList = new HashSet<String>();
	//volatile assures that changes made by one thread are immediately visible to all other threads.
	public static volatile boolean captureSizeAndCount = false;
	/**
	 * Phase flags; only memoryleakProfilerSessionPass1 is read in the shown code, where it gates
	 * object tagging in objectInitSize.
	 */
	public static boolean isHeapProfilerSessionRunning = SESSION_OFF;
	public static boolean heapProfilerSessionPass1 = SESSION_OFF;
	public static boolean memoryleakProfilerSessionPass1 = SESSION_OFF;
	public static boolean heapProfilerSessionPass2 = SESSION_OFF;
	public static volatile int stackTraceCounter = 5;
	// Contains all stacktrace hash code of a session
	public static Set<Integer> stackTraceHash = new HashSet<Integer>();
	public static int STACKTRACECAPACITY = 10000;
	/**
	 * The capacity is only the initial size; the buffer grows past it as addStackTrace appends and
	 * shrinks to empty on each appendStackTracetoPropertyFile.
	 */
	public static StringBuffer stackTracesBuffer = new StringBuffer(STACKTRACECAPACITY);
	/**
	 * Second-pass results, keyed by class name; each bean holds the totals plus a count for each
	 * distinct stack-trace hash.
	 */
	public static Map<String, NDHeapProfilerStackTracesBean> stackTraceSizeCountMap = new ConcurrentHashMap<String, NDHeapProfilerStackTracesBean>();
	public static NDHeapProfilerConfig configuration = null;
	/**
	 * Transaction id passed back with the final response in generateHeapProfilerResponseJson.
	 */
	public static int trxnid = -1;
	/**
	 * Width of one time slot in milliseconds; getTotalSlot and getSlot divide by it, so a change
	 * here alters both the number of graph points and which point an allocation falls into.
	 */
	public static int slotInterval = 60 * 1000; // 60 seconds i.e. 1 minute interval
	// contains map of all parsed class name i.e. object allocation capture
	public static Map<String, NDHeapProfilerSizeCountBean> objectSizeCountMap = new ConcurrentHashMap<String, NDHeapProfilerSizeCountBean>();
	/**
	 * Number of graph slots per pass, set by parseHeapProfilerConfig from the pass durations and
	 * used to size each bean's graph.
	 */
	public static int pass1Slots;
	public static int pass2Slots;
	/**
	 * File names (not paths) built from the configuration name by createHeapMemoryFileInfo; the
	 * matching full paths are kept in heapMemoryFile and stackTracePropertyFile.
	 */
	public static String heapMemoryFileInfo;
	public static String leakMemoryFileInfo;
	public static String stackTracePropertyFileInfo;
	public static String heapMemoryFile;
	public static String stackTracePropertyFile;
	/**
	 * Built fresh by startHeapProfiler with the before-heap figures, then completed and serialised
	 * by generateHeapProfilerResponseJson.
	 */
	public static NDHeapProfilerResponse ndHeapProfilerResponse;
	public static NDHeapProfilerTimer timer = null;

	// Heap profiler startup
	public static void startHeapProfiler()
	{		
		// Requires configuration to be set already; if parsing has not run, this trace line would
		// fail on configuration.toString().
		if(NDSys.getBCITrace() > 1){
			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHeapProfilerManager | startHeapProfiler |"
			        + " configuration after parsing : "+configuration.toString());		
		}

		// reset runs first so counts from an earlier session cannot leak into this one; it also
		// nulls timer, so the check below always builds a new timer from the current
		// configuration.
		reset();
		resetObjectInitDepth();
		// Delete old MemoryProfiling files from logs directory
		NDSysEx.deleteFileFromLogs( NDSys.getNDHome() + File.separator + "logs" + File.separator, "MemoryProfiling", 3);
		// Heap figures are sampled here and again at the end of generateHeapProfilerResponseJson,
		// so the response carries a before/after pair.
		ndHeapProfilerResponse = new NDHeapProfilerResponse();
		ndHeapProfilerResponse.setStartTime(System.currentTimeMillis());
		//previous free heap size
		ndHeapProfilerResponse.setFreeHeapBefore(Runtime.getRuntime().freeMemory());
		//previous used heap size
		ndHeapProfilerResponse.setUsedHeapBefore(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());

		// The file names must be set before the property file is created, because
		// createHeapProfilerPropertyFile reads stackTracePropertyFileInfo.
		createHeapMemoryFileInfo();
		createHeapProfilerPropertyFile();
		// The timer is created last, after every map, file and writer is ready, because starting
		// its session can lead to sampling calls that use them.
		if(timer == null)
		  timer = new NDHeapProfilerTimer(configuration);
		timer.startSession();
	}
	
	public static PrintWriter printWriter =null;

	public static void createHeapMemoryFileInfo()
	{
		// With a configuration name of "s1", the three names are MemoryProfiling_01_s1.json,
		// MemoryProfiling_03_s1.json and MemoryProfiling_02_s1.properties.
		heapMemoryFileInfo = "MemoryProfiling" + "_" + "01" + "_" + configuration.getName()+".json";
		leakMemoryFileInfo = "MemoryProfiling" + "_" + "03" + "_" + configuration.getName()+".json";
		stackTracePropertyFileInfo = "MemoryProfiling" + "_" + "02" + "_" + configuration.getName()+".properties";
		if(NDSys.getBCITrace() > 1){
			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHeapProfilerManager | createHeapMemoryFileInfo | heapMemoryFileInfo : "+heapMemoryFileInfo);		
		}
	}

	// This method writes the given content to a json file in logs, falling back to the temp directory
	public static void createHeapProfilerJsonFile(String content, String fileInfo)
	{
		File file = null;
		try 
		{
			// heapMemoryFile is overwritten on each call, so it always holds the path of the most
			// recent write, whether under logs or in the temp directory.
			heapMemoryFile = NDSys.getNDHome() + File.separator + "logs" + File.separator + fileInfo;

			file = new File(heapMemoryFile);
			file.createNewFile();
			// FileWriter without an append flag truncates the file, so each call replaces any
			// earlier content with the given string.
			BufferedWriter out = new BufferedWriter(new FileWriter(heapMemoryFile));
			try {
				out.write(content);
			} finally {
				out.close();
			}

			if(NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHeapProfilerManager | createHeapProfilerJsonFile | File created successfully at"+heapMemoryFile);
		} 
		catch (Exception e) 
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerManager", "createHeapProfilerJsonFile", "Exception occured while creating heapMemoryFile file at ndHome, Now going to create in temp directory.", e);
			try 
			{
				// Any failure under the logs directory, including a failed write, falls back to
				// the same file name in java.io.tmpdir; a second failure is only logged, and the
				// content is not written.
				heapMemoryFile = System.getProperty("java.io.tmpdir") + File.separator + fileInfo;
				
				file = new File(heapMemoryFile);
				file.createNewFile();
				BufferedWriter out = new BufferedWriter(new FileWriter(heapMemoryFile));
				try {
					out.write(content);
				} finally {
					out.close();
				}

				if(NDSys.getBCITrace() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHeapProfilerManager | createHeapProfilerJsonFile | File created successfully at"+heapMemoryFile);
			} catch (Exception ex) 
			{
				if(NDSys.getEnableBCIErrorlog() > 0)
					NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerManager", "createHeapProfilerJsonFile", "Exception occured while creating file at "+heapMemoryFile+".", ex);
			}
		}

	}

	//this buffered writer used to append stack traces in file
	public static BufferedWriter buffWriter =null;
	/**
	 * Chained writers for the stack-trace properties file; they stay open across appends until
	 * closeWriter closes them and sets them back to null.
	 */
	public static FileWriter fileWriter =null;

	//used to generate property file of stack traces
	public static void createHeapProfilerPropertyFile()
	{
		File file = null;
		try 
		{
			// The path is rebuilt on every call, but each writer is opened only while its field is
			// null, so an open writer from an earlier call keeps its file even if the path now
			// differs.
			stackTracePropertyFile = NDSys.getNDHome() + File.separator + "logs" + File.separator + stackTracePropertyFileInfo;

			file = new File(stackTracePropertyFile);
			file.createNewFile();
			
			// The writer opens in append mode, so lines from several flushes accumulate in the
			// same file instead of replacing each other.
			if(null==fileWriter) {
				fileWriter = new FileWriter(file, true);
			}
				if(null==buffWriter) {
		  	    buffWriter = new BufferedWriter(fileWriter);
		  	}
				 if(null == printWriter)
	      	printWriter  = new PrintWriter (buffWriter);

			if(NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "","","NDHeapProfilerManager | createHeapProfilerPropertyFile | File created successfully at"+stackTracePropertyFile);
		} 
		catch (Exception e) 
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerManager", "createHeapProfilerPropertyFile", "Exception occured while creating stackTracePropertyFile file at ndHome, Now going to create in temp directory.", e);
			try 
			{
				// The fallback uses the temp directory with the same name; writers already created
				// before the failure are kept, and only missing ones are opened on the new file.
				stackTracePropertyFile = System.getProperty("java.io.tmpdir") + File.separator  + stackTracePropertyFileInfo;
				
				file = new File(stackTracePropertyFile);
				file.createNewFile();
				if(null==fileWriter) {
					fileWriter = new FileWriter(file, true);
				}
				if(null==buffWriter) {
					buffWriter = new BufferedWriter(fileWriter);
		    	}
				if(null == printWriter)
	      	printWriter  = new PrintWriter (buffWriter);
				
				if(NDSys.getBCITrace() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "","","NDHeapProfilerManager | createHeapProfilerPropertyFile | File created successfully at"+stackTracePropertyFile);
			} catch (Exception ex) 
			{
				if(NDSys.getEnableBCIErrorlog() > 0)
					NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerManager", "createHeapProfilerPropertyFile", "Exception occured while creating file at "+stackTracePropertyFile+".", ex);	
			}
		}
	}

	/**
	 * Static synchronized, so it shares the class lock with addStackTrace; a flush cannot
	 * interleave with an append, and each "hash=stack" line is written whole.
	 */
	public static synchronized void appendStackTracetoPropertyFile()
	{
		if(null != printWriter){
			printWriter.print(stackTracesBuffer.toString());
			// The buffer is emptied only after printing, so each line is written once; if
			// printWriter is null, nothing is printed and the lines stay buffered for a later
			// call.
			stackTracesBuffer.setLength(0);

		}
	}

	/**
	 * Closes the three writers outermost first, each in its own try, so a failure closing one does
	 * not stop the others from closing; each field is set to null so the next
	 * createHeapProfilerPropertyFile opens new writers.
	 */
	public static void closeWriter()
	{
		try
		{
			if (printWriter!= null)
	    	{
				printWriter.close();
				printWriter=null;
			}
		} 
		catch (Exception e) 
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerManager", "closeWriter", "Failed to close printWriter", e);
		}

		try
		{
			if (buffWriter != null)
	    	{
				buffWriter.close();
				buffWriter=null;
			}
		}
		catch (IOException e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerManager", "closeWriter", "Failed to close buffWriter", e);
		}

		try
		{
			if (fileWriter != null)
	    	{
				fileWriter.close();
				fileWriter=null;
			}
		}
		catch (IOException e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerManager", "closeWriter", "Failed to close fileWriter", e);
		}
	}

	//returns 1 if found in heap top n, 2 if found in memory leak top n, 3 if found in both, else 0
	public static int getType(String className)
	{
		// Codes are checked with "both" first; testing sortedMap alone first would report a class
		// present in both lists as 1.
		int type = 0;
		//present in both memory profilers
		if( sortedMap.containsKey(className) && memoryLeakTopNClasses.contains(className))
		{
			type = 3;
		}
		else if ( sortedMap.containsKey(className))
		{
			type = 1;
		}
		else if( memoryLeakTopNClasses.contains(className))
		{
			type = 2;
		}
		return type;	 
	}

	//	Generate final output after profiling session end
	public static void generateHeapProfilerResponseJson()
	{
		try
		{
			// Sets the configuration details and after-session heap figures on the response before
			// serialising, so the JSON file and the sent message hold the same string.
			Gson gson = new Gson();
			ndHeapProfilerResponse.setName(configuration.getName());
			ndHeapProfilerResponse.setId(configuration.getId());
			ndHeapProfilerResponse.setDuration(configuration.getDuration());
			ndHeapProfilerResponse.setMemoryProfilerType(configuration.getMemoryProfilerType());

			// Used heap is derived as total minus free, the same formula used for the before
			// figure in startHeapProfiler.
			ndHeapProfilerResponse.setHeapMaxSize(Runtime.getRuntime().maxMemory());//heap max size
			ndHeapProfilerResponse.setFreeHeapAfter(Runtime.getRuntime().freeMemory());//free heap size 
			ndHeapProfilerResponse.setUsedHeapAfter(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());//used heap size
			ndHeapProfilerResponse.setTopNClasses(sortedMap);
			//if memory profiler type is 2 or 3 then it will not be empty
			ndHeapProfilerResponse.setMemoryLeakTopNClasses(memoryLeakTopNClasses);

			ndHeapProfilerResponse.setStackTraceHash(stackTraceHash);
			ndHeapProfilerResponse.setStackTraceSizeCountMap(stackTraceSizeCountMap);
			// An empty leak list is reported through the status text; otherwise the status is an
			// empty string.
			if(memoryLeakTopNClasses.size()==0){
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHeapProfilerManager | generateHeapProfilerResponseJson | No java class found for analyzing memory leaks");
				ndHeapProfilerResponse.setStatus("No java class found for analyzing memory leaks");
				
			}
			else
			{
				ndHeapProfilerResponse.setStatus("");
			}
			
			String heapJsonString = gson.toJson(ndHeapProfilerResponse);
			if(NDSys.getBCITrace() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHeapProfilerManager | generateHeapProfilerResponseJson | going to send response "+heapJsonString);
			// The file is written before sending; if sending throws, the exception is logged and
			// then rethrown to the caller.
			createHeapProfilerJsonFile(heapJsonString, heapMemoryFileInfo);
			NDMessageHandler.sendHeapProfilerFinalResp(heapJsonString, trxnid);
		}
		catch (Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerManager", "generateHeapProfilerResponseJson", "Failed to send final response", e);
			throw e;
		}
	}
	// This method parses the json and gets the configuration
	public static boolean parseHeapProfilerConfig(String configJson) 
	{
		boolean isParsed = false;
		Gson gson = new Gson();
		try 
		{
			// configuration is assigned even when validate() fails, so a rejected config still
			// replaces the previous one, and the method returns false.
			configuration = gson.fromJson(configJson, NDHeapProfilerConfig.class);
			
			// Slot counts are computed only for a validated config; otherwise pass1Slots and
			// pass2Slots keep their previous values.
			if(configuration.validate())
			{
				pass1Slots = getTotalSlot(configuration.getPass1Duration());
				pass2Slots = getTotalSlot(configuration.getPass2Duration());

				isParsed = true;
			} 
		}
		catch (Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerManager", "parseHeapProfilerConfig", "Exception occuered while parsing config json ", e);
		}
		return isParsed;

	}

	public static int getTotalSlot(long duration) 
	{
		// Rounds up: a 90-second duration gives 90000 / 60000 = 1 with a remainder of 30000, so 2
		// slots; 120 seconds gives exactly 2.
		int slot = (int) ((duration * 1000) / slotInterval);
		if( duration *1000 % slotInterval != 0)
		{
			slot++;
		}
		return slot;
	}

	public static int depth=0;
	// Array of objectInitDepth which is required for sessions setup by user
	public static int objectInitDepth[]  = new int[10000];

	//this method captures object of each class and its count and size for every class present in jvm.
	public static void objectInitSize(Object obj)
	{
		// Cheap early exit while no pass is capturing; the volatile flag lets a change from the
		// timer thread take effect at once.
		if(captureSizeAndCount == false )
		{
			return;
		}
		// Class names that contain any of these substrings are ignored, so allocations by
		// collections, threads and the profiler's own packages do not inflate the counts or
		// recurse into this method.
		if (   obj.getClass().getName().contains("java.util.HashMap") ||   obj.getClass().getName().contains("java.lang.StringBuilder") ||obj.getClass().getName().contains("java.lang.Integer")||obj.getClass().getName().contains("com.dorrerio.org.objectweb.asm") ||obj.getClass().getName().contains("java.util.HashSet")
				|| obj.getClass().getName().contains("java.util.List") || obj.getClass().getName().contains("java.util.ArrayList") || obj.getClass().getName().contains("java.lang.Throwable") || obj.getClass().getName().contains("java.lang.Thread") ||
				obj.getClass().getName().contains("com.dorrerio.ndutils") || obj.getClass().getName().contains("com.dorrerio.ndagent") || obj.getClass().getName().contains("com.dorrerio.ndasm") || obj.getClass().getName().contains("com.dorrerio.ndmain")
				|| obj.getClass().getName().contains("com.dorrerio.samples") || obj.getClass().getName().contains("com.dorrerio.ndasm7") || obj.getClass().getName().contains("com.dorrerio.ndagentlauncher") || obj.getClass().getName().contains("com.dorrerio.cavagent")
				|| obj.getClass().getName().contains("com.dorrerio.commons"))
		{
			return;
		}
		int id=0;//thread id
		try
		{
			//per-thread depth guard so that nested constructor calls are captured only once
			id = (int)(Thread.currentThread().getId() % 10000);
			// Depth counts nested calls on the same thread, for example a constructor that
			// allocates another tracked object; only the outermost call (depth 1) records anything
			// and later resets the slot to 0.
			objectInitDepth[id]++;
			if(objectInitDepth[id] > 1)
			{  
			        return; 
			}
		
			String className = obj.getClass().getName();
			// Index -1 means the call falls after the last pass-1 slot; the totals are still
			// updated, but the graph point is skipped.
			int index = getSlot(pass1Slots);

			long size = NDSysEx.getObjectSize(obj);
			//Contains parsed class name
			if(objectSizeCountMap.containsKey(className)){
				// when parsed class is already processed again with different object or same 
				NDHeapProfilerSizeCountBean sizeCountBean = objectSizeCountMap.get(className); 
				synchronized (sizeCountBean) 
				{
					sizeCountBean.increaseCountAndTotalSize(size);

					if (sizeCountBean.getGraph() != null && index >= 0) {
						sizeCountBean.getGraph().increaseCountAndSize(index,size);	
					}
				}
			}else if(objectSizeCountMap.size() < configuration.getMaxMapSize()){

				// Locks on the Class object for the creation path, with a second containsKey
				// inside, so two threads seeing a new class at once create one bean and the loser
				// takes the increment branch.
				synchronized (obj.getClass()) {
					if(!objectSizeCountMap.containsKey(className)){
						NDHeapProfilerSizeCountBean memoryUtils = new NDHeapProfilerSizeCountBean(pass1Slots);
						memoryUtils.setCount(1);
						memoryUtils.setSize(size);
						memoryUtils.setTotalSize(size);

						if(memoryUtils.getGraph() != null && index >= 0){

							memoryUtils.getGraph().setCountAt(index,1);
							memoryUtils.getGraph().setSizeAt(index,size);
						}
						objectSizeCountMap.put(className, memoryUtils);
					}else{

						NDHeapProfilerSizeCountBean sizeCountBean = objectSizeCountMap.get(className); 
						synchronized (sizeCountBean) 
						{
							sizeCountBean.increaseCountAndTotalSize(size);

							if (sizeCountBean.getGraph() != null && index >= 0) {
								sizeCountBean.getGraph().increaseCountAndSize(index,size);	
							}
						}

					}
				}
			}
		}catch(Exception e){
			// failures while sampling are ignored
		}

		// For leak profiling types 2 and 3, the object is also tagged during the leak pass; this
		// is skipped when the depth check returned early.
		if((configuration.getMemoryProfilerType() == 2 || configuration.getMemoryProfilerType() == 3) && memoryleakProfilerSessionPass1)
		{
			NDObjectTagger.setTag(obj);
		}
		// Resets rather than decrements, which is correct only for the outermost call; nested
		// calls return before reaching this line.
		objectInitDepth[id] = 0;
	}

	public static int getSlot(int numberOfSlots)
	{
		// With a base time 125000 ms ago, the slot is 125000 / 60000 = 2; a value of numberOfSlots
		// or more maps to -1, which callers test with index >= 0.
		int slot = (int) ((System.currentTimeMillis() - NDHeapProfilerTimer.getBaseTime()) / slotInterval);
		if(slot >= numberOfSlots)
			slot = -1;
		return slot;
	}
	
	//return true if found 
	public static boolean isConstructorClass(String className)
	{
		boolean found = false;
		// Profiler type 1 looks only at the heap top-N map, 2 only at the leak list, and 3 at
		// either; any other type returns false.
		switch(configuration.getMemoryProfilerType())
		{
		case 1:
		{
			found = sortedMap.containsKey(className);
			break;
		}
		case 2:
		{
			found = memoryLeakTopNClasses.contains(className);
			break;
		}
		case 3:
		{
			found = sortedMap.containsKey(className) || memoryLeakTopNClasses.contains(className);
			break;
		}
		}
		return found;
	}

	public static boolean checkIfBlackList(String name)
	{
		 
		// The exact name is checked first; a class with no dot has no package, so only this test
		// can match it.
		if(configuration.getBlackListFqcsString().contains(name))
        {
		return true;
	   }
		//now check for package name
		int lastDotIndex = name.lastIndexOf(".");
        // If the name has no dot, lastIndexOf returns -1 and the class has no package to match.
        if(lastDotIndex < 0)
            return false;
        String last = name.substring(lastDotIndex+1,name.length());//it will get the last
		// Strips ".Simple" from the end, so "a.b.Simple" gives the package "a.b", which is then
		// checked against the package blacklist.
		String pck = name.substring(0, name.length() - last.length()-1);
		
       
        if(configuration.getBlackListPackagString().contains(pck))
            return true; 
		return false;
	}
	
	/**
	 * Mirrors checkIfBlackList, using the white-list settings.
	 */
	public static boolean checkIfWhiteList(String name)
	{
		if(configuration.getWhiteListFqcsString().contains(name))
        {
		return true;
	   }
		//now check for package name
		int lastDotIndex = name.lastIndexOf(".");
        if(lastDotIndex < 0)
            return false;
        String last = name.substring(lastDotIndex+1,name.length());//it will get the last
		String pck = name.substring(0, name.length() - last.length() -1);
       
        if(configuration.getWhiteListPackagString().contains(pck))
            return true; 
		return false;
	}

	/**
	 *Description - 1) This method sorts map and add top N classes in map
	 *              2) on which Retransformation will happen
	 * @param topClsCaptureCount - number of top classes to be considered on
	 * which we want to perform retransformation.
	 */
	public static void sortMapAndRetransformTopCls(int topClsCaptureCount)
	{
		try {
		if(NDSys.getBCITrace() > 1)
		{
			NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHeapProfilerManager | sortMapAndRetransformTopCls | Object size count map : "+objectSizeCountMap);		
		}
		if(configuration.getMemoryProfilerType() == 1 || configuration.getMemoryProfilerType() == 3)
		{
			// The list is ordered by allocation count, highest first, so every pick below takes
			// the most-allocated eligible classes.
			List<Map.Entry<String, NDHeapProfilerSizeCountBean>> list = sortMapByCount(objectSizeCountMap);
			//dont send topN if it has less than it
			topClsCaptureCount = (list.size() > topClsCaptureCount ? topClsCaptureCount : list.size()); 
			
			// White-listed classes are taken first, up to the cap; for example, with a cap of 5
			// and 2 white-listed classes, 3 places remain for the general pass.
			int totalWhiteListAdded = findWhiteListClasses(list, topClsCaptureCount);
			// When white-listed classes fill the cap, nothing more is added.
			int remaining = (totalWhiteListAdded>= topClsCaptureCount ? 0 : topClsCaptureCount-totalWhiteListAdded);
			//so that not store extra classes in outMap more than topN
			
			for(Map.Entry<String, NDHeapProfilerSizeCountBean> entry : list) 
		{
			String className  = entry.getKey();
			
			// Uses the same exclusions as the sampling methods, plus the blacklist and any class
			// already in sortedMap, which skips the white-listed classes just added so none is
			// counted twice.
			if(className.contains("java.util.HashMap") ||   className.contains("java.lang.StringBuilder") ||className.contains("java.lang.Integer")||className.contains("com.dorrerio.org.objectweb.asm") ||className.contains("java.util.HashSet")
					|| className.contains("java.util.List") || className.contains("java.util.ArrayList") || className.contains("java.lang.Throwable") || className.contains("java.lang.Thread") ||
					className.contains("com.dorrerio.ndutils") || className.contains("com.dorrerio.ndagent") || className.contains("com.dorrerio.ndasm") || className.contains("com.dorrerio.ndmain")
					|| className.contains("com.dorrerio.samples") || className.contains("com.dorrerio.ndasm7") || className.contains("com.dorrerio.ndagentlauncher") || className.contains("com.dorrerio.cavagent")
					|| className.contains("com.dorrerio.commons") || checkIfBlackList(className) || sortedMap.containsKey(className) )
				continue;
			
			if(remaining > 0)
			{
				sortedMap.put(entry.getKey(), entry.getValue());
				currTransformList.add(entry.getKey());
				remaining--;
			}
			else
				break;
		}
	}
	// For leak types, all leak classes are queued for retransformation with no top-N cap.
	if(configuration.getMemoryProfilerType() == 2 || configuration.getMemoryProfilerType() == 3)
	{
		for(String cls : memoryLeakTopNClasses)
		{
			
			currTransformList.add(cls);
		}
	}
	// The retransform call is made only when at least one class was queued.
	if(currTransformList.size() > 0)
	{
		NDAutoInstrumentation.retransformClasses(currTransformList);
	}
	
	// Pass-1 counts are cleared once selection is done; the chosen beans live on only through
	// sortedMap.
	objectSizeCountMap.clear();

	if(NDSys.getBCITrace() > 1)
	{
		NDListener.logBCITrace(Server.TestRunIDValue,"","","NDHeapProfilerManager | sortMapAndRetransformTopCls | Original sorted Map : "+sortedMap);		
	}
	}catch(Exception e)
	{
		if(NDSys.getEnableBCIErrorlog() > 0)
			NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerManager", "sortMapAndRetransformTopCls", "Exception occurred while sorting map", e);
	}
	}
	
	private static int findWhiteListClasses(List<Map.Entry<String, NDHeapProfilerSizeCountBean>> list, int topClsCaptureCount) {
		
		int count=0;
		
		for(Map.Entry<String, NDHeapProfilerSizeCountBean> entry : list) 
		{
			if(!checkIfWhiteList(entry.getKey()))
				continue;
			// The cap is checked only after the white-list test, so non-white-listed entries never
			// count against it.
			if(count >= topClsCaptureCount)
				break;
			sortedMap.put(entry.getKey(), entry.getValue());
			currTransformList.add(entry.getKey());
			count++;
		}
		
		return count ;
	}

	public static List<Map.Entry<String, NDHeapProfilerSizeCountBean>> sortMapByCount(Map<String, NDHeapProfilerSizeCountBean> map)
	{
		List<Map.Entry<String, NDHeapProfilerSizeCountBean>> list = new LinkedList<Map.Entry<String, NDHeapProfilerSizeCountBean>>(map.entrySet());

		// Collections.sort is stable, so classes with equal counts keep the map's iteration order.
		Collections.sort(list, new Comparator<Map.Entry<String, NDHeapProfilerSizeCountBean>>()
				{
			public int compare(Map.Entry<String, NDHeapProfilerSizeCountBean> o1, Map.Entry<String, NDHeapProfilerSizeCountBean> o2)
			{
				Long l1 = o1.getValue().getCount();
				Long l2 = o2.getValue().getCount();

				return l2.compareTo(l1);
			}
				});

		return list;
	}

	public static void processObjAndGetSample(Object obj)
	{    
		if (null == obj)
		{
			return ;
		}

		int intialCount = 1;
		if(captureSizeAndCount == false)
		{
			return;
		}
		
		// Uses the same name exclusions as objectInitSize, so the two passes sample the same set
		// of classes.
		if (   obj.getClass().getName().contains("java.util.HashMap") ||   obj.getClass().getName().contains("java.lang.StringBuilder") ||obj.getClass().getName().contains("java.lang.Integer")||obj.getClass().getName().contains("com.dorrerio.org.objectweb.asm") ||obj.getClass().getName().contains("java.util.HashSet")
				|| obj.getClass().getName().contains("java.util.List") || obj.getClass().getName().contains("java.util.ArrayList") || obj.getClass().getName().contains("java.lang.Throwable") || obj.getClass().getName().contains("java.lang.Thread") ||
				obj.getClass().getName().contains("com.dorrerio.ndutils") || obj.getClass().getName().contains("com.dorrerio.ndagent") || obj.getClass().getName().contains("com.dorrerio.ndasm") || obj.getClass().getName().contains("com.dorrerio.ndmain")
				|| obj.getClass().getName().contains("com.dorrerio.samples") || obj.getClass().getName().contains("com.dorrerio.ndasm7") || obj.getClass().getName().contains("com.dorrerio.ndagentlauncher") || obj.getClass().getName().contains("com.dorrerio.cavagent")
				|| obj.getClass().getName().contains("com.dorrerio.commons") )
		{
			return;
		}
		
		int id=0;
		try
		{
			// Uses the same per-thread depth guard as objectInitSize, sharing the objectInitDepth
			// array, so only the outermost allocation on a thread is recorded.
			id = (int)(Thread.currentThread().getId() % 10000);
			objectInitDepth[id]++;
			if(objectInitDepth[id] > 1)
			{
				return;
			}
			String clsName = obj.getClass().getName();
			String stack = getTrimmedStackTrace();
			int hashCode = getHashCode(stack);
			int index = getSlot(pass2Slots);
			long size = NDSysEx.getObjectSize(obj);

			// A class seen for the first time goes through the locked creation path; classes
			// already present go to the else branch below and lock only their bean.
			if (!stackTraceSizeCountMap.containsKey(clsName))
			{
				synchronized (obj.getClass())
				{
					if (!stackTraceSizeCountMap.containsKey(clsName))
					{
						NDHeapProfilerStackTracesBean ndHeapProfilerStackTracesBean = new NDHeapProfilerStackTracesBean(pass2Slots);
						Map<Integer, Integer> hashCodeStackTraceCount = new HashMap<Integer, Integer>(); 
						ndHeapProfilerStackTracesBean.setType(getType(clsName));
						ndHeapProfilerStackTracesBean.setCount(intialCount);
						ndHeapProfilerStackTracesBean.setSize(size);
						ndHeapProfilerStackTracesBean.setTotalSize(size);
						hashCodeStackTraceCount.put(hashCode, intialCount);
						addStackTrace(stack, hashCode);
						ndHeapProfilerStackTracesBean.setHashCodeStackTraceCount(hashCodeStackTraceCount);
						if (ndHeapProfilerStackTracesBean.getGraph() != null && index >= 0)
						{
							ndHeapProfilerStackTracesBean.getGraph().setCountAt(index, intialCount);
							ndHeapProfilerStackTracesBean.getGraph().setSizeAt(index, size); 
						}
						stackTraceSizeCountMap.put(clsName, ndHeapProfilerStackTracesBean);
					}
					else
					{
						NDHeapProfilerStackTracesBean stackTraceBean = stackTraceSizeCountMap.get(clsName);
						synchronized (stackTraceBean)
						{
							// A known stack hash increases both the bean totals and that hash's
							// count; with the cap reached, an allocation from a new stack changes
							// nothing.
							if(stackTraceBean.getHashCodeStackTraceCount().containsKey(hashCode))
							{
								stackTraceBean.increaseCountAndTotalSize(size);
								int hashCodeCount = stackTraceBean.getHashCodeStackTraceCount().get(hashCode);
								stackTraceBean.getHashCodeStackTraceCount().put(hashCode, hashCodeCount + intialCount);

								if (stackTraceBean.getGraph() != null && index >= 0)
								{
									stackTraceBean.getGraph().increaseCountAndSize(index, size);
								}
							}
							else if (stackTraceBean.getHashCodeStackTraceCount().size() < configuration.getMaxStackTraceCountPerClass())
							{
								//if this stackTrace hashCode is not present then add to stackTraces file and add in hashCodeSet
								stackTraceBean.getHashCodeStackTraceCount().put(hashCode, intialCount);
								addStackTrace(stack, hashCode);

								stackTraceBean.increaseCountAndTotalSize(size);

								if (stackTraceBean.getGraph() != null && index >= 0)
								{
									stackTraceBean.getGraph().increaseCountAndSize(index, size);
								}
							}
						}
					}
				}
			}
			else
			{
				NDHeapProfilerStackTracesBean stackTraceBean = stackTraceSizeCountMap.get(clsName);
				synchronized (stackTraceBean)
				{
					// Same rules as the branch above: counts are added for known hashes, new
					// hashes only while under maxStackTraceCountPerClass, and nothing otherwise.
					if(stackTraceBean.getHashCodeStackTraceCount().containsKey(hashCode))
					{
						stackTraceBean.increaseCountAndTotalSize(size);
						int hashCodeCount = stackTraceBean.getHashCodeStackTraceCount().get(hashCode);
						stackTraceBean.getHashCodeStackTraceCount().put(hashCode, hashCodeCount + intialCount);

						if (stackTraceBean.getGraph() != null && index >= 0)
							stackTraceBean.getGraph().increaseCountAndSize(index, size);
					}
					else if (stackTraceBean.getHashCodeStackTraceCount().size() < configuration.getMaxStackTraceCountPerClass())
					{
						stackTraceBean.getHashCodeStackTraceCount().put(hashCode, intialCount);
						addStackTrace(stack, hashCode);

						stackTraceBean.increaseCountAndTotalSize(size);

						if (stackTraceBean.getGraph() != null && index >= 0)
						{
							stackTraceBean.getGraph().increaseCountAndSize(index, size);
						}        			
					}
				}
			} 
		}catch(Exception e){
			// failures while sampling are ignored
		}
		objectInitDepth[id] = 0;
	}

	/**
	 * stackTraceHash spans all classes, so a stack shared by two classes is buffered for the file
	 * only once.
	 */
	private static synchronized void addStackTrace(String stack, int hashCode) 
	{
		//if this stackTrace hashCode is not present then add to stackTraces file and add in hashCodeSet 
		if(stackTraceHash.add(hashCode))
			stackTracesBuffer.append(hashCode+"="+ stack + "\n");
	}
	
	/*
	 * Description - returns the current stack trace, skipping the first 3 frames and limited to the configured depth
	 * */
	public static String getTrimmedStackTrace() throws Exception
	{
		StackTraceElement[] stackTra = Thread.currentThread().getStackTrace();
		
		// Skips the frames for Thread.getStackTrace, this method and its caller; with a depth of 5
		// and 20 frames the copy is 3 to 8, and with 6 frames it is 3 to 6, giving 3 frames.
		int to = 3 + configuration.getStackTraceDepth();
		// Arrays.toString gives the "[frame, frame]" form that is hashed and written as the
		// property value.
		StackTraceElement[] finArray = Arrays.copyOfRange(stackTra, 3, stackTra.length < to ? stackTra.length : to);
	   	
	    return Arrays.toString(finArray);
	}
	
	/*
	 * Description - this method returns hashcode of stackTrace
	 * */
	public static int  getHashCode(String str) 
	{
		// Equal stack strings always give the same hash, but two different stacks can share one;
		// when they do, they are counted together and only the first is written.
		return str.hashCode();
	}
	
	//reset before new session is started
	public static void reset()
	{
		// Pass flags are turned off first, so a sampling call racing with reset does not find a
		// pass flagged active while the maps are being emptied.
		memoryleakProfilerSessionPass1 = SESSION_OFF;
		heapProfilerSessionPass1 = SESSION_OFF;
		heapProfilerSessionPass2 = SESSION_OFF;
		stackTraceSizeCountMap.clear();
		currTransformList.clear();
		objectSizeCountMap.clear();
		sortedMap.clear();
		stackTraceHash.clear();
		ndHeapProfilerResponse = null;
		memoryLeakTopNClasses.clear();
		memoryLeakProfilerSortedString = null;
		// Writers, the stack-trace buffer and the configuration are not touched here; closeWriter
		// releases the writers.
		timer = null;
	}
	
	/**
	 * Clears the depth counters of both this class and the object tagger, so a thread left
	 * mid-call by an earlier session does not block sampling in the new one.
	 */
	public static void resetObjectInitDepth()
	{
		for(int i=0;i<objectInitDepth.length;i++)
		{
			objectInitDepth[i]=0;
		}
		for(int i=0;i<NDObjectTagger.objectInitDepth.length;i++)
		{
			NDObjectTagger.objectInitDepth[i]=0;
		}
	}
	
	// this method converts  memoryLeakProfilerSortedString into list
	public static void convertMemoryLeakProfilerDataStringToList()
	{
		// A null or empty string leaves the previous list in place; otherwise the list is
		// replaced, not merged.
		if(memoryLeakProfilerSortedString != null && !memoryLeakProfilerSortedString.isEmpty())
		{
			// A string of "a.B,c.D" becomes the list [a.B, c.D]; spaces around commas are not
			// trimmed and become part of the names.
			String[] classNames = memoryLeakProfilerSortedString.split(",");
			List<String> classNameList = Arrays.asList(classNames);
			memoryLeakTopNClasses = new ArrayList<String>(classNameList);
		}
	}

}
