/*
 * Forwards captured values and exceptions to a second copy of the CaptureCustomData class,
 * obtained from NDSys's custom class loader. init copies the loader and the logging flag from
 * NDSys, loads that class, and stores one reflective Method per overload in static fields. Each
 * public overload then invokes its stored Method with the loaded Class as receiver and, when
 * logging is on, reports success through NDSys.ndlistener. init must run before any forwarder:
 * until then the Method fields are null, so every call fails inside its try block, prints a stack
 * trace and does nothing else.
 */
package com.dorrerio.ndutils.customdata;

import com.dorrerio.ndutils.NDSys;

import java.lang.reflect.Method;
import java.net.URLClassLoader;

public class CaptureCustomData{
  
public static URLClassLoader customclassloader=null;
/**
 * Holds a snapshot of NDSys.enableclassloaderlogs taken in init, so a later change in NDSys is not
 * seen here until init runs again.
 */
static boolean enableclassloaderlogs=false;
/**
 * Holds the class loaded by the custom loader and is passed as the receiver to every stored
 * Method; Method.invoke ignores the receiver when the target method is static.
 */
static Class clcapture;

 /**
  * Each field holds the captureData overload whose parameter types init passes to
  * getDeclaredMethod; a field stays null if init fails before reaching its lookup.
  */
 static Method captureDataii;
 static Method captureDatasi;
 static Method captureDatali;
 static Method captureDatafi;
 static Method captureDatadi;
 static Method captureDatabi;
 static Method captureDatait;
 static Method captureDatabyi;
 static Method captureDataci;
 static Method captureDataoi;
  
  static Method printUnhandledException;



// Resolves the same-named class through the custom class loader; calls below are forwarded to it.
public static void init(){
    // All lookups run in order inside one try, so the first failure stops the rest. For example,
    // if the printUnhandledException lookup throws, the (int,Throwable), byte, char and Object
    // fields stay null while the six earlier ones are set, and only those later overloads fail
    // when called.
    try{
      customclassloader = NDSys.customclassloader;
      enableclassloaderlogs = NDSys.enableclassloaderlogs;
      // If NDSys.customclassloader is null, this call throws NullPointerException; the catch below
      // prints it and every Method field stays null.
      clcapture = customclassloader.loadClass("com.dorrerio.ndutils.customdata.CaptureCustomData");
     
      captureDataii= clcapture.getDeclaredMethod("captureData",new Class[]{int.class,int.class});
      captureDatasi= clcapture.getDeclaredMethod("captureData",new Class[]{short.class,int.class});
      captureDatali= clcapture.getDeclaredMethod("captureData",new Class[]{long.class,int.class});
      captureDatafi= clcapture.getDeclaredMethod("captureData",new Class[]{float.class,int.class});
      captureDatadi= clcapture.getDeclaredMethod("captureData",new Class[]{double.class,int.class});
      captureDatabi= clcapture.getDeclaredMethod("captureData",new Class[]{boolean.class,int.class});
      printUnhandledException= clcapture.getDeclaredMethod("printUnhandledException",new Class[]{Throwable.class});
      captureDatait= clcapture.getDeclaredMethod("captureData",new Class[]{int.class,Throwable.class});

      captureDatabyi= clcapture.getDeclaredMethod("captureData",new Class[]{byte.class,int.class });
      captureDataci= clcapture.getDeclaredMethod("captureData",new Class[]{char.class,int.class });
      captureDataoi= clcapture.getDeclaredMethod("captureData",new Class[]{Object.class,int.class });
      
       
    }catch(Exception e){
      e.printStackTrace();
   } 
 }


