/*
 * Collects numeric readings from JMX MBeans described by a Monitor configuration and turns them
 * into text lines, one per vector. fetchMbeanAttributeValue clears dataMap and then, for each
 * configured bean, queries matching ObjectNames (optionally narrowed by a QueryExp built from the
 * vector filter). It drops names rejected by the object filter, derives a vector name, reads
 * configured attributes and stats into DataVO lists, and stores them in dataMap under that name.
 * vectorToIDMap gives each vector name a lasting integer id from veAtomicInteger. sendMonitor,
 * called after a fetch, optionally merges every list into one vector and renders dataMap through
 * constructMessage.
 */
package com.dorrerio.commons.monitors.jmxmon.monitors;

import com.dorrerio.commons.monitors.jmxmon.model.DataVO;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.openmbean.CompositeData;

/**
 * Holds per-instance state (dataMap, vectorToIDMap, the id counter and posNegfilter), so one
 * instance serves one Monitor, and a fetch must finish before sendMonitor reads its results.
 */
public class NDMbeanMonitor extends NDAbstractMonitor
{


  public boolean isEnabled = false;

  /**
   * Starts true and is read and written only through the overridden islogslogged/setlogslogged
   * pair.
   */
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
   * incrementAndGet is used for every new name, so the first id handed out is 1. Nothing resets
   * the counter, so ids keep growing for the life of the instance and are never reused.
   */
  AtomicInteger veAtomicInteger = new AtomicInteger(0);// for uniquely giving an ID to each vector
  /**
   * Maps vector name to the DataVO list read in the current cycle; fetchMbeanAttributeValue clears
   * it at the start of each cycle and handleMergeVectors may collapse it to a single entry.
   */
  public ConcurrentHashMap<String, List<DataVO>> dataMap = null;
  /**
   * Never cleared, so a vector name keeps the same id across cycles; constructMessage unboxes the
   * id for every dataMap key.
   */
  public ConcurrentHashMap<String, Integer> vectorToIDMap = null;

  public Monitor monitorObj;

  /**
   * Set from the bean being processed inside the fetch loop and read by posNegVectorFilter, so it
   * always reflects the current bean entry, not the monitor as a whole.
   */
  Monitor.Mbeans.Beans.Filters posNegfilter;

  /**
   * The server argument is not kept; call() obtains the connection from NDMonitorManager each
   * time. Initial capacities are 1000 vectors and 100 ids.
   */
  public NDMbeanMonitor(MBeanServerConnection server, MonitorLogger logger, HashSet<String> wrapperClassSet)
  {
    super(logger,wrapperClassSet);
    dataMap = new ConcurrentHashMap<String, List<DataVO>>(1000);
    vectorToIDMap = new ConcurrentHashMap<String, Integer>(100);
  }

  public ConcurrentHashMap<String, List<DataVO>> getDataMap()
  {
    return dataMap;
  }

  /**
   * Replaces the map wholesale; the next fetch clears whichever map is set at that time.
   */
  public void setDataMap(ConcurrentHashMap<String, List<DataVO>> dataMap)
  {
    this.dataMap = dataMap;
  }

  @Override
  public Monitor getMonitorObj()
  {
    return monitorObj;
  }

  /**
   * Must be set before call(), otherwise fetchMbeanAttributeValue throws MonitorExecutionException
   * for a null monitor.
   */
  public void setMonitorObj(Monitor monitorObj)
  {
    this.monitorObj = monitorObj;
  }

  /**
   * Empty here, as are stopMonitor and restartMonitor; collection happens only through call() and
   * output only through sendMonitor(String, String).
   */
  @Override
  public void startMonitor()
  {
  }

  @Override
  public void stopMonitor()
  {
  }

  @Override
  public void restartMonitor()
  {

  }

  /**
   * Entry point for an executor: it looks up the server from the NDMonitorManager singleton at
   * call time and runs one collection cycle.
   */
  @Override
  public Boolean call() throws MonitorExecutionException,Exception

  {
    logger.logMbeanDebug("NDMbeanMonitor"," call () called ","Calling processMonitor ");
    return processMonitor(NDMonitorManager.getInstance().getServer());

  }
  
