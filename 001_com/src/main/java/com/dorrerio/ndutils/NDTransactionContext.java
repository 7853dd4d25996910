package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.backend.NDBackendMonitorData;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDMonitorDataModel;
import com.dorrerio.ndutils.exception.NDExceptionData;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.tag.ResolvedTransactionTags;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-transaction state holder; buffers and arrays are allocated lazily on first get, and most
 * fields are volatile so a write from one thread is seen by another, though compound updates are
 * not atomic.
 */
public class NDTransactionContext 
{
  //transaction related object
   private volatile StringBuilder headerNameValueId = null;
   
   private volatile StringBuilder  headerNameValueId2Specific = null;
   
   private volatile String [] HttpStatsHdrValueArr = null;
   
   private volatile ArrayList<String> duplicateHdrs = null;
   
   private volatile StringBuilder methodRecordSys = null;
   
   private volatile byte [] byteArraySys = null;
   
   private volatile int FailedCallCurrDepth = 0;
   
   private volatile int FailedCallMaxDepth = 0; 
   
   private volatile short ExceptionCount = 0;
   
   private volatile ThreadBackendCounters CHBDObj = null;
   
   private volatile ThreadBackendCounters CLBDObj = null;
   
   private volatile NDExceptionData [] MonitoredExceptionDataObjList = null;
   
   private volatile StringBuilder reportBuffer = null;
   
   private volatile StringBuilder reportBuffer2 = null;
   
   private volatile NDMethodMonitorData [] MethodMonitorList = null;

    /**
     * Method depth of the JDBC call. It is used in the case of SQL Monitoring as we only need
     * to count the sql queries made in the logic, not in the JDBC APIs.
     */
    private volatile int DBCallDepth = 0;
    
     /**
     * Object of GroupedQueryCounters that is used in the grouping of SQL queries
     */
    private volatile NDSQLProcessor.GroupedQueryCounters GroupedQueryObj = null;

    /**
     * CassandraAdd used in SQL Monitoring
     */
    private volatile String CassandraAdd = null;

    /**
     * sql buffer to store values of executeBatch
     */
    private volatile StringBuilder sqlRecord = null;
    
    private volatile byte [] byteArraySql = null;

    /**
     * Backend(MongoDb collection name) for which mongodb api is executed
     */
    private volatile StringBuilder BackendName = null;

    /**
     * Contains NDBackendMonitorData objects related to particular transaction.
     */
    private volatile HashMap<String, NDBackendMonitorData> backendMonitorDataMap = null;


    /**
     * Contains MonitorData(SQL and Connection relatd stats) object related to particular thread.
     */
    private volatile NDMonitorDataModel MonitorDataModel = null;

    private volatile int BitFlags = 0;

    private volatile boolean isOverrideWithParentId = false;

    private volatile long FlowPathTimeStampInMS = 0;

    /*  If Trx is: 200, 201, 204 ,206 => it should be success, otherwise failed
    */
    private volatile int StatusCode = 0;

    private volatile String URLParameters = "";

    /**
     * It store info of seq block which is used in FP seq block record.
     */
    private volatile StringBuilder FPSeqBlockRecordBuffer = null;

    /**
     * It is used to store info of current flowpath.
     */
    private StringBuilder sequenceBlob = null;


    private volatile String prevMethodName = null;

    /**
     *  It used to store the counter of creating new stack trace in a Transaction
     */
    private volatile int stackTracePerTranxCount = 1;

    /**
     * It is used to take difference on NV execution time and to rest previous time of execution of method in a new flowpath.
     */
    private volatile long prevStackTraceTime = -1;

    /**
     * It is used to store CorrelationIdHeader server header value that is received in response.
     */
    private volatile String CorrelationIdHeader = null;

    private byte [] byteArrForFPSeqRecord = null;

    /**
     * It is used to store the http url, except http params
     */
    private volatile String URL = "";

    private volatile boolean isFPHeaderDumped = false;

    private volatile String currThreadSeq = "";

    private volatile boolean isThreadFromPool = false;

    /* Store current flowpath's first tier flowpath id
     * Here Flowpath ID means FlowpathInstance + Seq
     */
    private volatile String FirstTierFPIDSys = "";

    private volatile StringBuilder methodRecordAppend = null;

    private volatile byte[] byteArrayAppend = null;

    private volatile NDHttpConditionMonitorData[] CondMonitorDataObjList = null;

    /**
     * SrcIp will be sent in the nd header from client side when nd id is generated
     */
    private volatile String NdSid = "";

    private volatile long networkDelayInRequest = 0;

    private volatile long networkDelayInResponse = 0;

    /**
     * SrcIp will be sent in the nv header from client side when nv id is generated
     */
    private volatile String NVSid = "";

    /**
     * This variable stores the information that we have logged flowpath as calee or caller or normal one.
     * value 1 : isLogCompleteFP
     * value 2 : isCallerFP
     * value 3 : isCalleeFP
     * By default it is normal flowpath.
     */
    private volatile int FlowpathType = 1;

    private volatile long reqQueueTime = -1;

    private volatile long callStackDepth = 0;

    private volatile boolean isNvTagInjectingEnable = false;

    private volatile StringBuffer byteArrayOfHtmlContent =null;

    private volatile boolean isPatternFound = false;

    private volatile short NVPid = 0;

     /**
     * This variable will store the number of FlowPaths within a NetStorm session.
     * NetStorm session starts when NDProcessName and NDProcessParam is set by NV.
     * NetStorm session goes till SUTLogs.
     * This would be helpful in SUT Verify COE and standalone NA. 
     */
    private volatile int NDSessionFPCount = 0;    
    
    /**
     * This flag is used for BT
     */
    private volatile byte BtCategory = 9;

    /*
    * It is used to increase the sequence by 1 for wrapProcedureBlock. For all other block sequence is increased in getNextSequence
    * But when there is no tier calls so sequence increase is not happend so used for procedure to link with Tier details.
    */
    private volatile boolean isSeqIncreased = false;

    /**
     * Request Hash Code is generated using HttpURL(only NVTestURC) and urlParam
     */
    private volatile int ReqHashCode = -1;

   /**
     * It is used to store the state of a transaction.
     * It is used for TransactionMonitoring.
     * Below are the values that are used in the transaction state:
     * 0: Unknown
     * 1: Success
     * 2: Failed
     * 3: Pending.
     */
    private volatile int TranxState = 0;

    private volatile boolean isSyntheticMonitor = false;

    /*
    Transaction ID or FP Id
     */
    private volatile String trxId = "";
     
    /**
     * It is used to check the trace level of method / request and it is also maintained in instrumentation jar.
     * It is defined with keyword 'traceRequest' in NV header, levelWiseMethod.conf, NvCavConfig.ini and tlOps.conf. 
     * For method, the values that can be set are:
     * 1: Trace Method
     * 0: Not to trace
     * 
     * For request, the values that can be set are:
     * 1: Trace the request wthout request and response body
     * 2: Trace the request wthout request and response body(obly in case of failed Trxs)
     * 3: Trace the request with request body
     * 4: Trace the request with response body
     * 5: Trace the request with both request and response body
     * Below values are used with 'traceRequest' in NV header and levelWiseMethod.conf:
     * 6: Trace only decision point and don't trace request
     * 7: Trace only decision point and also trace request
     * 
     * Note: In case of method:
     * '1' indicates that method is instrumented.
     * '0' indicates that method is not instrumented.
     * These two values overwrites the previous set level value, means there is no inheritance.
     * In case of request: 
     * '1', '2', '3', '4', '5' and '6' indicate that request tracing is to be done.
     * These values can not overwrite the previously set level value of traceRequest.
     * Extra care has to be taken for the values that can be specified for tlOps.conf
     */
    private volatile int traceRequest = 0;  

    /**
     * additional field for storing data through tl_intrlgnt.conf & NV request 
     */
    private volatile String traceField = "0";    
    
