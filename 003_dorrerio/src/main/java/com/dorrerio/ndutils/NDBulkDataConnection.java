/*
 * Opens and uses a bulk-data connection to the collector server that is currently active in the
 * settings. makeNewConnection reads the active server's protocol name and port and maps TCP, WS or
 * WSS to a connection type and secure flag. It then builds the connection through
 * AgentConnectionFactory with a new NDListener and connects, storing the result in the connection
 * field. The send methods and closeSocket all act on that field, so a connect must come first.
 * Connecting and sending each come in two forms: one only logs failures, the other appends to a
 * caller's StringBuilder and throws.
 */
package com.dorrerio.ndutils;

import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.agent.api.Constants;
import com.dorrerio.commons.agent.impl.AgentConnectionFactory;
import com.dorrerio.commons.agent.impl.ConnectionException;
import com.dorrerio.commons.agent.impl.ConnectionInfo;

import java.io.OutputStream;

public class NDBulkDataConnection {

    public Thread serverThread=null;
    private OutputStream os = null;
    public Connection connection;
    private ConnectionInfo conInfo;
    
    /**
     * Failures are appended to errorMsg; the exception is caught here and not rethrown.
     */
    public NDBulkDataConnection(StringBuilder errorMsg) {
        try {
            // Any failure leaves connection at whatever was assigned before it, which may be null
            // or an unconnected instance. The caller learns of the failure only through the text
            // in errorMsg.
            makeNewConnection(errorMsg);
        } catch (Exception e) {
        }
    }

    /**
     * Does not connect; makeNewConnection must be called before any send, or the send fails on a
     * null connection.
     */
    public NDBulkDataConnection() {}

