/*
 * Holds trace-point configuration received as JSON and acts on it when instrumented methods run.
 * processTracePoints merges the configuration into tracePointConfMap, keyed by method and line,
 * and asks NDAutoInstrumentation to retransform the affected classes. At runtime, processContent
 * receives a hit with captured variables, applies the hit limit and the optional script condition,
 * and records the hit in the transaction context. It then writes a "20" record through
 * NDDataDispatcher and, through findDurationBetweenTwoTracePoints, measure records.
 * processRetValue later adds the return value and clears each point's triggered flag. The static
 * collections are shared by all threads, while tpStartTimes keeps two start times per thread.
 */
package com.dorrerio.ndutils.tracePointLogging;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.google.gson.reflect.TypeToken;
import com.dorrerio.ndutils.NDAutoInstrumentation;
import com.dorrerio.ndutils.NDDataDispatcher;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDHttpCapture;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.ThreadCallOutHandler;
import com.dorrerio.ndutils.TransactionTracePoint;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.generic.GenericCalloutProcessor;
import com.dorrerio.ndutils.session.NDSessionCaptureSettings;
import com.dorrerio.ndutils.tag.ResolvedTransactionTags;
import com.dorrerio.ndutils.tool.CustomJsonSerializer;

import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptContext;

/**
 * All state lives in static fields; the single instance tpp exists only so that inner LoggerDummy
 * objects can be created from static code.
 */
public class TracePointProcessor 
{
	/**
	 * Logger families known by name; generateLog matches the logger type string by prefix rather
	 * than by these constants.
	 */
	enum LoggerType
	{
		LOG4J,SLF4J,LOG4J2
	}
	
  /**
   * Class names from the latest configuration message. removeTracePoint reuses it as a one-element
   * set. It is cast to HashSet when passed to retransformClasses, so it must remain a HashSet.
   */
  public static Set<String>  allConfTracePointFQCList = new HashSet<String>();
  
  /**
   * Matches Java-style identifiers. exeCondOnCurrTP uses it to collect candidate variable names
   * from a condition: "count > 5 && name" yields count and name, while 5 is skipped because a
   * match cannot start with a digit.
   */
  public static Pattern pattern = Pattern.compile("[a-zA-Z$_][a-zA-Z0-9$_]*");
  
  /**
   * Set only by setEnableTracePointSupport; true exactly when that setting parses to 1.
   */
  public static boolean enableTracePointMonitor = false;   
  
  /**
   * Class names that still have at least one configured trace point. It is rebuilt by
   * generateActiveTracePointList, and resetTracePoint retransforms these classes before clearing
   * the set.
   */
  public static Set<String> currActiveTracePointList = new HashSet<>();
  
  /**
   * getDataType maps these boxed integral types to data type 1.
   */
  public static Set<Class<?>> integerSet = new HashSet<Class<?>>(Arrays.asList(
		         Integer.class, Byte.class, Short.class, Long.class));
  
  /**
   * Boxed floating types, mapped by getDataType to data type 2.
   */
  public static Set<Class<?>> decimalSet = new HashSet<Class<?>>(Arrays.asList(
		                 Float.class, Double.class));
  /**
   * Written as plain text with data type 0; any class not in the three sets, StringBuilder
   * included, gets type 3 and is JSON-serialized.
   */
  public static Set<Class<?>> stringSet = new HashSet<Class<?>>(Arrays.asList(
	     Boolean.class, Character.class, String.class,StringBuffer.class));
  
  /**
   * Needed as the enclosing instance for LoggerDummy, because that inner class is not static.
   */
  static TracePointProcessor tpp = new TracePointProcessor();
  
  // per-thread start times: [0] parent trace point, [1] measure trace point
  private static final ThreadLocal<long[]> tpStartTimes = new ThreadLocal<long[]>()
  {
	  // Gives each thread its own zeroed two-slot array on first use. Values stay between calls on
	  // the same thread until isTracePointHitted overwrites them.
	  @Override
	  protected long[] initialValue()
	  {
		  return new long[2];
	  }
  };
	
	/**
	 * Outer key is the fully qualified method string and inner key is the line number, with
	 * concurrent maps at both levels. The TracePoint values are mutable and carry runtime counters
	 * (occurrence, invocation count, triggered flag, duration) alongside their configuration.
	 */
	public static Map<String, Map<Integer,TracePoint> > tracePointConfMap =  new ConcurrentHashMap<String, Map<Integer,TracePoint> >();
	
