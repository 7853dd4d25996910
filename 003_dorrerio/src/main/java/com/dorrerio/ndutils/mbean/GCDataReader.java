/*
 * Samples garbage-collection data in cycles. getGcData builds a fresh SunGcModel and has a
 * SunHotSpotGcDataReader fill it, passing in the model from the previous cycle. printResult then
 * formats the new model and makes it the previous one. Calls must alternate, getGcData then
 * printResult, and the first cycle prints nothing because no previous model exists yet.
 */
package com.dorrerio.ndutils.mbean;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

public class GCDataReader {
    /** jvmType tells whether it is sun hotspot jvm or Ibm openj9 etc */
    private String jvmType = null;

    /** currModel is current instance of GenericGcModel */
    private GenericGcModel currModel = null;

    /** prevModel is previous instance of GenericGcModel */
    private GenericGcModel prevModel = null;
    
    /**
     * Default only: the constructor replaces it with the thread report interval from settings, and
     * each new model receives that value.
     */
    private long interval = 10000;
    
    /** Mbean server instance */
    private MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    
    
    /**
    * Constructor: instantiates various objects here that will
    * not change during the life of the program
    * */
   public GCDataReader() {
    	  // Java_version can be 1.8 for java 8 or 9.0 for Java 9
    	 
       String java_version = NDSettings.ndBCISettings.getJavaVersion();
       // Versions starting with 1.8 or 9.0 select "SunHotSpot8", so "1.8.0_292" gives SunHotSpot8.
       // Any other version, such as "11.0.2", selects "SunHotSpot".
       if(java_version.trim().startsWith("1.8") || java_version.trim().startsWith("9.0"))
    	 jvmType = "SunHotSpot" + "8";
       else
    	 jvmType = "SunHotSpot";
       
       interval = NDSettings.ndASSettings.getThreadReportInterval(); 
       if (NDSys.getBCITrace() > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " jvmType set is :" + jvmType + " Java version in start_instrumentation :" + NDSettings.ndBCISettings.getJavaVersion() + " progressInterval for sampling :" + NDSettings.ndASSettings.getThreadReportInterval() + "  Interval set :" + interval);
        }
   }
   
  
   public void  getGcData() 
   {
        if (NDMBeanMonitor.ndMBeanMonTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "GCDataReader : getGcData called");
       
        GenericGcDataReader genericGcDataReader = null;
       
       try {
           if (NDMBeanMonitor.ndMBeanMonTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setting all models and get data");
           // Each call replaces currModel, so a model not printed before the next call is dropped.
           // prevModel is not touched here and only advances in printResult.
           currModel = new SunGcModel(jvmType);
           
           genericGcDataReader = new SunHotSpotGcDataReader(currModel, jvmType, prevModel, interval, server);
           currModel.setInterval(interval);
           genericGcDataReader.getAndSetModelData();
           
       } catch (Exception e) {
           if (NDSys.getEnableBCIErrorlog() > 0) {
               NDListener.logBCIError(Server.TestRunIDValue, "GCDataReader", "getGcData", "Exception occurred", e);
           }
       }
   }
   
   public String printResult(){
       
    try { 
       if(NDMBeanMonitor.ndMBeanMonTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMBeanMonitor : printResult ,method called");  
       // In cycle 1 prevModel is null, so null is returned and prevModel becomes that cycle's
       // model. In cycle 2 both models are set, so the new model's text is returned and the model
       // is shifted into prevModel again.
       if (prevModel != null && currModel != null){
           if(NDMBeanMonitor.ndMBeanMonTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMBeanMonitor : printResult ,Both prevModel and currModel is not null");
           prevModel = currModel;
           return currModel.printResult();
       } else {
           if(NDMBeanMonitor.ndMBeanMonTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMBeanMonitor : printResult , prevModel and currModel is null");
           prevModel = currModel;
           return null;
       }
    } catch (Exception e){
        if (NDSys.getBCITrace() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "GCDataReader", "printResult()", "Exception occured", e);
        }
        return null;
    }
   }
  public void setJvmType(String jvmType) {
    this.jvmType = jvmType;
  }
  public String getJvmType() {
    return jvmType;
  }
}
