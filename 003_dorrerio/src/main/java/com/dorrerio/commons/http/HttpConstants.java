package com.dorrerio.commons.http;

/**
 * Values of the request type and token time format settings of GenericRestConfiguration.
 */
public interface HttpConstants
{
  public static final String GET_REQUEST = "GET";

  public static final String MILLISECONDS = "milliseconds";
}
