package com.dorrerio.commons.agent.impl;

/**
 * Cause carried by a ConnectionException, so callers can tell a read time-out or a broken socket
 * from other failures without matching exception types.
 */
public enum ConnectionError
{
  IO_ERROR,
  SOCKET_EXCEPTION,
  SOCKET_TIME_OUT,
  UNKNOWN_HOST,
  NOT_CONNECTED,
  NOT_YET_CONNECTED,
  ALREADY_CONNECTED__EXCEPTION,
  CONNECTION_PENDING__EXCEPTION,
  ASYNCHRONOUS_CLOSE_EXCEPTION,
  CLOSED_BY_INTERRUPT_EXCEPTION,
  CLOSED_CHANNEL_EXCEPTION,
  UNRESOLVED_ADDRESS_EXCEPTION,
  UNSUPPORTED_ADDRESSTYPE_EXCEPTION,
  SECURITY_EXCEPTION,
  ILLEGAL_ARGUMENT_EXCEPTION,
  NULL_POINTER_EXCEPTION,
  INDEX_OUT_OF_BOUNDS_EXCEPTION,
  STRING_INDEX_OUT_OF_BOUNDS_EXCEPTION,
  INTERRUPTED_EXCEPTION,
  UNSUPPORTED_METHOD_EXCEPTION;

  /**
   * Returns the error of the given name, ignoring case, or null when no error has that name.
   */
  public static ConnectionError getValue(String name)
  {
    for (ConnectionError error : values())
    {
      if (error.name().equalsIgnoreCase(name))
        return error;
    }
    return null;
  }
}
