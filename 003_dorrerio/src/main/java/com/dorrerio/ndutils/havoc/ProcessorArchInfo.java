/*
 * Holds the core count, the threads per core and an optional millicore count, which CPULoad uses
 * to size its busy threads.
 */
package com.dorrerio.ndutils.havoc;

public class ProcessorArchInfo {
    private final int numCores;
    private final int numThreadsPerCore;
    /**
     * Not final, so the two-argument constructor can leave it at its default 0.0, which createLoad
     * reads as no extra thread.
     */
    private double numMilliCores;
    public ProcessorArchInfo(int numCores, int numThreadsPerCore,
                             double numMilliCores) {
        this.numCores = numCores;
        this.numThreadsPerCore = numThreadsPerCore;
        this.numMilliCores = numMilliCores;
    }
    public ProcessorArchInfo(int numCores, int numThreadsPerCore)
    {
        this.numCores = numCores;
        this.numThreadsPerCore = numThreadsPerCore;

    }

    public double getNumMilliCores() {
        return numMilliCores;
    }

    public int getNumCores() {
        return numCores;
    }

    public int getNumThreadsPerCore() {
        return numThreadsPerCore;
    }

    /**
     * Reports only the cores and threads per core; the millicore count is left out.
     */
    @Override public String toString() {
        return "Processor Architecture Information\n--------------------------------\n" +
            "Total number of cores (num of cores per socket * num of sockets) = " +
            numCores + "\nNumber of threads per core = " + numThreadsPerCore +
            "\n";
    }
}
