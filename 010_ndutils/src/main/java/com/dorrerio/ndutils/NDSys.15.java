/*
 * Keeps per-thread request state in ThreadLocals, plus static settings that make a chosen method
 * throw a test exception or pause. setGenerateException and setDelayMethodKeyword parse a keyword
 * string into those statics and register and retransform the target class. generateException and
 * putDelayInMethod then act on the statics for a given method name, but only while the shared test
 * run number matches the thread's own. resetSpecialLocals returns most per-thread values to their
 * defaults. The cookie builders join the thread's id, a status, the test run id and exception
 * counts into one comma-separated value.
 */
package com.dorrerio.ndutils;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.HashMap;

public class NDSys {
  /**
   * Used by retransformClass to list loaded classes and retransform them; if it is still null,
   * that call fails inside the try and is only logged.
   */
  public static Instrumentation instrumentation;
  /**
   * Default category 9; resetSpecialLocals writes the same value back explicitly.
   */
  public static ThreadLocal<Byte> tlBtCategory = new ThreadLocal<Byte>() { 
    @Override protected Byte initialValue() {
      return (byte)9;
    }
  };
  public static ThreadLocal<Integer> tlServiceMethodDepth = new ThreadLocal<Integer>() { 
    @Override protected Integer initialValue() {
      return NDSys.fpCounter;
    }
  };

  public static ThreadLocal<Long> tlTestRunNumber = new ThreadLocal<Long>() { 
    @Override protected Long initialValue() {
      return 0L;
    }
  };
  
  public static ThreadLocal<String> tlFirstTierFPID = new ThreadLocal<String>() { 
    @Override protected String initialValue() {
      return "";
    }
  };
  
  public static ThreadLocal<Boolean> tlLogCompleteFlowPath = new ThreadLocal<Boolean>() { 
    @Override protected Boolean initialValue() {
      return false;
    }
  };
  
  /**
   * Per-thread sequence number, starting at 0; here it only appears in the backend trace message.
   */
  public static ThreadLocal<Long> seqNum = new ThreadLocal<Long>() {
    @Override protected Long initialValue() {
      return new Long(0);
    }
  };
  /**
   * Global run number; generateException and putDelayInMethod act only on threads whose
   * tlTestRunNumber equals it, so while both are 0 a fresh or reset thread qualifies.
   */
  public static long currentTestRun = 0L;  
  public static int bciTraceLevel;

