package blackboard.platform.intl.langpack;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleNotFoundException;
import blackboard.platform.intl.BundleCacheFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.plugin.BadPackageDefException;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helpers of the language pack installer, exporter and manager: temporary and installed locale
 * folders, the manifest, and the shared copy of an editable locale's bundles.
 * <p>
 * The shared copy ("remote resource bundle") of a locale lies in
 * &lt;shared content dir&gt;/locale/&lt;locale code&gt;, which every node of the platform sees. The node
 * where a language pack was installed, copied or edited uploads its locale folder there; the other
 * nodes download it when the shared copy is newer than their own folder. Files keep their
 * modification times when copied, so the newest modification time of each side tells which side
 * changed last.
 */
public final class LanguagePackUtil implements LanguagePackXmlDef
{
  /** Name of the folder, under the shared content folder, that holds the shared locale copies. */
  public static final String SHARED_LOCALE_FOLDER = "locale";

  /**
   * This is the bundle holding this class's error messages.
   */
  private static final String BUNDLE = "language_pack_editor";

  /** Locale synchronizations running now, keyed by locale code and node. */
  private static final Set<String> ON_DEMAND = ConcurrentHashMap.newKeySet();

  private LanguagePackUtil()
  {
  }

  // ---------------------------------------------------------------- folders

  /**
   * @return a new, empty temporary folder for unpacking or assembling a language pack
   * @throws LanguagePackInstallationException when no temporary folder can be made
   */
  public static File createTempLocaleDir() throws LanguagePackInstallationException
  {
    try
    {
      // Each call gets a unique temporary folder, so concurrent installs never share one. Runtime
      // failures are wrapped too.
      File dir = new File(FileSystemServiceFactory.getInstance().getUniqueLocalTempDirectory(), "locale");
      FileUtilEx.mkdirs(dir);
      return dir;
    }
    catch (FileSystemException | RuntimeException e)
    {
      throw new LanguagePackInstallationException("Unable to create a temporary locale folder: " + e.getMessage(), e);
    }
  }

  /**
   * @param localeCode a locale code
   * @return the folder of the installed (custom) language pack of the locale code, which may not
   *         exist
   */
  public static File getLocaleTopLevelDir(String localeCode)
  {
    return new File(ConfigurationServiceFactory.getInstance().getLocaleDir(true), localeCode);
  }

  /**
   * Renames the unpacked locale folder in a temporary folder to another locale code.
   *
   * @param tempDir the temporary folder holding the locale folder
   * @param oldCode the locale code the pack was made with
   * @param newCode the locale code to install it as
   * @param overwrite true to replace a folder of the new code already there
   * @throws LanguagePackInstallationException when the folder is missing or cannot be renamed
   */
  public static void renameLocaleDir(File tempDir, String oldCode, String newCode, boolean overwrite)
      throws LanguagePackInstallationException
  {
    File source = new File(tempDir, oldCode);
    File target = new File(tempDir, newCode);
    // The same code means the same path: there is nothing to rename.
    if (source.equals(target))
    {
      return;
    }
    if (!source.isDirectory())
    {
      throw new LanguagePackInstallationException(String.format("No locale folder %s to rename", source.getAbsolutePath()));
    }
    // An existing target is deleted only when overwriting, because renameTo does not replace an
    // existing folder.
    if (target.exists())
    {
      if (!overwrite || !FileUtil.delete(target))
      {
        throw new LanguagePackInstallationException(String.format("Could not rename (%s --> %s)", source.getAbsolutePath(),
                                                                  target.getAbsolutePath()));
      }
    }
    // renameTo reports failure by returning false, not by throwing.
    if (!source.renameTo(target))
    {
      throw new LanguagePackInstallationException(String.format("Could not rename (%s --> %s)", source.getAbsolutePath(),
                                                                target.getAbsolutePath()));
    }
  }

  /**
   * Refuses to install over a locale that is already installed.
   *
   * @throws LanguagePackInstallationException when a locale of the code is known or its folder exists
   */
  public static void testLocaleOverwrite(String localeCode) throws LanguagePackInstallationException
  {
    // A known locale or a folder without a loaded locale both block the install. getLocale itself
    // rereads the locales when the custom folder exists.
    boolean known;
    try
    {
      LocaleManagerFactory.getInstance().getLocale(localeCode);
      known = true;
    }
    catch (BbLocaleNotFoundException e)
    {
      known = false;
    }
    if (known || getLocaleTopLevelDir(localeCode).exists())
    {
      String[] args = { localeCode };
      throw new LanguagePackInstallationException(BundleManagerFactory.getInstance().getBundle(BUNDLE)
          .getString("error.languagepack.copy.locale-exits", args));
    }
  }

