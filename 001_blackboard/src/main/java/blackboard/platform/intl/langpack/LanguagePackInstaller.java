package blackboard.platform.intl.langpack;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleDbPersister;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleCacheFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.BadPackageDefException;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.zip.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The non-static Language pack manager, which is responsible for
 * installing a language pack, which is packaged into a zip file.
 */
public class LanguagePackInstaller
{
  /**
   * The import locale. This will be set depending on the manifest info in
   * the zip file.
   */
  private final BbLocale _importLocale;

  /**
   * The path for the zip file.
   */
  private final File _pathToZipFile;

  /**
   * The locale name or alias override for the imported locale.
   * This is optionally set by the calling code.
   */
  private String _localeName = "";

  /**
   * The locale code override for the imported Locale. This
   * is optionally set by the calling code.
   */
  private String _localeCode  = "";

  /**
   * Set if we're only copying the files from the temp directory, not
   * doing anything to the DB server (i.e., we're restoring from a copy,
   * and hence don't need to make any changes to the Bb_BB_LOCALE table).
   */
  private boolean _fileInstallOnly;

  /**
   * Constructor, which takes in the zip file to install from.
   *
   * @param zipFile the zip file to install from.
   * @throws BadPackageDefException
   */
  public LanguagePackInstaller(File zipFile)
      throws BadPackageDefException
  {
    this(zipFile, false);
  }

  /**
   * Constructor, which takes in the zip file to install from.
   *
   * @param zipFile the zip file to install from.
   * @param fileInstallOnly whether this should should install the files to
   * restore the existing files and not get bogged down with creating a 
   * new Bb_BB_LOCALE record
   * @throws BadPackageDefException
   */
  public LanguagePackInstaller(File zipFile, boolean fileInstallOnly)
      throws BadPackageDefException
  {
    // The zip is opened, its manifest read and its layout checked here, so a bad package fails at
    // construction time before any file or database record is touched. The ZipFile opened here is
    // never kept in a field.
    _pathToZipFile = zipFile;
    _fileInstallOnly = fileInstallOnly;

    // Try to open and read the zip file
    ZipFile zip = readZip(zipFile);

    // Try to read the manifest file
    _importLocale = getLocaleFromManifest(zip, "bb-lp-manifest.xml");

    // Verify that everything in the zip file has a top-level dir
    validateZipHasTopLevelDir(zip);
  }

  /**
   * Read in the zip file.
   *
   * @param zipFile The zip file to read.
   * @return The ZipFile object from Java for the import zip file.
   * @throws BadPackageDefException In only one case: if the zip file didn't exist,
   * or couldn't be read properly, or was corrupted in some way.
   */
  private ZipFile readZip(File zipFile)
      throws BadPackageDefException
  {
    try
    {
      return new ZipFile(zipFile);
    } catch(IOException e) {
      LogServiceFactory.getInstance().logError("Error on Language Pack installation:" +
                                               e.getLocalizedMessage());
      throw new BadPackageDefException(LocalizationUtil.getBundleString("language_pack_editor",
                                                               "error.languagepack.import.zip-error"));
    }
  }

  /**
   * Get the BbLocale object from the zip.
   *
   * @param zip The ZipFile from the input language pack zip file.
   * @param manifestFileName The name of the manifest file.
   * @return a BbLocale objecct from the manifest file. If there is no such manifest file,
   * we throw a BadPackageDefException.
   */
  private BbLocale getLocaleFromManifest(ZipFile zip, String manifestFileName)
      throws BadPackageDefException
  {
    ZipEntry manifestEntry = zip.getEntry(manifestFileName);
    if (manifestEntry == null)
    {
      LogServiceFactory.getInstance().logError("No manifest file:bb-lp-manifest.xml found in package.");
      throw new BadPackageDefException(LocalizationUtil.getBundleString("language_pack_editor",
                                                    "error.languagepack.import.bad-manifest"));
    }
    try
    {
      return LanguagePackUtil.readPackageDef(zip.getInputStream(manifestEntry));
    } catch (IOException e1) {
      LogServiceFactory.getInstance().logError("Error on Language Pack installation:" +
                                               e1.getLocalizedMessage());
      throw new BadPackageDefException(LocalizationUtil.getBundleString("language_pack_editor",
                                                    "error.languagepack.import.bad-manifest"));
    }
  }

