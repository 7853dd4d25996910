/*
 * Builds the names under which backend callouts are recorded, and parses the two configuration
 * arrays that drive that naming. parseBackendPoints maps callout types to monitored call-point
 * classes and sets the HTTP/JDBC flags; parseBackendPointsNamingInfo fills backendCallNamingRules,
 * the per-type list of name parts that the generate methods read. Most generators clear the
 * StringBuilder from the current transaction context's getBackendName(), append a prefix and one
 * '_'-terminated part per matching rule, drop the last character, and finish in
 * escapeHTMLForBackendNames, which also stores host and port in that context. With no rules for a
 * type, each generator falls back to a fixed default, usually the prefix and host.
 */
package com.dorrerio.ndutils.backend;

import com.dorrerio.commons.Encoding;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;

import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is responsible for handling all types of backend monitoring
 */
public class NDBackendManager 
{
	//BACK END TYPE
	public static final int TYPE_BACKEND_HTTP = 1;
	/**
	 * Backend kind codes run from 1 (HTTP, above) to 27 with 10 left unassigned; getBackendType
	 * maps JMS vendor labels onto 11, 12 or 27.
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
  	public static final int TYPE_BACKEND_CLOUDANT = 19;
    public static final int TYPE_BACKEND_BIGTABLE = 20;
    public static final int TYPE_BACKEND_BIGQUERY = 21;
    public static final int TYPE_BACKEND_FTP = 22;
    public static final int TYPE_BACKEND_KAFKA = 23;
    public static final int TYPE_BACKEND_LDAP = 24;
    public static final int TYPE_BACKEND_DYNAMO_DB = 25;
    public static final int TYPE_BACKEND_SOCKET = 26;
    public static final int TYPE_BACKEND_GENERIC_JMS = 27;
    
	/* Sub Type for COHERENCE */
	public static final int SUB_TYPE_BACKEND_COHERENCE_PUT = 0;
	public static final int SUB_TYPE_BACKEND_COHERENCE_PUT_ALL= 1;
	public static final int SUB_TYPE_BACKEND_COHERENCE_GET = 2;
	public static final int SUB_TYPE_BACKEND_COHERENCE_GET_ALL = 3;
	public static final int SUB_TYPE_BACKEND_COHERENCE_REMOVE = 4;
	/**
	 * MAX_COUNT equals the number of Coherence sub types, since PUT through REMOVE take the values
	 * 0 to 4. MEMCACHE_REPLACE below also holds 5, so a sub type value alone does not identify its
	 * backend type.
	 */
	public static final int SUB_TYPE_BACKEND_COHERENCE_MAX_COUNT = 5;
	
	/* Sub Type for MEM_CACHE */
	public static final int SUB_TYPE_BACKEND_MEMCACHE_REPLACE = 5;
	
	/* Sub Type for CLOUDANT */
	public static final int SUB_TYPE_BACKEND_CLOUDANT = 0;
	/**
	 * Cloudant has a single sub type, 0, so the count is 1.
	 */
	public static final int SUB_TYPE_BACKEND_CLOUDANT_MAX_COUNT = 1;
	
	/**
	 * Callout keys like this one are looked up with HashMap.get in backendCallNamingRules, so the
	 * first field of a naming-rule line must match them exactly, including case; a line starting
	 * with jdbc| would not be found for JDBC callouts.
	 */
	public static final String JDBC_CALL_OUT = "JDBC";
        
        public static final String NEO4J_CALL_OUT = "NEO4J";
        
	/**
	 * Callout IDs compared ignoring case against the fourth '|' field in parseBackendPoints;
	 * either the Oracle or the PostgreSQL ID turns on isJDBCBackendMonitorEnabled.
	 */
	public static final String JDBC_CALL_OUT_ID_ORACLE = "OracleCallOut";
	public static final String JDBC_CALL_OUT_ID_PGSQL = "PGSQLCallOut";
	public static final String HTTP_CALL_OUT = "HTTP";
	public static final String REDIS_CALL_OUT = "REDIS";
    public static final String FTP_CALL_OUT = "FTP";
    public static final String DYNAMO_CALL_OUT = "DYNAMODB";
    public static final String BIGTABLE_CALL_OUT = "BIGTABLE";
    public static final String SPANNER_CALL_OUT = "SPANNER";
    public static final String BIGQUERY_CALL_OUT = "BIGQUERY";
	/**
	 * The Hazelcast rule key is HAZEL while its name prefix is HAZELCAST, so a Hazelcast naming
	 * line must start with HAZEL|.
	 */
	public static final String HAZELCAST_CALL_OUT = "HAZEL";
	/**
	 * Either ID in the fourth field of a call-point line sets isHTTPBackendMonEnabled.
	 */
	public static final String HTTP_CALL_OUT_ID= "HTTPCallOut";
	public static final String WL_HTTP_CALL_OUT_ID= "WLHTTPCallOut";
	
	/**
	 * Prefix used by generateNonPreparedBackendName, which follows it directly with the host or
	 * first rule part, e.g. host db1 and no rules give JDBC_db1.
	 */
	public static final String JDBC_CALL_OUT_PREFIX = "JDBC_";
	/**
	 * Set to true by parseBackendPoints when any call-point line names HTTPCallOut or
	 * WLHTTPCallOut; cleared on every parse, even when backend monitoring is off.
	 */
	public static boolean isHTTPBackendMonEnabled = false;
	
	public static final String COHERENCE_BACKEND_NAME = "Coherence";
	public static final String MEMECACHE_BACKEND_NAME = "MemCache";
	/**
	 * Key for LDAP naming rules and also the name returned when generateLdapBackendName fails.
	 */
	public static final String LDAP_CALL_OUT = "LDAP";
	public static final String CLOUDANT_BACKEND_NAME = "NoSQLDB_CouchDB";
        /**
         * HBASE is both the rule key and the whole HBase name when no rules exist; JMS is the rule
         * key read by all four JMS generators and the key whose line fills jmsBackendRule.
         */
        private static final String HBASE_CALL_OUT = "HBASE";
        private static final String JMS_CALL_OUT = "JMS";
        public static final String WS_CALL_OUT = "WS";
        /**
         * SOAP_ already ends in '_', yet generateCXFBackendName and
         * generateCXFBackendNameWithService add another, giving names like SOAP__host, whereas
         * generateBackendNameForEndPointAddress adds none, giving SOAP_host.
         */
        public static final String WS_CALL_OUT_PREFIX = "SOAP_";
        /**
         * JMS prefixes carry no '_': the two JMS name generators put '_' before each part, but
         * generateRabbitJmsBackendName and generateActiveJmsBackendName append the host straight
         * after, e.g. JMSPbroker.
         */
        public static final String JMS_CALL_OUT_PREFIX = "JMSP";
        public static final String JMS_CONSUMER_PREFIX = "JMSC";
    
        /**
         * NuData names use this prefix but read their rules from the HTTP key, so HTTP naming
         * lines also decide their parts.
         */
        public static final String NUDATA_CALL_OUT_PREFIX = "NUDATA_";
        public static final String LDAP_CALL_OUT_PREFIX = "LDAP_";
        /**
         * MONGO is both the rule key and the name prefix for Mongo callouts; the Mongo generators
         * add the '_' after it themselves.
         */
        public static final String MONGO_CALL_OUT_PREFIX = "MONGO";
  	public static final String REDIS_CALL_OUT_PREFIX = "REDIS_";
    public static final String FTP_CALL_OUT_PREFIX = "FTP_";
	/**
	 * HAZELCAST and CLOUDANT likewise get their '_' from the callers; CLOUDANT is also the rule
	 * key for Cloudant names.
	 */
	public static final String HAZELCAST_CALL_OUT_PREFIX = "HAZELCAST";
	public static final String CLOUDANT_CALL_OUT_PREFIX = "CLOUDANT";
    public static final String BIGTABLE_CALL_OUT_PREFIX = "BIGTABLE_";
    public static final String SPANNER_CALL_OUT_PREFIX = "SPANNER_";
    public static final String BIGQUERY_CALL_OUT_PREFIX = "BIGQUERY_";
    
    public static final String TCP_NET_CALLOUT = "TCPNETCALLOUT";
    public static final String KAFKA_CALLOUT = "KAFKA";
    public static final String KAFKA_CALLOUT_PREFIX = "KAFKA_";
    /**
     * Serves as both the rule key and the name prefix for socket callouts, so socket names look
     * like SocketCallout_host_9000.
     */
    public static final String SOCKET_CALL_OUT = "SocketCallout";
    
  	/**
  	 * Package-visible flag set when a call-point line names OracleCallOut or PGSQLCallOut; cleared
  	 * at the start of every parseBackendPoints call.
  	 */
  	static boolean isJDBCBackendMonitorEnabled = false;

	/**
	 * Master switch set by setBackendMonitorEnabled; while false, parseBackendPoints only clears
	 * the two flags and returns.
	 */
	private static boolean isBackendMonitorEnabled = false;
	
	private static final String RMI_CALL_OUT = "RMI"; 
	
	/**
	 * Scheme markers searched with indexOf and startsWith, which are case-sensitive, so only
	 * lowercase http or https in an address is recognised; https is tested at the found index to
	 * decide whether to skip 8 or 7 characters.
	 */
	private static final String HTTP = "http";
	private static final String HTTPS = "https";
	private static final String FORWARD_SLASH = "/";
	private static final String CURLY_BRACE_START = "{";
	private static final String CURLY_BRACE_END = "}";
	private static final String COLON = ":";
	/**
	 * Appended to int ports (port + STR_BLANK) to give the String form that
	 * escapeHTMLForBackendNames takes.
	 */
	private static final String STR_BLANK = "";

	/**
	 * Maps a callout key (first field of a naming line, trimmed) to its rule tokens split on ',';
	 * tokens keep any surrounding spaces and generators match them with equalsIgnoreCase, so host
	 * and Host both work but " Host" does not. Nothing here clears the map, so a key keeps its
	 * rules until a later line with the same key replaces them.
	 */
	public static HashMap<String, String[]> backendCallNamingRules = new HashMap<String, String[]>();
	/**
	 * Upper-cased rule tokens from the naming line whose key equals JMS ignoring case; the JMS
	 * name generators test membership against JMSFields names. Cleared at the start of each
	 * parseBackendPointsNamingInfo call.
	 */
	public final static Set<String> jmsBackendRule = new HashSet<String>();
	/**
	 * Maps a callout type from the call-point configuration to the class holding its call point;
	 * only one class is kept per type, the last line for a type wins, and
	 * retransformAllBackendPoints retransforms loaded classes found among its values.
	 */
	public static HashMap<String, String> backendCallPointsInfo = new HashMap<String, String>();


	//--------------------------------------parse netdiagnostics-----------------------------------//
	/**
	 * This method is responsible for traversing netdiagnostics configuration.
	 * It identifies backend call point classes for which NS user has opted for Backend monitoring.
	 * 
	 * @param backendPointsInfo: all lines of the backend points configuration
	 */
	public static void parseBackendPoints(String backendPointsInfo[])
	{
		// Both flags are cleared before the enabled check, so a parse while monitoring is off
		// leaves neither HTTP nor JDBC callouts marked.
		isHTTPBackendMonEnabled = false;
		isJDBCBackendMonitorEnabled = false;

		if(!isBackendMonitorEnabled) 
			return;

		try 
		{
			// A null or empty array is logged above trace level 1 and ignored;
			// backendCallPointsInfo keeps whatever earlier calls put in it.
			if (null == backendPointsInfo || backendPointsInfo.length == 0) 
			{ 
				if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without processing file, as found invalid due to size 0 or null.");
				return; 
			}
		} 
		catch (Exception e) 
		{
			NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "parseBackendPoints", "Exception occured.", e);
			return; 
		}

		// Each line is handled on its own; a whitespace-only line passes the comment check but
		// splits into a single field and is dropped by the field count below.
		for(String currLine : backendPointsInfo)
		{
			// Ignore comments and empty lines
			if(currLine.startsWith("#") || "".equals(currLine)){
				continue;
			}

			// split takes a regex, hence the escaped '|'; lines with fewer than four fields are
			// skipped without logging. Field 3 is the callout type and field 2 the call point.
			String allFields[] = currLine.split("\\|");
			if(allFields.length > 3)
			{
				// The trimmed type is compared ignoring case for the flags below but stored in
				// backendCallPointsInfo with its original case.
				String callOutType = allFields[3].toString().trim();

				if (callOutType.equalsIgnoreCase(HTTP_CALL_OUT_ID) || callOutType.equalsIgnoreCase(WL_HTTP_CALL_OUT_ID)) // HTTPCallOut | WLHTTPCallOut
				{
					isHTTPBackendMonEnabled = true;
				} 
				else if (callOutType.equalsIgnoreCase(JDBC_CALL_OUT_ID_ORACLE) || callOutType.equalsIgnoreCase(JDBC_CALL_OUT_ID_PGSQL)) //OracleCallOut | PGSQLCallOut
				{
					isJDBCBackendMonitorEnabled = true;
				}

				// The call point is stored for every line with four or more fields, whether or not
				// its type is one of the four IDs above.
				String callOutPoint = allFields[2].toString().trim();
				if (callOutPoint.contains("("))
				{
					// A call point containing '(' is a method signature; everything before the
					// last '.' is kept as the class name, e.g. pkg.Client.send() gives pkg.Client.
					// The cut is at the last '.' anywhere in the string, arguments included.
					String className = callOutPoint.substring(0, callOutPoint.lastIndexOf('.'));
					backendCallPointsInfo.put(callOutType, className);
				}
				else
					backendCallPointsInfo.put(callOutType, callOutPoint);
			}	
		}//end for

