/*
 * Sets out an HTTP client that sends GET-style or body-carrying requests, optionally driven by a
 * GenericRestConfiguration, and parses responses into json-simple objects. It keeps a token both
 * as a string and inside a TokenDto, and exposes the logger, passwords and file paths.
 */
package com.dorrerio.commons.http;

import dorrerio.utils.gcp.TokenDto;

import com.dorrerio.commons.agent.api.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public interface HttpMonitor
{

  String sendRequestToServer(String url);
  
  String sendRequestToServer(String url, String body);
  
  String sendRequestToServer(GenericRestConfiguration httpMonitorhandler, String url);
  
  String sendRequestToServer(GenericRestConfiguration httpMonitorhandler, String url, String body);

  JSONObject getJSONObject(String response);

  /**
   * The only method here that declares the checked ParseException.
   */
  JSONObject getJSONObjectFromURL(String url) throws ParseException;
  
  JSONArray getJSONArray(String response);

  String getToken();

  void setToken(String token);
  
  TokenDto getTokenDTOObj();
  
  void setTokenDTOObj(TokenDto tokenDTO);
  
  boolean setTokenToDTO(String token);
  
  String getTokenFromDTO();

  void doSslHandshake();

  void setLogger(Logger logger);

  Logger getLogger();
  
  String getDecryptedPassword(String password);

  String getProxyPassword(); 

  String getPassword();

  String getTokenFilePath();

  void setTokenFilePath(String tokenFilePath);
  
  String getServiceAccPath();

  void setServiceAccPath(String serviceAccPath);
}
