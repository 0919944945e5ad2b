package blackboard.platform.proxytool.impl;

import blackboard.platform.proxytool.SecurityProfileArgs;

/**
 * Arguments of the OAuth security profile: the HTTP method and URL of the signed request, and the
 * consumer key and secret.
 */
public class OAuthSecurityProfileArgs implements SecurityProfileArgs
{
  private final String _httpMethod;
  private final String _url;
  private final String _consumerKey;
  private final String _secret;

  /**
   * httpMethod and url are part of the signed base string, so they must match the request actually
   * sent or the tool's check fails.
   */
  public OAuthSecurityProfileArgs(String httpMethod, String url, String consumerKey, String secret)
  {
    _httpMethod = httpMethod;
    _url = url;
    _consumerKey = consumerKey;
    _secret = secret;
  }

  public String getHttpMethod()
  {
    return _httpMethod;
  }

  public String getUrl()
  {
    return _url;
  }

  public String getConsumerKey()
  {
    return _consumerKey;
  }

  @Override
  public String getSecret()
  {
    return _secret;
  }
}