    public void makeNewConnection() {
        try {
            
            if(NDSys.getBCITrace() > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "NDC Host : " + NDSettings.ndBCISettings.getNDCHost() + "NDC Port :" + NDSettings.ndBCISettings.getNDCPort(), "");
            
            NDListener ndlistener = new NDListener();
            // checking protocol type
            Constants.ConnectionType socketType = Constants.ConnectionType.SOCKET; 
            boolean isSecure = false; 
            // The same index selects both the protocol name and the port from the current active
            // server, so the two always come from one entry.
            int activeProtocolIndex=NDSettings.ndBCISettings.getNdcServers().getActiveProtocolIndex();
            String protocolName=NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolName(activeProtocolIndex);
            int port = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolPort(activeProtocolIndex);
            
            // The comparison ignores case, so for example "wss" selects WEBSOCKET with isSecure
            // true.
            if(Server.NDCProtocol.TCP.name().equalsIgnoreCase(protocolName)) { 
              socketType = Constants.ConnectionType.SOCKET; 
              isSecure = false; 
            }  
            else if(Server.NDCProtocol.WS.name().equalsIgnoreCase(protocolName)) { 
              socketType = Constants.ConnectionType.WEBSOCKET; 
              isSecure = false; 
            }
            else if(Server.NDCProtocol.WSS.name().equalsIgnoreCase(protocolName)) { 
              socketType = Constants.ConnectionType.WEBSOCKET; 
              isSecure = true; 
            }
            
            int isEnableUntrustedCertificate = NDSys.getEnableUntrustedCertificate();
            
            connection = AgentConnectionFactory.getInstance().createConnectionInstance(socketType, Constants.ConnectionSubType.BULKDATA, ndlistener);
            
            // The host and port used here come from the active server entry, while the trace above
            // prints the separate getNDCHost and getNDCPort values.
            conInfo = new ConnectionInfo(NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getNdcHost(), port, isSecure, isEnableUntrustedCertificate);          
            
            NDSysEx.setConnectionUrlAttribute(conInfo);
            //Connecting with collector 
            byte ret = connection.connect(conInfo);
            
            // This status line is logged at every trace level, unlike the host trace above.
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "  Bulk data Connection status  value is : " + ret);

            // A return of 1 is logged as success and -2 as failure. Any other value appears only
            // in the status line above, and no return value raises an exception, so callers cannot
            // detect a failed connect from this method.
            if (ret == 1) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bulk data Connection Established successfully :" + connection.toString() + '\n' + '\n');

             } else if (ret == -2) {
                 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bulk data Connection Failed with NDCollector : " + connection.toString());
            }
        } catch (ConnectionException e) {
            // Both catches log the same text; they differ only in whether class and method names
            // are passed to the log.
            if(NDSys.getBCITrace() > 0)
              NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while creating BulkDataConnection", e);
        } catch (Exception e) {
           if(NDSys.getBCITrace() > 0)
              NDListener.logBCIError(Server.TestRunIDValue, "NDBulkDataConnection", "makeNewConnection", "Exception while creating BulkDataConnection", e); 
        }
    }
    
    /**
     * Any exception, including ConnectionException, adds text to errorMsg and is thrown again with
     * the whole errorMsg contents as its message.
     */
    public void makeNewConnection(StringBuilder errorMsg) throws Exception 
    {

        try {
            
            if(NDSys.getBCITrace() > 3)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "NDC Host : " + NDSettings.ndBCISettings.getNDCHost() + "NDC Port :" + NDSettings.ndBCISettings.getNDCPort(), "");
            NDListener ndlistener = new NDListener();
            
            // checking protocol type
            Constants.ConnectionType socketType = Constants.ConnectionType.SOCKET; 
            boolean isSecure = false; 
            int activeProtocolIndex=NDSettings.ndBCISettings.getNdcServers().getActiveProtocolIndex();
            String protocolName=NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolName(activeProtocolIndex);
            int port = NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getProtocolPort(activeProtocolIndex);
            
            if(Server.NDCProtocol.TCP.name().equalsIgnoreCase(protocolName)) { 
              socketType = Constants.ConnectionType.SOCKET; 
              isSecure = false; 
            }  
            else if(Server.NDCProtocol.WS.name().equalsIgnoreCase(protocolName)) { 
              socketType = Constants.ConnectionType.WEBSOCKET; 
              isSecure = false; 
            }
            else if(Server.NDCProtocol.WSS.name().equalsIgnoreCase(protocolName)) { 
              socketType = Constants.ConnectionType.WEBSOCKET; 
              isSecure = true; 
            }
            
            int isEnableUntrustedCertificate = NDSys.getEnableUntrustedCertificate();
            
            connection = AgentConnectionFactory.getInstance().createConnectionInstance(socketType, Constants.ConnectionSubType.BULKDATA, ndlistener);
            
            conInfo = new ConnectionInfo(NDSettings.ndBCISettings.getNdcServers().getCurrentActiveServer().getNdcHost(), port, isSecure, isEnableUntrustedCertificate);          
            
            NDSysEx.setConnectionUrlAttribute(conInfo);
            //Connecting with collector 
            byte ret = connection.connect(conInfo);
            
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bulk data Connection status  value is : " + ret);

            // A -2 result is only logged, not thrown, so errorMsg stays unchanged and the caller
            // sees no exception even though the connect failed.
            if (ret == 1) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bulk data Connection Established successfully :" + connection.toString() + '\n' + '\n');

             } else if (ret == -2) {
                 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bulk data Connection Failed with NDCollector : " + connection.toString());
            }
        } catch (ConnectionException e) {
            // Text is appended with no separator, so a StringBuilder reused across two failures
            // ends up holding the phrase twice in a row, and the thrown message contains both.
            errorMsg.append("Exception while creating BulkDataConnection");
            if(NDSys.getBCITrace() > 0)
              NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while creating BulkDataConnection", e);
            // The new Exception carries only the errorMsg text; the original exception is logged
            // but not attached as the cause.
            throw new Exception(errorMsg.toString());
        } catch (Exception e) {
            errorMsg.append("Exception while creating BulkDataConnection");
            if(NDSys.getBCITrace() > 0)
              NDListener.logBCIError(Server.TestRunIDValue, "NDBulkDataConnection", "makeNewConnection", "Exception while creating BulkDataConnection", e);
            throw new Exception(errorMsg.toString());
        }
    }

    public void sendOutput(String output)
    {

       // getBytes uses the platform default charset, so the byte count can differ from
       // output.length() for non-ASCII text. The full output is traced only after the send, at
       // trace level above 5.
       byte[] outputByteBuffer = output.getBytes();
       sendOutputUsingByteBuffer(outputByteBuffer, outputByteBuffer.length);
       if(NDSys.getBCITrace() > 5)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "Sending Output:" + output,"");
    }

    public void sendOutputUsingByteBuffer(byte[] byteBuf, int numReadBytes)
    {

       try {

           connection.sendRequest(byteBuf, 0, numReadBytes);

       } catch (Exception e) {
           if(NDSys.getBCITrace() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDBulkDataConnection", "sendOutputUsingByteBuffer", "Exception in sending result,Connection may broken , ", e);
                
       } 

    }
    
    public void sendOutputUsingByteBuffer(byte[] byteBuf, int numReadBytes, StringBuilder errorMsg) throws Exception
    {

       try {

           connection.sendRequest(byteBuf, 0, numReadBytes);

       } catch (Exception e) {
           errorMsg.append("Exception while Sending data in NDBulkDataConnection case");
           if(NDSys.getBCITrace() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDBulkDataConnection", "sendOutputUsingByteBuffer", "Exception in sending ,Connection may broken , ", e);
            // The message is the whole errorMsg contents, including anything the caller put there
            // earlier; the cause is not attached.
            throw new Exception(errorMsg.toString());
                
       } 

    }
    
    /**
     * Closes the bulk data connection to NDC.
     *
     * @param errorMsg not used
     */
    public void closeSocket(StringBuilder errorMsg) {
        try {

               if (connection != null) {
                connection.closeConnection();
            }
            // The field is cleared only if the connection reports itself not connected after
            // closing. If closeConnection throws, the field keeps its value and the exception is
            // only logged.
            if (null != connection && connection.isConnected() == false) {
                if(NDSys.getBCITrace() > 0)
                   NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bulk Data Connection closed Successfully for "+connection.toString() + '\n' + '\n');
                connection = null;
            } 
        } catch (Exception e) {
             if(NDSys.getBCITrace() > 0)
              NDListener.logBCIError(Server.TestRunIDValue, "NDBulkDataConnection", "Close Socket in Bulk data connection",  "Exception occured.", e);
        }
    }

    
}
