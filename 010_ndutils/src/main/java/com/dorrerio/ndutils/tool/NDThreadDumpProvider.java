/*
 * Builds a text thread dump of the live JVM threads and sends it through Server, either as plain
 * text or as gzip bytes, after a one-line nd_meta_data_rep header that carries the size and the
 * compress mode. takeThreadDumpAndSendToNDC gets the text from genTDAndSendToNDCWithLockInfo. That
 * method writes a header of VM and OS facts taken from NDSys, then one block per thread through
 * dumpCompleteThreadDump. In the new format, dumpCompleteThreadDump reads the static setOfThread,
 * which is filled just before that loop and cleared after it. startThreadDumpCapturing prints a
 * shorter listing to standard output, and main with decompressGzipFile runs a local
 * compress-and-restore round trip.
 */
package com.dorrerio.ndutils.tool;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/*
 *  It handles generation of thread dump and sending it to ndc.
 *  It can generate normal thread dump(full) text and optionally gzip-compress that text before sending.
 */
public class NDThreadDumpProvider {
  /* Set by main(String[]) for local testing; the dump header then shows a dummy agent build. */
  private static boolean isFromMain = false;
  
  /**
   * Prints a header of VM and OS facts read directly from the platform MXBeans, then one line per
   * thread with its quoted name and daemon flag. Any exception is logged through NDListener and
   * turns the result into false.
   */
  public static boolean startThreadDumpCapturing() {
    try {

      ThreadMXBean tmxObj = NDSys.threadMXBeanObj;

      String version = ManagementFactory.getRuntimeMXBean().getVmVersion();
      String vmName = ManagementFactory.getRuntimeMXBean().getVmName();
      String vmVendor = ManagementFactory.getRuntimeMXBean().getVmVendor();

      String osName = ManagementFactory.getOperatingSystemMXBean().getName();
      String osVesion = ManagementFactory.getOperatingSystemMXBean().getVersion();
      String arch = ManagementFactory.getOperatingSystemMXBean().getArch();
      int noOfProcessor = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
      // Negative when the platform cannot give a load average, and printed as is.
      double sysLoadAvg = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();

      System.out.println(new Date());
      System.out.print("Complete Thread dump for [ ");
      System.out.print(vmName);
      System.out.print(" , version = ");
      System.out.print(version);
      System.out.print(" , vendor = ");
      System.out.print(vmVendor);
      System.out.print(" , osName = ");
      System.out.print(osName);
      System.out.print(" , osVersion = ");
      System.out.print(osVesion);
      System.out.print(" , arch = ");
      System.out.print(arch);
      System.out.print(" , noOfProcessors = ");
      System.out.print(noOfProcessor);
      System.out.print(" , sysLoadAvg = ");
      System.out.print(sysLoadAvg);
      System.out.print(']');
      System.out.println("\n");

      // Snapshot taken at this moment, so threads started later are not listed.
      Map<Thread, StackTraceElement[]> mapObj = Thread.getAllStackTraces();

      for(Map.Entry<Thread, StackTraceElement[]> e : mapObj.entrySet()) {

        Thread threadObject = e.getKey();

        StackTraceElement[] stackTraceElements = e.getValue();
        // The flag follows the closing quote with no space, for example "main"Non-Daemon.
        String daemon = (threadObject.isDaemon()) ? "daemon" : "Non-Daemon";

        System.out.println("\"" + threadObject.getName() + "\"" + daemon);
      }

      return true;
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDThreadDumpProvider", "startThreadDumpCapturing", "Error in finding threaddumps.", e);
      return false;
    }
  }

