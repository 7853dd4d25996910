package com.dorrerio.ndutils;

import com.dorrerio.commons.messages.NDMessageHeader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds the settings of one havoc request and checks them in validate(). Each instance keeps its
 * own name lists, which validate() reloads every time it runs.
 */
public class NDNetHavocRequestBean
{
	 
     /**
      * Defaults to 1, so a request is enabled unless it is set otherwise.
      */
     private int enable = 1;  //enable means run havoc
     private int havocType ;
     private String bTName ;
     private String uRL;
     private String methodFQM;
     private long delayInSec;
     private HavocThreshOld  threshOld ;
     private String protocol;
     private String hostname;
     private String port;
     private long leaksINMB;
     private int percentageCPU;
     private long totalDurationInSec;
     /**
      * Stays 0 until validate() passes every check.
      */
     private long startTime;//set in millis when the request is validated
     private String backendName;
     private long memoryLeaksInSec;
     private String NHMID;
     private  NDMessageHeader header;
     
     public ArrayList<NDNetHavocMonitor.MyObject> memoryLeaks = new ArrayList<NDNetHavocMonitor.MyObject>();
     private String customException;
     private int invocationCount;
     private int bTNameMode;//0, 2 - contains (or "ALL"), 1 - ':' separated list, 3 - url contains (or "ALL")
     private int methodMod;//1 - ':' separated list, 2 - contains
     private int backendNameMod;//0, 2 - contains (or "ALL"), 1 - ':' separated list, 3, 4 - hostname contains (or "ALL")
    
   //names loaded from ':' separated lists
     public List<String> bTNameList = new ArrayList<String>();
     public List<String> methodNameList = new ArrayList<String>();
     public List<String> backendNameList = new ArrayList<String>();

    /************************************************************************************************************************************************/
    //threshold holding count, percentage and current count
	class HavocThreshOld
	{
	  private int count;
	  private int percentage;
	  private int currentcount;
      
	  public HavocThreshOld()
	  {
	  }
	  
	  public int getCount() 
	  { 
		  return count;
	  }
	  public void setCount(int count) 
	  {
		  this.count = count;
	  }
	  public int getPercentage() 
	  { 
		  return percentage; 
	  }
	  public void setPercentage(int percentage) 
	  {
		  this.percentage = percentage;
	  }
	  
	  public int getCurrentcount()
	  {
		  return currentcount;
	  }
	  public void setCurrentcount(int currentcount)
	  {
		  this.currentcount = currentcount;
	  }
	
	  
	  @Override
		public String toString()
		{
		  return "HavocThreshOld [count=" + count + ", percentage=" + percentage + ", currentcount=" + currentcount + "]";
		}

	  
	}//end class
	/************************************************************************************************************************************************/		
	//Setter and Getter of each variable 
	
