package com.dorrerio.ndutils.havoc;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDNetHavocRequestBean;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NDCPUUtilHavoc implements Runnable { 
  private static ProcessorArchInfo processorArchInfo = null;
  NDNetHavocRequestBean bean;

  private final static double DEFAULT_STEP_SIZE = 0.1; // i.e. 10 %
  private final static int DEFAULT_DURATION = 4000; // 4 seconds
  private final static int DEFAULT_ALT_SEGMENTS = 2;

  /**
   * These settings are static, so every instance and setter shares them across requests.
   */
  private static double stepSize = DEFAULT_STEP_SIZE; // Percentage change in shootup and tumbledown
  private static int duration = DEFAULT_DURATION; // shootUp/tumbleDown time
  private static boolean isAlt = false; // An alternate way to create CPU load
  private static int segments = DEFAULT_ALT_SEGMENTS; // Increases the frequency of sleeps reducing the duration of sleeps

  private static long shootUpStepSizeWhole; // No of stepSize whole number during shootup
  private static int shootUpStepSizeRemain; // Remaining % of stepSize. ex if stepSize is 10 and CPU% 55 then shootUpStepSizeRemain will be 5
  private static long shootUpStepDuration; // Time per shootup step.

  private static long tumbleDownStepSizeWhole; // No of stepSize whole number during tumbleDown
  private static int tumbleDownStepSizeRemain; // Remaining % of stepSize. ex if stepSize is 10 and CPU% 55 then tumbleDownStepSizeRemain will be 5
  private static long tumbleDownStepDuration; // Time per tumbleDown step.

  /**
   * Whole percent; execute multiplies it by 0.01 to get a load fraction.
   */
  private static int loadInitial = 0; //Initial cpu utilization value. 0 for absolute cpuUtilizationMod, current cpu load for relative
 
  // when client stop havoc this value will be true and loop will terminate
  public static volatile boolean isHavocStopped = false;

  public NDCPUUtilHavoc(NDNetHavocRequestBean bean) {
    this.bean = bean;
  }

  // setting shoot up cpu utilization percentage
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

  // Execution of Multi Thread start here
  public void run() {
    execute(bean);
  }

  public static void configure(NDNetHavocRequestBean reqBean) {      
    
    // cpu utilization mod 2 = absolute 1 = relative
    if(reqBean.getCpuUtilizationMod() == 2) { //if user gives absolute value
      loadInitial = 0;
    } else if(reqBean.getCpuUtilizationMod() == 1) { //If user gives relative 
      loadInitial = 0;
      try { //getting current cpu load
        // Relative mode reads the current load from a script, keeping only the last line it
        // prints.
        String cmd = "sh " + NDSys.getNDHome() + "/scripts/nd_getCurrentCpuLoad.sh";
        // executing script file
        Runtime run = Runtime.getRuntime();
        Process pr = run.exec(cmd);
        BufferedReader buf = null;
        try {
          // The process is waited on before its output is read, so a large output could block it.
          pr.waitFor();
          buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
          String line = "";
          while((line = buf.readLine()) != null) 
             loadInitial = Integer.parseInt(line);
        } finally {
          if (buf != null)
            buf.close();
          pr.destroy();
        }

        // rounding down to a multiple of 10
        loadInitial = loadInitial - (loadInitial % 10);
      } catch (Exception e) {
        loadInitial = 0;
        if (NDSys.getEnableBCIErrorlog() > 0) 
          NDListener.logBCIError(Server.TestRunIDValue, "NDCPUUtilHavoc", "configure", "Exception while parsing currentLoad"); 
  
      }
    }
    
    if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDCPUUtilHavoc | Value of initial load  | loadInitial " + loadInitial);
    
    // setting load to 100 if it becomes greater then it.
    if (loadInitial > 100)
      loadInitial = 100;
    
    // The target is split into tens and units, using a hard-coded 10 rather than stepSize.
    // Example: 75 gives 7 whole steps with 5 remaining.
    shootUpStepSizeWhole = reqBean.getCpuUtilizationPercentage() / 10;
    shootUpStepSizeRemain = reqBean.getCpuUtilizationPercentage() % 10;

    // if cpuutilrelative = 5 than shootUpStepSizeWhole will be 0 so setting it to 1
    if (shootUpStepSizeWhole <= 0)
      shootUpStepSizeWhole = 1;

    // Example: a 7000 ms shoot-up with 7 steps gives 1000 ms per step.
    shootUpStepDuration = reqBean.getShootUpDuration() / shootUpStepSizeWhole;

    tumbleDownStepSizeWhole = reqBean.getCpuUtilizationPercentage() / 10;
    tumbleDownStepSizeRemain = reqBean.getCpuUtilizationPercentage() % 10;

    // if cpuutilrelative = 5 than tumbleDownStepSizeWhole will be 0 so setting it to 1
    if (tumbleDownStepSizeWhole <= 0)
      tumbleDownStepSizeWhole = 1;

    tumbleDownStepDuration = reqBean.getTumbleDuration() / tumbleDownStepSizeWhole;
    if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "shootUpStepSizeWhole : " + shootUpStepSizeWhole + " | shootUpStepSizeRemain : " + shootUpStepSizeRemain + " | shootUpStepDuration : " + shootUpStepDuration + " | tumbleDownStepSizeWhole : " + tumbleDownStepSizeWhole + " | tumbleDownStepSizeRemain : " + tumbleDownStepSizeRemain + " | tumbleDownStepDuration : " + tumbleDownStepDuration);
  }
  
  // main execution method
  public static void execute(NDNetHavocRequestBean reqBean) {
    try {
      // On failure, this falls back to one thread per available processor with no millicores from
      // this object's defaults.
      processorArchInfo = ProcessorArch.getProcessorArchInformation(reqBean);
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDCPUUtilHavoc | numOfCores : " + processorArchInfo.getNumCores() + " numThreadsPerCore : " + processorArchInfo.getNumThreadsPerCore());
    } catch (Exception e) {
      // By default use the available processors as cores with one thread per core
      int availableProcessors = Runtime.getRuntime().availableProcessors(); 
      processorArchInfo = new ProcessorArchInfo(availableProcessors, 1);
      
      if (NDSys.getEnableBCIErrorlog() > 0)
      NDListener.logBCIError(Server.TestRunIDValue, "NDCPUUtilHavoc", "execute", "numOfCoresByDefault : " + processorArchInfo.getNumCores() + " numOfThreadsPerCoreByDefault : " + processorArchInfo.getNumThreadsPerCore());
    }
    
    // calling to set up below values
    // shootUpStepSizeWhole, shootUpStepSizeRemain, shootUpStepDuration, tumbleDownStepSizeWhole, tumbleDownStepSizeRemain, tumbleDownStepDuration
    configure(reqBean); 

    // load initial is percentage so converting it into float
    double load = loadInitial * 0.01;
    // shoot up the load in steps of 0.1 (10%)
    // suppose initial = 0 and cpu utlizuation value = 75
    // shootUpStepSizeWhole = 7, shootUpStepSizeRemain = 5
    while(Math.round(load * 10) <= shootUpStepSizeWhole) {
      // if client stop havoc this value will be true and loop will terminate
      if (isHavocStopped) {
        if(NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDCPUUtilHavoc.java | execute | isHavocStopped is false");
        break;
      }
      
      
      // Rounding to one decimal absorbs the drift from repeatedly adding 0.1, so the equality test
      // below can match.
      DecimalFormat df_obj =  new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
      String loadformat = df_obj.format(load);
      double checkingLoad = Double.valueOf(loadformat);       
      
      String targetFormat = df_obj.format(shootUpStepSizeWhole * 0.1);
      double targetLoad = Double.valueOf(targetFormat);
      
      if(NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "inside execute checkingLoad : " + checkingLoad + ", targetLoad : " + targetLoad);
      
      try {
        // we dont need remaining load in every loop. so when load becomes last of that 10%
        if (checkingLoad == targetLoad) {
          if(NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "From execute : inside if : checkingLoad : " + checkingLoad + ", targetLoad : " + targetLoad);
          
          // last step adds the remaining percentage (ex 5 * 0.01) and holds it for the stable duration
          CPULoad.createLoad(processorArchInfo.getNumCores(), processorArchInfo.getNumThreadsPerCore(),
                             (checkingLoad + (shootUpStepSizeRemain * 0.01)), reqBean.getStableDuration(), isAlt, segments, processorArchInfo.getNumMilliCores());
        } else {
          // intermediate step with the current load for one shootup step duration
          if(NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "From execute : inside else");
          
          CPULoad.createLoad(processorArchInfo.getNumCores(), processorArchInfo.getNumThreadsPerCore(),
                             load, shootUpStepDuration, isAlt, segments, processorArchInfo.getNumMilliCores());           
        }
      } catch (InterruptedException e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDCPUUtilHavoc", "execute", "interrupted! Next load change will happen sooner than you think.");
      }
      // Accumulating in doubles drifts, which is why the comparison uses rounded values.
      load += 0.1;
    }
    
    // suppose initial load = 0 and user gives 75
    // here tumbleDownStepSizeWhole = 7 and tumbleDownStepSizeRemain = 5
    // load = 0.7
    double tumbleDownLoad = tumbleDownStepSizeWhole * 0.1;
    while(tumbleDownLoad >= (loadInitial) * 0.01) {
      // if client stop havoc this value will be true and loop will terminate
      if (isHavocStopped) {
        if(NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDCPUUtilHavoc.java | execute | isHavocStopped is false");
        break;
      }
          
      try {
        DecimalFormat df_obj =  new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
        String loadformat = df_obj.format(tumbleDownLoad);
        double checkingLoad = Double.valueOf(loadformat);       
        
        // The final step passes the raw remainder count (e.g. 5) as the load, with duration 0, so
        // no threads keep running.
        if (checkingLoad == (loadInitial) * 0.01 )
          // last step runs with zero duration
          CPULoad.createLoad(processorArchInfo.getNumCores(), processorArchInfo.getNumThreadsPerCore(),
                             tumbleDownStepSizeRemain, 0, isAlt, segments, processorArchInfo.getNumMilliCores());
        else
          CPULoad.createLoad(processorArchInfo.getNumCores(), processorArchInfo.getNumThreadsPerCore(),
                           tumbleDownLoad, tumbleDownStepDuration, isAlt, segments, processorArchInfo.getNumMilliCores());
      } catch (InterruptedException e) {
        if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDCPUUtilHavoc", "execute", "interrupted! Next load change will happen sooner than you think.");
      }
      tumbleDownLoad -= 0.1;
    }
  }
}
