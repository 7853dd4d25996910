/*
 * Forwards method entry and exit events, each an Object array plus a String, to the same-named
 * class loaded from NDSys's custom class loader, using Method objects that init stores in static
 * fields.
 */
package com.dorrerio.ndutils.generic;

import com.dorrerio.ndutils.NDSys;

import java.lang.reflect.Method;
import java.net.URLClassLoader;

public class IntegrationPointProcessor{
  
public static URLClassLoader customclassloader=null;
static Class cladd;
static Method methodEntryProcessor; 
static Method methodExitProcessor; 
/**
 * Copied from NDSys in init; while it is false, successful forwards are not reported to
 * NDSys.ndlistener.
 */
static boolean enableclassloaderlogs=false;

// Resolves the same-named class through the custom class loader; calls below are forwarded to it.
public static void init(){
	// If the entry lookup throws, the exit lookup never runs, so both forwarders depend on init
	// completing.
	try{
	customclassloader = NDSys.customclassloader;
  enableclassloaderlogs = NDSys.enableclassloaderlogs;
	cladd = customclassloader.loadClass("com.dorrerio.ndutils.generic.IntegrationPointProcessor");
	methodEntryProcessor =cladd.getDeclaredMethod("methodEntryProcessor",new Class[]{Object[].class,String.class});
	methodExitProcessor =cladd.getDeclaredMethod("methodExitProcessor",new Class[]{Object[].class,String.class});
	}catch(Exception e){      
      e.printStackTrace();
    } 
  }

	public static void methodEntryProcessor(Object[] obj,String fqc){
    try{ 
		  // obj is wrapped in a new array so it arrives as the single Object[] parameter and is
		  // not spread into the target's arguments. Failures, including a call made before init,
		  // are printed and swallowed.
		  methodEntryProcessor.invoke(cladd,new Object[]{obj,fqc});
      if(enableclassloaderlogs)
			 NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","methodEntryProcessor(Object[] obj, String fqc)  invocation successful "); 
	  }catch (Exception e) { 
          e.printStackTrace();
        }
	}
	public static void methodExitProcessor(Object[] obj,String fqc){
    try{ 
		  methodExitProcessor.invoke(cladd,new Object[]{obj,fqc});
      if(enableclassloaderlogs)
			 NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","methodExitProcessor(Object[] obj, String fqc)  invocation successful "); 
	  }catch (Exception e) { 
          e.printStackTrace();
        }
	}
}
