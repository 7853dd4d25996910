package com.dorrerio.commons.monitors.jmxmon.utils;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.monitors.jmxmon.monitors.MonitorExecutionException;
import com.dorrerio.commons.monitors.jmxmon.monitors.MonitorLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Class is responsible for loading MBean data from MbeanServer Connection and processing it as Json
 *
 */
public class MbeanLoader
{
  /**
   * Used as the class label in every log call made here.
   */
  private static String className = "MbeanLoader";
  MonitorLogger log;
  MBeanServerConnection mbeanServerConn; 
  /**
   * Keyed by domain name, so domains come out in sorted order both when iterated and in the JSON
   * dump.
   */
  TreeMap<String,MbeanNode> mbeanMap = new TreeMap<String,MbeanNode>();
 
  public MbeanLoader(MBeanServerConnection mbeanServerConn,  MonitorLogger log)
  {
    this.mbeanServerConn = mbeanServerConn;
    this.log = log;
  }
  
  /**
   * @return MBean Data contained as Java TreeMap
   */
  public TreeMap<String,MbeanNode> getMbeanMap()
  {
     return mbeanMap;
  }
  
  /**
   * Method Responsible to create MBean Hierarchy as per Domain and Attribute
   * as Map
   * @return true if method completed successfully
   */
  public boolean loadMbeanData()
  {
    log.logMbeanDebug(className,"loadMbeanData","Method called.");
    
    try
    {
      //Query all MBeans
      Set<ObjectInstance> objectInstSet = mbeanServerConn.queryMBeans(null, null);
      
      log.logMbeanDebug(className,"loadMbeanData","Mbeans size = " + objectInstSet.size());
      
      Iterator<ObjectInstance> iterator = objectInstSet.iterator(); 
      
      //Iterate over each mbean
      while(iterator.hasNext())
      {
        ObjectInstance objectInst = iterator.next();
        ObjectName objectName = objectInst.getObjectName();
      
        // Splits the full ObjectName text at the first ':' only, since a domain cannot contain one.
        String[] colonSplit = objectName.toString().split(":", 2);
        
        // Names with no key-property part after the colon are skipped.
        if(colonSplit.length < 2)
          continue;
  
        String domainName = colonSplit[0];
      
        MbeanNode 	mbeanNode = new MbeanNode();
        
        // create new map of domain
        if(mbeanMap.get(domainName) != null)
        {
          mbeanNode = mbeanMap.get(domainName);
        }
        else
        {
          mbeanNode.setKey("Domain");
          mbeanNode.setValue(domainName);
          mbeanMap.put(domainName, mbeanNode);
        }
        
        // Nodes for the first key property of each name hang directly under the domain node.
        TreeMap<String,MbeanNode> hashMapDomain = mbeanNode.getChildMbeanMap();
        
        //create child MbeanNode dynamically per key property
        MbeanNode mbeanChildNode = new MbeanNode();
        
        //For Attributes
        String[] nodeArr = colonSplit[1].split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        
        //iterate for all nodes as per ObjectName
        for(int i=0; i < nodeArr.length; i++)
        {
          // A key property with no '=' or an empty value gives fewer than two parts and is skipped
          // at that depth, without moving the cursor.
          String[] splitEqual = nodeArr[i].split("=");
          
          if(splitEqual.length >= 2)
          {
            // Lookup is by value only, not key=value. Only the first key property is looked up
            // among the domain-level children; later ones are looked up under the current node.
            if(i == 0 && hashMapDomain.get(splitEqual[1]) != null) //If contains 
            {
              mbeanChildNode = hashMapDomain.get(splitEqual[1]);
            }
            else if(mbeanChildNode.getChildMbeanMap().get(splitEqual[1]) != null) 
            {
              mbeanChildNode = mbeanChildNode.getChildMbeanMap().get(splitEqual[1]);
            }
            else //create new as null node
            {
              if(i == 0) //first time add in domain node
              {
                mbeanChildNode = getChildNode(nodeArr[i]);
                hashMapDomain.put(splitEqual[1], mbeanChildNode);
              }
              else
              {
                MbeanNode mbeanChildNode2 = getChildNode(nodeArr[i]);
                mbeanChildNode.getChildMbeanMap().put(splitEqual[1], mbeanChildNode2);
                mbeanChildNode = mbeanChildNode2;
              }
            }
            
            //Data will be filled only at all leaf nodes
            if(i == (nodeArr.length-1))
            {
              log.logMbeanDebug(className,"loadMbeanData","Setting attributes for ObjectName = " + objectName);
              setAttribute(mbeanChildNode, objectName);
            }
          }
        } 
      }
    }
    catch(Exception e)
    {
      log.error(className, "loadMbeanData", "Exception occured.", e);
      return false;
    }
    
    return true;
  }
  
  /**
   * Expects "key=value". Input without '=' throws ArrayIndexOutOfBoundsException, and anything
   * after a second '=' is dropped.
   */
  public MbeanNode getChildNode(String node)
  {
    String[] splitEqual = node.split("=");
    MbeanNode mbeanNode = new MbeanNode();
      
    mbeanNode.setKey(splitEqual[0]);
    mbeanNode.setValue(splitEqual[1]);
    return mbeanNode;
  }
  