  /**
   * Make sure that the Zip file contains an entry for the top-level directory,
   * which must equal the 5-letter locale in the manifest!
   *
   * @param zip The zip file to validate
   * @throws BadPackageDefException If the zip was not a zip of a directory with the same name
   * as the 5-letter locale code that is in the manifest file.
   */
  private void validateZipHasTopLevelDir(ZipFile zip)
      throws BadPackageDefException
  {
    
    // Take an entry among the first ten: it will contain a directory name that we can
    // compare to the locale in the manifest
    ZipEntry entry = null;
    int x;
    Enumeration<? extends ZipEntry> entries = zip.entries();
    // Scans at most the first ten entries and keeps the last one it reads. An empty zip leaves
    // entry null, and a zip with fewer than ten entries ends on its final entry.
    for(x= 0; entries.hasMoreElements() && x != 10; x++)
      entry = entries.nextElement();

    // No entry means the zip is bad!
    if(entry == null)
      throw new BadPackageDefException(LocalizationUtil.getBundleString("language_pack_editor",
                                                    "error.languagepack.import.bad-manifest"));

    // Okay, look for the first directory divider, which will tell us what the
    // top-level dir is supposed to be
    String entryName = entry.getName();
    // A backslash is tried before a forward slash, so a name such as "en_US\a/b" splits at the
    // backslash. An entry name with neither divider, such as a file at the zip root, is rejected.
    int index = entryName.indexOf("\\");
    if(index < 0)
    {
      index = entryName.indexOf("/");
      if(index < 0)
      {
        Object[] err_args = {LocalizationUtil.getBundleString("language_pack_editor",
                                            "error.languagepack.import.bad-package"),
                             LocalizationUtil.getBundleString("language_pack_editor",
                                             "error.languagepack.import.bad-entry-name")
        };
        BbResourceBundle commonBundle = 
          BundleManagerFactory.getInstance().getBundle("common");
        throw new BadPackageDefException(commonBundle.getString("common.pair.colon",
                                                            err_args));
      }
    }

    // Now make sure the dir name matches the locale
    String topLevelDirName = entryName.substring(0, index);
    // The top-level directory must equal the manifest's locale code exactly, including case. For
    // example, "en_US/plugins/x.properties" only passes when the manifest locale is "en_US".
    if(!topLevelDirName.equals(_importLocale.getLocale()))
    {
      Object[] err_args = {LocalizationUtil.getBundleString("language_pack_editor",
                                            "error.languagepack.import.bad-package"),
                           LocalizationUtil.getBundleString("language_pack_editor",
                                               "error.languagepack.import.dirname-mismatch")
      };
      BbResourceBundle commonBundle = 
        BundleManagerFactory.getInstance().getBundle("common");
      throw new BadPackageDefException(commonBundle.getString("common.pair.colon", err_args));
    }
  }

  /**
   * Copies the LP from the temp directory to the system data directory.
   *
   * @param tempLocaleDir Temporary locale directory containing the decompressed, potentially renamed,
   *                      language pack.
   * @param sysLocaleDir  The location of the top of the locale directory tree (e.g. "{Bb_data}/locale");
   * @throws LanguagePackInstallationException on errors
   */
  public void copyLPToSystemLocale(File tempLocaleDir, File sysLocaleDir)
      throws LanguagePackInstallationException
  {
    // Get rid of the manifest file -- it's not needed for
    // anything but this installation process, and care should
    // be taken to not overwrite it accidentally!
    File manifestFile = new File(tempLocaleDir, "bb-lp-manifest.xml");
    // The manifest is removed before the move so it never lands in the system locale directory.
    if(FileUtil.exists(manifestFile)) {
      FileUtil.delete(manifestFile);
    }

    // Okay, is a locale code override in use?
    if(StringUtil.notEmpty(_localeCode))
    {
      // The rename on disk has to happen before setLocale below, because it needs the old code
      // from the manifest to find the directory. The name and alias are both set from _localeName,
      // which stays "" unless setLocaleName was called.
      LanguagePackUtil.renameLocaleDir(tempLocaleDir, _importLocale.getLocale(), _localeCode, false);

      // Also set the locale and alias
      _importLocale.setLocale(_localeCode);
      _importLocale.setName(_localeName);
      _importLocale.setAlias(_localeName);
    }

    // Test if the save operation is going to overwrite another LP.
    if (!_fileInstallOnly)
    {
      // This runs only after any code override, so the overwrite check uses the final locale code.
      // File-only restores skip it, because they are expected to replace existing files.
      LanguagePackUtil.testLocaleOverwrite(_importLocale.getLocale());
    }

    // Okay, move the LP to the final install location!
    File sourceDir = new File(tempLocaleDir, _importLocale.getLocale());
    // Source and target are resolved from the locale code as it stands after any rename, so both
    // point at the same final directory name.
    File targetDir = new File(sysLocaleDir, _importLocale.getLocale());

    try
    {
      if (!_fileInstallOnly)
      {
        // The content system copy is written first. If it throws, the local move below does not
        // run, and both failures are reported as a LanguagePackInstallationException.
        ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager()
        .writeToContentSystem(sourceDir, LanguagePackManager.REMOTE_FOLDER,
            _importLocale.getLocale(), IDocumentManager.DuplicateFileHandling.Replace);
      }
      copyEditableLPToSystemLocale(sourceDir, targetDir);

    } catch (Exception e) {
      String errorMsg = LocalizationUtil.getBundleString("language_pack_editor",
                                                         "error.languagepack.import.install.error");
      throw new LanguagePackInstallationException(errorMsg + " " +
                                                  e.getLocalizedMessage(), e);
    }
  }
  
