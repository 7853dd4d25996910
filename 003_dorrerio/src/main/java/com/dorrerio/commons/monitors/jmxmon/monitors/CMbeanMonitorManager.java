/*
 * Turns a start-monitor request string into a configured CMBeanMonitor that is bound to the
 * current MBean server connection. A caller supplies the logger through init and the connection
 * through setServer, then calls parseStartMonitorMsg. That method splits the request into entries,
 * URL-decodes the configuration and unmarshals it with JAXB, or else with Gson. It then names the
 * Monitor and builds the CMBeanMonitor that getCMBeanMonitorObj returns. closeConnection only
 * drops the held connection reference.
 */
package com.dorrerio.commons.monitors.jmxmon.monitors;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor;
import com.dorrerio.commons.monitors.jmxmon.model.MonitorDTO;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServerConnection;

public class CMbeanMonitorManager {
	
	private MBeanServerConnection mbeanServer = null;
	public boolean enableSecureJMXConnection = false;
	
	protected MonitorLogger logger;
	public ConcurrentHashMap<String, Integer> vectorToIDMap;
	/**
	 * Class names handed to each CMBeanMonitor built here; the constructor fills it with seven
	 * entries, in capitalised and lower-case spellings.
	 */
	public HashSet<String> wrapperClassSet = new HashSet<String>(10);
	public String className = "CMbeanMonitorManager";
	/**
	 * Null until parseStartMonitorMsg builds one; each parsed CONFIG entry replaces it.
	 */
	private CMBeanMonitor cMbeanMonitorObj = null;
	
	public CMbeanMonitorManager ()
	{
		vectorToIDMap = new ConcurrentHashMap<String, Integer>(100);
		wrapperClassSet.add("java.lang.Double");
		wrapperClassSet.add("java.lang.double");
		wrapperClassSet.add("java.lang.Integer");
		wrapperClassSet.add("java.lang.integer");
		wrapperClassSet.add("java.lang.Long");
		wrapperClassSet.add("java.lang.long");
		wrapperClassSet.add("java.lang.Object");
	}
	
	/**
	 * Drops the reference to the MBean server connection.
	 */
	public void closeConnection()
	{
		if(null != mbeanServer)
		{
			try
			{
				mbeanServer = null;
			}
			catch(Exception e)
			{
				logger.error(className,"resetMonitoringData","Exception in resetting mbeanServer to null :",e);
	}
		}
		logger.logMbeanDebug(className,"resetMonitoringData","mbeanServer is reset to null: mbeanServer = " + mbeanServer);
	}
	
	
	
	/**
	 * Must run before closeConnection or parseStartMonitorMsg, since both log through this logger.
	 */
	public void init (MonitorLogger logger)
	{
		this.logger = logger;
	}
	public CMBeanMonitor getCMBeanMonitorObj()
	{
		return cMbeanMonitorObj;
	}
	
	
	

	public MBeanServerConnection getServer() {
		return mbeanServer;
	}

	/**
	 * Each CMBeanMonitor receives the connection held here when it is built, so set it before
	 * calling parseStartMonitorMsg.
	 */
	public void setServer(MBeanServerConnection mbeanServer) {
		this.mbeanServer = mbeanServer;
	}

	/**
	 * Non-static inner class, so each instance carries a reference to its enclosing manager;
	 * getMessage returns the stored text, which is null after the no-argument constructor.
	 */
	public class MonitorParseException extends Exception
	{
	    private static final long serialVersionUID = 1L;
	    String message;
		
		public MonitorParseException()
		{
		}
	
		public MonitorParseException(String msg)
		{
			message = msg;
		}
	
		public String getMessage()
		{
			return message;
		}
	}
	
