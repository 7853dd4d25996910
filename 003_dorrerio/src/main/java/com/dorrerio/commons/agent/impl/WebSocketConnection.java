/*
 * Wraps a WebSocket client as a request/response connection. Outgoing text or binary is sent only
 * while the socket is OPEN. Incoming frames are buffered by an inner listener so callers can read
 * them later through blocking, polling reads. Text frames go into a line-oriented string buffer
 * and binary frames into a circular byte buffer, or, while a file transfer is flagged, into the
 * file set by setFileProperties. One ReentrantLock guards both buffers and the file streams; the
 * listener callbacks and the read methods share it, and the readers release it while they sleep.
 * createConnection must run first, and secure URLs can be set to trust any certificate or to add
 * the server's certificate to the local trust store.
 */
package com.dorrerio.commons.agent.impl;

import com.dorrerio.commons.agent.api.AbstractConnection;
import com.dorrerio.commons.agent.api.Logger;
import com.dorrerio.commons.agent.ws.client.WebSocket;
import com.dorrerio.commons.agent.ws.client.WebSocketAdapter;
import com.dorrerio.commons.agent.ws.client.WebSocketException;
import com.dorrerio.commons.agent.ws.client.WebSocketFactory;
import com.dorrerio.commons.agent.ws.client.WebSocketFrame;
import com.dorrerio.commons.agent.ws.client.WebSocketState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class WebSocketConnection extends AbstractConnection
{

  /**
   * Socket created by createConnection and replaced by reConnnect; most methods dereference it, so
   * they need a prior createConnection.
   */
  protected WebSocket ws;

  /**
   * Listener registered on ws, kept so closeConnection can remove the same instance.
   */
  protected WebSocketConnectionAdapter wsAdapter;

  /**
   * Guards sb, byteBuffer and the file streams against concurrent access by the listener callbacks
   * and the reading threads.
   */
  private final ReentrantLock lock = new ReentrantLock();
  /**
   * Set by connect and reconnect and by the listener's onConnected, onError and onDisconnected;
   * the read loops poll it to stop waiting once the link is gone.
   */
  private boolean isConnected = false;
  /**
   * Holds the timeout, host-name check and SSL settings that createSocket picks up.
   */
  WebSocketFactory factory;
  /**
   * Holds binary frames, sized at 1024 * 1024 in the constructor, until readResponse(byte[]...)
   * drains them.
   */
  CircularByteBuffer byteBuffer;
  /**
   * Accumulates text frames and the keep-alive lines added during file transfers; readResponseLine
   * and readResponse(char[]...) drain it.
   */
  StringBuilderWrapper sb;

  private String className = "WebSocketConnection";

  /**
   * Number of poll passes a read waits, derived from the connection timeout; with a 1 ms sleep, a
   * timeout of 3000 gives 3000.
   */
  private int loopCount = -1;

  /**
   * Milliseconds each read loop sleeps between checks, with the lock released.
   */
  private int readSleepInterval = 1;

  /**
   * Sizes both receive buffers at 1024 * 1024 and derives loopCount from the timeout the
   * superclass already holds; setConnectionTimeOut later recomputes it.
   */
  public WebSocketConnection(Logger logger)
  {
    super(logger);
    byteBuffer = new CircularByteBuffer(1024 * 1024);
    sb = new StringBuilderWrapper(1024 * 1024);
    factory = new WebSocketFactory();
    loopCount = connectionTimeOut / readSleepInterval;
  }

  /**
   * Validates settings, applies SSL options for secure URLs, then creates, registers and connects
   * the socket. Returns 1 on success and -2 on a validation failure or a WebSocketException; an
   * IOException is rethrown as a ConnectionException with IO_ERROR. Both failure paths leave
   * isConnected false.
   */
  @Override
  protected byte createConnection() throws ConnectionException
  {
    try
    {
      logger.debug(className, "createConnection", "Method called.");
      StringBuilder sbError = new StringBuilder();
      if (!validate(sbError))
      {
        logger.error(className, "createConnection", sbError.toString());
        return -2;
      }

      logger.logAlways(className, "createConnection", "Making connection with URL = " + connectionInfo.getUrl());

      if (connectionInfo.isSecure())
      {
        // verify the host name unless every certificate is accepted (1)
        factory.setVerifyHostname(connectionInfo.getEnableUntrustedCertificate() != 1);
        // Mode 2 fetches the server's certificate and writes it into the local trust store before
        // connecting; failures are only logged, so the connect still goes ahead.
        if (connectionInfo.getEnableUntrustedCertificate() == 2)
        {
          try
          {
            installCert(connectionInfo.getHost(), connectionInfo.getPort());
          }
          catch (Exception e)
          {
            logger.error(className, "createConnection", "Unable to install SSL certificate. Connection url : "
                + connectionInfo.getUrl(), e);
          }
          catch (Error e)
          {
            logger.error(className, "createConnection", "Error in installing SSL certificate. Connection url : "
                + connectionInfo.getUrl(), e);
          }

        }
        // Mode 1 replaces the factory's SSL context with one that accepts any server certificate;
        // errors are logged and the connection is still attempted.
        if (connectionInfo.getEnableUntrustedCertificate() == 1)
        {
          try
          {
            allowedUnTrustCertificate();
          }
          catch (Exception e)
          {
            logger.error(className, "createConnection", "Unable to install untrusted certificate. Connection url : "
                + connectionInfo.getUrl(), e);
          }
        }

      }

      factory.setConnectionTimeout(getConnectionTimeOut());
      ws = factory.createSocket(connectionInfo.getUrl());
      ws.setFrameQueueSize(20);
      wsAdapter = new WebSocketConnectionAdapter();
      // The adapter is registered before connect, so it is already in place for any callback the
      // connect triggers.
      ws.addListener(wsAdapter);
      ws.connect();
      isConnected = true;
      logger.logAlways(className, "createConnection", "Successfully connection made with URL = "
          + connectionInfo.getUrl());
      logger.debug(className, "createConnection", "after connecting connection state is : " + ws.getState()
          + "  and hashcode is : " + ws.hashCode());
      return 1;
    }
    catch (WebSocketException e)
    {
      logger.error(className, "createConnection", "Unable to make connection with server =" + connectionInfo.getUrl(),
          e);
      ConnectionError.getValue(String.valueOf(e.getError()));
      isConnected = false;
      return -2;
    }
    catch (IOException e)
    {
      isConnected = false;
      logger.error(className, "createConnection", "Unable to make connection with server =" + connectionInfo.getUrl(),
          e);
      throw new ConnectionException(ConnectionError.IO_ERROR, "Unable to make connection with server ="
          + connectionInfo.getUrl(), e);
    }
  }

  /**
   * Recreates the web socket and connects it again.
   */
  protected byte reConnnect() throws ConnectionException
  {
    // Builds a fresh socket from the current one through recreate and connects it. Returns 0 on
    // success, where createConnection returns 1. Any failure clears isConnected and becomes a
    // ConnectionException.
    try
    {
      ws = ws.recreate();
      ws.connect();
      isConnected = true;
      return 0;
    }
    catch (Exception e)
    {
      logger.error(className, "reConnnect", "ERROR In : Reconnecting with the server", e);
      isConnected = false;
      throw new ConnectionException("Exception in Reconnecting with the server");
    }

  }

  /**
   * Adds a URL check to the superclass checks; a null or empty URL appends a message to sbError
   * and fails.
   */
  @Override
  protected boolean validate(StringBuilder sbError)
  {
    if (!super.validate(sbError))
    {
      return false;
    }
    if (connectionInfo.getUrl() == null || connectionInfo.getUrl().equals(""))
    {
      sbError.append(" Websocket Connection URL is null or blank");
      return false;
    }
    return true;
  }

  /**
   * Sends a text frame only when the socket is OPEN and does not wait for a reply; in any other
   * state nothing is sent and NOT_CONNECTED is thrown with the state in the message.
   */
  public void sendRequest(String message) throws ConnectionException
  {
    logger.debug(className, "sendRequest", "Message TO SENT :" + message);
    String messageInfo = null;
    messageInfo = "Sending Message to server = " + connectionInfo.toString() + ", Request Message = " + message;

    logger.debug(className, "sendRequest", messageInfo);

    if (ws.getState() == WebSocketState.OPEN)
    {

      ws.sendText(message);
      return;
    }

    throw new ConnectionException(ConnectionError.NOT_CONNECTED, "Websocket is not connected. Exception in "
        + messageInfo + ", Socket state : " + ws.getState());
  }

  public void sendRequest(byte[] message, int length) throws ConnectionException
  {
    sendRequest(message, 0, length);
  }

  /**
   * Copies the requested slice into a new array before sendBinary, so the frame carries exactly
   * length bytes; offset 4 and length 10 send message[4] through message[13].
   */
  public void sendRequest(byte[] message, int offset, int length) throws ConnectionException
  {
    String messageInfo = "Sending Server Message on Socket = " + ws.getURI() + " Request Message = " + message
        + ", Message Length =";
    logger.debug(className, "sendRequest", messageInfo);
    if (ws.getState() == WebSocketState.OPEN)
    {

      ws.sendBinary(subByteArray(message, offset, length));
      return;
    }
    throw new ConnectionException(ConnectionError.NOT_CONNECTED, "Websocket is not connected. Exception in "
        + messageInfo + ", Socket state : " + ws.getState());
  }

  /**
   * Copies len bytes starting at offset into a new array; offset 2 and len 3 yield src[2], src[3],
   * src[4]. A slice past the end of src throws ArrayIndexOutOfBoundsException, and a negative len
   * throws NegativeArraySizeException.
   */
  private byte[] subByteArray(byte[] src, int offset, int len)
  {
    logger.debug(className, "subByteArray", "Method called. Creating Temp Buffer, Where offset =" + offset
        + ", Length =" + len);
    byte[] subArray = new byte[len];
    int i = 0;
    int maxLen = offset + len;
    int c = 0;
    for (i = offset; i < maxLen; i++, c++)
    {
      subArray[c] = src[i];
    }

    return subArray;
  }

  /**
   * Sends a text frame, then blocks in readResponseLine for the next text line, so the reply has
   * to arrive as text.
   */
  public String sendRequestAndWaitForResponse(String message) throws ConnectionException
  {
    String messageInfo = "Sending Message to server = " + connectionInfo.toString() + ", Request Message = " + message;
    logger.debug(className, "sendRequest", messageInfo);

    if (ws.getState() == WebSocketState.OPEN)
    {
      ws.sendText(message);
      return readResponseLine();
    }
    throw new ConnectionException(ConnectionError.NOT_CONNECTED, "Websocket is not connected. Exception in "
        + messageInfo + ", Socket state : " + ws.getState());
  }

  /**
   * Sends the first length bytes as a binary frame but, like the text variant, waits for a reply
   * line from the text buffer, not from byteBuffer.
   */
  public String sendRequestAndWaitForResponse(byte[] message, int length) throws ConnectionException
  {
    String messageInfo = new String("Sending Server Message on Socket = " + ws.getURI() + " Request Message = "
        + message + ", Message Length =" + length).intern();
    logger.debug(className, "sendRequest", messageInfo);

    if (ws.getState() == WebSocketState.OPEN)
    {
      ws.sendBinary(subByteArray(message, 0, length));
      return readResponseLine();
    }
    throw new ConnectionException(ConnectionError.NOT_CONNECTED, "Websocket is not connected. Exception in "
        + messageInfo + ", Socket state : " + ws.getState());
  }

  /**
   * Polls sb for a complete line. It holds the lock only while inspecting the buffer and releases
   * it during each sleep so the listener can append. Runs at most loopCount + 1 passes because
   * counter starts at -1, so loopCount 3000 allows up to 3001 one-millisecond sleeps before
   * SOCKET_TIME_OUT.
   */
  public String readResponseLine() throws ConnectionException
  {

    String str = null;
    int counter = -1;
    try
    {
      logger.debug(className, "readResponseLine", "buffer state to CHEK EMPTY = " + sb.isEmpty());
      lock.lock();
      while (counter < loopCount)
      {
        // Checked under the lock before sleeping, so a closed connection with nothing buffered
        // fails at once instead of waiting out the timeout; buffered text is still drained after a
        // disconnect.
        if (sb.isEmpty() && !isConnected)
        {
          logger.error(className, "readResponseLine", "Connection has been close for NDC.");
          throw new ConnectionException(ConnectionError.SOCKET_EXCEPTION);
        }
        // Released before sleeping so the listener's onTextMessage can append while this thread
        // waits.
        lock.unlock();

        try
        {
          Thread.sleep(readSleepInterval);
        }
        catch (IllegalArgumentException iae)
        {
          logger.error(className, "readResponseLine", "Exception occur whiile reading the response", iae);
          throw new ConnectionException(ConnectionError.ILLEGAL_ARGUMENT_EXCEPTION,
              "Exception occur whiile reading the response", iae);
        }
        catch (InterruptedException e)
        {
          logger.error(className, "readResponseLine", "Exception occur whiile reading the response", e);
          throw new ConnectionException(ConnectionError.INTERRUPTED_EXCEPTION,
              "Exception occur whiile reading the response", e);
        }

        lock.lock();

        // If loop count is in positive then only we will
        // count for time-out.
        if (loopCount > -1)
        {
          counter++;
        }

        // An empty buffer skips the read and starts the next pass.
        if (sb.isEmpty())
        {
          continue;
        }

        // A null result means no complete line could be taken yet, so the loop keeps waiting.
        str = sb.readResponseLine();

        if (str != null)
        {
          break;
        }

      }
      // A null here means the pass limit ran out, or that the loop never ran because loopCount was
      // below 0.
      if (null == str)
      {
        logger.debug(className, "readResponseLine", "str is null so throwing TimeOut exception.");
        throw new ConnectionException(ConnectionError.SOCKET_TIME_OUT);
      }
    }
    catch (NullPointerException npe)
    {
      logger.error(className, "readResponseLine", "Exception while reading the response", npe);
      throw new ConnectionException(ConnectionError.SOCKET_EXCEPTION, "Exception while reading the response", npe);
    }
    catch (StringIndexOutOfBoundsException oBE)
    {
      logger.error(className, "readResponseLine", "Exception while reading the response", oBE);
      throw new ConnectionException(ConnectionError.SOCKET_EXCEPTION, "Exception while reading the response", oBE);
    }
    catch (IndexOutOfBoundsException oBE)
    {
      logger.error(className, "readResponseLine", "Exception while reading the response", oBE);
      throw new ConnectionException(ConnectionError.SOCKET_EXCEPTION, "Exception while reading the response", oBE);
    }
    finally
    {
      // An exception can leave the loop while the lock is released for the sleep, so it is
      // unlocked only if this thread owns it.
      if (lock.isHeldByCurrentThread())
        lock.unlock();
    }
    logger.debug(className, "readResponseLine", "Response Line read from NDC = " + str);
    return str;

  }

  /**
   * Fills the whole array starting at index 0.
   */
  public int readResponse(byte[] message) throws ConnectionException
  {
    return readResponse(message, 0, message.length);
  }

  /**
   * Reads at once whatever byteBuffer holds, or else polls until binary data arrives, giving up
   * after loopCount + 1 sleeps. While waiting it fails with NOT_CONNECTED whenever isConnected is
   * false, even before checking the buffer. After a read the socket must still be OPEN, otherwise
   * NOT_CONNECTED is thrown instead of returning the count. A count of 0 is reported as
   * SOCKET_TIME_OUT. Each exit path releases the lock itself instead of using finally.
   */
  public int readResponse(byte[] message, int offset, int length) throws ConnectionException
  {
    int readLength = 0;
    try
    {
      lock.lock();
      logger.debug(className, "readResponse", "Before reading, Data Read Index " + byteBuffer.getReadIndex()
          + ", Data Write Index = " + byteBuffer.getWriteIndex());

      if (byteBuffer.isEmpty())
      {
        int counter = -1;

        while (counter < loopCount)
        {
          // Released before the connection check and the sleep so the listener's onBinaryMessage
          // can write while this thread waits.
          lock.unlock();

          if (!isConnected)
          {
            logger.error(className, "readResponseLine", "Connection has been close for NDC.");
            throw new ConnectionException(ConnectionError.NOT_CONNECTED);
          }
          try
          {
            Thread.sleep(readSleepInterval);
          }
          catch (IllegalArgumentException iae)
          {
            logger.error(className, "readResponse", "Exception occur whiile reading the response", iae);
            throw new ConnectionException(ConnectionError.ILLEGAL_ARGUMENT_EXCEPTION,
                "Exception occur whiile reading the response", iae);
          }
          catch (InterruptedException e)
          {
            logger.error(className, "readRespone", "Exception occur whiile reading the response", e);
            throw new ConnectionException(ConnectionError.INTERRUPTED_EXCEPTION,
                "Exception occur whiile reading the response", e);
          }
          lock.lock();

          // If loop count is in positive then only we will
          // count for time-out.
          if (loopCount > -1)
          {
            counter++;
          }

          if (byteBuffer.isEmpty())
          {
            continue;
          }
          try
          {
            // A read failure here releases the lock and is rethrown as SOCKET_EXCEPTION.
            readLength = byteBuffer.read(message, offset, length);
          }
          catch (Exception bie)
          {
            logger.error(className, "readResponse", "ERROR : Reading data :", bie);
            lock.unlock();
            throw new ConnectionException(ConnectionError.SOCKET_EXCEPTION, "Exception while reading the response", bie);
          }
          logger.debug(className, "readResponse", "Before reading, Data Read Index " + byteBuffer.getReadIndex()
              + ", Data Write Index = " + byteBuffer.getWriteIndex());
          break;

        }
      }
      else
      {
        // Data is already buffered, so it is read immediately without waiting.
        try
        {
          readLength = byteBuffer.read(message, offset, length);
        }
        catch (Exception bie)
        {
          logger.error(className, "readResponse", "ERROR : Reading data :", bie.getCause());
          lock.unlock();
          throw new ConnectionException(ConnectionError.SOCKET_EXCEPTION, "Exception while reading the response", bie);
        }
        logger.debug(className, "readResponse", "ELSE: Before reading, Data Read Index " + byteBuffer.getReadIndex()
            + ", Data Write Index = " + byteBuffer.getWriteIndex());
      }

      // Checked after the read, so a read that succeeded still fails if the socket has left the
      // OPEN state meanwhile.
      if (ws.getState() != WebSocketState.OPEN)
      {
        lock.unlock();
        throw new ConnectionException(ConnectionError.NOT_CONNECTED, "Websocket is not connected."
            + " WebSocket state : " + ws.getState());
      }

      logger.debug(className, "readResponse", "Number of bytes read from NDC = " + readLength);
      // Zero bytes, including a wait that ended with nothing arriving, is reported as a timeout.
      if (readLength == 0)
      {
        lock.unlock();
        throw new ConnectionException(ConnectionError.SOCKET_TIME_OUT);
      }
    }
    catch (NullPointerException npe)
    {
      logger.error(className, "readResponse", "Exception while reading the response", npe);
      lock.unlock();
      throw new ConnectionException(ConnectionError.NULL_POINTER_EXCEPTION, "Exception while reading the response", npe);
    }
    catch (StringIndexOutOfBoundsException oBE)
    {
      logger.error(className, "readResponse", "Exception while reading the response", oBE);
      lock.unlock();
      throw new ConnectionException(ConnectionError.STRING_INDEX_OUT_OF_BOUNDS_EXCEPTION,
          "Exception while reading the response", oBE);
    }
    catch (IndexOutOfBoundsException oBE)
    {
      logger.error(className, "readResponse", "Exception while reading the response", oBE);
      lock.unlock();
      throw new ConnectionException(ConnectionError.INDEX_OUT_OF_BOUNDS_EXCEPTION,
          "Exception while reading the response", oBE);
    }
    lock.unlock();
    return readLength;
  }

  public int readResponse(byte[] message, int length) throws ConnectionException
  {
    return readResponse(message, 0, length);
  }

  public int readResponse(char[] message) throws ConnectionException
  {
    return readResponse(message, 0, message.length);
  }

  /**
   * Same wait-and-read scheme as the byte version, but it drains the text buffer sb instead of
   * byteBuffer. It therefore sees text frames and the keep-alive lines added during file
   * transfers.
   */
  public int readResponse(char[] message, int offset, int length) throws ConnectionException
  {
    int readLength = 0;
    try
    {
      lock.lock();
      logger.debug(className, "readResponse", "Data [" + sb + "]");
      if (sb.isEmpty())
      {
        int counter = -1;

        while (counter < loopCount)
        {
          lock.unlock();

          if (!isConnected)
          {
            logger.error(className, "readResponse", "Connection has been close for NDC.");
            throw new ConnectionException(ConnectionError.NOT_CONNECTED);
          }

          try
          {
            Thread.sleep(readSleepInterval);
          }
          catch (IllegalArgumentException iae)
          {
            logger.error(className, "readResponse", "Exception occur whiile reading the response", iae);
            throw new ConnectionException(ConnectionError.ILLEGAL_ARGUMENT_EXCEPTION,
                "Exception occur whiile reading the response", iae);
          }
          catch (InterruptedException e)
          {
            logger.error(className, "readRespone", "Exception occur whiile reading the response", e);
            throw new ConnectionException(ConnectionError.INTERRUPTED_EXCEPTION,
                "Exception occur whiile reading the response", e);
          }

          lock.lock();

          // If loop count is in positive then only we will
          // count for time-out.
          if (loopCount > -1)
          {
            counter++;
          }

          if (sb.isEmpty())
          {
            continue;
          }

          readLength = sb.readResponse(message, offset, length);
          break;

        }
      }
      else
      {
        readLength = sb.readResponse(message, offset, length);

        logger.debug(className, "readResponse", "Data [" + sb + "], read len = " + readLength + ", oofser = " + offset);
      }

      // Same post-read OPEN check and zero-length timeout rule as the byte variant.
      if (ws.getState() != WebSocketState.OPEN)
      {
        lock.unlock();
        throw new ConnectionException(ConnectionError.NOT_CONNECTED, "Websocket is not connected."
            + " WebSocket state : " + ws.getState());
      }

      logger.debug(className, "readResponse", "Number of bytes read from NDC = " + readLength);
      if (readLength == 0)
      {
        lock.unlock();
        throw new ConnectionException(ConnectionError.SOCKET_TIME_OUT);
      }
    }
    catch (NullPointerException npe)
    {
      logger.error(className, "readResponse", "Exception while reading the response", npe);
      lock.unlock();
      throw new ConnectionException(ConnectionError.NULL_POINTER_EXCEPTION, "Exception while reading the response", npe);
    }
    catch (StringIndexOutOfBoundsException oBE)
    {
      logger.error(className, "readResponse", "Exception while reading the response", oBE);
      lock.unlock();
      throw new ConnectionException(ConnectionError.STRING_INDEX_OUT_OF_BOUNDS_EXCEPTION,
          "Exception while reading the response", oBE);
    }
    catch (IndexOutOfBoundsException oBE)
    {
      logger.error(className, "readResponse", "Exception while reading the response", oBE);
      lock.unlock();
      throw new ConnectionException(ConnectionError.INDEX_OUT_OF_BOUNDS_EXCEPTION,
          "Exception while reading the response", oBE);
    }
    lock.unlock();
    return readLength;
  }

  public int readResponse(char[] message, int length) throws ConnectionException
  {
    return readResponse(message, 0, length);
  }

  /**
   * Not available on this connection; always throws UNSUPPORTED_METHOD_EXCEPTION.
   */
  @Override
  public int readResponse(ByteBuffer byteBuffer) throws ConnectionException
  {
    logger.info(className, "readResponse(ByteBuffer byteBuffer)", "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION,
        "This method readResponse(ByteBuffer byteBuffer) is not supported");
  }

  /**
   * Consumes the next whole text line through readResponseLine and returns its length in
   * characters. Any failure, including a timeout, is rewrapped as SOCKET_EXCEPTION.
   */
  public int readByte() throws ConnectionException
  {
    String messageInfo = "Method called. Server Info = [ " + connectionInfo.toString() + "], Socket Adress =, [ " + ws
        + " ] ";
    int readBytes = 0;
    try
    {
      logger.debug(className, "readByte", messageInfo);
      readBytes = readResponseLine().length();
      logger.debug(className, "readByte", "Number of bytes Read = " + readBytes + ", Socket = " + ws + ", Server ["
          + connectionInfo.toString() + "]");
      return readBytes;
    }
    catch (Exception ex)
    {
      throw new ConnectionException(ConnectionError.SOCKET_EXCEPTION, "Exception in " + messageInfo, ex);
    }
  }

  /**
   * Stores the timeout on the superclass, on the factory when it exists, and in the local field.
   * It then recomputes loopCount so read waits follow the new value; a timeout of 5000 gives 5000
   * one-millisecond passes.
   */
  @Override
  public boolean setConnectionTimeOut(int timeOUT) throws ConnectionException
  {
    super.setConnectionTimeOut(timeOUT);

    try
    {
      if (factory != null)
      {
        factory.setConnectionTimeout(timeOUT);
      }

      connectionTimeOut = timeOUT;
      loopCount = connectionTimeOut / readSleepInterval;
      return true;
    }
    catch (Exception ex)
    {
      throw new ConnectionException("Caught Exception in setting connection time-out for socket ="
          + connectionInfo.toString() + ", Time-Out =" + timeOUT);
    }
  }

  /**
   * Reads the timeout back from the factory, not from the connectionTimeOut field.
   */
  public int getConnectionTimeOut() throws ConnectionException
  {
    try
    {
      return factory.getConnectionTimeout();
    }
    catch (Exception e)
    {
      throw new ConnectionException("Caught Exception in getting connection time-out for socket ="
          + connectionInfo.toString());
    }
  }

  public boolean isConnected()
  {
    return this.isConnected;
  }

  /**
   * Detaches the adapter before disconnecting and clears isConnected here directly. It also
   * empties both receive buffers and closes any open file streams. It returns false in every case.
   */
  public boolean closeConnection() throws ConnectionException
  {
    if (ws != null)
    {
      ws.removeListener(wsAdapter);
      ws.disconnect();
      logger.trace(className, "closeConnection", "Control Connection closed Successfully with NDC URI : "
          + connectionInfo.getUrl());
    }
    sb.emptyBuffer();
    byteBuffer.reset();
    closeFileStreams();
    isConnected = false;
    return false;
  }

  /**
   * These address getters return "NA" before a socket exists; otherwise they read from the
   * underlying socket.
   */
  public String getLocalHost()
  {
    if (ws != null)
      return ws.getSocket().getLocalAddress().getHostAddress();

    return "NA";
  }

  public String getLocalPort()
  {
    if (ws != null)
    {
      return String.valueOf(ws.getSocket().getLocalPort());
    }
    return "NA";
  }

  public String getRemoteHost()
  {
    if (ws != null)
    {
      return ws.getSocket().getInetAddress().getHostAddress();
    }

    return "NA";
  }

  public String getRemotePort()
  {
    if (ws != null)
    {
      return String.valueOf(ws.getSocket().getPort());
    }
    return "NA";
  }

  public String getURL()
  {

    if (ws != null)
    {
      return ws.getURI().toString();
    }

    return "NA";
  }

  /**
   * Not available on this connection; always throws UNSUPPORTED_METHOD_EXCEPTION.
   */
  public String getBaseURL() throws ConnectionException
  {
    logger.info(className, "getBaseURL()", "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION,
        "This method getBaseURL() is not supported");
  }

  /**
   * Listener that moves incoming frames into the shared buffers under the outer lock and keeps
   * isConnected in step with connect, error and disconnect events. Its isFTP flag sends binary
   * frames either to byteBuffer or to the file set by setFileProperties.
   */
  class WebSocketConnectionAdapter extends WebSocketAdapter
  {

    /**
     * Set by a text frame starting with "FTPFile" and cleared by one starting with
     * "CLOSE_SESSION"; only onBinaryMessage reads it.
     */
    private boolean isFTP = false;

    @Override
    public void onTextMessage(WebSocket websocket, String message) throws Exception
    {
      try
      {
        lock.lock();
        // A null message returns early; finally still releases the lock.
        if(null == message)
          return;
        // The control text itself is still appended to sb after the flag changes, so readers see
        // these messages too.
        if (message.startsWith("FTPFile"))
          isFTP = true;
        else if (message.startsWith("CLOSE_SESSION"))
          isFTP = false;
        sb.append(message);
      }
      catch (Exception e)
      {
        logger.error(className, "onTextMessage", "Exception in recieving message from NDC = " + connectionInfo.getUrl()
            + ":", e);
      }
      finally
      {
        lock.unlock();
      }
    }

    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception
    {
      try
      {
        lock.lock();
        // if isFTP is true means it is FTP File data
        if(isFTP)
        {
          writeFileResponse(binary);
          sb.append("KEEP_ALIVE to persist ftp readline\n");
        }
        else
          byteBuffer.write(binary, 0, binary.length);
      }
      catch (BufferOverflowException e)
      {
        // A frame that does not fit into byteBuffer is logged and dropped; the exception is not
        // passed on to the socket library.
        logger.error(
            className,
            "onBinaryMessage",
            "Exception in recieving message from NDC = " + connectionInfo.getUrl()
                + ": Buffer has been excced it's limit, Exception in writting data into buffer = ", e);
      }
      catch(IOException io)
      {
        logger.error(className, "onBinaryMessage", "Exception in recieving message from NDC = " + connectionInfo.getUrl()
            + ": Exception in writting data into file from buffer.", io);
      }
      catch (Exception e)
      {
        logger.error(className, "onBinaryMessage", "Exception in recieving message from NDC = " + connectionInfo.getUrl()
            + ": Exception in writting data into buffer is :", e);
      }
      finally
      {
        lock.unlock();
      }

    }

    /**
     * Marks the connection usable; with onError and onDisconnected it keeps isConnected current
     * for the read loops.
     */
    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception
    {
      logger.info(className, "onConnected", "Successfully Connected . Websocket state is :" + ws.getState());
      isConnected = true;
    }

    @Override
    public void onError(WebSocket websocket, WebSocketException cause) throws Exception
    {
      logger.error(className, "onError", "Exception in recieving message from NDC = " + connectionInfo.getUrl()
          + ": Error Occuerd in NDC-CMON connection cause: ", cause);
      isConnected = false;
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
        boolean closedByServer) throws Exception
    {
      logger.error(className, "onDisconnected", "Exception in recieving message from NDC = " + connectionInfo.getUrl()
          + ": Exception while disconnecting. Websocket state is :" + ws.getState());
      isConnected = false;
    }

    /**
     * This callback and the two after it only log; none of them change isConnected.
     */
    @Override
    public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception
    {
      logger.error(className, "onConnectError", "Exception in recieving message from NDC = " + connectionInfo.getUrl()
          + ": Exception while making connection. WebSocket state is : " + ws.getState(), exception);
    }

    @Override
    public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception
    {
      logger.error(className, "onSendError", "Exception in recieving message from NDC = " + connectionInfo.getUrl()
          + ": Exception while sending. WebSocket state is :" + ws.getState(), cause);
    }

    @Override
    public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception
    {
      logger.error(className, "onTextMessageError",
          "Exception in recieving message from NDC = " + connectionInfo.getUrl()
              + ": Exception while sending text message. Websocket state is :" + ws.getState(), cause);
    }

  }

  /**
   * Copies everything between the buffer's position and limit, advancing its position to the
   * limit, then sends it as one binary frame and returns the byte count. The copy happens before
   * the state check, so on NOT_CONNECTED the buffer's remaining bytes have already been consumed.
   */
  @Override
  public int sendRequest(ByteBuffer byteBuffer) throws ConnectionException
  {
    try
    {
      byte[] arr = new byte[byteBuffer.remaining()];
      byteBuffer.get(arr);

      if (ws.getState() != WebSocketState.OPEN)
      {
        throw new ConnectionException(ConnectionError.NOT_CONNECTED, "Websocket is not connected."
            + " Socket state : " + ws.getState());
      }

      ws.sendBinary(arr);
      logger.info(className, "sendRequest", "Amount of Bytes Written to NDC :" + arr.length);
      return arr.length;
    }
    catch (NotYetConnectedException yetConnectedException)
    {
      logger.error(className, "sendRequest", "Exception in recieving message from NDC = " + connectionInfo.getUrl()
          + ": Not yet connected with the server", yetConnectedException);
      throw new ConnectionException(ConnectionError.NOT_YET_CONNECTED, "Not yet connected with the server",
          yetConnectedException);
    }
  }
  
  /**
   * Uses InetAddress.toString, which gives a host-name/literal-address form, and dereferences ws
   * directly, so it needs an existing socket.
   */
  @Override
  public String getLocalAddress()
  {
    return ws.getSocket().getLocalAddress().toString();
  }

  /**
   * Enable untrusted certificate
   */
  public void allowedUnTrustCertificate()
  {
    // Installs an SSL context whose trust manager accepts every client and server chain and
    // reports no accepted issuers. It sets this context as both the factory's SSL context and its
    // socket factory. Failures are logged and not rethrown.
    try
    {
      logger.debug(className, "allowedUnTrustCertificate", "Inside allowedUnTrustCertificate method");
      TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager()
      {
        public java.security.cert.X509Certificate[] getAcceptedIssuers()
        {
          return null;
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType)
        {
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType)
        {
        }
      } };
      // Use the empty trust manager above to accept all certificates
      SSLContext sc = SSLContext.getInstance("SSL");
      logger.debug(className, "allowedUnTrustCertificate", "Initializing SSLContext");
      sc.init(null, trustAllCerts, new java.security.SecureRandom());
      logger.debug(className, "allowedUnTrustCertificate", "Setting SSLContext");
      factory.setSSLContext(sc);
      logger.debug(className, "allowedUnTrustCertificate", "Setting SSLSocketFactory");
      factory.setSSLSocketFactory(sc.getSocketFactory());
    }
    catch (Exception e)
    {
      logger.error(className, "allowedUnTrustCertificate", "Unable to enable untrusted certificate. Connection url : "
          + connectionInfo.getUrl(), e);
    }
  }

  /**
   * This method is used to add the SSL certificate into local Java trust store
   * 
   * @param host
   *          is the host of certificate.
   * @param port
   *          is the port number of host server.
   * @throws Exception
   */
  public void installCert(String host, int port) throws Exception
  {

    // Default trust store passphrase, replaced below when javax.net.ssl.trustStorePassword is set
    // alongside a custom trust store.
    char[] passphrase = "changeit".toCharArray();
    char SEP = File.separatorChar;

    File file = null;
    // Try to get paths
    try
    {
      // This property is primarily used by Sun's JSSE.
      String trustStore = System.getProperty("javax.net.ssl.trustStore");
      // Without the javax.net.ssl.trustStore property, the cacerts file under java.home is used;
      // the password property is read only for a custom store.
      if (trustStore == null)
      {
        File dir = new File(System.getProperty("java.home") + SEP + "lib" + SEP + "security");
        file = new File(dir, "cacerts");
      }
      else
      {
        file = new File(trustStore);
        // truststore (and its password) which is passed in property javax.net.ssl.trustStorePassword
        String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
        if (trustStorePassword != null)
        {
          passphrase = trustStorePassword.toCharArray();
        }

      }

    }
    catch (Exception ex)
    {
      logger.error(className, "installCert", "Unable to find trust store. Connection url : " + connectionInfo.getUrl(),
          ex);
    }
    // open the file of storage trust certificate
    InputStream in = new FileInputStream(file);

    // Initialize the keystore from the trust store file
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    try
    {
      // The loaded store both seeds the default trust manager and is later written back with the
      // new entry.
      ks.load(in, passphrase);
    }
    finally
    {
      in.close();
    }

    // SSL context whose trust manager records the server certificate chain
    SSLContext context = SSLContext.getInstance("TLS");
    // The default trust manager is built from the loaded store and wrapped by SavingTrustManager.
    // The wrapper records the server chain before delegating, so the chain is captured whether or
    // not it is already trusted.
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
    SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);
    context.init(null, new TrustManager[] { tm }, null);
    SSLSocketFactory factory = context.getSocketFactory();
    // get socket object for make it session
    SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
    // A 10-second read timeout bounds the handshake.
    socket.setSoTimeout(10000);
    try
    {
      // An untrusted server makes the handshake fail with an SSLException, which is only logged;
      // by then the presented chain has already been recorded.
      socket.startHandshake();
    }
    catch (SSLException e)
    {
      logger.error(className, "installCert", "Unable to install SSL certificate. Connection url : "
          + connectionInfo.getUrl(), e);
    }
    finally
    {
      socket.close();
    }

    X509Certificate[] chain = tm.chain;
    // No chain means the handshake never reached the server-certificate check, so nothing is
    // added.
    if (chain == null)
    {
      return;
    }

    MessageDigest sha1 = MessageDigest.getInstance("SHA1");
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    for (int i = 0; i < chain.length; i++)
    {
      X509Certificate cert = chain[i];
      sha1.update(cert.getEncoded());
      md5.update(cert.getEncoded());
    }

    // Add host certificate for future use
    X509Certificate cert = chain[0];
    // Only the leaf certificate chain[0] is stored, under the alias host-1.
    // KeyStore.setCertificateEntry replaces an existing trusted entry with that alias, so
    // installing again for the same host overwrites it.
    String alias = host + "-" + (1);
    ks.setCertificateEntry(alias, cert);
    // The updated store is written back to the same file it was loaded from, with the same
    // passphrase.
    OutputStream out = new FileOutputStream(file);
    try
    {
      ks.store(out, passphrase);
    }
    finally
    {
      out.close();
    }
    logger.logAlways(className, "installCert", "Added certificate to keystore 'cacerts' using alias '" + alias + "'");

  }

  /**
   * Trust manager meant only for server checks: checkServerTrusted keeps the presented chain and
   * then applies the wrapped manager's decision. Client checks throw
   * UnsupportedOperationException.
   */
  private static class SavingTrustManager implements X509TrustManager
  {

    private final X509TrustManager tm;
    private X509Certificate[] chain;

    SavingTrustManager(X509TrustManager tm)
    {
      this.tm = tm;
    }

    public X509Certificate[] getAcceptedIssuers()
    {
      return new X509Certificate[0];
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      throw new UnsupportedOperationException();
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      // Stored before delegating, so the chain is available even when the delegate throws.
      this.chain = chain;
      tm.checkServerTrusted(chain, authType);
    }
  }
  
  /**
   * Target file and bytes still expected for the current transfer; setFileProperties sets them and
   * writeFileResponse counts fileSize down as chunks are written.
   */
  private File fileObj = null;
  private long fileSize = 0L;
  
  /**
   * Opened lazily by writeFileResponse and closed once the expected size is reached, or by
   * closeFileStreams.
   */
  private FileOutputStream fout = null;
  private BufferedOutputStream out = null;
  
  /**
   * Must be called before binary frames arrive in file mode, since writeFileResponse opens fileObj
   * on the first chunk.
   */
  public void setFileProperties(File fileObj, long fileSize)
  {
    this.fileObj = fileObj;
    this.fileSize = fileSize;
  }
  
  /**
   * Opens the file on the first chunk, writes and flushes each chunk while bytes are still
   * expected, and closes both streams once the remaining count drops to zero or below. For
   * fileSize 10 and two chunks of 6, the first leaves 4 and the second leaves -2 and closes the
   * file. A write failure closes the streams and rethrows.
   */
  private void writeFileResponse(byte[] binary) throws IOException
  {
    if(fout == null)
    {
      logger.logAlways(className, "writeFileResponse", "Creating object for fileObj = " + fileObj + ", size = " + fileSize);
      fout = new FileOutputStream(fileObj);
      out = new BufferedOutputStream(fout);
    }
    
    // A chunk that arrives when nothing remains is not written.
    if(fileSize > 0)
    {
      try
      {
        out.write(binary);
        out.flush();
      }
      catch (IOException e)
      {
        closeFileStreams();
        throw e;
      }
      fileSize = fileSize - binary.length;
    }
    
    if(fileSize <= 0)
    {
      try
      {
        if(out != null)
        {
          out.close();
          out = null;
        }
        
        if (fout != null)
        {
          fout.close();
          fout = null;
        }
       
        logger.logAlways(className, "writeFileResponse", "Successfully closed File stream = " + fileObj);
      }
      catch (Exception e)
      {
        logger.logAlways(className, "writeFileResponse", "Error to close File stream = " + fileObj);
        logger.error(className, "writeFileResponse", "Exception in recieving message from NDC = " + connectionInfo.getUrl()
            + ": Error to close File stream = " + fileObj, e);
      }
    }
  }
  
  /**
   * Closing the buffered stream also closes the FileOutputStream beneath it, so fout is closed
   * directly only when no buffered stream exists. Both references are cleared even on failure. The
   * reentrant lock lets this run from writeFileResponse while onBinaryMessage already holds it.
   */
  private void closeFileStreams()
  {
    lock.lock();
    try
    {
      if (out != null)
        out.close();
      else if (fout != null)
        fout.close();
    }
    catch (IOException e)
    {
      logger.error(className, "closeFileStreams", "Error to close File stream = " + fileObj, e);
    }
    finally
    {
      out = null;
      fout = null;
      lock.unlock();
    }
  }

  /**
   * True once the expected byte count has been written, and also before any transfer is set up,
   * since fileSize starts at 0.
   */
  public boolean getFTPStatus()
  {
    if(fileSize <= 0L)
      return true;
    
    return false;
  }
  
}
