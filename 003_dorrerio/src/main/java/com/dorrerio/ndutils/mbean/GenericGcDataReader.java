package com.dorrerio.ndutils.mbean;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

public abstract class GenericGcDataReader implements MBeanDataReader {

  private static final String className = "GenericGcDataReader";
  
  /**
   * Get and Set Heap Memory Usage data in Heap Allocated, Heap-Used and Heap-Used/Heap-Allocated Memory data
   *
   * @param mbServer mbeanServer object
   * @param modelObj Model class instance
   */
  public void getAndSetHeapMemoryData(MBeanServer mbServer, GenericGcModel modelObj){
    
    if (NDMBeanMonitor.ndMBeanMonTraceLevel > 2) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HEAP METRICES");

    try {
      ObjectName serviceRef = new ObjectName("java.lang:type=Memory");

      // HeapMemoryUsage is a MemoryUsage composite, and "committed" is reported as the allocated
      // heap size.
      CompositeData compositeData = (CompositeData) mbServer.getAttribute(serviceRef,"HeapMemoryUsage");

      modelObj.setHeapAlloctedMemory(GcUtils.getValueInKB(compositeData.get("committed")));
      modelObj.setHeapUsedMemory(GcUtils.getValueInKB(compositeData.get("used"))); 
      // The percentage is taken from the KB values just stored, so the setters must run first.
      modelObj.setHeapUsedMemoryPct(GcUtils. calculatePctValue(modelObj.getHeapUsedMemory(),modelObj.getHeapAlloctedMemory())); 

    }catch (AttributeNotFoundException e){
      // attribute not available; heap values are left unset
    } catch (Exception e){
      if (NDSys.getEnableBCIErrorlog() > 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception in getAndSetHeapMemoryData", e);
      }
    }
  }

}
