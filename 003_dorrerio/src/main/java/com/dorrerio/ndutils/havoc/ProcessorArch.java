package com.dorrerio.ndutils.havoc;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDNetHavocRequestBean;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.File;
import java.nio.file.Files;

/**
 * Finds how many processors a CPU havoc loads. A container CPU limit (cgroup quota) can hold part
 * of a core, e.g. a limit of 1.5 CPUs gives 1 whole core and 500 millicores; without a limit every
 * processor the JVM sees is one core with one thread. A positive cpuUtilizationCore in the request
 * caps the whole cores.
 */
public class ProcessorArch {

  private static final String CGROUP_V2_CPU_MAX = "/sys/fs/cgroup/cpu.max";
  private static final String CGROUP_V1_QUOTA = "/sys/fs/cgroup/cpu/cpu.cfs_quota_us";
  private static final String CGROUP_V1_PERIOD = "/sys/fs/cgroup/cpu/cpu.cfs_period_us";

  public static ProcessorArchInfo getProcessorArchInformation(NDNetHavocRequestBean reqBean) throws Exception {
    int numCores = Runtime.getRuntime().availableProcessors();
    double numMilliCores = 0;

    double cpuLimit = getCpuLimit();
    if (cpuLimit > 0) {
      numCores = (int) cpuLimit;
      // Rounded to whole millicores, e.g. 1.5 gives 500.
      numMilliCores = Math.round((cpuLimit - numCores) * 1000);
    }

    if (reqBean.getCpuUtilizationCore() > 0 && reqBean.getCpuUtilizationCore() < numCores) {
      numCores = reqBean.getCpuUtilizationCore();
      numMilliCores = 0;
    }

    ProcessorArchInfo info = new ProcessorArchInfo(numCores, 1, numMilliCores);
    if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ProcessorArch | getProcessorArchInformation | cpuLimit : " + cpuLimit + " | " + info + " numMilliCores : " + numMilliCores);
    return info;
  }

  /**
   * Returns the CPU limit in CPUs from the cgroup quota and period, or -1 when there is no limit
   * ("max" in cgroup v2, -1 in v1) or no cgroup file.
   */
  static double getCpuLimit() throws Exception {
    File v2 = new File(CGROUP_V2_CPU_MAX);
    if (v2.exists()) {
      // One line "quota period", e.g. "150000 100000"
      String[] fields = new String(Files.readAllBytes(v2.toPath())).trim().split("\\s+");
      if (fields[0].equals("max"))
        return -1;
      return Double.parseDouble(fields[0]) / Double.parseDouble(fields[1]);
    }
    File quota = new File(CGROUP_V1_QUOTA);
    File period = new File(CGROUP_V1_PERIOD);
    if (quota.exists() && period.exists()) {
      long q = Long.parseLong(new String(Files.readAllBytes(quota.toPath())).trim());
      if (q <= 0)
        return -1;
      return (double) q / Long.parseLong(new String(Files.readAllBytes(period.toPath())).trim());
    }
    return -1;
  }
}
