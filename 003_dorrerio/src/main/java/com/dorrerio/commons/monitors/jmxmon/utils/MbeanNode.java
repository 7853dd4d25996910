package com.dorrerio.commons.monitors.jmxmon.utils;

import java.util.LinkedHashMap;
import java.util.TreeMap;

/**
 * One level of the MBean tree that MbeanLoader builds and writes as JSON: a domain or one
 * key=value property of an ObjectName, its children by property value, and at a leaf the
 * ObjectName and its attributes.
 */
public class MbeanNode
{
  private String key;
  private String value;
  private String objectName;
  private TreeMap<String, MbeanNode> childMbeanMap = new TreeMap<String, MbeanNode>();
  private TreeMap<String, LinkedHashMap<String, String>> attributeMap;

  public void setKey(String key)
  {
    this.key = key;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  public void setObjectName(String objectName)
  {
    this.objectName = objectName;
  }

  public TreeMap<String, MbeanNode> getChildMbeanMap()
  {
    return childMbeanMap;
  }

  public void setAttributeMap(TreeMap<String, LinkedHashMap<String, String>> attributeMap)
  {
    this.attributeMap = attributeMap;
  }
}
