/*
 * Holds a snapshot of one thread's identity, state and stack trace, plus counters and flags used
 * when comparing stacks across samples. The constructor fills it from a Thread and a supplied
 * stack. reset refills the same object for a later sample, keeping ThreadID and hotSpotStartTime
 * while clearing match counts, flags and the flowpath ID.
 */
package com.dorrerio.ndutils;

//for Hotspot
class ThreadData
{
	public long ThreadID;
	public Thread.State ThreadState;
	public int ThreadPriority;
	public String ThreadName;

	public int ThreadStackDepth;
	public int ThreadTraceMatchCount = 0;
	public int CumMatchCount = 0;  //cumulative count of matched identical stacks
	public long hotSpotStartTime;
	public StackTraceElement[] stackTraceElements = null;
	public String flowPathInstanceID = null;
	/**
	 * Starts true both at construction and after reset.
	 */
	public boolean isCompared = true;
	public boolean isContinue = false;
    public boolean isHotSpot = false;

	public ThreadData(Thread threadkeyObj, int stackDepth, StackTraceElement[] allElements)
	{
		this.ThreadID = threadkeyObj.getId();
		this.ThreadName = threadkeyObj.getName();
		this.ThreadPriority = threadkeyObj.getPriority();
		this.ThreadState = threadkeyObj.getState();
		this.ThreadStackDepth = stackDepth;
		this.stackTraceElements = allElements;
	}
	
	/**
	 * ThreadID is left unchanged, so the object must be reused only for the same thread.
	 */
	public void reset(Thread threadkeyObj, int stackDepth, StackTraceElement[] allElements)
	{		
		this.ThreadName = threadkeyObj.getName();
		this.ThreadPriority = threadkeyObj.getPriority();
		this.ThreadState = threadkeyObj.getState();
		this.ThreadStackDepth = stackDepth;
		this.stackTraceElements = allElements;
		this.isCompared = true;
		this.isContinue = false;
	    this.isHotSpot = false;
	    this.ThreadTraceMatchCount = 0;
	    this.CumMatchCount = 0;
		this.flowPathInstanceID = null;
	}
	
  public void setFlowPathInstanceID(String FPID)
    {
	    this.flowPathInstanceID = FPID;
    }
}
