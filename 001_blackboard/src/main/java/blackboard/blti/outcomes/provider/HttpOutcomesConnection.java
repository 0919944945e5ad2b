/*
 * Sends one outcomes request body to a fixed consumer URL and returns the response text. send
 * encodes the POX as UTF-8 once and passes those same bytes to getAuthorizationHeader, which
 * hashes them for oauth_body_hash, and to the request body, so the signed hash matches what is
 * written. The URL, key and secret are set per instance and read on every call.
 */
package blackboard.blti.outcomes.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.apache.commons.io.IOUtils;

/**
 * Posts a POX document to a consumer's outcomes service, signed with OAuth 1.0 (HMAC-SHA1) and the
 * oauth_body_hash of the body, and returns the consumer's answer.
 */
public class HttpOutcomesConnection
{
  private final String _serviceUrl;
  private final String _key;
  private final String _secret;

  public HttpOutcomesConnection(String serviceUrl, String key, String secret)
  {
    _serviceUrl = serviceUrl;
    _key = key;
    _secret = secret;
  }

  public String send(String pox) throws IOException, OAuthException
  {
    // The text is encoded once, so the header's hash is computed over exactly the bytes written
    // below.
    byte[] body = pox.getBytes(StandardCharsets.UTF_8);
    String authorization = getAuthorizationHeader(body);

    HttpURLConnection conn = (HttpURLConnection) new URL(_serviceUrl).openConnection();
    try
    {
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
      conn.setRequestProperty("Authorization", authorization);
      try (OutputStream out = conn.getOutputStream())
      {
        out.write(body);
      }
      // A status of 400 or above becomes an IOException carrying the code, and the response body
      // is not read.
      int status = conn.getResponseCode();
      if (status >= 400)
      {
        throw new IOException("The outcomes service answered HTTP " + status);
      }
      try (InputStream in = conn.getInputStream())
      {
        return IOUtils.toString(in, StandardCharsets.UTF_8);
      }
    }
    finally
    {
      // The connection is disconnected whether writing, the status check or reading fails.
      conn.disconnect();
    }
  }

  private String getAuthorizationHeader(byte[] body) throws IOException, OAuthException
  {
    try
    {
      // The Base64 text of the body's SHA-1 digest becomes a signed parameter, so the signature
      // also covers the body.
      String bodyHash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(body));
      Map<String, String> params = Collections.singletonMap("oauth_body_hash", bodyHash);
      OAuthMessage message = new OAuthMessage(OAuthMessage.POST, _serviceUrl, params.entrySet());
      // No token is involved, so signing uses only the consumer key and secret.
      OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, _key, _secret, null));
      message.addParameter(OAuth.OAUTH_SIGNATURE_METHOD, OAuth.HMAC_SHA1);
      // The net.oauth library adds the remaining oauth_ parameters here, such as nonce, timestamp
      // and the HMAC-SHA1 signature.
      message.addRequiredParameters(accessor);
      return message.getAuthorizationHeader(null);
    }
    catch (NoSuchAlgorithmException | URISyntaxException e)
    {
      // A missing SHA-1 provider and a service URL that is not a valid URI both surface as
      // OAuthException.
      throw new OAuthException(e);
    }
  }
}
