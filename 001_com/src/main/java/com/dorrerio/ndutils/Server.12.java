package com.dorrerio.ndutils;
import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.google.gson.JsonObject;
import com.dorrerio.commons.google.gson.JsonParser;
import com.dorrerio.commons.monitors.jmxmon.monitors.NDMonitorManager;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public class Server implements Runnable {
	static NDMonitorManager ndMonitorManager = null;
	public Thread serverThread = null;
	static ArrayList<String> PreviousInstrumentProfileInfoList = new ArrayList<String>();              // Names of the instrumentation profiles already requested
	private boolean CheckNumberOfFilesAskedInstrumentFilesFlag = false;          // When true, requested profile names are not added to the list
	public static String TestRunIDValue = "NA";         //to storing testrunid
	public static boolean stopDumpingStackTrace = false;
	public static String ndFlowpathMasks = "NA";
	public static Connection connection;
	
    /**
     * Returns a new array whose extra slots hold null. For example, length 3 with incBy 2 gives 5
     * slots with the last two null.
     */
    private String[] increaseArraySize(String[] str, int incBy) {
        String temp[] = new String[str.length + incBy];
        for(int i = 0; i < str.length; i++) {
            temp[i] = str[i];
        }
        return temp;
    }
    
    private void parseAndUpdateInNDSettings(String [] ndSetting, String [] ndSettingFileContent) {
    	String ndSettingFile = ndSetting[0];//getting ndSettingFile
    	NDListener.logBCITrace(TestRunIDValue, "", "", "Mode of writing ndsettings: " + ndSetting[1]);
    	// The file is rewritten only when the listener port was set at startup, the mode is "1"
    	// and the servers are not in cluster mode. Otherwise the lines are only applied in memory.
    	if(NDControlConnModel.isndlPortAtStartUp && ndSetting[1].equals("1") && !NDSettings.ndBCISettings.getNdcServers().isClusterMode()) {
			try {
				 // FileWriter truncates the file, so the whole content is rebuilt in order: the
				 // given lines, then the unresolved tags and attributes, then the stored extra
				 // settings.
				 FileWriter fWriter = new FileWriter(ndSettingFile);
				 for(String str: ndSettingFileContent) {
						if(str != null) {
							parseAndUpdateInMemory(str, ndSetting[1]);
							  fWriter.write(str);
							  fWriter.write("\n");
						}
					}
				if(!NDBCISettings.getUnresolvedTags().equals("NA")) {
						// This exact tag value is written as an empty "tags=" line instead of
						// being kept.
						if(NDBCISettings.getUnresolvedTags().equals("Technology=inline:JAVA")) {
							fWriter.write("tags=");
							 fWriter.write("\n"); 
						} else {
							fWriter.write("tags="+ NDBCISettings.getUnresolvedTags());
							 fWriter.write("\n");
						}
			     } 
				if(!NDBCISettings.getUnresolvedAttributes().equals("NA")) {
						fWriter.write("attributes=" + NDBCISettings.getUnresolvedAttributes());
						fWriter.write("\n"); 
				}
				if(NDSettings.ndBCISettings.getNdSettingFileContent().size() != 0) {
					for (String str: NDSettings.ndBCISettings.getNdSettingFileContent()) {
						fWriter.write(str);
						fWriter.write("\n"); 
					}
	            }
				fWriter.flush();
				fWriter.close();
			   } catch (IOException e) {
					e.printStackTrace();
			   }
    	   } else {
    		   // Unlike the file branch, null entries are not skipped here, so
    		   // parseAndUpdateInMemory receives them as well.
    		   for(String str: ndSettingFileContent) {
    			   parseAndUpdateInMemory(str, ndSetting[1]);
    		   }
           }
  }
    
 public String checkForIPData(String cltMsg)   //In this function if instrument profile is not present in list than it add it in list.
 {
	try
	{
	  // Profile names match without regard to case. A name already in the list gets "NA", meaning
	  // nothing is requested again, and a new name triggers a send request.
	  if(PreviousInstrumentProfileInfoList.size() == 0)
      { 
         // When the flag is set, names are never recorded, so every call with a non-empty list
         // returns a send request unless the name is already listed.
         if(!CheckNumberOfFilesAskedInstrumentFilesFlag)
		  PreviousInstrumentProfileInfoList.add(cltMsg);  // cltMsg is name of instrumentProfile which NS wants.
		 return "nd_control_req:action=send_instrumentation_profile";
	  }
	  else
	  {
		 boolean AlreadyHaveInstrProf= false;
		 for(int i=0;i < PreviousInstrumentProfileInfoList.size(); i++)
		 {
			if(PreviousInstrumentProfileInfoList.get(i).toString().equalsIgnoreCase(cltMsg))
			{
			   AlreadyHaveInstrProf = true;
			   break;
			}
		 }	
		if(AlreadyHaveInstrProf)
		{
                return "NA";
		}
		else
	    {
			if(!CheckNumberOfFilesAskedInstrumentFilesFlag)
			  PreviousInstrumentProfileInfoList.add(cltMsg);
	
			return "nd_control_req:action=send_instrumentation_profile";
		}				 
	  }
	}
	catch(Exception ex)
   {
	   if(NDSys.getEnableBCIErrorlog() > 0)
		   NDListener.logBCIError(TestRunIDValue, "Server", "checkForIPData", "Exception occured due to adding profile in list ", ex);
	   return "NA";
   }
  }
 
	public void setServerThread(Thread serverThread) {
		this.serverThread = serverThread;
	}

	public void closeSocket() {
		try {
			// The connection is shared and static, so closing it here affects every Server
			// instance.
			if (connection != null) {
				connection.closeConnection();
			}
		} catch (Exception ex) {
			NDListener.logBCIError(TestRunIDValue, "Server", "closeSocket", "Exception occured.", ex);
		}
	}

	// Setting clientSocket reference in server; does nothing
	public void setClientSocket(Socket clientSocket, NDListener ndListener) {
	}

	// Run-time variant; does nothing
	public void setClientSocket(Socket clientSocket, NDListener ndListener, Boolean startAtRunTime,
			String startInstAtRunTimeFromSameNDC) {
	}

	public void stopAllDataConnectionsWithOutSendingAnyResponse() {
		try {
			    // Shutdown order: stop stack dumping, the auto sensor, the data socket and the
			    // app-log handler first. Then reset and drop the monitor manager so a later start
			    // creates a fresh one, and finally check connections without sending an
			    // acknowledgement.
			    stopDumpingStackTrace = true;
			    NDSys.stopAutoSensor();
			    NDSys.closeDataSocket();
			    NDSys.stopNDAppLogHandler();  // Stopping NDAppLog Monitor
			    if(null != ndMonitorManager) {
				ndMonitorManager.resetMonitoringData();
				ndMonitorManager = null;
			    }
			    checkAllTheconnectionsAndSendAckForStopInstrumentation(false);
			    NDListener.logBCITrace(TestRunIDValue, "", "", "All operations for stopAllDataConnectionsWithOutSendingAnyResponse done successfully.");
		} catch (Exception ex) {
			NDListener.logBCIError(TestRunIDValue, "Server", "stopAllDataConnectionsWithOutSendingAnyResponse", "Exception occured.", ex);
		}
	}

	public static Object[] handleSizeOfCurrentArray(Object xArr[], int targetedIndex) {  // this is useful for dynamic array 
		try{
			int oldCurrentRound = xArr.length;
			int newCurrentRound = 0;
			// If the targeted index already fits, the same array comes back unchanged, so callers
			// must always use the return value and not their old reference.
			if (oldCurrentRound <= targetedIndex) {
				Object[] tmpArr = new Object[oldCurrentRound];
				for (int i = 0; i < oldCurrentRound; i++) {
					tmpArr[i] = xArr[i];    // keeping a copy of the previous values
				}
				// Each pass adds 1 + 2*oldLength to the running total, so with length 4 and
				// targeted index 20 the sizes go 9, 18, 27 and the result has 27 slots. The loop
				// stops only once the target index is inside the new array.
				do {
					newCurrentRound += 1 + (oldCurrentRound * 2);   // grow until the targeted index fits
				} while (newCurrentRound <= targetedIndex);

				xArr = new Object[newCurrentRound];
				for (int i = 0; i < oldCurrentRound; i++) {
					xArr[i] = tmpArr[i];         // restoring old value to new array variable/object
				}
			}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
		return xArr;
	}
	 
	public static String resolveFromEnvironment(String str) {
	       if (str == null) {
	           return "";
	       } else if (str.indexOf("$") <= -1) {
	           return str;
	       }
		  str = str.trim();
	      String stringToBeReturned = str;
	      String preString = "";
		  // Text before the first '$' is kept as a prefix, and anything after the resolved name is
		  // dropped. For example, "pre$HOME" gives "pre" plus the value of HOME.
		  if (str.indexOf("$") >=1) {
			preString = str.substring(0, str.indexOf("$"));
		  	}
	      try {
              String str1 = new String(str.substring(str.indexOf('$') + 1));
              // A dot splits the value into an environment variable name and a JSON property.
              // "$CFG.port" reads variable CFG as a JSON object and returns its "port" field.
              if (str1.contains(".")) {
                  String val = str1.substring(0, str1.indexOf('.'));
                  String json = System.getenv(val);
                  if (json != null) {
                      String prop = str1.substring(str1.indexOf(".") + 1);
                      JsonParser parser = new JsonParser();
                      JsonObject js = null;
                      try{
                             js =  parser.parse(json).getAsJsonObject();
                         } 
                      catch(Exception e) {
                             NDListener.logBCIError(TestRunIDValue, "Server.java", "resolveFromEnvironment", " error in parsing args" + e);
                      }
                      if(js != null) {
                             // If the property is absent, get returns null and getAsString throws.
                             // The outer catch then logs it and the trimmed input comes back
                             // unchanged.
                             String propVal = js.get(prop).getAsString();  
                             stringToBeReturned = propVal != null ? preString + propVal : str;
                       }
                       else {
                           stringToBeReturned = str;
                       }   
                  } else {
                      stringToBeReturned = str;
                  } 
              } else {  
                      String val = System.getenv(str1);
                      stringToBeReturned = val != null ? preString + val : str;
              }   
          } catch (Exception ex) {
                  NDListener.logBCIError(TestRunIDValue, "Server.java", "resolveFromEnvironment", " error in resolving value" + ex);
          }   
	      return stringToBeReturned;
	}
    public static void main(String[] args) {
    	try {
    		Server.ndFlowpathMasks = "";
    		long b = 4611756387171565568L;
    		long c = Long.MAX_VALUE;
    		if(b > c) {
    			System.out.println("wrong");
    		} else {
    			System.out.println("OK");
    		}
    		
    		String m = "1";
    		long a = Long.decode("0x40");
    		System.out.println(a);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	System.out.println("Checking ...");
    	
	}
}
