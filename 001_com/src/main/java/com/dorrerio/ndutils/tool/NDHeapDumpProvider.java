/*
 * Writes an HPROF heap dump of the running JVM through the HotSpot diagnostic MXBean, reached by
 * reflection. There are two entry points. run() dumps to the path and live flag given at
 * construction, reports through stdout or the NDListener logs, and then clears
 * Server.isHeapDumpInProgress. executeHeapDump() takes the target path from a "-l" option in a
 * command string and checks its parent folder before dumping every object. Both paths share a
 * lazily created MXBean proxy held in hotspotMBean.
 */
package com.dorrerio.ndutils.tool;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.management.MBeanServer;

public class NDHeapDumpProvider implements Runnable
{
  /**
   * Default target used by the no-argument constructor; the three-argument constructor replaces
   * it.
   */
  String heapDumpFile = "/opt/dorrerio/netdiagnostics/heapDumps/heapdumps.hprof";
  /**
   * When true, run() prints progress and errors to stdout; otherwise it sends them to the
   * NDListener trace and error logs.
   */
  private boolean isFromMain = false;
  /**
   * Passed as the live argument of dumpHeap; the MXBean then dumps only reachable objects.
   */
  private boolean isLive = true;
  private boolean isHeapDumpInProgress = false;
  private String lastHeapdumpReqTime ="";

  public NDHeapDumpProvider(String filepath, boolean live, boolean isMain)
  {
    heapDumpFile = filepath;
    isLive = live;
    isFromMain = isMain;
  }
  public NDHeapDumpProvider(){}

  private final String HOTSPOT_BEAN_NAME ="com.sun.management:type=HotSpotDiagnostic";
  /**
   * Volatile so the double-checked null test in initHotspotMBean sees a fully published proxy
   * written by another thread.
   */
  private volatile Object hotspotMBean;


  /**
   * Makes sure the proxy exists, then calls HotSpotDiagnosticMXBean.dumpHeap reflectively.
   * RuntimeExceptions pass through unchanged, and checked reflection failures are wrapped in a
   * RuntimeException.
   */
  void dumpHeap(String fileName,boolean live) 
  {
      System.out.println("Going to start heapdump capturing ...");
      System.out.println(fileName);
      System.out.println(live);
      // These builders are thrown away, so a proxy failure shows up here only as the
      // RuntimeException thrown from getHotspotMBean.
      initHotspotMBean(new StringBuilder(), new StringBuilder());
      try 
      {
          Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
          Method m = clazz.getMethod("dumpHeap", String.class,boolean.class);
          // The MXBean refuses to overwrite an existing file; that IOException arrives wrapped in
          // an InvocationTargetException and is rewrapped below.
          m.invoke(hotspotMBean,fileName,live);
      } catch(RuntimeException re) {
        throw re;
      } catch(Exception exp) {
          throw new RuntimeException(exp);
      }

  }

  private void initHotspotMBean(StringBuilder  outputMsg, StringBuilder errorMsg) 
  {
    if (hotspotMBean == null) 
    {
      // The lock is on the class, so creation is serialized across instances, while each instance
      // still stores its own proxy field.
      synchronized (NDHeapDumpProvider.class) 
      {
        if (hotspotMBean == null) 
        {
            hotspotMBean = getHotspotMBean(outputMsg, errorMsg);
        }
      }
    }
  }

  /**
   * Builds a proxy for the HotSpotDiagnostic bean on the platform MBean server. On failure it
   * appends the message to errorMsg, logs it and rethrows, wrapping checked exceptions.
   */
  private Object getHotspotMBean(StringBuilder  outputMsg, StringBuilder errorMsg) 
  {
    try 
    {
      Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      return ManagementFactory.newPlatformMXBeanProxy(server,HOTSPOT_BEAN_NAME,clazz);
    } catch (RuntimeException re) {
      errorMsg.append(re.getMessage());
      NDListener.logBCIError(Server.TestRunIDValue,"","", "NDHeapDumpProvider |  getHotspotMBean | " +"nd_meta_data_rep:action=nsi_get_java_heap_dump;result=Error:<Unable to take heapDump due to an exception while handling the file.>",re); 
      throw re;
    } catch (Exception exp) {
      errorMsg.append(exp.getMessage());
      NDListener.logBCIError(Server.TestRunIDValue,"","", "NDHeapDumpProvider | getHotspotMBean | " +"nd_meta_data_rep:action=nsi_get_java_heap_dump;result=Error:<Unable to take heapDump due to an exception while handling the file.>",exp); 
      throw new RuntimeException(exp);
    }
  }