	/**
	 * Parses a JSON array of trace points, merges it through processEachTracePoints, then
	 * retransforms every class named in this message, so both added and disabled points reach the
	 * bytecode. A parse failure is logged, and no merge or retransform happens.
	 */
	public static void processTracePoints(String jsonContent) 
	{
		if (NDSys.bciTraceLevel > 2)
        {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Processing json content at processTracePoints");
        }

		Gson gson = new Gson();
		try 
		{
			// The anonymous TypeToken subclass captures the generic List<TracePoint> type, so Gson
			// builds TracePoint elements instead of generic maps.
			List<TracePoint> tracePoints = gson.fromJson(jsonContent, new TypeToken<List<TracePoint>>(){}.getType());
			processEachTracePoints(tracePoints);
			
			if (NDSys.bciTraceLevel > 3)
	        {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entries to be retransformed : " + allConfTracePointFQCList.toString() +" current transform list : "+currActiveTracePointList.toString());
	        }

			// Empty when the message held no entries or only entries without a method name, in
			// which case nothing is retransformed.
			if(!allConfTracePointFQCList.isEmpty())
			{
				NDAutoInstrumentation.retransformClasses((HashSet<String>)allConfTracePointFQCList);
			}
		} 
		catch (Exception e) 
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "processTracePoints", "Exception occured while processing Json content",e);
		}
	}
	
    /**
     * Merges rather than replaces: methods absent from this message keep their earlier trace
     * points. An entry overwrites any earlier one on the same method and line. An entry with
     * enable false is put and then removed at once, so sending it deletes a previously active
     * point.
     */
    private static void processEachTracePoints(List<TracePoint> tracePointsList)
    {
    	String fqm = "",clsName = "NA";
    	try
    	{
    	  allConfTracePointFQCList.clear();   //reset allConfTracePointFQCList in every trace point config reception
    	  
    	  if (NDSys.bciTraceLevel > 3)
          {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "","At processEachTracePoints,Size of array tracePointsList : " +tracePointsList.size());
          }
    	  
    	  // An empty list changes nothing, and the active list is not rebuilt.
    	  if(!tracePointsList.isEmpty())
    	  {
	    		for(TracePoint tracePointDTO : tracePointsList)
	    		{
	    			fqm = tracePointDTO.getFqm();
	    			
	    			if (NDSys.bciTraceLevel > 4)
                    {
	    				NDListener.logBCITrace(Server.TestRunIDValue, "", "","Current fqm being handled : "+fqm);
                    }
	    			// Entries without a method name are skipped entirely and contribute no class
	    			// to retransform.
	    			if(null == fqm || fqm.isEmpty())
	    				continue;
	    			
	    			Map<Integer,TracePoint> tracePointInnerMap = tracePointConfMap.get(fqm);
	    			// The first entry seen for a method creates its inner map. Later entries for
	    			// that method reuse the same map.
	    			if(null == tracePointInnerMap)
	    			{
	    				tracePointInnerMap =  new ConcurrentHashMap<Integer,TracePoint>();
	    				tracePointConfMap.put(fqm, tracePointInnerMap);
	    			}
	    			
	    			      //update map if it has previous values of fqm
	    		    	tracePointInnerMap.put(tracePointDTO.getLno(), tracePointDTO);
	    		    	
	    		    	//remove trace point if is enable is false
	    		    	if(!tracePointDTO.isEnable() && null!=tracePointConfMap.get(fqm))
	    		    		tracePointConfMap.get(fqm).remove(tracePointDTO.getLno()); 
	    			
	    		    // The class is added even for disabled entries, so its retransformation drops
	    		    // the removed point.
	    		    clsName = GenericCalloutProcessor.getClassName(fqm);
	    			allConfTracePointFQCList.add(clsName);
	    		}
	    		
	    		// Rebuilt only after all entries are merged, so classes whose methods ended with
	    		// empty inner maps drop out of the active set.
	    		generateActiveTracePointList();
    		}
    	}
    	catch(Exception e)
    	{
    		if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "processEachTracePoints", "Exception occured while putting in tracePointConfMap. ",e);
    	}
    }
    
    /**
     * Retransforms every currently active class, then empties all three shared collections. An
     * UnmodifiableClassException is logged and the clearing still follows, whereas any other
     * exception skips the clears.
     */
    public static void resetTracePoint()
    {
    	try
    	{	   
    		if(!currActiveTracePointList.isEmpty())
    		{  
    		  try 
    		  {
    			  NDAutoInstrumentation.retransformClasses((HashSet<String>)currActiveTracePointList);
    		  } 
    		  catch (UnmodifiableClassException e) 
    		  {
    			  if(NDSys.getEnableBCIErrorlog() > 0) 
    				  NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "resetTracePoint", "Exception occured while reseting traceoint keyword");
    		  } 
    		}
    		
    		tracePointConfMap.clear();
    		currActiveTracePointList.clear();
    		allConfTracePointFQCList.clear(); 
    	}
    	catch (Exception e)
    	{
    		if(NDSys.getEnableBCIErrorlog() > 0)
    			NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "resetTracePoint","Exception occured while resetting tracepoint", e);
    	}
    }
    /**
     * Placeholder carrying only a message string. getDummyObj hands it out in place of a real
     * logger.
     */
    class LoggerDummy
    {
    	String message;
    	public LoggerDummy(String message)
    	{
    		this.message = message;
    	}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		} 
    }
    /**
     * Returns a LoggerDummy whose message names the class. If generateLog later receives it with a
     * LOG4J or SLF4J type, getMethod("info") fails on this class and the message goes to standard
     * output instead.
     */
    public static Object getDummyObj(String clsname)
    {
    	LoggerDummy lg = tpp.new LoggerDummy("Agent was not able to get logger for:"+ clsname);
    	return  lg;
    }

    /**
     * Entry point for a trace-point hit. It requires a non-empty method name, a line number other
     * than -1 and a valid transaction context. It enforces the hit limit, evaluates the optional
     * condition, registers the hit in the context's hit list, adds a tag if configured, dumps the
     * captured values, and then emits measure records for parents that measure this point.
     */
    public static void processContent(Object loggerObj, String fqm,int lineNo,HashMap<VarDetail,Object> locals,long mSeq, boolean isVoidRT)
    {
    	if(null == fqm || fqm.isEmpty() || lineNo==-1 || !NDTransactionManager.getContext().isValidContext())
    	{
    		if (NDSys.bciTraceLevel > 3)
            {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "","At processContent, returning as somee conditions failed");
            }
    		return;
    	}
    	try
    	{
    		TracePoint currTracePoint = tracePointConfMap.get(fqm).get(lineNo);
    		if(currTracePoint == null)
    			return;
    		
    		// Marks a point of a non-void method that is still under its limit. processRetValue
    		// clears the mark when that method returns; void methods never set it.
    		if(!isVoidRT && currTracePoint.getOccurrence() < currTracePoint.getThreshold().getHitLimit()) 
    		{
    			currTracePoint.setTracePointTriggered(true);
			}
    		
    		// Worked case with hitLimit 3: occurrences 0, 1 and 2 become 1, 2 and 3 and pass. On
    		// the fourth hit 3 becomes 4, which exceeds the limit, so the hit is dropped.
    		currTracePoint.setOccurrence(currTracePoint.getOccurrence()+1);
    		if(currTracePoint.getOccurrence() > currTracePoint.getThreshold().getHitLimit())
    		{
    			if (NDSys.bciTraceLevel > 3)
                {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "","At processContent, returning as occurance is greater than threshold");
                }
    			// Removal is held back while the flag is still set by an earlier hit whose return
    			// value has not yet been handled; a later hit over the limit removes the point and
    			// retransforms its class.
    			if(!currTracePoint.isTracePointTriggered())
    			{
    				removeTracePoint(fqm, lineNo);   //Occurrence greater then threshold
    			}
    			// Undoes the increment, so occurrence stays equal to the limit and
    			// isTracePointMethod's occurrence-below-limit test stays false.
    			currTracePoint.setOccurrence(currTracePoint.getOccurrence()-1);
    			return;
    		}    		
    		
    		boolean conditionSucc = true;
    		// A null condition or an empty expression counts as success. A hit that fails the
    		// condition still counts toward occurrence, but it adds nothing to the invocation
    		// count and dumps nothing.
    		if(null != currTracePoint.getCond() && !currTracePoint.getCond().getExp().isEmpty())
    		{
    			 conditionSucc =  exeCondOnCurrTP(locals,currTracePoint.getCond().getExp());
    		}
    		
    		if(conditionSucc)
    		{
    			// Counts only hits that passed the condition; reset sets it back to zero.
    			currTracePoint.setInvocationCount(currTracePoint.getInvocationCount()+1);

    			boolean isTPointAlreadySetInContext = false;
    			List<TransactionTracePoint> tracePointHitted = NDTransactionManager.getContext().getTracePointHitted();
    			
    			// Keeps one entry per trace id in the context. A repeated hit refreshes that
    			// entry's start time instead of adding a second one, and isTracePointHitted later
    			// reads these times.
    			for (TransactionTracePoint trxTPoint : tracePointHitted)
				{
					if(trxTPoint.getTraceId() == currTracePoint.getId())
					{
						isTPointAlreadySetInContext = true;
						trxTPoint.setStartTime(System.currentTimeMillis());
						break;
					}
				}
    			if(!isTPointAlreadySetInContext)
    			{
    			     TransactionTracePoint tracePoint = new TransactionTracePoint();
      		        tracePoint.setTraceId(currTracePoint.getId());
      		        tracePoint.setStartTime(System.currentTimeMillis());
      		        NDTransactionManager.getContext().setTracePointHitted(tracePoint);
    			}
    		        
    			// A resolved tag is added only when both the tag name and the tag value are
    			// non-blank after trimming.
    			if(currTracePoint.getTagName() != null && !currTracePoint.getTagName().trim().isEmpty() && currTracePoint.getTagValue() != null && !currTracePoint.getTagValue().trim().isEmpty())
    			{
    				ResolvedTransactionTags resolvedTag = new ResolvedTransactionTags();
    				resolvedTag.setKey(currTracePoint.getTagName());
    				resolvedTag.setValue(currTracePoint.getTagValue());
    				NDTransactionManager.getContext().setResolvedTrxTags(resolvedTag);
    			}
    			
    			// The value record is written first. The measure step then relies on this point's
    			// entry in the hit list, which was added just above.
    			generateAndDump20Rec(currTracePoint,locals,loggerObj,mSeq);
    			findDurationBetweenTwoTracePoints(currTracePoint , locals, mSeq);
    			
    		}
    		
    		if (NDSys.bciTraceLevel > 3)
            {
                  NDListener.logBCITrace(Server.TestRunIDValue, "", ""," processContent method called, class name "+fqm + " ,line no : "+ lineNo+" ,map size :" + locals.size());
            }
    	}
    	catch(Exception e)
    	{
    		if(NDSys.getEnableBCIErrorlog() > 0)
    			NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "processContent", "Exception occured while handling content.",e);
    	}
    }
    
    /**
     * Called when an instrumented method returns. The value is serialized once into a single
     * "MethodReturnValue" field with mode 2. Each trace point of the method then has its triggered
     * flag cleared. Points that trace everything, trace the return value or configure return data
     * also get bit 2 of the trace request and a record carrying that same field.
     */
    public static void processRetValue(Object val,String fqm,long mSeq)
    {
    	if(null == fqm || fqm.isEmpty() || !NDTransactionManager.getContext().isValidContext())
    		return;
    	
    	if (NDSys.bciTraceLevel > 3)
        {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","processRetValue , for fqm :"+fqm+" return variable value : "+val +" ,seq num :" + mSeq);
        }
    	
    	StringBuilder sb = new StringBuilder(); 
    	int mid = NDHelper.getMethodId(fqm);
    	
    	try
    	{
    	
    		// A null value makes getClass throw inside getDataType, which is caught there, so null
    		// is recorded as the text "null" with type 0.
    		int dataType = getDataType(val);
    	   
    	    String value = val+"";
    	    // Type 3 objects are converted to JSON. If the conversion fails, the value falls back
    	    // to its toString text with type 0.
    	    if(dataType == 3)
    	    {
    	    	try
    	    	{
	    	    	CustomJsonSerializer jsonSerializer = new CustomJsonSerializer(1);
	    			value = jsonSerializer.toJson(val);
    	    	}
    	    	catch(Throwable e)
    	    	{
    	    		if(NDSys.getEnableBCIErrorlog() > 0)
    	    			NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "processRetValue", "Exception occured while converting Json to object.");
    	    		dataType = 0;
    	    	}
    	    }
    		Map<Integer,TracePoint> currTracePoints = tracePointConfMap.get(fqm);
    		generateTraceSeqForCurrElement(sb,"MethodReturnValue",value,2,dataType);
    		
    		for (int traceLine : currTracePoints.keySet())
    		{
    			TracePoint tracepoint = currTracePoints.get(traceLine);
    			
    			// Clearing the flag for every point of the method lets processContent remove an
    			// over-limit point on its next hit.
    			if(tracepoint.isTracePointTriggered())
    			{
    				tracepoint.setTracePointTriggered(false);
    			}
    			
    			VarAttribute varAttr = tracepoint.getReturnData();
    		    if(tracepoint.isTraceAll() || tracepoint.isTraceRetVal() || null != varAttr)
		    	{
    		    	// ORs in the value 2 and keeps the other bits, so a request of 1 becomes 3.
    		    	int traceReq = NDTransactionManager.getContext().getTraceRequest();
		    		traceReq |= 2;
		    	NDTransactionManager.getContext().setTraceRequest(traceReq);
		    		
		    		 // The same builder is passed for each qualifying point, so every record
		    		 // repeats the one return-value field.
		    		 dump20Record(sb,tracepoint,mid,mSeq);
				    }
    		   
    		  }
    		
    	}
    	catch(Exception e)
    	{
    	   if(NDSys.getEnableBCIErrorlog() > 0)
   				NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "processRetValue", "Exception occured while handling return data.",e);
    	}
    }

    /**
     * Builds the value fields for one hit from the captured variables map. The "ndMethodSeqNum"
     * entry, when present, overrides the methodSeqId argument. Each variable is captured when
     * traceAll, the capture-all flag for its kind, or a named VarAttribute selects it. {name}
     * placeholders in the message are filled in along the way. Stack trace and message fields
     * follow, records are flushed early when they grow too large, and bit 2 of the trace request
     * is set at the end.
     */
    public static void generateAndDump20Rec(TracePoint tracePoint,HashMap<VarDetail,Object> locals,Object loggerObj, long methodSeqId)
    {
    	StringBuilder sb = new StringBuilder();
    	String message = null;
    	boolean currVarCaptureAllFlag;
    	
        try
    	{
    		int mid = NDHelper.getMethodId(tracePoint.getFqm());
    		
    		// get method Sequence number
    		for (Map.Entry mapElement : locals.entrySet())
			{
			   VarDetail varDet = (VarDetail)mapElement.getKey();
			   if(varDet.getName().equals("ndMethodSeqNum"))
			   {
				   methodSeqId = (Long)mapElement.getValue();
				   break;
			   }
			}
    		
    		if(null!= tracePoint.getMessage())
    		message = tracePoint.getMessage();
    		
    		if (NDSys.bciTraceLevel > 3)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "","generateAndDump20Rec called...... fqm : "+tracePoint.getFqm() + " ,method id :" + mid +" , method Seq number : "+methodSeqId);
            }
    		
    		CustomJsonSerializer jsonSerializer = new CustomJsonSerializer(1);
    		
    		for (Map.Entry mapElement : locals.entrySet())
    		{
    			VarAttribute varAttr = null;
    			VarDetail vd = (VarDetail)mapElement.getKey();
    			
    			// The variable kind code selects the flag: 1 arguments, 3 local variables, 5 class
    			// fields; any other code falls back to traceAll.
    			currVarCaptureAllFlag = getFlagForCurrElement(vd.getType(),tracePoint);
    			
				try
				{
					// A named attribute is looked up only when neither the global nor the per-kind
					// capture-all flag already selects the variable.
					if(!tracePoint.isTraceAll() && !currVarCaptureAllFlag)  //get varattribute
		      		  varAttr =  getVarAttributes(vd,tracePoint);
				      
					
					//put variable in message
					if(null != message && message.contains('{'+vd.getName()+'}'))
					{
						message = message.replace('{'+vd.getName()+'}',mapElement.getValue()+"");
					}
					
					// The sequence-number helper variable is used for placeholders and sequencing
					// but is never emitted as a field.
					if(!vd.getName().equals("ndMethodSeqNum"))
				    {
					//check trace-all,trace-lclvars,trace-args attribute at tracepoint and compare
		    		  if(tracePoint.isTraceAll() || currVarCaptureAllFlag  || null != varAttr)
				      {
				    	    	int dataType =getDataType(mapElement.getValue());
				    	        String value = ""+mapElement.getValue();
				    			try
								{
				    	    		if(dataType == 3)
									value = jsonSerializer.toJson(mapElement.getValue());
								}
								catch(Throwable er)
								{
									if(NDSys.getEnableBCIErrorlog() > 0)
					      				NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "generateAndDump20Rec", "Exception occured while converting Json to object.");
				      				dataType = 0;
								}
				    			
				    			
				    		    // The size check runs before this value is appended, so a value
				    		    // that would overflow starts a fresh record instead of enlarging
				    		    // the current one.
				    		    checkAndDump20Rec(sb, value, tracePoint, mid,methodSeqId);
				    
								if (NDSys.bciTraceLevel > 3)
								{
								  NDListener.logBCITrace(Server.TestRunIDValue, "", "","All conditions satisfied for key :"+vd.getName() + " , value : "+mapElement.getValue());
								}
								
				    			
								// The mode field carries the variable's kind code, so arguments,
								// locals and fields stay distinguishable. Fixed modes used
								// elsewhere are 2 for the return value, 4 for the stack trace and
								// 6 for the message.
								generateTraceSeqForCurrElement(sb, vd.getName(), value, vd.getType(),dataType);
					    }
		    		
				    }
				}
				catch(Exception e)
				{
					if(NDSys.getEnableBCIErrorlog() > 0)
	      				NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "generateAndDump20Rec", "Exception occured while handling : "+vd.getName(), e);
				}
				 
    		 }
    		
    		//check stacktrace
    		if(tracePoint.isSt())
    		{
    			// Stack trace text is recorded as a mode 4 field with data type 0.
    			String stacktrace = printStacktraceForTrace();
    			checkAndDump20Rec(sb,stacktrace,tracePoint, mid,methodSeqId);
    			
    			generateTraceSeqForCurrElement(sb,"StackTrace",stacktrace,4,0);
    		}
    		
    		//check message if there then send as a field
			 if(null != message && !message.isEmpty())
			 {
				 checkAndDump20Rec(sb, message, tracePoint, mid,methodSeqId);
				 generateTraceSeqForCurrElement(sb,"TracePointMessage",message,6,0);
				 // Besides being recorded, the filled message is written to the application's
				 // logger of the configured type.
				 generateLog(loggerObj,message,NDSysEx.getLoggerType());
			 }
			 
    		//dump rec20
			if(sb.length() > 0)
    		dump20Record(sb,tracePoint,mid,methodSeqId);
    		
			// The trace request bit is set even when no variable was captured.
			int traceReq = NDTransactionManager.getContext().getTraceRequest();
			traceReq |= 2;
			NDTransactionManager.getContext().setTraceRequest(traceReq);
    	}
    	catch(Exception e)
    	{
    		if(NDSys.getEnableBCIErrorlog() > 0)
	      				NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "generateAndDump20Rec", "Exception occured while handling the hashmap containing captured content.",e);
    	}
    }

    /**
     * Linear search of the list for the variable's kind, by exact name. Returns null for an
     * unknown kind, a null list, no match or any exception.
     */
    public static  VarAttribute getVarAttributes(VarDetail vd,TracePoint tracePoint) 
    {
		try
		{   
		    List<VarAttribute> varList  = getListForCurrElement(vd.getType(),tracePoint);
		    if(null != varList)
		    {
			    for(VarAttribute varAttt : varList)
			    {
			    	if(varAttt.getName()!= null && varAttt.getName().equals(vd.getName()))
			    	{
			    		return varAttt;
			    	}
			    }
		    }
		    
		}
		catch(Exception e)
	    {
	    	return null;
	    }
		return null;
	}
	/**
	 * Maps the variable kind code to the trace point's configured list: 1 arguments, 3 local
	 * variables, 5 class fields, otherwise null.
	 */
	public static List<VarAttribute> getListForCurrElement(int type,TracePoint tracePoint)
	{
		switch (type)
		{
		  case 1:
			    return tracePoint.getArgument();
			 
		  case 3:
			    return tracePoint.getLocalVar();
			    
		  case 5:
			    return tracePoint.getClassField();
			    
			 default:
				    return null;
		}
	}
	/**
	 * Same kind codes as getListForCurrElement. An unlisted kind inherits the trace point's
	 * traceAll flag.
	 */
	public static boolean getFlagForCurrElement(int type,TracePoint tracePoint)
	{
		switch (type)
		{
		  case 1:
			    return tracePoint.isTraceAllArgs();
			 
		  case 3:
			    return tracePoint.isTraceAllLclVars();
			    
		  case 5:
			    return tracePoint.isTraceAllClsFlds();
			    
			 default:
				    return tracePoint.isTraceAll();
		}
	}
	/**
	 * Appends one field as "metaId,mode,dataType,value|". The meta id comes from NDHttpCapture for
	 * the variable name, and the value is stored in its encodeURL form. For example, meta id 7,
	 * mode 1, type 1 and value 42 give "7,1,1,42|".
	 */
	public static void generateTraceSeqForCurrElement(StringBuilder sb,String varName,String value,int mode,int dataType)
	{
		int varMetaId = NDHttpCapture.getIDAndDumpHttpMetaRecord(varName); 
		value = NDHttpCapture.encodeURL(value,0);
		sb.append(varMetaId);
        sb.append(',');
        sb.append(mode);
        sb.append(',');
        sb.append(dataType);
        sb.append(',');
        sb.append(value);
        sb.append('|');
	}
	/**
	 * Classifies by exact runtime class: 0 text, 1 integral, 2 floating, 3 any other object.
	 * Subclasses never match the sets, and a null value ends in the caught exception and yields 0.
	 */
	public static  int getDataType(Object value)
	{
	   int dataType = 0;
	   
	   try
	   {
	       if(stringSet.contains(value.getClass()))
	    	   dataType = 0;
	       else if(integerSet.contains(value.getClass()))
	    	   dataType = 1;
	       else if(decimalSet.contains(value.getClass()))
	    	   dataType = 2;
	       else
	    	   dataType = 3;
	       
	       if (NDSys.bciTraceLevel > 3)
           {
               NDListener.logBCITrace(Server.TestRunIDValue, "", "","For Object :"+value +" ,class is :"+value.getClass().getName() +" ,data type : "+dataType);
           }
	   }
	   catch(Exception e){};
	   
	   return dataType;
	}
	
 /**
  * Skips four frames. When reached through processContent and generateAndDump20Rec, those frames
  * are getStackTrace, this method and those two callers, so the text starts at the instrumented
  * code. Each frame ends with a newline, and null is returned when nothing remains.
  */
 public static String printStacktraceForTrace()
 {
	 int ignoreCount=4;
	 try 
	 {
		 StringBuilder sb = new StringBuilder();
		 StackTraceElement[] stk = Thread.currentThread().getStackTrace();
		 for (StackTraceElement stacktrace : stk)
		 {
			// Post-decrement: the tests see 4, 3, 2 and 1 and skip those frames; the fifth frame
			// sees 0 and is the first one appended.
			if(ignoreCount-- <= 0)
			{
				sb.append(stacktrace.toString());
                sb.append("\n");
			}
		 }
		 if(sb.length() > 0)
		 return sb.toString();
		 
	 } 
	 catch (Exception e) 
	 {
		if(NDSys.getEnableBCIErrorlog() > 1)
			NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "printStacktraceForTrace", "Exception occured ",e); 
	     return null;	
	 }
	 
	return null;
 }
 
 /**
  * Writes one newline-terminated "20" record: an eleven-field header whose three measure fields
  * are empty, followed by the buffered value fields. Each char is cast to a single byte. The
  * context's reusable builder and byte array are used, and exactly count bytes are handed to
  * NDDataDispatcher.
  */
 public static void dump20Record( StringBuilder data,TracePoint currTracePoint,int mid,long mSeq) 
 {
		
	 try{

		StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
         NDTransactionManager.getContext().resetByteArraySys();
         byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();
         
         // The timestamp is an offset: current millis minus the server epoch difference and the
         // flowpath's start time in milliseconds.
         String timeStamp = String.valueOf(System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
         
         int count = 0;
         sb.setLength(0);
         sb.append("20,");
         sb.append(getTranxId());
         sb.append(',');
         sb.append(currTracePoint.getId());
         sb.append(",");
         sb.append(timeStamp);
         sb.append(',');
         sb.append(mid);
         sb.append(',');
         sb.append(mSeq);
         sb.append(',');
         sb.append(currTracePoint.getLno());
         sb.append(',');
         sb.append(currTracePoint.getOccurrence());         //occurrence
         sb.append(',');
         sb.append("");                 //measure traceid
         sb.append(',');
         sb.append("");                  //measure occurrence
         sb.append(',');
         sb.append("");                  //duration
         sb.append('|');               //trace value field
         
        

         int sbLength = sb.length();
         // When the context's buffer cannot hold header plus data, a larger array with 20 spare
         // bytes is allocated; only this call uses it.
         if (byteRecord.length <= data.length() + sbLength)
         {
            
             byteRecord = new byte[sbLength + data.length() + 20];
         }

         for (int i = 0; i <  sbLength; i++)
         {
             byteRecord[i] =   (byte) sb.charAt(i);
             count++;
             
         }

         // trailing '|' of the data is not copied
         int dataLength = data.length() -1;
         
         for (int i = 0; i <  dataLength; i++)
         {
             byteRecord[i + sbLength] = (byte) data.charAt(i);
             count++;
         }

         if (NDSys.bciTraceLevel > 3){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TracePointProcessor : Dumping 20 record  "+sb.toString());
         }
         // The newline lands right after the last copied data char. Header "20,...|" with data
         // "7,1,1,42|" becomes the line "20,...|7,1,1,42" followed by the newline.
         byteRecord[sbLength + dataLength] = '\n';
         count++;
         NDDataDispatcher.dumpData(byteRecord, count);
	 }
	 catch(Exception e)
	 {
		 if(NDSys.getEnableBCIErrorlog() > 0)
 			NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "dump20Record","Exception occured in dump20Record.....",e);
	 }
}
 
 /**
  * Writes a header-only "20" record for a measured pair: the parent point's id, occurrence and
  * duration, plus the measure point's id and occurrence. It has no value fields, so a fresh array
  * of header length plus 10 always suffices.
  */
 public static void dump20RecordWithMeasureInformation( TracePoint currTracePoint,TracePoint measureTracePoint,int mid,long mSeq) 
 {
    try
    {
    	StringBuilder sb = NDTransactionManager.getContext().getMethodRecordSys();
        NDTransactionManager.getContext().resetByteArraySys();
        byte[] byteRecord = NDTransactionManager.getContext().getByteArraySys();
        
        String timeStamp = String.valueOf(System.currentTimeMillis() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
        
        int count = 0;
        sb.setLength(0);
        sb.append("20,");
        sb.append(getTranxId());
        sb.append(',');
        sb.append(currTracePoint.getId());
        sb.append(",");
        sb.append(timeStamp);
        sb.append(',');
        sb.append(mid);
        sb.append(',');
        sb.append(mSeq);
        sb.append(',');
        sb.append(currTracePoint.getLno());
        sb.append(',');
        sb.append(currTracePoint.getOccurrence());         //occurrence
        sb.append(',');
        sb.append(measureTracePoint.getId());     //measure traceid
        sb.append(',');
        sb.append(measureTracePoint.getOccurrence());   //measure occurrence
        sb.append(',');
        sb.append(currTracePoint.getDuration());  //duration
        sb.append('|');               //trace value field
        

        int sbLength = sb.length(); 
        byteRecord = new byte[sbLength + 10]; 

        for (int i = 0; i <  sbLength; i++)
        {
            byteRecord[i] =   (byte) sb.charAt(i);
            count++;
        }
        
        if (NDSys.bciTraceLevel > 3){
        	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TracePointProcessor : Dumping 20 record with measure "+sb.toString());
        }
           byteRecord[sbLength] = '\n';
           count++;
           NDDataDispatcher.dumpData(byteRecord, count);
    }
    catch(Exception e)
    {
     if(NDSys.getEnableBCIErrorlog() > 0)
    	NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "dump20RecordWithMeasureInformation","Exception occured in dump20RecordWithMeasureInformation.....",e);
    }
 }

	/**
	 * Builds the transaction id for records. When flowpaths merge for thread callouts and this
	 * context is a callout: type 4 gives "instance:firstTierFPID"; type 5 gives the instance, plus
	 * ":parent" when the request hash is known and present in asynGlobalMap; other types give the
	 * instance alone. All other cases use NDSys.getTrxId() followed by ":::".
	 */
	public static String getTranxId() 
	{
		String trxId;
		if (NDFlowpathGenerator.isMergeFlowpathForThreadCall() && NDTransactionManager.getContext().isThreadCallout())
        {
           	if(NDTransactionManager.getContext().getFlowpathType() == 4) 
           	{
           		trxId = NDTransactionManager.getContext().getFPInstanceForFPHdr() + ":" +  NDTransactionManager.getContext().getFirstTierFPIDSys();
           	} 
           	else if(NDTransactionManager.getContext().getFlowpathType() == 5)//async
           	{
           		int reqHashCode = NDTransactionManager.getContext().getReqHashCode();
                ThreadCallOutHandler.ThreadCallOutData baseReqBeanObj = NDSys.asynGlobalMap.get(reqHashCode);
               
                trxId = NDTransactionManager.getContext().getFPInstanceForFPHdr();
                
                if(reqHashCode != -1 && baseReqBeanObj != null)
                {
                    trxId = trxId + ":" + baseReqBeanObj.getParentFlowpath();
                }
           	} 
            else {
				trxId = NDTransactionManager.getContext().getFPInstanceForFPHdr();
			}
         }else {
        	 trxId = NDSys.getTrxId() +":::";
		}
		return trxId;
	}
 
 /**
  * Estimates the grown record as value length plus 50 plus what is already buffered. When that
  * reaches the limit and something is buffered, the buffer is flushed as its own record and
  * emptied.
  */
 public static void checkAndDump20Rec(StringBuilder sb,String value,TracePoint tracePoint,int mid,long methodSeqId)
    {
    	//if need to dump again if size max
    	if(validateIsNeedToDumpNow(value.length()+(50)+sb.length()) && sb.length() > 0)
    	{
    	   dump20Record(sb,tracePoint,mid,methodSeqId);
    	   sb.setLength(0);
    	}
  }
    
  /**
   * True when the estimated length reaches the static MAX_RECORD_VALUE_LENGTH of
   * NDSessionCaptureSettings.
   */
  public static boolean validateIsNeedToDumpNow(int currLength)
  {
      NDSessionCaptureSettings ndSessionSettings = NDSettings.ndSessionSettings;

	  if (currLength >= NDSessionCaptureSettings.MAX_RECORD_VALUE_LENGTH)
	  {
		  return true;
	  }
	  return false;
   }
  
  
    
    /**
     * Recomputes the active set from the configuration map. A class appears once, however many of
     * its methods still hold trace points, and methods with empty inner maps contribute nothing.
     */
    public static void generateActiveTracePointList()
    {
    	currActiveTracePointList.clear();
    	
    	 for (String name: tracePointConfMap.keySet())
         {
    		 if(!tracePointConfMap.get(name).isEmpty())
                 currActiveTracePointList.add(GenericCalloutProcessor.getClassName(name));
         }
    	
    }

    /**
     * Removes one line's trace point and drops the method's class from the active set once that
     * method has no points left. It then replaces the contents of allConfTracePointFQCList with
     * just this class and retransforms it.
     */
    public static void removeTracePoint(String fqm,int lineNo)
    {
    	String clsName = GenericCalloutProcessor.getClassName(fqm);
    	
    	if(tracePointConfMap.get(fqm) !=null)
    	    tracePointConfMap.get(fqm).remove(lineNo);
    	
    	if(tracePointConfMap.get(fqm).isEmpty())
    	currActiveTracePointList.remove(clsName);
    	
    	try
    	{
    		allConfTracePointFQCList.clear();
    		allConfTracePointFQCList.add(clsName);
    		NDAutoInstrumentation.retransformClasses((HashSet<String>)allConfTracePointFQCList); 
    	}
    	catch (UnmodifiableClassException e) 
    	{
	    	 if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "removeTracePoint", "Exception occured while removing tracepoint at "+fqm,e);
    	} 
    }
    
    /**
     * Writes the message through the application logger by reflection. A null type or one starting
     * with "OTHER" prints to standard output. A "LOG4J" prefix, which also covers LOG4J2, calls
     * info(Object), and "SLF4J" or "LOGBACK" calls info(String). Any other type leaves info null,
     * and the resulting exception prints the message instead.
     */
    public static void generateLog(Object logger,String message,String loggerType)
    {
    	Method info  = null;
    	
    	if (NDSys.bciTraceLevel > 3)
        {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","At generateLog,Got logger instace : "+logger +" ,class name "+logger.getClass().getName());
        }
    	
    	try
	    {
    		if(null == loggerType || loggerType.toUpperCase().startsWith("OTHER"))
    		{
    			System.out.println(message);
				return;
    		}
    		if(loggerType.toUpperCase().startsWith("LOG4J"))
    			info = logger.getClass().getMethod("info",Object.class);
    		else if(loggerType.toUpperCase().startsWith("SLF4J")  || loggerType.toUpperCase().startsWith("LOGBACK"))
    			info = logger.getClass().getMethod("info",String.class);
    		
    		// Allows the call when the logger's concrete class is not public, even though its info
    		// method is.
    		info.setAccessible(true);
    		info.invoke(logger,  message);
    	
    	} 
    	catch(Exception e)
    	{
    		System.out.println(message);
    	}
	    catch(Error e)
	    {
    		System.out.println(message);
	    }
    	
    	
    }
    
    /**
     * True when the named method has at least one trace point whose occurrence is below its hit
     * limit. With a hit limit of 3 and occurrence capped at 3 by processContent, the result is
     * false. It is also false for an empty map, an unknown method or any error.
     */
    public static boolean isTracePointMethod(String mName) 
    {
    	try
    	{
    	   if(tracePointConfMap.isEmpty())
    		 return false;
    	   
    	   if(null != tracePointConfMap.get(mName) && !tracePointConfMap.get(mName).isEmpty())
    	   {
			  Map<Integer,TracePoint> currTracePoints = tracePointConfMap.get(mName);
				
				for (int traceLine : currTracePoints.keySet())
				{
		    			TracePoint tracepoint = currTracePoints.get(traceLine);
		    			
			    	if(tracepoint.getOccurrence() < tracepoint.getThreshold().getHitLimit())
			    	     return true;
				}
			   }
		}
		catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
	    		NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "isTracePointMethod","Exception occured while checking...... ",e);
		}
            return false;
    	}
    
    /**
     * Evaluates a trace point's condition against the captured variables. Identifiers in the
     * expression are collected with pattern, and captured variables with matching names are copied
     * into a SimpleScriptContext. The expression is then run by evalExpression. Tokens that match
     * no variable, such as keywords, are ignored, and any failure yields false.
     */
    public static boolean exeCondOnCurrTP(HashMap<VarDetail,Object> locals,String cond)
    {
    	if (NDSys.bciTraceLevel > 4)
    	{
		     NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TracePointProcessor : exeCondOnCurrTP, eval cond : "+cond);
	    }
    	
    	boolean isCondSuccessful = false;
    	
    	try
    	{
    		// The context is created and filled reflectively, by class and method name.
    		Object ctx = Class.forName("javax.script.SimpleScriptContext").newInstance();
    		Set<String> variables =  new HashSet<String>();
    		
    		Matcher m = pattern.matcher(cond);
    		while (m.find()) 
    		{
    			variables.add(m.group());
    		}
    		
    		// put referenced variables into the engine scope of the context
    		for (Map.Entry<VarDetail, Object> mapElement : locals.entrySet())
    		{
    		  VarDetail varDet =mapElement.getKey();
    		  if(variables.contains(varDet.getName()))
    		  {
    			  Method setAttribute = ctx.getClass().getDeclaredMethod("setAttribute",String.class,Object.class,int.class);
    			  setAttribute.invoke(ctx, varDet.getName(), mapElement.getValue(), 100); //ScriptContext.ENGINE_SCOPE
    		  }
    	    }
    		// find expression using engine
    		isCondSuccessful = evalExpression(cond,ctx);
    		
    	}
    	catch(Exception e)
    	{
    		if(NDSys.getEnableBCIErrorlog() > 0)
    			NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "exeCondOnCurrTP", "Exception occured while evaluating expression...",e);
    	}
   
    	return isCondSuccessful;
    }
    
    /**
     * Creates a new ScriptEngineManager on each call and evaluates with the "JavaScript" engine,
     * using the given context when there is one. The result must be a Boolean. A non-boolean
     * result, or no engine being registered under that name, ends in the caught exception and
     * returns false.
     */
    public static boolean evalExpression(final String expression,Object ctx)
    {
    	 boolean result = false;
    		
    	 if (NDSys.bciTraceLevel > 4)
    	 {
    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TracePointProcessor :evalExpression method called");
    	 }

	   	 try 
	     {
	  	  Object sem = Class.forName("javax.script.ScriptEngineManager").newInstance();
	  	  Method getEngineByName = sem.getClass().getDeclaredMethod("getEngineByName",String.class);
	  	  Object eng = getEngineByName.invoke(sem, "JavaScript");
	         
	  	  if(null == ctx)
	  	  {
	  	   Method eval = eng.getClass().getDeclaredMethod("eval",String.class);	  
	  	   result = (Boolean)eval.invoke(eng,expression);
	  	  }
	  	  else
	  	  {
	  	    Method eval = eng.getClass().getDeclaredMethod("eval",String.class,ScriptContext.class);	  
	   	    result = (Boolean)eval.invoke(eng,expression,ctx);
	  	  }
	         
          if (NDSys.bciTraceLevel > 1)
          {
		             NDListener.logBCITrace(Server.TestRunIDValue, "", "", "TracePointProcessor : Expression eval  "+expression + " ,result :" +result);
		  }
          
	    } 
	    catch (Exception e) 
	    {	
		  if(NDSys.getEnableBCIErrorlog() > 0)
			  NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "evalExpression", "Exception occured while evaluating expression using ScriptEngineManager...",e);
	    }
	    return result;
   }
    
    
   /**
    * "1" enables trace-point monitoring and any other integer disables it. Text that does not
    * parse as an integer is logged and leaves the flag unchanged.
    */
   public static void setEnableTracePointSupport(String enableLogsTagsSupport)
  	{
  		try 
  		{
			enableTracePointMonitor= Integer.parseInt(enableLogsTagsSupport) == 1 ? true : false ;
			
			if (NDSys.getBCITrace() > 1)
	        {
	            NDListener.logBCITrace(Server.TestRunIDValue, "", "","TracePointProcessor | setEnableTracePointSupport Method called   enableTracePointMonitor value = " + enableTracePointMonitor);
	        }
		} 
  		catch (Exception ex) 
  		{
  			if(NDSys.getEnableBCIErrorlog() > 0)
  				NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "setEnableTracePointSupport","TagsSupportException ", ex);
		}
  	}
   
   // Dumps the duration between each trace point measuring the current one and the current trace point
   public static void findDurationBetweenTwoTracePoints(TracePoint currTracePoint  ,HashMap<VarDetail,Object> locals, long methodSeqId)
   {
	   try 
	   {
		    // Parents are the configured trace points whose measures list names the current
		    // point's id.
		    List<TracePoint> parentTracePointList = checkTracePointMeasureOrNot(currTracePoint);
		    
		    for (int j = 0; j < parentTracePointList.size(); j++) 
		    {
		    	TracePoint parentTracePoint = parentTracePointList.get(j);
		    	
		    	// isTracePointHitted is evaluated last because it fills the thread's start times
		    	// and removes the parent's entry from the hit list. Each parent hit is therefore
		    	// measured once.
		    	if(parentTracePoint.getId() != currTracePoint.getId() && parentTracePoint != null && isTracePointHitted(parentTracePoint,currTracePoint))
		    	{
				    int mid = NDHelper.getMethodId(parentTracePoint.getFqm());
		    		
		    		// get method Sequence number
		    		for (Map.Entry mapElement : locals.entrySet())
					{
					   VarDetail varDet = (VarDetail)mapElement.getKey();
					   
					   if(varDet.getName().equals("ndMethodSeqNum"))
					   {
						   methodSeqId = (Long)mapElement.getValue();
						   break;
					   }
					}
		    		
		    		// The duration stays 0 unless the parent started before the measured point.
		    		// Example: parent start 1000 and current start 1250 give 250.
		    		long duration = 0;
		    		long[] startTimes = tpStartTimes.get();
		    		if(startTimes[0] < startTimes[1])
		    		{
		    			duration = startTimes[1] - startTimes[0];
		    		}
		    		
		    		parentTracePoint.setDuration(duration);
		    		dump20RecordWithMeasureInformation(parentTracePoint,currTracePoint,mid,methodSeqId);
		    	}
		    }  
	   } 
	   catch (Exception e) 
	   {
		   if(NDSys.getEnableBCIErrorlog() > 0)
	    		NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "findDurationBetweenTwoTracePoints","some error occurred while finding duration between two trace points : ",e);
	   }
   }
   
   /**
    * Scans every configured trace point's measures list for ids equal to the given point's id,
    * skipping empty ids. A parent is added once per matching measure entry, so duplicate entries
    * repeat it. A parse exception is logged and the list collected so far is returned.
    */
   public static List<TracePoint> checkTracePointMeasureOrNot(TracePoint tracePoint)
   {
	   List<TracePoint> tracePointList = new ArrayList<TracePoint>();
	   try 
	   {   
	    for(Iterator<Map.Entry<String, Map<Integer,TracePoint>>> iterator = tracePointConfMap.entrySet().iterator(); iterator.hasNext();) 
	    {
		    Map.Entry<String, Map<Integer,TracePoint>> itr =   iterator.next();
		    Map<Integer,TracePoint> map = itr.getValue();
		    
		    itr: 
		    for(Iterator<Map.Entry<Integer,TracePoint>> iter = map.entrySet().iterator(); iter.hasNext();) 
		    {
		    	Map.Entry<Integer,TracePoint> tracePointEntry = iter.next();
		    	
			    TracePoint tracePointRef = tracePointEntry.getValue();
			    
		        List<TracePointMeasures> measureTracePointList = tracePointRef.getMeasuresTracePointList();
		        
				for (int i = 0; i < measureTracePointList.size(); i++)
				{
					TracePointMeasures transactionTracePoint =  measureTracePointList.get(i);
					if(transactionTracePoint.getTraceId().equals(""))
					{
						continue;
					}
					Long measureTraceId = getMeasureTraceId(transactionTracePoint.getTraceId());

					if(measureTraceId.longValue() == tracePoint.getId())
					{
						tracePointList.add(tracePointRef);
					}
				}
		    }
	    }
	}
    catch(Exception e)
    {
    	if(NDSys.getEnableBCIErrorlog() > 0)
    			NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "checkTracePointMeasureOrNot","some error occurred while checking if trace point present in measures list or not : ",e);
    }
    return tracePointList;
   }
   
   
   /**
    * Scans the context's hit list. The parent's start time goes into slot 0 and the measured
    * point's into slot 1 of the thread's array. The parent's last matching entry is then removed.
    * The result tells whether the parent was found.
    */
   public static boolean isTracePointHitted(TracePoint parentTracePoint , TracePoint measureTracePoint)
   {
	   int idxOfParentTp = -1;
	   boolean isHitted = false;
	   
	   try 
	   {
		   List<TransactionTracePoint> tracePointHitted = NDTransactionManager.getContext().getTracePointHitted();
		   
		   for (int i = 0; i < tracePointHitted.size(); i++) 
		   {
			    TransactionTracePoint transactionTracePoint = tracePointHitted.get(i);
			    
			    if(transactionTracePoint.getTraceId() ==  parentTracePoint.getId())
			    {
			    	tpStartTimes.get()[0] = transactionTracePoint.getStartTime();
			    	idxOfParentTp = i;
			    	isHitted = true;
			    }
			    if(transactionTracePoint.getTraceId() ==  measureTracePoint.getId())
			    {
			    	tpStartTimes.get()[1] = transactionTracePoint.getStartTime();
			    }
		   }
		   // Removal happens after the loop so that index shifting cannot skip the measure point's
		   // entry during the scan.
		   if(idxOfParentTp != -1)
		   {
			 tracePointHitted.remove(idxOfParentTp);   
		   }
	   } 
	   catch (Exception e) 
	   {	 
		 if(NDSys.getEnableBCIErrorlog() > 0)
	    		NDListener.logBCIError(Server.TestRunIDValue, "TracePointProcessor", "isTracePointHitted","some error occurred while checking trace point hitted or not : ",e);
	   }
	   return isHitted;
	   
   }
   
   /**
    * Zeroes the invocation count and the duration, while occurrence and the triggered flag keep
    * their values.
    */
   public static void reset(TracePoint tracePoint)
   {
	   tracePoint.setInvocationCount(0);
	   tracePoint.setDuration(0L);
   }
   
   /**
    * Parses through double, so "7" and "7.0" both give 7 and "7.9" truncates to 7. Empty text
    * gives 0, and text that is not numeric throws NumberFormatException to the caller.
    */
   public static Long getMeasureTraceId(String traceId)
   {
	   if(traceId.equals("")) {
		return (long) 0;
	   }
	   else {
		   double parseDouble = Double.parseDouble(traceId);
		   return (long) parseDouble;
	   }
   }
}
