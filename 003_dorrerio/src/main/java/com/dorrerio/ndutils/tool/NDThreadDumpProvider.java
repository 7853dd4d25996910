/*
 * Builds a text thread dump of the running JVM from ThreadMXBean data and sends it, plain or
 * gzip-compressed, through Server. genTDAndSendToNDCWithLockInfo writes a header of VM and OS
 * facts plus deadlocked thread ids, then calls dumpCompleteThreadDump once per non-null
 * ThreadInfo. The static setOfThread is filled just before that loop so dumpCompleteThreadDump can
 * look up priorities, and it is cleared after the loop. takeThreadDumpAndSendToNDC wraps that
 * text, can gzip it through handleCompressionOfTDData, and sends a metadata line giving size and
 * mode before the payload. main runs the same path locally with isFromMain set, writes the gzip
 * bytes to a file and reads them back through decompressGzipFile.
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

public class NDThreadDumpProvider {

  private static final int MAX_FRAMES = 8;
  /**
   * Set only by main; when true the header writes a fixed DUMMY build label instead of calling
   * NDSys.getNdBuild().
   */
  private static boolean isFromMain = false;
  /**
   * Live Thread objects shared between genTDAndSendToNDCWithLockInfo and dumpCompleteThreadDump;
   * non-null only while the dump loop runs, so dumpCompleteThreadDump with newThreadDumpFormat on
   * needs to be called inside that loop.
   */
  static Set<Thread> setOfThread;
  
  /**
   * Prints VM and OS facts, then each thread's name with its daemon flag, to standard output;
   * returns true, or logs the exception and returns false.
   */
  public static boolean startThreadDumpCapturing()
  {  
    try
    {   
        ThreadMXBean tmxObj = NDSys.threadMXBeanObj;
        String  version = java.lang.management.ManagementFactory.getRuntimeMXBean().getVmVersion(); 
        String  vmName = java.lang.management.ManagementFactory.getRuntimeMXBean().getVmName();
        String  vmVendor = java.lang.management.ManagementFactory.getRuntimeMXBean().getVmVendor();
        String  osName = java.lang.management.ManagementFactory.getOperatingSystemMXBean().getName();
        String  osVesion = java.lang.management.ManagementFactory.getOperatingSystemMXBean().getVersion();
        String  arch = java.lang.management.ManagementFactory.getOperatingSystemMXBean().getArch();
        int noOfProcessor = java.lang.management.ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
        double  sysLoadAvg = java.lang.management.ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
        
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
         
        // Collect thread Dump 
        Map<Thread, StackTraceElement[]> mapObj = Thread.getAllStackTraces();
       
        for (Map.Entry<Thread, StackTraceElement[]> e : mapObj.entrySet()) 
        {
            Thread threadObject = e.getKey();
           
            StackTraceElement[] stackTraceElements = e.getValue();

            // The label follows the closing quote with no space, e.g. "main"Non-Daemon.
            String daemon = (threadObject.isDaemon()) ? "daemon" : "Non-Daemon";      
            System.out.println("\"" + threadObject.getName() + "\"" + daemon);
        }
        
          return true;
        }

        catch(Exception e)
        {
           NDListener.logBCIError(Server.TestRunIDValue,"NDThreadDumpProvider","startThreadDumpCapturing","Error in finding threaddumps.",e);
           return false;
        }      
  }
  
  public static void main(String[] args)
  {    
    // Set before generating so the header skips the agent build lookup.
    isFromMain = true;
    String tdData =  genTDAndSendToNDCWithLockInfo();
    int size = tdData.length();
    System.out.println("Before  compression data size is ========================================" + size);
    System.out.println("Before  compression data is ========================================");
    System.out.println(tdData);
    byte[] buf = null;
    // The compressed size is printed after the file write, so it can be compared with the
    // uncompressed size printed above.
    try {
          buf = handleCompressionOfTDData(tdData);
        } 
    catch (IOException e) {
          e.printStackTrace();
        }
    size = buf.length;
    FileOutputStream fosObj;
    try 
    {
        fosObj = new FileOutputStream("C:\\Users\\demo-user\\Desktop\\check1_td.txt.gz");
        try
        {
            fosObj.write(buf);
            fosObj.flush();
        }
        finally
        {
            // Closed in finally so the file handle is released even if the write fails.
            fosObj.close();
        }
    } 
    catch (FileNotFoundException e) 
    {
        e.printStackTrace();
    } 
    catch (IOException e) 
    {
        e.printStackTrace();
    }
    
    
    System.out.println("After compression data size is ========================================" + size);
    System.out.println("After compression data is ========================================");
    System.out.println();
    
    File fileObj = new File("C:\\Users\\demo-user\\Desktop\\mk.gz");
    // Inflates the gzip file into a text file, prints it, then removes the text file.
    decompressGzipFile("C:\\Users\\demo-user\\Desktop\\check1_td.txt.gz", "C:\\Users\\demo-user\\Desktop\\check1_td.txt");
  }
  
  /**
   * Inflates gzipFile into newFile in 1024-byte chunks, then prints newFile line by line; newFile
   * is deleted in the finally block even if printing fails, so only the gzip file stays on disk.
   */
  private static void decompressGzipFile(String gzipFile, String newFile) 
  {
      try 
      {
          FileInputStream fis = new FileInputStream(gzipFile);
          // Each stream has its own try/finally, so streams are closed in reverse order of opening
          // even when an inner open or read fails.
          try
          {
              GZIPInputStream gis = new GZIPInputStream(fis);
              try
              {
                  FileOutputStream fos = new FileOutputStream(newFile);
                  try
                  {
                      byte[] buffer = new byte[1024];
                      int len;  
                      
                      // read returns -1 at the end of the gzip stream; a chunk may be shorter than
                      // 1024, so only len bytes are written.
                      while((len = gis.read(buffer)) != -1) 
                      {
                          fos.write(buffer, 0, len);
                      }
                  }
                  finally
                  {
                      fos.close();
                  }
              }
              finally
              {
                  gis.close();
              }
          }
          finally
          {
              fis.close();
          }
      } 
      catch (IOException e)
      {
            e.printStackTrace();
      }
      
      try 
      {
          System.out.println("Aftr decompression done completely.....");
          InputStreamReader fis= new InputStreamReader(new FileInputStream(newFile));
          BufferedReader br = new BufferedReader(fis);
          String s = "";

          while((s = br.readLine())!= null)
          {
              System.out.println(s);
          }  
          fis.close();    
      } 
      catch (IOException e) 
      {
          e.printStackTrace();
      }
      finally
      {
          File obj = new File(newFile);
          obj.delete();
      }
  }
  
  /**
   * Sends a header line nd_meta_data_rep:action=get_thread_dump;Size=N;CompressMode=M; followed by
   * the payload, and returns N: the gzip byte count in compress mode, the text byte count
   * otherwise, 0 if compression gave no buffer, or -1 if anything throws.
   */
  public static int takeThreadDumpAndSendToNDC(boolean isCompressMode)
    {     
      String tdData;
      try
      {  
         // The trailing newline is part of the payload and counts in Size.
         tdData = genTDAndSendToNDCWithLockInfo() + "\n";
     
       
        // Size counts bytes in the default charset, not chars, so a non-ASCII thread name can make
        // it larger than tdData.length().
        int size = tdData.getBytes().length;
        byte[] buf = null;
        if(isCompressMode){
                          try {
                                  
                                  buf = handleCompressionOfTDData(tdData);
                              } catch (Exception e) {
                                  e.printStackTrace(); 
                              }
                          // When compression yields no buffer, nothing is sent and only an error
                          // is logged.
                          if(null == buf)
                            size = 0;
                          else
                            size = buf.length;
                          
                          if(null != buf)
                          {
                            // CompressMode is 1 in this branch, and Size is the compressed length,
                            // e.g. Size=2048;CompressMode=1; for a 2048-byte gzip buffer.
                            String msg = "nd_meta_data_rep:action=get_thread_dump;Size=" + size + ";CompressMode=" + (!isCompressMode ?  0 : 1 ) + ";\n";
                            Server.sendOutput(msg);
                            // The header goes first so the receiver knows how many raw bytes
                            // follow.
                            Server.sendOutputUsingByteBuffer(buf, size);
                            NDListener.logBCITrace(Server.TestRunIDValue, "", msg, "");
                          }
                          else
                            NDListener.logBCIError(Server.TestRunIDValue, "Error in sending data buffer found null.");
          }
        else
        {
          // In plain mode Size is the byte count of the text, as Server.sendOutput writes it.
          Server.sendOutput("nd_meta_data_rep:action=get_thread_dump;Size=" + size + ";CompressMode=" + (!isCompressMode?  0 : 1) + ";\n");
          Server.sendOutput(tdData);
        }
            return size;
        }

        catch(Exception e)
        {
           NDListener.logBCIError(Server.TestRunIDValue,"NDThreadDumpProvider","takeThreadDumpAndSendToNDC","Error in finding threaddumps.....",e);
           return -1;
        }      
    }
  
  /**
   * Returns null for null or empty input, else the gzip of the string's default-charset bytes;
   * close writes the gzip trailer, so toByteArray is read only after close.
   */
  private static byte[] handleCompressionOfTDData(String str) throws IOException
  {
    if(str == null || str.length() == 0)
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
  
  /**
   * Function used for collecting the complete thread dump by taking all the threadInfos through the ThreadInfo object.
   * @return the thread dump as text
   */
  public static String genTDAndSendToNDCWithLockInfo() 
  {      
         StringBuilder dump = new StringBuilder();
         // OperatingSystemMXBean reports a negative value when the load average is not available.
         double  sysLoadAvg = java.lang.management.ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
         // substring(8) drops the first 8 characters of the build string.
         if(!isFromMain)
             dump.append("Full thread dump BCI Agent :- [ " +  "Dump Taken at : " + new Date() + " , Where BCIAgent build = \" " + NDSys.getNdBuild().substring(8) + " \" , vmName = ");
         else
           dump.append("Full thread dump BCI Agent :- [ " +  "Dump Taken at : " + new Date() + " , Where BCIAgent build = \" DUMMY \" , vmName = ");
         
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
         
         // Collect thread Dump 
         ThreadMXBean threadMXBean = NDSys.threadMXBeanObj;
         // Both flags true request locked monitors and synchronizers, which dumpCompleteThreadDump
         // prints; an entry is null for a thread that ended after getAllThreadIds.
         ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(),true,true);
        
        try
        {
          // findDeadlockedThreads returns null when no thread is deadlocked; ids are written each
          // with a trailing comma, e.g. 12,15, and a failure here is logged while the dump goes
          // on.
          long[] blockedThreadIds = threadMXBean.findDeadlockedThreads();
          dump.append(", deadLocked threads = ");
          if(blockedThreadIds == null)
          {   
                   dump.append(" ");
          }    
          else
          {
              for( long blockThreadId : blockedThreadIds )
              {
                 dump.append(blockThreadId + ",");
              }
          }
         }
           catch(Exception e)
             {
               NDListener.logBCIError(Server.TestRunIDValue,"NDThreadDumpProvider","genTDAndSendToNDCWithLockInfo","Exception in finding blockThread ID",e);
             }
          
          dump.append(']');
          dump.append('\n');
          dump.append('\n');
          dump.append('\n');
          
      // Prints the details of threads
          setOfThread = Thread.getAllStackTraces().keySet();
         for (ThreadInfo threadInfo : threadInfos)
         {
            if (threadInfo == null)
              continue;
            dumpCompleteThreadDump(threadInfo,dump);
         }  
         
         setOfThread =null;
         
         return(dump.toString());
  }
  
  /**
   * Appends one thread block to sb: a title line, the Thread.State line with lock, owner,
   * suspended and native notes, each stack frame followed by its lock notes, then the locked
   * synchronizers and a blank line.
   */
  public static void dumpCompleteThreadDump(ThreadInfo tI,StringBuilder sb)
  {
     sb.append("\""  +  tI.getThreadName() + "\"");
     
     if (NDSys.newThreadDumpFormat)
     {
        boolean flag = false;
       // ThreadInfo carries no priority, so it is found by a linear search of live threads by id.
       for(Thread thread : setOfThread)
       {
         if(thread.getId() == tI.getThreadId())
         {
           sb.append(" prio=" + thread.getPriority());
           flag = true;
           break;
         }       
       }
       if(flag == false)
       {
         sb.append(" prio=0");
       }
       
       // The thread id is written in hex, e.g. id 26 gives tid=0x1a; nid is written as 0x0.
       sb.append(" tid=0x" + Long.toHexString(tI.getThreadId()));
       sb.append(" nid=0x0");
       String state = tI.getThreadState() + "";
       int idx = state.indexOf(":");
       if(idx != -1)
         state = state.substring(idx, state.length());  
       sb.append(" ");
       sb.append(state);
     }
     else
       sb.append(" tid=" + tI.getThreadId());

     // The lock, owner, suspended and native notes below extend this same line before its newline.
     sb.append(" "+ "\n" +"\t"+ " java.lang.Thread.State: " + tI.getThreadState());   

     if (tI.getLockName() != null)
         sb.append(" on " + tI.getLockName());
      
     if (tI.getLockOwnerName() != null) 
         sb.append(" owned by \"" + tI.getLockOwnerName() +"\" Id=" + tI.getLockOwnerId());
    
     if (tI.isSuspended()) 
         sb.append(" (suspended)");
    
     if (tI.isInNative()) 
         sb.append(" (in native)");
      
     sb.append('\n');
     int i = 0;
     StackTraceElement[] stEs = tI.getStackTrace();
     
     for (; i < stEs.length; i++) 
     {
          StackTraceElement ste = stEs[i];
          sb.append("\tat " + ste.toString());
          sb.append('\n');
          // Lock notes appear only under the top frame, where the thread is blocked or waiting;
          // other states add nothing.
          if (i == 0 && tI.getLockInfo() != null) 
          {
              Thread.State ts = tI.getThreadState();
              switch (ts) 
              {
                     case BLOCKED:
                           sb.append("\t-  blocked on " + tI.getLockInfo());
                           sb.append('\n');
                           break;
                           
                     case WAITING:
                            sb.append("\t-  waiting on " + tI.getLockInfo());
                            sb.append('\n');
                            break;
                            
                     case TIMED_WAITING:
                            sb.append("\t-  waiting on " + tI.getLockInfo());
                            sb.append('\n');
                            break;
                            
                     default:
                            break;
              }
             }
         
         // A monitor is printed under the frame whose depth equals its locked stack depth, so each
         // lock sits under the frame that took it.
         for (MonitorInfo mi : tI.getLockedMonitors()) 
         {
             if (mi.getLockedStackDepth() == i) 
             {
                 sb.append("\t-  locked " + mi);
                 sb.append('\n');
             }  
         }
       }
     
    if (i < stEs.length)
     {
        sb.append("\t...");
        sb.append('\n');
     }

    // Ownable synchronizers held by the thread; the section is left out when there are none.
    LockInfo[] locks = tI.getLockedSynchronizers();
    
    if (locks.length > 0) 
    {
       sb.append("\n\tNumber of locked synchronizers = " + locks.length);
       sb.append('\n');
       for (LockInfo li : locks) 
       {
           sb.append("\t- " + li);
           sb.append('\n');
       }
     }
    
    // A blank line separates this thread's block from the next.
    sb.append('\n');  
 }
}