  /**
   * Copies the bundles of a locale kept in the old, flat layout (files
   * &lt;bundle&gt;_&lt;locale&gt;.properties in the shipped locale folder) into the bundles folder of a
   * locale folder.
   *
   * @throws IOException when the locale has no such files or they cannot be copied
   */
  public static void copyLegacyBundleFiles(BbLocale locale, File tempLocaleDir) throws IOException
  {
    File legacyDir = ConfigurationServiceFactory.getInstance().getLocaleDir(false);
    String suffix = "_" + locale.getLocale() + ".properties";
    // A file named exactly like the suffix is skipped, since it would give an empty bundle name.
    File[] files = legacyDir.listFiles((dir, name) -> name.endsWith(suffix) && name.length() > suffix.length());
    if (files == null || files.length == 0)
    {
      throw new IOException("No bundle files of locale " + locale.getLocale() + " in " + legacyDir.getAbsolutePath());
    }
    File bundles = new File(tempLocaleDir, "bundles");
    for (File file : files)
    {
      String name = file.getName();
      // For example, "messages_fr_FR.properties" becomes bundles/messages.properties.
      FileUtil.copyFile(file, new File(bundles, name.substring(0, name.length() - suffix.length()) + ".properties"));
    }
  }

  // ---------------------------------------------------------------- manifest

  /**
   * Reads a language pack manifest (bb-lp-manifest.xml).
   *
   * @param in the manifest, which the caller closes
   * @return a locale holding what the manifest declares (not yet editable or persisted)
   * @throws BadPackageDefException when the manifest cannot be parsed or names no locale
   */
  public static BbLocale readPackageDef(InputStream in) throws BadPackageDefException
  {
    Document doc;
    try
    {
      // Any parse failure becomes a BadPackageDefException.
      doc = XmlUtil.createDocFromInputStream(in);
    }
    catch (Exception e)
    {
      throw new BadPackageDefException(badManifest() + " " + e.getMessage(), e);
    }
    Element root = doc.getDocumentElement();
    Element pack = (root == null) ? null : XmlUtil.getFirstNamedElement(root, LANGUAGE_PACK, false);
    String code = (pack == null) ? null : value(pack, LOCALE);
    if (StringUtil.isEmpty(code))
    {
      throw new BadPackageDefException(badManifest());
    }
    // The code is trimmed; the manifest's other values are taken as written.
    BbLocale locale = new BbLocale(code.trim());
    locale.setName(value(pack, NAME));
    locale.setAlias(locale.getName());
    // Left-to-right is assumed when the manifest does not say.
    locale.setIsLeftToRight(XmlUtil.parseBoolean(value(pack, LEFT_TO_RIGHT), true));
    locale.setBbVersion(value(pack, BB_VERSION));
    String version = value(pack, VERSION);
    if (StringUtil.notEmpty(version))
    {
      try
      {
        // An invalid version rejects the manifest, whereas the loader leaves a bad stored version
        // unset.
        locale.setVersion(new Version(version.trim()));
      }
      catch (VersionException e)
      {
        throw new BadPackageDefException(badManifest() + " " + e.getMessage(), e);
      }
    }
    Element vendor = XmlUtil.getFirstNamedElement(pack, VENDOR, false);
    if (vendor != null)
    {
      locale.setVendorId(value(vendor, VENDOR_ID));
      locale.setVendorName(value(vendor, VENDOR_NAME));
      locale.setVendorURL(value(vendor, VENDOR_URL));
      locale.setVendorDescription(value(vendor, VENDOR_DESCRIPTION));
    }
    String calendar = value(pack, CALENDAR_TYPE);
    if (StringUtil.notEmpty(calendar))
    {
      locale.setCalendarType(BbLocale.CalendarType.fromFieldName(calendar.trim()));
    }
    return locale;
  }

  /**
   * @return the value of the direct child value element (&lt;name value="..."/&gt;), or null
   */
  private static String value(Element parent, String name)
  {
    Element element = XmlUtil.getFirstNamedElement(parent, name, false);
    // A missing element or attribute gives null, never an empty string.
    return (element == null || !element.hasAttribute("value")) ? null : element.getAttribute("value");
  }

