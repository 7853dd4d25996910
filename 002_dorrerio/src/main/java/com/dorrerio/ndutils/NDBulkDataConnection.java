/*
 * Opens and uses one bulk-data connection from the agent to the collector. It picks socket or
 * WebSocket transport and TLS from the active server's protocol, and adds proxy settings when they
 * are configured. Both makeNewConnection variants follow the same path: read settings, create the
 * connection through AgentConnectionFactory, fill a ConnectionInfo, pass it to
 * NDSysEx.setConnectionUrlAttribute, then call connect. They differ only in whether failures are
 * swallowed or rethrown with text collected in a caller's StringBuilder. The send methods and
 * closeSocket all act on the shared connection field, and truncateString is a standalone helper
 * that caps text at 110 KB of UTF-8.
 */
package com.dorrerio.ndutils;

import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.agent.api.Constants;
import com.dorrerio.commons.agent.impl.AgentConnectionFactory;
import com.dorrerio.commons.agent.impl.ConnectionException;
import com.dorrerio.commons.agent.impl.ConnectionInfo;
import com.dorrerio.ndutils.message.NDMessageHandler;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/*
 * Connection for bulk data
 * This bulk data connection sends data to the ND collector as byte buffers
 */

public class NDBulkDataConnection{

  /**
   * Replaced on each makeNewConnection call. closeSocket sets it to null once the connection
   * reports it is disconnected, after which a send throws inside its own try and is handled there.
   */
  public Connection connection ;
  /**
   * Rebuilt on each connect attempt; no other method in this class reads it.
   */
  private ConnectionInfo conInfo ;
  public Thread serverThread=null;
  private OutputStream os=null;
  
  /**
   * constructor, connects immediately
   */
  public NDBulkDataConnection(StringBuilder errorMsg){
    // The exception is swallowed here, but makeNewConnection has already appended its message to
    // errorMsg, so the caller can inspect that builder to see whether connecting failed.
    try {
      makeNewConnection(errorMsg);
    } catch (Exception e) {
    }
  }
  /**
   * constructor, does not connect
   */
  public NDBulkDataConnection(){
  }

