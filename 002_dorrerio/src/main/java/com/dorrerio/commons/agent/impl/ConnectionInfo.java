/*
 * Holds the target host, port, TLS flag, compression and untrusted-certificate setting, agent
 * identity and optional proxy settings for one agent connection, and turns them into a WebSocket
 * URI. Constructors either fill the proxy fields and mark the instance as proxied, or leave those
 * fields at their blank defaults. Query parameters build up in one StringBuilder through
 * addURLQueryParam until clearURLQueryParams empties it. getUrl reads whatever has built up at
 * call time, so parameters must be added before the URI is requested.
 */
package com.dorrerio.commons.agent.impl;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class ConnectionInfo {
  private String host;
  private int port;
  private boolean isSecure;
  private boolean isCompress = false;

  /**
   * Kept as an int and passed through unchanged; the three-argument constructor supplies 1.
   */
  private int isEnableUntrustedCertificate = 1;
  /**
   * Each added parameter is followed by '&', so adding "a=1" and then "b=2" leaves "a=1&b=2&",
   * which getUrl appends as is.
   */
  private StringBuilder queryParamBuilder = new StringBuilder();
  private String appName = "Default";
  private String tier = "Default";
  private String serverName;
  private String agentName;
  private String endpointPrefix = "collector";


  //Proxy Connection Information
  private String proxyHost = "";
  /**
   * -1 and empty strings mean the proxy value was not given; only the proxy constructors and the
   * setters replace them.
   */
  private int proxyPort = -1;
  private String proxyUrl = "";
  private String proxyUser = "";
  private String proxyPassword = "";
  /**
   * No constructor assigns it, so callers set it through setProxyProtocol after construction.
   */
  private String proxyProtocol = "";//Initialised Blank
  private boolean isProxy = false; 
  /**
   * Direct connection with untrusted-certificate setting 1 and no compression; isProxy stays
   * false.
   */
  public ConnectionInfo(String host, int port, boolean isSecure) {
    this(host, port, isSecure, 1, false);
  }
  public ConnectionInfo(String host, int port, URI uri, boolean isSecure) {
  }
  public ConnectionInfo(String host, int port, boolean isSecure, int isEnableUntrustedCertificate, String proxyHost, int proxyPort, String proxyUrl, String proxyUser, String proxyPassword) {
	    this(host, port, isSecure, isEnableUntrustedCertificate, proxyHost, proxyPort, proxyUrl, proxyUser, proxyPassword, false);
  }
  
  /**
   * Stores every proxy value as given and sets isProxy to true even when the proxy strings are
   * empty; the proxy protocol is left blank here.
   */
  public ConnectionInfo(String host, int port, boolean isSecure, int isEnableUntrustedCertificate, String proxyHost, int proxyPort, String proxyUrl, String proxyUser, String proxyPassword, boolean isCompress) {
    this.host = host;
    this.port = port;
    this.isSecure = isSecure;
    this.isEnableUntrustedCertificate = isEnableUntrustedCertificate;
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.isProxy = true;
    this.proxyUrl = proxyUrl;
    this.proxyUser = proxyUser;
    this.proxyPassword = proxyPassword;
    this.isCompress = isCompress;
}

  public ConnectionInfo(String host, int port, boolean isSecure, int isEnableUntrustedCertificate) {
    this(host, port, isSecure, isEnableUntrustedCertificate, false);
  }
  
  /**
   * Non-proxy path: proxy fields keep their blank defaults and isProxy stays false.
   */
  public ConnectionInfo(String host, int port, boolean isSecure, int isEnableUntrustedCertificate, boolean isCompress) {
    this.host = host;
    this.port = port;
    this.isSecure = isSecure;
    this.isEnableUntrustedCertificate = isEnableUntrustedCertificate;
    this.isCompress = isCompress;
  }


  /**
   * setLength(0) drops all parameters but keeps the builder's capacity, so one instance can be
   * reused for the next URL.
   */
  public void clearURLQueryParams() {
    queryParamBuilder.setLength(0);
  }

  public void addURLQueryParam(String param) {
    queryParamBuilder.append(param).append("&");
  }

  public int getEnableUntrustedCertificate() {
    return isEnableUntrustedCertificate;
  }

  public void setEnableUntrustedCertificate(int isEnableUntrustedCertificate) {
    this.isEnableUntrustedCertificate = isEnableUntrustedCertificate;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public boolean isSecure() {
    return isSecure;
  }

  public void setSecure(boolean secure) {
    isSecure = secure;
  }
  
  public boolean isCompress() {
    return isCompress;
  }

  public void setCompress(boolean isCompress) {
    this.isCompress = isCompress;
  }

  public String getAppName() {
    return appName;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public String getTier() {
    return tier;
  }

  public void setTier(String tier) {
    this.tier = tier;
  }

  public String getServerName() {
    return serverName;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  public String getAgentName() {
    return agentName;
  }

  public void setAgentName(String agentName) {
    this.agentName = agentName;
  }

  public String getEndpointPrefix() {
    return endpointPrefix;
  }

  public void setEndpointPrefix(String endpointPrefix) {
    this.endpointPrefix = endpointPrefix;
  }

  public URI getUrl() {
    URI uri = null;
    try {
      StringBuilder urlAttribute = new StringBuilder();
      // Path segments are form-encoded with URLEncoder, so a space becomes '+'. agentName and
      // serverName pass through String.valueOf, so a null shows up as the text "null". Host, port
      // and prefix are inserted without encoding.
      urlAttribute.append(host).append(":").append(port).append("/")
              .append(endpointPrefix).append("/")
              .append(URLEncoder.encode(String.valueOf(agentName), "UTF-8")).append("/")
              .append(URLEncoder.encode(appName, "UTF-8")).append("/")
              .append(URLEncoder.encode(tier, "UTF-8")).append("/")
              .append(URLEncoder.encode(String.valueOf(serverName), "UTF-8"));

      // The '?' is added only when at least one parameter exists, so a URL without parameters ends
      // at the server segment.
      if (queryParamBuilder.length() != 0) {
        urlAttribute.append("?");
      }

      if (isSecure) {
        uri = new URI("wss://" + urlAttribute + queryParamBuilder);
      } else {
        uri = new URI("ws://" + urlAttribute + queryParamBuilder);
      }
    } catch (URISyntaxException e) {
    	// Both failure kinds are printed to standard output rather than thrown, and the method
    	// then returns null.
    	System.out.println( "com.dorrerio.commons.agent.impl | ConnectionInfo | getUrl | " + "Some Exception Occured in Class ConnectionInfo : " + e);
    } catch (UnsupportedEncodingException e) {
    	System.out.println( "com.dorrerio.commons.agent.impl | ConnectionInfo | getUrl | " + "Some Exception Occured in Class ConnectionInfo : " + e);
      }
    return uri;
  }

  //Getters and Setters of Proxy Connection Information

public String getProxyHost() {
	return proxyHost;
}
public void setProxyHost(String proxyHost) {
	this.proxyHost = proxyHost;
}
public int getProxyPort() {
	return proxyPort;
}
public void setProxyPort(int proxyPort) {
	this.proxyPort = proxyPort;
}
public String getProxyUrl() {
	return proxyUrl;
}
public void setProxyUrl(String proxyUrl) {
	this.proxyUrl = proxyUrl;
}
public String getProxyUser() {
	return proxyUser;
}
public void setProxyUser(String proxyUser) {
	this.proxyUser = proxyUser;
}

public String getProxyPassword() {
	return proxyPassword;
}
public void setProxyPassword(String proxyPassword) {
	this.proxyPassword = proxyPassword;
}
public String getProxyProtocol() {
	return proxyProtocol;
}
public void setProxyProtocol(String proxyProtocol) {
	this.proxyProtocol = proxyProtocol;
}
public boolean isProxy() {
  return isProxy;
}
public void setIsProxy(boolean isProxy) {  
	this.isProxy = isProxy;
}

@Override
public String toString() {
	// Proxy fields, including the password, and the compression flag are left out of this text.
	return "ConnectionInfo [host=" + host + ", port=" + port + ", isSecure=" + isSecure + ", isEnableUntrustedCertificate=" + isEnableUntrustedCertificate + ", queryParamBuilder=" 
			+ queryParamBuilder + ", appName=" + appName + ", tier=" + tier + ", serverName=" + serverName + ", agentName=" + agentName + ", endpointPrefix=" + endpointPrefix + "]" ;
}
}