		if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isHTTPBackendMonEnabled : " + isHTTPBackendMonEnabled + " isJDBCBackendMonitorEnabled : " + isJDBCBackendMonitorEnabled);

	}//method ends

	/**
	 * This method is responsible for generating Backend name for Endeca
	 * @param hostName
	 * @param port
	 */
	public static String generateBackendNameForEndeca(String hostName, int port)
	{
		String backendName;
		int hostStartIdx = hostName.indexOf(FORWARD_SLASH);
		if (-1 != hostStartIdx)
		{
			backendName = HTTP_CALL_OUT + "_";
			hostStartIdx += 2;

			int hostEndIdx = hostName.indexOf(FORWARD_SLASH ,hostStartIdx);
			// With no '/' after the host, the host runs to the end of the string.
			if (-1 == hostEndIdx)
				hostEndIdx = hostName.length();
			backendName += hostName.substring(hostStartIdx, hostEndIdx);
			// This branch skips escapeHTMLForBackendNames, so spaces stay in the name and no host
			// or port is stored in the transaction context.
			backendName = backendName.replace(COLON, "_");
		}
		else
		{
			// With no '/', the string is taken as a bare host and the (host, port) HTTP generator
			// builds the name, HTTP_ plus the host when no rules exist.
			backendName = generateHttpBackendName(hostName, port);
		}
		return backendName;

	}

	/**
	 * This method is responsible for generating Backend name for Big Table
	 * @param tableName
	 * @param projectid
	 * @param instanceid
	 * @param host
	 * @param port
	 */
	 public static String generateBigTableBackendName(String tableName, String projectid, String instanceid, String host, int port)
         {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateRedisBackendName called for Big Table. host =  " + host + " port = " + port);
            // The buffer belongs to the transaction context and is reused by every generator here,
            // so each one clears it first; after return it still holds this name until the next
            // call.
            StringBuilder sb = NDTransactionManager.getContext().getBackendName();
            sb.setLength(0);
            sb.append(BIGTABLE_CALL_OUT_PREFIX);
           
            String allNamingRules[] = backendCallNamingRules.get(BIGTABLE_CALL_OUT);
            String backendName = STR_BLANK;
            // Without BIGTABLE rules the name is the prefix plus the instance id, e.g.
            // BIGTABLE_inst1.
            if(null == allNamingRules) 
            {
               //Handle default case - Default is instance id only
               sb.append(instanceid);
              
               // port + STR_BLANK turns the int into text, so a port of 0 reaches
               // escapeHTMLForBackendNames as "0" and is stored in the context.
               backendName = escapeHTMLForBackendNames(sb, host, port+STR_BLANK);
               if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
               return backendName;
            }
           
            // Each recognised token appends its part and a '_', unknown tokens add nothing, and
            // order follows the configured list: [InstanceId, TableName] with inst1 and orders
            // gives BIGTABLE_inst1_orders after the trim below.
            for(String rule : allNamingRules)
            {
               if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
               
               if(rule.equalsIgnoreCase("TableName"))
               {
                  sb.append(tableName);
                  sb.append('_');
                 
               }else if(rule.equalsIgnoreCase("ProjectId"))
               {
                  sb.append(projectid);
                  sb.append('_');
               }else if(rule.equalsIgnoreCase("InstanceId"))
               {
                  sb.append(instanceid);
                  sb.append('_');
               }
               else if(rule.equalsIgnoreCase("Host"))
               {
                  sb.append(host);
                  sb.append('_');
               
               }
               else if(rule.equalsIgnoreCase("Port"))
               {
                  // The port is added only when positive, so 0 or -1 is left out of the name
                  // rather than written as NA.
                  if(port > 0)
                  {
                     sb.append(port);
                     sb.append('_');
                  }
               }
               
            }
            
            // Drops the last '_' of the final part; if no token matched, this removes the prefix's
            // own '_' and the name is BIGTABLE.
            sb.setLength(sb.length() - 1);
            
            backendName = escapeHTMLForBackendNames(sb, host, port+STR_BLANK);
               if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
            return backendName;
         }

	 /**
	  * Names BigQuery callouts as BIGQUERY_ plus the project id; with rules, only a ProjectId
	  * token contributes, so any rule list yields BIGQUERY_<project> or, without that token,
	  * BIGQUERY.
	  */
	 public static String generateBigQueryBackendName(String projectId)
         {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateRedisBackendName called for Big Query " + projectId);
            StringBuilder sb = NDTransactionManager.getContext().getBackendName();
            sb.setLength(0);
            sb.append(BIGQUERY_CALL_OUT_PREFIX);
           
            String allNamingRules[] = backendCallNamingRules.get(BIGQUERY_CALL_OUT);
            String backendName = STR_BLANK;
            if(null == allNamingRules) 
            {
               //Handle default case - Default is project id only
               sb.append(projectId);
               
               // Passing null host and port stores a null host in the transaction context and
               // leaves its port untouched.
               backendName = escapeHTMLForBackendNames(sb, null, null);
               if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
               return backendName;
            }
           
            for(String rule : allNamingRules)
            {
               if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
               
               if(rule.equalsIgnoreCase("ProjectId"))
               {
                  sb.append(projectId);
                  sb.append('_');
               }
               
            }
            
            sb.setLength(sb.length() - 1);
            
            backendName = escapeHTMLForBackendNames(sb, null, null);
               if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
            return backendName;
         }
	 
	 /**
	  * Builds SPANNER_ names from project, instance and database ids; unlike the other generators
	  * it fills a fresh StringBuilder, leaving the context's backend-name buffer as it was. The
	  * default joins all three ids, e.g. SPANNER_p1_i1_db1.
	  */
	 public static String generateSpannerBackendName(String projectId, String instanceId, String databaseId)
         {
           try{
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateSpannerBackendName called for Spanner. ProjectId : " + projectId + " " + "InstanceId : " + instanceId + " DatabaseId : " + databaseId);
           
            StringBuilder sb = new StringBuilder();
            sb.append(SPANNER_CALL_OUT_PREFIX);
           
            String allNamingRules[] = backendCallNamingRules.get(SPANNER_CALL_OUT);
            String backendName = STR_BLANK;
            if(null == allNamingRules) 
            {
               //Handle default case - Default is project id, instance id and database id
               sb.append(projectId);
               sb.append('_');
               sb.append(instanceId);
               sb.append('_');
               sb.append(databaseId);
               
               backendName = escapeHTMLForBackendNames(sb, null, null);
               if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
                  return backendName;
               }
           
               for(String rule : allNamingRules)
               {
                  if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                     NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
               
                  // Tokens are compared ignoring case, so projectid, ProjectId and PROJECTID all
                  // select the project id.
                  if(rule.equalsIgnoreCase("projectid"))
                  {
                     sb.append(projectId);
                     sb.append('_');
                  } else if(rule.equalsIgnoreCase("instanceid"))
                    {
                        sb.append(instanceId);
                        sb.append('_');
                    } else if(rule.equalsIgnoreCase("databaseid"))
                      {
                          sb.append(databaseId);
                          sb.append('_');
                      }
            
               }
            
               sb.setLength(sb.length() - 1);
            
               backendName = escapeHTMLForBackendNames(sb, null, null);
               if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
            return backendName;
            }catch(Exception e)
              {
                // Any exception yields the fixed Spanner name from NDSysEx instead of a partly
                // built one.
                NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "generateSpannerBackendName", "Error in generating backed name, hence setting deafult name for spanner", e);
                return NDSysEx.SPANNER_BACKEND_NAME;
               }
        }
	 
	/**
	 * This method is responsible for generating Backend name for NoSQL DBs (MongoDB, Cloudant)
	 * @param hostAddress
	 * @param db
	 */

  public static String generateBackendNameForNoSQLDB(String hostAddress,String db)
  {
     // db selects the form: mongo and cloudant set the prefix returned on failure, while any other
     // value leaves it empty, finds no rules and returns the escaped host with no prefix.
     String backendName = "";
     if(db.equals("mongo"))
          backendName = MONGO_CALL_OUT_PREFIX;
     else if(db.equals("cloudant"))
          backendName = CLOUDANT_CALL_OUT_PREFIX;

     String port = null;
     String host = null;
     String url = hostAddress;
     int hostStartIdx = hostAddress.indexOf(FORWARD_SLASH);
     int c = -1;
     try
     { 

	if(db.equals("mongo"))
                hostAddress = hostAddress.substring(hostStartIdx+1, hostAddress.length());
        else if(db.equals("cloudant")) 
                hostAddress = hostAddress.substring(hostStartIdx+2, hostAddress.length());  

       // The first ':' splits host from port; Mongo keeps the rest as the port, while Cloudant
       // stops the port at the next '/', so h:5984/db gives host h and port 5984.
       c = hostAddress.indexOf(COLON);
       if(-1 == c){ //Only host is present
          host = hostAddress;
       }
        else //Host and port are present
        {
          int portStartIdx = c + 1;
          if(db.equals("mongo"))
            port = hostAddress.substring(portStartIdx, hostAddress.length());
          else if(db.equals("cloudant"))
            port = hostAddress.substring(portStartIdx, -1 == hostAddress.indexOf("/") ? hostAddress.length() : hostAddress.indexOf("/"));
          host = hostAddress.substring(0,c);
        }
        
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current port is " + port + "Current host is " + host);
              

        StringBuilder sb = NDTransactionManager.getContext().getBackendName();
        sb.setLength(0);
        
        String allNamingRules[] = null;
        if(db.equals("mongo"))
        {
         allNamingRules = backendCallNamingRules.get(MONGO_CALL_OUT_PREFIX);
         sb.append(MONGO_CALL_OUT_PREFIX);
         sb.append('_');
         }
         else if(db.equals("cloudant"))
         {
          allNamingRules = backendCallNamingRules.get(CLOUDANT_CALL_OUT_PREFIX);
          sb.append(CLOUDANT_CALL_OUT_PREFIX);
          sb.append('_');
          }
       
        // Default is the prefix, '_' and host, e.g. MONGO_h; this early return skips the trace
        // below.
        if(null == allNamingRules || allNamingRules.length < 1) 
        {
            //Handle default case - Default is host only
            sb.append(host);
            return escapeHTMLForBackendNames(sb, host, port);
        }
        for(String rule : allNamingRules)
        {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
            
            if(rule.equalsIgnoreCase("Host"))
            {
                sb.append(host);
                sb.append('_');
                
            }else if(rule.equalsIgnoreCase("Port"))
            {
                if (port != null)
                    sb.append(port+"_");
            }
            else if(rule.equalsIgnoreCase("URL"))
            {
                // The URL part comes from the full original address through getOriginalURL, not
                // from the host-stripped string.
                sb.append(getOriginalURL(url,null));
                sb.append('_');
            }
        }
        
        sb.setLength(sb.length() - 1);
        
        backendName = escapeHTMLForBackendNames(sb, host, port);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
     }catch(Exception e)
      {
         // On failure the prefix alone (MONGO, CLOUDANT or empty) is returned.
         NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "generateBackendNameForNoSQLDB Callout","Ignoring current MongoDB Callout, due to exception coming. address - " + hostAddress, e);
      }
     return backendName;
  }

  /**
   * Mongo variant that can also add database and collection parts; the address is parsed only when
   * it contains '/', otherwise host and port stay null and the Host and Port rules add nothing.
   */
  public static String generateBackendNameForMongoDB(String hostAddress,String db,String collection)
  {
     String backendName = MONGO_CALL_OUT_PREFIX;
     
     String port = null;
     String host = null;
     String url = hostAddress;
     int hostStartIdx = hostAddress.indexOf(FORWARD_SLASH);
     int c = -1;
     try
     { 
        if(-1 != hostStartIdx)
        {    
            // Host and port come from the text after the first '/', split at the first ':', so
            // x/h:27017 gives host h and port 27017.
            hostAddress = hostAddress.substring(hostStartIdx+1, hostAddress.length());
           
            c = hostAddress.indexOf(COLON);
            if(-1 == c){ //Only host is present
                host = hostAddress;
            }
            else //Host and port are present
            {
                int portStartIdx = c + 1;
                port = hostAddress.substring(portStartIdx, hostAddress.length());
                host = hostAddress.substring(0,c);
            }
            
            if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current port is " + port + "Current host is " + host);
            
        }
        StringBuilder sb = NDTransactionManager.getContext().getBackendName();
        sb.setLength(0);
        
        String allNamingRules[] = backendCallNamingRules.get(MONGO_CALL_OUT_PREFIX);
        sb.append(MONGO_CALL_OUT_PREFIX);
        sb.append('_');
        
        // Without MONGO rules the name is MONGO_ plus the host, and database and collection are
        // not used.
        if(null == allNamingRules || allNamingRules.length < 1) 
        {
            //Handle default case - Default is host only
            sb.append(host);
            return escapeHTMLForBackendNames(sb, host, port);
        }
        for(String rule : allNamingRules)
        {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
            
            // The Host rule here skips a null host, which is what an address without '/' leaves.
            if(rule.equalsIgnoreCase("Host"))
            {
                if (host != null)
                    sb.append(host+"_");
            }else if(rule.equalsIgnoreCase("Port"))
            {
                if (port != null)
                    sb.append(port+"_");
            }
            else if(rule.equalsIgnoreCase("URL"))
            {
                sb.append(getOriginalURL(url,null));
                sb.append('_');
            }else if(rule.equalsIgnoreCase("Database"))
            {
                   sb.append(db);
                   sb.append('_');
            }else if(rule.equalsIgnoreCase("Collection"))
            {
                 sb.append(collection);
                 sb.append('_');
            }
        }
        
        sb.setLength(sb.length() - 1);
        
        backendName = escapeHTMLForBackendNames(sb, host, port);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
     }catch(Exception e)
      {
         NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "generateBackendNameForMongoDB Callout","Ignoring current MongoDB Callout, due to exception coming. address - " + hostAddress, e);
      }
     // On failure the name stays MONGO.
     return backendName;
  }
    
    /**
	 * This method is responsible for generating Backend name for Http
	 */
	public static String generateHTTPBackendName(String address)
    {
		// Starts as HTTP, which is also the result for a null address or any exception, because
		// backendName is only replaced at the end of the try.
		String backendName = HTTP_CALL_OUT;
		String port = null;
		String host = null;
		String url = address;
		int c = -1;
		
		if(null == address){
            return backendName;
        }
       
        try
        { 
            int hostStartIdx = address.indexOf(HTTP);
            
            if (-1 != hostStartIdx)
            { 
            	// HTTPS present
            	if(address.startsWith(HTTPS, hostStartIdx))
            	{
            		hostStartIdx += 8;
            	}
            	else
            		hostStartIdx += 7; //string : //
            	
                // The host part ends at the next '/'; when one exists, url keeps the path and
                // query from it (/v1?x=1), otherwise url stays the full address.
                int hostEndIdx = address.indexOf(FORWARD_SLASH, hostStartIdx);
                if(-1 == hostEndIdx){
                	address = address.substring(hostStartIdx, address.length());
                }
                else{
                	address = address.substring(hostStartIdx, hostEndIdx);
                	url = url.substring(hostEndIdx, url.length());
                }
               
                //If multiple : are present then take last index.
                c = address.lastIndexOf(':');
                
                // Splitting at the last ':' keeps a bracketed IPv6 literal intact: [::1]:8080
                // gives host [::1] and port 8080. With no http in the address, host and port stay
                // null.
                if(-1 == c){ //Only host is present
                    host = address;
                }
                else //Host and port are present
                {
                    int portStartIdx = c + 1;
                    port = address.substring(portStartIdx, address.length());
                    host = address.substring(0,c);
                }
            }
            if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current port is " + port + "Current host is " + host);
            
            StringBuilder sb = NDTransactionManager.getContext().getBackendName();
            sb.setLength(0);
           
            String allNamingRules[] = backendCallNamingRules.get(HTTP_CALL_OUT);
            sb.append(HTTP_CALL_OUT);
            sb.append('_');
            
            // Default is HTTP_ plus the host, e.g. HTTP_api.example; the port is still stored in
            // the context by escapeHTMLForBackendNames.
            if(null == allNamingRules || allNamingRules.length < 1) 
            {
                //Handle default case - Default is host only
                sb.append(host);
                return escapeHTMLForBackendNames(sb, host, port);
            }


            for(String rule : allNamingRules)
            {
                if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
                
                if(rule.equalsIgnoreCase("Host"))
                {
                    sb.append(host);
                    sb.append('_');
                    
                }else if(rule.equalsIgnoreCase("Port"))
                {
                	if (port != null)
                    sb.append(port+"_");
                }
                else if(rule.equalsIgnoreCase("URL"))
                {
                	// getOriginalURL moves the query into params and hands the path to the IP-rule
                	// lookup, so /v1?x=1 is named from path /v1 and params x=1.
                	sb.append(getOriginalURL(url,null));
                	sb.append('_');
                }
            }
            
            sb.setLength(sb.length() - 1);
            
            backendName = escapeHTMLForBackendNames(sb, host, port);
            if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
        }catch(Exception e)
        {
            // Errors are logged only when BCI error logging is on, and the callout is then named
            // HTTP.
            if(NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "generateHTTPBackendName Callout","Ignoring current HTTP Callout, due to exception coming. address - " + address, e);
        }
        return backendName;
    }

      /**
       * Rule names the JMS generators look for in jmsBackendRule; configured tokens, once
       * upper-cased, must equal these constant names, e.g. VendorName becomes VENDORNAME.
       */
      enum JMSFields{
    
      HOST,PORT, VENDORNAME, BROKERID, SUBID
   };

   /**
    * Builds a JMS consumer name: JMSC followed by '_'-separated parts in the fixed order HOST,
    * PORT, VENDORNAME, BROKERID, SUBID, whatever order the rules were written in. HOST and PORT
    * always add NA, and an empty vendor, broker or subscription id also gives NA. Without a JMS
    * rule line the result is just JMSC.
    */
   public static String generateJMSBTName(String vendorName, String brokerID, String subId) {
      try {
         if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDBackendManager|generateJMSBTNamebrokerID(remote Address)  is " + brokerID + " subId(topicName)  is " + subId);
         }

         StringBuilder sb = NDTransactionManager.getContext().getBackendName();
         sb.setLength(0);
         // Null inputs become NA before trimming, so the trims cannot fail on null and the catch
         // fallback shows NA for them.
         if (vendorName == null) 
            vendorName = "NA";
        if (brokerID == null) 
            brokerID = "NA";
        if (subId == null) 
            subId = "NA";
         
         vendorName = vendorName.trim();
         brokerID = brokerID.trim();
         subId = subId.trim();

         
        String[] allNamingRules = backendCallNamingRules.get(JMS_CALL_OUT);
        // The JMS key in backendCallNamingRules decides whether any parts are added, while
        // jmsBackendRule decides which ones; both are filled only when the naming line's key is
        // exactly JMS.
        if (allNamingRules == null) {
            return JMS_CONSUMER_PREFIX;
        }

        sb.append(JMS_CONSUMER_PREFIX);

         if (jmsBackendRule.contains(JMSFields.HOST.name())) {
            sb.append("_");
            sb.append("NA");
         }

         if (jmsBackendRule.contains(JMSFields.PORT.name())) {
            sb.append("_");
            sb.append("NA");
         }
         // Example: rules VendorName,SubId with vendor ACTIVEMQ and subId " orders " give
         // JMSC_ACTIVEMQ_orders; a subId that is empty after trimming gives JMSC_ACTIVEMQ_NA.
         if (jmsBackendRule.contains(JMSFields.VENDORNAME.name()) && ((vendorName != null) && !vendorName.equals(""))) {
            sb.append("_");
            sb.append(vendorName);
         } else if (jmsBackendRule.contains(JMSFields.VENDORNAME.name())) {
            sb.append("_");
            sb.append("NA");
         }
         if (jmsBackendRule.contains(JMSFields.BROKERID.name()) && brokerID != null && !brokerID.equals("")) {
            sb.append("_");
            sb.append(brokerID);
         } else if (jmsBackendRule.contains(JMSFields.BROKERID.name())) {
            sb.append("_");
            sb.append("NA");
         }
         if (jmsBackendRule.contains(JMSFields.SUBID.name()) && subId != null && !subId.equals("")) {
            sb.append("_");
            sb.append(subId);
         } else if (jmsBackendRule.contains(JMSFields.SUBID.name())) {
            sb.append("_");
            sb.append("NA");
         }
         sb.setLength(sb.length());
         // No trailing '_' is trimmed here, because each part is preceded by '_' rather than
         // followed by one.
         String btName = escapeHTMLForBackendNames(sb, null, null);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + btName);
        }
        return btName;

    } catch (Exception ex) {
           NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "generateJMSBTName", "Exception occured", ex);
            // The fallback joins all three values whatever the rules say.
            return "JMSC" + "_" + vendorName + "_" + brokerID + "_" + subId;
        }
    }

   /**
    * Producer-side twin of generateJMSBTName using the JMSP prefix, with the same part order, NA
    * rules and fallbacks.
    */
   public static String generateJMSBackendName(String vendorName, String brokerID, String subId) {
        try {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDBackendManager|generateJMSBackendNamebrokerID(remote Address)  is " + brokerID + " subId(topicName)  is " + subId);
            }

            StringBuilder sb = NDTransactionManager.getContext().getBackendName();
            sb.setLength(0);
            if (vendorName == null) {
                vendorName = "NA";
            }
            if (brokerID == null) {
                brokerID = "NA";
            }
            if (subId == null) {
                subId = "NA";
            }
            vendorName = vendorName.trim();
            brokerID = brokerID.trim();
            subId = subId.trim();

            String[] allNamingRules = backendCallNamingRules.get(JMS_CALL_OUT);
            if (allNamingRules == null) {
                return JMS_CALL_OUT_PREFIX;
            }

            sb.append(JMS_CALL_OUT_PREFIX);

            if (jmsBackendRule.contains(JMSFields.HOST.name())) {
                System.out.println("Inside Host");
                sb.append("_");
                sb.append("NA");
            }

            if (jmsBackendRule.contains(JMSFields.PORT.name())) {
                System.out.println("Inside Port");
                sb.append("_");
                sb.append("NA");
            }
            if (jmsBackendRule.contains(JMSFields.VENDORNAME.name()) && ((vendorName != null) && !vendorName.equals(""))) {
                sb.append("_");
                sb.append(vendorName);
            } else if (jmsBackendRule.contains(JMSFields.VENDORNAME.name())) {
                sb.append("_");
                sb.append("NA");
            }
            if (jmsBackendRule.contains(JMSFields.BROKERID.name()) && brokerID != null && !brokerID.equals("")) {
                sb.append("_");
                sb.append(brokerID);
            } else if (jmsBackendRule.contains(JMSFields.BROKERID.name())) {
                sb.append("_");
                sb.append("NA");
            }
            if (jmsBackendRule.contains(JMSFields.SUBID.name()) && subId != null && !subId.equals("")) {
                sb.append("_");
                sb.append(subId);
            } else if (jmsBackendRule.contains(JMSFields.SUBID.name())) {
                sb.append("_");
                sb.append("NA");
            }
            sb.setLength(sb.length());
            String backendName = escapeHTMLForBackendNames(sb, null, null);
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
            }
            return backendName;
        } catch (Exception ex) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "generateJMSBackendName", "Exception occured", ex);
            return "JMSP" + "_" + vendorName + "_" + brokerID + "_" + subId;
        }
   }
   
 /**
  * Names Kafka callouts KAFKA_ plus parts from the first broker in a comma-separated address list.
  * Without Kafka rules it returns KAFKA_ plus the topic directly, skipping
  * escapeHTMLForBackendNames, so spaces stay and no host or port is stored.
  */
 public static String generateKafkaBackendName(String topic, String remoteAddress) {
      try {
         if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDBackendManager|generateKafkaBackendName" + "topic name is " + topic + "Remote address is " + remoteAddress);
         }

         StringBuilder sb = NDTransactionManager.getContext().getBackendName();
         sb.setLength(0);
         sb.append(NDBackendManager.KAFKA_CALLOUT_PREFIX);

         String[] allNamingRules = backendCallNamingRules.get(KAFKA_CALLOUT);
         if (allNamingRules == null) {
            return NDBackendManager.KAFKA_CALLOUT_PREFIX + topic;
         }
         int index = -1;
         String host = "";
         int port = -1;
         // Only the first entry counts: b1:9092,b2:9092 gives host b1 and port 9092, and an entry
         // without ':' gives that host and port -1. A non-numeric port throws, and the catch
         // returns the bare topic.
         String[] array = remoteAddress.split(",");
         if (array.length >= 1) {
            if (array[0] != null && !array[0].equals("")) {
               index = array[0].indexOf(":");
            }
            if (index != -1) {
               host = array[0].substring(0, index);
               port = Integer.parseInt(array[0].substring(index + 1));
            } else {
               host = array[0];
            }
         }

         for (String rule : allNamingRules) {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
            }

            if (rule.equalsIgnoreCase("Host")) {
               if (null == host) {
                  host = "Localhost";
               }
               sb.append(host);
               sb.append('_');
            } else if (rule.equalsIgnoreCase("Port")) {
               // Port -1, meaning no port was given, is written as NA.
               if (port < 0) {
                  sb.append("NA");
               } else {
                  sb.append(port);
               }
               sb.append('_');
            } else if (rule.equalsIgnoreCase("TopicName")) {
               sb.append(topic);
               sb.append('_');
            }
         }
         sb.setLength(sb.length() - 1);
         // The int port is passed as text, so -1 reaches the context as "-1" and is stored.
         String backendName = escapeHTMLForBackendNames(sb, host, port + "");
         if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
         }
         return backendName;
      } catch (Exception ex) {
         NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "generateKafkaBackendName", "Exception occured has topic name is passed as backedName", ex);
         // On any error the topic alone is the name.
         return topic;
      }
   }

     /**
      * Derives a vendor label from a destination class name by substring, checked in order
      * .activemq., then .ibm., then weblogic.; e.g. org.apache.activemq.command.ActiveMQQueue
      * gives ACTIVEMQ. Null, empty or unmatched names give JMS.
      */
     public static String getVendorName(String destinationClass) {
        String vendorName = "JMS";
        if (null != destinationClass && destinationClass.length() > 0) {
            if (destinationClass.contains(".activemq.")) {
                vendorName = "ACTIVEMQ";
            } else if (destinationClass.contains(".ibm.")) {
                vendorName = "IBMMQ";
            } else if (destinationClass.contains("weblogic.")) {
                vendorName = "WEBLOGIC";
            }
        }
        return vendorName;
    }

    /**
     * Maps labels from getVendorName to backend type codes by exact, case-sensitive match:
     * ACTIVEMQ to 12, IBMMQ to 11, and anything else, WEBLOGIC and JMS included, to the generic
     * 27.
     */
    public static int getBackendType(String vendorName) {
        int backendType = TYPE_BACKEND_GENERIC_JMS;
        if (null != vendorName && vendorName.length() > 0) {
            if (vendorName.equals("ACTIVEMQ")) {
                backendType = TYPE_BACKEND_ACTIVE_MQ;
            } else if (vendorName.equals("IBMMQ")) {
                backendType = TYPE_BACKEND_IBM_MQ;
            }
        }
        return backendType;
    }

    public static String generateCXFBackendName(String address) {
        String backendName = WS_CALL_OUT_PREFIX;
        String port = null;
        String host = null;
        String url = address;
        int c = -1;

        try {
            int hostStartIdx = address.indexOf(HTTP);

            if (-1 != hostStartIdx) {
                // HTTPS present
                if (address.startsWith(HTTPS, hostStartIdx)) {
                    hostStartIdx += 8;
                } else {
                    hostStartIdx += 7;
                }

                int hostEndIdx = address.indexOf(FORWARD_SLASH, hostStartIdx);
                if (-1 == hostEndIdx) {
                    address = address.substring(hostStartIdx, address.length());
                } else {
                    address = address.substring(hostStartIdx, hostEndIdx);
                    url = url.substring(hostEndIdx, url.length());
                }
                //If multiple : are present then take last index.
                c = address.lastIndexOf(':');

                if (-1 == c) { //Only host is present
                    host = address;
                } else //Host and port are present
                {
                    int portStartIdx = c + 1;
                    port = address.substring(portStartIdx, address.length());
                    host = address.substring(0, c);
                }
            }
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current port is " + port + "Current host is " + host);
            }

            StringBuilder sb = NDTransactionManager.getContext().getBackendName();
            sb.setLength(0);

            String allNamingRules[] = backendCallNamingRules.get(WS_CALL_OUT);
            sb.append(WS_CALL_OUT_PREFIX);
            sb.append('_');

            if (null == allNamingRules || allNamingRules.length < 1) {
                //Handle default case - Default is host only
                sb.append(host);
                return escapeHTMLForBackendNames(sb, host, port);
            }

            for (String rule : allNamingRules) {
                if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
                }

                if (rule.equalsIgnoreCase("Host")) {
                    sb.append(host);
                    sb.append('_');

                } else if (rule.equalsIgnoreCase("Port")) {
                    if (port != null) {
                        sb.append(port + "_");
                    }
                } else if (rule.equalsIgnoreCase("URL")) {
                    sb.append(url);
                    sb.append('_');
                }
            }

            sb.setLength(sb.length() - 1);
            backendName = escapeHTMLForBackendNames(sb, host, port);
            if (NDBackendMonitor.getBackendMonTraceLevel() > 3) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
            }
        } catch (Exception e) {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleURLInCaseOfapachecxf Callout", "Ignoring current HTTP Callout, due to exception coming. address - " + address, e);
        }
        return backendName;
    }

    public static String generateCXFBackendNameWithService(String endpoint) {
        String backendName = WS_CALL_OUT_PREFIX;
        String Host = "";
        String port = null;
        String url = "";
        String serviceName = "";
        try {
            int hostStartIdx = endpoint.indexOf(HTTP);
            if (-1 != hostStartIdx) {
                // HTTPS present
                if (endpoint.startsWith(HTTPS, hostStartIdx)) {
                    hostStartIdx += 8;
                } else {
                    hostStartIdx += 7;
                }
            } else {

                // Without a scheme the url starts after '{', or at 0 when there is no '{'.
                hostStartIdx = endpoint.indexOf(CURLY_BRACE_START);
                if (-1 != hostStartIdx) {
                    hostStartIdx += 1;
                } else {
                    hostStartIdx = 0;
                }
            }

            // Only the first '}' is used; without one, no host, port, url or service is parsed and
            // the tier backend URL is not set.
            int indexOfEndPointBrcktEnd = endpoint.indexOf(CURLY_BRACE_END);

            if (-1 != indexOfEndPointBrcktEnd) {
                long resourceID = 0;
                url = endpoint.substring(hostStartIdx, indexOfEndPointBrcktEnd);

                if (null != url) {
                    // The context's SQL record buffer is borrowed as scratch for HTML-escaping the
                    // url, so whatever it held is cleared; the resource id derived from the
                    // escaped url is then stored with setTierBackendURL.
                    StringBuilder sbb = NDTransactionManager.getContext().getSqlRecord();
                    sbb.setLength(0);
                    Encoding.escapeHTML(sbb, url);
                    String escapeURL = sbb.toString();
                    resourceID = NDSys.checkAndProcessResourceURl(escapeURL);
                }
                NDTransactionManager.getContext().setTierBackendURL(resourceID);

                int hostEndIdx = url.indexOf(FORWARD_SLASH);
                if (-1 == hostEndIdx) {
                    hostEndIdx = url.length();
                }
                final String Host_port = url.substring(0, hostEndIdx);
                Host = Host_port;
                // Here the first ':' splits host and port, unlike the last-':' split in
                // generateCXFBackendName.
                int colonIdx = Host_port.indexOf(COLON);
                if (-1 != colonIdx) {
                    Host = Host_port.substring(0, colonIdx);
                    port = Host_port.substring(colonIdx + 1);

                }

                // The service name is everything after the first '}', taken from the full
                // endpoint.
                serviceName = endpoint.substring(indexOfEndPointBrcktEnd + 1);
            }

            StringBuilder sb = NDTransactionManager.getContext().getBackendName();
            sb.setLength(0);

            String allNamingRules[] = backendCallNamingRules.get(WS_CALL_OUT);
            sb.append(WS_CALL_OUT_PREFIX);
            sb.append('_');

            if (null == allNamingRules || allNamingRules.length < 1) {
                //Handle default case - Default is host only
                sb.append(Host);
                return escapeHTMLForBackendNames(sb, Host, port);
            }

            // With rules but no '}', the whole endpoint followed by '_' is the only part, giving
            // SOAP__ plus the endpoint after the trim.
            if (-1 == indexOfEndPointBrcktEnd) {

                sb.append(endpoint + "_");

            } else {
                for (String rule : allNamingRules) {
                    if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
                    }

                    if (rule.equalsIgnoreCase("Host")) {
                        sb.append(Host);
                        sb.append('_');
                    } else if (rule.equalsIgnoreCase("Port")) {
                        if (port != null) {
                            sb.append(port + "_");
                        }
                    } else if (rule.equalsIgnoreCase("Url")) {
                        sb.append(getOriginalURL(url,null));
                        sb.append('_');
                    } else if (rule.equalsIgnoreCase("ServiceName")) {
                        sb.append(serviceName);
                        sb.append('_');
                    }
                }
            }

            sb.setLength(sb.length() - 1);
            backendName = escapeHTMLForBackendNames(sb, Host, port);
            if (NDBackendMonitor.getBackendMonTraceLevel() > 3) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
            }
        } catch (Exception e) {

            // Errors leave the name as SOAP_.
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "Generating Backend name for cxf call with endpoint object - " + endpoint, " due to exception coming ", e);

        }
        return backendName;

    }

    /**
     * This method is responsible for retransforming loaded classes which contain backend call points
     */
    private static void retransformAllBackendPoints(){

        // Scans every loaded class and retransforms those whose name appears as a value in
        // backendCallPointsInfo; containsValue walks the whole map for each class, so the cost
        // grows with loaded classes times configured types.
        Class[] classes = NDSys.instrumentation.getAllLoadedClasses();
        for(Class cls : classes){

            String nameOfClass = cls.getName();
            if(backendCallPointsInfo.containsValue(nameOfClass))
            {
                // Each class is retransformed in its own try, so one failure, even an Error, does
                // not stop the rest; failures are logged only above trace level 1.
                try {
                    if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "GOING TO RETRANSFER CALLOUT END POINT. Name " + nameOfClass);

                    NDSys.instrumentation.retransformClasses(cls);
                } catch (UnmodifiableClassException e) {
                    if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                        NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "retransformAllBackendPoints", "Exception occured.", e);
                }catch(Exception ex){
                    if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                        NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "retransformAllBackendPoints", "Exception occured.", ex);
                }catch(Error err){
                    if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error occured so continuing ...");
                }
            }

        }
    }

    /**
     * This method is responsible for traversing the backend naming rules configuration.
     * It stores the naming rules configured for each backend call out type.
     *
     * @param backendPointsNamingInfo: all lines of the backend naming rules configuration
     */
    public static void parseBackendPointsNamingInfo(String backendPointsNamingInfo[]){

        // Only the JMS rule set is cleared; entries in backendCallNamingRules stay until a line
        // with the same key replaces them.
        jmsBackendRule.clear();
        try {
           // Null or empty input returns right after that clear, leaving jmsBackendRule empty.
           if (null == backendPointsNamingInfo || backendPointsNamingInfo.length == 0) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        // A whitespace-only line passes the comment check, splits into one field and is logged as
        // having no rules.
        for(String currLine : backendPointsNamingInfo)
        {
            // Ignore comments and empty lines
            if(currLine.startsWith("#") || "".equals(currLine)){
                continue;
            }

            // Line format is key|rule1,rule2, e.g. HTTP|Host,Port,URL stores HTTP mapped to [Host,
            // Port, URL]; fields after the second are ignored.
            String allFields[] = currLine.split("\\|");
            if(allFields.length > 1) {
                // The whole rule field is trimmed before splitting, but single tokens are not, so
                // spaces after commas stay in the tokens.
                String[] rules = allFields[1].toString().trim().split(",");
                backendCallNamingRules.put(allFields[0].toString().trim(), rules);

                // This check ignores case and does not trim the key, while the map key is trimmed
                // and kept in its case, so a line starting jms| fills jmsBackendRule but not the
                // JMS map entry the generators look up.
                if (allFields[0].equalsIgnoreCase(JMS_CALL_OUT)) {
                    for (String rule : rules) {
                        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
                            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
                        }
                        // Tokens are upper-cased to match JMSFields names; a repeated token adds
                        // nothing since this is a Set.
                        jmsBackendRule.add(rule.toUpperCase());

                    }
                }
            } else
            {
                if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
                    NDListener.logBCIError(Server.TestRunIDValue, "Invalid line, no rules found ...");
                }
            }

        }//end for

    }//method ends

    /**
     * Builds JMSP names for RabbitMQ from host and int port under the JMS rules; a null host
     * becomes Localhost and a negative port NA. No '_' follows JMSP, so the default is JMSPbroker
     * and rules Host,Port with broker and 5672 give JMSPbroker_5672.
     */
    public static String generateRabbitJmsBackendName(String host, int port) {

        StringBuilder sb = NDTransactionManager.getContext().getBackendName();
        sb.setLength(0);

        String allNamingRules[] = backendCallNamingRules.get(JMS_CALL_OUT);
        sb.append(JMS_CALL_OUT_PREFIX);

        if (null == allNamingRules) { //Handle default case - Default is host only
            if (null == host) {
                host = "Localhost";
            }
            sb.append(host);
            return escapeHTMLForBackendNames(sb, host, port + STR_BLANK); //HOST
        }

        for (String rule : allNamingRules) {
            if (NDSys.getBCITrace() > 0) {
                NDListener.logBCITrace(Server.TestRunIDValue, STR_BLANK, STR_BLANK, "Current rule is " + rule);
            }

            if (rule.equalsIgnoreCase("Host")) {
                if (null == host) {
                    host = "Localhost";
                }
                sb.append(host);
                sb.append('_');

            } else if (rule.equalsIgnoreCase("Port")) {
                if (port < 0) {
                    sb.append("NA");
                } else {
                    sb.append(port);
                }
                sb.append('_');
            }
        }

        sb.setLength(sb.length() - 1);
        String backendName = escapeHTMLForBackendNames(sb, host, port + STR_BLANK);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, STR_BLANK, STR_BLANK, "Returning vector name : " + backendName);
        }

        return backendName;
    }

    /**
     * Only the first configured HBASE token is checked: TableName gives HBASE_<table>, anything
     * else gives HBASE after the trailing '_' is dropped. Without rules the plain HBASE name is
     * returned without escaping or storing host and port.
     */
    public static String generateHbaseBackendName(String tableName) {
            StringBuilder sb = NDTransactionManager.getContext().getBackendName();
            sb.setLength(0);

            String allNamingRules[] = backendCallNamingRules.get(HBASE_CALL_OUT);

            if ( null == allNamingRules || allNamingRules.length < 1) {
                  return HBASE_CALL_OUT;
             }
            sb.append(HBASE_CALL_OUT);
            sb.append('_');

            if(NDBackendMonitor.getBackendMonTraceLevel() > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, STR_BLANK, STR_BLANK, "Current rule is " + allNamingRules[0]);
            }

            if( "TableName".equalsIgnoreCase(allNamingRules[0]) ) {
                sb.append(tableName);
                sb.append('_');
            }

            sb.setLength(sb.length() - 1);

            String backendName = escapeHTMLForBackendNames(sb, null, null);
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, STR_BLANK, STR_BLANK, "Returning vector name : " + backendName);
            }

            return backendName;

        }

    /**
     * Builds HAZELCAST_ names from collection and service names under the HAZEL rule key; the two
     * checks are separate ifs, null values are skipped, and with no rules the name is HAZELCAST.
     */
    public static String generateHazelCastBackendName(String collectionName,String serviceName){
        String backendName = HAZELCAST_CALL_OUT_PREFIX;
        try{
           if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current collection  is " + collectionName  + "current service is " + serviceName);
           }
           StringBuilder sb = NDTransactionManager.getContext().getBackendName();
           sb.setLength(0);
           sb.append(HAZELCAST_CALL_OUT_PREFIX);

           sb.append('_');

           String allNamingRules[] = backendCallNamingRules.get(HAZELCAST_CALL_OUT);
           if(null == allNamingRules || allNamingRules.length < 1) {
              //Handle default case - Default is the prefix only
              sb.setLength(sb.length() - 1);
              return escapeHTMLForBackendNames(sb, null, null);
          }
           for(String rule : allNamingRules){
                   if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
                   // Example: rules CollectionName,ServiceName with collection users and a null
                   // service give HAZELCAST_users.
                   if(rule.equalsIgnoreCase("CollectionName")&& collectionName != null){
                       sb.append(collectionName + "_");
                   }
                   if(rule.equalsIgnoreCase("ServiceName") && serviceName != null){
                       sb.append(serviceName + "_");
                   }
           }
        sb.setLength(sb.length() - 1);
        backendName = escapeHTMLForBackendNames(sb, null, null);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
           NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
          }catch(Exception e){
             // On error the name stays HAZELCAST.
             NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "generateHazelCastBackendName Callout" + "exception-","", e);
          }

                return backendName;
    }
     
     public static String getOriginalURL(String urlObj, String methodName) {
        String url = "";
        String params = "";
        String fullUrl = urlObj;
        try {
            if (urlObj != null && urlObj.contains("?")) {
                int endIndex = urlObj.indexOf('?');
                urlObj = fullUrl.substring(0, endIndex);
                params = fullUrl.substring(endIndex + 1);
            }
            
            int hostStartIdx = urlObj.indexOf(HTTP);
            
            if (-1 != hostStartIdx){
                if (urlObj.startsWith(HTTPS, hostStartIdx)) 
                    hostStartIdx += 8; 
                else
                    hostStartIdx += 7;  //string : //
            } else{
                hostStartIdx = 0;
            }
            
            int urlStartIdx = urlObj.indexOf(FORWARD_SLASH, hostStartIdx);
            if(-1 == urlStartIdx){
                url = urlObj;
            } else {
                url = urlObj.substring(urlStartIdx);
            }
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "getOriginalURL", "Exception occurred while handling url ", e);
            }
        }
        return executeIpRuleAndGetName(url, params, methodName);
     }

     public static String getOriginalURL(String urlObj) {
        String url = "";
        String params = "";
        String fullUrl = urlObj;
        try {
            if (urlObj != null && urlObj.contains("?")) {
                int endIndex = urlObj.indexOf('?');
                urlObj = fullUrl.substring(0, endIndex);
                params = fullUrl.substring(endIndex + 1);
            }
            
            int hostStartIdx = urlObj.indexOf(HTTP);
                       
            if (-1 != hostStartIdx){
                if (urlObj.startsWith(HTTPS, hostStartIdx)) 
                    hostStartIdx += 8; 
                else
                    hostStartIdx += 7;  //string : //
            } else{
                hostStartIdx = 0;
            }
            
            int urlStartIdx = urlObj.indexOf(FORWARD_SLASH, hostStartIdx);
            if(-1 == urlStartIdx){
                url = urlObj;
            } else {
                url = urlObj.substring(urlStartIdx);
            }
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "getOriginalURL", "Exception occurred while handling url ", e);
            }
        }
     return url;
     }


    public static String generateHttpBackendName(URL urlObj)
    {
        String host = null;
        int port = -1;
        String url = "";
        String query = "";
        if (urlObj != null)
        {
            url = urlObj.toString();
            host = urlObj.getHost();
            port = urlObj.getPort();
            query = urlObj.getQuery();
        }

        StringBuilder sb = NDTransactionManager.getContext().getBackendName();
        sb.setLength(0);

        String allNamingRules[] = backendCallNamingRules.get(HTTP_CALL_OUT);

        // Without HTTP rules, getBackendName appends the host (or Localhost) to the just-cleared
        // buffer, so the name is the host alone.
        if(null == allNamingRules) {
            return getBackendName(host, port);
        }

        for(String rule : allNamingRules)
        {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);

            if(rule.equalsIgnoreCase("URL"))
        	{
			    sb.append(getOriginalURL(url,null));
			    sb.append('_');
			}
			else if(rule.equalsIgnoreCase("Host"))
        	{
                // Host and port are re-read into the locals so that escapeHTMLForBackendNames
                // later stores the same values, including the Localhost substitute.
                host = urlObj.getHost(); // this host is used later.
                if(null == host)
                    host = "Localhost";
                sb.append(host);
                sb.append('_');
            }
            else if(rule.equalsIgnoreCase("Port"))
            {
                port = urlObj.getPort(); //this port is used later.
                if(port < 0)
                    sb.append("NA");
                else 
                    sb.append(port);    
                sb.append('_');
            }
            else if(rule.equalsIgnoreCase("Query"))
        	{
			    sb.append(query);
			    sb.append('_');
			}
        }
        // Every matched token adds at least '_', so an empty buffer means no token matched and the
        // host fallback is used.
        if (sb.length() == 0)
            return getBackendName(host, port);
        sb.setLength(sb.length() - 1);
        String backendName = escapeHTMLForBackendNames(sb, host, port + STR_BLANK);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
        return backendName;
    }


    /**
     * Runs testUrlLogic on a sample CXF endpoint and prints the parsed pieces; for this sample it
     * prints host-cxf-host.example-port-8080-serviceName-IHelloWorldPort.
     */
    public static void main(String args[]) 
    {
        String backend = testUrlLogic("{https://cxf-host.example:8080/}IHelloWorldPort");
        System.out.println("backend name - "+backend);
    }

    /**
     * Repeats the brace parsing of generateCXFBackendNameWithService without rules or context,
     * printing intermediate indexes, and returns host, port and service joined with labels; an
     * endpoint without '}' returns host--port-null-serviceName-.
     */
    private static String testUrlLogic(String urlObj) 
    {
        System.out.println("url  - "+urlObj);
        String backendName = WS_CALL_OUT_PREFIX;
        String Host = "";
        String port = null;
        String url = "";
        String serviceName = "";
        try {
            int hostStartIdx = urlObj.indexOf(HTTP);
            if (-1 != hostStartIdx) 
            {
            // HTTPS present
            if (urlObj.startsWith(HTTPS, hostStartIdx)) {
                hostStartIdx += 8;
            } else {
                hostStartIdx += 7;
            }
            } else 
            {
                hostStartIdx = urlObj.indexOf(CURLY_BRACE_START);
                if (-1 != hostStartIdx) {
                    hostStartIdx += 1;
                } else {
                    hostStartIdx = 0;
                }
            }
            int indexOfEndPointBrcktEnd = urlObj.indexOf(CURLY_BRACE_END);
            if (-1 != indexOfEndPointBrcktEnd) {
                url = urlObj.substring(hostStartIdx, indexOfEndPointBrcktEnd);
               
                int hostEndIdx = url.indexOf(FORWARD_SLASH);
                if (-1 == hostEndIdx) 
                {
                hostEndIdx = url.length();
                }
                System.out.println("start - "+hostStartIdx+" end - "+hostEndIdx +", 1");
                System.out.println("url - "+url + " urlObj - "+urlObj +", 2");
                final String Host_port = url.substring(0, hostEndIdx);
                Host = Host_port;
                int colonIdx = Host_port.indexOf(COLON);
                System.out.println("c - "+colonIdx +", 3");
                if (-1 != colonIdx) 
                {
                    Host = Host_port.substring(0, colonIdx);
                    port = Host_port.substring(colonIdx + 1);
               }
                 serviceName = urlObj.substring(indexOfEndPointBrcktEnd+1);
                 System.out.println("host - "+Host+", port - "+port+", service  - "+serviceName+", 4");
            }
             return "host-"+Host+"-port-"+port+"-serviceName-"+serviceName;
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return backendName;
    }

    public static String generateBackendNameForEndPointAddress(String urlObj) 
    {
        String backendName = WS_CALL_OUT_PREFIX;
        String host = "";
        String port = null;
        String url = "";
        String serviceName = "";
        String address = null;
        int c = -1;

        try 
        {
            int hostStartIdx = urlObj.indexOf(HTTP);
            if (-1 != hostStartIdx) {
                // HTTPS present
                if (urlObj.startsWith(HTTPS, hostStartIdx)) {
                    hostStartIdx += 8;
                } else {
                    hostStartIdx += 7;
                }
            } else {
                hostStartIdx = 0;
            }
           
            
            int hostEndIdx = urlObj.indexOf(FORWARD_SLASH, hostStartIdx);
            if(-1 == hostEndIdx)
            hostEndIdx = urlObj.length();
            address = urlObj.substring(hostStartIdx, hostEndIdx);
            // From here urlObj is the address without its scheme, which is what the URL rule
            // passes to getOriginalURL.
            urlObj = urlObj.substring(hostStartIdx, urlObj.length()); // in case no servicename is present it will be empty 
            // The fromIndex is an end index in the full string, at or past the end of address, so
            // this finds the last ':' in address.
            c = address.lastIndexOf(COLON,hostEndIdx);
            if (-1 == c) 
            { //Only host is present
            host = address;
            } else //Host and port are present
            {
                int portStartIdx = c + 1;
                port = address.substring(portStartIdx, address.length());
                host = address.substring(0, c);
                // The service name is read only when a port was found; it is everything after the
                // first '/' of the stripped address.
                int serviceStartIdx = urlObj.indexOf(FORWARD_SLASH);
                if(serviceStartIdx > 0)
                serviceName = urlObj.substring(serviceStartIdx + 1);
            }

            if (NDBackendMonitor.getBackendMonTraceLevel() > 1) 
            {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current port is " + port + "Current host is " + host);
            }

            StringBuilder sb = NDTransactionManager.getContext().getBackendName();
            sb.setLength(0);
            String allNamingRules[] = backendCallNamingRules.get(WS_CALL_OUT);
            sb.append(WS_CALL_OUT_PREFIX);
            if(null == allNamingRules || allNamingRules.length < 1) 
            {
                //Handle default case - Default is host only
                sb.append(host);
                return escapeHTMLForBackendNames(sb, host, port);
            }
           
            for(String rule : allNamingRules)
            {
                if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
           
                if(rule.equalsIgnoreCase("Host"))
                {
                    sb.append(host);
                    sb.append('_');
               
                }else if(rule.equalsIgnoreCase("Port"))
                {
                if (port != null)
                    sb.append(port+"_");
                }
                else if(rule.equalsIgnoreCase("URL"))
                {
                    sb.append(getOriginalURL(urlObj,null));
                    sb.append('_');
                }else if(rule.equalsIgnoreCase("ServiceName"))
                {
                    sb.append(serviceName);
                    sb.append('_');
                }
            }
        
            sb.setLength(sb.length() - 1);
            backendName = escapeHTMLForBackendNames(sb, host, port);
            if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
        }catch(Exception e)
        {
        // Failures are logged only above trace level 1 and yield SOAP_.
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "generateBackendNameForEndPointAddress Callout url - "+urlObj, "Ignoring current HTTP Callout, due to exception coming.", e);
        }
        return backendName;
    }

    public static String generateBackendNameForNeo4j(String urlObj) 
    {
        String backendName = NEO4J_CALL_OUT;
        String host = "";
        String port = null;
        String url = "";
        String serviceName = "";
        String address = null;
        int c = -1;

        try 
        {
        int hostStartIdx = urlObj.indexOf(HTTP);
        if (-1 != hostStartIdx) {
            // HTTPS present
            if (urlObj.startsWith(HTTPS, hostStartIdx)) {
                hostStartIdx += 8;
            } else {
                hostStartIdx += 7;
            }
        } else {
            hostStartIdx = 0;
        }
           
            
        int hostEndIdx = urlObj.indexOf(FORWARD_SLASH, hostStartIdx);
        if(-1 == hostEndIdx)
            hostEndIdx = urlObj.length();
                
            address = urlObj.substring(hostStartIdx, hostEndIdx);

            urlObj = urlObj.substring(hostStartIdx, urlObj.length()); // in case no servicename is present it will be empty 

            c = address.indexOf(COLON);
            if (-1 == c) { //Only host is present
                host = address;
            } else //Host and port are present
            {
                int portStartIdx = c + 1;
                port = address.substring(portStartIdx, address.length());
                host = address.substring(0, c);
                int serviceStartIdx = urlObj.indexOf(FORWARD_SLASH,hostStartIdx);
            
                if(serviceStartIdx > 0)
                    serviceName = urlObj.substring(serviceStartIdx + 1);
            }

            if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current port is " + port + "Current host is " + host);
                }

            StringBuilder sb = NDTransactionManager.getContext().getBackendName();
            sb.setLength(0);
            String allNamingRules[] = backendCallNamingRules.get(NEO4J_CALL_OUT);
            sb.append(NEO4J_CALL_OUT);
            sb.append('_');
            if(null == allNamingRules || allNamingRules.length < 1) 
            {
                //Handle default case - Default is host only
                sb.append(host);
                return escapeHTMLForBackendNames(sb, host, port);
            }
           
            for(String rule : allNamingRules)
            {
                if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
           
                if(rule.equalsIgnoreCase("Host"))
                {
                    sb.append(host);
                    sb.append('_');
            
                }else if(rule.equalsIgnoreCase("Port"))
                {
                if (port != null)
                    sb.append(port+"_");
                }
                else if(rule.equalsIgnoreCase("URL"))
                {
                    sb.append(getOriginalURL(urlObj,null));
                    sb.append('_');
                }
                
            }
        
            sb.setLength(sb.length() - 1);
            backendName = escapeHTMLForBackendNames(sb, host, port);
            if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
        }catch(Exception e)
        {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "generateBackendNameForNeo4j"+urlObj, "Ignoring current HTTP Callout, due to exception coming.", e);
        }
        return backendName;
    }
 
    public static String generateBackendNameForNuDataEndPointAddress(String urlObj) 
    {
    String backendName = NUDATA_CALL_OUT_PREFIX;
    String host = "";
    String port = null;
    String url = "";
    String serviceName = "";
    String address = null;
    int c = -1;

        try 
        {
             int hostStartIdx = urlObj.indexOf(HTTP);
                if (-1 != hostStartIdx) {
                    // HTTPS present
                    if (urlObj.startsWith(HTTPS, hostStartIdx)) {
                        hostStartIdx += 8;
                    } else {
                        hostStartIdx += 7;
                    }
                } else {
                    hostStartIdx = 0;
                }
           
            
                int hostEndIdx = urlObj.indexOf(FORWARD_SLASH, hostStartIdx);
                if(-1 == hostEndIdx)
                hostEndIdx = urlObj.length();
                address = urlObj.substring(hostStartIdx, hostEndIdx);
                
                urlObj = urlObj.substring(hostStartIdx, urlObj.length()); // in case no servicename is present it will be empty                
               
                c = address.lastIndexOf(COLON,hostEndIdx);
                if (-1 == c) 
                { //Only host is present
                    host = address;
                } else //Host and port are present
                {
                    int portStartIdx = c + 1;
                    port = address.substring(portStartIdx, address.length());
                    host = address.substring(0, c);
                    int serviceStartIdx = urlObj.indexOf(FORWARD_SLASH,hostStartIdx);
                    if(serviceStartIdx > 0)
                    serviceName = urlObj.substring(serviceStartIdx + 1);
                }

            if (NDBackendMonitor.getBackendMonTraceLevel() > 1) 
            {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current port is " + port + "Current host is " + host);
            }

            StringBuilder sb = NDTransactionManager.getContext().getBackendName();
            sb.setLength(0);
            String allNamingRules[] = backendCallNamingRules.get(HTTP_CALL_OUT);
            sb.append(NUDATA_CALL_OUT_PREFIX);
            if(null == allNamingRules || allNamingRules.length < 1) 
            {
                //Handle default case - Default is host only
                sb.append(host);
                return escapeHTMLForBackendNames(sb, host, port);
            }
           
            for(String rule : allNamingRules)
            {
                if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
                if(rule.equalsIgnoreCase("Host"))
                {
                    sb.append(host);
                    sb.append('_');
               
                }else if(rule.equalsIgnoreCase("Port"))
                {
                if (port != null)
                    sb.append(port+"_");
                }
                else if(rule.equalsIgnoreCase("URL"))
                {
                    sb.append(getOriginalURL(urlObj, null));
                    sb.append('_');
                }
               
            }
        
            sb.setLength(sb.length() - 1);
            backendName = escapeHTMLForBackendNames(sb, host, port);
            if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
            }
            catch(Exception e)
            {
                if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
                    NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "generateBackendNameForNuDataEndPointAddress Callout url - "+urlObj, "Ignoring current HTTP Callout, due to exception coming.", e);
            }
            return backendName;
    }

    
    /**
     * Appends the host to the current backend name when no naming rules are configured.
     * @param host eg: localhost
     * @param port eg: -1, 8080
     * @return name
     */
    private static String getBackendName(String host, int port) {

        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getBackendName is called in case of backendCallNamingRules found null. Hence generating backend name based on host and port. host: " + host + " port: " + port);

        // The buffer is not cleared here: the host is appended to whatever the caller left, so
        // generateHttpBackendName(host, port) yields HTTP_h while callers that cleared the buffer
        // get the bare host.
        StringBuilder sb = NDTransactionManager.getContext().getBackendName();

        if(null == host)
            host = "Localhost";

        sb.append(host);

        String backendName = escapeHTMLForBackendNames(sb, host, port + STR_BLANK);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);

        return backendName;
    }

    /**
     * String-port twin of the method above; a null, blank or NA port leaves the context port
     * unchanged.
     */
    private static String getBackendName(String host, String port) {
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getBackendName is called in case of backendCallNamingRules found null. Hence generating backend name based on host and port. host: " + host + " port: " + port);
    
        StringBuilder sb = NDTransactionManager.getContext().getBackendName();
    
        if (null == host)
            host = "Localhost";
    
        sb.append(host);
    
        String backendName = escapeHTMLForBackendNames(sb, host, port);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
    
        return backendName;
    }
    
    /**
     * URI form of the URL variant, with the same rules and fallback; URI.getPort returns -1 and
     * URI.getHost can be null when the URI has no server-based authority, cases the Port and Host
     * rules turn into NA and Localhost.
     */
    public static String generateHttpBackendName(URI uriObj)
    {
        String host = null;
        int port = -1;
        String url = "";
        String query = "";
        if (uriObj != null)
        {
            url = uriObj.toString();
            host = uriObj.getHost();
            port = uriObj.getPort();
            query = uriObj.getQuery();
        }

        StringBuilder sb = NDTransactionManager.getContext().getBackendName();
        sb.setLength(0);

        String allNamingRules[] = backendCallNamingRules.get(HTTP_CALL_OUT);

        if(null == allNamingRules) {
            return getBackendName(host, port);
        }

        for(String rule : allNamingRules)
        {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);

            if(rule.equalsIgnoreCase("URL"))
        	{
			    sb.append(getOriginalURL(url,null));
			    sb.append('_');
			}
			else if(rule.equalsIgnoreCase("Host"))
        	{
                // The Host rule re-reads the URI, so a URI without a host still yields Localhost
                // here and in the stored context host.
                host = uriObj.getHost();
                if(null == host)
                    host = "Localhost";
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
			    sb.append(query);
			    sb.append('_');
			}
        }
        if (sb.length() == 0)
            return getBackendName(host, port);
        sb.setLength(sb.length() - 1);
        String backendName = escapeHTMLForBackendNames(sb, host, port + STR_BLANK);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
        return backendName;
    }
    
    /**
     * Same as the URI variant above, except that methodName reaches the IP-rule lookup of the URL
     * part and the Host rule reuses the host read at the start.
     */
    public static String generateHttpBackendName(URI uriObj, String methodName)
    {
        String host = null;
        int port = -1;
        String url = "";
        String query = "";
        if (uriObj != null)
        {
            url = uriObj.toString();
            host = uriObj.getHost();
            port = uriObj.getPort();
            query = uriObj.getQuery();
        }

        StringBuilder sb = NDTransactionManager.getContext().getBackendName();
        sb.setLength(0);

        String allNamingRules[] = backendCallNamingRules.get(HTTP_CALL_OUT);

        if(null == allNamingRules) {
            return getBackendName(host, port);
        }

        for(String rule : allNamingRules)
        {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);

            if(rule.equalsIgnoreCase("URL"))
        	{
			    sb.append(getOriginalURL(url,methodName));
			    sb.append('_');
			}
			else if(rule.equalsIgnoreCase("Host"))
        	{
                if(null == host)
                    host = "Localhost";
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
			    sb.append(query);
			    sb.append('_');
			}
        }
        if (sb.length() == 0)
            return getBackendName(host, port);
        sb.setLength(sb.length() - 1);
        String backendName = escapeHTMLForBackendNames(sb, host, port + STR_BLANK);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
        return backendName;
    }
    /**
     * Names RMI calls from string host, port and service name under the RMI rule key with no
     * prefix; rules Host,ServiceName with h and Svc give h_Svc. Without rules the name is the
     * host, or Localhost when it is null.
     */
    public static String generateRMIBackendName(String host, String port,String serviceName) {
        
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateHttpBackendName called for RMI. host =  " + host + " port = " + port + " servicename " + serviceName);

        StringBuilder sb = NDTransactionManager.getContext().getBackendName();
        sb.setLength(0);
        
        String allNamingRules[] = backendCallNamingRules.get(RMI_CALL_OUT);
        
        if(null == allNamingRules) {
            return getBackendName(host, port);
        }
        
        for(String rule : allNamingRules)
        {
            if(NDBackendMonitor.getBackendMonTraceLevel()> 1) 
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
        
            if(rule.equalsIgnoreCase("Host"))
            {
                sb.append(host);
                sb.append('_');
            
            }else if(rule.equalsIgnoreCase("Port"))
            {
                // The port is a String here, so a null port is left out of the name instead of
                // being written as NA.
                if(port != null) {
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
        
        String backendName = escapeHTMLForBackendNames(sb, host, port);
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1) 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
        
        return backendName;
    }
    
    
     
    /**
	 * This method is responsible for generating Backend name for apache Http
	 */
	public static String generateHttpBackendName(String url, String host, int port)
    {
		
        // For callers that already split url, host and port: parts follow the HTTP rules with no
        // prefix, and a Query token adds NA since no query is passed; Host,Port,Query with h and
        // -1 give h_NA_NA.
        StringBuilder sb = NDTransactionManager.getContext().getBackendName();
        sb.setLength(0);
       
        String allNamingRules[] = backendCallNamingRules.get(HTTP_CALL_OUT);
        
        if(null == allNamingRules) {
            return getBackendName(host, port);
        }
        for(String rule : allNamingRules)
        {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
            
            if(rule.equalsIgnoreCase("URL"))
            {
                sb.append(getOriginalURL(url,null));
                sb.append('_');
            }
            else if(rule.equalsIgnoreCase("Host"))
            {
                if(null == host)
                    host = "Localhost";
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
        if (sb.length() == 0)
            return getBackendName(host, port);
        sb.setLength(sb.length() - 1);
        String backendName = escapeHTMLForBackendNames(sb, host, port + STR_BLANK);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
        
        return backendName;
    }
    /**
	 * This method is responsible for generating Backend name for apache Http
	 */
	public static String generateHttpBackendName(String url, String host, int port,String methodName)
    {
		
        // Same as the three-argument form, except the method name reaches the IP-rule lookup of
        // the URL part.
        StringBuilder sb = NDTransactionManager.getContext().getBackendName();
        sb.setLength(0);
       
        String allNamingRules[] = backendCallNamingRules.get(HTTP_CALL_OUT);
        
        if(null == allNamingRules) {
            return getBackendName(host, port);
        }
        for(String rule : allNamingRules)
        {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
            
            if(rule.equalsIgnoreCase("URL"))
            {
                sb.append(getOriginalURL(url, methodName));
                sb.append('_');
            }
            else if(rule.equalsIgnoreCase("Host"))
            {
                if(null == host)
                    host = "Localhost";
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
        if (sb.length() == 0)
            return getBackendName(host, port);
        sb.setLength(sb.length() - 1);
        String backendName = escapeHTMLForBackendNames(sb, host, port + STR_BLANK);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
        
        return backendName;
    }
 	/**
	 * This method is responsible for generating Backend name for apache Http
	 */
	public static String generateApacheHttpBackendName(String host, int port,String URI,String query)
    {
		
        // Apache client variant taking the query separately; the parameter named URI is a String
        // path, and the Host rule appends host as given with no Localhost substitute.
        StringBuilder sb = NDTransactionManager.getContext().getBackendName();
        sb.setLength(0);
       
        String allNamingRules[] = backendCallNamingRules.get(HTTP_CALL_OUT);
        
        if(null == allNamingRules) {
            return getBackendName(host, port);
        }
        
        for(String rule : allNamingRules)
        {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
            
            if(rule.equalsIgnoreCase("URL"))
            {
                sb.append(getOriginalURL(URI,null));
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
                sb.append(query);
                sb.append('_');
            }
        }
        if (sb.length() == 0)
            return getBackendName(host, port);
        sb.setLength(sb.length() - 1);
        String backendName = escapeHTMLForBackendNames(sb, host, port + STR_BLANK);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
        
        return backendName;
    }
    
    /**
	 * This method is responsible for generating Backend name for apache Http
	 */
	public static String generateHttpBackendName(String host, int port)
    {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
          	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateHttpBackendName called for apache. host =  " + host + " port = " + port);
        
        
        // HTTP_ is written before the rule check, so the no-rule fallback through getBackendName,
        // which does not clear the buffer, returns HTTP_ plus the host. Rules Host,Port with h and
        // 8080 give HTTP_h_8080, and a port of 0 or less is left out.
        StringBuilder sb = NDTransactionManager.getContext().getBackendName();
        sb.setLength(0);
       
        String allNamingRules[] = backendCallNamingRules.get(HTTP_CALL_OUT);
        sb.append(HTTP_CALL_OUT);
        sb.append('_');
        if(null == allNamingRules) 
        {
           return getBackendName(host, port);
        }
        
        for(String rule : allNamingRules)
        {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
            
            if(rule.equalsIgnoreCase("Host"))
            {
                sb.append(host);
                sb.append('_');
                
            }
            else if(rule.equalsIgnoreCase("Port"))
            {
                if(port > 0) {
                  sb.append(port);
                  sb.append('_');
                }
            }
        }
        sb.setLength(sb.length() - 1);
        String backendName = escapeHTMLForBackendNames(sb, host, port + STR_BLANK);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
          	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
        return backendName;
    }
   /**
    * Socket counterpart of the method above under the SocketCallout key and prefix; host h, port
    * 9000 and no rules give SocketCallout_h.
    */
   public static String generateSocketBackendName(String host, int port)
    {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateHttpBackendName called for apache. host =  " + host + " port = " + port);
        
        
        StringBuilder sb = NDTransactionManager.getContext().getBackendName();
        sb.setLength(0);
       
        String allNamingRules[] = backendCallNamingRules.get(SOCKET_CALL_OUT);
        sb.append(SOCKET_CALL_OUT);
        sb.append('_');
        if(null == allNamingRules) 
           return getBackendName(host, port);
        
        for(String rule : allNamingRules)
        {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
            
            if(rule.equalsIgnoreCase("Host"))
            {
                sb.append(host);
                sb.append('_');
                
            }
            else if(rule.equalsIgnoreCase("Port"))
            {
                if(port > 0) {
                  sb.append(port);
                  sb.append('_');
                }
            }
        }
        sb.setLength(sb.length() - 1);
        String backendName = escapeHTMLForBackendNames(sb, host, port + STR_BLANK);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
        return backendName;
    }

    /**
     * Names Redis callouts REDIS_ plus parts; the default is REDIS_ plus the host, and Host,Port
     * with cache and 6379 give REDIS_cache_6379, a negative port becoming NA.
     */
    public static String generateRedisBackendName(String host, int port)
    {
        if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateRedisBackendName called for REDIS. host =  " + host + " port = " + port);
        
        StringBuilder sb = NDTransactionManager.getContext().getBackendName();
        sb.setLength(0);
        sb.append(REDIS_CALL_OUT_PREFIX);
       
        String allNamingRules[] = backendCallNamingRules.get(REDIS_CALL_OUT);
        String backendName = STR_BLANK;
        if(null == allNamingRules) 
        {
            sb.append(host);
            backendName = escapeHTMLForBackendNames(sb, host, port+STR_BLANK);//HOST
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
          		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
			return backendName;
        }
        for(String rule : allNamingRules)
        {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
            
            if(rule.equalsIgnoreCase("Host"))
            {
                sb.append(host);
                sb.append('_');
                
            }else if(rule.equalsIgnoreCase("Port"))
            {
                if (port < 0) 
                  sb.append("NA");
                else
                  sb.append(port);

                sb.append('_');
            }
            
        }
        sb.setLength(sb.length() - 1);
        backendName = escapeHTMLForBackendNames(sb, host, port+STR_BLANK);
	    if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
        return backendName;
    }
    
     /**
      * DynamoDB names use the DYNAMODB_ prefix but read the HTTP rules, of which only Host and
      * Port tokens apply here; rules Host,URL with h give DYNAMODB_h.
      */
     public static String generateDynamoBackendName(String host, int port)
    {
         if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateDynamoBackendName called for DynamoDB. host =  " + host + " port = " + port);
         }
         StringBuilder sb = NDTransactionManager.getContext().getBackendName();
         sb.setLength(0);
         sb.append(DYNAMO_CALL_OUT);
         sb.append("_");
         String allNamingRules[] = backendCallNamingRules.get(HTTP_CALL_OUT);
         String backendName = STR_BLANK;
            
         if(null == allNamingRules) {
            sb.append(host);
            backendName = escapeHTMLForBackendNames(sb, host, port+STR_BLANK);//HOST
	    if (NDBackendMonitor.getBackendMonTraceLevel() > 1) 
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
            return backendName;
         }
            
         for(String rule : allNamingRules) {

            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);

            if(rule.equalsIgnoreCase("Host")) {
               sb.append(host);
               sb.append('_');

            }else if(rule.equalsIgnoreCase("Port")) {
                    if (port < 0)
                      sb.append("NA");
                    else
                      sb.append(port);

                    sb.append('_');
            }
         }
         sb.setLength(sb.length() - 1);
         backendName = escapeHTMLForBackendNames(sb, host, port+STR_BLANK);
         if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
            return backendName;
      }

     /**
      * Names LDAP calls LDAP_ plus host, port and operation parts, where an operation token adds
      * methodName and a null host or negative port becomes NA. Any exception returns LDAP, logged
      * only when BCI error logging is above 1.
      */
     public static String generateLdapBackendName(String host, int port,String methodName)
     {
         try{
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateLdapBackendName called for LDAP. host =  " + host + " port = " + port + "methodName" + methodName);
               StringBuilder sb = NDTransactionManager.getContext().getBackendName();
               sb.setLength(0);
               sb.append(LDAP_CALL_OUT_PREFIX);
           
               String allNamingRules[] = backendCallNamingRules.get(LDAP_CALL_OUT);
               String backendName = STR_BLANK;
            if(null == allNamingRules) 
            {
                  sb.append(host);
                  backendName = escapeHTMLForBackendNames(sb, host, port+STR_BLANK);//HOST
                  if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
                     return backendName;
            }
            for(String rule : allNamingRules)
            {
               if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
            
               if(rule.equalsIgnoreCase("Host"))
               {
                   if(host == null)
                       sb.append("NA");
                   else
                   sb.append(host);

                   sb.append('_');

              }else if(rule.equalsIgnoreCase("Port"))
              {
                              if (port < 0) 
                                sb.append("NA");
                              else
                                sb.append(port);

                              sb.append('_');
              }
              else if(rule.equalsIgnoreCase("operation"))
              {
                  sb.append(methodName);
                  sb.append('_');
              }
            }
            sb.setLength(sb.length() - 1);
            backendName = escapeHTMLForBackendNames(sb, host, port+STR_BLANK);
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
            return backendName;
      }catch(Exception e){
         if(NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "generateLdapBackendName", "Exception in genrating LDAP backend Name", e);

         return LDAP_CALL_OUT;
      }
   }

    //this method is used to generate backend name for FTP
   public static String generateFtpBackendName(String url, String host, int port)
   {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateFtpBackendName called for FTP. host =  " + host + " port = " + port);
      }
      // FTP_ names with Host, Port (NA when negative) and URL parts; the URL part is taken through
      // getOriginalURL, whose scheme skip recognises only http and https.
      StringBuilder sb = NDTransactionManager.getContext().getBackendName();
      sb.setLength(0);
      sb.append(FTP_CALL_OUT_PREFIX);

      String allNamingRules[] = backendCallNamingRules.get(FTP_CALL_OUT);
      String backendName = STR_BLANK;
      if (null == allNamingRules) {
         sb.append(host);
         backendName = escapeHTMLForBackendNames(sb, host, port + STR_BLANK);//HOST
         if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
         return backendName;
      }
      for (String rule : allNamingRules) {
         if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);

         if (rule.equalsIgnoreCase("Host")) {
            sb.append(host);
            sb.append('_');
         } else if (rule.equalsIgnoreCase("Port")) {
            if (port < 0)
               sb.append("NA");
            else
               sb.append(port);

            sb.append('_');
         } else if (rule.equalsIgnoreCase("URL")) {
            sb.append(getOriginalURL(url,null));
            sb.append('_');
         }
      }
      sb.setLength(sb.length() - 1);
      backendName = escapeHTMLForBackendNames(sb, host, port + STR_BLANK);
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
         return backendName;
   }
    
        /**
         * Names RMI calls by host and int port using the HTTP rules with no prefix; a URL token
         * adds JRMI-Host-h-port-1099 for host h and port 1099, Query adds NA, and the Port part is
         * written as is, so -1 stays -1.
         */
        public static String generateRMIBackendName(String host, int port)
        {
         if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
                 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateHttpBackendName called for apache. host =  " + host + " port = " + port);


         StringBuilder sb = NDTransactionManager.getContext().getBackendName();
         sb.setLength(0);

         String allNamingRules[] = backendCallNamingRules.get(HTTP_CALL_OUT);

         if(null == allNamingRules) {
            return getBackendName(host, port);
         }

         for(String rule : allNamingRules)
         {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);
        
            if(rule.equalsIgnoreCase("URL"))
             {
                             sb.append("JRMI-Host-"+host +"-port-"+port);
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
            else if(rule.equalsIgnoreCase("Query"))
             {
                             sb.append("NA");
                             sb.append('_');
             }
         }
         if (sb.length() == 0)
             return getBackendName(host, port);
         sb.setLength(sb.length() - 1);
         String backendName = escapeHTMLForBackendNames(sb, host, port + STR_BLANK);
         if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
                 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
         return backendName;
        }
    	
    /**
	 * This method is responsible for generating Backend name for Non prep Oracle CallOut
	 */
	public static String generateNonPreparedBackendName(String host, String port)
    {
        // JDBC_ names for non-prepared statements: default JDBC_ plus host (Localhost when null),
        // rules Host and Port with a null port written as NA; db1 and 1521 with Host,Port give
        // JDBC_db1_1521.
        StringBuilder sb = NDTransactionManager.getContext().getBackendName();
        sb.setLength(0);
       
        String allNamingRules[] = backendCallNamingRules.get(JDBC_CALL_OUT);
        sb.append(JDBC_CALL_OUT_PREFIX);

        if(null == allNamingRules) //Handle default case - Default is host only
        {
            if(null == host)
                host = "Localhost";
            sb.append(host);
            return escapeHTMLForBackendNames(sb, host, port);			//HOST
        }
        for(String rule : allNamingRules)
        {
            if (NDSys.getBCITrace() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);

            if(rule.equalsIgnoreCase("Host"))
            {
                if(null == host)
                    host = "Localhost";
                sb.append(host);
                sb.append('_');
                
            }else if(rule.equalsIgnoreCase("Port"))
            {
                if (null == port) 
                  sb.append("NA");
                else
                  sb.append(port);
                  
                sb.append('_');
            }
        }
        sb.setLength(sb.length() - 1);
        String backendName = escapeHTMLForBackendNames(sb, host, port);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name for Non prepared Oracle : " + backendName);
      return backendName;
    }
    
	
    /**
	 * This method is responsible for Generating vector post-fix for DB Call-outs
	 */
	public static String generateVectorPOSTFIXForDBCallout(String allProperties[], Object sqlConnObj)
    {
    	// Expects allProperties as URL, host, port, product name, product version, driver name and
    	// driver version at indexes 0 to 6; index 2 is always read and the others only when their
    	// rule is configured. No prefix is added, so host db1, port 5432 and rules Host,Port give
    	// db1_5432.
    	StringBuilder sb = NDTransactionManager.getContext().getBackendName();
    	sb.setLength(0);
    	
        String allNamingRules[] = backendCallNamingRules.get(JDBC_CALL_OUT);
        String host = allProperties[1];
        // The port stays NA unless index 2 parses to a positive number; a null or non-numeric
        // value throws NumberFormatException, which is ignored.
        String port = "NA";
        try {
            int portNumber = Integer.parseInt(allProperties[2]);
            if(portNumber > 0 ) {
            	port = allProperties[2];
            }
        } 
        catch(NumberFormatException e) 
        {}
        
        // Without JDBC rules the cleared buffer gets only the host, e.g. db1.
        if(null == allNamingRules)
        {
            if(NDBackendMonitor.getBackendMonTraceLevel() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Since no rules defined from config file so returning from vector generation.");

            return getBackendName(host, port);
        }
        
        // Logs each non-null property; i counts only non-null entries, so after a null the logged
        // index differs from the array position.
        int i = 0;
        for(String prop : allProperties)
        {
           if(null != prop) 
           {
             if(NDBackendMonitor.getBackendMonTraceLevel() > 2)
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", " current property index [" + i + "] prop" + prop);

             i++;
           }
        }
        
        for(String rule : allNamingRules)
        {
            if (NDBackendMonitor.getBackendMonTraceLevel() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);

            if(rule.equalsIgnoreCase("URL"))
            {
            	sb.append(allProperties[0]);
            	sb.append('_');
            }
            else if(rule.equalsIgnoreCase("Host"))
            {
                sb.append(host);
                sb.append('_');
                
            }else if(rule.equalsIgnoreCase("Port"))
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
            	// getting user name
            	try
            	{
            		// The user name is read by reflection, public getMetaData() on the connection
            		// and then public getUserName() on its result, the same method names as
            		// java.sql Connection and DatabaseMetaData. A null or empty user name adds no
            		// part, and failures are only logged.
            		String usrname = "";
            		if(null != sqlConnObj) 
            		{
            			Method getMetaData = sqlConnObj.getClass().getMethod("getMetaData");
            			// setAccessible(true) suppresses the access check when invoking
            			// getMetaData.
            			getMetaData.setAccessible(true);
            			Object dbmdObj = getMetaData.invoke(sqlConnObj);
            			if(null != dbmdObj)
            			{
            				Method getUserName = dbmdObj.getClass().getMethod("getUserName");
            				usrname = (String)getUserName.invoke(dbmdObj);	
            			}
            			if(null != usrname && !usrname.isEmpty())
            			{
            				sb.append(usrname);
                 			sb.append('_');
            			}
            		} 
            		else 
            		{
            			if(NDSys.getBCITrace() > 1)
            				NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "generateVectorPOSTFIXForDBCallout", "Connection Object is null, not finding username.");
            		}
            		
            	}catch(Exception e)
            	{
            		if(NDSys.getEnableBCIErrorlog() > 0)
            			NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "generateVectorPOSTFIXForDBCallout", "Exception in getting username from connection obj", e);
            	}
            }
        }
        sb.setLength(sb.length() - 1);
        String backendName = escapeHTMLForBackendNames(sb, host, port);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
		  	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
        return backendName;
     }
    
    public static boolean isBackendMonitorEnabled()
    {
        return isBackendMonitorEnabled;
    }

  	/**
  	 * This method is responsible for Generating vector post-fix for Neo4j DB Call-outs
  	 */
  	public static String generateVectorPOSTFIXForNeo4jCallout(String allProperties[], Object sqlConnObj)
      {
      	// Neo4j twin of generateVectorPOSTFIXForDBCallout reading the NEO4J rules and the same
      	// seven-slot property layout; an unparsable port is logged only above trace level 3.
      	StringBuilder sb = NDTransactionManager.getContext().getBackendName();
    	sb.setLength(0);
    	
        String allNamingRules[] = backendCallNamingRules.get(NEO4J_CALL_OUT);  //NEO4J
        String host = allProperties[1];
        String port = "NA";
        try {
            int portNumber = Integer.parseInt(allProperties[2]);
            if(portNumber > 0 ) {
            	port = allProperties[2];
            }
          }catch(NumberFormatException nfe)
            {
              if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
                NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "generateVectorPOSTFIXForNeo4jCallout", "Exception occured.", nfe);
            }
        
        if(null == allNamingRules)
        {
          if(NDBackendMonitor.getBackendMonTraceLevel() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Since no rules defined from config file so returning from vector generation.");

            return getBackendName(host, port);
        }
        
        int i = 0;
        for(String prop : allProperties)
        {
           if(null != prop) 
           {
             if(NDBackendMonitor.getBackendMonTraceLevel() > 2)
               NDListener.logBCITrace(Server.TestRunIDValue, "", "", " current property index [" + i + "] prop" + prop);

             i++;
           }
        }
        
        for(String rule : allNamingRules)
        {
           if (NDBackendMonitor.getBackendMonTraceLevel() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current rule is " + rule);

            if(rule.equalsIgnoreCase("URL"))
            {
              sb.append(allProperties[0]);
              sb.append('_');
            }
            else if(rule.equalsIgnoreCase("Host"))
            {
                sb.append(host);
                sb.append('_');
                
            }else if(rule.equalsIgnoreCase("Port"))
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
            	// getting user name
            	try
            	{
            		String usrname = "";
            		if(null != sqlConnObj) 
            		{
            			Method getMetaData = sqlConnObj.getClass().getMethod("getMetaData");
            			Object dbmdObj = getMetaData.invoke(sqlConnObj);
            			if(null != dbmdObj)
            			{
            				Method getUserName = dbmdObj.getClass().getMethod("getUserName");
            				usrname = (String)getUserName.invoke(dbmdObj);	
            			}
            			if(null != usrname && !usrname.isEmpty())
            			{
            				sb.append(usrname);
                 			sb.append('_');
            			}
            		} 
            		else 
            		{
            			if(NDSys.getBCITrace() > 1)
            				NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "generateVectorPOSTFIXForNeo4jCallout", "Connection Object is null, not finding username.");
            		}
            		
            	}catch(Exception e)
            	{
            		if(NDSys.getEnableBCIErrorlog() > 0)
            			NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "generateVectorPOSTFIXForNeo4jCallout", "Exception in getting username from connection obj", e);
            	}
            }
        }
        
        sb.setLength(sb.length() - 1);
        String backendName = escapeHTMLForBackendNames(sb, host, port);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1)
		  	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning vector name : " + backendName);
        return backendName;
       }
    
    
    /**
     * Any positive value enables monitoring, zero or negative disables it; parseBackendPoints
     * reads the flag on each call.
     */
    public static void setBackendMonitorEnabled(int isBackendMonitor)
    {
        if(isBackendMonitor > 0)
            isBackendMonitorEnabled = true;
        else 
            isBackendMonitorEnabled = false;
    }
    

    /**
     * Replaces new lines and spaces in the backend name with '-' and stores host and port in the transaction context.
     * @param sb
     */
    public static String escapeHTMLForBackendNames(StringBuilder sb, String host, String port)
    {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDBackendManager | escapeHTMLForBackendNames | called escapeHTMLForBackendNames | host : " + host + " | port : " + port);

        // Only '\n' and ' ' become '-', edited in place, so HTTP_my host becomes HTTP_my-host;
        // every other character passes unchanged.
        int n = sb.length();
        for (int i = 0; i < n; i++)
        {
            char c = sb.charAt(i);
            switch (c)
            {
                case '\n':
                   sb.setCharAt(i, '-');
                   break;
                case ' ':
                   sb.setCharAt(i, '-');
                   break;
                default:
                   break;
            }
        }
        
        try 
        {
        	// The host is stored every time, null included, while the port is stored only when
        	// non-null, non-blank and not NA in any case; int callers pass -1 as "-1", which is
        	// stored. A non-numeric port throws, is logged above error level 1, and the host stays
        	// stored.
        	NDTransactionManager.getContext().setHost(host);
        	if(null != port && !port.trim().isEmpty() && !port.equalsIgnoreCase("NA"))
        		NDTransactionManager.getContext().setPort(Integer.parseInt(port));
		} 
        catch (Exception e) {
            if(NDSys.getEnableBCIErrorlog() > 1)
                NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "escapeHTMLForBackendNames", "Exception in setting host and port in transaction context", e);
		}
        // Returns a String copy; the buffer keeps the name until the next generator clears it.
        return sb.toString();
    }
        public static String generateActiveJmsBackendName(String url,String queue) 
        {
            String Host = "";

            String port = null;
              int host_startIdx = url.indexOf(FORWARD_SLASH);
              if (-1 != host_startIdx) 
              {
                      url = url.substring(host_startIdx+2);
              }
              int colonIdx = url.indexOf(COLON);
              if (-1 != colonIdx) 
              {
                  Host = url.substring(0, colonIdx);
                  port = url.substring(colonIdx + 1);

              }
            StringBuilder sb = NDTransactionManager.getContext().getBackendName();
            sb.setLength(0);
            String allNamingRules[] = backendCallNamingRules.get(JMS_CALL_OUT);
            sb.append(JMS_CALL_OUT_PREFIX);

        if (null == allNamingRules) { //Handle default case - Default is host only
            if (null == Host) {
                Host = "Localhost";
            }
            sb.append(Host);
            return escapeHTMLForBackendNames(sb, Host, port);			//HOST
        }
        for (String rule : allNamingRules) {
            if (NDSys.getBCITrace() > 0) {
                NDListener.logBCITrace(Server.TestRunIDValue, STR_BLANK, STR_BLANK, "Current rule is " + rule);
            }

            if (rule.equalsIgnoreCase("Host")) {
                if (null == Host) {
                    Host = "Localhost";
                }
                sb.append(Host);
                sb.append('_');

            } else if (rule.equalsIgnoreCase("Port")) {
                // A null port, meaning no ':' in the url, is written as NA, and a null queue as an
                // empty part.
                if (null == port) {
                    sb.append("NA");
                } else {
                    sb.append(port);
                }

                sb.append('_');
            }
            else if (rule.equalsIgnoreCase("QueueName")) {
                if (null == queue) {
                    queue = STR_BLANK;
                }
                sb.append(queue);

                sb.append('_');
            }
        }
        sb.setLength(sb.length() - 1);
         String backendName = escapeHTMLForBackendNames(sb, Host, port);
        if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, STR_BLANK, STR_BLANK, "Returning vector name : " + backendName);
        }

        return backendName;
    }
      
        /**
         * Turns a path into a backend URL part through NDIPRuleExecutor: with pattern-based naming
         * on, the path is matched to an id that maps back to a stored URL, -1 giving Others;
         * otherwise the rule executor returns the name. Any exception returns the path unchanged.
         */
        public static String executeIpRuleAndGetName(String url, String params, String methodName) {
        try {
            if (NDIPRuleExecutor.isPatternBasedNamingOn) {
                int id = NDIPRuleExecutor.getPatternBasedBTObj().getBTIDFromURL(url, params, methodName);
                return id == -1 ? "Others" : NDIPRuleExecutor.getUrlFromMap(id);
            } else
                return NDIPRuleExecutor.executeRulesAndReturnIPName(url, params, methodName, null);
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDBackendManager", "executeIpRuleAndGetName", "Exception occurred while handling url from map", e);
            }
            return url;
        }
    }
 
}
