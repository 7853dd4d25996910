/*
 * Constants shared by the connections. They cover enums for transport kinds and connection
 * purposes, byte status codes returned by connect, codes for comparing versions, connection name
 * strings, and size and timing limits. Several codes reuse values across groups: BREAK_CONNECTION
 * and CURRENT_NDC_VERSION_NOT_FOUND are both -1, and TIME_OUT, SAME_VERSION and NO_RUNNING_TEST
 * are all 0. A code therefore only has meaning together with the call that returned it.
 */
package com.dorrerio.commons.agent.api;

/**
 * Constants used by the connections
 */
public interface Constants {

  /**
   *  type of connection
   */
  public enum ConnectionType { BINARY_SOCKET, SOCKET, NIO_SOCKET , WEBSOCKET };
  
  /**
   *  any sub type of connection
   */
  public enum ConnectionSubType { DATA, CONTROL, AUTOSENSOR , AUTOBUILDUPGRADE, RUNCOMMAND , SERVER_SEND_FILE , BULKDATA, STR_CM_GET_CSV_REQ, DOWNLOADFILE };
  
  public static final byte BREAK_CONNECTION = -1; 	//for connection abruptly with server
  /**
   * BinarySocketConnection.createConnection returns SUCCESS after the socket opens and FAIL when
   * its own validation fails.
   */
  public static final byte SUCCESS = 1;            	//success
  public static final byte FAIL = -2;              	//fail    
  
  public static final byte TEST_NOT_RUNNING = -5; 	//test not running constants
  public static final byte TIME_OUT = 0;  		    //timeout constants 
  
  public static final int maxDataConnectTime = 300000;

	/** The 'constants' used as error Code **/
  public static final byte CURRENT_NDC_VERSION_NOT_FOUND = -1;
  public static final byte CURRENT_CMON_VERSION_NOT_FOUND = -2;
  public static final byte INVALID_NDC_VERSION = -3;
  public static final byte INVALID_CMON_VERSION = -4;

  /** The 'constants' for Version Difference **/
  public static final byte SAME_VERSION = 0;
  public static final byte NEED_TO_UPGRADE_CMON = 1;
  public static final byte ERROR = 2; 

  public static final String SWITCH_NDC = "0"; 
  public static final String ACTIVE_NDC = "1"; 
  public static final int NDC_BACKUP_AVAILABLE = 0; 

  public static final byte NO_RUNNING_TEST = 0; 

  public static final byte ACKNOWLEGED_FOR_CLOSE = 1;
  public static final byte ALREADY_CONNECTED     = 2;
  public static final byte NO_ACKNOWLEGDE        = -1;

  public static final String DATA_CONNECTION = "data";
  public static final String CONTROL_CONNECTION = "control";
  public static final String SERVER_SESSION_CONNECTION = "serverSession";
  public static final String SERVER_SEND_FILE_CONNECTION = "Server_Send_File";
  public static final String AUTO_CMON_BUILD_UPGRADE = "AUTO_CMON_BUILD_UOGRADE";

  /**
   * 1024 * 1024 evaluates to 1,048,576.
   */
  public static final int BUFFER_CAPACITY_IN_MB = 1024 * 1024;
  public static final int BUILDER_CAPACITY_IN_MB = 1024 * 1024;
  public static final long SLEEP_INTERVAL = 1000;
  public static final int LOOP_COUNT = 60;
  /**
   * 100 * 1024 * 1024 evaluates to 104,857,600, which fits in an int.
   */
  public static final int MAX_LENGTH = 100 * 1024 * 1024; //100MB
}
