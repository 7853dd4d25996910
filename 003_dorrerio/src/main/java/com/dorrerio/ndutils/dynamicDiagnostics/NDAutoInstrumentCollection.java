/*
 * Decides on each call to startAutoInstrumentation which methods to add to and which to drop from
 * dynamic instrumentation, using per-method counters held in two maps. The Counter values of each
 * map are copied and sorted so that unflagged methods come first, highest count first. A leading
 * share of the first map becomes methods to instrument. A leading share of the second map whose
 * average duration is under a threshold becomes methods to uninstrument. Both paths update the
 * shared class, method and counter lists and gather class names, which go to
 * NDAutoInstrumentation.retransformClasses in one batch; the isMethodRemoved flags they set
 * persist and push handled methods to the end of later sorts.
 */
package com.dorrerio.ndutils.dynamicDiagnostics;

import com.dorrerio.ndutils.NDASSettings;
import com.dorrerio.ndutils.NDAutoInstrumentation;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NDAutoInstrumentCollection 
{
	/**
	 * Counters keyed by method string, read each cycle as the pool of methods to instrument; 1000
	 * is only the starting capacity.
	 */
	public ConcurrentHashMap<String, Counter> autoInstrMap = new ConcurrentHashMap<String, Counter>(1000);
	//Reject Map
	public Set<String> blackListfqm = new HashSet<String>();
	/**
	 * Counters keyed by method string, read each cycle as the pool of methods to uninstrument when
	 * their average duration is low.
	 */
	public ConcurrentHashMap<String, Counter> 	autoFlowpathInstrMap = new ConcurrentHashMap<String, Counter>(1000);
	/**
	 * Counters already picked for instrumentation; contains() matches by fqm through
	 * Counter.equals, and in this class entries are only added, so a method is picked at most
	 * once.
	 */
	public List<Counter> topAutoInstrMethodList = new ArrayList<Counter>();		// Need to rethink of its name
	/**
	 * Counters dropped from instrumentation, held at most once per fqm because of the contains()
	 * check before adding.
	 */
	public List<Counter> nonInstrumentedList = new ArrayList<Counter>();
	/**
	 * Class names taken from picked methods, everything before the last '.' of the fqm.
	 */
	public HashSet<String> autoInstrClassList = new HashSet<String>();
	/**
	 * Method strings of picked methods; removal uses the fqm cut at '(' while adding uses the full
	 * fqm.
	 */
	public HashSet<String> autoInstrMethodList = new HashSet<String>();
	/**
	 * Counters currently counted as instrumented, each stamped with addedTimeStamp when added.
	 */
	public List<Counter> autoInstrMethodCounterList = new ArrayList<Counter>();
	  
	public int sampleCount = 0;
	/**
	 * Raised by one on each startAutoInstrumentation call.
	 */
	public int cycle = 0;
	
	/**
	 * Per-method tally of hits and total duration, ordered for selection by compareTo and matched
	 * by fqm alone in list lookups.
	 */
	public static class Counter implements Comparable<Counter>
	{
		/**
		 * Raised by incrementCount or incrementWeight; it is the divisor when the average duration
		 * is taken.
		 */
		private int count;
		private String fqm;
		/**
		 * Running total from addDuration; divided by count to get the average compared with the
		 * duration threshold.
		 */
		private long duration;
		/**
		 * Set true both when a method is picked for instrumenting and when it is dropped, so in
		 * either case it sorts after unflagged counters.
		 */
		public boolean isMethodRemoved=false;
		
		public boolean isExitPoint = false;
		public boolean isExceptionClass = false;
		
		/**
		 * Both stamps are seconds since the epoch, from System.currentTimeMillis()/1000.
		 */
		private long addedTimeStamp = 0;
		private long removeTimeStamp = 0;
		
		///Level of Uninstrumented Method
		///1 for parent,2 for its Child ,so on 
		
		private int methodLevel=1;
		
		public int getMethodLevel() {
			return methodLevel;
		}

		public void setMethodLevel(int methodLevel) {
			this.methodLevel = methodLevel;
		}

		public boolean isMethodRemoved() {
			return isMethodRemoved;
		}

		public void setMethodRemoved(boolean isMethodRemoved) {
			this.isMethodRemoved = isMethodRemoved;
		}
		
		public Counter(String fqm)
		{
			this.fqm = fqm;
		}
		
		public long getDuration() 
		{
			return duration;
		}
		
		public void addDuration(long duration) 
		{
			this.duration  += duration;
		}

		public long getAddedTimeStamp() 
		{
			return addedTimeStamp;
		}

		public void setAddedTimeStamp(long addedTimeStamp) 
		{
			this.addedTimeStamp = addedTimeStamp;
		}

		public long getRemoveTimeStamp() 
		{
			return removeTimeStamp;
		}

		public void setRemoveTimeStamp(long removeTimeStamp)
		{
			this.removeTimeStamp = removeTimeStamp;
		}

		public int getCount() 
		{
			return count;
		}
		
		public void incrementCount()
		{
			count++;
		}
		
		/**
		 * Adds weight in one step instead of several increments, so count grows by weight hits.
		 */
		public void incrementWeight(int weight)
		{
			count = count + weight;
		}

		public String getFqm() 
		{
			return fqm;
		}
		
		 public void setFqm(String fqm) 
		 {
			 this.fqm = fqm;
		 }
		 
		/**
		 * Unflagged counters come first in descending count: with counts 5 (this) and 9 (obj) the
		 * result is 9 - 5 = 4, so the 9 sorts ahead.
		 */
		@Override
		public int compareTo(Counter obj) 
		{
			int compareCount = obj.getCount();
			
			// Removed methods sort after the others; two removed methods compare as equal
			if (isMethodRemoved) 
			{
				if(obj.isMethodRemoved)
				{
					return 0;
				}
				else
				{
					return 1;
				}
			}
			else 
			{
				if(obj.isMethodRemoved)
				{
					return -1;
				}
			}
				
			//Need to have the higher count at top
			return compareCount - this.getCount();
		}
		 
		/**
		 * Equality is by fqm only, so contains() and remove() on the lists find a Counter even
		 * when its count or flags differ.
		 */
		@Override
		public boolean equals(Object obj) 
		{
			if(obj != null && obj instanceof Counter) 
			{
				Counter counterObj = (Counter)obj;
				return this.fqm.equals(counterObj.getFqm());
			}
			else 
				return false;
		}
		
		@Override
		public String toString()
		{
			return fqm +" : "+ count + " :"+ duration;
		}
	}
	
	/**
	 * Runs one selection cycle; the counters in the maps are shared objects, so flags and stamps
	 * set here are seen on later cycles.
	 */
	public void startAutoInstrumentation(NDASSettings asSettings)
	{
		List<Counter> methodsToInstrument = new ArrayList<Counter>();
		List<Counter> methodsToUninstrument = new ArrayList<Counter>();
		
		// Both lists are sorted snapshots taken before any flag is set in this cycle.
		List<Counter> currentToplist = getCurrentTopFreqMethodList(this);
		List<Counter> currentFlowpathToplist = getCurrentFlowpathTopFreqMethodList (this);
		
		HashSet<String> classesToRetransform = new HashSet<String>();
		
		cycle++;
		
		if (NDAutoInstrumentation.getAutoInstrTraceLevel() > 1 || NDSettings.ndDynamicSettings.ddTraceLevel >1)
		{
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "#########################   Feature Settings Value :##############################");
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "autoInstrSampleThreshold : ddInstrsampleThreshold ---- "+ asSettings.getAutoInstrSampleInterval());
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "autoInstrPct : ddInstrPct ---- "+ asSettings.getAutoInstrPct());			
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "autoDeInstrPct : ddRemoveInstrPct ---- "+ asSettings.getAutoDeInstrPct());
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "autoInstrMapSize : ddMaxmethods ----"+ asSettings.getAutoInstrMapSize());
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAutoInstrDurationThreshold : ddMinAvgResponseTime ----"+ asSettings.getAutoInstrDurationThreshold());
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "#########################   Feature Settings Value :##############################");
		}
			
		if(NDAutoInstrumentation. getAutoInstrTraceLevel() > 1)
		{
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "currentToplist LIST :Having size   :  "+ currentToplist.size() +" Values : "+ currentToplist.toString());
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "currentFlowpathToplist LIST :Having size   :  "+ currentFlowpathToplist.size() + "  Values : "+ currentFlowpathToplist.toString());
		}
		
		// Floor of the share: 10 counters at 25% give (int)(10 * 0.25f) = 2, and 7 at 30% give
		// (int)2.1 = 2, so only indexes 0 and 1 are examined.
		int currentToplistInstrSize = (int)(currentToplist.size() * (asSettings.getAutoInstrPct()/100.0f));
		
		for (int i = 0; i < currentToplistInstrSize; i++) 
		{
			Counter counter = currentToplist.get(i);

			// Skips methods already picked in an earlier cycle, matched by fqm.
			if(!this.topAutoInstrMethodList.contains(counter))
			{
				methodsToInstrument.add(counter);
			
				if(NDAutoInstrumentation. getAutoInstrTraceLevel() > 2)
				{
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding method to instrument  in methodsToInstrument = " + counter.getFqm());
				}
			}
		}

		int totalInstrMethods = (currentFlowpathToplist.size());
		// Same floor rule as above on the second list: 8 counters at 50% check indexes 0 to 3.
		int checkPctToUnInstr =  (int)(totalInstrMethods * (asSettings.getAutoDeInstrPct()/100.0f));
		
		for (int i = 0; i < checkPctToUnInstr; i++)
		{
			Counter methodCnt = currentFlowpathToplist.get(i);

			// A method named in any of these NDClassTypeConfig entry maps is never dropped,
			// whatever its duration.
			if(!NDClassTypeConfig.MethodEntryMap.contains(methodCnt.getFqm()) &&
					!NDClassTypeConfig.PlayMethodEntryMap.contains(methodCnt.getFqm()) && 
							!NDClassTypeConfig.LogMethodEntryMap.contains(methodCnt.getFqm()) &&
							   !NDClassTypeConfig.ThreadMethodEntryMap.contains(methodCnt.getFqm()) && !NDClassTypeConfig.ExceptionMethodEntryMap.contains(methodCnt.getFqm())
								 && !NDClassTypeConfig.CustomLogMethodEntryMap.contains(methodCnt.getFqm()) &&
									 !NDClassTypeConfig.CustomExceptionMethodEntryMap.contains(methodCnt.getFqm()))
			{
	
				// Integer average: duration 900 over count 3 gives 300; with a threshold of 500
				// the method is dropped.
				long avgDuration = methodCnt.getDuration() / methodCnt.getCount();

				if (avgDuration < asSettings.getAutoInstrDurationThreshold()) 
				{
					methodsToUninstrument.add(methodCnt);	
					// The flag moves the counter behind unflagged ones in later sorts of either
					// map.
					methodCnt.setMethodRemoved(true);

					if (NDAutoInstrumentation.autoInstrTraceLevel > 3)
					{
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "FQM for Flag in removing" + methodCnt.getFqm());
					}
				}
			}	
		}
	
		if(NDAutoInstrumentation. getAutoInstrTraceLevel() > 1)
		{
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "  UnInstrument Methods   " + methodsToUninstrument.size()+"----Values----"+ methodsToUninstrument.toString());
		}

		//Classes to Instrument
		performAutoInstrumentation(this, methodsToInstrument, classesToRetransform);
		
		for (Counter countobj : methodsToUninstrument)
		{
			String fqm = countobj.getFqm();
			// The fqm must hold '(' and a '.' before it, or substring throws; the part before '('
			// is used as the method key.
			fqm = fqm.substring(0,fqm.indexOf('('));
			String className = fqm.substring(0, fqm.lastIndexOf("."));
	
			autoInstrMethodList.remove(fqm);
			
			// Stamped in seconds, matching addedTimeStamp.
			countobj.setRemoveTimeStamp(System.currentTimeMillis()/1000);
			
			autoInstrMethodCounterList.remove(countobj);
			// The whole class is queued for retransformation even when only one of its methods is
			// dropped.
			classesToRetransform.add(className);
		
			if (!nonInstrumentedList.contains(countobj)) 
			{
				nonInstrumentedList.add(countobj);
			}
		}
	
		if (NDAutoInstrumentation. getAutoInstrTraceLevel() > 0 || NDSettings.ndDynamicSettings.ddTraceLevel > 0)
		{
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoInstrument - AutoInstrClassList SIZE :"+ autoInstrClassList.size());
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoInstrument - AutoInstrMethodList SIZE :"+autoInstrMethodList.size());
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoInstrument - topAutoInstrMethodList FOUND  SIZE :"+ topAutoInstrMethodList.size());
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoInstrument - nonInstrumentedList FOUND  SIZE: " + nonInstrumentedList.size());
		}

		if(NDAutoInstrumentation. getAutoInstrTraceLevel() > 1  || NDSettings.ndDynamicSettings.ddTraceLevel > 1)
		{	
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Instrumented List for the \n");
			NDListener.logBCITrace(Server.TestRunIDValue, "","", "NDAutoInstrument - AutoInstrClassList SIZE :"+ autoInstrClassList.size()+"----Values----"+ this.toString());
			NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDAutoInstrument - AutoInstrMethodList SIZE :"+ autoInstrMethodList.size()+"----Values----"+ autoInstrMethodList.toString());
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Considered Lists for the \n");
			NDListener.logBCITrace(Server.TestRunIDValue, "", "",	"NDAutoInstrument - topAutoInstrMethodList FOUND  SIZE :" + topAutoInstrMethodList.size() + "VALUES "+ topAutoInstrMethodList.toString());
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Un-Instrumented List\n");
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoInstrument - nonInstrumentedList FOUND  SIZE: "+ nonInstrumentedList.size() + "VALUES " + nonInstrumentedList.toString());
		}
		
		try 
		{
			// Runs once after all list changes; on an exception the lists keep their new state and
			// the error is logged only when BCI error logging is enabled.
			NDAutoInstrumentation.retransformClasses(classesToRetransform);
		}
		catch (Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
			{
				NDListener.logBCIError(Server.TestRunIDValue, "NDAutoInstrumenatation", "calling startAutoInstrumentation","Exception occured: ", e);
			}
		}
	}
	
	/**
	 * Copies the map values into a new list before sorting, so the sort never reorders the map;
	 * counters themselves are shared, not copied.
	 */
	public List<Counter> getCurrentTopFreqMethodList(NDAutoInstrumentCollection ndAutoInstrumentCollection) 
	{
		//need to work on making it copy on write
		List<Counter> currentTopMethods = new ArrayList<Counter>(ndAutoInstrumentCollection.autoInstrMap.values());
		
		if(NDAutoInstrumentation. getAutoInstrTraceLevel() > 1)
		{
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "  AutoInstrMap :" + ndAutoInstrumentCollection.autoInstrMap.size()+" Values :  "+ ndAutoInstrumentCollection.autoInstrMap.toString());
		}
		
		Collections.sort (currentTopMethods);

		return currentTopMethods;
	}	
	
	/**
	 * Same as getCurrentTopFreqMethodList but reads autoFlowpathInstrMap.
	 */
	public List<Counter> getCurrentFlowpathTopFreqMethodList(NDAutoInstrumentCollection ndAutoInstrumentCollection)
	{
		//need to work on making it copy on write
		List<Counter> currentTopMethods = new ArrayList<Counter>(ndAutoInstrumentCollection.autoFlowpathInstrMap.values());
		
		if(NDAutoInstrumentation. getAutoInstrTraceLevel() > 1 || NDSettings.ndDynamicSettings.ddTraceLevel >1)
		{
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "   AutoFlowpathInstrMap :" + ndAutoInstrumentCollection.autoFlowpathInstrMap.size()+" Values :  "+ ndAutoInstrumentCollection.autoFlowpathInstrMap.toString());
		}
		
		Collections.sort (currentTopMethods);

		return currentTopMethods;
	}
	
	/**
	 * Fills the given set with class names and returns that same set.
	 */
	public HashSet<String> performAutoInstrumentation(NDAutoInstrumentCollection ndAutoInstrumentCollection,List<Counter> methodsToInstrument,HashSet<String> classesToRetransform) 
	{
		if(NDAutoInstrumentation. getAutoInstrTraceLevel() > 1)
		{
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDAutoInstrument - methodsToInstrument FOUND  performAutoInstrumentation"+ methodsToInstrument.size()+"  Values :" + methodsToInstrument.toString());
		}
		
		//Methods to be Instrument
		for (int i = 0; i < methodsToInstrument.size(); i++)
		{
			Counter counterObj = methodsToInstrument.get(i);
			
			// Recorded here so the contains() check in startAutoInstrumentation skips this method
			// in later cycles.
			ndAutoInstrumentCollection.topAutoInstrMethodList.add(counterObj);
			//Transfering it to Class and Method List
			String fqm = counterObj.getFqm();
			
			// Class name is the fqm up to its last '.', e.g. "a.b.C.run" gives "a.b.C".
			String className = fqm.substring(0, fqm.lastIndexOf("."));
			
			if(NDAutoInstrumentation. getAutoInstrTraceLevel() > 4)
			{
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "FQM ADDED"+ className);
			}	
			
			ndAutoInstrumentCollection.autoInstrMethodList.add(fqm);
			ndAutoInstrumentCollection.autoInstrClassList.add(className);
			
			// Stamped in seconds when the method is picked.
			counterObj.setAddedTimeStamp(System.currentTimeMillis()/1000);
			ndAutoInstrumentCollection.autoInstrMethodCounterList.add(counterObj);
			
			//Flag the method so it sorts after the remaining candidates
			counterObj.setMethodRemoved(true);
			
			if (NDAutoInstrumentation.autoInstrTraceLevel > 3)
			{
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "FQM for Flag in adding" + counterObj.getFqm());
			}
			
			// Each picked method's class is queued once; the HashSet removes duplicates when one
			// class has several picked methods.
			classesToRetransform.add(className);
		}
	
		return classesToRetransform;
	}
	
	/**
	 * "A" lists picked method strings and "R" the dropped counters, each printed as fqm : count :
	 * duration.
	 */
	@Override
	public String toString()
	{
		return ("A " + autoInstrMethodList.toString() + "  R " + nonInstrumentedList.toString());
	}
}
