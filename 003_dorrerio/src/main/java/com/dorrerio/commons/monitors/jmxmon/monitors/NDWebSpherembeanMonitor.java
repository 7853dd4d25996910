/*
 * Collects JMX attribute values and WebSphere performance statistics from a server object that is
 * reached only through reflection, groups them by vector name, and renders them as text lines. A
 * run starts at call(), which takes the server from NDMonitorManager and passes it through
 * processMonitor to fetchMbeanAttributeValue. That method clears dataMap, queries each configured
 * ObjectName pattern, filters the matches with checkForObjectFilter, and names each match with
 * generateVectorNameAndDataVO or the monitor's default vector string. It then stores one list of
 * DataVO per vector name. sendMonitor must follow a fetch: it can merge all vectors into one
 * through handleMergeVectors, then builds the output with constructMessage. vectorToIDMap and
 * veAtomicInteger are never reset here, so a vector name keeps the id it first received across
 * runs.
 */
package com.dorrerio.commons.monitors.jmxmon.monitors;

import com.dorrerio.commons.monitors.jmxmon.model.DataVO;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor.Mbeans.Beans;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor.Mbeans.Beans.ObjFilters.Filter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.openmbean.CompositeData;

public class NDWebSpherembeanMonitor extends NDAbstractMonitor {

  /**
   * Vector name to the values gathered in the current fetch. It is cleared at the start of each
   * fetchMbeanAttributeValue and rebuilt, and handleMergeVectors collapses it to a single entry
   * when merging is configured.
   */
  public ConcurrentHashMap<String, List<DataVO>> dataMap;
  /**
   * Vector name to numeric id. Entries are only ever added in this class. Every key that fetch or
   * merge puts into dataMap is registered here first, which constructMessage relies on when it
   * unboxes the id.
   */
  public ConcurrentHashMap<String, Integer> vectorToIDMap;
  /**
   * Must be set through setMonitorObj before call(): fetchMbeanAttributeValue throws when it is
   * null, and sendMonitor reads its vector settings.
   */
  public Monitor monitorObj;
  public boolean isEnabled = false;
  public boolean islogslogged = true;

  @Override
  public boolean islogslogged() {
    return islogslogged;
  }

  @Override
  public void setlogslogged(boolean islogslogged) {
    this.islogslogged = islogslogged;
  }

  /**
   * Source of vector ids, shared by fetch and merge. incrementAndGet makes the first id handed out
   * 1, then 2, and so on.
   */
  AtomicInteger veAtomicInteger = new AtomicInteger(0);

  /**
   * Constructor which accept MonitorLogger and wrapperSet
   * 
   */
  public NDWebSpherembeanMonitor(Object server, MonitorLogger logger, HashSet<String> wrapperClassSet) {
    super(logger, wrapperClassSet);
    // The capacities are only initial sizes; both maps grow as needed.
    this.dataMap = new ConcurrentHashMap<String, List<DataVO>>(1000);
    this.vectorToIDMap = new ConcurrentHashMap<String, Integer>(100);
  }

  /**
   * @returns the dataMap containing Monitor Vector Object by Name and Value List
   */
  public ConcurrentHashMap<String, List<DataVO>> getDataMap() {
    // Returns the live map rather than a copy, so a caller sees the clear and refill done by the
    // next fetch.
    return dataMap;
  }

  /**
   * Sets the updated dataMap
   * 
   * @param dataMap
   */
  public void setDataMap(ConcurrentHashMap<String, List<DataVO>> dataMap) {
    // Later fetches, merges and messages all operate on whichever map was set last.
    this.dataMap = dataMap;
  }

  /**
   * 
   * @return the Monitor Object
   */
  @Override
  public Monitor getMonitorObj() {
    return monitorObj;
  }

  /**
   * Sets the updated monitor object
   * 
   * @param monitorObj
   */
  public void setMonitorObj(Monitor monitorObj) {
    this.monitorObj = monitorObj;
  }

  @Override
  public void startMonitor() {

  }

  @Override
  public void stopMonitor() {
  }

  @Override
  public void restartMonitor() {
  }

  /**
   * 
   * @return true if Monitor is executed successfully
   * @throws Exception
   */
  @Override
  public Boolean call() throws MonitorExecutionException, Exception {
    logger.logMbeanDebug("NDMbeanMonitor", " call () called ", "Calling processMonitor for NDWebSphere ");
    // The server comes from the NDMonitorManager singleton on every call; nothing is cached in
    // this object.
    return processMonitor(NDMonitorManager.getInstance().getWebSphereMBeanServer());
  }

