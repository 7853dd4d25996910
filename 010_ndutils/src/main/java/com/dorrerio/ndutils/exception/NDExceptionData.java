/*
 * Counts occurrences of one exception by ID and keeps a snapshot of that count to compare against
 * later. updateCumulativeCount raises the count and marks it changed. init copies the current
 * count into prevCumCount, and initOnStartInstrumentation zeroes the count before doing the same.
 * The changed mark is set on each update and is cleared only through setCountUpdated.
 */
package com.dorrerio.ndutils.exception;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;

public class NDExceptionData {

    private int exceptionID;
    private long cumCount;
    private long prevCumCount;
    private boolean isCountUpdated;

    public void setCountUpdated(boolean isCountUpdated) {
        this.isCountUpdated = isCountUpdated;
    }

    public NDExceptionData(int exceptionID) {
        this.exceptionID = exceptionID;
        init();
    }

    public int getExceptionId() {
        return exceptionID;
    }

    public void init() {
        // This takes a snapshot and does not reset anything, so the count keeps growing across
        // calls to init.
        prevCumCount = cumCount;
        if (NDExceptionMonitor.traceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " init()| " + toString());
    }

    public void initOnStartInstrumentation() {
        cumCount = 0;
        init();
    }

    public long getCumCount() {
        return cumCount;
    }

    public long getPrevCumCount() {
        return prevCumCount;
    }

    /**
     * Synchronized so that concurrent increments are not lost; the getters read the fields without
     * taking the lock.
     */
    public synchronized void updateCumulativeCount() {
        cumCount++;
        isCountUpdated = true;
        if (NDExceptionMonitor.traceLevel > 4) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateDuration() | " + this.toString());
        }
    }

    public boolean getIsCountUpdated() {
        return this.isCountUpdated;
    }	
    
    @Override
    public String toString() {
        // Includes the properties text that NDExceptionManager holds for the same ID.
        return "Exception Data: Exception Id = " + exceptionID + NDExceptionManager.exceptionPropToString(exceptionID) + ", Cumulative Count = " + cumCount
                + ", Previous Cumulative Count = " + prevCumCount;
    }

    /**
     * Three updates give a count of 3 with previous 0; after init the previous count is 3, and
     * three more updates bring the count to 6.
     */
    public static void main(String args[]) {

        NDExceptionData ndExceptionMonitorData = new NDExceptionData(33);
        ndExceptionMonitorData.updateCumulativeCount();
        System.out.println(ndExceptionMonitorData.toString());
        ndExceptionMonitorData.updateCumulativeCount();
        System.out.println(ndExceptionMonitorData.toString());
        ndExceptionMonitorData.updateCumulativeCount();
        System.out.println(ndExceptionMonitorData.toString());
        ndExceptionMonitorData.init();
        ndExceptionMonitorData.updateCumulativeCount();
        System.out.println(ndExceptionMonitorData.toString());
        ndExceptionMonitorData.updateCumulativeCount();
        System.out.println(ndExceptionMonitorData.toString());
        ndExceptionMonitorData.updateCumulativeCount();
        System.out.println(ndExceptionMonitorData.toString());

    }

}