  /**
   * Local run: setting isFromMain puts DUMMY in place of the agent build in the header. The run
   * prints the raw dump and its length, gzips it, writes the bytes to a local file, then restores
   * and prints them through decompressGzipFile.
   */
  public static void main(String[] args) {
    isFromMain = true; 
    
    String tdData = genTDAndSendToNDCWithLockInfo();
    
    byte[] buf = null;
    // Counts characters, whereas takeThreadDumpAndSendToNDC counts encoded bytes.
    int size = tdData.length();
    
    System.out.println("Before  compression data size is ========================================"+size);
    System.out.println("Before  compression data is ========================================");
    
    System.out.println(tdData);
    
    try {
      buf = handleCompressionOfTDData(tdData);
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    size = buf.length;
    
    try (FileOutputStream fosObj = new FileOutputStream("C:\\Users\\testuser\\Desktop\\check1_td.txt.gz"))
    {
     fosObj.write(buf);
     fosObj.flush();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
  e.printStackTrace();
    }
    
    System.out.println("After compression data size is ========================================"+size);
    System.out.println("After compression data is ========================================");
    System.out.println();
    File newFile = new File("C:\\Users\\testuser\\Desktop\\mk.gz");
    
    
    decompressGzipFile("C:\\Users\\testuser\\Desktop\\check1_td.txt.gz", "C:\\Users\\testuser\\Desktop\\check1_td.txt");
  }
  
  /**
   * Inflates gzipFile into newFile in 1024-byte chunks, then prints the restored text line by
   * line, and always deletes newFile in the finally block. An error in the first step is printed,
   * and the second step still runs.
   */
  private static void decompressGzipFile(String gzipFile, String newFile) {
      try (FileInputStream fis = new FileInputStream(gzipFile);
           GZIPInputStream gis = new GZIPInputStream(fis);
           FileOutputStream fos = new FileOutputStream(newFile)) {
          byte[] buffer = new byte[1024];
          int len;
          while((len = gis.read(buffer)) != -1){
              fos.write(buffer, 0, len);
          }
      } catch(IOException e) {
          e.printStackTrace();
      }
      
      try
      {
        System.out.println("Aftr decompression done completely.....");
        InputStreamReader fis = new InputStreamReader(new FileInputStream(newFile));
    BufferedReader br = new BufferedReader(fis);

    String s = "";
    while((s = br.readLine()) != null)
      System.out.println(s);
          
    fis.close();
      } 
  catch (IOException e) 
      {
          e.printStackTrace();        
      } 
      finally 
      {
    // delete the decompressed file
    File obj = new File(newFile);
    obj.delete();
      }
  }

  /*
   * This function takes a thread dump, optionally compresses it and sends it to NDC preceded by a meta data header.
   * @Params isCompressMode: if set true compression mode will enable.
   * @Return: size of the sent data, or -1 on error.
   */
  public static int takeThreadDumpAndSendToNDC(boolean isCompressMode) {
    try {
      String tdData = genTDAndSendToNDCWithLockInfo();
      // put extra new line for threaddump. 
      tdData += "\n";
      // In compress mode this is replaced below by the gzip length, or by 0 when compression gives
      // nothing, so the value returned is always the size that the header announced.
      int size = tdData.getBytes().length;

      byte[] buf = null;

      if (isCompressMode) {
        try {
          // An exception here is printed and leaves buf null, which the check below treats as
          // nothing to send.
          buf = handleCompressionOfTDData(tdData);
        } catch (Exception e) {
          e.printStackTrace();
        }

        if(null == buf) {
          /* Compression failed, nothing to send */
          size = 0;
        } else {
          size = buf.length;
        }

        if(null != buf) {
          // The text header goes out first, then exactly size bytes from buf, and CompressMode is
          // always 1 on this branch. Example: a 3000-byte gzip gives
          // nd_meta_data_rep:action=get_thread_dump;Size=3000;CompressMode=1; followed by a
          // newline.
          String msg = "nd_meta_data_rep" + ":action=get_thread_dump;Size=" + size  + ";CompressMode=" + ((!isCompressMode) ? 0 : 1) + ";\n";
          Server.sendOutput(msg);
          Server.sendOutputUsingByteBuffer(buf, size);
          NDListener.logBCITrace(Server.TestRunIDValue, "", msg, "");
        } else {
          NDListener.logBCIError(Server.TestRunIDValue, "Error in sending data buffer found null.");
        }
      } else {
        // Uncompressed Size is the byte count of tdData in the platform charset, including the
        // extra newline.
        Server.sendOutput("nd_meta_data_rep" + ":action=get_thread_dump;Size=" + size  +  ";CompressMode=" + ((!isCompressMode) ? 0 : 1) + ";\n");
        Server.sendOutput(tdData);
      }

      // Returns 0 when compression produced nothing; -1 comes only from the catch below.
      return size;
    } catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDThreadDumpProvider", "takeThreadDumpAndSendToNDC", "Error in finding threaddumps.....", e);
      return -1;
    }

  }

