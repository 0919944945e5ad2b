/*
 * Reads properties-file bundles and caches them per bundle name and locale code. Each public
 * look-up goes through load, which resolves the locale, checks the cache, reads the file and then
 * loads the same bundle in the default locale as its parent. A bundle outside the default locale
 * therefore has a parent chain exactly one level deep. flushAllBundles empties the cache, so later
 * look-ups read the files again.
 */
package blackboard.platform.intl;

import blackboard.persist.Id;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bundle manager reading bundles from properties files (UTF-8) in the locale folders:
 * <code>&lt;locale dir&gt;/&lt;locale&gt;/bundles/&lt;name&gt;.properties</code>, building-block bundles
 * from <code>bundles/plugins/&lt;plugin id&gt;.properties</code> and proxy-tool bundles from
 * <code>bundles/proxytools/&lt;tool id&gt;.properties</code> of the same folder. A bundle in another
 * locale than the default falls back to the default locale's bundle for missing keys. Bundles are
 * cached once read.
 */
public class BundleManagerImpl implements BundleManager, BundleCache
{
  /**
   * The key is "<name>|<locale code>", for example "platform|fr_FR". Empty bundles made for
   * missing files are cached too, so a file added later is found only after a flush.
   */
  private final Map<String, BbResourceBundle> _cache = new ConcurrentHashMap<String, BbResourceBundle>();

  @Override
  public BbResourceBundle getBundle(String bundleName)
  {
    return getBundle(bundleName, LocaleManagerFactory.getInstance().getLocale().getLocale());
  }

  @Override
  public BbResourceBundle getBundle(String bundleName, String locale)
  {
    return load(bundleName, locale, true);
  }

  @Override
  public BbResourceBundle getPluginBundle(Id pluginId)
  {
    return getPluginBundle(pluginId, LocaleManagerFactory.getInstance().getLocale().getLocale());
  }

  @Override
  public BbResourceBundle getPluginBundle(Id pluginId, String locale)
  {
    // emptyIfMissing is true, so a building block with no bundle file still gets an empty bundle
    // rather than null.
    return load("plugins/" + pluginId.toExternalString(), locale, true);
  }

  @Override
  public BbResourceBundle getProxyToolBundle(Id proxyToolId)
  {
    // emptyIfMissing is false, so null comes back when neither the current nor the default locale
    // has the tool's file.
    return load("proxytools/" + proxyToolId.toExternalString(), LocaleManagerFactory.getInstance().getLocale()
        .getLocale(), false);
  }

  /**
   * Empties the cache so that bundles are read again.
   */
  public void clearCache()
  {
    _cache.clear();
  }

  @Override
  public void flushAllBundles()
  {
    clearCache();
  }

  private BbResourceBundle load(String name, String locale, boolean emptyIfMissing)
  {
    String defaultLocale = LocaleManagerFactory.getInstance().getDefaultLocale().getLocale();
    // A null locale means the default locale.
    String code = (locale == null) ? defaultLocale : locale;
    String cacheKey = name + "|" + code;
    BbResourceBundle cached = _cache.get(cacheKey);
    if (cached != null)
    {
      return cached;
    }
    Map<String, String> strings = read(name, code);
    // The recursion stops because the parent call uses the default locale, whose parent is null.
    // For example, with default en_US, loading fr_FR first loads and caches name|en_US.
    BbResourceBundle parent = code.equals(defaultLocale) ? null : load(name, defaultLocale, emptyIfMissing);
    // Only proxy-tool look-ups reach this null. It is not cached, so the file is searched for
    // again on every call.
    if (strings == null && parent == null && !emptyIfMissing)
    {
      return null;
    }
    BbResourceBundle bundle = new BbResourceBundle(name, code, strings, parent);
    // Two threads that miss the cache together both read the file, and the later put replaces the
    // earlier bundle.
    _cache.put(cacheKey, bundle);
    return bundle;
  }

  private static Map<String, String> read(String name, String locale)
  {
    File top = ConfigurationServiceFactory.getInstance().getLocaleDir(locale);
    File file = new File(new File(new File(top, locale), "bundles"), name + ".properties");
    if (!file.isFile())
    {
      return null;
    }
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file))
    {
      // The reader makes the file be read as UTF-8, instead of the ISO-8859-1 that Properties.load
      // uses for a byte stream.
      props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      // A read failure is logged and then handled like a missing file.
      LogServiceFactory.getInstance().logError("Unable to read bundle " + file, e);
      return null;
    }
    Map<String, String> strings = new HashMap<String, String>();
    for (String key : props.stringPropertyNames())
    {
      strings.put(key, props.getProperty(key));
    }
    return strings;
  }
}
