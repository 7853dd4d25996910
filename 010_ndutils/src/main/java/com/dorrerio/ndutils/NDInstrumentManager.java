package com.dorrerio.ndutils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class NDInstrumentManager 
{
  public static final byte ND_INSTR_LEVEL_OFF = 0;  
  public static final byte ND_INSTR_LEVEL_METHOD = 1;
  public static final byte ND_INSTR_LEVEL_CLASS = 2;
  public static final byte ND_INSTR_LEVEL_PACKAGE = 3;
  public static final byte ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE = 4;
  
  static HashMap <String, Byte> currInstrPackageMap = new HashMap<String, Byte>();
  public static HashMap <String, Byte> currInstrClassMap = new HashMap<String, Byte>();
  static HashMap <String, Byte> currInstrMethodMap = new HashMap<String, Byte>();
  
  static HashMap <String, Byte> prevInstrPackageMap = new HashMap<String, Byte>();
  static HashMap <String, Byte> prevInstrClassMap = new HashMap<String, Byte>();
  static HashMap <String, Byte> prevInstrMethodMap = new HashMap<String, Byte>();

  static HashMap <String, Byte> addedInstrPackageMap = new HashMap<String, Byte>();
  static HashMap <String, Byte> addedInstrClassMap = new HashMap<String, Byte>();
  static HashMap <String, Byte> addedInstrMethodMap = new HashMap<String, Byte>();
  
  static HashMap <String, Byte> removedInstrPackageMap = new HashMap<String, Byte>();
  static HashMap <String, Byte> removedInstrClassMap = new HashMap<String, Byte>();
  static HashMap <String, Byte> removedInstrMethodMap = new HashMap<String, Byte>();
  
  private static int instrTraceLevel = 0;
  private static final String className = "NDInstrumentManager";

  // This method copies the current collections into the previous ones and clears all other collections.
  public static void resetAllCollections()
  {
    // instrTraceLevel is refreshed only here, so every other method logs using the level read at
    // the last reset.
    instrTraceLevel = NDInstrumentProfileHandler.instrumentTarceLevel;
    if(instrTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | resetAllCollections method called.");
    
    prevInstrPackageMap.clear();
    prevInstrClassMap.clear();
    prevInstrMethodMap.clear();
    
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | All previous collections cleared.");
    else 
      ;// Do Nothing.
    
    prevInstrPackageMap.putAll(currInstrPackageMap);
    prevInstrClassMap.putAll(currInstrClassMap);
    prevInstrMethodMap.putAll(currInstrMethodMap);
    
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | All previous collections updated from previous test instrumented constraints.");
    else 
      ;// Do Nothing.
    
    currInstrPackageMap.clear();
    currInstrClassMap.clear();
    currInstrMethodMap.clear();
    
    addedInstrPackageMap.clear();
    addedInstrClassMap.clear();
    addedInstrMethodMap.clear();
    
    removedInstrPackageMap.clear();
    removedInstrClassMap.clear();
    removedInstrMethodMap.clear();
    
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | All collections (current, added, removed) are cleared.");
    else 
      ;// Do Nothing.
  }

  // This mehtod will add the given package in current instrumented package list
  public static void addPackageInCurrentInstrMap(String fqp)
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | addPackageInCurrentInstrMap method called.... package name =" + fqp);
    else 
      ;// Do Nothing.

    if (currInstrPackageMap.containsKey(fqp))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Package was already present in package map.so Ignoring .." + fqp);
      else 
        ;// Do Nothing.
      return;
    }

    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "InstrumentSettings | Current package " + fqp + " is added in instrumented map for its all classes "  );
    // Level 3 means every class of the package is instrumented. Later class or method entries of
    // the same package lower this value.
    currInstrPackageMap.put(fqp, ND_INSTR_LEVEL_PACKAGE);
  }

  // This mehtod will add the given Class in current instrumented Class list if it's not already present.
  // Input Param:Fully qualified Class name, this will be like Classname only , no parameters or anything else.
  public static void addClassInCurrentInstrMap(String fqc)
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | addClassInCurrentInstrMap method called.... class name =" + fqc);
    else 
      ;// Do Nothing.

    // For current class, check wether it's package is in Package map or not.
    String packageName = fqc.substring(0, fqc.lastIndexOf('.'));
    if (currInstrPackageMap.containsKey(packageName))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current package "+ packageName + "  was already present in package map.So changing the level of instrumentation to class level.");
      else 
        ;// Do Nothing.
      // A package named by the profile is lowered to class level once one of its classes is
      // listed. After that only listed classes of the package are instrumented. This depends on
      // the package being added before its classes.
      currInstrPackageMap.put(packageName, ND_INSTR_LEVEL_CLASS);
    }

    if (currInstrClassMap.containsKey(fqc))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | class was already present in class map.so Ignoring .." + fqc);
      else 
        ;// Do Nothing.
      return;
    }

    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "InstrumentSettings | Current class " + fqc + " is added in instrumented map for classes."  );
    currInstrClassMap.put(fqc, ND_INSTR_LEVEL_CLASS);
  }

  // This mehtod will add the given Method in current instrumented Method list if it's not already present.
  // Input Param:Fully qualified Method name.
  public static void addMethodInCurrentInstrMap(String fqm)
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | addMethodInCurrentInstrMap method called.... class name =" + fqm);
    else 
      ;// Do Nothing.

    String fqc = fqm.substring(0, fqm.lastIndexOf('.'));

    String fqp = fqc.substring(0, fqc.lastIndexOf('.'));

    // For current method, check wether it's package is in Package map or not.
    if (currInstrPackageMap.containsKey(fqp))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current package "+ fqp + "  was already present in package map.So changing the level of instrumentation to method level.");
      else 
        ;// Do Nothing.
      // Lowers an existing package entry straight to method level (1), even if it was at class
      // level. Missing package or class entries are not created here.
      currInstrPackageMap.put(fqp, ND_INSTR_LEVEL_METHOD);
    }

    // For current method, check wether it's class is in Class map or not.
    if (currInstrClassMap.containsKey(fqc))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method " + fqm + " class was already present in class map.so changing the level of instrumentation.");
      else 
        ;// Do Nothing.
      // The class keeps only the listed methods from now on, since level 1 fails the (flag & 2)
      // test in checkMethodAtClassLevel.
      currInstrClassMap.put(fqc, ND_INSTR_LEVEL_METHOD);
    }

    if (currInstrMethodMap.containsKey(fqm))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | method was already present in class map.so Ignoring .." + fqm);
      else 
        ;// Do Nothing.
      return;
    }

    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method " + fqm + " is added in instrumented map for methods."  );
    currInstrMethodMap.put(fqm, ND_INSTR_LEVEL_METHOD);

  }

  // This method is used to manage the changes made in current instrumented list.
  public static void manageAllInstrCollections()
  {
    if(instrTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | manageAllInstrCollections method called.");
    else 
      ;// Do Nothing.

    // First creating the added and removed lists of packages, classes and methods
    createAddedAndRemovedLists();

    // Secondly manage the removed methods, classes and packages
    manageRemovedInstrList();

    // At the end , manage the added classes and packages
    manageAddedInstrLists();

  }

  // This mehtod is used to create all the Added and Removed Lists
  public static void createAddedAndRemovedLists()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedAndRemovedLists method called.");
    else 
      ;// Do Nothing.

    // creating list of added  packages
    createAddedPackageList();

    // creating list of added  classes
    createAddedClassList();

    // creating list of added  methods. No need of creating added method's class or package list , we will add them later.
    createAddedMethodList();

    // creating list of removed packages, this might  lead for removal of class and methods also.
    createRemovedPackageList();

    // creating list of removed classes, this might  lead for removal of methods also.
    createRemovedClassList();

    // creating list of removed methods.
    createRemovedMethodList();

  }

  // Create the added list of packages by comparing the list of current instrumentation to previous one.
  // New added packages are : currInstrPackageMap - prevInstrPackageMap
  private static void createAddedPackageList()
  {
    if(instrTraceLevel > 1 && currInstrPackageMap.size() > 0) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedPackageList | showing current packages : "  );
      showAllElements(currInstrPackageMap);
    }

    if(instrTraceLevel > 1 && prevInstrPackageMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | createAddedPackageList | showing previous packages : "  );
      showAllElements(prevInstrPackageMap);
    }

    // Every added or removed map is a fresh HashMap assigned here, so the clear calls in
    // resetAllCollections affect only the old instances.
    addedInstrPackageMap = compareAndFindDiffOfCollections(currInstrPackageMap, prevInstrPackageMap);

    if(instrTraceLevel > 1 && addedInstrPackageMap.size() > 0){
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedPackageList | Showing currently added packages : "  );
      showAllElements(addedInstrPackageMap);
    }

  } 

  // Create the added list of classes by comparing the list of current instrumentation to previous one.
  private static void createAddedClassList()
  {
    if(instrTraceLevel > 1 && currInstrClassMap.size() > 0) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedClassList | showing current classes : "  );
      showAllElements(currInstrClassMap);
    }

    if(instrTraceLevel > 1 && prevInstrClassMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedClassList | showing previous classes : "  );
      showAllElements(prevInstrClassMap);
    }

    addedInstrClassMap = compareAndFindDiffOfCollections(currInstrClassMap, prevInstrClassMap);

    if(instrTraceLevel > 1 && addedInstrClassMap.size() > 0) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedClassList | Showing currently added classes : "  );
      showAllElements(addedInstrClassMap);
    }
  }

  // Create the added list of methods by comparing the list of current instrumentation to previous one.
  private static void createAddedMethodList()
  {
    if(instrTraceLevel > 1 && currInstrMethodMap.size() > 0) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedMethodList | showing current methods : "  );
      showAllElements(currInstrMethodMap);
    }

    if(instrTraceLevel > 1 && prevInstrMethodMap.size() > 0) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedMethodList | showing previous methods : "  );
      showAllElements(prevInstrMethodMap);
    }

    addedInstrMethodMap = compareAndFindDiffOfCollections(currInstrMethodMap, prevInstrMethodMap);

    if(instrTraceLevel > 1 && addedInstrMethodMap.size() > 0) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Showing currently added methods : "  );
      showAllElements(addedInstrMethodMap);
    }

  }

  // Create the removed list of packages by comparing the list of current instrumentation to previous one.
  private static void createRemovedPackageList(){
    removedInstrPackageMap = compareAndFindDiffOfCollections(prevInstrPackageMap, currInstrPackageMap);

    if(instrTraceLevel > 1 && removedInstrPackageMap.size() > 0) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Showing currently removed packages : "  );
      showAllElements(removedInstrPackageMap);
    }
  }

  // Create the removed list of classes by comparing the list of current instrumentation to previous one.
  private static void createRemovedClassList(){
    removedInstrClassMap = compareAndFindDiffOfCollections(prevInstrClassMap, currInstrClassMap);

    if(instrTraceLevel > 1 && removedInstrClassMap.size() > 0) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Showing currently removed classes : "  );
      showAllElements(removedInstrClassMap);
    }

  }

  // Create the removed list of methods by comparing the list of current instrumentation to previous one.
  private static void createRemovedMethodList() {
    removedInstrMethodMap = compareAndFindDiffOfCollections(prevInstrMethodMap, currInstrMethodMap);

    if(instrTraceLevel > 1 && removedInstrMethodMap.size() > 0) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Showing currently removed methods : "  );
      showAllElements(removedInstrMethodMap);
    }

  }

  // We are clearing the corresponding bits of Method property , corresponding to currntly removed methods of current instrumentation list
  private static void manageRemovedInstrList()
  {

    if(removedInstrMethodMap.size() > 0){
    	
      if(instrTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | handling removed methods.");
      else 
        ;// Do Nothing.

      handleRemovedMethods();
    }

    if(removedInstrClassMap.size() > 0){
    	
      if(instrTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | handling removed classes.");
      else 
        ;// Do Nothing.

      handleRemovedClasses();
    }

    if(removedInstrPackageMap.size() > 0){
    	
      if(instrTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | handling removed packages.");
      else 
        ;// Do Nothing.

      handleRemovedPackages();
    }
  }

  // This method will handle the removal of instrumentiong flag bits from the methods of currently removed methods.
  private static void handleRemovedMethods(){

    Iterator<Entry<String, Byte>> currIter = removedInstrMethodMap.entrySet().iterator();

    while(currIter.hasNext())
    {
      Entry<String, Byte> entry = currIter.next();

      String fqm = entry.getKey();
      // A removed key without '(' is used as it is for this lookup.
      // The auto-instrumentation list is matched on the name without parameters, while the entry
      // point list is matched on the full key.
      String fqmNameOnly = (fqm.indexOf('(') == -1) ? fqm : fqm.substring(0, fqm.indexOf('('));

      NDAutoInstrumentation autoInstr = NDSys.ndAutoSensorUsingStackTrace.getAutoInstrumentation();
      // Do not remove auto instrumented methods or entry points.
      if((null != autoInstr && autoInstr.autoInstrMethodList.contains(fqmNameOnly)) || (NDEntryPointsProcessor.NDEntryPointList.contains(fqm)))
        continue;

      // clookup maps full method keys to indexes into NDMethodManager.methodPropArrList. A method
      // never discovered has no entry and nothing to clear.
      Integer midObj = NDHelper.clookup.get(fqm);
      if(null == midObj){
        if(instrTraceLevel > 1) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current method is not yet discovered. INVALID CASE Occured, which was not expected.");
        continue;
      }

      try
      {
        if(instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Instrumenting flag to be cleared, for method: " + fqm + 
              " Before clearing flag - method properties: " + NDMethodManager.methodPropArrList[midObj].toString());

        // Clears flag value 1 on the method's properties. The class may then go back to class
        // level, but only once no other listed method of that class remains.
        NDMethodManager.methodPropArrList[midObj].clearFlag((byte) 1);
        // Check for class level, do we need to change it's level from method level to class level.
        checkMethodToClassLevelInstrument(fqm);

        if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Instrumenting flag cleared for method: " + fqm + 
              " After clearing flag - method properties: " + NDMethodManager.methodPropArrList[midObj].toString());
      }
      catch(Exception e)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Error in clearing flag for current method : " + entry.getKey());
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentManager", "handleRemovedMethods", "InstrumentSettings | Error in clearing flag for current method : " + entry.getKey());
      }   	

    }

  }

  // When no other method of the removed method's class is still present, the class is put back at class level instrumentation.
  public static void checkMethodToClassLevelInstrument(String fqm)
  {
    String clasName = fqm.substring(0, fqm.lastIndexOf('.'));

    if(!isAnyOtherMethodOfSameClassStillPresent(clasName))
    {
      currInstrClassMap.put(clasName, ND_INSTR_LEVEL_CLASS);
      addedInstrClassMap.put(clasName, ND_INSTR_LEVEL_CLASS);
      if(instrTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | LEVEL OF INSTRUMENTATION CHANGED FROM METHOD LEVEL TO CLASS LEVEL FOR CLASS : " + clasName);
    }
  }

  // When no other class or method of the removed class's package is still present, the package is put back at package level instrumentation.
  private static void checkClassToPackageLevelInstrument(String fqc)
  {
    String pkgName = fqc.substring(0, fqc.lastIndexOf('.'));

    if(!isAnyOtherClassOfSamePackageStillPresent(pkgName) && !checkAndSendTheResult(currInstrMethodMap, pkgName, ND_INSTR_LEVEL_PACKAGE))
    {
      currInstrPackageMap.put(pkgName, ND_INSTR_LEVEL_PACKAGE);
      addedInstrPackageMap.put(pkgName, ND_INSTR_LEVEL_PACKAGE);
      currInstrClassMap.put(fqc, ND_INSTR_LEVEL_CLASS);
      addedInstrClassMap.put(fqc, ND_INSTR_LEVEL_CLASS);
      if(instrTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | LEVEL OF INSTRUMENTATION CHANGED FROM CLASS LEVEL TO PACKAGE LEVEL FOR PACKAGE : " +pkgName);
    }
  }

  // Checks whether any other method of the given class is still in currInstrMethodMap.
  private static boolean isAnyOtherMethodOfSameClassStillPresent(String clasName)
  {
    return checkAndSendTheResult(currInstrMethodMap, clasName, ND_INSTR_LEVEL_CLASS);
  }

  // Checks whether any other class of the given package is still in currInstrClassMap.
  private static boolean isAnyOtherClassOfSamePackageStillPresent(String pkgName)
  {
    return checkAndSendTheResult(currInstrClassMap, pkgName, ND_INSTR_LEVEL_PACKAGE);
  }

  // Returns true if any item of the given class or package is still present in the collection.
  // Otherwise returns false only if the class or package itself is still in its current map.
  private static boolean checkAndSendTheResult(HashMap <String, Byte> currCollection, String classOrPkg, int level)
  {
    Iterator<Entry<String, Byte>> Iter = currCollection.entrySet().iterator();

    while(Iter.hasNext())
    {
      Entry<String, Byte> entry = Iter.next();
      String item = entry.getKey();

      if(item.startsWith(classOrPkg+ '.'))
      {
        if(instrTraceLevel > 1) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Yes Item "+ item +" still existing for instrumentation, so no need to change the level to high level.");
        return true;
      }
    }

    if(instrTraceLevel > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | level " + level + " classOrPkg " +classOrPkg); 

    if(level == ND_INSTR_LEVEL_CLASS)
    {
      if(currInstrClassMap.containsKey(classOrPkg))
      {
        if(instrTraceLevel > 1) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Class is present, returning false.");
        return false;
      }			
    }
    else if(level == ND_INSTR_LEVEL_PACKAGE)
    {
      if(currInstrPackageMap.containsKey(classOrPkg))
      {
        if(instrTraceLevel > 1) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Package is present, returning false.");
        return false;
      }	
    }

    if(instrTraceLevel > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Returning true.");

    return true;
  }

  // This method will clear all the methods having same class, or methods of that particular class in MethodManager, because now class is removed.
  private static void handleRemovedClasses()
  {
    Iterator<Entry<String, Byte>> currIter = removedInstrClassMap.entrySet().iterator();

    while(currIter.hasNext())
    {
      Entry<String, Byte> entry = currIter.next();
      String fqc = entry.getKey();
      byte flag = entry.getValue();
      
      // Only entries stored at class level (2) or package level (3) pass (flag & 2). A class
      // lowered to method level (1) is skipped here, because its listed methods are cleared one by
      // one in handleRemovedMethods.
      if((flag & 2) != 2)
      {
        if(instrTraceLevel > 1) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Currently removed class was not instrumented at class level Earlier, so ignoring from undo instrument at class level.");
        continue;
      }
      // The loop runs up to the clookup size, on the assumption that method indexes are dense from
      // 0 and that methodPropArrList is at least that long. Null slots are skipped.
      int totalMethods = NDHelper.clookup.size();
      int length = fqc.length();

      for (int i=0;i<totalMethods;i++)
      {
        MethodPropProperties obj = NDMethodManager.methodPropArrList[i];
        
        // Comparing fqcLength first skips the substring for most methods. Only a method whose
        // class name has exactly the same length is compared fully.
        if(null != obj && obj.fqcLength == length){

          String methodClass = obj.methodName.substring(0, obj.fqcLength);
  
          if(methodClass.equals(fqc))
          {
            if(instrTraceLevel > 1) 
              NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | current method "+obj.methodName+ " class name "+ methodClass + " flag " + obj.methodFlag + " going to be cleared.");
            obj.clearFlag((byte) 1);
            if(instrTraceLevel > 1) 
              NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | current method "+obj.methodName+ " class name "+ methodClass + " flag " + obj.methodFlag + " cleared.Property : "  + obj.toString());
            // After clearing the method flag, check whether the package has to go back to package level.
            checkClassToPackageLevelInstrument(fqc);
          }
        }
      }//for
    }
  }

  // This method will clear all the methods(and implicitly their class name) having same package in MethodManager, because now package is removed.
  private static void handleRemovedPackages()
  {
    Iterator<Entry<String, Byte>> currIter = removedInstrPackageMap.entrySet().iterator();

    while(currIter.hasNext())
    {
      Entry<String, Byte> entry = currIter.next();
      String fqp = entry.getKey();
      byte flag = entry.getValue();

      if(instrTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | package name = "+ fqp + " flag = " + flag);
      
      // Only level 3 passes. A package lowered to class or method level was never instrumented
      // wholesale, so its methods are not bulk cleared here.
      if((flag & 3) != 3)
      {
        if(instrTraceLevel > 1) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Currently removed package was not instrumented at package level Earlier, so ignoring from undo instrument at package level.");
        continue;
      }
      int totalMethods = NDHelper.clookup.size();

      int length = fqp.length();
      for (int i=0;i<totalMethods;i++)
      {
        MethodPropProperties obj = NDMethodManager.methodPropArrList[i];
        // Same length shortcut as for classes, using the package prefix length. This means only
        // direct members of the package match, not methods in subpackages.
        if(null != obj && obj.fqpLength == length){

          String methodPackage = obj.methodName.substring(0, obj.fqpLength);
          if(instrTraceLevel > 1) 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | current package = "+ methodPackage + " item = " + fqp);
          if(methodPackage.equals(fqp))
          {
            if(instrTraceLevel > 1) 
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | current method "+obj.methodName+ " package name "+ methodPackage + " flag " + obj.methodFlag + " going to be cleared.");
            obj.clearFlag((byte) 1);
            if(instrTraceLevel > 1) 
              NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | current method "+obj.methodName+ " package name "+ methodPackage + " flag " + obj.methodFlag + " cleared.Property : "  + obj.toString());

            // by claring the method flag, we are done with this handling 
          }
        }
      }//for
    }
  }

  // This method will manage all the previously created added list for all added packages, classes, methodes.
  private static void manageAddedInstrLists()
  {
    if(instrTraceLevel > 1 && addedInstrClassMap.size() > 0) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Showing all elements of current added classes from instrumenting ..."  );
      showAllElements(addedInstrClassMap);
    }
    if(instrTraceLevel > 1 && addedInstrMethodMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Showing all elements of current added methods from instrumenting ..." );
      showAllElements(addedInstrMethodMap);
    }

    // First handling all added Methods Map
    handleAddedMethods();

    // Secondly handling all added Classes and Packages Map
    handleAddedClassesAndPackages();

  }

  // This method adds the classes of all added methods in addedInstrClassMap at method level.
  private static void handleAddedMethods(){
    Iterator<Entry<String, Byte>> currIter = addedInstrMethodMap.entrySet().iterator();

    while(currIter.hasNext())
    {
      Entry<String, Byte> entry = currIter.next();
      String fqm = entry.getKey();
      String fqc = fqm.substring(0, fqm.lastIndexOf('.'));

      // A class already added keeps its level. Otherwise it is added at method level (1), only so
      // that it gets retransformed.
      if(addedInstrClassMap.containsKey(fqc))
        continue;

      if(instrTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current Method was added in current profiles list with METHOD level instrumenting.So adding its class "+ fqc);
      addedInstrClassMap.put(fqc, ND_INSTR_LEVEL_METHOD);

    }
  }

  // This method will handle the  given packages classes(list of added classes and packages created from list of added methods & added classes) 
  private static void handleAddedClassesAndPackages()
  {
    // first handle added packages and remove the one which are not in package level
    handleAddedPackages();

    // now manage the added pkg list and adde list to retransform
    retransformTargetedClasses();
  }

  private static void handleAddedPackages()
  {
    Iterator<Entry<String, Byte>> currIter = addedInstrPackageMap.entrySet().iterator();
    while (currIter.hasNext()){

      Entry<String, Byte> entry = currIter.next();
      byte instrLevel = entry.getValue();

      // Drops every added package not at full package level, for example one lowered to 1 or 2 by
      // an added class or method. Those classes reach retransformation through addedInstrClassMap
      // instead, and the package does not pull in all its loaded classes.
      if((instrLevel & 3) != 3)
      {
        if(instrTraceLevel > 1) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Hence current package is not at package levl, so removing it from added list.");
        // Current package is not instrumented at package level so remove it from added list
        currIter.remove();
      }	
    }
  }

  // This method retransforms the loaded classes of the added classes and packages.
  private static void retransformTargetedClasses() {

    int addedPkgSize = addedInstrPackageMap.size();

    if(NDHelper.isRetransform)
    {
      long startTime = 0;
      if(instrTraceLevel > 1) 
      {
        startTime = System.currentTimeMillis();
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | ************* Retransforming started at **** "+ startTime + " ms.");
      }
      else 
        ;// Do Nothing.

      // With no package at full package level, only named classes are retransformed. Otherwise a
      // loaded class is also retransformed when its direct package was added.
      if(0 == addedPkgSize)
      {
        if(instrTraceLevel > 1) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | No Packages added in current test, so handling retransforming for all classes.");
        else 
          ;// Do Nothing.

        checkAndRetransformClasses();
      }
      else
      {
        if(instrTraceLevel > 1) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Packages are added in current test, so handling retransforming for all classes present in added packages and added classes.");
        else 
          ;// Do Nothing.

        checkAndRetransformClassesAtPackageLevel();
      }

      if(instrTraceLevel > 1) 
      {
        long endTime = 0;
        endTime = System.currentTimeMillis();
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | ************** Retransforming completed at **** "+ endTime + " ms. Total time taken for retransforming of classes : " + (endTime - startTime) + " ms.");
      }
      else 
        ;// Do Nothing.
    }

  }

  // This method will check wether the loaded class name is either in addedClassList or in packages added list,
  // If yes then retransform it.
  private static void checkAndRetransformClassesAtPackageLevel()
  {
    Class[] c = null;
    long strTime = 0;
    
    if(instrTraceLevel > 9) 
    {
      strTime = System.currentTimeMillis();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | ******* Collecting of loaded classes started at *** "+ strTime + " ms.");
    }
    else 
      ;// Do Nothing.
    
    c = NDSys.instrumentation.getAllLoadedClasses();
    
    if(instrTraceLevel > 9) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | ******** Collecting of loaded classes took ***** "+ ( System.currentTimeMillis() - strTime) + " ms.");
    }
    else 
      ;// Do Nothing.

    if(NDSys.bciTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Starting retransformation. Total classes already loaded = " + c.length);
    else 
      ;// Do Nothing.

    if(instrTraceLevel > 1 && addedInstrClassMap.size() > 0) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Going for retransforming " + addedInstrClassMap.size() + " Number of classes with loaded class number : " + c.length + " retransforming to following classes.");
      showAllElements(addedInstrClassMap);
    }
    else
      ;// Do Nothing.

    if(instrTraceLevel > 1 && addedInstrPackageMap.size() > 0) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Going for retransforming all classes of following packages.");
      showAllElements(addedInstrPackageMap);
    }
    else
      ;// Do Nothing.

    String clsName = "";

    for (int i = 0; i < c.length; i++) 
    {
      try 
      {
        clsName = c[i].getName();
        
        // Classes in the default package and generated lambda classes are skipped. Lambda classes
        // are excluded here because they are not retransformed.
        if(clsName.indexOf('.') == -1 || clsName.contains("$$Lambda"))
          continue;
        
        String pkgName = clsName.substring(0, clsName.lastIndexOf('.'));

        if (addedInstrClassMap.containsKey(clsName))
        {
          if(instrTraceLevel > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | retransforming class  " + c[i].getName());
          else 
            ;// DO nothing.

          // Failures are caught per class, so one class that cannot be retransformed does not stop
          // the rest of the loop.
          try {	   	  
            NDSys.instrumentation.retransformClasses(c[i]);
          } catch (Exception e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
          }catch (Error e) {	                          
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
          }
          if(instrTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current class is retransformed " + c[i].getName());
          else 
            ;// DO nothing.
        } 
        else if(addedInstrPackageMap.containsKey(pkgName)) {

          // Classes of a package at package level may not be in the class map yet, so add them here.
          if(!currInstrClassMap.containsKey(clsName)) {
            if(instrTraceLevel > 3) 
              NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | **ADDING CLASS BECAUSE PACKAGE LEVEL INSTRUMENTATION IS ON***" + clsName);
            currInstrClassMap.put(clsName, ND_INSTR_LEVEL_CLASS);
          }

          if(instrTraceLevel > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | retransforming class  " + c[i].getName());
          else 
            ;// DO nothing.
          
          try {	   	  
            NDSys.instrumentation.retransformClasses(c[i]);
          } catch (Exception e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
          }catch (Error e) {	                          
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
          }

          if(instrTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current class is retransformed " + c[i].getName() + " because it's package found in added list.");
          else 
            ;// DO nothing.
        }
      }
      catch (Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentManager", "checkAndRetransformClassesAtPackageLevel", "InstrumentSettings | Exception occurred for clsName: " + clsName + ".", e);
      }
      catch (Error ex) 
      {
        String retransError = "InstrumentSettings | retransforming class failed " + ex;
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", retransError);
      }
    }//for
  }

  // This method will check wether the loaded class name is in addedClassList, If yes then retransform it
  private static void checkAndRetransformClasses()
  {
    Class[] c = null;
    long strTime = 0;
    
    if(instrTraceLevel > 9) 
    {
      strTime = System.currentTimeMillis();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | ******* Collecting of loaded classes started at *** "+ strTime + " ms.");
    }
    else 
      ;// Do Nothing.
    
    c = NDSys.instrumentation.getAllLoadedClasses();
    
    if(instrTraceLevel > 9) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | ******** Collecting of loaded classes took ***** "+ ( System.currentTimeMillis() - strTime) + " ms.");
    }
    else 
      ;// Do Nothing.
    
    if(NDSys.bciTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Starting retransformation. Total classes already loaded = " + c.length);
    else 
      ;// Do Nothing.

    if(instrTraceLevel > 3 && addedInstrClassMap.size() > 0) 
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Going for retransforming " + addedInstrClassMap.size() + " Number of classes with loaded class number : " + c.length);
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Going for retransforming to following classes.");
      showAllElements(addedInstrClassMap);
    }

    for (int i = 0; i < c.length; i++) 
    {
      try 
      {
    	String clsName = c[i].getName();

        if(clsName.indexOf('.') == -1 || clsName.contains("$$Lambda"))
          continue;

        if (addedInstrClassMap.containsKey(clsName))
        {
          if(instrTraceLevel > 0) 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | retransforming class  " + c[i].getName());
          else 
            ; // Do nothing
          
          try {	   	  
            NDSys.instrumentation.retransformClasses(c[i]);
          } catch (Exception e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
          }catch (Error e) {	                          
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
          }
          
          if(instrTraceLevel > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current class is retransformed " + clsName);
          else 
            ; // Do nothing
        } 

      }
      catch (Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentManager", "checkAndRetransformClasses", "InstrumentSettings | Exception occred.", e);
      }
      catch (Error ex) 
      {
        String retransError = "InstrumentSettings | retransforming class failed " + ex;
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", retransError);
      }
    }//for
  }

  // This method returns the entries of the source collection whose keys are not present in the target collection.
  private static HashMap <String, Byte> compareAndFindDiffOfCollections(HashMap <String, Byte> sourceCollection, HashMap <String, Byte> targetCollection)
  {
    HashMap <String, Byte> resultCollection = new HashMap<String, Byte>();

    Iterator<Entry<String, Byte>> currIter = sourceCollection.entrySet().iterator();

    while(currIter.hasNext())
    {
      Entry<String, Byte> entry = currIter.next();
      String item = entry.getKey();

      // Key missing in target collection, so add it in result collection
      if(!targetCollection.containsKey(item))
        resultCollection.put(item,entry.getValue());
    }

    if(instrTraceLevel > 1  && resultCollection.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Collecting of difference completed.Showing Result collection : ");
      showAllElements(resultCollection);
    }

    return resultCollection;
  }

  // This method logs all elements of the given collection and returns a new empty collection.
  public static HashMap <String, Byte>  showAllElements(HashMap <String, Byte> sourceCollection)
  {
    HashMap <String, Byte> resultCollection = new HashMap<String, Byte>();

    Iterator<Entry<String, Byte>> currIter = sourceCollection.entrySet().iterator();

    while(currIter.hasNext())
    {
      Entry<String, Byte> entry = currIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Cureent element - Key: " +entry.getKey()+" Value: "+entry.getValue());
    }
    return resultCollection;

  }

  // This method checks whether the given method is to be instrumented at method, class or package level,
  // by auto instrumentation in debug session mode, or as an entry point.
  public static boolean isMethodToInstrument(String fqm) 
  {
    if(instrTraceLevel > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","iInstrumentSettings | sMethodToInstrument method called | Checking for current method wether needed to be instrumented : methodname - " + fqm);
    else 
      ;// Do Nothing.

    // first check for method level instrumentation.
    if(checkMethodAtMethodLevel(fqm))
    {
      if(instrTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current method found in currentMethod Map of instrumentation : " + fqm + " So instrumenting it.");
      else 
        ;// Do Nothing.
      return true;
    }

    // second check for class level instrumentation.
    if(checkMethodAtClassLevel(fqm))
    {
      if(instrTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current method's class found in currentInstrClassMap for instrumentation : " + fqm + " So instrumenting it.");
      else 
        ;// Do Nothing.
      return true;
    }
    // Third check for package level instrumentation.
    if(checkMethodAtPackageLevel(fqm))
    {
      if(instrTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current method's package found in currentInstrPackageMap for instrumentation : " + fqm + " So instrumenting it.");
      else 
        ;// Do Nothing.
      return true;
    }    
    // The parameter list is cut before the auto-instrumentation lookup. The name must then contain
    // '(', otherwise substring throws. The entry point check below still uses the full name.
    if(NDSettings.ndASSettings.isDebugSessionMode())
    {
      String fqmNameOnly = fqm.substring(0, fqm.lastIndexOf("("));
      NDAutoInstrumentation autoInstrumentation = NDSys.ndAutoSensorUsingStackTrace.getAutoInstrumentation();
      if ((autoInstrumentation != null) && autoInstrumentation.autoInstrMethodList.contains(fqmNameOnly)){
        if(instrTraceLevel > 1){
        	NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current method : " + fqm + " found in AutoInstrClassList , So instrumenting it.");
        }
        return true;
      }
    }

    // Fourth check for entry points, when auto instrumentation is enabled.
    if (NDSys.getEnableAutoInstrumentation() > 0 || NDSettings.ndBCISettings.getEnableAutoInstrumentation() > 0)
    {
      if(NDEntryPointsProcessor.NDEntryPointList.contains(fqm))
      {
        if(instrTraceLevel > 1) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current method : " + fqm + " found in any NDEntryPointList, So instrumenting it."); 
        
        return true;
      }
    }


    // Now here method is not in any Instruemntaion list, so return false.
    if(instrTraceLevel > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current method : " + fqm + " Not found in any instrumentation map, So returning with out instrumenting it.");
    else 
      ;// Do Nothing.

    return false;
  }

  // This method will look for current method as point is pakcage level instrumentation,
  // If found, then return true else fale.
  private static boolean checkMethodAtPackageLevel(String fqm) {
    if(instrTraceLevel > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Checking current method : " + fqm + " weather enabled in package level instrumentation ?");

    String className = fqm.substring(0, fqm.lastIndexOf('.'));
    String pkgName = className.substring(0, className.lastIndexOf('.'));

    if(instrTraceLevel > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | current method's class: " + className + " packageName : " + pkgName);

    Byte instrLevelObj = null;
    try {
    	instrLevelObj = currInstrPackageMap.get(pkgName);    	
    } catch (Exception e) {
	}

    if(null == instrLevelObj)
    {
      if(instrTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current method : " + fqm + " is not enabled instrumenting at package level.");
      else 
        ;// Do Nothing.
      return false;
    }
    
    byte instrFlag = instrLevelObj.byteValue();
    if(instrTraceLevel > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current method : " + fqm + " instrFlag : "+  instrFlag);


    // Bitwise test, not equality: a stored ND_INSTR_LEVEL_PACKAGE (3) passes, ND_INSTR_LEVEL_CLASS
    // (2) gives 2 and ND_INSTR_LEVEL_METHOD (1) gives 1, so both fail. So a package lowered by a
    // class or method entry stops matching every method of the package.
    if((instrFlag & 3) == 3)
    {
      if(instrTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current method : " + fqm + " instrFlag : "+  instrFlag + " Enabled instrumenting at package level, so Returning true.");
      else 
        ;// Do Nothing.
      return true;
    }
    if(instrTraceLevel > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current method : " + fqm + " instrFlag : "+  instrFlag + " not instrumented at package level, so Returning false.");
    else 
      ;// Do Nothing.
    return false;
  }

  // This method will look for current method as point is method level instrumentation,
  // If found, then return true else fale.
  private static boolean checkMethodAtMethodLevel(String fqm) {
    // This method reads the trace level from the profile handler on every call, rather than using
    // the cached instrTraceLevel field.
    if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDInstrumentManager| Checking current method : "+fqm+" weather enabled in method  level instrumentation ?");
    else {}

    String methodName = null;
    Byte instrLevelObj = null;

    try {
      // finding the method name without parameters
      methodName = fqm.substring(0, fqm.lastIndexOf('('));

      if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDInstrumentManager| current method's Name: " + methodName );
      else {}

      instrLevelObj = currInstrMethodMap.get(methodName);

      if(null != instrLevelObj)
      {
        if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1) 
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDInstrumentManager| Current method : " + fqm + " is instrumenting at method level.");
        else {}
        return true;
      }

      instrLevelObj = currInstrMethodMap.get(fqm);

      if(null == instrLevelObj)
      {
        if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1) 
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDInstrumentManager| Current method : " + fqm + " is not enabled instrumenting at method level.");
        else {}
        return false;
      }
      else{

        if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1) 
          NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDInstrumentManager| Current method : " + fqm + " is instrumenting at method level.");
        else {}
      }
    } catch (Exception e)
    {
      if (NDSys.bciTraceLevel > 0)
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentManager", "checkMethodAtMethodLevel",  "error in instrumenting the method level ", e);
        }
      return false;
    } 
    return true;		
  }

  // if given method's class is present and having class level instrumenting, then return true,
  // so need to instrument it's methods
  // This is done by looking up the class name.
  private static boolean checkMethodAtClassLevel(String fqm)
  {
    if(instrTraceLevel > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Checking Method either to instrument at class level ?");
    else 
      ;// Do Nothing.

    String className = fqm.substring(0, fqm.lastIndexOf('.'));

    Byte instrLevelObj = null;
    try {
    	instrLevelObj = currInstrClassMap.get(className);
    	
    } catch (Exception e) {
	}

    if(null == instrLevelObj)
    {
      if(instrTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current method's class is not present in currentMap of instrumented classes. fqm " + fqm + " className : " + className + " Returning False.");
      else 
        ;// Do Nothing.
      return false;
    }
    
    byte instrFlag = instrLevelObj.byteValue();

    if(instrTraceLevel > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Level of instrumentation for class of current method " + fqm + " levelFlag : " + instrFlag);
    else 
      ;// Do Nothing.

    // Level 2 (class) and 3 (package, since 3 & 2 == 2) both pass this test. Level 1 (method)
    // fails, so a class lowered to method level only instruments the methods listed in
    // currInstrMethodMap.
    if((instrFlag & 2) == 2)
    {
      if(instrTraceLevel > 1) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current method " + fqm + " levelFlag : " + instrFlag + " is found in class list specified for instrumenting. Returning True.");
      else
        ;// Do Nothing.
      return true;
    } else if((instrFlag & 4) == 4) {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current method " + fqm + " levelFlag : " +
            instrFlag + " is found in class list specified for instrumenting with special case of ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE . Returning True.");
      else
        ;// Do Nothing.
      return true;
    }
    
    if(instrTraceLevel > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current method " + fqm + " levelFlag : " + instrFlag + " is not found in class list specified for instrumenting. Returning False.");
    else 
      ;// Do Nothing.

    return false;
  }

  // This mwthod will decide wether this class need to re-define i.e. execute it's transform method.
  public static boolean isClassToRedefine(String fqc)
  {
    if(instrTraceLevel > 2) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | isClassToRedefine Called for " + fqc);
    else 
      ;// Do Nothing.

    try {
      // Any class map entry counts, whatever its level, including method level (1). So a class
      // holding only some listed methods is still redefined, and the per-method filter is applied
      // by isMethodToInstrument.
      if(currInstrClassMap.containsKey(fqc))
      {
        if(instrTraceLevel > 2) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current class is in instrumented class map. Class name : "+fqc);
        else 
          ;// Do Nothing.
        return true;
      }
    } catch (Exception e) {
	}

    // A class in the default package has an empty package name.
    String pkgName = (fqc.lastIndexOf('.') == -1) ? "" : fqc.substring(0, fqc.lastIndexOf('.'));

    if(currInstrPackageMap.containsKey(pkgName))
    {
      byte instrFlag = currInstrPackageMap.get(pkgName).byteValue();
      // Same bit test as checkMethodAtPackageLevel: only level 3 makes every class of the package
      // a candidate. Lower levels depend on the class map check above.
      if((instrFlag & 3) == 3)
      {
        if(instrTraceLevel > 2) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current class is in instrumented class map at Package LEVEL, so need to re-define. Class name : "+fqc);
        else 
          ;// Do Nothing.
        return true;
      }
    }

    if(NDSettings.ndASSettings.isDebugSessionMode())
    {
      NDAutoInstrumentation autoInstr = NDSys.ndAutoSensorUsingStackTrace.getAutoInstrumentation();
      if((null != autoInstr) && autoInstr.autoInstrClassList.contains(fqc))
      {
        if(instrTraceLevel > 0) 
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","isClassToRedine | Current class is in auto instrumented List. Class name : "+fqc);
        else
          ;// Do Nothing.
        return true;
      }
    }

    if(instrTraceLevel > 2) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Class not found in instrumenting list so ignoring class. Class name : "+fqc);
    else 
      ;// Do Nothing.
    return false;
  }

  /**
   * Raised only for the span of each retransformClasses call inside createJadFile and reset in
   * finally, so isCreateJadFileRequest() tells the caller whether the current transform was
   * started by this request. The flag is a plain static field, not thread-safe.
   */
  private static boolean isCreateJadFileRequest = false;

  // Retransforms the loaded classes named in the second field of the client message.
  // Returns false if any requested class was not found among the loaded classes.
  public static boolean createJadFile(String clientMsg) {
    if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","createJadFile method called : clientMsg -" + clientMsg);
    String allFields[] = clientMsg.split(";");
    if(allFields.length < 2)
      return false;
    String classesIndex = allFields[1];
    String classes[] = classesIndex.substring(classesIndex.indexOf("=") + 1).split("%2C");
    Class[] loadedclasses = null;
    loadedclasses = NDSys.instrumentation.getAllLoadedClasses();
    Set<String> classList = new HashSet<>();
    for (int i = 0; i < classes.length; ++i)
      classList.add(classes[i]);

    if(NDSys.bciTraceLevel > 3) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","createJadFile | ******** Collecting of loaded classes took ***** "+ System.currentTimeMillis() + " ms.");

    if(NDSys.bciTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","createJadFile | Starting retransformation. Total classes already loaded = " + loadedclasses.length);
    if(NDSys.bciTraceLevel > 1 && classList.size() > 0) 
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","createJadFile | Going for retransforming " + classList.size() + " Number of classes with loaded class number : " + loadedclasses.length + " retransforming to following classes.");
    
    String clsName = "";
    try { 
      for (int i = 0; i < loadedclasses.length; i++) {
        clsName = loadedclasses[i].getName();
        if(classList.contains(clsName)) {
          isCreateJadFileRequest = true;
          try {   
            NDSys.instrumentation.retransformClasses(loadedclasses[i]);
            classList.remove(clsName);
          } catch (Exception e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Error while retransforming. ClassName : " + loadedclasses[i].getName() + " Exception - " + e);
          }catch (Error e) {                              
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Error while retransforming. ClassName :  " + loadedclasses[i].getName() + " Error - " + e);
          } finally {
            isCreateJadFileRequest = false;
          }
          if(NDSys.bciTraceLevel > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","InstrumentSettings | Current class is retransformed " + clsName);
          else 
            ;// DO nothing.
        } 
      }
      if(classList.size() > 0)
        return false;
      
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","createJadFile | ******** request processod completed ***** "+ System.currentTimeMillis() + " ms.");
      return true;
    } catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "createJadFile", "createJadFile | Exception occurred for clsName: " + clsName + ".", e);
    }
    catch (Error ex) 
    {
      String retransError = "InstrumentSettings | retransforming class failed " + ex;
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", retransError);
    }
    return false;
  }
  
  public static boolean isCreateJadFileRequest() {
    return isCreateJadFileRequest;
  }
}
