package blackboard.platform.intl;

import blackboard.persist.PersistenceException;
import blackboard.platform.BbServiceManager;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceService;

import java.io.File;
import java.util.HashMap;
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

  /** Code of the master locale, the one every bundle is written in first and others are translated from. */
  public static final String MASTER_LOCALE = "en_US";

  /**
   * A failed read of the records is logged, not thrown, so the factory still gets a manager that
   * knows the folders.
   */
  public LocaleManagerImpl()
  {
    try
    {
      reInit();
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Unable to read the language pack records", e);
    }
  }

  /**
   * Reads the installed locales again, for example after a language pack was added or removed: the
   * folders of the locale folders, with the name, version and flags of their language pack record
   * (bb_locale) once the persistence service runs.
   *
   * @throws PersistenceException when the language pack records cannot be read; the folders are
   *           known then all the same
   */
  public synchronized void reInit() throws PersistenceException
  {
    ConfigurationService config = ConfigurationServiceFactory.getInstance();
    Map<String, BbLocale> locales = new HashMap<String, BbLocale>();
    // The shipped folder (false) is read before the custom one, and putIfAbsent keeps the first
    // entry. A custom folder of a shipped code therefore neither replaces that locale nor makes it
    // editable.
    for (boolean custom : new boolean[] { false, true })
    {
      File[] dirs = config.getLocaleDir(custom).listFiles(File::isDirectory);
      if (dirs != null)
      {
        for (File dir : dirs)
        {
          BbLocale locale = new BbLocale(dir.getName());
          locale.setIsEditable(custom);
          locales.putIfAbsent(dir.getName(), locale);
        }
      }
    }
    String code = config.getBbProperty(DEFAULT_LOCALE, "en_US");
    // The default locale is always in the map, even with no folder, so getDefaultLocale never
    // returns null once a reading has run.
    BbLocale def = locales.computeIfAbsent(code, BbLocale::new);
    try
    {
      // Before the persistence service runs, only the folders are known. The records are merged on
      // a later reInit.
      if (BbServiceManager.isServiceInitialized(PersistenceService.class.getName()))
      {
        for (BbLocale record : BbLocaleDbLoader.Default.getInstance().loadAll())
        {
          // A record without its folder is a pack whose files are gone: it is not installed.
          if (locales.containsKey(record.getLocale()))
          {
            locales.put(record.getLocale(), record);
            if (record.getLocale().equals(code))
            {
              def = record;
            }
          }
        }
      }
    }
    finally
    {
      // This is in finally, so a failed record read still publishes the folders. Adding before
      // retaining means a reader never misses a locale that stays installed. retainAll then drops
      // the locales whose folders are gone.
      _locales.putAll(locales);
      _locales.keySet().retainAll(locales.keySet());
      _default = def;
    }
  }

  @Override
  public BbLocale getMasterLocale() throws BbLocaleNotFoundException
  {
    return getLocale(MASTER_LOCALE);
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
        // With no request, negotiation gets a null query string.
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
    // The empty code is excluded because new File(dir, "") names the folder itself, which would
    // always look like a pack. Only a custom folder triggers a new reading.
    if (found == null && locale != null && !locale.isEmpty()
        && new File(ConfigurationServiceFactory.getInstance().getLocaleDir(true), locale).isDirectory())
    {
      // A language pack installed since the last reading: read the locales again.
      try
      {
        reInit();
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Unable to read the language pack records", e);
      }
      // Even after a failed reInit the folders were published, so the locale may be found now.
      found = _locales.get(locale);
    }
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
