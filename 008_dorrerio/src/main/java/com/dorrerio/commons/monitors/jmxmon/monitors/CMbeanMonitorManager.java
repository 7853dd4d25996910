/*
 * Turns a start-monitor request string into a Monitor model and builds a CMBeanMonitor from it,
 * passing along the MBean server connection this manager holds. Call setServer before
 * parseStartMonitorMsg, because the connection present at parse time is what the new CMBeanMonitor
 * receives. getCMBeanMonitorObj returns the monitor from the last successful CONFIG segment, or
 * null before one. A static set of type names is filled once, shared by all instances and handed
 * to every monitor built.
 */
package com.dorrerio.commons.monitors.jmxmon.monitors;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.monitors.jmxmon.model.Monitor;
import com.dorrerio.commons.monitors.jmxmon.model.MonitorDTO;

import java.io.Reader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.HashSet;

import javax.management.MBeanServerConnection;

public class CMbeanMonitorManager
{
  private MBeanServerConnection mbeanServer = null;
  public boolean enableSecureJMXConnection = false;//By default
  protected MonitorLogger logger;
  
  // Put all wrapper class here
  public static HashSet<String> wrapperClassSet = new HashSet<String>(10); 
  public String className = "CMbeanMonitorManager";

  private CMBeanMonitor cMbeanMonitorObj = null;
  /**
   * Verbose logging runs only when this is above 5.
   */
  private byte debugLevel;

  public CMbeanMonitorManager(MonitorLogger logger, byte debugLevel )
  {
    this.logger = logger;
    this.debugLevel = debugLevel;
    // Locking the shared set stops concurrent constructors from filling it twice. If the set is
    // already non-empty for any reason, it is left as is.
    synchronized(wrapperClassSet)
    {
      if(wrapperClassSet.size() == 0)
      {
        wrapperClassSet.add("java.lang.Double");
        wrapperClassSet.add("java.lang.double");
        wrapperClassSet.add("java.lang.Integer");
        wrapperClassSet.add("java.lang.integer");
        wrapperClassSet.add("java.lang.Long");
        wrapperClassSet.add("java.lang.long");
        wrapperClassSet.add("java.lang.Object");
        wrapperClassSet.add("java.lang.Float");
        wrapperClassSet.add("java.lang.float");
      }
    }
  }

  /**
   * Only clears this manager's reference. No close call is made on the connection itself.
   */
  public void closeConnection()
  {
    if(null != mbeanServer)
    {
      try
      {
        mbeanServer = null;
      }
      catch (Exception e)
      {  
        logger.error(className, "resetMonitoringData", "Exception in resetting mbeanServer to null :" ,e);
      }  
    }
    if(debugLevel > 5)
      logger.logMbeanDebug(className , "resetMonitoringData", "mbeanServer is reset to null: mbeanServer = " + mbeanServer);
  }
  
  public CMBeanMonitor getCMBeanMonitorObj()
  {
    return cMbeanMonitorObj;
  }

  public MBeanServerConnection getServer()
  {
    return mbeanServer;
  }
  
  public void setServer(MBeanServerConnection mbeanServer)
  {
    this.mbeanServer = mbeanServer;
  }

