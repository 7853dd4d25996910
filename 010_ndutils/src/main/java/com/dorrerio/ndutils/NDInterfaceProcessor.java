package com.dorrerio.ndutils;

import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class NDInterfaceProcessor 
{
  /**
 * name of the interface to be targeted is saved as .key in this map and byte value is targeting mode type.
 */
  public static ConcurrentHashMap<String, Byte> currentInterfaceMap = new ConcurrentHashMap<String, Byte>();

  /**
 * Concurrent map containing class name and interface of that class is the value.
 * An entry is added for classes found to implement a targeted interface, whether already loaded or loaded later.
 */
  public static ConcurrentHashMap<String, String> currInstrClassInterfaceMap = new ConcurrentHashMap<String, String>();

  /**
 * containing previous info of all the interfaces present in currentInterfaceMap.
 */
  public static ConcurrentHashMap<String, Byte> previousMap = new ConcurrentHashMap<String, Byte>();

  /**
 * containing added interfaces comparison of currentInterfaceMap and previousMap.
 */
  public static ConcurrentHashMap<String, Byte> addedMap = new ConcurrentHashMap<String, Byte>();

  /**
 * containing removed interfaces comparison of currentInterfaceMap and previousMap.
 */
  public static ConcurrentHashMap<String, Byte> removedMap = new ConcurrentHashMap<String, Byte>();

  public static boolean isInterfacesTargeted = false;

  public static byte interfaceTraceLevel = 0;

  /**
   * Rotates state for a new test: current becomes previous and current, added and removed are
   * emptied. Returns false when interface instrumentation is disabled, after the disable path
   * below has run.
   */
  public static boolean updateCollectionOfInterfaces()
  {
    if(!isInterfacesTargeted)
    {
      if(interfaceTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Interface Instrumentation found disabled, so clearing all list of interfaces from BCI memory.");
      
      previousMap.clear();

      if(currentInterfaceMap.size() > 0)
      {
        // On disable, every current interface is treated as removed, so classes retransformed for
        // them are retransformed again before the maps are wiped.
        removedMap.putAll(currentInterfaceMap);

        manageRemovedMap();
      }
      
      currentInterfaceMap.clear();

      addedMap.clear();
      removedMap.clear();
      return false;
    }
    // The snapshot must be taken before currentInterfaceMap is cleared, because parseInterfaceFile
    // and handleRemovedOrAddedLines diff the new lines against previousMap.
    previousMap.clear();

    previousMap.putAll(currentInterfaceMap);
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "prevMap size = " + previousMap.size());

    currentInterfaceMap.clear();

    addedMap.clear();
    removedMap.clear();
    return true;
  }

  /**
 * parses the lines of the interface file and retransforms loaded classes affected by added or removed interfaces.
 * @param interfaceList all the lines of interfaceFile will come here.
 */
  public static void processInterfaceList(String[] interfaceList)
  {
    try
    {
      // This call must come first, because it empties currentInterfaceMap that parseInterfaceFile
      // then refills.
      if(!updateCollectionOfInterfaces())
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Interface Instrumentation found disabled, so returning here without further processing.");
        return;
      }

      if(null == interfaceList)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : InterfaceList is null, so returning without processing entry point file.");
        return;
      }
      parseInterfaceFile(interfaceList);
      // This runs after parsing so that the added and removed sets cover whole lines dropped from
      // the file, not only mode changes seen during parsing.
      handleRemovedOrAddedLines();
      showAllMonitoringMethodsInsideList();

      //now we have current info of targeted interfaces
      //now we han have previous info of all targeted interfaces.

      //we have to check all loaded classes and have to retransform all those classes which are removed from targeted interfaces.
      manageRemovedMap();
      
      //we have found all new targeted interfaces
      //now we need to check all loaded classes is any one of them implement any of new targeed interface ot not.
      manageAddedInterfaces();
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDEntryPointsProcessor", "handleEntryPoints","Exception in parsing entry points", e);
    }
  }

  /**
 * this will match targeted list of classes and loaded classes match with classe in removed list so that to initiate retranfrom of that class.
 */
  private static void manageRemovedMap()
  {
    ArrayList<String> allToRetRansformClasses = new ArrayList<String>();

    Iterator<Entry<String, String>> currIter = currInstrClassInterfaceMap.entrySet().iterator();
    Entry<String, String> entry;
    String currClass, currIterface;
    while(currIter.hasNext())
    {
      entry = currIter.next();
      currClass = entry.getKey();
      currIterface = entry.getValue();
      // Only classes recorded by manageAddedInterfaces or isCurrClassImplementingTargetedInterface
      // are candidates.
      if(removedMap.containsKey(currIterface))
      {
        //current removed_interface is used by current class.So adding that class in allToRetransformClasses list.
        allToRetRansformClasses.add(currClass);
      }
    }

    //now we have all those loaded classes whose implementing targeted interface removed by user.
    //now retransform all loaded class provide as arguement.
    byte instrFlag;
    String nameOfCurrClass;
    // Name matching against every loaded class is needed because retransformClasses takes Class
    // objects, not names.
    Class[] allLoadedClasses = NDSys.instrumentation.getAllLoadedClasses();
    
    for(Class currLoadedClass:allLoadedClasses )
    {
      nameOfCurrClass = currLoadedClass.getName().trim();
      if(allToRetRansformClasses.contains(nameOfCurrClass))
      {
        // A class with no entry in currInstrClassMap counts as not instrumented.
        Byte instrFlagObj = NDInstrumentManager.currInstrClassMap.get(nameOfCurrClass);
        instrFlag = (instrFlagObj == null) ? 0 : instrFlagObj.byteValue();
        //check if class was transformed before or not, if transformed then only we need to retransform it.
        if((instrFlag & 4)  == 4)
        {
          try
          {
            //we want retransform current class now.Reset it and then retransform.
            NDInstrumentManager.currInstrClassMap.put(nameOfCurrClass, (byte) 0);
            NDSys.instrumentation.retransformClasses(currLoadedClass);

          }
          catch(UnmodifiableClassException e)
          {
            e.printStackTrace();
          }
          catch(Exception e)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + currLoadedClass.getName() + " Exception - " + e);
          }
          catch(Error e)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + currLoadedClass.getName() + " Error - " + e);
          }
        }
      }
    }
  }

  private static void handleRemovedOrAddedLines()
  {
    Iterator<Entry<String, Byte>> currIter = currentInterfaceMap.entrySet().iterator();
    Iterator<Entry<String, Byte>> prevIter = previousMap.entrySet().iterator();
    Entry<String, Byte> entry;
    String currInterface,prevInterface;
    byte mode,prevMode;
    Byte isPresent;
    
    // The map of newly listed interfaces includes lines present in any mode, so a disabled line
    // that is new still lands in addedMap here.
    while(currIter.hasNext())
    {
      entry = currIter.next();
      currInterface = entry.getKey();
      mode = entry.getValue();
      
      isPresent = previousMap.get(currInterface);
      if(null == isPresent)
      {
        //previous does not contains current interface, so it is added.
        addedMap.put(currInterface, mode);
      }
    }
    
    // Interfaces present last time but with no line this time are treated as removed, keeping
    // their old mode.
    while(prevIter.hasNext())
    {
      entry = prevIter.next();
      prevInterface = entry.getKey();
      prevMode = entry.getValue();
      
      isPresent = currentInterfaceMap.get(prevInterface);
      if(null == isPresent)
      {
        //current does not contains previous interface, so it is deleted in current test run.
        removedMap.put(prevInterface, prevMode);
      }
    }    
  }

  /**
 * we have all new targeted interfaces in currentInterface list, query here and re-transform loaded classes which implement new targted interface.
 */
  public static void manageAddedInterfaces()
  {
    try
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : manageAddedInterfaces started......");
      Class[] allLoadedClasses = NDSys.instrumentation.getAllLoadedClasses();

      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Total loaded classes " + allLoadedClasses.length + " total num of targeted interface is " + currentInterfaceMap.size());

      String rte,nameOfInterface;
      Class[] allInterfaces;
      Class currInterface;
      int lastIdx,length;
      for(Class currCl : allLoadedClasses)
      {
        rte = currCl.getName().toString();
        try
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : classname is " + rte);
          // Names without a dot are in the default package and are skipped, as they are in
          // isCurrClassImplementingTargetedInterface.
          if(rte.indexOf(".") == -1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : continue");
          else
          {
            //our class name is valid one
            allInterfaces = currCl.getInterfaces();
            if(null == allInterfaces)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Ignoring due to no interfaces fr curr class " + rte);
            }
            else
            {
              length = allInterfaces.length;
              if(length == 0)
              {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Ignoring due to no interfaces fr curr class " + rte);
              }
              else
              {
                //we have to check whether it implemnts any of currently targted interfaces.
                lastIdx = 0;
                for(Class temp : allInterfaces)
                {
                  try
                  {
                    currInterface = temp;
                    nameOfInterface = currInterface.getName();
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : checking current interface if taregted : " + nameOfInterface);
                    if(currentInterfaceMap.containsKey(nameOfInterface))
                    {
                      //current interface is targteed, so current class needs to be retransformed.
                      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Current class implementing targeted interface : " + nameOfInterface + " ,so current class : " + rte + " retransformed.");
                      try
                      {
                        NDSys.instrumentation.retransformClasses(currCl);
                      }
                      catch(Exception e)
                      {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + currCl.getName() + " Exception - " + e);
                      }
                      catch(Error e)
                      {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + currCl.getName() + " Error - " + e);
                      }

                      // The class is recorded even when retransform failed, so a later removal of
                      // the interface will still try to undo it.
                      currInstrClassInterfaceMap.put(rte, nameOfInterface); //mapping this intf and class in map to remove it later when that interface removed.

                      // A class is retransformed once, against its first matching interface, and
                      // only that interface is recorded for it.
                      break;
                    }
                  }
                  catch(Exception e)
                  {
                    // Skipping here also skips the lastIdx increment, so the "no interface found"
                    // log can be missed after an exception.
                    continue;
                  }

                  lastIdx = lastIdx + 1;
                  if(lastIdx >=length)
                  {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : No interface of class " + rte + " found in targeted interface list.");
                  }
                }
              }
              
            }
          }
        }
        catch(Exception e2)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Exception for current class " + rte);
        }
      }
    }
    catch(Exception e3)
    {
    }
  }

  /**
 * this method will separate out all the interfaces of intertface.txt file and will be added in map where value will be the mode.
 */
  private static void parseInterfaceFile(String[] interfaceList)
  {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : parseInterfaceFile called:  length: " + interfaceList.length);
    String[] fields;
    String interfaceStr;
    byte interfaceMode;
    
    for(String interfaceLine: interfaceList)
    {
      try
      {
        // Blank lines, lines starting with # and lines with no dot are skipped. A null element
        // throws and is logged by the catch below.
        if(interfaceLine.length() == 0 || interfaceLine.startsWith("#") || !interfaceLine.contains("."))
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : invalid line found inside NDInterfaceFile.txt, current line : " + interfaceLine);
          continue;
        }
        
        // Expected line form is "interface|mode". For example, "a.B|1" gives interface "a.B" and
        // mode 1; "a.B|1|x" has three fields and is skipped.
        fields = interfaceLine.split("\\|");

        if(fields.length != 2)
        {
          if(NDSys.getBCITrace() > 5)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Invalid line found inside NDInterfaceFile.txt, current line : " + interfaceLine);
        }
        else
        {
          interfaceStr = fields[0].toString().trim(); //trimming interface field to avoid space problem.
          // Byte.decode accepts decimal, hex with 0x or #, and octal with a leading 0. Values
          // outside -128 to 127 throw and the line is skipped.
          interfaceMode = Byte.decode(fields[1].toString().trim());
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Valid interface line found checking interfaceLine: " + interfaceLine + " where interface is " + interfaceStr + " mode is " + interfaceMode);

          // Only mode 1 counts as enabled. Any other mode keeps the interface out of
          // currentInterfaceMap, so classes are not matched against it.
          if(interfaceMode == 1)
          {
            currentInterfaceMap.put(interfaceStr, interfaceMode);
            //line is enabled currently, check for earlier status of oubject
            if(checkForPrevStatusOfCurrInterface(interfaceStr, true))
            {
              addedMap.put(interfaceStr, interfaceMode);
            }
          }
          else
          {
            //line is disabled currently, we just need to check if this object was enabled earlier and disabled now.
            if(checkForPrevStatusOfCurrInterface(interfaceStr, false))
            {
              removedMap.put(interfaceStr, interfaceMode);
            }
          }
        }
      }
      catch(Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDInterfaceProcessor", "parseInterfaceFile","Exception in parsing interface file. Skipping current line: " + interfaceLine, e);
      }
    }
  }

  /**
 * This method is only for debugging.
 */
  private static void showAllMonitoringMethodsInsideList()
  {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Number of currentInterfaceMap for the current test = " + currentInterfaceMap.size());

    Iterator<Entry<String, Byte>> currIter = currentInterfaceMap.entrySet().iterator();
    Entry<String, Byte> entry;

    while(currIter.hasNext())
    {
      entry = currIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "currentInterfaceMap | current Interface = " + entry.getKey() + " Alias name = " + entry.getValue());
    }

    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Number of Interfaces for the previous test = " + previousMap.size());

    Iterator<Entry<String, Byte>> prevIter = previousMap.entrySet().iterator();
    while(prevIter.hasNext())
    {
      entry = prevIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " previousMap | current interface = " + entry.getKey() + " mode = " + entry.getValue());
    }

    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Number of added interfaces = " + addedMap.size());
    Iterator<Entry<String, Byte>> addedIter = addedMap.entrySet().iterator();
    while(addedIter.hasNext())
    {
      entry = addedIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "addedMonitoringMethodList |  current Interface = " + entry.getKey() + " Alias name = " + entry.getValue());
    }

    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Number of removed Interfaces = " + removedMap.size());
    Iterator<Entry<String, Byte>> removedIter = removedMap.entrySet().iterator();
    while(removedIter.hasNext())
    {
      entry = removedIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "removedMap | current Interface = " + entry.getKey() + " Alias name = " + entry.getValue());
    }
  }

  /**
 * this method will return true,if this current obj is need to add in added list (when enabled) or removed list (when disabled). else it will return false;<br>
 * arg will be used to find whether object is enbaled now or not.
 * @param isEnabledCurrently if object is enabled currently the value will be true else it will false.<br>
 * @return
 */
  private static boolean checkForPrevStatusOfCurrInterface(String interfaceStr, boolean isEnabledCurrently)
  {
    Byte prevMode = previousMap.get(interfaceStr);
    if(null != prevMode) //previous instance found.
    {
      //currInterface is already present in previous object, so here we just need to check if this object was enabled before?
      
      if(isEnabledCurrently)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : CASE1:prev - present, current present with  enable mode - No need to add or remove.");
        return false; //case1
      }
      else
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : CASE2:prev - present, current present with  disabled mode - add in removedMap");
        return true; //case2
      }
    }
    else
    {
      //no instance found
      if(isEnabledCurrently)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : CASE3:prev - not present, current present with  enabled mode - add in addedMap");
        return true; //case3
      }
      else
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : CASE4:prev - not present, current present with  disabled mode - no need to do anything");
        return false; //case4
      }
    }
  }

  /**
 * this method is to parse interfaceInstrumentation kwyword values, where user used 0 or 1 kw verbs to enable and disable it. 
 * @param val
 */
  public static void parseInterfaceInstrumentation(String val)
  {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseInterfaceInstrumentation methd caled .. " + val);
    try
    {
      // Only the exact string "1" enables instrumentation. A null value throws and is logged,
      // leaving the previous setting in place.
      if(val.equals("1"))
      {
        isInterfacesTargeted = true;
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : interface instrumentation enabled");
      }
      else
      {
        isInterfacesTargeted = false;
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : interface instrumentation disabled");
        // Disabling runs the cleanup at once, retransforming affected classes without waiting for
        // the next interface file.
        updateCollectionOfInterfaces();
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "Unable to parse " + " enableInterfaceInstr" + " keyword, val = " + val);
    }

    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : After setting this value ..." + isInterfacesTargeted);
  }

  /**
 * this to parse interface instrumentation trace level.
 * @param val
 */
  public static void parseInterfaceInstrumentationTraceLevel(String val)
  {
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseInterfaceInstrumentationTraceLevel methd caled .. " + val);
    try
    {
      // A value that cannot be decoded, or one outside the byte range, leaves the previous trace
      // level in place.
      interfaceTraceLevel = Byte.decode(val);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "Unable to parse " + " intercaeTraceLevel" + " keyword, val = " + val);
    }

    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : After setting interfaceTraceLevel this value ..." + interfaceTraceLevel);
  }

  /**
 * checks whether the given class directly implements a targeted interface and, if so, marks it as retransformed.
 * @param clazz
 * @return
 */
  public static boolean isCurrClassImplementingTargetedInterface(Class clazz)
  {
    try
    {
      if(null == clazz)
        return false;
      
      String className = clazz.getName();
      Class[] allInterfaces;
      String currInterf;
      Class currInterface;
      
      if(className.indexOf(".") == -1)
      {
        //invalid className
        if(interfaceTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : invalid class which is ignred : " + className);
        return false;
      }
      
      if(interfaceTraceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation :  isCurrClassImplementingTargetedInterface called ....className : " + className);
      
      allInterfaces = clazz.getInterfaces();

      if(allInterfaces != null)
      {
        if(interfaceTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation :  NUm interfaces found for " + className + " is " + allInterfaces.length);

        if(interfaceTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation :  targeted size of currentInterfaceList is " + currentInterfaceMap.size());

        for(Class temp : allInterfaces)
        {
          currInterface = temp;

          currInterf = currInterface.getName().trim();
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : CUrrent interface name : " + currInterf);
          if(currentInterfaceMap.containsKey(currInterf))
          {
            //we found current class is implementing currently targeted interface.
            //no matter whatever mode this class is in currently, we are putting it in all transformed and retransform map.
            //if this is not as expected,then some assumption is wrong and we need to investigate..

            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : Putting current class : " + className);
            NDInstrumentManager.currInstrClassMap.put(className, (byte) 4);
            currInstrClassInterfaceMap.put(className, currInterf); //mapping this intf and class in map to remove it later when that interface removed.
            
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current class : " + className + " , implementing " + currInterf +", so instrumentation is enabled for current class, with out depending on instrumentation profile.");
            return true;
          }
          else
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation : curret interface : " + currInterf + " is not present in targetd list of interfaces, class is : " + className);
        }
        return false;
      }
      else
      {
        if(interfaceTraceLevel > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InterfaceInstrumentation :  NUm interfaces found for " + className + " is 0");
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }
}
