package blackboard.platform.intl.langpack;

import blackboard.base.GenericFieldComparator;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleNotFoundException;
import blackboard.platform.intl.BundleManagerEx;
import blackboard.platform.intl.BundleManagerExFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class accesses a locale and retrieves information about this locale.
 * The bundles are read from the following 3 folders: bundles, collab, and
 * plugin.
 * 
 *  
 */

public class LanguagePack
{
  /**
   * Some bundles should be excluded so the user cannot tamper with them.
   */
  private static final Set<String> EXCLUDED_BUNDLES = new HashSet<String>(
      Arrays.asList(new String[] { "Images", "LocaleSettings", "license_info" }));

  private static final Pattern PROPERTY_FILE = Pattern.compile("([\\w\\-]+)\\.properties");

  private final BbLocale _localeObject;

  private final String _locale;

  /**
   * Gets a language pack specified by the locale code.
   * @throws BbLocaleNotFoundException when no such locale is installed
   */
  public LanguagePack(String locale) throws BbLocaleNotFoundException
  {
    // The locale code is kept only for getLocale, which prefers it when the locale object is null.
    this(LocaleManagerFactory.getInstance().getLocale(locale), locale);
  }

  /**
   * Gets a language pack for the given locale.
   * 
   */
  public LanguagePack(BbLocale object)
  {
    this(object, null);
  }

  private LanguagePack(BbLocale object, String locale)
  {
    _locale = locale;
    _localeObject = object;

    // On-demand status is marked true while the sync runs and always cleared in finally, even if
    // the sync fails.
    if (!LanguagePackUtil.checkOnDemandStatus(_localeObject, null)) {
      try {
        LanguagePackUtil.markOnDemandStatus(_localeObject, null, true);
        // Uploading and downloading exclude each other; upload is checked first and download only
        // runs when upload is not needed.
        if (LanguagePackUtil.shouldUploadRemoteResourceBundle(_localeObject)) {
          LanguagePackUtil.uploadSharedRemoteResourceBundle(_localeObject);
        }
        else if (LanguagePackUtil.shouldDownloadRemoteResourceBundle(_localeObject, null)) {
          LanguagePackUtil.downloadLocalResourceBundle(_localeObject, null);
        }
      }
      catch (Exception e) {
        LogServiceFactory.getInstance().logError("Failure building LanguagePack", e);
        // Sync failures are logged and rethrown unchecked, so construction fails instead of giving
        // an out-of-sync pack.
        throw new PersistenceRuntimeException(e);
      }
      finally {
        LanguagePackUtil.markOnDemandStatus(_localeObject, null, false);
      }

    }
  }

  /**
   * Gets the locale.
   * 
   * @return the locale
   */
  private String getLocale()
  {
    if (_localeObject != null) {
      return _localeObject.getLocale();
    }
    return _locale;
  }

  /**
   * Gets the list of bundle files associated with this locale.
   * 
   * @return the list of bundle files.
   */
  public List<BbResourceBundleBean> getBundles()
  {
    return getBundles(null);
  }

  /**
   * Gets the list of bundle files associated with this locale. if searchString
   * is not empty, return the matched bundles only.
   * 
   * @return the list of bundle files.
   */
  public List<BbResourceBundleBean> getBundles(String searchString)
  {
    BundleManagerEx bMgr = BundleManagerExFactory.getInstance();

    List<File> fileArray = new ArrayList<File>();
    // Files come from the core, collab and plugin bundle directories; a bundle name found in more
    // than one directory gives more than one entry.
    findFiles(fileArray, bMgr.getBundleDir(_localeObject));
    findFiles(fileArray, bMgr.getCollabBundleDir(_localeObject));
    findFiles(fileArray, bMgr.getPluginBundleDir(_localeObject));

    List<BbResourceBundleBean> bundleList = new ArrayList<BbResourceBundleBean>();
    for (File file : fileArray) {
      String fileName = file.getName();
      Matcher matcher = PROPERTY_FILE.matcher(fileName);
      // Only names of the form name.properties made of word characters and hyphens are kept, so
      // locale-suffixed or other files are skipped.
      if (!matcher.matches()) {
        continue;
      }
      String bundleName = matcher.group(1);

      if (EXCLUDED_BUNDLES.contains(bundleName)) {
        continue;
      }

      BbResourceBundleBean rbBean = new BbResourceBundleBean(bundleName, getLocale(), file);
      if (StringUtil.isEmpty(searchString)) {
        bundleList.add(rbBean);
      }
      else {
        // Searching loads and filters the whole bundle for each file, so a non-empty search costs
        // much more than listing.
        if (bundleMatchFound(searchString, bundleName, getLocale())) {
          bundleList.add(rbBean);
        }
      }

    }

    // Results are sorted by bundle name whatever directory they came from.
    Collections.sort(bundleList, new GenericFieldComparator("getBundleName", BbResourceBundleBean.class));
    return bundleList;
  }

  /**
   * Read files from bundleDir and add them to a list
   */
  private void findFiles(List<File> fileArray, File bundleDir)
  {
    File[] files = bundleDir.listFiles();
    // A directory that is missing or unreadable gives null and adds nothing.
    if (null == files) {
      return;
    }

    fileArray.addAll(Arrays.asList(files));
  }

  /**
   * Returns true if bundle contains the search key
   */
  private boolean bundleMatchFound(String searchString, String bundleName, String localeCode)
  {
    BbResourceListBeanList searchList = new BbResourceListBeanList(bundleName, localeCode);
    BbResourceSearchFilter searchFilter = new BbResourceSearchFilter(searchString);
    BbResourceListBeanList resultList = searchList.getFilteredSubList(searchFilter);

    // Any match at all is enough; an empty list, such as one built when a locale lookup failed,
    // counts as no match.
    if (resultList.size() > 0) {
      return true;
    }

    return false;
  }

}
