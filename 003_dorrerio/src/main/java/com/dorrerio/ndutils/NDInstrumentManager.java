/*
 * Keeps the instrumentation targets of the current and the previous test run in static maps keyed
 * by dotted package, class, method and interface names, with byte level flags as values, and
 * reconciles the two runs. Calls are expected in this order: resetAllCollections moves the current
 * maps into the previous ones and empties the current ones, the add*InCurrentInstrMap methods then
 * fill the current maps, and manageAllInstrCollections diffs current against previous. From that
 * diff it clears method flags for targets that were dropped and retransforms the loaded classes of
 * targets that were added. isMethodToInstrument and isClassToRedefine answer per-method and
 * per-class queries from the current maps plus auto-instrumentation, entry-point and trace-point
 * sources. createJadFile retransforms named classes on request and raises a flag that
 * isCreateJadFileRequest exposes.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.dynamicDiagnostics.NDAutoInstrumentCollection;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicDiagnostics;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

// This class contains the map of methods/classes/packages which are needed to be instrumented.
public class NDInstrumentManager 
{
  /**
   * Levels are bit patterns tested with masks, not compared for equality. PACKAGE is 3, which is
   * METHOD 1 plus CLASS 2, so (flag & 3) == 3 passes only at package level, while (flag & 2) == 2
   * passes for both class level 2 and package level 3.
   */
  public static final byte ND_INSTR_LEVEL_OFF = 0;
  public static final byte ND_INSTR_LEVEL_METHOD = 1;
  public static final byte ND_INSTR_LEVEL_CLASS = 2;
  public static final byte ND_INSTR_LEVEL_PACKAGE = 3;
  /**
   * INTERFACE 4 and INTERFACE_METHOD 8 each own a separate bit, so neither passes the class or
   * package masks. For example 8 & 4 is 0, so an entry lowered to interface-method level fails the
   * interface mask used in handleRemovedInterfaces.
   */
  public static final byte ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE = 4;
  public static final byte ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE_METHOD = 8;
  /**
   * The trace levels are OR-ed onto METHOD by addMethodInCurrentInstrMapWithTraceLevel. For
   * example 1 | 16 stores 17. FOUR is 112, which is 16 | 32 | 64, so 1 | 112 stores 113, still
   * inside the byte range that ends at 127.
   */
  public static final byte ND_INSTR_LEVEL_METHOD_TRACE_ONE = 16;
  public static final byte ND_INSTR_LEVEL_METHOD_TRACE_TWO = 32;
  public static final byte ND_INSTR_LEVEL_METHOD_TRACE_THREE = 64;
  public static final byte ND_INSTR_LEVEL_METHOD_TRACE_FOUR = 112;
  
  
  /**
   * The field is public, and the only write in this class sets it back to false at the start of
   * each cycle in resetAllCollections.
   */
  public static boolean isInterfaceTargetedByXml = false;
  /**
   * Package targets. A package is stored at 3 when targeted as a whole. Its value is lowered to 2,
   * 1, 4 or 8 when a class, method, interface or interface method of that same package is added
   * afterwards, which ends package-wide instrumentation for it.
   */
  static HashMap<String, Byte> currInstrPackageMap = new HashMap<String, Byte>();
  /**
   * Class targets. The value is 2 for a whole class and 1 once one of its methods is added after
   * it. Entries at 2 are also written by checkAndRetransformClassesAtPackageLevel for the loaded
   * classes of added packages, and by the two level-promotion helpers.
   */
  public static HashMap<String, Byte> currInstrClassMap = new HashMap<String, Byte>();
  /**
   * Method targets. Keys may be name-only, such as a.b.C.m, or carry a parenthesised signature,
   * and the lookups try both forms. checkMethodAtInterfaceMethodLevel also writes here, at level
   * 8.
   */
  static HashMap<String, Byte> currInstrMethodMap = new HashMap<String, Byte>();
  
  // Current interface map for collecting of targeted interface as per the user needed targeting.
  public static HashMap<String, Byte> currInstrInterfaceMap = new HashMap<String, Byte>();
  /**
   * Interface method targets, stored at level 8 by addInterfaceMethodInCurrentInstrMap.
   */
  static HashMap<String, Byte> currInstrInterfaceMethodMap = new HashMap<String, Byte>();
  /**
   * Read by checkMethodAtInterfaceMethodLevel with either a name-only or a full method key. Any
   * non-null value counts as a hit, and the level is not tested.
   */
  static HashMap<String, Byte> currclassImplemetedInterrfaceMethodMap = new HashMap<String, Byte>();
  /**
   * Maps an interface method to a list of method keys. Its previous-run copy is what
   * handleRemovedInterfaceMethods walks to find which methods lose their flag when that interface
   * method is dropped.
   */
  static HashMap<String, ArrayList<String>> currInterrfaceMethodclassImplementedMap = new HashMap<String, ArrayList<String>>();
  
  /**
   * These previous-run copies are filled only by resetAllCollections. They are read by the
   * interface removal handlers.
   */
  static HashMap<String, ArrayList<String>> prevInterrfaceMethodclassImplementedMap = new HashMap<String, ArrayList<String>>();
  static HashMap<String, Byte> prevclassImplemetedInterrfaceMethodMap = new HashMap<String, Byte>();
  
  /**
   * The previous maps hold the current maps as they stood at the last reset. They are the baseline
   * the diffs compare against.
   */
  static HashMap<String, Byte> prevInstrPackageMap = new HashMap<String, Byte>();
  static HashMap<String, Byte> prevInstrClassMap = new HashMap<String, Byte>();
  static HashMap<String, Byte> prevInstrMethodMap = new HashMap<String, Byte>();
  
  // Previous interface map for collecting of previously targeted interfaces and methods.
  static HashMap<String, Byte> prevInstrInterfaceMap = new HashMap<String, Byte>();
  static HashMap<String, Byte> prevInstrInterfaceMethodMap = new HashMap<String, Byte>();
  
  /**
   * createAddedAndRemovedLists replaces each added map with a new map object. handleAddedMethods,
   * handleAddedInterfaceMethods and the promotion helpers then grow them, and handleAddedPackages
   * prunes the package one. The retransform loops test only key presence, never the stored level.
   */
  static HashMap<String, Byte> addedInstrPackageMap = new HashMap<String, Byte>();
  static HashMap<String, Byte> addedInstrClassMap = new HashMap<String, Byte>();
  static HashMap<String, Byte> addedInstrMethodMap = new HashMap<String, Byte>();
  
  // Added interface map of newly added interfaces for instrumentation.
  static HashMap<String, Byte> addedInstrInterfaceMap = new HashMap<String, Byte>();
  static HashMap<String, Byte> addedInstrInterfaceMethodMap = new HashMap<String, Byte>();
  
  /**
   * Removed maps hold entries present in the previous run but absent now, each keeping its
   * previous level. The removal handlers mask that level to decide whether to act.
   */
  static HashMap<String, Byte> removedInstrPackageMap = new HashMap<String, Byte>();
  static HashMap<String, Byte> removedInstrClassMap = new HashMap<String, Byte>();
  static HashMap<String, Byte> removedInstrMethodMap = new HashMap<String, Byte>();
  
  // Removed interface map of newly removed interfaces for instrumentation.
  static HashMap<String, Byte> removedInstrInterfaceMap = new HashMap<String, Byte>();
  static HashMap<String, Byte> removedInstrInterfaceMethodMap = new HashMap<String, Byte>();
  
  // current interface/implemented class map for collecting of implemented classes and interfaces for future instrumentation.
  public static HashMap<String, ArrayList<String>> currInstInterfaceClassMap = new HashMap<String, ArrayList<String>>();
  // Previous interface/implemented class map.
  public static HashMap<String, ArrayList<String>> prevInstInterfaceClassMap = new HashMap<String, ArrayList<String>>();
  
  /**
   * Copied from NDInstrumentProfileHandler on every reset and used to gate logging: above 0 for
   * summaries, above 1 for detail, above 9 for timing. Some check methods read
   * NDInstrumentProfileHandler.getInstrumentTarceLevel() directly instead of this copy.
   */
  public static int instrTraceLevel = 0; 
  
  /**
   * Passed as the source name in several error-log calls.
   */
  private static final String className = "NDInstrumentManager";
  
  /**
   * The order inside matters. Previous maps are cleared, then filled from the current maps, then
   * the current maps are cleared. Swapping the last two steps would leave the previous maps empty,
   * and every target of the next run would then count as added.
   */
  public static void resetAllCollections()
  {
    // Refreshed first, so that the rest of this cycle logs at the new level.
    instrTraceLevel = NDInstrumentProfileHandler.instrumentTarceLevel; 
    if(instrTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | resetAllCollections method called.");
    
    // Clearing before putAll matters because putAll only adds or overwrites. Without the clear,
    // entries dropped two runs ago would stay in the baseline and could never show up as removed.
    prevInstrPackageMap.clear();
    prevInstrClassMap.clear();
    prevInstrMethodMap.clear();
    
    // Clearing previous interface methods.
    prevInstrInterfaceMethodMap.clear();
    
    // Clearing previous interfaces.
    prevInstrInterfaceMap.clear();
    
    // Clearing all intrface/implemented class map
    prevInstInterfaceClassMap.clear(); 
    prevclassImplemetedInterrfaceMethodMap.clear();
    prevInterrfaceMethodclassImplementedMap.clear();
    
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | All previous collections cleared.");
    
    
    prevInstrPackageMap.putAll(currInstrPackageMap);
    prevInstrClassMap.putAll(currInstrClassMap);
    prevInstrMethodMap.putAll(currInstrMethodMap);
    
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | All previous collections updated from previous test instrumented constraints.");
    
    // As previous collections contains the previous testrun instrumented constraints, 
    // now clearing the current collection for the new testrun instrumented constraints.
    currInstrPackageMap.clear();
    currInstrClassMap.clear();
    currInstrMethodMap.clear();
    
    // createAddedAndRemovedLists replaces these maps later anyway; clearing them here empties them
    // for the window between reset and that call.
    addedInstrPackageMap.clear();
    addedInstrClassMap.clear();
    addedInstrMethodMap.clear();
    
    removedInstrPackageMap.clear();
    removedInstrClassMap.clear();
    removedInstrMethodMap.clear();
    
    // For interface instrumentation targeting feature.
    prevInstrInterfaceMap.putAll(currInstrInterfaceMap);
    prevInstrInterfaceMethodMap.putAll(currInstrInterfaceMethodMap);
    // putAll copies references, so the ArrayList values now in the previous map are the same list
    // objects the current map held. Clearing the current map afterwards removes only its keys, not
    // those lists.
    prevInstInterfaceClassMap.putAll(currInstInterfaceClassMap);
    prevclassImplemetedInterrfaceMethodMap.putAll(currclassImplemetedInterrfaceMethodMap);
    prevInterrfaceMethodclassImplementedMap.putAll(currInterrfaceMethodclassImplementedMap);
    
    currInstrInterfaceMap.clear();
    currInstrInterfaceMethodMap.clear();
    currInstInterfaceClassMap.clear();
    currclassImplemetedInterrfaceMethodMap.clear();
    currInterrfaceMethodclassImplementedMap.clear();
    
    addedInstrInterfaceMap.clear();
    addedInstrInterfaceMethodMap.clear();
    
    removedInstrInterfaceMap.clear();
    removedInstrInterfaceMethodMap.clear();
    
    isInterfaceTargetedByXml = false;
    
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | All collections (current, added, removed) are cleared.");
  }

  /**
   * A package that is already present keeps its stored value. So after addPackage("a.b"), then
   * addClass("a.b.C"), then addPackage("a.b") again, the package stays at 2 and is not raised back
   * to 3.
   */
  public static void addPackageInCurrentInstrMap(String fqp)
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | addPackageInCurrentInstrMap method called.... package name =" + fqp);
    
    if(currInstrPackageMap.containsKey(fqp))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Package was already present in package map.so Ignoring .." + fqp);
      return;
    }
    if(instrTraceLevel > 1)
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current package " + fqp + " is added in instrumented map for its all classes ");
    
    currInstrPackageMap.put(fqp, ND_INSTR_LEVEL_PACKAGE);
  }
  
  /**
   * The package is everything before the last dot, so a.b.C gives a.b. A name with no dot makes
   * lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException, which
   * nothing here catches.
   */
  public static void addClassInCurrentInstrMap(String fqc)
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | addClassInCurrentInstrMap method called.... class name =" + fqc);
    
    // First, check whether there is any instrumentation on corresponding package or not.
    String packageName = fqc.substring(0, fqc.lastIndexOf('.'));
    // Example: addPackage("a.b") stores 3, and then addClass("a.b.C") lowers a.b to 2. Since 2 & 3
    // is 2, checkMethodAtPackageLevel now fails for a.b.D, and only a.b.C stays targeted through
    // the class map.
    if(currInstrPackageMap.containsKey(packageName))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current package " + packageName + "  was already present in package map.So changing the level of instrumentation"
              + " to class level.");
      // Change the level of instrumentation to Class.
      currInstrPackageMap.put(packageName, ND_INSTR_LEVEL_CLASS);
    }
    
    // Now check whether class is already present for instrumentation or not.
    if(currInstrClassMap.containsKey(fqc))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | class was already present in class map.so Ignoring .." + fqc);
      return;
    }
    if(instrTraceLevel > 1)
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current class " + fqc + " is added in instrumented map for classes.");
    
    // The outcome depends on call order. If addMethod("a.b.C.m") runs first, the class is not in
    // the map yet and is not inserted, so this later call stores a.b.C at 2 and the whole class is
    // instrumented. If the class comes first, the method call lowers it to 1.
    currInstrClassMap.put(fqc, ND_INSTR_LEVEL_CLASS);
  }
  
  // Method to add a interface in current instrumentation map for future instrumentation.
  public static void addInterfaceInCurrentInstrMap(String fqc)
  {
    // Same steps as addClassInCurrentInstrMap, but the package is lowered to 4 and the name goes
    // into currInstrInterfaceMap instead of the class map. isClassToRedefine and
    // checkMethodAtClassLevel therefore never see an interface name.
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | addInterfaceInCurrentInstrMap method called.... class name =" + fqc);
    
    // First, check whether there is any instrumentation on corresponding package or not.
    String packageName = fqc.substring(0, fqc.lastIndexOf('.'));
    // 4 & 3 is 0, so once an interface of a package is targeted, checkMethodAtPackageLevel and
    // isClassToRedefine stop treating that package as package-wide.
    if(currInstrPackageMap.containsKey(packageName))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current package " + packageName + "  was already present in package map.So changing the level of instrumentation"
            + " to class level.");
      // Change the level of instrumentation to Class.
      currInstrPackageMap.put(packageName, ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE);
    }
    
    // Now check whether class is already present for instrumentation or not.
    if(currInstrInterfaceMap.containsKey(fqc))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | class was already present in class map.so Ignoring .." + fqc);
      return;
    }
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current class " + fqc + " is added in instrumented map for classes.");
    
    currInstrInterfaceMap.put(fqc, ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE);
  }
  
  /**
   * Splits the method name twice, so a.b.C.m gives class a.b.C and package a.b. At least two dots
   * are needed, or a substring call throws to the caller.
   */
  public static void addMethodInCurrentInstrMap(String fqm)
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | addMethodInCurrentInstrMap method called.... class name =" + fqm);
    
    // Fetch the class name
    String fqc = fqm.substring(0, fqm.lastIndexOf('.'));
    
    // Fetch the package name
    String fqp = fqc.substring(0, fqc.lastIndexOf('.'));
    
    // Package lowered to 1. Like any value other than 3, this turns off package-wide
    // instrumentation for every other class of the package.
    if(currInstrPackageMap.containsKey(fqp))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current package " + fqp + "  was already present in package map.So changing the level of instrumentation"
              + " to method level.");
      // Change the level of instrumentation to Method.
      currInstrPackageMap.put(fqp, ND_INSTR_LEVEL_METHOD);
    }
    
    // Class lowered to 1. (1 & 2) is 0, so checkMethodAtClassLevel fails for the class's other
    // methods. The key stays in the class map, however, so isClassToRedefine still returns true
    // and the class is still retransformed.
    if(currInstrClassMap.containsKey(fqc))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method " + fqm + " class was already present in class map.so changing the level of instrumentation.");
      currInstrClassMap.put(fqc, ND_INSTR_LEVEL_METHOD);
    }
    
    // now check weather method is already present for instrumentation or not.
    if(currInstrMethodMap.containsKey(fqm))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | method was already present in class map.so Ignoring .." + fqm);
      return;
    }
    if(instrTraceLevel > 1)
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method " + fqm + " is added in instrumented map for methods.");
    
    currInstrMethodMap.put(fqm, ND_INSTR_LEVEL_METHOD);
  }
  /**
   * Same demotion steps as addMethodInCurrentInstrMap, but the stored value keeps the trace bits.
   * For a method added earlier the early return below keeps the old value, so calling again with
   * level 32 after 16 leaves 17, not 33.
   */
  public static void addMethodInCurrentInstrMapWithTraceLevel(String fqm,byte level)
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | addMethodInCurrentInstrMap method called.... class name =" + fqm);
    
    // Fetch the class name
    String fqc = fqm.substring(0, fqm.lastIndexOf('.'));
    
    // Fetch the package name
    String fqp = fqc.substring(0, fqc.lastIndexOf('.'));
    
    if(currInstrPackageMap.containsKey(fqp))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current package " + fqp + "  was already present in package map.So changing the level of instrumentation"
              + " to method level.");
      // Change the level of instrumentation to Method.
      currInstrPackageMap.put(fqp, ND_INSTR_LEVEL_METHOD);
    }
    
    if(currInstrClassMap.containsKey(fqc))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method " + fqm + " class was already present in class map.so changing the level of instrumentation.");
      currInstrClassMap.put(fqc, ND_INSTR_LEVEL_METHOD);
    }
    
    // now check weather method is already present for instrumentation or not.
    if(currInstrMethodMap.containsKey(fqm))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | method was already present in class map.so Ignoring .." + fqm);
      return;
    }
    if(instrTraceLevel > 1)
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method " + fqm + " is added in instrumented map for methods.");
    
    // The | of two bytes yields an int, so the cast brings it back to byte. For example 1 | 64
    // gives 65.
    currInstrMethodMap.put(fqm, (byte) (ND_INSTR_LEVEL_METHOD | level));
  }
  // method to add a method in current instrumentation map for future instrumentation.
  public static void addInterfaceMethodInCurrentInstrMap(String fqm)
  {
    // Mirrors addMethodInCurrentInstrMap on the interface maps at level 8. The interface entry is
    // changed only if that interface was already added; otherwise only the method is recorded.
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | addInterfaceMethodInCurrentInstrMap method called.... method name =" + fqm);
    
    // Fetch the class name
    String fqc = fqm.substring(0, fqm.lastIndexOf('.'));
    
    // Fetch the package name
    String fqp = fqc.substring(0, fqc.lastIndexOf('.'));
    
    // 8 & 3 is 0, so this ends package-wide instrumentation for the package exactly as the other
    // demotions do.
    if(currInstrPackageMap.containsKey(fqp))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current package " + fqp + "  was already present in package map.So changing the level of instrumentation"
            + " to method level.");
      // Change the level of instrumentation to Method.
      currInstrPackageMap.put(fqp, ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE_METHOD);
    }
    
    if(currInstrInterfaceMap.containsKey(fqc))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method " + fqm + " class was already present in class map.so changing the level of instrumentation.");
      // Lowering the interface from 4 to 8 means that, if it is later removed,
      // handleRemovedInterfaces skips it, because 8 & 4 is 0.
      currInstrInterfaceMap.put(fqc, ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE_METHOD);
    }
    
    // now check weather method is already present for instrumentation or not.
    if(currInstrInterfaceMethodMap.containsKey(fqm))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | method was already present in class map.so Ignoring .." + fqm);
      return;
    }
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method " + fqm + " is added in instrumented map for methods.");
    
    currInstrInterfaceMethodMap.put(fqm, ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE_METHOD);
  }
  
  
  // After that we have collected addition/removal of packages/classes/methods from profile templates 
  // both present for current testrun and previous testrun. 
  // now we will decide finally what to
  // red-define or what to undo instrumentation.
  public static void manageAllInstrCollections()
  {
    // Removed targets are handled before added ones because handleRemovedMethods and
    // handleRemovedClasses can put classes and packages into the added maps through the promotion
    // helpers. The added phase then retransforms them.
    if(instrTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | --manageAllInstrCollections method called.");
    // first link added and removed collection
    createAddedAndRemovedLists();
    
    // now handle removed collections.
    manageRemovedInstrList();
    
    // now handle added collections.
    manageAddedInstrLists();
  }
  
  // ---------------------- Collecting Added and Removed Lists -------------------//
  
  public static void createAddedAndRemovedLists()
  {
    // Each diff reads only the current and previous maps, so the order among these ten calls does
    // not change any result. Each call assigns a new map object to its added or removed field.
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedAndRemovedLists method called.");
    
    createAddedPackageList();
    createAddedClassList();
    createAddedMethodList();
    createAddedInterfaceList();
    createAddedInterfaceMethodList();
    
    createRemovedPackageList();
    createRemovedClassList();
    createRemovedMethodList();
    createRemovedInterfaceList();
    createRemovedInterfaceMethodList();
    
  }
  
  // First collect the added list of packages to be instrumented.
  private static void createAddedPackageList()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedPackageList ");
    
    if(instrTraceLevel > 1 && currInstrPackageMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedPackageList | showing current packages : ");
      showAllElements(currInstrPackageMap);
    }
    
    if(instrTraceLevel > 1 && prevInstrPackageMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedPackageList | showing previous packages : ");
      showAllElements(prevInstrPackageMap);
    }
    
    // Example: previous {a.b=3}, current {a.b=3, x.y=3} gives added {x.y=3}. A key present in both
    // runs is left out even if its level changed, say from 3 to 2, so level changes alone produce
    // neither an added nor a removed entry.
    addedInstrPackageMap = compareAndFindDiffOfCollections(currInstrPackageMap, prevInstrPackageMap);
    
    if(instrTraceLevel > 1 && addedInstrPackageMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedPackageList | Showing currently added packages : ");
      showAllElements(addedInstrPackageMap);
    }
    
  }
  
  private static void createAddedClassList()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedClassList ");
    
    if(instrTraceLevel > 1 && currInstrClassMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedClassList | showing current classes : ");
      showAllElements(currInstrClassMap);
    }
    
    if(instrTraceLevel > 1 && prevInstrClassMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedClassList | showing previous classes : ");
      showAllElements(prevInstrClassMap);
    }
    
    // Same rule for classes. If a.b.C was 2 before and is 1 now, it is in neither list, so it gets
    // no retransform from this diff unless handleAddedMethods adds it for a newly added method.
    addedInstrClassMap = compareAndFindDiffOfCollections(currInstrClassMap, prevInstrClassMap);
    
    if(instrTraceLevel > 1 && addedInstrClassMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedClassList | Showing currently added classes : ");
      showAllElements(addedInstrClassMap);
    }
  }
  
  // This method is working same as compareAndFindDiffOfCollections, instead of this that it Will Add 
  // All Interfaces In the Added List, Because Leter A Class TO be Checked As an Interface.
  private static HashMap<String, Byte> compareAndFindDiffOfCollectionsForInterface(HashMap<String, Byte> sourceCollection, HashMap<String, Byte> targetCollection)
  {
    // targetCollection is not read. Every current interface therefore counts as added on each
    // cycle, and checkAndRetransformInterfaces retransforms implementors even of interfaces that
    // were already targeted in the previous run.
    HashMap<String, Byte> resultCollection = new HashMap<String, Byte>();
    Iterator<Entry<String, Byte>> currIter = sourceCollection.entrySet().iterator();
    while(currIter.hasNext())
    {
      Entry<String, Byte> entry = currIter.next();
      String  item = entry.getKey();
      //We Need to add all interfaces in this stage, Because we need to check all classes, if they are interface.
      resultCollection.put(item, entry.getValue());
    }

    if(instrTraceLevel > 1 && resultCollection.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Collecting of difference completed.Showing Result collection : ");
      showAllElements(resultCollection);
    }
    return resultCollection;
    
  }

  private static void createAddedInterfaceList()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedInterfaceList ");
    
    if(instrTraceLevel > 1 && currInstrInterfaceMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedInterfaceList | showing current interface : ");
      showAllElements(currInstrInterfaceMap);
    }
    
    if(instrTraceLevel > 1 && prevInstrInterfaceMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedInterfaceList | showing previous interface : ");
      showAllElements(prevInstrInterfaceMap);
    }
    
    // This is the only list built with the interface variant; interface methods and all removals
    // use the plain diff.
    addedInstrInterfaceMap = compareAndFindDiffOfCollectionsForInterface(currInstrInterfaceMap, prevInstrInterfaceMap);
    
    if(instrTraceLevel > 1 && addedInstrInterfaceMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedInterfaceList | Showing currently added interfaces : ");
      showAllElements(addedInstrInterfaceMap);
    }
  }
  
  private static void createAddedInterfaceMethodList()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedInterfaceMethodList ");
    
    if(instrTraceLevel > 1 && currInstrInterfaceMethodMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedInterfaceMethodList | showing current interface methods : ");
      showAllElements(currInstrInterfaceMethodMap);
    }
    
    if(instrTraceLevel > 1 && currInstrInterfaceMethodMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | currInstrInterfaceMethodMap | showing previous interface methods : ");
      showAllElements(prevInstrInterfaceMethodMap);
    }
    
    // Plain diff: an interface method already targeted in the previous run is not re-added, unlike
    // its interface.
    addedInstrInterfaceMethodMap = compareAndFindDiffOfCollections(currInstrInterfaceMethodMap, prevInstrInterfaceMethodMap);
    
    if(instrTraceLevel > 1 && addedInstrInterfaceMethodMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings |createAddedInterfaceMethodList |Showing currently added  interface methods : ");
      showAllElements(addedInstrInterfaceMethodMap);
    }
  }

  private static void createAddedMethodList()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedMethodList ");
    
    if(instrTraceLevel > 1 && currInstrMethodMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedMethodList | showing current methods : ");
      showAllElements(currInstrMethodMap);
    }
    
    if(instrTraceLevel > 1 && currInstrMethodMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createAddedMethodList | showing previous methods : ");
      showAllElements(prevInstrMethodMap);
    }
    
    addedInstrMethodMap = compareAndFindDiffOfCollections(currInstrMethodMap, prevInstrMethodMap);
    
    if(instrTraceLevel > 1 && addedInstrMethodMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Showing currently added methods : ");
      showAllElements(addedInstrMethodMap);
    }
  }
  
  // Now collect the removed list of packages which was earlier targeted for instrumentation.
  private static void createRemovedPackageList()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createRemovedPackageList ");
    
    // Removed is previous minus current, with the previous level kept as the value. For example,
    // previous {a.b=3} and current {} give removed {a.b=3}, which handleRemovedPackages then acts
    // on.
    removedInstrPackageMap = compareAndFindDiffOfCollections(prevInstrPackageMap, currInstrPackageMap);
    
    if(instrTraceLevel > 1 && removedInstrPackageMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Showing currently removed packages : ");
      showAllElements(removedInstrPackageMap);
    }
    
  }
  
  private static void createRemovedClassList()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createRemovedClassList ");
    
    removedInstrClassMap = compareAndFindDiffOfCollections(prevInstrClassMap, currInstrClassMap);
    
    if(instrTraceLevel > 1 && removedInstrClassMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Showing currently removed classes : ");
      showAllElements(removedInstrClassMap);
    }
    
  }
  
  private static void createRemovedMethodList()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createRemovedMethodList ");
    
    removedInstrMethodMap = compareAndFindDiffOfCollections(prevInstrMethodMap, currInstrMethodMap);
    
    if(instrTraceLevel > 1 && removedInstrMethodMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Showing currently removed methods : ");
      showAllElements(removedInstrMethodMap);
    }
    
  }
  
  private static void createRemovedInterfaceList()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createRemovedInterfaceList ");
    
    // The plain diff is used here, so removal of an interface is detected even though every
    // current interface is treated as added.
    removedInstrInterfaceMap = compareAndFindDiffOfCollections(prevInstrInterfaceMap, currInstrInterfaceMap);
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
          "InstrumentSettings|createRemovedInterfaceList|prevInstrInterfaceMap size : "+prevInstrInterfaceMap.size()+"currInstrInterfaceMap size:"+currInstrInterfaceMap.size() +"removedInstrInterfaceMap size :"+removedInstrInterfaceMap.size());
    
    if(instrTraceLevel > 1 && removedInstrInterfaceMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createRemovedInterfaceList |Showing currently removed interface : ");
      showAllElements(removedInstrInterfaceMap);
    }
    
  }
  
  private static void createRemovedInterfaceMethodList()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | createRemovedInterfaceMethodList ");
    
    removedInstrInterfaceMethodMap = compareAndFindDiffOfCollections(prevInstrInterfaceMethodMap, currInstrInterfaceMethodMap);
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
          "InstrumentSettings |createRemovedInterfaceMethodList |prevInstrInterfaceMethodMap size : "+prevInstrInterfaceMethodMap.size()+"currInstrInterfaceMethodMap size:"+currInstrInterfaceMethodMap.size() +"removedInstrInterfaceMethodMap size :"+removedInstrInterfaceMethodMap.size());
    
    if(instrTraceLevel > 1 &&  removedInstrInterfaceMethodMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings |createRemovedInterfaceMethodList |Showing currently interface removed interface's methods : ");
      showAllElements(removedInstrInterfaceMethodMap);
    }
  }
  
  // -------------------------------- Removed List Management ------------------------//
  private static void manageRemovedInstrList()
  {
    // Each handler runs only when its removed map has entries. Methods are handled first, then
    // interface methods, classes, interfaces and packages.
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | manageRemovedInstrList");
    
    if(removedInstrMethodMap.size() > 0)
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings |handleRemovedMethods |handling removed methods.");  
      handleRemovedMethods();
    }
    if(removedInstrInterfaceMethodMap.size() > 0)
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings |handleRemovedInterfaceMethods |handling removed  interface methods.");  
      handleRemovedInterfaceMethods();
    }
    if(removedInstrClassMap.size() > 0)
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings |handleRemovedClasses|handling removed classes.");  
      handleRemovedClasses();
    }
    if(removedInstrInterfaceMap.size() > 0)
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings |handleRemovedInterfaces|handling removed interface.");  
      handleRemovedInterfaces();
    }
    
    if(removedInstrPackageMap.size() > 0)
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings|handleRemovedPackages|handling removed packages.");  
      handleRemovedPackages();
    }
  }
  
  // Clears the instrumentation flag of methods of classes implementing removed interface methods.
  private static void handleRemovedInterfaceMethods()
  {
      // For each removed interface method, the method keys recorded against it in the previous run
      // have their FP_ON flag cleared, unless they are entry points or unknown to clookup.
      try
      {
        if(instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | handleRemovedInterfaceMethods");
        if(instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | handleRemovedInterfaceMethods-removedInstrInterfaceMethodMap size is -"+removedInstrInterfaceMethodMap.size()+"prevInterrfaceMethodclassImplementedMap size is -"+prevInterrfaceMethodclassImplementedMap.size()); 
        Iterator<Entry<String, Byte>> currIter = removedInstrInterfaceMethodMap.entrySet().iterator();
        while(currIter.hasNext())
        {
          Entry<String, Byte> entry = currIter.next();
          String fQMethod = entry.getKey();
          // A removed interface method with no entry here makes get return null. The size() call
          // then throws NullPointerException, which lands in the outer catch and ends the pass for
          // all remaining entries.
          ArrayList<String> removeFqmList=prevInterrfaceMethodclassImplementedMap.get(fQMethod);
          if(removeFqmList.size()>0)
          {
            Iterator<String> removeItr = removeFqmList.iterator();
            while(removeItr.hasNext()) {
                String fqm = removeItr.next();
                           
                if(instrTraceLevel > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | handleRemovedInterfaceMethods|removed interface fqm is "+fQMethod+ "removed executed fqm is"+fqm+" the remove list size is"+removeFqmList.size());			
  
                int Idx = fqm.indexOf('(');
				String fqmNameOnly; 
                if(-1 == Idx)
                  fqmNameOnly = fqm;
                else
                   fqmNameOnly = fqm.substring(0, Idx);
              // The entry-point list is checked with the full key, so a listed entry point keeps
              // its instrumentation even though its interface method was dropped.
              if(NDEntryPointsProcessor.NDEntryPointList.contains(fqm))
            	{
                continue; // do not undo this methods instrumentation.
            	}
                
              // Only an exact clookup key is used here, unlike handleRemovedMethods, which also
              // matches all overloads of a name-only key through getIdofMatchmethod.
              Integer midObj = NDHelper.clookup.get(fqm);
              if(null == midObj)
              {
                if(instrTraceLevel > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method is not yet discovered. INVALID CASE Occured, which was not expected.");
                continue;
              }
              // at this stage, clear its flag and remove its info.
              try
              {
                if(instrTraceLevel > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | interface Instrumenting flag to be cleared, for method: " + fqm + " Before clearing flag - method properties: " 
                        + NDMethodManager.methodPropArrList[midObj.intValue()].toString());
                    
                // The id must fall inside methodPropArrList and its slot must be filled before
                // clearFlag is called. An id past the end or an empty slot leaves nothing to
                // clear.
                if(midObj < NDMethodManager.methodPropArrList.length) 
               {
                  if(NDMethodManager.methodPropArrList[midObj.intValue()] != null)
                      NDMethodManager.methodPropArrList[midObj.intValue()].clearFlag(NDMethodManager.ND_MP_FLAGS_FP_ON);
                }
                  
                if(instrTraceLevel > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Instrumenting flag cleared for method: " + fqm + " After clearing flag - method properties: " 
                        + NDMethodManager.methodPropArrList[midObj.intValue()].toString());          
              }
              catch(Exception e)
              {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Error in clearing flag for current method : " + entry.getKey());
                NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentManager", "handleRemovedMethods", "InstrumentSettings | Error in clearing flag for current method : " + entry.getKey());
              }
            }
          }
          
        }
        
      }
      catch(Exception e)
      {
        if(NDSys.getEnableBCIErrorlog()>0)
          NDListener.logBCIError(Server.TestRunIDValue, className, "handleRemovedMethods", "InstrumentSettings | Error in outer catch block : ", e);
      }
  }
  
  private static void handleRemovedMethods()
  {  
    // A removed method keeps its instrumentation if it is in the stack-trace auto-instrumentation
    // list, in the dynamic-diagnostics collection for the current session, or in the entry-point
    // list. Otherwise FP_ON is cleared for every matching method id, and its class may be promoted
    // back to class level.
    try 
    {
      if (instrTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | handleRemovedMethods");
      String fqm, fqmNameOnly;

      // This iterator is used if this method is used to handleRemovedMethods for removing only one method. But this will clear the flag of all methods having same name as given
      Iterator<Entry<String, Byte>> currIter = removedInstrMethodMap.entrySet().iterator();
      while (currIter.hasNext())
      {
        Entry<String, Byte> entry = currIter.next();
        fqm = entry.getKey();
        // The name-only form is cut at the first parenthesis, so a.b.C.m(I)V gives a.b.C.m. The
        // two auto-instrumentation lists are checked with this form, and the entry-point list with
        // the full key.
        int Idx = fqm.indexOf('(');
        if (-1 == Idx) fqmNameOnly = fqm;
        else fqmNameOnly = fqm.substring(0, Idx);
        NDAutoInstrumentation autoInstr = NDSys.ndAutoSensorUsingStackTrace.getAutoInstrumentation();
        if(null!=autoInstr)
        {
          NDAutoInstrumentCollection autoCollection=autoInstr.ndAutoInstrumentCollection;
          if(null!=autoInstr && autoCollection.autoInstrMethodList.contains(fqmNameOnly))
            continue;
        }	

        NDDynamicDiagnostics ddObj = NDSys.ndDynamicDiagnostics;
        if(null!=ddObj)
        {
          NDAutoInstrumentCollection ndInstrumentCollection=ddObj.btAutoInstrMap.get(NDDynamicDiagnostics.ddAISessionName);
          if(null!=ndInstrumentCollection && ndInstrumentCollection.autoInstrMethodList.contains(fqmNameOnly))
            continue;
        }

        //if entrypoints are present than not to undo their instrumentation
        if(NDEntryPointsProcessor.NDEntryPointList.contains(fqm)) continue; 		    
        // A key with a signature matches one id. A name-only key matches every overload whose
        // clookup key starts with it followed by a parenthesis, so all of them lose the flag.
        ArrayList<Integer>mids = new ArrayList<Integer>(); mids = getIdofMatchmethod(fqm,mids);
        if(mids.size() > 0)
        {
          for (Integer midObj : mids) 	
          {
            // at this stage, clear its flag and remove its info.
            try
            {
              if(instrTraceLevel > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Instrumenting flag to be cleared, for method: " + fqm + " Before clearing flag - method properties: "
                  + NDMethodManager.methodPropArrList[midObj.intValue()].toString());
              if (midObj < NDMethodManager.methodPropArrList.length) 
              {
                if(NDMethodManager.methodPropArrList[midObj.intValue()] != null)
                	NDMethodManager.methodPropArrList[midObj.intValue()].clearFlag(NDMethodManager.ND_MP_FLAGS_FP_ON);
              }
              
              // Called once per matched id, so a method with three overloads runs it three times.
              // Each call stores the same values, so repeats change nothing.
              checkMethodToClassLevelInstrument(fqm);
              if(instrTraceLevel > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Instrumenting flag cleared for method: " + fqm + " After clearing flag - method properties: " 
                    + NDMethodManager.methodPropArrList[midObj.intValue()].toString());
            }
            catch(Exception e)
            {
              // A failure for one id is logged, and the loop goes on with the next id and the next
              // removed method.
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Error in clearing flag for current method : " + entry.getKey());
              NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentManager", "handleRemovedMethods", "InstrumentSettings | Error in clearing flag for current method : " + entry.getKey());
            }
          }
        }
      }
    } 
    catch(Exception e) 
    {
      if(NDSys.getEnableBCIErrorlog()>0)
        NDListener.logBCIError(Server.TestRunIDValue, className, "handleRemovedMethods", "InstrumentSettings | Error in outer catch block : ", e);
    }
  }
  
  /**
   * An exact key lookup is tried first. Failing that, every key that starts with fqm followed by
   * '(' is collected, so a name without a signature matches all its overloads. mids is appended
   * to and returned, not replaced.
   */
  public static ArrayList<Integer> getIdofMatchmethod(String fqm,ArrayList<Integer> mids)
  {
    // Example: fqm a.b.C.m has no exact key, so a.b.C.m(I)V and a.b.C.m()V are both collected, but
    // a.b.C.mm()V is not, because the parenthesis must follow directly. Every clookup entry is
    // visited, so cost grows with the number of known methods.
    try
    {
      Integer midObj = NDHelper.clookup.get(fqm);
      if(midObj  == null) 
      {
        Set<Map.Entry<String, Integer>> map = NDHelper.clookup.entrySet();
        for(Map.Entry<String, Integer> entry: map)
        {
          if(entry.getKey().startsWith(fqm + "("))    
            mids.add(entry.getValue());
        }
      }
      else 
      {
        mids.add(midObj);              
      }
    }
    catch(Exception ex)
    {
      // If the scan throws, the ids already appended stay in mids, and the caller gets that
      // partial list.
      if(NDSys.getEnableBCIErrorlog()>0)
        NDListener.logBCIError(Server.TestRunIDValue, className, "getIdofMatchmethod", "InstrumentSettings | Error in outer catch block : ", ex);
    }
    return mids;
  }
  
  
  public static void checkMethodToClassLevelInstrument(String fqm)
  {
    // Promotes a class back to class level once none of its methods remains targeted. Example:
    // current method map has no key starting with a.b.C. and a.b.C is in the class map.
    // isAnyOtherMethodOfSameClassStillPresent returns false, so a.b.C is stored at 2 in both the
    // current and added class maps and is retransformed in the added phase. A class key present in
    // both runs never appears in the added diff, so this put is what gets it retransformed.
    String clasName = fqm.substring(0, fqm.lastIndexOf('.'));
    if( !isAnyOtherMethodOfSameClassStillPresent(clasName))
    {
      currInstrClassMap.put(clasName, NDInstrumentManager.ND_INSTR_LEVEL_CLASS);
      addedInstrClassMap.put(clasName, NDInstrumentManager.ND_INSTR_LEVEL_CLASS);
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | LEVEL OF INSTRUMENTATION CHANGED FROM METHOD LEVEL TO CLASS LEVEL FOR CLASS : " + clasName);
    }
  }
  
  private static void checkClassToPackageLevelInstrument(String fqc)
  {
    // Promotion happens only when no current class key and no current method key starts with a.b.
    // and a.b itself is in the current package map. The package is then stored at 3 in the current
    // and added maps, and the class is stored at 2 in the current and added class maps.
    String pkgName = fqc.substring(0, fqc.lastIndexOf('.'));
    if( !isAnyOtherClassOfSamePackageStillPresent(pkgName) && !checkAndSendTheResult(currInstrMethodMap, pkgName, ND_INSTR_LEVEL_PACKAGE))
    {
      currInstrPackageMap.put(pkgName, ND_INSTR_LEVEL_PACKAGE);
      addedInstrPackageMap.put(pkgName, ND_INSTR_LEVEL_PACKAGE);
      currInstrClassMap.put(fqc, NDInstrumentManager.ND_INSTR_LEVEL_CLASS);
      addedInstrClassMap.put(fqc, NDInstrumentManager.ND_INSTR_LEVEL_CLASS);
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | LEVEL OF INSTRUMENTATION CHANGED FROM CLASS LEVEL TO PACKAGE LEVEL FOR PACKAGE : " + pkgName);
    }
  }
  
  /**
   * Returns false only when no current method key starts with the class name plus a dot and the
   * class itself is in currInstrClassMap. If the class was not targeted this run, it returns true,
   * so no promotion happens.
   */
  private static boolean isAnyOtherMethodOfSameClassStillPresent(String clasName)
  {
      return checkAndSendTheResult(currInstrMethodMap, clasName, ND_INSTR_LEVEL_CLASS);
  }
  
  /**
   * Same rule one level up: false only when no current class key starts with the package plus a
   * dot and the package is in currInstrPackageMap.
   */
  private static boolean isAnyOtherClassOfSamePackageStillPresent(String pkgName)
  {
    return checkAndSendTheResult(currInstrClassMap, pkgName, ND_INSTR_LEVEL_PACKAGE);
  }

  private static boolean checkAndSendTheResult(HashMap<String, Byte> currCollection, String classOrPkg, int level)
  {
    // Answers true as soon as any key starts with the name plus a dot. Otherwise it answers false
    // only when the name itself is in the class map (level 2) or the package map (level 3), and
    // true in every remaining case.
    Iterator<Entry<String, Byte>> Iter = currCollection.entrySet().iterator();
    String item;
    while(Iter.hasNext())
    {
      Entry<String, Byte> entry = Iter.next();
      item = entry.getKey();
      
      // Appending the dot keeps a.b.C from matching a.b.CX.m. Package prefixes also match
      // subpackages, though: a.b. matches a.b.c.D, so a targeted class in a subpackage blocks
      // promotion of its parent package.
      if(item.startsWith(classOrPkg + "."))
      {
        // item still found for instrumenting. No need to chage the level to class level.
        if(instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Yes Item " + item + " still existing for instrumentation, so no need to change the level to high level.");
        return true;
      }
    }
    
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | level " + level + " classOrPkg " + classOrPkg);
    
    if (level == ND_INSTR_LEVEL_CLASS) 
    {
      if (currInstrClassMap.containsKey(classOrPkg)) 
      {
        if (instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Class is present, returning false.");
        return false;
      }
    }
    else if (level == ND_INSTR_LEVEL_PACKAGE) 
    {
      if (currInstrPackageMap.containsKey(classOrPkg))
      {
        if (instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Package is present, returning false.");
        return false;
      }
    }
    if (instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Returning true.");
    // Reached when no key matched and the name is not in the map for its level. It is also reached
    // for any level other than 2 or 3.
    return true;
  }
  
  /**
   * Clears FP_ON for every known method of each removed class that had been targeted at class
   * level, then tries to promote that class's package back to package level.
   */
  private static void handleRemovedClasses()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | handleRemovedClasses");
    
    Iterator<Entry<String, Byte>> currIter = removedInstrClassMap.entrySet().iterator();
    while(currIter.hasNext())
    {
      Entry<String, Byte> entry = currIter.next();
      String item = entry.getKey();
      byte flag = entry.getValue().byteValue();
      // Mask examples: 2 and 3 are handled, while 1, 4 and 8 are skipped. A class that was only
      // there because one of its methods was targeted is left to handleRemovedMethods.
      if((flag & NDInstrumentManager.ND_INSTR_LEVEL_CLASS)  != NDInstrumentManager.ND_INSTR_LEVEL_CLASS)
      {
        if(instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Currently removed class was not instrumented at class level Earlier, so ignoring from undo instrument at class level.");
        continue;
      }
      
      // Only slots 0 up to clookup.size() - 1 of methodPropArrList are scanned. Methods whose id
      // is at or above that count are not visited.
      int totalMethods = NDHelper.clookup.size();
      String fqc;
      int length = item.length();
      for(int i = 0; i < totalMethods; i++)
      {
        MethodPropProperties obj = NDMethodManager.methodPropArrList[i];
        if(null == obj)
          continue;
        // Comparing the stored class-name length first avoids building a substring for most
        // methods. For a.b.C.m the class prefix a.b.C has length 5.
        if(obj.fqcLength != length)
          continue;
        
        fqc = obj.methodName.substring(0, obj.fqcLength);
        if(fqc.equals(item))
        {
          // Matched for clearing flag
          if(instrTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | current method " + obj.methodName + " class name " + fqc + " flag " + obj.methodFlag + " going to be cleared.");
          
          obj.clearFlag(NDMethodManager.ND_MP_FLAGS_FP_ON);
          
          if(instrTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | current method " + obj.methodName + " class name " + fqc + " flag " + obj.methodFlag + " cleared.Property : " + obj.toString());
          
          // Runs once per matched method of the class. Repeated calls store the same entries, so
          // only the first can change anything.
          checkClassToPackageLevelInstrument(item);

        }
      }
    }
  }
  
  
  /**
   * For each removed interface, every class recorded as implementing it in the previous run has
   * FP_ON cleared on all its known methods. Unlike handleRemovedClasses, no promotion is
   * attempted.
   */
  private static void handleRemovedInterfaces()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | handleRemovedInterfaces");
    
    Iterator<Entry<String, Byte>> currIter = removedInstrInterfaceMap.entrySet().iterator();
    while(currIter.hasNext())
    {
      Entry<String, Byte> entry = currIter.next();
      String interfaceName = entry.getKey();
      // An interface with no recorded implementors makes get return null, and size() throws
      // NullPointerException. There is no catch here or in the callers within this class, so it
      // leaves manageAllInstrCollections and the package handler and the added phase do not run.
      ArrayList<String> removeInterfaceList = prevInstInterfaceClassMap.get(interfaceName);
      if(removeInterfaceList.size()>0)
      {
        Iterator<String> removeItr = removeInterfaceList.iterator();
        while(removeItr.hasNext()) 
        {
          String item = removeItr.next();
          String fqc = item;
          // The flag is the interface's own level, so every implementor of that interface passes
          // or fails the mask together.
          byte flag = entry.getValue().byteValue();
          if(instrTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | handleRemovedInterfaces| interface is-"+interfaceName+"implemented class is -"+fqc+" :flag is -"+flag);
          
          // 4 passes the mask. 8, set when one of the interface's methods was also targeted, fails
          // it, and its implementors keep their flags.
          if((flag & NDInstrumentManager.ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE)!= NDInstrumentManager.ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE)
          {
            if(instrTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Currently removed class was not instrumented at class level Earlier, so ignoring from undo instrument at class level.");
            continue;
          }
          
          int totalMethods = NDHelper.clookup.size();
          String methodClass;
          // Matching is on the exact class name of each implementor, compared by length first and
          // then by prefix as in handleRemovedClasses.
          int length = fqc.length();
          for(int i = 0; i < totalMethods; i++)
          {
            MethodPropProperties obj = NDMethodManager.methodPropArrList[i];
            if(null == obj) continue;
            if(obj.fqcLength != length) continue;
            
            methodClass = obj.methodName.substring(0, obj.fqcLength);
            if(methodClass.equals(fqc))
            {
              // Matched for clearing flag
              if(instrTraceLevel > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | current method " + obj.methodName + " class name " + methodClass + " flag " + obj.methodFlag + " going to be cleared.");
              obj.clearFlag(NDMethodManager.ND_MP_FLAGS_FP_ON);
              if(instrTraceLevel > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | current method " + obj.methodName + " class name " + methodClass + " flag " + obj.methodFlag + " cleared.Property : " + obj.toString());
            }
          }
        }
      }
    }
  }
  
  /**
   * Clears FP_ON for every known method whose package is exactly a removed package-level package.
   */
  private static void handleRemovedPackages()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | handleRemovedPackages");
    
    Iterator<Entry<String, Byte>> currIter = removedInstrPackageMap.entrySet().iterator();
    while(currIter.hasNext())
    {
      Entry<String, Byte> entry = currIter.next();
      String item = entry.getKey();
      byte flag = entry.getValue().byteValue();
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | package name = " + item + " flag = " + flag);
      
      // Only a package still at 3 passes (3 & 3 is 3). A package lowered to 2 gives 2 & 3 = 2 and
      // is skipped, leaving its targeted classes or methods to the other handlers.
      if((flag & NDInstrumentManager.ND_INSTR_LEVEL_PACKAGE) != NDInstrumentManager.ND_INSTR_LEVEL_PACKAGE)
      {
        if(instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Currently removed package was not instrumented at package level Earlier, so ignoring from undo instrument at package level.");
        continue;
      }
      
      int totalMethods = NDHelper.clookup.size();
      String fqp;
      int length = item.length();
      for(int i = 0; i < totalMethods; i++)
      {
        MethodPropProperties obj = NDMethodManager.methodPropArrList[i];
        if(null == obj)
          continue;
        // The package prefix must match in full length, so methods of a subpackage such as a.b.c
        // are not cleared when a.b is removed.
        if(obj.fqpLength != length)
          continue;
        
        fqp = obj.methodName.substring(0, obj.fqpLength);
        if(instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | current package = " + fqp + " item = " + item);
        if(fqp.equals(item))
        {
          // Matched for clearing flag
          if(instrTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | current method " + obj.methodName + " package name " + fqp + " flag " + obj.methodFlag + " going to be cleared.");
          obj.clearFlag(NDMethodManager.ND_MP_FLAGS_FP_ON);
          if(instrTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | current method " + obj.methodName + " package name " + fqp + " flag " + obj.methodFlag + " cleared.Property : " + obj.toString());
        }
      }
    }
  }
  
  // -------------------- Added Instrumenting List ----------------------//
  
  private static void manageAddedInstrLists()
  {
    // Methods and interface methods go first because they insert their classes and interfaces into
    // the added maps. handleAddedClassesAndPackages then retransforms from those maps.
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings |manageAddedInstrLists |method called.");
    
    if(instrTraceLevel > 1 && addedInstrClassMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Showing all elements of current added classes from instrumenting ...");
      showAllElements(addedInstrClassMap);
    }
    if(instrTraceLevel > 1 && addedInstrMethodMap.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Showing all elements of current added methods from instrumenting ...");
      showAllElements(addedInstrMethodMap);
    }
    
    // First check ans handle Methods.
    handleAddedMethods();
    
    // first check ans handle interface methods
    handleAddedInterfaceMethods();
    
    // Second handle added classes and packages.
    handleAddedClassesAndPackages();
  }

  /**
   * Ensures each newly added method's class is in addedInstrClassMap, since the retransform loops
   * select classes only from that map and the package map.
   */
  private static void handleAddedMethods()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings |handleAddedMethods |method called.");
    String fqm, fqc;
    Iterator<Entry<String, Byte>> currIter = addedInstrMethodMap.entrySet().iterator();
    while(currIter.hasNext())
    {
      Entry<String, Byte> entry = currIter.next();
      fqm = entry.getKey();
      fqc = fqm.substring(0, fqm.lastIndexOf('.'));
      // Example: added method a.b.C.m with a.b.C absent from the added class map puts a.b.C at 1.
      // A class already there keeps its stored level, and the value is not read by the retransform
      // loops.
      if(! addedInstrClassMap.containsKey(fqc))
      {
        if(instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current Method was added in current profiles list with METHOD level instrumenting.So adding its class " + fqc);
        
        addedInstrClassMap.put(fqc, NDInstrumentManager.ND_INSTR_LEVEL_METHOD);
      }
    }
  }

  /**
   * Same step for interface methods. The interface is added at 8 so checkAndRetransformInterfaces,
   * which tests only key presence, retransforms its implementors.
   */
  private static void handleAddedInterfaceMethods()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings |handleAddedInterfaceMethods |method called.");
    String fqm, fqc;
    Iterator<Entry<String, Byte>> currIter = addedInstrInterfaceMethodMap.entrySet().iterator();
    while(currIter.hasNext())
    {
      Entry<String, Byte> entry = currIter.next();
      fqm = entry.getKey();
      fqc = fqm.substring(0, fqm.lastIndexOf('.'));
      if(! addedInstrInterfaceMap.containsKey(fqc))
      {
        if(instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current Method was added in current profiles list with METHOD level instrumenting.So adding its class " + fqc);
        
        addedInstrInterfaceMap.put(fqc, NDInstrumentManager.ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE_METHOD);
      }
    }
  }

  private static void handleAddedClassesAndPackages()
  {
    // handleAddedPackages must run first because retransformTargetedClasses picks its branch from
    // the size of the pruned added package map. The interface retransform below runs even when
    // NDHelper.isRetransform is false, since only retransformTargetedClasses checks that flag.
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings |handleAddedClassesAndPackages |method called.");
    // First check in added package list for packages with package level instrumenting.
    handleAddedPackages();
    
    // first check in added class list for classes, if class still there, its instrumenting will be done.
    // retransforming is required only at class level. not ditect package level.
    
    retransformTargetedClasses();
    
    // retransform targeted interface
    checkAndRetransformInterfaces();
  }
  
  private static void handleAddedPackages()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings |handleAddedClassesAndPackages |method called.");
    // Keeps only packages still at package level. An entry at 2 gives 2 & 3 = 2 and is removed
    // through the iterator, which avoids a ConcurrentModificationException. The current package
    // map keeps it.
    Iterator<Entry<String, Byte>> currIter = addedInstrPackageMap.entrySet().iterator();
    while(currIter.hasNext())
    {
      Entry<String, Byte> entry = currIter.next();
      byte instrLevel = entry.getValue().byteValue();
      if((instrLevel & NDInstrumentManager.ND_INSTR_LEVEL_PACKAGE) != NDInstrumentManager.ND_INSTR_LEVEL_PACKAGE)
      { 
        if(instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Hence current package is not at package levl, so removing it from added list.");

        currIter.remove();
      }
    }
  }
  
  private static void retransformTargetedClasses()
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings |retransformTargetedClasses |method called.");
    
    // Read after handleAddedPackages has pruned the map, so a package that was added but lowered
    // to class level does not select the package branch.
    int addedPkgSize = addedInstrPackageMap.size();
    
    // after required profiles collection build. also do re-transformation.
    if (NDHelper.isRetransform == true)
    {
      long startTime = 0;
      if (instrTraceLevel > 1) 
      {
        startTime = System.currentTimeMillis();
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | ************* Retransforming started at **** " + startTime + " ms.");
      }
      // With no package-level packages added, only classes in the added class map are
      // retransformed. Otherwise the package branch retransforms both added classes and every
      // loaded class of an added package.
      if(0 == addedPkgSize)
      {
        if(instrTraceLevel > 1)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | No Packages added in current test, so handling retransforming for all classes.");
        }
        checkAndRetransformClasses();   // also handle retransforming to only those classes which are targeted.
      }
      else
      {
        if(instrTraceLevel > 1)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Packages are added in current test, so handling retransforming for all classes present in added packages and added classes.");
        }
        checkAndRetransformClassesAtPackageLevel();
      }
      if (instrTraceLevel > 1) 
      {
        long endTime = 0;
        endTime = System.currentTimeMillis();
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | ************** Retransforming completed at **** " + endTime + " ms. Total time taken for retransforming of classes : " 
                                + (endTime - startTime) + " ms.");
      }
    }
  }
  
  
  // Retransforms every loaded class implementing one of the added interfaces.
  public static void checkAndRetransformInterfaces()
  {
    // Scans every loaded class and retransforms those that declare at least one interface in
    // addedInstrInterfaceMap. Each failure is logged per class, and failures outside those
    // handlers are dropped by the empty outer catch.
    try 
    {
      if (instrTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation|checkAndRetransformInterfaces |.....");
      String nameOfInterface, rte;
      
      Class[] allLoadedClasses = NDSys.instrumentation.getAllLoadedClasses();
      // Logged on every call, with no trace-level check.
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Total loaded classes " + allLoadedClasses.length + " total num of targeted interface is " + addedInstrInterfaceMap.size());
      for (Class currCl : allLoadedClasses) 
      {
        rte = currCl.getName().toString();
        try 
        {
          if (instrTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : classname is " + rte);
          // Classes whose names contain no dot are skipped.
          if (rte.indexOf(".") == -1) {
            if (instrTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : continue");
            continue;
          }
         
          // getInterfaces returns only the interfaces a class declares directly. A class that gets
          // a targeted interface through its superclass, or through a superinterface, is therefore
          // not retransformed here.
          Class[] allInterfaces = currCl.getInterfaces();
          if(null == allInterfaces)
          {
            if (instrTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Ignoring due to no interfaces fr curr class "+ rte );
            continue;
        
          }
          int length = allInterfaces.length;
         if(length ==0)
          {
           if (instrTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Ignoring due to no interfaces fr curr class "+ rte );
           continue;
          }
          int lastIdx = 0;
          for (Class currInterface : allInterfaces) 
          {
            try 
            {
              // -- com.dorrerio.ndutils.CallableImpl
              //-- java.util.concurrent.Callable
              nameOfInterface = currInterface.getName();
              if (instrTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : checking current interface if taregted : " + nameOfInterface);

              if (addedInstrInterfaceMap.containsKey(nameOfInterface))
              {
                if (instrTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Current class implementing targeted interface : " + nameOfInterface + " ,so current class : " + rte + " retransformed.");
                try 
                {
                  NDSys.instrumentation.retransformClasses(currCl);
                  // The loop stops after the first matching interface whether or not
                  // retransformation succeeded, so each class is tried at most once per pass.
                  break;
                }
                 catch (Exception e) 
                {
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + currCl.getName() + " Exception - " + e);
                  break;
                } catch (Error e) 
                {
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + currCl.getName() + " Error - " + e);
                  break;
                }
               
              }
            } catch (Exception e) {
            }
            lastIdx++;
            if(lastIdx >= length)
            {
              break;
            }
          }
        } 
        catch (Exception e) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Exception for current class " + rte);

        }
      }
    }
    catch (Exception e) 
    {
    }
  }

  /**
   * Retransforms loaded classes that are in the added class map, or whose package is in the added
   * package map. Each class is tried at most once, and one class failing does not stop the loop.
   */
  private static void checkAndRetransformClassesAtPackageLevel()
  {

    if (instrTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings |checkAndRetransformClassesAtPackageLevel |method called.");

    long strTime = 0;
    if (instrTraceLevel > 9) {
      strTime = System.currentTimeMillis();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | ******* Collecting of loaded classes started at *** " + strTime + " ms.");
    }
    Class[] c = NDSys.instrumentation.getAllLoadedClasses();
    if (instrTraceLevel > 9) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | ******** Collecting of loaded classes took ***** " + (System.currentTimeMillis() - strTime) + " ms.");

    if (NDSys.bciTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Starting retransformation. Total classes already loaded = " + c.length);

    if (instrTraceLevel > 1 && addedInstrClassMap.size() > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Going for retransforming " + addedInstrClassMap.size() +
          " Number of classes with loaded class number : " + c.length + " retransforming to following classes.");
      showAllElements(addedInstrClassMap);
    }

    if (instrTraceLevel > 1 && addedInstrPackageMap.size() > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Going for retransforming all classes of following packages.");
      showAllElements(addedInstrPackageMap);
    }
    String clsName = "";

    for (int i = 0; i < c.length; i++) {
      try {
        clsName = c[i].getName();
        // Names without a dot, and names containing $$Lambda, are skipped before any lookup.
        if (clsName.indexOf('.') == -1 || clsName.contains("$$Lambda")) continue;

        // The package is cut at the last dot, so a nested class a.b.C$D gives a.b and is
        // retransformed with its package.
        String pkgName = clsName.substring(0, clsName.lastIndexOf('.'));
        // The class check comes first, and the package check is an else-if, so a class that is
        // both listed and inside an added package is retransformed only once.
        if (addedInstrClassMap.containsKey(clsName)) {

          if (instrTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | retransforming class  " + c[i].getName());

          try 
          {
            NDSys.instrumentation.retransformClasses(c[i]);
          }
           catch (Exception e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
          } catch (Error e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
          }

          if (instrTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current class is retransformed " + c[i].getName());

        }
        else if (addedInstrPackageMap.containsKey(pkgName)) {

          // The class is recorded in the current class map at 2 before retransformClasses runs.
          // isClassToRedefine and checkMethodAtClassLevel answer true for it during and after that
          // call, and the next reset copies it into the previous class map.
          if (!currInstrClassMap.containsKey(clsName)) {
            if (instrTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | **ADDING CLASS BECAUSE PACKAGE LEVEL INSTRUMENTATION IS ON***" + clsName);

            currInstrClassMap.put(clsName, ND_INSTR_LEVEL_CLASS);
          }

          if (instrTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | retransforming class  " + c[i].getName());

          try 
          {
            NDSys.instrumentation.retransformClasses(c[i]);
          } 
          catch (Exception e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
          } catch (Error e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
          }

          if (instrTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current class is retransformed " + c[i].getName() + " because it's package found in added list.");

        }
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentManager", "checkAndRetransformClassesAtPackageLevel", "InstrumentSettings | Exception occurred for clsName: " + clsName + ".", e);
      } catch (Error ex) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | retransforming class failed " + ex);
      }
    }
  }
  
  /**
   * Used when no package-level package was added. Only classes listed in addedInstrClassMap are
   * retransformed; classes of current packages that were not added are left alone.
   */
  private static void checkAndRetransformClasses()
  {

    if (instrTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings |checkAndRetransformClasses |method called.");
    long strTime = 0;
    if (instrTraceLevel > 9) {
      strTime = System.currentTimeMillis();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | ******* Collecting of loaded classes started at *** " + strTime + " ms.");
    }

    Class[] c = NDSys.instrumentation.getAllLoadedClasses();
    if (instrTraceLevel > 9) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | ******** Collecting of loaded classes took ***** " + (System.currentTimeMillis() - strTime) + " ms.");

    if (NDSys.bciTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Starting retransformation. Total classes already loaded = " + c.length);

    if (instrTraceLevel > 3 && addedInstrClassMap.size() > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Going for retransforming " + addedInstrClassMap.size() + " Number of classes with loaded class number : " + c.length);
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Going for retransforming to following classes.");
      showAllElements(addedInstrClassMap);
    }
    for (int i = 0; i < c.length; i++) {
      try {
        String clsName = c[i].getName();
        if (clsName.indexOf('.') == -1 || clsName.contains("$$Lambda")) continue;

        // The stored level is ignored. A class added at 1 by handleAddedMethods is retransformed
        // the same as one at 2.
        if (addedInstrClassMap.containsKey(clsName)) {

          if (instrTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | retransforming class  " + c[i].getName());
          try 
          {
            NDSys.instrumentation.retransformClasses(c[i]);
          } 
          catch (Exception e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
          } catch (Error e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
          }
          if (instrTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current class is retransformed " + clsName);

        }
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentManager", "checkAndRetransformClasses", "InstrumentSettings | Exception occred.", e);
      } catch (Error ex) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | retransforming class failed " + ex);
      }
    }
  }
  

  
  private static HashMap<String, Byte> compareAndFindDiffOfCollections(HashMap<String, Byte> sourceCollection, HashMap<String, Byte> targetCollection)
  {
    // Keeps each source entry whose key is missing from the target, with the source's value.
    // Example: source {a=3, b=2}, target {b=1} gives {a=3}. Equal keys with different levels drop
    // out.
    HashMap<String, Byte> resultCollection = new HashMap<String, Byte>();
    Iterator<Entry<String, Byte>> currIter = sourceCollection.entrySet().iterator();
    while(currIter.hasNext())
    {
      Entry<String, Byte> entry = currIter.next();
      String  item = entry.getKey();
      if(!targetCollection.containsKey(item))
        resultCollection.put(item, entry.getValue());
    }

    if(instrTraceLevel > 1 && resultCollection.size() > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Collecting of difference completed.Showing Result collection : ");
      showAllElements(resultCollection);
    }
    return resultCollection;
    
  }
  
  /**
   * Logs every entry with no trace-level check of its own; callers gate it on instrTraceLevel. The
   * returned map is a new empty map, and the callers here discard it.
   */
  public static HashMap<String, Byte> showAllElements(HashMap<String, Byte> sourceCollection)
  {
    HashMap<String, Byte> resultCollection = new HashMap<String, Byte>();
    Iterator<Entry<String, Byte>> currIter = sourceCollection.entrySet().iterator();
    while(currIter.hasNext())
    {
      Entry<String, Byte> entry = currIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Cureent element - Key: " + entry.getKey() + " Value: " + entry.getValue());
    }
    
    return resultCollection;
  }
    
  // Based on manage instrt list, now controller will fetch weather specific method is to be instrumented or not
  public static boolean isMethodToInstrument(String fqm)
  {
    // The checks run in a fixed order, and the first true wins: method, interface method, class,
    // interface, package, auto-instrumentation entry points and executors, debug-session auto
    // list, dynamic-diagnostics auto list, class-based entry point, trace points. A method that
    // matches none returns false.
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "iInstrumentSettings | sMethodToInstrument method called | Checking for current method wether needed to be instrumented : methodname - " + fqm);
    
    // A key without a parenthesis makes both method-level checks fail through their catch blocks,
    // but the class and package checks below still run on it.
    if(checkMethodAtMethodLevel(fqm))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method found in currentMethod Map of instrumentation : " + fqm + " So instrumenting it.");
      return true;
    } 
    
    // A hit here caches the key in currInstrMethodMap, so the next query for the same method
    // succeeds at the first check.
    if(checkMethodAtInterfaceMethodLevel(fqm))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method found in currclassImplemetedInterrfaceMethodMap  Map of instrumentation : " + fqm + " So instrumenting it.");
      return true;
    } 
    // checkMethodAtClassLevel and checkMethodAtPackageLevel have no catch, so a key with too few
    // dots throws out of this method to its caller.
    if(checkMethodAtClassLevel(fqm))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method's class found in currentInstrClassMap for instrumentation : " + fqm + " So instrumenting it.");
      return true;
    }
    
    if(checkMethodAtInterfaceLevel(fqm))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method's class found in currentInstrInterfaceMap for instrumentation : " + fqm + " So instrumenting it.");
      return true;
    }
    
    if(checkMethodAtPackageLevel(fqm))
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method's package found in currentInstrPackageMap for instrumentation : " + fqm + " So instrumenting it.");
      return true;
    }
  
    //if autoinstrumentation is on
    if(NDSys.getEnableAutoInstrumentation()>0 || NDSettings.ndBCISettings.getEnableAutoInstrumentation() > 0)
    {
      try
      {
      	if (NDEntryPointsProcessor.NDEntryPointList.contains(fqm) || NDEntryPointsProcessor.NDInterfaceImplementedEntryPointList.contains(fqm)) 
        {
      	  if(instrTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method : " + fqm + " found in any NDEntryPointList, So instrumenting it.");
          return true;
        }
        else if (NDClassTypeConfig.isExecutorMethodToInstrument(fqm)) //AutoInstr if Executor & RunnableImpl class 
        {
          if(instrTraceLevel>1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method : " + fqm + " found in Executor Implementing Class, So instrumenting it.");
          return true;
        }
      }
      catch(Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue,"NDinstrumentmanger", "NDEntryPointcheck" , "Exception in AutoInstrumentation for NDEntryPointFile :" + fqm, e);
      }
    }
    if(NDSettings.ndASSettings.isDebugSessionMode())
    { 
      try
      {
        // fqm is reassigned to its name-only form, and every later check in this method receives
        // that form. If there is no parenthesis, substring throws before the assignment, the catch
        // logs it, and fqm stays unchanged.
        fqm = fqm.substring(0, fqm.lastIndexOf("("));
        NDAutoInstrumentation autoInstrumentation = NDSys.ndAutoSensorUsingStackTrace.getAutoInstrumentation();
        if(autoInstrumentation!=null)
        {
          NDAutoInstrumentCollection autoCollection=autoInstrumentation.ndAutoInstrumentCollection;
          if(null!=autoInstrumentation && autoCollection.autoInstrMethodList.contains(fqm))
          {
            if(instrTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method : " + fqm + " found in AutoInstrClassList , So instrumenting it.");
            return true;  
          } 
        }
      }
      catch(Exception e)
      {
        if(NDSys.getEnableBCIErrorlog()>0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentManager", "isMethodToInstrument", "Exception in AutoInstrumentation for Fqm :" + fqm, e);
      }
    }

    //if DD AI is on
    if(NDDynamicDiagnostics.enableDDAI)
    {
      try
      {
        // the signature may already have been cut off above
        if(fqm.lastIndexOf("(") != -1)
          fqm = fqm.substring(0, fqm.lastIndexOf("("));
        NDDynamicDiagnostics ndDynamicDiagnostics = NDSys.ndDynamicDiagnostics;
        NDAutoInstrumentCollection autoCollection = ndDynamicDiagnostics.btAutoInstrMap.get(NDDynamicDiagnostics.ddAISessionName);
        if(autoCollection!=null && ndDynamicDiagnostics !=null)
        {
          if(autoCollection.autoInstrMethodList.contains(fqm))
          {
            if(instrTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method : " + fqm + " found in AutoInstrClassList for DD AI , So instrumenting it.");
            return true;
          }
        }
      }
      catch(Exception e)
      {
        if(NDSys.getEnableBCIErrorlog()>0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentManager", "isMethodToInstrument", "Exception in DD AutoInstrumentation for Fqm :" + fqm, e);
      }
    }
    // Class based entry point
    if (NDClassTypeConfig.isClassBasedEntryPoint(fqm)) 
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current class : " + fqm + " found in Class Based Entry Point, So instrumenting it.");
      return true;
    }
    // The trace-point entry must be both present and non-empty to count.
    if(null != TracePointProcessor.tracePointConfMap.get(fqm) && !TracePointProcessor.tracePointConfMap.get(fqm).isEmpty())
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current class : " + fqm + " found in TracePoint map, So instrumenting it.");
      return true;
    }
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method : " + fqm + " Not found in any instrumentation map, So returning with out instrumenting it.");
    
    return false;
    
  }
  
  private static boolean checkMethodAtPackageLevel(String fqm)
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Checking current method : " + fqm + " weather enabled in package level instrumentation ?");
    
    // Example: a.b.C.m(I)V gives class a.b.C and package a.b. With no try around these cuts, a key
    // with fewer than two dots throws to the caller.
    String className = fqm.substring(0, fqm.lastIndexOf('.'));
    String pkgName = className.substring(0, className.lastIndexOf('.'));
    
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | current method's class: " + className + " packageName : " + pkgName);
    
    Byte instrLevelObj = null;
    try{
     instrLevelObj  = currInstrPackageMap.get(pkgName);
    }
    catch (Exception e) {
    }
    if(null == instrLevelObj)
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method : " + fqm  + " is not enabled instrumenting at package level.");
      return false;
    }
    byte instrFlag = instrLevelObj.byteValue();
    if(instrTraceLevel > 1)
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method : " + fqm + " instrFlag : " + instrFlag);
    
    // Only 3 passes. A package at 2, 1, 4 or 8 has been narrowed to specific targets and answers
    // false here.
    if((instrFlag & NDInstrumentManager.ND_INSTR_LEVEL_PACKAGE) == NDInstrumentManager.ND_INSTR_LEVEL_PACKAGE)
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method : " + fqm + " instrFlag : " + instrFlag + " Enabled instrumenting at package level, so Returning true.");
      return true;
    }
    
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method : " + fqm + " instrFlag : " + instrFlag + " not instrumented at package level, so Returning false.");
    return false;
  }
  
  // Marks methods of classes implementing a targeted interface method as method level instrumented.
  private static boolean checkMethodAtInterfaceMethodLevel(String fqm)
  {
    // Looks the method up in currclassImplemetedInterrfaceMethodMap and, on a hit, copies it into
    // currInstrMethodMap at level 8. It then answers with the same two lookups as
    // checkMethodAtMethodLevel.
    if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrumentManager| checkMethodAtInterfaceMethodLevel|Checking current method : " + fqm + " weather enabled in method  level instrumentation ?");
    
    String methodName = null;
    Byte instrLevelObj = null;
    try
     {
      // Cut at the last parenthesis, so a.b.C.m(I)V gives a.b.C.m. A key without a parenthesis
      // throws, and the catch returns false.
      methodName = fqm.substring(0,fqm.lastIndexOf('('));
      if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1)
     	 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrumentManager|size of the map is - "+ currclassImplemetedInterrfaceMethodMap.size());
      // The name-only form is tried first. The key cached is whichever form matched, so later
      // lookups of any overload of that name also hit.
      if((currclassImplemetedInterrfaceMethodMap.get(methodName)) != null)
      {
      	currInstrMethodMap.put(methodName,NDInstrumentManager.ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE_METHOD);
      	if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1)
      		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrumentManager|-- current method's Name: " + methodName);
      }
      else if((currclassImplemetedInterrfaceMethodMap.get(fqm)) != null)
      {
        currInstrMethodMap.put(fqm,NDInstrumentManager.ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE_METHOD);
        if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrumentManager|-- current method's Name: " + methodName);
      }
      if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrumentManager| current method's Name: " + methodName);
      // In isMethodToInstrument, checkMethodAtMethodLevel has already made these two lookups and
      // failed, so a true answer there comes from the put just made above.
      instrLevelObj= currInstrMethodMap.get(methodName);
      if(null != instrLevelObj)
      {
      
      	if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1)
      	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrumentManager| Current method : " + fqm + " is instrumenting at method level.");
      	return true;
      }
      instrLevelObj= currInstrMethodMap.get(fqm);
      if(null == instrLevelObj)
      {
        if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrumentManager| Current method : " + fqm  + " is not enabled instrumenting at method level.");
        return false;
      }
      if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1)
      	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrumentManager| Current method : " + fqm + " is instrumenting at method level.");
      return true;
    } 
    catch (Exception e)
     {
    	 if(NDSys.bciTraceLevel > 0)
    		 NDListener.logBCIError(Server.TestRunIDValue,"NDInstrumentManager", "checkMethodAtInterfaceMethodLevel","error in instrumenting the method level ",e);
    	 return false;
	}
    
  }

  /**
   * The name-only key is tried before the full key. Any stored value counts, whether 1, 8 or a
   * trace combination such as 17, so this check ignores levels entirely.
   */
  private static boolean checkMethodAtMethodLevel(String fqm)
  {
    if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrumentManager| checkMethodAtMethodLevel|Checking current method : " + fqm + " weather enabled in method  level instrumentation ?");
    
    String methodName = null;
    Byte instrLevelObj = null;
    try
     {
      methodName = fqm.substring(0,fqm.lastIndexOf('('));
      if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrumentManager| current method's Name: " + methodName);
      instrLevelObj= currInstrMethodMap.get(methodName);
      if(null != instrLevelObj)
      {
      
        if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrumentManager| Current method : " + fqm + " is instrumenting at method level.");
        return true;
      }
      instrLevelObj= currInstrMethodMap.get(fqm);
      if(null == instrLevelObj)
      {
        if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrumentManager| Current method : " + fqm  + " is not enabled instrumenting at method level.");
        return false;
      }
      if(NDInstrumentProfileHandler.getInstrumentTarceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDInstrumentManager| Current method : " + fqm + " is instrumenting at method level.");
      return true;
    } 
    catch (Exception e)
     {
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue,"NDInstrumentManager", "checkMethodAtMethodLevel","error in instrumenting the method level ",e);
      return false;
  }
    
  }

  private static boolean checkMethodAtClassLevel(String fqm)
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Checking Method either to instrument at class level ?");
    // Example: a.b.C.m(I)V gives class a.b.C. The mask below passes 2 and 3 and fails 1, 4 and 8.
    // So once a method of the class was targeted after the class, the class no longer instruments
    // all its methods.
    String className = fqm.substring(0, fqm.lastIndexOf('.'));
    Byte instrLevelObj = null;
    
    try{
     instrLevelObj  = currInstrClassMap.get(className);
    }
    catch (Exception e) {
    }
    
    if(null == instrLevelObj)
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method's class is not present in currentMap of instrumented classes. fqm " + fqm + " className : " + className  + " Returning False.");
      return false;
    }
    byte instrFlag = instrLevelObj.byteValue();
    if(instrTraceLevel > 1)
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Level of instrumentation for class of current method " + fqm + " levelFlag : " + instrFlag);
    
    if((instrFlag & NDInstrumentManager.ND_INSTR_LEVEL_CLASS) == NDInstrumentManager.ND_INSTR_LEVEL_CLASS)
    {
      if(instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method " + fqm + " levelFlag : " + instrFlag + " is found in class list specified for instrumenting. Returning True.");
      return true;
    }
    
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method " + fqm + " levelFlag : " + instrFlag + " is not found in class list specified for instrumenting. Returning False.");
    return false;
    
  }
  
  private static boolean checkMethodAtInterfaceLevel(String fqm)
  {
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings |checkMethodAtInterfaceLevel |Checking Method either to instrument at interface level ?");
    // This reads currInstrClassMap, not currInstrInterfaceMap, and passes only when the stored
    // class value has bit 4 set. Entries at 1, 2 or 3 fail.
    String className = fqm.substring(0, fqm.lastIndexOf('.'));
    Byte instrLevelObj = null;
    
    try{
     instrLevelObj  = currInstrClassMap.get(className);
    }
    catch (Exception e) {
    }
    
    if(null == instrLevelObj)
    {
      if(instrTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method's class is not present in currentMap of instrumented classes. fqm " + fqm + " className : " + className  + " Returning False.");
      return false;
    }
    
    byte instrFlag = instrLevelObj.byteValue();
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Level of instrumentation for class of current method " + fqm + " levelFlag : " + instrFlag);
    
    if((instrFlag & NDInstrumentManager.ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE) == NDInstrumentManager.ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE)
    {
      if(instrTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method " + fqm + " levelFlag : " + instrFlag + " is found in class list specified for instrumenting with special case of ND_INSTR_LEVEL_CLASS_IMPLEMENTING_INTERFACE . Returning True.");
      return true;
    }
    
    if(instrTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current method " + fqm + " levelFlag : " + instrFlag + " is not found in class list specified for instrumenting. Returning False.");
    return false;
    
  }
  
  public static boolean isClassToRedefine(String fqc)
  {
    // Any key in the class map counts, whatever its level. A class lowered to method level 1 still
    // returns true, so it is still retransformed and its methods are filtered by
    // isMethodToInstrument. A name without a dot throws at the package cut, and the outer catch
    // returns false.
    try
    {
      if(instrTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | isClassToRedefine Called for " + fqc);
      try
      {
        if(currInstrClassMap.containsKey(fqc))
        {
          if(instrTraceLevel > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current class is in instrumented class map. Class name : " + fqc);
          return true;
        }
      }
      catch(Exception e)
      {
        if(NDSys.getEnableBCIErrorlog()>0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentManager", "isClassToRedefine", "Exception in currInstrClassMap for Fqc:" +fqc , e);
      }
      String pkgName = fqc.substring(0, fqc.lastIndexOf('.'));
      
      // Example: a.b.C with a.b at 3 returns true, but with a.b lowered to 2 it falls through to
      // the auto-instrumentation lists, which are checked with the full class name.
      if(currInstrPackageMap.containsKey(pkgName))
      {
        try
        {
          byte instrFlag = currInstrPackageMap.get(pkgName).byteValue();
          if((instrFlag & NDInstrumentManager.ND_INSTR_LEVEL_PACKAGE) == NDInstrumentManager.ND_INSTR_LEVEL_PACKAGE)
          {
            if(instrTraceLevel > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current class is in instrumented class map at Package LEVEL, so need to re-define. Class name : " + fqc);
            return true;
          }
        }
        catch(Exception e)
        {
          if(NDSys.getEnableBCIErrorlog()>0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentManager", "isClassToRedefine", "Exception in currInstrPackageMap for fqc" ,e);
        }
      }
      
      if(NDSettings.ndASSettings.isDebugSessionMode())
      {
        try
        {
          NDAutoInstrumentation autoInstr = NDSys.ndAutoSensorUsingStackTrace.getAutoInstrumentation();
          if(autoInstr!=null)
          {
            NDAutoInstrumentCollection autoInstrCollection=autoInstr.ndAutoInstrumentCollection;
            if(null!=autoInstr && autoInstrCollection.autoInstrClassList.contains(fqc))
            {
              if(instrTraceLevel > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isClassToRedine | Current class is in auto instrumented List. Class name : " + fqc);
              return true;
            }
          }
        }
        catch(Exception e)
        {
          if(NDSys.getEnableBCIErrorlog()>0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentManager", "isClassToRedefine", "Exception in AutoInstrumentation for Fqc:" +fqc , e);
        }
          
      }
      //if DD AI is on
      if(NDDynamicDiagnostics.enableDDAI)
      {
        try
        {
          NDDynamicDiagnostics ndDynamicDiagnostics = NDSys.ndDynamicDiagnostics;
          NDAutoInstrumentCollection autoInstrCollection = ndDynamicDiagnostics.btAutoInstrMap.get(NDDynamicDiagnostics.ddAISessionName);
          if(autoInstrCollection!=null && ndDynamicDiagnostics !=null)
          {
            if(autoInstrCollection.autoInstrClassList.contains(fqc))
            {
              if(instrTraceLevel > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isClassToRedine | Current class is in DD auto instrumented List. Class name : " + fqc);
              return true;
            }
          }
        }
        catch(Exception e)
        {
          if(NDSys.getEnableBCIErrorlog()>0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentManager", "isClassToRedefine", "Exception in DD AutoInstrumentation for Fqc:" +fqc , e);
        }
      }
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog()>0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentManager", "isClassToRedefine", "Exception in isClassToRedefine for Fqc:" +fqc , e);
      return false;
    }
    if(instrTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Class not found in instrumenting list so ignoring class. Class name : " + fqc);
    return false;
  }
  
  /**
   * True only while a retransformClasses call made from createJadFile is running. The finally
   * block below resets it after each call.
   */
  private static boolean isCreateJadFileRequest = false;
  /**
   * Retransforms the loaded classes named in the client message.
   * @param clientMsg message whose second field lists the class names
   * @return true if every requested class was found and retransformed
   */
  public static boolean createJadFile(String clientMsg) 
  {
    if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createJadFile method called : clientMsg -" +  clientMsg);
    
    // Example: for the message op;k=a.B%2Cc.D, the second field is k=a.B%2Cc.D, the text after =
    // is a.B%2Cc.D, and splitting on %2C, the percent-encoded comma, gives a.B and c.D. A message
    // with fewer than two fields returns false before any work.
    String[] allFields = clientMsg.split(";");
    
    if(allFields.length < 2)
      return false;
    // If the field has no =, indexOf gives -1 and the +1 makes the cut start at 0, so the whole
    // field is taken as the class list.
    String[] classes = allFields[1].substring(allFields[1].indexOf("=") + 1).split("%2C");
    
    //Getting all Laodaed Classes
    Class[] loadedclasses = NDSys.instrumentation.getAllLoadedClasses();
    
    // List Class name for result check
    Set<String> classList = new HashSet<String>();
    
    // The set drops duplicate names, so a class named twice in the request is retransformed once.
    for(int i = 0; i < classes.length; i++)
    {
      classList.add(classes[i]);
    }
    
    if(NDSys.bciTraceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createJadFile | ******** Collecting of loaded classes took ***** " + System.currentTimeMillis() + " ms.");
    
    if(NDSys.bciTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createJadFile | Starting retransformation. Total classes already loaded = " + loadedclasses.length);
    
    if(NDSys.bciTraceLevel > 1 && classList.size() > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createJadFile | Going for retransforming " + classList.size() + " Number of classes with loaded class number : "
              + loadedclasses.length + " retransforming to following classes.");
    String clsName = "";    
    try
    {
      for(int i = 0; i < loadedclasses.length; i++)
      {
        // A name is removed from the set once it is retransformed successfully. A later loaded
        // class with the same name, for example from another class loader, is therefore not
        // retransformed.
        clsName = loadedclasses[i].getName();
        //Checking if in loaded Class name is in Class list needed to be retransform
        if(classList.contains(clsName))
        {
          // Instrumentation.retransformClasses runs the registered transformers on the calling
          // thread, so a transformer invoked by this call sees true from isCreateJadFileRequest.
          isCreateJadFileRequest = true;
          try
          {
            NDSys.instrumentation.retransformClasses(loadedclasses[i]);
            classList.remove(clsName);
          }
          catch(Exception e)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + loadedclasses[i].getName() + " Exception - " + e);
          }
          catch(Error e)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + loadedclasses[i].getName() + " Error - " + e);
          }
          finally
          {
            // The finally block resets the flag even when retransformClasses throws an Error, so
            // one failed class cannot leave it raised for later unrelated retransforms.
            isCreateJadFileRequest = false;
          }
          
          // Retransformed classes are taken off the set, so any left over afterwards were not
          // loaded or failed to retransform, and the method returns false.
          if(NDSys.bciTraceLevel > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Current class is retransformed " + clsName);
        }
      }
      if(classList.size() > 0)
        return false;
      
      if(NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createJadFile | ******** request processod completed ***** " + System.currentTimeMillis() + " ms.");
      
      return true;
    }
    catch (Exception e)
    {
      // Reached only for failures outside the per-class handlers. Both paths fall through to
      // return false.
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "createJadFile", "createJadFile | Exception occurred for clsName: " + clsName + ".", e);
    } 
    
    catch (Error ex)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | retransforming class failed " + ex);
    } 
    return false;
  }
  
  /**
   * Reads the flag set around each retransformClasses call in createJadFile. Outside those calls
   * it returns false.
   */
  public static boolean isCreateJadFileRequest()
  {
    return isCreateJadFileRequest;
  }
}
