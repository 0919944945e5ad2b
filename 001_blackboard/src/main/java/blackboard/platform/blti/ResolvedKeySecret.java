package blackboard.platform.blti;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An OAuth consumer key and secret found for an LTI message, with properties describing where they
 * were found (launchHost, launchConsumerKey, callbackPermissions, isResolvedByResourceLink).
 */
public class ResolvedKeySecret
{
  private final String _key;
  private final String _secret;
  private final Map<String, Object> _properties = new HashMap<>();

  /**
   * @param properties initial properties; may be null
   */
  public ResolvedKeySecret(String key, String secret, Map<String, Object> properties)
  {
    _key = key;
    _secret = secret;
    if (properties != null)
    {
      // Copies the entries, so later changes to the caller's map do not reach this object.
      _properties.putAll(properties);
    }
  }

  public String getKey()
  {
    return _key;
  }

  public String getSecret()
  {
    return _secret;
  }

  public void setProperty(String name, Object value)
  {
    _properties.put(name, value);
  }

  public Object getProperty(String name)
  {
    return _properties.get(name);
  }

  public Map<String, Object> getProperties()
  {
    // Read-only view: it reflects later setProperty calls, but additions must go through
    // setProperty.
    return Collections.unmodifiableMap(_properties);
  }
}