  /**
   * Non-static inner class, so each instance needs an enclosing manager. The no-argument form
   * leaves message null, which getMessage then returns.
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
      this.message = msg;
    }

    public String getMessage()
    {
      return message;
    }
  }

  /**
   * Expects semicolon-separated KEY=value segments. For example, "MON_NAME=heap;CONFIG=%7B...%7D"
   * gives the name "heap" and the decoded body "{...}". MON_NAME must come before CONFIG, because
   * the name is checked when CONFIG is reached. Each CONFIG segment builds a new monitor, so the
   * last one wins.
   */
  public void parseStartMonitorMsg(String clientmsg) throws MonitorParseException
  {
    try
    {
      String keyValue;
      if((null == clientmsg) || (clientmsg.equals("")) || (clientmsg.equalsIgnoreCase("NA")))
        throw new MonitorParseException("Got monitor request null/blank.");

      String args[] = clientmsg.split(";");

      String targetFields[] = null;
      String mon_Name = null;
      
      for(int i=0; i < args.length; i++)
      {
        keyValue =  args[i].toString();
        // The key can appear anywhere in the segment, and this test runs first, so a segment
        // containing both keys is read as a name.
        if(keyValue.indexOf("MON_NAME") != -1)
        {
          // Only the text between the first and second '=' is kept. A segment with no '=' throws
          // an index error, which ends up as a MonitorParseException.
          targetFields = keyValue.split("=");
          mon_Name = targetFields[1];
        }
        else if(keyValue.indexOf("CONFIG") != -1)
        {
          targetFields = keyValue.split("=");
          String xmlData = targetFields[1]; 
          if(mon_Name == null || mon_Name.equals(""))
            throw new MonitorParseException("Got MON_NAME null/blank.");
        
          // Decodes %XX escapes and turns '+' into a space, using the platform default charset.
          String monitorConfig = URLDecoder.decode(xmlData);
          if( (null == monitorConfig) || "".equals(monitorConfig)){  throw new MonitorParseException("After decoding ,  data is found null"); }
          StringReader reader = new StringReader(monitorConfig);

          Monitor mObj = null;
          // Gson is tried first. Any failure there, including a NullPointerException when the JSON
          // yields no DTO, reaches the outer catch, which retries the same text as XML through
          // JAXB.
          try
          {
            try{
              MonitorDTO mDTO = new Gson().fromJson(monitorConfig, MonitorDTO.class);
                  mObj = mDTO.getMonitor();
                  }
                  catch(Exception e1)
                  {
                      logger.error(className, "parseStartMonitorMsg", "Not able to parse file content due to some error.", e1);
                      throw new MonitorParseException("Exception occured in Json parsing due to : " + e1.getMessage());
                  }
          }
          catch (Exception e)
          {
            logger.logMbeanError(className, "parseStartMonitorMsg", "Exception occured while using JAXBContext, Now trying to use Gson library to parse file content." + e.getMessage());

                  // Fall back to JAXB, loaded reflectively so it is not a compile-time dependency
                  Class jaxbClazz = Class.forName("javax.xml.bind.JAXBContext");
                  // newInstance takes a Class varargs, so the class array is wrapped in an
                  // Object[] to pass as one argument.
                  java.lang.reflect.Method newInstance = jaxbClazz.getDeclaredMethod("newInstance", Class[].class);
                  Object jaxbObj = newInstance.invoke(null, new Object[]{
                              new Class[]{Monitor.class}
                          });

                  java.lang.reflect.Method createUnmarshaller = jaxbObj.getClass().getDeclaredMethod("createUnmarshaller");

                  Object unmarshaller = createUnmarshaller.invoke(jaxbObj);


                  java.lang.reflect.Method unMarshal = unmarshaller.getClass().getSuperclass().getDeclaredMethod("unmarshal", Reader.class);

                  // The reader is still unread at this point, because Gson parsed the string
                  // directly.
                  mObj = (Monitor) unMarshal.invoke(unmarshaller, reader);
          }

          mObj.setMonitorName(mon_Name);
          if(debugLevel > 5)
            logger.logAlways(className, "parseStartMonitorMsg", "Requested Monitor Info = " + mObj.toString());
          cMbeanMonitorObj = new CMBeanMonitor(this.mbeanServer, this.logger,wrapperClassSet);
          cMbeanMonitorObj.setMonitorObj(mObj);
        }
      }
      // Rejects messages that have no MON_NAME segment at all, even when no CONFIG segment was
      // present.
      if(mon_Name == null || mon_Name.equals(""))
        throw new MonitorParseException("Got MON_NAME null/blank.");

    }
    catch (Exception  e)
    {
      logger.error(className, "parseStartMonitorMsg", "Exception occur in parsing cm_init_monitor." ,e);
      // The message of the caught exception is kept, but not the exception itself as a cause.
      throw new MonitorParseException("Exception occur in parsing cm_init_monitor. Msg = "+ e.getMessage());
    }
  }

}
