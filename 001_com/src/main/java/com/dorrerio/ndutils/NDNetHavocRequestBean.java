/*
 * Holds one fault-injection ("havoc") request and, for each intercepted call, decides whether the
 * request targets it and how long to stall it. validate must run first. It checks the fields that
 * the chosen havocType needs, fills the colon-split name lists, converts the ramp durations of the
 * delay types from seconds to milliseconds, and stamps startTime. The isMatched methods then test
 * an incoming transaction, backend or method name against the mode-specific lists or substrings.
 * getDelayAtCurrentInstant uses startTime and the ramp durations to choose a ramp-up, steady or
 * ramp-down sleep, and the phase getters recompute their cached window boundaries from the
 * durations on every read.
 */
package com.dorrerio.ndutils;

import com.dorrerio.commons.NDResponse;
import com.dorrerio.commons.messages.NDMessageHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class NDNetHavocRequestBean {
	
	/**
	 * Defaults to 1; validate enforces the Thread_Leak thread parameters only while this equals 1.
	 */
	private int enable = 1;
	/**
	 * validate requires a value from 0 to 10 inclusive. The value picks which further checks run,
	 * by comparison with the NDNetHavocMonitor.HavocType values.
	 */
	private int havocType;
	private String bTName;
	private String uRL;
	private String methodFQM;
	/**
	 * Passed unchanged to Thread.sleep in getDelayAtCurrentInstant, so it is read there as a
	 * millisecond count. It is also the peak that the ramp-up delay climbs toward and the
	 * ramp-down delay falls from.
	 */
	private long delayInSec;
	private HavocThreshOld threshOld;
	private String protocol;
	private String hostname;
	private String port;
	private long leaksINMB;
	private int percentageCPU;
	/**
	 * Defaults to 10. It is multiplied by 1000 wherever the end of the run is computed, so it
	 * stays in seconds even after validate.
	 */
	private long totalDurationInSec = 10;
	/**
	 * Epoch milliseconds written by a successful validate; every elapsed-time figure in the delay
	 * methods is measured from it.
	 */
	private long startTime;              
	private String backendName;
	private long memoryLeaksInSec;
	private String NHMID;                
	private NDMessageHeader header;
	/**
	 * Public and mutable; within this class it is only printed by toString.
	 */
	public ArrayList<NDNetHavocMonitor.MyObject> memoryLeaks = new ArrayList<NDNetHavocMonitor.MyObject>();

	private String customException;
	private int invocationCount;
	/**
	 * Modes 0 or 2 match on a substring of bTName, mode 1 on an exact entry of bTNameList, and
	 * mode 3 on a substring of uRL; see isMatchedBtName.
	 */
	private int bTNameMode;
	/**
	 * Mode 1 matches exact entries of methodNameList and mode 2 a substring of methodFQM. validate
	 * rejects values outside 0 to 2 only for JVM_Kill.
	 */
	private int methodMod;
	/**
	 * Modes 0 or 2 match backendName by substring, mode 1 by exact list entry, and modes 3 or 4
	 * match hostname by substring.
	 */
	private int backendNameMod;
	
	/**
	 * validate fills each list only when its matching mode is 1; otherwise the list stays empty,
	 * so a mode-1 lookup made before validate finds nothing.
	 */
	public List<String> bTNameList = new ArrayList<String>();
  public List<String> methodNameList = new ArrayList<String>();
	public List<String> backendNameList = new ArrayList<String>();
	
	/**
	 * Entered in seconds. validate converts these in place to milliseconds for the three delay
	 * havoc types, and from then on the phase getters and delay methods treat them as
	 * milliseconds.
	 */
	private long shootUpDuration;
	private long stableDuration;
	private long tumbleDuration;
	/**
	 * Length of one ramp step in milliseconds. The ramp delay changes only once per step, which
	 * gives a staircase rather than a smooth curve.
	 */
	private long stepDuration = 1000;
	private int cpuUtilizationMod;
	private int cpuUtilizationPercentage;
	private int cpuUtilizationCore;
	
	private static final int HAVOC_LOG_LEVEL = 0;
	/**
	 * Static, so a single value is shared by every request bean.
	 */
	private static int enableHavocLogs = 0;
	
	/**
	 * Defaults checked by validate for Thread_Leak: the thread count and the sleep time must stay
	 * above zero, and the creation rate must be zero or more.
	 */
	private int numberOfThreads = 1000;
	private int threadCreationRatePerSec;
	private long threadSleepTimeInMS = 100;
	private boolean isoutofMemory = false;

	//This variables are added for jvmkill havoc 
	private int customExitCode = 0;
	/**
	 * For JVM_Kill, validate accepts only 0 or 1 here.
	 */
	private int methodEntryOrExit = 0;
	/**
	 * For JVM_Kill, a value outside 1 to 4 is not rejected; validate resets it to 1.
	 */
	private int killApplication;
	/**
	 * Must be positive for JVM_Kill, or validate fails.
	 */
	private long latencyInSec = 0;
  /**
   * Cached results of the phase getters below. Each getter overwrites its field on every read, so
   * a value stored through a setter does not survive the next get.
   */
  private long stableStartTime; 
  private long stableDurationEndTime;
  private long tumbleDownStartTime;
  private long tumbleDownEndTime;
  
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
	public int getNumberOfThreads() {
		return numberOfThreads;
	}
	public void setNumberOfThreads(int numberOfThreads) {
		this.numberOfThreads = numberOfThreads;
	}
	public int getThreadCreationRatePerSec() {
		return threadCreationRatePerSec;
	}
	public void setThreadCreationRatePerSec(int threadCreationRatePerSec) {
		this.threadCreationRatePerSec = threadCreationRatePerSec;
	}
	public long getThreadSleepTimeInMS() {
		return threadSleepTimeInMS;
	}
	public void setThreadSleepTimeInMS(long threadSleepTimeInMS) {
		this.threadSleepTimeInMS = threadSleepTimeInMS;
	}
	
	public boolean getIsoutofMemory() {
		return isoutofMemory;
	}
	public void setIsoutofMemory(boolean isoutofMemory) {
		this.isoutofMemory = isoutofMemory;
	}
	  
	public int getCustomExitCode() {
		return customExitCode;
	}
	public void setCustomExitCode(int customExitCode) {
		this.customExitCode = customExitCode;
	}
	public int getmethodEntryOrExit() {
		return methodEntryOrExit;
	}
	
	public void setmethodEntryOrExit(int methodEntryOrExit) {
		this.methodEntryOrExit = methodEntryOrExit;
	}
	
	public int getKillApplication() {
		return killApplication;
	}
	
	public void setKillApplication(int killApplication) {
		this.killApplication = killApplication;
	}
	
	public long getLatencyInSec() {
		return latencyInSec;
	}
	public void setLatencyInSec(long latencyInSec) {
		this.latencyInSec = latencyInSec;
	}

	@Override
	public String toString() {
		return "NDNetHavocRequestBean [enable=" + enable + ", havocType=" + havocType + ", bTName=" + bTName
				+ ", uRL=" + uRL + ", methodFQM=" + methodFQM + ", delayInSec=" + delayInSec + ", threshOld="
				+ threshOld + ", protocol=" + protocol + ", hostname=" + hostname + ", port=" + port + ", leaksINMB="
				+ leaksINMB + ", percentageCPU=" + percentageCPU + ", totalDurationInSec=" + totalDurationInSec
				+ ", startTime=" + startTime + ", backendName=" + backendName
				+ " bTNameList : "+Arrays.toString(bTNameList.toArray())+" backendNameList : "+Arrays.toString(backendNameList.toArray())
				+ " methodNameList : "+Arrays.toString(methodNameList.toArray())
				+ ", memoryLeaksInSec=" + memoryLeaksInSec + ", NHMID=" + NHMID+ ", memoryLeaks=" + memoryLeaks
				 + ", invocationCount=" + invocationCount
				+ ", bTNameMode=" + bTNameMode + ", methodMod=" + methodMod + ", backendNameMod=" + backendNameMod
				+ ", shootUpDuration=" + shootUpDuration + ", stableDuration=" + stableDuration + ", tumbleDuration="
				+ tumbleDuration + ", cpuUtilizationMod=" + cpuUtilizationMod + ", cpuUtilizationPercentage="
				+ cpuUtilizationPercentage + ", cpuUtilizationCore=" + cpuUtilizationCore + ", numberOfThreads="
				+ numberOfThreads + ", threadCreationRatePerSec=" + threadCreationRatePerSec
				+ ", threadSleepTimeInMS=" + threadSleepTimeInMS + "]";
	}
	/**
	 * Plain holder of a count, a percentage and a running count. Because it is a non-static inner
	 * class, each instance needs an enclosing request bean. In this class it is only stored and
	 * printed.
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
			return "HavocThreshOld [count=" + count + ", percentage=" + percentage + ", currentcount=" + currentcount
					+ "]";
		}
		
	}
	  
	
	/**
	 * Runs the checks in a fixed order and returns at the first failure, with success false and a
	 * message; success is true only when every check passes. A failure late in the chain leaves
	 * the bean partly updated: the name lists are already filled, and for JVM_Kill killApplication
	 * may already have been reset.
	 */
	public NDResponse validate() {
		NDResponse res = new NDResponse();
		
		// Any havocType outside 0 to 10 fails before any other field is looked at.
		if (havocType < 0 || havocType > 10) {
			
			if (NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate | HavocType < 0  && HavocType > 10 condition = true");
			res.setErrorMsg(" Invalid Havoc Type ");
			res.setSuccess(false);
			return res;
		}
		// Inbound types need at least one target: a null bTName is accepted while uRL is set, and
		// the other way round.
		if ((havocType == NDNetHavocMonitor.HavocType.InBoundService_Delay.getValue() || havocType == NDNetHavocMonitor.HavocType.InBoundService_Failure.getValue()) && (bTName == null && uRL == null)) {
			
			if (NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate | HavocType==1 || HavocType==2) && BTName.isEmpty()=true");
			res.setSuccess(false);
			res.setErrorMsg(" Incorrect Json For HavocType InBoundService_Delay OR InBoundService_Failure when bTName and uRL is null. ");
			return res;
		}
		
		// Only negative durations fail here. A zero duration passes, and its phase is then skipped
		// by getDelayAtCurrentInstant.
		if ((havocType == NDNetHavocMonitor.HavocType.InBoundService_Delay.getValue() || havocType == NDNetHavocMonitor.HavocType.OutBoundService_Delay.getValue() || havocType == NDNetHavocMonitor.HavocType.MethodCall_Delay.getValue()) && (shootUpDuration < 0 || tumbleDuration < 0 || stableDuration < 0)) {
			
			res.setSuccess(false);
			res.setErrorMsg(" Incorrect Json For HavocType InBoundService_Delay OR OutBoundService_Delay OR MethodCall_Delay when shootUpDuration < 0 OR tumbleDuration < 0 OR stableDuration < 0. ");
			return res;
		}
		
		// Outbound types need backendName or hostname to be non-null.
		if ((havocType == NDNetHavocMonitor.HavocType.OutBoundService_Delay.getValue() || havocType == NDNetHavocMonitor.HavocType.OutBoundService_Failure.getValue()) &&(backendName == null && hostname == null)) {
			
			if (NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "(HavocType==3 || HavocType==4 ) ||  BackendName.isEmpty()) = true");
			res.setSuccess(false);
			res.setErrorMsg(" Incorrect Json For HavocType OutBoundService_Delay OR OutBoundService_Failure when backendName and hostname is null. ");
			return res;
		}
		
		// Method types reject a methodFQM that is null or contains only blanks.
		if ((havocType == NDNetHavocMonitor.HavocType.MethodCall_Delay.getValue() || havocType == NDNetHavocMonitor.HavocType.MethodCall_Failure.getValue()) && ((methodFQM == null || methodFQM.trim().isEmpty()))) {
			
			if (NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate | HavocType==5 || HavocType==6 || HavocType==6 )&& MethodFQM.isEmpty() = true");
			res.setSuccess(false);
			res.setErrorMsg(" Incorrect Json For HavocType MethodCall_Delay OR MethodCall_Failure when methodFQM is null OR Empty. ");
			return res;
		}
		
		// NHMID is required whatever the havoc type.
		if (NHMID == null || NHMID.trim().isEmpty() ) {
			
			if (NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate |NHMID.isEmpty() = true");
			res.setSuccess(false);
			res.setErrorMsg(" Incorrect Json For NHMID null OR Empty. ");
			return res;
		}
		
		//If bTName mode is '0 or 1 or 2' then bTName can not be empty. Otherwise this is a incorrect Json.
		if ((bTNameMode == 0 ||  bTNameMode == 1 || bTNameMode == 2) && (bTName != null && bTName.trim().isEmpty())) {
			
			res.setSuccess(false);
			res.setErrorMsg(" Incorrect Json For bTNameMode when bTName is Empty. ");
			return res;
		}
		
		//If bTName mode is '3' then uRL should not  be empty. Otherwise this is a incorrect Json.
		if (bTNameMode == 3 && (uRL != null && uRL.trim().isEmpty())) {
			
			res.setSuccess(false);
			res.setErrorMsg(" Incorrect Json For bTNameMode when uRL is Empty. ");
			return res;
		}
		
		// Like the bTName check, this catches only a blank backendName; a null one is caught only
		// by the type-specific checks above.
		if ((backendNameMod == 0 ||  backendNameMod == 1 || backendNameMod == 2) && (backendName != null && backendName.trim().isEmpty())) {
			
			res.setSuccess(false);
			res.setErrorMsg(" Incorrect Json For backendNameMod when backendName is Empty. ");
			return res;
		}
		
		if (backendNameMod == 3 && (hostname != null && hostname.trim().isEmpty())) {
			
			res.setSuccess(false);
			res.setErrorMsg(" Incorrect Json For backendNameMod hostname is Empty. ");
			return res;
		}
	
// Mode 1 means a colon-separated list, so "a: b" becomes ["a","b"] after trimming. Nothing clears
// the list first, so each call to validate appends entries again. A null bTName in mode 1 is
// rejected here, because the empty check above skips null.
if (bTNameMode == 1) {
    if (bTName == null) {
        res.setSuccess(false);
        res.setErrorMsg(" Incorrect Json For bTNameMode when bTName is null. ");
        return res;
    }
    String[] btNames = bTName.split(":");
    for(String bt : btNames)
    	bTNameList.add(bt.trim());
}

	
	// Uses the same colon splitting as bTName, for backend names in mode 1, so "db1:db2" becomes
	// ["db1","db2"].
	if (backendNameMod == 1){
		String backendNames[] = backendName.split(":");
		for(String name: backendNames)
			backendNameList.add(name.trim());
	}

	
	// Method names in mode 1 get the same colon splitting, after a null methodFQM is rejected.
	if (methodMod == 1){
		if (methodFQM == null) {
			res.setSuccess(false);
			res.setErrorMsg(" Incorrect Json For methodMod when methodFQM is null. ");
			return res;
		}
		String methodFQMNames[] = methodFQM.split(":");
		for(String name: methodFQMNames)
			methodNameList.add(name.trim());
	}

  // The percentage is out of range when it is below 0 or above 100.
  if (havocType == NDNetHavocMonitor.HavocType.Cpu_Utilization.getValue() && (cpuUtilizationPercentage < 0 || cpuUtilizationPercentage > 100 ) && (shootUpDuration <= 0 && tumbleDuration <= 0 && stableDuration <= 0) ) {
    res.setSuccess(false);
    res.setErrorMsg(" Incorrect Json For havocType Cpu_Utilization when cpuUtilizationPercentage is less than 0 and greater than 100 and shootUpDuration is less than or equql with 0 and tumbleDuration is less than or equql with 0 and stableDuration is less than or equal with 0. ");
    return res;
}

	//If Thread havoc type is also selected than this parameter is required
	  if (havocType == NDNetHavocMonitor.HavocType.Thread_Leak.getValue() && enable == 1 && (numberOfThreads <= 0 || threadCreationRatePerSec < 0 || threadSleepTimeInMS <= 0)) {
		  res.setSuccess(false);
		  res.setErrorMsg(" Incorrect Json For havocType Thread_Leak. ");
		  return res;
	  }
	  
	  //This parameter is required for jvmkill havoc type
	   if (havocType == NDNetHavocMonitor.HavocType.JVM_Kill.getValue()) {
	    if(customExitCode < 0) {
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate  | customExitCode value can not be less then 1, customExitCode " + customExitCode);
		    res.setSuccess(false);
		    res.setErrorMsg(" Incorrect Json For havocType JVM_Kill when customExitCode is less than 0. ");
		    return res;  
	    }else if(methodEntryOrExit != 0 && methodEntryOrExit != 1) {
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate | value of methodEntryOrExit can be 0 or 1 , methodEntryOrExit " + methodEntryOrExit);
		    res.setSuccess(false);
		    res.setErrorMsg(" Incorrect Json when value of methodEntryOrExit not equal to 0 and 1. ");
		    return res;  
	    }else if (killApplication <= 0 || killApplication > 4){
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate | value of killApplication can not be less then 1 or greater then  4, killApplication  " + killApplication);
	      killApplication = 1;  
	    }
	    // Runs even after killApplication was reset, because this if starts a new chain; a
	    // repaired kill mode can still fail on latency or methodMod.
	    if(latencyInSec <= 0){
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate | latencyInSec value can not be less then 1, latencyInSec " + latencyInSec);
        res.setSuccess(false);
        res.setErrorMsg(" Incorrect Json when value of latencyInSec is less than or equal with 0. ");
        return res;  
      }else if (methodMod < 0 || methodMod > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate | value of methodMod can not be less then 0 or greater then  2, methodMod " + methodMod);
        res.setSuccess(false);
        res.setErrorMsg(" Incorrect Json when value of methodMod is less than 0 or greater than 2. ");
        return res;   
      }
	  }
	   
	  // Converts the ramp durations from seconds to milliseconds for the delay types only, so 2, 5
	  // and 3 become 2000, 5000 and 3000; other types keep their raw values. Each successful call
	  // multiplies again, so the durations are in milliseconds only after exactly one successful
	  // call.
	  if (havocType == NDNetHavocMonitor.HavocType.InBoundService_Delay.getValue() || havocType == NDNetHavocMonitor.HavocType.OutBoundService_Delay.getValue() || havocType == NDNetHavocMonitor.HavocType.MethodCall_Delay.getValue()) {    
      shootUpDuration = shootUpDuration * 1000;
      stableDuration = stableDuration * 1000;
      tumbleDuration = tumbleDuration * 1000;
	  }
	  res.setSuccess(true);
	  // Set only on success, so a rejected request keeps its previous start, which is 0 on a new
	  // bean.
	  startTime = Calendar.getInstance().getTimeInMillis();
	  if (NDSys.getBCITrace() > 3)
		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate |start Time =" + startTime);
	  return res;
	}
	
	/**
	 * Takes the mode and configured names from reqBean but bTNameList from this instance. Mode 1
	 * needs a non-empty list containing the exact name. Modes 0 and 2 accept "ALL" in any letter
	 * case, or a configured bTName contained in the incoming one, so "Check" matches
	 * "CheckoutPage". Mode 3 applies the same test to the URL. Any exception, such as a null
	 * incoming name reaching contains, is logged and gives false.
	 */
	public boolean isMatchedBtName(String bTName, String uRL, NDNetHavocRequestBean reqBean) {
		
	  try {
	    //btNameMode == 1
	    if (reqBean.getbTNameMode() == 1 && bTNameList.size() > 0) {
	      if (bTNameList.contains(bTName))
	        return true;  
	    }
	    
	    //btNameMode == 0 || btNameMode == 2
	    else if (reqBean.getbTNameMode() == 0 || reqBean.getbTNameMode() == 2) {
	      if (reqBean.getbTName() != null && (reqBean.getbTName().toUpperCase().equals("ALL")  || bTName.contains(reqBean.getbTName())))
	        return true;
	    }
	    //btNameMode == 3
	    else if (reqBean.getbTNameMode() == 3) {
	      if (reqBean.getuRL() != null && (reqBean.getuRL().toUpperCase().equals("ALL") || uRL.contains(reqBean.getuRL()))) 
	        return true;
	    }
	  } catch (Exception e) {
	    NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocRequestBean | isMatchedBtName", "", "exception occured due to matching url and Btname:", e);
	    
	  }
	  
	  return false;
	  
	}

/**
 * Unlike the transaction matcher, the three mode tests are separate ifs, so a mode-1 miss still
 * reaches the later tests, which cannot match mode 1. Modes 0 and 2 compare backend names, modes 3
 * and 4 compare host names. A blank incoming value returns false before "ALL" is considered.
 * Exceptions are logged and give false.
 */
public boolean isMatchedBackendName(String backendName, String hostname, int port, NDNetHavocRequestBean reqBean) {
    
    try {
      if (reqBean.getBackendNameMod() == 1 && backendNameList != null && backendNameList.size() > 0) {
        
        if (backendNameList.contains(backendName))
          return true;
      } 
      
      if (reqBean.getBackendNameMod() == 0 || reqBean.getBackendNameMod() == 2) {
        if (backendName == null || backendName.trim().length() == 0) {
          return false;
        }
        
        if (reqBean.getBackendName() != null && (reqBean.getBackendName().toUpperCase().equals("ALL") ||  backendName.contains(reqBean.getBackendName())))
          return true;
      }
      
      if (reqBean.getBackendNameMod() == 3 || reqBean.getBackendNameMod() == 4) {
        if (hostname == null || hostname.trim().length() == 0){
          return false;
        }
        
        if (reqBean.getHostname() != null && (reqBean.getHostname().toUpperCase().equals("ALL") || hostname.contains(reqBean.getHostname())))
          return true;
      }
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocRequestBean | isMatchedBackendName", "", "exception occured due to matching backendName and hostname:", e);
      
    }

    return false;
  }

  /**
   * Replaces null inputs with empty strings so that contains cannot fail on them. Mode 1 accepts
   * when the method name or the display name is an exact entry of methodNameList. Mode 2 accepts
   * when either one contains methodFQM, so "pay" matches "com.shop.payOrder". Any other mode never
   * matches.
   */
  public boolean isMatchedMethodName(String MethodName, NDNetHavocRequestBean reqBean, String displayName){

    try {
      if (displayName == null)
        displayName = "";
      if (MethodName == null)
        MethodName = "";
      
      if (reqBean.getMethodMod() == 1 && methodNameList != null && methodNameList.size() > 0 && (methodNameList.contains(MethodName) || methodNameList.contains(displayName)))
        return true;
      else if (reqBean.getMethodMod() == 2 && reqBean.getMethodFQM() != null && (MethodName.contains(reqBean.getMethodFQM()) || displayName.contains(reqBean.getMethodFQM())))
        return true;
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

	public static int getEnableHavocLogs() {
		return enableHavocLogs;
	}

	public static void setEnableHavocLogs(int enableLogsForHavocLevel) {
		enableHavocLogs = enableLogsForHavocLevel;
	}
	/**
	 * The steady phase starts where ramp-up ends. The result is an offset in milliseconds from
	 * startTime, once validate has converted the durations.
	 */
	public long getStableStartTime() {
		 stableStartTime = this.shootUpDuration; 
		return stableStartTime;
	}
	public void setStableStartTime(long stableStartTime) {
		this.stableStartTime = stableStartTime;
	}
	/**
	 * With ramp-up 2000 and steady 5000 this returns 7000, the offset at which the steady phase
	 * stops.
	 */
	public long getStableDurationEndTime() {
		 stableDurationEndTime = shootUpDuration + stableDuration; 
		return stableDurationEndTime;
	}
	public void setStableDurationEndTime(long stableDurationEndTime) {
		this.stableDurationEndTime = stableDurationEndTime;
	}
  /**
   * Places ramp-down at the end of the run, mixing the total in seconds with the ramp in
   * milliseconds. With totalDurationInSec 10 and tumbleDuration 3000 it returns 10000 - 3000 =
   * 7000.
   */
  public long getTumbleDownStartTime() {
    tumbleDownStartTime = (totalDurationInSec * 1000) - tumbleDuration;
    return tumbleDownStartTime;
  }
  public void setTumbleDownStartTime(long tumbleDownStartTime) {
    this.tumbleDownStartTime = tumbleDownStartTime;
  }
 
  /**
   * Blocks the calling thread for the delay that fits the elapsed time. Phases are tested in the
   * order ramp-up, steady, ramp-down, so an instant on a shared boundary takes the earlier phase.
   * With ramps of 2000, 5000 and 3000 ms and a total of 10 s, elapsed 1500 ramps up, 4000 sleeps
   * the full delay, 8500 ramps down, and 12000 matches nothing, so it is logged and then sleeps
   * the full delay. If no ramp is positive, it sleeps the full delay.
   */
  public static void getDelayAtCurrentInstant(NDNetHavocRequestBean reqBean){
    long currentTime = System.currentTimeMillis();
    try{
      long startTime = reqBean.getStartTime();
      long timeDiff = currentTime - startTime;
        
      // A startTime later than now counts as elapsed 0, which falls in ramp-up whenever ramp-up is
      // positive.
      if(timeDiff < 0)
        timeDiff = 0;    //for first time
      
      /**Check whether shootUpDelay required or not*/
      if((reqBean.shootUpDuration > 0) && (timeDiff <= reqBean.shootUpDuration)){ 
         Thread.sleep(getShootUpDelay(reqBean));
      /**Check whether stableDelay required or not*/ 
      }else if(reqBean.stableDuration > 0 && timeDiff >= reqBean.getStableStartTime() && (timeDiff <= reqBean.getStableDurationEndTime())) {
         Thread.sleep(reqBean.delayInSec);     
      /**Check whether tumbleDelay required or not*/
      }else if(reqBean.tumbleDuration > 0 && timeDiff >= reqBean.getTumbleDownStartTime() && (timeDiff <= reqBean.getTumbleDownEndTime())) { 
         Thread.sleep(getTumbleDelay(reqBean));     
      }else if(reqBean.shootUpDuration > 0 || reqBean.stableDuration > 0 || reqBean.tumbleDuration > 0){ 
        if (NDSys.getEnableBCIErrorlog() > 0) 
          NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocRequestBean", "getDelayAtCurrentInstant", "not able to apply havoc because no condition is matched "+reqBean.toString());
        Thread.sleep(reqBean.delayInSec);      
      }else{
        Thread.sleep(reqBean.delayInSec);
      }
    }catch(Exception e){
      // Restores the interrupt flag so callers still see the interruption after the sleep is cut
      // short. Other exceptions, such as a negative value rejected by Thread.sleep, are only
      // logged, and no delay is applied.
      if (e instanceof InterruptedException)
        Thread.currentThread().interrupt();
      if (NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocRequestBean", "getDelayAtCurrentInstant", "Exception occured in getDelayAtCurrentInstant ", e);
    }
  }
  
  /**
   * Splits the peak delay evenly over shootUpDuration / stepDuration steps and returns the share
   * reached by the current step. With ramp-up 2000 ms, a 1000 ms step and a delay of 4000, each
   * step adds 2000: elapsed 0 to 999 gives 0, 1000 to 1999 gives 2000, and 2000 gives 4000. A
   * ramp-up shorter than one step gives zero steps, the division throws, and the catch returns the
   * full delay.
   */
  public static long getShootUpDelay(NDNetHavocRequestBean reqBean){
    
    int currentStep;
    int timeDiff;
    long shootUpTotalDelay = 0;
    try{
      long shootUpSteps = reqBean.shootUpDuration / reqBean.stepDuration;    //totalShootUpDuration / sleep duration i.e. stepDuration
      long delayPerShootUpStep = reqBean.getDelayInSec() / shootUpSteps;
      long currentTime = System.currentTimeMillis();
         
      long startTime = reqBean.getStartTime();
      timeDiff = (int)(currentTime - startTime);
     
      currentStep = (int)(timeDiff / reqBean.stepDuration);
      shootUpTotalDelay = (int)(currentStep * delayPerShootUpStep);
      if (NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | getShootUpDelay Method called "+"  shootUpTotalDelay value = "+shootUpTotalDelay);
    }catch(Exception e){
      if (NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocRequestBean", "getShootUpDelay", "Exception occured in getShootUpDelay ", e);
      shootUpTotalDelay = reqBean.getDelayInSec();
    }
      return shootUpTotalDelay;
  }
  
  /**
   * Runs ramp-up in reverse, measured from the start of the last tumbleDuration milliseconds of
   * the run. With a total of 10 s, tumble 3000 ms and delay 3000, there are 3 steps of 1000.
   * Ramp-down begins 7000 ms after startTime; at 8500 ms the step is 1, giving 3000 - 1000 = 2000,
   * and at the end step 3 gives 0. A ramp-down shorter than one step also falls back to the full
   * delay through the catch.
   */
  public static long getTumbleDelay(NDNetHavocRequestBean reqBean){
    long tumbleDownTotalDelay = 0;
    long tumbleAtParticularStep = 0;
     
    try{ 
      long tumbleSteps = reqBean.getTumbleDuration() / reqBean.stepDuration;    //totalTumbleDuration / sleep duartion i.e. stepDuration
      long delayPerTumbleStep = reqBean.getDelayInSec() / tumbleSteps;
     
      long startTime = reqBean.getStartTime();
      long havocEndTime = startTime + (reqBean.totalDurationInSec * 1000);     
      long tumbleStartTime = havocEndTime - reqBean.getTumbleDuration();
      long currentTumbleDownStep = (System.currentTimeMillis() - tumbleStartTime ) / reqBean.stepDuration;
      tumbleAtParticularStep = currentTumbleDownStep * delayPerTumbleStep;
      tumbleDownTotalDelay = reqBean.getDelayInSec() - tumbleAtParticularStep;
      if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | getTumbleDelay Method called "+"  tumbleDownTotalDelay value = " + tumbleDownTotalDelay);
    }catch(Exception e){
      if (NDSys.getEnableBCIErrorlog() > 0)
      NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocRequestBean", "getTumbleDelay", "Exception occured in getTumbleDelay ", e);
      tumbleDownTotalDelay = reqBean.getDelayInSec();
    } 
    return tumbleDownTotalDelay;
 }
  
  /**
   * Reads the tumbleDownStartTime field instead of recomputing it, so the result is correct only
   * after getTumbleDownStartTime has run. On a new bean it returns just tumbleDuration.
   */
  public long getTumbleDownEndTime() {
    tumbleDownEndTime = tumbleDownStartTime + tumbleDuration;
    return tumbleDownEndTime;
  }
  public void setTumbleDownEndTime(long tumbleDownEndTime) {
    this.tumbleDownEndTime = tumbleDownEndTime;
  }
 
	
}
