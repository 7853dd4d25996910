/*
 * Holds the address, naming and security settings for one collector connection and turns them into
 * a ws or wss URI. Setters may change any field between calls, and getUrl reads the current values
 * each time. Query parameters pile up in a builder that lasts across getUrl calls until
 * clearURLQueryParams empties it.
 */
package com.dorrerio.commons.agent.impl;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class ConnectionInfo
{
  private String host;
  private int port;
  private boolean isSecure;
  /**
   * An int flag that defaults to 1; this class only stores and returns it, and the three-argument
   * constructor leaves the default in place.
   */
  private int isEnableUntrustedCertificate = 1;
  /**
   * Each added parameter is followed by '&', so a non-empty builder always ends in '&', and that
   * trailing '&' reaches the URI.
   */
  private StringBuilder queryParamBuilder = new StringBuilder();

  /**
   * These defaults keep the two names non-null for URLEncoder.encode in getUrl, unless a setter
   * passes null.
   */
  private String appName = "Default";
  private String tier = "Default";
  private String serverName;
  private String agentName;

  /**
   * Written into the path unencoded, unlike the names that follow it.
   */
  private String endpointPrefix = "collector";

  public ConnectionInfo(String host, int port, boolean isSecure)
  {
    this.host = host;
    this.port = port;
    this.isSecure = isSecure;
  }
  
  public ConnectionInfo(String host, int port, boolean isSecure, int isEnableUntrustedCertificate)
  {
    this.host = host;
    this.port = port;
    this.isSecure = isSecure;
    this.isEnableUntrustedCertificate = isEnableUntrustedCertificate;
  }

  public ConnectionInfo(String host, int port, URI uri, boolean isSecure)
  {    
  }
  
  /**
   * Needed before reusing an instance with new parameters, since addURLQueryParam only appends.
   */
  public void clearURLQueryParams() {
    queryParamBuilder.setLength(0);
  }
  
  /**
   * The param is appended as given, with no encoding; adding "a=1" and then "b=2" yields the query
   * "a=1&b=2&".
   */
  public void addURLQueryParam(String param) {
    queryParamBuilder.append(param).append("&");
  }

  public int getEnableUntrustedCertificate()
  {
    return isEnableUntrustedCertificate;
  }

  public void setEnableUntrustedCertificate(int isEnableUntrustedCertificate)
  {
    this.isEnableUntrustedCertificate = isEnableUntrustedCertificate;
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public boolean isSecure()
  {
    return isSecure;
  }

  public void setSecure(boolean isSecure)
  {
    this.isSecure = isSecure;
  }

  public String getAppName()
  {
    return appName;
  }

  public void setAppName(String appName)
  {
    this.appName = appName;
  }

  public String getTier()
  {
    return tier;
  }

  public void setTier(String tier)
  {
    this.tier = tier;
  }

  public String getServerName()
  {
    return serverName;
  }

  public void setServerName(String serverName)
  {
    this.serverName = serverName;
  }

  public String getAgentName()
  {
    return agentName;
  }

  public void setAgentName(String agentName)
  {
    this.agentName = agentName;
  }

  public String getEndpointPrefix()
  {
    return endpointPrefix;
  }

  public void setEndpointPrefix(String endpointPrefix)
  {
    this.endpointPrefix = endpointPrefix;
  }

  public URI getUrl()
  {
    URI uri = null;
    try {
      StringBuilder urlAttribute = new StringBuilder();
      // The names are URL-encoded, so appName and tier must be non-null. A null host, agentName or
      // serverName appears as "null". Example: host h, port 80, agent a, app "My App", tier t and
      // server s give h:80/collector/a/My+App/t/s.
      urlAttribute.append(host).append(":").append(port).append("/").append(endpointPrefix).append("/").append(URLEncoder.encode(String.valueOf(agentName), "UTF-8")).append("/").append(URLEncoder.encode(appName, "UTF-8")).append("/").append(URLEncoder.encode(tier, "UTF-8")).append("/").append(URLEncoder.encode(String.valueOf(serverName), "UTF-8"));
      
      // The '?' is added only when parameters exist, so an empty builder leaves a bare path.
      if(queryParamBuilder.length() != 0)
      {
        urlAttribute.append("?");
      }
      
      if(isSecure) {
        uri = new URI("wss://" + urlAttribute + queryParamBuilder);
      }
      else
        uri = new URI("ws://" + urlAttribute + queryParamBuilder);
    }
    catch(URISyntaxException e) {
      // Either exception is printed and getUrl returns null, so callers must check the result.
      System.out.println("com.dorrerio.commons.agent.impl | ConnectionInfo | getUrl | Some Exception Occured in Class ConnectionInfo : " + e);
    }
    catch(UnsupportedEncodingException e) {
      System.out.println("com.dorrerio.commons.agent.impl | ConnectionInfo | getUrl | Some Exception Occured in Class ConnectionInfo : " + e);
    }
    return uri;
  }

  @Override
  public String toString()
  {
    // Shows the raw accumulated query string, trailing '&' included.
    return "ConnectionInfo [host=" + host + ", port=" + port + ", isSecure=" + isSecure + ", isEnableUntrustedCertificate=" + isEnableUntrustedCertificate + ", queryParamBuilder=" + queryParamBuilder + ", appName=" + appName + ", tier=" + tier + ", serverName=" + serverName + ", agentName=" + agentName + ", endpointPrefix=" + endpointPrefix + "]";
  }
}
