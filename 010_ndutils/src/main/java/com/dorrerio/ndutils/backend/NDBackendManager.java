/*
 * Turns call-out addresses, hosts, ports and property arrays into backend names, according to
 * rules read from configuration text. parseBackendPoints maps each call-out type id to the class
 * that holds its call-out point and sets the HTTP and JDBC monitor flags. It does this only after
 * setBackendMonitorEnabled has been given a positive value. parseBackendPointsNamingInfo fills
 * backendCallNamingRules, which lists, per call-out type, the parts a name is made of. Each
 * generator clears the per-thread builder, appends an optional prefix, joins the parts picked by
 * the rules with '_', and drops the last '_'. It then returns the text after
 * escapeHTMLForBackendNames has turned spaces and newlines into '-'.
 */
package com.dorrerio.ndutils.backend;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSQLProcessor;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.lang.instrument.UnmodifiableClassException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;

public class NDBackendManager {
	// Backend types
	public static final int TYPE_BACKEND_HTTP = 1;
	/**
	 * Numeric backend type codes. The subtype constants below only mean something together with
	 * one of these types.
	 */
	public static final int TYPE_BACKEND_JDBC = 2;
	public static final int TYPE_BACKEND_COHERENCE = 3;
	public static final int TYPE_BACKEND_RMI = 4;
	public static final int TYPE_BACKEND_MEM_CACHE = 5;
	public static final int TYPE_BACKEND_CLOUDANT_DB = 6;
	public static final int TYPE_BACKEND_HADOOP = 7;
	public static final int TYPE_BACKEND_CUSTOM = 8;
	public static final int TYPE_BACKEND_CASSANDRA = 9;
	public static final int TYPE_BACKEND_IBM_MQ = 11;
	public static final int TYPE_BACKEND_ACTIVE_MQ = 12;
	public static final int TYPE_BACKEND_RABBIT_MQ = 13;
	public static final int TYPE_BACKEND_ATG_JMS = 14;
	public static final int TYPE_BACKEND_MONGO = 15;
	public static final int TYPE_BACKEND_REDIS = 16;
	public static final int TYPE_BACKEND_HAZEL = 17;
	public static final int TYPE_BACKEND_NEO4J = 18;
	
	// Sub Type of backend
	public static final int SUB_TYPE_BACKEND_COHERENCE_PUT = 0;
	public static final int SUB_TYPE_BACKEND_COHERENCE_PUT_ALL = 1;
	public static final int SUB_TYPE_BACKEND_COHERENCE_GET = 2;
	public static final int SUB_TYPE_BACKEND_COHERENCE_GET_ALL = 3;
	public static final int SUB_TYPE_BACKEND_COHERENCE_REMOVE = 4;
	/**
	 * Coherence subtypes run from 0 to 4, so this count of 5 can size a per-subtype array. The
	 * memcache replace subtype reuses the value 5, so a subtype value is unique only within its
	 * own backend type.
	 */
	public static final int SUB_TYPE_BACKEND_COHERENCE_MAX_COUNT = 5;
	
	// MEMCACHE sub types
	public static final int SUB_TYPE_BACKEND_MEMCACHE_REPLACE = 5;
	
	public static final int SUB_TYPE_BACKEND_CLOUDANT = 0;
	// Max subtype
	public static final int SUB_TYPE_BACKEND_CLOUDANT_MAX_COUNT = 1;

	// Constant for JDBC Data Call Out Class
	public static final String JDBC_CALL_OUT = "JDBC";
	public static final String NEO4J_CALL_OUT = "NEO4J";
	/**
	 * parseBackendPoints compares these ids, ignoring case, against the fourth '|' field of a
	 * call-out point line. Either one turns on isJDBCBackendMonitorEnabled.
	 */
	public static final String JDBC_CALL_OUT_ID_ORACLE = "OracleCallOut";
	public static final String JDBC_CALL_OUT_ID_PGSQL = "PGSQLCallOut";

	// Constants for HTTP_CALL_OUT Class
	public static final String HTTP_CALL_OUT = "HTTP";
	public static final String REDIS_CALL_OUT = "REDIS";
	public static final String HAZELCAST_CALL_OUT = "HAZEL";
	/**
	 * Either HTTP id, matched ignoring case in the fourth field of a call-out point line, turns on
	 * isHTTPBackendMonEnabled.
	 */
	public static final String HTTP_CALL_OUT_ID = "HTTPCallOut";
	public static final String WL_HTTP_CALL_OUT_ID = "WLHTTPCallOut";
	/**
	 * Reset to false at the start of every parseBackendPoints call, so it reflects only the lines
	 * from the latest call.
	 */
	public static boolean isHTTPBackendMonEnabled = false;

	// Constants for memcache/coherence cache call out id
	public static final String COHERENCE_BACKEND_NAME = "Coherence";
	public static final String MEMECACHE_BACKEND_NAME = "MemCache";
    public static final String CLOUDANT_BACKEND_NAME = "NoSQLDB_Cloudant";
    
    /**
     * Key for the JMS naming rules, used by both the RabbitMQ and the ActiveMQ generators. The
     * names they build start with JMS_CALL_OUT_PREFIX instead.
     */
    private static final String JMS_CALL_OUT = "JMS";
	
    // Constant for webservice call out
    public static final String WS_CALL_OUT = "WS";
    /**
     * The web service generators look up their rules under WS_CALL_OUT but start the name with
     * this prefix. generateCXFBackendName and generateCXFBackendNameWithService then add another
     * '_', so their names begin "SOAP__".
     */
    public static final String WS_CALL_OUT_PREFIX = "SOAP_";
    public static final String JMS_CALL_OUT_PREFIX = "JMSP_";
    //constant for NuData End point Agent
    public static final String NUDATA_CALL_OUT_PREFIX = "NUDATA_";
    //constant for ldap
    public static final String LDAP_CALL_OUT_PREFIX = "LDAP_" ;
    //constant for mongo backend monitor
    public static final String MONGO_CALL_OUT_PREFIX = "MONGO";
    //constants for redis backend monitor
    public static final String REDIS_CALL_OUT_PREFIX = "REDIS_";
  //constants for hazelcast backend monitor
    public static final String HAZELCAST_CALL_OUT_PREFIX = "HAZELCAST";
    
    /**
     * Package-private flag, reset and then set by parseBackendPoints when a JDBC call-out id is
     * seen.
     */
    static boolean isJDBCBackendMonitorEnabled = false;
   
    
	/**
	 * Gate for parseBackendPoints. It is set only through setBackendMonitorEnabled, which
	 * therefore has to run first.
	 */
	private static boolean isBackendMonitorEnabled = false;
	
 
	// Constants for RMI Call out
	private static final String RMI_CALL_OUT = "RMI";
	
	private static final String HTTP = "http";
	private static final String HTTPS = "https";
	private static final String FORWARD_SLASH = "/";
	private static final String CURLY_BRACE_START = "{";
	private static final String CURLY_BRACE_END = "}";
	private static final String COLON = ":"; 
	private static final String STR_BLANK = "";
	