  /*
   * @Params: str--> String data which is to be compress.
   * @Return: compress byte array, or null for null or empty input.
   */
  private static byte[] handleCompressionOfTDData(String str) throws IOException {
    if(str == null || str.length() == 0) {
      return null;
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    GZIPOutputStream gzip = new GZIPOutputStream(out);
    // getBytes uses the platform default charset, the same encoding behind the byte count in
    // takeThreadDumpAndSendToNDC.
    gzip.write(str.getBytes());
    gzip.flush();
    // close writes the gzip trailer, so the bytes are read out only after it.
    gzip.close();

    return out.toByteArray();
  }

  /*
   * @Return: normal thread dump data as string.
   */
  public static String genTDAndSendToNDCWithLockInfo() {
    // Builds the whole dump in memory and returns it without sending anything: a header line,
    // three newlines, then one block per thread.
    StringBuilder dump = new StringBuilder();
    double sysLoadAvg = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();

    if(!isFromMain) {
      // Drops the first eight characters of the build string from NDSys.
      dump.append("Full thread dump BCI Agent :- [ Dump Taken at : " + new Date() + " , Where BCIAgent build = \" " + NDSys.getNdBuild().substring(8) + " \" , " +  "vmName = ");
    } else {
      dump.append("Full thread dump BCI Agent :- [ Dump Taken at : " + new Date() + " , Where BCIAgent build = \" DUMMY \" , " +  "vmName = ");
    }
    dump.append(NDSys.getVmName());
    dump.append(" , version = ");
    dump.append(NDSys.getVersion());
    dump.append(" , vendor = ");
    dump.append(NDSys.getVmVendor());
    dump.append(" , osName = ");
    dump.append(NDSys.getOsName());
    dump.append(" , osVersion = ");
    dump.append(NDSys.getOsVesion());
    dump.append(" , arch = ");
    dump.append(NDSys.getArch());
    dump.append(" , noOfProcessors = ");
    dump.append(NDSys.getNoOfProcessor());
    dump.append(" , sysLoadAvg = ");
    dump.append(sysLoadAvg);
    dump.append(']');
    dump.append('\n');
    dump.append('\n');
    dump.append('\n');

    // get the thread dump of all threads
    ThreadMXBean threadMXBean = NDSys.threadMXBeanObj;
    // Every frame of each thread is requested, along with locked monitors and synchronizers, so
    // MAX_FRAMES is not applied and the trailing "..." line below is never reached by the loop as written.
    ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), true, true);
    // Taken after getThreadInfo so that dumpCompleteThreadDump can match each thread's priority by
    // id. A thread that started in between has no ThreadInfo, and one that ended in between is not
    // in this set, so it gets prio=0.
    setOfThread = Thread.getAllStackTraces().keySet();

    // append the thread dump details of each thread
    for (ThreadInfo threadInfo : threadInfos) {
      // getThreadInfo gives null for a thread that ended after getAllThreadIds was called.
      if (threadInfo == null)
        continue;
      dumpCompleteThreadDump(threadInfo, dump);
    }
    // Cleared so that Thread references are not held between dumps.
    setOfThread = null;

