package com.dorrerio.commons.monitors.jmxmon.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds fields directly, so the field names and propOrder define the XML element names and
 * their order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "monitorName", "monitorId", "isEnabled", "mbeanServerType", "includeMonitorName", "includeVectorName", "vector", "mbeans" })
@XmlRootElement(name = "Monitor")
public class Monitor 
{

	@XmlElement(required = true)
	 protected String monitorName;
	 
	 // Without @XmlElement this field is still bound as an element through FIELD access, and it
	 // defaults to 0 when absent.
	 protected int monitorId;
	 
	 @XmlElement(required = true)
	 protected boolean isEnabled;
	 
	 // Optional elements keep these initial values when absent from the XML.
	 @XmlElement(required = false)
	 protected int mbeanServerType = 0;
	 
	 @XmlElement(required = false)
	 protected boolean includeMonitorName = false;
	 
	 // Defaults to true, unlike includeMonitorName, so vector names are included unless the XML
	 // sets this to false.
	 @XmlElement(required = false)
	 protected boolean includeVectorName = true;
	 
	 @XmlElement(required = true)
	 protected Vector vector;
	 
	 @XmlElement(required = true)
	 protected Monitor.Mbeans mbeans;
	
	/**
	 * Gets the value of the monitorName property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getMonitorName() {
		return monitorName;
	}

	/**
	 * Sets the value of the monitorName property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setMonitorName(String value) {
		this.monitorName = value;
	}

	/**
	 * Gets the value of the monitorId property.
	 */
	public int getMonitorId() {
		return monitorId;
	}

	/**
	 * Sets the value of the monitorId property.
	 */
	public void setMonitorId(int value) {
		this.monitorId = value;
	}

	/**
	 * Gets the value of the isEnabled property.
	 */
	public boolean getIsEnabled() {
		return isEnabled;
	}
	
	/**
	* Get the value of the includeMonitorName property.
	*/
	public boolean includeMonitorName() {
	   return includeMonitorName;
	}
	
	/**
	* set the value of the includeMonitorName property.
	*/
	public void setIncludeMonitorName(boolean isIncludeMonitorName) {
	   this.includeMonitorName = isIncludeMonitorName;
	}
	
	/**
	* Get the value of the includeVectorName property.
	*/
	public boolean includeVectorName() {
	   return includeVectorName;
	}
	
	/**
	* Set the value of the includeVectorName property.
	*/
	public void setIncludeVectorName(boolean isIncludeVectorName) {
	    this.includeVectorName = isIncludeVectorName;
	}
	
	
	public int getMbeanServerType()
	{
	    return mbeanServerType;
	}
	
	public void setMbeanServerType(int mbeanServerType)
	{
	    this.mbeanServerType = mbeanServerType;
	}
	
	/**
	 * Sets the value of the isEnabled property.
	 */
	public void setIsEnabled(boolean value) {
		this.isEnabled = value;
	}

	/**
	 * Gets the value of the vector property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Vector }
	 *     
	 */
	public Vector getVector() {
		return vector;
	}

	/**
	 * Sets the value of the vector property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Vector }
	 *     
	 */
	public void setVector(Vector value) {
		this.vector = value;
	}

	/**
	 * Gets the value of the mbeans property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Mbeans }
	 *     
	 */
	public Monitor.Mbeans getMbeans() {
		return mbeans;
	}

