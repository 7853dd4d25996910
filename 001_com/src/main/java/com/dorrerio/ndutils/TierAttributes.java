package com.dorrerio.ndutils;

/**
 * Region, zone and application of the tier, sent as JSON in the tier attributes.
 */
public class TierAttributes
{
  private String ndRegion;
  private String ndZone;
  private String ndApplication;

  public void setNdRegion(String ndRegion)
  {
    this.ndRegion = ndRegion;
  }

  public void setNdZone(String ndZone)
  {
    this.ndZone = ndZone;
  }

  public void setNdApplication(String ndApplication)
  {
    this.ndApplication = ndApplication;
  }
}
