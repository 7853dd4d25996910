package com.dorrerio.ndutils;

import com.dorrerio.commons.NDResponse;
import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.messages.NDMessage;
import com.dorrerio.commons.messages.NDMessageHeader;
import com.dorrerio.ndutils.havoc.NDCPUUtilHavoc;
import com.dorrerio.ndutils.havoc.NDJVMKillHavoc;
import com.dorrerio.ndutils.havoc.NDMemoryHeapHavoc;
import com.dorrerio.ndutils.havoc.NDThreadLeakHavoc;
import com.dorrerio.ndutils.message.NDMessageHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class NDNetHavocMonitor
{
  /**
   * Global switch read only by isValid, so when false the request-time hooks do nothing, while
   * parseNetHavocConfig still stores beans and applyHavoc still starts process-wide havocs.
   */
  public static boolean enableNetHavoc = true; //By default, this will be enabled. Can be changed through setEnableNetHavoc().

  /**
   * The one thread-leak havoc thread; applyHavoc checks isAlive before starting another and the
   * disable path interrupts it.
   */
  public static NDThreadLeakHavoc havocThread;
  /**
   * Each list holds the active beans of one type, in arrival order; applyApplicationKillHavoc and
   * the duplicate check read element 0 as the running process-wide havoc.
   */
  public static HashMap<HavocType,ArrayList<NDNetHavocRequestBean>> netHavocConfigMap = new HashMap<HavocType,ArrayList<NDNetHavocRequestBean>>();
  /**
   * Thread running NDJVMKillHavoc; while it is alive applyApplicationKillHavoc returns at once, so
   * a kill havoc is not started twice.
   */
  public static Thread jvmKillHavoc;

  /**
   * This Enum type indicates the type of havocs initiated from net-diagnostics.
   */
  public enum HavocType
  {
    InBoundService_Delay(1),
    InBoundService_Failure(2),
    OutBoundService_Delay(3),
    OutBoundService_Failure(4),
    MethodCall_Delay(5),
    MethodCall_Failure(6),
    Memory_Leaks(7),
    Cpu_Utilization(8),
    Thread_Leak(9),
    JVM_Kill(10);

    /**
     * Numeric code carried in the bean's havocType field; getHavocType maps it back to a constant.
     */
    private final int value;

    HavocType (int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return this.value;
    }

    /**
     * Returns null for any value outside 1 to 10; callers compare the result with ==, so an
     * unknown code matches none of their branches.
     */
    public static HavocType getHavocType(int value)
    {
      switch (value)
      {
        case 1: return InBoundService_Delay;
        case 2: return InBoundService_Failure;
        case 3: return OutBoundService_Delay;
        case 4: return OutBoundService_Failure;
        case 5: return MethodCall_Delay;
        case 6: return MethodCall_Failure;
        case 7: return Memory_Leaks;
        case 8: return Cpu_Utilization;
        case 9: return Thread_Leak;
        case 10: return JVM_Kill;
      }
      return null;
    }
  }

  /**
   * Hands the bean to NDNetHavocRequestBean.getDelayAtCurrentInstant, counts the invocation and
   * marks the request. Any exception is logged and swallowed, so the application call continues
   * normally after the delay.
   */
  public static void delayHavoc(NDNetHavocRequestBean reqBean)
  {
    try
    {
      if(NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | delayHavoc  timeduration value = "+reqBean.getDelayInSec());

      NDNetHavocRequestBean.getDelayAtCurrentInstant(reqBean);

      // The count is reported in the completion reply by sendSuccessResponse, which resets it to 0
      // after a successful send.
      int count = reqBean.getInvocationCount();
      count += 1;
      reqBean.setInvocationCount(count);

      int traceReq = NDTransactionManager.getContext().getTraceRequest();
      // Sets the 4 bit and keeps the others, e.g. a trace value of 1 becomes 5 and a value that
      // already has the bit stays the same.
      traceReq = traceReq | 4; //mark request as havoc request
      NDTransactionManager.getContext().setTraceRequest(traceReq);
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, NDNetHavocMonitor.class.getSimpleName(), "delayHavoc", "InterruptedException ", e);
    }
  }

  /**
   * Always ends by throwing, so the instrumented call fails. The exception is an instance of the
   * configured class name when it can be loaded, built and cast to Exception; otherwise it is an
   * NDHavocException. The exception is recorded with NDExceptionStats before it is thrown so it
   * appears in exception statistics.
   */
  public static void failureHavoc(NDNetHavocRequestBean reqBean) throws Exception
  {
    Exception havocException;

    int count = reqBean.getInvocationCount();
    count += 1;
    reqBean.setInvocationCount(count);

    if (reqBean.getCustomException() != null)
    {
      try
      {
        String fqmExp = reqBean.getCustomException();//here is the name of exception which will be entered by user.
        // Loading through the system class loader means the class must be visible to that loader;
        // a class it cannot find raises ClassNotFoundException, which is caught below and replaced
        // by NDHavocException.
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        Class<?> exceptionClass = Class.forName(fqmExp, true, classLoader);
        // Needs an accessible no-argument constructor; a Throwable that is not an Exception, such
        // as an Error, fails the cast and also falls back to NDHavocException.
        havocException = (Exception)(exceptionClass.newInstance());
      }
      catch (Exception e)
      {
        if(NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, NDNetHavocMonitor.class.getSimpleName(), "failureHavoc",  "Exception occured due to name of exception is not correct ", e);
        havocException = new NDHavocException("Transactions failed due to some internal exception");
      }
    }
    else
    {
      havocException = new NDHavocException("Transactions failed due to some internal exception");
    }
    int traceReq = NDTransactionManager.getContext().getTraceRequest();
    traceReq = traceReq | 4; //mark request as havoc request
    NDTransactionManager.getContext().setTraceRequest(traceReq);

    NDExceptionStats.dumpExceptionRecord(havocException);
    if(NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | failureHavoc   |CustomExceptionObj "+havocException );
    throw havocException;
  }


  /**
   * Only the integer 1 enables, so "0" and "2" both disable, while non-numeric input throws
   * NumberFormatException, is logged and leaves the flag unchanged.
   */
  public static void setEnableNetHavoc(String enableLogsNetHavoc)
  {
    try
    {
      enableNetHavoc = (Integer.parseInt(enableLogsNetHavoc) == 1);

      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | setEnableNetHavoc Method called   enableNetHavoc value = "+enableNetHavoc);
    }
    catch(Exception ex)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue,NDNetHavocMonitor.class.getSimpleName(), "setEnableNetHavoc", "NDHavocException ", ex);
    }
  }

  /**
   * Returns true when the bean is stored and applyHavoc has run, or when a disable request matched
   * a running bean by NHMID; returns false after a validation failure, a rejected duplicate
   * process-wide havoc, or any exception, and in those cases a failed reply is sent to the sender,
   * except for a validation failure with an empty message.
   */
  public static boolean parseNetHavocConfig(String configJson, NDMessage nDMessage)
  {
    NDMessageHeader header = nDMessage.getNdMessageHeader();
    boolean isParsed= false;
    NDNetHavocRequestBean configuration;
    Gson gson = new Gson();

    try
    {
      String msg = "Stopped";
      // NHMID identifies one havoc: a later message with the same NHMID and enable 0 stops it, and
      // the rejection text for duplicates quotes it.
      String nhmId = header.getCustomHeaderList().get("NHMID");
      String enableHavoc = header.getCustomHeaderList().get("enableHavoc");

      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | parseNetHavocConfig | config json is ["+configJson+"]");

      configuration = gson.fromJson(configJson, NDNetHavocRequestBean.class);

      // The header value overrides the JSON enable field only when it parses to exactly 0 or 1;
      // other numbers are ignored, and a parse error is logged without ending the parse.
      if(enableHavoc != null && !(enableHavoc.trim().isEmpty()))
      {
        if(NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | parseNetHavocConfig | enableHavoc in customHeader is ["+enableHavoc+"]");
        try
        {
          int enable = Integer.parseInt(enableHavoc.trim());
          if(enable == 1 || enable == 0)
            configuration.setEnable(enable);
        }
        catch(Exception e)
        {
          if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, NDNetHavocMonitor.class.getSimpleName(), "parseNetHavocConfig",  "Exception occured due to handling enableHavoc value ", e);
        }
      }

      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | parseNetHavocConfig | configuration.toString()is ["+configuration.toString()+"]time in ms "+(System.currentTimeMillis()));

      // The header's NHMID is what ends up on the bean, replacing anything parsed from the JSON.
      configuration.setNHMID(nhmId);

      // A failed validation returns before the map is touched, so an invalid config never starts
      // or stops a havoc.
      NDResponse rec = configuration.validate();
      if (!rec.isSuccess())
      {
        if (rec.getErrorMsg()!= null && rec.getErrorMsg().length() > 0)
        {
          NDListener.logBCITrace(Server.TestRunIDValue,  "", "", "NDNetHavocMonitor | parseNetHavocConfig | Problem occurred Due to" + rec.getErrorMsg()+ "While parsing config json : "+configJson);
          NDMessageHandler.sendFailedResp(nDMessage, rec.getErrorMsg() + configJson);
        }
        return false;
      }
      // The stored header is later used by sendSuccessResponse to copy the message name, version
      // and transaction id and to address the reply to the original sender.
      configuration.setHeader(header); //setting nd message header

      int havoctypeValue = configuration.getHavocType();
      ArrayList<NDNetHavocRequestBean> listofrequestbean = netHavocConfigMap.get(HavocType.getHavocType(havoctypeValue));
      if(listofrequestbean != null)
      {
        // Applies only to enabling requests of the four process-wide types; request-level types
        // may have many beans at once.
        if(configuration.getEnable() == 1 && (havoctypeValue == HavocType.Memory_Leaks.getValue() || havoctypeValue == HavocType.Cpu_Utilization.getValue() || havoctypeValue == HavocType.Thread_Leak.getValue() || havoctypeValue == HavocType.JVM_Kill.getValue()))
        {
          if(listofrequestbean.size() >= 1)//user can not add more than one record of memory leaks and CPU utilization etc. havoc in JVM.
          {
            String NHMID = listofrequestbean.get(0).getNHMID();
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor.java | parseNetHavocConfig | More than one havoc of type" + HavocType.getHavocType(havoctypeValue) + "already exist. size "+listofrequestbean.size()+ " NHMID = "+ NHMID);
            NDMessageHandler.sendFailedResp(nDMessage, HavocType.getHavocType(havoctypeValue) + " havoc is already running with NHMID "+NHMID+". Apply new havoc after completion of it.");
            return false;
          }
        }
        // Disable path: finds the running bean with the same NHMID as this request; when none
        // matches, control falls through to the add step below.
        for(NDNetHavocRequestBean reqBean : listofrequestbean)
        {
          if(reqBean.getNHMID().equals(configuration.getNHMID()))
          {
            if(NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "reqBean.getNHMID() "+reqBean.getNHMID()+"configuration.getNHMID()"+configuration.getNHMID());
            if(configuration.getEnable() == 0)
            {
              // Copies the current list, removes the bean from the copy and puts the copy back, so
              // hooks iterating the old list see no concurrent change.
              synchronized(netHavocConfigMap)
              {
                ArrayList<NDNetHavocRequestBean> updatedList = new ArrayList<NDNetHavocRequestBean>(netHavocConfigMap.get(HavocType.getHavocType(havoctypeValue)));
                updatedList.remove(reqBean);
                netHavocConfigMap.put(HavocType.getHavocType(havoctypeValue), updatedList);
              }
              // Each process-wide type has its own stop signal: interrupting the leak thread or
              // the kill thread, or setting the static isHavocStopped flags that the CPU and
              // memory havoc classes read.
              if(HavocType.getHavocType(configuration.getHavocType()) == HavocType.Thread_Leak && havocThread != null && havocThread.isAlive())
                havocThread.interrupt();
              if(HavocType.getHavocType(havoctypeValue) == HavocType.Cpu_Utilization)
                NDCPUUtilHavoc.isHavocStopped = true;
              if(HavocType.getHavocType(havoctypeValue) == HavocType.Memory_Leaks) {
                NDMemoryHeapHavoc.isHavocStopped = true;
                // Drops the leaked objects at once rather than waiting for the completion check.
                releaseHeap(reqBean);
              }

              if(HavocType.getHavocType(havoctypeValue) == HavocType.JVM_Kill)
              {
                if(jvmKillHavoc != null && jvmKillHavoc.isAlive())
                  jvmKillHavoc.interrupt();
              }
              // The running bean gets a "havocCompleted" reply under its own header and invocation
              // count; after a one-second sleep on this thread, the stop request gets its own
              // reply with msg "Stopped".
              sendSuccessResponse(reqBean, "havocCompleted");
              Thread.sleep(1000);
              sendSuccessResponse(configuration, msg);
              return true;
            }
          }
        }

        // A disable request with no matching NHMID adds nothing, yet execution still reaches
        // isParsed = true and applyHavoc below.
        if(configuration.getEnable() != 0)//adding fresh request bean
        {
          synchronized(netHavocConfigMap)
          {
            // Re-reads the list under the lock and adds to a copy, so a removal made since the
            // first read is not lost.
            listofrequestbean = new ArrayList<NDNetHavocRequestBean>(netHavocConfigMap.get(HavocType.getHavocType(havoctypeValue)));
            listofrequestbean.add(configuration);
            netHavocConfigMap.put(HavocType.getHavocType(havoctypeValue), listofrequestbean);
          }
        }
        if(NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "if listofrequestbean is not null "+listofrequestbean+"  netHavocConfigMap "+netHavocConfigMap);
      }
      else
      {
        // First bean of this type: a fresh list is created and put without copying.
        listofrequestbean = new ArrayList<NDNetHavocRequestBean>();
        listofrequestbean.add(configuration);
        netHavocConfigMap.put(HavocType.getHavocType(havoctypeValue), listofrequestbean);

        if(NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "if listofrequestbean is null "+listofrequestbean+"  netHavocConfigMap "+netHavocConfigMap);
      }
      isParsed = true;

      //apply memory leak, cpu util logic here
      NDNetHavocRequestBean bn = configuration;

      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | parseNetHavocConfig | Havoc config json parsed successfully");

      // Runs for every stored bean; for the request-level types only the method retransform step
      // in applyHavoc can apply.
      applyHavoc(bn);
    }
    catch (Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, NDNetHavocMonitor.class.getSimpleName(), "parseNetHavocConfig", "Exception occured while parsing Havoc config Json ", e);
      NDMessageHandler.sendFailedResp(nDMessage, "Incorrect Json-"+configJson);
      isParsed = false;
    }
    return isParsed;
  }

  /**
   * Dispatches on the bean's type: memory, CPU and kill havocs run on new threads, the thread-leak
   * havoc is itself a thread, and a bean carrying a complete method signature that is not yet
   * instrumented is passed to NDJVMKillHavoc.retransformFQMs. Exceptions are logged, not rethrown,
   * so parseNetHavocConfig still returns true.
   */
  public static void applyHavoc(NDNetHavocRequestBean configuration)
  {
    int havoctypeValue = configuration.getHavocType();
    try
    {
      if(HavocType.getHavocType(havoctypeValue) == HavocType.Memory_Leaks)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor.java | applyHavoc | starting thread for MemoryLeak");
        // Resets the shared stop flag before starting, since a previous disable left it true.
        NDMemoryHeapHavoc.isHavocStopped = false;
        Thread MemoryLeakHavoc = new Thread(new NDMemoryHeapHavoc(configuration));
        MemoryLeakHavoc.start();
      }

      if(HavocType.getHavocType(havoctypeValue) == HavocType.Cpu_Utilization)
      {
        // Converts seconds to milliseconds in place on the stored bean, e.g. 5 becomes 5000, so
        // this conversion must happen only once per bean.
        configuration.setShootUpDuration(configuration.getShootUpDuration() * 1000L);
        configuration.setTumbleDuration(configuration.getTumbleDuration() * 1000L);
        configuration.setStableDuration(configuration.getStableDuration() * 1000L);

        // Only modes 1 and 2 start a CPU thread; any other mode leaves the bean stored with no
        // thread running.
        if(configuration.getCpuUtilizationMod() == 1 || configuration.getCpuUtilizationMod() == 2){

          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor.java | applyHavoc | starting thread");
          NDCPUUtilHavoc.isHavocStopped = false;
          Thread cpuHavocThread = new Thread(new NDCPUUtilHavoc(configuration));
          cpuHavocThread.start();
        }
      }
      if(HavocType.getHavocType(havoctypeValue) == HavocType.Thread_Leak)
      {
        // An enabling request while a leak thread is alive only logs; otherwise a new thread is
        // started and replaces the field.
        if (havocThread != null && havocThread.isAlive() && configuration.getEnable() != 0)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDNetHavocMonitor.java | Thread_leak havoc is already running.");
        }
        else
        {
          // Total duration in seconds is the sum of the three phases, e.g. 10 + 30 + 10 = 50,
          // which checkExpire and the completion check compare with elapsed milliseconds divided
          // by 1000.
          configuration.setTotalDurationInSec(configuration.getShootUpDuration() + configuration.getStableDuration() + configuration.getTumbleDuration());
          if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyHavoc | Starting Thread_Leak Havoc");
          havocThread = new NDThreadLeakHavoc(configuration);
          havocThread.start();
          if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyHavoc | Started Thread_Leak Havoc");
        }
      }

      // With no method given the kill starts now; with a method, it waits until
      // applyApplicationKillHavoc sees a matching method call.
      if(HavocType.getHavocType(havoctypeValue) == HavocType.JVM_Kill && (configuration.getMethodFQM() == null || configuration.getMethodFQM().equals("")))//no method given, so start kill havoc right away
      {
        NDJVMKillHavoc killApplication = new NDJVMKillHavoc(configuration);
        jvmKillHavoc = new Thread(killApplication);
        jvmKillHavoc.start();
      }

      // Only a signature accepted by checkCompleteFqm and absent from currInstrMethodMap is passed
      // on, so methods already tracked there are not retransformed again.
      if(checkCompleteFqm(configuration) && !NDInstrumentManager.currInstrMethodMap.containsKey(configuration.getMethodFQM()))
        NDJVMKillHavoc.retransformFQMs(configuration);

    }
    catch (Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, NDNetHavocMonitor.class.getSimpleName(), "applyHavoc",  "Exception occured while applying Havoc Type " + havoctypeValue, e);
    }
  }

  /**
   * Returns early when both the business transaction name and URL are null. Each bean with a BT
   * name or URL pattern that matches gets inBoundServiceCall; a failure havoc propagates its
   * exception to the caller and ends the loop at that bean.
   */
  public static void applyNetHavocInbound(HavocType type, String BTName, String url) throws Exception
  {
    if(BTName == null && url == null)
    {
      if(NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyNetHavocInbound  BTName "+BTName+" url :"+url);
      return;
    }
    if(NDSys.getBCITrace() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyNetHavocInbound called   type "+type+" BTName :"+BTName);

    if(!isValid(type))
      return;

    // isValid has confirmed the key exists, so the list is non-null here.
    ArrayList<NDNetHavocRequestBean> listofrequestbean  = netHavocConfigMap.get(type);

    // Iterates the list as read from the map; because updates replace lists instead of editing
    // them, concurrent adds or removals do not affect this loop.
    for(NDNetHavocRequestBean reqBean : listofrequestbean )
    {
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyNetHavocInbound reqBean : "+ reqBean.toString());
      // Beans with neither a BT name nor a URL are never applied inbound.
      if(reqBean.getbTName()!= null || reqBean.getuRL()!= null )//either BT name or URL must be there.
      {
        if(reqBean.isMatchedBtName(BTName,url,reqBean))
          inBoundServiceCall(reqBean,type);//check further each case.
        else
        {
          if(NDNetHavocRequestBean.getEnableHavocLogs() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyNetHavocInbound | BTName matched failed for Havoc ToString =  reqBean : "+ reqBean.toString()+" BTName/url from Context is "+ BTName+" url = "+url);
        }
      }
    }
  }

  /**
   * checkExpire runs first because it also counts this call, may disable the bean, and may skip
   * the call by percentage; only after it passes is the delay or failure applied.
   */
  public static void inBoundServiceCall(NDNetHavocRequestBean reqBean, HavocType type) throws Exception
  {
    if(checkExpire(reqBean))
      return;//as enable flag will be set to zero again and again on expiry so we can return from here without checking enable flag
    if(type == HavocType.InBoundService_Delay)
      delayHavoc(reqBean);

    if(type == HavocType.InBoundService_Failure)
      failureHavoc(reqBean);
  }

  /**
   * A type whose list is empty still passes, and the caller's loop then does nothing.
   */
  private static boolean isValid(HavocType type)
  {
    if(!enableNetHavoc)
      return false;

    if(!netHavocConfigMap.containsKey(type))
      return false;

    return true;
  }

  /**
   * Matches beans on the current transaction's BT name and URL first, then on backend name and
   * host with a fixed port of 8080, and applies matching beans through outBoundServiceCall; a
   * failure havoc throws out of this method.
   */
  public static void applyNetHavocOutbound(HavocType type, String backendName, String host) throws Exception
  {
    if(NDSys.getBCITrace() > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "   backendName "+backendName+" host :"+host);

    if(backendName == null && host == null)//backendName or host name canot be null
    {
      if(NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDNetHavocMonitor | applyNetHavocOutbound  backendName "+backendName+" host :"+host);
      return;
    }

    if(NDSys.getBCITrace() > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyNetHavocOutbound  type "+type+" backendName :"+backendName);

    if(!isValid(type))
      return;

    ArrayList<NDNetHavocRequestBean> listofrequestbean  = netHavocConfigMap.get(type);//getting bean records from map
    String  BTName =""; String uRl = "";
    // Without a BT object both strings stay empty, and isMatchedBtName decides how empty values
    // match.
    if(NDTransactionManager.getContext().getBTObj() != null)
    {
      BTName = NDTransactionManager.getContext().getBTObj().getBtName() != null ? NDTransactionManager.getContext().getBTObj().getBtName() : "";
      uRl = NDTransactionManager.getContext().getURL() != null ?  NDTransactionManager.getContext().getURL() : "";
      // Appends the query string, e.g. "/shop" and "id=3" give "/shop?id=3"; with no URL the
      // result begins with "?".
      if(uRl != null)
        uRl = uRl.concat("?").concat(NDTransactionManager.getContext().getURLParameters());
    }

    for(NDNetHavocRequestBean reqBean : listofrequestbean )
    {
      if(reqBean.isMatchedBtName(BTName,uRl,reqBean))
      {
        if(NDSys.getBCITrace() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyNetHavocOutboundreqBean : "+ reqBean.toString());
        if(reqBean.isMatchedBackendName(backendName, host,8080,reqBean))
          outBoundServiceCall(reqBean, type);
        else
        {
          if(NDNetHavocRequestBean.getEnableHavocLogs() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyNetHavocOutbound |Backendname/host matched failed for Havoc.The Beans ToString are  = reqBean : "+reqBean.toString()+ " BTName from context"+ BTName + " url from context "+ uRl+  " backendName  In Application "+backendName+" host name in application "+host);
        }
      }
      else
      {
        if(NDNetHavocRequestBean.getEnableHavocLogs() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyNetHavocOutbound | BTName/url matched failed for Havoc.The Beans ToString are  = reqBean : "+ reqBean.toString()+ " BTName from context"+ BTName + " url from context "+ uRl);
      }
    }
  }

  /**
   * Same checkExpire gate as the inbound path, then the outbound delay or failure for the given
   * type.
   */
  public static void  outBoundServiceCall(NDNetHavocRequestBean reqBean, HavocType type) throws Exception
  {
    if(checkExpire(reqBean))
    {
      if(NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDNetHavocMonitor | applyNetHavocOutbound  checkExpire is : true");
      return;//as enable flag will be set to zero again and again so we can return from here without checking enable flag
    }

    if(type == HavocType.OutBoundService_Delay)
      delayHavoc(reqBean);

    if(type == HavocType.OutBoundService_Failure)
      failureHavoc(reqBean);
  }


  /**
   * Consults only the first JVM_Kill bean: its entry/exit flag must equal flagForEntryOrExit and
   * its method must match, and then the kill thread starts. isValid is checked with the passed
   * type, and a live kill thread blocks a restart.
   */
  public static void applyApplicationKillHavoc(HavocType type, String fqm, String displayName, int flagForEntryOrExit)
  {
    if(NDNetHavocRequestBean.getEnableHavocLogs() > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyApplicationKillHavoc  "+ type+" fqm "+fqm+" displayName "+displayName+" flagForEntryOrExit "+flagForEntryOrExit);

    if(!isValid(type))
      return;

    //we are not allowing again and again restart of havoc during the havoc running.
    if(jvmKillHavoc != null && jvmKillHavoc.isAlive())
      return;//havoc is already running

    if(netHavocConfigMap.get(type)!= null && netHavocConfigMap.get(type).size() > 0)
    {
      NDNetHavocRequestBean reqBean  = netHavocConfigMap.get(type).get(0);//getting bean records from map
      if(reqBean.getmethodEntryOrExit() == flagForEntryOrExit && reqBean.isMatchedMethodName(fqm,reqBean,displayName))
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor |  applyApplicationKillHavoc | sending success response as havoc initiated of type :"+type +" with fqm :"+fqm);
        NDJVMKillHavoc killApplication = new NDJVMKillHavoc(reqBean);

        jvmKillHavoc = new Thread(killApplication);
        jvmKillHavoc.start();
      }
    }
  }

  /**
   * First gives the JVM kill havoc a chance on every method hook, with entry flag 0, then applies
   * method delay or failure beans that match both the transaction and the method.
   */
  public static void applyNetHavocInMethod(HavocType type, String fqm, String displayName) throws Exception
  {
    if(NDSys.getBCITrace() > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyNetHavocInMethod    type "+type+" fqm :"+fqm);

    // Runs before the type check, so a kill havoc can fire even when no bean of the given type
    // exists.
    applyApplicationKillHavoc(HavocType.JVM_Kill,fqm,displayName,0);

    if(!isValid(type))
      return;

    ArrayList<NDNetHavocRequestBean> listofrequestbean  = netHavocConfigMap.get(type);//getting bean records from map
    String  BTName =""; String uRl = "";
    if(NDTransactionManager.getContext().getBTObj() != null)
    {
      BTName = NDTransactionManager.getContext().getBTObj().getBtName() != null ? NDTransactionManager.getContext().getBTObj().getBtName() : "";
      uRl = NDTransactionManager.getContext().getURL() != null ?  NDTransactionManager.getContext().getURL() : "";
      if(uRl != null)
        uRl = uRl.concat("?").concat(NDTransactionManager.getContext().getURLParameters());
    }

    for(NDNetHavocRequestBean reqBean : listofrequestbean )
    {
      if(NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyNetHavocInMethod  reqBean : "+ reqBean.toString());

      if(reqBean.isMatchedBtName(BTName,uRl,reqBean))//if BT matched then only apply havoc
      {
        if(reqBean.isMatchedMethodName(fqm,reqBean,displayName))
        {
          if(checkExpire(reqBean))
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyNetHavocInMethod  checkExpire is : true ");
            // Returns from the whole method, unlike the inbound and outbound paths, so beans later
            // in the list are not tried for this call.
            return;//as enable flag will be set to zero again and again so we can return from here without checking enable flag
          }
          if(type == HavocType.MethodCall_Delay)
            delayHavoc(reqBean);

          if(type == HavocType.MethodCall_Failure)
            failureHavoc(reqBean);
        }
        else
        {
          if(NDNetHavocRequestBean.getEnableHavocLogs() > 4)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyNetHavocInMethod  fqm matched failed for Havoc. reqBean  is : "+ reqBean.toString()+" fqm name in agent "+fqm+ " Displayname in application "+displayName);
        }
      }
      else
      {
        if(NDNetHavocRequestBean.getEnableHavocLogs() > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyNetHavocInMethod | BTName/url matched failed for Havoc.  reqBean toString are = "+ reqBean.toString()+" BTName from context "+BTName +" uRl from context "+uRl);
      }
    }
  }

  /**
   * Returns true when the call must be skipped. Checks run in order: disabled bean, then count,
   * then duration, then percentage; the count and duration checks switch the bean off by setting
   * enable to 0, and each later call returns true at the first test.
   */
  public static boolean checkExpire(NDNetHavocRequestBean reqBean)
  {
    boolean valid = false;
    if(reqBean.getEnable() == 0)
    {
      if(NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | checkExpire reqBean : "+reqBean.getEnable());

      return true;//return true as enable is zero we will not process further.
    }
    if(NDSys.getBCITrace() > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "value-"+reqBean);

    //check for count
    if(reqBean.getThreshOld().getCount() > 0)//count is given
    {
      // The bean is switched off once the current count reaches the configured count. Every call
      // that passes increments the current count.
      if(reqBean.getThreshOld().getCurrentcount() >= reqBean.getThreshOld().getCount() )//currentcount has reached count given
      {
        if(NDSys.getBCITrace() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyNetHavocInMethod reqBean : "+reqBean.getThreshOld().getCount()+"Currentcount "+ reqBean.getThreshOld().getCurrentcount()+"Count"+reqBean.getThreshOld().getCount());
        reqBean.setEnable(0);//set enable false i.e. 0
        return true;
      }
      else//used to keep track of current count
      {
        reqBean.getThreshOld().setCurrentcount((reqBean.getThreshOld().getCurrentcount() + 1));
        if(NDSys.getBCITrace() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | checkExpire  set currentCount" + (reqBean.getThreshOld().getCurrentcount())+1);
      }
    }

    //check for duration
    long currentTimeDuration = System.currentTimeMillis() - reqBean.getStartTime();
    if(NDSys.getBCITrace() > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | checkExpire    currentTimeDuration "+currentTimeDuration+" value.getDuration() :"+reqBean.getTotalDurationInSec());
    // A total of 0 means no time limit; with 50 seconds the bean is disabled on the first call at
    // least 50000 ms after its start time.
    if(reqBean.getTotalDurationInSec() > 0 &&  reqBean.getTotalDurationInSec() * 1000L <= currentTimeDuration)
    {
      reqBean.setEnable(0); //duration is over, disable the havoc
      return true;
    }

    //check for percentage
    int percentage = reqBean.getThreshOld().getPercentage();
    if (percentage > 0)//means percentage is given
    {
      // Math.random() times 10000, truncated and divided by 100, gives a value from 0.00 to 99.99,
      // e.g. 0.45173 becomes 45.17. With percentage 30 that call is skipped, so roughly 30 in 100
      // calls get the havoc and 100 lets every call through.
      float curRandomNumber = (int)(Math.random()*10000)/100.0f;//calculate percentage of this request
      if (curRandomNumber > percentage)//if percentage of this request is not matched then skip the havoc
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | checkExpire   curRandomNumber "+curRandomNumber+" percentage "+percentage);
        return true;
      }
    }
    // Reaching here means every configured limit passed, so the havoc is applied.
    return valid;
  }




  ///Memory Leak Havoc

  /**
   * This class is used to work as heap leaks.
   * This class will be used to store objects in array.
   */
  public static class MyObject
  {
      String msg ;
      /**
       * Each instance holds 1000 boxed Long values; keeping instances in a bean's memoryLeaks list
       * is what keeps the heap in use.
       */
      ArrayList<Long> numbers = new ArrayList<Long>();

      public MyObject()
      {
          msg = "Dummy Bean "+ Calendar.getInstance().getTimeInMillis();
          fillArray();
      }

      void fillArray()
      {
          for(int i=0; i<1000; i++)
          {
          numbers.add((long)i);
          }
      }

  }

  static long totalUsedMemory = 0;


  /**
   * Scans every bean of every type, and those whose total duration has elapsed get their heap
   * released (memory leak) or leak thread stopped, then a "HavocCompleted" reply, and are removed
   * from their type's list. Beans with a total of 0 are never removed here. Always returns true;
   * exceptions are logged.
   */
  public static boolean checkAndSendSucessResponseOnHavocComplete()
  {
    try
    {
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | checkAndSendSucessResponseOnHavocComplete ");

      if(netHavocConfigMap != null)
      {
        long currentTimeDuration=  0;
        String msg = "HavocCompleted";

        ArrayList<NDNetHavocRequestBean> expiredRequestBean = new ArrayList<NDNetHavocRequestBean>() ;

        for (Map.Entry<HavocType,ArrayList<NDNetHavocRequestBean>> entry : netHavocConfigMap.entrySet())
        {
          for(NDNetHavocRequestBean reqBean : entry.getValue())
          {
            // Elapsed time is measured against each bean's own start time in milliseconds.
            currentTimeDuration = System.currentTimeMillis() - reqBean.getStartTime();

            if (NDSys.getBCITrace() > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor |checkAndSendSucessResponseOnHavocComplete |currentTimeDuration "+currentTimeDuration+"  TotalDurationInSec() = "+reqBean.getTotalDurationInSec());

            if(reqBean.getTotalDurationInSec() > 0 &&  reqBean.getTotalDurationInSec() * 1000L <= currentTimeDuration)
            {
              if(NDSys.getBCITrace() > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor |checkAndSendSucessResponseOnHavocComplete | Inside check of duration ");

              if(HavocType.getHavocType(reqBean.getHavocType()) == HavocType.Memory_Leaks)
              {
                releaseHeap(reqBean);

                if(NDSys.getBCITrace() > 3)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor |checkAndSendSucessResponseOnHavocComplete | After completing memory leak havoc leak");
                printMemoryUsages();
              }

              if(HavocType.getHavocType(reqBean.getHavocType()) == HavocType.Thread_Leak)
                NDThreadLeakHavoc.stopThread();

              sendSuccessResponse(reqBean, msg);
              expiredRequestBean.add(reqBean);
            }
          }
          // Removal is done per type after its scan, by writing a filtered copy back through the
          // map entry under the lock; clearing the expired list afterwards keeps beans of one type
          // out of the next type's removal.
          if(!expiredRequestBean.isEmpty())
          {
            synchronized(netHavocConfigMap)
            {
              ArrayList<NDNetHavocRequestBean> remainingList = new ArrayList<NDNetHavocRequestBean>(entry.getValue());
              remainingList.removeAll(expiredRequestBean);
              entry.setValue(remainingList);
            }
          }
          if(NDSys.getBCITrace() > 3)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor |checkAndSendSucessResponseOnHavocComplete | sendCompleteHavocResponse list"+expiredRequestBean);
          expiredRequestBean.clear();
        }
      }

    }
    catch (Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocMonitor | checkAndSendSucessResponseOnHavocComplete", "", "Exception occured while Sending response :", e);
    }
    return true;
  }

  /**
   * Builds the reply header from the header stored on the bean: message name, version and
   * transaction id are copied, and the destination is the original sender. The "config" custom
   * header is dropped and the invocation count added. Nothing is sent when the bean has no header;
   * on a send error the exception is logged and the count is kept.
   */
  public static void sendSuccessResponse(NDNetHavocRequestBean reqBean,String msg)
  {
    NDMessage ndrespMessage = new NDMessage();
    try
    {
      NDMessageHeader ndMsgHdr = new NDMessageHeader(Server.ndListener);
      NDMessageHeader header = reqBean.getHeader();
      if(NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | sendSuccessResponse header"+header);
      if (header != null)
      {
        if (header.getCustomHeaderList() != null)
          header.getCustomHeaderList().remove("config");
        String count  = "InvocationCount  ";
        String InvocationCount = String.valueOf(reqBean.getInvocationCount());
        // The key is used exactly as written, including its trailing spaces.
        header.getCustomHeaderList().put(count ,InvocationCount);

        ndMsgHdr.setMsgName(header.getMsgName())
            .setStatus("Success")
            .setMessage(msg)
            .setSrcComp("JavaAgent")
            .setDestComp(header.getSrcComp())
            .setMsgType((byte) 1)
            .setVersion(header.getVersion())
            .setContentType("")
            .setTier(NDSettings.ndBCISettings.getTierName())
            .setServer(NDSettings.ndBCISettings.getAppServerName())
            .setInstance(NDSettings.ndBCISettings.getAppName())
            .setTxnId(header.getTxnId())
            .setCustomHeaderList(header.getCustomHeaderList());

        if(NDSys.getBCITrace() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | sendSuccessResponse | ndMsgHdr " + ndMsgHdr.toString()+ "time in ms--"+System.currentTimeMillis());

        ndrespMessage.setNdMessageHeader(ndMsgHdr);
        Server.ndMessageProtocol.writeMessage(ndrespMessage, Server.connection);
        // Reset only after writeMessage returns, so the next completion reply counts from zero.
        reqBean.setInvocationCount(0);//invocation count set to zero
      }
    }
    catch (Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocMonitor | sendSuccessResponse", "", "Exception occured while Sending response :", e);
    }
  }

  /**
   * Allocates MyObject instances into the bean until the leak size is reached, spacing them out
   * with a sleep. Example: 10 MB is 10485760 bytes, divided by 30973 gives 338 objects, and a
   * getMemoryLeaksInSec value of 60000 gives a sleep of 177 ms each.
   */
  public static void applyMemoryHeapHavoc(NDNetHavocRequestBean reqBean)
  {
    try
    {
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyMemoryHeapHavoc | Before apply memory Havoc ");

      printMemoryUsages();
      long size = reqBean.getLeaksINMB() * 1024L * 1024L; //converting in bytes
      long delayinMilliSec = reqBean.getMemoryLeaksInSec();
      long singleObjectSize = 30973;//approximate size of one MyObject in bytes

      // A size smaller than one object, such as 0 MB, gives 0 here, and the next division throws
      // ArithmeticException, which the catch logs, so nothing is allocated.
      int objToBeCreated = (int)((size) / (singleObjectSize)); //converting in int by typecasting. It will drop the remainder.
      long delay = delayinMilliSec / objToBeCreated;

      if(NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyMemoryHeapHavoc | size "+size+"  delayinMilliSec  "+delayinMilliSec+" singleObjectSize  "+singleObjectSize+"  delay  "+delay);

      for(int i=0;i<objToBeCreated;)
      {
        // Any true result ends allocation, including a percentage miss, so with a percentage set
        // the leak can stop early; objects already added remain until releaseHeap.
        if(checkExpire(reqBean))
        {
          if(NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyMemoryHeapHavoc |Session Expired");

          break;//no need to further processing as havoc has expired or stopped by user
        }
        reqBean.memoryLeaks.add(new MyObject());// create objects till size is reached.
        // An interrupt during the sleep throws InterruptedException, which ends the loop through
        // the catch below.
        Thread.sleep(delay);
        i++;
      }

      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyMemoryHeapHavoc | After applied memory Havoc Size of leak "+reqBean.memoryLeaks.size()+ " singleObjectSize "+singleObjectSize);
    }
    catch (Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocMonitor | applyMemoryHeapHavoc", "", "Exception occured while Handling applyMemoryHeapHavoc :", e);
    }
    if(NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | applyMemoryHeapHavoc | After apply memory Havoc ");
    printMemoryUsages();
  }

  /**
   * Clearing the list leaves the MyObject instances unreachable; System.gc only requests a
   * collection. Called on disable and on completion of a memory-leak havoc.
   */
  public static void releaseHeap(NDNetHavocRequestBean reqBean)//releases the leaked memory when the havoc is completed
  {
    reqBean.memoryLeaks.clear();
    System.gc();
  }

  /**
   * This method is used to print size of memory used at JVM level.
   */
  public static void printMemoryUsages()
  {
    try
    {
      long maxMemory = Runtime.getRuntime().maxMemory();
      long totalMemory = Runtime.getRuntime().totalMemory();
      // Used is total minus free, e.g. 512 MB total and 200 MB free give 312 MB; free memory is
      // read twice, so the logged free value can differ slightly.
      long usedMemory = totalMemory - Runtime.getRuntime().freeMemory();
      long freememory = Runtime.getRuntime().freeMemory();
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocMonitor | printMemoryUsages   maxMemory "+maxMemory+" total memory :"+totalMemory+"usedMemory  :"+usedMemory+"freememory "+freememory);
    }
    catch (Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocMonitor | printMemoryUsages", "", "Exception occured while Handling printMemoryUsages :", e);
    }
  }

  /**
   * Accepts a dotted class-and-method name followed by a JVM method descriptor. Example
   * "com.x.Foo.bar(Ljava/lang/String;)V": split on "(" gives "com.x.Foo.bar" with four dotted
   * parts, and "Ljava/lang/String;)V", whose last ")" sits before "V", so it returns true.
   */
  public static boolean checkCompleteFqm(NDNetHavocRequestBean configuration)
  {
    try
    {
      if(configuration.getMethodFQM() == null || configuration.getMethodFQM().equals(""))
        return false;

      // A second "(" in the string gives more than two parts and the check fails.
      String[] parts = configuration.getMethodFQM().split("\\(");

      if (parts.length != 2) {
        // Invalid input format
        return false;
      }

      String methodPart = parts[0].trim();
      String parametersAndReturnType = parts[1].trim();

      // Check if methodPart contains class and method names
      if (!methodPart.contains(".")) {
        // Invalid input format
        return false;
      }

      String[] methodParts = methodPart.split("\\.");

      // Needs at least three dotted parts, so a class in the default package, such as
      // "Foo.bar()V", is rejected.
      if (methodParts.length < 3) {
        // Invalid input format
        return false;
      }
      // Only return types ending in ";", I, Z, J or V are accepted; descriptors such as D, F or B
      // are rejected here.
      if(! (parametersAndReturnType.endsWith(";") || parametersAndReturnType.endsWith("I") || parametersAndReturnType.endsWith("Z") || parametersAndReturnType.endsWith("J") || parametersAndReturnType.endsWith("V"))) {
        // Invalid input format
        return false;
      }

      int lastParenthesisIndex = parametersAndReturnType.lastIndexOf(')');
      // There must be a ")" with at least one character after it to serve as the return type.
      if (lastParenthesisIndex == -1 || lastParenthesisIndex >= parametersAndReturnType.length() - 1) {
        // Invalid input format
        return false;
      }

      String parameters = parametersAndReturnType.substring(0, lastParenthesisIndex + 1).trim();
      String returnType = parametersAndReturnType.substring(lastParenthesisIndex + 1).trim();

      // The "(" removed by the first split is put back, so the parameters read like "(I)" again.
      parameters = "(" + parameters;
      int semicolonIndex = returnType.lastIndexOf(';');
      if (parameters.startsWith("(") && parameters.endsWith(")") && ("V".equals(returnType) || ((semicolonIndex > 0) || returnType.endsWith("I") || returnType.endsWith("Z") || returnType.endsWith("J")))) {
        return true;
      }
    }
    catch (Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocMonitor | checkCompleteFqm", "", "Exception occured while checking  FQM :", e);
    }
    return false;
  }
}
