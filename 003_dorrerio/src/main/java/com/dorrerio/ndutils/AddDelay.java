/*
 * Parses a keyword that asks for an artificial delay in one method, keeps one delay setting per
 * method id in a shared concurrent map, and retransforms the owning class after a change.
 * setDelayMethodKeyword is the entry point. It checks the value, decides whether the method must
 * first be marked for instrumentation, then stores, replaces or removes the map entry and calls
 * one of the retransformClass overloads. At run time getDelayTimeInMethod and
 * ifDelayWithCpuHogging read the same map by method id. They return neutral values when there is
 * no entry or the test run does not match.
 */
package com.dorrerio.ndutils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AddDelay {

    /**
     * The parser writes this map and the run-time lookups read it. Keys come from
     * NDHelper.getMethodId, so a second keyword for the same method overwrites the first entry.
     */
    public static ConcurrentHashMap<Integer, DelayMethodPropProperties> putDelayInMethodmap = new ConcurrentHashMap<Integer, DelayMethodPropProperties>(5);

    /**
     * Holds one parsed delay setting. The only constructor sets isAutoInstrument to false, so the
     * field's initial true is always overwritten; only setAutoInstrument turns it back on.
     */
    private static class DelayMethodPropProperties {
        private String methodName = null;
        /**
         * The bounds are inclusive. The trace output reports them in ms, and the parser never
         * stores a toRange below fromRange.
         */
        private int fromRange = 0;
        private int toRange = -1;
        private boolean isAutoInstrument = true;
        
        private boolean withLoop=false; //specify whether to consume cpu cycles while sleeping or not
        private boolean dumpStackTrace=false; //specify whether to log the current stack trace when the delay is applied
        
        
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
         * Each integer flag becomes true only when it is exactly 1; any other value, such as 2 or
         * -1, gives false.
         */
        public DelayMethodPropProperties(String methodname, int start, int end, int withLoop,int dumpStackTrace)
        {
            this.methodName = methodname;
            this.fromRange = start;
            this.toRange = end;
            this.isAutoInstrument = false;

            if (withLoop == 1)
                this.withLoop = true;
            else
                this.withLoop = false;
            if (dumpStackTrace == 1)
                this.dumpStackTrace = true;
            else
                this.dumpStackTrace = false;                
        }
              
    }
    
    /**
     * Returns true as soon as any method id has a delay entry, whatever its range.
     */
    public static boolean isDelayMethodsAvailable(){
        if (putDelayInMethodmap.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Applies one keyword value laid out as from:to:withLoop:autoInstrument:dumpStackTrace, then
     * %20, then the fully qualified method; every number after from is optional. Problems are
     * reported by appending to errorMessage rather than by throwing. Any unexpected exception is
     * caught at the end and appended as well.
     */
    public static void setDelayMethodKeyword(String strKeywordValue,StringBuilder errorMessage) {
        
        try{
        if (strKeywordValue.trim().equals("0") ) { // value 0 removes all configured delays

            if (putDelayInMethodmap.size() > 0) {
                // The owning class of each stored method id is found through NDHelper.mlookup and
                // collected in a set, so each class is retransformed only once after the map is
                // cleared.
                Set<String> classList = new HashSet<String>();
                String className = "";
                String methodName = "";
                for (Integer mid : putDelayInMethodmap.keySet()) {
                    try {
                        methodName = NDHelper.mlookup.get(mid);
                        if (methodName != null && !methodName.equals(""))
                            className = methodName.substring(0, methodName.lastIndexOf('.'));
                        if (!classList.contains(className)) {
                            classList.add(className);
                        }

                    } catch (Exception ex) {
                        if (NDSys.bciTraceLevel > 0) {
                            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setDelayMethodKeyword exception occured" + ex);

                        }
                    }
                }
                // The map is emptied before the retransform, so lookups made afterwards find no
                // entry.
                putDelayInMethodmap.clear();
                retransformClass(classList);
            }
            return;
        }
        
        // Encoded semicolons are turned back into ';' before the %20 split, so they stay inside
        // whichever field contains them.
        strKeywordValue = strKeywordValue.replaceAll("%3B", ";");
        String[] arrParsedkeywordValue = strKeywordValue.split("%20");
        int methodId = 0;
        DelayMethodPropProperties delayobj = null;
        int start,end,withLoop,isInstrument,dumpStackTrace;
        // Only the first %20 field holds the colon-separated numbers; the second field is the
        // method.
        strKeywordValue = arrParsedkeywordValue[0];
        String[] arrRangeForDelay = strKeywordValue.split(":");

        // A value with no %20 part is rejected here. For example, 100:200 alone yields one field
        // and is rejected.
        if (arrParsedkeywordValue.length < 2) {
            errorMessage.append("Invalid number fields provided for keyword - " + strKeywordValue + ", expected value is putDelayInMethod=<from:to:IsAutoInstrument>%20<FQM>");
            return;
        }
        try{
            // A missing or non-numeric from value is the only numeric problem that stops the call.
            start = Integer.parseInt(arrRangeForDelay[0]); 
        }
        catch(Exception ex){
            errorMessage.append("Invalid from time range to put delay - " + strKeywordValue);
            if (NDSys.bciTraceLevel > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, "","", "FromrRange is invalid " + strKeywordValue);
            return;
        }
        
        try{
            // A to value below from is raised to from, so 300:100 becomes 300:300 and always
            // delays 300. A missing to value also falls back to from.
            end = Integer.parseInt(arrRangeForDelay[1]);   
            if(end < start){
                end = start;
                if (NDSys.bciTraceLevel > 0)
                    NDListener.logBCITrace(Server.TestRunIDValue, "","", "Torange is less than from range , so setting the torange value i.e. value of from range" + strKeywordValue);
            }
        }
        catch(Exception ex){

            if (NDSys.bciTraceLevel > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, "","", "no value is provided for the end range, so setting the default value i.e. value of from range" + strKeywordValue);
            end = start;
        }

        try{
            // Missing or non-numeric trailing fields take defaults through the catch blocks:
            // withLoop 0, autoInstrument 1, dumpStackTrace 0.
            withLoop = Integer.parseInt(arrRangeForDelay[2]);
        }
        catch(Exception ex){
            
            if (NDSys.bciTraceLevel > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, "","", "no value is provided for the with loop flag, so setting the default value i.e. false " + strKeywordValue);
            withLoop = 0;
        }
        
        try{
            isInstrument = Integer.parseInt(arrRangeForDelay[3]);
        }
        catch(Exception ex){
            if (NDSys.bciTraceLevel > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, "","", "no value is provided for the auto Instrument flag, so setting the default value i.e. true " + strKeywordValue);
            isInstrument = 1;
        }      
         try{
            dumpStackTrace = Integer.parseInt(arrRangeForDelay[4]);
        }
        catch(Exception ex){
            if (NDSys.bciTraceLevel > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, "","", "no value is provided for taking stack trace  flag, so setting the default value i.e. true " + strKeywordValue);
            dumpStackTrace = 0;
        }   
        // The trace is written after the defaults are applied, so it shows the values actually
        // used.
        if (NDSys.bciTraceLevel > 0){
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "AddDelay --- DelayMethodPropProperties object properties");
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "value for FromRange is: "+start);
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "value for ToRange is: "+end);
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "value for enable CPU Hogging: "+withLoop);
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "value for isAutoInstrument: "+isInstrument);
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "value for takeStackTrace: "+dumpStackTrace);
        }        
        // The object is built before the method name is checked and is dropped if that check
        // fails.
        delayobj = new DelayMethodPropProperties(arrParsedkeywordValue[1], start, end, withLoop,dumpStackTrace);
        String methodForDelay = arrParsedkeywordValue[1];

        if (NDSys.bciTraceLevel > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "method used for generating delay: " + methodForDelay);

        // A method is accepted only if it contains a dot and both parentheses; nothing else about
        // its form is checked.
        if (methodForDelay.contains(".") && methodForDelay.contains("(") && methodForDelay.contains(")")) {
            methodId = NDHelper.getMethodId(methodForDelay);
            // If the method is not yet instrumented and autoInstrument is 1, it is marked for
            // method-level instrumentation and the entry records that. If autoInstrument is 0, the
            // entry is still stored, but the call returns without retransforming and the caller is
            // told the delay waits for instrumentation.
            if (!NDInstrumentManager.isMethodToInstrument(methodForDelay)) {
                if (isInstrument == 1) {
                    delayobj.setAutoInstrument(true);
                    NDInstrumentManager.currInstrMethodMap.put(methodForDelay, NDInstrumentManager.ND_INSTR_LEVEL_METHOD); //Marking the method for instrumentation
                    if (NDSys.bciTraceLevel > 0)
                        NDListener.logBCITrace(Server.TestRunIDValue, "","", "class has been added in the map: " + methodForDelay);
                } else {
                    errorMessage.append("FQM is not instrumented as well as AutoInstrument Flag for the FQM has been disabled " +methodForDelay + ", put delay will work once the method is instrumented");
                    
                        if (NDSys.bciTraceLevel > 0)
                    NDListener.logBCITrace(Server.TestRunIDValue, "","", "setDelayMethodKeyword FQM is not instrumented as well as AutoInstrument Flag for the FQM has been disabled " + methodForDelay);

                    putDelayInMethodmap.put(methodId, delayobj);
                    return;
                }
            }
            // The check is asked again after any marking above. Each branch from here stores,
            // replaces or removes the entry and ends with a retransform of the class.
            if (NDInstrumentManager.isMethodToInstrument(methodForDelay)) {

                if (NDSys.bciTraceLevel > 0)
                    NDListener.logBCITrace(Server.TestRunIDValue, "","", "setDelayMethodKeyword  FQM is instrumented so no need to check anything " + methodForDelay);

                // A to value of 0 with an existing entry is a removal request; for example,
                // 0:0%20pkg.Cls.m() removes it. If that entry had auto-instrumented the method,
                // its FP_ON flag is cleared, class-level instrumentation is rechecked and the
                // method leaves currInstrMethodMap before the entry is removed.
                if (delayobj.getToRange() == 0 && putDelayInMethodmap.get(methodId) != null && putDelayInMethodmap.get(methodId).isAutoInstrument()) {
                    try {
                        if (NDSys.bciTraceLevel > 0) {
                            NDListener.logBCITrace(Server.TestRunIDValue, "","", "InstrumentSettings | Instrumenting flag to be cleared, for method: " + methodForDelay
                                    + " Before clearing flag - method properties: " + NDMethodManager.methodPropArrList[methodId].toString());
                        }
                        NDMethodManager.methodPropArrList[methodId].clearFlag(NDMethodManager.ND_MP_FLAGS_FP_ON);
                        NDInstrumentManager.checkMethodToClassLevelInstrument(methodForDelay);
                        NDInstrumentManager.currInstrMethodMap.remove(methodForDelay);
                        if (NDSys.bciTraceLevel > 0)
                            NDListener.logBCITrace(Server.TestRunIDValue, "","", "InstrumentSettings | Instrumenting flag cleared for method: " + methodForDelay + " After clearing flag - method properties: "
                                    + NDMethodManager.methodPropArrList[methodId].toString());
                        putDelayInMethodmap.remove(methodId);
                        retransformClass(methodForDelay,errorMessage);
                        return;
                    } catch (Exception e) {
                        // If clearing throws before the removal, execution falls through and
                        // stores the new zero-range entry instead.
                        NDListener.logBCITrace(Server.TestRunIDValue, "","", "AddDelay | Error in clearing flag for current method : " + methodForDelay);
                        NDListener.logBCIError(Server.TestRunIDValue, "AddDelay","setDelayMethodKeyword", "InstrumentSettings | Error in clearing flag for current method : " + methodForDelay);
                    }
                } else if (delayobj.getToRange() == 0 && putDelayInMethodmap.get(methodId) != null) {
                    try {
                        // When the existing entry was not auto-instrumented, removing it only
                        // drops the entry and retransforms the class.
                        putDelayInMethodmap.remove(methodId);
                        retransformClass(methodForDelay,errorMessage);
                        return;
                    } catch (Exception e) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "","", "AddDelay | Error in clearing flag for current method : " + methodForDelay);
                        NDListener.logBCIError(Server.TestRunIDValue, "AddDelay","setDelayMethodKeyword", "InstrumentSettings | Error in clearing flag for current method : " + methodForDelay);
                    }
                }

                // This is reached for a new or replacing setting, and also after a failed removal.
                // A to of 0 with no existing entry is stored like any other range.
                putDelayInMethodmap.put(methodId, delayobj);
                retransformClass(methodForDelay,errorMessage);
                return;

            } else {
                // The method was still not reported as instrumented, so the entry is stored and
                // the retransform below still runs.
                putDelayInMethodmap.put(methodId, delayobj);
            }

            retransformClass(methodForDelay,errorMessage);

        } else {
            errorMessage.append("Invalid method is given. methodForDelay: " + methodForDelay);
            if (NDSys.bciTraceLevel > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, "","", "Invalid mehtod is given. methodForDelay: " + methodForDelay);

        }

        
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "AddDelay","setDelayMethodKeyword", "Invalid value for putDelayInmethod keyword - " + strKeywordValue + " Error - ", e);
            errorMessage.append("Invalid value for putDelayInmethod keyword - " + strKeywordValue + " Error - " + e);
        }
       
    }

    /**
     * Retransforms every loaded class whose name is in the set, and does nothing for an empty set.
     * The scan stops once the number of matches equals the set size, and failed retransforms count
     * toward that number. A failure on one class is logged and does not stop the loop.
     */
    public static void retransformClass(Set<String> classList) {
        try{
           
            Class[] loadedClasses = NDSys.instrumentation.getAllLoadedClasses();
            String clsName = "";
            int counter = 0;
            if (classList.size() > 0) {
                
                for (int i = 0; i < loadedClasses.length
                        && counter != classList.size(); i++) {
                    clsName = loadedClasses[i].getName();
                    if (classList.contains(clsName)) {
                        if(NDSys.getBCITrace() > 1 ){
                            NDListener.logBCITrace(Server.TestRunIDValue, "","", "transforming class: " + clsName);
                        }
                        try {
                            NDSys.instrumentation.retransformClasses(loadedClasses[i]);
                        } catch (Exception e) {
                            NDListener.logBCITrace(Server.TestRunIDValue, "","", "Error while retransforming. ClassName : " + loadedClasses[i].getName() + " Exception - " + e);
                        } catch (Error e) {
                            NDListener.logBCITrace(Server.TestRunIDValue, "","", "Error while retransforming. ClassName :  " + loadedClasses[i].getName() + " Error - " + e);
                        }
                        if(NDSys.getBCITrace() > 1 ){
                            NDListener.logBCITrace(Server.TestRunIDValue, "","", "Class: " + clsName + " is retransformed successfully.");
                        }
                        counter++;
                    }
                }
            }
       }
       catch(Exception e){
            NDListener.logBCIError(Server.TestRunIDValue, "AddDelay","retransformClass", "Exception occured:", e);
       }
    }
    
    /**
     * Retransforms the first loaded class whose name equals the text before the last dot of
     * methodName, then stops scanning. Retransform failures are appended to errorMessage; any
     * other exception is only logged.
     */
    public static void retransformClass(String methodName,StringBuilder errorMessage) {
        try{
            String className  =   methodName.substring(0,methodName.lastIndexOf('.'));
            
            Class[] loadedClasses = NDSys.instrumentation.getAllLoadedClasses();
            boolean isClassRetransformed=false;
            String clsName = "";
          
            for (int i = 0; i < loadedClasses.length; i++) {
                clsName = loadedClasses[i].getName();
                if (className.equals(clsName)) {
                    if(NDSys.getBCITrace() > 1 ){
                        NDListener.logBCITrace(Server.TestRunIDValue, "","", "transforming class: " + clsName);
                    }
                    try {
                        NDSys.instrumentation.retransformClasses(loadedClasses[i]);
                        isClassRetransformed=true;
                    } catch (Exception e) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "","", "Error while retransforming. ClassName : " + loadedClasses[i].getName() + " Exception - " + e);
                        errorMessage.append("Cannot add put delay because of re-trannsfomation exception - "+e+"\n");
                    } catch (Error e) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "","", "Error while retransforming. ClassName :  " + loadedClasses[i].getName() + " Error - " + e);
                        errorMessage.append("Cannot add put delay because of re-trannsfomation exception - "+e+"\n");
                    }
                    if(NDSys.getBCITrace() > 1 ){
                        NDListener.logBCITrace(Server.TestRunIDValue, "","", "Class: " + clsName + " is retransformed successfully.");
                    }
                    
                    break;
                }
            }
            // This is also true when the class was found but retransformClasses threw, so in that
            // case the caller gets both messages.
            if(!isClassRetransformed){
              errorMessage.append("putDelayInMethod operation failed as either class is not loaded in JVM or invalid class name - "+className); 
            }
           
       }
       catch(Exception e){
            NDListener.logBCIError(Server.TestRunIDValue, "AddDelay","retransformClass", "Exception occured:", e);
       }
    }
    
    /**
     * Returns how long the given method should be delayed on one call. It returns 1 when the
     * method has no entry or when the test run does not match.
     */
    public static long getDelayTimeInMethod(int methodId) {
        DelayMethodPropProperties delayObj = putDelayInMethodmap.get(methodId);
        if (null == delayObj) {
            return 1;
        }
        
        
        
        if (NDSys.bciTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "","", " getDelayTimeInMethodcalled for method: " + delayObj.getMethodName());
        
        // Delays apply only while NDSys.currentTestRun equals the test run number of the current
        // transaction context.
        if(NDSys.currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) {
            if(NDSys.bciTraceLevel > 4 && Server.InstrumentationBusy)
                NDListener.logBCITrace(Server.TestRunIDValue, "","", "returning as current test run not matched with local test run");
            return 1;
        }  
        // With dumpStackTrace set, the whole current stack is built into one string on every
        // delayed call. That string is written only when bciTraceLevel is above 0.
        if(delayObj.dumpStackTrace()){
            StackTraceElement[] stacktrace_element= Thread.currentThread().getStackTrace();

                if(null != stacktrace_element)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("getDelayTimeInMethodcalled for method  "+delayObj.getMethodName()+" and printing the stackTrace for current thread.");
                    sb.append('\n');
                    sb.append("StackTrace : ");
                    for (StackTraceElement stackTraceElement : stacktrace_element) 
                    {
                        sb.append(stackTraceElement.toString());
                        sb.append('\n');
                    }
                    if (NDSys.bciTraceLevel > 0)
                        NDListener.logBCITrace(Server.TestRunIDValue, "","", " getDelayTimeInMethodcalled for method  "+delayObj.getMethodName()+"and printing the stackTrace for current thread"+sb.toString());
                }
                else
                {
                    if (NDSys.bciTraceLevel > 0)
                        NDListener.logBCITrace(Server.TestRunIDValue, "","", " getDelayTimeInMethodcalled for method  "+delayObj.getMethodName()+", StackTrace is null");
                    
                }               
        }        
                
        
        
        // Picks a uniform whole number from fromRange to toRange inclusive. Math.random() is below
        // 1, so the cast gives 0 up to (to - from). For example, from 100 and to 200 gives 100 +
        // (int)(r * 101), which is anywhere from 100 to 200.
        int delayInMethodInMs = delayObj.getFromRange() + (int) (Math.random() * (delayObj.getToRange() - delayObj.getFromRange() + 1));

        if (NDSys.bciTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "Thread sleeping for - " + delayInMethodInMs + " ms by putDelayInMethod keyword");

        // Randomization, add the range to random value and that is the delay for the given method
        return delayInMethodInMs;

    }

    /**
     * Tells the caller whether to keep the CPU busy during the delay. It returns false in the same
     * cases where getDelayTimeInMethod returns 1: no entry, or a different test run.
     */
    public static boolean ifDelayWithCpuHogging(int methodId) {
        DelayMethodPropProperties delayObj = putDelayInMethodmap.get(methodId);
        if (null == delayObj) {
            return false;
        }

        if(NDSys.currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) {
            if(NDSys.bciTraceLevel > 4 && Server.InstrumentationBusy)
                NDListener.logBCITrace(Server.TestRunIDValue, "","", "returning as current test run not matched with local test run");

            return false;
        }

        return delayObj.isWithLoop();

    }
}