  private static String badManifest()
  {
    return LocalizationUtil.getBundleString(BUNDLE, "error.languagepack.import.bad-manifest");
  }

  // ---------------------------------------------------------------- shared copy

  /**
   * @param locale a locale
   * @param host the node, or null for this node
   * @return true while a synchronization of the locale's shared copy runs on the node
   */
  public static boolean checkOnDemandStatus(BbLocale locale, String host)
  {
    return ON_DEMAND.contains(onDemandKey(locale, host));
  }

  /**
   * Marks that a synchronization of the locale's shared copy runs (true) or ended (false) on the node.
   */
  public static void markOnDemandStatus(BbLocale locale, String host, boolean running)
  {
    // Callers should clear the mark in finally, or the locale keeps looking busy on that node.
    if (running)
    {
      ON_DEMAND.add(onDemandKey(locale, host));
    }
    else
    {
      ON_DEMAND.remove(onDemandKey(locale, host));
    }
  }

  private static String onDemandKey(BbLocale locale, String host)
  {
    // A null host and an empty host share a key, so both mean this node.
    return String.valueOf(locale) + "@" + (host == null ? "" : host);
  }

  /**
   * @return the folder of the locale's shared copy, which may not exist
   */
  public static File getSharedLocaleDir(String localeCode)
  {
    File shared = new File(ConfigurationServiceFactory.getInstance().getSharedContentDir(), SHARED_LOCALE_FOLDER);
    return new File(shared, localeCode);
  }

  /**
   * @return true when the locale is editable and its folder on this node changed after its shared
   *         copy was last uploaded (or it has none)
   */
  public static boolean shouldUploadRemoteResourceBundle(BbLocale locale)
  {
    if (locale == null || !locale.getIsEditable())
    {
      return false;
    }
    File local = getLocaleTopLevelDir(locale.getLocale());
    if (!local.isDirectory())
    {
      return false;
    }
    // The comparison is strict, so equal times mean the sides are in step. A missing shared copy
    // counts as 0, so any local folder uploads.
    return newestModification(local) > newestModification(getSharedLocaleDir(locale.getLocale()));
  }

  /**
   * @param host the node, or null for this node
   * @return true when the locale's shared copy changed after the folder on this node
   */
  public static boolean shouldDownloadRemoteResourceBundle(BbLocale locale, String host)
  {
    if (locale == null || !locale.getIsEditable())
    {
      return false;
    }
    File shared = getSharedLocaleDir(locale.getLocale());
    if (!shared.isDirectory())
    {
      return false;
    }
    // A missing local folder counts as 0, so an existing shared copy is always downloaded.
    return newestModification(shared) > newestModification(getLocaleTopLevelDir(locale.getLocale()));
  }

  /**
   * Uploads the locale folder of this node as the locale's shared copy, replacing it.
   */
  public static void uploadSharedRemoteResourceBundle(BbLocale locale) throws IOException
  {
    uploadLocalRemoteResourceBundle(locale, null);
  }

  /**
   * Uploads the locale folder of the node as the locale's shared copy, replacing it; a locale with
   * no folder has nothing to upload.
   *
   * @param host the node, or null for this node
   */
  public static void uploadLocalRemoteResourceBundle(BbLocale locale, String host) throws IOException
  {
    File local = getLocaleTopLevelDir(locale.getLocale());
    if (!local.isDirectory())
    {
      return;
    }
    File shared = getSharedLocaleDir(locale.getLocale());
    // The shared copy is deleted before copying. A failed copy leaves it partial or missing until
    // the next upload.
    replaceFolder(local, shared);
  }

  /**
   * Downloads the locale's shared copy into the node's locale folder, replacing it, and flushes the
   * bundle cache.
   *
   * @param host the node, or null for this node
   */
  public static void downloadLocalResourceBundle(BbLocale locale, String host) throws IOException
  {
    File shared = getSharedLocaleDir(locale.getLocale());
    if (!shared.isDirectory())
    {
      return;
    }
    replaceFolder(shared, getLocaleTopLevelDir(locale.getLocale()));
    // The flush makes bundles read from the downloaded files, not from the cache of the old ones.
    BundleCacheFactory.getInstance().flushAllBundles();
  }