  /**
   * Make new connection with NDC
   */
  public void  makeNewConnection() {
    // Errors are only logged, and only when the trace level is above 0. If the failure comes
    // before the factory call, the connection field keeps its previous value; after it, the field
    // may hold an unconnected instance.
    try {
    	if(NDSys.getBCITrace() > 3) {
    		NDListener.logBCITrace(Server.TestRunIDValue, "",
			       "NDC Host : " + NDSettings.ndBCISettings.getNDCHost() + "NDC Port :" + NDSettings.ndBCISettings.getNDCPort(), "");
    
    	}
	      NDListener ndlistener = new NDListener();
	      Constants.ConnectionType type = Constants.ConnectionType.SOCKET;

	      boolean isSecure = false;

	      // Determine the currently active protocol set; this decides the connection type
	      int activeProtocolIndex = NDSettings.ndBCISettings.getNdcServers().getActiveProtocolIndex();
	      String protocol = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolName(activeProtocolIndex); // currently active protocol name (TCP or WS or WSS)
	      int port = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolPort(activeProtocolIndex); // port of the active protocol


	      // TCP gives a plain socket, WS an unencrypted WebSocket and WSS a TLS WebSocket.
	      // Matching ignores case, and any other name keeps the SOCKET, non-secure defaults set
	      // above.
	      if (Server.NDCProtocol.TCP.name().equalsIgnoreCase(protocol)) { // if user has given TCP protocol
	        type = Constants.ConnectionType.SOCKET;
	        isSecure = false;
	      } else if (Server.NDCProtocol.WS.name().equalsIgnoreCase(protocol)) { // if user has given WS protocol
	        type = Constants.ConnectionType.WEBSOCKET;
	        isSecure = false;
	      } else if (Server.NDCProtocol.WSS.name().equalsIgnoreCase(protocol)) { // if user has given WSS protocol
	        type = Constants.ConnectionType.WEBSOCKET;
	        isSecure = true;
	      }

	      int isEnableUntrustedCertificate = NDSys.getEnableUntrustedCertificate();
	      connection = AgentConnectionFactory.getInstance().createConnectionInstance(type, Constants.ConnectionSubType.BULKDATA, ndlistener);
	      
	      // A proxy is used when either the proxy host or the proxy URL is non-empty.
	      if (NDSettings.ndBCISettings.getProxyHost().isEmpty() && NDSettings.ndBCISettings.getProxyUrl().isEmpty()) {
	    	  conInfo = new ConnectionInfo(NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getNdcHost(), port, isSecure, isEnableUntrustedCertificate);
	    	  
	      } else { // Proxy configured
	    	  // The format string has four commas, each replaced by an ANSI-coloured %s, so host,
	    	  // port, URL and user are printed. String.format ignores the fifth argument, so the
	    	  // password is not shown.
	    	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", (String.format(("NDDataDispatcher.java" + " | " + "connectToNDCollector" + " | " + "going to use ProxyHost, ProxyPort, ProxyUrl, ProxyUser" + ",").replace(",", "=\033[1;95m %s \033[0m"), NDSettings.ndBCISettings.getProxyHost(), NDSettings.ndBCISettings.getProxyPort(), NDSettings.ndBCISettings.getProxyUrl(),NDSettings.ndBCISettings.getProxyUser(), NDSettings.ndBCISettings.getProxyPassword())));
	    	  conInfo = new ConnectionInfo(NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getNdcHost(), port, isSecure, isEnableUntrustedCertificate, NDSettings.ndBCISettings.getProxyHost(), NDSettings.ndBCISettings.getProxyPort(), NDSettings.ndBCISettings.getProxyUrl(), NDSettings.ndBCISettings.getProxyUser(), NDSettings.ndBCISettings.getProxyPassword());
	    	  // The proxy constructor leaves the protocol blank, so it is set here before the info
	    	  // is handed on.
	    	  conInfo.setProxyProtocol(NDSettings.ndBCISettings.getProxyProtocol());
	      }
	      
	      // Runs after conInfo is fully built and before connect, so connect sees anything this
	      // call sets on the object.
	      NDSysEx.setConnectionUrlAttribute(conInfo);
	      byte ret = connection.connect(conInfo);
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "  Bulk data Connection status  value is : "+ ret);
	      // Only statuses 1 and -2 get their own message; any other value appears only in the
	      // status line above.
	      if(ret == 1) {
	          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bulk data Connection Established successfully :" + connection.toString() + '\n' + '\n');
	      }else if(ret == -2) {
	    	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bulk data Connection Failed with NDCollector : " + connection.toString());
	      }
	      
	    } catch(ConnectionException e) {
	      if(NDSys.getBCITrace() > 0) {
	    	  NDListener.logBCIError(Server.TestRunIDValue,"","","Exception while creating BulkDataConnection", e);
	      }
	    } catch (Exception e) {
	      if(NDSys.getBCITrace() > 0) {
	    	  NDListener.logBCIError(Server.TestRunIDValue,"NDBulkDataConnection","makeNewConnection","Exception while creating BulkDataConnection", e);
	      }
	    }
  }
  
  /**
   * Same steps as the no-argument version, but each failure appends a fixed message to errorMsg
   * and throws a new Exception carrying the builder's whole text. Reusing one builder across
   * failed attempts therefore repeats the message once per attempt.
   */
  public void  makeNewConnection(StringBuilder errorMsg) throws Exception{
	    try {
	    	if(NDSys.getBCITrace() > 3) {
	    		NDListener.logBCITrace(Server.TestRunIDValue, "",
				       "NDC Host : " + NDSettings.ndBCISettings.getNDCHost() + "NDC Port :" + NDSettings.ndBCISettings.getNDCPort(), "");
	    
	    	}
		      NDListener ndlistener = new NDListener();
		      Constants.ConnectionType type = Constants.ConnectionType.SOCKET;

		      boolean isSecure = false;

		      // Determine the currently active protocol set; this decides the connection type
		      int activeProtocolIndex = NDSettings.ndBCISettings.getNdcServers().getActiveProtocolIndex();
		      String protocol = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolName(activeProtocolIndex); // currently active protocol name (TCP or WS or WSS)
		      int port = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolPort(activeProtocolIndex); // port of the active protocol


		      if (Server.NDCProtocol.TCP.name().equalsIgnoreCase(protocol)) { // if user has given TCP protocol
		        type = Constants.ConnectionType.SOCKET;
		        isSecure = false;
		      } else if (Server.NDCProtocol.WS.name().equalsIgnoreCase(protocol)) { // if user has given WS protocol
		        type = Constants.ConnectionType.WEBSOCKET;

		        isSecure = false;
		      } else if (Server.NDCProtocol.WSS.name().equalsIgnoreCase(protocol)) { // if user has given WSS protocol
		        type = Constants.ConnectionType.WEBSOCKET;

		        isSecure = true;
		      }

		      int isEnableUntrustedCertificate = NDSys.getEnableUntrustedCertificate();
		      connection = AgentConnectionFactory.getInstance().createConnectionInstance(type, Constants.ConnectionSubType.BULKDATA, ndlistener);
		      if (NDSettings.ndBCISettings.getProxyHost().isEmpty() && NDSettings.ndBCISettings.getProxyUrl().isEmpty()) {
		    	  conInfo = 
		              new ConnectionInfo(NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getNdcHost(), port, isSecure, isEnableUntrustedCertificate);
		      } else { // Proxy configured
		    	  conInfo = new ConnectionInfo(NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getNdcHost(), port, isSecure, isEnableUntrustedCertificate, NDSettings.ndBCISettings.getProxyHost(), NDSettings.ndBCISettings.getProxyPort(), NDSettings.ndBCISettings.getProxyUrl(), NDSettings.ndBCISettings.getProxyUser(), NDSettings.ndBCISettings.getProxyPassword());
		    	  conInfo.setProxyProtocol(NDSettings.ndBCISettings.getProxyProtocol());
		      }
		      
		      NDSysEx.setConnectionUrlAttribute(conInfo);
		      byte ret = connection.connect(conInfo);
		      NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Bulk data Connection status  value is : "+ ret);
		      if(ret == 1) {
		          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bulk data Connection Established successfully :" + connection.toString() + '\n' + '\n');
		      }else if(ret == -2) {
		    	  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bulk data Connection Failed with NDCollector : " + connection.toString());
		      }
		      
		    } catch(ConnectionException e) {
		    	// The original exception goes only to the error log; the thrown Exception carries
		    	// just the message text.
		    	errorMsg.append("Exception while creating BulkDataConnection");
		      if(NDSys.getBCITrace() > 0) {
		    	  NDListener.logBCIError(Server.TestRunIDValue,"","","Exception while creating BulkDataConnection", e);
		      }
		      throw new Exception(errorMsg.toString());
		    } catch (Exception e) {
		    	errorMsg.append("Exception while creating BulkDataConnection");
		      if(NDSys.getBCITrace() > 0) {
		    	  NDListener.logBCIError(Server.TestRunIDValue,"NDBulkDataConnection","makeNewConnection","Exception while creating BulkDataConnection", e);
		      }
		      throw new Exception(errorMsg.toString());
		    }
	    
  }
  
  /**
   * Both raw branches encode with the platform default charset through getBytes(). Text starting
   * with one of the listed command or metadata prefixes, or with "NDC", is first checked by
   * NDMessageHandler. It is wrapped in the new protocol format only when isNewProtocolMessage
   * accepts it; otherwise it is sent raw like any other text.
   */
  public void sendOutput(String output){
        if (!output.startsWith("run_async_command_req") && !output.startsWith("run_async_command_rep") && !output.startsWith("run_async_command_data_req") && !output.startsWith("run_async_command_data_rep") && !output.startsWith("nd_meta_data_rep") &&
                !output.startsWith("NDC")) {

            byte[] outputByteBuffer = output.getBytes();
            sendOutputUsingByteBuffer(outputByteBuffer,outputByteBuffer.length);
            if(NDSys.getBCITrace() > 5) {
                NDListener.logBCITrace(Server.TestRunIDValue,"","Sending Output:"+output,"");
            }

        } else if (NDMessageHandler.isNewProtocolMessage(output)) {
            //wrap payload in required msg format and send
            NDMessageHandler.sendResponseNewProtocol(output, connection, true);
        } else {
            byte[] outputByteBuffer = output.getBytes();
            sendOutputUsingByteBuffer(outputByteBuffer, outputByteBuffer.length);

            if(NDSys.getBCITrace() > 5) {
                NDListener.logBCITrace(Server.TestRunIDValue,"","Sending Output:"+output,"");
            }
        }
  }

  /**
   * Here we will truncate string by max bytes i.e 110kb
   * @param str
   * @return
   */
  public static String truncateString(String str){
    // Returns null for null input. It returns the original string when it already fits in 112,640
    // bytes (110 × 1024) of UTF-8, or when any exception occurs.
    try{
      if (str == null)
        return null;

      byte[] strBytes = str.getBytes(StandardCharsets.UTF_8);
      final int maxLengthBytes = 110 * 1024;

      // If already under the limit, return the string as-is
      if (strBytes.length <= maxLengthBytes) {
        return str;
      }

      if (NDSys.getBCITrace() > 3) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "NDBulkDataConnection | truncateString " + " " + "strBytes:" + strBytes.length + " " + "maxLengthBytes " + maxLengthBytes, "");
      }


      // Decoding a byte prefix can split a multibyte character; the UTF-8 decoder turns the
      // partial bytes at the end into a replacement character instead of failing.
      String truncatedStr = new String(strBytes, 0, maxLengthBytes, StandardCharsets.UTF_8);

      // Cutting at the last comma drops the comma and everything after it. For example, a 200 KB
      // comma-separated string is first cut to 112,640 bytes, then back to just before the last
      // comma in that prefix.
      int lastCommaIndex = truncatedStr.lastIndexOf(',');

      if (lastCommaIndex != -1) {
        System.out.println(truncatedStr.substring(0, lastCommaIndex));
        return truncatedStr.substring(0, lastCommaIndex); // Truncate at the last comma
      }

      // Without a comma the byte-limited prefix is returned; both outcomes are also printed to
      // standard output.
      System.out.println(truncatedStr);
      return truncatedStr;  // Return if no comma found
    }catch (Exception e){
      if(NDSys.getBCITrace() > 0) {
        NDListener.logBCIError(Server.TestRunIDValue,"","","Exception while truncating max character from string", e);
      }
    }

