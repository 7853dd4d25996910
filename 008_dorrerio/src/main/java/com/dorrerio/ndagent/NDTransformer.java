/*
 * Background worker that instruments queued classes and then asks the JVM to retransform them. run
 * loops until NDBCISettings reports the thread stopped. On each pass it takes an NDTransformerDTO
 * from the shared static queue, rebuilds that class's bytes with NDInstrument.doClassMain, stores
 * the bytes and a transformed flag back on the request, and calls retransformClasses on the loaded
 * class. Work is grouped into busy periods bounded by a request count and elapsed time, with 500
 * ms sleeps between periods and whenever the queue is empty. When the loop ends, the shared map
 * and queue are cleared.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDBCISettings;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.tree.ClassNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NDTransformer implements Runnable
{
  /**
   * Within this class the map is only sized for a trace and cleared when the loop exits.
   */
  public static Map<String, NDTransformerDTO> transformerRequestMap = new HashMap<String, NDTransformerDTO>();
  /**
   * An unbounded LinkedBlockingQueue, so adding never blocks; run drains it in busy periods.
   */
  public static BlockingQueue<NDTransformerDTO> tranformerRequestQueue = new LinkedBlockingQueue<NDTransformerDTO>();
  NDTransformerDTO transformerBean;
  NDInstrument instrument = new NDInstrument();
  /**
   * Reused for each request and holds the class most recently loaded.
   */
  Class clazz = null;
  
  // A busy period processes at most maxRequestProcess requests or lasts at most maxThreadExecuteTime, then the thread sleeps
  boolean isThreadBusy = false; 
  long threadBusyStartTime=0;
  long request=0;
  /**
   * Both limits are checked with <= before each take, with request counting from 0, so one busy
   * period can take up to 101 requests; the 1000 ms limit is also checked only before a take, so a
   * single slow request can run past it.
   */
  long maxRequestProcess = 100;
  long maxThreadExecuteTime = 1000;   // 1 sec = 1000 millisec 
  long busyDuration=0;
  
  /*
   * Sleeps the current thread for the given time in millisec
   */
  private void onSleep(long time)
  {
    try
    {
      // An interrupt or other failure here is logged only above level 2 and otherwise ignored, so
      // the loop carries on.
      Thread.currentThread().sleep(time); 
    }
    catch (Exception e)
    {
      if( NDSys.getEnableBCIErrorlog() > 2)
        NDListener.logBCIError(Server.TestRunIDValue, "NDTransformer", "onSleep", "Error in setting sleep time ", e);
    }
  }

  @Override
  public void run()
  {
    while(!NDBCISettings.isTransformThreadStopped())
    {
      if( NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDTransformer | run() | Optimized instrumentation thread  : running");
      
      // An empty queue resets the whole busy period, so the next request starts a fresh count and
      // clock.
      if(tranformerRequestQueue.isEmpty())
      {
        isThreadBusy=false;
        threadBusyStartTime=0;
        busyDuration=0;
        request=0; 
        onSleep(500);
        continue;
      }
      
      // The clock starts at the first request of a busy period, and it is zeroed again by each
      // reset.
      if (threadBusyStartTime <= 0)
      {
        threadBusyStartTime=System.currentTimeMillis();
      }
      isThreadBusy=true; 
      busyDuration=System.currentTimeMillis()-threadBusyStartTime; 
      if(request <= maxRequestProcess && busyDuration <= maxThreadExecuteTime)
      {
        try
        {
          // take blocks if the queue has emptied since the isEmpty check.
          transformerBean = tranformerRequestQueue.take();
  
          request++;
          String clname= transformerBean.getClname();
          String classname = transformerBean.getClassName();
          ClassLoader loader = transformerBean.getClassLoader();
          byte[] bytes = transformerBean.getClassBytes();
          boolean ischkInterface = transformerBean.chkInterface();
          ClassNode cNode = new ClassNode();
          // SKIP_FRAMES builds the tree without the class's stack map frames before it is handed
          // to doClassMain.
          new ClassReader(bytes).accept(cNode, ClassReader.SKIP_FRAMES);
          // initialize=false loads the class through the request's own loader without running its
          // static initializer.
          clazz = Class.forName(clname, false, loader);
          bytes = instrument.doClassMain(loader, classname, clazz, bytes, ischkInterface, cNode);

          // Bytes and the transformed flag are set only after doClassMain returns; if it throws,
          // the request is left without them.
          transformerBean.setClassBytes(bytes);
          transformerBean.setTransformed(true);

          if(NDSys.getBCITrace() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDTransformer | run() | going to retransform class - " + classname + " elements in map - "+transformerRequestMap .size() + " map size in bytes - " + NDSysEx.getObjectSize(transformerRequestMap));
          clazz = Class.forName(clname, false, loader);
          // Asks the JVM to retransform the class, which runs the registered ClassFileTransformers
          // on it again.
          NDSys.instrumentation.retransformClasses(clazz);
          
        }
        catch(Exception e)
        {
          // Both Exception and Error are caught, so one failing class does not end the thread.
          if( NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCIError(Server.TestRunIDValue, "NDTransformer", "run()", "Exception occured during retransformation ", e);
        }
        catch(Error er)
        {
          if( NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCIError(Server.TestRunIDValue, "NDTransformer", "run()", "Exception occured during retransformation : " + er.getMessage() +" "+ Arrays.toString(er.getStackTrace()));
        }
       }
      else
      {
        // The limit was reached: the counters are reset and the thread sleeps 500 ms before
        // starting a new busy period.
        if( NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDTransformer | run() | threshold is breached, time for thread was busy - "+busyDuration);
        busyDuration=0;
        request=0; 
        threadBusyStartTime=0;
        isThreadBusy= false;
        onSleep(500);
      }
    }
    
    //clearing map and queue once the thread is stopped
    transformerRequestMap.clear();
    // Requests still waiting when the thread stops are dropped, not processed.
    tranformerRequestQueue.clear();
    
    if( NDSys.getBCITrace() > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDTransformer | run() | Optimized instrumentation thread  : exiting");
  
  }
}
