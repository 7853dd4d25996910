package com.dorrerio.ndutils;

/*****************************************************************************************************
 **** Name  : CPUMonitorData
 **** Purpose : This class contain the data related to each thread which is going to be reported in heartbeat info
 *****************************************************************************************************
 *****************************************************************************************************/
class CPUMonitorData
{

  /**
   * Built from the sanitized thread name plus "_" and the thread id, so two threads with the same
   * name still get distinct vector names.
   */
  String threadName = "";                   // unique name of thread
  long previousCPUTime    = 0;              // Previous exeuction time of thread 
  long previousUserTime   = 0;              // Previous time when thread run in user mode
  long previousWaitedTime = 0;              // Previous time when thread exeuted wait()
  long previousWaitedCount = 0;             // Previous count of how many times thread executed wait() operation
  long previousBlockedTime =0;              // Previous time when thread blocked
  long previousBlockedCount = 0;            // Previous count of how many times thread blocked on locks( synchronized methods or block that acquired lock)
  long lastUpdateTime = 0;                  // Previous last update time of this thread data
  /**
   * Only set from constructor and updateData arguments, never decided inside this class.
   */
  boolean isReportedBefore = false;         
  boolean doNotDeleteVector = false;        // if set to true the thread data is kept
  int threadSeqNum = 0;                     // sequencial number for thread

  /*************************************************************************************
  **** Name  : CPUMonitorData (constructor)
  **** Purpose : used to initialize the object.
  *************************************************************************************/
  CPUMonitorData(int sequenceNum, String name ,long tID ,long cpuTime, long userTime, 
                  long waitedTime, long waitedCount, long blockedTime, long blockedCount,
                  long updateTime, boolean isReported )
  {
    // A null name throws NullPointerException from trim(). Trimming happens before the spaces are
    // replaced, so leading and trailing blanks do not become underscores. For example, a thread
    // named " pool [1] " with id 7 becomes "pool_(1)_7".
    threadName = replaceAllSpecialCharsOfVector (name.trim()) + "_" + tID;;
    previousCPUTime = cpuTime;
    previousUserTime = userTime;
    previousWaitedTime = waitedTime;
    previousWaitedCount = waitedCount;
    previousBlockedTime = blockedTime;
    previousBlockedCount = blockedCount;
    lastUpdateTime = updateTime;
    isReportedBefore = isReported;
    doNotDeleteVector = false;
    threadSeqNum = sequenceNum;
  }
  
  /*************************************************************************************
  **** Name  : updateData
  **** Purpose : used to update the data to its previous values 
  **** Note : threadName and threadSeqNum are not updated in this function.
  *************************************************************************************/  
  void updateData( long cpuTime, long userTime, long waitedTime, long waitedCount, long blockedTime, long blockedCount
                  , long updateTime, boolean isReported, boolean notToDelete)
  {
    previousCPUTime = cpuTime;
    previousUserTime = userTime;
    previousWaitedTime = waitedTime;
    previousWaitedCount = waitedCount;
    previousBlockedTime = blockedTime;
    previousBlockedCount = blockedCount;
    lastUpdateTime = updateTime;
    isReportedBefore = isReported;
    doNotDeleteVector = notToDelete;
  }

  /*************************************************************************************
  **** Name  : replaceAllSpecialCharsOfVector
  **** Purpose : replace all special character to _ , (, )
  **** Note : avoid ' " [ in vector name
  *************************************************************************************/  
  private static String replaceAllSpecialCharsOfVector( String vectorName )
  {
    // The patterns are regular expressions, so | and [ ] must be escaped. The order does not
    // matter because no replacement output is matched by a later pattern.
    vectorName = vectorName.replaceAll(" ", "_");
    vectorName = vectorName.replaceAll("\\|", "_");
    vectorName = vectorName.replaceAll("'", "_");
    vectorName = vectorName.replaceAll("\"", "_");
    vectorName = vectorName.replaceAll("\\[", "(");
    vectorName = vectorName.replaceAll("\\]", ")");
    return vectorName;
  }
}
