package dorrerio.utils.gcp;

/**
 * Holds the access token an HttpMonitor fetched, so later requests can send it.
 */
public class TokenDto
{
  private String token;

  public String getToken()
  {
    return token;
  }

  public void setToken(String token)
  {
    this.token = token;
  }
}