  /**
   * 
   * @param server the WebSphere server object
   * @return true, if Monitor executed Successfully
   * @throws MonitorExecutionException
   * @throws Exception
   */
  public boolean processMonitor(Object server) throws MonitorExecutionException, Exception {
    // MonitorExecutionException is rethrown so configuration errors reach the caller. Any other
    // exception is logged and reported as false.
    try {
      fetchMbeanAttributeValue(monitorObj, server);
      return true;
    } catch (MonitorExecutionException e) {
      throw e;
    } catch (Exception ex) {
      logger.error("NDWebSpherembeanMonitor", "processMonitor", "Exception in process Monitor", ex);
    }
    return false;
  }

  /**
   * Constructs the message: for each vector the monitor id, vector id and name, followed by its list of data values
   * 
   * @param monitor the monitor object
   * @param vectorPrefixID prefix written before the vector id
   * @param vectorPrefix prefix written before the vector name
   * @return the constructed message, or null on failure
   */
  private String constructMessage(Monitor monitor, String vectorPrefixID, String vectorPrefix) {
    try {
      if (dataMap.size() < 0) {
        return null;
      }

      // ConcurrentHashMap iteration order is unspecified, so vector lines can appear in any order
      // between runs.
      Iterator<Entry<String, List<DataVO>>> itr = dataMap.entrySet().iterator();
      logger.logMbeanTrace("NDWebSpherembeanMonitor", "constructMessage", "DataMap contents :" + dataMap.toString());
      logger.logMbeanTrace("NDWebSpherembeanMonitor", "constructMessage" , "VectorIdMap contents :"
          + vectorToIDMap.toString());
      StringBuilder message = new StringBuilder();
      while (itr.hasNext()) {
        Entry<String, List<DataVO>> entry = itr.next();
        String vectorName = entry.getKey();
        // Relies on every dataMap key having an id. Fetch and merge both register the id before
        // storing data.
        int vectorId = vectorToIDMap.get(vectorName);

        // Each line has the form
        // monitorId,prefixIDvectorId:prefix[monitorName>][vectorName]|values. For example, monitor
        // id 7, prefix ID "V", id 3, prefix "P", name "M" and vector "pool_a_" give
        // 7,V3:PM>pool_a_|.
        message.append(monitor.getMonitorId());
        message.append(",");
        message.append(vectorPrefixID);
        message.append(vectorId);
        message.append(":");
        message.append(vectorPrefix);

        if (monitor.includeMonitorName()) {
          message.append(monitor.getMonitorName());
          message.append(">");
        }
        if (monitor.includeVectorName()) {
          message.append(vectorName);
        }
        // drop a trailing '>' left when no vector name follows
        if (message.charAt(message.length() - 1) == '>') {
          message.deleteCharAt(message.length() - 1);
        }

        message.append("|");

        List<DataVO> dataList = entry.getValue();
        // Sorts the stored list in place by DataVO's own ordering, which fixes the position of
        // each value in the line.
        Collections.sort(dataList);

        for (DataVO obj : dataList) {
          // Any value that is not a Number prints as 0; this includes the string "0" placeholders
          // set during fetch. Each value is followed by a space, so a line ends like "12 0 3.5
          // \n".
          if (obj.getValue() instanceof Number) {
            message.append(obj.getValue());
            logger.logMbeanDebug("NDWebSpherembeanMonitor", "constructMessage" , " Checking for Instance of operator" + obj.getValue());
          } else {
            message.append("0");
          }
          message.append(" ");
        }
        message.append('\n');
        logger.logMbeanTrace("NDWebSpherembeanMonitor", "constructMessage" , " Generated VectorName " + message.toString());
      }

      return message.toString();
    } catch (Exception e) {
      // A failure anywhere discards the whole message, not just one vector.
      logger.error("NDWebSpherembeanMonitor", "constructMessage", "Exception in constructMessage", e);
      return null;
    }
  }

