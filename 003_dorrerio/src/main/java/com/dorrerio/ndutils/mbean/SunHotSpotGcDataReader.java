package com.dorrerio.ndutils.mbean;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.util.Arrays;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * This class reads data from the Server via JMX for Sun and Hotspot JVM and provides it to NetDiagnostics GC MBeans.
 * The MBean obtains data from this class and updates its counters. This is done according to the interval provided
 * by user(Default: 10 sec)
 */
public class SunHotSpotGcDataReader extends GenericGcDataReader {

	/* Current and previous Sun Gc models. */
	private SunGcModel currSunGcModel = null;
	private SunGcModel prevSunGcModel = null;

	/* Interval at which the data is fetched */
	private long interval = 10000l;

	/* MbeanServer to be used to pull data */
	private MBeanServer mbServer = null;

	/** Class name for debugging purposes. */
	private static final String className = "SunHotSpotGcDataReader";

	/* These are young and old GC collectors for Sun JVM */
	private String youngGcCollectors[] = {"Copy","ParNew", "PS Scavenge","G1 Young Generation"};
	/**
	 * Names in these lists must match the JMX "Name" attribute exactly, including case and
	 * spacing.
	 */
	private String oldGcCollectors[] = {"MarkSweepCompact","ConcurrentMarkSweep","PS MarkSweep","G1 Mixed","G1 Old Generation"};

	private String edenSpaceMemories[] = {"PS Eden Space","Eden Space","Par Eden Space","G1 Eden Space","G1 Eden"};
	private String survivorSpaceMemories[] = {"PS Survivor Space","Survivor Space","Par Survivor Space","G1 Survivor Space","G1 Survivor"};
	private String permGenMemories[] = {"PS Perm Gen","Perm Gen","CMS Perm Gen","Metaspace","G1 Perm Gen"};
	private String tenuredGenMemories[] = {"PS Old Gen","Tenured Gen","CMS Old Gen","G1 Old Gen"};
	private String otherMemories[] = {"Code Cache"};
	
	/*In case of in case of Metaspace memory no need to calculate genarational info i.e Young, Old generation 
	 only total is needed*/
	private String metaspaceMemories[] = {"Metaspace"};
	
	/**
	 * These hold the most recent raw collection times in seconds, read in the collector pass.
	 */
	private double currentOldGCTime = 0;
	private double currentYoungGCTIme = 0;
	
	//To know from which vendor is Tihs object. It is used for checking Memory pool values
	private String jvmType;

	/**
	 * Constructor.
	 * @param currGcModel : GcModel for current run 
	 * @param jvmType : type of the JVM
	 * @param prevGcModel : GcModel for previous run
	 * @param interval : Interval in milli seconds
	 * @param mbServer : MbeanServer to be used to pull data
	 */
	public SunHotSpotGcDataReader(GenericGcModel currGcModel, String jvmType, GenericGcModel prevGcModel, long interval, MBeanServer mbServer) {
		// The models are cast to SunGcModel, so passing any other GenericGcModel type fails here
		// with a ClassCastException. prevGcModel may be null; a null value marks the first sample,
		// and in that case only raw values are stored.
		this.currSunGcModel = (SunGcModel)currGcModel;
		this.prevSunGcModel = (SunGcModel)prevGcModel;
		this.interval = interval;
		this.mbServer = mbServer;
		this.jvmType = jvmType;
	}

	//------------------------------------OVERRIDDEN METHODS---------------------------------------

	/**
	 * This method fetches data from the SUN/HOT-SPOT server via JMX
	 * and populates MBeans & model with that data.
	 */

