/*
 * Wraps a single Monitor object so it can be passed around whole.
 */
package com.dorrerio.commons.monitors.jmxmon.model;

public class MonitorDTO 
{
	Monitor Monitor;
	
		public Monitor getMonitor() {
			return Monitor;
		}
	
		public void setMonitor(Monitor Monitor) {
			this.Monitor = Monitor;
		}
}
