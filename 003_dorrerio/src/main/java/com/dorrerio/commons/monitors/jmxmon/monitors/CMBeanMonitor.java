/*
 * Reads configured MBean attributes over a JMX connection into dataMap, keyed by a vector name
 * built for each MBean. processMonitor calls fetchMbeanAttributeValue. For each configured bean
 * pattern, that method queries matching ObjectNames, optionally narrowed by a numeric query from
 * checkForVectorFilter, and drops those that fail checkForObjectFilter. It names the rest through
 * generateVectorNameAndDataVO and posNegVectorFilter, and turns each configured attribute into a
 * DataVO, using NaN when a value cannot be read. posNegfilter is shared state: the fetch loop sets
 * it for each bean before posNegVectorFilter reads it, and handleMergeVectors can afterwards fold
 * the whole dataMap into one sorted list under a single vector name.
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

public class CMBeanMonitor implements MonitorImpl {

    /**
     * Result of the latest fetch: vector name to the DataVOs read for it. It is cleared at the
     * start of every fetchMbeanAttributeValue call and reduced to a single key by
     * handleMergeVectors.
     */
    public ConcurrentHashMap<String, List<DataVO>> dataMap;
    /**
     * Vector name to id, filled only by handleMergeVectors, which adds a name the first time it is
     * merged; a plain HashMap, unlike dataMap.
     */
    public HashMap<String, Integer> vectorToIDMap;
    public Monitor monitorObj;// variable for the configured monitor object.
    public boolean isEnabled = false;
    /**
     * Source of vector ids for handleMergeVectors; it starts at 0, so the first id handed out is
     * 1.
     */
    AtomicInteger veAtomicInteger = new AtomicInteger(0);
    public String className = "CMBeanMonitor";
    CMbeanMonitorManager cMbeanMonitorManagerObj = null;
    /**
     * Connection used by processMonitor; fetchMbeanAttributeValue and checkForObjectFilter read
     * through whichever connection they are passed as an argument.
     */
    MBeanServerConnection server = null;// Connection Object created when
    // connection is established with server.
    private MonitorLogger logger = null;  //logger object to log any debug, warning & info message.
    private HashSet<String> wrapperClassSet;
    /**
     * Set to true once generateVectorNameAndDataVO handles a dynamic vector; nothing in this class
     * sets it back to false.
     */
    public boolean isDynamic = false;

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
     * Only stores the connection, logger and type-name set and sizes the two maps. monitorObj must
     * be set through setMonitorObj before processMonitor, which hands it to the fetch.
     */
    public CMBeanMonitor(MBeanServerConnection server, MonitorLogger logger, HashSet<String> wrapperClassSet) {
        this.wrapperClassSet = wrapperClassSet;
        this.server = server;
        this.logger = logger;
        this.dataMap = new ConcurrentHashMap<String, List<DataVO>>(1000);
        this.vectorToIDMap = new HashMap<String, Integer>(100);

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
     * Positive/negative name filter of the bean currently being processed.
     * fetchMbeanAttributeValue assigns it per bean so that posNegVectorFilter, which reads only
     * this field, applies that bean's settings.
     */
    Monitor.Mbeans.Beans.Filters posNegfilter;

    /**
     * Returns the fetch result as is: errors inside the fetch are already logged and turned into
     * false, and any other exception is logged here and also yields false.
     */
    public boolean processMonitor() {
        try {
            if (!fetchMbeanAttributeValue(monitorObj, server)) {
                logger.logMbeanError(className, "processMonitor", "Error in capturing Mbeans.");
                return false;
            }
            return true;
        } catch (Exception ex) {
            logger.logMbeanError("CMonitorManager", "processMonitor", "Exception in process Monitor", ex);
        }
        return false;
    }

    /**
     * Checked exception used to abort a step. Each method in this class that throws it also
     * catches it itself, so callers get a logged error and a null or false result instead.
     */
    public class MonitorExecutionException extends Exception {

        private static final long serialVersionUID = 1L;
        private String message;

        public MonitorExecutionException() {
        }

        public MonitorExecutionException(String msg) {
            this.message = msg;
        }

        /**
         * Returns the message stored by this class rather than the one held by Exception, so an
         * instance made with the no-argument constructor reports null.
         */
        public String getMessage() {
            return this.message;
        }
    }

    /**
     * Builds the key under which an MBean's data is stored. A fixed vector gives its defString
     * unchanged. A dynamic vector gives an optional prefix and separator, followed by ObjectName
     * key-property values joined with the separator. Example: prefix jvm, separator _, properties
     * type then name, and ObjectName java.lang:type=Memory,name=Heap give jvm_Memory_Heap. Any
     * exception, including the one raised for a dynamic vector with no properties, is logged and
     * null is returned.
     */
    public String generateVectorNameAndDataVO(ObjectName on, Monitor.Mbeans.Beans.Vectors vectors) throws CMBeanMonitor.MonitorExecutionException, Exception {
        try {
            logger.logMbeanDebug(className, " generateVectorNameAndDataVO ", " calling generateVectorNameAndDataVO " + vectors.getType());
            StringBuilder vectorName = new StringBuilder();

            // The type is trimmed and compared case-insensitively, so values such as " Fixed " or
            // DYNAMIC select the same branches.
            if (vectors.getType().trim().equalsIgnoreCase("fixed")) {
                vectorName.append(vectors.getDefString());
            } else if (vectors.getType().trim().equalsIgnoreCase("dynamic")) {
                isDynamic = true;
                String propertyName = null;
                List<Monitor.Mbeans.Beans.Vectors.Property> vecpropList = vectors.getProperty();

                if (null == vecpropList || vecpropList.isEmpty()) {
                    throw new MonitorExecutionException("Vectors properties for dynamic vectors is not configured properly ");
                }

                // Orders the properties by Property's natural ordering, so the name parts come out
                // in that order rather than in configuration order.
                Collections.sort(vecpropList);
                String vecPrefix = vectors.getPrefix();
                // A prefix is used only when it is non-empty and not the literal NA in any case;
                // the separator appended after it is why propStart below is taken after both.
                if (vecPrefix != null && !vecPrefix.equals("") && !(vecPrefix.equalsIgnoreCase("NA"))) {
                    logger.logMbeanDebug(className, "generateVectorNameAndDataVO", "VecPrefix is not null: Vector Prefix = " + vecPrefix);
                    vectorName.append(vectors.getPrefix());
                    vectorName.append(vectors.getSeparator());
                }
                // Records the length once any prefix is in place, so the loop can tell whether a
                // property value has been appended yet. Testing for an empty builder instead would
                // put a second separator right after the prefix's separator.
                int propStart = vectorName.length();
                for (int i = 0; i < vecpropList.size(); i++) {
                    Monitor.Mbeans.Beans.Vectors.Property pobj = vecpropList.get(i);
                    logger.logMbeanDebug(className, "generateVectorNameAndDataVO", " Vector propertykey :" + pobj.getName());
                    // Value of the ObjectName key property named by the configured property; it is
                    // null when the ObjectName has no such key.
                    propertyName = on.getKeyProperty(pobj.getName().toString());

                    logger.logMbeanDebug(className, "generateVectorNameAndDataVO", "VecReplaceSymbol = " + monitorObj.getVector().getVecReplaceSymbols() + ", Property name = " + propertyName);
                    // Each character listed in the replace-symbol string acts as a delimiter and
                    // the remaining pieces are concatenated, so those characters are removed: with
                    // symbols .- the value a.b-c becomes abc. A value made only of symbols has
                    // zero tokens and is kept unchanged. A null value makes the tokenizer throw,
                    // and the method then returns null.
                    if (monitorObj.getVector().getVecReplaceSymbols() != null && !monitorObj.getVector().getVecReplaceSymbols().equals("")) {

                        StringTokenizer strToken = new StringTokenizer(propertyName, monitorObj.getVector().getVecReplaceSymbols());
                        int count = strToken.countTokens();
                        if (count > 0) {
                            StringBuilder tempVectorName = new StringBuilder();
                            while (strToken.hasMoreElements()) {
                                // The inner loop consumes all count tokens on its first pass, so
                                // the outer while runs once.
                                for (int index = 0; index < count; index++) {
                                    if (index == 0) {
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
                    // Empty values are skipped, and the first value present takes no separator.
                    if (null != propertyName && !propertyName.isEmpty()) {//check propertyName for null string and empty string
                        if (vectorName.length() == propStart) {
                            vectorName.append(propertyName);
                        } else {
                            vectorName.append(vectors.getSeparator()).append(propertyName);
                        }
                    }
                }
            } else {
                // Any other type prints to standard output and yields an empty name, which is
                // still used as a dataMap key unless posNegVectorFilter drops it.
                System.out.println("none");
            }
            logger.logMbeanDebug(className, "generateVectorNameAndDataVO", "VectorName generated :" + vectorName);
            return vectorName.toString();
        } catch (Exception e) {
            logger.logMbeanError(className, "generateVectorNameAndDataVO", "Exception in generating vector Name for Mbean", e);
        }
        return null;
    }

    // object Filters

    /**
     * This Function returns true if the Mbean satisfies the configured object filter condition, otherwise it
     * returns false
     *
     * @param server
     * @param on
     * @param objFilter
     * @return true if one of the filter values matches the Mbean
     * @throws CMBeanMonitor.MonitorExecutionException
     * @throws Exception
     */
    public boolean checkForObjectFilter(MBeanServerConnection server, ObjectName on, Monitor.Mbeans.Beans.ObjFilters objFilter) throws CMBeanMonitor.MonitorExecutionException, Exception {
        // Filters are ORed: the MBean passes as soon as one filter's value list contains the value
        // found for its key. It fails when none match, when the filter list is null, or on any
        // exception. Example: with filters Type=[Heap] and Name=[Eden], an MBean whose Type reads
        // Heap passes without Name being checked. A null ObjectName or filter set returns false,
        // which drops the MBean in the fetch.
        try {
            logger.logMbeanDebug(className, "checkForObjectFilter", "calling filters");
            if (null == on || null == objFilter) {
                return false;
            }

            List<Monitor.Mbeans.Beans.ObjFilters.Filter> propFilterList = objFilter.getFilter();

            if (null != propFilterList && (propFilterList.size() >= 0)) {

                Iterator filtItr = propFilterList.iterator();
                while (filtItr.hasNext()) {
                    Monitor.Mbeans.Beans.ObjFilters.Filter filter = (Monitor.Mbeans.Beans.ObjFilters.Filter) filtItr.next();
                    // Filters without a key are skipped rather than counted as a failure.
                    if (null != filter && filter.key != null) {// process the filter only if its key is not null
                        String propKey = filter.getKey().trim();
                        List<String> propValues = filter.getValue();

                        logger.logMbeanDebug(className, "checkForObjectFilter ", "Using Object Filter where key :  " + propKey + "  Values :  " + propValues.toString());
                        String valfromMbean = null;
                        // The key is first read as an attribute of the MBean. If that read fails,
                        // including when the attribute value is null and toString throws, the
                        // ObjectName key property of the same name is used instead.
                        try {
                            valfromMbean = server.getAttribute(on, propKey).toString();
                        } catch (Exception e) {
                            logger.logMbeanError(className, "checkForObjectFilter", "Exception in (getAttribute api) for object filter", e);
                            valfromMbean = null;
                        }
                        if (valfromMbean == null) {
                            valfromMbean = on.getKeyProperty(propKey);
                        }
                        logger.logMbeanDebug(className, "checkForObjectFilter ", "Object propkey " + propKey + "  valfromMbean :" + valfromMbean);
                        // Exact, case-sensitive comparison of the string form against the
                        // configured values.
                        if (propValues.contains(valfromMbean)) {
                            logger.logMbeanDebug(className, "checkForObjectFilter", " Returning true for property name :" + valfromMbean + " from set of prop values " + propValues.toString());
                            return true;
                        }

                    }
                }
            } else {
                throw new MonitorExecutionException("Obj Filters are not configured correctly.");
            }
            return false;
        } catch (Exception e) {
            logger.logMbeanError(className, "checkForObjectFilter", "Exception in checkForObjectFilter block", e);
        }
        return false;
    }

    /**
     * This method is used to fetch the attribute values from mbeans.
     *
     * @param mobj Monitor object
     * @param server MbeanServerConnection object
     * @return true if the attribute values were captured
     */
    public boolean fetchMbeanAttributeValue(Monitor mobj, MBeanServerConnection server) {
        // Returns true when every configured bean pattern was processed, even if some matched no
        // MBeans or some attributes read as NaN. It returns false when the bean list is empty, a
        // pattern is not a valid ObjectName, MBeanInfo is null, or another exception escapes the
        // per-attribute handling. In that case dataMap keeps whatever was stored before the
        // failure.
        try {

            String vectorName = null;
            /*
             * Following code gets Mbeans(attribute) from monitor object and gives iterator for the same.
             */
            logger.logMbeanDebug(className, "fetchMbeanAttributeValue", " for monitorName : " + mobj.getMonitorName());
            // The map is cleared right after this, so keys from an earlier run disappear even if
            // this run then fails.
            List<Monitor.Mbeans.Beans> mbeanList = mobj.getMbeans().getBeans();
            // retrieved the vector for Monitor.
            Monitor.Vector monitorVector = mobj.getVector();
            // empty data map on each execution.
            dataMap.clear();
            logger.logMbeanDebug(className, "fetchMbeanAttributeValue", " MbeanList from Monitor Object " + (null == mbeanList ? "null" : String.valueOf(mbeanList.size())) + "\n And DataMap Size after clearing : " + dataMap.size());

            // if mbean size is zero we throw an Exception
            if (null == mbeanList || (0 == mbeanList.size())) {
                throw new MonitorExecutionException("Configured Mbean size is null for zero , hence stopping monitoring");
            }

            Iterator<Monitor.Mbeans.Beans> bitr = mbeanList.iterator();
            boolean isContinue = false;
            ObjectName on;
            /*
             * Following code sets the object name pattern for each Mbean using ObjectName.This is then queried on the
             * MbeanServer .The unique set of objects is returned.
             */
            while (bitr.hasNext()) {
                Monitor.Mbeans.Beans beanObj = bitr.next();
                // Each bean entry is an ObjectName pattern, which queryNames below resolves into
                // the concrete names of registered MBeans.
                ObjectName nameObj = new ObjectName(beanObj.getObjectNamePattern());
                logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "ObjectName for Mbean " + nameObj.toString());

                Monitor.Mbeans.Beans.ObjFilters objFilter = beanObj.getObjFilters();
                Monitor.Mbeans.Beans.VecFilters vecFilter = beanObj.getVecFilters();
                // Must be assigned before the per-MBean loop, since posNegVectorFilter reads this
                // field instead of taking the filter as an argument. A bean without filters sets
                // it to null, so the previous bean's filter does not carry over.
                posNegfilter = beanObj.getFilters();
                Monitor.Mbeans.Beans.Vectors beanVector = beanObj.getVectors();

                //vector filter creation
                logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "VecFilter is " + vecFilter);
                // Null when there is no vector filter or it could not be built; queryNames then
                // returns every MBean matching the pattern.
                QueryExp queryExp = null;
                if (null != vecFilter) {
                    queryExp = checkForVectorFilter(beanObj, vecFilter);
                }
                logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "Query Expression is " + queryExp);

                /*
                 * This Set contains Objects, which are unique for a ObjectNamePattern.
                 */
                Set<ObjectName> mbeans = server.queryNames(nameObj, queryExp);

                // A pattern with no matches is logged and skipped; the remaining beans are still
                // processed and the method can still return true.
                if (mbeans.size() == 0) {
                    logger.logMbeanError(className, "fetchMbeanAttributeValue", "ObjectName =" + nameObj.toString() + " is not present, hence skipping this object name.");
                } else {

                    logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "Set of objects after query, Size :" + mbeans.size() + mbeans.toString());
                    if (null != mbeans && mbeans.size() > 0) {
                        Iterator<ObjectName> objItr = mbeans.iterator();
                        /*
                         * For each set of object Name a distinct data Vo is created and added in this list.This List is
                         * stored in DATAMAP with vectorName as Key.
                         */
                        while (objItr.hasNext()) {
                            on = objItr.next();
                            /* ObjectName is passed to check If beans satisfies all object filters */
                            if (null != objFilter) {
                                // An MBean that fails the object filter is skipped before any
                                // vector name or attribute is read.
                                isContinue = checkForObjectFilter(server, on, objFilter);
                                if (isContinue == false) {
                                    logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "Filtering current Mbean " + on.toString());
                                    continue;
                                }
                            }
                            // With per-bean vectors, the name comes from the ObjectName and may be
                            // dropped by the positive/negative filter. Without them, every MBean
                            // of this bean uses the monitor-wide defString and no name filter is
                            // applied.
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
                            MBeanInfo mBeanInfo = server.getMBeanInfo(on);
                            //**** THE ATTRIBUTE LIST CAN BE EMPTY******
                            if (null == mBeanInfo) {
                                throw new MonitorExecutionException("MBeanInfo from Server is found null");
                            }
                            // Attribute metadata is indexed by trimmed name, so each configured
                            // attribute finds its declared type with one lookup.
                            MBeanAttributeInfo mBeanAttributesArray[] = mBeanInfo.getAttributes();
                            List<DataVO> dataVoObjList = new ArrayList<DataVO>();
                            Map<String, MBeanAttributeInfo> mBeanAttMap = new HashMap<String, MBeanAttributeInfo>();
                            for (MBeanAttributeInfo attObj : mBeanAttributesArray) {
                                String attrName = attObj.getName().trim();
                                mBeanAttMap.put(attrName, attObj);
                            }
                            //*****HERE WE ARE TAKING ONLY CONFIGURED ATTRIBUTES******//
                            List<Monitor.Mbeans.Beans.Attribute> configAttrList = beanObj.getAttribute();
                            logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "configAttrList list size :  " + configAttrList.size() + " values " + configAttrList.toString());
                            if (null != configAttrList && (configAttrList.size() >= 0)) {
                                Iterator attListItr = configAttrList.iterator();
                                // Walks the configured attributes in configuration order; every
                                // path below sets a value and adds the DataVO, so attributes the
                                // MBean lacks still appear, as NaN.
                                while (attListItr.hasNext()) {
                                    Monitor.Mbeans.Beans.Attribute attObj = (Monitor.Mbeans.Beans.Attribute) attListItr.next();
                                    String attrName = attObj.getName().trim();
                                    int type = attObj.getType();//attr object type.(counter or derived)
                                    String name = attObj.getName();// attr object name.
                                    int index = attObj.getIndex();// attr object index.
                                    DataVO dataVo = new DataVO(name, type, index);


                                    //if Attributes type is derived, value is set to 0
                                    if (attObj.getType() == 2) {
                                        logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "setting derived attribute" + attObj.getName());
                                        dataVo.setValue("0");
                                    }

                                    try {
                                        MBeanAttributeInfo mBeanAttrObj = mBeanAttMap.get(attrName);
                                        if (null != mBeanAttrObj) {
                                            String mBeanAttrObjDataType = mBeanAttrObj.getType().trim();
                                            Object value = null;
                                            logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "  Datatype for Attribute  " + attrName + " is " + mBeanAttrObjDataType);
                                            // The declared MBean type selects the conversion: the
                                            // names long, int, float and double, in any case, are
                                            // parsed from the value's string form. A parse failure
                                            // lands in the catch below and gives NaN.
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
                                                // Booleans become 1 when the string form is true in
                                                // any case, and 0 otherwise.
                                                String bolValue = server.getAttribute(on, attrName).toString();
                                                if (bolValue.equalsIgnoreCase("true")) {
                                                    value = 1;
                                                } else {
                                                    value = 0;
                                                }

                                                logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Normal Boolean attr :" + attrName + ":" + value.toString());
                                                dataVo.setValue(value);
                                            } else if (wrapperClassSet.contains(mBeanAttrObjDataType)) {
                                                // Types listed in wrapperClassSet are all parsed as
                                                // Double, whatever their declared class; this test
                                                // comes after the primitive names, which therefore
                                                // take precedence.
                                                value = Double.parseDouble(server.getAttribute(on, attrName).toString());
                                                logger.logMbeanDebug(className, "fetchMbeanAttributeValue", "Wrapper class Atrribute :" + attrName + ":type" + mBeanAttrObjDataType + ":" + value.toString());
                                                dataVo.setValue(value);
                                            } else if (mBeanAttrObjDataType.equalsIgnoreCase("javax.management.openmbean.CompositeData")) {
                                                // For CompositeData, the configured path is the item
                                                // key read from the composite value. A missing key,
                                                // a null item or a value that is not composite is
                                                // logged and gives NaN.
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
                                                // Declared types not handled above become NaN.
                                                logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Garbage Value found , Hence setting Attribute  :" + attrName + "value to NaN");
                                                logger.logMbeanError(className, "fetchMbeanAttributeValue ", "Garbage Value found , Hence setting Attribute  :" + attrName + "value to NaN");
                                                dataVo.setValue("NaN");
                                            }
                                        } else {
                                            // A configured attribute the MBean does not expose
                                            // becomes NaN rather than being left out of the list.
                                            logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Not found Attribute, name doesnot match , Hence setting Attribute  :" + attrName + "value to NaN");
                                            logger.logMbeanError(className, "fetchMbeanAttributeValue ", "Not found Attribute, name doesnot match , Hence setting Attribute  :" + attrName + "value to NaN");
                                            dataVo.setValue("NaN");
                                        }
                                    } catch (Exception e) {
                                        // A failure while reading one attribute, such as a
                                        // getAttribute error or a parse error, affects only that
                                        // attribute's value.
                                        logger.logMbeanDebug(className, "fetchMbeanAttributeValue ", "Caught Exception while processing a attribute , Hence setting Attribute  :" + attrName + "value to NaN");
                                        dataVo.setValue("NaN");
                                    }
                                    // Normalises any value whose string form is NaN, such as a
                                    // parsed Double NaN, to the string NaN, so downstream code
                                    // sees a single representation.
                                    if (dataVo.getValue().toString().equalsIgnoreCase("NaN")) {
                                        dataVo.setValue("NaN");
                                    }

                                    dataVoObjList.add(dataVo);
                                }

                                //add dataVoObjList with all attribute values to dataMap with key as vectorName.
                                if (null != dataMap.get(vectorName)) {
                                    // Several MBeans can yield the same vector name, and their
                                    // lists are concatenated with the current MBean's DataVOs
                                    // first. Example: two MBeans both named cache, each with two
                                    // attributes, give one list of four, the newer two first.
                                    dataVoObjList.addAll(dataMap.get(vectorName));
                                }

                                dataMap.put(vectorName, dataVoObjList);

                            } else {
                                throw new MonitorExecutionException("Configured Attribute List for Mbean is zero");
                            }
                        }
                    } else {
                        logger.logMbeanDebug(className, "fetchMbeanAttributeValue", " Set of objects after querying using objectNamePattern is zero");
                    }
                }
            }

        } catch (MonitorExecutionException mee) {

            logger.logMbeanError(className, "fetchMbeanAttributeValue", "Error in getting Mbeans.", mee);
            return false;
        } catch (Exception e) {
            logger.logMbeanError(className, "fetchMbeanAttributeValue", "Exception Occured.", e);
            return false;
        }
        return true;
    }

    /**
     * Applies the current bean's posNegfilter by matching the comma-separated pieces as plain
     * substrings of the name. Positive keeps names containing any piece, negative keeps names
     * containing none, and any other or missing filter type keeps every name. Example with pieces
     * Heap,Eden: jvm_Memory_Heap is kept by positive and dropped by negative. Returning null tells
     * the fetch to skip the MBean.
     */
    private String posNegVectorFilter(String vectorName) {

        logger.logMbeanDebug(className, "posNegVectorFilter", "Method Called");
        if (vectorName == null) {
            return null;
        }
        boolean isMatch = false;
        String filterType = null;
        if (posNegfilter != null && posNegfilter.getfilterType() != null) {
            filterType = posNegfilter.getfilterType();
            if (filterType != null && (filterType.equalsIgnoreCase("positive") || filterType.equalsIgnoreCase("negative"))) {
                // Pieces are not trimmed, so with Heap, Eden the second piece is matched with its
                // leading space.
                String[] arrTemp = posNegfilter.getfilterStr().split(",");
                for (int k = 0; k < arrTemp.length; k++) {
                    // vectorName is never null here; a null name was already
                    // returned as null above, so the MBean is dropped.
                    if (vectorName.indexOf(arrTemp[k]) != -1) {
                        isMatch = true;
                        break;
                    }
                }
                if (isMatch && filterType.equalsIgnoreCase("positive")) {
                    return vectorName;
                } else if (!isMatch && filterType.equalsIgnoreCase("negative")) {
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
     * This method creates an object of QueryExp to be queried using vector filter.
     *
     * @param beanObj Beans
     * @param vecFilter Vector Filter object.
     * @return QueryExp
     */
    private QueryExp checkForVectorFilter(Monitor.Mbeans.Beans beanObj, Monitor.Mbeans.Beans.VecFilters vecFilter) {
        // Builds a JMX query that compares the MBean attribute named by the key with the integer
        // value, choosing the operator by name, case-insensitively. Example: key Count, value 5
        // and greaterThan give a query keeping only MBeans whose Count is above 5. An unknown or
        // missing operator, or a value that is not an integer, is logged and gives null, and the
        // bean is then queried without a filter.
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
                return Query.eq(Query.attr(vecKey),
                        Query.value(vecValue));
            } else if (vecOpr.equalsIgnoreCase("notEquals")) {
                return Query.not(Query.eq(Query.attr(vecKey),
                        Query.value(vecValue)));
            } else if (vecOpr.equalsIgnoreCase("lessThan")) {
                return Query.lt(Query.attr(vecKey), Query.value(vecValue));
            } else if (vecOpr.equalsIgnoreCase("greaterThan")) {
                return Query.gt(Query.attr(vecKey), Query.value(vecValue));
            } else if (vecOpr.equalsIgnoreCase("lessThanEqualto")) {
                return Query.leq(Query.attr(vecKey),
                        Query.value(vecValue));
            } else if (vecOpr.equalsIgnoreCase("greaterThanEqualto")) {
                return Query.geq(Query.attr(vecKey),
                        Query.value(vecValue));
            } else {
                logger.logMbeanError(className, "checkForVectorFilter", "Either vecOpr is null or type is wrong.");
            }

        } catch (Exception e) {
            logger.logMbeanError(className, "checkForVectorFilter", "Exception in vecFilter", e);
        }
        return null;
    }

    @Override
    public void cleanMonitor() {

    }

    /**
     * Folds every list now in dataMap into one list stored under vecObj.defString, sorted by
     * DataVO's natural ordering, and returns dataMap itself, which then holds only that key.
     * Example: entries a=[x1,x2] and b=[y1] become one entry holding x1, x2 and y1 in sorted
     * order. Returns null on any exception, possibly leaving dataMap partly drained.
     */
    public ConcurrentHashMap<String, List<DataVO>> handleMergeVectors(Monitor.Vector vecObj) {
        try {
            Iterator<Map.Entry<String, List<DataVO>>> itr = dataMap.entrySet().iterator();
            List<DataVO> dataList;
            ArrayList<DataVO> mergeDataVOList = new ArrayList<DataVO>(100);
            while (itr.hasNext()) {
                Map.Entry<String, List<DataVO>> entry = itr.next();
                dataList = entry.getValue();
                for (DataVO obj : dataList) {
                    mergeDataVOList.add(obj);
                }
                // Removing through the iterator is supported by ConcurrentHashMap, so entries are
                // drained while they are copied.
                itr.remove(); // removing the List of that vector to be merged
            }
            Collections.sort(mergeDataVOList);
            logger.logMbeanDebug(className, "handleMergeVectors", "DataVo object have been merged");
            // A merged vector name gets an id only on its first merge and keeps it afterwards.
            // Example: the first name merged gets 1, and a different name merged later gets 2.
            if (!vectorToIDMap.containsKey(vecObj.defString)) {
                int vectorId = veAtomicInteger.incrementAndGet();
                vectorToIDMap.put(vecObj.defString, vectorId);
            }
            // Stored after the loop so that the merged entry is not drained itself; an earlier
            // entry under the same key was already removed and folded in.
            dataMap.put(vecObj.defString, mergeDataVOList);
            return dataMap;
        } catch (Exception e) {

            logger.logMbeanError(className, "handleMergeVectors", "Exception in try block ", e);
        }
        return null;
    }

    @Override
    public void sendMonitor() {

    }
}