  // 1. Name, 2. Description, 3. Readable, 4. Writable, 5. Is, 6. Type
  void setAttribute(MbeanNode mbeanLeafNode,  ObjectName objectName)
  {
    try
    {
      mbeanLeafNode.setObjectName(objectName.toString());
      
      MBeanInfo info = mbeanServerConn.getMBeanInfo(objectName);
      
      MBeanAttributeInfo[] attrInfo = info.getAttributes();
      
      //attribute node //1. Name, 2. Description, 3. Readable, 4. Writable, 5. Is, 6. Type
      TreeMap<String, LinkedHashMap<String,String>> map = new TreeMap<String, LinkedHashMap<String,String>>();
      
      for(MBeanAttributeInfo attr : attrInfo)
      {
        LinkedHashMap<String, String> attributeMap = new LinkedHashMap<String, String>();
        
        StringBuilder attributeName = new StringBuilder(attr.getName());
        String attributeType = attr.getType() ;
        
        attributeMap.put("Name", attributeName.toString());
        attributeMap.put("Description", attr.getDescription());
        attributeMap.put("Readable", attr.isReadable()+"");
        attributeMap.put("Writable", attr.isWritable()+"");
        attributeMap.put("Is", attr.isIs()+"");
        attributeMap.put("Type", attributeType);                 
       
        // For CompositeData attributes the live value is read, so that the map key can list the
        // composite's item names. For example, "HeapMemoryUsage:committed,init,max,used". A null
        // value keeps the plain name.
        if(attributeType.contains("CompositeData") && !attributeType.startsWith("[")) 
        {
          CompositeData compositeData =  (CompositeData)mbeanServerConn.getAttribute(objectName, attributeName.toString());
          
          if(compositeData != null) 
          {
            Set<String> compositeKeySet = compositeData.getCompositeType().keySet();
            if(compositeKeySet != null && compositeKeySet.size() > 0)
            {
              attributeName.append(":");
              for(String compositeKey : compositeKeySet)
              {
                attributeName.append(compositeKey).append(",");
              }
              // Removes the trailing comma left by the loop.
              attributeName.setLength(attributeName.length()-1);
            }
          }
        }
        
        map.put(attributeName.toString(), attributeMap);
      }
      
      mbeanLeafNode.setAttributeMap(map);
    }
    catch (Exception e)
    {
   
     e.printStackTrace();
    }
    
  }
 
  /**
   * Method responsible to dump Mbean's as Json file in temp directory and return filePath
   * @return String filePath of Mbean Data
   */
  public String getMbeanLoadedFile() 
  {
    log.logMbeanDebug(className, "getMbeanLoadedFile", "Method called.");
    
    FileWriter fw     = null;
    String     filePath = null;
    
    try
    {
      Gson gson = new Gson();
      String json = gson.toJson(mbeanMap);
      
      log.logMbeanDebug(className, "getMbeanLoadedFile", "Mbean json = "+ json);
      
      filePath = System.getProperty("java.io.tmpdir") + File.separator + "mbeanDump_" + System.currentTimeMillis() + ".json";
      
      log.logMbeanDebug(className, "getMbeanLoadedFile", "File path = " + filePath);
      
      fw = new FileWriter(filePath);
      fw.write(json);
      
      fw.close();
      log.logMbeanDebug(className, "getMbeanLoadedFile", "Successfully write mbean json into File = "  + filePath);
    }
    catch(Exception e)
    {
      log.error(className, "getMbeanLoadedFile", "Exception occured.", e);
      filePath = null;
    }
    finally
    {
      try { if(fw != null) fw.close(); } catch(IOException e) {}
    }
    
    return filePath;
  }
  
  /**
   * Method responsible to dump Mbean's as Json file at the given filePath and return filePath
   * @return String filePath of Mbean Data
   */
  public String getMbeanLoadedFileForJavaAgent(String filePath) throws MonitorExecutionException
  {
    log.logMbeanDebug(className, "getMbeanLoadedFileForJavaAgent", "Method called.");
    
    FileWriter fw     = null;
    
    try
    {
      Gson gson = new Gson();
      String json = gson.toJson(mbeanMap);

      log.logMbeanDebug(className, "getMbeanLoadedFileForJavaAgent", "Mbean json = "+ json + "File path = " + filePath);

      fw = new FileWriter(filePath);
      fw.write(json);

      fw.close();
      log.logMbeanDebug(className, "getMbeanLoadedFileForJavaAgent", "Successfully return mbean json into File = "  + filePath);
    }
    catch(Exception e)
    {
      log.error(className, "getMbeanLoadedFileForJavaAgent", "Exception occured.", e);
      throw new MonitorExecutionException("Unable to get Json from Mbean Map");
    }
    finally
    {
      try { if(fw != null) fw.close(); } catch(IOException e) {}
    }
    
    return filePath;
  }
}
