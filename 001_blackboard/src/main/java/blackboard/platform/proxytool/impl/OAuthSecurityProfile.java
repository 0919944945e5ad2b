package blackboard.platform.proxytool.impl;

import blackboard.platform.proxytool.SecurityProfile;
import blackboard.platform.proxytool.SecurityProfileArgs;

import java.util.HashMap;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;

/**
 * Security profile of the scheme "lti_oauth_hash_message_security": signs the request arguments
 * with OAuth 1.0 (HMAC-SHA1) using the consumer key and secret of {@link OAuthSecurityProfileArgs}.
 * The oauth_* parameters, signature included, are added to the argument map, which is what the
 * tool receives.
 */
public class OAuthSecurityProfile implements SecurityProfile
{
  public static final String SCHEME = "lti_oauth_hash_message_security";

  @Override
  public boolean supportsSecurityScheme(String securityScheme)
  {
    return SCHEME.equals(securityScheme);
  }

  @Override
  public String generateMACAuthenticationToken(Map<String, String> args, SecurityProfileArgs securityProfileArgs)
  {
    // Other SecurityProfileArgs types fail here with a ClassCastException.
    OAuthMessage message = sign(args, (OAuthSecurityProfileArgs) securityProfileArgs);
    try
    {
      // Puts the oauth_* parameters, signature included, into the caller's map so they are sent
      // with the request. The caller's own arguments are put back unchanged.
      for (Map.Entry<String, String> p : message.getParameters())
      {
        args.put(p.getKey(), p.getValue());
      }
      return message.getSignature();
    }
    catch (Exception e)
    {
      throw new IllegalStateException("OAuth signing failed", e);
    }
  }

  /**
   * @return the OAuth Authorization header value for a web service call with these arguments
   */
  @Override
  public String generateWebserviceAuthenticationToken(Map<String, String> args, SecurityProfileArgs securityProfileArgs)
  {
    // Signs a copy so the caller's map stays unchanged; the header carries the OAuth parameters
    // instead.
    OAuthMessage message = sign(new HashMap<>(args), (OAuthSecurityProfileArgs) securityProfileArgs);
    try
    {
      // A null realm leaves the realm parameter out of the header.
      return message.getAuthorizationHeader(null);
    }
    catch (Exception e)
    {
      throw new IllegalStateException("OAuth signing failed", e);
    }
  }

  private static OAuthMessage sign(Map<String, String> args, OAuthSecurityProfileArgs oauthArgs)
  {
    OAuthConsumer consumer = new OAuthConsumer(null, oauthArgs.getConsumerKey(), oauthArgs.getSecret(), null);
    // Always HMAC-SHA1, whatever digest algorithm the tool names.
    consumer.setProperty(OAuth.OAUTH_SIGNATURE_METHOD, OAuth.HMAC_SHA1);
    OAuthAccessor accessor = new OAuthAccessor(consumer);
    OAuthMessage message = new OAuthMessage(oauthArgs.getHttpMethod(), oauthArgs.getUrl(), args.entrySet());
    try
    {
      // Adds the timestamp, nonce, key, method and version, then the signature, so every call
      // yields a fresh signature.
      message.addRequiredParameters(accessor);
    }
    catch (Exception e)
    {
      throw new IllegalStateException("OAuth signing failed", e);
    }
    return message;
  }
}
