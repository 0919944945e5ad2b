package blackboard.platform.intl.langpack;

import blackboard.collab.data.CollabSession;
import blackboard.persist.PersistenceException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CollaborationFileManager;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleDbPersister;
import blackboard.platform.intl.BbLocaleNotFoundException;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleCacheFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManager;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocaleManagerImpl;
import blackboard.platform.intl.event.BundleCacheEventManager;
import blackboard.platform.intl.event.LanguagePackCopyHandler;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.Version;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;

/**
 * The singleton LanguagePackManager, which is responsible for
 * copying and removing language packs.
 */
public class LanguagePackManager
{
  /**
   * A minimum version exposed to other code.
   */
  public static final Version MINIMUM_CONVERSION_VERSION = new Version(3300, 4);

  /**
   * The content system folder that the installer writes locale files under, one subfolder per
   * locale code.
   */
  public static final String REMOTE_FOLDER = "/internal/locale";
  /**
   * The single instance of this class.
   */
  private final static LanguagePackManager _lpManager = new LanguagePackManager();

  /**
   * Constructor forced to be private.
   */
  private LanguagePackManager()
  {
    // There is no action in a constructor
  }

  /**
   * Get the singleton instance of this class.
   *
   * @return the singleton instance of the LanguagePackManager
   */
  public static LanguagePackManager getInstance()
  {
    return _lpManager;
  }

  /**
   * Deletes a language pack for a given local. If the locale is currently active
   * (available at your target application), an IllegalArgumentException is thrown.
   *
   * @param localeCode the code of the locale to delete
   * @throws IOException if there is an error deleting or extracting the locale files
   * @throws PersistenceException if there is an error deleting or modifying the locale in the database
   */
  public void removeLanguagePack(String localeCode)
      throws PersistenceException, IOException
  {
    // Get the locale code for this request
    LocaleManager localeMgr = LocaleManagerFactory.getInstance();

    //If the locale is active at this customer, don't delete it!!
    BbLocale locale;
    try
    {
      locale = localeMgr.getLocale(localeCode);
    } catch(BbLocaleNotFoundException e) {
      locale = null;
    }
    // An active locale is refused before anything is deleted. A code with no BbLocale record
    // continues, so leftover files can still be cleaned up.
    if((locale != null) && locale.getIsAvailable())
      throw new IllegalArgumentException("Cannot delete locale that is currently active.");

    // Git deletin'!
    BbLocaleDbPersister.Default.getInstance().deleteByLocale(localeCode);

    // then the directory...
    File topLevelDir = LanguagePackUtil.getLocaleTopLevelDir(localeCode);
    if (topLevelDir.exists())
    {
      if(!FileUtil.delete(topLevelDir))
      {
        LogServiceFactory.getInstance().logError(String.format("Error deleting %s for language pack '%s'", topLevelDir.getAbsolutePath(), localeCode));
      }
    }

    // Remove the remote resource bundle data
    try{
    // From this point on, each cleanup step logs its failure and carries on, so one failure does
    // not stop the rest of the removal.
    LanguagePackUtil.deleteRemoteResourceBundle(localeCode);
    }
    catch (PersistenceException pe)
    {
      String msg = String.format("Could not remove remote resource bundle [%s]", localeCode);
      LogServiceFactory.getInstance().logError(msg, pe);
    }

    // Now delete any copies of Collab Custom Locale jars that were made for this
    // language pack.
    CollaborationFileManager cMgr = (CollaborationFileManager)FileSystemServiceFactory.getInstance().getFileManager(
                                                                    CollabSession.DATA_TYPE);
    // When the locale was not found, locale is null and the file name becomes
    // "null-collab-locale.jar". The BbLocale object's string form is used here, not localeCode.
    File collabJar = new File(cMgr.getCollabDocDirectory(), locale + "-collab-locale.jar");
    if(collabJar.exists() && !FileUtil.delete(collabJar))
      LogServiceFactory.getInstance().logError(String.format("Error deleting %s for language pack '%s'", collabJar.getAbsolutePath(), localeCode));

    // Ask handlers to clean up after themselves
    Collection<LanguagePackCopyHandler> handlers = ExtensionRegistryFactory.getInstance()
                                .getExtensions("blackboard.platform.languagePackCopyHandler");

    // Each handler runs in isolation: a PersistenceException or IOException from one is logged and
    // the loop moves on. Other exceptions propagate and stop the removal.
    for (LanguagePackCopyHandler handler : handlers)
    {
      try
      {
        handler.deleteLanguagePack(localeCode);
      }
      catch (PersistenceException | IOException e)
      {
        String msg = String.format("Error running %s for language pack '%s'", handler.getClass().getCanonicalName(), localeCode);
        LogServiceFactory.getInstance().logError(msg, e);
      }
    }

    // Tell the world that we deleted an LP and it needs to refresh its copy
    // First, flush the system bundle cache
    BundleCacheFactory.getInstance().flushAllBundles();

    // Next, reset our known locales
    try {
      ((LocaleManagerImpl)localeMgr).reInit();
    } catch(PersistenceException pe) {
      // The cause pe is not passed to the log call, so only the message is recorded.
      String msg = String.format("Error reloading LocaleManager after deleting language pack '%s'", localeCode);
      LogServiceFactory.getInstance().logError(msg);
    }

    // Fire off bundle cache refresh events
    BundleCacheEventManager.Factory.getInstance().fireEvent(localeCode);
  }


