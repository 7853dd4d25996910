/*
 * Buffers log text for three channels (trace, error and RTC) in pooled StringBuilder buckets and
 * writes it out from a background daemon thread. Each writeToBuffer method appends to its
 * channel's current bucket. Once a bucket reaches its size limit, it moves to the filled queue and
 * a replacement is taken from the empty queue, or created while fewer than 128 buckets exist for
 * that channel. The thread from startLogThread sleeps, then for each channel drains the filled
 * queue into a scratch buffer, returns the cleared buckets to the empty queue, and flushes the
 * partly filled current bucket. dumpStringBuilder picks the output from the console log setting.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.ndlog.SimpleLogger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NDBufferLog {
    private StringBuilder writeBuffer;
    private StringBuilder tmpBuffer = new StringBuilder();

    //trace method sb
    private StringBuilder writeBufferTrace;
    private StringBuilder tmpBufferTrace = new StringBuilder();
    /**
     * Counts trace buckets ever created; it is only incremented, so it caps total allocations
     * rather than buckets in use.
     */
    private int countTrace;
    private final int MAX_COUNT_TRACE = 128;
    /**
     * Checked after each append, so a bucket can exceed it by up to one message: 500000 chars plus
     * a 20000-char message gives 520000, which is then queued.
     */
    private final int MAX_SIZE_TRACE = 512000;

    //Error method sb
    private StringBuilder writeBufferError;
    private StringBuilder tmpBufferError = new StringBuilder();
    private int countError;
    private final int MAX_COUNT_ERROR = 128;
    private final int MAX_SIZE_ERROR = 64000;

   //RTC method sb
    private StringBuilder writeBufferRTC;
    private StringBuilder tmpBufferRTC = new StringBuilder();
    private int countRTC;
    private final int MAX_COUNT_RTC = 128;
    private final int MAX_SIZE_RTC = 16000;

    public static NDBCISettings ndsetting = new NDBCISettings();

    private Queue<StringBuilder> filledBucketQueueTrace = new ConcurrentLinkedQueue<StringBuilder>(); //Trace
    private Queue<StringBuilder> emptyBucketQueueTrace = new ConcurrentLinkedQueue<StringBuilder>();

    private Queue<StringBuilder> filledBucketQueueError = new ConcurrentLinkedQueue<StringBuilder>(); //Error
    private Queue<StringBuilder> emptyBucketQueueError = new ConcurrentLinkedQueue<StringBuilder>();

    private Queue<StringBuilder> filledBucketQueueRTC = new ConcurrentLinkedQueue<StringBuilder>(); //RTC 
    private Queue<StringBuilder> emptyBucketQueueRTC = new ConcurrentLinkedQueue<StringBuilder>();

    private Queue<StringBuilder> filledBucketQueue = new ConcurrentLinkedQueue<StringBuilder>();
    private Queue<StringBuilder> emptyBucketQueue = new ConcurrentLinkedQueue<StringBuilder>();

    public NDBufferLog()
    {
      countTrace = 0; countError = 0; countRTC = 0; 
    }

    public void startLogThread() {
  
     // Each pass handles the channels in the fixed order trace, error, RTC, and each channel has
     // its own try. A failure in one channel therefore does not stop the others in the same pass.
     final Thread ndLoggerThread = new Thread(
     new Runnable() {
         public void run() {
             while (true) {
                try {
                    // An InterruptedException from sleep skips the trace dump for this pass only,
                    // since the catch swallows it and the error and RTC dumps still run.
                    Thread.sleep(NDSys.getBCILogSleepInterval());
                    // Mode 1 sends console output to stdout; the error channel passes 0 and goes
                    // to stderr. The current bucket field is read fresh on every pass, so it is
                    // null until the first write.
                    dumpReadQueue(filledBucketQueueTrace, emptyBucketQueueTrace, tmpBufferTrace, writeBufferTrace, NDListener.ndDebugLogger, 1);
                }
                catch (Exception e) {

                }
                try {
                   dumpReadQueue(filledBucketQueueError, emptyBucketQueueError, tmpBufferError, writeBufferError, NDListener.ndErrorLogger, 0);
                }
                catch (Exception e) {

                }
                try {
                    dumpReadQueue(filledBucketQueueRTC, emptyBucketQueueRTC, tmpBufferRTC, writeBufferRTC, NDListener.ndRTCLogger, 1);
                }
                catch (Exception e) {

                }
            }

        }
    }, "ndLoggerThread");

    // The loop never exits, so daemon status is what lets the JVM stop while this thread is
    // running.
    ndLoggerThread.setDaemon(true);
    ndLoggerThread.start(); 
 
    }

    /**
     * The method lock serialises writers changing the bucket field and counter. The inner lock on
     * the bucket matches the lock the logger thread takes while copying and clearing it, so an
     * append cannot interleave with a flush. A false return means the message was not stored.
     */
    public synchronized boolean writeToBufferTrace(String sb) {
        if (writeBufferTrace == null) {
            writeBufferTrace = emptyBucketQueueTrace.poll();
            if (null == writeBufferTrace) {
                if (countTrace < MAX_COUNT_TRACE) {
                    writeBufferTrace = new StringBuilder();
                    countTrace++;
                } else {
                    if(NDSys.getEnableBCIErrorlog() > 2)
                      NDListener.logBCIError(Server.TestRunIDValue, "NDBufferLog", "writeToBufferTrace","buffer is full ,can not write");
                    return false;
                }
            }
        }
        synchronized (writeBufferTrace) {
            writeBufferTrace.append(sb);
            if (writeBufferTrace.length() >= MAX_SIZE_TRACE) {
                filledBucketQueueTrace.offer(writeBufferTrace);
                writeBufferTrace = emptyBucketQueueTrace.poll();
                if (writeBufferTrace == null) {
                    if (countTrace < MAX_COUNT_TRACE) {
                        writeBufferTrace = new StringBuilder();
                        countTrace++;
                    } else {
                        // Here the text is already in the queued bucket, yet false is returned.
                        // The field stays null, so the next call tries again to get a bucket from
                        // the empty queue.
                        return false;
                    }
                }
            }
            return true;
        }
    }

    public synchronized boolean writeToBufferError(String sb) {
        if (writeBufferError == null) {
            writeBufferError = emptyBucketQueueError.poll();
            if (null == writeBufferError) {
                if (countError < MAX_COUNT_ERROR) {
                    writeBufferError = new StringBuilder();
                    countError++;
                } else {
                    // Unlike trace and RTC, a full error channel reports to the console rather
                    // than through logBCIError, and only when the error log level is above 6.
                    if(NDSys.getEnableBCIErrorlog() > 6)
                      System.out.println("buffer is full ,can not write");
                    return false;
                }
              
            }
        }
        synchronized (writeBufferError) {
            writeBufferError.append(sb);
            if (writeBufferError.length() >= MAX_SIZE_ERROR) {
                filledBucketQueueError.offer(writeBufferError);
                writeBufferError = emptyBucketQueueError.poll();
                if (writeBufferError == null) {
                    if (countError < MAX_COUNT_ERROR) {
                        writeBufferError = new StringBuilder();
                        countError++;
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    public synchronized boolean writeToBufferRTC(String sb) {
        if (writeBufferRTC == null) {
            writeBufferRTC = emptyBucketQueueRTC.poll();
            if (null == writeBufferRTC) {
                if (countRTC < MAX_COUNT_RTC) {
                    writeBufferRTC = new StringBuilder();
                    countRTC++;
                } else {
                    if(NDSys.getEnableBCIErrorlog() > 2 )
                      NDListener.logBCIError(Server.TestRunIDValue, "NDBufferLog", "writeToBufferRTC","buffer is full ,can not write");
                    return false;
                }
            }
        }
        synchronized (writeBufferRTC) {
            writeBufferRTC.append(sb);
            if (writeBufferRTC.length() >= MAX_SIZE_RTC) {
                filledBucketQueueRTC.offer(writeBufferRTC);
                writeBufferRTC = emptyBucketQueueRTC.poll();
                if (writeBufferRTC == null) {
                    if (countRTC < MAX_COUNT_RTC) {
                        writeBufferRTC = new StringBuilder();
                        countRTC++;
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * writeBuffer is the field value read when the pass started; the writer lock is not held, so
     * writers may rotate buckets while this runs.
     */
    private void dumpReadQueue(Queue filledBucketQueue, Queue emptyBucketQueue, StringBuilder tmpBuffer, StringBuilder writeBuffer, SimpleLogger sl, int loggingMode) {
        while (!filledBucketQueue.isEmpty()) {
            StringBuilder sb = (StringBuilder)filledBucketQueue.poll();
            // One scratch buffer per channel is reused, so it must be cleared before each copy, or
            // earlier content would be written out again.
            tmpBuffer.setLength(0);
            // The bucket is copied, cleared and returned to the pool under its own lock, and
            // written out after the lock is released, so slow output never holds a bucket lock.
            synchronized (sb) {
                tmpBuffer.append(sb);
                sb.setLength(0);
                emptyBucketQueue.offer(sb);
            }
            dumpStringBuilder(tmpBuffer, sl, loggingMode);
        }
        if(null != writeBuffer) {
            if (writeBuffer.length() > 0) {
                tmpBuffer.setLength(0);
                // This is the same lock the writers hold while appending, so no partial append is
                // copied, and text appended after the clear stays for the next pass.
                synchronized (writeBuffer) {
                    tmpBuffer.append(writeBuffer);
                    writeBuffer.setLength(0);
                }
                dumpStringBuilder(tmpBuffer, sl, loggingMode);
            }
        }
    }

    /**
     * A console log setting of 2 writes to the logger only, 3 to the console only, and 4 to both.
     * Any other value drops the text. On the console, mode 0 uses stderr and other modes use
     * stdout.
     */
    public void dumpStringBuilder(StringBuilder rb, SimpleLogger sl, int loggingMode) {
        if (NDBCISettings.getEnableConsoleLog() == 2) {
            sl.info(rb.toString());
        } else if (NDBCISettings.getEnableConsoleLog() == 3) {
            if (loggingMode == 0) {
                System.err.println(rb.toString());
            } else {
                System.out.println(rb.toString());
            }
        } else if (NDBCISettings.getEnableConsoleLog() == 4) {
            sl.info(rb.toString());
            if (loggingMode == 0) {
                System.err.println(rb.toString());
            } else {
                System.out.println(rb.toString());
            }
        }
    }
}
