/*
 * Takes a JVM heap dump on a daemon thread through the HotSpot diagnostic MXBean, which is looked
 * up and invoked by reflection. findParametersAndValidate parses a semicolon-separated request and
 * checks that the target's parent directory exists and the file does not. It then starts a second
 * instance of this class with the chosen path and live flag. That instance's run calls dumpHeap,
 * reports timing to standard output or the BCI logs, and clears Server.isHeapDumpInProgress on
 * success or failure.
 */
package com.dorrerio.ndutils.tool;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Date;

import javax.management.MBeanServer;

public class NDHeapDumpProvider implements Runnable{
    
    /**
     * Default target, used only by the no-argument constructor.
     */
    String heapDumpFile = "/opt/dorrerio/netdiagnostics/heapDumps/heapdumps.hprof";
    private boolean isFromMain = false;
    private boolean isLive = true;
    /**
     * Set once this instance has started a dump thread; while true, checkMethod refuses new
     * requests.
     */
    private boolean isHeapDumpInProgress = false;
    private String lastHeapdumpReqTime = "";
    
    /**
     * Builds the instance handed to the dump thread; isMain selects standard output over BCI
     * logging in run.
     */
    public NDHeapDumpProvider(String filepath, boolean live, boolean isMain){
        heapDumpFile = filepath;        
        isLive = live;
        isFromMain = isMain;
    }
    
    public NDHeapDumpProvider(){
    }
    private final String HOTSPOT_BEAN_NAME =
        "com.sun.management:type=HotSpotDiagnostic";
 
    // field to store the hotspot diagnostic MXBean
    private volatile Object hotspotMBean;

