/*
 * Implements a TCP connection to a data server over a java.nio SocketChannel, on top of
 * AbstractConnection, which supplies the logger and connectionInfo. createConnection validates
 * host and port and connects in blocking mode. It then switches the channel to non-blocking and
 * registers it with a selector for reads. The send and read methods use that stored channel, and
 * readResponse(ByteBuffer) also waits on the selector. Channel failures are logged and rethrown as
 * ConnectionException with a ConnectionError code, and closeConnection closes the channel and
 * selector and sets both to null.
 */
package com.dorrerio.commons.agent.impl;

import com.dorrerio.commons.agent.api.AbstractConnection;
import com.dorrerio.commons.agent.api.Logger;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * This class provide implementation for all non blocking tcp connection.
 * This is extender of the Abstract connection and getting logger and connectioninfo 
 * object from the Abstract connection.
 *
 */

public class NIOConnection extends AbstractConnection
{
  // Socket object which is used to connect with data server
  protected SocketChannel NIOCollectorChannel = null;

  /**
   * The charset decodes bytes in readResponseLine, and the encoder made from it turns outgoing
   * strings into bytes in stringToByteBuffer.
   */
  public Charset charset = Charset.forName("UTF-8");
  public CharsetEncoder encoder = charset.newEncoder();
  private String className = "NIOConnection";
  /**
   * Set only after every step of createConnection succeeds and cleared at the start of
   * closeConnection, so it tracks those calls rather than the live socket state.
   */
  private boolean isConnected = false;
  /**
   * Opened in createConnection with the channel registered for OP_READ, then waited on by
   * readResponse(ByteBuffer) and closed in closeConnection.
   */
  private Selector selector = null;  

  // Public Constructor: To make the connection
  public NIOConnection(Logger log)
  {
    super(log);
  }

  // Validates the host and port of the connection info.
  protected boolean validate(StringBuilder sbError)
  {
    // For basic validation, see if connectionInfo is consistent
    if(!super.validate(sbError))
      return(false);

    // A null or empty host fails, and the reason is appended to sbError so the caller can log
    // every validation message at once.
    if ((connectionInfo.getHost() == null) || (connectionInfo.getHost().equals("")) )
    {
      sbError.append(" Host Name is not initialized.\n");
      return false;
    }

    // Accepts ports 1 through 65535; zero, negative values and anything above 65535 fail.
    if ((connectionInfo.getPort() <= 0) || (connectionInfo.getPort() > 65535 ))
    {
      sbError.append(" Port should be in the range of 0-65535 \n");
      return false;
    }

    return true;
  }