  /**
   * * This function is use to generate the vector name based on vector types {@link Beans.Vectors} object
   * 
   * @param on is Mbean object
   * @param vectors is the configured vectors object of the bean
   * @return the Generated vector name
   * @throws MonitorExecutionException
   * @throws Exception
   */
  public String generateVectorNameAndDataVO(ObjectName on, Beans.Vectors vectors) throws MonitorExecutionException, Exception {
    try {
      logger.logMbeanDebug("NDWebSpherembeanMonitor", " generateVectorNameAndDataVO " , " calling generateVectorNameAndDataVO " + vectors.getType());
      StringBuilder vectorName = new StringBuilder();
      // A "fixed" type uses defString as the whole name, and "dynamic" builds the name from
      // ObjectName key properties. Any other type produces an empty name before escaping.
      if (vectors.getType().trim().equalsIgnoreCase("fixed")) {
        vectorName.append(vectors.getDefString());
      } else if (vectors.getType().trim().equalsIgnoreCase("dynamic")) {
        String propertyName = null;

        List<Beans.Vectors.Property> vecpropList = vectors.getProperty();
        if (null == vecpropList || vecpropList.isEmpty()) {
          // This exception is caught by the catch block of this method, so the caller sees a null
          // name rather than the exception.
          throw new MonitorExecutionException("Vectors properties for dynamic vectors is not configured properly ");
        }

        // Sorts the configured properties in place, so the order of the name parts follows the
        // Property ordering rather than the configuration order.
        Collections.sort(vecpropList);

        String vecPrefix = vectors.getPrefix();

        for (Beans.Vectors.Property pobj : vecpropList) {
          logger.logMbeanDebug("NDWebSpherembeanMonitor", "generateVectorNameAndDataVO" ," Vector propertykey :" + pobj.getName());

          // getKeyProperty returns null when the ObjectName has no such key; such properties add
          // nothing to the name.
          propertyName = on.getKeyProperty(pobj.getName().toString());
          logger.logMbeanDebug("NDWebSpherembeanMonitor", "generateVectorNameAndDataVO" ,"Vector propertyvalue :" + propertyName);

          if (null != propertyName && !propertyName.isEmpty()) {
            // The prefix is repeated before every matched property, and a separator follows each
            // one. With prefix "pool", separator "_" and key values Default and n1, the name is
            // "pool_Default_pool_n1_".
            if (null != vecPrefix && !vecPrefix.isEmpty() && !vecPrefix.equals("NA")) {
              vectorName.append(vectors.getPrefix());
              vectorName.append(vectors.getSeparator());
            }

            // Removes one leading and one trailing double quote, so a quoted ObjectName value such
            // as "\"my pool\"" becomes my pool.
            propertyName = propertyName.replaceAll("^\"|\"$", "");
            vectorName.append(propertyName);
            vectorName.append(vectors.getSeparator());
          }
        }
      }
      
      logger.logMbeanDebug("NDWebSpherembeanMonitor", "generateVectorName" ,"VectorName generated :" + vectorName);
      // All whitespace is removed after building, so "my pool" becomes "mypool". The result is
      // then escaped through NDMonitorManager.
      String vectorname =  vectorName.toString().replaceAll("\\s", "");
      return NDMonitorManager.escapeHTMLForBackend(vectorname);
    } catch (Exception e) {
      // Any failure yields null, which the caller then uses as the vector name.
      logger.error("NDWebSpherembeanMonitor", "generateVectorNameAndDataVO", "Exception in generating vector Name for Mbean", e);
      return null;
    }
  }

  /**
   * 
   * @param WebSphereServer is the Websphere server object
   * @param on is the Mbean object name
   * @param objFilter the configured object filters
   * @return true if the Mbean matches one of the filters
   * @throws MonitorExecutionException
   * @throws Exception
   */
  public boolean checkForObjectFilter(Object WebSphereServer, ObjectName on, Beans.ObjFilters objFilter) throws MonitorExecutionException, Exception {
    // Filters are combined with OR: the first filter whose value appears in its value list returns
    // true. Each value is read first as an attribute through a reflective getAttribute call cast
    // to String. If that throws, for example because no such attribute exists or the value is not
    // a String, or if it returns null, the ObjectName key property is used instead. Example:
    // filter key "type" with values ["ThreadPool"] and name "WebSphere:type=ThreadPool,name=X",
    // with no "type" attribute, matches through the key property.
    try {
      logger.logMbeanDebug("NDWebSpherembeanMonitor", "checkForObjectFilter" ,"calling filters");
      if (null != on) {
        if (null != objFilter) {
          List<Beans.ObjFilters.Filter> propFilterList = objFilter.getFilter();
          if (null != propFilterList && propFilterList.size() >= 0) {
            for (Filter filter : propFilterList) {
              if (null != filter && filter.key != null) {
                String propKey = filter.getKey().trim();
                List<String> propValues = filter.getValue();

                logger.logMbeanDebug("NDWebSpherembeanMonitor", "checkForObjectFilter " , "Using Object Filter where key :  " + propKey + "  Values :  " + propValues.toString());
                String valfromMbean=null;
                try{
                   Method getAttribute = WebSphereServer.getClass().getMethod("getAttribute", ObjectName.class, String.class);
                   valfromMbean = (String) getAttribute.invoke(WebSphereServer, on, propKey);
                }catch(Exception e){
                   logger.logMbeanError("NDWebSpherembeanMonitor", "checkForObjectFilter", "Exception in (getAttribute api) for object filter", e );
                   valfromMbean=null;
                }
                
                // fall back to the object name key property
                if(valfromMbean== null){         
                   valfromMbean = on.getKeyProperty(propKey);
                }
                logger.logMbeanTrace("NDWebSpherembeanMonitor", "checkForObjectFilter ", "Object propkey " + propKey + "  valfromMbean :" + valfromMbean);

                // List.contains is an exact, case-sensitive match. A value that is still null
                // matches only if the list itself holds null.
                if (propValues.contains(valfromMbean)) {
                  logger.logMbeanTrace("NDWebSpherembeanMonitor", "checkForObjectFilter" , " Returning true for property name :" + valfromMbean + " from set of prop values "
                      + propValues.toString());
                  return true;
                }
              }
            }
          } else {
            // Thrown only when the filter list is null. The catch below turns it into false, so
            // the MBean is skipped.
            throw new MonitorExecutionException("Obj Filters are not configured correctly.");
          }
        } else {
          // A null filter config excludes the MBean. fetchMbeanAttributeValue only calls this
          // method when a filter is configured.
          return false;
        }
      }
    } catch (Exception e) {
      // Any error while filtering excludes the MBean instead of stopping the run.
      logger.error("NDMbeanMonitor", "checkForObjectFilter", "Exception in checkForObjectFilter block", e);
    }
    return false;
  }

