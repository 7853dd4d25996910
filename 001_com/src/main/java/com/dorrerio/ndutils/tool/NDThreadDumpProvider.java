package com.dorrerio.ndutils.tool;

import com.dorrerio.ndutils.NDBulkDataConnection;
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

public class NDThreadDumpProvider 
{
    private static final int MAX_FRAMES = 8;
  private static boolean isFromMain = false;

  static Set<Thread> setOfThread;
  public static String messageId =null;

  /**
   * print the JVM header and the name of every live thread in plain text and return the boolean value for success or failure
   */
  public static boolean startThreadDumpCapturing() 
  {
    try 
    {
      ThreadMXBean tmxObj  =NDSys.threadMXBeanObj;

      String version = ManagementFactory.getRuntimeMXBean().getVmVersion(); // e.g 16.6-b01, 1,80
      String vmName = ManagementFactory.getRuntimeMXBean().getVmName(); // e.g Java HotSpot(TM) 64-Bit Server VM
      String vmVendor = ManagementFactory.getRuntimeMXBean().getVmVendor(); // e.g Sun Microsystems Inc / Oracle
      String osName = ManagementFactory.getOperatingSystemMXBean().getName(); // Windows/ Linux (SUSE)
      String osVesion = ManagementFactory.getOperatingSystemMXBean().getVersion(); //e.g 11
      String arch = ManagementFactory.getOperatingSystemMXBean().getArch();
      int noOfProcessor=ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
      double sysLoadAvg = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();

      //timeStamp
      System.out.println(new java.util.Date());

      //header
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

      // Create a map with all the stack trace elements along with their associated already existing thread.
      Map<Thread, StackTraceElement[]> mapObj = Thread.getAllStackTraces();

      // Iterate over the map and print each thread's name and daemon status
      for (Map.Entry<Thread,StackTraceElement[]> e : mapObj.entrySet())
      {
        Thread threadObject = e.getKey();
        StackTraceElement[] stackTraceElements = e.getValue();

        String daemon = (threadObject.isDaemon()) ? "daemon" : "Non-Daemon";

        System.out.println("\"" + threadObject.getName() + "\"" + daemon);
      }

      return true;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDThreadDumpProvider", "startThreadDumpCapturing", "Error in finding threaddumps.", e);
      return false;
    }
  }

