package blackboard.util;

import java.util.Properties;

/**
 * Typed, read-only access to a set of properties.
 */
public class PropertiesReader
{
  private final Properties _props;

  public PropertiesReader(Properties props)
  {
    // A null set acts as empty: every lookup returns null, the default or false.
    _props = props == null ? new Properties() : props;
  }

  /**
   * @return the value, or null when the key is not set
   */
  public String getProperty(String key)
  {
    return _props.getProperty(key);
  }

  /**
   * @return the value, or the default when the key is not set
   */
  public String getProperty(String key, String defaultValue)
  {
    return _props.getProperty(key, defaultValue);
  }

  /**
   * @return true only when the value is "true" (ignoring case and surrounding blanks)
   */
  public boolean getBooleanProperty(String key)
  {
    String value = _props.getProperty(key);
    // Any other value, such as "yes" or "1", reads as false.
    return value != null && Boolean.parseBoolean(value.trim());
  }
}
