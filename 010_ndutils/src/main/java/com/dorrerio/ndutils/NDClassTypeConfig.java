/*
 * Holds the agent's instrumentation configuration in static lookup tables keyed by class or method
 * name, and answers type questions against them. writeIntoHashTables records the home path and
 * reads a fixed list of pipe-separated files under its config folder: DB lines fill the DB maps,
 * blacklist lines are appended to the blacklist, and safety-net lines are gathered and handed to
 * configureSafetyNetClassTypeSet. That method rebuilds UnknownClassTypeSet and queues changed
 * class names in currentClassList, which retransformClasses drains through Instrumentation. The
 * is* and get* methods look up a name and compare the stored type string, and isMethodEntry
 * combines several of them into one NDAgentFlags result. All of this state is public, static and
 * mutable.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import com.dorrerio.ndutils.bt.NDMethodDataBT;
import com.dorrerio.ndutils.customdata.CaptureCustomData;

import java.io.RandomAccessFile;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only static state and static methods live here; the nested types carry per-call flags and single
 * safety-net entries.
 */
public class NDClassTypeConfig 
{
  /**
   * Keyed by class name. Values are type strings such as "HttpCallout", "JMSCall" or
   * "CustomCallout:..." and are read back with a String cast. Hashtable rejects null keys and
   * values.
   */
  public static final Hashtable<String,Object> ClassEntryMap = new Hashtable<String,Object>();
  /**
   * Keyed by the full method name as passed to isMethodEntry, where the class part is everything
   * before the last dot; values are type strings.
   */
  public static final Hashtable<String,Object> MethodEntryMap = new Hashtable<String,Object>();
  /**
   * Filled from DBClassEntry.txt, with the first field as the key and the second as the value; the
   * is*PreparedClass methods compare that value.
   */
  public static final Hashtable<String,Object> DBClassEntryMap = new Hashtable<String,Object>();
  /**
   * Filled from DBInterface.txt; only key membership is queried, so the stored value is not read
   * here.
   */
  public static final Hashtable<String,Object> DBInterfaceMap = new Hashtable<String,Object>();
  public static final Hashtable<String,Object> LogClassEntryMap = new Hashtable<String,Object>();
  public static final Hashtable<String,Object> LogMethodEntryMap = new Hashtable<String,Object>();
  /**
   * The thread and exception maps come in pairs: putInThreadMaps and putInExceptionMaps store the
   * same type under the method name and under the class derived from it.
   */
  public static final Hashtable<String,Object> ThreadClassEntryMap = new Hashtable<String,Object>();
  public static final Hashtable<String,Object> ThreadMethodEntryMap = new Hashtable<String,Object>();
  public static final Hashtable<String,Object> ExceptionClassEntryMap = new Hashtable<String,Object>();
  public static final Hashtable<String,Object> ExceptionMethodEntryMap = new Hashtable<String,Object>();
  public static final Hashtable<String,Object> NoSQLClassEntryMap = new Hashtable<String,Object>();
  
  /**
   * The custom log and error maps are matched by the case-sensitive prefixes "Customlog" and
   * "CustomErrorlog".
   */
  public static final Hashtable<String,Object> CustomLogClassEntryMap = new Hashtable<String,Object>();
  public static final Hashtable<String,Object> CustomLogMethodEntryMap = new Hashtable<String, Object>();
  public static final Hashtable<String,Object> CustomExceptionClassEntryMap = new Hashtable<String,Object>();
  public static final Hashtable<String,Object> CustomExceptionMethodEntryMap = new Hashtable<String,Object>();
  
  public static final Hashtable<String,Object> PlayClassEntryMap = new Hashtable<String,Object>();
  public static final Hashtable<String,Object> PlayMethodEntryMap = new Hashtable<String,Object>();
  
  /**
   * Type values that mark a class entry as a service entry. Membership is an exact, case-sensitive
   * HashSet lookup, in addition to the prefix rules in isServiceMethodEntry.
   */
  public static final HashSet<String> ServiceEntryTypes = new HashSet<String>();
  
  static 
  {
    ServiceEntryTypes.add("HttpServletService");
    ServiceEntryTypes.add("EntryForWebLogicJSP");
    ServiceEntryTypes.add("ApacheJsperService");
    ServiceEntryTypes.add("EntryForJBOSS");
    ServiceEntryTypes.add("jerseyCall");
    ServiceEntryTypes.add("glassFishJersey");
    ServiceEntryTypes.add("JMSCall");
    ServiceEntryTypes.add("ATGServlet") ;
    ServiceEntryTypes.add("ATGDynamoService") ;
    ServiceEntryTypes.add("HessianCallOut");    
    ServiceEntryTypes.add("ErrorPageEntry");    
  }
  
