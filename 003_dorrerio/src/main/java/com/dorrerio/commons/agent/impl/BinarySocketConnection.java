/*
 * Blocking TCP transport used after the factory creates it. The base connect validates and then
 * calls createConnection here, which opens the socket and builds the writer, the raw stream and
 * the line reader. Sends write and flush through dataOutputStream. Replies come from either
 * readResponseLine or the raw readResponse and readByte, which all draw from the same buffered
 * socket stream. Every I/O method and the timeout accessors use objects made in createConnection,
 * so connect must succeed first; I/O failures become ConnectionException with IO_ERROR,
 * SOCKET_TIME_OUT or SOCKET_EXCEPTION.
 */
package com.dorrerio.commons.agent.impl;

import com.dorrerio.commons.agent.api.AbstractConnection;
import com.dorrerio.commons.agent.api.Constants;
import com.dorrerio.commons.agent.api.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Blocking TCP connection. It writes through DataOutputStream and reads lines through a
 * BufferedReader, while the raw reads go to the buffered socket stream that the reader takes its
 * bytes from.
 */
public class BinarySocketConnection extends AbstractConnection {

  /**
   * Null before connect and after a successful close; the address getters test this and return
   * "NA".
   */
  private Socket clientSocket;
  /**
   * Set true when the socket opens and false at the start of closeConnection; a server-side close
   * seen by readResponseLine leaves it unchanged.
   */
  private boolean isConnected = false;
  private DataOutputStream dataOutputStream = null;
  /**
   * Reads lines from the same buffered stream that inputStream wraps, so line reads and raw reads
   * take bytes from one shared source.
   */
  private BufferedReader bufferedReader = null;
  private InputStream inputStream = null;
  /**
   * Hides the base class's private name, so messages from this class log as
   * "BinarySocketConnection".
   */
  private String className = "BinarySocketConnection";

  /**
   * 
   * @param logger
   */
  public BinarySocketConnection(Logger logger) {
    super(logger);
  }

  /**
   * Validates Connection info
   * 
   * @param sbError
   * @return
   */
  protected boolean validate(StringBuilder sbError) {
    // The base check runs first, which guarantees connectionInfo is non-null before getHost is
    // called below.
    if (!super.validate(sbError))
      return false;

    if ((null == connectionInfo.getHost() || connectionInfo.getHost().equals(""))) {
      sbError.append(" Host Name is not initialized.\n");
      return false;
    }

    // Accepts 1 to 65535; for example, port 0 or 70000 is rejected.
    if (!(connectionInfo.getPort() > 0 && connectionInfo.getPort() <= 65535)) {
      sbError.append(" Port should be in the range of 0-65535 " + "\n");
      return false;
    }

    return true;
  }

  @Override
  public void sendRequest(String message) throws ConnectionException {
    String messageInfo = "Sending message to server = " + this.connectionInfo + ", Connection Type = " + this.connectionType
        + ", Connection Sub-Type = " + conSubType + ", Request Message = " + message;
    try {
      logger.debug(className, "sendRequest", messageInfo);
      // getBytes uses the platform default charset, and no line terminator is added, so any
      // framing the peer expects must already be in message.
      dataOutputStream.write(message.getBytes());
      dataOutputStream.flush();

    } catch (IOException e) {
      logger.error(className, "sendRequest", "Exception occured while sending the request", e);
      // Nothing is closed on failure; the caller decides whether to call closeConnection.
      throw new ConnectionException(ConnectionError.IO_ERROR, "Exception in " + messageInfo, e);
    }
  }
  
  @Override
  public void sendRequest(byte b[], int len) throws ConnectionException {
    // Sends the first len bytes, starting at offset 0.
    sendRequest(b, 0, len);
  }
  
  @Override
  public void sendRequest(byte b[], int off, int len) throws ConnectionException {
    String messageInfo = "Sending message to server = " + this.connectionInfo + ", Connection Type = " + this.connectionType
        + ", Connection Sub-Type = " + conSubType + ", Request Message = " + b;
    try {
      logger.debug(className, "sendRequest", messageInfo);
      // An off or len outside the array throws an unchecked IndexOutOfBoundsException, which this
      // catch does not handle.
      dataOutputStream.write(b, off, len);
      dataOutputStream.flush();

    } catch (IOException e) {
      logger.error(className, "sendRequest", "Exception in " + messageInfo, e);
      throw new ConnectionException(ConnectionError.IO_ERROR, "Exception in " + messageInfo, e);
    }
  }