    // return the dump
    return dump.toString();
  }

  static Set<Thread> setOfThread;
  private static final int MAX_FRAMES = 8;

  /**
   * Appends one thread block: a title line, a state line with lock, owner, suspended and native
   * notes, one "at" line per frame with wait and locked-monitor notes, any locked synchronizers,
   * and a blank line. When NDSys.newThreadDumpFormat is set, the title carries prio, a hex tid and
   * a fixed nid=0x0; otherwise it shows a decimal tid.
   */
  public static void dumpCompleteThreadDump(ThreadInfo tI, StringBuilder sb) {
    sb.append("\"" + tI.getThreadName() + "\"");

    if(NDSys.newThreadDumpFormat) {
      boolean flag = false;
      // Linear search for each thread, so a full dump does a number of comparisons quadratic in
      // the thread count.
      for(Thread thread : setOfThread) {
        if(thread.getId() == tI.getThreadId()) {
          sb.append(" prio=" + thread.getPriority());
          flag = true;
          break;
        }
      }

      if(!flag)
        sb.append(" prio=0");

      // Example: id 26 prints tid=0x1a.
      sb.append(" tid=0x" + Long.toHexString(tI.getThreadId()));  // Thread ID from Thread(ID)
      sb.append(" nid=0x0");

      // append only enum category.
      String state = tI.getThreadState() + "";

      // Thread.State names such as WAITING contain no colon, so the whole enum name is kept.
      int idx = state.indexOf(":");

      if(idx != -1) {
        state = state.substring(idx, state.length());
      }

      sb.append(" ");
      sb.append(state);
    } else {
      sb.append(" tid=" + tI.getThreadId());
    }

    sb.append(" \n\t java.lang.Thread.State: " + tI.getThreadState());

    if (tI.getLockName() != null) {
      sb.append(" on " + tI.getLockName());
    }
    if (tI.getLockOwnerName() != null) {
      sb.append(" owned by \"" + tI.getLockOwnerName() + "\" Id=" + tI.getLockOwnerId());
    }
    if (tI.isSuspended()) {
      sb.append(" (suspended)");
    }
    if (tI.isInNative()) {
      sb.append(" (in native)");
    }
    sb.append('\n');

    int i = 0;

    StackTraceElement[] stEs = tI.getStackTrace();

    for (; i < stEs.length; i++) {
      StackTraceElement ste = stEs[i];
      sb.append("\tat " + ste.toString());
      sb.append('\n');

      // The lock note is written only under the top frame. Threads that are RUNNABLE or NEW with
      // lock info fall into the default case and get no note.
      if (i == 0 && tI.getLockInfo() != null) {
        Thread.State ts = tI.getThreadState();

        switch (ts) {
        case BLOCKED:
          sb.append("\t-  blocked on " + tI.getLockInfo());
          sb.append('\n');
          break;

        case WAITING:
          sb.append("\t-  waiting on " + tI.getLockInfo());
          sb.append('\n');
          break;

        // Written the same way as WAITING.
        case TIMED_WAITING:
          sb.append("\t-  waiting on " + tI.getLockInfo());
          sb.append('\n');
          break;

        default:
        }
      }

      // getLockedStackDepth ties each monitor to the frame that locked it. Example: depth 2 puts
      // "- locked" under the third "at" line. A monitor reported with depth -1 never matches, so
      // it is not printed.
      for (MonitorInfo mi : tI.getLockedMonitors()) {
        if (mi.getLockedStackDepth() == i) {
          sb.append("\t-  locked " + mi);
          sb.append('\n');
        }
      }
    }

    if (i < stEs.length) {
      sb.append("\t...");
      sb.append('\n');
    }

    // Filled because getThreadInfo was called with lockedSynchronizers true; an empty array adds
    // nothing.
    LockInfo[] locks = tI.getLockedSynchronizers();

    if (locks.length > 0) {
      sb.append("\n\tNumber of locked synchronizers = " + locks.length);
      sb.append('\n');

      for (LockInfo li : locks) {
        sb.append("\t- " + li);
        sb.append('\n');
      }
    }
    // The blank line keeps one thread block apart from the next.
    sb.append('\n');
  }
}