  /**
   * * This function is use to fetch mbean attribute and based on data Type Processed the same and constructed Data VO object for
   * further processing
   * 
   * @param mobj Monitor mbean Object {@link Monitor}
   * @param WebSphereServer is the Websphere server object
   * 
   * @throws MonitorExecutionException
   * @throws Exception
   */
  public void fetchMbeanAttributeValue(Monitor mobj, Object WebSphereServer) throws MonitorExecutionException, Exception {
    String vectorName = null;
    // Both null checks throw before dataMap is cleared, so a rejected call leaves the previous
    // data in place.
    if (null == mobj) {
      throw new MonitorExecutionException(" Monitor Obj is null, hence stopping monitoring");
    }

    logger.logMbeanTrace("NDWebSpherembeanMonitor", "fetching  Mbean Attribute Values  " , " for monitorName : "+mobj.getMonitorName());

    if (null == WebSphereServer) {
      throw new MonitorExecutionException(" Mbeanserver is null , hence stopping monitoring");
    }

    List<Beans> mbeanList = mobj.getMbeans().getBeans();
    Monitor.Vector monitorVector = mobj.getVector();

    // Clears only the data. vectorToIDMap keeps its ids, so a vector that reappears in a later run
    // reuses its number.
    dataMap.clear();

    logger.logMbeanTrace("NDWebSpherembeanMonitor", " MbeanList from Monitor Object " , (null == mbeanList ? "null" : String.valueOf(mbeanList.size())) + "\n And DataMap Size after clearing : " + dataMap.size());

    // For each configured mbean, getting Attribute Values of mbean
    if (null != mbeanList && mbeanList.size() != 0) {
      boolean isContinue = false;
      for (Beans beanObj : mbeanList) {
        // Each configured bean has its own try. A failure logs and moves to the next bean, but it
        // abandons any remaining matches of the current pattern.
        try {
          ObjectName nameObj = new ObjectName(beanObj.getObjectNamePattern());
          logger.logMbeanTrace("NDWebSpherembeanMonitor", "ObjectName for Mbean " , nameObj.toString());

          Beans.ObjFilters objFilter = beanObj.getObjFilters();
          Beans.Vectors beanVector = beanObj.getVectors();
          // fetching the set of Mbeans matching the configured object name pattern
          Method queryNames = WebSphereServer.getClass().getMethod("queryNames", ObjectName.class, QueryExp.class);
          queryNames.setAccessible(true);
          Set<ObjectName> mbeans = (Set) queryNames.invoke(WebSphereServer, nameObj, null);

          logger.logMbeanTrace("NDWebSpherembeanMonitor", "Set of objects after query " , "Size :" + mbeans.size() + mbeans.toString());
          if (null != mbeans && mbeans.size() >= 0) {

            for (ObjectName on : mbeans) {
              if (null != objFilter) {
                isContinue = checkForObjectFilter(WebSphereServer, on, objFilter);
                if (!isContinue) {
                  logger.logMbeanTrace("NDWebSpherembeanMonitor", " Filtering current Mbean " , on .toString());
                  continue;
                }
              }

              // Without a bean-level vector config, every match of every such bean shares the
              // monitor's default name, and their lists accumulate under it.
              if (null != beanVector) {
                vectorName = generateVectorNameAndDataVO(on, beanVector);
              } else {
                logger.logMbeanDebug("NDWebSpherembeanMonitor", " fetchMbeanAttributeValue ", "Using Monitor Specific Vector Name ");
                vectorName = monitorVector.defString;
              }

              // An id is assigned the first time a name is seen, before any data for it is stored.
              if (!vectorToIDMap.containsKey(vectorName)) {
                int vectorId = veAtomicInteger.incrementAndGet();
                vectorToIDMap.put(vectorName, vectorId);
                logger.logMbeanDebug("NDWebSpherembeanMonitor", "Put Entry in VectorToIDMap :" ,"vectorName :" + vectorName + " vectorId : " + vectorId);
              }

              Method getMBeanInfo = WebSphereServer.getClass().getMethod("getMBeanInfo", ObjectName.class);
              getMBeanInfo.setAccessible(true);

              MBeanInfo mBeanInfo = (MBeanInfo) getMBeanInfo.invoke(WebSphereServer, on);

              if (null == mBeanInfo) {
                throw new MonitorExecutionException("MBeanInfo from Server is found null");
              }

              MBeanAttributeInfo[] mBeanAttributesArray = mBeanInfo.getAttributes();
              List<DataVO> dataVoObjList = new ArrayList<DataVO>();
              Map<String, MBeanAttributeInfo> mBeanAttMap = new HashMap<String, MBeanAttributeInfo>();
              // index the mbean attributes by name for lookup
              for (MBeanAttributeInfo attObj : mBeanAttributesArray) {
                String attrName = attObj.getName().trim();
                mBeanAttMap.put(attrName, attObj);
              }

              List<Beans.Attribute> configAttrList = beanObj.getAttribute();
              logger.logMbeanTrace("NDWebSpherembeanMonitor", "fetchMbeanAttributeValue", "configAttrList list size :  " + configAttrList.size() + " values " + configAttrList.toString());

              if ((null != configAttrList && configAttrList.size() >= 0  || beanObj.getStats().size() != 0)) {
                for (Beans.Attribute attObj : configAttrList) {
                  String attrName = attObj.getName().trim();
                  int type= (attObj.getType());
                  String name = attObj.getName();
                  int index = attObj.getIndex();
                  // Each configured attribute adds exactly one DataVO to the list. It holds 0 or
                  // "0" when the value is missing, and keeps its initial value when the declared
                  // type matches no branch below.
                  DataVO dataVo = new DataVO(name, type, index);
                  // Entries of type 2 start with the string "0". The value is overwritten if the
                  // attribute is found and its type is handled below.
                  if (attObj.getType() == 2) {
                    logger.logMbeanTrace("NDWebSpherembeanMonitor", "fetchMbeanAttributeValue", "setting derived attribute" + attObj.getName());
                    dataVo.setValue("0");
                  }
                  MBeanAttributeInfo mBeanAttrObj = mBeanAttMap.get(attrName);

                  if (null != mBeanAttrObj) {
                    String mBeanAttrObjDataType = mBeanAttrObj.getType().trim();
                    Object value = null;
                    logger.logMbeanDebug("NDWebSpherembeanMonitor", "fetchMbeanAttributeValue" , "  Datatype for Attribute  " + attrName + " is " + mBeanAttrObjDataType);
                    Method getAttribute = WebSphereServer.getClass().getMethod("getAttribute", ObjectName.class, String.class);
                    getAttribute.setAccessible(true);
                    value = getAttribute.invoke(WebSphereServer, on, attrName);

                    // A null value is stored as integer 0 and added at once. The continue skips
                    // the add at the bottom of the loop, so it is not added twice.
                    if (null == value) {
                      dataVo.setValue(0);
                      dataVoObjList.add(dataVo);
                      logger.logMbeanDebug("NDWebSpherembeanMonitor", "fetchMbeanAttribute " , " Attribute,value is " +
                      		"null , Hence setting Attribute  :" + attrName + "value to zero");
                      continue;
                    }

                    // Conversion goes through toString, so a non-numeric string throws
                    // NumberFormatException, which the per-bean catch handles. "long" and "LONG"
                    // both match because the check ignores case, but "java.lang.Long" reaches the
                    // wrapper-class branch only if wrapperClassSet contains it, and it is then
                    // parsed as a Double, e.g. 42 becomes 42.0.
                    if (mBeanAttrObjDataType.equalsIgnoreCase("LONG")) {
                      value = Long.parseLong(value.toString());
                      logger.logMbeanDebug("NDWebSpherembeanMonitor", "fetchMbeanAttribute " , "Normal long attr :" + attrName + ":" + value.toString());
                      dataVo.setValue(value);
                    } else if (mBeanAttrObjDataType.equalsIgnoreCase("int")) {
                      value = Integer.parseInt(value.toString());
                      logger.logMbeanDebug("NDWebSpherembeanMonitor", "fetchMbeanAttribute " , "Normal integer attr :" + attrName + ":" + value.toString());
                      dataVo.setValue(value);
                    } else if (mBeanAttrObjDataType.equalsIgnoreCase("DOUBLE")) {
                      value = Double.parseDouble(value.toString());
                      logger.logMbeanDebug("NDWebSpherembeanMonitor", "fetchMbeanAttribute " , "Normal Double attr :" + attrName + ":" + value.toString());
                      dataVo.setValue(value);
                    } else if (wrapperClassSet.contains(mBeanAttrObjDataType)) {
                      value = Double.parseDouble(value.toString());
                      logger.logMbeanDebug("NDWebSpherembeanMonitor", "fetchMbeanAttribute" , "Wrapper class Atrribute :" + attrName + ":type"
                          + mBeanAttrObjDataType + ":" + value.toString());
                      dataVo.setValue(value);
                    } else if (mBeanAttrObjDataType.equalsIgnoreCase("javax.management.openmbean.CompositeData")) {
                      // getPath names the item inside the CompositeData. An unknown key, or a null
                      // item that fails when logged, falls back to "0".
                      try {
                        CompositeData compositeData = (CompositeData) value;
                        value = compositeData.get(attObj.getPath());
                        logger.logMbeanDebug("NDWebSpherembeanMonitor", "fetchMbeanAttribute " , " Composite attr :" + attrName + ":" + value.toString());
                        dataVo.setValue(value);
                      } catch (Exception e) {
                        logger.logMbeanError("NDWebSpherembeanMonitor", "fetchMbeanAttribute" , "Exception in capturing Composite Data", e);
                        dataVo.setValue("0");
                      }
                    }
                  } else {
                    logger.logMbeanDebug("NDWebSpherembeanMonitor", "fetchMbeanAttribute " , "Not found Attribute, name doesnot match , Hence setting Attribute  :" + attrName
                        + "value to zero");
                    // An attribute the MBean does not expose is reported as "0" so the value
                    // positions stay filled.
                    dataVo.setValue("0");
                  }

                  dataVoObjList.add(dataVo);
                }
                
                // keep the values already collected for the same vector
                if (null != dataMap.get(vectorName)) {
                  dataVoObjList.addAll(dataMap.get(vectorName));
                }
                
                // fetch the configured stats from the Perf MBean
                if(beanObj.getStats().size() > 0)
                 dataVoObjList = fetchMbeanStats(on,WebSphereServer,beanObj,dataVoObjList);
                
               
                if(dataVoObjList!=null)
                 dataMap.put(vectorName, dataVoObjList);
              } else {
                throw new MonitorExecutionException("Configured Attribute List for Mbean is zero");
              }
            }
          } else {
            throw new MonitorExecutionException(" Set of objects after querying using objectNamePattern is zero");
          }
        } catch (Exception e) {
          // Logged per bean so the remaining configured beans are still processed.
          logger.error("NDWebSpherembeanMonitor", "fetchMbeanAttribute", "Exception in fetchMbeanAttribute outer block", e);
        }
      }
    } else {
      // Thrown after dataMap was cleared, so the next send finds no values.
      throw new MonitorExecutionException("Configured Mbean size is null for zero , hence stopping monitoring");
    }
  }

