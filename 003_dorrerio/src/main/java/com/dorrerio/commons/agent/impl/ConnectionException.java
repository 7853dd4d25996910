/*
 * Checked exception that pairs a ConnectionError code with the usual message and cause, so callers
 * can branch on getError() rather than parse message text.
 */
package com.dorrerio.commons.agent.impl;

public class ConnectionException extends Exception
{
  private static final long serialVersionUID = 1L;
  private final ConnectionError mError;
  public ConnectionException(String message)
  {
    super(message);
    // A message-only exception defaults to INTERRUPTED_EXCEPTION, so this constructor never leaves
    // the error code null.
    mError = ConnectionError.INTERRUPTED_EXCEPTION;
  }

  public ConnectionException(ConnectionError error)
  {
    this.mError = error;
  }

  public ConnectionException(ConnectionError error, String message)
  {
    super(message);
    this.mError = error;
  }

  public ConnectionException(ConnectionError error, Throwable cause)
  {
    super(cause);
    this.mError = error;
  }

  public ConnectionException(ConnectionError error, String message, Throwable cause)
  {
    super(message, cause);
    this.mError = error;
  }

  public ConnectionError getError()
  {
    return this.mError;
  }
}
