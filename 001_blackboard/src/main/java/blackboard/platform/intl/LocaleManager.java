package blackboard.platform.intl;

import blackboard.platform.api.PublicAPI;

/**
 * Knows the installed locales and which one the current request or job uses.
 */
@PublicAPI
public interface LocaleManager
{
  /**
   * @return the locale of the current context (negotiated from the user, course and request), or the
   *         default locale outside a context
   */
  BbLocale getLocale();

  /**
   * @param locale a locale code such as en_US
   * @return the installed locale
   * @throws BbLocaleNotFoundException when no such locale is installed
   */
  BbLocale getLocale(String locale) throws BbLocaleNotFoundException;

  /**
   * @return the system's default locale
   */
  BbLocale getDefaultLocale();

  /**
   * @return the master locale, the one every bundle is written in and that translations follow
   * @throws BbLocaleNotFoundException when the master locale is not installed
   */
  BbLocale getMasterLocale() throws BbLocaleNotFoundException;
}
