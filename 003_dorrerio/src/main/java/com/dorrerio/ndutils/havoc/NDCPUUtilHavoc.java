/*
 * Drives a CPU stress run that ramps load up in steps of one tenth of a core, holds the target,
 * then steps back down. execute first learns the core layout, falling back to the JVM's processor
 * count with one thread per core. It then calls configure, which writes the start level and step
 * sizes into static fields that both loops in execute read. Each step is one blocking
 * CPULoad.createLoad call, so the steps run strictly in sequence. All settings are static, so the
 * setters and the constructor change them for every caller at once.
 */
package com.dorrerio.ndutils.havoc;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDNetHavocRequestBean;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NDCPUUtilHavoc {
  
  /**
   * Set by execute on each run and read by both loops for the core, thread and millicore counts.
   */
  private static ProcessorArchInfo processorArchInfo = null;
  
  //initializing variables for CPULoad configuration
  private static final double DEFAULT_STEP_SIZE = 0.100;
  private static final int DEFAULT_DURATION = 4000;
  private static final int DEFAULT_ALT_SEGMENTS = 2;
  
  private static double stepSize;
  private static int duration;
  private static boolean isAlt;
  private static int segments;
  
  /**
   * The step fields hold the target percentage split into whole tenths and a remainder in percent,
   * plus the time per step; only configure writes them.
   */
  private static long shootUpStepSizeWhole;
  private static int shootUpStepSizeRemain;
  private static long shootUpStepDuration;
  private static long tumbleDownStepSizeWhole;
  private static int tumbleDownStepSizeRemain;
  private static long tumbleDownStepDuration;
  /**
   * Starting load in percent; being static, it keeps its value across calls.
   */
  private static int loadInitial = 0;
  
  static {
    stepSize = DEFAULT_STEP_SIZE;
    duration = DEFAULT_DURATION;
    isAlt = false;
    segments = DEFAULT_ALT_SEGMENTS;
  }

  /**
   * An instance setter that writes a static field, so the value is shared by every caller.
   */
  public void setStepSize(double stepSize) {
    this.stepSize = stepSize;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public void setIsAlt(boolean isAlt) {
    this.isAlt = isAlt;
  }

  public void setSegments(int segments) {
    this.segments = segments;
  }
  
  private NDCPUUtilHavoc(double stepSize, int duration, boolean isAlt, int segments) {
    this.stepSize = stepSize;
    this.duration = duration;
    this.isAlt = isAlt;
    this.segments = segments;
  }
  
  /**
   * Mode 2 starts from zero. Mode 1 reads the current load from a script and starts from it,
   * rounded down to a multiple of 10.
   */
  public static void configure(NDNetHavocRequestBean reqBean) {
    
    // Any mode other than 1 or 2 leaves loadInitial as an earlier call set it, or 0 on the first
    // call.
    if(reqBean.getCpuUtilizationMod() == 2) {
      loadInitial = 0;
    }
    else if(reqBean.getCpuUtilizationMod() == 1) {
      loadInitial = 0;
      Process pr = null;
      BufferedReader buf = null;
      try {
        // The script's standard output is read only after it exits, and the finally block closes
        // the reader and destroys the process on every path.
        String cmd = "sh " + NDSys.getNDHome() + "/scripts/nd_getCurrentCpuLoad.sh";
        
        Runtime run = Runtime.getRuntime();
        pr = run.exec(cmd);
        pr.waitFor();
        buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
        String line = "";
        // Only the last line of the script output is kept. A line that is not a number throws, is
        // logged, and leaves loadInitial at 0.
        while ((line = buf.readLine()) != null) {
          loadInitial = Integer.parseInt(line);
        }
        // For example 47 becomes 40, which the up loop then starts from as 0.4.
        loadInitial = loadInitial - (loadInitial % 10);
      }
      catch(Exception e) {
        loadInitial = 0;
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDCPUUtilHavoc", "configure", "Exception while parsing currentLoad");
      }
      finally {
        try {
          if (buf != null)
            buf.close();
        } catch (IOException e) {
        }
        if (pr != null)
          pr.destroy();
      }
    }
    
    if (NDSys.getBCITrace() > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
                             "NDCPUUtilHavoc | Value of initial load "
                             + " | loadInitial " + loadInitial);
    
    // Caps the start level at a full core.
    if(loadInitial>100)
      loadInitial = 100;
    
    // Integer division splits the percentage: 75 gives 7 whole tenths and a remainder of 5, and
    // the remainder is added only at the top step.
    shootUpStepSizeWhole = reqBean.getCpuUtilizationPercentage()/10;
    shootUpStepSizeRemain = reqBean.getCpuUtilizationPercentage()%10;
    
    // A target below 10% gives 0 whole steps, which is raised to 1 so the division below never
    // divides by zero.
    if(shootUpStepSizeWhole<=0)
      shootUpStepSizeWhole=1;
    
    // Each rising step gets an equal share, e.g. 14000 ms over 7 steps is 2000 ms per step; the
    // tumble values below follow the same pattern with the tumble duration.
    shootUpStepDuration = reqBean.getShootUpDuration()/shootUpStepSizeWhole;
    tumbleDownStepSizeWhole = reqBean.getCpuUtilizationPercentage()/10;
    tumbleDownStepSizeRemain = reqBean.getCpuUtilizationPercentage()%10;
    
    if(tumbleDownStepSizeWhole<=0)
      tumbleDownStepSizeWhole=1;
    
    tumbleDownStepDuration = reqBean.getTumbleDuration()/tumbleDownStepSizeWhole;
    
    if (NDSys.getBCITrace() > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
                             "shootUpStepSizeWhole : " + shootUpStepSizeWhole
                             + " | shootUpStepSizeRemain : " + shootUpStepSizeRemain
                             + " | shootUpStepDuration : " + shootUpStepDuration
                             + " | tumbleDownStepSizeWhole : " + tumbleDownStepSizeWhole
                             + " | tumbleDownStepSizeRemain : " + tumbleDownStepSizeRemain
                             + " | tumbleDownStepDuration : " + tumbleDownStepDuration);
  }
  
  public static void execute(NDNetHavocRequestBean reqBean) {
    
    try {
      processorArchInfo = ProcessorArch.getProcessorArchInformation(reqBean);
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDCPUUtilHavoc | " 
                               + "numOfCores : " + processorArchInfo.getNumCores() 
                               + " numThreadsPerCore : " + processorArchInfo.getNumThreadsPerCore());
    }
    catch(Exception e) {
      // The two-argument constructor leaves millicores at 0, so no extra fractional thread is
      // added.
      int availableProcessors = Runtime.getRuntime().availableProcessors();
      processorArchInfo = new ProcessorArchInfo(availableProcessors, 1);

      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDCPUUtilHavoc", "execute", "numOfCoresByDefault : " 
                               + processorArchInfo.getNumCores() 
                               + " numOfThreadsPerCoreByDefault : " + processorArchInfo.getNumThreadsPerCore());
    }

    // configure must run before the loops, because they read the fields it sets.
    configure(reqBean);
    
    // The load runs from the initial fraction up to the target fraction. The load is stepped by
    // 0.1, and because of float drift it is rounded to one decimal before comparing.
    for(double load = loadInitial*0.01; Math.round(load*10) <= shootUpStepSizeWhole; load += 0.100) {
      
      // Locale.ROOT keeps a dot as the decimal sign, so Double.valueOf can parse the text, and
      // "#.#" rounds the drifting sum to one decimal.
      DecimalFormat df_obj = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
      String loadformat = df_obj.format(load);
      double checkingLoad = Double.valueOf(loadformat);
      
      String targetFormat = df_obj.format(shootUpStepSizeWhole*0.1);
      double targetLoad = Double.valueOf(targetFormat);
      
      if (NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "inside execute checkingLoad : " + checkingLoad + ", targetLoad : " + targetLoad);
      
      try {
        // Trace: target 75% from a start of 40 runs 0.4, 0.5 and 0.6 for shootUpStepDuration each,
        // then 0.7 matches the target and runs 0.75 for the stable duration.
        if (checkingLoad == targetLoad) {
        
         if (NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "From execute : inside if : checkingLoad : " + checkingLoad + ", targetLoad : " + targetLoad);
  
          CPULoad.createLoad(
              processorArchInfo.getNumCores(),
              processorArchInfo.getNumThreadsPerCore(),
              (shootUpStepSizeRemain*0.01) + checkingLoad, reqBean.getStableDuration(),
              isAlt,
              segments,
              processorArchInfo.getNumMilliCores());
        } else {
          if (NDSys.getBCITrace() > 1)
          {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "From execute : inside else");
          }
          CPULoad.createLoad(
              processorArchInfo.getNumCores(), 
              processorArchInfo.getNumThreadsPerCore(), 
              load, 
              shootUpStepDuration,
              isAlt, 
              segments, processorArchInfo.getNumMilliCores());
         
   
        }
      } catch (InterruptedException e) {
        // An interrupted step is logged and the loop goes on to the next step.
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDCPUUtilHavoc", "execute", "interrupted! Next load change will happen sooner than you think.");
      }
    }
    
    // Steps down from the target's whole tenths to the start level. loadInitial/10 is integer
    // division, so a start of 40 stops after the 0.4 step. For target 75 from 40 this runs 0.7,
    // 0.6 and 0.5 for tumbleDownStepDuration each.
    for(double load = tumbleDownStepSizeWhole*0.1; Math.round(load*10) >= loadInitial/10; load -= 00.100) {
      try {
        
        DecimalFormat df_obj = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
        String loadformat = df_obj.format(load);
        double checkingLoad = Double.valueOf(loadformat);
        
        // On reaching the start level createLoad gets duration 0, so the busy loops never run and
        // this step returns almost at once.
        if (checkingLoad == loadInitial*0.01) {
          CPULoad.createLoad(processorArchInfo.getNumCores(), 
              processorArchInfo.getNumThreadsPerCore(), tumbleDownStepSizeRemain, 
              0, isAlt, segments, processorArchInfo.getNumMilliCores());
        
      } else {
        CPULoad.createLoad(processorArchInfo.getNumCores(), 
            processorArchInfo.getNumThreadsPerCore(), load, 
            tumbleDownStepDuration, isAlt, segments, processorArchInfo.getNumMilliCores());
        
      }
      } catch (InterruptedException e) {
        // As in the up loop, an interrupt is logged and the descent continues.
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDCPUUtilHavoc", "execute", "interrupted! Next load change will happen sooner than you think.");
      }
    }
    
  }
  
}
