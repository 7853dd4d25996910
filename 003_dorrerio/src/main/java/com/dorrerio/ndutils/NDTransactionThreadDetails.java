/*
 * Captures a business transaction's ID, the flowpath start time from the current thread's context,
 * the thread ID and the flowpath ID, together with that context object itself. The constructor
 * reads the thread-local context, so it must run on the thread handling the transaction. Instances
 * sort by flowpath start time, earliest first.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.bt.NDBTConfigModel;

public class NDTransactionThreadDetails implements Comparable<NDTransactionThreadDetails>
{
  private int btId;
  private long btStartTime;
  private long threadId;
  private String flowPathInstanceId;
  private NDTransactionContext ndTransactionContext = null;

  /**
   * btObj must be non-null; only its ID is kept.
   */
  public NDTransactionThreadDetails(NDBTConfigModel.BTThreashold btObj, long threadId, String flowpathId) 
  {
    this.btId = btObj.getBtId();
    this.btStartTime = NDTransactionManager.getContext().getFlowPathTimeStampInMS();
    this.flowPathInstanceId = flowpathId;
    this.threadId = threadId;
    ndTransactionContext = NDTransactionManager.getContext();
  }

  public NDTransactionContext getNdTransactionContext() 
  {
    return ndTransactionContext;
  }
  
  @Override
  public String toString() 
  {
    return (threadId + " : " + btId + ":" + flowPathInstanceId + ":" + btStartTime );
  }
  
  
  public long getThreadId() 
  {
    return threadId;
  }
  public void setThreadId(long threadId) 
  {
    this.threadId = threadId;
  }
  public int getBtId() 
  {
    return btId;
  }
  public void setBtId(int btId) 
  {
    this.btId = btId;
  }
  public long getBtStartTime() 
  {
    return btStartTime;
  }
  public void setBtStartTime(long btStartTime) 
  {
    this.btStartTime = btStartTime;
  }
  public String getFlowPathInstanceId() 
  {
    return flowPathInstanceId;
  }
  public void setFlowPathInstanceId(String flowPathInstanceId) 
  {
    this.flowPathInstanceId = flowPathInstanceId;
  }

  /**
   * Compares only btStartTime, so transactions with equal start times compare as 0 whatever their
   * other fields.
   */
  @Override
  public int compareTo(NDTransactionThreadDetails ndTransactionDetailss)
  {
    NDTransactionThreadDetails ndTransactionDetails = ndTransactionDetailss;
    if(btStartTime > ndTransactionDetails.btStartTime)
      return 1;
    if(btStartTime < ndTransactionDetails.btStartTime)
      return -1;
    return 0;
  }
}