  /**
   * Copies the edtitable LP from the temp directory to the system data directory, using the FileUtil util. 
   * @param sourceDir Source locale directory containing the decompressed, potentially renamed,
   *                      language pack.
   * @param targetDir  The target location of the top of the locale directory tree (e.g. "{Bb_data}/locale");
   * @throws LanguagePackInstallationException on errors
   */
  protected void copyEditableLPToSystemLocale(File sourceDir, File targetDir) throws LanguagePackInstallationException
  {
    boolean isMovedSuccess = true;
    File delTmpDir = null;
    if (targetDir.exists())
    {
      // An existing target is moved aside as "<name>.deleteMePlease" rather than deleted at once,
      // so the target path is free for the incoming directory.
      delTmpDir = new File(targetDir.getParentFile(),
        targetDir.getName() + ".deleteMePlease");
      if (delTmpDir.exists())
      {
        // this shouldn't be true, and indicates leftover from prev failed attempts
        FileUtil.delete(delTmpDir); 
      }
      try
      {
        // If the existing target cannot be moved aside, the method stops and the source directory
        // is left untouched.
        FileUtil.moveDirectory(targetDir, delTmpDir);
      }
      catch (IOException e)
      {
        throw new LanguagePackInstallationException(String.format("Could not rename (%s --> %s)", 
          targetDir.getAbsolutePath(), delTmpDir.getAbsolutePath()));
      }      
    }
    
    try
    {
      if (null != sourceDir && sourceDir.exists())
      {
        FileUtil.moveDirectory(sourceDir, targetDir);
      }
      else 
      {
        isMovedSuccess = false;
      }
    }
    catch (IOException e)
    {
      isMovedSuccess = false;
    }
    
    // The moved-aside directory is deleted only once the new move succeeded. After a failed
    // move it is moved back into place at the target path.
    if (null != delTmpDir && delTmpDir.exists())
    {
      if (isMovedSuccess)
      {
        FileUtil.delete(delTmpDir);
      }
      else
      {
        try
        {
          if (targetDir.exists())
          {
            FileUtil.delete(targetDir);
          }
          FileUtil.moveDirectory(delTmpDir, targetDir);
        }
        catch (IOException e)
        {
          LogServiceFactory.getInstance().logError("Could not restore locale directory " +
                                                   targetDir.getAbsolutePath() + ": " + e.getLocalizedMessage());
        }
      }
    }
    if (!isMovedSuccess)
    {
      // A null sourceDir also ends up here, and sourceDir.getAbsolutePath() then throws
      // NullPointerException instead of this exception.
      throw new LanguagePackInstallationException(String.format("Could not rename (%s --> %s)", 
          sourceDir.getAbsolutePath(), targetDir.getAbsolutePath()));
    }
  }

