/*
 * Runs a timed two-pass heap profiling session on java.util.Timer threads, switching static
 * session and capture flags in NDHeapProfilerManager on and off. startSession starts pass 1 for
 * the configured type (a once-per-second heap usage sampler, a one-shot native memory leak
 * session, or both) and schedules StartPass2 for when pass 1 should end. StartPass2 waits until
 * the needed pass 1 flags are set, then resets baseTime and runs the pass 2 sampler on the same
 * timer until the pass 2 duration elapses, when classes are retransformed and the result JSON is
 * built. stopForcefullyHeapProfiler ends whatever is still running.
 */
package com.dorrerio.ndutils.heapprofiler;

import com.dorrerio.ndutils.NDAutoInstrumentation;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.message.NDMessageHandler;
import com.dorrerio.ndutils.nativeagent.NDNativeAgentProfiling;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NDHeapProfilerTimer {

  /**
   * Each pass runs on its own Timer thread; pass2Timer first runs the one-shot StartPass2 task and
   * then, on that same thread, the periodic pass 2 sampler.
   */
  Timer heapUsageProfilerPass1Timer;
  Timer memoryLeakProfilerPass1Timer;
  Timer pass2Timer;
  TimerTask heapUsageProfilerPass1Task;
  TimerTask memoryLeakProfilerPass1Task;
  TimerTask startPass2Task;

  NDHeapProfilerConfig config;

  /**
   * Start of the current pass clock in epoch milliseconds, set at construction for pass 1 and
   * reset by startPass2Session; being static, it is shared by every instance, and both duration
   * checks measure elapsed time from it.
   */
  static volatile long baseTime;
  /**
   * Set by the pass 1 end methods and read from other timer threads by StartPass2, hence volatile.
   */
  volatile boolean isMemoryLeakProfilerPass1Complete;
  volatile boolean isHeapUsageProfilerPass1Complete;
  /**
   * Tick period in milliseconds for both heap usage samplers.
   */
  long taskPeriod = 1000L;

  public static long getBaseTime() {
    return baseTime;
  }

  public static void setBaseTime(long baseTime) {
    NDHeapProfilerTimer.baseTime = baseTime;
  }
  
  /**
   * The pass 1 clock starts here, so any time between construction and startSession counts toward
   * pass 1.
   */
  public NDHeapProfilerTimer(NDHeapProfilerConfig configuration) {
    this.config = configuration;
    baseTime = System.currentTimeMillis();
    isMemoryLeakProfilerPass1Complete = false;
    isHeapUsageProfilerPass1Complete = false;
  }
 
  //Starts the pass1 sessions for the configured profiler type and schedules pass2
  //Profiler type: 1 = heap usage, 2 = memory leak, 3 = both
  public void startSession() {
    if (config.getMemoryProfilerType() == 1 || config.getMemoryProfilerType()  == 3) {
      startHeapUsageProfilerPass1Session();
    }
    if (config.getMemoryProfilerType() == 2 || config.getMemoryProfilerType()  == 3) {
      startMemoryLeakProfilerPass1Session();
    }
    // Scheduled for every type, because pass 2 follows whichever pass 1 ran.
    startPass2Timer();
  }

  public void startPass2Timer() {
    pass2Timer = new Timer();
    startPass2Task = new StartPass2();
    // Fires once after the pass 1 duration, e.g. 30 s gives a 30000 ms delay, the same moment the
    // leak task fires and the heap usage sampler reaches its limit.
    pass2Timer.schedule(startPass2Task, config.getPass1Duration() * 1000L);
  }
  
  /**
   * The leak pass is a single task fired when pass 1 ends rather than a periodic one; the session
   * flag is switched on before Object is retransformed so the retransform happens with the session
   * active.
   */
  public void startMemoryLeakProfilerPass1Session() {
    NDHeapProfilerManager.memoryleakProfilerSessionPass1 = NDHeapProfilerManager.SESSION_ON;
    memoryLeakProfilerPass1Timer = new Timer();
    memoryLeakProfilerPass1Task = new MemoryLeakProfilerPass1();
    memoryLeakProfilerPass1Timer.schedule(memoryLeakProfilerPass1Task, config.getPass1Duration() * 1000L);
    try {
      NDSys.instrumentation.retransformClasses(new Object().getClass());
      // The native session gets the pass 1 duration and the class filter lists; its data is
      // fetched later when MemoryLeakProfilerPass1 calls stopMemoryLeaksProfileSession.
      NDNativeAgentProfiling.startMemoryLeaksProfileSession(true, config.getPass1Duration(), config.getId(), config.getName(), config.getTopNClassToInstrument(), config.getBlackListFqcsString(), config.getBlackListPackagString(), config.getWhiteListFqcsString(), config.getWhiteListPackagString());
    } catch (Error e) {
      // Errors and Exceptions from the retransform or the native call are only logged; the task
      // scheduled above still fires and ends the pass.
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "startMemoryLeakProfilerPass1Session", "Failed to instrument Object constructor -" + e.getMessage());
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "startMemoryLeakProfilerPass1Session", "Failed to instrument Object constructor", e);
      }
    }
  }

  /**
   * The sampler starts at once (delay 0) and ticks every taskPeriod ms; because it is scheduled
   * before the Object retransform, a failed retransform still leaves it running until the pass 1
   * duration elapses.
   */
  public void startHeapUsageProfilerPass1Session() {
    try {
      //Instrumenting object class default constructor
      NDHeapProfilerManager.heapProfilerSessionPass1 = NDHeapProfilerManager.SESSION_ON;
      heapUsageProfilerPass1Timer = new Timer();
      heapUsageProfilerPass1Task = new HeapUsageProfilerPass1();
      heapUsageProfilerPass1Timer.scheduleAtFixedRate(heapUsageProfilerPass1Task, 0, taskPeriod);
      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHeapProfilerTimer | startHeapUsageProfilerPass1Session | going to instrument Object class constructor" + new Date());
      }
      NDSys.instrumentation.retransformClasses(new Object().getClass());
    } catch (Error e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "startHeapUsageProfilerPass1Session", "Failed to instrument Object constructor -" + e.getMessage());
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "startHeapUsageProfilerPass1Session", "Failed to instrument Object constructor", e);
      }
    }
  }

  //When timer expires, close the session
  public void endHeapUsageProfilerPass1Session() {
    // Called from the sampler's own run; Timer.cancel lets the running task finish, so run returns
    // normally afterward, and the completion flag is set last so StartPass2 sees the session
    // already off.
    NDHeapProfilerManager.resetObjectInitDepth();
    NDHeapProfilerManager.heapProfilerSessionPass1 = NDHeapProfilerManager.SESSION_OFF;
    heapUsageProfilerPass1Task.cancel();
    heapUsageProfilerPass1Timer.cancel();
    this.isHeapUsageProfilerPass1Complete = true;
  }
  
  /**
   * Also sets the completion flag, which is what ends the wait in
   * checkIfMemoryLeakProfilerPass1complete; repeated calls are harmless because cancelling a
   * cancelled task or timer has no further effect.
   */
  public void endMemoryLeakProfilerPass1Session() {
    NDHeapProfilerManager.memoryleakProfilerSessionPass1 = NDHeapProfilerManager.SESSION_OFF;
    memoryLeakProfilerPass1Task.cancel();
    memoryLeakProfilerPass1Timer.cancel();
    isMemoryLeakProfilerPass1Complete = true;
  }

  public void endPass2Session() {
    NDHeapProfilerManager.captureSizeAndCount = false;
    NDHeapProfilerManager.heapProfilerSessionPass2 = NDHeapProfilerManager.SESSION_OFF;
    // Cancelling pass2Timer ends its thread, so neither StartPass2 nor the pass 2 sampler runs
    // again.
    pass2Timer.cancel();
  }

  /**
   * Ends a running session at once, when the test is stopped: every timer is cancelled, capture
   * is switched off, the output is closed and the instrumented classes are retransformed back.
   */
  public void stopForcefullyHeapProfiler() {
    // Read before the flags below are cleared, since it decides whether the native leak session
    // still has to be stopped.
    boolean wasLeakPass1On = NDHeapProfilerManager.memoryleakProfilerSessionPass1;
    // The null checks cover profiler types whose pass 1 timer was never created and a stop issued
    // before startSession.
    if (heapUsageProfilerPass1Timer != null)
      heapUsageProfilerPass1Timer.cancel();
    if (memoryLeakProfilerPass1Timer != null)
      memoryLeakProfilerPass1Timer.cancel();
    if (pass2Timer != null)
      pass2Timer.cancel();
    NDHeapProfilerManager.captureSizeAndCount = false;
    NDHeapProfilerManager.heapProfilerSessionPass1 = NDHeapProfilerManager.SESSION_OFF;
    NDHeapProfilerManager.memoryleakProfilerSessionPass1 = NDHeapProfilerManager.SESSION_OFF;
    NDHeapProfilerManager.heapProfilerSessionPass2 = NDHeapProfilerManager.SESSION_OFF;
    NDHeapProfilerManager.resetObjectInitDepth();
    NDHeapProfilerManager.closeWriter();
    try {
      // The native leak session started with pass 1 is ended here, as its timer task no longer runs.
      if (wasLeakPass1On)
        NDNativeAgentProfiling.stopMemoryLeaksProfileSession(config.getId(), (NDSys.getNDHome() + File.separator + "logs" + File.separator + NDHeapProfilerManager.leakMemoryFileInfo));
    } catch (Throwable e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "stopForcefullyHeapProfiler", "Failed to stop memory leak session -" + e);
      }
    }
    try {
      // Object is retransformed with every session flag already off, then any classes collected
      // into currTransformList are retransformed as well.
      NDSys.instrumentation.retransformClasses(new Object().getClass());
      if (NDHeapProfilerManager.currTransformList.size() > 0)
        NDAutoInstrumentation.retransformClasses(NDHeapProfilerManager.currTransformList);
    } catch (Error e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "stopForcefullyHeapProfiler", "Failed to de-instrument classes -" + e.getMessage());
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "stopForcefullyHeapProfiler", "Failed to de-instrument classes", e);
      }
    }
    // Marked not running only after all cleanup above has been attempted.
    NDHeapProfilerManager.isHeapProfilerSessionRunning = NDHeapProfilerManager.SESSION_OFF;
  }

  /**
   * Runs on pass2Timer's thread inside StartPass2.run; cancelling only the one-shot task leaves
   * the Timer usable for the pass 2 sampler, and baseTime is reset so the pass 2 duration counts
   * from here.
   */
  public void startPass2Session() {
    startPass2Task.cancel();
    baseTime = System.currentTimeMillis();
    NDHeapProfilerManager.heapProfilerSessionPass2 = NDHeapProfilerManager.SESSION_ON;
    // The top N classes are retransformed while the pass 2 flag is already on.
    NDHeapProfilerManager.sortMapAndRetransformTopCls(config.getTopNClassToInstrument());
    // Its first tick runs only after StartPass2.run returns, since a Timer has a single thread.
    pass2Timer.scheduleAtFixedRate(new HeapUsageProfilerPass2(), 0, taskPeriod);

  }
  
  /**
   * Pass 1 heap usage sampler: each tick opens a capture window of the configured overhead, then
   * closes it.
   */
  class HeapUsageProfilerPass1 extends TimerTask {

    @Override
    public void run() {
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHeapProfilerTimer | HeapUsageProfilerPass1 | base time " + baseTime + " index " + NDHeapProfilerManager.getSlot(NDHeapProfilerManager.pass1Slots));
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHeapProfilerTimer | HeapUsageProfilerPass1 | started flag value : " + NDHeapProfilerManager.captureSizeAndCount + new Date().getTime());
      }
      // Checked before and after the window, so the pass can end at the start of a tick or right
      // after a sleep.
      if (checkIfHeapUsageProfilerPass1complete()) {
        return;
      }

      NDHeapProfilerManager.captureSizeAndCount = true;
      try {
        // Overhead is taken as seconds per minute and scaled to the one-second tick, e.g. 6 gives
        // (6 / 60) * 1000 = 100 ms of capture each second, and 1 gives 16.67, truncated to 16 ms.
        long overhead = (long)((config.getOverhead() / 60.0f) * 1000f);
        if(NDSys.isNativeAgentEnabledAtStartup) {
          NDNativeAgentProfiling.forceGarbageCollection();
        }
        // An interrupt only cuts the window short; capture is still switched off below.
        Thread.sleep(overhead);
      } catch (InterruptedException e1) {
        if (NDSys.getEnableBCIErrorlog() > 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "HeapUsageProfilerPass1", "Thread Interrupted ", e1);
        }
      }
      NDHeapProfilerManager.captureSizeAndCount = false;

      if (NDSys.getBCITrace() > 2) {
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHeapProfilerTimer | HeapUsageProfilerPass1 | stopped flag value : " + NDHeapProfilerManager.captureSizeAndCount + new Date().getTime());
      }
      if (checkIfHeapUsageProfilerPass1complete()) {
        return;
      }
    }

    private boolean checkIfHeapUsageProfilerPass1complete() {
      // Elapsed time is compared with the pass 1 duration in ms, e.g. 30 s gives 30000; once
      // reached, the session flag goes off before Object is retransformed, and the end call sets
      // the flag returned below.
      if (((System.currentTimeMillis() - getBaseTime()) >= (config.getPass1Duration() * 1000L))) {
        try {
          //Restoring object default constructor
          NDHeapProfilerManager.heapProfilerSessionPass1 = NDHeapProfilerManager.SESSION_OFF;
          if (NDSys.getBCITrace() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHeapProfilerTimer | checkIfHeapUsageProfilerPass1complete | Pass1 Time's up! --> Deinstrumenting Object constructor" + new Date());
          }
          NDSys.instrumentation.retransformClasses(new Object().getClass());
        } catch (Error e) {
          if (NDSys.getEnableBCIErrorlog() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "checkIfHeapUsageProfilerPass1complete", "Failed to Deinstrumenting Object constructor -" + e.getMessage());
          }
        } catch (Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "checkIfHeapUsageProfilerPass1complete", "Failed during Deinstrumenting Object constructor ", e);
          }
        }
        endHeapUsageProfilerPass1Session();
      }

      return isHeapUsageProfilerPass1Complete;
    }

  }


  class HeapUsageProfilerPass2 extends TimerTask {

    @Override
    public void run() {
      // Stack traces are appended both before and after each capture window.
      NDHeapProfilerManager.appendStackTracetoPropertyFile();
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHeapProfilerTimer | HeapUsageProfilerPass2 | base time " + baseTime + " index " + NDHeapProfilerManager.getSlot(NDHeapProfilerManager.pass2Slots));
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHeapProfilerTimer | HeapUsageProfilerPass2 | started flag value : " + NDHeapProfilerManager.captureSizeAndCount + new Date());
      }
      if (checkIfPass2Complete()) {
        return;
      }

      NDHeapProfilerManager.captureSizeAndCount = true;
      try {
        long overhead = (long)((config.getOverhead() / 60.0f) * 1000f);
        Thread.sleep(overhead);
      } catch (InterruptedException e1) {
        if (NDSys.getEnableBCIErrorlog() > 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "HeapUsageProfilerPass2", "Thread Interrupted ", e1);
        }
      }
      NDHeapProfilerManager.captureSizeAndCount = false;
      //Appending stack trace into file
      NDHeapProfilerManager.appendStackTracetoPropertyFile();

      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHeapProfilerTimer | HeapUsageProfilerPass2 | stopped flag value : " + NDHeapProfilerManager.captureSizeAndCount + new Date());
      }
      if (checkIfPass2Complete()) {
        return;
      }
    }

    public boolean checkIfPass2Complete() {
      // Measured from the baseTime reset in startPass2Session; the method returns true on both the
      // success and failure paths, and false while the duration has not yet elapsed.
      if (((System.currentTimeMillis() - getBaseTime()) >= (config.getPass2Duration() * 1000L))) {
        if (NDSys.getBCITrace() > 2) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHeapProfilerTimer | checkIfPass2Complete | Pass 2 Time's up! --> Deinstrumenting class constructor" + new Date());
        }
        try{
	  // The writer is closed before the response JSON is generated below.
	  NDHeapProfilerManager.closeWriter();

          NDHeapProfilerManager.heapProfilerSessionPass2 = NDHeapProfilerManager.SESSION_OFF;

          // Gathers sortedMap keys for heap usage types and memoryLeakTopNClasses for leak types
          // into currTransformList, the same list stopForcefullyHeapProfiler retransforms.
          if(config.getMemoryProfilerType() == 1 || config.getMemoryProfilerType() == 3) {
            for (Map.Entry<String, NDHeapProfilerSizeCountBean> entry : NDHeapProfilerManager.sortedMap.entrySet()) {
              NDHeapProfilerManager.currTransformList.add(entry.getKey());
            }
          }
          if(config.getMemoryProfilerType() == 2 || config.getMemoryProfilerType() == 3) {
            for(String cls:NDHeapProfilerManager.memoryLeakTopNClasses)  {
              NDHeapProfilerManager.currTransformList.add(cls); 
            }
          }

          try{
            // A retransform failure is only logged; ending pass 2 and building the JSON still
            // follow.
            NDAutoInstrumentation.retransformClasses(NDHeapProfilerManager.currTransformList);
          } catch (Error err) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
              NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "checkIfPass2Complete", "Failed to de-instrument currTransformList during Pass2 -" + err.getMessage());
            }
          } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "checkIfPass2Complete", "Failed to de-instrument currTransformList during Pass2", e);
              }
          }

          // The timer is cancelled, then the JSON is generated, and only then is the session
          // marked not running.
          endPass2Session();
          NDHeapProfilerManager.generateHeapProfilerResponseJson();
          NDHeapProfilerManager.isHeapProfilerSessionRunning = NDHeapProfilerManager.SESSION_OFF;
        }catch(Exception e)
              {
                if (NDSys.getEnableBCIErrorlog() > 0) {
                  NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "checkIfPass2Complete", "Failed during Pass2 ", e);
                }
                // On failure the timer is still cancelled, and a failed response for trxnid is
                // sent instead of the JSON.
                endPass2Session();
                NDMessageHandler.sendFailedResp(NDHeapProfilerManager.trxnid,"Failed during Pass2");
                NDHeapProfilerManager.isHeapProfilerSessionRunning = NDHeapProfilerManager.SESSION_OFF;
              } 
        return true;
      }
      return false;
    }
  }

  /**
   * One-shot task fired pass1Duration seconds after the leak session started.
   */
  class MemoryLeakProfilerPass1 extends TimerTask {

    @Override
    public void run() {
      if (NDSys.getBCITrace() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHeapProfilerTimer | MemoryLeakProfiler Pass1 | started base time " + baseTime);
      }
      try {
        // The flag goes off before Object is retransformed; the native session is then stopped
        // with a file under NDHome/logs, and its data string is kept for conversion.
        NDHeapProfilerManager.memoryleakProfilerSessionPass1 = NDHeapProfilerManager.SESSION_OFF;
        try {
          //Restoring object default constructor
          NDSys.instrumentation.retransformClasses(new Object().getClass());
          //Getting memory leak profiler data string from the native agent
          NDHeapProfilerManager.memoryLeakProfilerSortedString = NDNativeAgentProfiling.stopMemoryLeaksProfileSession(config.getId(), (NDSys.getNDHome() + File.separator + "logs" + File.separator + NDHeapProfilerManager.leakMemoryFileInfo));
        } catch (Error e) {
          if (NDSys.getEnableBCIErrorlog() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "MemoryLeakProfilerPass1", "Failed to de-instrument Object constructor -" + e.getMessage());
          }
        } catch (Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "MemoryLeakProfilerPass1", "Failed to de-instrument Object constructor", e);
          }
        }
        // The flag is set and the session cleaned up here, so the wait below ends on its first
        // check.
        isMemoryLeakProfilerPass1Complete = true;
        endMemoryLeakProfilerPass1Session();
        if (!checkIfMemoryLeakProfilerPass1complete()) {
          return;
        }
        // Also runs when the inner block only logged a failure, in which case the string stored
        // before is converted.
        NDHeapProfilerManager.convertMemoryLeakProfilerDataStringToList();
      } catch (Exception e) {
        // Any other failure still ends the session, which sets the completion flag so StartPass2
        // is not left waiting.
        endMemoryLeakProfilerPass1Session();
        if (NDSys.getEnableBCIErrorlog() > 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "MemoryLeakProfilerPass1", "Failed during MemoryLeakProfilerPass1 ", e);
        }
      }
    }

    private boolean checkIfMemoryLeakProfilerPass1complete() {

      // Polls every 10 ms until the flag is set; if it is still unset pass1Duration plus 60 s
      // after baseTime, e.g. 90000 ms for 30 s, the session is ended, which sets the flag and ends
      // the loop.
      while(!isMemoryLeakProfilerPass1Complete) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
           if (NDSys.getEnableBCIErrorlog() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "checkIfMemoryLeakProfilerPass1complete", "Thread Interrupted ", e);
          }
        }
        if (!isMemoryLeakProfilerPass1Complete && ((System.currentTimeMillis() - getBaseTime()) >= (config.getPass1Duration() * 1000L + 60000L))) {
          endMemoryLeakProfilerPass1Session();
          if (NDSys.getBCITrace() > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHeapProfilerTimer | checkIfMemoryLeakProfilerPass1complete |Phase 2 Pass1 is not completed in time");
          }
        } else if(isMemoryLeakProfilerPass1Complete == true) {
          endMemoryLeakProfilerPass1Session();
        }
      }

      return isMemoryLeakProfilerPass1Complete;
    }

  }

  /**
   * Fires once, pass1Duration seconds after startSession, on pass2Timer; pass 2 starts only when
   * every required pass 1 is reported done.
   */
  class StartPass2 extends TimerTask {

    @Override
    public void run() {
      if (checkIfBothPass1Complete()) {
        startPass2Session();
      }
    }

    private boolean checkIfBothPass1Complete() {
      boolean ph1 = false;
      boolean ph2 = false;
      boolean isComplete = false;
      // Polls every 10 ms; ph1 tracks heap usage and ph2 the leak pass, each only for types that
      // run it, and type 1 needs ph1, type 2 ph2 and type 3 both, so only these three types can
      // end the loop.
      while (!isComplete) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
           if (NDSys.getEnableBCIErrorlog() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDHeapProfilerTimer", "checkIfBothPass1Complete", "Thread Interrupted ", e);
          }
        }
        if((config.getMemoryProfilerType() == 1 || config.getMemoryProfilerType() == 3) && isHeapUsageProfilerPass1Complete) {
            ph1 = isHeapUsageProfilerPass1Complete;
        }

        if((config.getMemoryProfilerType() == 2 || config.getMemoryProfilerType() == 3) && isMemoryLeakProfilerPass1Complete) {
            ph2 = isMemoryLeakProfilerPass1Complete;
        }

        switch (config.getMemoryProfilerType()) {
          case 1 : if(ph1) isComplete = true;
            break;
          case 2 : if(ph2) isComplete = true;
            break;
          case 3 : if(ph1 && ph2) isComplete = true;
        }
      }
      return isComplete;
    }

  }
  
}