	/**
	 * Maps a call-out type key such as "HTTP", "JMS", "WS" or "JDBC" to its rule tokens, in
	 * configuration order. A later line for the same key replaces the earlier array. The map is
	 * never cleared here.
	 */
	public static HashMap<String,String[]> backendCallNamingRules = new HashMap<String,String[]>();
	/**
	 * Maps a call-out type id to a class name. retransformAllBackendPoints matches loaded classes
	 * against its values. Entries from earlier parses stay unless the same id overwrites them.
	 */
	public static HashMap<String,String> backendCallPointsInfo = new HashMap<String,String>(); 
	// Per-thread buffer used to build backend names
	public static ThreadLocal<StringBuilder> tlBackendName = new ThreadLocal<StringBuilder>() {
		// Each thread gets its own 32-character builder, which grows as needed. Its content
		// survives between calls on the same thread, so every user must call setLength(0) before
		// appending.
		protected StringBuilder initialValue() {
			return new StringBuilder(32);
		}
	};
	
	
	/**
	 * Reads call-out point lines of the form field0|field1|point|type. It records type to class,
	 * or type to point, in backendCallPointsInfo and raises the HTTP and JDBC flags for the
	 * matching type ids. Lines starting with '#', empty lines and lines with fewer than four
	 * fields are skipped.
	 */
	public static void parseBackendPoints(String[] backendPointsInfo)
	{
	   // Both flags are cleared before the gate check, so a call made while monitoring is disabled
	   // still leaves them false.
	   isHTTPBackendMonEnabled = false;
	   isJDBCBackendMonitorEnabled = false;
	   
	   // When backend monitoring is off, the lines are not read and the map keeps its earlier
	   // contents.
	   if (!isBackendMonitorEnabled)
		   return;
	   
	   try
	   {
		   // File can't be null or length can't be 0
		   if (null == backendPointsInfo || backendPointsInfo.length == 0)
		  {
		     if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
 	 	        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without processing file, as found invalid due to size 0 or null.");
		     return;
		  }
	    }
	    catch (Exception e)
	    {
	    	NDListener.logBCIError(Server.TestRunIDValue, NDBackendManager.class.getSimpleName(), "parseBackendPoints", "Exception occured.", e);
		    return;
	    }
	    
	    // The lines are processed in order. A later line with the same type id replaces the class
	    // recorded by an earlier one.
	    for (String currLine: backendPointsInfo)
		{   
			//if starting with # then ignoring the line
			if (currLine.startsWith("#") || "".equals(currLine))
				continue;
						
			// Fields are separated by |; field 2 is the call out point and field 3 the call out type
			String[] allFields = currLine.split("\\|");
								
			// At least four fields are needed because index 3 holds the type id. Any fields after
			// it are ignored.
			if(allFields.length > 3)
			{
				String callOutType = allFields[3].toString().trim();
				 // The type id is trimmed and compared ignoring case, so "httpcallout" also
				 // enables HTTP monitoring.
				 if(callOutType.equalsIgnoreCase(HTTP_CALL_OUT_ID) || callOutType.equalsIgnoreCase(WL_HTTP_CALL_OUT_ID) )
					 isHTTPBackendMonEnabled=true;
				 else if(callOutType.equalsIgnoreCase(JDBC_CALL_OUT_ID_ORACLE) || callOutType.equalsIgnoreCase(JDBC_CALL_OUT_ID_PGSQL))
					 isJDBCBackendMonitorEnabled = true;
				// For a method point keep only the class name
				String callOutPoint = allFields[2].toString().trim();
				// A point that contains '(' is a method point. Everything from its last '.' onward
				// is removed, so "com.example.Client.send(Ljava/lang/String;)V" keeps
				// "com.example.Client".
				if(callOutPoint.contains("(")){
					String className = callOutPoint.substring(0,callOutPoint.lastIndexOf('.'));
					backendCallPointsInfo.put(callOutType, className);
		        }else{
				backendCallPointsInfo.put(callOutType, callOutPoint);
		        }
			}
		}
	    
  	  // This logs the final state of both flags after all lines are read, and only when the
  	  // backend trace level is above 1.
  	  if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
  		    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isHTTPBackendMonEnabled : " + isHTTPBackendMonEnabled + " isJDBCBackendMonitorEnabled : " + isJDBCBackendMonitorEnabled);

	}
	
		
	public static String generateBackendNameForEndeca(String hostName, int port)
	{
		int hostStartIdx = hostName.indexOf(FORWARD_SLASH);
		String backendName;
		if(-1 != hostStartIdx){
			hostStartIdx = hostStartIdx + 2;
			int hostEndIdx = hostName.indexOf(FORWARD_SLASH,hostStartIdx);
			if(-1 == hostEndIdx)
				hostEndIdx = hostName.length();
			backendName = hostName.substring(hostStartIdx, hostEndIdx);
			// Every ':' in the host-and-port text becomes '_', so the port stays in the name
			// regardless of any naming rules.
			backendName = backendName.replace(COLON, "_");
		}
		else
		   backendName = generateHttpBackendName(hostName,port);
		
		return backendName;
	}
	
	/**
	 * Takes the text after the first '/', or the whole address if there is none, and splits it at
	 * the first ':' into host and port. The name is then built from the MONGO rules. For
	 * "cluster/db1:27017" with rules Host,Port the result is "MONGO_db1_27017". If an exception is
	 * thrown, the plain prefix "MONGO" is returned.
	 */
	public static String generateBackendNameForMongo(String hostAddress) {
		String backendName = MONGO_CALL_OUT_PREFIX;
		String port = null;
		String host = null;
		String url = hostAddress;
		int hostStartIdx = hostAddress.indexOf(FORWARD_SLASH);
		int colonIdx = -1;

		try {
			// indexOf returns -1 when there is no '/', so the substring starts at 0 and keeps the
			// whole address.
			hostAddress = hostAddress.substring(hostStartIdx + 1,hostAddress.length());
			colonIdx = hostAddress.indexOf(COLON);
			if (-1 == colonIdx) {
				host = hostAddress;
			} else {
				int portStartIdx = colonIdx + 1;
				port = hostAddress.substring(portStartIdx, hostAddress.length());
				host = hostAddress.substring(0, colonIdx);
			}
			if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "","", "Current port is " + port + "Current host is " + host);

			StringBuilder sb = tlBackendName.get();
			sb.setLength(0);
			String[] allNamingRules = backendCallNamingRules.get(MONGO_CALL_OUT_PREFIX);
			sb.append(MONGO_CALL_OUT_PREFIX);
			sb.append('_');
			// With no rules, or an empty rule array, the name is "MONGO_" plus the host. A null
			// host is appended as the text "null".
			if (null == allNamingRules || allNamingRules.length < 1) {
				sb.append(host);
				return escapeHTMLForBackendNames(sb);
			}
			for (String rule : allNamingRules) {
				if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "","", "Current rule is " + rule);

				if (rule.equalsIgnoreCase("Host")) {
					sb.append(host);
					sb.append('_');
				} else if (rule.equalsIgnoreCase("Port")) {
					if (port != null)
						sb.append(port + "_");
				} else if (rule.equalsIgnoreCase("URL")) {
					sb.append(url);
					sb.append('_');
				}
			}

			// Removes the '_' after the last part. If no rule added anything, it removes the '_'
			// after the prefix, leaving "MONGO".
			sb.setLength(sb.length() - 1);
			backendName = escapeHTMLForBackendNames(sb);

