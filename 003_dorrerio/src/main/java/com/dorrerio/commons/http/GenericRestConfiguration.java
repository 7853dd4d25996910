/*
 * Holds the settings for calling a REST endpoint: the request URL and body, credentials, settings
 * for fetching a token, host and proxy details, TLS store paths, timeouts, and a map from URL
 * index to keyword to split indexes. Every field is a plain value read and written through its
 * getter and setter, with no checks or conversion. The copy constructor builds a per-URL instance
 * from a base configuration, but it carries over only the basic request fields; the token, host,
 * proxy, TLS and timeout fields go back to their initial values. toString prints all fields but
 * masks each secret.
 */
package com.dorrerio.commons.http;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericRestConfiguration {
  private String   baseURL;
  /**
   * Both request types start as HttpConstants.GET_REQUEST, so an instance that is never configured
   * keeps that type for the main and token requests.
   */
  private String   urlRequestType = HttpConstants.GET_REQUEST;
  private String   userName;
  private String   password;
  private List<String> URLHeadersList;
  private String   URLRequestBody;
  
  /**
   * Kept apart from baseURL; the copy constructor takes this value as an argument rather than
   * copying it from the source.
   */
  private String   requestUrl;
  
  private short    tokenMode;
  private String   tokenAPI;
  private String   tokenArgument;
  private String   tokenUserName;
  private String   tokenPassword;
  private List<String> tokenRequestHeaders;
  private String   tokenRequestBody;
  private String   tokenRequestType = HttpConstants.GET_REQUEST;
  private String   tokenBufferPeriod;
  private boolean  enableBufferPeriod = false;
  private String   tokenURLJsonPath;
  private String   tokenExpireJsonPath;
  /**
   * Starts as HttpConstants.MILLISECONDS; the copy constructor resets it to this value instead of
   * copying it.
   */
  private String   tokenTimeFormat = HttpConstants.MILLISECONDS; 
  private long     delayInterval = 0;
  private String   command;
  private String   commandArgument;
  
  private String   host;
  private int      port;
  /**
   * Defaults to the literal "https"; the copy constructor does not carry over a different
   * protocol.
   */
  private String   protocol = "https";

  private String   clientId;
  /**
   * Starts as an empty string rather than null, so getClientSecret returns a non-null value until
   * a caller sets null.
   */
  private String   clientSecret = "";
  private String   tier;
  private String   server;

  private boolean  isEncryptedPassword = false;
  private boolean  isDecodedURL      = false;

  private String   proxyHost;
  private int      proxyPort;
  private String   proxyUser;
  private String   proxyPassword;
  private int      delVectorOccurenceCount;

  private int      responseType = 0;
  private long     timeDelay    = 0;

  private boolean startUpDelay = false;
  
  
  /**
   * The initial values are 60*1000 = 60,000 and 5*60*1000 = 300,000, so the read timeout starts
   * five times as long as the other; both go back to these values in a copied instance.
   */
  private int    urlTimeout = 60*1000;  
  private int    urlReadTimeout = 5*60*1000;  
  
  private String   truststoreFile;
  private String   truststorePassword;

  private String   keystoreFile;
  private String   keystorePassword;
  
  /**
   * Starts as an empty HashMap, but either copy constructor replaces it with the given argument,
   * which is null in the two-argument form.
   */
  private Map<Integer, Map<String, int[]>>  urlIndexVsKeywordVsSplitIndexes = new HashMap<Integer, Map<String, int[]>>();
  
  
  public boolean isStartUpDelay() {
	return startUpDelay;
  }

  public void setStartUpDelay(boolean startUpDelay) {
	this.startUpDelay = startUpDelay;
  }

  /**
   * Copies only baseURL, urlRequestType, URLHeadersList, userName, password and URLRequestBody
   * from the source, and takes requestUrl and the map from the arguments; all other fields keep
   * their initial values. A null source throws NullPointerException on the first getter call.
   */
  public GenericRestConfiguration(GenericRestConfiguration genericRestConfiguration,  String requestUrl, 
  		Map<Integer, Map<String, int[]>> urlIndexVsKeywordVsSplitIndexes) {
    this.baseURL = genericRestConfiguration.getBaseURL();
    this.urlRequestType = genericRestConfiguration.getUrlRequestType();
    this.requestUrl = requestUrl;
    // The getter returns the field itself, so both instances share one headers list and a change
    // made through either one shows in the other.
    this.URLHeadersList = genericRestConfiguration.getURLHeadersList();
    this.userName = genericRestConfiguration.getUserName();
    this.password = genericRestConfiguration.getPassword();
    this.URLRequestBody = genericRestConfiguration.getURLRequestBody();

    // Stored as passed, not copied, so the caller and this instance share one map.
    this.urlIndexVsKeywordVsSplitIndexes = urlIndexVsKeywordVsSplitIndexes;
  }
  
  public GenericRestConfiguration(GenericRestConfiguration genericRestConfiguration,  String requestUrl) {
    // Passes null for the map, so getUrlIndexVsKeywordVsSplitIndexes on the result returns null
    // rather than an empty map.
    this(genericRestConfiguration, requestUrl, null);
  }
  
  /**
   * Every field keeps its initializer value, such as the GET request types, "https" and the two
   * timeouts; the others are null, zero or false.
   */
  public GenericRestConfiguration() {
  }

  public String getBaseURL() {
    return baseURL;
  }

  public void setBaseURL(String baseURL) {
    this.baseURL = baseURL;
  }

  public String getUrlRequestType() {
    return urlRequestType;
  }

  public void setUrlRequestType(String urlRequestType) {
    this.urlRequestType = urlRequestType;
  }


  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  /**
   * Returns the stored value as is; isEncryptedPassword is only a flag held here, and this class
   * never decrypts or changes the password.
   */
  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public List<String> getURLHeadersList() {
    return URLHeadersList;
  }

  public void setURLHeadersList(List<String> uRLHeadersList) {
    URLHeadersList = uRLHeadersList;
  }

  public String getURLRequestBody() {
    return URLRequestBody;
  }

  public void setURLRequestBody(String uRLRequestBody) {
    URLRequestBody = uRLRequestBody;
  }

  public String getRequestUrl() {
    return requestUrl;
  }

  public void setRequestUrl(String requestUrl) {
    this.requestUrl = requestUrl;
  }

  public short getTokenMode() {
    return tokenMode;
  }

  public void setTokenMode(short tokenMode) {
    this.tokenMode = tokenMode;
  }

  public String getTokenAPI() {
    return tokenAPI;
  }

  public void setTokenAPI(String tokenAPI) {
    this.tokenAPI = tokenAPI;
  }

  public String getTokenArgument() {
    return tokenArgument;
  }

  public void setTokenArgument(String tokenArgument) {
    this.tokenArgument = tokenArgument;
  }

  public String getTokenUserName() {
    return tokenUserName;
  }

  public void setTokenUserName(String tokenUserName) {
    this.tokenUserName = tokenUserName;
  }

  public String getTokenPassword() {
    return tokenPassword;
  }

  public void setTokenPassword(String tokenPassword) {
    this.tokenPassword = tokenPassword;
  }

  public List<String> getTokenRequestHeaders() {
    return tokenRequestHeaders;
  }

  public void setTokenRequestHeaders(List<String> tokenRequestHeaders) {
    this.tokenRequestHeaders = tokenRequestHeaders;
  }

  public String getTokenRequestBody() {
    return tokenRequestBody;
  }

  public void setTokenRequestBody(String tokenRequestBody) {
    this.tokenRequestBody = tokenRequestBody;
  }

  public String getTokenRequestType() {
    return tokenRequestType;
  }

  public void setTokenRequestType(String tokenRequestType) {
    this.tokenRequestType = tokenRequestType;
  }

  public String getTokenBufferPeriod() {
    return tokenBufferPeriod;
  }

  public void setTokenBufferPeriod(String tokenBufferPeriod) {
    this.tokenBufferPeriod = tokenBufferPeriod;
  }
  
  public boolean isEnableBufferPeriod() {
    return enableBufferPeriod;
  }

  public void setEnableBufferPeriod(boolean enableBufferPeriod) {
    this.enableBufferPeriod = enableBufferPeriod;
  }

  public String getTokenURLJsonPath() {
    return tokenURLJsonPath;
  }

  public void setTokenURLJsonPath(String tokenURLJsonPath) {
    this.tokenURLJsonPath = tokenURLJsonPath;
  }
  
  public String getTokenExpireJsonPath() {
    return tokenExpireJsonPath;
  }

  public void setTokenExpireJsonPath(String tokenExpireJsonPath) {
    this.tokenExpireJsonPath = tokenExpireJsonPath;
  }
  
  public String getTokenTimeFormat() {
    return tokenTimeFormat;
  }

  public void setTokenTimeFormat(String tokenTimeFormat) {
    this.tokenTimeFormat = tokenTimeFormat;
  }
  
  public long getDelayInterval() {
    return delayInterval;
  }

  public void setDelayInterval(long delayInterval) {
    this.delayInterval = delayInterval;
  }

  public String getCommand() {
    return command;
  }

  public void setCommand(String command) {
    this.command = command;
  }

  public String getCommandArgument() {
    return commandArgument;
  }

  public void setCommandArgument(String commandArgument) {
    this.commandArgument = commandArgument;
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

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }
  
  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  public String getTier() {
    return tier;
  }

  public void setTier(String tier) {
    this.tier = tier;
  }

  public String getServer() {
    return server;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public boolean isEncryptedPassword() {
    return isEncryptedPassword;
  }

  public void setEncryptedPassword(boolean isEncryptedPassword) {
    this.isEncryptedPassword = isEncryptedPassword;
  }

  /**
   * A stored flag only; nothing in this class decodes baseURL or requestUrl on its account.
   */
  public boolean isDecodedURL() {
    return isDecodedURL;
  }
  
  public void setDecodedURL(boolean isDecodedURL) {
    this.isDecodedURL = isDecodedURL;
  }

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

  public int getDelVectorOccurenceCount()
  {
    return delVectorOccurenceCount;
  }

  public void setDelVectorOccurenceCount(int delVectorOccurenceCount)
  {
    this.delVectorOccurenceCount = delVectorOccurenceCount;
  }

  public int getResponseType()
  {
    return responseType;
  }

  public void setResponseType(int responseType)
  {
    this.responseType = responseType;
  }
  
  /**
   * Can return null for an instance built with the two-argument copy constructor, so callers must
   * check before reading.
   */
  public Map<Integer, Map<String, int[]>> getUrlIndexVsKeywordVsSplitIndexes() {
    return urlIndexVsKeywordVsSplitIndexes;
  }
  
  public void setUrlIndexVsKeywordVsSplitIndexes(Map<Integer, Map<String, int[]>> urlIndexVsKeywordVsSplitIndexes) {
    this.urlIndexVsKeywordVsSplitIndexes = urlIndexVsKeywordVsSplitIndexes;
  }
  
  public int getUrlTimeout() {
    return urlTimeout;
  }

  public void setUrlTimeout(int urlTimeout) {
    this.urlTimeout = urlTimeout;
  }

  public int getUrlReadTimeout() {
    return urlReadTimeout;
  }

  public void setUrlReadTimeout(int urlReadTimeout) {
    this.urlReadTimeout = urlReadTimeout;
  }

  public String getTruststoreFile() {
    return truststoreFile;
  }

  public void setTruststoreFile(String truststoreFile) {
    this.truststoreFile = truststoreFile;
  }

  public String getTruststorePassword() {
    return truststorePassword;
  }

  public void setTruststorePassword(String truststorePassword) {
    this.truststorePassword = truststorePassword;
  }

  public String getKeystoreFile() {
    return keystoreFile;
  }

  public void setKeystoreFile(String keystoreFile) {
    this.keystoreFile = keystoreFile;
  }

  public String getKeystorePassword() {
    return keystorePassword;
  }

  public void setKeystorePassword(String keystorePassword) {
    this.keystorePassword = keystorePassword;
  }

  /**
   * timeDelay and delayInterval are separate long fields, both starting at 0; setting one does not
   * change the other.
   */
  public long getTimeDelay() {
    return timeDelay;
  }

  public void setTimeDelay(long timeDelay) {
    this.timeDelay = timeDelay;
  }

  /**
   * Besides the masked secrets, the other fields print as stored, including both request bodies
   * and the user names. The map prints through its own toString, so each int[] value shows as an
   * array type and hash code, not as its contents.
   */
  @Override
  public String toString() {
    // The output masks the password, token password, client secret, proxy password, truststore
    // password and keystore password.
    return "GenericRestConfiguration [baseURL=" + baseURL + ", urlRequestType=" + urlRequestType + ", userName="
           + userName + ", password=****" + ", URLHeadersList=" + URLHeadersList + ", URLRequestBody=" + URLRequestBody
           + ", requestUrl=" + requestUrl + ", tokenMode=" + tokenMode + ", tokenAPI=" + tokenAPI + ", tokenArgument="
           + tokenArgument + ", tokenUserName=" + tokenUserName + ", tokenPassword=****" + ", tokenRequestHeaders="
           + tokenRequestHeaders + ", tokenRequestBody=" + tokenRequestBody + ", tokenRequestType=" + tokenRequestType
           + ", tokenBufferPeriod=" + tokenBufferPeriod + ", enableBufferPeriod=" + enableBufferPeriod + ", tokenURLJsonPath="
           + tokenURLJsonPath + ", tokenExpireJsonPath=" + tokenExpireJsonPath + ", tokenTimeFormat=" + tokenTimeFormat
           + ", delayInterval=" + delayInterval + ", command=" + command + ", commandArgument=" + commandArgument
           + ", host=" + host + ", port=" + port + ", protocol=" + protocol + ", clientId=" + clientId
           + ", clientSecret=****" + ", tier=" + tier + ", server=" + server + ", isEncryptedPassword="
           + isEncryptedPassword + ", isDecodedURL=" + isDecodedURL + ", proxyHost=" + proxyHost + ", proxyPort=" + proxyPort
           + ", proxyUser=" + proxyUser + ", proxyPassword=****" + ", delVectorOccurenceCount=" + delVectorOccurenceCount
           + ", responseType=" + responseType + ", timeDelay=" + timeDelay + ", urlTimeout=" + urlTimeout
           + ", urlReadTimeout=" + urlReadTimeout + ", truststoreFile=" + truststoreFile + ", truststorePassword=****"
           + ", keystoreFile=" + keystoreFile + ", keystorePassword=****"
           + ", urlIndexVsKeywordVsSplitIndexes=" + urlIndexVsKeywordVsSplitIndexes + ", startUpDelay" + startUpDelay + "]";
  }
}