  /**
   * MonitorExecutionException (null monitor, null server, no beans) is rethrown to the caller; any
   * other exception is logged and reported as false. Failures inside a single bean are caught by
   * fetchMbeanAttributeValue itself, so the result can be true even when some beans produced
   * nothing.
   */
  public boolean processMonitor(MBeanServerConnection server) throws MonitorExecutionException, Exception
  {

    try
    { 
      fetchMbeanAttributeValue(monitorObj,server);

    }
    catch (MonitorExecutionException e)
    {
      throw e;
    }
    catch(Exception ex)
    {
      logger.error("NDMbeanMonitor","processMonitor","Exception in process Monitor",ex);
      return false;
    }

    return true;
  }
  //vector message formation
  private String constructMessage(Monitor monitor,String vectorPrefixID,String vectorPrefix)
  {

    // Renders each dataMap entry as one line: monitorId "," vectorPrefixID vectorId ":"
    // vectorPrefix, then optionally monitorName ">" and vectorName, then "|" and the values
    // separated by spaces, ending in a newline. Example: id 5, prefix id "V", vector id 3, empty
    // prefix, monitor "M", vector "P_main_" gives "5,V3:M>P_main_|12 0 \n". Any exception makes
    // the whole message null.
    try
    {
      if(dataMap.size() <0) return null;

      Iterator<Map.Entry<String, List<DataVO>>> itr = dataMap.entrySet().iterator();

      logger.logMbeanTrace("NDMbeanMonitor","constructMessage","DataMap contents :"+ dataMap.toString());
      logger.logMbeanTrace("NDMbeanMonitor","constructMessage","VectorIdMap contents :"+ vectorToIDMap.toString());
      StringBuilder message = new StringBuilder();

      while(itr.hasNext()) 
      {

        Map.Entry<String, List<DataVO>> entry = itr.next();

        String vectorName = entry.getKey();
        // Unboxing throws if a name has no id; the fetch and merge paths both register a name
        // before storing it, and a failure here falls through to the catch and returns null.
        int vectorId = vectorToIDMap.get(vectorName);
        message.append(monitor.getMonitorId()).append(",");
        message.append(vectorPrefixID).append(vectorId ).append(":");
        message.append(vectorPrefix);
        if(monitor.includeMonitorName())
        {
          message.append(monitor.getMonitorName()).append(">");
        }
   
        if (monitor.includeVectorName())
           message.append(vectorName);

        // Only a trailing ">" is dropped, which happens when the monitor name is included but the
        // vector name is not, so "M>" becomes "M" before the "|".
        if(message.charAt(message.length() -1) == '>')
        {

          message.deleteCharAt(message.length() -1);// remove > from the end 
        }

        message.append("|");

        List<DataVO> dataList =  entry.getValue();
        // Sorts the stored list in place using DataVO's natural order, so the value order on the
        // line follows that ordering rather than the order in which values were read.
        Collections.sort(dataList);
        
        for (DataVO obj : dataList )
        {
          // Anything that is not a Number, such as the string "0" set for derived or missing
          // attributes, or a non-numeric composite value, is written as 0, so every DataVO still
          // occupies one slot on the line.
          if(obj.getValue() instanceof Number)
                   {
                     message.append(obj.getValue());
                     logger.logMbeanDebug("NDMbeanMonitor", "constructMessage", " Checking for Instance of operator"+obj.getValue());
                   }
          else
          {
 
             message.append("0");
          }

          message.append(" ");
          
        }

        message.append('\n'); // appends new line as vectors separator
        logger.logMbeanTrace("NDMbeanMonitor", "constructMessage", " Generated VectorName " + message.toString());
      }
      return message.toString();
    }

    catch(Exception e)
    {
      logger.error("NDMbeanMonitor", "constructMessage", "Exception in constructMessage", e);
      return null;
    }

  }


