package com.dorrerio.ndutils;

public class FlushBufferOutStream implements Runnable{

	private static final int FLUSH_BUFFER_INTERVAL_TIME = 2000;
	private static int flushBufferIntervalTime = FLUSH_BUFFER_INTERVAL_TIME;
	private static volatile Thread flushBufferThread = null;
	private static boolean flushBufferFlag;
	
	//Set when the flushBuffer Thread is started.
	public static boolean flushBufferthreadstartFlag = false;
	
	//This method is used to set the flush buffer Time.
	public static void setFlushInterval(String strFlushBuffIntervalTime){
	    	// Throws NumberFormatException for non-numeric input. The value is in milliseconds and
	    	// is read on each loop pass in run.
	    	flushBufferIntervalTime = Integer.parseInt(strFlushBuffIntervalTime);
	}
	
	//This method is used to start the flush buffer Thread.
	public void startFlushBufferThread() {
		flushBufferthreadstartFlag = true;
		flushBufferFlag = false;
		// The flag is reset before the thread starts, so a stop issued earlier does not end the
		// new loop. Daemon status keeps this thread from holding the JVM open.
		flushBufferThread = new Thread(new FlushBufferOutStream(), "NDFlushBuffer");
		flushBufferThread.setDaemon(true);
		flushBufferThread.start();
	}
		
	public void run() {
		  // The loop only sleeps and performs no flush of its own. It also ends once
		  // flushBufferThread no longer names this thread, after a stop or a restart.
		  while (!flushBufferFlag && flushBufferThread == Thread.currentThread()) {
			    try {
				  Thread.sleep(flushBufferIntervalTime);
			    } catch (InterruptedException ignore) {}
		  }
	}
	
	//This method is used to stop the flush buffer Thread.
	public static void stopFlushBufferThread() {
		if (flushBufferThread != null) {
		  // The flag is set before the interrupt so that the woken loop sees the stop and exits
		  // instead of sleeping again. Calling this when no thread has been started does nothing.
		  flushBufferFlag = true;
		  flushBufferThread.interrupt();
		  flushBufferThread = null;
		}
	}

}
