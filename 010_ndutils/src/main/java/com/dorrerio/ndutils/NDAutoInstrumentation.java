package com.dorrerio.ndutils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class NDAutoInstrumentation {
	
	//Stores all the probable Methods that could be instrumented. 
	public ConcurrentHashMap<String,Counter> autoInstrMap = new ConcurrentHashMap<String,Counter>(1000);
	
	//Store FQM's of blacklisted methods. This is to save time and not process the same methods which are a part of blacklisted methods
	private Set<String> blackListfqm = new HashSet<String>();
	
	//Store constructs of all frequency counter objects to perform flowpath autoinstrumentation
  public ConcurrentHashMap<String,Counter> autoFlowpathInstrMap = new ConcurrentHashMap<String,Counter>(1000);
  
	//Stores the top list of Methods based on the auto instrumentation percentage provided. 
	public List<Counter> topAutoInstrMethodList = new ArrayList<Counter>();
	
	//Stores the list of methods that were instrumented in past but no more needed.
	public List<Counter> nonInstrumentedList = new ArrayList<Counter>();
	
	//Stores The Class names of TopInstrumented method. Used for re-transforming.
	public HashSet<String> autoInstrClassList = new HashSet<String>();
	
	//Stores the fqm of TopInstrumented method.
	public HashSet<String> autoInstrMethodList = new HashSet<String>();
	
	//Stores Number of samples taken so far in the JVM Session.
	private int sampleCount = 0;
	
	//This is the Sampling Threshold, i.e. after this many number of samples, a decision would be taken to instrument a new sets of methods.
	private static int autoInstrSampleThreshold = 120;
	
	//Percentage of the sorted top sampled list that gets instrumented.
	private static float autoInstrPct = 60.0F;
	
	// Maximum Size of autoInstrumentation Map. New methods are discarded once this size is reached.
	private static int autoInstrMapSize = 100000;
	
	//Percentage of the sorted flowpath list that is checked for un-instrumentation.
	private static float autoUnInstrPct = 80.0F;
	
	
	//Checked methods whose average duration is below this threshold are un-instrumented.
	private static int autoInstrDurationThreshold = 5;
	
	public static int getMaxMapSize(){
		return autoInstrMapSize;
	}
	
	public static void setAutoInstrMapSize(String mapSize){
		try
		{
			Integer value = Integer.parseInt(mapSize);
			autoInstrMapSize = value;
			if(getAutoInstrTraceLevel() > 0){
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoInstrMapSize value  ="+getMaxMapSize());
			}
		}catch(Exception e){
			NDListener.logBCIError(Server.TestRunIDValue, "setAutoInstrMapSize| Unable to set setAutoInstrMapSize mode. Passed value by user : "+mapSize);
		}
	}
	
	
	public static int getAutoInstrDurationThreshold(){
		return autoInstrDurationThreshold;
	}
	
	public static void setAutoInstrDurationThreshold(String autoInstrDurationThreshold){
		try
		{
			Integer value = Integer.parseInt(autoInstrDurationThreshold);
			NDAutoInstrumentation.autoInstrDurationThreshold = value;
			if(getAutoInstrTraceLevel() > 0){
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoInstrDurationThreshold value  ="+NDAutoInstrumentation.autoInstrDurationThreshold);
			}
		}catch(Exception e){
			NDListener.logBCIError(Server.TestRunIDValue, "setAutoInstrDurationThreshold| Unable to set setAutoInstrDurationThreshold mode. Passed value by user : "+autoInstrDurationThreshold);
		}
	}
	
	
	public static float getAutoInstrPct(){
		return autoInstrPct;
	}
	
	public static void setAutoInstrPct(String autoInstrPct){
		try
		{
			Float value = Float.parseFloat(autoInstrPct);
			NDAutoInstrumentation.autoInstrPct = value;
			if(getAutoInstrTraceLevel() > 0){
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoInstrPct value  ="+getAutoInstrPct());
			}
		}catch(Exception e){
			NDListener.logBCIError(Server.TestRunIDValue, "setAutoInstrPct| Unable to set setAutoInstrPct mode. Passed value by user : "+autoInstrPct);
		}
	}
	
	
	public static float getAutoDeInstrPct(){
		return autoUnInstrPct;
	}
	
	public static void setAutoDeInstrPct(String autoDeInstrPct){
		try
		{
			Float value = Float.parseFloat(autoDeInstrPct);
			NDAutoInstrumentation.autoUnInstrPct = value;
			if(getAutoInstrTraceLevel() > 0){
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoDeInstrPct value  ="+getAutoDeInstrPct());
			}
		}catch(Exception e){
			NDListener.logBCIError(Server.TestRunIDValue, "setAutoDeInstrPct| Unable to set setAutoDeInstrPct mode. Passed value by user : "+autoDeInstrPct);
		}
	}
	
	public static int getAutoInstrSampleInterval(){
		return autoInstrSampleThreshold;
	}
	
	public static void setAutoInstrSampleInterval(String autoInstrSampleInterval){
		try
		{
			int value = Integer.parseInt(autoInstrSampleInterval);
			NDAutoInstrumentation.autoInstrSampleThreshold = value;
			if(getAutoInstrTraceLevel() > 0){
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoInstrSampleInterval value  ="+getAutoInstrSampleInterval());
			}
		}catch(Exception e){
			NDListener.logBCIError(Server.TestRunIDValue, "setAutoInstrSampleInterval| Unable to set setThresholdSampleCount mode. Passed value by user : "+autoInstrSampleInterval);
		}
	}
	
	private static int autoInstrTraceLevel = 0;
	
	
	public static int getAutoInstrTraceLevel(){
		return autoInstrTraceLevel;
	}
	
	public static void setAutoInstrTraceLevel(String autoInstrTraceLevel){
		try
		{
			int value = Integer.parseInt(autoInstrTraceLevel);
			NDAutoInstrumentation.autoInstrTraceLevel = value;
			if(getAutoInstrTraceLevel() > 0){
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoInstrTraceLevel value  ="+NDAutoInstrumentation.autoInstrTraceLevel);
			}
		}catch(Exception e){
			NDListener.logBCIError(Server.TestRunIDValue, "setAutoInstrTraceLevel| Unable to set setAutoInstrTraceLevel mode. Passed value by user : "+autoInstrTraceLevel);
		}
	}

	/**
	 * Called for every stack sample taken within the JVM. This method takes care of the following functions-
	 * 1. Store the frequency list of methods visited by all threads in this sample.
	 * 2. Check if the time has come to call an instrumentation-session
	 * 3. If it is, call it
	 * @param mobj
	 */
	public void handleDebugSession(Map<Thread, StackTraceElement[]> mobj, NDASSettings asSettings){

		try{

			sampleCount++;
			int currStackDepth = 0;
		
			int exceptionWeight = asSettings.getExceptionWeight();
			int entryPointWeight = asSettings.getEntryPointWeight();
			int minStackDepth = asSettings.getMinAutoInstrStackDepth();
			
			ArrayList<String> blackListMethods = NDClassTypeConfig.blackListAutoInstrMethodList; 
			if (getAutoInstrTraceLevel() > 4)
			{
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: Blacklist size ="+blackListMethods.size());
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: minstackDepth ="+minStackDepth);
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoInstrTrace ="+autoInstrTraceLevel);
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: thresholdSampleCount ="+autoInstrSampleThreshold);
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoInstrPct ="+autoInstrPct);
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoDeInstrPct ="+autoUnInstrPct);
			}

      for (Map.Entry<Thread,StackTraceElement[]> e : mobj. entrySet())
      {
      	
      	
      	Thread threadObject = e.getKey();
        StackTraceElement[] stackTraceElements = e.getValue(); 
        currStackDepth  =  e.getValue().length;
        if( 0 == currStackDepth){
        	if (getAutoInstrTraceLevel() > 2){
        		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: Current Thread is not having any depth. ThreadName="+threadObject.getName());
        	}
        	continue;
        }
        if(minStackDepth > currStackDepth ){
        	if (getAutoInstrTraceLevel() > 2){
        		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: Current Thread's depth is less than minAutoInstrStackDepth. ThreadName="+threadObject.getName());
        	}
        	continue;
        }
        //Walk the frames from the top of the stack as long as at least 
        //'minStackDepth' frames remain, and increase the frequency counter 
        //for each method found.

        int maxPrevExitMethods = asSettings.getEntryPointWeight();
        int maxPrevExcepMethods = asSettings.getExceptionWeight();
        
        
        // A frame is counted only while at least minStackDepth frames remain at or below it; with
        // depth 10 and minimum 4, frames 0 to 6 are counted and the bottom three are skipped.
        for( int i = 0 ;i  < currStackDepth && currStackDepth - i >= minStackDepth  ;i++) {
        	
          StackTraceElement ste = stackTraceElements[i];
          String className = ste.getClassName();
          String methodName = ste.getMethodName();
          String fqm = className +"."+methodName;
          
          if (getAutoInstrTraceLevel() > 2 ){
        		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: className found="+className+"methodName="+methodName);
        	}
          
          boolean isBlackList = false;
          //First look up the Big huge data structure for all possible instrumentation methods.
          Counter countObj = autoInstrMap.get(fqm);
          //This is the first Visit of this exact method. So create a new Object.
          if (null == countObj){
        	  //Let us first see if this method belongs to the Blacklist blacklistfqm or 
        	  //it is present in a blacklist package. 
        	  
        	  
        	  if (blackListfqm.contains(fqm)){
        		  //This fqm is already present in the blacklist. Hence, never possible to be instrumented further. Continue
        		  //with the process for the next stack element in the stack trace.
        		  continue;
        	  }
        	  //Go over the blacklist methods and see if this method starts with any of the blacklisted method. If it is, 
        	  //discard it. But this costly operation needs to be done only first hit. After that, it will be captured by the 
        	  //previous check, by going in a fast lane!
        	  for (String blm: blackListMethods){
        		  // Prefix match, so an entry that is a bare package or class name blacklists
        		  // every method under it.
        		  if (fqm.startsWith( blm)){
        			  isBlackList = true;
        			  blackListfqm.add(fqm);
        			  break;
        		  }
        	  }
        	  if (isBlackList){
        		  //as this method is blacklisted, the following code section is not executed, but
        		  //the for loop is executed for the next stack frame in the current thread.
        		  continue;
        	  }
        	  
        	  // The size check and the put that follows are two separate steps, so concurrent
        	  // callers could push the map slightly past autoInstrMapSize.
        	  if(autoInstrMap.size()>= autoInstrMapSize){
        		  //Map is full. Keep counting the existing methods but dont add any new method.
        		  if (getAutoInstrTraceLevel() > 1 ){
        	        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleDebugSession: autoInstrMapSize  Map Size reached. discarding Method="+fqm);
        	        }
        		  //Dont ever allow the map size to get bigger. Just discard this method and let the stack be processed.
        		  continue;
        	  }
        	  
        	  countObj = new Counter(fqm);
        	  autoInstrMap.put(fqm, countObj);
	        			
		        	  // Any class whose name contains "Exception" or ends in "Error" counts as an
		        	  // exception class, whatever its actual type.
		        	  if (className.contains("Exception") || className.endsWith("Error") ){
		        		  countObj.isExceptionClass = true;
		        	  }
	        	  //Entry, DB, NoSQL, exception and Play classes are treated as exit points.
	        	  if ( NDClassTypeConfig.isClassEntry(className) ||  NDClassTypeConfig.isDBClass(className) || NDClassTypeConfig.isNoSQLClass(className) || NDClassTypeConfig.isClassExceptionType(className) ||  NDClassTypeConfig.isPlayClass(className)){
	        		  countObj.isExitPoint = true;  
	        	  }   
	        	  if (getAutoInstrTraceLevel() > 2 )
	        	  {
	        		  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoInstrument - Found New FQM "+fqm);
	        	  }
	          }
	          //Exception and exit point frames get their configured weight, all others a plain count.
	
	          if (countObj.isExceptionClass && 0 <= --maxPrevExcepMethods){
	        	  countObj.incrementWeight(exceptionWeight);
	          }else if (countObj.isExitPoint && 0 <= --maxPrevExitMethods){
	        	  countObj.incrementWeight(entryPointWeight);	        	
	          }else {
	        	  countObj.incrementCount();
	          }

        }
      }//end of for mobj
			
      
			// A decision round runs once every autoInstrSampleThreshold samples; with the default
			// 120 it runs at samples 120, 240 and so on. A threshold of zero makes this modulo
			// throw, and the outer catch only logs it.
			if( 0 == sampleCount % autoInstrSampleThreshold){
				if (getAutoInstrTraceLevel() > 0 ){
        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Calling startAutoInstrumentation "+sampleCount+"thresholdSampleCount  "+autoInstrSampleThreshold+" sampleCount % thresholdSampleCount"+(sampleCount % autoInstrSampleThreshold));
        }
				startAutoInstrumentation();
			}
			
			// Resets before the increment at the top of the next call could overflow to a negative
			// count. The modulo phase restarts from zero after the reset.
			if(sampleCount == Integer.MAX_VALUE)
				sampleCount=0;
			
		}catch(Exception e){
			NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumenatation", "calling handleDebugSession", "Exception occured, : ",e);
		}

	}
	/**
	 * Returns a sorted copy of the sampled methods, used to pluck the top values for instrumentation.
	 */
	public List<Counter> getCurrentTopFreqMethodList(){
		
		List<Counter> currentTopMethods = new ArrayList<Counter>(autoInstrMap.values());
		
		
		if (getAutoInstrTraceLevel() > 1 ){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "  AutoInstrMap :" +autoInstrMap.size() + " Values :  "+ autoInstrMap.toString() );
    }
		// Order comes from Counter's compareTo; the instrument and un-instrument loops take the
		// leading elements as the top of the list.
		Collections.sort(currentTopMethods);
		return currentTopMethods;

	}
	public List<Counter> getCurrentFlowpathTopFreqMethodList(){
		
		List<Counter> currentTopMethods = new ArrayList<Counter>(autoFlowpathInstrMap.values());
		
		if (getAutoInstrTraceLevel()> 1 ){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "   AutoFlowpathInstrMap :" +autoFlowpathInstrMap.size() + " Values :  "+ autoFlowpathInstrMap.toString() );
    }
		Collections.sort(currentTopMethods);
		return currentTopMethods;

	}
	/**
	 * Picks the top sampled methods to instrument and, from the flowpath list, the methods 
	 * with a low average duration to un-instrument. The affected classes are then retransformed.
	 */
  public void startAutoInstrumentation() {
  	List<Counter> methodsToInstrument = new ArrayList<Counter>();
  	List<Counter> methodsToUninstrument = new ArrayList<Counter>();

  	List<Counter> currentToplist =  getCurrentTopFreqMethodList();
  	List<Counter> currentFlowpathToplist =  getCurrentFlowpathTopFreqMethodList();
  	HashSet<String> classesToRetransform = new HashSet<String>(); 
  	
  	if (getAutoInstrTraceLevel()>1 ){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "currentToplist LIST :Having size   :  " + currentToplist.size() + " Values : "+ currentToplist.toString() );
		}
  	if (getAutoInstrTraceLevel()>1 ){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "currentFlowpathToplist LIST :Having size   :  " + currentFlowpathToplist.size() + "  Values : "+ currentFlowpathToplist.toString() );
		}
  	
  	// Truncates toward zero: 7 methods at 60% gives 4.2, so 4 are taken. Fewer than 2 methods at
  	// 60% gives 0, and nothing is instrumented.
  	int currentToplistInstrSize =   (int) ( (float) currentToplist.size()* (autoInstrPct / 100) );
  	
    	//Instrument X % of Top Sampled list.
    	for (int i= 0; i < currentToplistInstrSize  ;i++){
    		Counter counter = currentToplist.get(i);
        // List contains uses Counter equality, so a method already picked in an earlier round is
        // not added twice.
        if(!topAutoInstrMethodList.contains(counter)){
            methodsToInstrument.add(counter);
  				if (getAutoInstrTraceLevel() > 2 ){
  					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding method to instrument  in methodsToInstrument = "+counter.getFqm());
  				}
        }	
      }
    	
    	int totalInstrMethods = currentFlowpathToplist.size();
    	// With 10 flowpath methods at 80%, the first 8 are checked; a percentage above 100 would
    	// index past the end of the list.
    	int checkPctToUnInstr = (int) ( (float) totalInstrMethods * (autoUnInstrPct / 100) );
    	for (int i= 0 ; i < checkPctToUnInstr ;i++){
    		Counter methodCnt = currentFlowpathToplist.get(i);
    		boolean discard = false;
    		// Methods configured as entry, log, thread or exception points are never
    		// un-instrumented, whatever their duration.
    		if(NDClassTypeConfig.MethodEntryMap.contains(methodCnt.getFqm()) || NDClassTypeConfig.PlayMethodEntryMap.contains(methodCnt.getFqm()) || NDClassTypeConfig.LogMethodEntryMap.contains(methodCnt.getFqm()) || NDClassTypeConfig.ThreadMethodEntryMap.contains(methodCnt.getFqm()) || NDClassTypeConfig.ExceptionMethodEntryMap.contains(methodCnt.getFqm()) || NDClassTypeConfig.CustomLogMethodEntryMap.contains(methodCnt.getFqm()) || NDClassTypeConfig.CustomExceptionMethodEntryMap.contains(methodCnt.getFqm()))
      		discard = true;
      	if(discard == false){
      			// Integer division, so an average of 4.9 becomes 4. A zero count throws
      			// ArithmeticException, which is not caught here.
      			int avgDuration = methodCnt.getDuration()/methodCnt.getCount();
	      		if(avgDuration < getAutoInstrDurationThreshold()){
	      			//too cheap on average to keep instrumented
	      			methodsToUninstrument.add(methodCnt);
	      			// The same removed flag is also set by performAutoInstrumentation for added
	      			// methods, so it alone does not tell additions from removals.
	      			methodCnt.setMethodRemoved(true);
	      			if(autoInstrTraceLevel > 3 )
		    				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "FQM for Flag in removing" + methodCnt.getFqm());
	      		}
      	}
    	}
    	
    	if(getAutoInstrTraceLevel()>1 ){
  			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "  UnInstrument Methods   "+methodsToUninstrument.size()+"----Values----"+methodsToUninstrument.toString() );
  		}
    	// Instrumentation runs first, so a method chosen for both lists ends with its fqm removed
    	// from autoInstrMethodList by the loop below.
    	performAutoInstrumentation(methodsToInstrument, classesToRetransform);
  		
    	for(Counter countobj : methodsToUninstrument){
    		String fqm = countobj.getFqm();
  			// The flowpath fqm is expected to carry a signature starting at '('; without one,
  			// indexOf returns -1 and substring throws.
  			fqm  = fqm.substring(0, fqm.indexOf('('));
  			// The class name is everything before the last dot of the signature-free fqm.
  			String className = fqm.substring(0, fqm.lastIndexOf("."));
  			autoInstrMethodList.remove(fqm);
        classesToRetransform.add(className);
        if(!nonInstrumentedList.contains(countobj)){
        	nonInstrumentedList.add(countobj);
        }
        
    	}
    	if (getAutoInstrTraceLevel() > 0)
    	{
    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Instrumented List for the \n");
    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoInstrument - AutoInstrClassList SIZE :"+ autoInstrClassList.size() + "----Values----"+autoInstrClassList.toString());
    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoInstrument - AutoInstrMethodList SIZE :"+ autoInstrMethodList.size()+ "----Values----"+autoInstrMethodList.toString());
    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Considered Lists for the \n");
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoInstrument - topAutoInstrMethodList FOUND "+" SIZE :" + topAutoInstrMethodList.size()+"VALUES "+topAutoInstrMethodList.toString());
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Un-Instrumented List\n");
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoInstrument - nonInstrumentedList FOUND  SIZE: "+ nonInstrumentedList.size()+"VALUES "+nonInstrumentedList.toString());
      }
  		
  		try	{

  			// Classes are retransformed only after both lists have been applied, so each class is
  			// retransformed once per round even if it gains and loses methods.
  			retransformClasses(classesToRetransform);
  			
  		}catch(Exception e){
  			NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumenatation", "calling startAutoInstrumentation", "Exception occured: ",e);
  		}
  }
  
  public void performAutoInstrumentation(List<Counter>  methodsToInstrument, HashSet<String> classesToRetransform) {
  	if (getAutoInstrTraceLevel()>4 ){
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoInstrument - methodsToInstrument FOUND "+methodsToInstrument.size());
		}
		
  	for (int i=0; i< methodsToInstrument.size(); i++){
  		Counter counterObj = methodsToInstrument.get(i);
  		topAutoInstrMethodList.add(counterObj);
  		String fqm = counterObj.getFqm();
  		// The class name is the fqm up to its last dot; an fqm with no dot would throw here.
  		String className = fqm.substring(0, fqm.lastIndexOf("."));
  		if (getAutoInstrTraceLevel()>4){
  			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "FQM ADDED"+className);
  		}
  		autoInstrMethodList.add(fqm);
      autoInstrClassList.add(className);  	
      counterObj.setMethodRemoved(true);
      if(autoInstrTraceLevel > 3)
        {
      	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "FQM for Flag in adding" + counterObj.getFqm());
        } 
      classesToRetransform.add(className);

  	}
  	
  	
  }
  
  /**
   * currentClassList is emptied as each class is found, so the caller's set is consumed; names
   * never loaded are left in it.
   */
  private static void retransformClasses(HashSet<String> currentClassList) throws UnmodifiableClassException{
  	if(null==currentClassList || currentClassList.size()==0){
  		if(autoInstrTraceLevel > 0)
  			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without retransforming as no change found in classes provided for autoInstrumentation");
  		return;
  	}
  	
  	Class [] c = NDSys.instrumentation.getAllLoadedClasses();
  	for(int i=0;i<c.length;i++){
  		try{
  			if(currentClassList.contains(c[i].getName())){
  					// Retransformation is done one class at a time, so one unmodifiable class is
  					// logged and skipped without stopping the rest.
  					NDSys.instrumentation.retransformClasses(c[i]);
  					currentClassList.remove(c[i].getName());
  					if(autoInstrTraceLevel > 1)
  						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AutoInstrumentation Retransforming : "+c[i].getName() + " is retransformed successfully.");
  				}
  			// Stops scanning all loaded classes as soon as every requested name has been
  			// retransformed.
  			if(currentClassList.size()==0)
  				break;
  		}catch(Exception ex){
  			NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "retransformClasses","Exception occured, while transforming thread class : " + c[i].getName(),ex);
  		}catch(Error e){
  			NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDAutoInstrumentation ,Error while retransforming. ClassName :  "+c[i].getName()+" Error - "+e);
  		}
  	}
  	return;
  }
  
  public static void dumpInstrumentationLists() {
  	try {
	  	// Dumps the instance held by NDSys, not this one; the static method has no instance of its
	  	// own.
	  	NDAutoInstrumentation autoInstrumentation = NDSys.ndAutoSensorUsingStackTrace.getAutoInstrumentation();
	  	List<Counter> topAutoInstrMethodList = autoInstrumentation.topAutoInstrMethodList;
		  HashSet<String> autoCurrInstrMethods = autoInstrumentation.autoInstrMethodList;
		  List<Counter> nonInstrumentedList = autoInstrumentation.nonInstrumentedList;
		  String currFile = NDSys.getNDHome() +"/config/"+"InstrumentationInfo_"+NDSettings.ndBCISettings.getAppName()+".txt";
		  File f = new File(currFile);
			if(f.exists()) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File already exits - hence removing" + currFile);
				f.delete();
			}
			currFile = NDSys.getNDHome() +"/config/"+"InstrumentationInfo_"+NDSettings.ndBCISettings.getAppName()+".txt";
			// The XML profile is written from the same method set before the text report, and any
			// IO failure there is logged inside that call.
			getInstrProfileForInstrumentedMethods(autoCurrInstrMethods);
			FileWriter writer = new FileWriter(currFile); 
			// The headers have no line breaks, so each header and its dashes share one line with
			// the following text.
			writer.write("--------------------------------------------------------------");
			writer.write("Total Instrumented Methods :" + autoCurrInstrMethods.size());
			writer.write("--------------------------------------------------------------");
			writer.write("\n");
			writeAutoInstrList(autoCurrInstrMethods, writer);
			writer.write("\n");
			writer.write("\n");
			writer.write("--------------------------------------------------------------");
			writer.write("Total Considered Methods : " + topAutoInstrMethodList.size());
			writer.write("--------------------------------------------------------------");
			writer.write("\n");
		  writeAutoInstrList(topAutoInstrMethodList, writer);
		  writer.write("\n");
		  writer.write("\n");
		  writer.write("--------------------------------------------------------------");
	  	writer.write("Total removed Methods : " + nonInstrumentedList.size());
	  	writer.write("--------------------------------------------------------------");
	  	writer.write("\n");
	  	writeAutoInstrList(nonInstrumentedList, writer);
	  	writer.flush();
	  	writer.close();
  	}catch(IOException e){
  		NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "dumpInstrumentationLists","Exception occured, while dumping List : ", e);
  	}
  	
  }
  
 /**
  * Builds an instrumentation profile grouped by package, then class, then method, with method ids
  * counted from 1 in sorted order.
  */
 public static void getInstrProfileForInstrumentedMethods(HashSet<String> autoCurrInstrMethods){
 	String currFile = NDSys.getNDHome() +"/config/"+NDSettings.ndBCISettings.getTierName()+".xml";
 	
	FileWriter fw = null;
	try {
		File f = new File(currFile);
		if(f.exists()) {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File already exits - hence removing" + currFile);
			f.delete();
		}
		fw = new FileWriter(currFile); 
		String pkg = null; String cls = null; String method = null; String name = null;
		String prevpkg = null; String prevcls = null;
		int id = 1;
		Boolean firstpkgIns = false; Boolean firstclsIns = false;
		Boolean clsIns = false;
		Boolean checkInput = false;
		Boolean pkgLevelIns = false; Boolean clsLevelIns = false;
		Boolean pkglevel = false;
		// The TreeSet sorts and deduplicates names, so every method of one class, and every class
		// of one package, arrives together; the close-tag logic depends on this.
		SortedSet<String> lines = new TreeSet<String>();
		
		/* Remove invalid methods from list */
		for (String line: autoCurrInstrMethods) {
			line = line.trim();
			// Constructors and static initialisers are left out of the profile, as are blank
			// entries.
			if(!line.isEmpty() && line.charAt(0) != ' ' && !line.contains("<init>") && !line.contains("<clinit>")) {  
				checkInput = true;	
				lines.add(line);
			}
		}
		
		// With no valid method the file is created but stays empty: no header, no closing tags.
		if(checkInput)
		fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><instrumentationprofile>\n");
		
		Iterator itr = lines.iterator();
  		while(itr.hasNext()) {
			Boolean methodLevelIns = false;
  			String linetmp = (String)itr.next();
			int lastDotIdx = linetmp.lastIndexOf('.'); 
			name = linetmp.substring(0, lastDotIdx);
			// Assumes at least two dots, package.Class.method; a name without a package makes
			// lastIndexOf return -1 and substring throw.
			pkg = name.substring(0, name.lastIndexOf('.'));
			cls = name.substring(name.lastIndexOf('.')+1);
			if(!pkg.equals(prevpkg)) {
				pkgLevelIns = false;
				prevcls = null;
			}
			// pkgLevelIns and clsLevelIns are never set true in the shown code, so these skips do
			// not fire and each method gets its own element.
			if(pkgLevelIns && pkg.equals(prevpkg)){
				pkglevel = true;
				continue;
			}
			else if(clsLevelIns && cls.equals(prevcls))
				continue;
			method = linetmp.substring(lastDotIdx+1);
			method = method.trim();
			pkglevel = false;
			methodLevelIns = true;
			// A class element is closed before a new class starts, and always before a package
			// change, since prevcls is cleared when the package changes.
			if(firstclsIns) {
				if(cls.equals(prevcls) && pkgLevelIns)
					fw.write("</class>\n");
				if(!cls.equals(prevcls) && pkglevel)
					fw.write("</class>\n");	
				if(!cls.equals(prevcls) && !pkglevel && !pkgLevelIns) {
					fw.write("</class>\n");
				}
			}
			// The previous package is closed only once one has been opened.
			if(firstpkgIns && !pkg.equals(prevpkg)) {
					fw.write("</package>\n");
			}
			if(!pkg.equals(prevpkg)) {
				fw.write("<package>\n");
				fw.write("<name>" + pkg +"</name>" + "\n");
				fw.write("<instrument>yes</instrument>\n");
				firstpkgIns = true;
				prevpkg = pkg;
				if(pkgLevelIns) {
					continue;
				}
			}
			if(!cls.equals(prevcls)){
				fw.write("<class>\n");
				fw.write("<name>" + cls +"</name>" + "\n");
				fw.write("<instrument>yes</instrument>\n");
				fw.write("<type>class</type>\n");
				prevcls = cls;
				firstclsIns = true;
				clsIns = true;
			}
			if(methodLevelIns) {
				fw.write("<method>\n");
				fw.write("<name>" + method +"</name>" + "\n");
				fw.write("<instrument>yes</instrument>\n");
				fw.write("<id>" + id + "</id>" +"\n");
				fw.write("</method>\n");
				id++;
			}	
  		}
  		// Closes the last open class; the last package and the root element are closed only when
  		// some input was written.
  		if(clsIns && !pkglevel  && !pkgLevelIns)
  			fw.write("</class>\n");
  		if(checkInput) {
  		fw.write("</package>\n");
  		fw.write("</instrumentationprofile>");
  		}
	}catch(IOException e){
    NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "getInstrProfileForInstrumentedMethods","Error in generating xml for selected instrumented list", e);
  }finally{
    if(fw != null){
      try{
        fw.close();
      }catch(IOException e){
        NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumentation", "getInstrProfileForInstrumentedMethods","Error in closing xml file", e);
      }
    }
  }
 	return;
 }
  
  /**
   * One "fqm :count" line per counter, in list order.
   */
  private static void writeAutoInstrList(List<Counter> currList, FileWriter fw) throws IOException{
  	for (Counter counter:currList) {
  		fw.write(counter.getFqm() + " :" +counter.getCount() + "\n");
		}
  }
  
  private static void writeAutoInstrList(Set<String> currList, FileWriter fw) throws IOException{
  	for (String fqm:currList) {
  		fw.write(fqm + " \n");
		}
  }
  
  

}
