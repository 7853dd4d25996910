/*
 * Collects attribute values from MBeans over a JMX connection and groups them by vector name for
 * one configured monitor. processMonitor calls fetchMbeanAttributeValue, which clears dataMap and
 * then handles each configured bean pattern in turn. For each pattern it queries the matching
 * object names, optionally narrowed by a numeric query from checkForVectorFilter, and drops names
 * that checkForObjectFilter rejects. Each remaining name is labelled through
 * generateVectorNameAndDataVO and posNegVectorFilter, and its configured attributes are read into
 * a DataVO list stored under that label. handleMergeVectors can afterwards fold every list in
 * dataMap into one sorted list under a single vector name and give it an id. monitorObj must be
 * set before processMonitor runs, and posNegfilter is shared state that each bean iteration
 * overwrites before posNegVectorFilter reads it.
 */
package com.dorrerio.commons.monitors.jmxmon.monitors;

import com.dorrerio.commons.monitors.jmxmon.model.DataVO;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor.Mbeans.Beans;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor.Mbeans.Beans.Attribute;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor.Mbeans.Beans.Filters;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor.Mbeans.Beans.ObjFilters;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor.Mbeans.Beans.ObjFilters.Filter;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor.Mbeans.Beans.VecFilters;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor.Mbeans.Beans.Vectors;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor.Mbeans.Beans.Vectors.Property;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor.Vector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.openmbean.CompositeData;

public class CMBeanMonitor {
	/**
	 * Vector name to DataVO list for the latest fetch; cleared at the start of each
	 * fetchMbeanAttributeValue call and replaced with a single entry by handleMergeVectors.
	 */
	public ConcurrentHashMap<String, List<DataVO>> dataMap;
	/**
	 * Ids keyed by a merged vector's default string; this class only adds an id when the key is
	 * absent, so a key keeps its first id.
	 */
	public HashMap<String, Integer> vectorToIDMap;
	public Monitor monitorObj;
	public boolean isEnabled = false;

	/**
	 * Id source for vectorToIDMap; incrementAndGet makes the first id handed out 1.
	 */
	AtomicInteger veAtomicInteger = new AtomicInteger(0);

	public String className = "CMBeanMonitor";

	CMbeanMonitorManager cMbeanMonitorManagerObj = null;
	MBeanServerConnection server = null;
	private MonitorLogger logger = null;

	/**
	 * Attribute type strings, as reported by MBeanAttributeInfo.getType, whose values
	 * fetchMbeanAttributeValue parses as double.
	 */
	private Set<String> wrapperClassSet;
	/**
	 * Set to true once any dynamic vector name is built; nothing in this class sets it back to
	 * false.
	 */
	public boolean isDynamic = false;

	/**
	 * Positive/negative filter of the bean currently being processed; fetchMbeanAttributeValue
	 * reassigns it per bean so posNegVectorFilter applies that bean's filter.
	 */
	Filters posNegfilter;

	/**
	 * Initial capacities are 1000 for dataMap and 100 for vectorToIDMap; monitorObj stays null
	 * until setMonitorObj is called.
	 */
	public CMBeanMonitor(MBeanServerConnection server, MonitorLogger logger,
			HashSet<String> wrapperClassSet) {
		this.wrapperClassSet = wrapperClassSet;
		this.server = server;
		this.logger = logger;
		dataMap = new ConcurrentHashMap<String, List<DataVO>>(1000);
		vectorToIDMap = new HashMap<String, Integer>(100);

	}

	public MBeanServerConnection getServer() {
		return server;
	}

	public void setServer(MBeanServerConnection server) {
		this.server = server;
	}

	public ConcurrentHashMap<String, List<DataVO>> getDataMap() {
		return dataMap;
	}

	public void setDataMap(ConcurrentHashMap<String, List<DataVO>> dataMap) {
		this.dataMap = dataMap;
	}

	public Monitor getMonitorObj() {
		return monitorObj;
	}

	public void setMonitorObj(Monitor monitorObj) {
		this.monitorObj = monitorObj;
	}

	/**
	 * Runs one fetch for monitorObj on the stored server. A false result is logged here, and
	 * exceptions are logged and rethrown unchanged; fetchMbeanAttributeValue as shown either
	 * returns true or throws.
	 */
	public boolean processMonitor(StringBuilder errBuilder) throws Exception {
		try {
			if (fetchMbeanAttributeValue(monitorObj, server, errBuilder)) {
				return true;
			} else {
				logger.logMbeanError(className, "processMonitor", "Error in capturing Mbeans.");
				return false;
			}
		} catch (Exception ex) {
			logger.logMbeanError("CMonitorManager", "processMonitor", "Exception in process Monitor", ex);
			throw ex;
		}
	}

