package com.dorrerio.ndutils.session;

/**
 * One field rule for a captured request parameter: the dump mode and, for boundary capture, the
 * display name, type and the bounds around the value.
 */
public class NDCustomDataReqParameter
{
  private int dumpMode;
  private String displayName;
  private int type;
  private String leftBound;
  private String rightBound;

  public int getDumpMode() {
    return dumpMode;
  }

  public void setDumpMode(int dumpMode) {
    this.dumpMode = dumpMode;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getLeftBound() {
    return leftBound;
  }

  public void setLeftBound(String leftBound) {
    this.leftBound = leftBound;
  }

  public String getRightBound() {
    return rightBound;
  }

  public void setRightBound(String rightBound) {
    this.rightBound = rightBound;
  }
}
