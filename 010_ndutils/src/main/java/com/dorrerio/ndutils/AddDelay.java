/*
 * Keeps per-method delay settings in a static map keyed by method id, built from a keyword value
 * such as "100:300:1:0:0%20com.x.Foo.bar()". setDelayMethodKeyword parses and validates that
 * value, may register the method in NDInstrumentManager.currInstrMethodMap, and stores or removes
 * the settings. In most paths it then calls retransformClass so the class is retransformed with
 * the current map contents. getDelayTimeInMethod and ifDelayWithCpuHogging are lookups by method
 * id. They fall back to 1 and false when no entry exists or the calling thread's test run number
 * differs from NDSys.currentTestRun.
 */
package com.dorrerio.ndutils;

import java.util.concurrent.ConcurrentHashMap;

public class AddDelay {


  /**
   * Key is the id from NDHelper.getMethodId for the fully qualified method, and the value is its
   * parsed settings. ConcurrentHashMap lets the lookup methods read while setDelayMethodKeyword
   * puts or removes entries.
   */
  public static ConcurrentHashMap<Integer, DelayMethodPropProperties> putDelayInMethodmap = new ConcurrentHashMap<Integer, DelayMethodPropProperties>(5); // key-method id of the fqm class value -putdelayinmethodpropertive




  /**
   * True as soon as any entry exists, including entries stored for methods that are not
   * instrumented and had auto instrument off.
   */
  public static boolean isDelayMethodsAvailable() {

    if (putDelayInMethodmap.size() > 0)
      return true;
    else
      return false;
  }


  /**
   * One parsed keyword entry; only the auto-instrument and stack-trace flags can change after
   * construction.
   */
  private static class DelayMethodPropProperties {

    private String methodName = null;
    private int fromRange = 0;
    private int toRange = -1;
    private boolean isAutoInstrument = true;
    private boolean withLoop = false;
    private boolean dumpStackTrace = false;

    public boolean isWithLoop() {
      return withLoop;
    }

    public String getMethodName() {
      return methodName;
    }

    public int getFromRange() {
      return fromRange;
    }

    public int getToRange() {
      return toRange;
    }

    public boolean isAutoInstrument() {
      return isAutoInstrument;
    }

    public void setAutoInstrument(boolean isAutoInstrument) {
      this.isAutoInstrument = isAutoInstrument;
    }
    
    public boolean dumpStackTrace() {
        return dumpStackTrace;
      }

    public void setdumpStackTrace(boolean dumpStackTrace) {
        this.dumpStackTrace = dumpStackTrace;
      }

    /**
     * The flag arguments are ints and only exactly 1 turns a flag on, so 0, 2 or -1 all mean off.
     * isAutoInstrument always starts false here whatever its field initializer says;
     * setDelayMethodKeyword sets it later.
     */
    public DelayMethodPropProperties(String methodname, int start, int end, int withLoop, int dumpStackTrace) {
      methodName = methodname;
      fromRange = start;
      toRange = end;     
     // auto instrument is off until it is enabled explicitly
      isAutoInstrument = false;
      if (withLoop == 1) {
        this.withLoop = true;

      } else {
        this.withLoop = false;

      }
      if (dumpStackTrace == 1) {
          this.dumpStackTrace = true;

        } else {
          this.dumpStackTrace = false;

        }
    }

  }