	/**
	 * Carries its own message field, so getMessage returns exactly the text given to the
	 * constructor, or null for the no-argument constructor.
	 */
	public class MonitorExecutionException extends Exception {
		private static final long serialVersionUID = 1L;
		private String message;

		public MonitorExecutionException() {
		}

		public MonitorExecutionException(String msg) {
			message = msg;
		}

		@Override
		public String getMessage() {
			return message;
		}
	}

	/**
	 * Builds the vector name for one matched MBean. A "fixed" type (any case) uses the default
	 * string as is. A "dynamic" type (any case) joins the object name's key property values.
	 * Returns null if any exception occurs.
	 */
	public String generateVectorNameAndDataVO(ObjectName on, Vectors vectors)
			throws MonitorExecutionException, Exception {

		try {
			if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, " generateVectorNameAndDataVO ", " calling generateVectorNameAndDataVO " + vectors.getType());

			StringBuilder vectorName = new StringBuilder();

			if (vectors.getType().trim().equalsIgnoreCase("fixed")) {
				vectorName.append(vectors.getDefString());
			} else if (vectors.getType().trim().equalsIgnoreCase("dynamic")) {
				isDynamic = true;
				
				String propertyName = null;

				List<Property> vecpropList = vectors.getProperty();

				// This exception is caught by this method's own catch and turned into a null name,
				// and fetchMbeanAttributeValue then skips the MBean.
				if (null == vecpropList || vecpropList.isEmpty()) {
					throw new MonitorExecutionException(
							"Vectors properties for dynamic vectors is not configured properly ");
				}
				// Sorts the configured list in place using Property's own ordering, so key values
				// appear in that order in the name rather than in configuration order.
				Collections.sort(vecpropList);
				String vecPrefix = vectors.getPrefix();
				// A null, empty or NA prefix (any case) is left out; otherwise the name starts
				// with the prefix followed by the separator.
				if (vecPrefix != null && !vecPrefix.equals("") && !vecPrefix.equalsIgnoreCase("NA")){
					
					if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "generateVectorNameAndDataVO", "VecPrefix is not null: Vector Prefix = "+vecPrefix);
					vectorName.append(vectors.getPrefix());
					vectorName.append(vectors.getSeparator());
				}
				// Marks where the property part begins, so the first value gets no leading
				// separator even after a prefix. Example: prefix app, separator _, key values web
				// and 8080 give app_web_8080.
				int propStart = vectorName.length();
				for (int i = 0; i < vecpropList.size(); i++) {
					Property pobj = vecpropList.get(i);

					if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "generateVectorNameAndDataVO", " Vector propertykey :" + pobj.getName());
					// A key missing from the object name yields null here, and that property then
					// adds nothing below, not even a separator.
					propertyName = on.getKeyProperty(pobj.getName().toString());
					if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "generateVectorNameAndDataVO", "VecReplaceSymbol = "+monitorObj.getVector().getVecReplaceSymbols()+", Property name = "+propertyName);
					// Strip the configured replace symbols out of the property value
					if (propertyName != null && monitorObj.getVector().getVecReplaceSymbols() != null && !monitorObj.getVector().getVecReplaceSymbols().equals("")) {
						// Every character of the replace-symbols string acts as a delimiter, and
						// the tokens are joined back without them. Example: value a/b:c with
						// symbols /: becomes abc. A value made only of delimiter characters has
						// zero tokens and is kept unchanged.
						StringTokenizer strToken = new StringTokenizer(propertyName, monitorObj.getVector().getVecReplaceSymbols());
						int count = strToken.countTokens();
						if (count > 0) {
							StringBuilder tempVectorName = new StringBuilder();
							while (strToken.hasMoreElements()) {
								for(int index = 0; index < count; index++) {
									if(index == 0)
										tempVectorName.append(strToken.nextToken());
									else
										tempVectorName.append(strToken.nextToken());
								}
							}
							propertyName = tempVectorName.toString();
						}
					}

