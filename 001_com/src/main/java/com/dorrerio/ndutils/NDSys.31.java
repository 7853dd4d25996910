package com.dorrerio.ndutils;
import com.dorrerio.commons.Encoding;
import com.dorrerio.commons.tags.NDTag;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.otel.NDOtelStandardSetting;
import com.dorrerio.ndutils.tag.NDTransactionTagsManager;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class NDSys
{

  private static String EncodedAppName = null;
  private static String EncodedTierName = "NA";
  private static String EncodedAppServerName = "NA";

  private static boolean isEnableTrxCtxRestore = true;
  
      public static long currentTestRun = 0;

  /**
   * The depth is set to 1 rather than 0, so the next service entry is treated as nested in the
   * current one.
   */
  public static void resetServiceMethodDepthForPlay() {
    try{
      if(NDTransactionManager.getContext() != null) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys : resetServiceMethodDepthForPlay before " + NDTransactionManager.getContext());
        NDTransactionManager.getContext().setServiceMethodDepth(1);
      }
    }catch(Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "resetServiceMethodDepthForPlay ", "Error is occured while handling to set the resetServiceMethodDepth in context", e);
    }
  }
  public static void injectOutBoundFailureHavoc() throws Exception {
    // Outbound havoc is applied only inside a transaction, since the backend and host come from
    // its context.
    if (NDTransactionManager.getContext() == null) {
      return;

    }
    String backendName = NDTransactionManager.getContext().getTierBackendName();
    String hostName = NDTransactionManager.getContext().getHost();

    NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Failure, backendName, hostName);
  }
  public static String handleAWSHttpBackendCall(URI uriObj, long startTime, long startTimeInNano, String serviceName) {
    String backendname;
    if (! validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","handleJCHTTPBackendCall called. Returning as conditions are failed.");
      return null;
    }
    // A zero start time means no backend call is being timed, so nothing is saved and no tier call
    // id is returned.
    if (startTime == 0) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue,"","","handleJCHTTPBackendCall called. Returning as startTime is found 0. LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath()
                  + ", currentTestRun= " + currentTestRun
                  + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber()
                  + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());

      return null;
    }
    NDListener.logBCITrace(Server.TestRunIDValue,"","","serviceName1 " +serviceName);
    if(serviceName != null ) {
      // The backend name is "HTTP" + serviceName + "_", or "HTTP_" when the service name is null.
      backendname = "HTTP"+serviceName+"_" ;
    }else {
      backendname = "HTTP_";
    }
    // Must run before getTierCallTrxId, which reads the backend info saved here.
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendname, 1, uriObj);
    String tierCalltrxID = getTierCallTrxId();

    if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","handleJCHTTPBackendCall called. tierCalltrxID: " + tierCalltrxID);

    return tierCalltrxID;

  }
   public static int bciTraceLevel = 0;

  public static void setOtlHeaders(Object obj, String methods, String MethodSignature) {
    if(bciTraceLevel > 1)
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | setOtlHeaders. obj = " +obj +" methods = " +methods +" MethodSignature = " +MethodSignature);

    // Returns before reflection when OTel is off. The method found by name must take (String,
    // String); a missing method throws, which is logged only when the error log level is above 0.
    if (!NDOtelStandardSetting.isOTELStandardEnabled)
      return;
    try {
      Class otlClass = obj.getClass();
      Method getMethod = otlClass.getMethod(methods, String.class, String.class);
      if (getMethod != null) {
        if (NDOtelStandardSetting.isOTELStandardEnabled) {
          if (NDOtelStandardSetting.isOpenTelemetryHeaderEnabled) {
            String traceParent = NDTransactionManager.getContext().getOtlTraceParentHeader();
            Object otlObj = getMethod.invoke(obj, "traceparent", traceParent);

            String traceState = NDTransactionManager.getContext().getOtelTraceState();
            otlObj = getMethod.invoke(obj, "tracestate", traceState);

          }

          if (NDOtelStandardSetting.isXb3HeaderEnabled) {
            String xb3TraceId = NDTransactionManager.getContext().getOtelTraceID();
            Object otlObj = getMethod.invoke(obj, "X-B3-TraceId", xb3TraceId);

            String xb3ParentSpanId = NDTransactionManager.getContext().getOtelParentID();
            otlObj = getMethod.invoke(obj, "X-B3-ParentSpanId", xb3ParentSpanId);

            // A new span id is generated before it is read, so every call produces a fresh span
            // for the outgoing request.
            NDTransactionManager.getContext().setOtelSpanId();
            String xb3SpanId = NDTransactionManager.getContext().getOtelSpanId();
            otlObj = getMethod.invoke(obj, "X-B3-SpanId", xb3SpanId);

            String xb3Sampled = NDTransactionManager.getContext().getOtelTraceFlag();
            otlObj = getMethod.invoke(obj, "X-B3-Sampled", xb3Sampled);

            // Sets tracestate here only when the traceparent block above has not already set it,
            // so the header is not written twice.
            if (!NDOtelStandardSetting.isOpenTelemetryHeaderEnabled) {
              String traceState = NDTransactionManager.getContext().getOtelTraceState();
              otlObj = getMethod.invoke(obj, "tracestate", traceState);
            }
            // Stores the B3 values just sent as X-B3 headers so the single b3 header below reuses
            // the same span id instead of generating a second one.
            if (NDOtelStandardSetting.isB3HeaderEnabled) {
              NDTransactionManager.getContext().setOtelB3Header(xb3TraceId, xb3SpanId, xb3Sampled, xb3ParentSpanId);
            }
          }

          if (NDOtelStandardSetting.isB3HeaderEnabled) {
            // When X-B3 is off, the span id is generated and the combined b3 value is built here
            // instead.
            if (!NDOtelStandardSetting.isXb3HeaderEnabled) {
              String b3TraceId = NDTransactionManager.getContext().getOtelTraceID();
              String b3ParentSpanId = NDTransactionManager.getContext().getOtelParentID();
              NDTransactionManager.getContext().setOtelSpanId();
              String b3SpanId = NDTransactionManager.getContext().getOtelSpanId();
              String b3Sampled = NDTransactionManager.getContext().getOtelTraceFlag();
              NDTransactionManager.getContext().setOtelB3Header(b3TraceId, b3SpanId, b3Sampled, b3ParentSpanId);

              if (!NDOtelStandardSetting.isOpenTelemetryHeaderEnabled) {
                String traceState = NDTransactionManager.getContext().getOtelTraceState();
                getMethod.invoke(obj, "tracestate", traceState);
              }

            }

            String b3 = NDTransactionManager.getContext().getOtelB3Header();
            // The b3 header is built from whichever branch above stored it in the context.
            getMethod.invoke(obj, "b3", b3);

          }

        }
       if(bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | setOtlHeaders. obj invoked successfully in both headers ");

      }
    } catch (Exception e) {
        if (getEnableBCIErrorlog() > 0) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setOtlHeaders ", "Exception in occured while invoking header's in object.", e);
        }
      }
    }
    public static void tagResolverFromQueryParamResolver(String parameters){

      try{
      ArrayList<NDTag> listOfTags = NDTransactionManager.getContext().getBTObj().getListOfTags();
       // Tags from both the transaction's own list and the global list are resolved. Any failure,
       // including a null context, is ignored.
       if (parameters != null) {
        if (listOfTags != null) {
          resolveTrxTagsFromQueryParam(parameters, listOfTags);
        }
        if (NDTransactionTagsManager.globalTag != null) {
          resolveTrxTagsFromQueryParam(parameters, NDTransactionTagsManager.globalTag);
        }

      }
     }catch(Exception e){

     }
    }
    
  /**
   * Captures the calling thread's context now, because the completion callbacks may run later on
   * another thread where getContext returns something else. The cast to CompletableFuture throws
   * for other CompletionStage types, and that case is only logged, so no callbacks are attached.
   */
  public static void setTransactionContextPlay(CompletionStage contextObj) 
  { 
    try 
    {
      NDTransactionContext context = NDTransactionManager.getContext();
        CompletableFuture o = (CompletableFuture)contextObj;
        CompletionStage cg = contextObj;
        cg.thenAccept(result -> {
          if (getBCITrace() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "setTransactionContextPlay", "setTransactionContextPlay  Inside thenRun  Context = " + context.toString());
          }
          dumpPlayRecord(result, context, null);
      }).exceptionally(ex -> {
        if(getBCITrace() > 1){
            NDListener.logBCITrace(Server.TestRunIDValue, "NDSys", "setTransactionContextPlay", "setTransactionContextPlay  Inside exceptionally ");

        }
        dumpPlayRecord(null, context, ex);
        return null;
      });
    } 
    catch (Exception e) {
        if (getEnableBCIErrorlog() > 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setTransactionContextPlay", "Exception occured in setTransactionContextPlay.", e);
        }
    }
  }

  /**
   * Runs on whichever thread completes the future, not the request thread. It swaps the captured
   * request context in for the exit work and, when restore is enabled and the thread held a valid
   * context, puts that context back in finally so the completing thread's own transaction is not
   * left pointing at the finished request.
   */
  private static void dumpPlayRecord(Object result, NDTransactionContext context, Object exception) {
    NDTransactionContext currentContext = null;
    try {
      // Check if there's a valid context before making any changes
      if (NDTransactionManager.getContext().isValidContext()) {
        // Store current context
        if(isEnableTrxCtxRestore()) {
          currentContext = NDTransactionManager.getContext();
        }
        
        if (getEnableBCIErrorlog() > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpPlayRecord", "Valid context found inside dumpPlayRecord " + NDTransactionManager.getContext() + "Thread.currentThread().getName() = " + Thread.currentThread().getName() + " currentContext = " + currentContext);
        }
      } else {
        if (getEnableBCIErrorlog() > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpPlayRecord", "Not Valid context found inside dumpPlayRecord Thread.currentThread().getName() = " + Thread.currentThread().getName());
        }
      }
      // Set the provided context
      NDTransactionManager.setContext(context);
      if(exception !=null)
        NDExceptionStats.dumpExceptionRecord((Exception)exception);
      
      // Perform operations with provided context
      if(NDSysEx.checkIfContextValid()) {
        NDSysEx.getStatusCodeForPlayAsyncCall(result);
        NDSysEx.callExitMethod();
        NDSys.resetServiceMethodDepthForPlay();
        // Exit bookkeeping runs in this order: status code, exit method, depth reset to 1, then
        // transaction id reset, all against the context installed above.
        NDSys.resetTrxId();
      }
    } catch (Exception e) {
      if (getEnableBCIErrorlog() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpPlayRecord", "Exception occured in dumpPlayRecord.", e);
      }
    } 
    finally {
      // Restore previous context if it was valid
      if (currentContext != null && currentContext.isValidContext()) {
        if(isEnableTrxCtxRestore()) {
          NDTransactionManager.setContext(currentContext);
        }
        if (getEnableBCIErrorlog() > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpPlayRecord",
                                 "Restored context in dumpPlayRecord: " +
                                     currentContext + " | Thread: " + Thread.currentThread().getName());
        }
      }
    }
  }
  public static String getQueryParamFromMap(Object queryParam){

      StringBuffer encodedParam = new StringBuffer();
      // Masks the int hash to its unsigned value so it matches the long keys used in the query
      // parameter map, for example a hash of -1 becomes 4294967295.
      long UnSignedhash = queryParam.hashCode() & 0xffffffffL;
    try{
      List<String> queyParam = (List) NDTransactionManager.getContext().getDbQueryParams().get(UnSignedhash);
        if (queyParam != null) {
          for (String param : queyParam) {
              // Each stored entry is "key,value" split at the first comma, so commas inside the
              // value are kept. An entry with no comma makes substring throw, which is logged, and
              // the entries already appended are kept.
              int occurence =  param.indexOf(",");
              String paramkey = param.substring(0, occurence);
              String paramValue = param.substring((occurence+1));
            if( encodedParam.length() == 0 ){
              // Entries are joined with "&#010;" and key and value separated by "&#58;"; only the
              // value is encoded.
              encodedParam.append(paramkey + "&#58;" + Encoding.encodeQueryParam(paramValue));
            } else {
              encodedParam.append("&#010;" + paramkey + "&#58;" + Encoding.encodeQueryParam(paramValue));
            }
         }
       } 
    } catch (Exception e) {
        if (getEnableBCIErrorlog() > 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getQueryParamFromMap", "Exception occured in getQueryParamFromMap.", e);
        }
    }
        finally{
          // The list is cleared after every read, including after a failure, so the same
          // parameters are reported only once per query object.
          if(NDTransactionManager.getContext().getDbQueryParams().get(UnSignedhash) != null)
              ((List) NDTransactionManager.getContext().getDbQueryParams().get(UnSignedhash)).clear();
        }
        return encodedParam.toString();
    }

  public static void setHeaderValueforFP(Object responseObj ,String currentTxId) {
    try{
      String getFPHeader = currentTxId;
      // With no transaction id there is nothing to propagate, so no header is set.
      if(getFPHeader == null){
        return;
      }
      Method setHeader = responseObj.getClass().getMethod("setHeader", String.class, String.class);
      setHeader.invoke(responseObj,NDHelper.cavRequestNetFPHeader,getFPHeader);
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setHeaderValueforFP", "Retruning null, due to exception coming.", e);
    }
  }

  public static String getTrxValueOfFP() {
    long requestStartTime = 0;
    requestStartTime = System.currentTimeMillis() - Server.cavEpochDiffTime;

    // An empty previous tier sequence means this tier is first in the chain: the sequence number
    // is bumped and recorded for the tier call, and the id uses the local sequence prefix.
    // Otherwise the previous tier's sequence is used as the prefix and the number is not bumped.
    if(NDTransactionManager.getContext().getPrevTierSeq().equals("")) {
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);

      NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());
      if (NDTransactionManager.getContext().getFirstTierFPIDSys().equals("")) {
        // The id has the form
        // first-tier-id_trxId_prefix.seq_backend_startTime_trace_tier_server_app, with "NA"
        // standing in when no first tier id is known. The start time is shifted by
        // Server.cavEpochDiffTime.
        return "NA_" + NDTransactionManager.getContext().getTrxId() + "_" + NDTransactionManager.getContext().getSeqPfx() + "." + NDTransactionManager.getContext().getSeqNum()
            + "_" + Encoding.encodeForTierCalls(NDTransactionManager.getContext().getTierBackendName()) + "_" + requestStartTime+ "_" + NDTransactionManager.getContext().getTraceField()+ "_" + EncodedTierName + "_"+ EncodedAppServerName +"_"+ EncodedAppName;

      } else {
        return NDTransactionManager.getContext().getFirstTierFPIDSys() + "_" + NDTransactionManager.getContext().getTrxId() + "_" + NDTransactionManager.getContext().getSeqPfx() + "."
            + NDTransactionManager.getContext().getSeqNum() + "_" + Encoding.encodeForTierCalls(NDTransactionManager.getContext().getTierBackendName()) + "_" + requestStartTime+ "_" + NDTransactionManager.getContext().getTraceField() + "_" +EncodedTierName + "_" + EncodedAppServerName +"_"+ EncodedAppName ;
      }

    } else {
      if(NDTransactionManager.getContext().getFirstTierFPIDSys().equals("")) {

        return "NA_" + NDTransactionManager.getContext().getTrxId() + "_" + NDTransactionManager.getContext().getPrevTierSeq() + "." + NDTransactionManager.getContext().getSeqNum()
            + "_" + Encoding.encodeForTierCalls(NDTransactionManager.getContext().getTierBackendName()) + "_" + requestStartTime+ "_" + NDTransactionManager.getContext().getTraceField() + "_" + EncodedTierName + "_" +EncodedAppServerName +"_"+ EncodedAppName;

      } else {

        return NDTransactionManager.getContext().getFirstTierFPIDSys() + "_" + NDTransactionManager.getContext().getTrxId() + "_" + NDTransactionManager.getContext().getPrevTierSeq() + "." +NDTransactionManager.getContext().getSeqNum()
            + "_" + Encoding.encodeForTierCalls(NDTransactionManager.getContext().getTierBackendName()) + "_" + requestStartTime +"_"+ NDTransactionManager.getContext().getTraceField() + "_" + EncodedTierName + "_" + EncodedAppServerName +"_"+ EncodedAppName;

      }
    }
  }
