package com.dorrerio.commons.agent.impl;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ConnectionInfo 
{
  private String host;

  private int port;

  private boolean isSecure;

  /**
   * Kept as an int flag that defaults to 1; inside this class only its accessors and toString read
   * it.
   */
  private int isEnableUntrustedCertificate = 1;

  private StringBuilder queryParamBuilder = new StringBuilder();

  private String appName = "Default";

  private String tier = "Default";

  private String serverName;

  private String agentName;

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

  public void clearURLQueryParams() 
  {
    queryParamBuilder.setLength(0);
  }

  public void addURLQueryParam(String param) 
  {
    // Each parameter is followed by '&', so after adding a=1 and then b=2 the builder holds
    // "a=1&b=2&", trailing separator included.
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
    return this.host;
  }

  public void setHost(String host) 
  {
    this.host = host;
  }

  public int getPort() 
  {
    return this.port;
  }

  public void setPort(int port) 
  {
    this.port = port;
  }

  public boolean isSecure() 
  {
    return this.isSecure;
  }

  public void setSecure(boolean isSecure) 
  {
    this.isSecure = isSecure;
  }

  public String getAppName() 
  {
    return this.appName;
  }

  public void setAppName(String appName) 
  {
    this.appName = appName;
  }

  public String getTier() 
  {
    return this.tier;
  }

  public void setTier(String tier) 
  {
    this.tier = tier;
  }

  public String getServerName() 
  {
    return this.serverName;
  }

  public void setServerName(String serverName) 
  {
    this.serverName = serverName;
  }

  public String getAgentName() 
  {
    return this.agentName;
  }

  public void setAgentName(String agentName) 
  {
    this.agentName = agentName;
  }

  public String getEndpointPrefix() 
  {
    return this.endpointPrefix;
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
      // agentName and serverName go through String.valueOf before URL-encoding, so a null becomes
      // the text "null", while appName and tier are appended without encoding. Example: host h,
      // port 80, default prefix, app and tier, agent A and server S give
      // h:80/collector/A/Default/Default/S.
      urlAttribute.append(host).append(":").append(port).append("/").append(endpointPrefix).append("/").append(URLEncoder.encode(String.valueOf(agentName), StandardCharsets.UTF_8)).append("/").append(appName).append("/").append(tier).append("/").append(URLEncoder.encode(String.valueOf(serverName), StandardCharsets.UTF_8));
      // The '?' is added only when at least one query parameter has been queued since the last
      // clear.
      if (queryParamBuilder.length() != 0) 
      {
        urlAttribute.append("?");
      }
      // Only the scheme depends on isSecure; the rest of the text is identical for ws and wss.
      if (isSecure) 
      {
        uri = new URI("wss://" + urlAttribute + queryParamBuilder);
      }else {
        uri = new URI("ws://" + urlAttribute + queryParamBuilder);
      }
    } catch (URISyntaxException e) {

    }
    // If the assembled text is not a valid URI, the URISyntaxException is swallowed and null is
    // returned, so callers must check the result.
    return uri;
  }

  public String toString() 
  {
    return "ConnectionInfo [host=" + host + ", port=" + port + ", isSecure=" + isSecure + ", isEnableUntrustedCertificate=" + isEnableUntrustedCertificate + ", queryParamBuilder=" + queryParamBuilder + ", appName=" + appName + ", tier=" + tier + ", serverName=" + serverName + ", agentName=" + agentName + ", endpointPrefix=" + endpointPrefix + "]";
  }
}
