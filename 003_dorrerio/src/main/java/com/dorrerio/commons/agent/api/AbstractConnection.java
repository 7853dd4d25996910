/*
 * Base class for connections. Each connect overload builds a ConnectionInfo and hands it to
 * connect(ConnectionInfo). That method stores the info, runs validate and then calls the abstract
 * createConnection that a subclass supplies. validate can be overridden, and subclasses chain to
 * it through super. Subclasses read the shared connectionInfo, connectionType and conSubType
 * fields. The base class also gives defaults: ByteBuffer I/O and local address throw
 * UNSUPPORTED_METHOD_EXCEPTION, the timeout is only stored, and toString builds a summary for
 * logs.
 */
package com.dorrerio.commons.agent.api;

import com.dorrerio.commons.agent.impl.ConnectionError;
import com.dorrerio.commons.agent.impl.ConnectionException;
import com.dorrerio.commons.agent.impl.ConnectionInfo;

import java.net.URI;
import java.nio.ByteBuffer;

public abstract class AbstractConnection implements Connection {

  /**
   * Used by every method here and in subclasses without a null check, so a null logger makes
   * connect fail with NullPointerException before anything else runs.
   */
  protected Logger logger;
  protected ConnectionInfo connectionInfo;
  protected Constants.ConnectionType connectionType;
  /**
   * Private, so a subclass that declares its own className hides this one, and messages from base
   * methods still log under this name.
   */
  private String className = "AbstractConnection";
  protected Constants.ConnectionSubType conSubType;
  protected int connectionTimeOut = 5000; // Default connection time out is 5 Seconds

  /**
   * 
   * @param logger
   */
  public AbstractConnection(Logger logger) {
    this.logger = logger;
  }

  public byte connect(ConnectionInfo connectionInfo) throws ConnectionException {
    logger.logAlways(className, "connect", "Creating Connection!");
    // Stored before validation because validate and createConnection both read the field rather
    // than a parameter; a null argument makes validate fail, and the exception carries "
    // Connection Info is not initialized.".
    this.connectionInfo = connectionInfo;
    StringBuilder sbError = new StringBuilder();
    // Dynamic dispatch runs the subclass override, which appends its own reasons to sbError; the
    // collected text becomes the exception message.
    if (!validate(sbError))
      throw new ConnectionException(sbError.toString());
    // Returns the status byte that the subclass reports, such as Constants.SUCCESS (1) or
    // Constants.FAIL (-2).
    return this.createConnection();
  }

  @Override
  public byte connect(String host, String port, boolean isSecure, URI uri) throws ConnectionException {
    // Integer.parseInt throws the unchecked NumberFormatException for a port such as "80a", so
    // that case never becomes a ConnectionException; range checks are left to validate.
    connectionInfo = new ConnectionInfo(host, Integer.parseInt(port), uri, isSecure);
    return this.connect(connectionInfo);
  }

  @Override
  public byte connect(String host, String port, boolean isSecure) throws ConnectionException {
    // Same path as the URI overload, but without a URI.
    connectionInfo = new ConnectionInfo(host, Integer.parseInt(port), isSecure);
    return this.connect(connectionInfo);
  }
  
  /**
   * Validates connection info
   * 
   * @param sbError
   * @return
   */
  protected boolean validate(StringBuilder sbError) {
    logger.debug(className, "validate", "Method called.");
    // Only the null check lives here; subclasses add host and port checks after calling this.
    if (null == connectionInfo) {
      sbError.append(" Connection Info is not initialized.\n");
      return false;
    }

    return true;
  }

  /**
   * Subclasses must implement this method
   * 
   * @throws ConnectionException
   */
  protected abstract byte createConnection() throws ConnectionException;

  @Override
  public int sendRequest(ByteBuffer bb) throws ConnectionException {
    logger.info(className , "sendRequest(ByteBuffer byteBuffer)" , "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION , "This method sendRequest(ByteBuffer byteBuffer) is not supported");
  }
  
  @Override
  public int readResponse(ByteBuffer bb) throws ConnectionException {
    logger.info(className , "readResponse(ByteBuffer byteBuffer)" , "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION , "This method readResponse(ByteBuffer byteBuffer) is not supported");
  }
  
  @Override
  public String getLocalAddress() throws ConnectionException {
    logger.info(className , "getLocalAddress()" , "This method is not supported");
    throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION , "This method getLocalAddress() is not supported");
  }
  
  @Override
  public boolean setConnectionTimeOut(int timeOUT) throws ConnectionException {
    // Only records the value; nothing in this class applies it to an open connection.
    connectionTimeOut = timeOUT;
    return true;
  }
  
  /**
   * <b>Description</b> : This method is used to convert the object to string
   *                      for logging purpose.
   * @return Returns string with modified data
   */
  public String toString()
  {
    String message = null;
    // Taken before connect has supplied any info.
    if (null == connectionInfo)
      return "Connection Info is not initialized.";
    try
    {
      message = "Host=" +  connectionInfo.getHost() + 
                ",Port=" + connectionInfo.getPort() + 
                ",isSecure=" + connectionInfo.isSecure();
      // The local part is appended in a second step, so if getLocalHost or getLocalPort throws,
      // the catch returns the remote part alone, for example "Host=h,Port=80,isSecure=false".
      message = message +
                ",localHost=" + getLocalHost()+ 
                ",localPort=" + getLocalPort();
      return message;
    }
    catch (ConnectionException e)
    {
      logger.error(className, "toString()", "Exception occured!");
    }
    return message;
  }
}