    /**
     * Invokes dumpHeap(String, boolean) reflectively on the cached proxy; live true limits the
     * dump to reachable objects. Checked reflection failures are wrapped in RuntimeException, so
     * run sees one unchecked type.
     */
    void dumpHeap(String fileName, boolean live) {
        System.out.println("Going to start heapdump capturing ...");
        System.out.println(fileName);
        System.out.println(live);
        initHotspotMBean();
        try {
            Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            Method m = clazz.getMethod("dumpHeap", String.class, boolean.class);
            m.invoke(hotspotMBean, fileName, live);
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }
 
    // initialize the hotspot diagnostic MBean field
    private void initHotspotMBean() {
        // Double-checked locking: the volatile field lets later calls skip the lock once the proxy
        // exists, and the second check inside the lock stops two threads from both creating it.
        if (hotspotMBean == null) {
            synchronized (NDHeapDumpProvider.class) {
                if (hotspotMBean == null) {
                    hotspotMBean = getHotspotMBean();
                }
            }
        }
    }
 
    // get the hotspot diagnostic MBean from the
    // platform MBean server
    private Object getHotspotMBean() {
        try {
            Class clazz =
                Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // Builds a proxy to the bean named by HOTSPOT_BEAN_NAME, typed as the interface loaded
            // by Class.forName, so there is no compile-time reference to com.sun.management.
            Object bean =
              ManagementFactory.newPlatformMXBeanProxy(server,
                                                       HOTSPOT_BEAN_NAME, clazz);
            return bean;
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }
    
    public static void main(String[] args) {
        
        try {
            NDHeapDumpProvider heapDumpProvObj = new NDHeapDumpProvider();
            // The first argument is taken as the whole request string; without one, a sample
            // request with a Windows path and live=1 is used.
            if(args.length > 0) 
                heapDumpProvObj.checkMethod(args[0]);
            else 
                heapDumpProvObj.checkMethod("nd_meta_data_req:action=get_heap_dump;File=D:\\newfile\\test.hprof;live=1;");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    private void checkMethod(String clientMsg) {
        String respMessage= "";
        
        if(isHeapDumpInProgress) {
            respMessage = "nd_meta_data_rep:action=get_heap_dump;result=Error:<Unable to take heapDump Because Of BCI is already busy for previous request. previous request time :" +lastHeapdumpReqTime+ ".>;\n";
            System.out.println(respMessage);
            return; 
        }
        // Recorded after the busy check, so a rejected request reports the time of the last
        // request that got past it.
        lastHeapdumpReqTime = new Date().toString();
        
        System.out.println("validating started .... clientMsg " + clientMsg);
        boolean isSuccess = findParametersAndValidate(clientMsg);
        
        if(isSuccess) {
            respMessage = "nd_meta_data_rep:action=get_heap_dump;result=Ok:<Started Please check BCI Debug logs for more details>;\n";
            System.out.println(respMessage);
        }
        
        System.out.println("All operation completed successfully with ...." + isSuccess);
    }
    
    private boolean findParametersAndValidate(String clientMsg) {
        // Each field is split on '=' and only the second piece is kept, so a field without '=' is
        // skipped. In the sample request, File=D:\newfile\test.hprof gives val
        // D:\newfile\test.hprof.
        String[] allFields = clientMsg.split(";");
        String respMessage= "";
        String fileName = null;
        boolean isOnlyLive = true;
        
        for(String eachFiled : allFields) {
            String[] keyVal = eachFiled.split("=");
            if (keyVal.length < 2)
                continue;
            
            String val = keyVal[1].toString();
            
            // Matching is by substring, so any field containing File= is read as the path, and any
            // other field containing live is read as the flag.
            if(eachFiled.contains("File=")) {  
                int lastIndexOfSlash = -1;
                // A backslash is tried first, then a slash. For D:\newfile\test.hprof the last
                // backslash is at index 10, which gives the parent D:\newfile\ and the name
                // test.hprof.
                if(((lastIndexOfSlash = val.lastIndexOf('\\')) != -1)) {
                        System.out.println(1);
                } else if((lastIndexOfSlash = val.lastIndexOf('/')) != -1) {
                        System.out.println(2);
                } else {
                        System.out.println("INVALID");
                }

                String fileParentDir = val.substring(0, lastIndexOfSlash +1);
                System.out.println("After calculating fileParentDir "+fileParentDir );

                fileName = (val.substring(lastIndexOfSlash+1,val.length()));
                System.out.println("After calculating fileName " + fileName);

                File obj = new File(fileParentDir);
                System.out.println("Checking parent is existing or not ?");

                try {

                    //Below Block will check whether Parent is existing or not 
                    if (!obj.exists()) {
                        respMessage = "nd_meta_data_rep:action=get_heap_dump;result=Error:<Unable to take heapDump Because Of Invalid file path specified by user. file name : "+val+" , Parent dir is invalid. Dir "+fileParentDir+val+".>;\n";
                        System.out.println(respMessage);
                        return false;
                    } else {
                        System.out.println("Checking file is existing or not ?");
                        obj = null;
                        obj = new File(val);

                        // An existing file is refused rather than overwritten.
                        if(obj.exists()) {
                            respMessage = "nd_meta_data_rep:action=get_heap_dump;result=Error:<Unable to take heapDump Because file path specified by user, already exists. File name : "+val+".>;\n";
                            System.out.println(respMessage);
                            return false;
                        }
                            
                            // The dump thread receives the full path, not the bare name split off
                            // above.
                            fileName = val;
                    }
                } catch(Exception e) {
                    System.out.println("ERRORR" + e.toString());
                    e.printStackTrace();
                }
                
                System.out.println("After Final operation -> fileName : "+ fileName);
            } else if(eachFiled.contains("live")) {
                // Any value other than exactly 1 turns the flag off, so the dump also includes
                // unreachable objects; with no live field the default true stays.
                if(val.equals("1"))
                    isOnlyLive = true;
                else 
                    isOnlyLive = false;
            }
         } 
        
        //Fallback file name when none was given
        if(null == fileName)
            fileName = new File(System.getProperty("java.io.tmpdir"), "7999_"+System.currentTimeMillis()+".hprof").getPath();
        
        //Create Thread and invoke
        Thread t1 = new Thread(new NDHeapDumpProvider(fileName, isOnlyLive, true), "NDHeapDump-Thread-1");
        
        // Set before the thread starts, so another checkMethod call on this instance is rejected
        // at once.
        isHeapDumpInProgress = true;
        
        // As a daemon, the dump thread does not keep the JVM alive; once main returns, the process
        // can end before the dump finishes.
        t1.setDaemon(true);
        t1.start();

    
        return true;
    }
    
    /**
     * Creates the file and returns whether it was new, printing an error reply when createNewFile
     * returns false.
     */
    private boolean handleFileCase(File obj, String val) throws IOException {
        String respMessage;
                if(obj.createNewFile()) {
                    return true;
                } else {
                    respMessage = "nd_meta_data_rep:action=get_heap_dump;result=Error:<Unable to take heapDump Because Of Not able to create specified file "+val+".>;\n";
                    System.out.println(respMessage);
                    return false;
                }
    }

    public void run() {
        // The timing covers dumpHeap only, including the reflective MBean lookup on first use.
        long startTime = System.currentTimeMillis();
        try {
            if(isFromMain)
                System.out.println("Thread started for dumping heap : ID " + Thread.currentThread().getId() + " Thread Name " + Thread.currentThread().getName() + " heapDump File " + heapDumpFile + " isLive " + isLive + " isFromMain " + isFromMain);
            dumpHeap(heapDumpFile, isLive);   
            if(isFromMain)
                System.out.println("Thread completed for dumping heap : ID " + Thread.currentThread().getId() + " Thread Name " + Thread.currentThread().getName() + " heapDump File " + heapDumpFile + " isLive " + isLive);
        } catch(Exception e) {
            if(isFromMain) {
                System.out.println("Heap Dump Could not taken Successfully, due to error. Please check the error.");
                e.printStackTrace();
            } else {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Heap Dump Could not taken Successfully, due to error. Please check the error log.");
                NDListener.logBCIError(Server.TestRunIDValue, "", "","Heap Dump Could not taken Successfully, due to error. Please check the error log.",e);
            }
            // The server-wide busy flag is cleared on failure too, and the early return skips the
            // success report.
            Server.isHeapDumpInProgress = false;
            return;
        }
        long endTime = System.currentTimeMillis();
        if(isFromMain)
            System.out.println("Heap Dump Taken Successfully with in "+ (endTime - startTime) + " miliseconds. Stored at "+ heapDumpFile + " Successfully By  Heapdump Thread ID ="+Thread.currentThread().getId()+", Name= "+Thread.currentThread().getName());
        else {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Heap Dump Taken Successfully with in "+ (endTime - startTime) + " miliseconds. Stored at "+ heapDumpFile + " Successfully By  Heapdump Thread ID ="+Thread.currentThread().getId()+", Name= "+Thread.currentThread().getName() + ". \n");
        }
        Server.isHeapDumpInProgress = false;
    }
}
