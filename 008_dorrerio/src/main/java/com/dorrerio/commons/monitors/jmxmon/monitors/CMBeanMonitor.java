/*
 * Reads configured attributes from MBeans over a JMX connection and groups the values by a vector
 * name for one monitor. processMonitor drives fetchMbeanAttributeValue, which clears dataMap,
 * queries each configured object-name pattern (narrowed by a QueryExp from checkForVectorFilter),
 * drops MBeans through checkForObjectFilter, names each survivor with generateVectorNameAndDataVO
 * and posNegVectorFilter, and stores one DataVO per configured attribute under that name. The
 * posNegfilter field carries the current bean's filter from the fetch loop into
 * posNegVectorFilter. monitorObj must be set before processing, because vector naming reads its
 * replace symbols. handleMergeVectors can then fold every entry into one sorted list under a
 * single name with a numeric ID.
 */
package com.dorrerio.commons.monitors.jmxmon.monitors;

import com.dorrerio.commons.monitors.jmxmon.model.DataVO;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
   * Vector name to the DataVO list captured for it in the latest fetch; it is cleared at the start
   * of every fetch, so it holds only one cycle's results.
   */
  public ConcurrentHashMap<String, List<DataVO>> dataMap;

  /**
   * Vector name to the numeric ID given the first time handleMergeVectors stores under that name;
   * IDs come from veAtomicInteger.
   */
  public HashMap<String, Integer> vectorToIDMap;

  public Monitor monitorObj;

  public boolean isEnabled = false;

  /**
   * Counter behind vector IDs; incrementAndGet means the first ID handed out is 1.
   */
  AtomicInteger veAtomicInteger = new AtomicInteger(0);

  public String className = "CMBeanMonitor";

  CMbeanMonitorManager cMbeanMonitorManagerObj = null;

  MBeanServerConnection server = null;

  private MonitorLogger logger = null;

  /**
   * Attribute type names that fetchMbeanAttributeValue parses as double when no primitive type
   * name matched first.
   */
  private Set<String> wrapperClassSet;

  /**
   * Set to true once any dynamic vector name is generated; nothing shown here sets it back to
   * false.
   */
  public boolean isDynamic = false;

  /**
   * Filter of the bean currently being processed; fetchMbeanAttributeValue overwrites it per bean
   * before posNegVectorFilter reads it.
   */
  Monitor.Mbeans.Beans.Filters posNegfilter;

  public CMBeanMonitor(MBeanServerConnection server, MonitorLogger logger, HashSet<String> wrapperClassSet) {
    this.wrapperClassSet = wrapperClassSet;
    this.server = server;
    this.logger = logger;
    // The map is created empty here and refilled by each fetch.
    dataMap = new ConcurrentHashMap<String, List<DataVO>>(1000);
    vectorToIDMap = new HashMap<String, Integer>(100);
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

  public void startMonitor() {
  }

  public void stopMonitor() {
  }

  public void restartMonitor() {
  }

  /**
   * Returns true when the fetch finishes; any exception from the fetch is logged under a different
   * tag and rethrown to the caller.
   */
  public boolean processMonitor(StringBuilder errBuilder) throws Exception {
    try {
      if (fetchMbeanAttributeValue(monitorObj, server, errBuilder)) {
        return true;
      }
      logger.logMbeanError(className, "processMonitor", "Error in capturing Mbeans.");
      return false;
    } catch (Exception ex) {
      logger.logMbeanError("CMonitorManager", "processMonitor", "Exception in process Monitor", ex);
      throw ex;
    }
  }

  /**
   * Inner checked exception carrying its own message field: getMessage returns that field, so the
   * no-argument form reports null.
   */
  public class MonitorExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    private String message;

    public MonitorExecutionException() {
    }

    public MonitorExecutionException(String msg) {
      this.message = msg;
    }

    @Override
    public String getMessage() {
      return this.message;
    }

  }

  /**
   * Builds the vector name for one MBean: a fixed type uses the configured default string, a
   * dynamic type joins the MBean's key-property values with the separator after an optional
   * prefix. Any exception, including a null type or a missing property list, is logged here and
   * null is returned, which makes the caller skip the MBean. A type that is neither fixed nor
   * dynamic yields an empty name.
   */
  public String generateVectorNameAndDataVO(ObjectName on, Monitor.Mbeans.Beans.Vectors vectors) throws MonitorExecutionException, Exception {
    try {
      logger.logMbeanDebug(className, " generateVectorNameAndDataVO ", " calling generateVectorNameAndDataVO " + vectors.getType());
      StringBuilder vectorName = new StringBuilder();
      // Type matching trims and ignores case, so " Fixed " and "FIXED" both count as fixed.
      if (vectors.getType().trim().equalsIgnoreCase("fixed")) {
        vectorName.append(vectors.getDefString());
      } else if (vectors.getType().trim().equalsIgnoreCase("dynamic")) {
        isDynamic = true;
        String propertyName = null;
        List<Monitor.Mbeans.Beans.Vectors.Property> vecpropList = vectors.getProperty();//property list
        if (null == vecpropList || vecpropList.isEmpty()) {
          throw new MonitorExecutionException("Vectors properties for dynamic vectors is not configured properly ");
        }
        // Sorts the configured property list in place by Property's natural order, so the name's
        // part order follows that ordering, not the configured order.
        Collections.sort(vecpropList);

        String vecPrefix = vectors.getPrefix();
        // A prefix that is null, empty or "NA" (any case) is left out, along with its separator.
        if(vecPrefix != null && !vecPrefix.equals("") && !vecPrefix.equalsIgnoreCase("NA") ) {
          logger.logMbeanDebug(className, "generateVectorNameAndDataVO", "VecPrefix is not null: Vector Prefix = "+vecPrefix);
          vectorName.append(vectors.getPrefix());
          vectorName.append(vectors.getSeparator());
        }
        // Marks where property values start, so the first value added after the prefix gets no
        // leading separator.
        int propStart = vectorName.length();
        for (int i = 0; i < vecpropList.size(); i++) {

          Monitor.Mbeans.Beans.Vectors.Property pobj = vecpropList.get(i);
          logger.logMbeanDebug(className, "generateVectorNameAndDataVO", " Vector propertykey :" + pobj.getName());
          // Reads the value of the named key from the ObjectName; a key the name lacks gives null.
          propertyName = on.getKeyProperty(pobj.getName().toString());
          
          logger.logMbeanDebug(className, "generateVectorNameAndDataVO", "VecReplaceSymbol = "+monitorObj.getVector().getVecReplaceSymbols()+", Property name = "+propertyName);
          
          // When replace symbols are set, every character of that string acts as a delimiter and
          // all delimiters are removed from the value, e.g. value "a-b.c" with symbols "-."
          // becomes "abc". If the key is absent, the tokenizer fails on null, the catch below logs
          // it, and the MBean is skipped.
          if(monitorObj.getVector().getVecReplaceSymbols() != null && !monitorObj.getVector().getVecReplaceSymbols().equals("")){     
          
            StringTokenizer strToken = new StringTokenizer (propertyName, monitorObj.getVector().getVecReplaceSymbols());      
            
            int count = strToken.countTokens();
              
            // A value made only of delimiter characters has no tokens and is kept unchanged.
            if ( count > 0 ) {
              StringBuilder tempVectorName = new StringBuilder();
              while(strToken.hasMoreElements()) {
                // The inner loop consumes all count tokens in one pass, so the outer while runs
                // once; both branches append the token without any joiner.
                for(int index = 0; index < count; index++) {                
                  if (index == 0 ) {
                    tempVectorName.append(strToken.nextToken());
                  } else {
                    tempVectorName.append(strToken.nextToken());
                  }
                }
              }
              
              propertyName = tempVectorName.toString();
            }            
          }
          
          logger.logMbeanDebug(className, "generateVectorNameAndDataVO", "Vector property value :" + propertyName);
          // Values that are null or empty add nothing, not even a separator. Example: prefix
          // "jvm", separator "_", values "Copy" and "GC" give "jvm_Copy_GC"; with no prefix they
          // give "Copy_GC".
          if (null != propertyName && !propertyName.isEmpty()) {
            // The first value present takes no separator. With a prefix, the prefix is followed by
            // its own separator.
            if (vectorName.length() == propStart) {
              vectorName.append(propertyName);
            } else {
              vectorName.append(vectors.getSeparator()).append(propertyName);
            }
          }
        }
      } else {
        logger.logMbeanError(className, "generateVectorNameAndDataVO", "no vectors ");
      }
      logger.logMbeanDebug(className, "generateVectorNameAndDataVO", "VectorName generated :" + vectorName);
      return vectorName.toString();
    } catch (Exception e) {
      logger.logMbeanError(className, "generateVectorNameAndDataVO", "Exception in generating vector Name for Mbean", e);
    }
    return null;
  }

  /**
   * Keeps an MBean when any filter's value list contains the MBean's value for that filter's key.
   * The value is read first as an attribute, then as an ObjectName key property. A null name or no
   * match returns false. Every exception, including the one raised for a missing filter list, is
   * caught here, so the caller sees false rather than an error.
   */
  public boolean checkForObjectFilter(MBeanServerConnection server, ObjectName on, Monitor.Mbeans.Beans.ObjFilters objFilter) throws MonitorExecutionException, Exception {
    try {
      logger.logMbeanDebug(className, "checkForObjectFilter", "calling filters");
      if (null != on) {
        List<Monitor.Mbeans.Beans.ObjFilters.Filter> propFilterList = objFilter.getFilter();
        if (null != propFilterList && propFilterList.size() >= 0) {
          for (Monitor.Mbeans.Beans.ObjFilters.Filter filter : propFilterList) {
            // Filters with a null entry or null key are skipped rather than treated as a mismatch.
            if (null != filter && filter.key != null) {
              String propKey = filter.getKey().trim();
              List<String> propValues = filter.getValue();
              logger.logMbeanDebug(className, "checkForObjectFilter ", "Using Object Filter where key :  " + propKey + "  Values :  " + propValues.toString());
              String valfromMbean = null;
              try {
                // A failed attribute read is logged and falls through to the key-property lookup
                // below.
                valfromMbean = server.getAttribute(on, propKey).toString();
              } catch (Exception e) {
                logger.logMbeanError(className, "checkForObjectFilter", "Exception in (getAttribute api) for object filter", e);
                valfromMbean = null;
              }
              if (null == valfromMbean) {
                valfromMbean = on.getKeyProperty(propKey);
              }
              logger.logMbeanDebug(className, "checkForObjectFilter ", "Object propkey " + propKey + "  valfromMbean :" + valfromMbean);
              // The match is exact, by equals against each configured value, e.g. value "PS
              // Scavenge" matches only the string "PS Scavenge".
              if (propValues.contains(valfromMbean)) {
                logger.logMbeanDebug(className, "checkForObjectFilter", " Returning true for property name :" + valfromMbean + " from set of prop values " + propValues.toString());
                return true;
              }
            }
          }
          return false;
        } else {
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
   * Rebuilds dataMap for one cycle from every configured bean and returns true. Configuration or
   * MBean errors are thrown to the caller after logging. Failures on a single attribute never
   * abort the cycle; that attribute is set to "NaN" instead.
   */
  public boolean fetchMbeanAttributeValue(Monitor mobj, MBeanServerConnection server, StringBuilder errBuilder) throws Exception {
    try {
      String vectorName = null;
      logger.logMbeanDebug(className, "fetchMbeanAttributeValue", " for monitorName : " + mobj.getMonitorName());
      List<Monitor.Mbeans.Beans> mbeanList = mobj.getMbeans().getBeans();
      Monitor.Vector monitorVector = mobj.getVector();
      // Clearing first keeps stale vectors from an earlier cycle out of this cycle's map.
      dataMap.clear();

      logger.logMbeanDebug(className, "fetchMbeanAttributeValue", " MbeanList from Monitor Object " + (null == mbeanList ? "null" : String.valueOf(mbeanList.size())) + "\n And DataMap Size after clearing : " + dataMap.size());

      if (null == mbeanList || mbeanList.size() == 0) {
        throw new MonitorExecutionException("Configured Mbean size is null for zero , hence stopping monitoring");
      }

      // Holds only the latest object-filter result; it is reassigned for each MBean before use.
      boolean isContinue = false;

      for (Monitor.Mbeans.Beans beanObj : mbeanList) {
        // The pattern may contain wildcards; an invalid pattern throws
        // MalformedObjectNameException, which ends the whole fetch.
        ObjectName nameObj = new ObjectName(beanObj.getObjectNamePattern());
        logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "ObjectName for Mbean " + nameObj.toString());
        Monitor.Mbeans.Beans.ObjFilters objFilter = beanObj.getObjFilters();
        Monitor.Mbeans.Beans.VecFilters vecFilter = beanObj.getVecFilters();
        posNegfilter = beanObj.getFilters();

        Monitor.Mbeans.Beans.Vectors beanVector = beanObj.getVectors();
        logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "VecFilter is " + vecFilter);
        QueryExp queryExp = null;
        // Without a vector filter the query expression stays null, so queryNames returns every
        // MBean matching the pattern.
        if (null != vecFilter) {
          queryExp = checkForVectorFilter(beanObj, vecFilter);
        }
        logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "Query Expression is " + queryExp);
        Set<ObjectName> mbeans = server.queryNames(nameObj, queryExp);
        if (null != mbeans && mbeans.size() > 0) {
          logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "Set of objects after query, Size :" + mbeans.size() + mbeans.toString());
          for (ObjectName on : mbeans) {
            if (null != objFilter) {
              isContinue = checkForObjectFilter(server, on, objFilter);
              if (!isContinue) {
                logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "Filtering current Mbean " + on.toString());
                continue;
              }
            }

            // A null name from naming or filtering skips the MBean. Without bean-level vectors,
            // every matching MBean of this bean shares the monitor's default name and their lists
            // are combined below.
            if (beanVector != null) {
              vectorName = generateVectorNameAndDataVO(on, beanVector);
              vectorName = posNegVectorFilter(vectorName); 
              if (vectorName == null) {
                continue;
              }
            } else {
              logger.logMbeanDebug(className, " fetchMbeanAttributeValue", "Using Monitor Specific Vector Name");
              vectorName = monitorVector.defString;
            }
            
            // MBeanInfo supplies the declared type of each attribute, which selects how its value
            // is converted below.
            MBeanInfo mBeanInfo = server.getMBeanInfo(on);
            if (null == mBeanInfo) {
              throw new MonitorExecutionException("MBeanInfo from Server is found null");
            }

            // get mBeanInfo attributes list for getting datatype
            MBeanAttributeInfo[] mBeanAttributesArray = mBeanInfo.getAttributes();
            List<DataVO> dataVoObjList = new ArrayList<DataVO>();
            Map<String, MBeanAttributeInfo> mBeanAttMap = new HashMap<String, MBeanAttributeInfo>();

            //creating map for list of realtime mbeanattribute
            for (MBeanAttributeInfo attObj : mBeanAttributesArray) {
              String attrName = attObj.getName().trim();
              mBeanAttMap.put(attrName, attObj);
            }

            List<Monitor.Mbeans.Beans.Attribute> configAttrList = beanObj.getAttribute();
            logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "configAttrList list size :  " + configAttrList.size() + " values " + configAttrList.toString());
            // An empty configured list still stores an empty list under the vector name.
            if (null != configAttrList && configAttrList.size() >= 0) {

              for (Monitor.Mbeans.Beans.Attribute attObj : configAttrList) {
                String attrName = attObj.getName().trim();
                int type = attObj.getType();//for normal or derived attribute
                String name = attObj.getName();
                int index = attObj.getIndex();
                DataVO dataVo = new DataVO(name, type, index);
                // Type 2 starts with value "0"; if the attribute is found on the server, the steps
                // below still replace it.
                if (attObj.getType() == 2) {
                  logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "setting derived attribute" + attObj.getName());
                  dataVo.setValue("0");
                }
                try {
                  MBeanAttributeInfo mBeanAttrObj = mBeanAttMap.get(attrName);
                  if (null != mBeanAttrObj) {
                    String mBeanAttrObjDataType = mBeanAttrObj.getType().trim(); // DataType From MbeanServer

                    Object value = null;
                    logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "  Datatype for Attribute  " + attrName + " is " + mBeanAttrObjDataType);
                    // Type names compare case-insensitively, so the primitive "long" reported by
                    // MBeanInfo matches "LONG". Values are read with getAttribute and parsed from
                    // their string form; a parse failure drops to the catch and becomes "NaN".
                    if (mBeanAttrObjDataType.equalsIgnoreCase("LONG")) {
                      value = Long.parseLong(server.getAttribute(on, attrName).toString());
                      logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Normal long attr :" + attrName + ":" + value.toString());
                      dataVo.setValue(value);
                    } else if (mBeanAttrObjDataType.equalsIgnoreCase("int")) {
                      value = Integer.parseInt(server.getAttribute(on, attrName).toString());
                      logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Normal integer attr :" + attrName + ":" + value.toString());
                      dataVo.setValue(value);
                    } else if (mBeanAttrObjDataType.equalsIgnoreCase("float")) {
                      value = Float.parseFloat(server.getAttribute(on, attrName).toString());
                      logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Normal float attr :" + attrName + ":" + value.toString());
                      dataVo.setValue(value);
                    } else if (mBeanAttrObjDataType.equalsIgnoreCase("DOUBLE")) {
                      value = Double.parseDouble(server.getAttribute(on, attrName).toString());
                      logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Normal Double attr :" + attrName + ":" + value.toString());
                      dataVo.setValue(value);
                    } else if (mBeanAttrObjDataType.equalsIgnoreCase("BOOLEAN")) {
                      String bolValue = server.getAttribute(on, attrName).toString();
                      if (bolValue.equalsIgnoreCase("true")) {
                        value = 1;
                      } else {
                        value = 0;
                      }
                      logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Normal Boolean attr :" + attrName + ":" + value.toString());
                      dataVo.setValue(value);
                    } else if (wrapperClassSet.contains(mBeanAttrObjDataType) ){  
                      value = Double.parseDouble(server.getAttribute(on, attrName).toString());
                      logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "Wrapper class Atrribute :" + attrName +":type"+ mBeanAttrObjDataType+":" +value.toString());
                      dataVo.setValue(value);
                    } else if (mBeanAttrObjDataType.equalsIgnoreCase("javax.management.openmbean.CompositeData")) {
                      try {
                        CompositeData compositeData = (CompositeData) server.getAttribute(on, attrName);
                        value = compositeData.get(attObj.getPath());
                        logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", " Composite attr :" + attrName + ":" + value.toString());
                        dataVo.setValue(value);
                      } catch (Exception e) {
                        logger.logMbeanError(className, "fetchMbeanAttributeValue", "Exception in capturing Composite Data", e);
                        dataVo.setValue("NaN");
                      }
                    } else {
                      logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Garbage Value found , Hence setting Attribute  :" + attrName + "value to NaN");
                      dataVo.setValue("NaN");
                    }

                  } else {
                    logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Not found Attribute, name doesnot match , Hence setting Attribute  :" + attrName + "value to NaN");
                    dataVo.setValue("NaN");
                  }
                } catch (Exception e) {
                  logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Caught Exception while processing a attribute , Hence setting Attribute  :" + attrName + "value to NaN");
                  dataVo.setValue("NaN");
                }

                // Replaces any value whose text is NaN, such as Double.NaN, with the string "NaN",
                // so all not-a-number results share one form.
                if (dataVo.getValue().toString().equalsIgnoreCase("NaN")) {
                  dataVo.setValue("NaN");
                }

                dataVoObjList.add(dataVo);
              }

              // When several MBeans map to one vector name, earlier entries are appended after the
              // new ones, e.g. an existing [a1] plus a new [a2] gives [a2, a1].
              if (null != dataMap.get(vectorName)) {
                dataVoObjList.addAll(dataMap.get(vectorName));
              }

              dataMap.put(vectorName, dataVoObjList);
            } else {
              throw new MonitorExecutionException("Configured Attribute List for Mbean is zero");
            }
          }
        } else {
          // Patterns that match nothing are appended to errBuilder back to back with no separator,
          // and the fetch still returns true.
          errBuilder.append(beanObj.getObjectNamePattern());
          logger.logMbeanDebug(className, "fetchMbeanAttributeValue", " Set of objects after querying using objectNamePattern is zero");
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
  }

  /**
   * Applies the current bean's positive or negative filter to a vector name by substring match
   * against comma-separated entries. Example: entries "Heap,Eden" and name "G1 Eden Space" match,
   * so positive keeps the name and negative returns null. No filter, no type, or any other type
   * returns the name unchanged.
   */
  private String posNegVectorFilter(String vectorName) {
    logger.logMbeanDebug(className, "posNegVectorFilter", "Method Called");
    boolean isMatch = false;
    String filterType = null;
    
    if (vectorName != null && posNegfilter != null && posNegfilter.getfilterType() != null) {
      filterType = posNegfilter.getfilterType();
      if (filterType != null && (filterType.equalsIgnoreCase("positive") || filterType.equalsIgnoreCase("negative") )) {
        // Entries are not trimmed, so a space after a comma becomes part of the substring being
        // searched for.
        String[] arrTemp = posNegfilter.getfilterStr().split(",");
        for (int k = 0; k < arrTemp.length; k++) {
          if (vectorName.indexOf(arrTemp[k]) != -1) {
            isMatch = true;
            break; // one match is enough, no need to check for others
          }
        }
        
        if ((isMatch) && (filterType.equalsIgnoreCase("positive"))) {
          return vectorName;
        } else if ((!isMatch) && (filterType.equalsIgnoreCase("negative"))) {
          return vectorName;
        } else {
          return null;
        }
      } else {
        return vectorName;
      }
    } else {
      logger.logMbeanDebug(className, "posNegVectorFilter", " Filter or Filter type is null, hence returning vectorName");
      return vectorName;
    }
    
  }

  /**
   * Turns the bean's vector filter into a JMX query comparing an attribute to an integer. An
   * unknown operator, a non-integer value or any other exception gives null, which leaves the
   * query unfiltered.
   */
  private QueryExp checkForVectorFilter(Monitor.Mbeans.Beans beanObj, Monitor.Mbeans.Beans.VecFilters vecFilter) {
    String vecKey = null;
    int vecValue = 0;
    String vecOpr = null;
    try {
      logger.logMbeanDebug(className, "checkForVectorFilter", "calling vector filters");
      if (null != vecFilter) {
        vecKey = vecFilter.getKey().trim();
        vecValue = Integer.parseInt(vecFilter.getValue());
        vecOpr = vecFilter.getOpr().trim();
      }
      logger.logMbeanDebug(className, "checkForVectorFilter", "vecKey =" + vecKey + "vecValue = " + vecValue + "vecOpr = " + vecOpr);

      if (vecOpr.equalsIgnoreCase("equals")) {
        // Example: key "ThreadCount", value "10", operator "greaterThan" keeps only MBeans whose
        // ThreadCount is above 10.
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

  public void cleanMonitor() {
  }

  /**
   * Returns dataMap as it stands, with no merging.
   */
  public ConcurrentHashMap<String, List<DataVO>> handleMergeDynamicVectors(Monitor.Vector vecObj) {
    try {
      return dataMap;
    } catch (Exception e) {
      logger.logMbeanError(className, "handleMergeVectors", "Exception in try block ", e);
    }
    return null;
  }

  /**
   * Collapses all entries of dataMap into one list stored under the vector's default string. The
   * list is sorted by DataVO's natural order, and an ID is assigned the first time that name is
   * seen. Example: entries A=[x] and B=[y, z] become a single entry under the default name holding
   * x, y and z in sorted order.
   */
  public ConcurrentHashMap<String, List<DataVO>> handleMergeVectors(Monitor.Vector vecObj) {
    try {
      Iterator<Map.Entry<String, List<DataVO>>> itr = dataMap.entrySet().iterator();
      ArrayList<DataVO> mergeDataVOList = new ArrayList<DataVO>(100);
      while (itr.hasNext()) {
        Map.Entry<String, List<DataVO>> entry = itr.next();
        List<DataVO> dataList = entry.getValue();
        for (DataVO obj : dataList) {
          mergeDataVOList.add(obj);
        }
        // Removes each entry as it is consumed, so only the merged entry remains in the map
        // afterwards.
        itr.remove();
      }
      Collections.sort(mergeDataVOList); // sort merged DataVO objects
      logger.logMbeanDebug(className, "handleMergeVectors", "DataVo object have been merged");
      // An existing ID is kept, so repeated merges under one name reuse its number, while a new
      // name gets the next counter value.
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
