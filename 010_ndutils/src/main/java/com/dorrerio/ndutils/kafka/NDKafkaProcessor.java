/*
 * Forwards eight operations that read or set remote addresses, backend names and headers on
 * consumer, producer, record and config objects to the same-named class loaded from NDSys's custom
 * class loader. init stores one Method per operation in static fields. Each public method invokes
 * its Method with the loaded class as receiver and, when logging is on, reports success through
 * NDSys.ndlistener. The value-returning methods return null whenever the forward fails, including
 * before init has run, so callers must treat null as no value.
 */
package com.dorrerio.ndutils.kafka;

import com.dorrerio.ndutils.NDSys;

import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Map;

public class NDKafkaProcessor{

public static URLClassLoader customclassloader=null;
static Class clKafka;
static Method getRemoteAddressForConsumer; 
static Method setRemoteAddressForConsumer; 
static Method getCustomHeader; 
static Method getRemoteAddress; 
static Method setRemoteBackendName; 
/**
 * Holds the getRemoteAddress overload that takes a Map, kept apart from getRemoteAddress, which
 * takes an Object.
 */
static Method getRemoteAddressMap; 
static Method setCustomHeader; 
static Method getConsumerHeader; 

static boolean enableclassloaderlogs=false;

// Resolves the same-named class through the custom class loader; calls below are forwarded to it.
public static void init(){
  try{
    customclassloader = NDSys.customclassloader;
    enableclassloaderlogs = NDSys.enableclassloaderlogs;
    clKafka = customclassloader.loadClass("com.dorrerio.ndutils.kafka.NDKafkaProcessor");
    getRemoteAddressForConsumer =clKafka.getDeclaredMethod("getRemoteAddressForConsumer",new Class[]{Object.class});
    setRemoteAddressForConsumer =clKafka.getDeclaredMethod("setRemoteAddressForConsumer",new Class[]{String.class,Object.class});
    getCustomHeader =clKafka.getDeclaredMethod("getCustomHeader",new Class[]{Object.class});
    getRemoteAddress =clKafka.getDeclaredMethod("getRemoteAddress",new Class[]{Object.class});
    setRemoteBackendName =clKafka.getDeclaredMethod("setRemoteBackendName",new Class[]{String.class,Object.class});
    // Looks up the same method name with a Map parameter; getDeclaredMethod selects the overload
    // by parameter types, so this is a different Method from the Object one above.
    getRemoteAddressMap =clKafka.getDeclaredMethod("getRemoteAddress",new Class[]{Map.class});
    setCustomHeader =clKafka.getDeclaredMethod("setCustomHeader",new Class[]{String.class,String.class,Object.class});
    getConsumerHeader=clKafka.getDeclaredMethod("getConsumerHeader",new Class[]{Object.class});
  }catch(Exception e){
      e.printStackTrace();
    }
  }



public static String getRemoteAddressForConsumer(Object consumerConfig) {
  String result=null;
  try{
     // The cast throws ClassCastException if the target returns something other than a String;
     // that is caught below and the method returns null, as it does for any other failure.
     result=(String)getRemoteAddressForConsumer.invoke(clKafka,new Object[]{consumerConfig});
     if(enableclassloaderlogs)
         NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","getRemoteAddressForConsumer(Object consumerConfig)  invocation successful ");
    }catch (Exception e) {
               e.printStackTrace();
        }
  return result;
}
 


public static void setRemoteAddressForConsumer(String remoteaddress,Object kafkaConsumer){
  try{ 
      // This forwarder returns nothing, so a failed call shows only as the printed stack trace.
      setRemoteAddressForConsumer.invoke(clKafka,new Object[]{remoteaddress,kafkaConsumer});
         if(enableclassloaderlogs)
             NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","setRemoteAddressForConsumer(String remoteaddress,Object kafkaConsumer) invocation successful ");
      }catch (Exception e) { 
               e.printStackTrace();
        }
}

public static String getCustomHeader(Object consumerRecord) {
  String result=null;
 try{
    result=(String)getCustomHeader.invoke(clKafka,new Object[]{consumerRecord});
       if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","getCustomHeader(Object consumerRecord)  invocation successful ");
   }catch (Exception e) {
           e.printStackTrace();
      }
  return result;
}


public static Object setCustomHeader(String cavHeaderValue,String cavHeaderName,Object producerRecord){
  Object setcustom =null;
  try{ 
        // Returns whatever object the target returns, unchanged. A null result either comes from
        // the target or means the forward failed, and the two cases cannot be told apart here.
        setcustom=setCustomHeader.invoke(clKafka,new Object[]{cavHeaderValue,cavHeaderName,producerRecord});
        if(enableclassloaderlogs)
           NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","setCustomHeader(String cavHeaderValue, String cavHeaderName,Object producerRecord) invocation successful ");
      }catch (Exception e) {
               e.printStackTrace();
      }
  return setcustom;
}

public static String getRemoteAddress(Object producerConfig) {
  String result=null;
  try{
    result=(String)getRemoteAddress.invoke(clKafka,new Object[]{producerConfig});
     if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","getRemoteAddress(Object producerConfig)  invocation successful ");
   }catch (Exception e) {
               e.printStackTrace();
     }
  return result;
}

public static void setRemoteBackendName(String remoteaddress,Object kafkaProducer){
  try{ 
      setRemoteBackendName.invoke(clKafka,new Object[]{remoteaddress,kafkaProducer});
       if(enableclassloaderlogs)
            NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","setRemoteBackendName(String remoteaddress,Object kafkaProducer) invocation successful ");
      }catch (Exception e) { 
               e.printStackTrace();
        }
}


/**
 * Java picks this overload over getRemoteAddress(Object) when the argument's static type is a Map,
 * and it forwards through getRemoteAddressMap.
 */
public static String getRemoteAddress(Map<String, Object> config) {
  String result=null;
  try{
     result=(String)getRemoteAddressMap.invoke(clKafka,new Object[]{config});
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","getRemoteAddress(Map<String, Object> config)  invocation successful ");
   }catch (Exception e) {
               e.printStackTrace();
  }
  return result;
}

/**
 * Like the other getters, returns null on any failure, including when init has not run and
 * getConsumerHeader is still null.
 */
public static String getConsumerHeader(Object records) {
  String result=null;
  try{
     result=(String)getConsumerHeader.invoke(clKafka,new Object[]{records});
      if(enableclassloaderlogs)
          NDSys.ndlistener.invoke(NDSys.clndlistener,NDSys.TRNum,"","","getConsumerHeader(Object records)  invocation successful ");
   }catch (Exception e) {
               e.printStackTrace();
  }
  return result;
}


}