  /**
   * unit testing
   */
  public static void main(String[] args)
  {
    isFromMain = true;
    int size = 0;
    String tdData = genTDAndSendToNDCWithLockInfo();
    byte[] buf =null;
      size = tdData.length();
      System.out.println("Before  compression data size is ========================================" + size);
      System.out.println("Before  compression data is ========================================");
      System.out.println(tdData);


    try

    {
      buf = handleCompressionOfTDData(tdData);
    } catch (IOException  e) {

      e.printStackTrace();
    }
      size = buf.length;


      try (FileOutputStream fosObj = new FileOutputStream("C:\\Users\\demo\\Desktop\\check1_td.txt.gz")) {

        fosObj.write(buf);
        fosObj.flush();
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch(IOException e){
          e.printStackTrace();
      }




      System.out.println("After compression data size is ========================================" + size);
      System.out.println("After compression data is ========================================");
    System.out.println();
    File file = new File("C:\\Users\\demo\\Desktop\\mk.gz");

    decompressGzipFile("C:\\Users\\demo\\Desktop\\check1_td.txt.gz", "C:\\Users\\demo\\Desktop\\check1_td.txt" );
  }
  private static void decompressGzipFile(String gzipFile, String newFile) {
    try (FileInputStream fis = new FileInputStream(gzipFile);
         GZIPInputStream gis = new GZIPInputStream(fis);
         FileOutputStream fos = new FileOutputStream(newFile)) {
      byte[] buffer = new byte[1024];
      int len;
      while((len = gis.read(buffer)) != -1){
        fos.write(buffer, 0, len);
      }

    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      System.out.println("Aftr decompression done completely.....");
      InputStreamReader fis = new InputStreamReader(new FileInputStream(newFile));
           BufferedReader br = new BufferedReader(fis);
          String line="";
         while ((line = br.readLine()) != null) {

              System.out.println(line);
         }
         fis.close();
      }

catch (IOException e){
          e.printStackTrace();
            } finally {
              File decompressedFile = new File(newFile);
              decompressedFile.delete();

            }


    }




  /**
   * The method generates the thread dump from JVM in the plain text format and
   * then sends it to the NDC over the bulk data socket. Before sending data, it
   * insures that all relevant information is captured and sent properly to the NDC
   *
   * it returns the size of buffer which send to the NDC, or -1 on error
   */
  public static int takeThreadDumpAndSendToNDC(boolean isCompressMode)
  {
    int size = 0;
    StringBuilder errorMsg = new StringBuilder();
    NDBulkDataConnection ndBulkDataconn = new NDBulkDataConnection(errorMsg);
    // check for an error while making the bulk data connection

    if (errorMsg.length() != 0)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDThreadDumpProvider" , "takeThreadDumpAndSendToNDC", "Error in making bulk data connection..... " + errorMsg);
      return -1;
    }

    try
    {
      String tdData = genTDAndSendToNDCWithLockInfo() + "\n"; //Note: New Line directly needs to be added to the threaddump to avoid extra complexity
      // send the thread dump on bulk data socket to NDC
      byte[] buf = null;
       size = tdData.getBytes().length;
      if(isCompressMode==true)
      {
        try
        {
          buf = handleCompressionOfTDData(tdData);
        } catch (Exception e) {

          e.printStackTrace();
        }
        if (null == buf) {

          size = 0;}
        else {
          size = buf.length;
        }
      }

      if (isCompressMode==true) {
        if(null != buf) {
          String msg = "nd_meta_data_rep:action=get_thread_dump;" + "Id=" + messageId + ";" + "Size=" + size + ";" +
              "CompressMode=" + (isCompressMode == true ? 1 : 0) + ";" + "Result=" + "Success" + "\n";

          String newLine = "\n\n";
          byte[] nl = newLine.getBytes();

          ndBulkDataconn.sendOutput(msg);
          ndBulkDataconn.sendOutputUsingByteBuffer(buf, size);
          ndBulkDataconn.sendOutputUsingByteBuffer(nl, nl.length);
          NDListener.logBCITrace(Server.TestRunIDValue, "", msg, "");
        }else {
          NDListener.logBCIError(Server.TestRunIDValue, "Error in sending data buffer found null.");
        }
      }else {
        ndBulkDataconn.sendOutput("nd_meta_data_rep:action=get_thread_dump;" + "Id=" + messageId + ";" + "Size=" + size + ";" + "CompressMode=" + (isCompressMode == true ? 1 : 0) + ";" + "Result=" + "Success" + "\n" + tdData);
      }

      ndBulkDataconn.closeSocket(errorMsg);
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue,"NDThreadDumpProvider" , "takeThreadDumpAndSendToNDC","Error in finding threaddumps.....", e);
      ndBulkDataconn.closeSocket(errorMsg);
      return -1;
    }
    return size;
  }

  /**
   * handels online compression
   * if String is null or length is 0 then it returns null
   * else returns the gzip-compressed bytes of the string
   */
  private static byte[] handleCompressionOfTDData(String str) throws IOException
  {
    if (str == null || str.length() == 0)
    {
      return null;
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    GZIPOutputStream gzip = new GZIPOutputStream(out);
    gzip.write(str.getBytes());
    gzip.flush();
    gzip.close();
    return out.toByteArray();
  }

  public static String genTDAndSendToNDCWithLockInfo()
  {
    StringBuilder dump = new StringBuilder();
    double sysLoadAvg = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
    //header
    if(!isFromMain)
    {
      dump.append("Full thread dump BCI Agent :- [ Dump Taken at : " + new Date() + " , Where BCIAgent build = " + "\" " + NDSys.getNdBuild().substring(8) + " \"" + " , vmName = ");
    } else {
      dump.append("Full thread dump BCI Agent :- [ Dump Taken at : " + new Date() + " , Where BCIAgent build = " + "\" " + "DUMMY" + " \"" + " , vmName = ");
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

    ThreadMXBean threadMXBean = NDSys.threadMXBeanObj;
    ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), true, true);

    // deadlocked thread ids are listed in the header
    try
    {
      long[] blockedThreadIds = threadMXBean.findDeadlockedThreads();
      dump.append(", deadLocked threads = ");
      if(blockedThreadIds ==null) {
        dump.append(" ");
      }else {
        for (long blockThreadId : blockedThreadIds) {
          dump.append(blockThreadId+ ",");
        }
      }
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDThreadDumpProvider", "genTDAndSendToNDCWithLockInfo", "Exception in finding blockThread ID", e);
    }
    dump.append(']');
    dump.append('\n');
    dump.append('\n');
    dump.append('\n');

    // Get every live thread, used to look up daemon status and priority by thread id.
    setOfThread = Thread.getAllStackTraces().keySet();


    // create a dump for the java threads on the system.
    for (ThreadInfo threadInfo : threadInfos)
    {
      if (threadInfo == null)
        continue;
      dumpCompleteThreadDump(threadInfo, dump);

    }
    setOfThread = null;
    return dump.toString();
  }

  /**
   * The method create thread dump in plain text and store it in the provided
   * string builder
   */
  public static void dumpCompleteThreadDump(ThreadInfo tI, StringBuilder sb) 
  {
    sb.append("\"" + tI.getThreadName() + "\"");
    
    /* Find this thread by its thread id to get daemon status and priority */
    if (NDSys.newThreadDumpFormat)
    {
      boolean threadFound = false;
      for (Thread thread : setOfThread)
      {
        if (thread.getId() != tI.getThreadId())
          continue;
        //If thread is daemon then print daemon
        if (thread.isDaemon())
          sb.append(" daemon");
        //Print thread priority
        sb.append(" prio=" + thread.getPriority());
        threadFound = true;
        break;
      }
      if (!threadFound)
        sb.append(" prio=" + 0);
      // Append thread id and native id to the stringbuilder
      sb.append(" tid=0x" + Long.toHexString(tI.getThreadId()));
      sb.append(" nid=0x0");
      // fetch thread state name from thread info object
      String state = tI.getThreadState() + "";
      int idx = state.indexOf(":");
      if (idx != -1)
        state = state.substring(idx, state.length());
      // append thread state to a stringbuilder object
      sb.append(" ");
      sb.append(state);
    }
    else
    {
      sb.append(" tid=" + tI.getThreadId());// Append thread id to the stringbuilder
    }

    sb.append(" \n\t java.lang.Thread.State: " + tI.getThreadState());
    if(tI.getLockName() != null)
    {
      sb.append(" on " + tI.getLockName());
    }
    if(tI.getLockOwnerName() != null) {
      sb.append(" owned by \"" + tI.getLockOwnerName() + "\" Id=" + tI.getLockOwnerId());
    }
    if(tI.isSuspended()) {
      sb.append(" (suspended)");
    }
    if(tI.isInNative())
      sb.append(" (in native)");

    sb.append('\n');
    int i = 0;
    StackTraceElement[] stEs = tI.getStackTrace();

    for(; i < stEs.length; i++){
      StackTraceElement ste = stEs[i];
      sb.append("\tat " + ste.toString());
      sb.append('\n');
      if (i == 0 && tI.getLockInfo() != null)
      {
        Thread.State ts = tI.getThreadState();
        switch(ts){

          case BLOCKED: sb.append("\t-  blocked on " + tI.getLockInfo());
            sb.append('\n');
            break;
          case WAITING: sb.append("\t-  waiting on " + tI.getLockInfo());
            sb.append('\n');
            break;
          case TIMED_WAITING:
            sb.append("\t-  waiting on " + tI.getLockInfo());
            sb.append('\n');
            break;
          default:
        }
      }

      for(MonitorInfo mi : tI.getLockedMonitors())
      {
        if(mi.getLockedStackDepth() == i)
        {
          sb.append("\t-  locked " + mi);
          sb.append('\n');
        }
      }
    }

    if(i < stEs.length)
    {
      sb.append("\t...");
      sb.append('\n');
    }

    LockInfo[] locks = tI.getLockedSynchronizers();
    if(locks.length > 0)
    {
      sb.append("\n\tNumber of locked synchronizers = " + locks.length);
      sb.append('\n');
      for(LockInfo li : locks)
      {
        sb.append("\t- " + li);
        sb.append('\n');
      }
    }
    sb.append('\n');

  }
}