	public int getEnable()
	{
		return enable;
	}
	public void setEnable(int enable)
	{
		this.enable = enable;
	}
	public int getHavocType() 
	{
		return havocType;
	}
	public void setHavocType(int havocType)
	{
		this.havocType = havocType;
	}
	public String getbTName()
	{
		return bTName;
	}
	public void setbTName(String bTName)
	{
		this.bTName = bTName;
	}
	public String getMethodFQM()
	{
		return methodFQM;
	}
	public void setMethodFQM(String methodFQM) 
	{
		this.methodFQM = methodFQM;
	}
	public long getDelayInSec()
	{
		return delayInSec;
	}
	public void setDelayInSec(long delayInSec) 
	{
		this.delayInSec = delayInSec;
	}
	public HavocThreshOld getThreshOld()
	{
		return threshOld;
	}
	public void setThreshOld(HavocThreshOld threshOld)
	{
		this.threshOld = threshOld;
	}
	public String getProtocol()
	{
		return protocol;
	}
	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}
	public String getHostname()
	{
		return hostname;
	}
	public void setHostname(String hostname) 
	{
		this.hostname = hostname;
	}
	public String getPort() 
	{
		return port;
	}
	public void setPort(String port) 
	{
		this.port = port;
	}
	
	public long getLeaksINMB()
	{
		return leaksINMB;
	}
	public void setLeaksINMB(long leaksINMB) 
	{
		this.leaksINMB = leaksINMB;
	}
	public int getPercentageCPU() 
	{
		return percentageCPU;
	}
	public void setPercentageCPU(int percentageCPU)
	{
		this.percentageCPU = percentageCPU;
	}
	public long getTotalDurationInSec() 
	{
		return totalDurationInSec;
	}
	public void setTotalDurationInSec(long totalDurationInSec)
	{
		this.totalDurationInSec = totalDurationInSec;
	}
	
	public long getStartTime()
	{
		return startTime;
	}
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}
	
	
	public String getBackendName()
	{
		return backendName;
	}
	public void setBackendName(String backendName)
	{
		this.backendName = backendName;
	}
	
	
	@Override
	public String toString()
	{
		return "NDNetHavocRequestBean [enable=" +enable + ", havocType=" + havocType + ", bTName=" + bTName + ", methodFQM=" + methodFQM + ", delayInSec=" + delayInSec + ", threshOld=" + threshOld + 
				", protocol=" + protocol + ", hostname=" + hostname + ", port=" + port + ", leaksINMB=" + leaksINMB + ", percentageCPU=" + percentageCPU + ", totalDurationInSec=" +totalDurationInSec  + ", startTime=" + startTime + ", backendName=" + backendName + "]";
	}

	
	/***
	 * This method checks the validation of the havoc request and loads the ':' separated name lists
	 * @return true/false
	 */
	public boolean validate()
	{
		boolean isvalid = false;
		// Only types 0 to 9 inclusive are accepted, and this runs before any per-type check.
		if(havocType < 0 || havocType >9)
		{
			if(NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate | HavocType < 0  && HavocType > 9 condition = true");
			return false;
		}
			
		
		// Checks run in order and the first failing one returns false. Inbound types need bTName
		// or uRL to be non-null, outbound types need backendName or hostname, and method types
		// need a non-blank methodFQM. NHMID is required for every type, and any name that is set
		// must not be blank.
		if((havocType == NDNetHavocMonitor.HavocType.InBoundService_Delay.getValue() || havocType == NDNetHavocMonitor.HavocType.InBoundService_Failure.getValue())
				&& bTName == null && uRL == null)
		{
			if(NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate | HavocType==1 || HavocType==2" + ") && " + "BTName.isEmpty()=true");
			return false;
		}
		
		else if((havocType == NDNetHavocMonitor.HavocType.OutBoundService_Delay.getValue()|| havocType == NDNetHavocMonitor.HavocType.OutBoundService_Failure.getValue()) &&
				 backendName == null && hostname == null)
		{
			if(NDSys.getBCITrace()  > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "(" + "HavocType==3" + " || "+ "HavocType==4" + " ) " + "||  BackendName.isEmpty()) = true");
			return false;
		}
		else if ( ( havocType == NDNetHavocMonitor.HavocType.MethodCall_Delay.getValue()|| havocType == NDNetHavocMonitor.HavocType.MethodCall_Failure.getValue()) && 
				(methodFQM == null || methodFQM.trim().isEmpty()))
		{
			if(NDSys.getBCITrace()  > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate | " + "HavocType==5" + " || "+ "HavocType==6" + " || "+ "HavocType==6" + " )" + "&& " + "MethodFQM.isEmpty()" + " = true");
			return false;
		}
		else if(NHMID == null || NHMID.trim().isEmpty())
		{
			if(NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate |NHMID.isEmpty()" + " = true");
			return false;
		}
		else if(bTName != null && bTName.trim().isEmpty())
		  return false;
		else if(uRL != null && uRL.trim().isEmpty())
		  return false;
		else if(backendName != null && backendName.trim().isEmpty())
		  return false;
		else if(hostname != null && hostname.trim().isEmpty())
		  return false;
		
		//load multi match names
		bTNameList.clear();
		backendNameList.clear();
		methodNameList.clear();
		if(bTNameMode == 1)
		{
			if(bTName == null)
				return false;
			// Mode 1 splits on ':' and trims each part, so "Login : Cart" adds "Login" and "Cart".
			// "a::b" also adds an empty name, and trailing separators add nothing.
			String[] btNames = bTName.split(":");
	        for(String bt : btNames)
	        	bTNameList.add(bt.trim());
		}
		// Same splitting as for BT names, into this request's backend list.
		if(backendNameMod == 1)
		{
		  String[] backendNames = backendName.split(":");
		  for(String name : backendNames)
     	  backendNameList.add(name.trim());
		}
		// Same splitting as for BT names, into this request's method list.
		if(methodMod == 1)
		{
		  if(methodFQM == null)
		    return false;
		  String[] methodFQMNames = methodFQM.split(":");
		  for(String name : methodFQMNames)
		  methodNameList.add(name.trim());
		}
		
	    isvalid = true;
	    // Recorded in epoch millis only after the checks and list loading have completed.
	    startTime = Calendar.getInstance().getTimeInMillis();
	    if(NDSys.getBCITrace()  > 3)
	    	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDNetHavocRequestBean | validate |start Time =" + startTime);
		return isvalid;
	}
	
	/*
	 * bTNameMode 1 checks the BT name list, 0 and 2 check contains (or "ALL"),
	 * 3 checks the url contains (or "ALL")
	 */
	 public static boolean isMatchedBtName(String bTName,String uRL,NDNetHavocRequestBean reqBean)
	 {
		 // Mode 1 needs an exact match in the request's list. Modes 0 and 2 match when the request's
		 // bTName is a case-sensitive substring of the given name, and modes 0 and 2 also match
		 // everything when the request value is "ALL" in any letter case. Mode 3 does the same
		 // with the URL. Other modes return false. An exception, such as a null name argument
		 // reaching contains(), is logged and gives false.
		 try
		 {
			 //check whether name is BT Name is exists in BT Name List
			 if(reqBean.getbTNameMode() == 1 && reqBean.bTNameList.size() > 0 && reqBean.bTNameList.contains(bTName))
			 {
				 return true;
			 }
			 else if((reqBean.getbTNameMode() == 0 || reqBean.getbTNameMode() == 2) && reqBean.getbTName() != null && (reqBean.getbTName().toUpperCase().equals("ALL") || bTName.contains(reqBean.getbTName())))
			 {
				 return true;
			 }	
			 else if(reqBean.getbTNameMode() == 3 &&  reqBean.getuRL() != null && (reqBean.getuRL().toUpperCase().equals("ALL") || uRL.contains(reqBean.getuRL())))
			 {
				 return true;
			 }
			 else 
				 return false;
		 }
		 catch(Exception e)
		 {
			  NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocRequestBean | isMatchedBtName", "", "exception occured due to matching url and Btname:", e);
			 return false;
		 }
	 }
	 
	 /*
	  * backendNameMod 1 checks the backend name list, 0 and 2 check contains (or "ALL"),
	  * 3 and 4 check the hostname contains (or "ALL")
	  */
	 public static boolean isMatchedBackendName(String backendName,String hostname,int port, NDNetHavocRequestBean reqBean)
	 {
		 // Modes 0 and 2 return false for a null or blank backendName. When they find no match,
		 // the mode 3/4 block is skipped and the result is false. Modes 3 and 4 test the hostname
		 // the same way, with "ALL" matched ignoring case. The port argument is not read.
		 try
		 {
			 //check whether name  exists in BackendName  List
			 if(reqBean.getBackendNameMod() == 1 && reqBean.backendNameList != null && reqBean.backendNameList.size() > 0 && reqBean.backendNameList.contains(backendName))
			 {
				 return true;
			 }
			 else if(reqBean.getBackendNameMod() == 0 || reqBean.getBackendNameMod() == 2)
			 {
			 //compare name
				 if(backendName == null || backendName.trim().length() == 0 )
				 {
					return false;		 
				 }
				 else if(reqBean.getBackendName() != null && (reqBean.getBackendName().toUpperCase().equals("ALL") ||backendName.contains(reqBean.getBackendName())))
				 {
					return true;
				 }
			  }
			  	
			 if(reqBean.getBackendNameMod() == 3 || reqBean.getBackendNameMod() == 4)
			 {
			   if(hostname == null || hostname.trim().length() == 0)
				  return false;
			   else if(reqBean.getHostname() != null && (reqBean.getHostname().toUpperCase().equals("ALL")||hostname.contains(reqBean.getHostname())))
			      return true;	 
				else
				  return false;
			 }
			 return false; 	 	   
		 }
		 catch(Exception e)
		 {
			 NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocRequestBean | isMatchedBackendName", "", "exception occured due to matching backendName and hostname:", e);
			 return false;
		 }
	 }
	 /*
	  * methodMod 1 checks the method name list, 2 checks contains
	  */
	 public static boolean isMatchedMethodName(String MethodName, NDNetHavocRequestBean reqBean)
	 {
		 try
		 {
		   // A null name is treated as "", so mode 1 matches it only if the list holds an empty
		   // name. Mode 2 matches it only if methodFQM is empty.
		   if(MethodName == null)
			 MethodName = "";
			 
		   if(reqBean.getMethodMod() == 1 && reqBean.methodNameList != null && reqBean.methodNameList.size() > 0 && reqBean.methodNameList.contains(MethodName))
		   {
			 return true;
		   }
	       else if(reqBean.getMethodMod() == 2 && reqBean.getMethodFQM() != null && MethodName.contains(reqBean.getMethodFQM()))
		   {
		     return true;
		   }
		   return false;
		 }
		 catch(Exception e)
		 {
			  NDListener.logBCIError(Server.TestRunIDValue, "NDNetHavocRequestBean | isMatchedMethodName", "", "exception occured due to matching MethodName", e);
			 return false;
		 }
	 }

	public long getMemoryLeaksInSec()
	{
		return memoryLeaksInSec;
	}

	public void setMemoryLeaksInSec(long memoryLeaksInSec) 
	{
		this.memoryLeaksInSec = memoryLeaksInSec;
	}

	public String getuRL()
	{
		return uRL;
	}
	public void setuRL(String uRL)
	{
		this.uRL = uRL;
	}

	
	public NDMessageHeader getHeader()
	{
		return header;
	}

	public void setHeader(NDMessageHeader header) {
		this.header = header;
	}
	
    public String getNHMID()
	{
		return NHMID;
	}

	public void setNHMID(String nHMID)
	{
		NHMID = nHMID;
	}
    
    
    public int getInvocationCount() 
	{
		return invocationCount;
	}

	public void setInvocationCount(int invocationCount) 
	{
		this.invocationCount = invocationCount;
	}

	public String getCustomException()
	{
		return customException;
	}

	public void setCustomException(String customException)
	{
		this.customException = customException;
	}

	public int getbTNameMode()
	{
		return bTNameMode;
	}

	public void setbTNameMode(int bTNameMode)
	{
		this.bTNameMode = bTNameMode;
	}

	public int getMethodMod() 
	{
		return methodMod;
	}

	public void setMethodMod(int methodMod) 
	{
		this.methodMod = methodMod;
	}

	public int getBackendNameMod()
	{
		return backendNameMod;
	}

	public void setBackendNameMod(int backendNameMod) 
	{
		this.backendNameMod = backendNameMod;
	}
	
		
}