  /**
   * Copies the given source language pack to the given target language pack. 
   * The language pack will be a copy of the srcLocaleCode except that its
   * locale code is assigned as targetLocaleCode.
   *
   * @param srcLocaleCode the source locale code
   * @param targetLocaleCode the destination locale code
   *
   * @throws Exception 
   */
  public void copyLanguagePack(String srcLocaleCode, String targetLocaleCode)
  throws Exception
  {
    copyLanguagePack(srcLocaleCode, targetLocaleCode, "");
  }


  /**
   * Copies the given source language pack to the given target language pack. 
   * The language pack will be a copy of the srcLocaleCode except that its
   * locale code is assigned as targetLocaleCode.
   *
   * @param srcLocaleCode the source locale code
   * @param targetLocaleCode the destination locale code
   * @param targetName new target locale name
   * 
   * @throws Exception 
   */
  public void copyLanguagePack(String srcLocaleCode, String targetLocaleCode, 
                               String targetName) throws Exception
  {
    LocaleManager localeManager = LocaleManagerFactory.getInstance();

    // Checked before any lookup, so an empty target fails without touching the disk or the
    // database.
    if(StringUtil.isEmpty(targetLocaleCode))
    {
      throw new LanguagePackInstallationException(
        BundleManagerFactory.getInstance().getBundle("language_pack_editor")
          .getString("error.languagepack.copy.bad-target"));
    }

    // Okay, make sure there is no existing "target" locale and get a new one
    BbLocale trgLocale = getTargetLocale(targetLocaleCode, localeManager);

    // Okay, get the source locale
    BbLocale srcLocale = localeManager.getLocale(srcLocaleCode);

    // Copy the entire locale dir over to the correct location
    copyLocaleDir(srcLocale, targetLocaleCode);

    // Okay, figure out the name
    if (targetName.equals(""))
    {
      // Only an exact "" falls back to the source name. A null targetName throws
      // NullPointerException here, after the directory has already been copied.
      targetName = srcLocale.getName();
    }

    // We have to then copy all of the info over from the source to
    // the target locale
    trgLocale.setLocale(targetLocaleCode);
    trgLocale.setIsEditable(true);
    trgLocale.setAlias(srcLocale.getAlias());
    trgLocale.setName(targetName);
    trgLocale.setBbVersion(srcLocale.getBbVersion());
    trgLocale.setVersion(srcLocale.getVersion());
    trgLocale.setIsLeftToRight(srcLocale.getIsLeftToRight());
    trgLocale.setBasedOnLocale(srcLocale.getLocale());
    // Ultra compatibility is derived, not copied: it is true exactly when the source has a
    // non-empty override code.
    trgLocale.setIsUltraCompat(StringUtil.notEmpty(srcLocale.getUltraOverrideCode()));
    trgLocale.setUltraOverrideCode(srcLocale.getUltraOverrideCode());

    // Persist up the new locale
    BbLocaleDbPersister locDbP = BbLocaleDbPersister.Default.getInstance();
    // The files are copied before this record is written. If persist fails, the copied directory
    // stays in place with no record.
    locDbP.persist(trgLocale);

    // Let the extensions copy their translations to the new locale
    copyExtensionModule(srcLocale, trgLocale);

    // Attach any remote resource bundle data, if any, on the front end
    LanguagePackUtil.uploadLocalRemoteResourceBundle(trgLocale, null);

    // Adjust the last modified date to indicate a change
    File finalLocation = LanguagePackUtil.getLocaleTopLevelDir(targetLocaleCode);
    finalLocation.setLastModified(Calendar.getInstance().getTimeInMillis());

    // Okay, flush the bundle cache
    BundleCacheFactory.getInstance().flushAllBundles();
  }

