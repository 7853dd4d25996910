package com.dorrerio.ndutils.backend;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-backend holder that gives each backend name a sequential index and a meta record id, and
 * keeps one NDBackendMonitorData entry per creating thread call.
 */
public class NDBackendMonitorDataModel
{

  @Override
  public String toString()
  {
    return "NDBackendMonitorDataModel [index=" + index + ", key=" + key + "]";
  }

  /** Index of backend data array in which this perticular class is getting used */
  private int index = 0;

  /**
   * Shared counter across all instances; incrementAndGet makes the first model index 1, so index 0
   * only remains on a model whose index was set explicitly.
   */
  public static AtomicInteger backendId = new AtomicInteger(0);
  
  /** backend name is key */
  private String key = ""; 

  /** Holds the value of BackendMetaRecord ID defined for string key mentioned in above variable. */
  private int backendMetaRecordId = 0;

  /** Callout host and port that the backend name was generated from (kept in the transaction context by NDBackendManager) */
  private String host = null;
  private int port = -1;
  

  public int getBackendMetaRecordId()
  {
    return backendMetaRecordId;
  }

  /**
   * Array list of model class objects used for storing monitoring date of a single backend connection incurred during request processing inside server
   */
  private ArrayList<NDBackendMonitorData> backendMonitorDataArrList = null;  

  public NDBackendMonitorDataModel(String backendName)
  {
    if(NDBackendMonitor.getBackendMonTraceLevel() > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDBackendMonitorDataModel init called. backendName " + backendName + " id: " + Thread.currentThread().getId());

    // Index is taken before the meta record is dumped, so two threads constructing models
    // concurrently still get distinct indexes.
    this.index = backendId.incrementAndGet();
    this.key = backendName;
    this.host = NDTransactionManager.getContext().getHost();
    this.port = NDTransactionManager.getContext().getPort();
    // The meta record id comes from NDSys for this exact key; a later setKey does not change it.
    this.backendMetaRecordId = NDSys.getIDAndDumpBackendMetaRecord(this.key);
     
    backendMonitorDataArrList = new ArrayList<NDBackendMonitorData>();
    NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDBackendMonitorDataModel: New backend discovered. backend records:- Name: " + backendName  +  ", index: " + index + ", meta record id: " + backendMetaRecordId + ", thread id: " + Thread.currentThread().getId());
  }
  
  /**
   * The list is a plain ArrayList, so concurrent calls on one model need outside synchronization;
   * each call appends a new entry tagged with the caller's thread id, even for the same thread.
   */
  public NDBackendMonitorData createBackendMonitorDataObject(String backendName)
  {
    if(NDBackendMonitor.getBackendMonTraceLevel() > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","createBackendMonitorDataObject called. backendName " + backendName + " id: " + Thread.currentThread().getId());

    NDBackendMonitorData backendMonitorData = new NDBackendMonitorData(Thread.currentThread().getId());
    backendMonitorDataArrList.add(backendMonitorData);
    return backendMonitorData;
  }

  public int getIndex()
  {
    return index;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }

  public String getKey()
  {
    return key;
  }

  public void setKey(String key)
  {
    this.key = key;
  }

   
  public ArrayList<NDBackendMonitorData> getBackendMonitorDataArrList()
  {
    return backendMonitorDataArrList;
  }

  public void setBackendMonitorDataArrList(ArrayList<NDBackendMonitorData> backendMonitorDataArrList)
  {
    this.backendMonitorDataArrList = backendMonitorDataArrList;
  }

  public static void main(String[] args)
  {    
  }
}
