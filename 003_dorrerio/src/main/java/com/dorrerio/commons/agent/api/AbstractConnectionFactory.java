/*
 * Factory contract that maps a connection type and sub-type, plus a logger, to a Connection.
 */
package com.dorrerio.commons.agent.api;

import com.dorrerio.commons.agent.impl.ConnectionException;

public abstract class AbstractConnectionFactory {
  public abstract Connection createConnectionInstance(Constants.ConnectionType conType,
      Constants.ConnectionSubType conSubType , Logger logger) throws ConnectionException;
}