	@Override
	public void getAndSetModelData() {

		if(NDMBeanMonitor.ndMBeanMonTraceLevel > 4)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SunHotSpotGcDataReader : getAndSetModelData called");
		try{

			// Memory pools are read first because the collector pass derives young gen and freed
			// memory from the eden, survivor and tenured values stored here. The heap read comes
			// last and receives the current model.
			getAndSetMemoryPoolData(mbServer);
			getAndSetGarbageCollectorData(mbServer);
			getAndSetHeapMemoryData(mbServer, currSunGcModel);

		}catch(Exception e){
			// Failures are logged and not rethrown, so one bad cycle does not stop the next
			// scheduled read.
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, className, "getAndSetModelData", "Exception occured", e);
		}
	}

	/**    
	 * This method fetch Memory pools data from the SUN/HOT-SPOT JVM via JMX and updates current Model
	 * 
	 * @param server : MBeanServer which is used to connect to mbeans and fetch data
	 */
	private void getAndSetMemoryPoolData(MBeanServer server) {
		if(NDMBeanMonitor.ndMBeanMonTraceLevel > 4)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SunHotSpotGcDataReader : getAndSetMemoryPoolData  called");

		try{
			ObjectName serviceRef = new ObjectName("java.lang:type=MemoryPool,*");
			Set<ObjectName> mbeans = server.queryNames(serviceRef, null);

			for(ObjectName on:mbeans){
				MBeanInfo mBeanInfo = server.getMBeanInfo(on);
				MBeanAttributeInfo mBeanAttributesArray[] = mBeanInfo.getAttributes();
				String name = server.getAttribute(on, "Name").toString();

				// Pool names are matched exactly against the lists above. A pool with a name that
				// is in none of the lists is only traced and leaves the model unchanged for this
				// sample.
				if(Arrays.asList(edenSpaceMemories).contains(name)){
					getAndSetEdenSpaceStatistics(mBeanAttributesArray,on);
				}
				//Perm gen data is read only for the SunHotSpot JVM type.
				else if(Arrays.asList(permGenMemories).contains(name) && jvmType.intern() == "SunHotSpot".intern()){
					getAndSetPermGenStatistics(mBeanAttributesArray,on);
				}else if(Arrays.asList(tenuredGenMemories).contains(name)){
					getAndSetTenuredGenStatistics(mBeanAttributesArray,on);
				}else if(Arrays.asList(survivorSpaceMemories).contains(name)){
					getAndSetSurvivorSpaceStatistics(mBeanAttributesArray,on);
				}else if(Arrays.asList(otherMemories).contains(name)){
					if(NDMBeanMonitor.ndMBeanMonTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndSetMemoryPoolData : otherMemories found, At present this is not handled." + name);
				}else if(Arrays.asList(metaspaceMemories).contains(name)){
					getAndSetMetaSpaceMemoryStatistics(mBeanAttributesArray,on);
				}
				else{
					if(NDMBeanMonitor.ndMBeanMonTraceLevel > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndSetMemoryPoolData : Other memory poolfound, At present this is not handled." + name);
				}
			}
		}catch(Exception e){
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, className, "getAndSetMemoryPoolData", "Exception occured", e);
		}
	}

	private void getAndSetMetaSpaceMemoryStatistics(MBeanAttributeInfo[] mBeanAttributesArray, ObjectName on) {

		if(NDMBeanMonitor.ndMBeanMonTraceLevel > 4)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", className +" : getAndSetMetaSpaceMemoryStatistics,Method Started, for object = "+on);
		
		try{
			CompositeData compositeData = (CompositeData) mbServer.getAttribute(on, "Usage");
			if(NDMBeanMonitor.ndMBeanMonTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", className +" : getAndSetMetaSpaceMemoryStatistics,Metaspace" +
						" data found for object = "+compositeData +" with values : " + compositeData.get("used") + " ," + compositeData.get("committed"));
			// Used and committed values are stored in KB. The percentage is computed from the
			// stored KB values, as used divided by committed.
			currSunGcModel.setMetaspaceUsedMemory(GcUtils.getValueInKB(compositeData.get("used")));
			currSunGcModel.setMetaspaceAllocatedMemory(GcUtils.getValueInKB(compositeData.get("committed")));
			currSunGcModel.setMetaspaceUsedMemoryPct(
					GcUtils.calculatePctValue(currSunGcModel.getMetaspaceUsedMemory(), currSunGcModel.getMetaspaceAllocatedMemory()));
		}catch (AttributeNotFoundException e){
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, className+" ", "getAndSetMetaSpaceMemoryStatistics ,", "Exception occured while getting attribute in composite object:",e);
		}catch(Exception e){
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, className+" ", "getAndSetMetaSpaceMemoryStatistics ,", "Exception occured while getting composite data:" +"",e);
		}
		
	}

	/**
	 * This method fetches and calculates Survivor space stats and save them in the current model
	 * for further calculations. 
	 * 
	 * @param mBeanAttributesArray : attributes for the survivor space mbean
	 * @param on : Name of the MbeanObject for which we are looking
	 */
	private void getAndSetSurvivorSpaceStatistics(MBeanAttributeInfo [] mBeanAttributesArray, ObjectName on) {

		try{
			CompositeData compositeData = (CompositeData) mbServer.getAttribute(on, "Usage");
			if(NDMBeanMonitor.ndMBeanMonTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMBeanMonitor : getAndSetSurvivorSpaceStatistics -- Survivor data found for object = "+compositeData +" with values : " + compositeData.get("used") + " ," + compositeData.get("committed"));
			currSunGcModel.setSurvivorUsedMemory(GcUtils.getValueInKB(compositeData.get("used")));
			currSunGcModel.setSurvivorAllocatedMemory(GcUtils.getValueInKB(compositeData.get("committed")));
			currSunGcModel.setSurvivorUsedMemoryPct(
					GcUtils.calculatePctValue(currSunGcModel.getSurvivorUsedMemory(), currSunGcModel.getSurvivorAllocatedMemory()));
		} catch (AttributeNotFoundException e){
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDMBeanMonitor", "getAndSetSurvivorSpaceStatistics", "Exception occured in getting attribute ",e);
		} catch (Exception e){
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, className, "getAndSetSurvivorSpaceStatistics", "Exception occured",e);
		}
	}


	private void getAndSetTenuredGenStatistics(MBeanAttributeInfo [] mBeanAttributesArray, ObjectName on) {

		try{
			CompositeData compositeData = (CompositeData) mbServer.getAttribute(on, "Usage");
			if(NDMBeanMonitor.ndMBeanMonTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMBeanMonitor : getAndSetTenuredGenStatistics Tenured data found for object = "+compositeData +" with values : " + compositeData.get("used") + " ," + compositeData.get("committed"));

			currSunGcModel.setTenuredGenUsedMemory(GcUtils.getValueInKB(compositeData.get("used")));
			currSunGcModel.setTenuredGenAllocatedMemory(GcUtils.getValueInKB(compositeData.get("committed")));
			currSunGcModel.setTenuredGenUsedMemoryPct(
					GcUtils.calculatePctValue(currSunGcModel.getTenuredGenUsedMemory(), currSunGcModel.getTenuredGenAllocatedMemory()));
		} catch (AttributeNotFoundException e){
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDMBeanMonitor", "getAndSetTenuredGenStatistics", "Exception occured in getting attribute ",e);
		} catch (Exception e){
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, className, "getAndSetTenuredGenStatistics", "Exception occured",e);
		}
	}

	private void getAndSetPermGenStatistics(MBeanAttributeInfo [] mBeanAttributesArray, ObjectName on) {

		try{
			CompositeData compositeData = (CompositeData) mbServer.getAttribute(on, "Usage");
			if(NDMBeanMonitor.ndMBeanMonTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMBeanMonitor : getAndSetPermGenStatistics Perm data found for object = "+compositeData +" with values : " + compositeData.get("used") + " ," + compositeData.get("committed"));

			//Values are converted to KB.
			currSunGcModel.setPermGenUsedMemory(GcUtils.getValueInKB(compositeData.get("used")));
			currSunGcModel.setPermGenAllocatedMemory(GcUtils.getValueInKB(compositeData.get("committed")));
			currSunGcModel.setPermGenUsedMemoryPct(
					GcUtils.calculatePctValue(currSunGcModel.getPermGenUsedMemory(), currSunGcModel.getPermGenAllocatedMemory()));
		} catch (AttributeNotFoundException e){
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDMBeanMonitor", "getAndSetPermGenStatistics", "Exception occured in getting attribute ",e);
		} catch (Exception e){
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, className, "getAndSetPermGenStatistics", "Exception occured",e);
		}
	}

	/**
	 * This method fetches and calculates Eden space stats and save them in eden space model for current model
	 * for further calculations. 
	 * 
	 * @param mBeanAttributesArray : attributes for the eden space mbean
	 * @param on : Name of the MbeanObject for which we are looking
	 * @throws Exception 
	 */
	private void getAndSetEdenSpaceStatistics( MBeanAttributeInfo [] mBeanAttributesArray, ObjectName on) throws Exception {
		try{

			CompositeData compositeData = (CompositeData) mbServer.getAttribute(on, "Usage");
			if(NDMBeanMonitor.ndMBeanMonTraceLevel > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMBeanMonitor :getAndSetEdenSpaceStatistics  :Eden data found for object = "+compositeData +" with values : " + compositeData.get("used") + " ," + compositeData.get("committed"));

			currSunGcModel.setEdenSpaceUsedMemory(GcUtils.getValueInKB(compositeData.get("used")));
			currSunGcModel.setEdenSpaceAllocatedMemory(GcUtils.getValueInKB(compositeData.get("committed")));
			currSunGcModel.setEdenSpaceUsedMemoryPct(
					GcUtils.calculatePctValue(currSunGcModel.getEdenSpaceUsedMemory(), currSunGcModel.getEdenSpaceAllocatedMemory()));
		}catch (AttributeNotFoundException e){
			// Errors here are logged only when the error log level is above 1, which is stricter
			// than the other pool readers that log above 0.
			if(NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, className, "getAndSetEdenSpaceStatistics", "Exception occured in setting attribute", e);
		} catch (Exception e){
			if(NDSys.getEnableBCIErrorlog() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, className, "getAndSetEdenSpaceStatistics", "Exception occured",e);
		}
	}

	/**    
	 * This method fetch Garbage Collector stats from the SunHotSpot  JVM via JMX and updates current Model.
	 * Major collectors for SunHotSpot JVM are identified and their time and counts are collected and saved in model.
	 * 
	 * @param server : MBeanServer which is used to connect to mbeans and fetch data
	 * @throws Exception 
	 * 
	 */


	public void getAndSetGarbageCollectorData(MBeanServer server) throws Exception { 

		if(NDMBeanMonitor.ndMBeanMonTraceLevel > 4)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMBeanMonitor :getAndSetGarbageCollectorData  called");

		try {
			ObjectName serviceRef = new ObjectName("java.lang:type=GarbageCollector,*");
			Set<ObjectName> mbeans = server.queryNames(serviceRef, null);

			/* Iterate over mbeans*/
			for(ObjectName on:mbeans){
				/* In case of this is young GC */
				if(Arrays.asList(youngGcCollectors).contains(mbServer.getAttribute(on, "Name"))){
					try{
						// If more than one listed young collector is present, the one iterated
						// last overwrites the earlier values.
						long youngCollectionCount = GcUtils.getLongValueFromObject(mbServer.getAttribute(on, "CollectionCount"));
						currSunGcModel.setYoungCollectionCountFromMBean(youngCollectionCount);
						if(NDMBeanMonitor.ndMBeanMonTraceLevel > 3)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndSetGarbageCollectorData : young GC Count ,and collector is : " + mbServer.getAttribute(on, "Name") + " Count Found " + youngCollectionCount);
						
						long youngCollectionTime = GcUtils.getLongValueFromObject(mbServer.getAttribute(on, "CollectionTime"));
						double collectionTimeInSec = convertTimeInMillisToSec(GcUtils.getLongValueFromObject(mbServer.getAttribute(on, "CollectionTime")));
						if(NDMBeanMonitor.ndMBeanMonTraceLevel > 3)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndSetGarbageCollectorData : young GC Time ,and collector is : " + mbServer.getAttribute(on, "Name") + " Time Found " + collectionTimeInSec);
						// When the collection count has not grown since the previous sample, the
						// previous model's time is carried forward instead of the newly read time.
						// So a time change with no new collection never shows up as time taken in
						// this interval. On the first sample there is no previous model, and the
						// raw time is stored as the baseline.
						if(prevSunGcModel != null){
							/* If in case of there is increase in count from last count we take new one otherwise old value */ 
							if(youngCollectionCount > prevSunGcModel.getYoungCollectionCountFromMBean() ){
								// currentYoungGCTIme keeps the latest raw time in seconds in both
								// branches. Only the value saved to the model differs between
								// them.
								currentYoungGCTIme = collectionTimeInSec;
								currSunGcModel.setYoungCollectionTimeFromMBean(currentYoungGCTIme);
							}else{
								currentYoungGCTIme = collectionTimeInSec;
								currSunGcModel.setYoungCollectionTimeFromMBean(prevSunGcModel.getYoungCollectionTimeFromMBean());
							}
						}else{
							currSunGcModel.setYoungCollectionTimeFromMBean(collectionTimeInSec);
						}
					}catch(AttributeNotFoundException e){
						if(NDSys.getEnableBCIErrorlog() > 0)
							NDListener.logBCIError(Server.TestRunIDValue, "NDMBeanMonitor", "getAndSetGarbageCollectorData :","Exception occured while getting attribute", e);
					}
				}
				/* If in case of Old GC */
				else if(Arrays.asList(oldGcCollectors).contains(mbServer.getAttribute(on, "Name"))){
					try{
						long oldCollectionCount = GcUtils.getLongValueFromObject(mbServer.getAttribute(on, "CollectionCount"));
						if(NDMBeanMonitor.ndMBeanMonTraceLevel > 3)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndSetGarbageCollectorData : Old GC count ,and collector is : " + mbServer.getAttribute(on, "Name") + " Count Found " + oldCollectionCount);
						currSunGcModel.setOldCollectionCountFromMBean(oldCollectionCount);
						
						//Need to convert this to sec to calculate avg time
						double collectionTimeInSec = convertTimeInMillisToSec(GcUtils.getLongValueFromObject(mbServer.getAttribute(on, "CollectionTime")));
						if(NDMBeanMonitor.ndMBeanMonTraceLevel > 3)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndSetGarbageCollectorData : Old GC Time ,and collector is : " + mbServer.getAttribute(on, "Name") + " Time Found " + collectionTimeInSec);
						// This follows the same rule as the young collector. If the old collection
						// count did not grow, the previous old collection time is copied forward,
						// so the time delta computed later is zero.
						if(prevSunGcModel != null){
							/* If in case of there is increase in count from last count we take new one otherwise old value */ 
							if(oldCollectionCount > prevSunGcModel.getOldCollectionCountFromMBean() ){
								currentOldGCTime = collectionTimeInSec;
								currSunGcModel.setOldCollectionTimeFromMBean(currentOldGCTime);
							}else{
								currentOldGCTime = collectionTimeInSec;
								currSunGcModel.setOldCollectionTimeFromMBean(prevSunGcModel.getOldCollectionTimeFromMBean());
							}
						}else{
							currSunGcModel.setOldCollectionTimeFromMBean(collectionTimeInSec);
						}	
					}catch(AttributeNotFoundException e){
						if(NDSys.getEnableBCIErrorlog() > 0)
							NDListener.logBCIError(Server.TestRunIDValue, className, "getAndSetGarbageCollectorData : Attribute not found" ,"Exception occurred", e);
					}
				}else{
					if(NDMBeanMonitor.ndMBeanMonTraceLevel > 2)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getAndSetGarbageCollectorData : Unknown GC found ,and collector is : " + mbServer.getAttribute(on, "Name"));
				}
			}
			/* setting gc calculated details*/
			setCalculatedGarbageCollectorDetails();
			/* Calculating memory details */
			setGarbageCollectorMemoryData();

		}catch(Exception e){
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, className, "getAndSetGarbageCollectorData", "Exception occurred :",e);	
		}

	}

	/**
	 * This method takes the garbage collector stats from the model and calculates young gen and old gen memory stats 
	 * and saves them again to the model
	 * @throws Exception 
	 */
	private void setGarbageCollectorMemoryData() throws Exception {
		try{
			//YOUNG gen
			currSunGcModel.setYoungGenUsedMemory(currSunGcModel.getEdenSpaceUsedMemory() + currSunGcModel.getSurvivorUsedMemory());
			currSunGcModel.setYoungGenAllocatedMemory(currSunGcModel.getEdenSpaceAllocatedMemory() + currSunGcModel.getSurvivorAllocatedMemory());
			currSunGcModel.setYoungGenUsedMemoryPct(
					GcUtils.calculatePctValue(currSunGcModel.getYoungGenUsedMemory(),currSunGcModel.getYoungGenAllocatedMemory()));

			//Cumulative data
			if(prevSunGcModel !=null){
				// Freed memory is the drop in used memory since the previous sample, in KB. For
				// example, young gen usage falling from 5000 KB to 1200 KB counts 3800 KB freed.
				// If usage rose, the value is passed through getPositiveDifferenceValue and is not
				// subtracted as a negative number.
				currSunGcModel.setFreedMemoryByYoungGc(GcUtils.getPositiveDifferenceValue(prevSunGcModel.getYoungGenUsedMemory()
						, currSunGcModel.getYoungGenUsedMemory()));
				currSunGcModel.setFreedMemoryByOldGc(GcUtils.getPositiveDifferenceValue(prevSunGcModel.getTenuredGenUsedMemory()
						, currSunGcModel.getTenuredGenUsedMemory()));
				currSunGcModel.setTotalFreedMemory(currSunGcModel.getFreedMemoryByOldGc() + currSunGcModel.getFreedMemoryByYoungGc());
				currSunGcModel.setCumulativeFreedMemoryByOldGc(prevSunGcModel.getCumulativeFreedMemoryByOldGc() 
						+ currSunGcModel.getFreedMemoryByOldGc());
				currSunGcModel.setCumulativeFreedMemoryByYoungGc(prevSunGcModel.getCumulativeFreedMemoryByYoungGc() 
						+ currSunGcModel.getFreedMemoryByYoungGc());
				currSunGcModel.setCumulativeTotalFreedMemory(prevSunGcModel.getCumulativeTotalFreedMemory() 
						+ currSunGcModel.getTotalFreedMemory());
				// This is the average freed per collection over the whole run. The cumulative
				// number of GCs comes from setCalculatedGarbageCollectorDetails, which has already
				// run in this cycle.
				currSunGcModel.setCumulativeAverageFreedMemory(GcUtils.calculateAvgValue(currSunGcModel.getCumulativeTotalFreedMemory(), currSunGcModel.getCumulativeNumberOfGc()));
			}
		}catch(Exception e){
			// The exception is rethrown so that the caller's handler logs the failure. This also
			// skips any memory values that were not yet set in this cycle.
			throw e;
		}	
	}

	/**
	 * This method takes the garbage collector stats from the model and calculates required details and saves them in the model
	 * 
	 */
	private void setCalculatedGarbageCollectorDetails() {

		try{
			if(NDMBeanMonitor.ndMBeanMonTraceLevel > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setCalculatedGarbageCollectorDetails called");
			/* Setting cumulative interval*/
			currSunGcModel.setCumulativeInterval(interval);
			// Every delta, cumulative and average value below needs a previous sample. On the
			// first run only the raw MBean values and the cumulative interval are set.
			if(prevSunGcModel != null){
				if(NDMBeanMonitor.ndMBeanMonTraceLevel > 4)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setCalculatedGarbageCollectorDetails , prevSunGcModel is not null");
				if(NDMBeanMonitor.ndMBeanMonTraceLevel > 2)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setCalculatedGarbageCollectorDetails: Printing models before calculations : "
							+"previous model data = "+prevSunGcModel.toString()+"\n"+
							"current model data = "+currSunGcModel.toString());

				// These are per-interval counts taken as deltas from the cumulative MBean
				// counters. For example, a previous count of 40 and a current count of 43 give 3
				// collections in this interval. A counter that went down is passed through
				// getPositiveDifferenceValue rather than being subtracted directly.
				currSunGcModel.setNumberOfOldGc(GcUtils.getPositiveDifferenceValue(currSunGcModel.getOldCollectionCountFromMBean(), prevSunGcModel.getOldCollectionCountFromMBean()));
				currSunGcModel.setNumberOfYoungGc(GcUtils.getPositiveDifferenceValue(currSunGcModel.getYoungCollectionCountFromMBean(), prevSunGcModel.getYoungCollectionCountFromMBean()));
				currSunGcModel.setTotalNumberOfGc(currSunGcModel.getNumberOfOldGc() + currSunGcModel.getNumberOfYoungGc());
				currSunGcModel.setCumulativeNumberOfOldGc(currSunGcModel.getNumberOfOldGc() + prevSunGcModel.getCumulativeNumberOfOldGc());
				currSunGcModel.setCumulativeNumberOfYoungGc(currSunGcModel.getNumberOfYoungGc() + prevSunGcModel.getCumulativeNumberOfYoungGc());
				currSunGcModel.setCumulativeNumberOfGc(currSunGcModel.getTotalNumberOfGc() + prevSunGcModel.getCumulativeNumberOfGc());

				// Times here are in seconds, because the collector values were divided by 1000
				// when read. With a previous time of 1.2 s and a current time of 1.5 s, the young
				// collector took 0.3 s in this interval.
				currSunGcModel.setTimeTakenByOldGc(GcUtils.getPositiveDifferenceValue(currSunGcModel.getOldCollectionTimeFromMBean(), prevSunGcModel.getOldCollectionTimeFromMBean()));
				currSunGcModel.setTimeTakenByYoungGc(GcUtils.getPositiveDifferenceValue(currSunGcModel.getYoungCollectionTimeFromMBean(), prevSunGcModel.getYoungCollectionTimeFromMBean()));
				currSunGcModel.setTimeTakenByGc( currSunGcModel.getTimeTakenByYoungGc() + currSunGcModel.getTimeTakenByOldGc());
				currSunGcModel.setCumulativeTimeTakenByOldGc(currSunGcModel.getTimeTakenByOldGc() + prevSunGcModel.getCumulativeTimeTakenByOldGc());
				currSunGcModel.setCumulativeTimeTakenByYoungGc(currSunGcModel.getTimeTakenByYoungGc() + prevSunGcModel.getCumulativeTimeTakenByYoungGc());
				currSunGcModel.setCumulativeTimeTakenByGc(currSunGcModel.getTimeTakenByGc() + prevSunGcModel.getCumulativeTimeTakenByGc());
				// The cumulative interval grows by the configured interval on each call,
				// regardless of how much time actually passed between samples.
				currSunGcModel.setCumulativeInterval(interval + prevSunGcModel.getCumulativeInterval());

				currSunGcModel.setAverageTimePerOldGc(GcUtils.calculateAvgValue(currSunGcModel.getTimeTakenByOldGc(), currSunGcModel.getNumberOfOldGc()));
				// calculateAvgValue is given the count as the divisor. An interval with zero
				// collections is passed through to it rather than divided here.
				currSunGcModel.setAverageTimePerYoungGc(GcUtils.calculateAvgValue(currSunGcModel.getTimeTakenByYoungGc(), currSunGcModel.getNumberOfYoungGc()));
				currSunGcModel.setAverageTimePerGc(GcUtils.calculateAvgValue(currSunGcModel.getTimeTakenByGc(), currSunGcModel.getTotalNumberOfGc()));

				//Calculate time which is spent on GC
				double timeTakenByGcInMs = currSunGcModel.getTimeTakenByGc() *1000.0 ;
				double cumulativeTimeTakenByGcInMs = currSunGcModel.getCumulativeTimeTakenByGc() * 1000.0;
				currSunGcModel.setAverageUsedTimeInPct(GcUtils.calculatePctValue(timeTakenByGcInMs, interval));

				// The cumulative share divides all GC time since the first sample with a previous
				// model by the summed intervals. For example, 1.5 s of GC over 60000 ms gives
				// 2.5%.
				currSunGcModel.setCumulativeUsedTimeInPct(GcUtils.calculatePctValue(cumulativeTimeTakenByGcInMs, currSunGcModel.getCumulativeInterval()));
				if(NDMBeanMonitor.ndMBeanMonTraceLevel > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setCalculatedGarbageCollectorDetails: Printing models after calculations : "
							+"previous model data = "+prevSunGcModel.toString()+"\n"+
							"current model data = "+currSunGcModel.toString());
			}
		}catch(Exception e){
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, className, "setCalculatedGarbageCollectorDetails", "Exception occured " ,e);
		}
	}


	//-------------------------------------HELPER METHODS------------------------------------------

	/**
	 * Method to convert time in milli seconds unit to seconds unit. 
	 * @param timeInMillis -> time in milliseconds
	 * @return time in seconds
	 */
	private double convertTimeInMillisToSec(long timeInMillis) {

		double returnValue = 0.0;
		// Dividing by 1000.0 keeps the fraction. For example, 1500 ms gives 1.5 s, not 1 s.
		returnValue = timeInMillis / 1000.0;
		return returnValue;
	}
}