  /* Fetches the configured statistics of an Mbean from the WebSphere Perf MBean. */

  private List<DataVO> fetchMbeanStats(ObjectName on, Object webSphereServer, Beans beanObj,
      List<DataVO> dataVoObjList) {
    
    try{

    logger.logMbeanTrace("NDWebSpherembeanMonitor", "fetchMbeanStats  " , "fetching  Mbean stats Values  ");
    
    ObjectName perfMBean = null;
    // Uses the first name the set yields. If several Perf MBeans match, which one is used follows
    // the set's iteration order.
    ObjectName queryName = new ObjectName("WebSphere:*,type=Perf");
    // getDeclaredMethod only finds methods declared on the server's own class, not inherited ones.
    Method queryMBeans1 = webSphereServer.getClass().getDeclaredMethod("queryNames", ObjectName.class, QueryExp.class);
    queryMBeans1.setAccessible(true);
    Set<ObjectName> s = (Set) queryMBeans1.invoke(webSphereServer, queryName, null);
    
    if (!s.isEmpty())
      perfMBean = s.iterator().next();

    // Without a Perf MBean, the list is returned unchanged and no stat entries are added.
    if(perfMBean == null)
 {
   logger.logMbeanDebug("NDWebSpherembeanMonitor", "fetchMbeanStats" , "perfMBean objec is null");
      return dataVoObjList;
 }
    List<Beans.Stats> configAttrList = beanObj.getStats();
    logger.logMbeanTrace("NDWebSpherembeanMonitor", "fetchMbeanStats", "configAttrList list size :  " + configAttrList.size() + " values " + configAttrList.toString());
    if (null == configAttrList || configAttrList.size() < 0) {
      throw new MonitorExecutionException("Configured Attribute List for Mbean is zero");
    }

    // The signature strings must match the parameter types of getStatsObject. The MBean's
    // ObjectName is passed together with Boolean true.
    String[] signature ={"javax.management.ObjectName","java.lang.Boolean"};
    Object[] params = {on, true};
    
    Method getAdminService = webSphereServer.getClass().getDeclaredMethod("invoke",ObjectName.class, String.class, Object[].class, String[].class);
    getAdminService.setAccessible(true);
    // The Perf MBean operation is invoked through the server's reflective invoke. Its result is
    // the stats object that is queried by stat name below.
    Object statImpl = getAdminService.invoke(webSphereServer,perfMBean, "getStatsObject", params, signature);

    for (Beans.Stats attObj : configAttrList) {

      String StatsName = attObj.getName().trim();
      attObj.getSubType();
      int type1 = (attObj.getType());
      int index = attObj.getIndex();
      
      // Each configured stat adds exactly one DataVO, starting at 0, whether or not a statistic is
      // found or recognized.
      DataVO dataVo = new DataVO(StatsName, type1, index);
      dataVo.setValue(0);
      Method getStatistic = statImpl.getClass().getDeclaredMethod("getStatistic", String.class);
      getStatistic.setAccessible(true);
      Object wStatisticObject = getStatistic.invoke(statImpl, StatsName);
      logger.logMbeanDebug("NDWebSpherembeanMonitor", "fetchMbeanStats" , "statImpl value "+String.valueOf(wStatisticObject));
      if(wStatisticObject != null)
      {
        // getInterfaces lists only the interfaces declared directly by the statistic's class, not
        // those of its superclasses.
        Class[] interfaces = wStatisticObject.getClass().getInterfaces();
        for(Class statType : interfaces){
            try{
          int depth = 0;
      // The statistic kind is chosen by the interface's simple-name prefix, and the first
      // recognized interface wins because of the break. Count and average kinds read getCount,
      // time reads getTotalTime, range and bounded range read getCurrent, boundary reads
      // getUpperBound, and double reads getDouble. An exception inside a branch moves on to the
      // next interface.
      if (statType.getSimpleName().startsWith("SPICountStatistic") || statType.getSimpleName().startsWith("WSCountStatistic") || statType.getSimpleName().startsWith("CountStatistic")){
          Long count =  statsValue(wStatisticObject, "getCount");
          dataVo.setValue(count);
          break;
      }
      else if (statType.getSimpleName().startsWith("SPITimeStatistic") || statType.getSimpleName().startsWith("WSTimeStatistic") || statType.getSimpleName().startsWith("TimeStatistic")) {
          Long totalTime =  statsValue(wStatisticObject, "getTotalTime");
          dataVo.setValue(totalTime);
          break;
      }
      else if(statType.getSimpleName().startsWith("SPIBoundedRangeStatistic") || statType.getSimpleName().startsWith("WSBoundedRangeStatistic")|| statType.getSimpleName().startsWith("BoundedRangeStatistic"))
      {
          Long currentValue =  statsValue(wStatisticObject, "getCurrent");
           dataVo.setValue(currentValue);
          break;
      }
      else if(statType.getSimpleName().startsWith("SPIDoubleStatistic") ||statType.getSimpleName().startsWith("WSDoubleStatistic")){
        // getDouble is looked up only on the object's own class, without the superclass fallback
        // that statsValue uses.
        Method getDouble = wStatisticObject.getClass().getDeclaredMethod("getDouble");
        getDouble.setAccessible(true);
        Double doubleValue = (Double) getDouble.invoke(wStatisticObject);
          dataVo.setValue(doubleValue);
          break;
      }
      else if(statType.getSimpleName().startsWith("SPIRangeStatistic") ||statType.getSimpleName().startsWith("WSRangeStatistic") || statType.getSimpleName().startsWith("RangeStatistic")){
          Long currentValue =  statsValue(wStatisticObject, "getCurrent");
          dataVo.setValue(currentValue);
          break;
      }
      else if (statType.getSimpleName().startsWith("SPIAverageStatistic") || statType.getSimpleName().startsWith("WSAverageStatistic")) {
          Long currentValue =  statsValue(wStatisticObject, "getCount");
          dataVo.setValue(currentValue);
          break;
      }
      else if (statType.getSimpleName().startsWith("SPIBoundaryStatistic") || statType.getSimpleName().startsWith("WSBoundaryStatistic") || statType.getSimpleName().startsWith("BoundaryStatistic")) {
          Long currentValue =  statsValue(wStatisticObject, "getUpperBound");
          dataVo.setValue(currentValue);
          break;
      }
            }
        catch(Exception e){
             // ignored, try the next interface
        }

          }
      }
      else
      {
          dataVo.setValue(0);
      }
    dataVoObjList.add(dataVo);
    }
    return dataVoObjList;  
    } catch (Exception e) {
      // On failure, the list is still returned, possibly holding some of the stat entries already
      // added.
      logger.error("NDWebSpherembeanMonitor", "fetchMbeanStats", "Exception in fetchMbeanStats outer block", e);
    }
    
    return dataVoObjList;
    
  }

  
   /**
    * Looks the method up on the object's class, then on its direct superclass, because
    * getDeclaredMethod ignores inherited methods. For example, getCount declared only on the
    * parent class is found by the second lookup. It returns 0 if both lookups fail or if the
    * result is not a Long.
    */
   private Long statsValue(Object wStatisticObject, String MethodName) {
    try {
      Method getStatValue = wStatisticObject.getClass().getDeclaredMethod(MethodName);
      getStatValue.setAccessible(true);
      return (Long) getStatValue.invoke(wStatisticObject);
    } catch (Exception e) {
      // retry with the method declared on the superclass
      try {
          Method getStatValue = wStatisticObject.getClass().getSuperclass().getDeclaredMethod(MethodName);
          getStatValue.setAccessible(true);
          return (Long) getStatValue.invoke(wStatisticObject);
        } catch (Exception e1) {
          logger.error("NDWebSpherembeanMonitor", "statsValue", " Exception in statsValue ",e);
        }
    }
    return 0L;

  }
 
