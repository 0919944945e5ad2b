package blackboard.platform.security;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.util.URLUTF8Encoder;
import blackboard.util.UrlUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Locks URL parameters whose value must not be altered by the user (e.g. the inline receipt
 * message shown on the next page): next to such a parameter a lock parameter
 * (<code>&lt;name&gt;_lock</code>) carries an HMAC-SHA256 of name and value, keyed with a secret
 * of the installation. {@link #verifyUrlParameters(HttpServletRequest, boolean)} throws a
 * {@link SecurityException} when a locked parameter has been tampered with.
 */
public class UrlParameterLock
{
  /** Suffix of the name of a lock parameter. */
  public static final String LOCK_SUFFIX = "_lock";

  /** System registry key of the installation's secret. */
  private static final String SECRET_REGISTRY_KEY = "url_parameter_lock_secret";

  private static final String HMAC = "HmacSHA256";

  /** Parameters that must carry a lock. */
  private static final Set<String> LOCKED_PARAMETERS = Collections.unmodifiableSet(
      new HashSet<>(Arrays.asList("inline_receipt_message", "inline_receipt_error_msg")));

  private static final UrlParameterLock INSTANCE = new UrlParameterLock();

  /**
   * Cached after the first read; volatile, so other threads see the decoded secret without taking
   * the lock.
   */
  private volatile byte[] _secret;

  protected UrlParameterLock()
  {
  }

  public static UrlParameterLock getInstance()
  {
    return INSTANCE;
  }

  /**
   * @return the lock parameter for a parameter: its name plus {@value #LOCK_SUFFIX}, and the MAC
   */
  public NameValuePair getSecureUrlParameter(NameValuePair parameter)
  {
    return new NameValuePair(parameter.getName() + LOCK_SUFFIX, calculateLock(parameter.getName(),
                                                                               parameter.getValue()));
  }

  /**
   * Adds the lock parameter for the named parameter of the URL.
   *
   * @return the URL with the lock added; unchanged when the parameter is not in the URL
   */
  public String secureUrlParameter(String url, String parameterName)
  {
    // Only the first occurrence of the parameter is locked, which is the same value that verify
    // checks.
    String value = parseQuery(url).get(parameterName);
    if (value == null)
    {
      return url;
    }
    return UrlUtil.addParameterToUrl(url, parameterName + LOCK_SUFFIX, calculateLock(parameterName, value), true);
  }

  /**
   * Adds lock parameters for all parameters of the URL that must be locked.
   */
  public String secureUrlParameters(String url)
  {
    String result = url;
    // Names come from the original URL while the result grows with each lock added; lock names end
    // in _lock and are never in LOCKED_PARAMETERS, so locks are not locked again.
    for (String name : parseQuery(url).keySet())
    {
      if (LOCKED_PARAMETERS.contains(name))
      {
        result = secureUrlParameter(result, name);
      }
    }
    return result;
  }

  /**
   * Checks the locks of the request's locked parameters.
   *
   * @param lockRequired when true, a locked parameter without lock is a violation too; when false
   *          only locks that are present are checked
   * @throws SecurityException on a violation
   */
  public void verifyUrlParameters(HttpServletRequest request, boolean lockRequired) throws SecurityException
  {
    Map<String, String> params = new LinkedHashMap<>();
    for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet())
    {
      String[] values = entry.getValue();
      // Only the first value of a repeated parameter is checked, as parseQuery does for URLs; a
      // parameter without values maps to null and is hashed as empty.
      params.put(entry.getKey(), values == null || values.length == 0 ? null : values[0]);
    }
    verify(params, lockRequired);
  }

  /**
   * Checks the locks of the URL's locked parameters.
   *
   * @see #verifyUrlParameters(HttpServletRequest, boolean)
   */
  public void verifyUrlParameters(String url, boolean lockRequired) throws SecurityException
  {
    verify(parseQuery(url), lockRequired);
  }

  private void verify(Map<String, String> params, boolean lockRequired)
  {
    for (String name : LOCKED_PARAMETERS)
    {
      // An absent parameter needs no lock, even when lockRequired is true.
      if (!params.containsKey(name))
      {
        continue;
      }
      // A lock sent with an empty value arrives as "" rather than null, so it is compared and
      // fails.
      String lock = params.get(name + LOCK_SUFFIX);
      if (lock == null)
      {
        if (lockRequired)
        {
          throw new SecurityException("Parameter " + name + " is not locked");
        }
        continue;
      }
      String expected = calculateLock(name, params.get(name));
      // The comparison does not stop at the first differing byte, so response time does not tell
      // how much of a lock was right.
      if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), lock.getBytes(StandardCharsets.UTF_8)))
      {
        throw new SecurityException("Lock of parameter " + name + " does not match its value");
      }
    }
  }

  private String calculateLock(String name, String value)
  {
    try
    {
      // A new Mac is made for each call because Mac instances are not thread-safe.
      Mac mac = Mac.getInstance(HMAC);
      mac.init(new SecretKeySpec(getSecret(), HMAC));
      // Name and value are joined by '=', so the same value under another name gives another lock.
      // A null value locks like "". The 32-byte digest gives 43 URL-safe characters.
      byte[] digest = mac.doFinal((name + "=" + (value == null ? "" : value)).getBytes(StandardCharsets.UTF_8));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException("Unable to calculate URL parameter lock", e);
    }
  }

  /**
   * The secret is kept in the system registry, so every node of the installation uses the same
   * one; the first use creates it.
   */
  private byte[] getSecret()
  {
    byte[] secret = _secret;
    if (secret == null)
    {
      synchronized (this)
      {
        // Read inside the lock so that two threads of this node do not create two secrets.
        String stored = SystemRegistryUtil.getString(SECRET_REGISTRY_KEY, null);
        if (stored == null || stored.isEmpty())
        {
          // 32 random bytes are stored as 44 Base64 characters; any non-empty stored value is used
          // as it is.
          byte[] random = new byte[32];
          new SecureRandom().nextBytes(random);
          stored = Base64.getEncoder().encodeToString(random);
          SystemRegistryUtil.setString(SECRET_REGISTRY_KEY, stored);
        }
        secret = Base64.getDecoder().decode(stored);
        _secret = secret;
      }
    }
    return secret;
  }

  /**
   * @return the decoded query parameters of the URL (first value of each), in order
   */
  private static Map<String, String> parseQuery(String url)
  {
    Map<String, String> result = new LinkedHashMap<>();
    if (url == null)
    {
      return result;
    }
    // Everything after the first '?' is the query, and a fragment after '#' is cut off.
    int q = url.indexOf('?');
    if (q < 0)
    {
      return result;
    }
    String query = url.substring(q + 1);
    int hash = query.indexOf('#');
    if (hash >= 0)
    {
      query = query.substring(0, hash);
    }
    for (String pair : query.split("&"))
    {
      if (pair.isEmpty())
      {
        continue;
      }
      int eq = pair.indexOf('=');
      // A pair without '=' is a name with an empty value: "a&b=1" gives a="" and b="1".
      String name = URLUTF8Encoder.decode(eq < 0 ? pair : pair.substring(0, eq));
      String value = eq < 0 ? "" : URLUTF8Encoder.decode(pair.substring(eq + 1));
      // The first value of a repeated name wins.
      result.putIfAbsent(name, value);
    }
    return result;
  }
}
