package com.dorrerio.ndutils;

public class AllMonitorsProcessor 
{
    /**
     * Replaced by the constructor argument; this default instance is never used past construction.
     */
    NDAutoSensorUsingStackTrace asMainObj = new NDAutoSensorUsingStackTrace();
    NDASSettings asSettings = null;
    private NIODataDispatcher nioDDObj = new NIODataDispatcher();
    
     public AllMonitorsProcessor(NDAutoSensorUsingStackTrace ndAutoSensorUsingStackTrace, NIODataDispatcher nioDataDispatcher) 
     {
        asMainObj = ndAutoSensorUsingStackTrace;
        // Shares the caller's dispatcher so buffered data goes through the same channels.
        nioDDObj = nioDataDispatcher; // passed the nio dispatcher from ndautosensor obj
     } 
      // this method will handle method monitors. If Method Monitors are disabled but Auto-Sensor based
      // Monitors are enabled, we swtich mode to only Auto-Sensor. Else, we suspend the thread to
      // stop Auto-Sensor as well as method monitors.
    public void startProcessingUnitForMonitors()
    {
      try{
        asSettings = NDSettings.ndASSettings;
        long curTimeStamp = System.currentTimeMillis();
        long nextLoggingMonitorReportTime = curTimeStamp; // Next Logging Time for MethodMonitors
        long count = 0;
        int mmTraceLevel = NDMethodMonitor.ndMethodMonTraceLevel;

        /*Set the curTimestamp as the Next Logging Time for MethodMonitors. This is done from the 
         * assumption that the logging of monitors is done every time stamp.*/
        while (true) 
        {
          if(mmTraceLevel > 4)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " isStopInstrumentRecievd = " + Server.stopDumpingStackTrace + ", LoopCount = " + ++count);
          // Returns when the thread is asked to stop; checked every cycle before any sleep.
          if (!asMainObj.checkAndStopThread())
            return;
                if (!NDMethodMonitor.isMethodMonitorEnabled()){
                    // if as is enabled switc ethe mode,
                    // else suspend the ndautosenosr thread - stop the instrument
                    asMainObj.handleASProcessingModes();
                  // With method monitors off, the mode switch is handed to the auto-sensor and
                  // this loop ends.
                  return;
                }

          //Calculate monitoring sleep time
          while (nextLoggingMonitorReportTime <= curTimeStamp) 
          {
            // Skips whole intervals until strictly in the future; e.g. interval 10000 with a 25000
            // ms lag advances three steps, dropping missed reports instead of sending a burst.
            nextLoggingMonitorReportTime += NDMethodMonitor.getNDMonitorInterval();
          }
          //Sleep for the calculated time
          long sleepTime = nextLoggingMonitorReportTime - curTimeStamp;
          if(sleepTime > 0)
          {
                // Before going to sleep send data to ndc which is left from the last dispatched data chunk
                nioDDObj.sendDataToNDC();

              // Data is flushed both before and after the sleep so nothing buffered waits a full
              // interval.
              Thread.sleep(sleepTime);
                // After waking up send the deta deposited in buffer during sleep period
                nioDDObj.sendDataToNDC();

          }

          //Get current time in milliseconds
          curTimeStamp = System.currentTimeMillis();

          if (mmTraceLevel > 4)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Calling sendMethodMonitoringReport() Method Called. CurrentTimeStamp = " + curTimeStamp + " nextLoggingMonitorReportTime = " + nextLoggingMonitorReportTime);

         //check again If current time stamp is greater than next monitoring time
         if (curTimeStamp >= nextLoggingMonitorReportTime) 
         {
            if (mmTraceLevel > 4)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Calling sendMethodMonitoringReport() Method Called. CurrentTimeStamp = " + curTimeStamp + " nextLoggingMonitorReportTime = " + nextLoggingMonitorReportTime);
            //Send method monitoring data to ND controller
            asMainObj.sendMethodMonitoringReport();
         }
         
          // if the NIO channels are not up, suspend till they come up
          if(nioDDObj.getNIOState() != 1) 
          {
               // Blocks until NIO state is 1 again; false means the thread is shutting down.
               if(!asMainObj.suspendAS())
                {
                    // if false it means this thread is going down, so if true thread will keep running 
                    return;
                }

                // reset time
                curTimeStamp = System.currentTimeMillis();
                // Restarts the schedule from now so no reports are sent for time spent suspended.
                nextLoggingMonitorReportTime = curTimeStamp +  NDMethodMonitor.getNDMonitorInterval(); 
          }
        }
      }catch(Exception e){
        if(e instanceof InterruptedException)
          Thread.currentThread().interrupt();
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoSensor: monitors loop stopped due to exception: " + e);
      }
    }
}
