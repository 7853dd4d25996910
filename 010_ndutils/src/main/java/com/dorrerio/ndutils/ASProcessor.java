/*
 * Runs the stack-sampling loop used while method monitoring is disabled, with two deadlines:
 * thread sampling and buffer reporting. Each pass moves both deadlines past the current time,
 * sleeps until the nearer one, then samples or reports as due. Reports use the last snapshot kept
 * in mobj. Once method monitoring is enabled, it hands over through handleASProcessingModes and
 * returns, mirroring ASAndAllMonitorsProcessor.
 */
package com.dorrerio.ndutils;

import java.util.Map;

public class ASProcessor 
{
	NDAutoSensorUsingStackTrace asMainObj=new NDAutoSensorUsingStackTrace();
	NDASSettings asSettings=null;
	private NIODataDispatcher nioDDObj=new NIODataDispatcher();
	
	public ASProcessor (NDAutoSensorUsingStackTrace autoSensorObj, NIODataDispatcher nioObj)
	{
		asMainObj = autoSensorObj;
		nioDDObj = nioObj;
	}
	public void startProcessingUnitForAS()
	{
		try
		{
			asSettings= NDSettings.ndASSettings;
			long curTimeStamp=System.currentTimeMillis();
			long nextStackSamplingTime = curTimeStamp;
			long nextLoggingBufferTime = curTimeStamp;
			Map<Thread, StackTraceElement[]> mobj=null;
			long sleepTime;
			mobj=asMainObj.getAndProcessAllThreads( curTimeStamp);
			long count = 0;
			int asTraceLevel = asSettings.getAutoSensorTraceLevel();
			while(true)
			{
				
				if(asTraceLevel > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "",""," isStopInstrumentRecievd = "+Server.stopDumpingStackTrace +", LoopCount = "+ ++count);

				if (asMainObj.checkAndStopThread() == false)
				return;
				if(NDMethodMonitor.isMethodMonitorEnabled())
				{
					asMainObj.handleASProcessingModes();
					return;
				}
				while(nextStackSamplingTime <= curTimeStamp)
				{
					nextStackSamplingTime += asSettings.getThreadSampleInterval();
				}
				while(nextLoggingBufferTime <= curTimeStamp)
				{
					nextLoggingBufferTime += asSettings.getThreadReportInterval();
				}
				// A tie favours sampling; for example, with now 2000 and both deadlines at 2500
				// the loop sleeps 500, then both actions run in the same pass.
				if(nextStackSamplingTime <= nextLoggingBufferTime)
				{
					sleepTime=nextStackSamplingTime-curTimeStamp;
				}
				else
				{
					sleepTime=nextLoggingBufferTime-curTimeStamp;
				}

				if (sleepTime >0)
				{
					nioDDObj.sendDataToNDC();
					Thread.sleep(sleepTime);
					nioDDObj.sendDataToNDC();
				}
				curTimeStamp=System.currentTimeMillis();

				if(asSettings.getAutoSensorTraceLevel() > 5)
				NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDAutoSensor: curTimeStamp= " + curTimeStamp + " nextStackSamplingTime= " + nextStackSamplingTime + " SleepTime= "+ sleepTime + " nextLoggingBufferTime= " + nextLoggingBufferTime);

				if (curTimeStamp >= nextStackSamplingTime) 
				{
					mobj=null;
					mobj=asMainObj.getAndProcessAllThreads(curTimeStamp);
				}
			


				// Uses the newest snapshot, which may come from an earlier pass when no sampling
				// deadline fell in this one.
				if (curTimeStamp >= nextLoggingBufferTime) 
				{
					asMainObj.sendReport(curTimeStamp,mobj);
				}
			

				// Any NIO state other than 1 suspends processing. When suspendAS returns true,
				// both deadlines restart a full interval from now and the snapshot is retaken; a
				// false result ends the loop.
				if(nioDDObj.getNIOState() != 1)
				{
					if(asMainObj.suspendAS()==false)
						return;
					curTimeStamp=System.currentTimeMillis();
					nextStackSamplingTime = curTimeStamp + asSettings.getThreadSampleInterval();
					nextLoggingBufferTime =  curTimeStamp + asSettings.getThreadReportInterval();
					mobj=null;
					mobj=asMainObj.getAndProcessAllThreads(curTimeStamp);
				}
			}
		}catch(Exception e)
		{
			if(e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDAutoSensor: sampling loop stopped due to exception: " + e);
		}
		
	}	

}