  @Override
  public String sendRequestAndWaitForResponse(String message) throws ConnectionException {

    String response = null;
    String messageInfo = "Sending message to server = " + this.connectionInfo + ", Connection Type = " + this.connectionType
        + ", Connection Sub-Type = " + conSubType + ", Request Message = " + message;

    try {
      logger.debug(className, "sendRequestAndWaitForResponse", messageInfo);
      // A failed write throws before any read is attempted, so no reply is consumed for an unsent
      // request.
      dataOutputStream.write(message.getBytes());
      dataOutputStream.flush();

      String messageSuccInfo = "Successfully sent message Message = " + message + " to server = " + this.connectionInfo
          + ", Connection Type = " + this.connectionType + ", Socket = " + this.clientSocket;
      logger.debug(className, "sendRequestAndWaitForResponse", messageSuccInfo);


    } catch (IOException e) {
      logger.error(className, "sendRequestAndWaitForResponse", "Exception in " + messageInfo, e);
      throw new ConnectionException(ConnectionError.IO_ERROR, "Exception in " + messageInfo, e);
    }


    // read the response
    response = readResponseLine();
    return response;
  }

  @Override
  public String sendRequestAndWaitForResponse(byte[] msg, int len) throws ConnectionException {

    String response = null;
    String messageInfo = "Sending message to server = " + this.connectionInfo + ", Connection Type = " + this.connectionType
        + ", Connection Sub-Type = " + conSubType + ", Request Message = " + msg;

    try {
      logger.debug(className, "sendRequestAndWaitForResponse", messageInfo);
      logger.trace(messageInfo, "sendRequestAndWaitForResponse", messageInfo);
      // Sends exactly len bytes starting at index 0; the String built next decodes them only for
      // the log.
      dataOutputStream.write(msg, 0 , len);
      dataOutputStream.flush();
      String messageSuccInfo = "Successfully sent message Message = " + new String(msg, 0, len) + " to server = " + this.connectionInfo
          + ", Connection Type = " + this.connectionType + ", Socket = " + this.clientSocket;
      logger.debug(className, "sendRequestAndWaitForResponse", messageSuccInfo);
    } catch (IOException e) {
      logger.error(className, "sendRequestAndWaitForResponse", "Exception in " + messageInfo, e);
      throw new ConnectionException(ConnectionError.IO_ERROR, "Exception in " + messageInfo, e);
    }


    // read the response
    response = readResponseLine();
    return response;
  }

  @Override
  public String readResponseLine() throws ConnectionException {
    String message = null;
    String messageInfo = "Reading response, Server Info = [ " + this.connectionInfo + "], Socket Adress =, [ "
        + this.clientSocket + " ] , Connection Type = " + this.connectionType + ", connection-subtype ="
        + this.conSubType;

    try {

      logger.debug(className, "readResponseLine", messageInfo);
      // readLine strips the line terminator and returns null at end of stream.
      message = bufferedReader.readLine();
      // A server close is logged but not thrown, and the null goes back to the caller.
      if (message == null) {
        logger.error(className, "readResponseLine", "Connection is closed from server [" + this.connectionInfo
            + "], Socket = " + this.clientSocket + ", Connection Type =" + this.connectionType + ", connection subtype = "
            + this.conSubType);
      } else {
        logger.debug(className, "", "Received Message = " + message + ", Socket = " + this.clientSocket
            + ", Connection Type = " + this.connectionType + ", connection subtype =" + this.conSubType + ", Read bytes =" + message.length());
      }
    }catch(SocketTimeoutException e){
      throw new ConnectionException(ConnectionError.SOCKET_TIME_OUT, "Exception in " + messageInfo, e);
    } catch (IOException ex) {
      throw new ConnectionException(ConnectionError.IO_ERROR, "Exception in " + messageInfo, ex);
    }

    return message;
  }
  
  @Override
  public int readResponse(byte[] b) throws ConnectionException {
    // Reads up to the full array length.
    return readResponse(b, 0, b.length);
  }

  @Override
  public int readResponse(byte[] b, int len) throws ConnectionException {
    return readResponse(b, 0, len);
  }