    /**
     * It is used to check the trace level of method / request that is received from controller i.e. with calling NV API cav addTraceRequestValue
     * For method, the values that can be set are:
     * 1: If last trace level set was not for decision point
     * 2: If last trace level set was for decision point and current set is not set for decision point
     * 3: If last trace level set was for decision point and current set is also for decision point
     * 
     * For request, the values that can be set are:
     * 1: Trace the request wthout request and response body
     * 2: Trace the request wthout request and response body(obly in case of failed Trxs)
     * 3: Trace the request with request body
     * 4: Trace the request with response body
     * 5: Trace the request with both request and response body
     */
    private volatile int traceRequestFromCavNV = 0;
    
     /**
     * It is used to check the trace level of method.
     * It is used for Logging of method and decision point. 
     * Below are the values that are used to define instrLevelMethod of thread:
     * 0x0: Not to trace in any of the mode.
     * 0x1: Method is to be instrumented in Time Metrics level.
     * 0x2: Method is to be instrumented in Counters level as well as Time Metrics level.
     * 0x4: Method is to be instrumented in Parameters level and it also initiates the flow path traces.
     * 0x8: Decision Point is hit.
     * 0x10: For searching only, not set in case of instrumentaion
     * 0x20: Error is thrown for this Flowpath
     */
    private volatile byte instrLevelMethod = 0x10;
        
    //This flag is used for Flow path logging due to TracePoint we should log it.
    private volatile boolean isTracePointFP = false;

    private volatile String transactionLogLevel = "";

    /**
     * Save the sequence number of method under which TierCallOut was made. This will be used while capturing the request
     * and response.
     */
    public volatile long tierCalloutSeqForReqResBodyCapture = 0;

    private volatile long threadId = 0;
    private volatile String threadName ="";

    //This flag is used for Flow path logging due to dynamic instrumentaion
    private volatile byte isDyanmicLogFP = 0;
    
    public volatile String host = null;
    public volatile int port = -1; 
    
   /*
    * otelTraceID -> It is a 8 byte identifier as hex.
    * otelParentID -> It is a 16 byte identifier as hex.
    * otelTraceFlag -> It is a 2 byte identifier as hex.
    * otelVersion -> It is a 2 byte identifier as hex.
    * otelSpanId -> It is a 16 byte identifier as hex.
    * otelTraceState -> It is an identifier that comes in header,and we have to add our
    * identifier by appending in this identifier and send in response header.
    */
    private String otelTraceID = "";
    private String otelParentID = "";
    private String otelTraceFlag = new String("01"); //01 -> we are not using any logic for this, we are assuming every flowpath is sampled.
    private String otelVersion = new String("00");
    private String otelTraceState = "";
    private volatile int playTransactionType = 0;
   
    private String otelSpanId = "";
    
    private String otelB3Header =""; /* For open zipkin headers */
    
    // this value will be incremented everytime after thread call out recieved 
    // and getting decreased after tier call out from newley created thread
    // this value is not allowed to increment more than one
    private int childThreadCalloutDepth = 0;

    private volatile NDTransactionContext prevContext = null;

    //for ui tracing we need to store the info where tracepoint is hitted so we can highlight it in Ui
    //This fields contains startX and endX and TracePoint seq
    private List<TransactionTracePoint> tracePointHitted = new ArrayList<TransactionTracePoint>();
    public List<TransactionTracePoint> getTracePointHitted() {
		return tracePointHitted;
	}

	/**
	 * Each call appends, so the list keeps every tracepoint hit in order, repeats included.
	 */
	public void setTracePointHitted(TransactionTracePoint tracePoint) {
		this.tracePointHitted.add(tracePoint);
	}

	private volatile HashMap<Object, List<String>> dbQueryParams = new HashMap<>();

  
    
@SuppressWarnings("serial")
	private volatile TreeSet<ResolvedTransactionTags> resolvedTrxTags = new TreeSet<ResolvedTransactionTags>(new Comparator<ResolvedTransactionTags>() {

	@Override
	public int compare(ResolvedTransactionTags o1, ResolvedTransactionTags o2) {
		// Comparing by key alone means two tags count as equal whenever their keys match, whatever
		// their values.
		return o1.getKey().compareTo(o2.getKey());
	}
});

    private volatile int metaId = -1;
    


	private volatile int deployementMod=0;



	public int getDeployementMod() {
		return deployementMod;
	}

