package blackboard.util;

import blackboard.platform.intl.BundleManagerFactory;

import java.text.MessageFormat;

/**
 * Short forms for reading localized messages from resource bundles.
 */
public final class BundleUtil
{
  private BundleUtil()
  {
  }

  /**
   * @return the message for the key in the named bundle, in the current locale
   */
  public static String getMessage(String bundleName, String key)
  {
    return BundleManagerFactory.getInstance().getBundle(bundleName).getString(key);
  }

  /**
   * @return the message for the key with its {0}, {1}, ... placeholders filled from args
   */
  public static String getFormattedMessage(String bundleName, String key, Object... args)
  {
    String pattern = getMessage(bundleName, key);
    // Without args the pattern is returned as stored, so "it''s" keeps both quotes. With args,
    // MessageFormat reads '' as one quote.
    if (pattern == null || args == null || args.length == 0)
    {
      return pattern;
    }
    return MessageFormat.format(pattern, args);
  }
}
