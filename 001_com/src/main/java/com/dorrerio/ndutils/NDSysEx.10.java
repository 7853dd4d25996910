package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.plugins.NDPluginJarLoader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ForkJoinTask;

public class NDSysEx {

  /**
   * The original throwable is always rethrown after recording, so instrumentation never hides the
   * application's exception.
   */
  public static void checkResetTrxid(Throwable throwable, ForkJoinTask forkJoin) throws Throwable {
    try {
      NDExceptionStats.dumpExceptionRecord(throwable);

      checkResetTrxid(forkJoin);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxid", "Exception in checkResetTrxid ", e);
    }
    // Rethrown outside the try so that a failure while recording cannot replace the original
    // exception.
    throw throwable;
  }

  public static boolean checkResetTrxidForTibco(int id) {
    try {
      boolean result = checkTrxid(id);
      if (result) {
        ThreadCallOutHandler.dumpExitMethod();
      }
      ThreadCallOutHandler.restoreTransactionContext(id);
      return result;
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {  
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxidForTibco", "Exception in checkResetTrxidForTibco ", e);
      }
      // On failure this reports true, the same as "exit needs dumping".
      return true;
    }
  }

  public static void checkResetTrxidForTibco(int id, Throwable throwable) throws Throwable {
    try {
      NDExceptionStats.dumpExceptionRecord(throwable);
      checkResetTrxidForTibco(id);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxidForTibco", "Exception in checkResetTrxidForTibco ", e);
      }
    }
    throw throwable;
  }

  /**
   * Returns true on an internal error, so the exit is still dumped rather than silently dropped.
   */
  private static boolean checkTrxid(long id) {
    try {
      if (null == ThreadCallOutHandler.threadLocalsMap)
        return false;
      ThreadCallOutHandler.ThreadCallOutData threadCallOutData = ThreadCallOutHandler.threadLocalsMap.get(id);
      if (threadCallOutData == null) {
        return false;
      }
      return threadCallOutData.isdumpFlowpath;
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkTrxid", "Exception in checkTrxid ", e);
      }
      return true;
    }

  }

  public static void checkResetTrxidForThreadPoolExecutor(Runnable runnable) {
    try {
      // The task's hash code is the key under which its thread data is looked up and restored, so
      // it must match the key used when the task was submitted.
      int id = runnable.hashCode();
      boolean isdumpMethodExit = checkTrxid(id);
      if (isdumpMethodExit) {
        ThreadCallOutHandler.dumpExitMethod();
      }
      ThreadCallOutHandler.restoreTransactionContext(id);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxidForThreadPoolExecutor", "Exception in checkTrxid ", e);
      }
    }
  }

  public static void checkResetTrxidForThreadPoolExecutor(Callable callable) {
    try {
      int id = callable.hashCode();
      boolean isdumpMethodExit = checkTrxid(id);
      if (isdumpMethodExit) {
        ThreadCallOutHandler.dumpExitMethod();
      }
      ThreadCallOutHandler.restoreTransactionContext(id);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxidForThreadPoolExecutor", "Exception in checkTrxid ", e);
      }
    }
  }

  public static void checkResetTrxidForThreadPoolExecutor(Throwable throwable, Runnable runnable) throws Throwable {
    try {
      NDExceptionStats.dumpExceptionRecord(throwable);
      checkResetTrxidForThreadPoolExecutor(runnable);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxidForThreadPoolExecutor", "Exception in checkTrxid ", e);
      }
    }
    throw throwable;
  }

  public static void checkResetTrxidForThreadPoolExecutorWrapper(ThreadCallOutHandler.ThreadCallOutData threadCallOutData) {
    try {
      ThreadCallOutHandler.dumpExitMethod();
      ThreadCallOutHandler.restoreTransactionContext(threadCallOutData);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxidForThreadPoolExecutorWrapper", "Exception ", e);
      }
    }
  }

  /**
   * Records the exception and closes the wrapper's context, then rethrows the same exception.
   */
  public static void checkResetTrxidForThreadPoolExecutorWrapper(ThreadCallOutHandler.ThreadCallOutData threadCallOutData, Exception throwable) throws Exception {
    try {
      NDExceptionStats.dumpExceptionRecord(throwable);
      checkResetTrxidForThreadPoolExecutorWrapper(threadCallOutData);
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkResetTrxidForThreadPoolExecutorWrapper", "Exception ", e);
      }
    }
    throw throwable;
  }

  public static void setPrintStream(Object httpClientObj) {
    try {
      if (ReqResBodyProcessor.IscaptureBodyDisable()) {
        return;
      }
      // The field is declared on the direct superclass of the client, so getDeclaredField is
      // called on that class.
      Field serverOutput = httpClientObj.getClass().getSuperclass().getDeclaredField("serverOutput");
      serverOutput.setAccessible(true);
      Object serverOutputValue = serverOutput.get(httpClientObj);
      // The name check keeps an already wrapped stream from being wrapped a second time on later
      // calls.
      if (!serverOutputValue.getClass().getName().equalsIgnoreCase("com.dorrerio.ndutils.NDDorrerioPrintStream")) {
        NDDorrerioPrintStream stream = new NDDorrerioPrintStream((PrintStream) serverOutputValue);
        serverOutput.set(httpClientObj, stream);
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setPrintStream", "Exception Occured while setting print stream: ", e);
      }
    }
  }

  public static void setInputStream(Object httpClientObj) {
    try {
      if (ReqResBodyProcessor.IscaptureBodyDisable()) {
        return;
      }
      Field serverInput = httpClientObj.getClass().getSuperclass().getDeclaredField("serverInput");
      serverInput.setAccessible(true);
      Object serverInputValue = serverInput.get(httpClientObj);
      // Same guard as for the output stream: the input stream is wrapped only once per client.
      if (!serverInputValue.getClass().getName().equalsIgnoreCase("com.dorrerio.ndutils.NDDorrerioInputStream")) {
        NDDorrerioInputStream stream = new NDDorrerioInputStream((InputStream) serverInputValue);
        serverInput.set(httpClientObj, stream);
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "setInputStream", "Exception Occured while setting print stream: ", e);
      }
    }
  }

  public static void deleteFileFromLogs(String filePath, final String filePrefix, final int numberOfFilesPerSession) {
    try {
      // The number of sessions of log files kept is fixed at 3.
      int numberOfSession = 3;
      File folder = new File(filePath);
      File[] files = folder.listFiles(new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
          return name.startsWith(filePrefix);
        }
      });
      // listFiles returns null when the folder is missing or unreadable; then nothing is deleted.
      if (files != null) {
        // Sorting by modification time ascending is what lets the prefix of the array be treated
        // as the oldest files.
        Arrays.sort(files, new Comparator<java.io.File>() {
          @Override
          public int compare(File f1, File f2) {
            return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
          }
        });

        // Keeps the newest numberOfFilesPerSession * 3 files. Example: 5 per session and 20
        // matches give 20 - 15 = 5 to delete; with 15 or fewer matches nothing is deleted.
        int newLength = (files.length > numberOfFilesPerSession * numberOfSession) ? files.length - numberOfFilesPerSession * numberOfSession : 0;
        // Files are sorted oldest first, so copying the first newLength entries selects only the
        // oldest ones for deletion.
        File[] filesToDelete = Arrays.copyOf(files, newLength);

        for (File file : filesToDelete) {
          if (!file.delete()) {
            if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | deleteFileFromLogs | can not be deleted: " + file);
          }
        }
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {  
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "deleteFileFromLogs", "Exception occurred while deleting log files at " + filePath + File.separator + filePrefix, e);
      }
    }
  }

  public static void deleteOldFileFromLogs(String logFile) {
    File directoryLog = new File(NDSys.getNDHome() + File.separator + "logs");
    File[] contents = directoryLog.listFiles();
    if (contents == null) {
      return;
    }

    long currTime = new Date().getTime();

    // delete files older than seven days, except the current log files
    for (int i = 0; i < contents.length; i++) {
      // lastModified() returns 0 for a missing or unreadable entry, so such entries look older
      // than seven days and get a delete attempt.
      long timeDiff = currTime - contents[i].lastModified();
      // Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604800000, which still fits in an
      // int before widening to long.
      if (timeDiff > 7 * 24 * 60 * 60 * 1000) {
        // Entries are matched by full path string against the current log's _debug, _error and
        // _rtc files; only an exact path match protects a file, and a failed delete is ignored.
        if (!contents[i].toString().contentEquals(logFile + "_debug.log") && !contents[i].toString().contentEquals(logFile + "_error.log") && !contents[i].toString().contentEquals(logFile + "_rtc.log"))
          contents[i].delete();
      }
    }
  }

  public static void processLambdaFunctionRequestEvent(Object obj, Object ctx) {
    try {

      if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | processLambdaFunctionRequestEvent called   " + obj.getClass().getName());

      ClassLoader contextCL = obj.getClass().getClassLoader();
      // The plugin jar is loaded into the handler's own class loader before the processor class is
      // looked up there.
      NDPluginJarLoader.loadAwsLambdPlugin(contextCL, obj);
      Class lambda = contextCL.loadClass("com.dorrerio.plugin.interceptor.LambdaFunctionProcessor");
      Method findRequestEventType = lambda.getMethod("findRequestEventType", Object.class, Object.class);
      // The method is invoked with the Class object as receiver, which works only because it is
      // static.
      findRequestEventType.invoke(lambda, obj, ctx);
      if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " findRequestEventType invoke successfully "); 
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processLambdaFunctionRequestEvent", "exception occured ", e);
    }

  }

  public static void processLambdaFunctionResponseEvent(Object obj) throws Exception {
    try {
      if (NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | processLambdaFunctionResponseEvent called   " + obj.getClass().getName());
      ClassLoader contextCL = obj.getClass().getClassLoader();
      // No plugin load here: the request path must already have loaded the processor into this
      // class loader.
      Class lambda = contextCL.loadClass("com.dorrerio.plugin.interceptor.LambdaFunctionProcessor");
      Method findResponseEventType = lambda.getMethod("findResponseEventType", Object.class);
      findResponseEventType.invoke(lambda, obj);
      if (NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " findResponseEventType invoke successfully "); 
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processLambdaFunctionResponseEvent", "exception occured ", e);
    }
  }

  public static void processAmazonHttpClient(Object obj) throws Exception {
    try {
      if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | processLambdaFunctionRequestEvent called   " + obj.getClass().getName());
      ClassLoader contextCL = obj.getClass().getClassLoader();
      NDPluginJarLoader.loadAwsLambdPlugin(contextCL, obj);
      Class lambda = contextCL.loadClass("com.dorrerio.plugin.interceptor.LambdaFunctionProcessor");
      Method amazonHttpClient = lambda.getMethod("handleAmazonHttpClient", Object.class);
      amazonHttpClient.invoke(lambda, obj);
      if (NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", " handleAmazonHttpClient invoke successfully "); 
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processAmazonHttpClient", "exception in due to invoking handleAmazonHttpClient", e);
    }
  }

  public static void initOnPlayServiceForBlocking(String genericServiceMethodFqm) throws Exception {
    if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnPlayServiceForBlocking called   " + genericServiceMethodFqm);
    // Type 1 marks a blocking Play transaction; resetTransactionForPlay then resets depth and
    // transaction id directly.
    NDTransactionManager.getContext().setPlayTransactionType(1);
    NDSys.initOnGenericEntryMethod(genericServiceMethodFqm);
  }

  public static void initOnPlayServiceForNonBlocking(String genericServiceMethodFqm) throws Exception {
    if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | initOnPlayServiceForNonBlocking called   " + genericServiceMethodFqm);
    // Type 2 marks a non-blocking Play transaction; on reset the context is moved to the WebFlux
    // object instead.
    NDTransactionManager.getContext().setPlayTransactionType(2);
    NDSys.initOnGenericEntryMethod(genericServiceMethodFqm);
  }

  public static void resetTransactionForPlay(Object obj) throws Exception {
    if (!NDTransactionManager.getContext().isValidContext()) { // no dumping for an invalid context
      return;
    }

    if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | resetTransactionForPlay called   " + obj.getClass().getName());
    // Play transaction type 0 means no service entry set a type, so nothing is reset.
    if (NDTransactionManager.getContext().getPlayTransactionType() == 0) { // Unidentified transaction type
      return;
    } else if (NDTransactionManager.getContext().getPlayTransactionType() == 1) { // Blocking transaction type
      NDSys.resetServiceMethodDepthForPlay();
      NDSys.resetTrxId();
    }
    else if (NDTransactionManager.getContext().getPlayTransactionType() == 2) { // Non-blocking transaction type
      setTransactionContextWebFlux(obj);
      setTransactionType(obj, 1);
    }
  }

  public static void startAsyncHttpCallout(Object ret, Object cb, String fqmName) {
    try {
      String res = null;
      Method getobj = ret.getClass().getMethod("toCompletableFuture");
      Object future = getobj.invoke(ret);
      if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "startAsyncHttpCallout", " NDSysEx startAsyncHttpCallout " + ret.getClass().getName());
      // Only a plain CompletableFuture gets completion hooks; subclasses and other types fall back
      // to tracking by the callback's hash code.
      if (future.getClass().getName().equals("java.util.concurrent.CompletableFuture")) {
        CompletableFuture cl = (java.util.concurrent.CompletableFuture) future;
        processRedisStart(cl.hashCode(), fqmName);
        // The future's hash code links the start record to the completion record, so the same
        // object must be hashed at both points.
        cl.thenRun(() -> {
          if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "startAsyncHttpCallout", " Inside thenRun  ");
          //API Call Complete. Object is known. if found, Add Complete record        
          processAsyncCallComplete(cl.hashCode(), fqmName);

        }).exceptionally(ex -> {
          if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "startAsyncHttpCallout", " Inside exceptionally  " + ex);
          // The cast assumes the failure is an Exception; an Error would throw a
          // ClassCastException inside this handler.
          NDExceptionStats.dumpExceptionRecord((Exception) ex);
          //API Call Complete. Object is known. if found, Add Complete record        
          processAsyncCallComplete(cl.hashCode(), fqmName);
          return null;
        });

      } else {
        int hashCode = getHashCode(cb);
        processRedisStart(hashCode, fqmName);
      }
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processAmazonHttpClient", "exception in due to invoking handleAmazonHttpClient", e);
      }
      // On any failure the start is still recorded, keyed by the callback, so a start record is
      // written either way.
      int hashCode = getHashCode(cb);
      processRedisStart(hashCode, fqmName);
    }
  }

  public static void processPlayWSHttpCallout(CompletionStage cs, String Fqm) {
    try {
      if (!NDSys.validateAsyncStartCondition()) {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "processAsyncTierCalloutStart called. Returning as conditions are failed.");
        return;
      }

      NDTransactionContext context = NDTransactionManager.getContext();

      CompletionStage cg = cs;
      // The context is captured on the calling thread because the completion lambdas may run on
      // another thread.
      AsyncDataBean dataBean = beginAsyncTierCallWithCTX(context, Fqm);

      // Both normal and exceptional completion write the same end record with status 0, so every
      // started call gets exactly one end.
      cg.thenRun(() -> {
        if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "Inside thenRun processPlayWSHttpCallout", "setTransactionContextPlay  Inside thenRun  Context = " + context.toString());
        //API Call Complete. Add Complete record        
        endAsyncTierCallWithCTX(dataBean, Fqm, 0);
        }).exceptionally(ex -> {
          if (NDSys.getBCITrace() > 1) NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "Inside exceptionally processPlayWSHttpCallout", "setTransactionContextPlay  Inside exceptionally ");
          //API Call Complete. Add Complete record        
          endAsyncTierCallWithCTX(dataBean, Fqm, 0);
          return null;
        });
    } catch(Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "processPlayWSHttpCallout", "Exception occured in processPlayWSHttpCallout.", e);
    }
  }

  /**
   * Returns null whenever a start record is not written; callers must pass that result to the end
   * step unchanged.
   */
  public static AsyncDataBean beginAsyncTierCallWithCTX(NDTransactionContext ctx, String fqm) {
    if (NDSys.bciTraceLevel > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " beginAsyncTierCallWithCTX: At dispatch exit fqm " + fqm);
    }
    AsyncDataBean asyncDataBean = null;
    try {
      if (!NDSQLProcessor.validateDBConditions()) {
        return null;
      }

      NDSQLProcessor.handleDepthAtDBCallExit();

      // return from here if currentDepth greater than 0 
      if (NDTransactionManager.getContext().getBackendCallDepth() > 0) {
        return null;
      }

      // no record is dumped while the tier start time is 0
      if (NDTransactionManager.getContext().getTierStartTime() == 0l) {
        if(NDSettings.ndSQLSettings.sqlTraceLevel > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "beginAsyncTierCallWithCTX", "Error in dumping method exit. NDTransactionManager.getContext().tlTierStartTime having value 0 hence not dumping Exit record data");
        return null;
      }

      // Start time is made relative to the flowpath start: tier start minus the epoch offset minus
      // the flowpath timestamp, all in milliseconds.
      long relativeStartTime = NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS();

      String backendName = NDTransactionManager.getContext().getTierBackendName();

      int backendId = NDSys.getIDAndDumpBackendMetaRecord(backendName);

      asyncDataBean = newAsyncDataBeanInstance(backendId, relativeStartTime, NDTransactionManager.getContext().getBackendSubType());
      int mid = NDHelper.getMethodId(fqm);

      appendAsyncCallOutStartInfoIn4Record(backendId, NDTransactionManager.getContext().getTierBackendType(), NDTransactionManager.getContext().getBackendSubType(), relativeStartTime, NDTransactionManager.getContext().getTierBackendURL(), 0, 1, mid);
      // Callout thread locals are cleared once the start record is written, so later calls on this
      // thread do not reuse them.
      NDSys.clearAllCalloutThreadLocals();
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "beginAsyncTierCallWithCTX", "Error in processRedisStart", e);
    }
    return asyncDataBean;
  }

  public static void endAsyncTierCallWithCTX(AsyncDataBean dataBean, String fqm, int statusCode) {
    try {
      // A null bean means the begin step returned early or failed, so no end record is produced.
      if (null != dataBean) {
        int mid = NDHelper.getMethodId(fqm);
        // Elapsed time in nanoseconds, taken against the start time kept in the bean when the call
        // began.
        double duration = System.nanoTime() - dataBean.getStartTimeInNano();
        // Nanoseconds to whole microseconds, truncated by the cast. Example: 2345678 ns becomes
        // 2345 us.
        duration = (long) (duration / 1000);
        // Microseconds to milliseconds, keeping the fraction. Example: 2345 us becomes 2.345 ms,
        // the value passed to monitoring and the end record.
        duration = duration / 1000;
        NDBackendMonitor.updateBackendMonitoringData(dataBean.getBackendName(), duration, true); 
        if (checkToDumpAsyncChildCallout(dataBean))
          NDFlowpathGenerator.dumpAsyncEndRecord(dataBean, statusCode, duration, 1, mid);
      }
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "endAsyncTierCallWithCTX", "Exception occured while handling Complete case ");
    }
  }

  public static String getFilePath() {
    String filePath = null;
    try {
      String fileName = "ApplicationAttributes_" + NDSettings.ndBCISettings.getTierName() + "_" + NDSettings.ndBCISettings.getAppServerName() + "_" + NDSettings.ndBCISettings.getAppName() + ".json";
      filePath = NDSys.getNDHome() + File.separator + fileName;
      File file = new File(filePath);
      // createNewFile does nothing if the file exists; the path is returned even if creation
      // failed, and null only when building the name fails.
      file.createNewFile();
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getFilePath", "Exception occured while getting file path ", e);
    }
    return filePath;
  }

}
