/*
 * Holds one havoc request's settings as mutable fields, checks them with validate, and then
 * answers whether a given transaction, backend or method call falls under the request. validate
 * rejects the request at the first rule that fails. When a mode is 1, it splits the matching
 * colon-separated name into one of the three public lists, and it stamps startTime only on
 * success. The isMatched methods take the modes and configured names from their reqBean argument
 * but read the name lists from this instance, so mode-1 matching finds nothing until validate has
 * filled those lists. Mode 1 means exact membership in a split list. Each other mode handled tests
 * whether the configured text is a substring of the incoming value, and in every matcher except
 * the method one, ALL in any case matches everything.
 */
package com.dorrerio.ndutils;

import com.dorrerio.commons.messages.NDMessageHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class NDNetHavocRequestBean {

  /**
   * Starts at 1 for every new bean; nothing in this class reads it apart from toString.
   */
  private int enable = 1;
  private int havocType;
  private String bTName;
  private String uRL;
  private String methodFQM;
  private long delayInSec;
  private HavocThreshOld threshOld;
  private String protocol;
  private String hostname; // hostname or IP or ALL
  private String port;
  private long leaksINMB;
  private int percentageCPU;
  private long totalDurationInSec;
  private long startTime;
  private String backendName;
  private long memoryLeaksInSec;
  private String NHMID;         // Net havoc monitor id
  private NDMessageHeader header;
  /**
   * Public and created empty with the bean; this class only prints it in toString.
   */
  public ArrayList<NDNetHavocMonitor.MyObject> memoryLeaks = new ArrayList<NDNetHavocMonitor.MyObject>();
  private String customException;
  private int invocationCount;
  /**
   * Chooses how bTName or uRL is matched: modes 0 to 2 use bTName, mode 3 uses uRL, and mode 1
   * also fills bTNameList in validate.
   */
  private int bTNameMode;
  /**
   * Mode 1 matches exact entries of methodNameList, mode 2 matches methodFQM as a substring, and
   * any other value never matches.
   */
  private int methodMod;
  /**
   * Modes 0 to 2 work on backendName and modes 3 and 4 on hostname; mode 1 fills backendNameList
   * in validate.
   */
  private int backendNameMod;
  /**
   * Filled by validate only in the matching mode 1; entries are appended to whatever the list
   * already holds.
   */
  public List<String> bTNameList = new ArrayList<String>();
  public List<String> methodNameList = new ArrayList<String>();
  public List<String> backendNameList = new ArrayList<String>();
  /**
   * The three phase durations are checked only for the Cpu_Utilization havoc type, where each must
   * be zero or more.
   */
  private long shootUpDuration;
  private long stableDuration;
  private long tumbleDuration;
  private int cpuUtilizationMod; // for cpu based havoc type only
  /**
   * validate accepts 0 to 100 inclusive, but only for the Cpu_Utilization havoc type.
   */
  private int cpuUtilizationPercentage;
  private int cpuUtilizationCore;
  
  
  
  public long getShootUpDuration() {
    return shootUpDuration;
  }

  public void setShootUpDuration(long shootUpDuration) {
    this.shootUpDuration = shootUpDuration;
  }

  public long getStableDuration() {
    return stableDuration;
  }

  public void setStableDuration(long stableDuration) {
    this.stableDuration = stableDuration;
  }

  public long getTumbleDuration() {
    return tumbleDuration;
  }

  public void setTumbleDuration(long tumbleDuration) {
    this.tumbleDuration = tumbleDuration;
  }

  public int getCpuUtilizationMod() {
    return cpuUtilizationMod;
  }

  public void setCpuUtilizationMod(int cpuUtilizationMod) {
    this.cpuUtilizationMod = cpuUtilizationMod;
  }

  public int getCpuUtilizationPercentage() {
    return cpuUtilizationPercentage;
  }

  public void setCpuUtilizationPercentage(int cpuUtilizationPercentage) {
    this.cpuUtilizationPercentage = cpuUtilizationPercentage;
  }

  public int getCpuUtilizationCore() {
    return cpuUtilizationCore;
  }

  public void setCpuUtilizationCore(int cpuUtilizationCore) {
    this.cpuUtilizationCore = cpuUtilizationCore;
  }

  public int getEnable() {
    return enable;
  }

  public void setEnable(int enable) {
    this.enable = enable;
  }

  public int getHavocType() {
    return havocType;
  }

  public void setHavocType(int havocType) {
    this.havocType = havocType;
  }

  public String getbTName() {
    return bTName;
  }

  public void setbTName(String bTName) {
    this.bTName = bTName;
  }

  public String getMethodFQM() {
    return methodFQM;
  }

  public void setMethodFQM(String methodFQM) {
    this.methodFQM = methodFQM;
  }

  public long getDelayInSec() {
    return delayInSec;
  }

  public void setDelayInSec(long delayInSec) {
    this.delayInSec = delayInSec;
  }

  public HavocThreshOld getThreshOld() {
    return threshOld;
  }

  public void setThreshOld(HavocThreshOld threshOld) {
    this.threshOld = threshOld;
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getPort() {
    return port;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public long getLeaksINMB() {
    return leaksINMB;
  }

  public void setLeaksINMB(long leaksINMB) {
    this.leaksINMB = leaksINMB;
  }

  public int getPercentageCPU() {
    return percentageCPU;
  }

  public void setPercentageCPU(int percentageCPU) {
    this.percentageCPU = percentageCPU;
  }

  public long getTotalDurationInSec() {
    return totalDurationInSec;
  }

  public void setTotalDurationInSec(long totalDurationInSec) {
    this.totalDurationInSec = totalDurationInSec;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public String getBackendName() {
    return backendName;
  }

  public void setBackendName(String backendName) {
    this.backendName = backendName;
  }

  /**
   * Prints every field and the three name lists except header and customException; a null field
   * shows as "null".
   */
  @Override
  public String toString() {
    return "NDNetHavocRequestBean [enable=" + enable + ", havocType=" + havocType + ", bTName=" + bTName + ", uRL=" + uRL + ", methodFQM=" + methodFQM + ", delayInSec=" + delayInSec + ", threshOld=" + threshOld + ", protocol=" + protocol + ", hostname=" + hostname + ", port=" + port + ", leaksINMB=" + leaksINMB + ", percentageCPU=" + percentageCPU + ", totalDurationInSec=" + totalDurationInSec + ", startTime=" + startTime + ", backendName=" + backendName + " bTNameList : " + Arrays.toString(bTNameList.toArray()) + " backendNameList : " + Arrays.toString(backendNameList.toArray()) + " methodNameList : " + Arrays.toString(methodNameList.toArray()) + ", memoryLeaksInSec=" + memoryLeaksInSec + ", NHMID=" + NHMID + ", memoryLeaks=" + memoryLeaks + ", invocationCount=" + invocationCount + ", bTNameMode=" + bTNameMode + ", methodMod=" + methodMod + ", backendNameMod=" + backendNameMod + ", shootUpDuration=" + shootUpDuration + ", stableDuration=" + stableDuration + ", tumbleDuration=" + tumbleDuration + ", cpuUtilizationMod=" + cpuUtilizationMod + ", cpuUtilizationPercentage=" + cpuUtilizationPercentage + ", cpuUtilizationCore=" + cpuUtilizationCore + "]";
  }

  /**
   * Inner, non-static holder for a count, a percentage and a current count, which has only
   * accessors and a toString and must be created through an enclosing bean.
   */
  class HavocThreshOld {

    private int count;
    private int percentage;
    private int currentcount;

    public HavocThreshOld() {
    }

    public int getCount() {
      return count;
    }

    public void setCount(int count) {
      this.count = count;
    }

    public int getPercentage() {
      return percentage;
    }

    public void setPercentage(int percentage) {
      this.percentage = percentage;
    }

    public int getCurrentcount() {
      return currentcount;
    }

    public void setCurrentcount(int currentcount) {
      this.currentcount = currentcount;
    }

    @Override
    public String toString() {
      return "HavocThreshOld [count=" + count + ", percentage=" + percentage + ", currentcount=" + currentcount + "]";
    }
  }

  public boolean validate() {

    boolean isvalid = false;

    // Any type below 0 or above 9 fails at once, so 10 returns false before any other rule runs.
    if (havocType < 0 || havocType > 9) {
      if (NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate | HavocType < 0  && HavocType > 9 condition = true");
      return false;
    } else if ((havocType == NDNetHavocMonitor.HavocType.InBoundService_Delay.getValue() || havocType == NDNetHavocMonitor.HavocType.InBoundService_Failure.getValue()) && bTName == null && uRL == null)
    {
      // Inbound delay and failure types need bTName or uRL: only when both are null is the request
      // rejected, and a blank string still passes here.
      if (NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate | HavocType==1 || HavocType==2) && BTName.isEmpty()=true");
      return false;
    } else if ((havocType == NDNetHavocMonitor.HavocType.OutBoundService_Delay.getValue() || havocType == NDNetHavocMonitor.HavocType.OutBoundService_Failure.getValue()) && (backendName == null && hostname == null)) {
      // Outbound delay and failure types are rejected only when backendName and hostname are both
      // null.
      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "(HavocType==3 || HavocType==4 ) ||  BackendName.isEmpty()) = true");
      }
      return false;
    } else if (((havocType == NDNetHavocMonitor.HavocType.MethodCall_Delay.getValue() || havocType == NDNetHavocMonitor.HavocType.MethodCall_Failure.getValue()) && (methodFQM == null || methodFQM.trim().isEmpty()))) {
      // Method delay and failure types need a methodFQM with text other than whitespace, so "  "
      // is rejected like null.
      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate | HavocType==5 || HavocType==6 || HavocType==6 )&& MethodFQM.isEmpty() = true");
      }
      return false;
    } else if (NHMID == null || NHMID.trim().isEmpty()) {
      // Required whatever the havoc type; a value of only whitespace fails like null.
      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate |NHMID.isEmpty() = true");
      }
      return false;
    } else if (((bTNameMode == 0 || bTNameMode == 1 || bTNameMode == 2) && bTName != null && bTName.trim().isEmpty())) {
      // In bTName modes 0 to 2, a bTName that is present but blank, such as " ", is rejected,
      // while a null one passes this rule.
      return false;
    } else if (bTNameMode == 3 && uRL != null && uRL.trim().isEmpty()) {
      // In mode 3, the same blank-but-present rule applies to uRL instead of bTName.
      return false;
    } else if (((backendNameMod == 0 || backendNameMod == 1 || backendNameMod == 2) && backendName != null && backendName.trim().isEmpty())) {
      // In backend modes 0 to 2, a present but blank backendName is rejected; null passes this
      // rule.
      return false;
    } else if (backendNameMod == 3 && hostname != null && hostname.trim().isEmpty()) {
      // In backend mode 3, a present but blank hostname is rejected. Mode 4 has no such check
      // here.
      return false;
    }

    // bTName is split on ':' with each part trimmed, so "a : b" gives [a, b]. A null bTName in
    // mode 1 is rejected.
    if (bTNameMode == 1) {
      if (bTName == null)
        return false;
      String[] btNames = bTName.split(":");
      for (String bt : btNames) {
        bTNameList.add(bt.trim());

      }
    }

    // Same colon split and trim as for bTName, so "db1 : db2" puts db1 and db2 into
    // backendNameList.
    if (backendNameMod == 1) {
      String[] backendNames = backendName.split(":");
      for (String name : backendNames) {
        backendNameList.add(name.trim());
      }
    }

    // Mode 1 turns methodFQM into methodNameList by the same split; a null methodFQM makes the
    // request invalid.
    if (methodMod == 1) {
      if (methodFQM == null)
        return false;
      String[] methodFQMNames = methodFQM.split(":");
      for (String name : methodFQMNames) {
        methodNameList.add(name.trim());
      }
    }

    // validate cpu utilization percentage value
    if (havocType == NDNetHavocMonitor.HavocType.Cpu_Utilization.getValue()) {
      // Both ends are inclusive, so 0 and 100 pass while 101 or any negative duration fails.
      if (cpuUtilizationPercentage < 0 || cpuUtilizationPercentage > 100 || shootUpDuration < 0 || tumbleDuration < 0 || stableDuration < 0) {
        return false;
      }
    }

    // Reached only when every rule above has passed; each failure returned false earlier without
    // touching startTime.
    isvalid = true;

    // Milliseconds since the epoch, taken at the moment of validation and replaced on each
    // successful call.
    startTime = Calendar.getInstance().getTimeInMillis();

    if (NDSys.getBCITrace() > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate |start Time =" + startTime);
    }
    return isvalid;
  }

  /**
   * For example, in mode 0 with a configured bTName of "check", an incoming "checkout" matches. A
   * null incoming name that reaches contains throws, and the catch logs the error and returns
   * false.
   */
  public boolean isMatchedBtName(String bTName, String uRL, NDNetHavocRequestBean reqBean) {
    try {
      if (reqBean.getbTNameMode() == 1 && bTNameList.size() > 0 && bTNameList.contains(bTName)) {
        return true;
      } else if (((reqBean.getbTNameMode() == 0 || reqBean.getbTNameMode() == 2) && (reqBean.getbTName() != null && (reqBean.getbTName().toUpperCase().equals("ALL") || bTName.contains(reqBean.getbTName()))))) {
        return true;
      } else if (reqBean.getbTNameMode() == 3 && reqBean.getuRL() != null && (reqBean.getuRL().toUpperCase().equals("ALL") || uRL.contains(reqBean.getuRL()))) {
        return true;
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocRequestBean | isMatchedBtName", "", "exception occured due to matching url and Btname:", e);
    }
    return false;
  }

  /**
   * Mode 1 needs an exact backendNameList entry. Modes 0 and 2 reject a blank incoming backendName
   * and then accept ALL or a substring match. Modes 3 and 4 apply the same rule to hostname, and
   * any other mode returns false.
   */
  public boolean isMatchedBackendName(String backendName, String hostname, int port, NDNetHavocRequestBean reqBean) {
    try {
      if (reqBean.getBackendNameMod() == 1 && (backendNameList != null) && backendNameList.size() > 0 && backendNameList.contains(backendName)) {
        return true;
      } else if (reqBean.getBackendNameMod() == 0 || reqBean.getBackendNameMod() == 2) {
        if (backendName == null || backendName.trim().length() == 0) {
          return false;
        }

        if (reqBean.getBackendName() != null && (reqBean.getBackendName().toUpperCase().equals("ALL") || backendName.contains(reqBean.getBackendName()))) {
          return true;
        }
      } else if (reqBean.getBackendNameMod() == 3 || reqBean.getBackendNameMod() == 4) {
        if (hostname == null || hostname.trim().length() == 0) {
          return false;
        }

        if (reqBean.getHostname() != null && (reqBean.getHostname().toUpperCase().equals("ALL") || hostname.contains(reqBean.getHostname()))) {
          return true;
        }
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocRequestBean | isMatchedBackendName", "", "exception occured due to matching backendName and hostname:", e);
    }

    return false;
  }

  /**
   * Mode 1 accepts an exact list entry equal to either the method name or displayName, and mode 2
   * accepts methodFQM found inside either one. There is no ALL shortcut here, and any other mode
   * returns false.
   */
  public boolean isMatchedMethodName(String MethodName, NDNetHavocRequestBean reqBean, String displayName) {

    try {

      // Turning null into an empty string lets contains run, which leaves displayName as the only
      // way to match in that case.
      if (MethodName == null) {
        MethodName = "";
      }

      if (reqBean.getMethodMod() == 1 && methodNameList != null && (methodNameList.size() > 0 && methodNameList.contains(MethodName) || methodNameList.size() > 0 && methodNameList.contains(displayName))) {

        return true;

      } else if (reqBean.getMethodMod() == 2 && reqBean.getMethodFQM() != null && (MethodName.contains(reqBean.getMethodFQM()) || displayName.contains(reqBean.getMethodFQM()))) {
        return true;
      }

    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocRequestBean | isMatchedMethodName", "", "exception occured due to matching MethodName", e);
    }
    return false;
  }

  public long getMemoryLeaksInSec() {
    return memoryLeaksInSec;
  }

  public void setMemoryLeaksInSec(long memoryLeaksInSec) {
    this.memoryLeaksInSec = memoryLeaksInSec;
  }

  public String getuRL() {
    return uRL;
  }

  public void setuRL(String uRL) {
    this.uRL = uRL;
  }

  public NDMessageHeader getHeader() {
    return header;
  }

  public void setHeader(NDMessageHeader header) {
    this.header = header;
  }

  public String getNHMID() {
    return NHMID;
  }

  public void setNHMID(String nHMID) {
    NHMID = nHMID;
  }

  public int getInvocationCount() {
    return invocationCount;
  }

  public void setInvocationCount(int invocationCount) {
    this.invocationCount = invocationCount;
  }

  public String getCustomException() {
    return customException;
  }

  public void setCustomException(String customException) {
    this.customException = customException;
  }

  public int getbTNameMode() {
    return bTNameMode;
  }

  public void setbTNameMode(int bTNameMode) {
    this.bTNameMode = bTNameMode;
  }

  public int getMethodMod() {
    return methodMod;
  }

  public void setMethodMod(int methodMod) {
    this.methodMod = methodMod;
  }

  public int getBackendNameMod() {
    return backendNameMod;
  }

  public void setBackendNameMod(int backendNameMod) {
    this.backendNameMod = backendNameMod;
  }
    private static final int HAVOC_LOG_LEVEL = 0;
    /**
     * Static, so one value is shared by every bean and is set only through setEnableHavocLogs.
     */
    private static int enableHavocLogs = 0;
    public static int getEnableHavocLogs() {
      return enableHavocLogs;
    }

    public static void setEnableHavocLogs(int enableLogsForHavocLevel) {
      enableHavocLogs = enableLogsForHavocLevel;
    }
    

}
