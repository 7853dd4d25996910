/*
 * Runs the stack-sampling loop used while method monitoring is enabled, with three deadlines:
 * thread sampling, buffer reporting and method-monitor reporting. Each pass moves the deadlines
 * past the current time, sleeps until the nearest one, then runs every action that has come due.
 * Reports reuse the last snapshot kept in mobj. ASProcessor runs the matching loop for when
 * monitoring is disabled.
 */
package com.dorrerio.ndutils;

import java.util.Map;

public class ASAndAllMonitorsProcessor 
{
	NDAutoSensorUsingStackTrace asMainObj=new NDAutoSensorUsingStackTrace();
	NDASSettings asSettings=null;
	private NIODataDispatcher nioDDObj=new NIODataDispatcher();
	
	public ASAndAllMonitorsProcessor (NDAutoSensorUsingStackTrace autoSensorObj,NIODataDispatcher nioObj)
	{
		asMainObj=autoSensorObj;
		nioDDObj=nioObj;
	}
	public void startProcessingUnitForASAndMM()
	{
		try
		{
			asSettings= NDSettings.ndASSettings;
			long curTimeStamp=System.currentTimeMillis();
			long nextStackSamplingTime = curTimeStamp;
			long nextLoggingBufferTime = curTimeStamp;
			long nextLoggingMonitorReportTime = curTimeStamp;
			Map<Thread, StackTraceElement[]> mobj=null;
			long sleepTime;
			// Takes a snapshot before the loop so mobj holds a sample even if a report comes due
			// before the next sampling deadline.
			mobj=asMainObj.getAndProcessAllThreads( curTimeStamp);
			long count = 0;
			int asTraceLevel = asSettings.getAutoSensorTraceLevel();

			while(true)
			{

				// Uses the trace level read once before the loop, whereas the later check rereads
				// the setting on every pass.
				if(asTraceLevel > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",	" isStopInstrumentRecievd = "+ Server.stopDumpingStackTrace + ", LoopCount = "+ ++count);
				
				if (asMainObj.checkAndStopThread() == false)
				return;
				if(!NDMethodMonitor.isMethodMonitorEnabled())
				{
					asMainObj.handleASProcessingModes();
					return;
				}
				// Each deadline advances by whole intervals until it passes curTimeStamp, so slots
				// missed during a long pass are skipped, not run late; for example next 1000,
				// interval 500, now 2200 gives 2500.
				while(nextStackSamplingTime <= curTimeStamp)
				{
					nextStackSamplingTime += asSettings.getThreadSampleInterval();
				}
				while(nextLoggingBufferTime <= curTimeStamp)
				{
					nextLoggingBufferTime += asSettings.getThreadReportInterval();
				}
				while(nextLoggingMonitorReportTime <= curTimeStamp)
				{
					nextLoggingMonitorReportTime += NDMethodMonitor.getNDMonitorInterval();
				}
				// Sleeps until the earliest of the three deadlines. Sampling wins when it comes no
				// later than both report deadlines.
				if(nextStackSamplingTime > nextLoggingBufferTime || nextStackSamplingTime > nextLoggingMonitorReportTime)
				{
					// Example: now 2000, sampling 3000, buffer 2500, monitor 4000 takes this
					// branch and sleeps 500.
					if(nextLoggingMonitorReportTime <= nextLoggingBufferTime)
						sleepTime=nextLoggingMonitorReportTime-curTimeStamp;
					else
						sleepTime=nextLoggingBufferTime-curTimeStamp;
				}
				else
				{
					sleepTime=nextStackSamplingTime-curTimeStamp;
				}

				if(sleepTime >0)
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
			
				if (curTimeStamp >= nextLoggingBufferTime) 
				{
					asMainObj.sendReport(curTimeStamp,mobj);
				}
				
				if(curTimeStamp >= nextLoggingMonitorReportTime)
				{
					NDListener.logBCITrace(Server.TestRunIDValue, "","", "Calling sendMethodMonitoringReport() Method Called. CurrentTimeStamp = "+curTimeStamp + " nextLoggingMonitorReportTime = "+nextLoggingMonitorReportTime);
					asMainObj.sendMethodMonitoringReport();
				}

				// Any NIO state other than 1 suspends processing; after suspendAS returns true,
				// deadlines restart a full interval from now instead of catching up, and the
				// snapshot is retaken.
				if(nioDDObj.getNIOState() != 1)
				{
					if(asMainObj.suspendAS()==false)
						return;
					curTimeStamp=System.currentTimeMillis();
					nextLoggingMonitorReportTime = curTimeStamp + NDMethodMonitor.getNDMonitorInterval();
					nextStackSamplingTime = curTimeStamp + asSettings.getThreadSampleInterval();
					nextLoggingBufferTime =  curTimeStamp + asSettings.getThreadReportInterval();
					mobj=null;
					mobj=asMainObj.getAndProcessAllThreads(curTimeStamp);
				}
			}
		}catch(Exception e)
		{
			// Restores the interrupt flag, which catching InterruptedException clears, so callers
			// can still see it.
			if(e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: monitoring loop stopped due to exception: " + e);
		}
		
	}	

}
