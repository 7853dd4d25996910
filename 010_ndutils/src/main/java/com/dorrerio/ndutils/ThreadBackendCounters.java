/*
 * Accumulates per-thread callout counts for one backend, split by subtype index, and flushes them
 * into the current flowpath's sequence blob. Callers record each call through
 * updateCounterAtIndex, which creates the CalloutCounters slot for a subtype the first time it is
 * used. One of the two fetchAndUpdate methods then appends a 'C' record for each subtype that has
 * calls, resets those counters, and reports the summed totals to NDBackendMonitor. At the end of a
 * flush isFirstTime is set back to true.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

class ThreadBackendCounters
{
	/**
	 * Restored to true at the end of each flush that raises no exception; setFirstTime lets
	 * callers change it.
	 */
	boolean isFirstTime = true;

	/**
	 * Backend identifier written as the second field of each 'C' record; it is -1 until the
	 * constructor sets it.
	 */
	int backendID = -1;
	/**
	 * One slot per subtype index; a slot stays null until the first call for that subtype is
	 * counted.
	 */
	CalloutCounters[] calloutCounterArrayObj = null;

	ThreadBackendCounters(int bID, int sizeOfCounterObj)
	{
		calloutCounterArrayObj = new CalloutCounters[sizeOfCounterObj];
		backendID = bID;
	}
	
	public void fetchAndUpdateSeqBlobWithCohCalloutCounts()
	{
		try
		{
			int totalCounts = 0;
			int totalDur = 0;
			int errorCounts = 0;
			// Min and max start at the int extremes so the first subtype with calls replaces both;
			// if no subtype has calls, these extremes are what NDBackendMonitor receives.
			double min = Integer.MAX_VALUE;
			double max = Integer.MIN_VALUE;
			CalloutCounters counterObj = null;	
			StringBuilder sb = NDFlowpathGenerator.sequenceBlob.get();
	
			// Only indexes 0 to 4 are read; an index beyond the array length throws, and the inner
			// catch logs it so the remaining indexes still run.
			for(int i =0; i< 5; i++)
			{
				try
				{
					counterObj = calloutCounterArrayObj[i];
					if(null == counterObj)
					{
						if(NDSys.bciTraceLevel > 2)
							NDListener.logBCITrace(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCalloutCounts", "Current thread : "+Thread.currentThread().getId()+" did not execute any calls for this subType of coherence call, where subTypeID = "+i);
					}	
					else if(counterObj.totalCounts > 0)
					{
						// Record layout is C, backendID, 3, subtype, count, min, max, total
						// duration, errors, separated by ':' and ended by '_'. Example: backendID
						// 4, subtype 2 with 3 calls, min 5, max 20, total 30 and 1 error gives
						// C4:3:2:3:5:20:30:1_.
						sb.append('C').append(backendID).append(':').append(3).append(':').append(i)
						.append(':').append(counterObj.totalCounts).append(':').append(counterObj.minDur).append(':')
						.append(counterObj.maxDur).append(':').append(counterObj.totalDur).append(':').append(counterObj.errorCounts)
						.append('_');
						
						// Checked after each record rather than once at the end, so a dump can
						// happen between subtypes.
						NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
						totalCounts += counterObj.totalCounts;
						errorCounts += counterObj.errorCounts;
						totalDur += counterObj.totalDur;
						if(counterObj.minDur < min)
							min = counterObj.minDur;
						if(counterObj.maxDur > max)
							max = counterObj.maxDur;
						// Counters are cleared only after their values are appended and added to
						// the totals, so the next flush starts from zero for this subtype.
						counterObj.resetCounts();
					}
					else
					{
						if(NDSys.bciTraceLevel > 2)
							NDListener.logBCITrace(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCalloutCounts", "Current thread : "+Thread.currentThread().getId()+" has 0 number of calls for this subType of coherence call, where subTypeID = "+i);
					}
				}
				catch (Exception e)
				{
					if(NDSys.getEnableBCIErrorlog() > 1)
						NDListener.logBCIError(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCalloutCounts", "Exception while getting counters of subType - ID : "+i, e);
				}
			}
			if(NDSys.bciTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCalloutCounts", "Updating Backend Monitoring data for current flowpath "+ NDSys.getTrxId() +" with Coherence type." );
			NDBackendMonitor.updateBackendMonitoringDataForCompleteFlowpath("Coherence", totalDur, totalCounts, min, max, true);

			// Reached only when neither the loop setup nor the monitor call threw.
			isFirstTime = true;
		}
		catch (Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCalloutCounts", "Exception while appending coherence callout counters ", e);
		}
	}
	
	public void fetchAndUpdateSeqBlobWithCloudantCalloutCounts()
	{
		try
		{
			int totalCounts = 0;
			// totalDur is a double here, unlike the int sum in the Coherence method.
			double totalDur = 0;
			int errorCounts = 0;
			double min = Integer.MAX_VALUE;
			double max = Integer.MIN_VALUE;
			CalloutCounters counterObj = null;
			StringBuilder sb = NDFlowpathGenerator.sequenceBlob.get();
			// Only subtype 0 is read for this backend, and its record carries type code 6 instead
			// of 3.
			for(int i =0; i< 1; i++)
		{
			try
			{
			counterObj = calloutCounterArrayObj[i];
			if(null == counterObj)
			{
				if(NDSys.bciTraceLevel > 2)
					NDListener.logBCITrace(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCloudantCalloutCounts", "Current thread : "+Thread.currentThread().getId()+" did not execute any calls for this subType of coherence call, where subTypeID = "+i);
					
			}	
			else if(counterObj.totalCounts > 0)
			{
						sb.append('C').append(backendID).append(':').append(6).append(':').append(i)
						.append(':').append(counterObj.totalCounts).append(':').append(counterObj.minDur).append(':')
						.append(counterObj.maxDur).append(':').append(counterObj.totalDur).append(':').append(counterObj.errorCounts)
						.append('_');
					
					NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
					totalCounts += counterObj.totalCounts;
					errorCounts += counterObj.errorCounts;
					totalDur += counterObj.totalDur;
					if(counterObj.minDur < min)
						min = counterObj.minDur;
					if(counterObj.maxDur > max)
						max = counterObj.maxDur;
					
					counterObj.resetCounts();
			}
			else
			{
						if(NDSys.bciTraceLevel > 2)
							NDListener.logBCITrace(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCloudantCalloutCounts", "Current thread : "+Thread.currentThread().getId()+" has 0 number of calls for this subType of coherence call, where subTypeID = "+i);
			}
			}
		catch (Exception e)
		{
					if(NDSys.getEnableBCIErrorlog() > 1)
						NDListener.logBCIError(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCloudantCalloutCounts", "Exception while getting counters of subType - ID : "+i, e);
		}
	}
			if(NDSys.bciTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCloudantCalloutCounts", "Updating Backend Monitoring data for current flowpath "+ NDSys.getTrxId() +" with Coherence type." );
			// Totals are reported under the NoSQLDB_Cloudant label, with the same int-extreme min
			// and max when subtype 0 has no calls.
			NDBackendMonitor.updateBackendMonitoringDataForCompleteFlowpath("NoSQLDB_Cloudant", totalDur, totalCounts, min, max, true);

			isFirstTime = true;
		}
		catch (Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCloudantCalloutCounts", "Exception while appending coherence callout counters ", e);
		}
	}
	
	public void updateCounterAtIndex(int subTypeIndex, int duration)
	{
		// The slot is created on first use; an index outside the array throws to the caller, since
		// this method has no catch.
		CalloutCounters counterObj = calloutCounterArrayObj[subTypeIndex];
		if(null == counterObj)
		{
			counterObj = new CalloutCounters();
			calloutCounterArrayObj[subTypeIndex] = counterObj;
		}
		counterObj.updateCounters(duration);
	}
	
	public void updateCounterAtIndex(long subTypeIndex, double duration, boolean isErrorCase)
	{
		// Clears tlSeqNumberForTierCallOut to 0 before counting; the int overload does not do
		// this.
		NDSys.tlSeqNumberForTierCallOut.set(0L);
		// Narrowing cast, so the long index must fit in an int and lie within the array.
		int subTypeIndexx= (int) subTypeIndex;
		CalloutCounters counterObj = calloutCounterArrayObj[subTypeIndexx];
		if(null == counterObj)
		{
			counterObj = new CalloutCounters();
			calloutCounterArrayObj[subTypeIndexx] = counterObj;
		}
		counterObj.updateCounters(duration, isErrorCase);
	}
	
	public boolean isFirstTime() {
		return isFirstTime;
	}
	public void setFirstTime(boolean isFirstTime) {
		this.isFirstTime = isFirstTime;
	}
	public int getBackendID() {
		return backendID;
	}
	public void setBackendID(int backendID) {
		this.backendID = backendID;
	}
	public CalloutCounters[] getCalloutCounterArrayObj() {
		return calloutCounterArrayObj;
	}
	public void setCalloutCounterArrayObj(CalloutCounters[] calloutCounterArrayObj) {
		this.calloutCounterArrayObj = calloutCounterArrayObj;
	}
}
