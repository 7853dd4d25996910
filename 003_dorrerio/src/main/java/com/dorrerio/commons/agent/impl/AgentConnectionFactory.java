/*
 * Picks a Connection implementation for a ConnectionType. One shared instance is created lazily by
 * the holder class when getInstance is first called, and JVM class initialization makes that
 * creation thread-safe. The sub-type argument is ignored.
 */
package com.dorrerio.commons.agent.impl;

import com.dorrerio.commons.agent.api.AbstractConnectionFactory;
import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.agent.api.Constants;
import com.dorrerio.commons.agent.api.Logger;

public class AgentConnectionFactory extends AbstractConnectionFactory{

  private AgentConnectionFactory(){}

  private static class  FactoryHolder{
    private final static AgentConnectionFactory INSTANCE = new AgentConnectionFactory();
  }
  
  public static AgentConnectionFactory getInstance(){
    return FactoryHolder.INSTANCE;
  }

  @Override
  public Connection createConnectionInstance(Constants.ConnectionType conType, Constants.ConnectionSubType conSubType , Logger logger)
      throws ConnectionException {

    // A null conType throws NullPointerException here; every current enum value is matched by one
    // of the four checks below.
    if ( conType.equals(Constants.ConnectionType.WEBSOCKET) ){
      return new WebSocketConnection(logger);
    }
    if ( conType.equals(Constants.ConnectionType.BINARY_SOCKET) ){
      return new BinarySocketConnection(logger);
    }
    if ( conType.equals(Constants.ConnectionType.SOCKET) ){
      return new SocketConnection(logger);
    }
    if ( conType.equals(Constants.ConnectionType.NIO_SOCKET)){
      return new NIOConnection(logger);
    }
    return null;
  }

}