			if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "","","Returning vector name : " + backendName);

		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, NDBackendManager.class.getSimpleName(), "generateBackendNameForMongo Callout", "Ignoring current MongoDB Callout, due to exception coming. address - " + hostAddress, e);
		}
		
		// On success this holds the escaped name. After an exception it is still "MONGO".
		return backendName;
	}
	
	public static String generateHTTPBackendName(String address) {
		String backendName = HTTP_CALL_OUT;
		String port = null;
		String host = null;
		String url  = address;
		int colonIdx = -1;
		// This early return needs no builder. Every other path uses the thread-local builder.
		if(null == address)
			return backendName;

		try {
			// If "http" is absent, host and port stay null. The no-rules branch then appends the
			// text "null", and the Host rule does the same.
			int hostStartIdx = address.indexOf(HTTP);
			int hostEndIdx;
			if (-1 != hostStartIdx) {
				// Any text before "http" is skipped with it, because the start index is measured
				// from where "http" was found.
				if(address.startsWith(HTTPS, hostStartIdx))
					hostStartIdx = hostStartIdx + 8;
				else
					hostStartIdx = hostStartIdx + 7;
				hostEndIdx = address.indexOf("/", hostStartIdx);
				if(-1 == hostEndIdx){
					address = address.substring(hostStartIdx, address.length());
				}
				else{
				address = address.substring(hostStartIdx, hostEndIdx);
				}
				// lastIndexOf is used so that only the last ':' separates the port. Everything
				// before it is treated as host.
				colonIdx = address.lastIndexOf(':');
				if (-1 == colonIdx) {
					host = address;
				} else {
					int portStartIdx = colonIdx + 1;
					port = address.substring(portStartIdx, address.length());
					host = address.substring(0, colonIdx);
				}
			}
			
			if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue,"","","Current port is " + port + "Current host is " + host);

			StringBuilder sb = tlBackendName.get();
			sb.setLength(0);
			String[] allNamingRules = backendCallNamingRules.get(HTTP_CALL_OUT);
			sb.append(HTTP_CALL_OUT);
			sb.append('_');
			// With no rules, or an empty rule array, the name is "HTTP_" plus the host. The URL
			// rule would instead append the whole original address.
			if (null == allNamingRules || allNamingRules.length < 1) {
				sb.append(host);
				return escapeHTMLForBackendNames(sb);
			}
			for (String rule : allNamingRules) {
				if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "","","Current rule is " + rule);

				if (rule.equalsIgnoreCase("Host")) {
					sb.append(host);
					sb.append('_');
				} else if (rule.equalsIgnoreCase("Port")) {
					if (port != null)
						sb.append(port + "_");
				} else if (rule.equalsIgnoreCase("URL")) {
					sb.append(url);
					sb.append('_');
				}
			}

			// Removes the last '_'. If every rule was skipped, for example a lone Port rule with
			// no port in the address, the result is just "HTTP".
			sb.setLength(sb.length() - 1);
			backendName = escapeHTMLForBackendNames(sb);

			if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "","","Returning vector name : " + backendName);

		} catch (Exception e) {
			// Errors are logged only when BCI error logging is enabled. The method still returns
			// normally, with "HTTP" or the name set before the failure.
			if(NDSys.getEnableBCIErrorlog() >0)
				NDListener.logBCIError(Server.TestRunIDValue, NDSys.class.getSimpleName(), "generateHTTPBackendName Callout", "Ignoring current HTTP Callout, due to exception coming. address - " + address, e);
		}
		
		return backendName;
	}

	public static String generateCXFBackendName(String address) {
		String backendName = WS_CALL_OUT_PREFIX;
		String port = null;
		String host = null;
		String url  = address;
		int colonIdx = -1;

		try{

		int hostStartIdx = address.indexOf(HTTP);
		int hostEndIdx;
		if (-1 != hostStartIdx) {
				if(address.startsWith(HTTPS, hostStartIdx))
					hostStartIdx = hostStartIdx + 8;
				else
					hostStartIdx = hostStartIdx + 7;
				hostEndIdx = address.indexOf("/", hostStartIdx);
				if(-1 == hostEndIdx)
					address = address.substring(hostStartIdx, address.length());
				else
				    address = address.substring(hostStartIdx, hostEndIdx);
				
				colonIdx = address.lastIndexOf(':');
				if ( -1 == colonIdx) {
					host = address;
					} 
				else {
					    int portStartIdx = colonIdx + 1;
						port = address.substring(portStartIdx, address.length());
						host = address.substring(0, colonIdx);
					}
				}
				
				if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "","","Current port is " + port + "Current host is " + host);

					StringBuilder sb = tlBackendName.get();
					sb.setLength(0);
					String[] allNamingRules = backendCallNamingRules.get(WS_CALL_OUT);
					// The prefix already ends in '_', and another one is appended, so every name
					// from this method starts with "SOAP__".
					sb.append(WS_CALL_OUT_PREFIX);
					sb.append('_');
					if (null == allNamingRules || allNamingRules.length < 1) {
					sb.append(host);
					return escapeHTMLForBackendNames(sb);
					}
					for (String rule : allNamingRules) {
					if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue,"", "","Current rule is " + rule);

					if (rule.equalsIgnoreCase("Host")) {
					sb.append(host);
					sb.append('_');
					} 
					else if (rule.equalsIgnoreCase("Port")) {
					if (port != null)
					sb.append(port + "_");
					} 
					else if (rule.equalsIgnoreCase("URL")) {
					sb.append(url);
					sb.append('_');
					}
					}

					sb.setLength(sb.length() - 1);
					backendName = escapeHTMLForBackendNames(sb);

					if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
					NDListener.logBCITrace(Server.TestRunIDValue,"","", "Returning vector name : " + backendName);

					} catch (Exception e) {
					NDListener.logBCIError(Server.TestRunIDValue, NDSys.class.getSimpleName(),"handleURLInCaseOfapachecxf Callout","Ignoring current HTTP Callout, due to exception coming. address - " + address, e);
					}
					return backendName;
					}

	public static String generateCXFBackendNameWithService(String endpoint) {
		        String backendName = WS_CALL_OUT_PREFIX;
		        String Host = "";
		        String port = null;
		        String url  = "";
		        String serviceName = "";

		        try{
		                int hostStartIdx = endpoint.indexOf(HTTP);                
		                if (-1 != hostStartIdx) {
		                        if(endpoint.startsWith(HTTPS, hostStartIdx))
		                                hostStartIdx = hostStartIdx + 8;
		                        else
		                                hostStartIdx = hostStartIdx + 7;
		                }
		                else {
		                    // Without a scheme, the host starts just after '{', or at 0 when there
		                    // is no '{' either.
		                    int hostEndIdx = endpoint.indexOf(CURLY_BRACE_START);
			                if (-1 != hostEndIdx) 
			                    hostStartIdx = hostEndIdx + 1;
			                else
			                    hostStartIdx = 0;
		                }
		                
	            	    // Parsing of url, host, port and service happens only when a '}' exists.
	            	    // Otherwise all of them keep their defaults.
	            	    int indexOfEndPointBrcktEnd = endpoint.indexOf(CURLY_BRACE_END);
	                
		                if(-1 != indexOfEndPointBrcktEnd) {
		            		long resourceID  = 0 ;
		                	url = endpoint.substring(hostStartIdx, indexOfEndPointBrcktEnd);
		                	if(null != url)
		                	{
		                		// Reuses the thread-local SQL record buffer. It is cleared first
		                		// so that text from an earlier use on this thread is not mixed in.
		                		StringBuilder sbb = NDSQLProcessor.sqlRecord.get();
		                		sbb.setLength(0);
		                		NDSQLProcessor.escapeHTML(sbb, url);
		                		String escapeURL = sbb.toString();
		                		resourceID = NDSys.checkAndProcessResourceURl(escapeURL);
		                	}
		                	// The id returned by NDSys.checkAndProcessResourceURl is stored in
		                	// NDSys.tlTierBackendURL for the current thread. This happens only for
		                	// endpoints that contain '}'.
		                	NDSys.tlTierBackendURL.set(resourceID);
		                	
		                	int hostEndIdx = url.indexOf(FORWARD_SLASH);
                        	if(-1 == hostEndIdx)
                        		hostEndIdx = url.length();
		                	String Host_port = url.substring(0, hostEndIdx);
		                	Host = Host_port;
		                	int colonIdx = Host_port.indexOf(COLON);
		            		if(-1 != colonIdx)
		            		{
		            			Host = Host_port.substring(0, colonIdx);
		            			port = Host_port.substring(colonIdx+1);
		            		}
		            		// The service name is everything after '}', for example
		            		// "IHelloWorldPort" in the sample endpoint.
		            		serviceName = endpoint.substring(indexOfEndPointBrcktEnd + 1);
							
		                }

		                StringBuilder sb = tlBackendName.get();
		                sb.setLength(0);
		                String[] allNamingRules = backendCallNamingRules.get(WS_CALL_OUT);
		                sb.append(WS_CALL_OUT_PREFIX);
		                sb.append('_');
		                if (null == allNamingRules || allNamingRules.length < 1) {
		                        sb.append(Host);
		                        return escapeHTMLForBackendNames(sb);
		                }
		                // Without '}', the rules are ignored and the whole endpoint plus '_' is
		                // appended. After trimming, the name is "SOAP__" plus the endpoint.
		                if(-1 == indexOfEndPointBrcktEnd)
		                	sb.append(endpoint+"_");
		                else {
		                	for (String rule : allNamingRules) {
		                		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
		                			NDListener.logBCITrace(Server.TestRunIDValue,"", "","Current rule is " + rule);

		                		if (rule.equalsIgnoreCase("Host")) {
		                			sb.append(Host);
		                			sb.append('_');
		                		} 
		                		else if (rule.equalsIgnoreCase("Port")) {
		                			if (port != null)
		                				sb.append(port + "_");
		                		} 
		                		else if (rule.equalsIgnoreCase("Url")) {
		                			sb.append(url);
		                			sb.append('_');
		                		} 
		                		else if (rule.equalsIgnoreCase("ServiceName")) {
		                			sb.append(serviceName);
		                			sb.append('_');
		                		} 
		                	}
		                }

		                // Removes the last '_'. For rules Host,ServiceName on the sample endpoint
		                // the result is "SOAP__cxf-service.example_IHelloWorldPort".
		                sb.setLength(sb.length() - 1);
		                backendName = escapeHTMLForBackendNames(sb);

		                if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
		                        NDListener.logBCITrace(Server.TestRunIDValue,"", "","Returning vector name : " + backendName);

		        } catch (Exception e) {
		                NDListener.logBCIError(Server.TestRunIDValue, NDSys.class.getSimpleName(),"Generating Backend name for cxf call with endpoint object - " + endpoint," due to exception coming ", e);
		        }
		        return backendName;
		}
	
	/**
	 * Goes through every class loaded in the JVM and asks instrumentation to retransform those
	 * whose names are values in backendCallPointsInfo. A failure on one class is caught and, at
	 * trace level above 1, logged, and the loop goes on with the next class.
	 */
	private static void retransformAllBackendPoints()
	{
		 Class[] cAry = NDSys.instrumentation.getAllLoadedClasses();

		 for(Class cls : cAry)
		 {
			 String nameOfClass = cls.getName();

			 // containsValue scans the whole map for each loaded class, so the cost grows with
			 // loaded classes times map entries.
			 if(backendCallPointsInfo.containsValue(nameOfClass))
			 {

				 try
				 {
					 if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			 		 NDListener.logBCITrace(Server.TestRunIDValue,"","", "GOING TO RETRANSFER CALLOUT END POINT. Name "+nameOfClass);

					 // Retransforming runs the registered class file transformers on the class
					 // again.
					 NDSys.instrumentation.retransformClasses(cls);
				 }catch(UnmodifiableClassException e)
				 {

					 if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
					 NDListener.logBCIError(Server.TestRunIDValue,NDBackendManager.class.getSimpleName(), "retransformAllBackendPoints" ,"Exception occured.", e);
				 }
				 catch (Exception ex) 
				 {
					if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCIError(Server.TestRunIDValue,NDBackendManager.class.getSimpleName(), "retransformAllBackendPoints" ,"Exception occured.", ex);	
				 }
				 catch (Error er) 
				 {
					 // Errors such as LinkageError are caught as well, so a single class cannot
					 // stop the retransformation of the rest.
					 if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
					 	NDListener.logBCITrace(Server.TestRunIDValue,"","", "Error occured so continuing ...");	
				 }
			 }
		 }		
	}
	
	
	/**
	 * Reads naming-rule lines of the form TYPE|Rule1,Rule2. Each one stores the comma-split rules
	 * under the trimmed type in backendCallNamingRules, so "HTTP|Host,Port" maps "HTTP" to
	 * ["Host","Port"]. Unlike parseBackendPoints, it does not check isBackendMonitorEnabled.
	 */
	public static void parseBackendPointsNamingInfo (String[] backendPointsNamingInfo )
	{
		
	    try 
	    {
		   if (null == backendPointsNamingInfo || backendPointsNamingInfo.length == 0)
	       {
			  return;
	       }
	    }
	    catch (Exception e) 
	    {
		  return;
	    }
	    
	    for (String currLine: backendPointsNamingInfo)
		{   
			//if starting with # then ignoring the line
			if (currLine.startsWith("#") || "".equals(currLine))
				continue;
						
			// Format: <CALL_OUT_TYPE>|<RULE1>[,<RULE2>,...]
			String[] allFields = currLine.split("\\|");
								
			if(allFields.length > 1)
			{
				// Only the whole rule field is trimmed, not each rule. "Host, Port" yields "
				// Port", which no generator's equalsIgnoreCase check matches.
				String[] rules = allFields[1].toString().trim().split(",");
			
			    // A repeated type replaces the earlier rule array. Fields after the second one are
			    // ignored.
			    backendCallNamingRules.put(allFields[0].toString().trim(), rules);
			}
			else
			{
			  if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCIError(Server.TestRunIDValue, "Invalid line, no rules found ...");	
			}
		}
	

	}

	/**
	 * Builds a JMS name from host and port. "JMSP_" is followed directly by the parts, so rules
	 * Host,Port with "mq1" and 5672 give "JMSP_mq1_5672". A null host becomes "Localhost" and a
	 * negative port becomes "NA".
	 */
	public static String generateRabbitJmsBackendName(String host, int port) {
		StringBuilder sb = tlBackendName.get();
		sb.setLength(0);
		String[] allNamingRules = backendCallNamingRules.get(JMS_CALL_OUT);
		sb.append(JMS_CALL_OUT_PREFIX);

		if (null == allNamingRules) {
			if (null == host)
				host = "Localhost";
			sb.append(host);
			return escapeHTMLForBackendNames(sb);
		}

		for (String rule : allNamingRules) {
			if (NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "","Current rule is " + rule);
			if (rule.equalsIgnoreCase("Host")) {
				if (null == host)
					host = "Localhost";
				sb.append(host);
				sb.append('_');
			} else if (rule.equalsIgnoreCase("Port")) {
				if (port < 0)
					sb.append("NA");
				else
					sb.append(port);

				sb.append('_');
			}

		}

		// Removes the last '_'. When no rule matched, this removes the '_' of "JMSP_" and leaves
		// "JMSP".
		sb.setLength(sb.length() - 1);
		String backendName = escapeHTMLForBackendNames(sb);
		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning vector name : " + backendName);
		return backendName;
	}
	
	/**
	 * Key and name for HBase call-outs, used only by generateHbaseBackendName below.
	 */
	private static final String HBASE_CALL_OUT = "HBASE";
	/**
	 * Reads only the first HBASE rule. "TableName" gives "HBASE_" plus the table, for example
	 * "HBASE_orders". Any other first rule leaves just "HBASE".
	 */
	public static String generateHbaseBackendName(String tableName)
	{
		StringBuilder sb = tlBackendName.get();
		sb.setLength(0);
		String[] allNamingRules = backendCallNamingRules.get(HBASE_CALL_OUT);

		// With no rules the constant is returned directly, without using the builder.
		if (null == allNamingRules || allNamingRules.length < 1) {
			return HBASE_CALL_OUT;
		}

		sb.append(HBASE_CALL_OUT);
		sb.append('_');
		
		// Only the first rule is applied
		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "","Current rule is " + allNamingRules[0]);

		// Later rules in the array are never read.
		if ("TableName".equalsIgnoreCase(allNamingRules[0])) {
			sb.append(tableName);
			sb.append('_');
		}
	
		sb.setLength(sb.length() - 1);
		String backendName = escapeHTMLForBackendNames(sb);
		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning vector name : " + backendName);
		
		return backendName;
	}


	/**
	 * Builds "HAZELCAST_" followed by the collection and/or service name as selected by the rules.
	 * Null values are skipped, so rules CollectionName,ServiceName with "orders" and a null
	 * service give "HAZELCAST_orders". On an exception the plain prefix is returned.
	 */
	public static String generateHazelCastBackendName(String collectionName,
			String serviceName) {
		String backendName = HAZELCAST_CALL_OUT_PREFIX;
		try {
			if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "","Current collection  is "
						+ collectionName + "current service is "
						+ serviceName);

			StringBuilder sb = tlBackendName.get();
			sb.setLength(0);
			
			sb.append(HAZELCAST_CALL_OUT_PREFIX);
			sb.append('_');
			
			// Rules are looked up under "HAZEL", while the name itself starts with "HAZELCAST".
			String[] allNamingRules = backendCallNamingRules.get(HAZELCAST_CALL_OUT);
			if (null == allNamingRules || allNamingRules.length < 1) {
				// With no rules, the '_' just appended is removed and the name is "HAZELCAST".
				sb.setLength(sb.length() - 1);
				return escapeHTMLForBackendNames(sb);
			}
					

			for (String rule : allNamingRules) {
				if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Current rule is " + rule);

				if (rule.equalsIgnoreCase("CollectionName")) {
					if (collectionName != null)
						sb.append(collectionName + "_");
				}
				// This is a separate if, not an else-if. That has no effect here, because one rule
				// string cannot match both names.
				if (rule.equalsIgnoreCase("ServiceName")) {
					if (serviceName != null)
						sb.append(serviceName + "_");
				}
			}

			sb.setLength(sb.length() - 1);
			backendName = escapeHTMLForBackendNames(sb);
			if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
				NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Returning vector name : " + backendName);

		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue,NDSys.class.getSimpleName(),"generateHazelCastBackendName Callout exception-", "", e);
		}
		return backendName;
	}

	 /**
     * Generates the HTTP backend name for a URL based on the configured naming rules.
     * 
     * @param urlObj URL of the call out
     * @return String containing the generated Backend name
     */
	public static String generateHttpBackendName(URL urlObj) 
	{
	    StringBuilder sb = tlBackendName.get();
	    sb.setLength(0);
		String[] allNamingRules = backendCallNamingRules.get(HTTP_CALL_OUT);
		// With no rules, getBackendName returns just the host, or "Localhost" when it is null. The
		// port is logged but not used.
		if (null == allNamingRules)
			return getBackendName(urlObj.getHost(), urlObj.getPort());

		for (String rule : allNamingRules) {
			if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "","Current rule is " + rule);
			
			if (rule.equalsIgnoreCase("URL")) {
				sb.append(urlObj.toString());
				sb.append('_');
			} else if (rule.equalsIgnoreCase("Host")) {
				String host = urlObj.getHost();
				if (null == host)
					host = "Localhost";
				sb.append(host);
				sb.append('_');
			} else if (rule.equalsIgnoreCase("Port")) {
				// URL.getPort returns -1 when the URL has no explicit port, so such URLs get "NA"
				// rather than the scheme's default port.
				int port = urlObj.getPort();
				if (port < 0)
					sb.append("NA");
				else
					sb.append(port);

				sb.append('_');
			} else if (rule.equalsIgnoreCase("Query")) {
				// URL.getQuery returns null when there is no query, and StringBuilder appends that
				// as the text "null".
				sb.append(urlObj.getQuery());
				sb.append('_');
			}
		}
		// Drops the trailing '_' of the last rule. When no rule appended anything, the name is
		// built from host and port as if no rules were set.
		if (sb.length() == 0)
			return getBackendName(urlObj.getHost(), urlObj.getPort());
		sb.setLength(sb.length() - 1);
		String backendName = escapeHTMLForBackendNames(sb);
		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning vector name : " + backendName);
		return backendName;
	}
	
	
	/**
	 * Prints the parse of a sample brace-form CXF endpoint using testUrlLogic. For the sample
	 * shown it prints "host-cxf-service.example-port-8080-serviceName-IHelloWorldPort".
	 */
	public static void main(String args[])
	{
		String url = "{https://cxf-service.example:8080/}IHelloWorldPort";
		String backend = testUrlLogic(url);
		System.out.println("backend name - "+backend);
	}
	
	/**
	 * Repeats the brace-form parsing of generateCXFBackendNameWithService without rules, without
	 * resource registration and without the shared builder. It prints each step and returns
	 * "host-<host>-port-<port>-serviceName-<service>".
	 */
	private static String testUrlLogic(String urlObj)
	{
		System.out.println("url  - "+urlObj);
        String backendName = WS_CALL_OUT_PREFIX;
        String Host = "";
        String port = null;
        String url  = "";
        String serviceName = "";

        try{
                int hostStartIdx = urlObj.indexOf(HTTP);                
                if (-1 != hostStartIdx) {
                        if(urlObj.startsWith(HTTPS, hostStartIdx))
                                hostStartIdx = hostStartIdx + 8;
                        else
                                hostStartIdx = hostStartIdx + 7;
                }
                else {
                    hostStartIdx = urlObj.indexOf(CURLY_BRACE_START);
	                if (-1 != hostStartIdx) 
	                    hostStartIdx = hostStartIdx + 1;
	                else
	                    hostStartIdx = 0;
                }
                
                int indexOfEndPointBrcktEnd = urlObj.indexOf(CURLY_BRACE_END);
            
            	if(-1 != indexOfEndPointBrcktEnd) 
            	{
                	url = urlObj.substring(hostStartIdx, indexOfEndPointBrcktEnd);
            
            		int hostEndIdx = url.indexOf(FORWARD_SLASH);
            		if(-1 == hostEndIdx)
            			hostEndIdx = url.length();
            		System.out.println("start - "+hostStartIdx+" end - "+hostEndIdx+", 1");
            		System.out.println("url - "+url+" urlObj - "+urlObj+", 2");
            	
            		String Host_port = url.substring(0, hostEndIdx);
					Host = Host_port;
            		int colonIdx = Host_port.indexOf(COLON);
            		System.out.println("c - "+colonIdx+", 3");
        			if(-1 != colonIdx)
        			{
        				Host = Host_port.substring(0, colonIdx);
        				port = Host_port.substring(colonIdx+1);
        			}
        			serviceName = urlObj.substring(indexOfEndPointBrcktEnd + 1);
        			System.out.println("host - "+Host+", port - "+port+", service  - "+serviceName+", 4");
            	}
        		

                // Without '}', the default values are returned: "host--port-null-serviceName-".
                return "host-"+Host+"-port-"+port+"-serviceName-"+serviceName;

        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        return backendName;

	
	}

	public static String generateBackendNameForEndPointAddress(String urlObj) {
		String backendName = WS_CALL_OUT_PREFIX;
		String host = "";
		String port = null;
		String url  = "";
		String serviceName = "";
		String address  =null;
		int colonIdx = -1;

		try{

		int hostStartIdx = urlObj.indexOf(HTTP);                
		if (-1 != hostStartIdx) {
		    if(urlObj.startsWith(HTTPS, hostStartIdx))
		    	hostStartIdx = hostStartIdx + 8;
		    else
				hostStartIdx = hostStartIdx + 7;
		}
		else {
		    hostStartIdx = 0;
		}
		
		// When no scheme is present the address is parsed from index 0, and when no '/' follows,
		// it runs to the end of the string.
		int hostEndIdx = urlObj.indexOf(FORWARD_SLASH, hostStartIdx);
    	if(-1 == hostEndIdx)
    		hostEndIdx = urlObj.length();
		
		address = urlObj.substring(hostStartIdx, hostEndIdx);
		// urlObj is cut to start at the host, so the service search below finds the first '/'
		// after the host and port.
		urlObj = urlObj.substring(hostStartIdx, urlObj.length());
		colonIdx = address.lastIndexOf(':', hostEndIdx);
		if (-1 == colonIdx) {
			host = address;
		} else {
		    int portStartIdx = colonIdx + 1;
			port = address.substring(portStartIdx, address.length());
			host = address.substring(0, colonIdx);
			// The service name is computed only when a port is present. An address without ':'
			// leaves it empty.
			int serviceStartIdx = urlObj.indexOf(FORWARD_SLASH);
			if(serviceStartIdx > 0)
			serviceName = urlObj.substring(serviceStartIdx + 1);
		}
		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue,"", "","Current port is " + port
					+ "Current host is " + host);
			StringBuilder sb = tlBackendName.get();
					sb.setLength(0);
					String[] allNamingRules = backendCallNamingRules
					.get(WS_CALL_OUT);
					sb.append(WS_CALL_OUT_PREFIX);
					// With no rules, the host follows "SOAP_" directly, for example
					// "SOAP_ws.example".
					if (null == allNamingRules || allNamingRules.length < 1) {
					sb.append(host);
					return escapeHTMLForBackendNames(sb);
					}
					for (String rule : allNamingRules) {
					if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue,"", "","Current rule is " + rule);
					if (rule.equalsIgnoreCase("Host")) {
					sb.append(host);
					sb.append('_');
					} 
					else if (rule.equalsIgnoreCase("Port")) {
					if (port != null)

					sb.append(port + "_");
					} 
					else if (rule.equalsIgnoreCase("URL")) {
					sb.append(url);
					sb.append('_');
					}else if (rule.equalsIgnoreCase("ServiceName")) {
					sb.append(serviceName);
					sb.append('_');
					}

					} 
					sb.setLength(sb.length() - 1);
					backendName = escapeHTMLForBackendNames(sb);

					if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
					NDListener.logBCITrace(Server.TestRunIDValue,"", "","Returning vector name : " + backendName);
					} catch (Exception e) {
					if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCIError(Server.TestRunIDValue,NDBackendManager.class.getSimpleName(),"generateBackendNameForEndPointAddress Callout url - " + urlObj,"Ignoring current HTTP Callout, due to exception coming.", e);
					}
					return backendName;
					}
	
	public static String generateBackendNameForNeo4j(String urlObj) {
		String backendName = NEO4J_CALL_OUT;
		String host = "";
		String port = null;
		String url  = "";
		String serviceName = "";
		String address  =null;
		int colonIdx = -1;

		try{

		int hostStartIdx = urlObj.indexOf(HTTP);                
		if (-1 != hostStartIdx) {
		    if(urlObj.startsWith(HTTPS, hostStartIdx))
		    	hostStartIdx = hostStartIdx + 8;
		    else
				hostStartIdx = hostStartIdx + 7;
		}
		else {
		    hostStartIdx = 0;
		}
		
		int hostEndIdx = urlObj.indexOf(FORWARD_SLASH, hostStartIdx);
    	if(-1 == hostEndIdx)
    		hostEndIdx = urlObj.length();
		
		address = urlObj.substring(hostStartIdx, hostEndIdx);
		urlObj = urlObj.substring(hostStartIdx, urlObj.length());
		// The first ':' is used here, while the WS and NuData end-point methods use the last.
		colonIdx = address.indexOf(':');
		if (-1 == colonIdx) {
			host = address;
		} else {
		    int portStartIdx = colonIdx + 1;
			port = address.substring(portStartIdx, address.length());
			host = address.substring(0, colonIdx);
			int serviceStartIdx = urlObj.indexOf(FORWARD_SLASH, hostStartIdx);
			if(serviceStartIdx > 0)
			serviceName = urlObj.substring(serviceStartIdx + 1);
		}
		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue,"", "","Current port is " + port
					+ "Current host is " + host);
			StringBuilder sb = tlBackendName.get();
					sb.setLength(0);
					String[] allNamingRules = backendCallNamingRules
					.get(NEO4J_CALL_OUT);
					// The '_' after "NEO4J" is removed at the end when no rule adds a part.
					sb.append(NEO4J_CALL_OUT);
					sb.append('_');
					if (null == allNamingRules || allNamingRules.length < 1) {
					sb.append(host);
					return escapeHTMLForBackendNames(sb);
					}
					for (String rule : allNamingRules) {
					if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue,"", "","Current rule is " + rule);
					if (rule.equalsIgnoreCase("Host")) {
					sb.append(host);
					sb.append('_');
					} 
					else if (rule.equalsIgnoreCase("Port")) {
					if (port != null)

					sb.append(port + "_");
					} 
					else if (rule.equalsIgnoreCase("URL")) {
					sb.append(url);
					sb.append('_');
					}

					} 
					sb.setLength(sb.length() - 1);
					backendName = escapeHTMLForBackendNames(sb);

					if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
					NDListener.logBCITrace(Server.TestRunIDValue,"", "","Returning vector name : " + backendName);
					} catch (Exception e) {
					if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCIError(Server.TestRunIDValue,NDBackendManager.class.getSimpleName(),"generateBackendNameForNeo4j" + urlObj,"Ignoring current HTTP Callout, due to exception coming.", e);
					}
					return backendName;
					}
	
	// Builds the backend name for a NuData end point address using the HTTP naming rules
	public static String generateBackendNameForNuDataEndPointAddress(String urlObj) {
		// On an exception the plain prefix "NUDATA_" is returned. Like the WS method, it adds no
		// extra '_' after the prefix.
		String backendName = NUDATA_CALL_OUT_PREFIX;
		String host = "";
		String port = null;
		String url  = "";
		String serviceName = "";
		String address  =null;
		int colonIdx = -1;

		try{

		int hostStartIdx = urlObj.indexOf(HTTP);                
		if (-1 != hostStartIdx) {
		    if(urlObj.startsWith(HTTPS, hostStartIdx))
		    	hostStartIdx = hostStartIdx + 8;
		    else
				hostStartIdx = hostStartIdx + 7;
		}
		else {
		    hostStartIdx = 0;
		}
		
		int hostEndIdx = urlObj.indexOf(FORWARD_SLASH, hostStartIdx);
    	if(-1 == hostEndIdx)
    		hostEndIdx = urlObj.length();
		
		address = urlObj.substring(hostStartIdx, hostEndIdx);
		urlObj = urlObj.substring(hostStartIdx, urlObj.length());
		// lastIndexOf with a start index at or past the end searches the whole address, so the
		// last ':' separates the port.
		colonIdx = address.lastIndexOf(':', hostEndIdx);
		if (-1 == colonIdx) {
			host = address;
		} else {
		    int portStartIdx = colonIdx + 1;
			port = address.substring(portStartIdx, address.length());
			host = address.substring(0, colonIdx);
			int serviceStartIdx = urlObj.indexOf(FORWARD_SLASH, hostStartIdx);
			if(serviceStartIdx > 0)
			serviceName = urlObj.substring(serviceStartIdx + 1);
		}
		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue,"", "","Current port is " + port
					+ "Current host is " + host);
			StringBuilder sb = tlBackendName.get();
					sb.setLength(0);
					String[] allNamingRules = backendCallNamingRules
					.get(HTTP_CALL_OUT);
					// The HTTP rules decide which parts appear, but the name starts with
					// "NUDATA_". For example, host "nd.example" with rule Host gives
					// "NUDATA_nd.example".
					sb.append(NUDATA_CALL_OUT_PREFIX);
					if (null == allNamingRules || allNamingRules.length < 1) {
					sb.append(host);
					return escapeHTMLForBackendNames(sb);
					}
					for (String rule : allNamingRules) {
					if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue,"", "","Current rule is " + rule);
					if (rule.equalsIgnoreCase("Host")) {
					sb.append(host);
					sb.append('_');
					} 
					else if (rule.equalsIgnoreCase("Port")) {
					if (port != null)

					sb.append(port + "_");
					} 
					else if (rule.equalsIgnoreCase("URL")) {
					sb.append(url);
					sb.append('_');
					}

					} 
					sb.setLength(sb.length() - 1);
					backendName = escapeHTMLForBackendNames(sb);

					if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
					NDListener.logBCITrace(Server.TestRunIDValue,"", "","Returning vector name : " + backendName);
					} catch (Exception e) {
					if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCIError(Server.TestRunIDValue,NDBackendManager.class.getSimpleName(),"generateBackendNameForNuDataEndPointAddress Callout url - " + urlObj,"Ignoring current HTTP Callout, due to exception coming.", e);
					}
					return backendName;
					}
	
	/**
	 * Fallback used when no rules exist for a type. It appends the host, or "Localhost" when it is
	 * null, and returns the escaped text. It does not clear the builder, so each caller clears it
	 * before calling. The port appears only in the trace message.
	 */
	private static String getBackendName(String host, int port)
	{
		if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue,"","", "getBackendName is called in case of backendCallNamingRules found null. Hence generating backend name based on host and port. host: "+host+" port: "+port);
		 StringBuilder sb = tlBackendName.get();
		// Because the builder is not reset here, anything a caller left in it would be placed in
		// front of the host.
		if(null == host) host = "Localhost";
			sb.append(host);
	
		 String backendName =escapeHTMLForBackendNames(sb);
		 
		 if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
	        NDListener.logBCITrace(Server.TestRunIDValue,"", "","Returning vector name : " + backendName);
		 
		return backendName;
	}
	
	/**
	 * Same as the int-port overload. It is used by the RMI and database generators, whose ports
	 * are strings, and the port again goes only to the trace.
	 */
	private static String getBackendName(String host, String port)
	{
		if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue,"","", "getBackendName is called in case of backendCallNamingRules found null. Hence generating backend name based on host and port. host: "+host+" port: "+port);
		 StringBuilder sb = tlBackendName.get();
		if(null == host) host = "Localhost";
			sb.append(host);
	
		 String backendName =escapeHTMLForBackendNames(sb);
		 
		 if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
	        NDListener.logBCITrace(Server.TestRunIDValue,"", "","Returning vector name : " + backendName);
		 
		return backendName;
	}

	public static String generateHttpBackendName(URI uriObj) {
		 StringBuilder sb = tlBackendName.get();
		 sb.setLength(0);
		String[] allNamingRules = backendCallNamingRules.get(HTTP_CALL_OUT);
		if (null == allNamingRules)
			return getBackendName(uriObj.getHost(), uriObj.getPort());

		for (String rule : allNamingRules) {
			if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue,"", "","Current rule is " + rule);
			
			if (rule.equalsIgnoreCase("URL")) {
				sb.append(uriObj.toString());
				sb.append('_');
			} else if (rule.equalsIgnoreCase("Host")) {
				// URI.getHost is null for URIs without a parsable server part, such as opaque
				// URIs. Those get "Localhost".
				String host = uriObj.getHost();
				if (null == host)
					host = "Localhost";
				sb.append(host);
				sb.append('_');
			} else if (rule.equalsIgnoreCase("Port")) {
				// URI.getPort returns -1 when no port is given, which becomes "NA".
				int port = uriObj.getPort();
				if (port < 0)
					sb.append("NA");
				else
					sb.append(port);

				sb.append('_');
			} else if (rule.equalsIgnoreCase("Query")) {
				sb.append(uriObj.getQuery());
				sb.append('_');
			}
		}
		// Drops the trailing '_'. When no rule appended anything, the name is built from host
		// and port as if no rules were set.
		if (sb.length() == 0)
			return getBackendName(uriObj.getHost(), uriObj.getPort());
		sb.setLength(sb.length() - 1);
		String backendName = escapeHTMLForBackendNames(sb);
		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning vector name : " + backendName);
		return backendName;
	}
	
	
	
	/**
	 * Uses the RMI rules with no prefix. The host, the port and the service name are appended as
	 * given, and a null port is skipped. Host "reg.example", port "1099" and rules
	 * Host,Port,ServiceName give "reg.example_1099_" plus the service.
	 */
	public static String generateRMIBackendName(String host, String port, String serviceName) 
	{
		if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue,"","", "generateHttpBackendName called for RMI. host =  " + host + " port = " + port + " servicename " + serviceName);
		 StringBuilder sb = tlBackendName.get();
		 sb.setLength(0);
		 String[] allNamingRules = backendCallNamingRules.get(RMI_CALL_OUT);
		 
		 // With no RMI rules the name is only the host, or "Localhost" when it is null.
		 if(null == allNamingRules) 
		    return getBackendName(host, port);
		    
		 for(String rule: allNamingRules)
		 {
			 if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
				 NDListener.logBCITrace(Server.TestRunIDValue,"", "","Current rule is " + rule);
			 
			 if(rule.equalsIgnoreCase("Host"))
			 {
				 sb.append(host);
				 sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("Port"))
			 {
				 // A null port adds nothing, not even its '_'. This way a missing port does not
				 // leave a doubled separator.
				 if(port != null)
				 {
				   sb.append(port);
				   sb.append('_');
				 }
			 }
			 else if(rule.equalsIgnoreCase("ServiceName"))
			 {
				 sb.append(serviceName);
				 sb.append('_');
			 }
		}
		sb.setLength(sb.length() - 1);
		String backendName = escapeHTMLForBackendNames(sb);
		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning vector name : " + backendName);
		return backendName;
	}

	/**
	 * Generates the HTTP backend name from a URL, host and port based on the configured naming rules.
	 * A null host becomes Localhost, a negative port and the query become NA.
	 * 
	 * @param url URL of the call out
	 * @param host host of the call out
	 * @param port port of the call out
	 * @return String containing the generated Backend name
	 */
	public static String generateHttpBackendName(String url, String host, int port) {
		StringBuilder sb = tlBackendName.get();
		sb.setLength(0);

		String[] allNamingRules = backendCallNamingRules.get(HTTP_CALL_OUT);
		if (null == allNamingRules)
			return getBackendName(host, port);

		for (String rule : allNamingRules) {
			if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "","", "Current rule is " + rule);

			if (rule.equalsIgnoreCase("URL")) {
				sb.append(url);
				sb.append('_');
			} else if (rule.equalsIgnoreCase("Host")) {
				if (null == host)
					host = "Localhost";
				sb.append(host);
				sb.append('_');
			} else if (rule.equalsIgnoreCase("Port")) {
				if (port < 0)
					sb.append("NA");
				else
					sb.append(port);
				sb.append('_');
			} else if (rule.equalsIgnoreCase("Query")) {
				// There is no query to read here, so the Query rule always contributes "NA".
				sb.append("NA");
				sb.append('_');
			}
		}
		// Drops the trailing '_'. When no rule appended anything, the name is built from host
		// and port as if no rules were set.
		if (sb.length() == 0)
			return getBackendName(host, port);
		sb.setLength(sb.length() - 1);
		String backendName = escapeHTMLForBackendNames(sb);
		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning vector name : " + backendName);

		return backendName;
	}
	
	
	 /**
     * Generates the HTTP backend name from host, port, URI and query based on the configured naming rules.
     */
	public static String generateApacheHttpBackendName(String host, int port, String URI, String query) {
		// Same HTTP rules as the other HTTP generators, without a prefix. The URL rule takes the
		// URI argument and the Query rule takes the query argument. Host "a.example", port -1 and
		// rules Host,Port give "a.example_NA".
		StringBuilder sb = tlBackendName.get();
		sb.setLength(0);

		String[] allNamingRules = backendCallNamingRules.get(HTTP_CALL_OUT);
		if (null == allNamingRules)
			return getBackendName(host, port);

		for (String rule : allNamingRules) {
			if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "","", "Current rule is " + rule);

			if (rule.equalsIgnoreCase("URL")) {
				sb.append(URI);
				sb.append('_');
			} else if (rule.equalsIgnoreCase("Host")) {
				sb.append(host);
				sb.append('_');
			} else if (rule.equalsIgnoreCase("Port")) {
				if (port < 0)
					sb.append("NA");
				else
					sb.append(port);
				sb.append('_');
			} else if (rule.equalsIgnoreCase("Query")) {
				// A null query is appended as the text "null".
				sb.append(query);
				sb.append('_');
			}
		}
		// Drops the trailing '_'. When no rule appended anything, the name is built from host
		// and port as if no rules were set.
		if (sb.length() == 0)
			return getBackendName(host, port);
		sb.setLength(sb.length() - 1);
		String backendName = escapeHTMLForBackendNames(sb);
		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning vector name : " + backendName);

		return backendName;
	}
	
	 /**
     * Generates the HTTP backend name from host and port based on the configured naming rules.
     * URL and query are set to NA, a negative port is set to NA.
     * 
     * @param host host of the call out
     * @param port port of the call out
     * @return String containing the generated Backend name
     */
	public static String generateHttpBackendName(String host, int port) 
	{
		// This is also the fallback of generateBackendNameForEndeca when the host text has no '/'.
		if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue,"","", "generateHttpBackendName called for apache. host =  " + host + " port = " + port);
		 StringBuilder sb = tlBackendName.get();
		 sb.setLength(0);
		 String[] allNamingRules = backendCallNamingRules.get(HTTP_CALL_OUT);
		 
		 if(null == allNamingRules) 
		    return getBackendName(host, port);
		    
		 for(String rule: allNamingRules)
		 {
			 if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
				 NDListener.logBCITrace(Server.TestRunIDValue,"", "","Current rule is " + rule);
			 if(rule.equalsIgnoreCase("URL"))
			 {
				 // Only host and port are known here, so the URL and Query rules add the
				 // placeholder "NA".
				 sb.append("NA");
				 sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("Host"))
			 {
				 sb.append(host);
				 sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("Port"))
			 {
				 if(port < 0)
					 sb.append("NA");
				 else
				 sb.append(port);
				 
				 sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("Query"))
			 {
				  sb.append("NA");
				  sb.append('_');
			 }
		}
		// Drops the trailing '_'. When no rule appended anything, the name is built from host
		// and port as if no rules were set.
		if (sb.length() == 0)
			return getBackendName(host, port);
		sb.setLength(sb.length() - 1);
		String backendName = escapeHTMLForBackendNames(sb);
		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning vector name : " + backendName);
		return backendName;
	}
	/**
	 * Builds "REDIS_" plus the parts chosen by the REDIS rules. Host "cache1", port 6379 and rules
	 * Host,Port give "REDIS_cache1_6379", and a negative port gives "NA".
	 */
	public static String generateRedisBackendName(String host, int port) 
	{
		if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue,"","", "generateRedisBackendName called for REDIS. host =  " + host + " port = " + port);
		 StringBuilder sb = tlBackendName.get();
		 sb.setLength(0);
		 sb.append(REDIS_CALL_OUT_PREFIX);
		 String[] allNamingRules = backendCallNamingRules.get(REDIS_CALL_OUT);
		 String backendName ="";
		 // With no rules, the returned name is "REDIS_" followed by the host, for example
		 // "REDIS_cache1".
		 if(null == allNamingRules) {
			    backendName = escapeHTMLForBackendNames(sb); 
			    sb.append(host);

		    if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
		        NDListener.logBCITrace(Server.TestRunIDValue,"", "","Returning vector name : " + backendName);
		    
		    return escapeHTMLForBackendNames(sb);
		 }
		    
		 for(String rule: allNamingRules)
		 {
			 if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
				 NDListener.logBCITrace(Server.TestRunIDValue,"", "","Current rule is " + rule);
			 
			 if(rule.equalsIgnoreCase("Host"))
			 {
				 sb.append(host);
				 sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("Port"))
			 {
				 if(port < 0)
					 sb.append("NA");
				 else
				 sb.append(port);
				 
				 sb.append('_');
			 }
		}
		// If no rule matched, this removes the '_' of the prefix and leaves "REDIS".
		sb.setLength(sb.length() - 1);

		backendName = escapeHTMLForBackendNames(sb);

		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning vector name : " + backendName);
		return backendName;
	}
	
	
	
	 /**
     * Generates the RMI backend name from host and port based on the HTTP naming rules.
     * The URL rule is built as JRMI-Host-<host>-port-<port>, the query is set to NA.
     * 
     * @param host host of the call out
     * @param port port of the call out
     * @return String containing the generated Backend name
     */
	public static String generateRMIBackendName(String host, int port) 
	{
		// Applies the HTTP rules to an RMI host and port with no prefix. The URL rule adds
		// "JRMI-Host-<host>-port-<port>", so host "reg.example" and port 1099 give
		// "JRMI-Host-reg.example-port-1099".
		if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue,"","", "generateHttpBackendName called for apache. host =  " + host + " port = " + port);
		 StringBuilder sb = tlBackendName.get();
		 sb.setLength(0);
		 String[] allNamingRules = backendCallNamingRules.get(HTTP_CALL_OUT);
		 
		 if(null == allNamingRules) 
		    return getBackendName(host, port);
		    
		 for(String rule: allNamingRules)
		 {
			 if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
				 NDListener.logBCITrace(Server.TestRunIDValue,"", "","Current rule is " + rule);
			 if(rule.equalsIgnoreCase("URL"))
			 {
				 sb.append("JRMI-Host-"+host+"-port-"+port);
				 sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("Host"))
			 {
				 sb.append(host);
				 sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("Port"))
			 {
				 // Unlike the HTTP generators, a negative port is appended as a number here, not
				 // replaced with "NA".
				 sb.append(port);
				 sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("Query"))
			 {
				  sb.append("NA");
				  sb.append('_');
			 }
		}
		// Drops the trailing '_'. When no rule appended anything, the name is built from host
		// and port as if no rules were set.
		if (sb.length() == 0)
			return getBackendName(host, port);
		sb.setLength(sb.length() - 1);
		String backendName = escapeHTMLForBackendNames(sb);
		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning vector name : " + backendName);
		return backendName;
	} 

	
	/**
	 * Builds a database name from positional properties: 0 URL, 1 host, 2 port, 3 product name, 4
	 * product version, 5 driver name, 6 driver version, 7 user name. There is no prefix.
	 * ["jdbc-url","db1","5432",...] with rules Host,Port gives "db1_5432".
	 */
	public static String generateVectorPOSTFIXForDBCallout(String[] allProperties)
	{
		StringBuilder sb = tlBackendName.get();
		sb.setLength(0);
		String[] allNamingRules = backendCallNamingRules.get(JDBC_CALL_OUT);
		// Indexes 1 and 2 are always read, so the array needs at least three elements. The later
		// indexes are read only when their rules are configured.
		String host = allProperties[1];
		String port = "NA";
		try
		{
			// The port is kept only when it parses to a positive int. "0", "abc" and null all
			// become "NA", because Integer.parseInt(null) also throws NumberFormatException.
			int port1 = Integer.parseInt(allProperties[2]);
			if(port1 > 0)
			port = allProperties[2];
		}catch(NumberFormatException nfe)
		{}
		if(null == allNamingRules)
		{
			if(NDBackendMonitor.getBackendMonTraceLevel() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "","Since no rules defined from config file so returning from vector generation.");
		
			return getBackendName(host, port);
		}
		
		// This loop only writes the non-null properties to the trace when the trace level is above
		// 2. It does not affect the name, and i counts only non-null entries.
		int i = 0;
		for(String prop: allProperties)
		{
			if(null != prop)
			{
			    if(NDBackendMonitor.getBackendMonTraceLevel() > 2)
			        NDListener.logBCITrace(Server.TestRunIDValue,"", "", " current property index [" + i + "] " + "prop" + prop);
			    
			    i++;
			}
		}
		 
		 // Each rule appends its property even when it is null, in which case StringBuilder adds
		 // the text "null".
		 for(String rule: allNamingRules)
		 {
			 if (NDBackendMonitor.getBackendMonTraceLevel() > 2)
				 NDListener.logBCITrace(Server.TestRunIDValue,"", "","Current rule is " + rule);
			 
			 if(rule.equalsIgnoreCase("URL"))
			 {
				 sb.append(allProperties[0]);
				 sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("Host"))
			 {
				 sb.append(host);
				 sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("Port"))
			 {
				 sb.append(port);
			     sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("DatabaseProductName"))
			 {
				 sb.append(allProperties[3]);
			     sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("DatabaseProductVersion"))
			 {
				 sb.append(allProperties[4]);
			     sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("DriverName"))
			 {
				 sb.append(allProperties[5]);
			     sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("DriverVersion"))
			 {
				 sb.append(allProperties[6]);
			     sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("UserName"))
			 {
				 sb.append(allProperties[7]);
			     sb.append('_');
			 }
		}
	    sb.setLength(sb.length() - 1);
	    String backendName = escapeHTMLForBackendNames(sb);
		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning vector name : " + backendName);
		return backendName;

	}
	
	
	/**
	 * Reports the flag set by setBackendMonitorEnabled. parseBackendPoints uses the same flag as
	 * its gate.
	 */
	public static boolean isBackendMonitorEnabled()
	{
		return isBackendMonitorEnabled;
	}
	
	
	/**
	 * Same property layout and rules handling as generateVectorPOSTFIXForDBCallout, but it reads
	 * the NEO4J rules. With no rules the result is just the host, for example "graph1".
	 */
	public static String generateVectorPOSTFIXForNeo4jCallout(String[] allProperties)
	{
		StringBuilder sb = tlBackendName.get();
		sb.setLength(0);
		String[] allNamingRules = backendCallNamingRules.get(NEO4J_CALL_OUT);
		
		String host = allProperties[1];
		String port = "NA";
		try
		{
			int port1 = Integer.parseInt(allProperties[2]);
			if(port1 > 0)
			port = allProperties[2];
		}catch(NumberFormatException nfe)
		{
			// A port that does not parse is still replaced by "NA". The exception is logged only
			// at trace level above 3.
			if(NDBackendMonitor.getBackendMonTraceLevel() > 3)
				NDListener.logBCIError(Server.TestRunIDValue, NDBackendManager.class.getSimpleName(), "generateVectorPOSTFIXForNeo4jCallout", "Exception occured.", nfe);
		}
		if(null == allNamingRules)
		{
			if(NDBackendMonitor.getBackendMonTraceLevel() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "","Since no rules defined from config file so returning from vector generation.");
		
			return getBackendName(host, port);
		}
		
		int i = 0;
		for(String prop: allProperties)
		{
			if(null != prop)
			{
			    if(NDBackendMonitor.getBackendMonTraceLevel() > 2)
			        NDListener.logBCITrace(Server.TestRunIDValue,"", "", " current property index [" + i + "] " + "prop" + prop);
			    
			    i++;
			}
		}
		 
		 for(String rule: allNamingRules)
		 {
			 if (NDBackendMonitor.getBackendMonTraceLevel() > 2)
				 NDListener.logBCITrace(Server.TestRunIDValue,"", "","Current rule is " + rule);
			 
			 if(rule.equalsIgnoreCase("URL"))
			 {
				 sb.append(allProperties[0]);
				 sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("Host"))
			 {
				 sb.append(host);
				 sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("Port"))
			 {
				 sb.append(port);
			     sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("DatabaseProductName"))
			 {
				 sb.append(allProperties[3]);
			     sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("DatabaseProductVersion"))
			 {
				 sb.append(allProperties[4]);
			     sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("DriverName"))
			 {
				 sb.append(allProperties[5]);
			     sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("DriverVersion"))
			 {
				 sb.append(allProperties[6]);
			     sb.append('_');
			 }
			 else if(rule.equalsIgnoreCase("UserName"))
			 {
				 sb.append(allProperties[7]);
			     sb.append('_');
			 }
		}
	    sb.setLength(sb.length() - 1);
	    String backendName = escapeHTMLForBackendNames(sb);
		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning vector name : " + backendName);
		return backendName;

	}
	
	/**
	 * Any positive value enables monitoring, and zero or a negative value disables it. This must
	 * be called before parseBackendPoints for the call-out points to be read.
	 */
	public static void setBackendMonitorEnabled(int isBackendMonitor)
	{
		if(isBackendMonitor > 0)
			isBackendMonitorEnabled = true;
		else
			isBackendMonitorEnabled = false;
	}
	
	/**
	 * Changes the caller's builder in place, replacing each newline and space with '-', and
	 * returns its text. "my host" becomes "my-host". No other character is changed.
	 */
	public static String escapeHTMLForBackendNames(StringBuilder sb) 
	{
		int n = sb.length();

		for (int i = 0; i < n; i++) 
		{
			char c = sb.charAt(i);

			switch (c) 
			{
				// The newline case falls through into the space case, so both get the same '-'
				// replacement. The switch has no default, so every other character is left as it
				// is.
				case '\n':
				case ' ':
					sb.setCharAt(i, '-');
			}
		}
		// toString creates a new String, so later reuse of the thread-local builder does not
		// change a name that was already returned.
		return sb.toString();
	}
	
	
	public static String generateActiveJmsBackendName(String url,String queue) {
		String Host = "";
		String port = null;
		int host_startIdx = url.indexOf(FORWARD_SLASH);
		if(-1 != host_startIdx){
			url = url.substring(host_startIdx + 2);
		}
		// Without a ':', the host stays empty and the port stays null, so the Host rule adds
		// nothing before its '_' and the Port rule adds "NA".
		int colonIdx = url.indexOf(COLON);
		if(-1 != colonIdx)
		{
			Host = url.substring(0, colonIdx);
			port = url.substring(colonIdx+1);
		}
		StringBuilder sb = tlBackendName.get();
		sb.setLength(0);
		String[] allNamingRules = backendCallNamingRules.get(JMS_CALL_OUT);
		sb.append(JMS_CALL_OUT_PREFIX);

		if (null == allNamingRules) {
			if (null == Host)
				Host = "Localhost";
			sb.append(Host);
			return escapeHTMLForBackendNames(sb);
		}

		for (String rule : allNamingRules) {
			if (NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "","Current rule is " + rule);
			if (rule.equalsIgnoreCase("Host")) {
				if (null == Host)
					Host = "Localhost";
				sb.append(Host);
				sb.append('_');
			} else if (rule.equalsIgnoreCase("Port")) {
				if (null==port)
					sb.append("NA");
				else
					sb.append(port);

				sb.append('_');
			}
			else if(rule.equalsIgnoreCase("QueueName"))
			{
				// A null queue is replaced by an empty string, so the QueueName rule then
				// contributes only its '_'.
				if(null == queue)
				{
					queue = "";
				}
				sb.append(queue);
				sb.append('_');
			}

		}

		// Removes the last '_'. When no rule matched, it removes the '_' of "JMSP_" and leaves
		// "JMSP".
		sb.setLength(sb.length() - 1);
		String backendName = escapeHTMLForBackendNames(sb);
		if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "","Returning vector name : " + backendName);
		return backendName;
	}
}