  /**
   * Helper method to create the target locale; if there is one with the
   * same locale already installed, an exception is thrown.
   *
   * @param targetLocaleCode the target locale to get
   * @param localeManager the locale manager
   * @return a new target locale to copy an existing locale to
   * @throws LanguagePackInstallationException if the target locale already exists
   */
  private BbLocale getTargetLocale(String targetLocaleCode,
      LocaleManager localeManager)
      throws LanguagePackInstallationException
  {
    try
    {
      // Finding the locale is the failure case here. Only BbLocaleNotFoundException leads to a
      // new, empty locale being returned.
      localeManager.getLocale(targetLocaleCode);

      // The locale already exists, so it can't be a copy target
      String[] args = { targetLocaleCode };
      throw new LanguagePackInstallationException(
        BundleManagerFactory.getInstance().getBundle("language_pack_editor")
          .getString("error.languagepack.copy.locale-exits", args));
    } catch(BbLocaleNotFoundException e1) {
      BbLocale trgLocale = new BbLocale();
      trgLocale.setIsEditable(true);
      return trgLocale;
    }
  }

  /**
   * Copies the entire locale from the old to the new target location.
   *
   * @param srcLocale the source locale to copy over
   * @param localeCode the target locale
   * @throws Exception 
   */
  private void copyLocaleDir(BbLocale srcLocale, String localeCode)
      throws Exception
  {
    String srcLocaleCode = srcLocale.getLocale();
    File tempDir = LanguagePackUtil.createTempLocaleDir();
    File tempLocale = new File(tempDir, srcLocaleCode);

    try
    {
      copyLocaleToTemp(tempLocale, srcLocale);

      // Finally, name-twist the top-level locale dir to the new locale.
      File finalLocation = LanguagePackUtil.getLocaleTopLevelDir(localeCode);

      // Now do the rename of the temp dir to the real location...
      boolean renamed = tempLocale.renameTo(finalLocation);
      if (!renamed)
      {
        BbResourceBundle _bundle =
          BundleManagerFactory.getInstance().getBundle("language_pack_editor");

        Exception e = new Exception(
          _bundle.getString("error.languagepack.import.rename.error"));

        String logMsg = String.format("Error copying language pack directory from '%s' to '%s'",
                                      tempLocale.getAbsolutePath(), finalLocation.getAbsolutePath());
        LogServiceFactory.getInstance().logError(logMsg, e);
        throw e;
      }
    }
    finally
    {
      // Runs on both success and failure. After a successful rename the locale directory is no
      // longer inside tempDir, so it is not deleted here.
      FileUtil.delete(tempDir);
    }
  }