  /**
   * Reads the response from socket server and stores it in the array given as parameter
   * 
   * @param b byte array
   * @param len max len to read in byte array
   * @return total number of bytes read in byte array
   * @throws ConnectionException
   */
  public int readResponse(byte[] b, int off, int len) throws ConnectionException {

    int readBytes = 0;
    String messageInfo = "Reading response, Server Info = [ " + this.connectionInfo + "], Socket Adress =, [ "
        + this.clientSocket + " ] , Connection Type = " + this.connectionType + ", connection-subtype ="
        + this.conSubType;

    try {

      logger.debug(className, "readResponse", messageInfo);
      // May fill fewer than len bytes, returns 0 when len is 0 and -1 at end of stream; callers
      // needing an exact count must loop.
      readBytes = inputStream.read(b , off , len);
      logger.debug(className, "readResponse", "Number of bytes Read = " + readBytes +
          ", Connection Type = " + this.connectionType + ", Socket = " + this.clientSocket +
          ", Server [" + this.connectionInfo + "]");
      return readBytes;
    }catch(SocketTimeoutException e){
      throw new ConnectionException(ConnectionError.SOCKET_TIME_OUT, "Exception in " + messageInfo, e);
    } catch (IOException ex) {
      throw new ConnectionException(ConnectionError.IO_ERROR, "Exception in " + messageInfo, ex);
    }

  }
  
