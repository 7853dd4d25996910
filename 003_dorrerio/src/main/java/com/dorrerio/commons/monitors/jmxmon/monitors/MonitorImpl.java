/*
 * Lifecycle operations a monitor implements: start, stop, restart, process, clean and send.
 */
package com.dorrerio.commons.monitors.jmxmon.monitors;

public interface MonitorImpl
{
	public void        startMonitor();
	public void        stopMonitor();
	public void        restartMonitor();
	public boolean     processMonitor();
	public void        cleanMonitor();
	public void        sendMonitor();
	
	
}