	public void parseStartMonitorMsg(String clientmsg) throws MonitorParseException {
		try
		{
			if (null == clientmsg || clientmsg.equals("") || clientmsg.equalsIgnoreCase("NA")) {
				throw new MonitorParseException("Got monitor request null/blank.");
			}

			// Example: "MON_NAME=m1;CONFIG=abc" splits into two entries; each is matched by
			// substring, and its value is the text between the first and second '='.
			String args[] = clientmsg.split(";");
			String targetFields[] = null;
			String mon_Name = null;

			for (int i = 0; i < args.length; i++) {
				String keyValue = args[i].toString();

				if (keyValue.indexOf("MON_NAME") != -1) {
					targetFields = keyValue.split("=");
					mon_Name = targetFields[1];
				} else if (keyValue.indexOf("CONFIG") != -1) {
					targetFields = keyValue.split("=");
					String xmlData = targetFields[1];

					// A CONFIG entry before a non-blank MON_NAME is rejected, so the monitor is
					// never built without a name.
					if (mon_Name == null || mon_Name.equals(""))
						throw new MonitorParseException("Got MON_NAME null/blank.");
					// The single-argument decode uses the platform default charset, turning '+'
					// into a space and %XX escapes into characters.
					String monitorConfig = URLDecoder.decode(xmlData);
					if (null == monitorConfig || "".equals(monitorConfig)) {
						throw new MonitorParseException("After decoding , xml data is found null");
					}
					StringReader  reader = new StringReader(monitorConfig);
					try
					{
						Monitor mObj = null;
						
						// JAXB is looked up reflectively; Gson is the fallback when it is unavailable or fails
						try{
							// newInstance is the varargs Class... overload, so the class array is
							// wrapped in an Object array to pass it as one argument.
							Class jaxbContext = Class.forName("javax.xml.bind.JAXBContext");
							Method newInstance = jaxbContext.getDeclaredMethod("newInstance", Class[].class);
							Object context = newInstance.invoke(null, new Object[] {new Class[] {Monitor.class}});
							
							// Create jaxb unmarshaller
							Method createUnmarshaller = context.getClass().getDeclaredMethod("createUnmarshaller");
							Object unmarshallerObj = createUnmarshaller.invoke(context);
							
							// unmarshal(Reader) is looked up on the superclass of the runtime
							// unmarshaller class and must be declared there for getDeclaredMethod
							// to find it.
							Method unmarshal = unmarshallerObj.getClass().getSuperclass().getDeclaredMethod("unmarshal", Reader.class);
							mObj = (Monitor) unmarshal.invoke(unmarshallerObj, reader);
						}catch(Exception e)
						   {
							   logger.error(className, "parseStartMonitorMsg", "Exception occured while using JAXBContext,Now trying to use Gson library to parse file content.",e);
							   try
							   {
								   // Parses the decoded string rather than the reader, which the
								   // JAXB attempt may already have consumed.
								   MonitorDTO mDTO = new Gson().fromJson(monitorConfig,MonitorDTO.class);
								   mObj = mDTO.getMonitor();
							   }catch(Exception e1)
							   {
								   logger.error(className, "parseStartMonitorMsg", "Not able to parse file content due to some error.",e1);
								   throw new MonitorParseException("Exception occured in Json parsing...");
							   }
						   }
						
						mObj.setMonitorName(mon_Name);
						logger.logAlways(className, "parseStartMonitorMsg", "Requested Monitor Info = " + mObj.toString());
						cMbeanMonitorObj  = new CMBeanMonitor(mbeanServer,logger,wrapperClassSet);;
						cMbeanMonitorObj.setMonitorObj(mObj);
						

						
					}
					catch(Exception e)
					{
						logger.error(className, "parseStartMonitorMsg", "Exception in Creating Monitor Obj from xml",e);
						throw new MonitorParseException("Exception in Creating Monitor Obj from xml,");
					}
					

				}
			}
			// Also rejects requests that carry no MON_NAME entry at all, even when there is no
			// CONFIG entry.
			if (mon_Name == null || mon_Name.equals(""))
				throw new MonitorParseException("Got MON_NAME null/blank.");

			
			
		}catch(Exception e)
		{
			logger.error(className, "parseStartMonitorMsg", "Exception occur in parsing cm_init_monitor.",e);
			// Every failure, including the MonitorParseExceptions thrown above, is logged and
			// rethrown as a new MonitorParseException with the same message.
			throw new MonitorParseException(e.getMessage());
		}
	}
	
}