  /**
   * This Function is not implemented for Websphere
   */
  @Override
  public void cleanMonitor() {

  }

  /**
   * * This function is use to send the accumuated vectors for Monitor via sending prefix and vector string . IF Merge is ture in the
   * monitor vector then it merge all the configured vector in one vector with Default vector string. After processing , It contstruct the message
   * containing VectorName and monitor id
   * 
   * @param vecPrefixID prefix for the vector id
   * @param vecString prefix for the vector name
   * @return the constructed message for the Monitor
   * @throws MonitorExecutionException
   */
  @Override
  public String sendMonitor(String vecPrefixID, String vecString) throws MonitorExecutionException {
    try {
      // Must run after fetchMbeanAttributeValue, because it sends whatever that call left in
      // dataMap.
      logger.logMbeanDebug("NDWebSpherembeanMonitor", "sendMonitor" , "Before merge option DataMap Size : " + dataMap.size() + dataMap.toString());

      // check if there are any value to sent for the value or not?
      Collection<List<DataVO>> valueList = dataMap.values();

      // An empty map means nothing was collected, so no message is built and null is returned.
      if (valueList.size() <= 0) {
        logger.logMbeanTrace("NDWebSpherembeanMonitor", "sendMonitor", " Values in DataMap is not present, size : "+ valueList.size()+ "  Hence Not sending vectors ");
        return null;
      }
      Monitor.Vector vecobj = getMonitorObj().getVector();

      // if merge is true then data will be merge and create a single vector
      if (vecobj.getMerge()) {
        // Merging replaces every vector with a single vector named by the monitor's defString
        // before the message is built.
        handleMergeVectors(vecobj);
      }

      if (null == dataMap || dataMap.size() < 0) {
        throw new MonitorExecutionException(" Data Map is found null , Hence Not sending vectors");
      }

      // The same monitorObj that configured the fetch supplies the id and the name flags for the
      // message.
      return constructMessage(monitorObj, vecPrefixID, vecString);
    } catch (Exception e) {
      logger.error("NDWebSpherembeanMonitor", "sendMonitor", "Exception in sendMonitor", e);
    }
    return null;

  }