 public static void captureData(int argData, int conditionId){
		try{
			// The primitive arguments are boxed into the Object array, and Method.invoke unboxes
			// them again to match the (int,int) parameters.
			captureDataii.invoke(clcapture,new Object[]{argData,conditionId});
			// The listener message is sent only after the forwarded call returns normally. If the
			// listener itself fails, that failure is caught and printed like a failed forward,
			// after the capture has already happened.
			if(enableclassloaderlogs)
				NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","captureData(int argData, int conditionId) invocation successful ");
	    }catch (Exception e) { 
               // Any failure is printed and swallowed, so callers never see it; this includes an
               // exception thrown by the target, which Method.invoke wraps in
               // InvocationTargetException.
               e.printStackTrace();
               }
	}
public static void captureData(short argData, int conditionId){
		try{
			captureDatasi.invoke(clcapture,new Object[]{argData,conditionId});
			if(enableclassloaderlogs)
				NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","captureData(short argData, int conditionId) invocation successful ");
	    }catch (Exception e) { 
               e.printStackTrace();
               }
	}
public static void captureData(long argData, int conditionId){
		try{
			captureDatali.invoke(clcapture,new Object[]{argData,conditionId});
			if(enableclassloaderlogs)
				NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","captureData(long argData, int conditionId) invocation successful ");
	    }catch (Exception e) { 
               e.printStackTrace();
               }
	}
public static void captureData(float argData, int conditionId){
		try{
			captureDatafi.invoke(clcapture,new Object[]{argData,conditionId});
			if(enableclassloaderlogs)
				NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","captureData(float argData, int conditionId) invocation successful ");
	    }catch (Exception e) { 
               e.printStackTrace();
               }
	}
public static void captureData(double argData, int conditionId){
		try{
			captureDatadi.invoke(clcapture,new Object[]{argData,conditionId});
			if(enableclassloaderlogs)
				NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","captureData(double argData, int conditionId) invocation successful ");
	    }catch (Exception e) { 
               e.printStackTrace();
               }
	}
public static void captureData(boolean argData, int conditionId){
		try{
			captureDatabi.invoke(clcapture,new Object[]{argData,conditionId});
			if(enableclassloaderlogs)
				NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","captureData(boolean argData, int conditionId) invocation successful ");
	    }catch (Exception e) { 
               e.printStackTrace();
               }
	}

public static void captureData(byte argData, int conditionId){
		try{
			captureDatabyi.invoke(clcapture,new Object[]{argData,conditionId});
			if(enableclassloaderlogs)
				NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","captureData(byte argData, int conditionId) invocation successful ");
	    }catch (Exception e) { 
               e.printStackTrace();
               }
	}
public static void captureData(char argData, int conditionId){
		try{
			captureDataci.invoke(clcapture,new Object[]{argData,conditionId});
			if(enableclassloaderlogs)
				NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","captureData(char argData, int conditionId) invocation successful ");
	    }catch (Exception e) { 
               e.printStackTrace();
               }
	}
public static void captureData(Object argData, int conditionId){
		try{
			// argData becomes a single array element, so an array argument is passed whole as the
			// Object parameter and is not spread into separate arguments.
			captureDataoi.invoke(clcapture,new Object[]{argData,conditionId});
			if(enableclassloaderlogs)
				NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","captureData(Object argData, int conditionId) invocation successful ");
	    }catch (Exception e) { 
               e.printStackTrace();
               }
	}


	public static void printUnhandledException(Throwable throwable){
		try{
			printUnhandledException.invoke(clcapture,new Object[]{throwable});
			if(enableclassloaderlogs)
				NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","printUnhandledException(Throwable throwable) invocation successful ");
	    }catch (Exception e) { 
               e.printStackTrace();
               }
	}
public static void captureData(int conditionId, Throwable throwable)throws Throwable{
				try{ 
	  			captureDatait.invoke(clcapture,new Object[]{conditionId,throwable});
	  			if(enableclassloaderlogs)
				     NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","captureData(int conditionId, Throwable throwable) invocation successful ");
            }catch (Exception e) { 
               // For an exception thrown by the target, the cause is the original throwable taken
               // out of InvocationTargetException.
               System.out.println("******* Invocation failed because of "+e.getCause());
               // Rethrows that cause with its original type. Failures without a cause, such as the
               // NullPointerException from an uninitialized Method field, are only printed, and
               // the method returns normally.
               if(e.getCause() != null)                                                                                                                      
                   throw e.getCause();
            }
      

	}

 
}