  //Generating of vector name
  public String generateVectorNameAndDataVO(ObjectName on , Monitor.Mbeans.Beans.Vectors vectors) throws MonitorExecutionException,Exception{


    // For "fixed" the configured string is used as is. For "dynamic" the properties are sorted in
    // Property's natural order and each one's value is looked up as a key property of the
    // ObjectName. Example: ObjectName d:type=Pool,name="main", properties type and name, prefix
    // "P", separator "_" gives "P_Pool_P_main_". Any exception, including the one for missing
    // properties, is logged and turns into a null return. The caller's posNegVectorFilter passes
    // null through, and the MBean is then skipped.
    try
    {
      logger.logMbeanDebug("NDMbeanMonitor", " generateVectorNameAndDataVO "," calling generateVectorNameAndDataVO "+vectors.getType());
      StringBuilder vectorName = new StringBuilder();

      // "fixed" and "dynamic" are matched without regard to case. Any other type produces an
      // empty name.
      if (vectors.getType().trim().equalsIgnoreCase("fixed"))
      {
        vectorName.append(vectors.getDefString());
      }

      else if (vectors.getType().trim().equalsIgnoreCase("dynamic"))
      {

        String propertyName =null ;
        List<Monitor.Mbeans.Beans.Vectors.Property> vecpropList = vectors.getProperty();
        if (null == vecpropList || vecpropList.isEmpty())
        {
          throw new MonitorExecutionException("Vectors properties for dynamic vectors is not configured properly ");

        }
        Collections.sort(vecpropList);
        String vecPrefix = vectors.getPrefix();
        for(Monitor.Mbeans.Beans.Vectors.Property pobj : vecpropList)
        {
          logger.logMbeanDebug("NDMbeanMonitor","generateVectorNameAndDataVO"," Vector propertykey :"+pobj.getName());
          propertyName = on.getKeyProperty(pobj.getName().toString());
          logger.logMbeanDebug("NDMbeanMonitor","generateVectorNameAndDataVO","Vector propertyvalue :"+propertyName);

          // A property key the ObjectName lacks contributes nothing, not even a separator; if no
          // key matches, the name is empty.
          if (null == propertyName || propertyName.isEmpty()  )
          {
            continue;
          }
          // The prefix is repeated before every property value, not once per name; an empty prefix
          // or "NA" disables it.
          if (null != vecPrefix && !vecPrefix.isEmpty() && !vecPrefix.equals("NA")){
            vectorName.append(vectors.getPrefix()).append(vectors.getSeparator());
          }

          //Strip leading and trailing double quotes
          propertyName = propertyName.replaceAll("^\"|\"$", "");
          vectorName.append(propertyName).append(vectors.getSeparator());
        }
      }

      logger.logMbeanDebug("NDMbeanMonitor", "generateVectorName", "VectorName generated :" + vectorName);
      // Removes all whitespace, including any inside property values, before escaping; the escaped
      // string is the key used in both maps.
      String vectorname = vectorName.toString().replaceAll("\\s", "");
      vectorname = NDMonitorManager.escapeHTMLForBackend(vectorname);
      return vectorname;
    }


    catch(Exception e)
    {
      logger.error("NDMbeanMonitor", "generateVectorNameAndDataVO", "Exception in generating vector Name for Mbean", e);
      return null;
    }
  }
  //Checking for Object Filter
  public boolean checkForObjectFilter(MBeanServerConnection server , ObjectName on , Monitor.Mbeans.Beans.ObjFilters objFilter) throws MonitorExecutionException,Exception{

    // Returns true as soon as one filter's value list contains the MBean's value for that key, so
    // filters are ORed together. The value is read first as an attribute named by the key; if that
    // read fails or gives null (null.toString throws), the ObjectName key property is used
    // instead. Example: key "type", values ["Pool"], no "type" attribute, name d:type=Pool
    // matches. Matching is exact string equality, and any exception yields false.
    try
    {

      logger.logMbeanDebug("NDMbeanMonitor", "checkForObjectFilter", "calling filters");


      // false here means the caller skips the MBean, the same as a failed match.
      if (null == on || null == objFilter )
      {
        return false;
      }
      List<Monitor.Mbeans.Beans.ObjFilters.Filter> propFilterList = objFilter.getFilter();

      //if Object filter is configured properly
      if (null != propFilterList && propFilterList.size() >=0)
      {
        //iterate on each property key and corresponding values  if found they are matched  
        for (Monitor.Mbeans.Beans.ObjFilters.Filter filter : propFilterList)
        {

          // Filters without a key are skipped rather than counted as a mismatch.
          if ( null != filter && filter.key != null )
          {

            String propKey = filter.getKey().trim();
            List<String> propValues = filter.getValue();

            logger.logMbeanDebug("NDMbeanMonitor","checkForObjectFilter ","Using Object Filter where key :  " + propKey + "  Values :  " + propValues.toString());
            String valfromMbean = null;

            try
            {
              valfromMbean = server.getAttribute(on,propKey).toString();

            }
            catch(Exception e)
            {
              logger.logMbeanError("NDMbeanMonitor", "checkForObjectFilter", "Exception in (getAttribute api) for object filter", e);
              valfromMbean = null;
            }

            if (valfromMbean == null)
            {
              valfromMbean = on.getKeyProperty(propKey);
            }

            logger.logMbeanTrace("NDMbeanMonitor","checkForObjectFilter ","Object propkey " + propKey + "  valfromMbean :" + valfromMbean);

            // checking the value associated with the key from MBean
            if ( propValues.contains(valfromMbean))
            {
              //propert value is found in list , hence returning true
              logger.logMbeanTrace("NDMbeanMonitor","checkForObjectFilter"," Returning true for property name :" + valfromMbean + " from set of prop values " + propValues.toString());
              return true;
            }

          }// end of inner if

        }// end of inner for
        // Reached when no filter matched, so the MBean is excluded.
        return false;
      }

      else
      {
        // Thrown when the filter list is null; the surrounding catch turns it into false, so the
        // caller sees an excluded MBean, not an exception.
        throw new MonitorExecutionException("Obj Filters are not configured correctly.");
      }

    }// end of try

    catch (Exception e)
    {
      logger.error("NDMbeanMonitor","checkForObjectFilter", "Exception in checkForObjectFilter block", e);
      return false;
    }
  }