					if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "generateVectorNameAndDataVO", "Vector property value :" + propertyName);

					// Null or empty values are skipped, so a name where no key matched is just
					// prefix plus separator, or empty when there is no prefix.
					if (null != propertyName && !propertyName.isEmpty()) {

						if (vectorName.length() == propStart) {
							vectorName.append(propertyName);
						} else {
							vectorName.append(vectors.getSeparator()).append(propertyName);

						}
					}
				}

			} else {
				// An unknown type only logs, and the empty name is still returned to the caller.
				logger.logMbeanError(className, "generateVectorNameAndDataVO", "no vectors ");
			}

			if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "generateVectorNameAndDataVO", "VectorName generated :" + vectorName);
			return vectorName.toString();

		} catch (Exception e) {
			logger.logMbeanError(className, "generateVectorNameAndDataVO",
					"Exception in generating vector Name for Mbean", e);
			return null;
		}
	}

	/**
	 * Returns true as soon as any filter matches, so the filters are OR-ed together. For each
	 * keyed filter the value is first read as an MBean attribute via toString, falling back to the
	 * object name's key property of the same name only if that read fails. A null name, no match,
	 * a null filter list or any exception gives false, which makes the caller skip the MBean.
	 */
	public boolean checkForObjectFilter(MBeanServerConnection server, ObjectName on, ObjFilters objFilter)
			throws MonitorExecutionException, Exception {
		try {

			if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "checkForObjectFilter", "calling filters");

			if (null != on) {
				List<Filter> propFilterList = objFilter.getFilter();

				if (null != propFilterList && propFilterList.size() >= 0) {
					for (Filter filter : propFilterList) {

						if (null != filter && filter.key != null) {
							String propKey = filter.getKey().trim();
							List<String> propValues = filter.getValue();
							if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "checkForObjectFilter ", "Using Object Filter where key :  "+propKey+"  Values :  " + propValues.toString());

							String valfromMbean = null;
							try {
								// A null attribute value makes toString throw, which also lands in
								// the fallback to the key property.
								valfromMbean = server.getAttribute(on, propKey).toString();
							} catch (Exception e) {
								logger.logMbeanError(className, "checkForObjectFilter", "Exception in (getAttribute api) for object filter", e);
								valfromMbean = null;
							}
							if (valfromMbean == null) {
								valfromMbean = on.getKeyProperty(propKey);
							}
							if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "checkForObjectFilter ", "Object propkey "+propKey+"  valfromMbean :" +valfromMbean);

							// Matching is exact and case-sensitive through List.contains; a null
							// value matches only if the list itself holds null.
							if (propValues.contains(valfromMbean)) {
								
								if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "checkForObjectFilter", " Returning true for property name :" + valfromMbean + " from set of prop values " + propValues.toString());
								
								return true;
							}
						}
					}
					return false;
				} else {
					// Reached when the filter list is null; the catch below logs it and the method
					// returns false.
					throw new MonitorExecutionException("Obj Filters are not configured correctly.");
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.logMbeanError(className, "checkForObjectFilter", "Exception in checkForObjectFilter block", e);
		}
		return false;
	}

	/**
	 * Returns true once all beans are processed, otherwise throws. A pattern that matches no MBean
	 * does not fail the run; it is only recorded in errBuilder.
	 */
	public boolean fetchMbeanAttributeValue(Monitor mobj, MBeanServerConnection server, StringBuilder errBuilder) throws Exception {
		try {
			String vectorName = null;
			if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue", " for monitorName : " + mobj.getMonitorName());
			List<Beans> mbeanList = mobj.getMbeans().getBeans();

			Vector monitorVector = mobj.getVector();
			// Clearing first keeps only this run's values; if the run throws partway, dataMap
			// keeps whatever was stored before the throw.
			dataMap.clear();

			if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue", " MbeanList from Monitor Object " + (null == mbeanList ? "null" : String.valueOf(mbeanList.size())) +"\n And DataMap Size after clearing : " + dataMap.size());

			if (null == mbeanList || mbeanList.size() == 0) {
				throw new MonitorExecutionException(
						"Configured Mbean size is null for zero , hence stopping monitoring");
			}

			boolean isContinue = false;
			
			for (Beans beanObj : mbeanList) {

				// A malformed pattern throws here, which ends the whole run through the generic
				// catch.
				ObjectName nameObj = new ObjectName(beanObj.getObjectNamePattern());

				if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "ObjectName for Mbean " + nameObj.toString());

				ObjFilters objFilter = beanObj.getObjFilters();
				VecFilters vecFilter = beanObj.getVecFilters();
				// Must be assigned before posNegVectorFilter runs for this bean's MBeans, since
				// that method reads the field rather than a parameter.
				posNegfilter = beanObj.getFilters();
				Vectors beanVector = beanObj.getVectors();

				if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "VecFilter is " + vecFilter);

				QueryExp queryExp = null;
				if (null != vecFilter) {
					// A null query from checkForVectorFilter means no narrowing, so queryNames
					// returns every name matching the pattern.
					queryExp = checkForVectorFilter(beanObj, vecFilter);

				}
				if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "Query Expression is " + queryExp);
				  
				Set<ObjectName> mbeans = server.queryNames(nameObj, queryExp);

				if (null != mbeans && mbeans.size() > 0) {
					if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "Set of objects after query, Size :" + mbeans.size() + mbeans.toString());
					
					for (ObjectName on : mbeans) {

						if (null != objFilter) {
							isContinue = checkForObjectFilter(server, on,
									objFilter);
							if (!isContinue) {
								if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "Filtering current Mbean " + on.toString());
								
								continue;
							}
						}

						// With per-bean vectors, a null name from generation or filtering skips
						// the MBean. Without them every MBean of this bean uses the monitor-level
						// default string, so their values collect under one key.
						if(beanVector!= null) {
							vectorName = generateVectorNameAndDataVO(on, beanVector);
							vectorName = posNegVectorFilter(vectorName);
							
							if (vectorName == null) {
								continue;
							}
						}else {
							if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, " fetchMbeanAttributeValue", "Using Monitor Specific Vector Name");
							vectorName = monitorVector.defString;
						}
						MBeanInfo mBeanInfo = server.getMBeanInfo(on);

						if (null == mBeanInfo) {
							throw new MonitorExecutionException(
									"MBeanInfo from Server is found null");
						}

						MBeanAttributeInfo[] mBeanAttributesArray = mBeanInfo.getAttributes();
						List<DataVO> dataVoObjList = new ArrayList<DataVO>();

						// Store attribute name and attribute object i.e MBeanAttributeInfo in a HashMap to easily find MBeanAttributeInfo object using attribute Name from configuration 
						Map<String ,MBeanAttributeInfo> mBeanAttMap = new HashMap<String, MBeanAttributeInfo> ();
						for(MBeanAttributeInfo attObj : mBeanAttributesArray) {
							String attrName = attObj.getName().trim();
							mBeanAttMap.put(attrName, attObj);
						}
						
						List<Attribute> configAttrList = beanObj.getAttribute();

						if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "configAttrList list size :  " + configAttrList.size() + " values "+configAttrList.toString());

						if (null != configAttrList && configAttrList.size() >= 0) {
							// Builds one DataVO per configured attribute, in configuration order.
							// Values that cannot be read or converted become the string NaN, so
							// the list still has an entry for every configured attribute.
							for (Attribute attObj : configAttrList) {
								String attrName = attObj.getName().trim();
								int type = attObj.getType();
								String name = attObj.getName();
								int index = attObj.getIndex();
								
								DataVO dataVo = new DataVO(name , type, index);

								// Type 2 attributes start at 0. If the MBean exposes an attribute
								// of that name the read below replaces the 0; if not, it becomes
								// NaN.
								if (attObj.getType() == 2) {
									if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "setting derived attribute"+ attObj.getName());
									dataVo.setValue("0");
								}
								try {
									// Lookup uses the trimmed configured name, while the DataVO
									// keeps the name as configured.
									MBeanAttributeInfo mBeanAttrObj = mBeanAttMap.get(attrName);
									if (null != mBeanAttrObj) {
										String mBeanAttrObjDataType = mBeanAttrObj.getType().trim();
										Object value = null;
										if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "  Datatype for Attribute  "+attrName+" is "+mBeanAttrObjDataType);
										
										// Type strings are compared whole and case-insensitively,
										// so long matches here while java.lang.Long falls through
										// to the later branches. Each value is read again with
										// getAttribute and parsed from its toString form; a parse
										// failure lands in the catch below and stores NaN.
										if (mBeanAttrObjDataType.equalsIgnoreCase("LONG")) {
											value = Long.parseLong(server.getAttribute(on, attrName).toString());
											if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Normal long attr :"+attrName +":" + value.toString());
											dataVo.setValue(value);
										} else if (mBeanAttrObjDataType.equalsIgnoreCase("int")) {
											value = Integer.parseInt(server.getAttribute(on, attrName).toString());
											if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Normal integer attr :"+attrName +":" + value.toString());
											dataVo.setValue(value);
										} else if (mBeanAttrObjDataType.equalsIgnoreCase("float")) {
											value = Float.parseFloat(server.getAttribute(on, attrName).toString());
											if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Normal float attr :"+attrName +":" + value.toString());
											dataVo.setValue(value);
										} else if (mBeanAttrObjDataType.equalsIgnoreCase("DOUBLE")) {
											value = Double.parseDouble(server.getAttribute(on, attrName).toString());
											if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Normal Double attr :"+attrName +":" + value.toString());
											dataVo.setValue(value);
										} else if (mBeanAttrObjDataType.equalsIgnoreCase("BOOLEAN")) {
											// Booleans are stored as integers: true in any case
											// gives 1, anything else gives 0.
											String bolValue = server.getAttribute(on, attrName).toString();
											if (bolValue.equalsIgnoreCase("true")) {
												value = 1;
											} else {
												value = 0;
											}
											if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Normal Boolean attr :"+attrName +":" + value.toString());
											dataVo.setValue(value);
										} else if (wrapperClassSet.contains(mBeanAttrObjDataType)) {
											value = Double.parseDouble(server.getAttribute(on, attrName).toString());
											if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "Wrapper class Atrribute :"+attrName +":type"+mBeanAttrObjDataType+":"+ value.toString());
											dataVo.setValue(value);
										} else if (mBeanAttrObjDataType.equalsIgnoreCase("javax.management.openmbean.CompositeData")) {
											try {
												CompositeData compositeData = (CompositeData) server.getAttribute(on, attrName);
												value = compositeData.get(attObj.getPath());
												if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", " Composite attr :"+attrName +":" + value.toString());
												dataVo.setValue(null != value ? value : "NaN");
											} catch (Exception e) {
												logger.logMbeanError(className, "fetchMbeanAttributeValue", "Exception in capturing Composite Data", e);
												dataVo.setValue("NaN");
											}
										} else {
											if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Garbage Value found , Hence setting Attribute  :"+attrName +"value to NaN");

											dataVo.setValue("NaN");
										}
									} else {

										if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Not found Attribute, name doesnot match , Hence setting Attribute  :"+attrName +"value to NaN");

										dataVo.setValue("NaN");
									}
								} catch (Exception e) {
									if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Caught Exception while processing a attribute , Hence setting Attribute  :"+attrName +"value to NaN");

									dataVo.setValue("NaN");
								}

								if (dataVo.getValue().toString().equalsIgnoreCase("NaN")) {
									dataVo.setValue("NaN");
								}
								dataVoObjList.add(dataVo);
							} // attrListfor

							// Several MBeans can map to the same vector name. The new list comes
							// first and earlier lists for that name are appended after it, so the
							// latest MBean's values lead.
							if (null != dataMap.get(vectorName)) {
								dataVoObjList.addAll(dataMap.get(vectorName));
							}

							dataMap.put(vectorName, dataVoObjList);
							
						} else {
							throw new MonitorExecutionException(
									"Configured Attribute List for Mbean is zero");
						}
					} // set of on
				} else {
					// Unmatched patterns are appended to errBuilder one after another with no
					// separator, and the run continues with the next bean.
					errBuilder.append(beanObj.getObjectNamePattern());
					if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "fetchMbeanAttributeValue", " Set of objects after querying using objectNamePattern is zero");
				}
			}
			return true;
		} catch (MonitorExecutionException mee) {
			logger.logMbeanError(className, "fetchMbeanAttributeValue", "Error in getting Mbeans.", mee);
			throw mee;
		} catch (Exception e) {
			logger.logMbeanError(className, "fetchMbeanAttributeValue", "Exception Occured.", e);
			throw e;
		}

	}// end fetchMbeanAttributeValue

	
	
	/**
	 * Applies the current bean's posNegfilter to a vector name. The filter string is split on
	 * commas, and a name matches when it contains any piece as a substring. A positive filter
	 * keeps only matching names and a negative filter keeps only non-matching ones; a rejected
	 * name becomes null. Example: pieces web,db with type negative drop app_db_1 and keep
	 * app_cache_1. A null name, no filter, no type, or any other type passes the name through
	 * unchanged.
	 */
	private String posNegVectorFilter(String vectorName) {
		if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "posNegVectorFilter", "Method Called");
		boolean isMatch = false;
		String filterType = null;
		
		if(vectorName == null || posNegfilter == null || posNegfilter.getfilterType() == null) {
			if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "posNegVectorFilter", " Filter or Filter type is null, hence returning vectorName");
			return vectorName;
		}
					
			
		filterType = posNegfilter.getfilterType();
		if (filterType != null && (filterType.equalsIgnoreCase("positive") || filterType.equalsIgnoreCase("negative"))) {

			String[] arrTemp = posNegfilter.getfilterStr().split(",");
			for (int k = 0; k < arrTemp.length; k++) {
				if(vectorName.indexOf(arrTemp[k]) != -1) {
					isMatch = true;
					break;
				}
			}

			if (isMatch && filterType.equalsIgnoreCase("positive")) {
				return vectorName;
			} else if (!isMatch && filterType.equalsIgnoreCase("negative")) {
				return vectorName;
			}
		}else {
			return vectorName;
		}
		return null;
	}

	/**
	 * Builds a JMX query that compares the attribute named by the filter key with the filter value
	 * parsed as an int. The operator is chosen by name, in any case. Example: key Count, value 5,
	 * operator greaterThan selects MBeans whose Count exceeds 5. An unknown operator, a
	 * non-integer value or any other exception is logged and gives null, which leaves the bean's
	 * query unnarrowed.
	 */
	private QueryExp checkForVectorFilter(Beans beanObj, VecFilters vecFilter) {
		String vecKey = null;
		int vecValue = 0;
		String vecOpr = null;
		try {
			if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "checkForVectorFilter", "calling vector filters");
			
			if (null != vecFilter) {
				vecKey = vecFilter.getKey().trim();
				vecValue = Integer.parseInt(vecFilter.getValue());
				vecOpr = vecFilter.getOpr().trim();
			}
			if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className, "checkForVectorFilter", "vecKey ="+vecKey+ "vecValue = "+vecValue+"vecOpr = "+vecOpr);
			if (vecOpr.equalsIgnoreCase("equals")) {
				return Query.eq(Query.attr(vecKey), Query.value(vecValue));
			} else if (vecOpr.equalsIgnoreCase("notEquals")) {
				return Query.not(Query.eq(Query.attr(vecKey), Query.value(vecValue)));
			} else if (vecOpr.equalsIgnoreCase("lessThan")) {
				return Query.lt(Query.attr(vecKey), Query.value(vecValue));
			} else if (vecOpr.equalsIgnoreCase("greaterThan")) {
				return Query.gt(Query.attr(vecKey), Query.value(vecValue));
			} else if (vecOpr.equalsIgnoreCase("lessThanEqualto")) {
				return Query.leq(Query.attr(vecKey), Query.value(vecValue));
			} else if (vecOpr.equalsIgnoreCase("greaterThanEqualto")) {
				return Query.geq(Query.attr(vecKey), Query.value(vecValue));
			} else {
				logger.logMbeanError(className, "checkForVectorFilter", "Either vecOpr is null or type is wrong.");
			}

		} catch (Exception e) {
			logger.logMbeanError(className, "checkForVectorFilter", "Exception in vecFilter", e);
		}
		return null;
	}

	/**
	 * Moves every DataVO from all vector lists into one list, sorts it by DataVO's own ordering,
	 * and stores it as the only entry under the given vector's default string. The first time that
	 * string is seen it gets the next id. Returns dataMap itself, or null if anything throws,
	 * which can leave dataMap partly emptied.
	 */
	public ConcurrentHashMap<String, List<DataVO>> handleMergeVectors(Vector vecObj) {

		try {
			Iterator<Entry<String, List<DataVO>>> itr = dataMap.entrySet().iterator();
			ArrayList<DataVO> mergeDataVOList = new ArrayList<DataVO>(100);

			while (itr.hasNext()) {
				Entry<String, List<DataVO>> entry = itr.next();
				List<DataVO> dataList = entry.getValue();

				for (DataVO obj : dataList) {
					mergeDataVOList.add(obj);
				}
				// ConcurrentHashMap supports removal through this iterator, which empties the map
				// before the merged entry is added.
				itr.remove();
			}

			Collections.sort(mergeDataVOList);

			if (logger.getDebugLevel() >= 4) logger.logMbeanDebug(className,"handleMergeVectors", "DataVo object have been merged");

			if (!vectorToIDMap.containsKey(vecObj.defString)) {
				int vectorId = veAtomicInteger.incrementAndGet();
				vectorToIDMap.put(vecObj.defString, vectorId);
			}
			
			dataMap.put(vecObj.defString, mergeDataVOList);
			return dataMap;
		} catch (Exception e) {
			logger.logMbeanError(className, "handleMergeVectors", "Exception in try block ", e);
		}
		return null;

	}

}