	/**
	 * Sets the value of the mbeans property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Mbeans }
	 *     
	 */
	public void setMbeans(Monitor.Mbeans value) {
		this.mbeans = value;
	}
	
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "beans" })
	public static class Mbeans 
	{
		@XmlElement(required = true)
		protected List<Beans> beans;
		
		/**
		 * Gets the value of the beans property.
		 * This accessor method returns a reference to the live list,
		 * not a snapshot. Therefore any modification you make to the
		 * returned list will be present inside the JAXB object.
		 * This is why there is no <CODE>set</CODE> method for the beans property.
		 * 
		 * <p>
		 * For example, to add a new item, do as follows:
		 * <pre>
		 *    getBeans().add(newItem);
		 * </pre>
		 * 
		 * 
		 * <p>
		 * Objects of the following type(s) are allowed in the list {@link Beans }
		 * 
		 * 
		 */
		public List<Beans> getBeans() 
		{
			// Lazily creates the list so callers never get null, even when no beans element was
			// present.
			if (beans == null) 
				beans = new ArrayList<Beans>();
		
			return this.beans;
		}
		
		// propOrder must name the Java fields exactly, so "VecFilters" and "Filters" keep their
		// capitalised field names.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "objectNamePattern", "VecFilters", "objFilters", "Filters", "vectors", "attribute", "stats" })
		public static class Beans 
		{

			@XmlElement(required = true)
			protected String objectNamePattern;
			
			@XmlElement(required = false)
			protected VecFilters VecFilters;
			
			// Bound to the element name "ObjFilters", not the field name.
			@XmlElement(name = "ObjFilters", required = true)
			protected ObjFilters objFilters;
			
			
			@XmlElement(required = false)
			protected Filters Filters;
			
			@XmlElement(required = true)
			protected Vectors vectors;
			
			@XmlElement(required = false)
			protected List<Attribute> attribute;
			// The attribute and stats lists are optional and are created empty on first access.
			@XmlElement(required = false)
			protected List<Stats> stats;

			public String getObjectNamePattern() {
			    return objectNamePattern;
			}
			
			public void setObjectNamePattern(String value) {
			    this.objectNamePattern = value;
			}
			
			/**
			 * Gets the value of the VecFilters property.
			 * 
			 * @return
			 *     possible object is
			 *     {@link VecFilters }
			 *     
			 */
			public VecFilters getVecFilters() {
			    return VecFilters;
			}
			
			/**
			 * Sets the value of the VecFilters property.
			 * 
			 * @param value
			 *     allowed object is
			 *     {@link VecFilters }
			 *     
			 */
			public void setVecFilters(VecFilters value) {
			    this.VecFilters = value;
			}
			

			public ObjFilters getObjFilters() {
			    return objFilters;
			}
			
			public void setObjFilters(ObjFilters value) {
			    this.objFilters = value;
			}
			public Filters getFilters() {
			    return Filters;
			}
			
			public void setFilters(Filters value) {
			    this.Filters = value;
			}
			
			/**
			 * Gets the value of the vectors property.
			 * 
			 * @return
			 *     possible object is
			 *     {@link Vectors }
			 *     
			 */
			public Vectors getVectors() {
					return vectors;
			}
	
			/**
			 * Sets the value of the vectors property.
			 * 
			 * @param value
			 *     allowed object is
			 *     {@link Vectors }
			 *     
			 */
			public void setVectors(Vectors value) {
				this.vectors = value;
			}
			
			public List<Attribute> getAttribute() 
			{
				// Returns the live list; additions are kept in this object.
				if (attribute == null) 
					attribute = new ArrayList<Attribute>();
				
					return this.attribute;
			}

			public List<Stats> getStats() 
			{
				if (stats == null) 
					stats = new ArrayList<Stats>();
				
				return this.stats;
			}
			
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "name", "type", "dataType", "index", "path", "value" })
			public static class Attribute
			{
				@XmlElement(required = true)
				protected String name;//attribute-name
				// type and index have no @XmlElement but are still bound as elements and default
				// to 0.
				protected int type;
				@XmlElement(required = true)
				protected String dataType;
				protected int index;
				@XmlElement(required = true)
				protected String path;
				// Declared as Object, so JAXB maps the element to a generic type.
				@XmlElement(required = true)
				protected Object value;
				/**
				 * Gets the value of the name property.
				 * 
				 * @return
				 *     possible object is
				 *     {@link String }
				 *     
				 */
				public String getName() {
					return name;
				}

				/**
				 * Sets the value of the name property.
				 * 
				 * @param value
				 *     allowed object is
				 *     {@link String }
				 *     
				 */
				public void setName(String value) {
					this.name = value;
				}
				
				public int getType() {
					return type;
				}
				
				public void setType(int value) {
					this.type = value;
				}

				public String getDataType() {
					return dataType;
				}

				public void setDataType(String value) {
					this.dataType = value;
				}
				
				public int getIndex() {
					return index;
				}
				
				public void setIndex(int value) {
					this.index = value;
				}
				
				public String getPath() {
					return path;
				}
				
				public void setPath(String path) {
					this.path = path;
				}
				
				public Object getValue() {
					return value;
				}

				public void setValue(Object value) {
					this.value = value;
				}

				@Override
				public String toString() {
				return "Attribute [name=" + name + ", type=" + type + ", dataType=" + dataType + ", index=" + index + ", path=" + path + ", value=" + value + "]"; 
				}
				
			}

			// Like Attribute, but dataType, subType and path are optional.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "name", "type", "dataType","subType", "index", "path", "value" })
			public static class Stats 
			{
				@XmlElement(required = true)
				protected String name;
				protected int type;
				@XmlElement(required = false)
				protected String dataType;
				@XmlElement(required = false)
				protected String subType;
				protected int index;
				@XmlElement(required = false)
				protected String path;
				@XmlElement(required = true)
				protected Object value;
				
				
				public String getSubType() {
					return subType;
				}

				public void setSubType(String subType) {
					this.subType = subType;
				}

				public String getName() {
					return name;
				}

				/**
				 * Sets the value of the name property.
				 * 
				 * @param value
				 *     allowed object is
				 *     {@link String }
				 *     
				 */
				public void setName(String value) {
					this.name = value;
				}
				
				
				/**
				 * Gets the value of the type property.
				 */
				public int getType() {
					return type;
				}

				/**
				 * Sets the value of the type property.
				 */
				public void setType(int value) {
					this.type = value;
				}
				
				public String getDataType() {
					return dataType;
				}

				public void setDataType(String value) {
					this.dataType = value;
				}
				
				public int getIndex() {
					return index;
				}

				public void setIndex(int value) {
					this.index = value;
				}
				
				public String getPath() {
					return path;
				}

				public void setPath(String value) {
					this.path = value;
				}
				
				
				public Object getValue() {
					return value;
				}

				public void setValue(Object value) {
					this.value = value;
				}

				@Override
				public String toString() {
					return "Stats [name=" + name + ", type=" + type + ", dataType=" + dataType + ", subType=" + subType
									+ ", index=" + index + ", path=" + path + ", value=" + value + "]";
				}
			}
			
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "filter" })
			public static class ObjFilters 
			{

				// Each list entry is written as a "Filter" element.
				@XmlElement(name = "Filter", required = true)
				protected List<ObjFilters.Filter> filter;
								
				public List<ObjFilters.Filter> getFilter() {
					// Lazily created so that getFilter().add(...) works on a freshly parsed
					// object.
					if (filter == null) 
						filter = new ArrayList<ObjFilters.Filter>();
					
					return this.filter;
				}
				 

				// A filter with a list of values, the operation to apply, and the key to compare
				// against.
				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = { "key", "value", "operation" })
				public static class Filter {

					@XmlElement(required = true)
					public String key;
					
					@XmlElement(required = true)
					protected List<String> value;
					
					@XmlElement(required = true)
					protected String operation;
					
					
					public String getKey() {
						return key;
					}
					
					public void setKey(String value) {
						this.key = value;
					}
					
					public List<String> getValue() {
						// Returns the live list; there is no setter, so values are added through
						// it.
						if (value == null) 
							value = new ArrayList<String>();
						
						return this.value;
					}
									
					public String getOperation() {
						return operation;
					}

					public void setOperation(String value) {
						this.operation = value;
					}
				}

				@Override
				public String toString() 
				{ 
					return "ObjFilters [filter=" + filter + "]"; 
				}
				
				
				
			}
			

			// Single filter with key, value and Opr; the element names follow the field
			// capitalisation.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "key", "value", "Opr" })
			public static class VecFilters 
			{
				@XmlElement(required = true)
				public String key;
				
				@XmlElement(required = true)
				protected String value;

				@XmlElement(required = true)
				protected String Opr;
				
				/**
				 * Gets the value of the key property.
				 * 
				 * @return
					*     possible object is
					*     {@link String }
					*     
					*/
				public String getKey() {
						
						return key;
				}
					
				/**
					* Sets the value of the key property.
					* 
					* @param value
					*     allowed object is
					*     {@link String }
					*     
					*/
				public void setKey(String value) {
							this.key = value;
				}
					
				/**
				* Gets the value of the value property.
				* 
				* @return
					*     possible object is
					*     {@link String }
					*     
				*/
				public String getValue() {
							return value;
				}

					/**
					* Sets the value of the value property.
					* 
					* @param value
					*     allowed object is
					*     {@link String }
					*     
					*/
				public void setValue(String value) {
						this.value = value;
				}
				
				/**
				* Gets the value of the Opr property.
				* 
				* @return
				*     possible object is
				*     {@link String }
				*     
				*/
				public String getOpr() {
					return Opr;
				}

				/**
				* Sets the value of the Opr property.
				* 
				* @param value
				*     allowed object is
				*     {@link String }
				*     
				*/
				public void setOpr(String value) {
					this.Opr = value;
				}
					
					
				@Override
				public String toString() 
				{ 
					return "VecFilters [key=" + key + ", value=" + value + ", Opr=" + Opr + "]"; 
				}
				
				
				
			}


			
			// The getter and setter names use a lowercase "f" after get/set; binding goes through
			// fields, so the XML is not affected.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "filterType", "filterStr" })
			public static class Filters 
			{
					
				@XmlElement(required = true)
				public String filterType;
				 
				@XmlElement(required = true)
				protected String filterStr;
				
				public String getfilterType() {
					return filterType;
				}
					
				public void setfilterType(String value) {
					this.filterType = value;
				}
				public String getfilterStr() {
					return filterStr;
				}

				public void setfilterStr(String value) {
					this.filterStr = value;
				}
				
				@Override
				public String toString() 
				{ 
					return "Filters [filterType=" + filterType + ", filterStr=" + filterStr + "]"; 
				}
				
			}
			
			
			// Describes how a vector name is built: a type, prefix, default string, separator and
			// an ordered list of properties.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "type", "prefix", "defString", "separator", "property" })
			public static class Vectors 
			{

					@XmlElement(required = true)
					protected String type;

					@XmlElement(required = true)
					protected String prefix;
					
					@XmlElement(required = true)
					public String defString;
				
					
					@XmlElement(required = true)
					protected String separator;
					
					@XmlElement(required = true)
					protected List<Property> property;
						
					/**
					 * Gets the value of the type property.
					 * 
					 * @return
					 *     possible object is
					 *     {@link String }
					 *     
					 */
					public String getType() {
						return type;
					}

					/**
					 * Sets the value of the type property.
					 * 
					 * @param value
					 *     allowed object is
					 *     {@link String }
					 *     
					 */
					public void setType(String value) {
						this.type = value;
					}
					
					/**
					 * Gets the value of the prefix property.
					 * 
					 * @return
					 *     possible object is
					 *     {@link String }
					 *     
					 */
					public String getPrefix() {
						return prefix;
					}

					/**
					 * Sets the value of the prefix property.
					 * 
					 * @param value
					 *     allowed object is
					 *     {@link String }
					 *     
					 */
					public void setPrefix(String value) {
						this.prefix = value;
					}

					/**
					 * Gets the value of the defString property.
					 * 
					 * @return
					 *     possible object is
					 *     {@link String }
					 *     
					 */
					public String getDefString() {
						return defString;
					}

					/**
					 * Sets the value of the defString property.
					 * 
					 * @param value
					 *     allowed object is
					 *     {@link String }
					 *     
					 */
					public void setDefString(String value) {
						this.defString = value;
					}
					
					/**
					 * Gets the value of the separator property.
					 * 
					 * @return
					 *     possible object is
					 *     {@link String }
					 *     
					 */
					public String getSeparator() {
						return separator;
					}

					/**
					 * Sets the value of the separator property.
					 * 
					 * @param value
					 *     allowed object is
					 *     {@link String }
					 *     
					 */
					public void setSeparator(String value) {
						this.separator = value;
					}
					/**
					 * Gets the value of the property property.
					 * This accessor method returns a reference to the live list,
					 * not a snapshot. Therefore any modification you make to the
					 * returned list will be present inside the JAXB object.
					 * This is why there is no <CODE>set</CODE> method for the property property.
					 * 
					 * <p>
					 * For example, to add a new item, do as follows:
					 * <pre>
					 *    getProperty().add(newItem);
					 * </pre>
					 * 
					 * 
					 * <p>
					 * Objects of the following type(s) are allowed in the list {@link Property }
					 * 
					 * 
					 */
					public List<Property> getProperty() 
					{
							// Lazily created and returned live, like the other list getters.
							if (property == null) 
									property = new ArrayList<Property>();
									
							return this.property;
					}
					
					@XmlAccessorType(XmlAccessType.FIELD)
					@XmlType(name = "", propOrder = { "name", "depth", "value", "operation" })
					public static class Property implements Comparable<Property>
					{
			
						@XmlElement(required = true)
						protected String name;
						
						// Not annotated, but still bound as an element, and it defaults to 0.
						protected int depth;
						
						@XmlElement(required = true)
						protected String value;
						
						@XmlElement(required = true)
						protected String operation;
						
					
					@Override
					public String toString() 
					{ 
						return "Property [name=" + name + ", depth=" + depth + ", value=" + value + ", operation=" + operation + "]"; 
					}

						@Override
						public int compareTo(Property obj)
						{
							int depth = obj.getDepth();
							// Subtraction-based comparison; extreme depth values of opposite sign
							// can overflow and give the wrong order.
							return this.getDepth() - depth;
						}
						/**
						 * Gets the value of the name property.
						 * 
						 * @return
						 *     possible object is
						 *     {@link String }
						 *     
						 */
						public Object getName() 
						{
							return name;
						}
			
						/**
						 * Sets the value of the name property.
						 * 
						 * @param value
						 *     allowed object is
						 *     {@link String }
						 *     
						 */
						public void setName(String value) 
						{
							this.name = value;
						}
	
						/**
						 * Gets the value of the depth property.
						 */
						public int getDepth() 
						{
							return depth;
						}
				
						/**
						 * Sets the value of the depth property.
						 */
						public void setDepth(int value) {
							this.depth = value;
						}
						
						public Object getValue() {
							return value;
						}
			
						public void setValue(String value) {
							this.value = value;
						}
	
						public Object getOperation() {
							return operation;
						}
			
						public void setOperation(String value) {
							this.operation = value;
						}
				
					}

					@Override
					public String toString() 
					{
							return "Vectors [type=" + type + ", prefix=" + prefix + ", defString=" + defString + ", separator=" + separator + ", property=" + property + "]"; 
					}
			}
		
			@Override
			public String toString() 
			{
				// The "stats" label has no "=", so the output reads "stats[...]".
				return "Beans [objectNamePattern=" + objectNamePattern + ", VecFilters=" + VecFilters + ", objFilters=" + objFilters
								+ ", Filters=" + Filters + ", vectors=" + vectors + ", attribute=" + attribute + ", stats"
								+ stats + "]";
			}
		}

		@Override
		public String toString() {
			return "Mbeans [beans=" + beans + "]";
		}
	}
	
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "defString", "merge","vecReplaceSymbols" })
	public static class Vector
	{
		@XmlElement(required = true)
		public String defString;
		
		@XmlElement(required = true)
		protected boolean merge;
		@XmlElement(required = true)
		protected String vecReplaceSymbols;

		/**
		 * Gets the value of the defString property.
		 * 
		 * @return
		 *     possible object is
		 *     {@link String }
		 *     
		 */
		public String getDefString() 
		{
			return defString;
		}

		/**
		 * Sets the value of the defString property.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link String }
		 *     
		 */
		public void setDefString(String value) 
		{
			this.defString = value;
		}
  
		/**
		 * Gets the value of the merge property.
		 */
		public boolean getMerge() 
		{
			return merge;
		}
			
		/**
		 * Sets the value of the merge property.
		 */
		public void setMerge(boolean value) 
		{
			this.merge = value;
		}
	
		/**
		 * Gets the vecReplaceSymbols property, prefixed with the pattern
		 * that strips leading quotes.
		 * 
		 * @return
		 *     possible object is
		 *     {@link String }
		 *     
		 */
		public String getVecReplaceSymbols() 
		{
			// The returned pattern always begins with the alternation ^"|$ and any configured
			// symbols are appended directly; for example, "\\." gives "^\"|$\\.", so callers using
			// it as a regex get those alternatives.
			if (vecReplaceSymbols != null) 
				return "^\"|$" + vecReplaceSymbols;
			else
				return "^\"|$";
    }

		/**
		 * Sets the value of the vecReplaceSymbols property.
		 * 
		 * @param vecReplaceSymbols
		 *     allowed object is
		 *     {@link String }
		 *     
		 */
		public void setVecReplaceSymbols(String vecReplaceSymbols) {
			this.vecReplaceSymbols = vecReplaceSymbols;
		}
		
		@Override
		public String toString() 
		{ 
			// Shows the raw stored value, not the prefixed pattern returned by the getter.
			return "Vector [defString=" + defString + ", merge=" + merge + ", vecReplaceSymbols=" + vecReplaceSymbols + "]"; 
		}
		
	}
	
	@Override
	public String toString() 
	{
		return "Monitor [monitorName=" + monitorName + ", monitorId=" + monitorId + ", isEnabled=" + isEnabled + ", isIncludeMonitorName=" + includeMonitorName + ", isIncludeVectorName=" + includeVectorName + ", vector=" + vector + ", mbeans=" + mbeans + ", mbeanServerType=" + mbeanServerType + "]"; 
	}
}
