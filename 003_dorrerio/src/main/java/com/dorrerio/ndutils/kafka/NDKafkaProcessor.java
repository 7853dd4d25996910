/*
 * Static reflection helpers that pass a broker address and a custom header between producer and
 * consumer objects without compile-time access to their classes. On the producer side, a config's
 * bootstrap.servers list becomes one address string, which is stored into the public field
 * cavRemoteBackendName, and a header is added to a record. On the consumer side, the address goes
 * into cavRemoteAddress, and the header named by headerName is read back from the first record of
 * a batch. Each method catches its own exceptions, so a failed lookup yields an empty or default
 * result instead of an error.
 */
package com.dorrerio.ndutils.kafka;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NDKafkaProcessor 
{
  /**
   * Name that getCustomHeader looks up. setCustomHeader takes its header name as a parameter, so
   * the two sides only meet if callers pass this same value.
   */
  public static String headerName = "CavNDFPInstance";

  /**
   * Calls the public getList(String) on the config by reflection with the key bootstrap.servers. A
   * single entry is returned as is. Several entries are joined by List.toString, so h1:9092 and
   * h2:9092 become "[h1:9092, h2:9092]". A null or empty list leaves "".
   */
  public static String getRemoteAddress(Object producerConfig) 
  {
    String remoteAddress = "";
    try {

        //Find "getList" method which is public method on Producer config object
        Method prodConf = producerConfig.getClass().getMethod("getList", String.class);

        //Method 'getList(String key)' on producerConfig object can be called now.  
        List<String> serverList = (List)prodConf.invoke(producerConfig, "bootstrap.servers");
        if (serverList != null && serverList.size() == 1) {
          remoteAddress = serverList.get(0);
        } else if (serverList != null && serverList.size() > 1){
          remoteAddress = serverList.toString();
        }
      } catch (Exception ex) {
        // A config class without getList, or a result that is not a List, ends here and still
        // returns "". Logging happens only at error-log level 2 or higher.
        if (NDSys.getEnableBCIErrorlog() > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDKafkaProcessor", "getRemoteAddress", " exception coming.", ex);
        }
      }
      return remoteAddress;
  }
  
  /**
   * Reads a public field, including an inherited one, and casts it to String. A missing field
   * keeps the default "Kafka", but a field that exists and holds null makes the method return
   * null.
   */
  public static String getBackendNameFromField(Object obj, String fieldlName) 
  {
      String backendName = "Kafka";
      try {
          Field field = obj.getClass().getField(fieldlName);
          field.setAccessible(true);
          backendName = (String) field.get(obj);
      } catch (Exception e) {
          if (NDSys.getEnableBCIErrorlog() > 0) {
              NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getBackendName", "Error in getting backend name field from class ", e);
          }
      }
      return backendName;
  }

  /**
   * Matches the key bootstrap.servers ignoring case. If several keys match, the last one iterated
   * wins. A value that is not a String throws, and whatever address was found before that, or "",
   * is returned.
   */
  public static String getRemoteAddress(Map<String, Object> config) 
  {
    String remoteAddress = "";
    try {

      for (Map.Entry<String, Object> entry : config.entrySet()) {
            if (entry.getKey().equalsIgnoreCase("bootstrap.servers")) {
                remoteAddress = (String) entry.getValue();
            }
        }

    } catch (Exception ex) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDKafkaProcessor", "getRemoteAddress", " exception coming.", ex);
      }
    }
    return remoteAddress;
  }

  /**
   * Writes the address into a public String field cavRemoteBackendName. Null or empty input does
   * nothing, and a class without that field is only logged.
   */
  public static void setRemoteBackendName(String remoteaddress, Object kafkaProducer) 
  {
    try {
      if (kafkaProducer == null || remoteaddress == null || remoteaddress.isEmpty()) {
            return;
      }
      Field field = kafkaProducer.getClass().getField("cavRemoteBackendName");
      field.setAccessible(true);
      field.set(kafkaProducer, remoteaddress);
    } catch (Exception ex) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDKafkaProcessor", "setRemoteBackendName", " exception coming.", ex);
      }
    }
  }

  /**
   * Gets the record's headers() by reflection and calls add(String, byte[]) on them, encoding the
   * value with the platform default charset. Returns the headers object, which is still non-null
   * if add fails. Returns null when the record or value is null or when headers() cannot be
   * called.
   */
  public static Object setCustomHeader(String cavHeaderValue, String cavHeaderName, Object producerRecord) 
  {
    Object headrs = null;
    try {

      if (NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setCustomHeader : value is headerValue -->" + cavHeaderValue + "headerName-->" + cavHeaderName + "prodObject-->" + producerRecord.toString());

      if (producerRecord == null || cavHeaderValue == null) {
        return headrs;
      }
      Method prodConf = producerRecord.getClass().getMethod("headers");
      headrs = prodConf.invoke(producerRecord);

      if (headrs != null) {
          Method hdrMethod = headrs.getClass().getMethod("add", String.class, byte[].class);
          hdrMethod.invoke(headrs, cavHeaderName, cavHeaderValue.getBytes());
      }
    } catch (Exception ex) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDKafkaProcessor", "setCustomHeader", " exception coming.", ex);
      }
    }
    return headrs;
  }

  // consumer side
  public static String getRemoteAddressForConsumer(Object consumerConfig)
  {
      // Same lookup as the producer-side getRemoteAddress: one server gives that entry, several
      // give the list's toString form, and none gives "".
      String remoteAddress = "";
      try {
          Method consConf = consumerConfig.getClass().getMethod("getList", String.class);
          List<String> serverList = (List)consConf.invoke(consumerConfig, "bootstrap.servers");
          if (serverList != null && serverList.size() == 1) {
            remoteAddress = serverList.get(0);
          } else if (serverList != null && serverList.size() > 1) {
            remoteAddress = serverList.toString();
          }
      } catch (Exception ex) {
        if (NDSys.getEnableBCIErrorlog() > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "NDKafkaProcessor", "getRemoteAddressForConsumer", " exception coming.", ex);
        }
      }
      return remoteAddress;
  }

  /**
   * Consumer counterpart of setRemoteBackendName, writing into the public field cavRemoteAddress.
   */
  public static void setRemoteAddressForConsumer(String remoteaddress, Object kafkaConsumer)
  {
      try {
          if (kafkaConsumer == null || remoteaddress == null || remoteaddress.isEmpty()) {
              return;
          }
          Field field = kafkaConsumer.getClass().getField("cavRemoteAddress");
          field.setAccessible(true);
          field.set(kafkaConsumer, remoteaddress);
      } catch (Exception ex) {
          if (NDSys.getEnableBCIErrorlog() > 1) {
              NDListener.logBCIError(Server.TestRunIDValue, "NDKafkaProcessor", "setRemoteAddressForConsumer", " exception coming.", ex);
          }
      }
  }

  /**
   * Calls headers(), then headers(headerName) to get an Iterable of matches, and decodes the first
   * match's value with the default charset, the same one setCustomHeader encodes with. No match,
   * or a null headers object failing inside the try, returns "".
   */
  public static String getCustomHeader(Object consumerRecord)
  {
    String headrValue = "";
    try {
            Method headrObj = consumerRecord.getClass().getMethod("headers");
            Object headrs = headrObj.invoke(consumerRecord);

            Method hdrValueMethod = headrs.getClass().getMethod("headers", String.class);
            Iterable<Object> header = (Iterable<Object>)hdrValueMethod.invoke(headrs, headerName);

            for (Iterator<Object> hdrValue = header.iterator();hdrValue.hasNext();)
            {
              Object obj = hdrValue.next();
              Method objMethod = obj.getClass().getMethod("value");
              byte[] objValue = (byte[])objMethod.invoke(obj);
              headrValue = new String(objValue);
              break;
            }

    } catch (Exception ex) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDKafkaProcessor", "getCustomHeader", " exception coming.", ex);
      }
    }
    return headrValue;
  }

  /**
   * Casts the batch to Iterable and returns the header of its first record only. An empty batch
   * gives "", and a non-Iterable argument fails the cast and is logged.
   */
  public static String getConsumerHeader(Object records) {
    try {
      Iterable<Object> itr = (Iterable<Object>)records;
      for (Iterator<Object> iterator = itr.iterator(); iterator.hasNext();) {
        Object record = iterator.next();
        return getCustomHeader(record);
      }
      return "";
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDKafkaProcessor", "getConusmerHeader", " exception coming.", e);
      }
    }
  return "";
}

}