  /**
   * * This function is use to merge all the vectors and create a single vector with configured vector string
   * 
   * @param vecObj the monitor vector object {@link Monitor.Vector}
   * @return the modified dataMap object
   */
  public ConcurrentHashMap<String, List<DataVO>> handleMergeVectors(Monitor.Vector vecObj) {
    // Drains every list into one list, removing each entry through the iterator, which
    // ConcurrentHashMap supports. The combined list is stored under defString. Example: {a:[x,y],
    // b:[z]} becomes {def:[x,y,z]} after sorting. The ids of a and b stay in vectorToIDMap.
    try {
      Iterator<Entry<String, List<DataVO>>> itr = dataMap.entrySet().iterator();
      ArrayList<DataVO> mergeDataVOList = new ArrayList<DataVO>(100);
      while (itr.hasNext()) {

        Entry<String, List<DataVO>> entry = itr.next();
        List<DataVO> dataList = entry.getValue();

        for (DataVO obj : dataList) {
          mergeDataVOList.add(obj);
        }
        itr.remove();
      }
      Collections.sort(mergeDataVOList);
      logger.logMbeanDebug("NDWebSpherembeanMonitor", "handleMergeVectors","DataVo object have been merged");

      // defString receives an id on the first merge and keeps it afterwards.
      if (!vectorToIDMap.containsKey(vecObj.defString)) {
        int vectorId = veAtomicInteger.incrementAndGet();
        vectorToIDMap.put(vecObj.defString, vectorId);
      }

      dataMap.put(vecObj.defString, mergeDataVOList);

      return dataMap;
    } catch (Exception e) {
      // On failure, null is returned, and dataMap may already have lost some of its entries.
      logger.error("NDWebSpherembeanMonitor", "handleMergeVectors", "Exception in try block ", e);
    }
    return null;
  }

  @Override
  public boolean processMonitor() {
    return false;
  }
  
  
  public void setEnableStatus() {

  }

  public void getEnableStatus() {
  }

  @Override
  public void sendMonitor() {
    
  }



}
