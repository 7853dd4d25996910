/*
 * Base for monitors that can be submitted as Callable tasks and driven through the MonitorImpl
 * lifecycle calls. The constructor stores the logger and the shared set of class names for
 * subclasses to use. call returns false unless a subclass overrides it. Subclasses also expose
 * their Monitor model, a logged flag, and a sendMonitor overload that takes a macro and a regular
 * expression.
 */
package com.dorrerio.commons.monitors.jmxmon.monitors;

import com.dorrerio.commons.monitors.jmxmon.model.Monitor;

import java.util.HashSet;
import java.util.concurrent.Callable;

public abstract class  NDAbstractMonitor implements Callable<Boolean>, MonitorImpl
{
  protected MonitorLogger    logger;
  protected HashSet<String>  wrapperClassSet;
  
  @Override
  public Boolean call()throws Exception
  {
  	return false;
  }
	
  @Override
	public abstract void startMonitor();

  @Override
	public abstract void stopMonitor();

  @Override
	public abstract void restartMonitor(); 

  @Override
	public abstract boolean processMonitor(); 

  @Override
	public abstract void cleanMonitor();
	
  @Override
	public abstract void sendMonitor();
  
  public abstract Monitor getMonitorObj();
	
	public abstract boolean islogslogged();
	public abstract void setlogslogged(boolean logslogged) ;
	public abstract String sendMonitor(String macro,String regExp) throws MonitorExecutionException;
  public NDAbstractMonitor(MonitorLogger logger,HashSet<String> wrapperClassSet)
	{
		this.logger          = logger;
		this.wrapperClassSet = wrapperClassSet;
	}
}