  /**
   * Returns -2 after logging the reasons when validation fails, and 1 on success; any failure
   * while opening or connecting is logged and rethrown as a ConnectionException with a matching
   * code.
   */
  protected byte createConnection() throws ConnectionException
  {
    String message;
    message = "Server  [" + connectionInfo.getHost() + ":" + connectionInfo.getPort() + "] is connected successfully";

    try
    {
      // Initalize to validate correctly
      StringBuilder sb = new StringBuilder();
      if(!validate(sb))
      {
        logger.error(className,"createConnection",sb.toString());
        return -2;
      } 
      // Creates a socket channel; the connect is done in blocking mode
      NIOCollectorChannel = SocketChannel.open();
      SocketAddress socketAddress = new InetSocketAddress(connectionInfo.getHost(), connectionInfo.getPort());
      NIOCollectorChannel.socket().setSoTimeout(30000);
      // connect blocks here because the channel is still in blocking mode, so it returns only once
      // the connection is set up or has failed.
      NIOCollectorChannel.connect(socketAddress);
      selector = Selector.open();
      // register throws IllegalBlockingModeException on a blocking channel, so the order connect,
      // then configureBlocking(false), then register is required.
      NIOCollectorChannel.configureBlocking(false);
      NIOCollectorChannel.register(selector, SelectionKey.OP_READ);        
      // Reached only if every earlier step succeeded, so any exception leaves isConnected false.
      isConnected = true;
    }
    catch(ClosedByInterruptException e)
    {
      // ClosedByInterruptException extends AsynchronousCloseException, which extends
      // ClosedChannelException and so IOException, so these catches must stay ordered from most to
      // least specific or Java rejects the later ones as unreachable.
      logger.error(className, "createConnection", "Exception while creating connection with server", e);
      throw new ConnectionException(ConnectionError.CLOSED_BY_INTERRUPT_EXCEPTION, "Exception in While creating connection with server",e);
    } 
    catch(AsynchronousCloseException e)
    {
      logger.error(className, "createConnection", "Exception while creating connection with server", e);
      throw new ConnectionException(ConnectionError.ASYNCHRONOUS_CLOSE_EXCEPTION, "Exception in While creating connection with server",e);
    } 
    catch(AlreadyConnectedException e)
    {
      logger.error(className, "createConnection", "Exception while creating connection with server", e);
      // AlreadyConnectedException and ConnectionPendingException are unchecked, so each needs its
      // own catch to get a specific code instead of escaping the method.
      throw new ConnectionException(ConnectionError.ALREADY_CONNECTED__EXCEPTION, "Exception in While creating connection with server",e);
    } 
    catch(ConnectionPendingException e)
    {
      logger.error(className, "createConnection", "Exception while creating connection with server", e);
      throw new ConnectionException(ConnectionError.CONNECTION_PENDING__EXCEPTION, "Exception in While creating connection with server",e);
    } 
    catch(ClosedChannelException e)
    {
      logger.error(className, "createConnection", "Exception while creating connection with server", e);
      throw new ConnectionException(ConnectionError.CLOSED_CHANNEL_EXCEPTION, "Exception in While creating connection with server",e);
    } 
    catch(UnresolvedAddressException e)
    {
      // When the host name cannot be resolved, InetSocketAddress keeps it unresolved and connect
      // throws this unchecked exception, mapped here to UNRESOLVED_ADDRESS_EXCEPTION.
      logger.error(className, "createConnection", "Exception while creating connection with server", e);
      throw new ConnectionException(ConnectionError.UNRESOLVED_ADDRESS_EXCEPTION, "Exception in While creating connection with server",e);
    } 
    catch(UnsupportedAddressTypeException e)
    {
      logger.error(className, "createConnection", "Exception while creating connection with server", e);
      throw new ConnectionException(ConnectionError.UNSUPPORTED_ADDRESSTYPE_EXCEPTION, "Exception in While creating connection with server",e);
    } 
    catch(SecurityException e)
    {
      logger.error(className, "createConnection", "Exception while creating connection with server", e);
      throw new ConnectionException(ConnectionError.SECURITY_EXCEPTION, "Exception in While creating connection with server",e);
    } 
    catch(IOException e)
    {
      logger.error(className, "createConnection", "Exception while creating connection with server", e);
      // Any other IOException, such as a refused connection, becomes IO_ERROR, with host and port
      // in the message.
      throw new ConnectionException(ConnectionError.IO_ERROR, "Unable to make connection with server =" + connectionInfo.getHost() + ", " + connectionInfo.getPort(), e);
    }

    // Runs only when the try block completed without an exception, so it always follows a
    // successful connect.
    logger.logAlways(className, "createConnection", message + "i.e.Data Connection Created Successfully!");
    return 1;
  }

  public void sendRequest(String message)throws ConnectionException 
  {
    // If encoding fails, stringToByteBuffer returns null and the request is rejected with a
    // ConnectionException. A write may take part of the buffer, so it is repeated until all is sent.
    ByteBuffer byteBuffer = stringToByteBuffer(message);
    if (byteBuffer == null)
      throw new ConnectionException(ConnectionError.IO_ERROR, "Exception while encoding the request", new IOException("Request could not be encoded"));
    // A pass that writes zero bytes leaves the buffer position unchanged, and the loop just tries
    // again.
    while (byteBuffer.hasRemaining())
      sendRequest(byteBuffer);
  }

  /**
   * CharsetEncoder.encode reports malformed or unmappable input as an exception; it is logged and
   * turned into a null return, which sendRequest(String) checks.
   */
  private ByteBuffer stringToByteBuffer(String message){
    try 
    {
      return encoder.encode(CharBuffer.wrap(message));
    }
    catch(Exception ex)
    {
      logger.error(className, "stringToByteBuffer", "Exception Occured :", ex);
      return null;
    }
  }

  /**
   * This provide the implementation to send byte array request to on non blocking channel.
   */ 
  public void sendRequest(byte[] message, int length) throws ConnectionException
  {
    // Sends message[0, length).
    sendRequest(message,0, length);
  }