  /**
   * Runs one collection cycle for the monitor and fills dataMap. For each bean entry it queries
   * names, filters them, names the vector, assigns an id, reads the configured attributes (and
   * stats, if any) and stores the list. The null checks and the empty-bean check throw to the
   * caller, while errors inside a bean entry are logged and the loop moves on to the next entry.
   */
  public void fetchMbeanAttributeValue(Monitor mobj, MBeanServerConnection server)throws MonitorExecutionException,Exception
  {
    String vectorName = null;
    logger.logMbeanTrace("NDMbeanMonitor","fetching  Mbean Attribute Values  " ," for monitorName : "+(null == mobj ? null : mobj.getMonitorName()));

    if(null == mobj)
    {
      throw new MonitorExecutionException(" Monitor Obj is null, hence stopping monitoring");
    }
    if (null == server)
    {
      throw new MonitorExecutionException(" Mbeanserver is null , hence stopping monitoring");
    }
    List<Monitor.Mbeans.Beans> mbeanList = mobj.getMbeans().getBeans();
    Monitor.Vector monitorVector = mobj.getVector();
    // Clearing first means dataMap holds only this cycle's vectors; ids in vectorToIDMap persist.
    dataMap.clear();
    logger.logMbeanTrace("NDMbeanMonitor"," MbeanList from Monitor Object ",(null == mbeanList ? "null" : String.valueOf(mbeanList.size()))+"\n And DataMap Size after clearing : "+dataMap.size());
    if (null == mbeanList || mbeanList.size() ==0 )
    {
      throw new MonitorExecutionException("Configured Mbean size is null for zero , hence stopping monitoring");
    }
    boolean isContinue = false;
    for ( Monitor.Mbeans.Beans beanObj :mbeanList)
    {
      // Per-bean guard: an invalid pattern, a failed query or a parse error aborts only the rest
      // of this bean entry; vectors already stored from its earlier MBeans stay in dataMap.
      try
      {

        final ObjectName nameObj = new ObjectName(beanObj.getObjectNamePattern());
        logger.logMbeanTrace("NDMbeanMonitor","ObjectName for Mbean ",nameObj.toString());
        Monitor.Mbeans.Beans.ObjFilters objFilter = beanObj.getObjFilters();
        Monitor.Mbeans.Beans.VecFilters vecFilter = beanObj.getVecFilters();
        // Must be assigned before the inner loop because posNegVectorFilter reads the field, not a
        // parameter.
        posNegfilter = beanObj.getFilters();
   

        Monitor.Mbeans.Beans.Vectors beanVector = beanObj.getVectors();
        logger.logMbeanDebug("NDMbeanMonitor","fetchMbeanAttributeValue","VecFilter is "+vecFilter);
        QueryExp  queryExp = null;

        if(null != vecFilter)
        {
          // A null result (unknown operator or unparsable value) leaves queryExp null, and
          // queryNames then applies no extra condition, so filtering is silently off for this
          // bean.
          queryExp = checkForVectorFilter(beanObj, vecFilter);

        }

        logger.logMbeanDebug("NDMbeanMonitor","fetchMbeanAttributeValue","Query Expression is "+queryExp);
        Set<ObjectName> mbeans = server.queryNames(nameObj,queryExp);

        logger.logMbeanTrace("NDMbeanMonitor", "Set of objects after query ", "Size :" +mbeans.size()+ mbeans.toString());
        if (null== mbeans || mbeans.size() <0)
        {
          throw new MonitorExecutionException(" Set of objects after querying using objectNamePattern is zero");
        }
        // isContinue is reassigned for each MBean only when an object filter exists; without one,
        // every queried MBean is processed.
        for (ObjectName on : mbeans) {
          if (null != objFilter)
          {  
            isContinue = checkForObjectFilter(server,on,objFilter);
            if (!isContinue)
            {

              logger.logMbeanTrace("NDMbeanMonitor"," Filtering current Mbean ",on.toString());
              continue;
            }
          }

          // With bean-level vectors each MBean can get its own name; without them every MBean of
          // every such bean shares the monitor's default name and their values are combined by the
          // duplicate handling below. The positive/negative filter applies only to generated
          // names.
          if(null != beanVector)
          {
            vectorName =   generateVectorNameAndDataVO(on,beanVector );
            vectorName = posNegVectorFilter(vectorName);
            if(vectorName == null){
              continue;
            }
         
          }
          else
          {
            logger.logMbeanDebug("NDMbeanMonitor"," fetchMbeanAttributeValue ","Using Monitor Specific Vector Name ");
            vectorName = monitorVector.defString;
          }

          // Adding Entry for each vector in ConcurrentHash map
          // each vector name is mapped to a unique ID

          if (!vectorToIDMap.containsKey(vectorName))
          {
            int vectorId = veAtomicInteger.incrementAndGet();
            vectorToIDMap.put(vectorName, vectorId);
            logger.logMbeanDebug("NDMbeanMonitor","Put Entry in VectorToIDMap :","vectorName :"+vectorName+" vectorId : "+vectorId);

          }
          MBeanInfo mBeanInfo =server.getMBeanInfo(on);
          if (null == mBeanInfo) throw new MonitorExecutionException("MBeanInfo from Server is found null");

          MBeanAttributeInfo[] mBeanAttributesArray = mBeanInfo.getAttributes();
          List<DataVO> dataVoObjList = new ArrayList<DataVO>();
          // Creating key value pair here , key - attrName , value- attr
          Map<String,MBeanAttributeInfo> mBeanAttMap = new HashMap<String,MBeanAttributeInfo>();
          // Indexed by trimmed name so configured names, which are also trimmed, can be looked up
          // directly.
          for(MBeanAttributeInfo attObj : mBeanAttributesArray)
          {
            String attrName = attObj.getName().trim();
            mBeanAttMap.put(attrName, attObj);
          }
          List<Monitor.Mbeans.Beans.Attribute> configAttrList = beanObj.getAttribute();
          logger.logMbeanTrace("NDMbeanMonitor","fetchMbeanAttributeValue", "configAttrList list size :  " + configAttrList.size() +" values "+ configAttrList.toString());
          if (null == configAttrList || configAttrList.size()<0 &&  beanObj.getStats().size() ==0 )throw new MonitorExecutionException("Configured Attribute List for Mbean is zero");
          for(Monitor.Mbeans.Beans.Attribute attObj : configAttrList)
            {
              String attrName = attObj.getName().trim();
              // Type 2 entries start with the string "0"; if the MBean also has an attribute by
              // that name, the branches below overwrite it.
              int type = attObj.getType(); //Type can be Attribute, Derived attribute, Stats
              String name = attObj.getName();
              int index = attObj.getIndex();
              DataVO dataVo= new DataVO(name,type, index);
              if(attObj.getType() == 2) { // derived attribute
                 logger.logMbeanTrace("NDMbeanMonitor", "fetchMbeanAttributeValue", "setting derived attribute" + attObj.getName());
                 dataVo.setValue("0");
              }
              MBeanAttributeInfo mBeanAttrObj = mBeanAttMap.get(attrName); // check this attr from Mbean
              if (null != mBeanAttrObj)
               {
                String mBeanAttrObjDataType = mBeanAttrObj.getType().trim();
                Object value= null;
                logger.logMbeanDebug("NDMbeanMonitor", "fetchMbeanAttributeValue", "  Datatype for Attribute  " + attrName + " is " + mBeanAttrObjDataType);
                // Read once here only to test for null; the typed branches read the attribute
                // again, so a numeric attribute costs two server calls.
                value = server.getAttribute(on, attrName);
                // A null attribute is stored as Integer 0; the continue skips the add at the end
                // of the loop, so the DataVO is added exactly once.
                if(null == value) {
                  dataVo.setValue(0);
                  dataVoObjList.add(dataVo);
                  logger.logMbeanDebug("NDMbeanMonitor","fetchMbeanAttribute "," Attribute,value is null , Hence setting Attribute  :"+ attrName +"value to zero");
                  continue;
                }

                //Here we have checked the value type and data type of attribute if there is mismatch we just catch 
                //the exception and log it.
                if(mBeanAttrObjDataType.equalsIgnoreCase("LONG")) 
                {
                  value= Long.parseLong(server.getAttribute(on, attrName).toString());
                  logger.logMbeanDebug("NDMbeanMonitor", "fetchMbeanAttribute ","Normal long attr :"+attrName+":"+value.toString());
                  dataVo.setValue(value); 
                 
                }
                else if (mBeanAttrObjDataType.equalsIgnoreCase("int")){
                  value= Integer.parseInt(server.getAttribute(on, attrName).toString());
                  logger.logMbeanDebug("NDMbeanMonitor", "fetchMbeanAttribute ","Normal integer attr :"+attrName+":"+value.toString());
                  dataVo.setValue(value); 
                  
                }
                else if (mBeanAttrObjDataType.equalsIgnoreCase("DOUBLE")){
                  value= Double.parseDouble(server.getAttribute(on, attrName).toString());
                  logger.logMbeanDebug("NDMbeanMonitor", "fetchMbeanAttribute ","Normal Double attr :"+attrName+":"+value.toString());
                  dataVo.setValue(value); 
                }
                else if(wrapperClassSet.contains(mBeanAttrObjDataType)) {
                  value= Double.parseDouble(server.getAttribute(on, attrName).toString());
                  logger.logMbeanDebug("NDMbeanMonitor", "fetchMbeanAttribute", "Wrapper class Atrribute :" + attrName + ":type"+mBeanAttrObjDataType+":"+value.toString());
                  dataVo.setValue(value); 
                  
                }
                else if(mBeanAttrObjDataType.equalsIgnoreCase("javax.management.openmbean.CompositeData"))
                {
                   // The configured path selects one item of the composite. A missing item makes
                   // value null and value.toString() throw, as does a value that is not
                   // CompositeData; both end in the string "0".
                   try{
                    CompositeData compositeData = (CompositeData)server.getAttribute(on, attrName);
                    value= compositeData.get(attObj.getPath());
                    logger.logMbeanDebug("NDMbeanMonitor", "fetchMbeanAttribute "," Composite attr :"+attrName+":"+value.toString());
                    dataVo.setValue(value); 
                   
                   }catch(Exception e)
                   {
                     logger.logMbeanError("NDMbeanMonitor", "fetchMbeanAttribute", "Exception in capturing Composite Data", e);
                     dataVo.setValue("0"); 
                    
                   }
                }
               }

               else {
                 // An attribute configured but absent from the MBean is stored as the string "0",
                 // which constructMessage prints as 0.
                 logger.logMbeanDebug("NDMbeanMonitor","fetchMbeanAttribute ","Not found Attribute, name doesnot match , Hence setting Attribute  :"+ attrName +"value to zero");
                 dataVo.setValue("0");
               }
            dataVoObjList.add(dataVo);
          }
        //Handling of duplicate vectors
        if (null != dataMap.get(vectorName))
          {
            dataVoObjList.addAll(dataMap.get(vectorName));
          }
        // Stats are read only when configured and are appended after the attribute values;
        // getStats must be non-null here.
        if (beanObj.getStats().size() >0)
          {
            dataVoObjList=fetchBeanStats(on,server,beanObj,dataVoObjList);
          }
        if(dataVoObjList!= null)
         {
            dataMap.put(vectorName, dataVoObjList);
          } 
        }                 
      }
      catch(Exception e){
        logger.error("NDMbeanMonitor","fetchMbeanAttribute", "Exception in fetchMbeanAttribute outer block", e);
      }

    }//end of for of bean obj list

  }