    return str;
  }

  /**
   * This function send response to ndcollector connection
   * @param byteBuf this contain a string in byte format
   * @param numReadBytes it contain length of buffer
   */

    public void sendOutputUsingByteBuffer(byte[] byteBuf, int numReadBytes) {

        // Sends bytes 0 to numReadBytes-1 of byteBuf. Failures, including a null connection, are
        // logged above trace level 0 and otherwise dropped, so the caller cannot tell that data
        // was lost.
        try {

          connection.sendRequest(byteBuf, 0, numReadBytes);

        } catch (Exception e) {
            if(NDSys.getBCITrace()>0) {
            	NDListener.logBCIError(Server.TestRunIDValue,"NDBulkDataConnection","sendOutputUsingByteBuffer","Exception in sending result,Connection may broken , ", e);
            }
        }
    }

    /**
     * For callers that must react to a failed send: appends to errorMsg and throws an Exception
     * with the builder's full text.
     */
    public void sendOutputUsingByteBuffer(byte[] byteBuf, int numReadBytes, StringBuilder errorMsg) throws Exception{
        try {
        	
          connection.sendRequest(byteBuf, 0, numReadBytes);

        } catch (Exception e) {
        	errorMsg.append("Exception while Sending data in NDBulkDataConnection case");
          if(NDSys.getBCITrace()>0) {
        	  NDListener.logBCIError(Server.TestRunIDValue,"NDBulkDataConnection","sendOutputUsingByteBuffer","Exception in sending ,Connection may broken , ", e);
          }
          throw new Exception(errorMsg.toString());
        }
    }

  public void closeSocket(StringBuilder errorMsg) {
    try {
        // Closes first, then clears the field only if isConnected reports false afterwards. If the
        // connection still reports connected, the reference is kept and a later call can try
        // closing it again.
        if(connection != null) {
        	connection.closeConnection();
        }

      if (null != connection && !connection.isConnected()) {
        if (NDSys.getBCITrace() > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bulk Data Connection closed Successfully for " + connection.toString() + '\n' + '\n');
        }
        connection = null;
      }
    } catch (Exception e) {
        if(NDSys.getBCITrace()>0) {
        	NDListener.logBCIError(Server.TestRunIDValue,"NDBulkDataConnection","Close Socket in Bulk data connection","Exception occured.", e);
        }
    }
  }


}