	public void setDeployementMod(int deployementMod) {
		this.deployementMod = deployementMod;
	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public int getMetaId() {
		return metaId;
	}
	
	public void setMetaId(int metaId) {
		this.metaId = metaId;
	}
	
	public TreeSet<ResolvedTransactionTags> getResolvedTrxTags() {
		return resolvedTrxTags;
	}

	/**
	 * A tag is added only when both key and value are non-null. The set orders and de-duplicates
	 * by key, so a second tag with an existing key is dropped, not replacing the first.
	 */
	public void setResolvedTrxTags(ResolvedTransactionTags resolvedTrxTags) {
		if(resolvedTrxTags.getKey() != null && resolvedTrxTags.getValue() != null)
			this.resolvedTrxTags.add(resolvedTrxTags);
	}

	public String getOtlTraceParentHeader() {
    	// The traceparent layout is version-traceid-parentid-flags, joined by dashes in that fixed
    	// order.
    	StringBuilder otlTraceParentHeader = new StringBuilder(getOtelVersion()+"-" + getOtelTraceID() + "-" + getOtelParentID() + "-" + getOtelTraceFlag());
    	return otlTraceParentHeader.toString();
    }

    public String getOtelSpanId() {
    	return otelSpanId;
	}

    /**
     * set span Id for otel data as hex
     */
	public void setOtelSpanId() {
	       // This parses the current thread context's trxId, not necessarily this object's. It
	       // throws NumberFormatException if the id is not a decimal long.
	       String value = NDTransactionManager.getContext().getTrxId(); 
	       long l = Long.parseLong(value);
	       // The value is hex of the decimal id, for example 255 becomes "ff". There is no zero
	       // padding, so the length varies with the id.
	       String s = Long.toHexString(l);
	       otelSpanId =  s;
	}

	/**
	 * return B3 headers key value
	 */
	public String getOtelB3Header() {

	  /*	 X-B3-TraceId: 80f198ee56343ba864fe8b2a57d3eff7
		  X-B3-ParentSpanId: 05e3ac9a4f6e3b90
		  X-B3-SpanId: e457b5a2e4d86bd1
		  X-B3-Sampled: 1 
		  
		  otelTraceID
		  otelSpanID
		  otelTraceFlag
		  otelParentID
	  */
		return otelTraceID+"-"+otelSpanId+"-"+otelTraceFlag+"-"+otelParentID;
	}

	/**
	 * set B3 header form their values 
	 */
	public void setOtelB3Header(String xb3TraceId, String xb3SpanId, String xb3Sampled, String xb3ParentSpanId) {
		// The sampled value replaces the default "01" trace flag, so the traceparent header built
		// afterwards carries the B3 sampled value.
		otelTraceID = xb3TraceId;
		otelParentID = xb3ParentSpanId;
		otelSpanId =  xb3SpanId;
		otelTraceFlag = xb3Sampled;	
	}

	/* Sample String - rojo=00f067aa0ba902b7,congo=t61rcWkgMzE
	 * You can provide one or more, just remember to separate them with , 
	 * i.e.rojo=00f067aa0ba902b7,congo=t61rcWkgMzE,xyz=00bbba,zz=oks
	 * *it should have key=value*  and NO blank spaces allowed after comma
	 * when tracestate header is generated for downstream service append cav trace data to 
	 * previous tracestate; The tracestate value may be propagated verbatim.
*/	
	
	public String getOtelTraceState() {
		return otelTraceState;
	}

	/**
	 * This sets parameter otelTraceState for Otel data
	 */
	public void setOtelTraceState(String headerValue) {
		
		// The current context's id is Base64 encoded with the platform default charset and
		// appended as "dorrerio=<value>". Any incoming state is kept in front of it, separated by
		// a comma.
		String currentFlowPathId = NDTransactionManager.getContext().getTrxId(); 
		
		String valuePair = "dorrerio=";
		String base64encodedString = Base64.getEncoder().encodeToString(currentFlowPathId.getBytes());
		String value="";
		
		
		// A null or empty incoming header yields only this product's entry, with no leading comma.
		if (headerValue !=null && headerValue.length()!=0)
		{
			value = headerValue +","+valuePair+ base64encodedString;
		}
		else
		{
			value = valuePair + base64encodedString;
		}
		otelTraceState = value;
	}

	public String getOtelVersion() {
		return otelVersion;
	}

	public void setOtelVersion(String otelVersion) {
		this.otelVersion = otelVersion;
	}

	public String getOtelTraceFlag() {
		return otelTraceFlag;
	}

	public String getOtelTraceID() {
		return otelTraceID;
	}

	/** This sets TraceId for otelData
	 */
	public void setOtelTraceID(String otelTraceID, int flag) {
		// With flag 1 and a non-empty value, the value is stored as given. Any other case treats
		// the value as a decimal long and stores 16 zeros followed by its hex form, for example
		// "255" becomes "0000000000000000ff".
		if (otelTraceID.equals("") ==false && flag == 1)
		{
		  this.otelTraceID = otelTraceID;
		}
		else
		{
			String s ="";
			// An empty id with a flag other than 1 still yields the 16-zero prefix alone, never an
			// empty trace id.
			if(otelTraceID.equals("") ==false)
			{
			long l = Long.parseLong(otelTraceID);
		    s = Long.toHexString(l);
			}
		    String addZeroes = "0000000000000000";
	      this.otelTraceID = addZeroes + s;	
		}
	}

	public String getOtelParentID() {
		return otelParentID;
	}

	/**
	 * sets parentID for the otel data
	 */
	public void setOtelParentID(String otelParentID, int flag) {
		// The fallback ignores the argument and derives the parent id from the current context's
		// trxId in hex, which can throw if that id is not numeric.
		if(otelParentID != null && otelParentID.equals("") ==false && flag == 1)
		{
		 this.otelParentID = otelParentID;
		}
		else 
		{
       long l = Long.parseLong(NDTransactionManager.getContext().getTrxId());
       String s = Long.toHexString(l);
       this.otelParentID =  s;
		}
	
	}

	public String getHost() {
		return host;
	}

	public void setHost (String host) {
		this.host = host;
	}
	
	public void setPort (int port) {
		this.port = port;
	}
	public int getPort() {
		return this.port;
	}
	public byte getIsDyanmicLogFP() {
		return isDyanmicLogFP;
	}

	public void setIsDyanmicLogFP(byte isDyanmicLogFP) {
		this.isDyanmicLogFP = isDyanmicLogFP;
	}

	public long getTierCalloutSeqForReqResBodyCapture() {
		return tierCalloutSeqForReqResBodyCapture;
	}

	public void setTierCalloutSeqForReqResBodyCapture(long tierCalloutSeqForReqResBodyCapture) {
		this.tierCalloutSeqForReqResBodyCapture = tierCalloutSeqForReqResBodyCapture;
	}

	public boolean isTracePointFP() {
		return isTracePointFP;
	}

	public void setTracePointFP(boolean isTracePointFP) {
		this.isTracePointFP = isTracePointFP;
	}

	public String getTraceField() {
		return traceField;
	}
	
	public void setTraceField(String traceField) {
		this.traceField = traceField;
	}
	public byte getInstrLevelMethod() {
		return instrLevelMethod;
	}

	public void setInstrLevelMethod(byte instrLevelMethod) {
		// The level only ever rises. A smaller or equal value is ignored, so lowering it needs a
		// new context or a direct reset. Byte comparison is signed, so values of 0x80 and above
		// count as negative and never win.
		if(getInstrLevelMethod() < instrLevelMethod)
		this.instrLevelMethod = instrLevelMethod;
	}

	public int getTraceRequest() {
		return traceRequest;
	}

	public void setTraceRequest(int traceRequest) {
		this.traceRequest = traceRequest;
	}


	public int getTraceRequestFromCavNV() {
		return traceRequestFromCavNV;
	}

	public void setTraceRequestFromCavNV(int traceRequestFromCavNV) {
		this.traceRequestFromCavNV = traceRequestFromCavNV;
	}

	 /**
     * Size of response body. Only valid in of Request & Response Body
     */
    private volatile long captureBodySizeOfRes = 0;

    /**
     * Size of Request body. Only valid in of Request & Response Body
     */
    private volatile long captureBodySizeOfReq = 0;

    /**
     * Sequence number of 45 record. Only valid in of Request & Response Body
     */
    private volatile int sequenceOf45Record = 0;

    /**
     * Sequence number of 46 record. Only valid in of Request & Response Body
     */
    private volatile int sequenceOf46Record = 0;

    /**
     * Content Type of request. Only valid in of Request & Response Body
     */
    private volatile String requestContentType = null;

    public long getCaptureBodySizeOfRes() {
		return captureBodySizeOfRes;
	}

	public void setCaptureBodySizeOfRes(long captureBodySizeOfRes) {
		this.captureBodySizeOfRes = captureBodySizeOfRes;
	}

	public long getCaptureBodySizeOfReq() {
		return captureBodySizeOfReq;
	}

	public void setCaptureBodySizeOfReq(long captureBodySizeOfReq) {
		this.captureBodySizeOfReq = captureBodySizeOfReq;
	}

	public int getSequenceOf45Record() {
		return sequenceOf45Record;
	}

	public void setSequenceOf45Record(int sequenceOf30Record) {
		this.sequenceOf45Record = sequenceOf30Record;
	}

	public String getRequestContentType() {
		return requestContentType;
	}

	public void setRequestContentType(String requestContentType) {
		this.requestContentType = requestContentType;
	}

	public int getSequenceOf46Record() {
		return sequenceOf46Record;
	}

	public void setSequenceOf46Record(int sequenceOf31Record) {
		this.sequenceOf46Record = sequenceOf31Record;
	}

	/**
     * Captured Request Body
     */
    private volatile StringBuffer capturedRequestBody = null;

    /**
     * Captured Response Body
     */
    private volatile StringBuffer capturedResponseBody = null;

    /**
     * Content Type of captured request
     */
    private volatile String capturedRequestContentType = "";

    /**
     * Content Type of captured response
     */
    private volatile String capturedResponseContentType = "";

    public StringBuffer getCapturedRequestBody() 
    {
      if(capturedRequestBody == null)
        capturedRequestBody = new StringBuffer();
    	
    	return capturedRequestBody;
    }

    public void setCapturedRequestBody(StringBuffer capturedRequestBody) 
    {
		this.capturedRequestBody = capturedRequestBody;
	}

    public StringBuffer getCapturedResponseBody() 
    {
      if(capturedResponseBody == null)
        capturedResponseBody = new StringBuffer();
    	
    	return capturedResponseBody;
    }

	public void setCapturedResponseBody(StringBuffer capturedResponseBody) 
	{
		this.capturedResponseBody = capturedResponseBody;
	}

	public String getCapturedRequestContentType() {
		return capturedRequestContentType;
	}

	public void setCapturedRequestContentType(String capturedRequestContentType) {
		this.capturedRequestContentType = capturedRequestContentType;
	}

	public String getCapturedResponseContentType() {
		return capturedResponseContentType;
	}

	public void setCapturedResponseContentType(String capturedResponseContentType) {
		this.capturedResponseContentType = capturedResponseContentType;
	}
	 /**
     * This flag is  Used to check whether the GC  occured   or not
     */
    private volatile boolean isGcOccured = false;
    
     /**
     * This is used to store the total GC invoke time
     */
    private volatile long totalGCInvokeTime = 0l;

	public boolean isGcOccured() {
		return isGcOccured;
	}

	public void setGcOccured(boolean isGcOccured) {
		this.isGcOccured = isGcOccured;
	}

	public long getTotalGCInvokeTime() {
		return totalGCInvokeTime;
	}

	public void setTotalGCInvokeTime(long totalGCInvokeTime) {
		// A positive running total accumulates. A total of zero or below is overwritten, so the
		// first call sets the total and later calls add to it, for example 5 then 3 gives 8.
		if(this.totalGCInvokeTime > 0)
		this.totalGCInvokeTime += totalGCInvokeTime;
		else
			this.totalGCInvokeTime = totalGCInvokeTime;
	}
    
    
    /**
     * This variable store  the Number of Callout made.
     */
    private volatile int calloutCount = 0;
    
    
	public int getCalloutCount() {
		return calloutCount;
	}

	public void setCalloutCount(int calloutCount) {
		this.calloutCount = calloutCount;
	}

	
	/**
     * This variable stores the depth of the thread call.Whenever thread made a thread call to a child thread
     * then this variable get increased by 1.
     */
    private volatile int threadCalloutDepth = 0;

    public int getThreadCalloutDepth() {
        return threadCalloutDepth;
    }

    public void setThreadCalloutDepth(int threadCalloutDepth) {
        this.threadCalloutDepth = threadCalloutDepth;
    }
    
    public boolean isUnderTowServiceEntryEnable() {
		return underTowServiceEntryEnable;
	}

	public void setUnderTowServiceEntryEnable(boolean underTowServiceEntryEnable) {
		this.underTowServiceEntryEnable = underTowServiceEntryEnable;
	}

	private volatile boolean underTowServiceEntryEnable = false;
    
    private volatile ReentrantLock lock = new ReentrantLock ();

	public ReentrantLock getLock() {
		return lock;
	}

	public void setLock(ReentrantLock lock) {
		this.lock = lock;
	}

	/**
     * This flag is  Used to check whether the Thread Callout    occured   or not
     */
    private volatile boolean isThreadCallout = false;
    
    
    public boolean isThreadCallout() 
    {
    	return isThreadCallout;
    }   
    
    public void setThreadCallout(boolean isThreadCallout) {
		this.isThreadCallout = isThreadCallout;
	}
    
    /**
     * Whether this context belongs to the main transaction
     */
    private volatile boolean isMainTranx = true;

    public boolean isMainTranx() {
		return isMainTranx;
	}

	public void setMainTranx(boolean isMainTranx) {
		this.isMainTranx = isMainTranx;
	}
	
	/**
	 * Get Main FP Id for thread
	 */
	private volatile String MainFPTranxID = "";
	
	public String getMainFPTranxID() {
		return MainFPTranxID;
	}

	public void setMainFPTranxID(String mainFPTranxID) {
		MainFPTranxID = mainFPTranxID;
	}

	public void resetMainFPTranxID() {
		MainFPTranxID = "";
	}

	/**
	 * this method initializes new FP ID at current epoch time
	 * @return initial flowpath id
	 */
	protected String initialValueTrxId() 
	{
	   // The timestamp is taken relative to the product epoch offset, not to the Unix epoch, so it
	   // stays small enough to survive the mask and shift.
	   long currTimeStamp = System.currentTimeMillis() - Server.originalCavEpochDiffTime;
		
		// incrementing sequence here
		String trxid = NDSys.flowPathInstanceInitialID + ((currTimeStamp & NDSys.timeStampMask) << (int) NDSys.seqNoDigits) + (NDSys.rSeq.incrementAndGet() & NDSys.seqNumMask)+ "";

		if ((NDSys.bciTraceLevel > 5))
		{
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", " getting trxId: "+ trxid+" id: "+Thread.currentThread().getId());
		}

		return trxid;
	}
	
	
	protected StringBuilder initialValueStringBuilder()
	{
		return new StringBuilder(16 * 1024);
	}
	
	protected String initialValueSeqPfx()
	{
		//take current thread and use its id
		Thread cThread = Thread.currentThread();
		long threadId = cThread.getId();
		return (String.valueOf(threadId));
	}
	
	protected byte[] initialValueByteArray()
	{
		return new byte[64 * 1024];
	}

	public StringBuilder getHeaderNameValueId() {
		if(headerNameValueId == null)
	   {
		   headerNameValueId = initialValueStringBuilder();
	   }
		return headerNameValueId;
	}

	public void setHeaderNameValueId(StringBuilder headerNameValueId) {
		this.headerNameValueId = headerNameValueId;
	}
	
	public StringBuilder getHeaderNameValueId2Specific() {
		if(headerNameValueId2Specific == null)
	   {
			headerNameValueId2Specific = initialValueStringBuilder();
	   }
		return headerNameValueId2Specific;
	}

	public void setHeaderNameValueId2Specific(StringBuilder headerNameValueId2Specific) {
		this.headerNameValueId2Specific = headerNameValueId2Specific;
	}

	public String[] getHttpStatsHdrValueArr() {
		if(HttpStatsHdrValueArr == null)
		{
			HttpStatsHdrValueArr = new String[16];
		}
		return HttpStatsHdrValueArr;
	}

	public void setHttpStatsHdrValueArr(String[] httpStatsHdrValueArr) {
		HttpStatsHdrValueArr = httpStatsHdrValueArr;
	}
	
	public ArrayList<String> getDuplicateHdrs() {
		if(duplicateHdrs == null)
			duplicateHdrs = new ArrayList<String>();
		return duplicateHdrs;
	}

	public void setDuplicateHdrs(ArrayList<String> duplicateHdrs) {
		this.duplicateHdrs = duplicateHdrs;
	}
	
	public StringBuilder getMethodRecordSys() {
		if(methodRecordSys == null)
		{
			methodRecordSys = new StringBuilder(16 * 1024);
		}
		return methodRecordSys;
	}

	public void setMethodRecordSys(StringBuilder methodRecordSys) {
		this.methodRecordSys = methodRecordSys;
	}
	
	/**
	 * When the buffer is unset, a fresh 64 KB array is returned on every call without being
	 * stored. Callers that need the same array across calls must set it.
	 */
	public byte[] getByteArraySys() {
		if(byteArraySys == null)
			return initialValueByteArray();
		
		return byteArraySys;
	}

	public void setByteArraySys(byte[] byteArraySys) {
		this.byteArraySys = byteArraySys;
	}
	
	public void resetByteArraySys() {
		this.byteArraySys = null;
	}

	public int getFailedCallCurrDepth() {
		return FailedCallCurrDepth;
	}

	public void setFailedCallCurrDepth(int failedCallCurrDepth) {
		FailedCallCurrDepth = failedCallCurrDepth;
	}

	public int getFailedCallMaxDepth() {
		return FailedCallMaxDepth;
	}

	public void setFailedCallMaxDepth(int failedCallMaxDepth) {
		FailedCallMaxDepth = failedCallMaxDepth;
	}

	public short getExceptionCount() {
		return ExceptionCount;
	}

	public void setExceptionCount(short exceptionCount) {
		ExceptionCount = exceptionCount;
	}

	public ThreadBackendCounters getCHBDObj() {
		return CHBDObj;
	}

	public void setCHBDObj(ThreadBackendCounters cHBDObj) {
		CHBDObj = cHBDObj;
	}

	public ThreadBackendCounters getCLBDObj() {
		return CLBDObj;
	}

	public void setCLBDObj(ThreadBackendCounters cLBDObj) {
		CLBDObj = cLBDObj;
	}
	
	public NDExceptionData[] getMonitoredExceptionDataObjList() {
		if(MonitoredExceptionDataObjList == null)
			MonitoredExceptionDataObjList = new NDExceptionData[100];
		return MonitoredExceptionDataObjList;
	}

	public void setMonitoredExceptionDataObjList(NDExceptionData[] monitoredExceptionDataObjList) {
		MonitoredExceptionDataObjList = monitoredExceptionDataObjList;
	}

	public StringBuilder getReportBuffer() {
		if(reportBuffer == null)
		{
			reportBuffer = initialValueStringBuilder();
		}
		return reportBuffer;
	}

	public void setReportBuffer(StringBuilder reportBuffer) {
		this.reportBuffer = reportBuffer;
	}

	public StringBuilder getReportBuffer2() {
		if(reportBuffer2 == null)
		{
			reportBuffer2 = initialValueStringBuilder();
		}
		return reportBuffer2;
	}

	public void setReportBuffer2(StringBuilder reportBuffer2) {
		this.reportBuffer2 = reportBuffer2;
	}

	public NDMethodMonitorData[] getMethodMonitorList() {
		if(MethodMonitorList == null)
		{
			MethodMonitorList = new NDMethodMonitorData[100];
		}
		return MethodMonitorList;
	}
	
	public void setMethodMonitorList(NDMethodMonitorData[] methodMonitorList) {
		MethodMonitorList = methodMonitorList;
	}

	public int getDBCallDepth() {
		return DBCallDepth;
	}

	public void setDBCallDepth(int dBCallDepth) {
		DBCallDepth = dBCallDepth;
	}

	public NDSQLProcessor.GroupedQueryCounters getGroupedQueryObj() {
		return GroupedQueryObj;
	}

	public void setGroupedQueryObj(NDSQLProcessor.GroupedQueryCounters groupedQueryObj) {
		GroupedQueryObj = groupedQueryObj;
	}
	
	public void resetGroupedQueryObj() {
		GroupedQueryObj = null;
	}
	
	/**
	 * The Cassandra address, SQL record, network request delay and tier backend fields are
	 * delegated to the IP context from NDTransactionManager. The like-named fields in this object
	 * are never read by those accessors.
	 */
	public String getCassandraAdd() {
		return NDTransactionManager.getIPContext().getCassandraAdd();
	}

	public void setCassandraAdd(String cassandraAdd) {
		NDTransactionManager.getIPContext().setCassandraAdd(cassandraAdd);
	}
	
	public void resetCassandraAdd() {
		NDTransactionManager.getIPContext().resetCassandraAdd();
	}
	
	public StringBuilder getSqlRecord() {
		return NDTransactionManager.getIPContext().getSqlRecord();
	}

	public void setSqlRecord(StringBuilder sqlRecord) {
		NDTransactionManager.getIPContext().setSqlRecord(sqlRecord);
	}

	public byte[] getByteArraySql() {
		if(byteArraySql == null)
			byteArraySql = new byte[16 * 1024];
		
		return byteArraySql;
	}

	public void setByteArraySql(byte[] byteArraySql) {
		this.byteArraySql = byteArraySql;
	}

	public StringBuilder getBackendName() {
		if (BackendName == null)
			BackendName = new StringBuilder(32);
		return BackendName;
	}

	public void setBackendName(StringBuilder backendName) {
		BackendName = backendName;
	}

	public HashMap<String, NDBackendMonitorData> getBackendMonitorDataMap() {
		if (backendMonitorDataMap == null)
			backendMonitorDataMap = new HashMap<String, NDBackendMonitorData>();
		return backendMonitorDataMap;
	}

	public void setBackendMonitorDataMap(HashMap<String, NDBackendMonitorData> backendMonitorDataMap) {
		this.backendMonitorDataMap = backendMonitorDataMap;
	}
	
	public NDMonitorDataModel getMonitorDataModel() {
		return MonitorDataModel;
	}

	public void setMonitorDataModel(NDMonitorDataModel monitorDataModel) {
		this.MonitorDataModel = monitorDataModel;
	}

	public int getBitFlags() {
		return BitFlags;
	}

	public void setBitFlags(int bitFlags) {
		BitFlags = bitFlags;
	}
	
	public boolean isOverrideWithParentId() {
		return isOverrideWithParentId;
	}

	public void setOverrideWithParentId(boolean isOverrideWithParentId) {
		this.isOverrideWithParentId = isOverrideWithParentId;
	}

	public long getFlowPathTimeStampInMS() {
		return FlowPathTimeStampInMS;
	}

	public void setFlowPathTimeStampInMS(long flowPathTimeStampInMS) {
		this.FlowPathTimeStampInMS = flowPathTimeStampInMS;
	}
	
	public int getStatusCode() {
		return StatusCode;
	}

	public void setStatusCode(int statusCode) {
		StatusCode = statusCode;
	}
	
	public void resetStatusCode() {
		StatusCode = 0;
	}

	public String getURLParameters() {
		return URLParameters;
	}

	public void setURLParameters(String uRLParameters) {
		URLParameters = uRLParameters;
	}
	
	public void resetURLParameters() {
		URLParameters = "";
	}

	public StringBuilder getFPSeqBlockRecordBuffer() {
		if(FPSeqBlockRecordBuffer == null)
			FPSeqBlockRecordBuffer = new StringBuilder(1024);

		return FPSeqBlockRecordBuffer;
	}

	public void setFPSeqBlockRecordBuffer(StringBuilder fPSeqBlockRecordBuffer) {
		FPSeqBlockRecordBuffer = fPSeqBlockRecordBuffer;
	}

	public StringBuilder getSequenceBlob() {
		if(sequenceBlob == null)
			sequenceBlob = new StringBuilder(NDFlowpathGenerator.maxCharactersInSeqBlob);

		return sequenceBlob;
	}

	public StringBuilder getLocalBlob()
	{
		return new StringBuilder();
	}

	public void setSequenceBlob(StringBuilder sequenceBlob) {
		this.sequenceBlob = sequenceBlob;
	}

	public void resetSequenceBlob()
	{
		this.sequenceBlob = null;
	}

	public String getPrevMethodName() {
		return prevMethodName;
	}

	public void setPrevMethodName(String prevMethodName) {
		this.prevMethodName = prevMethodName;
	}
	
	public void resetPrevMethodName() {
		this.prevMethodName = null;
	}
	
	public int getStackTracePerTranxCount() {
		return stackTracePerTranxCount;
	}

	public void setStackTracePerTranxCount(int stackTracePerTranxCount) {
		this.stackTracePerTranxCount = stackTracePerTranxCount;
	}
	
	// reset to 1 so the first stack tracw in that transaction will be created and saved
	public void resetStackTracePerTranxCount() {
		this.stackTracePerTranxCount = 1;
	}
	
	public long getPrevStackTraceTime() {
		return prevStackTraceTime;
	}

	public void setPrevStackTraceTime(long prevStackTraceTime) {
		this.prevStackTraceTime = prevStackTraceTime;
	}
	
	public void resetPrevStackTraceTime() {
		this.prevStackTraceTime = -1;
	}

	public String getCorrelationIdHeader() {
		return CorrelationIdHeader;
	}

	public void setCorrelationIdHeader(String correlationIdHeader) {
		CorrelationIdHeader = correlationIdHeader;
	}
	
	public byte[] getByteArrForFPSeqRecord() {
		if(byteArrForFPSeqRecord == null)
			byteArrForFPSeqRecord = new byte[NDFlowpathGenerator.maxCharactersInSeqBlob + 1024];
		
		return byteArrForFPSeqRecord;
	}

	public void setByteArrForFPSeqRecord(byte[] byteArrForFPSeqRecord) {
		this.byteArrForFPSeqRecord = byteArrForFPSeqRecord;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String uRL) {
		URL = uRL;
	}

	public void resetURL() {
		URL = "";
	}

	public boolean isFPHeaderDumped() {
		return isFPHeaderDumped;
	}

	public void setFPHeaderDumped(boolean isFPHeaderDumped) {
		this.isFPHeaderDumped = isFPHeaderDumped;
	}

	public String getCurrThreadSeq() {
		return currThreadSeq;
	}

	public void setCurrThreadSeq(String currThreadSeq) {
		this.currThreadSeq = currThreadSeq;
	}
	
	public void resetCurrThreadSeq() {
		this.currThreadSeq = "";
	}

	public boolean isThreadFromPool() {
		return isThreadFromPool;
	}

	public void setThreadFromPool(boolean isThreadFromPool) {
		this.isThreadFromPool = isThreadFromPool;
	}
	
	public String getFirstTierFPIDSys() {
		return FirstTierFPIDSys;
	}

	public void setFirstTierFPIDSys(String firstTierFPID) {
		FirstTierFPIDSys = firstTierFPID;
	}
	
	public void resetFirstTierFPIDSys() {
		FirstTierFPIDSys = "";
	}

	public StringBuilder getMethodRecordAppend() {
		if(methodRecordAppend == null)
		{
			methodRecordAppend = new StringBuilder(64 * 1024);
		}
		return methodRecordAppend;
	}

	public void setMethodRecordAppend(StringBuilder methodRecordAppend) {
		this.methodRecordAppend = methodRecordAppend;
	}
	
	public byte[] getByteArrayAppend() {
		if(byteArrayAppend == null)
			byteArrayAppend = new byte[64 * 1024];

		return byteArrayAppend;
	}

	public void setByteArrayAppend(byte[] byteArrayAppend) {
		this.byteArrayAppend = byteArrayAppend;
	}

	public NDHttpConditionMonitorData[] getCondMonitorDataObjList() {
		if(CondMonitorDataObjList == null)
			CondMonitorDataObjList = new NDHttpConditionMonitorData[100];
		return CondMonitorDataObjList;
	}

	public void setCondMonitorDataObjList(NDHttpConditionMonitorData[] condMonitorDataObjList) {
		CondMonitorDataObjList = condMonitorDataObjList;
	}
	
	public String getNdSid() {
		return NdSid;
	}

	/**
	 * The NV and ND session ids and NVPid are written here and also into the NF context. The reset
	 * methods clear only the local copy.
	 */
	public void setNdSid(String ndSid) {
		NdSid = ndSid;
		NDTransactionManager.getNFContext().setNdSid(ndSid);
	}
	
	public void resetNdSid() {
		NdSid = "";
	}

	public long getNetworkDelayInRequest() 
	{
		return NDTransactionManager.getIPContext().getNetworkDelayInRequest();
	}

	public void setNetworkDelayInRequest(long networkDelayInRequest) {
		NDTransactionManager.getIPContext().setNetworkDelayInRequest(networkDelayInRequest);
	}

	public long getNetworkDelayInResponse() {
		return networkDelayInResponse;
	}

	public void setNetworkDelayInResponse(long networkDelayInResponse) {
		this.networkDelayInResponse = networkDelayInResponse;
	}
	
	public String getNVSid() {
		return NVSid;
	}

	public void setNVSid(String nVSid) {
		NVSid = nVSid;
		NDTransactionManager.getNFContext().setNVSid(nVSid);
	}
	
	public void resetNVSid() {
		NVSid = "";
	}

	public int getFlowpathType() {
		return FlowpathType;
	}

	public void setFlowpathType(int flowpathType) {
		FlowpathType = flowpathType;
	}

	public long getReqQueueTime() {
		return reqQueueTime;
	}

	public void setReqQueueTime(long reqQueueTime) {
		this.reqQueueTime = reqQueueTime;
	}

	public long getCallStackDepth() {
		return callStackDepth;
	}

	public void setCallStackDepth(long callStackDepth) {
		this.callStackDepth = callStackDepth;
	}
	
	/**
	 * The read comes from the NF context while the setter writes both places, so the local field
	 * is never what this getter returns.
	 */
	public boolean isNvTagInjectingEnable() {
		return NDTransactionManager.getNFContext().isNvTagInjectingEnable();
	}

	public void setNvTagInjectingEnable(boolean isNvTagInjectingEnable) {
		this.isNvTagInjectingEnable = isNvTagInjectingEnable;
		NDTransactionManager.getNFContext().setNvTagInjectingEnable(isNvTagInjectingEnable);
	}
	
	public StringBuffer getByteArrayOfHtmlContent() {
		if(byteArrayOfHtmlContent == null)
			byteArrayOfHtmlContent = new StringBuffer(32-1);
		return byteArrayOfHtmlContent;
	}

	public void setByteArrayOfHtmlContent(StringBuffer byteArrayOfHtmlContent) {
		this.byteArrayOfHtmlContent = byteArrayOfHtmlContent;
	}

	public void resetByteArrayOfHtmlContent() {
		byteArrayOfHtmlContent = null;
	}

	public boolean isPatternFound() {
		return isPatternFound;
	}

	public void setPatternFound(boolean isPatternFound) {
		this.isPatternFound = isPatternFound;
	}
	
	public short getNVPid() {
		return NVPid;
	}

	public void setNVPid(short nVPid) {
		NVPid = nVPid;
		NDTransactionManager.getNFContext().setNVPid(nVPid);
	}
	
	public void resetNVPid() {
		NVPid = 0;
	}
	
	public int getNDSessionFPCount() {
		return NDSessionFPCount;
	}

	public void setNDSessionFPCount(int nDSessionFPCount) {
		NDSessionFPCount = nDSessionFPCount;
	}

	public byte getBtCategory() {
		return BtCategory;
	}

	public void setBtCategory(byte btCategory) {
		BtCategory = btCategory;
	}
	
	public boolean isSeqIncreased() {
		return isSeqIncreased;
	}

	public void setSeqIncreased(boolean isSeqIncreased) {
		this.isSeqIncreased = isSeqIncreased;
	}

	public int getReqHashCode() {
		return ReqHashCode;
	}

	public void setReqHashCode(int reqHashCode) {
		ReqHashCode = reqHashCode;
	}
	
	public int getTranxState() {
		return TranxState;
	}

	public void setTranxState(int tranxState) {
		TranxState = tranxState;
	}
	
	public boolean isSyntheticMonitor() {
		return isSyntheticMonitor;
	}

	public void setSyntheticMonitor(boolean isSyntheticMonitor) {
		this.isSyntheticMonitor = isSyntheticMonitor;
	}
	
	//start of methods monitoring variable
	/**
     * Used to store the current service method depth
     */
    private volatile int ServiceMethodDepth = NDSys.fpCounter;
    
    /**
     * Used to store the unique service methodID
     */
    private volatile int ServiceMethodId = 0;
    
    /**
     * Used to store the number of service method executed in a flowpath of a component
     */
   private volatile int ServiceMethodCount = 0;
    
    /**
     * Used to store the number of non-service method executed in a flowpath of a component
     */
   private volatile int NonServiceMethodCount = 0;

    /**
     * Used to store the byte Array service method of a flow-path
     */
    private volatile byte[] byteArrayHandler = null;

    /**
     * Used to store the service methodRecord service method of a flow-path
     */
    private volatile StringBuilder methodRecordHandler = null;
   //End of methods monitoring variable

    /**
     * BackendMetaRecord for storing metadata of backend like JDBC, Cassandra, MongoDB etc
     */
    private volatile StringBuilder backendMetaRecord = null;
    
	public int getServiceMethodDepth() {
		return ServiceMethodDepth;
	}

	public void setServiceMethodDepth(int serviceMethodDepth) {
		ServiceMethodDepth = serviceMethodDepth;
	}

	public int getServiceMethodId() {
		return ServiceMethodId;
	}
	
	public void setServiceMethodId(int serviceMethodId) {
		ServiceMethodId = serviceMethodId;
	}
	
	public int getServiceMethodCount() {
		return ServiceMethodCount;
	}

	public void setServiceMethodCount(int serviceMethodCount) {
		ServiceMethodCount = serviceMethodCount;
	}
	
	public int getNonServiceMethodCount() {
		return NonServiceMethodCount;
	}

	public void setNonServiceMethodCount(int nonServiceMethodCount) {
		NonServiceMethodCount = nonServiceMethodCount;
	}
		
	public byte[] getByteArrayHandler() {
		if(byteArrayHandler==null)
			byteArrayHandler = new byte[16*1024];
		return byteArrayHandler;
	}

	public void setByteArrayHandler(byte[] byteArrayHandler) {
		this.byteArrayHandler = byteArrayHandler;
	}
	
	public StringBuilder getMethodRecordHandler() {
		if(methodRecordHandler==null)
			methodRecordHandler = new StringBuilder(16*1024);
		return methodRecordHandler;
	}

	public void setMethodRecordHandler(StringBuilder methodRecordHandler) {
		this.methodRecordHandler = methodRecordHandler;
	}

	public StringBuilder getBackendMetaRecord() {
		if(backendMetaRecord==null)
			backendMetaRecord = new StringBuilder(16*1024);
		return backendMetaRecord;
	}

	public void setBackendMetaRecord(StringBuilder backendMetaRecord) {
		this.backendMetaRecord = backendMetaRecord;
	}
	
	/**
	 * The id is generated lazily on first read, so an empty string means not yet assigned. After
	 * resetTrxId the next read creates a fresh id rather than returning "".
	 */
	public String getTrxId() {
		if (trxId.equals(""))
			trxId = initialValueTrxId();
		return trxId;
	}

	public void resetTrxId() {
		trxId = "";
	}

	/**
	 * The id is also mirrored into the NF context. Only this setter does that; lazy generation in
	 * getTrxId does not propagate.
	 */
	public void setTrxId(String trxId) {
		this.trxId = trxId;
		NDTransactionManager.getNFContext().setTrxId(trxId);
	}
	
	/**
	 * To store the fp-seq of parent / caller for calling logFlowPath when tier server calls parent FPR
	 * value of this variable will not be reset as it is used at the time logFlowPath
	 */
	private volatile String FPInstanceForFPHdr = "";

	public String getFPInstanceForFPHdr() {
		return FPInstanceForFPHdr;
	}

	public void setFPInstanceForFPHdr(String fPInstanceForFPHdr) {
		FPInstanceForFPHdr = fPInstanceForFPHdr;
	}

	public void resetFPInstanceForFPHdr() {
		FPInstanceForFPHdr = "";
	}
	
	/**
	 * This variable is used to check if a appInstance was running in a previous testrun,
	 * then some value of this variable will not be reset, which is used to take some action e.g.
	 * post to let controller know about current testrun no. of this appInstance
	 */
	private volatile long TestRunNumber = 0;

	public long getTestRunNumber()
	{
    	return TestRunNumber;
	}

	public void setTestRunNumber(long testRunNumber) {
		TestRunNumber = testRunNumber;
	}
	
	//Networking fiels

	/**
	 * This variable is used to check if a appInstance was running in a previous testrun for Networking
	 */
	private volatile long TestRunNumberNF = 0;

	public long getTestRunNumberNF() {
		return TestRunNumberNF;
	}

	public void setTestRunNumberNF(long testRunNumberNf) {
		TestRunNumberNF = testRunNumberNf;
	}
	
	/**
	 * This variable is used in Networking if a framework calls some API and that API is not instrumented,
	 * API Status file should have expected status code of framework e.g. for 'struts.tiles', it must have
	 * code '0x11900' so that at the end of the API, status code can be matched
	 */
	private volatile int IntegrationPointStatusCode = 0;

	public int getIntegrationPointStatusCode() {
		return IntegrationPointStatusCode;
	}

	public void setIntegrationPointStatusCode(int integrationPointStatusCode) {
		IntegrationPointStatusCode = integrationPointStatusCode;
	}
	
	/*
	 * It is used to store the seq no. of previous FP that is used as prevseq of current FP.
	 */
	private volatile String prevTierSeq = "";

	public String getPrevTierSeq() {
		return prevTierSeq;
	}

	public void resetPrevTierSeq() {
		this.prevTierSeq = "";
	}
	
	public void setPrevTierSeq(String prevTierSeq) {
		this.prevTierSeq = prevTierSeq;
	}
	
	private volatile String seqPfx = ""; 
	
	/**
	 * An empty prefix is lazily replaced by the calling thread's id, so whichever thread reads it
	 * first fixes the prefix.
	 */
	public String getSeqPfx() {
		if(seqPfx.equals(""))
			seqPfx = initialValueSeqPfx();
		
		return seqPfx;
	}

	public void setSeqPfx(String seqPfx) {
		this.seqPfx = seqPfx;
	}
	
	public void resetSeqPfx()
	{
		seqPfx = "";
	}
	
	/**
	 * Used global sequence number.
	 */
	private volatile long seqNum = 0;

	public long getSeqNum() {
		return seqNum;
	}

	public void setSeqNum(long seqNum) {
		this.seqNum = seqNum;
	}
	
	public void resetSeqNum()
	{
		this.seqNum = 0;
	}

    private volatile NDBTConfigModel.BTThreashold BTObj = null;

    public NDBTConfigModel.BTThreashold getBTObj()
    {
    	return BTObj;
    }
    
    public void setBTObj(NDBTConfigModel.BTThreashold bTObj) {
		BTObj = bTObj;
	}
    
    public void resetBTObj()
    {
    	BTObj = null;
    }

	private volatile int TierBackendType = -1;

	public int getTierBackendType() {
		return NDTransactionManager.getIPContext().getTierBackendType();
	}

	public void setTierBackendType(int tierBackendType) {
		NDTransactionManager.getIPContext().setTierBackendType(tierBackendType);
	}

	private volatile String TierBackendName = "";

	public String getTierBackendName() {
		return NDTransactionManager.getIPContext().getTierBackendName();
	}

	public void resetTierBackendName() {
		NDTransactionManager.getIPContext().resetTierBackendName();
	}

	public void setTierBackendName(String tierBackendName) {
		NDTransactionManager.getIPContext().setTierBackendName(tierBackendName);
	}

	private volatile long TierStartTime = 0;

	public long getTierStartTime() {
		return NDTransactionManager.getIPContext().getTierStartTime();
	}

	public void setTierStartTime(long tierStartTime) {
		NDTransactionManager.getIPContext().setTierStartTime(tierStartTime);
	}

	private volatile long TierStartTimeInNano = 0;

	public long getTierStartTimeInNano() {
		return NDTransactionManager.getIPContext().getTierStartTimeInNano();
	}

	public void setTierStartTimeInNano(long tierStartTimeInNano) {
		NDTransactionManager.getIPContext().setTierStartTimeInNano(tierStartTimeInNano);
	}

	/*
	 * variable to store call out backend apis name like get put query.
	 * This keyword is used in NDTransactionManager.logTierInfo
	 */
	private volatile long BackendSubType = -1;

	public long getBackendSubType() {
		return NDTransactionManager.getIPContext().getBackendSubType();
	}

	public void resetBackendSubType() {
		NDTransactionManager.getIPContext().resetBackendSubType();
	}
	
	public void setBackendSubType(long backendSubType) {
		NDTransactionManager.getIPContext().setBackendSubType(backendSubType);
	}
	
	private volatile boolean isHttpCallOut = true;
	
	public boolean isHttpCallOut() {
		return NDTransactionManager.getIPContext().isHttpCallOut();
	}

	public void setHttpCallOut(boolean isHttpCallOut) {
		NDTransactionManager.getIPContext().setHttpCallOut(isHttpCallOut);
	}
	
	private volatile String InBoundBackendName = "";

	public String getInBoundBackendName() {
		return InBoundBackendName;
	}

	public void setInBoundBackendName(String inBoundBackendName) {
		InBoundBackendName = inBoundBackendName;
	}

	public void resetInBoundBackendName() {
		InBoundBackendName = "";
	}

	private volatile long TierBackendURL = 0;

	public long getTierBackendURL() {
		return NDTransactionManager.getIPContext().getTierBackendURL();
	}

	public void setTierBackendURL(long tierBackendURL) {
		NDTransactionManager.getIPContext().setTierBackendURL(tierBackendURL);
	}
	
	/**
	 * This flag is used to check whether the FlowPath should be logged as Complete or not
	 */
	private volatile boolean isLogCompleteFlowPath = false;

	public boolean isLogCompleteFlowPath() {
		return isLogCompleteFlowPath;
	}

	/**
	 * A false request always clears the flag. A true request is filtered by option: EXCULED forces
	 * false. FORCEFUL, PERCENT100 and NVREQ consume a leaky-bucket token but log even when none is
	 * left. INCLUDE and LEVELONE log only if a token was taken. CHILDFP and NONE keep true. Any
	 * other option leaves the flag unchanged.
	 */
	public void setLogCompleteFlowPath(boolean isLogCompleteFlowPath, NDSys.BCIPctOption option) {
		if (isLogCompleteFlowPath) {
			switch (option) {
				case EXCULED:
					this.isLogCompleteFlowPath = false;
					break;
				// FORCEFUL falls through into PERCENT100 and NVREQ on purpose, so all three share
				// the unconditional path.
				case FORCEFUL:
					// decrease token value in order to track rate of FP generation
				case PERCENT100:
				case NVREQ:
					Server.bciLeakyBucket.reduceToken();
                    this.isLogCompleteFlowPath = true;
					break;
				case INCLUDE:
                case LEVELONE:
					// Check for the available token, if token is available then decrease by one and return true otherwise return false
                    if(Server.bciLeakyBucket.reduceToken())
                    	this.isLogCompleteFlowPath = true;
                    else
                    	this.isLogCompleteFlowPath = false;	
					break;
				case CHILDFP:
					this.isLogCompleteFlowPath = isLogCompleteFlowPath;
					break;
				case NONE:
					this.isLogCompleteFlowPath = isLogCompleteFlowPath;
					break;
				default:
					break;
			}
		} else
			this.isLogCompleteFlowPath = isLogCompleteFlowPath;
	}
	
	private volatile boolean isLogHttpConditionFlowpath = false;

	public boolean isLogHttpConditionFlowpath() {
		return isLogHttpConditionFlowpath;
	}

	public void setLogHttpConditionFlowpath(boolean isLogHttpConditionFlowpath) {
		this.isLogHttpConditionFlowpath = isLogHttpConditionFlowpath;
	}
	
	public void resetLogHttpConditionFlowpath() 
	{
		isLogHttpConditionFlowpath = false;
	}

	/**
	 * Depth after which we want to collect values of certain monitors like db, failedcall etc
	 */
	private volatile int TargetDepth = 9999;

	public int getTargetDepth() {
		return TargetDepth;
	}

	public void setTargetDepth(int targetDepth) {
		TargetDepth = targetDepth;
	}
	
	private volatile int BackendCallDepth = 0;
	
	public int getBackendCallDepth() 
	{
		return NDTransactionManager.getIPContext().getBackendCallDepth();
	}

	public void setBackendCallDepth(int backendCallDepth) {
		NDTransactionManager.getIPContext().setBackendCallDepth(backendCallDepth);
	}
	
	/*
	 * In case of netstorm request, when call out to Networking, seq no. get incremented.
	 * So seq would be reset, Networking sends back the flowpath to NS. Out of this flowpath only
	 * related part which belong to NS get logged. In this flowpath, wrapBlock records are logged twice
	 * and it results in duplicate seq no. records. To solve this issue, we set this variable
	 * By this variable, we will help in tackling this issue in flowpath generator
	 */
	private volatile long SeqNumberForTierCallOut = 0;
	
	public long getSeqNumberForTierCallOut() 
	{
		return NDTransactionManager.getIPContext().getSeqNumberForTierCallOut();
	}
	
	public void setSeqNumberForTierCallOut(long seqNumberForTierCallOut) 
	{
		NDTransactionManager.getIPContext().setSeqNumberForTierCallOut(seqNumberForTierCallOut);
	}

	/**
	 * This variable is used to store the number of uncaught Exception occured in the flowpath
	 */
	private volatile short UnCaughtExceptionCount = 0;
	
	public short getUnCaughtExceptionCount() 
	{
		return UnCaughtExceptionCount;
	}
	
	public void setUnCaughtExceptionCount(short unCaughtExceptionCount) {
		UnCaughtExceptionCount = unCaughtExceptionCount;
	}
	
	/**
	 * This variable is used to store the Flow Path start time CPU Time
	 */
	private volatile long FPStartCpuTime = 0L;

	public long getFPStartCpuTime() {
		return FPStartCpuTime;
		
	}

	public void setFPStartCpuTime(long fPStartCpuTime) {
		FPStartCpuTime = fPStartCpuTime;
	}

	public void resetFPStartCpuTime() {
		FPStartCpuTime = 0L;
	}
	
	/**
	 * This variable is used to store the Flow Path start time Wait Time
	 */
	private volatile long FPStartWaitTime = 0;

	public long getFPStartWaitTime() {
		return FPStartWaitTime;
	}

	public void setFPStartWaitTime(long fPStartWaitTime) {
		FPStartWaitTime = fPStartWaitTime;
	}
	
	public void resetFPStartWaitTime() {
		FPStartWaitTime = 0;
	}
	
	/**
	 * This variable is used to store the Flow Path start time Sync/Lock Time
	 */
	private volatile long FPStartSyncTime = 0;

	public long getFPStartSyncTime() {
		return FPStartSyncTime;
	}

	public void setFPStartSyncTime(long fPStartSyncTime) {
		FPStartSyncTime = fPStartSyncTime;
	}
	
	public void resetFPStartSyncTime() {
		FPStartSyncTime = 0;
	}
	
	public void resetThreadCallout() {
		this.isThreadCallout = false;
	}
	
	public void resetIsMainTranx() {
		this.isMainTranx = true;
	}

	/**
	 * A context is valid only if it belongs to the current test run and has a BT object. Either
	 * failure prints a socket stack trace and returns false, with extra tracing at higher trace
	 * levels.
	 */
	public boolean isValidContext()
	{
		if(NDSys.currentTestRun != getTestRunNumber())
		{
      NDSysEx.printSocketStackTrace();
      if(NDBackendMonitor.getBackendMonTraceLevel() > 1 && Server.InstrumentationBusy)
      	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning false. LogCompleteFlowPath= "+ isLogCompleteFlowPath() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + getTestRunNumber() + ", flowpathInstanceID=" +getTrxId());
      return false;
		}
		
        if(null == getBTObj())
        {
        	NDSysEx.printSocketStackTrace();
          if (NDSys.getBCITrace() > 2)
          {
        		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "validateCondition :  BT Object is coming null, so returning" + isLogCompleteFlowPath() + " currentTestrun=" + NDSys.currentTestRun + " LocalTestrun=" + getTestRunNumber() + ", flowpathInstanceID=" +getTrxId());
            }
            return false;
        }

		return true;
	}
	