  public static boolean isPlayResultInterface = false;  
  
  
  /**
   * Backed by a ConcurrentHashMap at first. configureSafetyNetClassTypeSet replaces the reference
   * instead of changing its contents, so after the first rebuild it points to that method's
   * HashSet.
   */
  public static Set<UnknownClassType> UnknownClassTypeSet = Collections.newSetFromMap(new ConcurrentHashMap<UnknownClassType, Boolean>());
  
  /**
   * Names of classes waiting to be retransformed. It is created on first use, retransformClasses
   * removes each name once that class is handled, and the list is cleared after each configuration
   * pass.
   */
  public static ArrayList<String> currentClassList = null;
  
  /**
   * The capacity of 200 only sizes the list up front. configureBlackListForDebugSession appends
   * entries and keeps duplicates.
   */
  public static ArrayList<String> blackListAutoInstrMethodList =  new ArrayList<String>(200);
  
  /**
   * A new instance is made on each isMethodEntry call with every flag false. The if-else chain
   * there sets at most one of the type flags, while isServiceEntryPoint, playEntryPoint and
   * isMethodInsideEntryPoint are set on their own.
   */
  public static class NDAgentFlags 
  {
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
  }
  
  // Rebuilds the unknown class type set from the given entries and, unless at startup, retransforms the changed classes
  public static void configureSafetyNetClassTypeSet(String[] unknownTypeList, boolean isInstanceStartUpforUnknownClass) {
  	// The new set is built locally so the live set stays unchanged until the whole input has been
  	// parsed; it is swapped in afterwards.
  	Set<UnknownClassType> UnknownClassTypeSetRuntime = new HashSet<UnknownClassType>();
  	String className = "";
  	try {
        // With null input the method returns before touching currentClassList or the live set, so
        // the previous configuration stays in force.
        if(null == unknownTypeList) {
          if (NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "unknownTypeList is null, so returning without processing unknown class type File.");
          return;
        }
        
        if(null == currentClassList) {
        	currentClassList = new ArrayList<String>();
        }
        
        //Processing the set for Unknown triggers. 
	
        for (String entryLine : unknownTypeList) {
        	// Each line has its own try, so a bad line is logged and skipped without stopping the
        	// rest.
        	try {
        		// Blank lines and lines starting with '#' are skipped.
        		if(entryLine.trim().length() != 0 && !entryLine.startsWith("#") && null != entryLine) {
    		      if (NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "configureSafetyNetClassTypeSet , processing each Entry from the file --" + entryLine);
    		      
    		      // Expected layout is className|type1|type2|superClass|mode, split on a literal
    		      // pipe. String.split drops trailing empty fields, so "a|b|c|d|" gives four
    		      // fields and fails the next check.
    		      String[] fields = entryLine.split("\\|");
    		
    		      // A line with fewer than five fields is skipped rather than ending the loop.
    		      if (fields.length < 5) {
    		        if (NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entry does not containing all necessary 2 fields. entryLine: " + entryLine + " hence returning.");
    		        continue;
    		      }
    		
    		      int mode = 0;
    		      // A mode that is not an integer, such as "x", skips the line.
    		      try {mode =  Integer.parseInt(fields[4].trim());} catch (Exception e) {
    		            if (NDSys.getBCITrace() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "configureSafetyNetClassTypeSet", "Ignoring due to invalid mode at 5th field. entryLine: " + entryLine, e);      
    		            continue;
    		      }
    		
                // Slashes become dots so the name matches Class.getName() in retransformClasses,
                // e.g. "com/a/B" becomes "com.a.B". Only the class name is converted.
                className = fields[0].replace("/", ".");
    		        
    		      	// Mode 1 keeps the entry. It is queued for retransformation only if the old
    		      	// set lacked an equal entry, and equality ignores the super class. Example:
    		      	// "com/a/B|T1|T2|S|1" queues "com.a.B" the first time and not on a reload with
    		      	// the same types.
    		      	if(1 == mode) {
    		      	  UnknownClassType unknownClassType = new UnknownClassType(className, fields[1], fields[2], fields[3]);
    		      	  
    		          UnknownClassTypeSetRuntime.add(unknownClassType);
    		          if (!UnknownClassTypeSet.contains(unknownClassType)) {            
                    	currentClassList.add(className);
    		            if (NDSys.getBCITrace() > 0)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "The class types added from set is :---className : " + unknownClassType.getClassName() + "  type1 --- : " + unknownClassType.getClass_Type1() + "type2 ---: " +unknownClassType.getClass_Type2());
    		          }
    		      	} else {
    		      	  // Any mode other than 1, such as 0, keeps the entry out of the new set and
    		      	  // always queues the class, so its old entry is dropped and the class is
    		      	  // reprocessed.
    		      	  currentClassList.add(className);
    	              if (NDSys.getBCITrace() > 0)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "The class types removed from set is :---className : " + className + "  type1 --- " + fields[1] + "type 2--- " + fields[2]);
    		        }
    		      } else {  
                  if (NDSys.getBCITrace() > 0)  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "configureSafetyNetClassTypeSet,line is commented or null, hence going for next entry line - " + entryLine);
                }
              } catch(Exception e) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Throwable Types: Exception (" + e + ") in setting each entry from the file Unknown Throwable Type Set. Set = " + entryLine + " Passed FilterPattern for UnknownThrowableTypeSet : " + entryLine);
              }
            
        }
        
        // Entries that were in the old set but are missing from this input vanish at the swap and
        // are not queued for retransformation.
        UnknownClassTypeSet = UnknownClassTypeSetRuntime;
        // At startup retransformation is skipped; the queued names are still discarded by the
        // clear below.
        if(!isInstanceStartUpforUnknownClass) {
        	retransformClasses();
        }
        // Clearing here means the next call starts with an empty queue and also drops names that
        // matched no loaded class.
        if( null != currentClassList) {
        	currentClassList.clear();
        }
	}catch(Exception e) {
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Throwable Types: Exception (" + e + ") in setting overall file for Unknown Throwable Type Set. Set = " + e);
		
	}
	
  }
  
  /**
   * Walks every loaded class and retransforms those whose name is queued, removing each name after
   * success. A name loaded by several class loaders is retransformed only for the first class
   * found, because the name is removed then.
   */
  private static void retransformClasses() throws UnmodifiableClassException {
	if (null != currentClassList && currentClassList.size() != 0) {
		// The returned array is a snapshot of classes loaded at this moment; a queued class not
		// yet loaded stays in the list.
		Class[] c = NDSys.instrumentation.getAllLoadedClasses();
		for(int i = 0; i < c.length; i++)
		  {
			try 
			{
			  // Lookup is a linear scan of the list for each loaded class.
			  if(currentClassList.contains(c[i].getName())) 
			  {
				NDSys.instrumentation.retransformClasses(c[i]);
				currentClassList.remove(c[i].getName());
				if (NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Class: " + c[i].getName() + " is retransformed successfully.");				
			  }
			  // Stops scanning as soon as every queued name has been handled.
			  if (currentClassList.size() == 0) {
				  return;
			  }
			}
			catch(Exception ex) 
			{
			  NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointProcessor", "retransformClasses", "Exception occured, while transforming thread class : " + c[i].getName(), ex);
			}
			catch(Error e) 
			{
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
			}
		 }
	}
 	else {
		if (NDSys.getBCITrace() > 0) 
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without retransforming as no change found in classes provided for unKnownClass types."); 
	}
  }
  
  
  /**
   * Set by writeIntoHashTables before any file is read; each file is opened as this path +
   * "/config/" + name.
   */
  private static String NDHomePath = "";
  /**
   * The files are read one after another in a fixed order. Each file is handled on its own, so a
   * missing or broken file is logged and the rest are still read.
   */
  public static void writeIntoHashTables(String ND_HOME_PATH) {
  
    NDHomePath = ND_HOME_PATH; 
    
    readFromConfigFile("ClassEntry.txt");
    
    readFromConfigFile("MethodEntry.txt");
    
    readFromConfigFile("DBClassEntry.txt");
    
    readFromConfigFile("DBInterface.txt");
    
    readFromConfigFile("ThreadMethodEntry.txt");
    
    readFromConfigFile("LogClassEntry.txt");
    
    readFromConfigFile("LogMethodEntry.txt");
    
    readFromConfigFile("ExceptionMethodEntry.txt");
    
    readFromConfigFile("SafetyNetClassTypesFile.txt");
    
    readFromConfigFile("BlackListForDebugSession.txt");
    
    // The full dump is written only when the trace level is above 1.
    if(NDSys.bciTraceLevel > 1) {
      dumpAllHashTables();
    }
  }
  
  /**
   * RandomAccessFile.readLine turns each byte into one char, so non-ASCII bytes are not decoded as
   * UTF-8. The file name alone decides what each line updates.
   */
  private static void readFromConfigFile(String fileName)
  {
    RandomAccessFile raf = null;
    try 
    {
      raf = new RandomAccessFile(NDHomePath + "/config/" + fileName, "r");
      // An empty file is logged as an error and returns without reading.
      if(null == raf || raf.length() == 0)
      {
        raf.close();
        NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "readFromConfigFile", "File '" + fileName + "' is empty.");
        return;
      }
      
      String strLine;
      ArrayList<String> safetyNetLines = new ArrayList<String>();
      while ((strLine = raf.readLine()) != null)
      {
        // Comment lines and empty lines are skipped. Whitespace-only lines are not skipped and
        // reach the split.
        if(strLine.startsWith("#") || "".equals(strLine))
        {
          continue;
        }
        // A DB or DBInterface line with no pipe makes info[1] throw; the catch below then stops
        // reading that file, so its later lines are not loaded.
        String[] info = strLine.split("\\|");
        if("DBClassEntry.txt".equalsIgnoreCase(fileName))
          NDClassTypeConfig.DBClassEntryMap.put(info[0], info[1]);
        if("DBInterface.txt".equalsIgnoreCase(fileName))
          NDClassTypeConfig.DBInterfaceMap.put(info[0], info[1]);
        // Safety-net lines are collected and applied together once the file is read, with
        // startup semantics and no retransformation.
        if("SafetyNetClassTypesFile.txt".equalsIgnoreCase(fileName))
          safetyNetLines.add(strLine);
        // Only the first field of a blacklist line is kept.
        if("BlackListForDebugSession.txt".equalsIgnoreCase(fileName))
          NDClassTypeConfig.configureBlackListForDebugSession(info[0]);
      }
      // The safety-net lines go in as one batch with the startup flag set to true, so classes are
      // not retransformed during this initial load.
      if(!safetyNetLines.isEmpty())
        NDClassTypeConfig.configureSafetyNetClassTypeSet(safetyNetLines.toArray(new String[0]), true);
      raf.close();
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "readFromConfigFile", "Exception while processing file " + fileName + ".", e);
      // Closes the file if it was opened before the failure; a failure while closing is ignored.
      try { if(null != raf) raf.close(); } catch(Exception ignored) { }
    }
    
  }

  /**
   * Null or empty names are ignored. There is no de-duplication, and the ArrayList has no
   * synchronization of its own.
   */
  public static void configureBlackListForDebugSession(String blackListClass) {
    try {
      if(null != blackListClass && !"".equals(blackListClass)) {
    	    blackListAutoInstrMethodList.add(blackListClass);
      
        if(NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "the size of blacklist file is :" + blackListAutoInstrMethodList.size());
      }
    }catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "configureBlackListForDebugSession", "Exception occured in parsing blackList .", e);
    }
  }
  
  /**
   * The class is derived from the method name, e.g. "com.a.B.run(I)V" gives "com.a.B.run" and then
   * "com.a.B". A name without '(' or '.' throws StringIndexOutOfBoundsException to the caller,
   * after the method entry has already been stored.
   */
  private static void putInExceptionMaps(String methodName, String type)
  {
    ExceptionMethodEntryMap.put(methodName, type);
    
    String className = methodName.substring(0, methodName.indexOf("("));
    className = className.substring(0, className.lastIndexOf("."));
    
    ExceptionClassEntryMap.put(className, type);
  }
  
  /**
   * Uses the same derivation and the same failure case as putInExceptionMaps, applied to the
   * thread maps.
   */
  private static void putInThreadMaps(String methodName, String type)
  {
    ThreadMethodEntryMap.put(methodName, type);
    
    String className = methodName.substring(0, methodName.indexOf("("));
    className = className.substring(0, className.lastIndexOf("."));
    
    ThreadClassEntryMap.put(className, type);
  }
  
  /**
   * Hashtable iteration order is unspecified, so lines in the dump come out in no fixed order.
   */
  public static void dumpAllHashTables()
  {
    if(!ClassEntryMap.isEmpty())
    {
      for (Map.Entry<String, Object> entry : ClassEntryMap.entrySet()) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Class entry name: " + entry.getKey() + " type: " + entry.getValue());
      }
    }
    if(!MethodEntryMap.isEmpty())
    {
      for (Map.Entry<String, Object> entry : MethodEntryMap.entrySet()) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method entry name: " + entry.getKey() + " type: " + entry.getValue());
      }
    }
    
    if(!DBClassEntryMap.isEmpty())
    {
      for (Map.Entry<String, Object> entry : DBClassEntryMap.entrySet()) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DB Class entry name: " + entry.getKey() + " type: " + entry.getValue());
      }
    }
    
    if(!DBInterfaceMap.isEmpty())
    {
      for (Map.Entry<String, Object> entry : DBInterfaceMap.entrySet()) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DB Interface entry name: " + entry.getKey() + " type: " + entry.getValue());
      }
    }
    
    if(!ThreadMethodEntryMap.isEmpty())
    {
      for (Map.Entry<String, Object> entry : ThreadMethodEntryMap.entrySet()) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Thread Method entry name: " + entry.getKey() + " type: " + entry.getValue());
      }
    }
    
    if(!LogMethodEntryMap.isEmpty())
    {
      for (Map.Entry<String, Object> entry : LogMethodEntryMap.entrySet()) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Log Method entry name: " + entry.getKey() + " type: " + entry.getValue());
      }
    }
    
    if(!PlayMethodEntryMap.isEmpty())
    {
      for (Map.Entry<String, Object> entry : PlayMethodEntryMap.entrySet()) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Play Method entry name: " + entry.getKey() + " type: " + entry.getValue());
      }
    }
    
    if(!ExceptionMethodEntryMap.isEmpty())
    {
      for (Map.Entry<String, Object> entry : ExceptionMethodEntryMap.entrySet()) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Exception Method entry name: " + entry.getKey() + " type: " + entry.getValue());
      }
    }
    
    if(!NoSQLClassEntryMap.isEmpty())
    {
      for (Map.Entry<String, Object> entry : NoSQLClassEntryMap.entrySet()) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NoSql Method entry name: " + entry.getKey() + " type: " + entry.getValue());
      }
    }
  }
  
  // return true if given class name matches with a class entry
  public static boolean isClassEntry(String entryClassName)
  {
    // This is an exact, case-sensitive key match. Every Hashtable lookup in this class throws
    // NullPointerException on a null name.
    return ClassEntryMap.containsKey(entryClassName);
  }
  // return true if the class is listed for method data BT or custom data capture
  public static boolean getAllMethodFQC(String entryClassName)
  {
     // Method-data BT rules are checked first and custom-data capture second. Any exception,
     // including a NullPointerException when either getter yields null, is logged and the method
     // answers false.
     try {
        
         if(NDBTRuleExecutor.getMethodDataBT().getAllMethodFQC().contains(entryClassName)){
          return true;   
         }
         else if(CaptureCustomData.getCaptureCustomData().getAllMethodFQC().contains(entryClassName)){
          return true;   
         }
         else
          return false;
     }
     catch (Exception ex)
     {
       NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "getAllMethodFQC", "Exception - ", ex);
       return false;
     }
  }
  
 
    
 // sets the agent flags according to the entry type configured for the method
 public static NDAgentFlags isMethodEntry(String entryMethodName)
 {
    NDAgentFlags ndAgentFlags = new NDAgentFlags();
    // The class is the text before the last dot, e.g. "com.a.B.doGet" gives "com.a.B". A name with
    // no dot throws StringIndexOutOfBoundsException to the caller.
    String className = entryMethodName.substring(0, entryMethodName.lastIndexOf('.'));
    String value =(String) MethodEntryMap.get(entryMethodName);
    
    // service method class
    if (isServiceMethodEntry(className) && MethodEntryMap.containsKey(entryMethodName)) 
    {
      ndAgentFlags.isServiceEntryPoint = true;
    }
    // method is a play method
    if (isplayMethod(entryMethodName)) 
    {
      ndAgentFlags.playEntryPoint = true;
    }
    
    // Without a type only the service and Play flags can be set.
    if(value == null || value.isEmpty())
      return ndAgentFlags;
    
    // when methodname has an entry in NDEntryPointFile
    if (MethodEntryMap.containsKey(entryMethodName)) 
    {
      // Marks any method that reached this point with a non-empty type.
      ndAgentFlags.isMethodInsideEntryPoint = true;
    }
    
    // The first match wins. Equality checks ignore case, but prefix checks do not:
    // "CustomCallout:x" sets customCallOut, while "customcallout:x" matches nothing and leaves
    // every type flag false.
    if("EntryForWebLogicJSP".equalsIgnoreCase(value))
    {
      ndAgentFlags.entryForWeblogicJSP = true;
    }
    // ATG Request
    else if("ATGDynamoService".equalsIgnoreCase(value))
    {
      ndAgentFlags.entryForATGDynamoReq = true;
    }
    else if("HessianCallOut".equalsIgnoreCase(value))
    {
      ndAgentFlags.hessianCallOut = true;
    }
    else if("HttpCallout".equalsIgnoreCase(value))
    {
      ndAgentFlags.httpCallOut = true;
    }
    else if(value.startsWith("CustomCallout:"))
    {
      ndAgentFlags.customCallOut = true;
    }
    else if(value.startsWith("Customlog"))
    {
       ndAgentFlags.customLogger = true;
    }
    else if(value.startsWith("CustomErrorlog"))
    {
       ndAgentFlags.customErrorLogger = true;
    }
    else if("jerseyCall".equalsIgnoreCase(value))
    {
       ndAgentFlags.jerseyCall = true;
    }
    else if(value.startsWith("genericEntry:"))
    {
       ndAgentFlags.genericEntry = true;
    }
     //for jms call
    else if ("JMSCall".equalsIgnoreCase(value)) 
    {
      ndAgentFlags.jmsCall = true;
    }
    
    return ndAgentFlags;
 }
    
    /**
     * Returns null when no rule exists for the method or when any exception is logged.
     */
    public static NDMethodDataBT.NDMethodDataRuleBean getMethodBusinessTrxEntry(String entryMethodName)
    {
        try {
         return NDBTRuleExecutor.getMethodDataBT().getMethodDataConditionMap().get(entryMethodName);
        }
        catch (Exception ex)
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "getMethodBusinessTrxEntry", "Exception - ", ex);
          return null;
        }
    }
 // return true if given class name matches with a class entry of HttpCallout
  public static boolean isHttpCallout(String entryClassName)
  {
     // True only for the exact type "HttpCallout", ignoring case; a class with no entry answers
     // false.
     String value =(String) ClassEntryMap.get(entryClassName);
     if(value == null || value.isEmpty())
       return false;
     else if("HttpCallout".equalsIgnoreCase(value))
        return true;
     else
        return false;
  }
  // return true if given class name matches with a class entry of ServiceMethodCall
  public static boolean isServiceMethodEntry(String entryClassName)
  {
      // True when the value is in ServiceEntryTypes, which is case-sensitive, or starts with
      // "Entry" or "genericEntry:". For example, "EntryForMyApp" qualifies and "entryForMyApp"
      // does not.
      String value =(String) ClassEntryMap.get(entryClassName);
    
       if (null != value && !value.isEmpty()) 
       {
          if (ServiceEntryTypes.contains(value)) {
            return true;
          } else if (value.startsWith("Entry") || value.startsWith("genericEntry:")){   //true only for user defined Entry 
             return true;
         }
       }
      // Every miss at trace level 1 or higher prints the whole class map.
      if(NDSys.getBCITrace() > 0){
        NDEntryPointsProcessor.printMap(ClassEntryMap);
      }
      
      // This is logged even when the class has no entry, in which case the value shows as null.
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDClassTypeConfig", "isServiceMethodEntry", "Entry class - " + entryClassName + ", has invalid type - " + value + ", in NDEntryPointsFile.");
        
      return false;
   }

   // return true if given class name matches with a class entry of DBCall
  public static boolean isDBClass(String DBClassName)
  {
     // A class counts as DB if it has any value; the is*PreparedClass methods below narrow this by
     // value.
     return DBClassEntryMap.containsKey(DBClassName);
  }
  
  public static boolean isNoSQLClass(String NoSqlClassName)
  {
     return NoSQLClassEntryMap.containsKey(NoSqlClassName);
  }

  // return true if given name matches with a DB interface entry
  public static boolean isDBInterface(String DBInterfaceName)
  {
     return DBInterfaceMap.containsKey(DBInterfaceName);
  }

  public static boolean isLogClass(String logClassName)
  {
     return LogClassEntryMap.containsKey(logClassName);
  }
  
   public static boolean isPlayClass(String playClassName)
  {
     return PlayClassEntryMap.containsKey(playClassName);
  }

  public static boolean isJMSCall(String entryClassName)
  {
     // True only for the type "JMSCall", ignoring case.
     String value =(String) ClassEntryMap.get(entryClassName);
     if(value == null || value.isEmpty())
       return false;
     else if("JMSCall".equalsIgnoreCase(value))
        return true;
     else
        return false;
  }

  public static boolean isCustomLogMethod(String logMethodName)
  {
     return CustomLogMethodEntryMap.containsKey(logMethodName);
  }

  public static boolean isCustomExceptionMethod(String exceptionMethodName)
  {
     return CustomExceptionMethodEntryMap.containsKey(exceptionMethodName);
  }

  public static boolean isCustomLogClass(String logClassName)
  {
     return CustomLogClassEntryMap.containsKey(logClassName);
  }
  public static boolean isLogMethod(String logMethodName)
  {
     return LogMethodEntryMap.containsKey(logMethodName);
  }
  public static boolean isplayMethod(String playMethodName)
  {
    // This is a key-presence test only; the stored value is not read.
    if(PlayMethodEntryMap.containsKey(playMethodName))
   {
      return true;
   }
   else
   {
      return false;
   }
   
  } 
  
  public static boolean isClassThreadType(String threadClassName)
  {
     // Matches "Thread" ignoring case, so "thread" also counts.
     String value =(String) ThreadClassEntryMap.get(threadClassName);

     if(null == value)
       return false;
     else if("Thread".equalsIgnoreCase(value))
        return true;
     else
        return false;
  }

  public static boolean isClassCustomCalloutType(String customCalloutClassName)
  {
     // This is a case-sensitive prefix test on the class entry's value.
     String value =(String) ClassEntryMap.get(customCalloutClassName);

     if(null == value)
       return false;
     else if(value.startsWith("CustomCallout:"))
        return true;
     else
        return false;
  }

  public static boolean isMethodCustomCalloutType(String methodName)
  {
     // Same prefix test as isClassCustomCalloutType, applied to the method entry's value.
     String value =(String) MethodEntryMap.get(methodName);

     if(null == value)
     { 
       return false;
     }  
     else if(value.startsWith("CustomCallout:"))
     {  
        return true;
     }    
     else
     {
        return false;
     }  
  }
  
  /**
   * "CustomCallout:PaymentSvc" splits into ["CustomCallout", "PaymentSvc"] and returns
   * "PaymentSvc". "CustomCallout:a:b" returns "a". "CustomCallout:" splits to a single field, so
   * the method name itself is returned, as it is for non-callout methods.
   */
  public static String getCustomCalloutBackendName(String customMethodForCallout)
  {
     String value =(String) MethodEntryMap.get(customMethodForCallout);
     
     if(null != value && value.startsWith("CustomCallout:")) {
       String fields[] = value.split(":"); 
       if(fields.length > 1) {
        return fields[1].toString();
       } 
       else {
        return customMethodForCallout;
       }
     } else {
      return customMethodForCallout;
     }
  }
  

  public static boolean isClassCustomLoggerType(String customCalloutClassName)
  {
     // Reads the custom log class map, not ClassEntryMap, and uses the case-sensitive "Customlog"
     // prefix.
     String value =(String) CustomLogClassEntryMap.get(customCalloutClassName);

     if(null == value)
       return false;
     else if(value.startsWith("Customlog"))
        return true;
     else
        return false;
  }

  public static boolean isClassCustomErrorLoggerType(String customCalloutClassName)
  {
     // Reads the custom exception class map and uses the case-sensitive "CustomErrorlog" prefix.
     String value =(String) CustomExceptionClassEntryMap.get(customCalloutClassName);

     if(null == value)
       return false;
     else if(value.startsWith("CustomErrorlog"))
        return true;
     else
        return false;
  }

  public static boolean isMethodCustomLoggerType(String methodName)
  {
     // Reads the custom log method map and uses the case-sensitive "Customlog" prefix.
     String value =(String) CustomLogMethodEntryMap.get(methodName);

     if(null == value)
       return false;
     else if(value.startsWith("Customlog"))
        return true;
     else
        return false;
  }

  public static String getPatternForGenericEntry(String customMethodForCallout)
  {
     String value =(String) MethodEntryMap.get(customMethodForCallout);
    
     if(null != value && value.startsWith("genericEntry:")) {
       
       // Keeps everything after the first colon, including later colons: "genericEntry:a:b" gives
       // "a:b". Methods without a generic entry get their own name back.
       String pattern = value.substring(value.indexOf(':') + 1); 
       
        if (NDSys.getBCITrace() > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "genericEntryPoint dummy url name - " +pattern);

        return pattern;
     } else {
      return customMethodForCallout;
     }
  }

  public static boolean isMethodThreadType(String threadMethodName)
  {
     String value =(String) ThreadMethodEntryMap.get(threadMethodName);

     // equalsIgnoreCase answers false for a null value, so an unlisted method needs no separate
     // null check.
     if("Thread".equalsIgnoreCase(value))
        return true;
     else
        return false;
  }

  public static boolean isLogMethodToInstrument(String logMethodName)
  {
     // Instrumenting is the default: unlisted methods answer true, and listed ones only when their
     // value is "1", so "0" switches a method off.
     if(!LogMethodEntryMap.containsKey(logMethodName))
        return true;
     else if("1".equalsIgnoreCase((String)LogMethodEntryMap.get(logMethodName)))
        return true;
     else
        return false;
  }
  
  public static boolean isClassExceptionType(String exceptionClassName)
  {
     // Matches "Exception" ignoring case; a class with no entry answers false.
     String value =(String) ExceptionClassEntryMap.get(exceptionClassName);

     if(null == value)
       return false;
     else if("Exception".equalsIgnoreCase(value))
        return true;
     else
        return false;
  }
  
  public static boolean isMethodExceptionType(String exceptionMethodName)
  {
     String value =(String) ExceptionMethodEntryMap.get(exceptionMethodName);

     // As in isMethodThreadType, a null value simply fails the comparison.
     if("Exception".equalsIgnoreCase(value))
        return true;
     else
        return false;
  }
  
  public static boolean isDBPreparedClass(String className)
  {
     // A class has a single value, so at most one of this and the next four DB checks can be true
     // for it.
     if(!DBClassEntryMap.containsKey(className))
        return false;
     else if("Prepared".equalsIgnoreCase((String)DBClassEntryMap.get(className)))
        return true;
     else
        return false;
  }
  
  public static boolean isDB2PreparedClass(String className)
  {
     if(!DBClassEntryMap.containsKey(className))
        return false;
     else if("DB2Prepared".equalsIgnoreCase((String)DBClassEntryMap.get(className)))
        return true;
     else
        return false;
  }
  
  public static boolean isMicrosoftPreparedClass(String className)
  {
     if(!DBClassEntryMap.containsKey(className))
        return false;
     else if("microsoftDB".equalsIgnoreCase((String)DBClassEntryMap.get(className)))
        return true;
     else
        return false;
  }
  
  public static boolean isMysqlPreparedClass(String className)
  {
     if(!DBClassEntryMap.containsKey(className))
        return false;
     else if("mysqlDB".equalsIgnoreCase((String)DBClassEntryMap.get(className)))
        return true;
     else
        return false;
  }
  
  public static boolean isNeo4jPreparedClass(String className)
  {
     if(!DBClassEntryMap.containsKey(className))
        return false;
     else if("neo4jDB".equalsIgnoreCase((String)DBClassEntryMap.get(className)))
        return true;
     else
        return false;
  }
  
  /**
   * One safety-net line. Equality uses only className, class_Type1 and class_Type2, so two lines
   * that differ only in super class are duplicates and a set keeps the first one added.
   */
  public  static class UnknownClassType{

  	private String className;
        private String class_Type1;
        private String class_Type2;
        private String super_Class;
  	
  	/**
  	 * Fields stay null until the setters run; equals dereferences className and both types, so
  	 * they must be set before the object is compared or placed in a set.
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
  	    if (this == obj)
  	      return true;
  	    if (obj == null)
  	      return false;
  	    
  	    UnknownClassType unknownClassType = null;
  	    if (obj instanceof UnknownClassType) {
  	    	unknownClassType = (UnknownClassType) obj;
  	    }
  	    
  	    if (unknownClassType == null)
  	      return false;
  	    // comparison
  	    if (className.equals(unknownClassType.className) &&
  	    	class_Type1.equals(unknownClassType.class_Type1) && class_Type2.equals(unknownClassType.class_Type2)) 
  	       return true;
  	    else
  	      return false;
  	  }
  	@Override
	public int hashCode() {

		// Hashes the same three fields that equals compares, so equal entries land in the same
		// bucket.
		return Objects.hash(class_Type1, class_Type2, className);

	}

  }
}
