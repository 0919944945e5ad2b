package blackboard.platform.intl;

import blackboard.platform.api.PublicAPI;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The localized strings of one bundle in one locale. A key missing here is looked up in the parent
 * bundle (the same bundle in the default locale), if any.
 */
@PublicAPI
public class BbResourceBundle
{
  private final String _bundleName;
  private final String _locale;
  private final BbResourceBundle _parent;
  /**
   * Concurrent because putString may run while other threads read. ConcurrentHashMap takes no null
   * keys or values, so the map given to the constructor must hold none.
   */
  private final Map<String, String> _strings = new ConcurrentHashMap<String, String>();

  /**
   * @param bundleName the bundle's name
   * @param locale the locale code of the strings
   * @param strings the strings by key
   * @param parent the bundle consulted for keys missing here, or null
   */
  public BbResourceBundle(String bundleName, String locale, Map<String, String> strings, BbResourceBundle parent)
  {
    _bundleName = bundleName;
    _locale = locale;
    _parent = parent;
    if (strings != null)
    {
      _strings.putAll(strings);
    }
  }

  /** @return the bundle's name */
  public String getBundleName()
  {
    return _bundleName;
  }

  /** @return the locale code of the strings */
  public String getLocale()
  {
    return _locale;
  }

  /** Adds or replaces a string. */
  protected void putString(String key, String value)
  {
    _strings.put(key, value);
  }

  /**
   * @return true when the key has a string here or in the parent
   */
  public boolean exists(String key)
  {
    // A null key is never found; ConcurrentHashMap.containsKey would throw on it.
    return key != null && (_strings.containsKey(key) || (_parent != null && _parent.exists(key)));
  }

  /**
   * @return the keys of this bundle and its parent
   */
  public Set<String> getKeys()
  {
    // A copy, so callers cannot change the bundle and later putString calls do not show in the
    // returned set. A key in both bundles appears once.
    Set<String> keys = new HashSet<String>(_strings.keySet());
    if (_parent != null)
    {
      keys.addAll(_parent.getKeys());
    }
    return Collections.unmodifiableSet(keys);
  }

  /**
   * @param key the key
   * @param nullIfMissing true to get null for a missing key, false to get the key itself
   * @return the string
   */
  public String getString(String key, boolean nullIfMissing)
  {
    // A null key is not looked up, because ConcurrentHashMap.get throws on null; it falls through
    // to the parent and then comes back as null.
    String value = (key == null) ? null : _strings.get(key);
    if (value == null && _parent != null)
    {
      // The parent is asked for null on a miss, so the choice between null and the key is made
      // once, at this level.
      value = _parent.getString(key, true);
    }
    if (value == null && !nullIfMissing)
    {
      return key;
    }
    return value;
  }

  /**
   * @return the string, or the key itself when it is missing
   */
  public String getString(String key)
  {
    return getString(key, false);
  }

  /**
   * @return the string with the arguments put into its {0}, {1}... placeholders (MessageFormat), or
   *         the key itself when it is missing
   */
  public String getString(String key, Object... args)
  {
    // With no arguments the pattern is returned unparsed, so its quotes and braces stay as
    // written. Example: "Hello {0}" with argument 3 gives "Hello 3".
    String pattern = getString(key, true);
    if (pattern == null)
    {
      return key;
    }
    if (args == null || args.length == 0)
    {
      return pattern;
    }
    // Numbers and dates among the arguments are formatted for the bundle's locale, or for the JVM
    // default when the bundle has no locale code.
    Locale locale = (_locale == null) ? Locale.getDefault() : new BbLocale(_locale).getLocaleObject();
    return new MessageFormat(pattern, locale).format(args);
  }

  /**
   * @return the string, or the key itself when it is missing
   */
  public String getStringWithDefault(String key)
  {
    return getString(key, false);
  }

  /**
   * Looks the key up here and, when it is missing and fallback is allowed, in the default locale.
   *
   * @param key the key
   * @param useFallbackLocale true to consult the default-locale parent
   * @param keyIfMissing true to get the key itself for a missing key, false to get null
   * @return the string
   */
  public String getStringWithFallbackLocale(String key, boolean useFallbackLocale, boolean keyIfMissing)
  {
    // Unlike getString, the parent is skipped when fallback is off, so a key found only in the
    // default locale gives null or the key.
    String value = (key == null) ? null : _strings.get(key);
    if (value == null && useFallbackLocale && _parent != null)
    {
      value = _parent.getString(key, true);
    }
    return (value == null && keyIfMissing) ? key : value;
  }

  @Override
  public String toString()
  {
    return _bundleName + "_" + _locale;
  }
}