  @Override
  public int readResponse(char[] msg) throws ConnectionException {
    // Char reads are not offered here; readResponseLine is the text path.
    logger.info(className , "readResponse(char message[]" , "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION , "This method readResponse(char message[]) is not supported");
  }

  @Override
  public int readResponse(char[] msg, int off, int len) throws ConnectionException {
    logger.info(className , "readResponse(char message[], int offset, int length)" , "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION , "This method readResponse(char message[], int offset, int length) is not supported");
  }

  @Override
  public int readResponse(char[] msg, int len) throws ConnectionException {
    logger.info(className , "readResponse(char message[], int length)" , "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION , "This method readResponse(char message[], int length) is not supported");
  }

  @Override
  public int readResponse(ByteBuffer byteBuffer) throws ConnectionException {
    logger.info(className , "readResponse(ByteBuffer byteBuffer)" , "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION , "This method readResponse(ByteBuffer byteBuffer) is not supported");
  }
  
  @Override
  public int readByte() throws ConnectionException {
    int readBytes = 0;
    String messageInfo = "Reading bytes, Server Info = [ " + this.connectionInfo + "], Socket Adress =, [ "
        + this.clientSocket + " ] , Connection Type = " + this.connectionType + ", connection-subtype ="
        + this.conSubType;
    try {

      logger.debug(className, "readByte", messageInfo);
      // Returns a single byte as 0 to 255, or -1 at end of stream.
      readBytes = inputStream.read();
      logger.debug(className, "readByte", "Number of bytes Read = " + readBytes +
          ", Connection Type = " + this.connectionType + ", Socket = " + this.clientSocket +
          ", Server [" + this.connectionInfo + "]");
      return readBytes;
    }catch(SocketTimeoutException ex){
      throw new ConnectionException(ConnectionError.SOCKET_TIME_OUT, "Exception in " + messageInfo, ex);
    }catch(IOException e){
      throw new ConnectionException(ConnectionError.IO_ERROR, "Exception in " + messageInfo, e);
    }
  }

  @Override
  public boolean setConnectionTimeOut(int timeOUT) throws ConnectionException {

    logger.debug(className, "setConnectionTimeOut",
        "Method called. Setting server socket  + [ " + this.connectionInfo + "], timout =" + timeOUT);
    try {
      // SO_TIMEOUT bounds each later blocking read, and 0 means wait forever. The base
      // connectionTimeOut field is not updated. clientSocket must exist, so call this after
      // connect.
      this.clientSocket.setSoTimeout(timeOUT);
      return true;
    } catch (SocketException e) {
      logger.error(className, "setConnectionTimeOut",
          "Exception occured while setting the socket time out :" + timeOUT, e);
      throw new ConnectionException(ConnectionError.SOCKET_EXCEPTION, "Exception occured while setting the socket time out :" + timeOUT,
          e);
    }
  }
  
  public int getConnectionTimeOut() throws ConnectionException{

    logger.debug(className, "getConnectionTimeOut", "Method called to check time-out for socket server " + this.clientSocket);
    try {
      // Value is in milliseconds, and 0 means reads never time out.
      return this.clientSocket.getSoTimeout();
    } catch (SocketException e) {
      throw new ConnectionException(ConnectionError.SOCKET_EXCEPTION, "Caught Exception in getting connection time-out for socket =" + this.clientSocket , e);
    }
  }

  @Override
  public boolean isConnected() {
    return isConnected;
  }

  /**
   * @return true - in case connection is closed succesfully, false - in that fails to close connection
   */
  @Override
  public boolean closeConnection() throws ConnectionException {

    logger.logAlways(className, "closeConnection",
        "Method called. Closing connection with server [ " + this.connectionInfo + " ].");

    try {
      // Cleared before any close, so the flag reads false even when a close below throws.
      isConnected = false;
      // Closed in order: writer, then reader, then socket; each step is skipped when connect never
      // created that object.
      if (dataOutputStream != null) dataOutputStream.close();
      if (bufferedReader != null) bufferedReader.close();
      if (clientSocket != null) clientSocket.close();
      // Nulled so the address getters fall back to "NA"; if an earlier close throws, this is
      // skipped and the method returns false instead of throwing.
      clientSocket = null;

    } catch (Exception e) {
      logger.error(className, "closeConnection",
          "Error occured in closing connection with server [ " + this.connectionInfo + "]", e);
      return false;
    }
    return true;
  }
  
  /**
   * This method is used to get Local Host Address like host name or IP
   * @return localhost  
   */
  @Override
  public String getLocalHost()
  {
    // getHostName may perform a reverse DNS lookup, which can block.
    if (this.clientSocket != null)
      return this.clientSocket.getLocalAddress().getHostName();
    else
      return "NA";
  }

  /**
   * This method is used to get Local Port
   * @return localport
   */  
  @Override
  public String getLocalPort()
  {
    if (this.clientSocket != null)
      return String.valueOf(this.clientSocket.getLocalPort());
    else
      return "NA";
  }

  /**
   * This method is used to get Remote Host Address like host name or IP
   * @return remote host
   */
  @Override
  public String getRemoteHost()
  {
    if (this.clientSocket != null)
      return String.valueOf(this.clientSocket.getInetAddress());
    else
      return "NA";
  }

  /**
   * This method is used to get remote port
   * @return remote port
   */
  @Override
  public String getRemotePort()
  {
    if (this.clientSocket != null)
      return String.valueOf(this.clientSocket.getPort());
    else
      return "NA";
  }

  /**
   * This method is not supported
   */
  @Override
  public String getURL() throws ConnectionException {
    logger.info(className , "getURL()" , "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION , "This method getURL() is not supported");
  }

  @Override
  public String getBaseURL() throws ConnectionException {
    logger.info(className , "getURL()" , "This method is not supported");
    // Fails the same way as getURL, because a plain socket has no URL.
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION , "This method getURL() is not supported");
  }

  @Override
  protected byte createConnection() throws ConnectionException {
    logger.debug(className, "createConnection", "Method called.");
    try {
      StringBuilder sb = new StringBuilder();
      // connect already ran validate through dynamic dispatch and threw on failure; this check
      // returns FAIL instead, which covers direct calls.
      if (!validate(sb)) {
        logger.error(className, "createConnection", sb.toString());
        return Constants.FAIL;
      }

      // The constructor resolves the host and connects in blocking mode, throwing
      // UnknownHostException when the name cannot be resolved and IOException when, for example,
      // the connection is refused.
      clientSocket = new Socket(connectionInfo.getHost(), connectionInfo.getPort());
      // Enables TCP keep-alive probes on an idle connection.
      clientSocket.setKeepAlive(true);

      isConnected = true;
      dataOutputStream = new DataOutputStream(clientSocket.getOutputStream());
      // The reader takes its bytes one at a time from the stream that the raw reads use.
      inputStream = new BufferedInputStream(clientSocket.getInputStream());
      bufferedReader = new BufferedReader(new InputStreamReader(new SocketConnection.OneByteReads(inputStream)));

      String message = "Server  [" + connectionInfo.getHost() + ":" + connectionInfo.getPort() + "] is connected successfully";
      logger.logAlways(className, "createConnection", message);
      return Constants.SUCCESS;
    } catch (UnknownHostException e) {
      throw new ConnectionException(ConnectionError.UNKNOWN_HOST, "Unable to make connection with server =" +
          connectionInfo.getHost() + ":" + connectionInfo.getPort() + ", " + connectionInfo.getPort(), e);
    } catch (IOException e) {
      throw new ConnectionException(ConnectionError.IO_ERROR, "Unable to make connection with server =" +
          connectionInfo.getHost() + ":" + connectionInfo.getPort() + ", " + connectionInfo.getPort(), e);
    }
  }

  @Override
  public void setFileProperties(File target, long begingPos) {
    //This method used for FTP 
  }

  @Override
  public boolean getFTPStatus() {
    // Always reports false for this transport.
    return false;
  }

}
