package com.dorrerio.commons.agent.api;

import com.dorrerio.commons.agent.impl.ConnectionException;
import com.dorrerio.commons.agent.impl.ConnectionInfo;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;

/**
 * Common contract for agent connections. Connect methods return a byte status from Constants, and
 * failures surface as ConnectionException.
 */
public interface Connection {

  /**
   * @param connectionInfo
   */
  public byte connect(ConnectionInfo connectionInfo) throws ConnectionException;

  /**
   * @param host
   * @param port
   * @param isSecure
   * @param uri
   *
   */
  public byte connect(String host, String port, boolean isSecure, URI uri) throws ConnectionException;

  /**
   * Makes connection with server.
   * 
   * @param host
   * @param portStr
   * @param isSecure
   * @throws ConnectionException
   */
  public byte connect(String host, String portStr, boolean isSecure) throws ConnectionException;

  /**
   * @param msg
   * @throws ConnectionException
   */
  public void sendRequest(String msg) throws ConnectionException;

  /**
   *
   * @param b
   * @param len
   * @throws ConnectionException
   */
  public void sendRequest(byte b[], int len) throws ConnectionException;

  /**
   *
   * @param b
   * @param off
   * @param len
   * @throws ConnectionException
   */
  public void sendRequest(byte b[], int off, int len) throws ConnectionException;

  /**
   * 
   * @param bb
   * @throws ConnectionException
   */
  public int sendRequest(ByteBuffer bb) throws ConnectionException;

  /**
   * Write to server and wait for response, returns the response as String
   * 
   * @param msg , String message
   * @return
   * @throws ConnectionException
   */
  public String sendRequestAndWaitForResponse(String msg) throws ConnectionException;

  /**
   * Write to server and wait for response, returns the response as String
   * 
   * @param msg, byte array
   * @param len, length of message to send
   * @return response string message
   * @throws ConnectionException
   */
  public String sendRequestAndWaitForResponse(byte[] msg, int len) throws ConnectionException;

  /**
   * Reads line from inputStream
   */
  public String readResponseLine() throws ConnectionException;

  /**
   *
   * @param b
   * @return
   * @throws ConnectionException
   */
  public int readResponse(byte[] b) throws ConnectionException;

  /**
   *
   * @param b
   * @param len
   * @return
   * @throws ConnectionException
   */
  public int readResponse(byte[] b, int len) throws ConnectionException;

  /**
   *
   * @param b
   * @param len
   * @return
   * @throws ConnectionException
   */
  public int readResponse(byte[] b, int off, int len) throws ConnectionException;

  /**
   * Reads message in char Array.
   * 
   * @param msg
   * @return
   * @throws ConnectionException
   */
  public int readResponse(char[] msg) throws ConnectionException;

  /**
   * Reads message in char Array
   * 
   * @param msg
   * @param len
   * @return
   * @throws ConnectionException
   */
  public int readResponse(char[] msg, int len) throws ConnectionException;

  /**
   * Reads message in char Array
   * 
   * @param msg
   * @param len
   * @return
   * @throws ConnectionException
   */
  public int readResponse(char[] msg, int off, int len) throws ConnectionException;

  /**
   * Read Bytes from the stream.
   * @return
   * @throws ConnectionException
   */
  public int readByte() throws ConnectionException;

  /**
   * Sets the connection time out
   * 
   * @param timeOUT
   * @return 
   * @throws ConnectionException
   */
  public boolean setConnectionTimeOut(int timeOUT) throws ConnectionException;

  /**
   * Gets the connection time out
   * 
   * @return
   * @throws ConnectionException
   */
  public int getConnectionTimeOut() throws ConnectionException;
  
  /**
   * Returns true if this Connection is connected
   * 
   * @return true or false depending on if connected or not
   */
  public boolean isConnected();

  /**
   *
   * @return true if connection is closed
   * @throws ConnectionException
   */
  public boolean closeConnection() throws ConnectionException;

  /**
   * This method is used to get Local Address like host name or IP
   * @return local address of connection
   * @throws ConnectionException
   */
  public String getLocalAddress() throws ConnectionException;
  
  /**
   *
   * @return
   * @throws ConnectionException
   */
  public String getLocalHost() throws ConnectionException;

  /**
   * Returns the local port as text. Implementations may return a placeholder when there is no
   * socket.
   */
  public String getLocalPort() throws ConnectionException;

  /**
   *
   * @return
   * @throws ConnectionException
   */
  public String getRemoteHost() throws ConnectionException;

  /**
   *
   * @return
   * @throws ConnectionException
   */
  public String getRemotePort() throws ConnectionException;

  /**
   *
   * @return
   * @throws ConnectionException
   */
  public String getURL() throws ConnectionException;

  /**
   * Returns Base URL
   * 
   * @return
   * @throws ConnectionException
   */
  public String getBaseURL() throws ConnectionException;

  /**
   * Returns the connection info as a string
   * @return connection info
   */
  public String toString();
  
  /**
   * Fills the given buffer from the connection and returns a count. Types without buffer support
   * throw UNSUPPORTED_METHOD_EXCEPTION.
   */
  public int readResponse(ByteBuffer byteBuffer) throws ConnectionException;

  /**
   * Used only by file transfer connections. Other types may leave it empty.
   */
  public void setFileProperties(File target, long begingPos);

  /**
   * Status of a file transfer. Types that do not transfer files return false.
   */
  public boolean getFTPStatus();

}