  /**
   * Filters a vector name by plain substring matching against the comma-separated filterStr.
   * "positive" keeps a name containing any token and "negative" keeps a name containing none; a
   * null name, null filter, null type or any other type passes through unchanged. Example:
   * filterStr "Pool,Cache", type negative, name "P_Pool_" contains "Pool", so null is returned and
   * the MBean is skipped. Tokens are not trimmed, and names have had whitespace removed, so a
   * token such as " Cache" can never match.
   */
  private String posNegVectorFilter(String vectorName )
  {
    // Vector Filtering based on Negative and Positive Filters
     boolean isMatch = false;
     String filterType = null;
     logger.logMbeanDebug("NDMbeanMonitor", "posNegVectorFilter", "Method Called");
     
      if ( vectorName == null || posNegfilter == null)
      {
         return vectorName;
      }
      if(posNegfilter.getfilterType() != null)
      {
        filterType = posNegfilter.getfilterType();
        if (filterType != null && (filterType.equalsIgnoreCase("positive") || filterType.equalsIgnoreCase("negative")))
        {
          String[] arrTemp = posNegfilter.getfilterStr().split(",");
          for(int k=0;k<arrTemp.length;k++)
          {
             if (vectorName.indexOf(arrTemp[k]) != -1)
             {
                isMatch = true;
                break; 
             } 
          }
          if(isMatch == true && filterType.equalsIgnoreCase("positive"))
          {
                 return vectorName;
          }
          else if (isMatch == false && filterType.equalsIgnoreCase("negative"))
          {
                 return vectorName;
          }
          else
          {
            vectorName = null;
          }
        }
        else
        {
          return vectorName;
        }
      }
      else
      {
        logger.logMbeanDebug("NDMbeanMonitor", "posNegVectorFilter", "Filter type is null, hence returning vectorName");
        return vectorName;  
      }
      return vectorName;
  }
  /**
   * Builds a JMX QueryExp comparing the attribute vecKey to the integer vecValue, with operator
   * names matched without case. Example: key "ActiveCount", value "5", opr "greaterThan" gives
   * Query.gt(attr("ActiveCount"), value(5)), so queryNames returns only MBeans whose ActiveCount
   * is above 5. A non-integer value, a null operator (the NPE is caught) or an unknown operator
   * all return null.
   */
  private QueryExp checkForVectorFilter(Monitor.Mbeans.Beans beanObj , Monitor.Mbeans.Beans.VecFilters vecFilter)
  {
    String vecKey = null;
    int vecValue = 0;
    String vecOpr = null;
    try
    {
      logger.logMbeanDebug("NDMbeanMonitor","checkForVectorFilter","calling vector filters");

      if(null != vecFilter)
      {
        vecKey = vecFilter.getKey().trim();
        vecValue =Integer.parseInt(vecFilter.getValue());
        vecOpr = vecFilter.getOpr().trim();
      }    
      logger.logMbeanDebug("NDMbeanMonitor","checkForVectorFilter","vecKey ="+vecKey+"vecValue = "+vecValue+"vecOpr = "+vecOpr);
      if(vecOpr.equalsIgnoreCase("equals") )
      {
        return Query.eq(Query.attr(vecKey), Query.value(vecValue));
      }

      else if(vecOpr.equalsIgnoreCase("notEquals"))
      {
        return Query.not(Query.eq(Query.attr(vecKey), Query.value(vecValue)));
      }

      else if(vecOpr.equalsIgnoreCase("lessThan"))
      {
        return Query.lt(Query.attr(vecKey), Query.value(vecValue));
      }

      else if(vecOpr.equalsIgnoreCase("greaterThan"))
      {
        return Query.gt(Query.attr(vecKey), Query.value(vecValue));
      }

      else if(vecOpr.equalsIgnoreCase("lessThanEqualto"))
      {
        return Query.leq(Query.attr(vecKey), Query.value(vecValue));
      }

      else if(vecOpr.equalsIgnoreCase("greaterThanEqualto"))
      {
        return Query.geq(Query.attr(vecKey), Query.value(vecValue));
      }

      else
      {
        logger.logMbeanError("NDMbeanMonitor","checkForVectorFilter","Either vecOpr is null or type is wrong.");
      }
    }
    catch (Exception  e)
    {
      logger.logMbeanError("NDMbeanMonitor", "checkForVectorFilter", "Exception in vecFilter", e);

    }
    return null;
  }

