package blackboard.platform.proxytool;

import blackboard.persist.Id;
import blackboard.platform.intl.BbLocale;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers, per proxy tool, the locales whose resource bundle has been fetched from the tool, so
 * that they can be dropped together when the tool changes.
 */
public final class PTCacheHelper
{
  /**
   * Static, so it is shared across the JVM. Entries stay until clear is called for the tool.
   */
  private static final Map<Id, Set<BbLocale>> LOCALES = new ConcurrentHashMap<>();

  private PTCacheHelper()
  {
  }

  /**
   * Records that the tool's bundle for the locale has been fetched.
   */
  public static void addBbLocaleToCache(Id proxyToolId, BbLocale locale)
  {
    // A concurrent key set allows adding while others read. Adding a locale twice keeps one entry.
    LOCALES.computeIfAbsent(proxyToolId, k -> ConcurrentHashMap.newKeySet()).add(locale);
  }

  /**
   * @return the locales fetched for the tool
   */
  public static Set<BbLocale> getCachedLocales(Id proxyToolId)
  {
    Set<BbLocale> locales = LOCALES.get(proxyToolId);
    // The view shows locales added later. An unknown tool gives an empty set.
    return locales == null ? Collections.emptySet() : Collections.unmodifiableSet(locales);
  }

  /**
   * Forgets the locales of the tool.
   */
  public static void clear(Id proxyToolId)
  {
    LOCALES.remove(proxyToolId);
  }
}