	@Override
	public String toString()
	{
		return "Thread id "+Thread.currentThread().getId()+" Thread Name "+Thread.currentThread().getName()+" TransactionContext [FP ID = "+ trxId +" ,BT = "+(BTObj == null ? null :BTObj.getBtName() )+" ,TestRunNumber= "+TestRunNumber+" ,TestRunNumberNF = "+TestRunNumberNF+" ,"+"    isThreadCallout = "+isThreadCallout()+" TargetDepth = "+TargetDepth+" ,ServiceMethodDepth = "+ServiceMethodDepth+"]";
	}

	public String getTransactionLogLevel() {
		return transactionLogLevel;
	}

	public void setTransactionLogLevel(String transactionLogLevel) {
		this.transactionLogLevel = transactionLogLevel;
	}

	/**
	 *
	 * returns playTransactionType
	 */
	public int getPlayTransactionType() {
		return playTransactionType;
	}

	/**
	 *
	 * set value of playTransactionType
	 */
	public void setPlayTransactionType( int playTransactionType) {
		this.playTransactionType = playTransactionType;
	}

  private volatile String prevFPID = "";

  /**
   *
   * returns prevFPID
   */
  public String getPrevFPID() {
    return prevFPID;
  }

  /**
   *
   * set value of prevFPID
   */
  public void setPrevFPID( String prevFPID) {
    this.prevFPID = prevFPID;
  }

