/*
 * Burns CPU for a fixed time by running busy threads that spin and sleep in turn, so each keeps
 * about a given fraction of a core busy. createLoad builds one thread per hardware thread, plus an
 * optional extra thread whose load is scaled by a millicore count. It starts them all and then
 * joins them all, so the call blocks until every thread has run for its duration. Of the two loop
 * styles, one sleeps once per 100 ms window and the other splits each window into segments.
 */
package com.dorrerio.ndutils.havoc;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.util.ArrayList;
import java.util.List;

public class CPULoad {

    /**
     * load is a fraction of one core, so 0.7 keeps about 70% busy, and duration is in
     * milliseconds. An InterruptedException from join goes to the caller, and threads not yet
     * joined keep running.
     */
    public static void createLoad(int numCore, int numThreadsPerCore, double load, long duration,
            boolean isAlt, int segments,double numOfMilliCores) throws InterruptedException {
        List<Thread> threads = new ArrayList<>();

        if (isAlt) {
            // One thread per hardware thread: for example 4 cores with 2 threads each make 8
            // threads, each at the full load.
            for (int thread = 0; thread < (numCore * numThreadsPerCore); thread++) {
                threads.add(new AltBusyThread("Thread" + thread, load, duration,
                                              segments));
            }

            // The extra thread runs at the load scaled by the millicore fraction, as in the
            // non-alt branch.
            if (numOfMilliCores>0)
                threads.add(new AltBusyThread("Thread", load * (numOfMilliCores / 1000), duration, segments));
        } else {
            for (int thread = 0; thread < (numCore * numThreadsPerCore); thread++) {
                // At trace level above 1 this logs once for each thread built.
                if(NDSys.getBCITrace() > 1)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "inside createLoad of for loop = millicore : " + numOfMilliCores +" , load : " + load);
                threads.add(new BusyThread("Thread" + thread, load, duration));
            }
                
            if (numOfMilliCores>0)
            {
                // Example: 500 millicores and load 0.8 give loadPerc 50 and loadForMillicore 0.4,
                // so the extra thread loads half a core at the same rate; a count of zero or less
                // adds no thread.
                double loadPerc= ((numOfMilliCores/1000)*100);
                double loadForMillicore= load*(loadPerc/100);
                if(NDSys.getBCITrace() > 0)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "inside createLoad = millicore : " + numOfMilliCores +" loadForMillicore = " + loadForMillicore + " , load : " + load);
                threads.add(new BusyThread("Thread", loadForMillicore, duration));
                
                
            }
        }

        // Every thread is started before any join, so they run side by side rather than one after
        // another.
        for (Thread thread : threads) {
            thread.start();
        }

        for (Thread thread : threads) {
            thread.join();
        }
    }

    private static class BusyThread extends Thread {
        private final double load;
        private final long duration;

        public BusyThread(String name, double load, long duration) {
            super(name);
            this.load = load;
            this.duration = duration;
        }

        /**
         * Spins on the clock, and whenever the millisecond count lands on a multiple of 100 it
         * sleeps for the idle share of that window. Load 0.7 sleeps 30 ms and spins about 70 ms.
         * With duration 0 the loop never runs.
         */
        @Override public void run() {
            long startTime = System.currentTimeMillis();
            try {
                /* Loop for the given duration */
                for (long currentTime = System.currentTimeMillis(); currentTime - startTime < duration; currentTime = System.currentTimeMillis()) {
                    // Every 100ms, sleep for the percentage of unladen time
                    if (currentTime % 100 == 0) {
                        Thread.sleep((long) Math.floor((1 - load) * 100));
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private static class AltBusyThread extends Thread {
        private final double load;
        private final long duration;
        private final int segments;

        public AltBusyThread(String name, double load, long duration,
                             int segments) {
            super(name);
            this.load = load;
            this.duration = duration;
            this.segments = segments;      // No of times to activate sleep

        }

        @Override public void run() {
            long startTime = System.currentTimeMillis();
            try {

                /* Loop for the given duration */
                for (long currentTime = System.currentTimeMillis(); currentTime - startTime < duration; currentTime = System.currentTimeMillis()) {
                    // segments splits each 100 ms window: 2 segments give a 50 ms interval, and
                    // load 0.6 sleeps floor(50 * 0.4) = 20 ms at each interval boundary, so idle
                    // time comes in shorter pauses.
                    long segmentInterval =
                        (long) Math.floor((100.0 / segments));

                    if (currentTime % segmentInterval == 0) {
                        long sleepFor =
                            (long) Math.floor(segmentInterval * (1 - load));
                        Thread.sleep(sleepFor);
                    }
                }
            } catch (InterruptedException e) {
                /* Interrupted, return.*/
            }
        }
    }
}