  /**
   * @return the folder of the locale's shared copy
   * @throws KeyNotFoundException when the locale has no shared copy
   */
  public static File getRemoteBundle(BbLocale locale) throws KeyNotFoundException
  {
    File shared = getSharedLocaleDir(locale.getLocale());
    if (!shared.isDirectory())
    {
      throw new KeyNotFoundException("No shared bundles of locale " + locale.getLocale());
    }
    return shared;
  }

  /**
   * Removes what is obsolete in the locale's shared copy: the whole copy when asked to or when the
   * locale is not editable, otherwise the files that the last upload no longer had (older than the
   * newest file of this node's locale folder and missing there).
   *
   * @param removeAll true to remove the whole shared copy
   */
  public static void cleanupSharedDirectory(BbLocale locale, boolean removeAll) throws IOException
  {
    File shared = getSharedLocaleDir(locale.getLocale());
    if (!shared.exists())
    {
      return;
    }
    // A locale that is not editable keeps no shared copy, so the whole copy goes.
    if (removeAll || !locale.getIsEditable())
    {
      if (!FileUtil.delete(shared))
      {
        throw new IOException("Unable to delete " + shared.getAbsolutePath());
      }
      return;
    }
    File local = getLocaleTopLevelDir(locale.getLocale());
    if (local.isDirectory())
    {
      // The newest local time stands in for the last upload time. Shared files at or before it and
      // missing locally were dropped from that upload. Newer files came from another node and are
      // kept.
      removeObsolete(shared, local, newestModification(local));
    }
  }

  /**
   * Deletes the shared copy of a removed locale.
   *
   * @throws PersistenceException when the shared copy cannot be deleted
   */
  public static void deleteRemoteResourceBundle(String localeCode) throws PersistenceException
  {
    File shared = getSharedLocaleDir(localeCode);
    // A missing shared copy is not an error.
    if (shared.exists() && !FileUtil.delete(shared))
    {
      throw new PersistenceException("Unable to delete the shared bundles " + shared.getAbsolutePath());
    }
  }

  private static void removeObsolete(File shared, File local, long uploadTime) throws IOException
  {
    File[] children = shared.listFiles();
    if (children == null)
    {
      return;
    }
    for (File child : children)
    {
      File mirror = new File(local, child.getName());
      if (child.isDirectory())
      {
        // A folder present on both sides is compared file by file. A folder only in the shared
        // copy goes only when nothing in it is newer than the upload.
        if (mirror.isDirectory())
        {
          removeObsolete(child, mirror, uploadTime);
        }
        else if (newestModification(child) <= uploadTime && !FileUtil.delete(child))
        {
          throw new IOException("Unable to delete " + child.getAbsolutePath());
        }
      }
      else if (!mirror.exists() && child.lastModified() <= uploadTime && !FileUtil.delete(child))
      {
        throw new IOException("Unable to delete " + child.getAbsolutePath());
      }
    }
  }

  private static void replaceFolder(File source, File target) throws IOException
  {
    // The target is deleted first, so files removed from the source do not survive in the target.
    if (target.exists() && !FileUtil.delete(target))
    {
      throw new IOException("Unable to replace " + target.getAbsolutePath());
    }
    copyKeepingTimes(source, target);
  }

  private static void copyKeepingTimes(File source, File target) throws IOException
  {
    FileUtilEx.mkdirs(target);
    File[] children = source.listFiles();
    if (children == null)
    {
      throw new IOException("Unable to list " + source.getAbsolutePath());
    }
    for (File child : children)
    {
      File dest = new File(target, child.getName());
      if (child.isDirectory())
      {
        copyKeepingTimes(child, dest);
      }
      else
      {
        // COPY_ATTRIBUTES keeps modification times, which the upload and download checks compare.
        // Without it, every copy would look newer than its source.
        Files.copy(child.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
      }
    }
    // This is set after the children are copied, because creating them changes the folder's time.
    target.setLastModified(source.lastModified());
  }

  /**
   * @return the newest modification time of the folder and everything in it; 0 when it does not exist
   */
  static long newestModification(File file)
  {
    // A missing side counts as 0, so any existing side is newer.
    if (!file.exists())
    {
      return 0L;
    }
    long newest = file.lastModified();
    // A plain file lists as null and counts only its own time. For a folder, the whole tree is
    // searched.
    File[] children = file.listFiles();
    if (children != null)
    {
      for (File child : children)
      {
        newest = Math.max(newest, newestModification(child));
      }
    }
    return newest;
  }
}
