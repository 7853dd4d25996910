/*
 * Keeps the set of exception classes being monitored as static maps from class name to display
 * name. It rebuilds that set from a comma and colon string or from pipe-separated lines, compares
 * it with the previous set, and passes the added and removed names to NDExceptionManager. Each
 * monitored exception has a model stored at the array index equal to its ID, and the model holds
 * NDExceptionData per thread ID. updateCumCount finds or creates the calling thread's data through
 * its transaction context and increments it. generateExceptionMonitorReport sums the models into
 * "63," records with a per-second rate, and cleanAndReset or the periodic cleanup reset or drop
 * per-thread data.
 */
package com.dorrerio.ndutils.exception;

import com.dorrerio.ndutils.NDAutoSensorUsingStackTrace;
import com.dorrerio.ndutils.NDExceptionStats;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.NIODataDispatcher;
import com.dorrerio.ndutils.Server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class  NDExceptionMonitor
{
  /**
   * Gates the optional traces: each check compares against a threshold from 0 to 5, so higher
   * values add more detail. Several traces in the vector senders and in
   * createAddAndRemoveMonitoringList are written whatever this value is.
   */
  public static int traceLevel = 0;
  
  /**
   * Filled only by refreshExceptionCollections, which copies the last current list here before the
   * new list is built, so the diff always compares one configuration with the one before it.
   */
  public static HashMap<String, String> prevMonitoringExceptionList = new HashMap<String, String>();//consist list of previous monitoring exceptions
  
  //it hold enabled exceptions for monitoring
  public static HashMap<String, String> currentMonitoringExceptionList = new HashMap<String, String>(); //current monitoring exceptions list
  
  /**
   * Written by createAddAndRemoveMonitoringList with entries that are in the current list but not
   * in the previous one; cleared on every refresh.
   */
  public static HashMap<String, String> addedMonitoringExceptionList = new HashMap<String, String>();//exceptions that were earlier not present in current monitoring list
  /**
   * Holds entries present in the previous list but missing from the current one;
   * manageRemovedMonitoringExceptions and sendDelectedVectorList read it.
   */
  public static HashMap<String, String> removedMonitoringExceptionList = new HashMap<String, String>();//exceptions that were earlier present in our monitoring list currentExcetionList.
  
  //models of all added exceptions, indexed by exception ID.
  public static NDExceptionMonitorDataModel [] exceptionMonitoringModelList = new NDExceptionMonitorDataModel[100];
  
  /**
   * Counts report generations; when it reaches NDSettings.threadCleanUpCount that report also
   * removes data of dead threads and sets it back to 0. Example: with threadCleanUpCount 5,
   * cleanup runs on the 5th, 10th, 15th report.
   */
  private static int checkThreadCleanUpCount = 0;
  
  //vector prefixes
  private static String vectorPrefix = "NA";
  /**
   * Stays "NA" until createVectorPrefix runs; it appears in report lines only when
   * NDAutoSensorUsingStackTrace.isNewMonitorRecordEnabled is set.
   */
  private static String vectorPrefix_ID = "NA";
  
  public static void main(String[] args) {
    
  }
  
  /**
   * Runs the full reconfiguration: refresh, build the current list from one of the two sources,
   * diff, handle removals, then handle additions. The monitoring flag is set again at the end from
   * the size of the current list, so whatever the builders set, the final state is enabled only
   * when at least one entry was accepted. Example: "NA" leaves the list empty, so monitoring ends
   * disabled.
   */
  public static void parseExceptionMonitoringList(String monitoringExceptionStr, String[] fileBasedExceptionList, boolean isFileBased) {
    if(traceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseExceptionMonitoringList method started.");
    
    try{
      // Must come first: it moves the last configuration into the previous map and empties
      // current, added and removed. Without it the diff would compare against stale or empty maps.
      refreshExceptionCollections();
      
      // Only one of the two inputs is read; the other argument is ignored.
      if(isFileBased == false)
        createCurrentExceptionList(monitoringExceptionStr);
      else
        createCurrentExceptionListForFileBased(fileBasedExceptionList);

      // The diff depends on the current list being complete, so it must follow the builder call.
      createAddAndRemoveMonitoringList();

      
      if(traceLevel > 4)
        showAllMonitoringMethodsInsideList();
      
				  // Removals are handled before additions. The DELETE_VECTOR record is only sent
				  // when Server.isRuntimeApplied; no ADD_VECTOR record is sent from here.
				  if(NDExceptionMonitor.removedMonitoringExceptionList.size() > 0){
				    NDExceptionMonitor.manageRemovedMonitoringExceptions();
                                    if(Server.isRuntimeApplied)					 
				     NDExceptionMonitor.sendDelectedVectorList();
                                }
				  if(NDExceptionMonitor.addedMonitoringExceptionList.size() > 0){
				    NDExceptionMonitor.manageAddedMonitoringExceptions();
                                }

    }catch(Exception e){
			    // A failure anywhere above, for example from manageRemovedMonitoringExceptions,
			    // skips the remaining steps (including added handling) but still lets the
			    // monitoring flag be set below.
			    NDListener.logBCIError(Server.TestRunIDValue,"NDExceptionMonitr","parseExceptionMonitoringList","Exception occured in parsing monitoringlist of exceptions.", e);			
			   }
    
    // This overrides the flag set inside createCurrentExceptionList or its file-based version.
    if(currentMonitoringExceptionList.size() > 0){
      NDExceptionStats.setMonitoringEnabled(true);
    }else{
      NDExceptionStats.setMonitoringEnabled(false);
    }
    
    if(traceLevel > 4){
      showAllExceptionPropertyElements();
    }
    
    if(traceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseExceptionMonitoringList method completed .Size of monitoringList of exceptions : "+ currentMonitoringExceptionList.size());
  }
  public static void sendAddedVectorList(){
   Iterator<Map.Entry<String, String>> addedIter = addedMonitoringExceptionList.entrySet().iterator();
   String currStr = "63,ADD_VECTOR|";
    String currStr2 = "";
    while(addedIter.hasNext()){
      Map.Entry<String, String> entry = (Map.Entry)addedIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendAddedVectorList |  Sending current Added Monitoring Exception = " + entry.getKey() + " Alias name = "+ entry.getValue());
     // Each name is appended with a trailing space, so the last name is followed by a space before
     // the newline.
     currStr2 = currStr2+ Server.instanceInfo+entry.getValue()+" ";
    } 
    currStr = currStr+currStr2 +'\n';
	NIODataDispatcher obj = Server.getNioDispatcherObj();
    // The length passed is the byte count of the encoded text, which can differ from the character
    // count with non-ASCII display names.
    byte[] currBytes = currStr.getBytes();
    obj.dumpData(currBytes, currBytes.length);
    // The record is written to the data file as well as sent, and then traced without any
    // trace-level check.
    Server.writeInASDataFile(currStr);
    NDListener.logBCITrace(Server.TestRunIDValue,"",currStr,"");

 }
  /**
   * Same format as sendAddedVectorList but with the "63,DELETE_VECTOR|" header and the removed
   * entries; parseExceptionMonitoringList calls it only when runtime changes are applied and
   * something was removed.
   */
  public static void sendDelectedVectorList(){
    Iterator<Map.Entry<String, String>> removedIter =  removedMonitoringExceptionList.entrySet().iterator();
     String currStr = "63,DELETE_VECTOR|";
     String currStr2 = "";
      while(removedIter.hasNext()){
        Map.Entry<String, String> entry = (Map.Entry)removedIter.next();
        NDListener.logBCITrace(Server.TestRunIDValue,"", "","sendDelectedVectorList |  Sending current Deleted Monitoring Exception = " + entry.getKey() + " Alias name = " + entry.getValue());
        currStr2 = currStr2+ Server.instanceInfo+entry.getValue()+" ";
      }
      currStr = currStr+currStr2 +'\n';
	  NIODataDispatcher obj = Server.getNioDispatcherObj();
      // The byte count from the default-charset encoding is passed, not the character count of the
      // string.
      byte[] currBytes = currStr.getBytes();
      obj.dumpData(currBytes, currBytes.length);
      Server.writeInASDataFile(currStr);
      NDListener.logBCITrace(Server.TestRunIDValue,"",currStr,"");

        
 } 
  /**
   * Trace-only dump of every exceptionPropList slot; the per-slot catch silently skips slots that
   * throw, such as null ones.
   */
  private static void showAllExceptionPropertyElements(){
    for(int i=0; i<NDExceptionManager.exceptionPropList.length; i++){
      try{
        NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Current Exception string "+ NDExceptionManager.exceptionPropList[i].exceptionName + " | Display name "+NDExceptionManager.exceptionPropList[i].exceptionDisplayName + " Exception ID "+ NDExceptionManager.exceptionPropList[i].getExceptionID()+" Flag = "+NDExceptionManager.exceptionPropList[i].getFlag());  
      }catch(Exception e){
        
      }
    }
  }
  
  /**
   * For each added class name the ID is looked up. A class without an ID gets a new one and is
   * registered with addExceptionAtDiscovery, while a class that already has one only has its
   * properties updated. Both paths store the class's properties object in
   * currentExceptionsPropMap.
   */
  private static void manageAddedMonitoringExceptions(){
    try{
      if(traceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "manageAddedMonitoringExceptions method called. size of addedMonitoringExceptionList = "+ addedMonitoringExceptionList.size());
  
      Iterator<Map.Entry<String, String>> addedIter = addedMonitoringExceptionList.entrySet().iterator();
      while(addedIter.hasNext()){
        Map.Entry<String, String> entry = (Map.Entry)addedIter.next();
        String exceptnName = entry.getKey();
        String display = entry.getValue();

        if(traceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "manageAddedMonitoringExceptions | current Monitoring Exception = " + exceptnName + " Alias name = "+ display);

        Integer idObj = null;
        try{
          // A lookup failure is treated the same as an unknown class, so idObj stays null and a
          // new ID is created.
          idObj = NDExceptionManager.getExceptionID(exceptnName);
        }catch(Exception e){}
        
        int id =-1;

        if(null == idObj){
          id =NDExceptionManager.setExceptionID(exceptnName);
          if(traceLevel > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting property and creating evalution model for current condition : " + exceptnName + " display name : " + display);

          NDExceptionManager.addExceptionAtDiscovery(exceptnName, display,  id);
          NDExceptionManager.currentExceptionsPropMap.put(exceptnName, NDExceptionManager.getExceptionPropertiesObj(id));
        }else{
          if(traceLevel > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating property and evalution model for current condition : " + exceptnName + " display name : " + display);

          NDExceptionManager.updateMonitoringProperties(exceptnName, display,  idObj);
          NDExceptionManager.currentExceptionsPropMap.put(exceptnName, NDExceptionManager.getExceptionPropertiesObj(idObj));
        }
      }
    }catch(Exception e){
      // The try wraps the whole loop, so one failing entry stops processing of the entries after
      // it.
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "manageAddedMonitoringConditions", "Exception occured while managed added condition for monitoring.", e);
    }
  }

  /**
   * Passes each removed class name to NDExceptionManager.removeExceptionForMonitoring; the display
   * name is only traced. There is no catch here, so an exception reaches
   * parseExceptionMonitoringList and skips the added handling.
   */
  private static void manageRemovedMonitoringExceptions(){
    Iterator<Map.Entry<String, String>> removedIter = removedMonitoringExceptionList.entrySet().iterator();
    while(removedIter.hasNext()){
      Map.Entry<String, String> entry = (Map.Entry)removedIter.next();
      String condStr = entry.getKey();
      String display = entry.getValue();

      if(traceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "removedMonitoringExceptionList | current Monitoring Exception = " + condStr + " Alias name = "+ display);

      NDExceptionManager.removeExceptionForMonitoring(condStr);

    }
  }

  /**
   * Trace-only: prints the size and entries of the current, previous, added and removed maps in
   * that order.
   */
  private static void showAllMonitoringMethodsInsideList(){
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Number of monitoring methods for the current test = " + currentMonitoringExceptionList.size());
    //currentMOnitoringExeptionList shows list of entire enabled exceptions for monitoring, 
    Iterator<Map.Entry<String, String>> currIter = currentMonitoringExceptionList.entrySet().iterator();
    while(currIter.hasNext()){
      Map.Entry<String, String> entry = (Map.Entry)currIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "currentMonitoringExceptionList | current Monitoring Exception = " + entry.getKey() + " Alias name = "+ entry.getValue());
    }
    
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Number of monitoring Exception for the previous test = " + prevMonitoringExceptionList.size());
    
    Iterator<Map.Entry<String, String>> prevIter = prevMonitoringExceptionList.entrySet().iterator();
    while(prevIter.hasNext()){
      Map.Entry<String, String> entry = (Map.Entry)prevIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " prevMonitoringExceptionList | current Monitoring Exception = " + entry.getKey() + " Alias name = "+ entry.getValue());
    }
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Number of added monitoring Exception = " + addedMonitoringExceptionList.size());
    
    Iterator<Map.Entry<String, String>> addedIter = addedMonitoringExceptionList.entrySet().iterator();
    while(addedIter.hasNext()){
      Map.Entry<String, String> entry = (Map.Entry)addedIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "addedMonitoringExceptionList |  current Monitoring Exception = " + entry.getKey() + " Alias name = "+ entry.getValue());
    }

    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Number of removed monitoring Exception = " + removedMonitoringExceptionList.size());
    
    Iterator<Map.Entry<String, String>> removedIter = removedMonitoringExceptionList.entrySet().iterator();
    while(removedIter.hasNext()){
      Map.Entry<String, String> entry = (Map.Entry)removedIter.next();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "removedMonitoringExceptionList | current Monitoring Exception = " + entry.getKey() + " Alias name = "+ entry.getValue());
    }
  }
  
  /**
   * @param monitoringExceptionStr
   */
  private static void createCurrentExceptionList(String monitoringExceptionStr){
    // Parses "Class[:Display]" items separated by commas. Example: "a.B:X,c.D" gives a.B mapped to
    // X and c.D mapped to c.D. A null string throws inside this try and is only logged, leaving
    // the current list empty.
    try{
      // "NA" in any case means no list: monitoring is disabled and the current list stays empty
      // after the refresh, so the diff marks every previous entry as removed.
      if(monitoringExceptionStr.equalsIgnoreCase("NA")){
        if(traceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createCurrentExceptionList method called. no list found, so disabling monitoring of exceptions.");
        
        NDExceptionStats.setMonitoringEnabled(false);
        return;
      }
      
      if(traceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createCurrentExceptionList method called.Enabling monitoring of exceptions.");
      
      NDExceptionStats.setMonitoringEnabled(true);
      String currElement;
      String [] fqcAndDisplayName;
      String displayName;
      String exceptionClassName;
      String[] allMonitoringExceptions = monitoringExceptionStr.split(",");
      for(int i=0; i< allMonitoringExceptions.length; i++){
        currElement = allMonitoringExceptions[i].toString();
        // Only the first two colon fields are used; in "a.B:X:Y" the Y is ignored.
        fqcAndDisplayName = currElement.split(":");
        // "NA" stands for "no alias", so an explicit ":NA" behaves the same as omitting the
        // display name.
        displayName = "NA";
        exceptionClassName = fqcAndDisplayName[0].toString();
        if(fqcAndDisplayName.length > 1)
          displayName = fqcAndDisplayName[1].toString();
        
        // The first occurrence of a class wins; later items with the same class name are ignored
        // even if their display name differs.
        if(!currentMonitoringExceptionList.containsKey(exceptionClassName)){
          if(displayName.equalsIgnoreCase("NA")){//no alias name specified
            if(traceLevel > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createCurrentExceptionList| No displayname specified for " + exceptionClassName + " so setting classname as display name.");
            
            currentMonitoringExceptionList.put(exceptionClassName, exceptionClassName);
          }else if(currentMonitoringExceptionList.containsValue(displayName)){
            if(traceLevel > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createCurrentExceptionList| Duplicate vector name for " + exceptionClassName + " found, so ignoring.");
          }else{
            currentMonitoringExceptionList.put(exceptionClassName, displayName);
          }
        }else{
          if(traceLevel > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createCurrentExceptionList| Duplicate Exception monitoring element found, Already present in currentMonitoringList. Element : " + exceptionClassName + ". Ignoring this...");
        }
      }
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionMonitor", "createCurrentExceptionList", "Error occured.", e); 
    }
  }
  
  /**
   * Reads lines of the form "Display|ClassName": field 0 is the display name and field 1 is the
   * class. Example: "X|a.B" gives a.B mapped to X, and "|a.B" gives a.B mapped to a.B. Lines
   * starting with "#", empty lines and lines without a pipe are skipped. Duplicates follow the
   * same rules as the string-based parser.
   */
  private static void createCurrentExceptionListForFileBased(String[] exceptionMonList){
    try{
    String currLine = null;
    String displayName = "";
    String exceptionClassName = null;
    String [] allFields;
    
    try{
      // A null or empty array disables monitoring and returns with an empty current list, so every
      // previous entry becomes removed.
      if(null == exceptionMonList || exceptionMonList.length == 0 ){
        if(traceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No entry found for exception monitoring.");
         
         NDExceptionStats.setMonitoringEnabled(false);
         return;
      }
    }catch(Exception e){
      NDExceptionStats.setMonitoringEnabled(false);
      return;
    }
    
    if(traceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createCurrentExceptionList method called.Enabling monitoring of exceptions.");
    
    NDExceptionStats.setMonitoringEnabled(true);
    
    for(int i=0; i< exceptionMonList.length; i++){
      // A null element throws here and the outer catch ends the loop, so the lines after it are
      // not read.
      currLine = exceptionMonList[i].toString();
      
      if(currLine.startsWith("#") || "".equals(currLine))//# indicates comment
        continue;

      // The pipe is escaped because String.split takes a regular expression; an unescaped "|"
      // would split between every character.
      allFields = currLine.split("\\|");
      exceptionClassName = null;
      displayName = "";
      if(allFields.length > 1){
      exceptionClassName = allFields[1].toString();

      if(null == exceptionClassName){
        if(traceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ERROR:- Exception name found null in current Line = "+ currLine);

        continue;
      }

      displayName = allFields[0].toString();

 
        if(!currentMonitoringExceptionList.containsKey(exceptionClassName)){
          // An empty display field means no alias, so the class name is used as the display name.
          if(displayName.equalsIgnoreCase("")){//no alias name specified
            if(traceLevel > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createCurrentExceptionList| No displayname specified for " + exceptionClassName + " so setting classname as display name.");
            
            currentMonitoringExceptionList.put(exceptionClassName, exceptionClassName);
          }else if(currentMonitoringExceptionList.containsValue(displayName)){
            if(traceLevel > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createCurrentExceptionList| Duplicate vector name for " + exceptionClassName + " found, so ignoring.");
          }else{
            currentMonitoringExceptionList.put(exceptionClassName, displayName);
          }
        }else{
          if(traceLevel > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createCurrentExceptionList| Duplicate Exception monitoring element found, Already present in currentMonitoringList. Element : " + exceptionClassName + ". Ignoring this...");
        }
      }else{
        // A line with no pipe gives a single field and is rejected here.
        if(traceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ERROR:- Invalid exception name found In current Line = "+ currLine);
        continue;
      }
    }
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionMonitor", "createCurrentExceptionList", "Error occured.", e); 
    } 
  }
  
  /**
   * Compares current with previous. A name found only in current goes to the added map, and a name
   * found only in previous goes to the removed map. A name found in both with a different display
   * name has its property display name changed in place and is not re-added. Example: previous {a:
   * X, b: b} and current {a: Y, c: c} give added {c}, removed {b}, and a's display set to Y.
   */
  private static void createAddAndRemoveMonitoringList(){
    if(traceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "createAddAndRemoveMonitoringList method called.");

    Iterator<Map.Entry<String, String>> currIter = currentMonitoringExceptionList.entrySet().iterator();
    Iterator<Map.Entry<String, String>> prevIter = prevMonitoringExceptionList.entrySet().iterator();

    while(currIter.hasNext()){
      Map.Entry<String, String> entry = (Map.Entry)currIter.next();
      String excptionName = entry.getKey();
      String displayName = entry.getValue();
      //iterate through the previous list wether soecified element of currentList exists in previousList.
      if(!prevMonitoringExceptionList.containsKey(excptionName)){
        NDListener.logBCITrace(Server.TestRunIDValue, "","", "CurrentMonitoringList | current Monitoring exception = " + excptionName + " Alias name = "+ displayName + " does not exist in prevMonitoringMethodList, so this is added newly.");
        addedMonitoringExceptionList.put(excptionName, displayName);
      }
      else{//As For current exception, we have updated only display name, so that is updated here.
        if(!displayName.equals(prevMonitoringExceptionList.get(excptionName))){//display name is different
          // Unlike manageAddedMonitoringExceptions there is no catch around this lookup, so a
          // failure here propagates to parseExceptionMonitoringList. A null ID skips the rename.
          Integer exptnID = NDExceptionManager.getExceptionID(excptionName);
          if(null != exptnID){
            if(traceLevel > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Displayname of exception class, has been updated. Exception className : "+ excptionName+ " current displayName "+displayName);

            // The exception ID is used directly as the index into exceptionPropList.
            NDExceptionManager.exceptionPropList[exptnID.intValue()].setDisplayName(displayName);
          }
        }
        //Methods exists in previous list as well ..so no need to add it.
        NDListener.logBCITrace(Server.TestRunIDValue,"", "", "CurrentMonitoringList | current Monitoring exception = " + excptionName + " Alias name = "+ displayName + " exists in prevMonitoringMethodList, so this is not added.");
      }
    }
    // The second iterator was created before the first loop, but prevMonitoringExceptionList is
    // not modified in between, so it still walks the full previous map.
    while(prevIter.hasNext()){
      Map.Entry<String, String> entry = (Map.Entry)prevIter.next();
      String excptionName = entry.getKey();
      String displayName = entry.getValue();
      
      //iterate through the current list wether specified element of prevList exists in currentList.
      if(!currentMonitoringExceptionList.containsKey(excptionName)){
        NDListener.logBCITrace(Server.TestRunIDValue,"", "", "PreviousMonitoringList | current Monitoring method = " + excptionName + " Alias name = "+ displayName + " does not exist in currentMonitorList.So this is removed.");
        removedMonitoringExceptionList.put(excptionName, displayName);
      }else{
        //exists in current list as well ..so no need to remove it.
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PreviousMonitoringList | current Monitoring method = " + excptionName + " Alias name = "+ displayName + " exists in prevMonitoringMethodList, so this is not removed.");
      }
    }    
  }

  
  /**
    Clean All Dead Threads in Context and set there values to NDMethodMonitorData 
*/
  public static void cleanAndReset() {       
    // Walks model slots 0 to getLastMonitoringID() inclusive and hands each non-null model to
    // handleResetingDataAndThrdCleanup; -1 means no ID has been assigned yet, so there is nothing
    // to do.
    try{
      if(NDExceptionManager.getLastMonitoringID() == -1){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "No models found in ExceptionMonList, so Returning.");
        return;
      }
      long startTime = 0l;
      if(traceLevel > 5)
        startTime = System.currentTimeMillis();
      NDExceptionMonitorDataModel ndEMModel = null;
      
      // The bound is inclusive. An index past the array end throws, which is caught, logged and
      // skipped per slot. Unlike the report loop, slot 0 is included here.
      for(int i = 0; i<= NDExceptionManager.getLastMonitoringID(); i++){
              try{
                 ndEMModel = exceptionMonitoringModelList[i];
            }catch(Exception e){
              NDListener.logBCITrace(Server.TestRunIDValue,"", "", " Error : In getting model object at " + i + " index of exception monitor list.");
              continue;
            }
            if(ndEMModel == null){
              NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Model Object for Monitoring ID = " + i + "th index of exception monitoring is null. Hence Ignored.");
              continue;
            }
          handleResetingDataAndThrdCleanup(ndEMModel, i);
      }
      ndEMModel = null;
      if(traceLevel > 5)
        NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Total time taken for cleanAllDeadThreads() : " + (System.currentTimeMillis() - startTime) + " ms.");
    } catch(Exception e) {
       
       
        NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionMonitor", "cleanAndReset", "Error in init All On Start Instrumentation ",e);
    }
  }

  /**
   * Resets the data objects of the given model whose count was updated or whose thread is still alive,
   * and removes data objects of dead threads that were not updated.
   */
  public static void handleResetingDataAndThrdCleanup(NDExceptionMonitorDataModel ndCMModel , int indexInMonList){
    // Every per-thread entry of the model is reset, except entries whose count was not updated and
    // whose thread is no longer alive, which are removed. Removal goes through the iterator while
    // the map is being walked.
    Iterator<Map.Entry<Long, NDExceptionData>> iter = ndCMModel.getExceptionDataMap().entrySet().iterator();
    while(iter.hasNext()){
      Map.Entry<Long, NDExceptionData> entry = (Map.Entry)iter.next();
      NDExceptionData dataObj = entry.getValue();
      
      if(dataObj.getIsCountUpdated()){
        if(traceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Resetting Data at start of instrumentation, where updatedFlag is true, so resetting datas." + "ID = " + entry.getKey() + " Method Info : " + dataObj.toString());
        resetData(dataObj, indexInMonList);
      }else{
        //currflag false i.e was not updated after last reporting..now checking wether the thread is alive or not
        if(null == NDSys.threadMXBeanObj.getThreadInfo(entry.getKey().longValue())) {
          //Thread is not alive and its dataObj not used. so remove the current datamap info
          if(traceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Removing Dead Thread from Collection of threads with Data object As Thread is not alive and flag is false after last reporting and not updated recently. ID = " + entry.getKey() + " Method Info : " + dataObj.toString());
          
          iter.remove();
        }else{//case where thread is alive, but cum not updated.
          if(traceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Resetting Data at start of instrumentation where current Thread is alive but updatedFlag is false due to last reporting and not updated recently."+ "ID = " + entry.getKey() + " Method Info : " + dataObj.toString());
          resetData(dataObj, indexInMonList);
        }
      }
    }
  }
  
  
  /**
   * The copy must happen before current is cleared; in the other order previous would be empty and
   * every entry would look newly added.
   */
  public static void refreshExceptionCollections(){
      prevMonitoringExceptionList.clear();
      prevMonitoringExceptionList.putAll(currentMonitoringExceptionList);
      currentMonitoringExceptionList.clear();
      addedMonitoringExceptionList.clear();
      removedMonitoringExceptionList.clear();
    }

  /**
   * method to create prefixes of vectors.
   */
  public static void createVectorPrefix (){
    // Builds the ID prefix "tierID|appID|" and the name prefix of tier, server and application
    // names, each followed by NDSettings.ndVectorSeperator. Example: with separator s this gives
    // "TsSsAs". Reports use these fields, so until this runs they stay "NA".
    vectorPrefix_ID = NDSys.getTierID() +"|"+ NDSys.getAppID() +"|";
    vectorPrefix = NDSys.getTierName() + NDSettings.ndVectorSeperator + NDSys.getAppServerName() + NDSettings.ndVectorSeperator + NDSys.getAppName() + NDSettings.ndVectorSeperator;
  }
  
  /**
   * @param exceptnID
   */
  public synchronized static void addDefaultModelInConditionMonitorList(int exceptnID){
    // Grows the array if needed. The call returns the same ID when the slot is free, or -1 when
    // the slot already has a model or sizing failed; an existing model is never replaced.
    exceptnID = checkSizeMethodModelList(exceptnID);
    if(-1 == exceptnID){
      if(traceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Could not add Method Model Object. " + "Where exceptnID : " + exceptnID);
      return;
    }
    
    NDExceptionMonitorDataModel obj = new NDExceptionMonitorDataModel(exceptnID);
    
    // The slot index equals the exception ID, which cleanAndReset, resetAllMethodDatas and the
    // report rely on.
    exceptionMonitoringModelList[exceptnID] = obj;    
    
    if(traceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Successfully default model created and properties stored for current Exception : ID" + exceptnID);
  }
  
  
  /**
   * increases the size of exceptionMonitoringModelList.
   * @param exceptnID
   * @return
   */
  private static int checkSizeMethodModelList(int exceptnID){
    // Doubles the array until the ID fits, copying the old slots over. Example: length 100 and ID
    // 250 grows to 200 and then 400, then returns 250 if slot 250 is empty. A negative ID makes
    // the array access throw, and the catch turns that into -1.
    try{
      while(true){
        if(exceptnID >= exceptionMonitoringModelList.length){
          if(traceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " current index is larger than size of methodMonitoringModelList, so making size of exceptionMonitoringModelList " + "to double of current size = " + exceptionMonitoringModelList.length + " exceptnID = "+ exceptnID );

          NDExceptionMonitorDataModel [] oldObj = exceptionMonitoringModelList;

          if(traceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " size of old methodMonitoringModelList = " + oldObj.length );

          // The field is replaced by a new array, so code holding the old array reference keeps
          // seeing the old one.
          exceptionMonitoringModelList = new NDExceptionMonitorDataModel[oldObj.length * 2];

          for(int i = 0; i < oldObj.length ; i++ ){
            exceptionMonitoringModelList[i] = oldObj[i];
          }

          if(traceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New Size of methodMonitoringModelList = " + exceptionMonitoringModelList.length + " mid= " + exceptnID);
        }

        // After growing, the free-slot check decides between the ID and -1; the else path only
        // loops again to double once more.
        if(exceptnID  < exceptionMonitoringModelList.length){
          if(null == exceptionMonitoringModelList[exceptnID])
            return exceptnID;
          else
            return -1;
        }else{

          if(traceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "As No sufficient size allocated, so reallocating methodMonitoringModelList size. current size " + exceptionMonitoringModelList + " mid = " + exceptnID );
        }
      }
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "checkSizeMethodModelList", "Exception in allocating size . Index (exceptnID) = "+exceptnID + ".", e);
    }
    return -1;
  }
  
  /**
   * Fetches the model at condID, checks that its stored ID matches, and then resets the data of
   * every thread. There is no catch, so an empty slot or an out-of-range condID throws to the
   * caller.
   */
  public static void resetAllMethodDatas(int condID, String exceptnStr){
    NDExceptionMonitorDataModel ndEMModel = exceptionMonitoringModelList[condID];
    if(condID != ndEMModel.getExceptionID()){
      NDListener.logBCITrace(Server.TestRunIDValue,"", "", "ERROR : Resetting Failed For Current Added method : " + exceptnStr + " Due Mismatch of Current Condition ID and stored Condition ID inside Model. " + "Current Condition ID : "  + condID + " Model Stored condition ID = " + ndEMModel.getExceptionID());
      return;
    }
      Iterator<Map.Entry<Long, NDExceptionData>> iter = ndEMModel.getExceptionDataMap().entrySet().iterator();
      while(iter.hasNext()) {
        Map.Entry<Long, NDExceptionData> entry = (Map.Entry)iter.next();
        NDExceptionData dataObj = entry.getValue();
        if(traceLevel > 2)
          NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Resetting All Datas for Currently Added Condition Expression : " + exceptnStr + ", ID : " + condID + " Model Stored Condition ID = " + ndEMModel.getExceptionID());
        
        resetData(dataObj, condID);
      }
   }
  
  /**
   * Method to reset the data.
   * @param dataObj
   */
  private static void resetData(NDExceptionData dataObj , int indexInMonList){
  // The lock is on the data object, the same monitor the report holds while it reads and
  // re-initializes counts, so a reset and a report read never interleave on one object.
  synchronized (dataObj) {
    if(traceLevel > 5)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Resetting the Values of the Method Monitor Data for  model object for Monitoring ID =  "  + indexInMonList  + "Method Id = " + dataObj.getExceptionId() + "Exception Info : "+dataObj.toString());
          
    dataObj.initOnStartInstrumentation();
    }
  }


  /**
   * Returns the given thread's data for exception eID: an existing object is re-initialized and
   * returned, otherwise a new one is created and stored under the thread ID. The result is null
   * when no model exists at eID, including when eID is out of range. Being static synchronized,
   * calls are serialized on the class, together with addDefaultModelInConditionMonitorList.
   */
  public synchronized static NDExceptionData addExceptionMonitorDataObject(int eID, long threadID){
    if(traceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue,"", "", "addMethodMonitorDataObject method called. Monitoring Exception ID : " + eID);
     
    NDExceptionData ndEMData = null;
    NDExceptionMonitorDataModel ndEMDataModel;
    try{
      ndEMDataModel = exceptionMonitoringModelList[eID];
    }catch(Exception e){
      ndEMDataModel = null;
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "addMethodMonitorDataObject", "Error in getting Method Monitor Data Model ", e);
    }
    if(ndEMDataModel == null){
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "addExceptionMonitorDataObject", "No Exception with this Monitoring ID is added in to the Method Monitoring Array . Monitoring ExceptionID = " + eID);
    }else{
      try{
        ndEMData =  ndEMDataModel.getExceptionDataMap().get(threadID);
      }catch(Exception e){
        ndEMData = null;
      }
      if(ndEMData != null) {
        ndEMData.init();//for thread found in map make it initialize, because the data should be in clean condition, 
        //even though the last call methodflag may be true.
        return ndEMData;
      }
    
      if(traceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getMethodMonitorDataObject() | Creating a new Object for NDMethodMonitor Data as the object was not available");

      //add the current data object inside map

      ndEMData = new NDExceptionData(eID);//passess the model index
      // The new object is stored in the model's map so that reports and cleanup can see it.
      ndEMDataModel.getExceptionDataMap().put(threadID,ndEMData);
    }
    return ndEMData;
  }
  
  /**
   * Updates the cumulative count of the given exception for the given thread.
   */
  public static void updateCumCount(long tId, int exID, String exceptionClassName){
    // Looks first in the calling thread's context array at index exID. If nothing is there, it
    // gets or creates the data through addExceptionMonitorDataObject, grows the context array if
    // needed and stores the data in it, then increments the count. Example: context length 10 and
    // exID 12 make the lookup throw, so the data is created, the array grows to 20, slot 12 is
    // filled, and the count goes up.
    try{
      if(traceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue,"", "", "updateCumCount method === iD" + exID + " exception classname " + exceptionClassName );
      
      try{
        NDExceptionData ndEMData = null;
      try{
        // An index past the end of the context array throws and is treated as "not present", which
        // leads to growing the array below.
        ndEMData = NDTransactionManager.getContext().getMonitoredExceptionDataObjList()[exID];
      }catch(Exception e ){
        if(traceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Not present in threadlocal." );
        ndEMData = null;
      }

      if(null == ndEMData){
        if(traceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Not prenset in thread local. get from methodMonModelArrayList and Add in the Thread Local Array List." );

        
        ndEMData = addExceptionMonitorDataObject(exID, tId);
        if(null != ndEMData){
          // The slot is known to be empty at this point, so -1 comes only from a sizing failure.
          // The data is then already in the model map but is not stored in the context and not
          // counted.
          exID = checkSizeMethodDataListForLocalThreads(exID);

          if(-1 == exID){
            if(traceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Could not add ConditionData Object Inside ThreadLocal Array. " + "Exception ID : " + exID);

            return;
          }

          NDTransactionManager.getContext().getMonitoredExceptionDataObjList()[exID]  = ndEMData;
        }
      }
      
      if(traceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMethodDuration " + " Monitoring ID = " + exID + "  Exception = " + exceptionClassName +  " Thread ID =" + tId);

      // Null here means no model exists for exID, so nothing is counted.
      if(null != ndEMData) ndEMData.updateCumulativeCount();
      
      if(traceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue,"", "", "updateCumCount method completed, " + "and threadID " + tId + " exception className " + exceptionClassName );

        return;
      } catch(Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "checkSizeMethodModelList", "updateCumCount method completed, " + "and threadID " + tId + " exception className " + exceptionClassName, e);
        return;
      }
    } catch(Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHttpConditionStats", "checkSizeMethodModelList", "updateCumCount method completed, " + "and threadID " + tId + " exception className " + exceptionClassName, e);
        return;
    }
  }
  
  /**
   * increases the size of the current thread's monitored exception data list.
   * @param eID
   * @return
   */
  public static int checkSizeMethodDataListForLocalThreads(int eID){
    // Same doubling scheme as checkSizeMethodModelList, but applied to the current context's array
    // through its setter, with the old elements copied into the new array. It returns eID when
    // that slot is empty and -1 when the slot is taken or an exception occurs.
    try{
      while(true){

        if(eID >= NDTransactionManager.getContext().getMonitoredExceptionDataObjList().length){
          if(traceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " current index is larger tha nsize of NDTransactionManager.getContext().tlMethodMonitorList, so " + "making size of NDTransactionManager.getContext().tlMonitoredExceptionDataObjList to double of current size = " + NDTransactionManager.getContext().getMonitoredExceptionDataObjList().length + " mid = " + eID );

          NDExceptionData [] oldObj =  NDTransactionManager.getContext().getMonitoredExceptionDataObjList();

          if(traceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " size of old NDTransactionManager.getContext().tlMethodMonitorList = " + oldObj.length );

          NDTransactionManager.getContext().setMonitoredExceptionDataObjList(new NDExceptionData[oldObj.length * 2]);

          for(int i = 0; i < oldObj.length; i++ ){
            NDTransactionManager.getContext().getMonitoredExceptionDataObjList()[i] = oldObj[i];
          }

          if(traceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New Size of NDTransactionManager.getContext().tlMethodMonitorList = " + NDTransactionManager.getContext().getMonitoredExceptionDataObjList().length  + " eid= "+ eID);
        }

        if(eID  < NDTransactionManager.getContext().getMonitoredExceptionDataObjList().length){            
          if(null == NDTransactionManager.getContext().getMonitoredExceptionDataObjList()[eID])
            return eID;
          else
            return -1;
        }else{
          if(traceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "As No sufficient size allocated for list of NDExceptionData for current thread, so reallocating array size. current size " + NDTransactionManager.getContext().getMonitoredExceptionDataObjList().length  + " eid = "+eID);
        }
      }
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionMonitor", "checkSizeMethodDataListForLocalThreads", "Exception in allocating size . Index (exceptnID) = "+eID + ".", e);
    }
    return -1;
  }
  
  
  /**
   * this method returns the DisplayName corresponding to the eID, if no alias name found for current eId, then classname is returned instead of displayname.
   * @param eID
   * @return String
   */
  public static String getDisplayName(int eID){
    // Returns the alias unless it is null or "NA" after trimming, in which case the class name is
    // returned. Example: an alias of " NA " yields the class name. Any failure, such as a null
    // slot or an out-of-range eID, yields "NA".
    try{
      ExceptionProperties methProperties = NDExceptionManager.exceptionPropList[eID];
      String aliasName = methProperties.exceptionDisplayName;

      if(aliasName != null && !aliasName.trim().equals("NA")) {//here check the AliasName. this is fr checking displayname of exceptionmethods
        return aliasName;
      }else 
        return methProperties.exceptionName;
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDExceptionMonitor", "getDisplayName", "Error in getting Display Name ", e);
      return "NA";
    }
  }
  
  /**
   * Clears sb and writes one line for each ID from 1 to getLastMonitoringID(), followed by an
   * "OverAll" line. It returns false when anything throws, and sb may then hold a partial report.
   * Each line's rate is the sum of (cum - prevCum) over threads divided by the interval in
   * seconds.
   */
  public static boolean generateExceptionMonitorReport(StringBuilder sb){
    if(traceLevel > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateExceptionMonitorReport method called.");
    
    checkThreadCleanUpCount++;
    // Converts milliseconds to seconds. Example: 10000 ms gives 10.0, so a delta of 25 gives a
    // rate of 2.5. An interval of 0 gives Infinity or NaN, since this is double division.
    double ndMonitorIntervalSecs =  (double)NDSettings.ndMonitorInterval/1000;	

    if(traceLevel > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ndMonitorIntervalSecs = "+ ndMonitorIntervalSecs + " NDSettings.ndMonitorInterval = "+NDSettings.ndMonitorInterval +" Monitor Interval in seconds = "+((double)NDSettings.ndMonitorInterval/1000));
    
    // The caller's builder is reused, so earlier content is discarded first.
    sb.setLength(0);
    try {
      long overall_cumcount = 0;
      long overall_invocationCount = 0;
      if(traceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Last Monitoring Exception's ID : " + NDExceptionManager.getLastMonitoringID());
    
      // Slot 0 is skipped, and ID 0 is used for the OverAll line. An empty slot in this range
      // makes the next line throw, and the catch then discards the whole report.
      for(int i = 1; i <= NDExceptionManager.getLastMonitoringID(); i++) {
        NDExceptionMonitorDataModel ndExcptnMonitorDataModel; 
        int eID = -1;
       
        ndExcptnMonitorDataModel =  exceptionMonitoringModelList[i];
        eID = ndExcptnMonitorDataModel.getExceptionID();
        
        // A class not marked for monitoring is only traced here; its line is still written.
        if(!NDExceptionManager.isExceptionForMonitoring(eID)) {
          try{
            if(traceLevel > 2)
              NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Exception monitoring is not enabled for current Exception : ID " + eID);
          }catch(Exception e){
            if(traceLevel > 2)
              NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Exception monitoring is not enabled for current Exception : ID " + eID);
          }
        }
       
        long cumCount = 0;
        long invocationCount = 0;
        
        Iterator<Map.Entry<Long, NDExceptionData>> iter = ndExcptnMonitorDataModel.getExceptionDataMap().entrySet().iterator();
        while(iter.hasNext()) {
          Map.Entry<Long, NDExceptionData>entry = (Map.Entry)iter.next();
          NDExceptionData ndExceptionMonitorData = entry.getValue();
          // Holds the same monitor as resetData, so reads and the init() call below see a
          // consistent object.
          synchronized(ndExceptionMonitorData) {// if in case request on fly then code waits for synchronization
             
            
            cumCount += ndExceptionMonitorData.getCumCount();

            overall_cumcount += ndExceptionMonitorData.getCumCount();

	    // The counts are read before init() re-initializes the object for the next interval.
	    invocationCount += ndExceptionMonitorData.getCumCount() - ndExceptionMonitorData.getPrevCumCount();

	    overall_invocationCount += ndExceptionMonitorData.getCumCount() - ndExceptionMonitorData.getPrevCumCount();
            ndExceptionMonitorData.init();
            
            //now clean up
            if(checkThreadCleanUpCount >= NDSettings.threadCleanUpCount) {
             
              if(!ndExceptionMonitorData.getIsCountUpdated()) {//false
              
                if(null == NDSys.threadMXBeanObj.getThreadInfo(entry.getKey().longValue())) {
                  if(traceLevel > 2)
                    NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Removing Dead Thread from Collection of threads with Data object." + " ID = "+ entry.getKey() + " Method Info : " + ndExceptionMonitorData.toString());
                
                  iter.remove();
                }
              }
              ndExceptionMonitorData.setCountUpdated(false);
            }
          }
        }

        //Rate = cum(num-prev num)/Rate Interval (Seconds)
        double rate = (double)invocationCount / ndMonitorIntervalSecs;
        if(traceLevel > 4){
	  NDListener.logBCITrace(Server.TestRunIDValue, "","", "GENERATED 63 RECORD : 63, " + NDSys.getTierName() + NDSettings.ndVectorSeperator + NDSys.getAppServerName() + NDSettings.ndVectorSeperator + NDSys.getAppName() + NDSettings.ndVectorSeperator + "Exception DisplayName = " + getDisplayName(eID) + " | cumCount = " + cumCount + " invocationCount = "+ invocationCount + " ndMonitorIntervalSecs = " + ndMonitorIntervalSecs + " rate(innovCount/ndMonitorIntervalSecs) = " +((double)invocationCount / ndMonitorIntervalSecs ));
        }

        // Line format: "63," then, if enabled, the ID prefix, eID and ":", then the name prefix,
        // display name, "|", cum count, a space, rate, a space and a newline. Example:
        // "63,1|2|3:TsSsAsX|40 2.5 \n".
        sb.append("63,");
        if(NDAutoSensorUsingStackTrace.isNewMonitorRecordEnabled){
          sb.append(vectorPrefix_ID);
          sb.append(eID);
          sb.append(':');
        }
        sb.append(vectorPrefix);
        sb.append(getDisplayName(eID));
        sb.append('|');
        sb.append(cumCount);
        sb.append(' ');
        sb.append(rate);
        sb.append(' ');
        sb.append('\n');

      }//for loop ends

      // Totals across every model read in the loop, with the same interval division.
      double overall_rate = (double)overall_invocationCount / ndMonitorIntervalSecs;
      sb.append("63,");
      if(NDAutoSensorUsingStackTrace.isNewMonitorRecordEnabled){
        sb.append(vectorPrefix_ID);
        sb.append("0");
        sb.append(':');
      }
      sb.append(vectorPrefix);
      sb.append("OverAll");
      sb.append('|');
      sb.append(overall_cumcount);
      sb.append(' ');
      sb.append(overall_rate);
      sb.append(' ');
      sb.append('\n');

      if(traceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Dumping Monitoring Record : " +  sb.toString());
 
      // Resetting only after a full report means a report that throws before this point leaves the
      // counter at or above the threshold, so the next report cleans up again.
      if(checkThreadCleanUpCount >= NDSettings.threadCleanUpCount)
        checkThreadCleanUpCount = 0;
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "generateMethodMonitorReport", "Error in generating method monitoring data report. data will be discarded.", e);
      return false;
    }

    return true;
  } 
}
