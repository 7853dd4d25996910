package com.dorrerio.ndutils;

import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NDInterfaceProcessor {
	
	public static ConcurrentHashMap<String, Byte> currentInterfaceMap = new ConcurrentHashMap<String, Byte>();
	public static ConcurrentHashMap<String,String> currInstrClassInterfaceMap = new ConcurrentHashMap<String,String>();
	public static ConcurrentHashMap<String, Byte> previousMap = new ConcurrentHashMap<String, Byte>();
	public static ConcurrentHashMap<String, Byte> addedMap = new ConcurrentHashMap<String, Byte>();
	public static ConcurrentHashMap<String, Byte> removedMap = new ConcurrentHashMap<String, Byte>();
	public static boolean isInterfacesTargeted = false;
	public static byte interfaceTraceLevel = 0;
	
	public static boolean updateCollectionOfInterfaces() {
		
		if(isInterfacesTargeted == false) {
			if(interfaceTraceLevel > 0)
		    NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation : Interface Instrumentation found disabled, so clearing all list of interfaces from BCI memory.");
		    previousMap.clear();
		    if(currentInterfaceMap.size() > 0) {
		    	removedMap.putAll(currentInterfaceMap);
		    	manageRemovedMap();
		    }
		    currentInterfaceMap.clear();
		    addedMap.clear();
		    removedMap.clear();
		    return false;
		}
		
		// When enabled, the last run's targeted set becomes previousMap and the working maps are
		// emptied. parseInterfaceFile then rebuilds currentInterfaceMap, and the diff against
		// previousMap decides what to add or remove.
		previousMap.clear();
		previousMap.putAll(currentInterfaceMap);
		NDListener.logBCITrace(Server.TestRunIDValue, "","", "prevMap size = " + previousMap.size());
		currentInterfaceMap.clear();
		addedMap.clear();
		removedMap.clear();
		return true;
	}

	public static void processInterfaceList(String[] interfaceList) {
		
		try {
			
			//Here  1st updating collcetion of interfaces. it check is targe interface comes enable or disable. And also updating with previous interfaces list with total targeted 
			//list from interfacefile.txt
			boolean isEnabled = updateCollectionOfInterfaces();
			if(isEnabled == false) {
				NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation : Interface Instrumentation found disabled, so returning here without further processing.");
			    return;
			}
			
			//check valid list if file comes modified or null
			if(null == interfaceList)
			{
				NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation : InterfaceList is null, so returning without processing entry point file.");
				return;
			}
			
			//Parse the targeted interface lines (interface|mode, '#' for comments)
			parseInterfaceFile(interfaceList);
			//Find out newly added enable and disable interfaces by comparing with previous list
			handleRemovedOrAddedLines();
			//just show all current , prev, arrayList added and removed
			showAllMonitoringMethodsInsideList();
			//if classes are already loaded and it's transform ed so we have to retransform the class
			manageRemovedMap();
			//start adding if some new interface get enabled
			manageAddedInterfaces();

		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue,"NDEntryPointsProcessor", "handleEntryPoints", "Exception in parsing entry points", e);
		}
	}
	
	private static void manageRemovedMap()
	{
		// Classes are chosen through currInstrClassInterfaceMap, which manageAddedInterfaces and
		// isCurrClassImplementingTargetedInterface fill.
		ArrayList<String> allToRetRansformClasses = new ArrayList<String>();
		//if currentMap and removed map matches then just retransform
		Iterator<Map.Entry<String, String>> currIter = currInstrClassInterfaceMap.entrySet().iterator();
		while(currIter.hasNext())
		{
			Map.Entry<String, String> entry = currIter.next();
			String currClass = entry.getKey();
			String currIterface = entry.getValue();
			if(removedMap.containsKey(currIterface))
			{
				//get the interface and check in removed map then only put in list.
				allToRetRansformClasses.add(currClass);
			}
		}
		
		//To get all loaded classes , if current is present in allTargeted arraylist just retransform it currently loaded 
		Class[] allLoadedClasses = NDSys.instrumentation.getAllLoadedClasses();
		for (Class currLoadedClass : allLoadedClasses) 
		{
			
			String nameOfCurrClass = currLoadedClass.getName().trim();//get current class name
			// Only classes that are loaded now can be retransformed. Recorded classes that are not
			// loaded are skipped.
			if(allToRetRansformClasses.contains(nameOfCurrClass))
			{
				Byte instrFlagObj = NDInstrumentManager.currInstrClassMap.get(nameOfCurrClass);//Check if current class is instrumented 
				byte instrFlag = (instrFlagObj == null) ? 0 : instrFlagObj.byteValue();
			 	 // Bit 4 is the mark that isCurrClassImplementingTargetedInterface sets for
			 	 // interface-driven instrumentation. Classes without it are left alone.
			 	 if((instrFlag & NDInstrumentManager.ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE) == NDInstrumentManager.ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE){
			 	     try {
				    	// The flag is reset to 0 before the retransform, so the transformer no
				    	// longer sees this class as interface-targeted while it is rewritten.
				    	NDInstrumentManager.currInstrClassMap.put(nameOfCurrClass, NDInstrumentManager.ND_INSTR_LEVEL_OFF);//reset the instrumented flag to 0
				      	NDSys.instrumentation.retransformClasses(currLoadedClass);
				      } catch (UnmodifiableClassException e) {
						e.printStackTrace();
					}catch(Exception e) {
				      	NDListener.logBCITrace(Server.TestRunIDValue, "","", "Error while retransforming. ClassName : " + currLoadedClass.getName() + " Exception - " + e);
				    }catch(Error e) {
				    	NDListener.logBCITrace(Server.TestRunIDValue, "","", "Error while retransforming. ClassName :  " + currLoadedClass.getName() + " Error - " + e);
				    }
				  }
			}
		}
	}
	
	private static void handleRemovedOrAddedLines()
	{
		Iterator<Map.Entry<String, Byte>> currIter = currentInterfaceMap.entrySet().iterator();
		Iterator<Map.Entry<String, Byte>> prevIter = previousMap.entrySet().iterator();
		
		// added = in currentInterfaceMap but not in previousMap. removed = in previousMap but not
		// in currentInterfaceMap. Only mode 1 lines enter currentInterfaceMap, so an interface
		// that was enabled before and is now listed with another mode also ends up in removedMap.
		while(currIter.hasNext())
		{
			Map.Entry<String, Byte> emtry = currIter.next();
			String currInterface = emtry.getKey();
			byte mode = emtry.getValue().byteValue();
			Byte isPresent = previousMap.get(currInterface);
			if(null == isPresent) //if not present in previous then add in newly added interface map
			{
				//add in addedMap
				addedMap.put(currInterface,mode);
			}
		}
		
		while(prevIter.hasNext())
		{
			Map.Entry<String, Byte> emtry = prevIter.next();
			String prevInterface = emtry.getKey();
			byte prevMode = emtry.getValue().byteValue();
			Byte isPresent = currentInterfaceMap.get(prevInterface);
			if(null == isPresent) //if not present in current map then add in removed interface map
			{
				//add in removed map
				removedMap.put(prevInterface,prevMode);
			}
		}
	}
	
	/**
	 * Retransforms every loaded class that implements one of the targeted interfaces and remembers which interface it implements.
	 */
	 public static void manageAddedInterfaces(){
			try{
				NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation : manageAddedInterfaces started......");
				//get all loaded classes
				Class[] allLoadedClasses = NDSys.instrumentation.getAllLoadedClasses();
				NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation : Total loaded classes " + allLoadedClasses.length + " total num of targeted interface is " + currentInterfaceMap.size());
				
				//take each class in loaded classes & check it contain any of the targeted interface
				for (Class currCl : allLoadedClasses) {
					String rte = currCl.getName().toString();
					try{//rte is class name
						NDListener.logBCITrace(Server.TestRunIDValue, "","" , "InterfaceInstrumentation : classname is " + rte);
						// Names without a dot, such as default-package classes, are never
						// considered. This matches the check in
						// isCurrClassImplementingTargetedInterface.
						if(rte.indexOf(".") == -1)
						{
							NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation : continue");//class name without a dot(.) is ignored
						}else{
							// getInterfaces returns only the interfaces the class declares
							// directly. A class that inherits a targeted interface only through a
							// superclass or a super-interface is not matched here.
							Class[] allInterfaces = currCl.getInterfaces();//get all the interface implemented by curr class
							if(null != allInterfaces)
							{
								int length = allInterfaces.length;
								if(length != 0)
								{
									//for each interface check if it's in tartgeted interface list of interface map 
									int lastIdx = 0;
									for (Class currInterface : allInterfaces) {
										try{
											String nameOfInterface = currInterface.getName();//getting name of each interface
											NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation : checking current interface if taregted : " + nameOfInterface);
											if(currentInterfaceMap.containsKey(nameOfInterface))
											{
												NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation : Current class implementing targeted interface : " + nameOfInterface + " ,so current class : " + rte  +" retransformed.");
												try {
													// A failed retransform is only logged. The class is
													// still recorded below, so a later removal will
													// still try to restore it.
													NDSys.instrumentation.retransformClasses(currCl);
												}catch(Exception e) {
											 	   NDListener.logBCITrace(Server.TestRunIDValue, "","", "Error while retransforming. ClassName : " + currCl.getName() + " Exception - " + e);
												}catch(Error e) {
											 	    NDListener.logBCITrace(Server.TestRunIDValue, "","", "Error while retransforming. ClassName :  " + currCl.getName() + " Error - " + e);
												}
												// Only the first matching interface is recorded per
												// class. The break stops the scan, so a class
												// implementing two targeted interfaces is linked to
												// whichever getInterfaces lists first.
												currInstrClassInterfaceMap.put(rte, nameOfInterface);//put curr class and targeted intergace implemented by 
												break;
											}  
										}catch(Exception e){
											//continue iterating 
										}
										// This counter stops the loop once every declared
										// interface has been checked, including when a check
										// threw.
										lastIdx++;
										if(lastIdx >= length)
										break;
									}
								}else{
									NDListener.logBCITrace(Server.TestRunIDValue, "","","InterfaceInstrumentation : Ignoring due to no interfaces fr curr class " + rte);
								}
							}else{
								NDListener.logBCITrace(Server.TestRunIDValue, "","","InterfaceInstrumentation : Ignoring due to no interfaces fr curr class " + rte);
							}
						}
					}catch(Exception e){
						NDListener.logBCITrace(Server.TestRunIDValue, "","","InterfaceInstrumentation : Exception for current class " + rte);
					}
				}
			}catch(Exception e){
			}
		}
		private static void parseInterfaceFile(String[] interfaceList) {
		    NDListener.logBCITrace(Server.TestRunIDValue, "","","InterfaceInstrumentation : parseInterfaceFile called:  length: " + interfaceList.length);
		    for(String interfaceLine : interfaceList)
		    {
		      try
		      {
		       // Empty lines, '#' comments and lines without a dot are rejected before splitting.
		       // An interface name therefore needs a package.
		       if(interfaceLine.length() == 0 || interfaceLine.startsWith("#") || !interfaceLine.contains(".")) {   
 	             NDListener.logBCITrace(Server.TestRunIDValue, "","","InterfaceInstrumentation : invalid line found inside NDInterfaceFile.txt, current line : " + interfaceLine);
	           }else {
	             // A line must be exactly "name|mode". For example, "com.a.Svc|1" gives interface
	             // "com.a.Svc" and mode 1. "com.a.Svc" alone or "a.B|1|x" is skipped.
	             String[] fields = interfaceLine.split("\\|");
	             if (fields.length != 2) {  
                  //invalid input
					 if(NDSys.getBCITrace() > 5)
					 	NDListener.logBCITrace(Server.TestRunIDValue, "","","InterfaceInstrumentation : Invalid line found inside NDInterfaceFile.txt, current line : " + interfaceLine);
				   }else {
				      String interfaceStr = fields[0].toString().trim();
				      // Byte.decode also accepts hex and octal forms such as "0x1". A non-number
				      // or a value outside -128..127 throws, and the catch below skips only this
				      // line.
				      byte interfaceMode = (Byte.decode(fields[1].toString().trim())).byteValue();
				      NDListener.logBCITrace(Server.TestRunIDValue, "","","InterfaceInstrumentation : Valid interface line found checking interfaceLine: " + interfaceLine + " where interface is " + interfaceStr +  " mode is " + interfaceMode);
				      // Only mode 1 targets the interface. Any other value is treated as disabled
				      // and is kept out of currentInterfaceMap.
				      if(interfaceMode == 1)
				      {
				    	 //Add in targeted map as it is enabled currently, check for previous instrumented or not and add in newlymap accordingly
				     	 currentInterfaceMap.put(interfaceStr, interfaceMode);
				     	 if(checkForPrevStatusOfCurrInterface(interfaceStr,true))
				     	 {
				     		//add it in the added map
				     		addedMap.put(interfaceStr,interfaceMode);
				     	 }
				      }else{
				    	  	//Interface mode is not 1 so check if it's prev instrument or not
				    	    if(checkForPrevStatusOfCurrInterface(interfaceStr,false))
				    	    {
				    	    	//add to remove map
				    	    	removedMap.put(interfaceStr,interfaceMode);
				    	    }
				      }
				   }
			  } 
		      }catch(Exception e){
		    	  NDListener.logBCIError(Server.TestRunIDValue,"NDInterfaceProcessor", "parseInterfaceFile", "Exception in parsing interface file. Skipping current line: " + interfaceLine, e);
		      }
		    }
	   }
	   private static void showAllMonitoringMethodsInsideList(){
			//currentMethodMap
			  NDListener.logBCITrace(Server.TestRunIDValue, "","","Number of currentInterfaceMap for the current test = " + currentInterfaceMap.size());
				   Iterator<Map.Entry<String, Byte>> currIter = currentInterfaceMap.entrySet().iterator();
				   while(currIter.hasNext())
				   {
					   Map.Entry<String, Byte> emtry = currIter.next();
					   NDListener.logBCITrace(Server.TestRunIDValue, "","","currentInterfaceMap | current Interface = " + emtry.getKey() + " Alias name = " + emtry.getValue());
				   }
			 
			   //previousMethodMap
			   NDListener.logBCITrace(Server.TestRunIDValue, "","","Number of Interfaces for the previous test = " + previousMap.size());
			   Iterator<Map.Entry<String, Byte>> prevIter = previousMap.entrySet().iterator();
			   while(prevIter.hasNext())
			   {
				   Map.Entry<String, Byte> emtry = prevIter.next();
				   NDListener.logBCITrace(Server.TestRunIDValue, "",""," previousMap | current interface = " + emtry.getKey() + " mode = " + emtry.getValue());
			   }
			   
				   NDListener.logBCITrace(Server.TestRunIDValue, "","","Number of added interfaces = " + addedMap.size());
				   Iterator<Map.Entry<String, Byte>> addedIter = addedMap.entrySet().iterator();
				   while(addedIter.hasNext())
				   {
					   Map.Entry<String, Byte> emtry = addedIter.next();
					   NDListener.logBCITrace(Server.TestRunIDValue, "","","addedMonitoringMethodList |  current Interface = " + emtry.getKey() + " Alias name = " + emtry.getValue());
				   }
				   NDListener.logBCITrace(Server.TestRunIDValue, "","","Number of removed Interfaces = " + removedMap.size());
				   Iterator<Map.Entry<String, Byte>> removedIter = removedMap.entrySet().iterator();
				   while(removedIter.hasNext())
				   {
					   Map.Entry<String, Byte> emtry = removedIter.next();
					   NDListener.logBCITrace(Server.TestRunIDValue, "","","removedMap | current Interface = " + emtry.getKey() + " Alias name = " + emtry.getValue());
				   }
		}
		
	   /**
		 * @param interfaceStr interface which needs to be checked with previous map
		 * @param isEnabledCurrently whether the interface is enabled in the current list
		 * @return true if it was present before and is disabled now, or was not present before and is enabled now.
		 */
		private static boolean checkForPrevStatusOfCurrInterface(String interfaceStr, boolean isEnabledCurrently)
		{
			   // Truth table: present before and enabled now gives false. Present before and
			   // disabled now gives true, meaning remove. Absent before and enabled now gives
			   // true, meaning add. Absent before and disabled now gives false.
			   Byte prevMode = previousMap.get(interfaceStr);
				  
			   if(null != prevMode) //interface present in previous map
			   {
					   if(isEnabledCurrently)
					   {
						   // current is enable ,prev is enab ,no need to add into aded or remove map
						   NDListener.logBCITrace(Server.TestRunIDValue, "","","InterfaceInstrumentation : CASE1:prev - present, current present with  enable mode - No need to add or remove.");
						   return false;
					   }else{
						   // current is disabled, but was enabled so add into remove map if any instrumentatio was done
						   NDListener.logBCITrace(Server.TestRunIDValue, "","","InterfaceInstrumentation : CASE2:prev - present, current present with  disabled mode - add in removedMap");
						   return true;
					   }

			   }else{ //if interface not present in previous map 
					  if(isEnabledCurrently)
					  {
						  //not present in previousMap but enabled currently then add it added map
						  NDListener.logBCITrace(Server.TestRunIDValue, "","","InterfaceInstrumentation : CASE3:prev - not present, current present with  enabled mode - add in addedMap");
						  return true;
					  } else {
						  NDListener.logBCITrace(Server.TestRunIDValue, "","","InterfaceInstrumentation : CASE4:prev - not present, current present with  disabled mode - no need to do anything");
						  return false;
					  }
	  		   } 
	}

	public static void parseInterfaceInstrumentation(String val) {
		   NDListener.logBCITrace(Server.TestRunIDValue, "","","parseInterfaceInstrumentation methd caled .. " + val );
		   try{
			 // Only the exact string "1" enables. Any other value disables and immediately clears
			 // the interface maps through updateCollectionOfInterfaces. A null val throws inside
			 // the try, so the flag stays as it was.
			 if(val.equals("1"))
			 {
				 //enable flag for interface instrumentation
				 isInterfacesTargeted = true;
				 NDListener.logBCITrace(Server.TestRunIDValue, "","","InterfaceInstrumentation : interface instrumentation enabled");
			 }else{
				 //disable interface instrumentation
				 isInterfacesTargeted = false;
				 NDListener.logBCITrace(Server.TestRunIDValue, "","","InterfaceInstrumentation : interface instrumentation disabled");
			     updateCollectionOfInterfaces();
			 }
		   }catch(Exception e){
			   NDListener.logBCIError(Server.TestRunIDValue, "Unable to parse  "
					+ "enableInterfaceInstr keyword, val = "
					+ val);
		   }
		     NDListener.logBCITrace(Server.TestRunIDValue, "","","InterfaceInstrumentation : After setting this value ..." + isInterfacesTargeted);
	}
	
	public static void parseInterfaceInstrumentationTraceLevel(String val) {
		   NDListener.logBCITrace(Server.TestRunIDValue, "","","parseInterfaceInstrumentationTraceLevel methd caled .. " + val );
		   try{
			   // On a parse failure the previous trace level is kept.
			   interfaceTraceLevel = (Byte.decode(val)).byteValue();
		   }catch(Exception e){
			   NDListener.logBCIError(Server.TestRunIDValue, "Unable to parse  "
					+ "intercaeTraceLevel keyword, val = "
					+ val);
		   }
		     NDListener.logBCITrace(Server.TestRunIDValue, "","","InterfaceInstrumentation : After setting interfaceTraceLevel this value ..." + interfaceTraceLevel);
	}
	
	 /**
	   * Checks if the current class needs instrumenttion by checking instrumentation Interfaces List
	   * @param clazz class to check
	   * @return true if the class implements a targeted interface
	   */
	  public static boolean isCurrClassImplementingTargetedInterface(Class clazz) {
		try
		{
			if(null == clazz)
				return false;
			
		    String className = clazz.getName();
		    
		    // Classes without a package are never targeted.
		    if(className.indexOf(".") == -1)
		    {	
			  if (NDInstrumentManager.instrTraceLevel > 1) {
				NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation : invalid class which is ignred : " + className);
			  }
			  return false;
		    }
		    
		    if(NDInstrumentManager.instrTraceLevel > 2) { 
		    	NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation :  isCurrClassImplementingTargetedInterface called ....className : " + className);
	    	}
		    //Checking for CURRENT CLASS INTERFACE STATUS
		    Class[]  allInterfaces = clazz.getInterfaces();
	      	if(allInterfaces != null) {
	      	  if(NDInstrumentManager.instrTraceLevel > 2) {
	      		NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation :  NUm interfaces found for " + className + " is " + allInterfaces.length);
	      	  }
	      	}else{
	      	  if(NDInstrumentManager.instrTraceLevel > 1) {
	      		NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation :  NUm interfaces found for " + className + " is 0");
	      	  }
	      	  // A class with no declared interfaces cannot match. Inherited interfaces are not
	      	  // examined.
	      	  return false;
	      	}
	    	    
	      	try {
	      	  if(!(NDInstrumentManager.currInstrClassMap.isEmpty()))
	      	  {  
	      		// Value 2 marks a class already handled, and it is not targeted again. For a class
	      		// with no entry, unboxing the missing value throws, the empty catch swallows it,
	      		// and the check continues.
	      		byte intrLevel = NDInstrumentManager.currInstrClassMap.get(className);
		        if(intrLevel == NDInstrumentManager.ND_INSTR_LEVEL_CLASS) {
		          if(NDInstrumentManager.instrTraceLevel > 1) {
		        	NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation : currInstrClassMap map contain already--" + className);
		          }
		          return false;
		        }
	      	  }
	      	}catch(Exception ex) {
	      		
	      	}
	      	
	      	Class currInterface = null;
	      	if(NDInstrumentManager.instrTraceLevel > 1) {
	        	NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation :  targeted size of currentInterfaceList is " + currentInterfaceMap.size());
	        }
	      	//Checking for targeted interface status
	        for (int idx = 0; idx < allInterfaces.length; idx++) {
	   	       currInterface = allInterfaces[idx];//get each interface and check is it targeted or not
	   	       String currInterf = currInterface.getName().trim();//Curr interface may come with blank space so trim
	   	       NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation By File: Current interface name : " + currInterf);
	   	       // The interface file list is checked before the instrumentation profile map. A
	   	       // class matched by the file gets flag 4 and returns at once, without any per-method
	   	       // mapping.
	   	       if (currentInterfaceMap.containsKey(currInterf)){
	   	    	 /**
	   	    	  * This class is  implementing a targeted interface.
	   	   		  */
	   	         if(NDInstrumentManager.instrTraceLevel > 1)
	   	        	NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation By File  : Putting current class : " + className);
	   	    	 // Flag 4 is what manageRemovedMap looks for when it undoes instrumentation.
	   	    	 NDInstrumentManager.currInstrClassMap.put(className, NDInstrumentManager.ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE);
	   	    	 currInstrClassInterfaceMap.put(className, currInterf);//to retransform it back when this interface is removed
	   	         if(NDInstrumentManager.instrTraceLevel > 1) {
	   	           NDListener.logBCITrace(Server.TestRunIDValue, "","", "Current class : " + className + " , implementing " + currInterf +", so instrumentation is enabled for current class, with out depending on instrumentation profile.");
	   	         }
	   	         return true; 
	   	       }else{
	   	    	  //check whether the interface is targeted through the instrumentation profile
	   	    	  if (NDInstrumentManager.currInstrInterfaceMap.containsKey(currInterf)){
			   	    	/* This class is  implementing a targeted interface. */
	   	    		  if(NDInstrumentManager.instrTraceLevel > 1) {
			   	        	NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation By XML: Putting current class : " + className);
	   	    		  }
			   	    	NDInstrumentManager.currInstrClassMap.put(className, NDInstrumentManager.ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE);
			   	        if(NDInstrumentManager.instrTraceLevel > 1) {
			   	        	NDListener.logBCITrace(Server.TestRunIDValue, "","", " --currInstrInterfaceMethodMap :size  "+NDInstrumentManager.currInstrInterfaceMethodMap.size());
			   	        }
			   	        //map each targeted method of this interface to the implementing class
			   	        if(!NDInstrumentManager.currInstrInterfaceMethodMap.isEmpty()) {
			   	        	Set<String> keySet = NDInstrumentManager.currInstrInterfaceMethodMap.keySet();
						   	Iterator<String> itr =  keySet.iterator();
						   	while(itr.hasNext()) {
						   		String interfaceFqm = itr.next().toString();
						   		// Profile keys are "interface.method", split at the last dot. For
						   		// example, "com.a.Svc.run" with class "com.b.Impl" gives interface
						   		// "com.a.Svc", method "run", and class method "com.b.Impl.run".
						   		String interface_Name = interfaceFqm.substring(0,interfaceFqm.lastIndexOf('.'));
						   	  try {
							   	 if(interface_Name.equals(currInterf)) {
							   		 String method_Name = interfaceFqm.substring(interfaceFqm.lastIndexOf('.')+1);
							   		 String fqm = className+"."+method_Name;
							   		 if(NDInstrumentManager.instrTraceLevel > 1) {
								   	   NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation : curret interface : " + currInterf + " is  present in --currInstrInterfaceMethodMap : " +className+ "created fqm is-"+fqm+" interface fqm is-"+interfaceFqm);
							   		 }
							   	 
								   	 // Each implementing method is marked 8. The reverse map
								   	 // lists, for each interface method, every class method that
								   	 // implements it.
								   	 NDInstrumentManager.currclassImplemetedInterrfaceMethodMap.put(fqm,NDInstrumentManager.ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE_METHOD);
								   	
								   	  if(NDInstrumentManager.currInterrfaceMethodclassImplementedMap.get(interfaceFqm)==null) {
								   		 NDInstrumentManager.currInterrfaceMethodclassImplementedMap.put(interfaceFqm,new  ArrayList<String>());
								   	  }
								   	  NDInstrumentManager.currInterrfaceMethodclassImplementedMap.get(interfaceFqm).add(fqm);
								   	  // After a method match the class flag becomes 8, which
								   	  // replaces the 4 set above. manageRemovedMap acts only on
								   	  // bit 4, and 8 & 4 is 0, so such classes are not
								   	  // retransformed back there.
								   	  NDInstrumentManager.currInstrClassMap.put(className,NDInstrumentManager.ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE_METHOD);
							   	 }
						   	  }catch(Exception ex) {
						   		if(NDInstrumentManager.instrTraceLevel > 1) {
							   	  NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation : exception occurred: " +className);
						   		}
						   	  }
						   	}
			   	        }
			   	     
					   	 if(NDInstrumentManager.instrTraceLevel > 1) {
				           	  NDListener.logBCITrace(Server.TestRunIDValue, "","", className+"|current size of the map  -currclassImplemetedInterrfaceMethodMap is " + NDInstrumentManager.currclassImplemetedInterrfaceMethodMap.size());
					     }
					   	 if(NDInstrumentManager.currInstInterfaceClassMap.get(currInterf)==null)
					   	  {
					   		  NDInstrumentManager.currInstInterfaceClassMap.put(currInterf, new ArrayList<String>());
					   	  }
					   	 // The class is appended on every call. If the same class is checked more
					   	 // than once, it appears more than once in this list.
					   	 NDInstrumentManager.currInstInterfaceClassMap.get(currInterf).add(className);

			   	        if(NDInstrumentManager.instrTraceLevel > 1) {
			   	        	NDListener.logBCITrace(Server.TestRunIDValue, "","", "Current class : " + className + " , implementing " + currInterf +", so instrumentation is enabled for current class, with out depending on instrumentation profile.");
			   	        }
			   	        return true;  
	   	    	  }else { 
	   	    	    if(NDInstrumentManager.instrTraceLevel > 1) {
	   	    	      NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation : curret interface : " + currInterf + " is not present in targetd list of interfaces, class is : " + className);
	   	    	    }
	   	    	  }
	   	       }
	        }
	        
		    // Reached when no declared interface is targeted by either the file or the profile.
		    return false;
		}catch(Exception e)
		{
				if(NDInstrumentManager.instrTraceLevel > 1)
				{
			    	NDListener.logBCITrace(Server.TestRunIDValue, "","", "InterfaceInstrumentation : Exception occured-in isCurrClassImplementingTargetedInterface");
				}
				return false;
		}
		
	  } 

}
