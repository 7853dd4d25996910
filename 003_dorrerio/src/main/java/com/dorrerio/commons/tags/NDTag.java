/*
 * Holds one resolved tag as a key, a value, a namespace name and a numeric id, along with the enum
 * of namespaces a tag may name. Namespace and id are marked transient, so default Java
 * serialization and Gson's default settings skip them, while key and value are kept.
 */
package com.dorrerio.commons.tags;

public class NDTag
{
	private String key;
	private String value;
	private transient String namespace;
	private transient int id;
	
	/**
	 * Only the namespaces that NDTagsProcessor resolves get a name; every other constant has a null
	 * name and cannot match parsed tag text.
	 */
	public  enum TagNameSpace {
	  
	  /**
	   * Each constant's number equals its position in the declaration, from 0 to 24.
	   */
	  namespace_inline(0), 
	  namespace_http_url_query_param(1),
	  namespace_http_request_headers(2),
	  namespace_http_response_headers(3),
	  namespace_http_cookies(4),
	  namespace_http_sessions_param(5),
	  namespace_method_argument_value(6),
	  namespace_method_return_value(7),
	  namespace_notused1(8),
	  namespace_notused2(9),
	  namespace_notused3(10),
	  namespace_notused4(11),
	  namespace_enviournment(12),
	  namespace_nds(13),
	  namespace_file(14),
	  namespace_technology(15),
	  namespace_commandline(16),
	  namespace_kubernetes(17),
	  namespace_aws(18),
	  namespace_gcp(19),
	  namespace_docker(20),
	  namespace_cf(21),
	  namespace_azure(22),
	  namespace_prop(23),
	  namespace_sys(24),
	  ;
	  
	  
	  //namespace value
	  public int value;
	  
	  //namespace name
	  public String name;
	  
	  TagNameSpace(int nameSpace)
	  {
	    this.value = nameSpace;
	    setName(nameSpace);
	  }
	  
	  /**
	   * Public and called from the constructor; a later call with another number can change the
	   * name, and a number with no branch leaves the current name as it is.
	   */
	  public void setName(int nameSpace)
	  {
	    if(nameSpace == 0)
	      name = "inline";
	    else if(nameSpace == 12)
        name = "env";
      else if(nameSpace == 13)
          name = "nds";
      else if(nameSpace == 17)
          name = "kubernetes";
      else if(nameSpace == 18)
          name = "aws";
      else if(nameSpace == 19)
          name = "gcp";
      else if(nameSpace == 22)
          name = "azure";
      else if(nameSpace == 23)
          name = "prop";
      else if(nameSpace == 24)
          name = "sys";
	  }
	}


	public String getKey()
	{
		return key;
	}

	public void setKey(String name)
	{
		this.key = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public void setNamespace(String namespace)
	{
		this.namespace = namespace;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	@Override
	public String toString()
	{
		return "NDTag [key=" + key + ", value=" + value + ", namespace=" + namespace + ", id=" + id + "]";
	}
}