  /**
   * Sets the thread's backend call depth straight to 0 rather than decrementing it, so any nesting
   * level is cleared in one call; a depth of 0 or less is left as is.
   */
  public static void exitOnBackendCallExceptionCase() {
    if (tlBackendCallDepth.get() > 0) {
      tlBackendCallDepth.set(0);
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "exitOnBackendCall called. After decreasing backend depth. tlBackendCallDepth=" + tlBackendCallDepth.get() + " tlLogCompleteFlowPath= " + tlLogCompleteFlowPath.get()
            + " seqNumber=" + seqNum.get() + " flowpathID=" + trxId.get() + " testRunnumber=" + currentTestRun + " Local TR=" + tlTestRunNumber.get());
    }
  }

  // This method would get the PID from JVM.
  public static long getPID() {
    // The RuntimeMXBean name is usually "pid@host", so the part before '@' is parsed as the
    // process id.
    String processName = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
    long pid = 0;
    try{
      // If there is no '@', split returns the whole name, which parses only if it is all digits;
      // any parse failure yields 0.
      pid = Long.parseLong(processName.split("@")[0]);
    }catch(Exception e){
      pid = 0;
    }
    return pid;
  }  


  /**
   * Per-method exception settings keyed by the exact method string passed to generateException; a
   * key found here takes precedence over the single static setting below.
   */
  public static HashMap<String,NDExceptionListFields> exceptionListFields = new HashMap <String,NDExceptionListFields>();

  // define the class for exception list field of method.
  static class NDExceptionListFields {
    /**
     * Holds one method's injection settings, with the same defaults as the static fields of NDSys:
     * 0 percent, type 0 and the standard message.
     */
    private int generateExceptionPct = 0;
    private String methodForException = "";
    private int exceptionType = 0;
    private String exceptionMessage = "Exception generated for testing in Cav_NV environment";

    public int getgenerateExceptionPct() {
      return generateExceptionPct;
    }

    public void setgenerateExceptionPct(int generateExceptionPct) {
      this.generateExceptionPct = generateExceptionPct;
    }
    
    public String getmethodForException() {
      return methodForException;
    }

    public void setmethodForException(String methodForException) {
      this.methodForException = methodForException;
    }
    
    public int getexceptionType() {
      return exceptionType;
    }

    public void setexceptionType(int exceptionType) {
      this.exceptionType = exceptionType;
    }
    
    public String getexceptionMessage() {
      return exceptionMessage;
    }

    public void setexceptionMessage(String exceptionMessage) {
      this.exceptionMessage = exceptionMessage;
    }
  }

  /**
   * The single global injection setting, written by setGenerateException and read by
   * generateException and the cookie builders.
   */
  private static int generateExceptionPct = 0;
  private static String methodForException = "";
  private static int exceptionType = 0;
  private static String exceptionMessage = "Exception generated for testing in Cav_NV environment";
 
  // This parses - generateExceptionInMethod.
  public static void setGenerateException(String strKeywordValue) {
    try {
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setGenerateException called. strKeywordValue: " + strKeywordValue);

      // "%3B" is turned back into ';' before splitting, so a method signature can contain
      // semicolons.
      strKeywordValue = strKeywordValue.replaceAll("%3B", ";");
      // Tokens are percentage, method, optional type, optional message. For example
      // "25%20com.x.Svc.run()%202%20boom" gives 25, "com.x.Svc.run()", type 2 and message "boom";
      // a message can never contain "%20", and tokens after the fourth are dropped.
      String arrGenerateExceptionKeyword[] = strKeywordValue.split("%20"); 
      
      // If number of keyword is less than 2 then return
      if(arrGenerateExceptionKeyword.length < 2)
        return;

      // The percentage and method are stored before the format check below, so a rejected method
      // still replaces the earlier values; a non-numeric percentage is caught and logged, and
      // every field keeps its old value.
      generateExceptionPct = Integer.parseInt(arrGenerateExceptionKeyword[0]);
      methodForException = arrGenerateExceptionKeyword[1];

      // Check method format, it should be <class name>.<method name>(<param if any>), If not then return.
      if(!methodForException.contains(".") || !methodForException.contains("(") || !methodForException.contains(")")) {
        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid mehtod is given. methodForException: " + methodForException);
        return;
      }

      // Type and message keep their previous values when these tokens are absent, so they carry
      // over from an earlier keyword.
      if(arrGenerateExceptionKeyword.length >= 3)
        exceptionType = Integer.parseInt(arrGenerateExceptionKeyword[2]);

      if(arrGenerateExceptionKeyword.length >= 4)
        exceptionMessage = arrGenerateExceptionKeyword[3];
      
      // Registers package, class and method names and retransforms the class if it is already
      // loaded.
      retransformClass(methodForException);

      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method for Exception " + methodForException + " generateExceptionPct: " + generateExceptionPct + " exceptionType: " + exceptionType + " exceptionMessage: " + exceptionMessage);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setGenerateException", "Invalid value for generateExceptionInMethod keyword - " + strKeywordValue + " Error - ", e);
    }
  }

  // Retransform the class after applying signature
  private static void retransformClass(String methodName) {
    try {
      // Everything before the last '.' is treated as the class: "com.x.Svc.run()" gives class
      // "com.x.Svc" and package "com.x".
      String className = methodName.substring(0, methodName.lastIndexOf('.'));
      // For a class with no package, such as "Svc.run()", lastIndexOf returns -1. The substring
      // call then throws, and the outer catch logs it before anything is registered.
      String packageName = className.substring(0, className.lastIndexOf('.'));      
      NDInstrumentManager.addPackageInCurrentInstrMap(packageName);
      NDInstrumentManager.addClassInCurrentInstrMap(className);
      NDInstrumentManager.addMethodInCurrentInstrMap(methodName);
      // Matching is by class name alone across all loaded classes. If the class is not loaded yet,
      // the names are registered but nothing is retransformed.
      Class[] c = instrumentation.getAllLoadedClasses();
      String clsName = "";
      for (int i=0; i<c.length;i++) {
        clsName = c[i].getName();
        // If class name matched then retransform it
        if(className.equals(clsName)) {
          if (getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "transforming class: " + clsName);
          try{
            // A failure for this one class is logged as a trace, not as an error, and does not
            // reach the outer catch.
            instrumentation.retransformClasses(c[i]);
          } catch (Exception e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + c[i].getName() + " Exception - " + e);
          } catch (Error e) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + c[i].getName() + " Error - " + e);
          }
          if (getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Class: " + clsName + " is retransformed successfully.");
          // Stops at the first class whose name matches, so only one loaded class with that name
          // is retransformed.
          break;
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "retransformClass", "Exception occured:", e);
      return;
    }
  }

  /**
   * Delay in milliseconds and its target method; 0 turns the delay off.
   */
  private static long delayTimeInMethod = 0;
  private static String methodForDelay = "";

  // This parses - putDelayInMethod.
  public static void setDelayMethodKeyword(String strKeywordValue) {
    try {
      strKeywordValue = strKeywordValue.replaceAll("%3B", ";");
      String arrGenerateExceptionKeyword[] = strKeywordValue.split("%20"); 
      
      // If number of keyword is less than 2 then return
      if(arrGenerateExceptionKeyword.length < 2)
        return;

      // The keyword gives seconds, so "5%20com.x.Svc.run()" yields 5000 ms. The multiplication is
      // done in int, so values above 2147483 seconds overflow before being widened to long.
      delayTimeInMethod = (Integer.parseInt(arrGenerateExceptionKeyword[0])) * 1000;
      methodForDelay = arrGenerateExceptionKeyword[1];
      
      // Check method format, it should be <class name>.<method name>(<param if any>), If not then return.
      if(!methodForDelay.contains(".") || !methodForDelay.contains("(") || !methodForDelay.contains(")")) {
        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Invalid mehtod is given. methodForDelay: " + methodForDelay);
        return;
      }
      
      // Same registration and retransform path as the exception keyword; an invalid method returns
      // before this, but the delay and method are already stored.
      retransformClass(methodForDelay);

      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "delayTimeInMethod(ms): " + delayTimeInMethod + " methodForDelay: " + methodForDelay);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setDelayMethodKeyword", "Invalid value for generateExceptionInMethod keyword - " + strKeywordValue + " Error - ", e);
    }
  }

 
  // This method generates the exception on particular method.
  public static void generateException(String methodName) {
    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateException called for method: " + methodName);
    
    // If current test run is not matching with local test run number then return 
    if(currentTestRun != tlTestRunNumber.get()) {
      if ((bciTraceLevel > 4) && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateException: returning as current test run not matched with local test run");
      return;
    }

    // Reads through a local alias of the shared map; nothing is copied.
    HashMap<String,NDExceptionListFields> exceptionListFields = NDSys.exceptionListFields;
    if(exceptionListFields.containsKey(methodName)) {
      // Branch for a method with its own entry: its percentage, type and message are used and the
      // static settings are ignored.
      int generateExceptionPct = exceptionListFields.get(methodName).getgenerateExceptionPct();
      //Return if generateExceptionPct is 0
      if(generateExceptionPct == 0) {
        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateException: generateExceptionPct is 0, hence retruning.");
        return;
      }

      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generate exception enabled");

      // If current number is greater than given percentage then return
      if(inclusionOrExclusionOnPercentage(generateExceptionPct)) {
        // This trace is written whenever a draw skips the exception, regardless of bciTraceLevel.
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generate exception enabled");
        return;
      }

      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generating exception of type - " + exceptionListFields.get(methodName).getexceptionType() + " with message - " + exceptionListFields.get(methodName).getexceptionMessage());

      // increment the unCaughtExceptionCount count.
      tlUnCaughtExceptionCount.set((short)(tlUnCaughtExceptionCount.get() + 1));
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "unCaught exception count: " + tlUnCaughtExceptionCount.get());

      // Increments the per-thread count before throwing; it is stored as a short, so it wraps past
      // 32767.
      String exceptionMessage = exceptionListFields.get(methodName).getexceptionMessage();
      // Types 1 to 5 select NullPointer, ArrayIndexOutOfBounds, ClassCast, Arithmetic and
      // IllegalArgument exceptions. Any other value, including the default 0, throws
      // NegativeArraySizeException.
      switch (exceptionListFields.get(methodName).getexceptionType()) {
        case 1:
          throw new NullPointerException(exceptionMessage);
        case 2:
          throw new ArrayIndexOutOfBoundsException(exceptionMessage);
        case 3:
          throw new ClassCastException(exceptionMessage);
        case 4:
          throw new ArithmeticException(exceptionMessage);
        case 5:
          throw new IllegalArgumentException(exceptionMessage);
        default:
          throw new NegativeArraySizeException(exceptionMessage);
      }
    }

    //Return if generateExceptionPct is 0
    else if(generateExceptionPct == 0) {
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateExceptionPct is 0, hence retruning.");
      // Reached only for methods with no map entry; the global setting is off at 0 percent.
      return;
    }
    //Return if current method name is not equal to provided method for exception. 
    else if(!methodName.equals(methodForException)) {
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current method for exception " + methodName + " is not matching with required method " + methodForException + ". Hence returning.");
      return;
    }

    // Global path: the method must equal methodForException exactly, including the parameter text.
    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generate exception enabled");

    // If current number is greater than given percentage then return
    if(inclusionOrExclusionOnPercentage(generateExceptionPct))
      return;

    // A percentage of 100 or more throws on every call, while a negative one never throws, because
    // every draw is at least 1.
    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generating exception of type - " + exceptionType + " with message - " + exceptionMessage);
    // increment the unCaughtExceptionCount count.
    tlUnCaughtExceptionCount.set((short)(tlUnCaughtExceptionCount.get() + 1));
    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "unCaught exception count: " + tlUnCaughtExceptionCount.get());

    // Same mapping from type code to exception as in the per-method branch, using the static type
    // and message.
    switch (exceptionType) {
      case 1:
        throw new NullPointerException(exceptionMessage);
      case 2:
        throw new ArrayIndexOutOfBoundsException(exceptionMessage);
      case 3:
        throw new ClassCastException(exceptionMessage);
      case 4:
        throw new ArithmeticException(exceptionMessage);
      case 5:
        throw new IllegalArgumentException(exceptionMessage);
      default:
        throw new NegativeArraySizeException(exceptionMessage);
    }
  }

  // This method generate the delay for particular method.
  public static void putDelayInMethod(String methodName) {
    // Pauses the calling thread only if the run number matches, a delay is set and the method
    // string equals methodForDelay exactly.
    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "putDelayInMethod called for method: " + methodName);

    // If current test run is not matching with local test run number then return
    if(currentTestRun != tlTestRunNumber.get()) {
      if ((bciTraceLevel > 4) && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "returning as current test run not matched with local test run");
      return;
    }

    //Return if delayTimeInMethod is 0
    if(delayTimeInMethod == 0) {
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "delayTimeInMethod is 0, hence retruning.");
      return;
    }

    //Return if current method name is not equal to provided method for Delay.
    if(!methodName.equals(methodForDelay)) {
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current method for delay " + methodName + " is not matching with required method " + methodForDelay + ". Hence returning.");
      return;
    }

    // Put delay in method
    try {
      // The trace text says "secs", but the value and Thread.sleep both use milliseconds. A
      // negative delay makes sleep throw IllegalArgumentException, which is not caught here.
      if (bciTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Thread sleeping for - " + delayTimeInMethod + "secs by putDelayInMethod keyword");
      // On interrupt the flag is restored and the thread resumes early.
      Thread.sleep(delayTimeInMethod);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public static ThreadLocal<String> tlNdSid =  new ThreadLocal<String>() {
    @Override protected String initialValue() {
      return "";
    }
  };

  public static ThreadLocal<String> tlNVSid = new ThreadLocal<String>() { 
    @Override protected String initialValue() {
      return "";
    }
  };

  public static ThreadLocal<Integer> tlFlowpathType = new ThreadLocal<Integer>() { 
    @Override protected Integer initialValue() {
      return 1;
    }
  };

  public static ThreadLocal<Short> tlNVPid = new ThreadLocal<Short>() { 
    @Override protected Short initialValue() {
      return (short)0;
    }
  };
 
  /**
   * Clears the thread's identity values so a pooled thread starts the next request clean. The
   * trace runs first, so it shows the old id and session.
   */
  public static void resetSpecialLocals()  {
    if (bciTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId : resetSpecial - "   + trxId.get() + ", sessionID - " + tlNdSid.get());
    // set stores the default value directly; remove makes the next get rerun initialValue. Both
    // end at the same defaults.
    tlBtCategory.set((byte)9);
    tlTestRunNumber.set((long)0);
    trxId.remove(); 
    tlNdSid.remove();
    tlNVSid.remove();
    tlNVPid.remove();;
    tlFirstTierFPID.remove();
    NDFlowpathGenerator.tlFlowPathTimeStampInMS.set((long)0);
    tlLogCompleteFlowPath.set(false);
    tlFlowpathType.set(1);
  }

  /**
   * Per-thread backend call depth and uncaught exception count; their ThreadLocal instances are
   * assigned outside the code shown here.
   */
  public static ThreadLocal<Integer> tlBackendCallDepth;
  public static ThreadLocal<Short> tlUnCaughtExceptionCount;
  

  // This method would decide that required object should be included or not based on percentage that given. 
  private static boolean inclusionOrExclusionOnPercentage(int percentage) {
    // Draws a whole number from 1 to 100. Returning false means "act": with percentage 30 the
    // draws 1..30 qualify, so the hit rate is percentage%.
    int curRandomNumber = 1 + (int) (Math.random() * 100);
    if (curRandomNumber <= percentage)
      return false;
    return true;
  }

  
  public static String getMethodForException() {
    return methodForException;
  }

  public static String getMethodForDelay() {
    return methodForDelay;	
  }

  public static int getExceptionPct() { 
    return generateExceptionPct;
  }

  public static long getDelayTimeInMethod() {
    return delayTimeInMethod;
  }
  
  public static String getCookieValueForUnHandledException() {
    // Builds "id,500,testRunId,threadCount,totalCount".
    StringBuilder sb = new StringBuilder();
    sb.append(trxId.get()); //id 
    sb.append(',');
    sb.append("500"); //Status
    sb.append(',');
    sb.append(Server.TestRunIDValue);//Test Run Id
    sb.append(',');
   
    // Exception Count
    if(NDExceptionStats.tlExceptionCount.get() > 0)
      sb.append(NDExceptionStats.tlExceptionCount.get());
    else if(generateExceptionPct > 0)
      sb.append("1"); 
    else
      sb.append(tlUnCaughtExceptionCount.get()); 
    sb.append(',');
    // The last field is the overall count from NDExceptionStats, while the field before it is
    // per-thread.
    sb.append(NDExceptionStats.getExceptionCount());
    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueForUnHandledException called. sb: " + sb.toString() + " depth: " + tlServiceMethodDepth.get() + " url: "+ NDFlowpathGenerator.tlURL);
    return sb.toString();
  }
  
  /**
   * Builds the cookie for a handled request and, if a flowpath header cookie is present, chains
   * the current id onto the ids it already carries. Cookies are read by reflection, so any object
   * with getName and getValue works.
   */
  public static String getCookieValueForHandledException(Object httpServletRespObj, Object [] cookies) {
    String trxnId = NDSys.trxId.get();
    try {
      // Chaining happens only when the capture settings select the new header format and cookies
      // are supplied; otherwise the plain thread id is used.
      if (cookies != null && NDSettings.ndHttpCaptureSettings.isNewHeaderFormat()) { 
        for (Object cookie : cookies) {
          // The method is looked up on each cookie's own class; a missing method throws and falls
          // into the catch below.
          Method getName = cookie.getClass().getMethod("getName");
          String name = (String)getName.invoke(cookie);       
          if (null != name && name.equals(NDSys.getFPHeaderName())) {
            Method getValue = cookie.getClass().getMethod("getValue");
            String value = (String) getValue.invoke(cookie); 
            if (NDSys.getBCITrace() > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueForHandledException called , Cookie having value: " + value);

            String fpIds = "";
            if (null != value) {                     
              // The value must look like "ids,status,...". With no comma, an exception is thrown
              // and caught below, and trxnId keeps its current value.
              int startIdx = value.indexOf(","); // validate //LNPU,500,0,0

              if (-1 == startIdx)
                throw new Exception("Corrupt cookie value received in " + name + ". value - " + value);

              fpIds = value.substring(0, startIdx);
              // Takes the id after the last ':' as the most recent one; with no ':', the whole id
              // list is taken.
              String idAtLastIdx = fpIds.substring(fpIds.lastIndexOf(':') + 1);
              
              if (idAtLastIdx.equals(trxnId))
                trxnId = fpIds;
              else {
                // Append the id while there is room, otherwise replace the last id
                if (getAllFpIdsInHeader(fpIds, 0, 0) < NDSettings.ndHttpCaptureSettings.getNewFormatMaxFPBucket()) 
                  fpIds = fpIds + ":" + trxnId;
                else                
                  fpIds = fpIds.substring(0, fpIds.lastIndexOf(':') + 1) + trxnId;
                // Example with current id "C" and value "A:B,...": a maximum of 3 gives "A:B:C", a
                // maximum of 2 gives "A:C", and a last id already "C" keeps "A:B:C"... only if the
                // value was already "A:B:C". If several cookies match, the last one processed sets
                // the result.
                trxnId = fpIds;
              }
            }
          }
        }
      }  
    } catch (Exception e) {
      // Any failure leaves trxnId as it stood at that point, so the cookie is still written, with
      // the plain id or a chain built from an earlier cookie.
      if (getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getCookieValueForHandledException ", "Exception in appendig CavNV FP with previous request.", e); 
    }
    // Status and both exception counts are fixed at '0' here, whatever the thread recorded.
    StringBuilder sb = new StringBuilder();
    sb.append(trxnId); // Flowpath Id
    sb.append(',');
    sb.append('0');//Status
    sb.append(',');
    sb.append(Server.TestRunIDValue);//Test Run Id
    sb.append(',');
    sb.append('0'); // UnCaughtException count
    sb.append(',');
    sb.append('0'); // Caught Exception Count
    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueForHandledException called. sb: " + sb.toString() + " depth: " + tlServiceMethodDepth.get() + " url: "+ NDFlowpathGenerator.tlURL);
    return sb.toString();
  }
  
  /**
   * Runs the id counter once on a sample with no ':' and discards the result, which is 1.
   */
  public static void main(String[] a) {
    getAllFpIdsInHeader("fromIdx", 0, 0);
  }
  
  // Counts the ':' separated ids in the header value
  private static int getAllFpIdsInHeader(String fpIds, int count, int fromIdx) {
    // Each pass counts one id and jumps past the next ':'. For "a:b:c", the ':' at positions 1 and
    // 3 give counts 2 and 3, and the search from 4 finds no ':', so the result is 3.
    while (fromIdx != -1) {
      fromIdx++;
      count++;
      fromIdx = fpIds.indexOf(':', fromIdx);
    }

    return count;
  }
  
  /**
   * Same format as the unhandled variant, but the status is read from the response object rather
   * than fixed at 500.
   */
  public static String getCookieValueForHandledException(Object httpServletRespObj) {
    StringBuilder sb = new StringBuilder();
    sb.append(trxId.get()); 
    sb.append(',');
    // Returns the status from the response object passed in, using NDHttpCapture.
    sb.append(NDHttpCapture.getResponseStatus(httpServletRespObj));//Status
    sb.append(',');
    sb.append(Server.TestRunIDValue);//Test Run Id
    sb.append(',');
    
    // Exception Count
    if(NDExceptionStats.tlExceptionCount.get() > 0)
      sb.append(NDExceptionStats.tlExceptionCount.get());
    else if(generateExceptionPct > 0)
      sb.append("1"); 
    else
      sb.append(tlUnCaughtExceptionCount.get()); 
    sb.append(',');
    sb.append(NDExceptionStats.getExceptionCount());
    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueForHandledException called. sb: " + sb.toString() + " depth: " + tlServiceMethodDepth.get() + " url: "+ NDFlowpathGenerator.tlURL);
    return sb.toString();
  }
  
  /**
   * Returns heartbeatLogMode, which is 0 unless assigned.
   */
  public static int getHeartbeatLogMode() {
    return heartbeatLogMode;
  }
  
  private static int heartbeatLogMode;
  /**
   * Returns the thread's count, which generateException increments; a trace of the value and the
   * flowpath id is written first when tracing is high.
   */
  public static short getUnCaughtExceptionCount() {
    if (bciTraceLevel > 4)
     NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys: tlUnCaughtExceptionCount.get(): "+ tlUnCaughtExceptionCount.get() + " fpid: " + NDSys.getTrxId());
    return tlUnCaughtExceptionCount.get();
  }
  
  private static boolean isHdrSettingEnable = false;
  /**
   * Only the exact string "1" sets the flag; any other value clears it, and a null value throws
   * from equals.
   */
  public static void enableHdrSettingForEndeca(String value){
    if(value.equals("1"))
      isHdrSettingEnable = true;
    else 
      isHdrSettingEnable = false;
  }
  
  public static boolean isHdrSettingEnabledForEndeca(){
    return isHdrSettingEnable;
  }    
}
