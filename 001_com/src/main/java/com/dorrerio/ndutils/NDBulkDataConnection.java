/*
 * Opens a bulk-data agent connection to the collector server currently marked active in the
 * settings, then sends text or byte payloads over it and closes it on request. Each
 * makeNewConnection variant maps the active protocol entry's name to a socket type and secure
 * flag, connects with a fresh NDListener, and stores the result in the shared connection field.
 * The send methods and closeSocket all act on that field, so one of the makeNewConnection methods
 * must run before any send. One makeNewConnection variant logs failures and swallows them, while
 * the other appends them to a caller-supplied StringBuilder and throws.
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

public class NDBulkDataConnection
{

  public Thread serverThread = null;
  private OutputStream os = null;
  /**
   * Set by each makeNewConnection call, used by every send method, and set to null by closeSocket
   * only when the close leaves it disconnected.
   */
  public Connection connection ;
  /**
   * Holds the host, port, secure flag and untrusted-certificate setting of the most recent connect
   * attempt.
   */
  private ConnectionInfo conInfo;
  
  /**
   * Failures are appended to errorMsg; the exception is caught here and not rethrown.
   */
  public NDBulkDataConnection(StringBuilder errorMsg)
  {
    try
    {
      // The Exception thrown on failure carries only the text already appended to errorMsg, so the
      // caller reads the failure from errorMsg instead.
      makeNewConnection(errorMsg);
    }
    catch(Exception e)
    {
    }
  }
  /**
   * Creates no connection; the caller must call a makeNewConnection method before sending.
   */
  public NDBulkDataConnection()
  {
  }
  public  void makeNewConnection()
  {
    try
    {
      if(NDSys.getBCITrace() > 3) NDListener.logBCITrace(Server.TestRunIDValue , "","NDC Host : "+ NDSettings.ndBCISettings.getNDCHost() +"NDC Port :" + NDSettings.ndBCISettings.getNDCPort(), "");
      NDListener ndlistener = new NDListener();
      // The plain TCP socket defaults stay in effect when protocolName matches none of TCP, WS or
      // WSS.
      Constants.ConnectionType socketType = Constants.ConnectionType.SOCKET;
      boolean isSecure = false;
      // One active protocol index selects both the protocol name and its port on the current
      // server, so the two come from the same entry.
      int activeProtocolIndex = NDSettings.ndBCISettings.getNdcServers().getActiveProtocolIndex();
      String protocolName = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolName(activeProtocolIndex);
      int port = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolPort(activeProtocolIndex);

      // Names are compared case-insensitively with the enum names; for example "wss" gives
      // WEBSOCKET with isSecure true, and "ws" gives WEBSOCKET with isSecure false.
      if(Server.NDCProtocol.TCP.name().equalsIgnoreCase(protocolName))
      {
        socketType= Constants.ConnectionType.SOCKET;
        isSecure = false;
      }
      else if(Server.NDCProtocol.WS.name().equalsIgnoreCase(protocolName))
      {
        socketType= Constants.ConnectionType.WEBSOCKET;
        isSecure = false;
      }
      else if(Server.NDCProtocol.WSS.name().equalsIgnoreCase(protocolName))
      {

        socketType= Constants.ConnectionType.WEBSOCKET;
        isSecure = true;
      }
      int isEnableUntrustedCertificate = NDSys.getEnableUntrustedCertificate();

      // The listener created above is passed to the factory together with subtype BULKDATA, and
      // the new instance replaces whatever the connection field held before.
      connection = AgentConnectionFactory.getInstance().createConnectionInstance(socketType, Constants.ConnectionSubType.BULKDATA, ndlistener);
      conInfo = new ConnectionInfo(NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getNdcHost(),port,isSecure,isEnableUntrustedCertificate);

      // This runs before connect, so whatever it sets on conInfo is in place for this attempt.
      NDSysEx.setConnectionUrlAttribute(conInfo);

      
      // connect reports its outcome as a byte; only 1 (success) and -2 (failure with the
      // collector) get messages of their own, while any other value shows up only in the status
      // trace.
      byte ret = connection.connect(conInfo);
      NDListener.logBCITrace(Server.TestRunIDValue , "","", "  Bulk data Connection status  value is : "+ret);

      if (ret == 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue , "" ,"","Bulk data Connection Established successfully :" + connection.toString() + '\n' + '\n');
      }
      else if(ret == -2)
      {
        NDListener.logBCITrace(Server.TestRunIDValue , "","","Bulk data Connection Failed with NDCollector : " + connection.toString());
      }
    }
    catch(ConnectionException e)
    {
      // Failures are logged only when the trace level is above 0 and are then dropped, so the
      // caller can't tell from this method whether the connection was made.
      if(NDSys.getBCITrace() > 0) NDListener.logBCIError(Server.TestRunIDValue , "","", "Exception while creating BulkDataConnection", e);
    }
    catch(Exception ex)
    {
      if(NDSys.getBCITrace() > 0) NDListener.logBCIError(Server.TestRunIDValue ,"NDBulkDataConnection", "makeNewConnection", "Exception while creating BulkDataConnection", ex);
    }
  }
  /**
   * Same steps as the no-arg version, except that failures are thrown.
   */
  public  void makeNewConnection(StringBuilder errorMsg) throws Exception
  {
    try
    {
      if(NDSys.getBCITrace() > 3) NDListener.logBCITrace(Server.TestRunIDValue ,"","NDC Host : "+ NDSettings.ndBCISettings.getNDCHost() +"NDC Port :" + NDSettings.ndBCISettings.getNDCPort(), "");
      NDListener ndlistener = new NDListener();
      Constants.ConnectionType socketType = Constants.ConnectionType.SOCKET;
      boolean isSecure = false;
      int activeProtocolIndex = NDSettings.ndBCISettings.getNdcServers().getActiveProtocolIndex();
      String protocolName = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolName(activeProtocolIndex);
      int port = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolPort(activeProtocolIndex);

      if(Server.NDCProtocol.TCP.name().equalsIgnoreCase(protocolName))
      {
        socketType= Constants.ConnectionType.SOCKET;
        isSecure = false;
      }
      else if(Server.NDCProtocol.WS.name().equalsIgnoreCase(protocolName))
      {
        socketType= Constants.ConnectionType.WEBSOCKET;
        isSecure = false;
      }
      else if(Server.NDCProtocol.WSS.name().equalsIgnoreCase(protocolName))
      {

        socketType= Constants.ConnectionType.WEBSOCKET;
        isSecure = true;
      }

      int isEnableUntrustedCertificate = NDSys.getEnableUntrustedCertificate();
      connection = AgentConnectionFactory.getInstance().createConnectionInstance(socketType, Constants.ConnectionSubType.BULKDATA, ndlistener);
      conInfo = new ConnectionInfo(NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getNdcHost(),port,isSecure,isEnableUntrustedCertificate);
      NDSysEx.setConnectionUrlAttribute(conInfo);
      byte ret = connection.connect(conInfo);

      NDListener.logBCITrace(Server.TestRunIDValue , "", "","Bulk data Connection status  value is : "+ret);

      if (ret == 1)
      {
        NDListener.logBCITrace(Server.TestRunIDValue ,"","","Bulk data Connection Established successfully :" + connection.toString() + '\n' + '\n');
      }
      else if(ret == -2)
      {

        NDListener.logBCITrace(Server.TestRunIDValue ,"","","Bulk data Connection Failed with NDCollector : " + connection.toString());
      }
    }
    catch(ConnectionException e)
    {
      if(NDSys.getBCITrace() > 0) NDListener.logBCIError(Server.TestRunIDValue , "","", "Exception while creating BulkDataConnection", e);
      errorMsg.append("Exception while creating BulkDataConnection");
      // Both catch branches append the same fixed text, so the thrown message is whatever errorMsg
      // already held plus that text.
      throw new Exception(errorMsg.toString());
    }
    catch(Exception ex)
    {
      errorMsg.append("Exception while creating BulkDataConnection");
      if(NDSys.getBCITrace() > 0) NDListener.logBCIError(Server.TestRunIDValue ,"NDBulkDataConnection", "makeNewConnection", "Exception while creating BulkDataConnection", ex);
      throw new Exception(errorMsg.toString());

    }
  }

  /**
   * Sends through NDMessageHandler only when the text starts with one of the listed prefixes and
   * is recognised as a new-protocol message; all other text goes out as raw bytes. output must not
   * be null.
   */
  public void sendOutput(String output)
  {
    if (output.startsWith("run_async_command_req") || output.startsWith("run_async_command_rep") || output.startsWith("run_async_command_data_req") || output.startsWith("run_async_command_data_rep") || output.startsWith("nd_meta_data_rep") || output.startsWith("NDC"))  
    {
      if(NDMessageHandler.isNewProtocolMessage(output))
      {
         NDMessageHandler.sendResponseNewProtocol(output, this.connection, true);
      }
      else
      {
        // getBytes uses the platform default charset, and the whole array is sent.
        byte[] outputByteBuffer = (output.getBytes());
        sendOutputUsingByteBuffer(outputByteBuffer, outputByteBuffer.length);
        // The payload is echoed to the trace only above level 5.
        if (NDSys.getBCITrace() > 5) NDListener.logBCITrace(Server.TestRunIDValue,"", "Sending Output:" + output, "");
      }
    }
    else
    {
      byte[] outputByteBuffer = (output.getBytes());
      sendOutputUsingByteBuffer(outputByteBuffer, outputByteBuffer.length);
      if (NDSys.getBCITrace() > 5) NDListener.logBCITrace(Server.TestRunIDValue,"", "Sending Output:" + output, "");
    }
  }
  
  /*
   * Truncates the string to at most 110 KB of UTF-8 bytes, cutting at the last comma
   * within that limit if there is one
   */
   public static String truncateString(String str)
   {
     try
     {
       if (str == null)
         return null;

       byte[] strBytes = str.getBytes(StandardCharsets.UTF_8);
       int maxLengthBytes = 1024 * 110;
       if (strBytes.length <= maxLengthBytes)
       {
         return str;
       }
       if(NDSys.getBCITrace() > 3) NDListener.logBCITrace(Server.TestRunIDValue,"" ,"NDBulkDataConnection | truncateString  strBytes:" + strBytes.length + " maxLengthBytes " + maxLengthBytes,"");

       String truncatedStr = new String(strBytes, 0, maxLengthBytes, StandardCharsets.UTF_8);
       int lastCommaIndex = truncatedStr.lastIndexOf(',');
       if (lastCommaIndex != -1) 
       {
         System.out.println(truncatedStr.substring(0, lastCommaIndex));
         return truncatedStr.substring(0, lastCommaIndex);
       }
       System.out.println(truncatedStr);
       return truncatedStr;
     }
     catch (Exception e)
     {
       if (NDSys.getBCITrace() > 0)
         NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while truncating max character from string", e);
     }

     // Reached only after an exception, so a failing truncation returns the input unchanged.
     return str;
   }
  
  /**
   * Sends bytes 0 to numReadBytes-1 of byteBuf; a failed send is logged above trace level 0 and is
   * not reported to the caller.
   */
  public void sendOutputUsingByteBuffer(byte[] byteBuf, int numReadBytes)
  {
    try
    {
      connection.sendRequest(byteBuf, 0, numReadBytes); 
    }
    catch (Exception e)
    {
      if(NDSys.getBCITrace()  > 0) NDListener.logBCIError(Server.TestRunIDValue,"NDBulkDataConnection", "sendOutputUsingByteBuffer", "Exception in sending result,Connection may broken , ", e);
    }
  }

  /**
   * Sends the same bytes as the two-argument version, but a failure appends a fixed message to
   * errorMsg and throws an Exception carrying the full text of errorMsg.
   */
  public void sendOutputUsingByteBuffer(byte[] byteBuf, int numReadBytes, StringBuilder errorMsg)throws Exception
  {
    try
    {
      connection.sendRequest(byteBuf, 0, numReadBytes);

    }
    catch (Exception e)
    {
      errorMsg.append("Exception while Sending data in NDBulkDataConnection case");
      if(NDSys.getBCITrace()  > 0) NDListener.logBCIError(Server.TestRunIDValue ,"NDBulkDataConnection", "sendOutputUsingByteBuffer", "Exception in sending ,Connection may broken , ", e);
      throw new Exception(errorMsg.toString());
    }
  }
  
  /**
   * Closes the bulk data connection if there is one
   */
  public void closeSocket(StringBuilder errorMsg)
  {
    try
    {
      // If the connection still reports connected after closeConnection, the reference is kept, so
      // a later call can try to close it again.
      if(connection != null) {connection.closeConnection();}
     
      if (null != connection && (connection.isConnected() == false))
      {
        if(NDSys.getBCITrace() > 0)  NDListener.logBCITrace(Server.TestRunIDValue , "" ,"", "Bulk Data Connection closed Successfully for " + connection.toString() + '\n' + '\n');
        connection = null;
      }
    }
    catch (Exception ex)
    {
      if(NDSys.getBCITrace() > 0) NDListener.logBCIError(Server.TestRunIDValue,"NDBulkDataConnection", "Close Socket in Bulk data connection" , "Exception occured.",ex);
    }
  }
}
