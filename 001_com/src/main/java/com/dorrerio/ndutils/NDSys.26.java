package com.dorrerio.ndutils;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class NDSys {

 /**
  * Keyed by exact method name. It holds per-method exception injection settings used by
  * generateException.
  */
 public static HashMap<String, NDExceptionListFields> exceptionListFields = new HashMap<>();


 //various options for bci percentage
 public enum BCIPctOption{
   FORCEFUL,
   PERCENT100,
   INCLUDE,
   EXCULED,
   LEVELONE,
   NVREQ,
   CHILDFP,
   NONE;
 }

  //this field is used to hold current test run
  public static long currentTestRun = 0;
  
  //this field is used to decide the depth of log with in bci, its values can be 0, 1, 2,...
  public static int bciTraceLevel = 0;

  /**
   * Per-method injection settings. Defaults of 0 percent and type 0 mean nothing is thrown until a
   * percentage is set.
   */
  static class NDExceptionListFields {

    private int generateExceptionPct = 0;
    private String methodForException = "";
    private int exceptionType = 0;
    private String exceptionMessage = "Exception generated for testing in Cav_NV environment";

    public int getgenerateExceptionPct()
    {
      return generateExceptionPct;
    }

    public void setgenerateExceptionPct(int generateExceptionPct)
    {
      this.generateExceptionPct = generateExceptionPct;
    }

    public String getmethodForException()
    {
      return methodForException;
    }

    public void setmethodForException(String methodForException)
    {
      this.methodForException = methodForException;
    }

    public int getexceptionType()
    {
      return exceptionType;
    }

    public void setexceptionType(int exceptionType)
    {
      this.exceptionType = exceptionType;
    }
    public String getexceptionMessage()
    {
      return exceptionMessage;
    }

    public void setexceptionMessage(String exceptionMessage)
    {
      this.exceptionMessage = exceptionMessage;
    }
  }
    
  public static void generateException(String methodName) {

    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateException called for method: " + methodName);

    // Injection applies only when the context's test run equals the locally set one. Any other
    // run, including a context left at 0, returns without throwing.
    if (NDSys.currentTestRun != NDTransactionManager.getContext().getTestRunNumber())
    {
      if (NDSys.bciTraceLevel > 4 && Server.InstrumentationBusy)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateException: returning as current test run not matched with local test run");
      }
      return;
    }

    // A per-method entry in exceptionListFields takes precedence. The static single-method fields
    // below are consulted only when the method has no entry.
    if (exceptionListFields.containsKey(methodName)) {
      //set generateExceptionPct and fetch other parameters from list
      int generateExceptionPct = exceptionListFields.get(methodName).getgenerateExceptionPct();
      // A percentage of 0 disables injection for this method even though it has an entry.
      if (generateExceptionPct == 0) {
        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateException: generateExceptionPct is 0, hence retruning.");
        return;
      }
      
      // check whether to generate exception on the basis of percentage
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generate exception enabled");
      if (inclusionOrExclusionOnPercentage(generateExceptionPct)) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generate exception enabled");
        return;
      }

      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generating exception of type - " + exceptionListFields.get(methodName).getexceptionType() + " with message - " + exceptionListFields.get(methodName).getexceptionMessage());

      // The count is kept as a short, so past 32767 the increment wraps to negative. It is bumped
      // before throwing so the count reflects the injected exception.
      NDTransactionManager.getContext().setUnCaughtExceptionCount((short) (NDTransactionManager.getContext().getUnCaughtExceptionCount() + 1));
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "unCaught exception count: " + NDTransactionManager.getContext().getUnCaughtExceptionCount());
      
      String exceptionMessage = exceptionListFields.get(methodName).getexceptionMessage();

      // Types 1 to 5 map to specific runtime exceptions. Any other value, including the default 0,
      // throws NegativeArraySizeException.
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
    } else {

      if (generateExceptionPct == 0) {
        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateExceptionPct is 0, hence retruning.");
        return;
      }

      // Only the single configured method name matches. The comparison is exact and
      // case-sensitive.
      if (!methodName.equals(methodForException)) {
        if (bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current method for exception " + methodName + " is not matching with required method " + methodForException + ". Hence returning.");
        return;
      }

      // check whether to generate exception on the basis of percentage
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generate exception enabled");
      if (inclusionOrExclusionOnPercentage(generateExceptionPct)) {
        return;
      }

      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generating exception of type - " + exceptionType + " with message - " + exceptionMessage);

      NDTransactionManager.getContext().setUnCaughtExceptionCount((short) (NDTransactionManager.getContext().getUnCaughtExceptionCount() + 1));
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "unCaught exception count: " + NDTransactionManager.getContext().getUnCaughtExceptionCount());

      // Same type mapping as the per-method branch, using the static settings.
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
  }

  public static void putDelayInMethod(String methodName) {

    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "putDelayInMethod called for method: " + methodName);

    if (NDSys.currentTestRun != NDTransactionManager.getContext().getTestRunNumber())
    {
      if (NDSys.bciTraceLevel > 4 && Server.InstrumentationBusy)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "returning as current test run not matched with local test run");
      }
      return;
    }

    // A delay of 0 disables the delay for every method.
    if (delayTimeInMethod == 0) {
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "delayTimeInMethod is 0, hence retruning.");
      return;
    }

    if (!methodName.equals(methodForDelay)) {
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current method for delay " + methodName + " is not matching with required method " + methodForDelay + ". Hence returning.");
      return;
    }

    try {
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Thread sleeping for - " + delayTimeInMethod + "secs by putDelayInMethod keyword");
      // Thread.sleep takes milliseconds. An interrupt ends the delay early and is swallowed, so
      // the thread's interrupted status is cleared.
      Thread.sleep(delayTimeInMethod);
    } catch (InterruptedException ex) {
    }
  }

  // clears the per-request values held in the current transaction context
  public static void resetSpecialLocals() {
    try {
      if (bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId : resetSpecial - " + NDTransactionManager.getContext().getTrxId()
            + ", sessionID - " + NDTransactionManager.getContext().getNdSid());
      // The NF context is reset both before the other resets and in finally, so it is cleared even
      // when a later step throws.
      NDTransactionManager.resetNFContext();
      NDSysEx.printSocketStackTrace();
      // Each step returns a context field to its idle value so the next request on this thread
      // starts clean.
      NDTransactionManager.getContext().setBtCategory((byte) 9);
      NDTransactionManager.getContext().setTestRunNumberNF(0L);
      NDTransactionManager.getContext().resetTrxId();
      NDTransactionManager.getContext().resetNdSid();
      NDTransactionManager.getContext().resetNVSid();
      NDTransactionManager.getContext().resetNVPid();
      NDTransactionManager.getContext().resetFirstTierFPIDSys();
      NDTransactionManager.getContext().setFlowPathTimeStampInMS(0L);
      NDTransactionManager.getContext().setLogCompleteFlowPath(false, BCIPctOption.NONE);
      NDTransactionManager.getContext().setFlowpathType(1);
      NDTransactionManager.getContext().setNvTagInjectingEnable(false);
      NDTransactionManager.getContext().setTracePointFP(false);
      NDTransactionManager.getContext().setDeployementMod(0);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "resetSpecialLocals", "Exception occurred ", e);
      return;
    } finally {
      NDTransactionManager.resetNFContext();
    }
  }

 /**
   * This method checks whether to pass on percentage of hitCount.
   * @param percentage
   * @return false if the action should be taken, true if it should be skipped
   */

  private static boolean inclusionOrExclusionOnPercentage(int percentage) {


    // Draws a number from 1 to 100 and acts when it is at most the percentage. For example, 30
    // acts on draws 1..30, so about 30% of calls. 0 never acts, and 100 or more always acts. The
    // inverted return lets callers write "if skip, return".
    int curRandomNumber = (1 + (int) (Math.random() * 100));
    if (curRandomNumber <= percentage) {
      return false;
    } else {
      return true;

    }
  }

  //this field is used to decide maximum depth from entry method.
  private static int entryMethodMaxDepth = 0;
  
  //this field is used to decide whether fp trace logs should be written or not
  private static int fpTraceLevel = 0;

  private static int cloudantBackendMode = 0;
  
  private static int heartbeatLogMode = 0;

  /**
   * Single-method injection settings, used only for methods without an entry in
   * exceptionListFields.
   */
  private static String methodForException = "";
  private static int generateExceptionPct = 0;
  private static int exceptionType = 0;
  private static String exceptionMessage = "Exception generated for testing in Cav_NV environment";

  private static long delayTimeInMethod = 0;
  private static String methodForDelay = "";

  private static boolean isHdrSettingEnable = false;
  private static int noOfProcessor = 0;
  private static String archType = "NA";
  private static String version = "NA";
  private static String vmName = "NA";
  private static String vmVendor = "NA";
  private static String osName = "NA";
  private static String osVesion = "NA";

  public static ThreadMXBean threadMXBeanObj;
  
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
    StringBuilder sb = new StringBuilder();
    sb.append(NDTransactionManager.getContext().getTrxId());//fpid
    sb.append(',');
    // The response code is fixed at 500 because this value is used for an unhandled exception.
    sb.append("500");//response code
    sb.append(',');
    sb.append(Server.TestRunIDValue);//testrunid
    sb.append(',');
    // The fourth field prefers the handled exception count. When that is 0, it reports 1 if
    // exception generation is enabled, else the uncaught count.
    if(NDTransactionManager.getContext().getExceptionCount() > 0) {
      sb.append(NDTransactionManager.getContext().getExceptionCount());//handled exception
    } else if(generateExceptionPct > 0){
      sb.append("1"); //set 1 when exception generation is enabled
    } else{
      sb.append(NDTransactionManager.getContext().getUnCaughtExceptionCount());//error
    }
    sb.append(',');
    sb.append(NDExceptionStats.getExceptionCount());//response time exceptions 

    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueForUnHandledException called. sb: " + sb.toString()
          +" depth: "+ NDTransactionManager.getContext().getServiceMethodDepth()+" url: "+NDTransactionManager.getContext().getURL());
    return sb.toString();
  }
  
  /**
   * This method does below tasks
   * 1. return trxnId
   * 2. append curr request trxnId to prev request trxnId so that a
   * parent child relationship can be created.
   * 
   * @param httpServletRespObj
   * @param cookies 
   * @return
   */
  public static String getCookieValueForHandledException(Object httpServletRespObj, Object []cookies) {

    
    /*
     * If we are using new format of header then store previous request's trxnId
     * so that a relation between current req and prev request can be created
     */
    String trxnId = NDTransactionManager.getContext().getTrxId();
    // Cookies are read by reflection, through getName and getValue, so no servlet API type is
    // needed at compile time.
    try {
      // Chaining with the previous request's ids is done only for the new header format. Otherwise
      // the current trxnId alone is used.
      if (null != cookies && NDSettings.ndHttpCaptureSettings.isNewHeaderFormat()) {
        for (Object cookie : cookies) {
          Method getName = cookie.getClass().getMethod("getName");
          String name = (String)getName.invoke(cookie);
          if (null != name && name.equals(getFPHeaderName())) {
            Method getValue = cookie.getClass().getMethod("getValue");
            String value = (String)getValue.invoke(cookie);
            if (NDSys.getBCITrace() > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueForHandledException called , Cookie having value: " + value);
              
            String fpIds="";
            if (null != value) {
              //value starts with colon separated fpids followed by ','
              int startIdx = value.indexOf(",");
              //no valu set
              if ( -1 == startIdx) {
                throw new Exception("Corrupt cookie value received in " + name + ". value - " + value);
              }
              //extract prev request id which will be before separater(,)
              fpIds = value.substring(0, startIdx); 
              
              //check id at last index and match with current trxnId
              String idAtLastIdx = fpIds.substring(fpIds.lastIndexOf(':')+1);
              //if match then do not append with ExistingFPIDList
              if (idAtLastIdx.equals(trxnId)) {
                // The current id is already the last one, so the chain is reused unchanged and the
                // same id is never added twice.
                trxnId = fpIds; //append with trxnId
              } else {
                //get max allowed elements in header
                int maxFPId = NDSettings.ndHttpCaptureSettings.getNewFormatMaxFPBucket();
                //get all fpids size in value column
                int fpidCount = getAllFpIdsInHeader(fpIds, 0, 0);
                // Appends only while under the configured bucket. With a max of 3, "11:12" plus 13
                // becomes "11:12:13".
                if ( fpidCount < maxFPId) {
                  fpIds = fpIds  + ":" + trxnId;
                } else {
                  fpIds.replace(fpIds.substring(fpIds.lastIndexOf(':') + 1), trxnId);
                }
                trxnId = fpIds;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getCookieValueForHandledException ",
            "Exception in appendig CavNV FP with previous request." , e);
    }
    
    
    // Format is fpid,code,testrun,handled,rtExceptions. This variant always reports 0 for the code
    // and both counts.
    StringBuilder sb = new StringBuilder();
    sb.append(trxnId);//fpid
    sb.append(',');
    sb.append('0');//response code
    sb.append(',');
    sb.append(Server.TestRunIDValue);//testrunid
    sb.append(',');
    sb.append('0');//handled exception
    sb.append(',');
    sb.append('0');//response time exceptions 

    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueForHandledException called. sb: " + sb.toString()
          +" depth: "+ NDTransactionManager.getContext().getServiceMethodDepth()+" url: "+NDTransactionManager.getContext().getURL());
    return sb.toString();
  }
  
  public static void main(String args[]){
    getAllFpIdsInHeader("fromIdx", 0, 0);
  }
  
  // counts the colon separated fpids in the header value
  private static int getAllFpIdsInHeader(String fpIds, int count, int fromIdx) {

    // Each pass counts one id and jumps past the next colon. For "11:12:13" it finds colons at 2
    // and 5, then -1, giving 3. A string with no colon, including "", still counts as 1.
    while (fromIdx != -1) {
      fromIdx += 1;
      count++;
      fromIdx = fpIds.indexOf(':', fromIdx);
    }
    return count;
  }


  /**
   * Same five-field format, but with the real response status taken from the response object.
   */
  public static String getCookieValueForHandledException(Object httpServletRespObj) {
    StringBuilder sb = new StringBuilder();
    sb.append(NDTransactionManager.getContext().getTrxId());//fpid
    sb.append(',');
    sb.append(NDHttpCapture.getResponseStatus(httpServletRespObj));//response code
    sb.append(',');
    sb.append(Server.TestRunIDValue);//testrunid
    sb.append(',');
    if(NDTransactionManager.getContext().getExceptionCount() > 0) {
      sb.append(NDTransactionManager.getContext().getExceptionCount());//handled exception
    } else if(generateExceptionPct > 0){
      sb.append("1"); //set 1 when exception generation is enabled
    } else{
      sb.append(NDTransactionManager.getContext().getUnCaughtExceptionCount());//error
    }
    sb.append(',');
    sb.append(NDExceptionStats.getExceptionCount());//response time exceptions 

    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueForHandledException called. sb: " + sb.toString()
          +" depth: "+ NDTransactionManager.getContext().getServiceMethodDepth()+" url: "+NDTransactionManager.getContext().getURL());
    return sb.toString();
  }
  
  public static int getHeartbeatLogMode() {
    return heartbeatLogMode;
  }
  
  /**
   * Reads the count from the current thread's transaction context, so it reflects only this
   * request.
   */
  public static short getUnCaughtExceptionCount() {
    
    if (NDSys.bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys: NDTransactionManager.getContext().getUnCaughtExceptionCount(): "
          + NDTransactionManager.getContext().getUnCaughtExceptionCount() +" fpid: "+ getTrxId());
    return NDTransactionManager.getContext().getUnCaughtExceptionCount();
  }
  
  
  public static void enableHdrSettingForEndeca(String value){
    // Only the exact string "1" enables the setting. Every other value disables it, and a null
    // value throws.
    if(value.equals("1"))
      isHdrSettingEnable = true;
    else
      isHdrSettingEnable = false;
  }
  
  public static boolean isHdrSettingEnabledForEndeca(){
    return isHdrSettingEnable;
  }
  
  /**
   * Any failure leaves the fields at their previous values, initially "NA" and 0, and prints one
   * warning.
   */
  public static void collectJVMProperties() {
    try {
      version =  ManagementFactory.getRuntimeMXBean().getVmVersion();
      vmName = ManagementFactory.getRuntimeMXBean().getVmName();
      vmVendor = ManagementFactory.getRuntimeMXBean().getVmVendor();

      osName = ManagementFactory.getOperatingSystemMXBean().getName();
      osVesion = ManagementFactory.getOperatingSystemMXBean().getVersion();
      archType = ManagementFactory.getOperatingSystemMXBean().getArch();
      noOfProcessor = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
    } catch (Exception e) {
      System.out.println(
          "ND:- WARNING -> Not able to collect JVM properties using management factory runtime and operating system beans.");
    }
  }
  public static int getNoOfProcessor() {return noOfProcessor;}
  public static String getArch() {return archType;}
  public static String getVersion() {return version;}
  public static String getVmName() {return vmName;}
  public static String getVmVendor() {return vmVendor;}
  public static String getOsName() {return osName;}
  public static String getOsVesion() {return osVesion;}
  
  public static void parseAndSetCloudantMode(String value) {
    try {
      // An unparsable value is ignored, and the previous mode is kept.
      cloudantBackendMode = Integer.parseInt(value);
    } catch (Exception e) {
    }
  }
  
  public static int getCloudantBackendMode() {
    return cloudantBackendMode;
  }
  
  public static void parseAndSetHeartBeatLogs(String value) {
    try {
      // An unparsable value is ignored, and the previous mode is kept.
      heartbeatLogMode = Integer.parseInt(value);
    } catch (Exception e) {
    }
  }

  public static void makeCompleteFlowpath(BCIPctOption bciPctOption) {
    // Forcing a complete flowpath also caps capture depth at entryMethodMaxDepth.
    NDTransactionManager.getContext().setLogCompleteFlowPath(true, bciPctOption);
    NDTransactionManager.getContext().setTargetDepth(NDSys.entryMethodMaxDepth); //set the target depth 
  }

  /**
   * When isFPEnds is false, records the start CPU time and returns the current value. When true,
   * returns the elapsed CPU nanoseconds.
   */
  public static long checkAndGetFPCPUTime(boolean isFPEnds) {
    long fpStartCPUTime = NDTransactionManager.getContext().getFPStartCpuTime();
    long currCPUTime = NDSys.threadMXBeanObj.getCurrentThreadCpuTime();
    //end of fp so return fp cpu time
    if (isFPEnds) {
      // The start is reset before computing so a later flowpath cannot reuse it.
      NDTransactionManager.getContext().resetFPStartCpuTime();
      // Returns 0 when no start was recorded or the clock did not advance. For example, a start of
      // 5,000,000 and a current of 8,000,000 gives 3,000,000.
      if (fpStartCPUTime > 0 && currCPUTime > fpStartCPUTime) {
        return (currCPUTime - fpStartCPUTime);
      }
      return 0;
    } else {
      //First method of RC so set the fp start cpu time
      if (currCPUTime > 0) {
        NDTransactionManager.getContext().setFPStartCpuTime(currCPUTime);
      } else if (NDSys.fpTraceLevel > 0) {
        //this case may happen when CPU measurement is disabled.
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Unable to set fp start cpu time, Might be due to cpu mesurement is disabled.");
      }
    }
    return currCPUTime;
  }

  /**
   * This method finds the field request using reflection and sets the request queue time
   * 
   * @param req
   * @param startTime
   */
  public static void getQueueTimeForTomcat(Object req, long startTime) {

    try {
      if (!Server.InstrumentationBusy)
        return;

      // It is for top level request only i.e. depth == 0
      if (0 != NDTransactionManager.getContext().getServiceMethodDepth()) {
        return;
      }

      // -1 marks the queue time as unknown until it is computed successfully below.
      NDTransactionManager.getContext().setReqQueueTime(-1L);

      Field requestField;
      // Reaches the wrapped request and its coyoteRequest by reflection, because the fields are
      // not public.
      requestField = req.getClass().getDeclaredField("request");
      requestField.setAccessible(true);

      Field coyoteRequestField = null;
      try {
        coyoteRequestField = requestField.get(req).getClass().getDeclaredField("coyoteRequest");
        coyoteRequestField.setAccessible(true);
      } catch (NoSuchFieldException e) {
        if (NDSys.getEnableBCIErrorlog() > 2)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getQueue", "Exception in finding coyoteRequest field" + e);
      } catch (SecurityException e2) {
        if (NDSys.getEnableBCIErrorlog() > 4)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getQueue ", "SecurityExceptionException in finding coyoteRequest  ", e2);
      } catch (IllegalArgumentException e2) {
        if (NDSys.getEnableBCIErrorlog() > 4)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getQueue ", "IllegalArgumentException in finding coyoteRequest  ", e2);
      } catch (IllegalAccessException e2) {
        if (NDSys.getEnableBCIErrorlog() > 4)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getQueue ", "IllegalArgumentException in finding coyoteRequest  ", e2);
      }

      try {
        Method method = coyoteRequestField.get(requestField.get(req)).getClass().getMethod("getStartTime");
        Long reqTime = (Long) method.invoke(coyoteRequestField.get(requestField.get(req)));
        // Queue time is startTime minus the request's start time. For example, 1,050 minus 1,000
        // gives 50. A negative result is stored as -1, meaning unknown.
        Long queueTime = startTime - reqTime;
        if (queueTime < 0)
          queueTime = -1L;
        NDTransactionManager.getContext().setReqQueueTime(queueTime);
      } catch (Exception e) {
        if (NDSys.getEnableBCIErrorlog() > 3)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getQueue ", "Exception in invoking method getStartTime ", e);
      }
    } catch (Exception e1) {
      if (NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getQueue", "Exception in finding request field" + e1);
    }
  }

}