  /**
   * Reads the MBean's "stats" attribute and calls its getStatistic(String) reflectively for each
   * configured stat name. The statistic is then classified by the simple names of the interfaces
   * its class declares directly (getInterfaces does not include inherited ones). Each DataVO
   * starts at 0 and is added even if nothing matches. If the stats attribute or getStatistic
   * cannot be reached, the error is logged and the list is returned with whatever stats were
   * appended before the failure.
   */
  private List<DataVO> fetchBeanStats(ObjectName on,MBeanServerConnection server ,Monitor.Mbeans.Beans beanObj,List<DataVO> dataVoObjList)
   {
       try {

        Object statImpl = server.getAttribute(on, "stats");

        List<Monitor.Mbeans.Beans.Stats> configAttrList = beanObj.getStats();
          logger.logMbeanTrace("NDMbeanMonitor","fetchMbeanStats", "configAttrList list size :  " + configAttrList.size() +" values "+ configAttrList.toString());
          if (null == configAttrList || configAttrList.size()<0 ) throw new MonitorExecutionException("Configured Attribute List for Mbean is zero");
          for(Monitor.Mbeans.Beans.Stats attObj : configAttrList)
            {
              String StatsName = attObj.getName().trim();
              attObj.getSubType();
              int type = attObj.getType();
              int index = attObj.getIndex();
              DataVO dataVo= new DataVO(StatsName,type, index);
              dataVo.setValue(0);
              // getDeclaredMethod only sees methods declared on the runtime class itself, not
              // inherited ones, and setAccessible lets a non-public implementation be called.
              Method getStatistic = statImpl.getClass().getDeclaredMethod("getStatistic",String.class);
              getStatistic.setAccessible(true);
              Object  wStatisticObject= getStatistic.invoke(statImpl,StatsName);
              logger.logMbeanDebug("NDMbeanMonitor","fetchMbeanStats","statImpl value "+ wStatisticObject);

              if(wStatisticObject != null)
              {
                  //checking if all the details required for monitor are getting or not 
                  Class<?>[] interfaces = wStatisticObject.getClass().getInterfaces();
                  // The first interface whose prefix matches decides which getter supplies the
                  // value and breaks the loop; an exception from one interface's getter is ignored
                  // and the next interface is tried, leaving the value at 0 if none succeed.
                  for(Class<?> statType: interfaces) {
                      try {
                        int depth =0;
                        //Checking for count type stats
                        if (statType.getSimpleName().startsWith("SPICountStatistic") || statType.getSimpleName().startsWith("WSCountStatistic") || statType.getSimpleName().startsWith("CountStatistic")) {
                            // Count, total time, current value or upper bound are read through
                            // statsValue, which yields 0 when the getter cannot be called or does
                            // not return a Long.
                            Long count = statsValue(wStatisticObject,"getCount");
                            dataVo.setValue(count);
                            break;
                        }
                        //Checking for Time type stats
                        else if(statType.getSimpleName().startsWith("SPITimeStatistic") || statType.getSimpleName().startsWith("WSTimeStatistic") || statType.getSimpleName().startsWith("TimeStatistic")){
                             Long totalTime = statsValue(wStatisticObject,"getTotalTime");
                             dataVo.setValue(totalTime);
                             break;
                        }
                        //Checking for Bounded Range type stats
                        else if(statType.getSimpleName().startsWith("SPIBoundedRangeStatistic") || statType.getSimpleName().startsWith("WSBoundedRangeStatistic") || statType.getSimpleName().startsWith("BoundedRangeStatistic")){
                             Long currentValue = statsValue(wStatisticObject,"getCurrent");
                             dataVo.setValue(currentValue);
                             break;
                        }

                        else if(statType.getSimpleName().startsWith("SPIDoubleStatistic") || statType.getSimpleName().startsWith("WSDoubleStatistic")){
                              // Double statistics are read directly; a non-Double result throws
                              // and the next interface is tried.
                              Method getDouble = wStatisticObject.getClass().getDeclaredMethod("getDouble");
                              getDouble.setAccessible(true);
                              Double doubleValue= (Double)getDouble.invoke(wStatisticObject);
                              dataVo.setValue(doubleValue); 
                              break;
                        }
                        else if(statType.getSimpleName().startsWith("SPIRangeStatistic") || statType.getSimpleName().startsWith("WSRangeStatistic") || statType.getSimpleName().startsWith("RangeStatistic")){
                             Long currentValue = statsValue(wStatisticObject,"getCurrent");
                             dataVo.setValue(currentValue);
                             break;
                        }
                        else if(statType.getSimpleName().startsWith("SPIAverageStatistic") || statType.getSimpleName().startsWith("WSAverageStatistic") ){
                             // Average statistics report their count, not a mean.
                             Long currentValue = statsValue(wStatisticObject,"getCount");
                             dataVo.setValue(currentValue);
                             break;
                        }
                        else if(statType.getSimpleName().startsWith("SPIBoundaryStatistic") || statType.getSimpleName().startsWith("WSBoundaryStatistic") || statType.getSimpleName().startsWith("BoundaryStatistic")){
                             Long currentValue = statsValue(wStatisticObject,"getUpperBound");
                             dataVo.setValue(currentValue);
                            break;
                        }
                      } catch (Exception e) {
                        // ignored, try the next interface
                      }    
                }
              }
              else{
                dataVo.setValue(0);
              }

              dataVoObjList.add(dataVo);
            }
          return dataVoObjList;
       }catch (Exception e) {
          logger.error("NDMbeanMonitor", "fetchMbeanStats", "Exception in fetchMbeanStats outer block", e);
       }
     
       return dataVoObjList;
   }

