package com.dorrerio.ndutils.session;

/**
 * One field rule for a captured session attribute: the dump mode of the attribute and, for
 * boundary capture, the field name, type and the bounds around its value.
 */
public class SessionBean
{
  private int mode;
  private String name;
  private int type;
  private String leftBound;
  private String rightBound;

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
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
