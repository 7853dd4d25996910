/*
 * Accumulates statistics for one reporting period: durations of hotspot threads, kept both for all
 * hotspots and for new ones, plus counts of threads per state taken from a thread-to-stack-trace
 * snapshot. Callers reset with init, feed durations through setHotSpotDuration and snapshots
 * through findThreadStateCounts, then read the getters. Nothing resets between calls, so values
 * keep adding up until init runs again. The time getters divide the stored sums and extremes by
 * 1000 and return doubles.
 */
package com.dorrerio.ndutils;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class ASGraphData {
	/**
	 * Minimums start at Integer.MAX_VALUE so the first duration always replaces them; maximums
	 * start at 0.
	 */
	private int MinTimeAllHotSpotThread=Integer.MAX_VALUE, MaxTimeAllHotSpotThread;
	private int TotalCountAllHotSpotThreads;
	private long TotalTimeAllHotSpotThreads;

	private int TotalCountNewHotSpotThreads; //This will be equal to number of threads belonging to new HotSpot
	private long TotalTimeNewHotSpotThreads; // This will be equal to the total time of new hotSpot threads.
	private int MinTimeNewHotSpotThreads=Integer.MAX_VALUE, MaxTimeNewHotSpotThreads;
	
	private int numOfBlockedThreads, numOfRunnableThreads, numOfTerminatedThreads, numOfTimedWaitingThreads, numOfWaitingThreads;

	public void init ()
	{
		MinTimeAllHotSpotThread=Integer.MAX_VALUE;
		MaxTimeAllHotSpotThread=0;
		TotalCountAllHotSpotThreads=0;
		TotalTimeAllHotSpotThreads=0;
		TotalCountNewHotSpotThreads=0;
		TotalTimeNewHotSpotThreads=0;
		MinTimeNewHotSpotThreads=Integer.MAX_VALUE;
		MaxTimeNewHotSpotThreads=0;
		
		numOfBlockedThreads=0; 
		numOfRunnableThreads=0; 
		numOfTerminatedThreads=0; 
		numOfTimedWaitingThreads=0; 
		numOfWaitingThreads=0;
	}
	
	/**
	 * Every duration counts toward the all-hotspot figures, and new hotspots are also tracked
	 * separately. Example: durations 1500 then 500, both new, give min 0.5, max 1.5 and average
	 * 1.0 from the getters.
	 */
	public void setHotSpotDuration(int duration, boolean isNewHotSpot)
	{
		TotalTimeAllHotSpotThreads += duration;
		TotalCountAllHotSpotThreads++;
		
		if(MinTimeAllHotSpotThread > duration)
		{
			MinTimeAllHotSpotThread = duration;
		}	
		if(MaxTimeAllHotSpotThread < duration)
		{
			MaxTimeAllHotSpotThread = duration;
		}
		
		if(isNewHotSpot)
		{
			if(MinTimeNewHotSpotThreads > duration)
				MinTimeNewHotSpotThreads = duration;
			
			if(MaxTimeNewHotSpotThreads < duration)
				MaxTimeNewHotSpotThreads = duration;
			
			TotalTimeNewHotSpotThreads += duration;
			TotalCountNewHotSpotThreads++;
		}
	}
	
	public double getMinTimeAllHotSpotThread()
	{
		// Without this check an empty period would report the Integer.MAX_VALUE sentinel divided
		// by 1000.
		if(TotalCountAllHotSpotThreads == 0)
		{
			return 0.00;
		}else
		{
			double minTimeAllSpotThread = (double)MinTimeAllHotSpotThread;
			return minTimeAllSpotThread/(double)1000;
		}
	}
	
	/**
	 * With no durations the maximum is still 0, so this returns 0.0 without needing a count check.
	 */
	public double getMaxTimeAllHotSpotThread()
	{
		double maxTimeAllSpotThread = (double)MaxTimeAllHotSpotThread;
		return maxTimeAllSpotThread/(double)1000;
	}
	
	public int getTotalCountAllHotSpotThreads()
	{
		return TotalCountAllHotSpotThreads;
	}
	
	public double getAvgTimeAllHotSpotThreads()
	{
		if(TotalCountAllHotSpotThreads == 0)
		{
			return 0.00;
		}else
		{
			double totalTimeAllSpotThread = (double)TotalTimeAllHotSpotThreads;
			double totalCountAllSpotThread = (double)TotalCountAllHotSpotThreads;
			// The average is the total divided by the count, then by 1000; the count check avoids
			// dividing by zero.
			return (totalTimeAllSpotThread/totalCountAllSpotThread)/(double)1000;
		}
	}
	
	public int getTotalCountNewHotSpotThreads()
	{
		return TotalCountNewHotSpotThreads;
	}
	
	public double getAvgTimeNewHotSpotThreads()
	{
		if(TotalCountNewHotSpotThreads == 0)
		{
			return 0.00;
		}else
		{
			double totalTimeNewSpotThreads = (double)TotalTimeNewHotSpotThreads;
			double totalCountNewSpotThreads = (double)TotalCountNewHotSpotThreads;
			return (totalTimeNewSpotThreads/totalCountNewSpotThreads)/(double)1000;
		}
	}

	public double getMinTimeNewHotSpotThreads()
	{
		if(TotalCountNewHotSpotThreads == 0)
		{
			return 0.00;
		}else
		{
			double minTime = (double)MinTimeNewHotSpotThreads;
			return minTime/(double)1000;
		}	
	}
	
	public double getMaxTimeNewHotSpotThreads()
	{
		double maxTime = (double)MaxTimeNewHotSpotThreads;
		return maxTime/(double)1000;
	}
	
	//Returns the number of threads in BLOCKED state.
	public int getNumOfBlockedThreads()
	{
		return numOfBlockedThreads;
	}
	
	//Returns the number of threads in RUNNABLE state.
	public int getNumOfRunnableThreads()
	{
		return numOfRunnableThreads;
	}
	
	//Returns the number of threads in TERMINATED state.
	public int getNumOfTerminatedThreads()
	{
		return numOfTerminatedThreads;
	}
	
	//Returns the number of threads in TIMED_WAITING state.
	public int getNumOfTimedWaitingThreads()
	{
		return numOfTimedWaitingThreads;
	}
	
	/**
	 * Adds one to the TIMED_WAITING count, apart from any snapshot.
	 */
	public void addNumOfTimedWaitingThreads()
	{
		numOfTimedWaitingThreads++;
	}
	
	//Returns the number of threads in WAITING state.
	public int getNumOfWaitingThreads()
	{
		return numOfWaitingThreads;
	}
	
	
	//Update the count of different thread states
	//Key - Thread and Value - its stack trace
	public void findThreadStateCounts ( Map<Thread, StackTraceElement[]> mobj )
	{
		// Only the Thread keys are used; the stack traces are ignored, and each state is read from
		// the thread at this moment. Threads in the NEW state match no branch and are not counted,
		// and an empty map changes nothing.
		Iterator<Entry<Thread, StackTraceElement[]>> itr = mobj.entrySet().iterator();
		while(itr.hasNext())
		{
			Map.Entry<Thread, StackTraceElement[]> e = itr.next();
			if ( e.getKey().getState().equals(Thread.State.BLOCKED) )
			{
				numOfBlockedThreads++;
			}
			else if ( e.getKey().getState().equals(Thread.State.RUNNABLE) )
			{
				numOfRunnableThreads++;
			}
			else if ( e.getKey().getState().equals(Thread.State.TERMINATED) )
			{
				numOfTerminatedThreads++;
			}
			else if ( e.getKey().getState().equals(Thread.State.TIMED_WAITING) )
			{
				numOfTimedWaitingThreads++;
			}
			else if ( e.getKey().getState().equals(Thread.State.WAITING) )
			{
				numOfWaitingThreads++;
			}
		}
	}
}