  /**
   * This provide the implementation to send byte array request to on non blocking channel.
   */ 
  public void sendRequest(byte[] message,int offset, int length) throws ConnectionException
  {
    try {
      // A one-element array lets the gathering write(ByteBuffer[], int, int) overload be used; its
      // long return values are summed into bytesWritten for the log.
      ByteBuffer [] buffers = new ByteBuffer[1];
      // Only message[offset, offset+length) is sent. On a non-blocking channel a write may send
      // fewer bytes than length, so it is repeated until all are sent.
      buffers[0] = ByteBuffer.wrap(message, offset, length);
      long bytesWritten = 0;
      while (buffers[0].hasRemaining())
        bytesWritten += NIOCollectorChannel.write(buffers, 0, 1);
      logger.info(className, "sendRequest", "Bytes written:" + bytesWritten);
    }
    catch(NotYetConnectedException e)
    {
      logger.error(className, "sendRequestAndWaitForResponse", "Not yet connected with the server", e);
      throw new ConnectionException(ConnectionError.NOT_YET_CONNECTED, "Not yet connected with the server",e);
    }
    catch(IOException e)
    {
      logger.error(className, "sendRequestAndWaitForResponse", "Exception while sending the request", e);
      throw new ConnectionException(ConnectionError.IO_ERROR, "Exception while sending the request",e);
    }
  }
  
  /**
   * This provide the implementation to send ByteBuffer request to on non blocking channel.
   */
  public int sendRequest(ByteBuffer byteBuffer) throws ConnectionException
  {
    try {
      // One write only: on the non-blocking channel it can send fewer bytes than remain, or none,
      // so callers that need everything sent must loop, as sendRequest(String) does.
      int bytesWritten = NIOCollectorChannel.write(byteBuffer);
      logger.info(className, "sendRequest", "Bytes Written :" + bytesWritten);
      return bytesWritten;
    }
    catch(NotYetConnectedException e)
    {
      logger.error(className, "sendRequest", "Not yet connected with the server", e);
      throw new ConnectionException(ConnectionError.NOT_YET_CONNECTED, "Not yet connected with the server",e);
    }
    catch(IOException e)
    {
      logger.error(className, "sendRequest", "Exception while sending the request", e);
      throw new ConnectionException(ConnectionError.IO_ERROR, "Exception while sending the request",e);
    }
  }

