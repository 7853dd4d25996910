package com.dorrerio.commons;

/**
 * Outcome of a check: whether it passed and, when it did not, why.
 */
public class NDResponse
{
  private boolean success;
  private String errorMsg;

  public boolean isSuccess()
  {
    return success;
  }

  public void setSuccess(boolean success)
  {
    this.success = success;
  }

  public String getErrorMsg()
  {
    return errorMsg;
  }

  public void setErrorMsg(String errorMsg)
  {
    this.errorMsg = errorMsg;
  }
}