  // keyword value format: <from:to:withLoop:IsAutoInstrument:dumpStackTrace>%20<FQM>
  public static void setDelayMethodKeyword(String strKeywordValue, StringBuilder errorMessage)
  {
  
    try{
          // replace "%3b" with ;
          strKeywordValue = strKeywordValue.replaceAll("%3B", ";");
          // split takes "%20" as a regex with no special characters, so it splits on that literal
          // text: "100:300%20com.x.Foo.bar()" gives the range part and the method part.
          String arrParsedkeywordValue[] = strKeywordValue.split("%20");
          
          int fieldCount = 0;
          int start;
          int end;
          int withLoop;
          int methodId = 0;
          int isInstrument;
          int dumpStackTrace;
          DelayMethodPropProperties delayobj = null;

          
          // From here on strKeywordValue holds only the range part, which is what later error and
          // trace messages print.
          strKeywordValue = arrParsedkeywordValue[fieldCount++];
          
          String arrRangeForDelay[] = strKeywordValue.split(":");
          
                // Index 0 above always exists because split returns at least one element; this
                // check catches a value with no method part.
                if (arrParsedkeywordValue.length < 2) {
                  errorMessage.append("Invalid number fields provided for keyword - "+strKeywordValue+", expected value is putDelayInMethod=<from:to:IsAutoInstrument>%20<FQM>");
                  return;
                }
                
            // get start value
            
            try{
                // A missing or non-numeric from value is the only range field that aborts parsing;
                // every later field falls back to a default.
                start = Integer.parseInt(arrRangeForDelay[0]);
                }
                catch(Exception ex)
                {
                        errorMessage.append("Invalid from time range to put delay - "+strKeywordValue);
                        if(NDSys.bciTraceLevel > 0)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "FromrRange is invalid " + strKeywordValue);

                  return;
                }
            // get end value
            try{
                 // An absent or unparsable end becomes start, and an end below start is raised to
                 // start, so "100:50" becomes 100..100.
                 end = Integer.parseInt(arrRangeForDelay[1]);
                 if(end<start){
                   end = start;
                   if(NDSys.bciTraceLevel > 0)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Torange is less than from range , so setting the torange value i.e. value of from range" + strKeywordValue);

                 }
               }
              catch(Exception ex){
                   if(NDSys.bciTraceLevel > 0)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "no value is provided for the end range, so setting the default value i.e. value of from range" + strKeywordValue);
                    end = start; 
               
              }
            // get withLoop value
            try{
              // A short range part makes the array index throw, which also selects the default.
              // For example, "100" alone gives 100..100, no loop, auto instrument on and no stack
              // trace.
              withLoop = Integer.parseInt(arrRangeForDelay[2]);}
                catch(Exception ex){
                  if(NDSys.bciTraceLevel > 0)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "no value is provided for the with loop flag, so setting the default value i.e. false " + strKeywordValue);
                  withLoop = 0;
                
                }
            // get the value for isAutoInstument
            try{
              isInstrument = Integer.parseInt(arrRangeForDelay[3]);}
               catch(Exception ex){
                 if(NDSys.bciTraceLevel > 0)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "no value is provided for the auto Instrument flag, so setting the default value i.e. true " + strKeywordValue);
               
                isInstrument = 1; 
              }
            
            // get the value for takeStackTrace
            try{
              // A missing stack-trace field defaults to 0 (off), even though the trace text says
              // true.
              dumpStackTrace = Integer.parseInt(arrRangeForDelay[4]);}
               catch(Exception ex){
                 if(NDSys.bciTraceLevel > 0)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "no value is provided for taking stack trace  flag, so setting the default value i.e. true " + strKeywordValue);
               
                 dumpStackTrace = 0; 
              }
    
            if(NDSys.bciTraceLevel > 0){
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AddDelay --- DelayMethodPropProperties object properties");
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "value for FromRange is: " + start);
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "value for ToRange is: " + end);
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "value for enable CPU Hogging: " + withLoop);
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "value for isAutoInstrument: " + isInstrument);
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "value for takeStackTrace: " + dumpStackTrace);
            }
            
            // create the delay properties object for the method
           delayobj = new DelayMethodPropProperties(arrParsedkeywordValue[fieldCount++], start, end, withLoop, dumpStackTrace);
            // get FQM
          String methodForDelay = arrParsedkeywordValue[1];
         
          // The method part is checked only textually: it needs a '.', a '(' and a ')', so
          // "Foo.bar()" passes and "bar" does not.
          if(NDSys.bciTraceLevel > 0)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "method used for generating delay: "+methodForDelay);
            
            if(!methodForDelay.contains(".") ||(!methodForDelay.contains("(")) || (!methodForDelay.contains(")")))
            {
                  errorMessage.append("Invalid method is given. methodForDelay: "+methodForDelay);
                  if(NDSys.bciTraceLevel > 0)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid mehtod is given. methodForDelay: "+methodForDelay);
            
                  return;
               }
            
            // The id is computed before any instrumentation check because it is the key for every
            // map update below.
            methodId = NDHelper.getMethodId(methodForDelay);
             // method is not instrumented yet
             if(!NDInstrumentManager.isMethodToInstrument(methodForDelay))
            
             {    
               // if instrument flag is enable, add the method in the map and other thing is require only once this method gets instrument
              if (isInstrument == 1) {
                // add FQM in the map, AS monitoring will be done by the Transformer once the method getss instrumented
                delayobj.setAutoInstrument(true);

                // With auto instrument requested, the method is recorded in currInstrMethodMap.
                // Control then falls through to the checks, the store and the retransform below.
                NDInstrumentManager.currInstrMethodMap.put(methodForDelay, (byte) 1);
                if (NDSys.bciTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "class has been added in the map: " + methodForDelay);
              }
              else{
                   // With auto instrument off, the settings are still stored and an error message
                   // is appended, but no retransform is done.
                   errorMessage.append("FQM is not instrumented as well as AutoInstrument Flag for the FQM has been disabled " + methodForDelay + ", put delay will work once the method is instrumented");
                   if(NDSys.bciTraceLevel > 0)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setDelayMethodKeyword FQM is not instrumented as well as AutoInstrument Flag for the FQM has been disabled " + methodForDelay);
                   
                   putDelayInMethodmap.put(methodId, delayobj);
                   return;
              }
             }
             // The instrumentation check is repeated, so the removal branches below apply only if
             // isMethodToInstrument reports true at this point. A to value of zero reaches them
             // only with a from of zero or less, for example "0:0", because a smaller end is
             // raised to start.
             if(NDInstrumentManager.isMethodToInstrument(methodForDelay))
             {    
                   if(NDSys.bciTraceLevel > 0)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setDelayMethodKeyword  FQM is instrumented so no need to check anything " + methodForDelay);    
               // torange zero means the existing delay has to be removed
               if(delayobj.getToRange() ==0 && putDelayInMethodmap.get(methodId) != null  && putDelayInMethodmap.get(methodId).isAutoInstrument())
               {
                 // case when want to delted autoinstrument flag for the method
                 try
                   {
                     // Removing an auto-instrumented delay first clears method flag 1 and runs the
                     // class-level check. It then drops the method from currInstrMethodMap and the
                     // delay from the map, and only then retransforms with that state.
                     if(NDSys.bciTraceLevel > 0)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Instrumenting flag to be cleared, for method: " + methodForDelay + " Before clearing flag - method properties: " + NDMethodManager.methodPropArrList[methodId].toString());
                     // set instrument flag to zero and then retransform the class
                     
                      NDMethodManager.methodPropArrList[methodId].clearFlag((byte) 1);
                     //check class levl instrient and then remove the key from map
                      NDInstrumentManager.checkMethodToClassLevelInstrument(methodForDelay);
                      NDInstrumentManager.currInstrMethodMap.remove(methodForDelay);
                     if(NDSys.bciTraceLevel > 0)NDListener.logBCITrace(Server.TestRunIDValue, "", "", "InstrumentSettings | Instrumenting flag cleared for method: " + methodForDelay + " After clearing flag - method properties: " + NDMethodManager.methodPropArrList[methodId].toString());
                     // remove the values from the map
                      putDelayInMethodmap.remove(Integer.valueOf(methodId));
                     // need to retransform class
                     retransformClass(methodForDelay, errorMessage);
                     // Returning keeps the zero-range object from being stored below. If any step
                     // above throws, the error is only logged and execution continues to that
                     // store.
                     return;
                   }
                     catch (Exception e) 
                     { 
                       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AddDelay | Error in clearing flag for current method : " + methodForDelay);  
                       NDListener.logBCIError(Server.TestRunIDValue, "AddDelay", "setDelayMethodKeyword", "InstrumentSettings | Error in clearing flag for current method : " + methodForDelay); 
                     }
                     
               }
                 else if(delayobj.getToRange() ==0 && putDelayInMethodmap.get(methodId) != null)
                 {
                   // The stored entry was not auto-instrumented, so only the delay is dropped
                   // before retransforming.
                   try
                   {
                     // case when want to remove the delay only
                     putDelayInMethodmap.remove(Integer.valueOf(methodId));
                     
                     // need to retransform class
                     retransformClass(methodForDelay, errorMessage);
                     // A zero range with no stored entry reaches neither branch and is stored
                     // below as a 0..0 delay.
                     return;
                   }
                     catch (Exception e) 
                     { 
                       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AddDelay | Error in clearing flag for current method : " + methodForDelay);  
                       NDListener.logBCIError(Server.TestRunIDValue, "AddDelay", "setDelayMethodKeyword", "InstrumentSettings | Error in clearing flag for current method : " + methodForDelay); 
                     }
                     
                 }
              }
              // put all the methods in the map to whom to add delay
             putDelayInMethodmap.put(methodId, delayobj);
            
              // retransform the class of the method so the delay takes effect
             retransformClass(methodForDelay, errorMessage);          
              
     }catch(Exception e)
         {
            // Any unexpected exception is logged and copied into errorMessage; strKeywordValue is
            // the range part if the failure came after parsing started.
            NDListener.logBCIError(Server.TestRunIDValue, "AddDelay", "setDelayMethodKeyword", "Invalid value for putDelayInmethod keyword - "+strKeywordValue+" Error - ",e);
            errorMessage.append("Invalid value for putDelayInmethod keyword - "+strKeywordValue+" Error - "+e);
         return;
         }
  }



  
