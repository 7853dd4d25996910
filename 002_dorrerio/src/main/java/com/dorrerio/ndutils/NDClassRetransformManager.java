/*
 * Retransforms loaded classes through the JVM Instrumentation held in NDSys. Large lists go in
 * fixed-size batches with a pause after each, and when a batch throws, every class is retried one
 * at a time. Each call with a non-empty array adds its elapsed time and class count to static
 * totals shared by all instances, updated under a lock on the class.
 */
package com.dorrerio.ndutils;

public class NDClassRetransformManager {
  private final int BATCH_SIZE;  // configurable, default 100
  private final long BATCH_SLEEP_MS; // configurable, default 200ms;
  
  /**
   * Shared across all instances and updated only while holding the class lock.
   */
  public static long totalTimeTakenMs=0;
  public static long totalClassesTransformed=0;

  public NDClassRetransformManager() {
    this(100, 200);
  }

  public NDClassRetransformManager(int batchSize, long batchSleepMs) {
    this.BATCH_SIZE = batchSize;
    this.BATCH_SLEEP_MS = batchSleepMs;
  }

  public void retransformClassesSafe(Class<?>... classes) {
    if (classes == null || classes.length == 0) return;

    long start = System.currentTimeMillis();
    if(NDSys.getBCITrace() > 0) {
    	NDListener.logBCITrace(Server.TestRunIDValue,"","","NDClassRetransformManager | retransformClassesSafe | Starting safe retransformation for " + classes.length + " classes.");
    }

    try {
      if (classes.length <= BATCH_SIZE) {
        if(NDSys.getBCITrace() > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDClassRetransformManager | retransformClassesSafe | Number of classes " + classes.length
              + " within batch size " + BATCH_SIZE + ". Attempting single batch retransformation.");
        }
        tryBatch(classes);
      } else {
        NDListener.logBCITrace(Server.TestRunIDValue,"","","NDClassRetransformManager | retransformClassesSafe | Number of classes " + classes.length
            + " exceeds batch size " + BATCH_SIZE + "). Splitting into batches.");

        // With 250 classes and batch size 100 this makes batches of 100, 100 and 50, each followed
        // by a sleep, including the last.
        for (int i = 0; i < classes.length; i += BATCH_SIZE) {
          int end = Math.min(i + BATCH_SIZE, classes.length);
          Class<?>[] subBatch = new Class<?>[end - i];
          System.arraycopy(classes, i, subBatch, 0, subBatch.length);

          tryBatch(subBatch);

          try {
            Thread.sleep(BATCH_SLEEP_MS); // give JVM breathing space
          } catch (InterruptedException ie) {
            // Restoring the interrupt flag makes each later sleep in this loop throw at once, so
            // the remaining batches run without pauses.
            Thread.currentThread().interrupt();
          }
        }
      }
    } catch (Exception batchEx) {
      // batch failed, retry class by class
      NDListener.logBCIError(Server.TestRunIDValue, "NDClassRetransformManager", "retransformClassesSafe", "Batch retransformation failed: " + batchEx);
      // Every class is retried one by one, including those from batches that already succeeded.
      // Errors such as VerifyError are not Exceptions, so they bypass this fallback but still
      // reach the finally block.
      fallbackLoop(classes);
    } finally {

    long duration = System.currentTimeMillis() - start;
    synchronized (NDClassRetransformManager.class) {
      totalTimeTakenMs += duration;
      // Counts the whole input whether batches succeeded, fell back or failed.
      totalClassesTransformed += classes.length;
    }
  }
  }

  private void tryBatch(Class<?>... classes) throws Exception {
    if(NDSys.getBCITrace() > 0) {
      // This trace line is written before retransformClasses runs, so it appears even when the
      // call then throws.
      NDListener.logBCITrace(Server.TestRunIDValue,"","","NDClassRetransformManager | tryBatch | Batch retransformed " + classes.length + " classes successfully. classes : "+classes);
    }
    NDSys.instrumentation.retransformClasses(classes);
  }

  private void fallbackLoop(Class<?>... classes) {
    for (Class<?> clazz : classes) {
      try {
        if(NDSys.getBCITrace() > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue,"","","NDClassRetransformManager | fallbackLoop | Loop retransform succeeded: " + clazz.getName());
        }
        NDSys.instrumentation.retransformClasses(clazz);
      } catch (Exception e) {
        // A failing class is logged and skipped, so the rest of the list is still processed.
        NDListener.logBCIError(Server.TestRunIDValue, "NDClassRetransformManager", "fallbackLoop", "Loop retransform failed for " + clazz.getName() + " : " + e);
      }
    }
  }
}
