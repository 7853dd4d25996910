/*
 * Holds a single static flowpath generation mode byte, 0 until set, shared by all callers through
 * two static accessors.
 */
package com.dorrerio.ndutils.flowpath;

public class NDFlowpathHandler 
{
	private static byte flowpathGenerationMode = 0;
	
	public static byte getFlowpathGenerationMode()
	{
		return flowpathGenerationMode;
	}
	
	public static void setFlowpathGenerationMode(byte mode)
	{
		flowpathGenerationMode = mode;
	}
}