public static String handleApacheHTTPBackendCall(long startTime, long startTimeInNano, String host, int port, Object urlObj, String methodName) {
    
    if (! validateCondition()) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","handleApacheHTTPBackendCall called. Returning as conditions are failed.");
      return null;
    }
    
    String backendResourceURL = host;
    if(null != urlObj)
    {
      backendResourceURL = urlObj.toString();
    }
    long resourceID = 0 ;
    // Reuses the context's shared builder as scratch space. It is cleared before escaping and
    // again after, so the SQL record is left empty for its next user.
    StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord(); 
    sbb.setLength(0);
    NDSys.escapeHTML(sbb,backendResourceURL);

    String escapeURL = sbb.toString();
    resourceID = NDSys.checkAndProcessResourceURl(escapeURL);
    sbb.setLength(0);
    NDTransactionManager.getContext().setTierBackendURL(resourceID);
    String backendName = "HTTP_" + NDBackendManager.generateHttpBackendName(backendResourceURL, host, port, methodName);
    
    
    // Saved before getTierCallTrxId, which reads the backend info stored here.
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 1);
    String tierCalltrxID = getTierCallTrxId();
        
    if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue,"","","handleApacheHTTPBackendCall called. tierCalltrxID: " + tierCalltrxID);
    
    return  tierCalltrxID;
  }
  
}
