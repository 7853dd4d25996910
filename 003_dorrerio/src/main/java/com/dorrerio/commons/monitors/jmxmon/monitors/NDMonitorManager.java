/*
 * Keeps one process-wide registry of MBean monitors. It opens a server handle, which is the local
 * platform MBean server, a remote JMX connection, or a WebSphere admin service reached by
 * reflection. It turns start messages into Monitor objects and runnable tasks keyed by record id,
 * and runs the enabled tasks to fill a report. parseStartMonitorMsg hands each task whatever
 * server object is current, so createMBeanServer or createMBeanWebSphereServer must run before it.
 * init must set the logger before any method that logs. resetMonitoringData closes the connector,
 * clears the maps and drops the singleton, so the next getInstance builds a fresh manager.
 */
package com.dorrerio.commons.monitors.jmxmon.monitors;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor;
import com.dorrerio.commons.monitors.jmxmon.model.MonitorDTO;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class NDMonitorManager {

	/**
	 * Created lazily by getInstance and set back to null by resetMonitoringData.
	 */
	private static NDMonitorManager _instance = null;
	/**
	 * Given to every NDMbeanMonitor task at creation. While it is null, executeMBeanMonitors runs
	 * nothing, including WebSphere tasks.
	 */
	private MBeanServerConnection mbeanServer = null;
	/**
	 * Kept so that the next createJMXConnection or resetMonitoringData can close the remote
	 * connection.
	 */
	private JMXConnector jmxConnector;
  /**
   * Held as Object and filled only through reflection, so no WebSphere type appears in this class.
   */
  private Object webSphereMBeanServer = null;
  
	
  
  public Object getWebSphereMBeanServer()
	{
		return webSphereMBeanServer;
	}
	public void setWebSphereMBeanServer(Object webSphereMBeanServer)
	{
		this.webSphereMBeanServer = webSphereMBeanServer;
	}
	/**
	 * Read by createJMXConnection; credentials are sent only when both user and password are
	 * non-null.
	 */
	public String jmx_url = null;
	public String jmx_user = null;
	public String jmx_password = null;
	public boolean enableSecureJMXConnection = false;

	/**
	 * Parsed monitor definitions keyed by record id; a repeated start request for the same id
	 * overwrites the entry.
	 */
	public ConcurrentHashMap<Integer, Monitor> monitorsObjMap;
	/**
	 * Tasks keyed by the same record id as monitorsObjMap. executeMBeanMonitors iterates this map,
	 * and stopMbeanMonitor removes entries only from here.
	 */
	public ConcurrentHashMap<Integer, NDAbstractMonitor> monitorTasksMap;
	public ConcurrentHashMap<String, Integer> vectorToIDMap;

	protected MonitorLogger logger;

	// Class names treated as wrapper types; shared with every monitor created here.
	public HashSet<String> wrapperClassSet = new HashSet<String>(10);

	/**
	 * Passed to sendMonitor on every run; both prefixes stay "NA" until init supplies values.
	 */
	public String vectorPrefix = "NA";
	public String vectorPrefixID = "NA";

	/**
	 * Numeric character references that escapeHTMLForBackend substitutes for the matching raw
	 * characters.
	 */
	public static final String ENCODED_VAL_COMMA = "&#044;";
	public static final String ENCODED_VAL_NEW_LINE = "&#010;";
	public static final String ENCODED_VAL_SINGLE_QUOTE = "&#039;";
	public static final String ENCODED_VAL_DOUBLE_QUOTE = "&#034;";
	public static final String ENCODED_VAL_BACKSLASH = "&#092;";
	public static final String ENCODED_VAL_PIPE_SYMBOL = "&#124;";
	public static final String ENCODED_VAL_DOT_SYMBOL = "&#46;";
	public static final String ENCODED_VAL_COLON_SYMBOL = "&#58;";
	public static final String ENCODED_VAL_CARRIAGE_RETURN = "&#011;";
	public static final String ENCODED_VAL_TO_SPACE = " ";

	/**
	 * Private, so instances come only from getInstance; each map starts with room for 100 entries.
	 */
	private NDMonitorManager() {
		monitorsObjMap = new ConcurrentHashMap<Integer, Monitor>(100);
		monitorTasksMap = new ConcurrentHashMap<Integer, NDAbstractMonitor>(100);
		vectorToIDMap = new ConcurrentHashMap<String, Integer>(100);
		// HashSet lookups are exact, so both capitalisations are listed as separate entries.
		wrapperClassSet.add("java.lang.Double");
		wrapperClassSet.add("java.lang.double");
		wrapperClassSet.add("java.lang.Integer");
		wrapperClassSet.add("java.lang.integer");
		wrapperClassSet.add("java.lang.Long");
		wrapperClassSet.add("java.lang.long");
		wrapperClassSet.add("java.lang.Object");
	}

	/**
	 * Synchronized so that two first callers cannot each build an instance. After a reset, this
	 * returns a new manager with default prefixes and no logger until init runs again.
	 */
	public static synchronized NDMonitorManager getInstance() {
		if (_instance == null)
			_instance = new NDMonitorManager();
		return _instance;
	}
	/**
	 * Afterwards this object's maps are null and the singleton is gone, so callers must fetch a
	 * new manager through getInstance. The JMX settings and vectorToIDMap are left as they are.
	 */
	public void resetMonitoringData() {
		try {
  		if(null != jmxConnector || null != mbeanServer) {
  		  if (null != jmxConnector)
  		    jmxConnector.close();
  			mbeanServer = null;
  			webSphereMBeanServer = null;
  		}
		} catch (Exception e){
			// A failure in close is logged here, and the map clearing below still runs.
			logger.error("NDMonitorManager", "resetMonitoringData","Exception in resetMonitoringData function :", e);
		}

		if (null != monitorsObjMap) {
			monitorsObjMap.clear();
			monitorsObjMap = null;
		}

		if(null != monitorTasksMap){
			monitorTasksMap.clear();
			monitorTasksMap = null;
		}
		_instance = null;
		logger.logMbeanTrace("NDMonitorManager", "NDMonitorManager ","resetMonitoringData : Reset of all Monitor Data is done sucessfully" + mbeanServer);
	}

	/**
	 * Must be called before any method that logs, because logger starts out null.
	 */
	public void init(String vectorPrefixID, String vectorPrefix, MonitorLogger logger) {
		this.logger = logger;
		this.vectorPrefixID = vectorPrefixID;
		this.vectorPrefix = vectorPrefix;
	}

	/**
	 * @return the jMX_URL
	 */
	public String getJmxUrl() {
		return jmx_url;
	}

	/**
	 * @param jMX_URL the jMX_URL to set
	 */
	public void setJmxUrl(String jMX_URL) {
		jmx_url = jMX_URL;
	}

	/**
	 * @return the jMX_USER
	 */
	public String getJmxUser() {
		return jmx_user;
	}

	/**
	 * @param jMX_USER the jMX_USER to set
	 */
	public void setJmxUser(String jMX_USER) {
		jmx_user = jMX_USER;
	}

	/**
	 * @return the jMX_PASSWORD
	 */
	public String getJmxPassword() {
		return jmx_password;
	}

	/**
	 * @param jMX_PASSWORD the jMX_PASSWORD to set
	 */
	public void setJmxPassword(String jMX_PASSWORD) {
		jmx_password = jMX_PASSWORD;
	}

	/**
	 * @return the server
	 */
	public MBeanServerConnection getServer() {
		return mbeanServer;
	}

	/**
	 * Runs only when no admin service is held yet or isRuntime forces a refresh. Any exception is
	 * logged and leaves webSphereMBeanServer null, and parseStartMonitorMsg then creates no task
	 * for server type 1.
	 */
	public void createMBeanWebSphereServer(boolean enableSecureJmx, MonitorLogger logger, boolean isRuntime, ClassLoader adminSerivceFactoryClassLoader){
	  try {
	    if(null == webSphereMBeanServer || isRuntime) {
	      // Passing false loads the class through the given loader without running its static
	      // initialisers until getAdminService is invoked.
	      Class<?> adminServiceFactoryClass = Class.forName("com.ibm.websphere.management.AdminServiceFactory",false,adminSerivceFactoryClassLoader);
	          if(null != adminServiceFactoryClass) {
	            logger.logMbeanTrace("NDMonitorManager", "NDMonitorManager ","createMBeanWebServer : class found , Invoking getAdminService()");
	            Method getAdminService = adminServiceFactoryClass.getDeclaredMethod("getAdminService");
	            getAdminService.setAccessible(true);
	            // getAdminService is static, so the receiver passed to invoke is ignored.
	            webSphereMBeanServer = getAdminService.invoke(adminServiceFactoryClass);
	          } else {
	            logger.logMbeanError("NDMonitorManager", "createMBeanWebServer","adminServiceFactory is null  "+ adminServiceFactoryClass);
            }
		    
	    }
	  } catch(Exception e) {
	    logger.error("NDMonitorManager", "createMBeanWebServer","Exception in createMBeanWebServer function :", e);
	    webSphereMBeanServer = null;
	  }
	}
	
	/**
	 * Skipped when a server already exists, unless isRuntime is true. On the secure path, a null
	 * jmx_url raises MonitorParseException and leaves mbeanServer null, so nothing runs. An
	 * unreachable but non-null URL falls back to the local platform server.
	 */
	public void createMBeanServer(boolean enableSecureJmx, MonitorLogger logger, boolean isRuntime) {

		try {
			if (null == mbeanServer || isRuntime == true) {
				if (enableSecureJmx) {
					try {
						mbeanServer = createJMXConnection(logger);
						logger.logMbeanTrace("NDMonitorManager", "NDMonitorManager ","createJMXConnection : Configuration used to make NDMonitorManager object" + mbeanServer);
					} catch (MonitorParseException e) {
						logger.error("NDMonitorManager", "NDMonitorManager:setServer ","MonitorParserException in creating MbeanServerConnection :", e);
						mbeanServer = null;
					} catch (Exception e) {
						logger.error("NDMonitorManager", "NDMonitorManager:setServer","Exception in creating MbeanServerConnection :", e);

						mbeanServer = ManagementFactory.getPlatformMBeanServer();
					}
				} else {
					mbeanServer = ManagementFactory.getPlatformMBeanServer();
					logger.logMbeanTrace("NDMonitorManager", "NDMonitorManager ","setServer : Default way to create MbeanServer is used : Server Instance created" + mbeanServer);
				}
			}
		} 
		catch (Exception e) {
			logger.error("NDMonitorManager", "createJMXConnection","Exception in createJMXConnection function :", e);
	
			mbeanServer = null;
		}
	}

	/**
	 * Connection failures are thrown to the caller; a null jmx_url reaches the caller as a
	 * MonitorParseException.
	 */
	public MBeanServerConnection createJMXConnection(MonitorLogger logger) throws MalformedURLException, IOException, MonitorParseException {
	  logger.logMbeanTrace("NDMonitorManager", "createJMXConnection", "called this method");
	  
	  try {
	   
  		if (jmx_url == null) {
  			throw new MonitorParseException("JMX url pass for Jmx secure connection is null");
  		}
  		
  		String urlForJMX = jmx_url;
  		logger.logMbeanTrace("NDMonitorManager", "createJMXConnection", "url" + urlForJMX);
  		
  		Map<String, String[]> environment = null;
  		// Credentials go under the standard "jmx.remote.credentials" environment key as a {user,
  		// password} array; with no credentials the environment map stays null.
  		if (jmx_user != null && jmx_password != null) {
  			String[] credentials = new String[2];
  			credentials[0] = jmx_user;
  			credentials[1] = jmx_password;
  			environment = new HashMap<String, String[]>();
  			environment.put("jmx.remote.credentials", credentials);
  		}
  
  		// The old connector is closed before reconnecting. A close failure is only logged and does
  		// not stop the new connection.
  		if (null != jmxConnector) {
  			try {
  				jmxConnector.close();
  				logger.logMbeanTrace("NDMonitorManager", "createJMXConnection", " Closing previous jmxConnector Object");
  			} catch(Exception e){
  			  logger.error("NDMonitorManager", "createJMXConnection", "Exception in closing connection :", e);
  			}
  		}
  		
      try  {
    			JMXServiceURL serviceURL  = new JMXServiceURL(urlForJMX);
    			// connect both creates and opens the connector, and the connector is kept in the
    			// field before the connection is taken from it.
    			jmxConnector = JMXConnectorFactory.connect(serviceURL, environment);
    			
    			logger.logMbeanTrace("NDMonitorManager", "createJMXConnection", " jmxConnector ,value " + jmxConnector );
    			
    			return jmxConnector.getMBeanServerConnection();
      } catch(Exception e) { 
        logger.error("NDMonitorManager", "createJMXConnection", "In EXCEPTION", e );
        // Rethrown with its original type. The outer catch logs it a second time and rethrows it
        // again.
        throw e;
      }
	  } catch(Exception e) {
	    logger.error("NDMonitorManager", "createJMXConnection", "Exception in createJMXConnection function :", e );
      throw e;
	  }
	}

	public ConcurrentHashMap<Integer, Monitor> getMonitorsObjMap() {
		return monitorsObjMap;
	}

	public ConcurrentHashMap<Integer, NDAbstractMonitor> getMbeanMonitors() {
		return monitorTasksMap;

	}

	/**
	 * Removes only the task, so the Monitor stays in monitorsObjMap. Returns false for an unknown
	 * id or on any exception.
	 */
	public boolean stopMbeanMonitor(int monRecordId) {
		try {
			logger.logMbeanDebug("NDMbeanMonitor", "stopMbeanMonitor", " Going to search in map" + monitorTasksMap.toString());
			if (monitorTasksMap.containsKey(monRecordId) == false) {
				return false;
			} else {
				NDAbstractMonitor mobj = monitorTasksMap.get(monRecordId);
				monitorTasksMap.remove((Integer.valueOf(monRecordId)));
				logger.logAlways("NDMbeanMonitor", "stopMbeanMonitor", "Stopped monitor with mon name  " + mobj.getMonitorObj().getMonitorName() + " and Record Id " + monRecordId);
				return true;
			}
		} catch (Exception e) {
			logger.error("NDMbeanMonitor", "stopMbeanMonitor", "Exception in end Monitor request :", e);
		}
		return false;
	}

	// Execute all monitors and prepare a report buffer for them
	public void executeMBeanMonitors(StringBuilder reportBuffer) 
	{
	  // Returning here skips setLength(0), so reportBuffer keeps whatever the caller left in it.
	  if(mbeanServer == null)
	    return ;

		try {
			reportBuffer.setLength(0);
			if (monitorTasksMap.size() > 0) {
				// A ConcurrentHashMap iterator is weakly consistent: tasks added or stopped during
				// the loop may or may not be visited, and no ConcurrentModificationException is
				// thrown.
				Iterator<Map.Entry<Integer, NDAbstractMonitor>> itr = monitorTasksMap.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry<Integer, NDAbstractMonitor> entry = itr.next();
					Monitor monitor = entry.getValue().getMonitorObj();
					NDAbstractMonitor ndmonitor=entry.getValue();
					// A null or disabled monitor is skipped, and the task stays in the map.
					if (null != monitor && monitor.getIsEnabled()) {
					  logger.logMbeanDebug("NDMonitorManager", "executeMBeanMonitors", " MON NAME:" + monitor.getMonitorName());
						NDAbstractMonitor ndMonitor = entry.getValue();
						boolean isSuccess = false;
						String vecString = null;

						try
						{
						  long start = System.currentTimeMillis();
						  // sendMonitor runs only when call returns true; a
						  // MonitorExecutionException leaves isSuccess false.
						  isSuccess = ndMonitor.call();
	          // Elapsed milliseconds are logged only when above 1, so runs of 0 or 1 ms stay
	          // silent.
	          int value = (int)((System.currentTimeMillis() - start));
	          if(value > 1)
	            logger.logMbeanDebug("NDMonitorManager", "executeMBeanMonitors", " Process Monitor  processing Time - " + value);
	          
						} catch (MonitorExecutionException ex)
						{
						  // Logs only while the task's flag is set and then clears it, so repeated
						  // failures of that monitor stay quiet until the flag is set again.
						  if(ndmonitor.islogslogged()){
						  logger.logMbeanError("NDMonitorManager", "executeMBeanMonitors"," Exception in process Monitor API for "+ndMonitor.getMonitorObj().getMonitorName()+ex.getMessage());
						  ndmonitor.setlogslogged(false);}
						}
						if (isSuccess)
						{
						  try
              {
                long start = System.currentTimeMillis();
                vecString = ndMonitor.sendMonitor(vectorPrefixID, vectorPrefix);
                int value = (int)(System.currentTimeMillis() - start);
                if(value > 1)
                  logger.logMbeanDebug("NDMonitorManager", "executeMBeanMonitors", " Sendmonitor processing Time - " + value);

             } catch (MonitorExecutionException e)
             {
        		 if(ndmonitor.islogslogged()){
               logger.error("NDMonitorManager", "executeMBeanMonitors", " Exception in send Monitor API for monitor  " + ndMonitor.getMonitorObj().getMonitorName(), e);
               ndmonitor.setlogslogged(false);}
             }
             // Outputs are concatenated with no separator added here, and a null output adds
             // nothing.
             if (null != vecString)
             {
               reportBuffer.append(vecString);
             }
            }
					}
				}
			}
		} catch (Exception e)
		{
      // Any other exception ends the whole loop, and output appended so far stays in the buffer.
      logger.error("NDMonitorManager", "executeMBeanMonitors", " Exception in executeMBeanMonitors for monitor  ", e);
		}
	}

	/**
	 * Non-static inner class, so it is constructed from manager instance methods. Its message
	 * lives in its own field and is returned by getMessage; it is never passed to Exception.
	 */
	public class MonitorParseException extends Exception {
		private static final long serialVersionUID = 1L;
		String message;

		/**
		 * Leaves message null, so getMessage returns null.
		 */
		public MonitorParseException() {
			super();
		}

		public MonitorParseException(String msg) {
			message = msg;
		}
		
		@Override
		public String getMessage() {
			return message;
		}
	}

	/**
	 * Expects segments separated by ';' such as "RECORD_ID=7;MON_NAME=heap;CONFIG=<url-encoded XML
	 * or JSON>", each matched by substring. CONFIG is handled when it is reached, so RECORD_ID
	 * must come before it. Otherwise Integer.parseInt(null) throws and the whole call fails. Every
	 * failure reaches the caller as the same generic MonitorParseException.
	 */
	public String parseStartMonitorMsg(String clientmsg) throws MonitorParseException {

		try {
			// Empty or "NA" input returns a message instead of throwing.
			if (null == clientmsg || "".equals(clientmsg) || "NA".equals(clientmsg)) {
				return "Incomplete configuration found ";
			}

			monitorsObjMap = getMonitorsObjMap();
			monitorTasksMap = getMbeanMonitors();
			String args[] = clientmsg.split(";");
			String targetFields[] = null;
			String monRecordId = null;
			String mon_Name = null;
			for (int i = 0; i < args.length; i++) {
				String keyValue = args[i].toString();
				if (keyValue.indexOf("MON_NAME") != -1) {
					// Only the part between the first and second '=' is kept, and a segment
					// without '=' throws ArrayIndexOutOfBoundsException into the outer catch.
					targetFields = keyValue.split("=");
					mon_Name = targetFields[1];
				}

				if (keyValue.indexOf("RECORD_ID") != -1) {
					targetFields = keyValue.split("=");
					monRecordId = targetFields[1];
				}
				
				if (keyValue.indexOf("CONFIG") != -1) {
				  Monitor mObj = null;
					targetFields = keyValue.split("=");
					String xmlData = targetFields[1];
					// The one-argument decode uses the platform default charset and turns '+' into
					// a space.
					String monitorConfig = URLDecoder.decode(xmlData);					

					if (null == monitorConfig || "".equals(monitorConfig)) {
						throw new MonitorParseException("After decoding , xml data is found null");
					}
					
					StringReader reader = new StringReader(monitorConfig);
					try {
					  // JAXB is looked up by reflection; Gson is the fallback when it is unavailable or fails
					  try {
  						// JAXBContext is located by name, so a runtime without javax.xml.bind
  						// throws here and parsing moves to the Gson branch.
  						Class<?> jaxbContextClass = Class.forName("javax.xml.bind.JAXBContext");
  						// newInstance(Class...) is found with Class[].class, and the class array
  						// is wrapped in Object[] so reflection passes it as the single varargs
  						// parameter.
  						Method newInstance = jaxbContextClass.getDeclaredMethod("newInstance", new Class[]{Class[].class});
  						Object context = newInstance.invoke(null, new Object[]{new Class[]{Monitor.class}});
  						
  						Method createUnmarshaller = context.getClass().getDeclaredMethod("createUnmarshaller");
  						Object unmarshallerObj = createUnmarshaller.invoke(context);
  						try {
    						// getDeclaredMethod sees only methods declared on that exact class, so
    						// unmarshal is tried on the superclass first and then on the class
    						// itself.
    						Method unmarshal = unmarshallerObj.getClass().getSuperclass().getDeclaredMethod("unmarshal", Reader.class);
    						mObj = (Monitor) unmarshal.invoke(unmarshallerObj, reader);
  						} catch(Exception ex) {
  						  Method unmarshal = unmarshallerObj.getClass().getDeclaredMethod("unmarshal", Reader.class);
    						mObj = (Monitor) unmarshal.invoke(unmarshallerObj, reader);
  						}
					  } catch(Exception e) {
					    logger.error("NDMonitorManager", "parseStartMonitorMsg", "Exception occured while using JAXBContext,Now trying to use Gson library to parse file content.", e);
					    try {
			            Gson gson = new Gson();
			            MonitorDTO mDTO = gson.fromJson(monitorConfig, MonitorDTO.class);
			            mObj = mDTO.getMonitor();
					    } catch(Exception e1) {
					      logger.error("NDMonitorManager", "parseStartMonitorMsg", "Not able to parse Json file content due to some error.", e1);
					      throw new MonitorParseException("Exception occured in Json parsing...");
					    }
					  } catch(Error er) {
					    logger.logMbeanError("NDMonitorManager", "parseStartMonitorMsg", "Some ERROR occured while using JAXBContext,Now trying to use Gson library to parse file content." + er);
					    try {
					      Gson gson = new Gson();
                MonitorDTO mDTO = gson.fromJson(monitorConfig, MonitorDTO.class);
                mObj = mDTO.getMonitor();
					    } catch (Exception ex) {
					      logger.error("NDMonitorManager", "parseStartMonitorMsg", "Not able to parse file content due to some error.", ex);
					      throw new MonitorParseException("Exception occured in Json parsing...");
					    }
					  }
						// An unparsable or missing RECORD_ID throws NumberFormatException, which
						// the catch below turns into a MonitorParseException.
						int recordId = Integer.parseInt(monRecordId);
						mObj.setMonitorId(recordId);
						mObj.setMonitorName(mon_Name);

						logger.logAlways("NDMonitorManager", "parseStartMonitor", "Requested Monitor :" + mObj.getMonitorName() + "Record ID:" + mObj.getMonitorId());
						if (monitorsObjMap.containsKey(recordId) == true) {
              logger.logMbeanTrace("NDMonitorManager", "parseStartMonitor", "Again request came for same monitor hence replacing its previous entry");
						}
						// Stored even when no task is created below, so a type-1 monitor without
						// an admin service is recorded but never runs.
						monitorsObjMap.put(recordId, mObj);
						
						// Server type 1 selects the WebSphere task; any other value gets an
						// NDMbeanMonitor bound to the current mbeanServer. Both kinds share
						// wrapperClassSet.
						if(1 == mObj.getMbeanServerType()) {
						  if(null != webSphereMBeanServer) {
  							NDWebSpherembeanMonitor ndMonitor = new NDWebSpherembeanMonitor(webSphereMBeanServer, logger, wrapperClassSet);
  							ndMonitor.setMonitorObj(mObj);
  							monitorTasksMap.put(recordId, ndMonitor);
						  } else {
						    logger.logMbeanError("NDMonitorManager", "executeMBeanMonitors", " Server is null for monitor name " + mObj.getMonitorName());
						  }
						} else {
  						NDMbeanMonitor ndMonitor = new NDMbeanMonitor(mbeanServer, logger, wrapperClassSet);
  						ndMonitor.setMonitorObj(mObj);
  						monitorTasksMap.put(recordId, ndMonitor);
						}
					} catch (Exception e) {
						logger.error("NDMonitorManager", "parseStartMonitorMsg", "Exception in Creating Monitor Obj from xml", e);
						// Inner failures, including the Gson MonitorParseException, are rewrapped
						// here and then wrapped again by the outer catch.
						throw new MonitorParseException("Exception in Creating Monitor Obj from xml," );
					}
				}
				// The following fields are accepted but not used
				if (keyValue.indexOf("MON_GDF") != -1) {
				}

				if (keyValue.indexOf("MON_PGM_NAME") != -1) {
				}

				if (keyValue.indexOf("MON_PGM_ARGS") != -1) {
				}

				if (keyValue.indexOf("MON_OPTION") != -1) {
				}

				if (keyValue.indexOf("MON_ACCESS") != -1) {
				}

				if (keyValue.indexOf("MON_REMOTE_IP") != -1) {
				}
			}

			// mon_Name is null when no MON_NAME segment appeared, giving "Monitor null parsed
			// sucessfully".
			return "Monitor " + mon_Name + " parsed sucessfully";
		} 
		catch (Exception e) {
			logger.error("NDMonitorManager", "parseStartMonitorMsg", "Exception occur in parsing cm_init_monitor", e);
			throw new MonitorParseException("Exception occur in parsing cm_init_monitor");
		}
	}
	
	/**
	 * Each listed character becomes a numeric entity; for example "a.b:c" becomes "a&#46;b&#58;c".
	 * A null msgData throws on length.
	 */
	public static String escapeHTMLForBackend(String msgData)
  {
    StringBuilder sb = new StringBuilder();
    sb.setLength(0);
    int n = msgData.length();
    for (int i = 0; i < n; i++)
    {
      char c = msgData.charAt(i);
      // Characters not listed, including '&', '<' and '\r', are copied unchanged.
      switch(c)
      {
       case '\'': sb.append(NDMonitorManager.ENCODED_VAL_SINGLE_QUOTE); // "&#039;"
                  break;
       case '"': sb.append(NDMonitorManager.ENCODED_VAL_DOUBLE_QUOTE); // "&#034;"
                 break;
       case '.': sb.append(NDMonitorManager.ENCODED_VAL_DOT_SYMBOL); // "&#46;"
                 break;
       case ':': sb.append(NDMonitorManager.ENCODED_VAL_COLON_SYMBOL); // "&#58;"
                 break;
       case '|': sb.append(NDMonitorManager.ENCODED_VAL_PIPE_SYMBOL); // "&#124;"
                 break;
       case '\\': sb.append(NDMonitorManager.ENCODED_VAL_BACKSLASH); // "&#092;"
                  break;
       case ',': sb.append(NDMonitorManager.ENCODED_VAL_COMMA);  // "&#044;"
                 break;
       case '\n': sb.append(NDMonitorManager.ENCODED_VAL_NEW_LINE);  // "&#010;"
                  break;
       default: sb.append(c);
                break;  
      }
    }
    return sb.toString();
  }

}