   /**
    * Looks up the getter on the object's class and, failing that, on its direct superclass only.
    * The result is cast to Long, so a getter returning an int or an Integer fails both attempts.
    * When both fail, the first exception is logged and 0 is returned.
    */
   private Long statsValue(Object wStatisticObject,String MethodName) {

          try {
              Method getStatValue = wStatisticObject.getClass().getDeclaredMethod(MethodName);
              getStatValue.setAccessible(true);
              return (Long)getStatValue.invoke(wStatisticObject);  
          } catch (Exception e) {
            try {
              Method getStatValue = wStatisticObject.getClass().getSuperclass().getDeclaredMethod(MethodName);
              getStatValue.setAccessible(true);
              return (Long)getStatValue.invoke(wStatisticObject);
            }catch (Exception e1) {
              logger.error("NDMbeanMonitor", "statsValue", " Exception in statsValue ", e);
              return 0l;
            }
            
          }
          

         
   }
  @Override
  public void cleanMonitor()
  {

  }

  /**
   * Returns null when the last fetch stored nothing or on any exception; otherwise it merges if
   * the monitor's vector config asks for it and returns the rendered lines. The result depends on
   * dataMap as left by the most recent fetchMbeanAttributeValue.
   */
  @Override
  public String sendMonitor(String vecPrefixID , String vecString ) throws MonitorExecutionException
  {
    String vector = null;

    try {
      logger.logMbeanDebug("NDMbeanMonitor", "sendMonitor", "Before merge option DataMap Size : " + dataMap.size() +dataMap.toString());

      Collection<List<DataVO>> valueList = dataMap.values();
      // if dataMap has no values then returning null
      if (valueList.size() <=0) {
        logger.logMbeanTrace("NDMbeanMonitor", "sendMonitor", " Values in DataMap is not present, size : " + valueList.size() + "  Hence Not sending vectors ");
        return null;
      }
      Monitor.Vector vecobj = getMonitorObj().getVector();
      if(vecobj.getMerge())
      {
        handleMergeVectors(vecobj);
      }

      if (null == dataMap || dataMap.size() < 0) {
        throw new MonitorExecutionException(" Data Map is found null , Hence Not sending vectors");
      }

      vector = constructMessage(monitorObj,vecPrefixID,vecString);
    }
    catch (Exception e)
    {
      logger.error("NDMbeanMonitor", "sendMonitor", "Exception in sendMonitor", e);
      return null;
    }

    return  vector; 

  }
  /**
   * Moves every list out of dataMap into one list, removing each entry through the iterator, which
   * ConcurrentHashMap supports during iteration. The combined list is sorted and stored under the
   * monitor's default vector name, and that name gets an id if it has none. Example: {A:[a1,a2],
   * B:[b1]} becomes {def:[a1,a2,b1] sorted}, so constructMessage emits a single line. An existing
   * entry under the default name is folded in like any other. It returns the same map, or null on
   * error.
   */
  public ConcurrentHashMap<String, List<DataVO>> handleMergeVectors(Monitor.Vector vecObj) {
   try {

      Iterator<Map.Entry<String, List<DataVO>>> itr = dataMap.entrySet().iterator();
      ArrayList<DataVO> mergeDataVOList= new ArrayList<DataVO> (100);
      while(itr.hasNext())
             {

                 Map.Entry<String, List<DataVO>> entry = itr.next();
                 List<DataVO> dataList =  entry.getValue();
                 for (DataVO obj : dataList )
                   {
                         mergeDataVOList.add(obj);
                   }
                  
                 itr.remove();
              
              }
       Collections.sort(mergeDataVOList);
       logger.logMbeanDebug("NDMbeanMonitor", "handleMergeVectors", "DataVo object have been merged");

       if (!vectorToIDMap.containsKey(vecObj.defString)) {
            int vectorId = veAtomicInteger.incrementAndGet();
            vectorToIDMap.put(vecObj.defString, vectorId);
       }
       dataMap.put(vecObj.defString, mergeDataVOList);
       return dataMap;
      
      
   } catch (Exception e) {
      logger.error("NDMbeanMonitor", "handleMergeVectors", "Exception in try block ", e);
      return null;
   }
  }
  /**
   * The no-argument form does no collection and returns false; the real cycle runs through
   * processMonitor(MBeanServerConnection).
   */
  @Override
  public boolean processMonitor()
  {
    return false;
  }

  /**
   * setEnableStatus and getEnableStatus have empty bodies and do not touch isEnabled.
   */
  public void setEnableStatus()
  {

  }

  public void getEnableStatus()
  {
  }
  /**
   * The no-argument sendMonitor does nothing; the output is built by sendMonitor(String, String).
   */
  @Override
  public void sendMonitor() {

  }

}