  public static void main(String[] args)
  {
    try
    {
      // Only keeps the JVM alive for 100000 ms before main returns.
      Thread.sleep(100000);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * createNewFile returns false when the file already exists; that case prints an error line and
   * yields false, and an IOException propagates.
   */
  private boolean handleFileCase(File file, String fileName) throws IOException
  {
    if(file.createNewFile())
    {
      return true;
    }
    else
    {
      String respMessage = "nd_meta_data_rep:action=get_heap_dump;result=Error:<Unable to take heapDump Because Of Not able to create specified file " + fileName + ".>;\n";
      System.out.println(respMessage);
    }
    return false;
  }

  @Override
  public void run()
  {
    long startTime =System.currentTimeMillis();
    try
    {
      if(isFromMain)
        System.out.println("Thread started for dumping heap : ID " + Thread.currentThread().getId() + " Thread Name " + Thread.currentThread().getName() + " heapDump File "+heapDumpFile + " isLive " + isLive + " isFromMain " + isFromMain);
      // Any Exception from the dump ends up in the catch below, which logs it and returns early.
      dumpHeap(heapDumpFile, isLive);
      if(isFromMain)
        System.out.println("Thread completed for dumping heap : ID " + Thread.currentThread().getId() + " Thread Name " + Thread.currentThread().getName() + " heapDump File "+heapDumpFile + " isLive " + isLive);
    } catch (Exception e) {
      if(isFromMain)
      {
        System.out.println("Heap Dump Could not taken Successfully, due to error. Please check the error.");
        e.printStackTrace();
      } else {
        NDListener.logBCITrace(Server.TestRunIDValue,"","", "Heap Dump Could not taken Successfully, due to error. Please check the error log.");
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Heap Dump Could not taken Successfully, due to error. Please check the error log.",  e);
      }
      // The progress flag is cleared here on failure and again at the end on success, so either
      // outcome resets it.
      Server.isHeapDumpInProgress = false;
      return;
    }

    long endTime = System.currentTimeMillis();
    if(isFromMain)
    {
      System.out.println("Heap Dump Taken Successfully with in " + (endTime - startTime) + " miliseconds. Stored at "+heapDumpFile+ " Successfully By  Heapdump Thread ID ="+Thread.currentThread().getId() + ", Name= "+Thread.currentThread().getName());
    }  else {  
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Heap Dump Taken Successfully with in " + (endTime - startTime) + " miliseconds. Stored at "+heapDumpFile+ " Successfully By  Heapdump Thread ID ="+Thread.currentThread().getId() + ", Name= "+Thread.currentThread().getName() + ". \n");
    }
              
    Server.isHeapDumpInProgress = false;
  }

  /**
   * The four folder checks each append one protocol-style error to errorMsg and return without
   * throwing. After them the heap is dumped with live set to false, so unreachable objects are
   * included. A missing "-l" option throws instead.
   */
  public void executeHeapDump(String command, StringBuilder  outputMsg, StringBuilder errorMsg) throws Exception 
  {
    String respMessage = "";
    String file = null;
    /* READING FILE NAME */
    String val = NDHeapDumpProvider.getVal("-l", command);
    // getVal returns null only when "-l" is absent from the command.
    if (val != null) 
    {
      file = val;
      int lastIndexOfSlash = -1;      
      try {

        if (file == null) 
        {
          respMessage = "nd_meta_data_rep:action=nsi_get_java_heap_dump;result=Error:<Unable to take heapDump because Fill is null: " + file +">;\n";
          errorMsg.append(respMessage);
          return;
        }

        // last separator of either unix-style or window-style path
        lastIndexOfSlash = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));

        // got folder path
        String fileParentDir = file.substring(0, lastIndexOfSlash+1);
        // fileParentDir keeps the trailing separator: for "/tmp/hd/a.hprof" the last '/' is at
        // index 7, giving "/tmp/hd/". A bare name has no separator, so the index is -1 and the
        // result is an empty string.
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After calculating fileParentDir: "+ fileParentDir);

        File dirObj = new File(fileParentDir);                   
        Path folderPath = Paths.get(dirObj.toString());

        // The checks run in order: existence and directory, then readable, then writable. Only the
        // first one that fails reports.
        if (!Files.exists(folderPath) || !Files.isDirectory(folderPath)) 
        {
          respMessage = "nd_meta_data_rep:action=nsi_get_java_heap_dump;result=Error:<Unable to take heapDump because The specified path is not a valid folder.."+" File name: " + file + ", Parent dir is invalid: " + fileParentDir + ">;\n";
          errorMsg.append(respMessage);
          return;
        }

        if (!Files.isReadable(folderPath)) 
        {
          respMessage = "nd_meta_data_rep:action=nsi_get_java_heap_dump;result=Error:<Unable to take heapDump because Folder is not readable." + " File name: " + file + ", Parent dir is invalid: " + fileParentDir + ">;\n";
          errorMsg.append(respMessage);
          return;
        }
        System.out.println("Folder is readable.");

        if (!Files.isWritable(folderPath)) 
        {
          respMessage = "nd_meta_data_rep:action=nsi_get_java_heap_dump;result=Error:<Unable to take heapDump because Folder is not writable." + " File name: " + file + ", Parent dir is invalid: " + fileParentDir + ">;\n";
          errorMsg.append(respMessage);
          return;
        }
        System.out.println("Folder is writable.");

      } catch (Exception e) {
        // A message already set by a check is kept instead of the generic one.
        if (errorMsg.length() == 0) {
          errorMsg.append("nd_meta_data_rep:action=nsi_get_java_heap_dump;result=Error:<Unable to take heapDump due to an exception while handling the file.>");
        }
        NDListener.logBCIError(Server.TestRunIDValue,"","", "nd_meta_data_rep:action=nsi_get_java_heap_dump;result=Error:<Unable to take heapDump due to an exception while handling the file.>",e); 
        return;
      }

      // The start trace is written only when the BCI trace level is above 1.
      if (NDSys.getBCITrace() > 1) 
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Starting heap dump capture... " + " | Heap dump file name:" + file);  
      }
          
      try
      {
        // If the proxy cannot be built, errorMsg already holds its message, and the length checks
        // below stop it being appended twice.
        initHotspotMBean(outputMsg, errorMsg);
        Class<?> clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
        Method method = clazz.getMethod("dumpHeap", String.class,  boolean.class);
        method.invoke(hotspotMBean,file,false);
        // respMessage is only set on the error paths that return, so it is empty here.
        outputMsg.append(respMessage);       
      } catch(RuntimeException re) {
        if (errorMsg.length() == 0) {
          errorMsg.append(re.getMessage());
        }
        NDListener.logBCIError(Server.TestRunIDValue,"","", "nd_meta_data_rep:action=nsi_get_java_heap_dump;result=Error:<Unable to take heapDump due to an exception while handling the file.>",re); 
        
        throw re;
      } catch(Exception exp) {
        if (errorMsg.length() == 0) {
          errorMsg.append(exp.getMessage());
          NDListener.logBCIError(Server.TestRunIDValue,"","", "nd_meta_data_rep:action=nsi_get_java_heap_dump;result=Error:<Unable to take heapDump due to an exception while handling the file.>",exp);
        }
        throw new RuntimeException(exp);
      } 
    } else {
      errorMsg.append(respMessage);
      throw new Exception("Flight Recorder can't be started, please provide path for dumping file ");
    }
  }

  /**
   * Adding 2 skips a two-character option, and startIdx > 1 holds exactly when the option is
   * found; only its first occurrence counts. The value runs to the next " -" or to the end, and is
   * trimmed. For example, "-l /tmp/a.hprof -x 1" gives startIdx 2 and " -" at 15, so the result is
   * "/tmp/a.hprof".
   */
  private static String getVal(String option, String command) 
  {
    int startIdx = command.indexOf(option) + 2;
    if(startIdx > 1) 
    {
      int eidx = command.indexOf(" -", startIdx);
      int endIdx = (eidx == -1) ? command.length() : eidx;
      return command.substring(startIdx, endIdx).trim();
    }
    return null;
  }
}