  /**
   * This method is not supported.
  */
  public String sendRequestAndWaitForResponse(String message) throws ConnectionException
  {
    logger.info(className, "sendRequestAndWaitForResponse(String message)", "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION, "This method sendRequestAndWaitForResponse(byte[] message, int length) is not supported");
  }

  /**
   * This method is not supported.
  */
  public String sendRequestAndWaitForResponse(byte[] message, int length) throws ConnectionException
  {
    logger.info(className, "sendRequestAndWaitForResponse(byte[] message, int length)", "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION, "This method sendRequestAndWaitForResponse(byte[] message, int length) is not supported");
  }

  /**
   * Reads what has arrived, at most 4096 bytes, and returns it as UTF-8 text.
   */
  public String readResponseLine() throws ConnectionException
  {
    // A new buffer is allocated on each call, so nothing carries over between calls, and bytes
    // beyond its capacity stay in the channel for the next read.
    ByteBuffer buffer = ByteBuffer.allocateDirect(4096);
    readResponse(buffer);
    // flip sets the limit to the bytes read and the position to 0, so decode sees only what was
    // read. If the peer has closed, read returns -1, nothing is stored and the result is an empty
    // string.
    buffer.flip();
    // Charset.decode replaces malformed input instead of throwing, so a UTF-8 character cut at the
    // buffer's end comes back as a replacement character.
    return charset.decode(buffer).toString();
  }

  public int readResponse(byte[] message)throws ConnectionException
  {
    int characterReadCount = 0;
    // Reads into the whole array from index 0, through readResponse(byte[], int).
    characterReadCount = readResponse(message, message.length);
    return characterReadCount;
  }

  /**
   * This reads the response from the channel into the given part of the byte array.
   */
  public int readResponse(byte[] message, int offset, int length) throws ConnectionException
  {
    long characterReadCount = 0;
    // Built before the try so that every exception thrown below carries the connection details and
    // the current channel in its message.
    String messageInfo = "Method called. Server Info = [ " + connectionInfo.toString() + "], Socket Adress =, [ " + NIOCollectorChannel  + " ] ";
    logger.debug(className, "readResponse", messageInfo);
    try
    {
      ByteBuffer buffer[] = new ByteBuffer[1];
      // wrap limits the read to message[offset, offset+length) and throws
      // IndexOutOfBoundsException for bad bounds, which the last catch turns into IO_ERROR.
      buffer[0] = ByteBuffer.wrap(message, offset, length);
      // Being non-blocking, read returns 0 when nothing has arrived, -1 at end of stream, and
      // otherwise the bytes stored; the count cannot exceed length, so the later cast to int is
      // lossless.
      characterReadCount = NIOCollectorChannel.read(buffer, 0, 1);
    }
    catch(NotYetConnectedException e)
    {
      throw new ConnectionException(ConnectionError.NOT_YET_CONNECTED, "Exception in " + messageInfo, e);
    }
    catch(IOException e)
    {
      throw new ConnectionException(ConnectionError.IO_ERROR, "Exception in " + messageInfo, e);
    }
    catch(Exception e)
    {
      // Also catches unchecked failures, such as a NullPointerException when the channel is null
      // before createConnection or after closeConnection.
      throw new ConnectionException(ConnectionError.IO_ERROR, "Exception in " + messageInfo, e);
    }
    return (int)characterReadCount;
  }

  public int readResponse(byte message[], int length) throws ConnectionException
  {
    int characterReadCount = 0;
    characterReadCount = readResponse(message, 0, length);
    return characterReadCount;
  }

  /**
   * This method is not supported.
  */
  public int readByte() throws ConnectionException
  {
    logger.info(className, "readByte()", "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION, "This method readResponse(byte message[], int offset, int length) is not supported");
  }

  /**
   * This provide the implementation to set socket time out on channel.
   */
  public boolean setConnectionTimeOut(int timeOUT) throws ConnectionException
  {
    try
    {
      // With no channel, before createConnection or after closeConnection, nothing is set and the
      // method still returns true.
      if (NIOCollectorChannel != null)
        NIOCollectorChannel.socket().setSoTimeout(timeOUT);
    }
    catch (SocketException e)
    {
      logger.error(className, "setConnectionTimeOut", "Exception occured while setting the socket time out :" + timeOUT,e);
      throw new ConnectionException(ConnectionError.SOCKET_EXCEPTION, "Exception occured while setting the socket time out :" + timeOUT, e);
    }
    return true;
  }

  public int getConnectionTimeOut() throws ConnectionException
  {
    try
    {
      return NIOCollectorChannel.socket().getSoTimeout();
    }
    catch(SocketException e)
    {
      throw new ConnectionException(ConnectionError.SOCKET_EXCEPTION, "Caught Exception in getting connection time-out for socket =" + NIOCollectorChannel, e);
    }
  }

  public boolean isConnected()
  {
    return isConnected;
  }

  /**
   * This close selectable channel if it is open and the set it to null.
   * @return If successful return true.
   */
  public boolean closeConnection()throws ConnectionException
  {
    logger.logAlways(className, "closeConnection", "Method called. Closing connection with server [ " +  connectionInfo.toString() + " ]");
    try
    {
      // Cleared before any close call, so isConnected reports false even if the close below
      // throws.
      isConnected = false;
      if ((NIOCollectorChannel != null) )
      {
        NIOCollectorChannel.close();
        // isOpen is checked after close only to pick which debug message is logged.
        if(!NIOCollectorChannel.isOpen())
        {
          logger.debug(className, "closeConnection", "Data Connection closed successfully!");
        }
        else
        {
          logger.debug(className, "closeConnection", "Data Connection could not closed successfully!");
        }
        // Setting the field to null makes the local and remote getters return "NA" and makes
        // setConnectionTimeOut skip the socket.
        NIOCollectorChannel = null;
      }
      if (selector != null)
      {
        selector.close();
        selector = null;
      }
      return true;
    }
    catch(Exception e)
    {
      // Failures are logged and reported as false instead of thrown; if the channel close throws,
      // the selector block is skipped and the selector stays set.
      logger.error(className, "closeConnection", "Error occured in closing connection with server [ " + connectionInfo.toString() + "]", e);
      return false;
    }
  }

  /**
   * This provide the local host name.
   */
  public String getLocalHost()throws ConnectionException
  {
    // Each of these four getters returns the literal "NA" when no channel exists, that is before
    // createConnection or after closeConnection.
    if (NIOCollectorChannel != null)
      return NIOCollectorChannel.socket().getLocalAddress().getHostName();
    else
      return "NA";
  }
  
  /**
   * This provide the local port.
   */
  public String getLocalPort()throws ConnectionException
  {
    if (NIOCollectorChannel != null)
      return String.valueOf(NIOCollectorChannel.socket().getLocalPort());
    else
      return "NA";
  }
  
  /**
   * This provide the remote host.
   */
  public String getRemoteHost()throws ConnectionException
  {
    // String.valueOf gives the InetAddress in its hostname/address text form, or "null" when the
    // socket has no remote address.
    if (NIOCollectorChannel != null)
      return String.valueOf(NIOCollectorChannel.socket().getInetAddress());
    else
      return "NA";
  }
  
  /**
   * This provide the remote port.
   */
  public String getRemotePort()throws ConnectionException
  {
    // Socket.getPort returns 0 when the socket is not connected, so "0" rather than "NA" comes
    // back for an open but unconnected channel.
    if (NIOCollectorChannel != null)
      return String.valueOf(NIOCollectorChannel.socket().getPort());
    else
      return "NA";
  }

  /**
   * This method is not supported.
  */
  public String getURL()throws ConnectionException
  {
    logger.info(className, "getURL()", "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION, "This method getURL() is not supported");
  }

  /**
   * This method is not supported.
  */
  public String getBaseURL()throws ConnectionException
  {
    logger.info(className, "getBaseURL()", "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION, "This method getBaseURL() is not supported");
  }

  /**
   * This method is not supported.
   */
  public int readResponse(char[] message) throws ConnectionException
  {
    logger.info(className, "readResponse(char message[])", "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION, "This method readResponse(byte message[], int offset, int length) is not supported");
  }

  /**
   * This method is not supported.
   */
  public int readResponse(char[] message, int offset, int length) throws ConnectionException
  {
    logger.info(className, "readResponse(char message[], int offset, int length)", "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION, "This method readResponse(byte message[], int offset, int length) is not supported");
  }
  
  /**
   * This method is not supported.
   */
  public int readResponse(char[] message, int length)throws ConnectionException
  {
    logger.info(className, "readResponse(char message[], int length)", "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION, "This method readResponse(byte message[], int length) is not supported");
  }

  /**
   * This waits up to 10 seconds for data and reads the response into the given buffer.
   */
  public int readResponse(ByteBuffer byteBuffer) throws ConnectionException
  {
    int characterReadCount = 0;
    String messageInfo = "Method called. Server Info = [ " + connectionInfo.toString() + "], Socket Adress =, [ " + NIOCollectorChannel  + " ] ";
    logger.debug(className, "readResponse", messageInfo);
    try
    {
      NIOCollectorChannel.socket().setSoTimeout(10000);
      // select returns when the channel is readable, when the timeout passes, or on wakeup. Its
      // count is ignored, so read always runs; after a timeout it normally stores nothing and
      // returns 0.
      selector.select(10000);
      // Reads at most byteBuffer.remaining() bytes, starting at the buffer's position, and returns
      // -1 once the peer has closed the connection.
      characterReadCount = NIOCollectorChannel.read(byteBuffer);
    }
    catch(NotYetConnectedException e)
    {
      logger.error(className, "readResponse", "NotYetConnectedException");
      throw new ConnectionException(ConnectionError.NOT_YET_CONNECTED, "Exception in " + messageInfo, e);
    }
    catch(IOException e)
    {
      logger.error(className, "readResponse", "IOException");
      throw new ConnectionException(ConnectionError.IO_ERROR, "Exception in " + messageInfo, e);
    }
    catch(Exception e)
    {
      // Other exceptions (for example a null channel or selector) are logged and thrown as a
      // ConnectionException.
      logger.error(className, "readResponse", "Exception - "+e);
      throw new ConnectionException(ConnectionError.IO_ERROR, "Exception in " + messageInfo, e);
    }
    return characterReadCount;
  }

  /**
   * Does nothing for this connection type; both arguments are ignored.
   */
  public void setFileProperties(File fileObj,long fileSize)
  {
  }

  public boolean getFTPStatus()
  {
    // Always false for this connection type.
    return false;
  }
}