  /**
   * Copies all bundles for the given locale to the given temp
   * directory.
   *
   * @param tempLocaleDir the temp dir in which to put the locale
   * @param bbLocale the latest copy of the locale
   * @throws LanguagePackInstallationException on error
   */
  public void copyLocaleToTemp(File tempLocaleDir, BbLocale bbLocale)
      throws LanguagePackInstallationException
  {
    try
    {

      copyPlatformBundlesToTemp(tempLocaleDir, bbLocale);
      copyPluginBundlesToTemp(tempLocaleDir, bbLocale);
    } catch(IOException e) {
      throw new LanguagePackInstallationException("Error copying locale files", e);
    }
  }

  /**
   * Copy over all of the files in the system locale directory.
   *
   * @param tempLocaleDir the temp dir to create and copy the locale to
   * @param bbLocale the latest version of the locale to copy
   * @throws IOException on error
   */
  private void copyPlatformBundlesToTemp(File tempLocaleDir, BbLocale bbLocale)
      throws IOException
  {
    File systemLocaleTopDir = ConfigurationServiceFactory.getInstance().getLocaleDir(bbLocale);
    File systemLocaleDir = new File(systemLocaleTopDir, bbLocale.getLocale());

    // The locale directory copy is preferred. The legacy bundle files are used only when that
    // directory is absent.
    if(FileUtil.exists(systemLocaleDir))
      FileUtil.copyDirectory(systemLocaleDir, tempLocaleDir);
    else
      // Fall back to the legacy bundle files
      LanguagePackUtil.copyLegacyBundleFiles(bbLocale, tempLocaleDir);
  }

  /**
   * Copies over and renames all properties files for plugins for a given locale.
   *
   * @param tempLocaleDir the temporary directory to copy all files to
   * @param bbLocale the locale to fetch the bundles for
   * @throws IOException on error
   */
  private void copyPluginBundlesToTemp(final File tempLocaleDir, final BbLocale bbLocale)
      throws IOException
  {
    // The plugins dir inside the temp locale dir, which
    // we'll start filling in momentarily
    File targetDir = new File(tempLocaleDir, "plugins");

    // Okay, iterate through all of the plugins and copy over all
    // of the property files into the temp dir where the plugins
    // are supposed to be
    PlugInManager mgr = PlugInManagerFactory.getInstance();
    for (PlugIn plugin : mgr.getPlugIns())
    {
      File bundleFile = mgr.getBundleFile(plugin.getId(), bbLocale);
      if((null != bundleFile) && bundleFile.exists())
      {
        // Each plugin's bundle is flattened to "<vendorId>-<handle>.properties". Two plugins that
        // share a vendor and handle would write to the same file, and the later one wins.
        File targetFile = new File(targetDir, plugin.getVendorId() + "-" +
                                   plugin.getHandle() + ".properties");
        FileUtil.copyFile(bundleFile, targetFile);
      }
    }
  }

  /**
   * Method to copy translations to a new locale, if applicable.
   *
   * @param sourceLocale The locale that has the translations to copy.
   * @param targetLocale The target locale to copy the translations to.
   */
  private void copyExtensionModule(BbLocale sourceLocale, BbLocale targetLocale)
  {
    Collection<LanguagePackCopyHandler> handlers = ExtensionRegistryFactory.getInstance()
                                .getExtensions("blackboard.platform.languagePackCopyHandler");

    for (LanguagePackCopyHandler handler : handlers)
    {
      try
      {
        // Handler failures are logged and skipped, so the copy still completes with the new locale
        // persisted. The exception itself is not logged.
        handler.copyLanguagePack(sourceLocale, targetLocale);
      }
      catch (PersistenceException | IOException e)
      {
        String msg = "Error running extension of type %s for copying locales (%s to %s)";
        LogServiceFactory.getInstance().logError(String.format(
            "Error running extension of type %s for copying locales (%s to %s)",
            handler.getClass().getCanonicalName(), sourceLocale.getLocale(), targetLocale.getLocale()));
      }
    }
  }
}
