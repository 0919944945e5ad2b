package blackboard.platform.intl;

import blackboard.platform.BbServiceManager;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locale manager whose installed locales are the folders of the locale folder
 * ({@link ConfigurationService#getLocaleDir(boolean)}), plus the default locale, named by the setting
 * {@value #DEFAULT_LOCALE} (en_US when unset).
 */
public class LocaleManagerImpl implements LocaleManager
{
  /** Setting naming the default locale. */
  public static final String DEFAULT_LOCALE = "bbconfig.default.locale";

  private final Map<String, BbLocale> _locales = new ConcurrentHashMap<String, BbLocale>();
  private volatile BbLocale _default;

  public LocaleManagerImpl()
  {
    reInit();
  }

  /**
   * Reads the installed locales again, for example after a language pack was added or removed.
   */
  public synchronized void reInit()
  {
    ConfigurationService config = ConfigurationServiceFactory.getInstance();
    _locales.clear();
    for (boolean custom : new boolean[] { false, true })
    {
      File[] dirs = config.getLocaleDir(custom).listFiles(File::isDirectory);
      if (dirs != null)
      {
        for (File dir : dirs)
        {
          BbLocale locale = new BbLocale(dir.getName());
          locale.setIsEditable(custom);
          _locales.putIfAbsent(dir.getName(), locale);
        }
      }
    }
    String code = config.getBbProperty(DEFAULT_LOCALE, "en_US");
    _default = _locales.computeIfAbsent(code, BbLocale::new);
  }

  @Override
  public BbLocale getLocale()
  {
    if (BbServiceManager.isServiceInitialized(ContextManager.class.getName()))
    {
      ContextManager cm = ContextManagerFactory.getInstance();
      if (cm.isContextSet())
      {
        Context ctx = cm.getContext();
        String query = ctx.hasRequestContext() ? ctx.getRequest().getQueryString() : null;
        return LocalizationUtil.negotiateLocale(query);
      }
    }
    return getDefaultLocale();
  }

  @Override
  public BbLocale getLocale(String locale) throws BbLocaleNotFoundException
  {
    BbLocale found = (locale == null) ? null : _locales.get(locale);
    if (found == null)
    {
      throw new BbLocaleNotFoundException("Locale not installed: " + locale);
    }
    return found;
  }

  @Override
  public BbLocale getDefaultLocale()
  {
    return _default;
  }
}