  /**
   * @return childThreadCalloutDepth
   */
  public int getChildThreadCalloutDepth() {
    return childThreadCalloutDepth;
  }

  public void setChildThreadCalloutDepth( int childThreadCalloutDepth) {
    this.childThreadCalloutDepth = childThreadCalloutDepth;
  }

  /**
* Reference of context object this current FlowPathInstance point to in caller/parent
* This will always point to the transaction context object of immdediate parent to the current flowpathinstance. This field will always be null 
* in parent of caller for when caller is different from current FPR in Session file.
* 
* After a FP completes, the context should point to previous context.
*/

  public NDTransactionContext getPrevContext() {
	return prevContext;
}

/**
 * This should hold the immediate parent's context. After a flowpath completes, the caller switches
 * back to this reference.
 */
public void setPrevContext(NDTransactionContext prevContext) {
	this.prevContext = prevContext;
}

  public HashMap<Object, List<String>> getDbQueryParams() {
    return dbQueryParams;
  }
  
  public void setDbQueryParams(long hashCode, String parameterValue) 
  {
    // The key is autoboxed to Long. Lookups with an Integer key of the same value will not match.
    // Repeated values for one hash are all appended, duplicates included.
    if(dbQueryParams.containsKey(hashCode)) {
    	dbQueryParams.get(hashCode).add(parameterValue);
    }else {
    	List<String> stringValueList = new ArrayList<String> ();
    	stringValueList.add(parameterValue);
    	dbQueryParams.put(hashCode, stringValueList);
    }
  }


}
