/*
 * Buffers log text for three channels, trace, error and RTC, in reusable StringBuilder buckets and
 * writes it out from background threads. Each channel has a current bucket that callers append to,
 * a queue of filled buckets waiting to be written and a queue of emptied buckets for reuse, and at
 * most 128 buckets are ever created per channel. The write methods run under this object's lock
 * and move a bucket to the filled queue once it reaches the channel's size limit; when no bucket
 * is free and the cap has been reached, they return false. startLogThread starts one daemon thread
 * per channel. Each thread wakes at NDSys's log interval, drains the filled buckets and then the
 * partly filled current one, and sends the text to the logger, the console or both, according to
 * NDBCISettings' static console mode.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.ndlog.SimpleLogger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NDBufferLog {
	private StringBuilder writeBuffer;
	private StringBuilder tmpBuffer = new StringBuilder();
	//debug buffer 
	private StringBuilder writeBufferTrace ;
	/**
	 * A scratch copy used only by the trace thread, so the text is written after the bucket's lock
	 * is released and after the bucket is back in the empty queue.
	 */
	private StringBuilder tmpBufferTrace = new StringBuilder();
	/**
	 * Counts the trace buckets ever created; it never decreases, because buckets are reused rather
	 * than discarded.
	 */
	private int countTrace ;
	private final int MAX_COUNT_TRACE = 128;
	/**
	 * With 128 buckets each handed off at 512000 characters, the trace channel holds about 128 ×
	 * 512000 = 65,536,000 characters before writes start to fail.
	 */
	private final int MAX_SIZE_TRACE = 512000;
	//error buffer 
	private StringBuilder writeBufferError;
	private StringBuilder tmpBufferError = new StringBuilder();
	private int countError ;
	private final int MAX_COUNT_ERROR = 128;
	/**
	 * 64 * 1000 gives 64000 characters per error bucket, one eighth of the trace limit.
	 */
	private final int MAX_SIZE_ERROR = 64 * 1000;
	//rtc log
	private StringBuilder writeBufferRTC;
	private StringBuilder tmpBufferRTC = new StringBuilder();
	private int countRTC ;
	private final int MAX_COUNT_RTC = 128;
	/**
	 * 16 * 1000 gives 16000 characters per RTC bucket.
	 */
	private final int MAX_SIZE_RTC = 16 * 1000;
	public static NDBCISettings ndsetting = new NDBCISettings();

  /**
   * Filled queues carry buckets from the writers to a logger thread, and empty queues carry them
   * back; ConcurrentLinkedQueue lets the threads poll and offer without taking this object's lock.
   */
  private Queue<StringBuilder> filledBucketQueueTrace = new ConcurrentLinkedQueue<StringBuilder>();
  private Queue<StringBuilder> emptyBucketQueueTrace = new ConcurrentLinkedQueue<StringBuilder>();
  private Queue<StringBuilder> filledBucketQueueError = new ConcurrentLinkedQueue<StringBuilder>();
  private Queue<StringBuilder> emptyBucketQueueError = new ConcurrentLinkedQueue<StringBuilder>();
  private Queue<StringBuilder> filledBucketQueueRTC = new ConcurrentLinkedQueue<StringBuilder>();
  private Queue<StringBuilder> emptyBucketQueueRTC = new ConcurrentLinkedQueue<StringBuilder>();
  private Queue<StringBuilder> filledBucketQueue = new ConcurrentLinkedQueue<StringBuilder>();
  private Queue<StringBuilder> emptyBucketQueue = new ConcurrentLinkedQueue<StringBuilder>();
  
  public NDBufferLog() {
	  countTrace = 0;
	  countError = 0;
	  countRTC = 0;
  }

  /**
   * Each call starts three new threads. They are daemons, so they do not keep the JVM running, and
   * any exception in a pass is swallowed so the loop goes on to the next sleep.
   */
  public void startLogThread() {
	    Thread debugThread = new Thread(new Runnable() {
	      public void run() {
	        while (true) {
	          try {
	            Thread.sleep(NDSys.getBCILogSleepInterval());
	            // The field is read on every pass, so the drain sees whichever bucket is current
	            // at that moment; mode 1 sends console output to stdout.
	            dumpReadQueue(filledBucketQueueTrace, emptyBucketQueueTrace, tmpBufferTrace, writeBufferTrace, NDListener.ndDebugLogger, 1);
		} catch(Exception ex) {
	    }
      }
	  }
    }, "debugThread");
    debugThread.setDaemon(true);
    debugThread.start();
    
    Thread errorThread = new Thread(new Runnable() {
      public void run() {
        while (true) {
          try {
            Thread.sleep(NDSys.getBCILogSleepInterval());
            // Mode 0 sends error text to stderr when console output is on.
            dumpReadQueue(filledBucketQueueError, emptyBucketQueueError, tmpBufferError, writeBufferError, NDListener.ndErrorLogger, 0);
	} catch(Exception ex) {
    }
      }
  }
    }, "errorThread");
    errorThread.setDaemon(true);
    errorThread.start();
    
    Thread rtcThread = new Thread(new Runnable() {
        public void run() {
          while (true) {
            try {
              Thread.sleep(NDSys.getBCILogSleepInterval());
              dumpReadQueue(filledBucketQueueRTC, emptyBucketQueueRTC, tmpBufferRTC, writeBufferRTC, NDListener.ndRTCLogger, 1);
    	} catch(Exception ex) {
        }
          }
      }
   }, "rtcThread");
      rtcThread.setDaemon(true);
      rtcThread.start();

  }

  public synchronized boolean writeToBufferTrace(String sb){
	  
	  // The null check and bucket setup run under this object's lock. The append and the hand-off
	  // also hold the bucket's monitor, which the logger thread takes to drain it.
	  if (writeBufferTrace == null) {
		     // A returned empty bucket is reused before a new one is made, and a new one is made
		     // only while fewer than 128 exist.
		     writeBufferTrace = emptyBucketQueueTrace.poll();
		    if (null == writeBufferTrace) {
		    		 if (countTrace >= MAX_COUNT_TRACE) {	
		        	if(NDSys.getEnableBCIErrorlog() > 2){
		        		NDListener.logBCIError(Server.TestRunIDValue, "NDBufferLog", "writeToBufferTrace", "buffer is full ,can not write");
		          	}
		           return false;
		         }
		         writeBufferTrace = new StringBuilder();
		         countTrace++;
		       }
		     }
		     synchronized (writeBufferTrace) {
		       writeBufferTrace.append(sb);
		       // The size check comes after the append, so a bucket can pass 512000 characters by
		       // up to the length of the last message.
		       if (writeBufferTrace.length() >= MAX_SIZE_TRACE) {
		         filledBucketQueueTrace.offer(writeBufferTrace);
		         writeBufferTrace = emptyBucketQueueTrace.poll();
		         if (writeBufferTrace == null) {
		           
		           if (countTrace >= MAX_COUNT_TRACE) {
		             // Here the message is already in the bucket that was just queued; false only
		             // reports that no next bucket was available, and the next call retries the
		             // poll at the top.
		             return false;
		           }
		          
		           writeBufferTrace = new StringBuilder();
		           countTrace++;
		         }
		       }
		     	return true;
		}
	  }
  
  public synchronized boolean writeToBufferError(String sb){
	  if (writeBufferError == null) {
	     writeBufferError = emptyBucketQueueError.poll();
	    if (null == writeBufferError) {
			 if (countError >= MAX_COUNT_ERROR) {
				    // Unlike the other channels, a full error buffer is reported on stdout, and
				    // only when the error log level is above 6.
				    if((NDSys.getEnableBCIErrorlog() > 6)){
				    System.out.println("buffer is full ,can not write");}
		           return false;
		         }
		         writeBufferError = new StringBuilder();
		         countError++;
		       }
		     }
			  synchronized (writeBufferError) {
     writeBufferError.append(sb);
     if (writeBufferError.length() >= MAX_SIZE_ERROR) {
       filledBucketQueueError.offer(writeBufferError);
       writeBufferError = emptyBucketQueueError.poll();
       if (writeBufferError == null) {
         
         if (countError >= MAX_COUNT_ERROR) {
           return false;
         }
         writeBufferError = new StringBuilder();
         countError++;
       }
     }
	  
     	return true;
  	
	}
  }
  
  public synchronized boolean writeToBufferRTC(String sb){
	  if (writeBufferRTC == null) {
     writeBufferRTC = emptyBucketQueueRTC.poll();
    if (null == writeBufferRTC) {
		 if (countRTC >= MAX_COUNT_RTC) {		 		 
		        	if(NDSys.getEnableBCIErrorlog() > 2){
		        		NDListener.logBCIError(Server.TestRunIDValue, "NDBufferLog", "writeToBufferRTC", "buffer is full ,can not write");
		          	}
		           return false;
		         }
		         writeBufferRTC = new StringBuilder();
		         countRTC++;
		       }
		     }
		     synchronized (writeBufferRTC) {
		       writeBufferRTC.append(sb);
		       if (writeBufferRTC.length() >= MAX_SIZE_RTC) {
		         filledBucketQueueRTC.offer(writeBufferRTC);
		         writeBufferRTC = emptyBucketQueueRTC.poll();
		         if (writeBufferRTC == null) {
		           if (countRTC >= MAX_COUNT_RTC) {
		             return false;
		           }
		           writeBufferRTC = new StringBuilder();
		           countRTC++;
		         }
		       }
		     	return true;
	  	
		}
	  }
  
  /**
   * Drains the filled buckets in queue order and then the current partial bucket. The partial
   * bucket is cleared but stays current instead of entering the empty queue. The queues are raw
   * types, so each polled element is cast back.
   */
  private void dumpReadQueue(Queue filledBucketQueue,  Queue emptyBucketQueue, StringBuilder tmpBuffer, StringBuilder writeBuffer, SimpleLogger sl, int loggingMode) {
    while (!filledBucketQueue.isEmpty()) {
      StringBuilder  sb = (StringBuilder)filledBucketQueue.poll();
      tmpBuffer.setLength(0);
      // Copying and clearing under the bucket's monitor means an append cannot land between the
      // copy and the setLength(0).
      synchronized(sb) {
        tmpBuffer.append(sb);
        sb.setLength(0);
        emptyBucketQueue.offer(sb);
      }
      dumpStringBuilder(tmpBuffer, sl , loggingMode);
    }

    // The current bucket is flushed even below its size limit, so text written there still goes
    // out on the next pass.
    if ((null != writeBuffer) && (writeBuffer.length() > 0)) {
    	
      tmpBuffer.setLength(0);
      synchronized(writeBuffer) {
        tmpBuffer.append(writeBuffer);
        writeBuffer.setLength(0);
      }
      dumpStringBuilder(tmpBuffer, sl, loggingMode);
    }
  }

  // loggingMode 0 sends console output to stderr, anything else to stdout
  public void dumpStringBuilder(StringBuilder rb, SimpleLogger sl, int loggingMode) {
	  // Any mode other than 2, 3 or 4 writes nothing, but setEnableConsoleLog only ever stores 2,
	  // 3 or 4.
	  if(NDBCISettings.getEnableConsoleLog() == 2) {
		  sl.info(rb.toString());
	  }
	  else if(NDBCISettings.getEnableConsoleLog() == 3) {
		  if(loggingMode == 0) {
		  System.err.println(rb.toString());
		  }
		  else
		  {
			  System.out.println(rb.toString());
		  }
		 }
	  else if(NDBCISettings.getEnableConsoleLog() == 4) {
		  sl.info(rb.toString());
		  if(loggingMode == 0) {
			  System.err.println(rb.toString());
			  }
		  else
		  {
			  System.out.println(rb.toString());
		  }
	  }
  }
}
