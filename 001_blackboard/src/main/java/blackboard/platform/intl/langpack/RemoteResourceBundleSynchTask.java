/*
 * Runs as a singleton timer task that pushes qualifying editable locale bundles to shared storage
 * and then prunes locale folders, once per period after an initial delay. execute collects locales
 * through getLocalesForUpload and uploads each one through saveRemoteResourceBundle. It then runs
 * the two cleanup passes in order: the local locale directories first, then the shared content
 * locale directories. A failure to load the locales stops the run before any upload or cleanup.
 */
package blackboard.platform.intl.langpack;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleDbLoader;
import blackboard.platform.intl.BbLocaleNotFoundException;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.singleton.SingletonTimerTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RemoteResourceBundleSynchTask extends SingletonTimerTask
{
  private static final String TASK_NAME = "bb.remote.resource.bundle.synch";

  private static final long TASK_PERIOD = 86400000L;     // 24 hours

  private static final long TASK_DELAY = 3600000L;     // 1 hour

  public RemoteResourceBundleSynchTask() { super(TASK_NAME); }

  @Override
  public void execute()
  {
    List<BbLocale> uploadList = null;
    try
    {
      uploadList = getLocalesForUpload();
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Failure determining locales for processing", e);
      // Returning here also skips both cleanup passes for this run.
      return;
    }

    for (BbLocale locale : uploadList)
    {
      // Each upload catches its own failures, so one bad locale does not stop the other uploads or
      // the cleanup.
      saveRemoteResourceBundle(locale);
    }

    removeObsoleteLocales();

    removeObsoleteSharedLocales();
  }

  @Override protected String getRegisteredTaskName() { return TASK_NAME; }

  @Override protected long getRegisterTaskPeriod() { return TASK_PERIOD; }

  @Override protected long getRegisterTaskDelay() { return TASK_DELAY; }

  private List<BbLocale> getLocalesForUpload() throws PersistenceException
  {
    // Only locales the loader reports as editable are considered, and LanguagePackUtil then
    // decides which of those are due for upload.
    List<BbLocale> list = BbLocaleDbLoader.Default.getInstance().loadAllEditable();
    List<BbLocale> uploadList = new ArrayList<BbLocale>();
    for (BbLocale locale : list)
    {
      if (LanguagePackUtil.shouldUploadRemoteResourceBundle(locale))
      {
        uploadList.add(locale);
      }
    }
    return uploadList;
  }

  private void saveRemoteResourceBundle(BbLocale locale)
  {
    // Guard so this method does not upload a non-editable locale even when called with one.
    if (!locale.getIsEditable())
      return;

    try
    {
      LanguagePackUtil.uploadSharedRemoteResourceBundle(locale);
    }
    catch (Exception exc)
    {
      String msg = String.format("Could not download remote bundle [%s]", locale.getLocale());
      LogServiceFactory.getInstance().logError(msg, exc);
    }
  }

  private void removeObsoleteLocales()
  {
    File localeFolder = ConfigurationServiceFactory.getInstance().getLocaleDir(true);
    File[] localLocaleDirs = localeFolder.listFiles();
    // listFiles returns null when the folder is missing or is not a directory, and then there is
    // nothing to prune.
    if (localLocaleDirs == null)
      return;

    for (File localeDir : localLocaleDirs)
    {
      try
      {
        LocaleManagerFactory.getInstance().getLocale(localeDir.getName());
      }
      catch (BbLocaleNotFoundException e)
      {
        // Any entry whose name does not resolve to a known locale is deleted, and names that
        // resolve are kept.
        FileUtil.delete(localeDir);
      }
    }
  }

  private void removeObsoleteSharedLocales()
  {
    File localeFolder = new File(ConfigurationServiceFactory.getInstance().getSharedContentDir(), "locale");
    File[] localLocaleDirs = localeFolder.listFiles();
    if (localLocaleDirs == null)
      return;

    for (File localeDir : localLocaleDirs)
    {
      try
      {
        // Unlike the local pass, nothing is deleted here. A resolved locale has its remote bundle
        // fetched and its shared folder cleaned by LanguagePackUtil. A KeyNotFoundException leaves
        // the folder alone, and other failures are logged per folder.
        BbLocale locale = LocaleManagerFactory.getInstance().getLocale(localeDir.getName());

        // Get the current remote bundle to cache
        LanguagePackUtil.getRemoteBundle(locale);

        // Check for upgraded / obsolete files
        LanguagePackUtil.cleanupSharedDirectory(locale, false);
      }
      catch (KeyNotFoundException knf)
      {
        // Nonexistent locale, ignored
      }
      catch (Exception e)
      {
        String msg = String.format("Failure handling obsolete shared locale folder [%s]", localeDir.getName());
        LogServiceFactory.getInstance().logError(msg, e);
      }
    }
  }
}