  /**
   * Persist the locale to the database.
   *
   * @throws LanguagePackInstallationException 
   */
  public void persistLocale()
     throws LanguagePackInstallationException
  {
    // "Installed" system locales must be editable to function
    _importLocale.setIsEditable(true);

    try
    {
      BbLocaleDbPersister localePersister = BbLocaleDbPersister.Default.getInstance();
      localePersister.persist(_importLocale);

    } catch (Exception pe) {
      LogServiceFactory.getInstance().logError("Error on Language Pack installation:" +
                                               pe.getLocalizedMessage());
      String msg = LocalizationUtil.getBundleString("language_pack_editor",
                                                    "error.languagepack.import.install.error");
      throw new LanguagePackInstallationException(msg + " " + pe.getLocalizedMessage(),
                                                  pe);
    }
  }


  /**
   * Extract the zip LP onto a temporary locale dir, which is returned by this method.
   *
   * @return a temporary locale dir containing the unzipped files from the language pack
   * @throws LanguagePackInstallationException 
   */
  public File extractLPToTempDir()
      throws LanguagePackInstallationException
  {
    // A fresh temporary directory is created on every call. This method never deletes it; callers
    // own the cleanup.
    File tempLocaleDir = LanguagePackUtil.createTempLocaleDir();

    try
    {
      // Okay, unzip the archive into the temp locale dir
      ZipUtil.Default.unzip(_pathToZipFile, tempLocaleDir);
      return tempLocaleDir;

    } catch (IOException pe1) {
      // IOException is handled first and is not logged. Any other exception is logged and then
      // wrapped the same way. The message has no space between the bundle text and the cause text.
      throw new LanguagePackInstallationException(LocalizationUtil.getBundleString(
          "language_pack_editor","error.languagepack.import.install.error")
          + pe1.getLocalizedMessage(), pe1);

    } catch (Exception pe) {
      LogServiceFactory.getInstance().logError("Error Unziping Language Pack:" +
                                               pe.getLocalizedMessage());
      throw new LanguagePackInstallationException(LocalizationUtil.getBundleString("language_pack_editor",
                                                      "error.languagepack.import.install.error") +
                                                      pe.getLocalizedMessage(), pe);
    }
  }

  /**
   * This method installs the zipped LP by first unzipping the
   * files in a temp "locale" folder, then copying those to the
   * system locales folder({BB_data}/locale) and finally updating
   * the BbLocale table.
   * @throws LanguagePackInstallationException
   */
  public void install()
      throws LanguagePackInstallationException
  {
    // Always start with a clean temp dir for unload
    File tempLocaleDir = extractLPToTempDir();

    // Get the top-level locale dir (e.g. "<Bb_data>/locale", etc.)
    File customLocaleDir = ConfigurationServiceFactory.getInstance().getLocaleDir(true);

    // This step may rename the locale when a code override is set, so getImportLocale reflects the
    // final code only after it has run.
    copyLPToSystemLocale(tempLocaleDir, customLocaleDir);

    // this must be done AFTER copyLPToSystemLocale (in case of rename on install), 
    // but BEFORE the persistLocale (which merely inserts the DB record)
    FileUtil.delete(tempLocaleDir);
    
    // Okay, install the locale into the DB server; for editable LP's only
    // this can be skipped depending on the arguments to this manager
    if (!_fileInstallOnly)
    {
      // The database record is written last, so a failed file install never leaves a BbLocale row
      // behind. A failure here, though, leaves the files in place.
      persistLocale();
    }

    // Change the locale dir last mod date, if the download was
    // successful, so we don't need to do a regular (slow) refresh
    customLocaleDir.setLastModified(Calendar.getInstance().getTimeInMillis());

    // Okay, flush the bundle cache
    BundleCacheFactory.getInstance().flushAllBundles();
  }

  /**
   * Method to return the imported locale that was installed from the zip.
   *
   * @return The valid Bb Locale object that was in the zip manifest.
   */
  public BbLocale getImportLocale()
  {
    return _importLocale;
  }

  /**
   * Sets the locale name, which is the same as the locale alias.
   *
   * @param name the name to use (over what was in the manifest).
   */
  public void setLocaleName(String name)
  {
    _localeName = name;
  }

  /**
   * Sets the locale code to use, over and above what was in the manifest.
   *
   * @param code the locale code to use.
   */
  public void setLocaleCode(String code)
  {
    _localeCode = code;
  }
}