// This method will retransform the class and it will add the sampling points
  public static void retransformClass(String methodName, StringBuilder errorMessage)
  {
    // The class name is everything before the last '.', so com.x.Foo.bar() gives com.x.Foo. A name
    // with no '.' makes substring throw, and the outer catch only logs it.
    try{
      
    
        // extract the class name from the method name
        String className = methodName.substring(0, methodName.lastIndexOf('.'));      
        // All loaded classes are scanned by name; the loop breaks after the first match, whether
        // or not its retransform succeeded.
        Class c[] = NDSys.instrumentation.getAllLoadedClasses(); 
        boolean isClassRetransformed = false;
        String clsName = ""; 

        // get the class to retransform
        for (int i = 0; i < c.length; i++) {
          clsName = c[i].getName();
          if (!className.equals(clsName)) continue;
          if(NDSys.getBCITrace() >1) NDListener.logBCITrace(Server.TestRunIDValue, "", "","transforming class: " + clsName);
          // Both Exception and Error are caught so a failed retransform is reported in
          // errorMessage instead of escaping to the caller.
          try {
          NDSys.instrumentation.retransformClasses(c[i]);
          isClassRetransformed = true;
        }
        catch (Exception e) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
          errorMessage.append("Cannot add put delay because of re-trannsfomation exception - "+e+"\n");
        }
          catch (Error e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
            errorMessage.append("Cannot add put delay because of re-trannsfomation exception - "+e+"\n");
          }
        
          if(NDSys.getBCITrace() >1) NDListener.logBCITrace(Server.TestRunIDValue, "", "","Class: " + clsName + " is retransformed successfully.");
        break;
      }
        // Nothing matched the class name, so the class is not loaded in this JVM or the name is
        // wrong.
        if (!isClassRetransformed)
        {
          errorMessage.append("putDelayInMethod operation failed as either class is not loaded in JVM or invalid class name - " + className);
        }
    }catch(Exception e)
        {
            NDListener.logBCIError(Server.TestRunIDValue, "AddDelay", "retransformClass", "Exception occured:",e);
            return;
        }
  }




  // get the delay for the respective FQM
  public static long getDelayTimeInMethod(int methodId) {
    // Return values are milliseconds. A missing entry gives 1 rather than 0.
    DelayMethodPropProperties delayObj = putDelayInMethodmap.get(methodId);

    if (null == delayObj)
      return 1;

    if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " getDelayTimeInMethodcalled for method: " + delayObj.getMethodName());

    // check if the current run id received matches with the local thread run id or not
    if (NDSys.currentTestRun != NDSys.tlTestRunNumber.get().longValue())
    {
      // The thread-local run number comes from NDSys.tlTestRunNumber; a mismatch means the
      // settings belong to another test run, so the minimal value 1 is returned.
      if (NDSys.bciTraceLevel > 4 && Server.InstrumentationBusy)
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "returning as current test run not matched with local test run");
      return 1;
    }

    // The stack string is built whenever the flag is set, but it is logged only when bciTraceLevel
    // is above 0.
    if(delayObj.dumpStackTrace())
  {
    StackTraceElement[] stacktrace_element = Thread.currentThread().getStackTrace();
    if(null != stacktrace_element){
    StringBuilder sb = new StringBuilder();
    sb.append("getDelayTimeInMethodcalled for method  " + delayObj.getMethodName()  +" and printing the stackTrace for current thread."); 
    sb.append('\n');
    sb.append("StackTrace : ");
for (StackTraceElement stackTraceElement : stacktrace_element) {
    sb.append(stackTraceElement.toString() + '\n');
    
}
  
  if(NDSys.bciTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "",  " getDelayTimeInMethodcalled for method  " + delayObj.getMethodName()  +"and printing the stackTrace for current thread"+ sb.toString()); 
    
  }
  else{
     if(NDSys.bciTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "",  " getDelayTimeInMethodcalled for method  " + delayObj.getMethodName()  +", StackTrace is null"); 
  }
  }

    // pick a random delay between the start and the end value of the given method
    int delayInMethodInMs = delayObj.getFromRange() + (int)(Math.random() * ((delayObj.getToRange() - delayObj.getFromRange()) + 1));
    // The delay above is from + (int)(random * (to - from + 1)), which covers from..to inclusive.
    // For 100..300 that is 100 + (int)(r * 201), so anything from 100 to 300. Since parsing never
    // stores to below from, the span is at least 1.
    if (NDSys.bciTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Thread sleeping for - " + delayInMethodInMs + " ms by putDelayInMethod keyword");
    return delayInMethodInMs;
  }


  // check if the delay for the method should hog the cpu
  public static boolean ifDelayWithCpuHogging(int methodId)
  {
 // get the obj from the map and check tat value of withloop flag for this method
  DelayMethodPropProperties delayObj = putDelayInMethodmap.get(methodId);

  // No entry means no CPU hogging, the same fallback as the 1 ms delay above.
  if (null == delayObj)
      return false;
  
    // check if the current run id received matches with the local thread run id or not
    if (NDSys.currentTestRun != NDSys.tlTestRunNumber.get().longValue())
    {
      if (NDSys.bciTraceLevel > 4 && Server.InstrumentationBusy)
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "returning as current test run not matched with local test run");
      // The same test run check as getDelayTimeInMethod applies, so a mismatched run gets neither
      // delay nor hogging.
      return false;
    }
  
 //Now this check will be againsist the withloop veriable of object of the DelayMethodPropProperties class
   return delayObj.isWithLoop();
  }
  
}
