/*
 * Caches, for each locale, the list of valid CourseStructure objects built from the XML files
 * under that locale's coursestructures directory, kept in a named SimpleCache with one shared
 * instance from a singleton factory. getByLocale reads the cache first and only on a null result
 * enters the synchronized loader, which checks again before scanning files. When a locale yields
 * no valid structures, the loader falls back to the locale it is based on, if that locale is
 * different.
 */
package blackboard.data.course;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.cache.SimpleCache;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleNotFoundException;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class CourseStructureCache extends SimpleCache
{
  private static final String CACHE_NAME = "CourseStructureCache";
  public static IFactory<? extends CourseStructureCache> Factory = SingletonFactory.getFactory(CourseStructureCache.class);

  public CourseStructureCache()
  {
    super(CACHE_NAME);
    
  }

  public CourseStructure getByIdAndLocale(String id, String locale)
  {
    List<CourseStructure> structures = getByLocale(locale);
    if (structures != null)
    {
      for (CourseStructure structure : structures) {
        // Returns the first structure whose id matches, or null when none match or the locale has
        // no structures.
        if (structure.getId().equals(id)) {
          return structure;
        }
      }
    }
    return null;
  }

  public List<CourseStructure> getByLocale(String locale)
  {
    List<CourseStructure> structures = (List) getCache().get(CACHE_NAME, locale);
    return structures != null ? structures : initStructuresByLocale(locale);
  }

  private synchronized List<CourseStructure> initStructuresByLocale(String locale)
  {
    // The second read inside the lock is needed because another thread may have filled the entry
    // while this one waited.
    List<CourseStructure> structures = (List) getCache().get(CACHE_NAME, locale);
    if (structures == null)
    {
      File systemLocaleDir = ConfigurationServiceFactory.getInstance().getLocaleDir(locale);
      File localeDir = new File(systemLocaleDir, locale);
      File structsDir = new File(localeDir, "coursestructures");
      FileFilter xmlOnly = pathname -> {
        return pathname.getName().endsWith(".xml");
      };
      String[] structureXmlFiles = FileUtilEx.getDeepDirectoryListing(structsDir, xmlOnly);
      for (String structureXml : structureXmlFiles)
      {
        CourseStructure cs = new CourseStructure(structureXml);
        // Files that are not valid are skipped. The list is created only when the first valid
        // structure is found, so if there are none it stays null.
        if (cs.isValid())
        {
          if (structures == null) {
            structures = new ArrayList<>();
          }
          structures.add(cs);
        }
      }
      // The stored value may be null when no valid structure was found.
      getCache().put(CACHE_NAME, locale, structures);
    }
    if (structures == null) {
      try
      {
        BbLocale targetLocale = LocaleManagerFactory.getInstance().getLocale(locale);
        if (targetLocale != null)
        {
          String based = targetLocale.getBasedOnLocale();
          // The fallback runs only when a base locale is set and differs from this one, which
          // prevents a lookup of itself. Java monitors are reentrant, so the nested getByLocale
          // call can re-enter this synchronized method on the same thread, following a chain of
          // based-on locales. An unknown locale leaves the result null.
          if ((StringUtil.notEmpty(based)) && (!based.equals(targetLocale.getLocale()))) {
            structures = getByLocale(based);
          }
        }
      } catch (BbLocaleNotFoundException e) {}
    }
    return structures;
  }

}
