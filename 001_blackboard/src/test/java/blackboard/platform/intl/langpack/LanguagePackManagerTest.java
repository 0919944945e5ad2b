/*
 * Exercises the language pack lifecycle on the running platform. The shipped en_US pack is
 * exported to a zip, installed from it under xx_XX, copied to yy_YY, edited locally, synchronized
 * to the shared directory and removed. Each locale lives in several places that the test checks
 * together: the local locale directory, the shared directory or private content system folder, and
 * the database record with its cached bundles. cleanUp runs before and after the tests, so each
 * run starts with no files or records under the two codes.
 */
package blackboard.platform.intl.langpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleDbLoader;
import blackboard.platform.intl.BbLocaleDbPersister;
import blackboard.platform.intl.BbLocaleNotFoundException;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.event.BundleCacheEventManager;
import blackboard.test.PlatformTestSupport;
import blackboard.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A language pack exported to a zip, installed from it under another code, copied, edited (the
 * daily task uploads the shared copy) and removed.
 */
class LanguagePackManagerTest
{
  /**
   * Locale codes used only by these tests; cleanUp removes everything stored under both.
   */
  private static final String INSTALLED = "xx_XX";
  private static final String COPY = "yy_YY";

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    // Clearing first removes whatever an earlier interrupted run left under the two codes.
    cleanUp();
  }

  @AfterAll
  static void cleanUp() throws Exception
  {
    for (String code : new String[] { INSTALLED, COPY })
    {
      FileUtil.delete(LanguagePackUtil.getLocaleTopLevelDir(code));
      FileUtil.delete(LanguagePackUtil.getSharedLocaleDir(code));
      BbLocaleDbPersister.Default.getInstance().deleteByLocale(code);
      // The bundle cache event fires after the files and record are gone, so later lookups do not
      // serve the deleted locale from cache.
      BundleCacheEventManager.Factory.getInstance().fireEvent(code);
    }
  }

  @Test
  void exportInstallCopyAndRemove() throws Exception
  {
    // export the shipped en_US pack
    LanguagePackExporter exporter = new LanguagePackExporter("en_US");
    // export must run before getZippedFile returns the archive.
    exporter.export();
    File zip = exporter.getZippedFile();
    try (ZipFile zf = new ZipFile(zip))
    {
      // The archive holds a manifest at its root and the bundles under the source locale code.
      assertNotNull(zf.getEntry("bb-lp-manifest.xml"));
      assertNotNull(zf.getEntry("en_US/bundles/common.properties"));
    }

    // install it as another locale: its files and its copy in the content system
    LanguagePackInstaller installer = new LanguagePackInstaller(zip);
    // The installer reads the source locale from the zip; setting a new code and name afterwards
    // installs the same content under xx_XX.
    assertEquals("en_US", installer.getImportLocale().getLocale());
    installer.setLocaleCode(INSTALLED);
    installer.setLocaleName("Installed");
    installer.install();
    // The export folder is deleted only after install has read the zip.
    LanguagePackExporter.deleteZippedFileFolder(exporter);
    assertTrue(new File(LanguagePackUtil.getLocaleTopLevelDir(INSTALLED), "bundles/common.properties").isFile());
    // Install also puts a copy under REMOTE_FOLDER in the private content system, beside the local
    // files.
    assertNotNull(ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager()
        .loadFile(LanguagePackManager.REMOTE_FOLDER + "/" + INSTALLED + "/bundles/common.properties"));
    assertTrue(LocaleManagerFactory.getInstance().getLocale(INSTALLED).getIsEditable());

    // copy it: record, files and shared copy
    LanguagePackManager.getInstance().copyLanguagePack(INSTALLED, COPY, "Copy");
    BbLocale copy = BbLocaleDbLoader.Default.getInstance().loadAllEditable().stream()
        .filter(l -> COPY.equals(l.getLocale())).findFirst().orElseThrow();
    assertEquals("Copy", copy.getName());
    assertEquals(INSTALLED, copy.getBasedOnLocale());
    assertTrue(new File(LanguagePackUtil.getSharedLocaleDir(COPY), "bundles/common.properties").isFile());
    // A bundle of the copy, picked by a search text and then by name, still resolves
    // date.yesterday to Yesterday, the value carried over from the exported pack.
    assertEquals("Yesterday", new LanguagePack(LocaleManagerFactory.getInstance().getLocale(COPY)).getBundles("Yesterday")
        .stream().filter(b -> b.getBundleName().equals("common")).findFirst().orElseThrow().getResourceBundle(copy)
        .getString("date.yesterday"));
    // Bundles listed for the copy report the copy's own code, not the code they were copied from.
    assertEquals(COPY, new LanguagePack(COPY).getBundles().get(0).getLocale());

    // an edited bundle goes to the shared copy with the daily task
    File edited = new File(LanguagePackUtil.getLocaleTopLevelDir(COPY), "bundles/common.properties");
    Files.writeString(edited.toPath(), "\nedited.key=Edited\n", StandardOpenOption.APPEND);
    // Moving the modification time five seconds ahead makes the local file newer than the shared
    // copy, so the synchronization task uploads it.
    edited.setLastModified(System.currentTimeMillis() + 5000);
    new RemoteResourceBundleSynchTask().execute();
    assertTrue(Files.readString(new File(LanguagePackUtil.getSharedLocaleDir(COPY), "bundles/common.properties").toPath())
        .contains("edited.key=Edited"));

    // an active locale is not removed; once deactivated it is
    assertThrows(IllegalArgumentException.class, () -> LanguagePackManager.getInstance().removeLanguagePack(COPY));
    copy.setIsAvailable(false);
    BbLocaleDbPersister.Default.getInstance().persist(copy);
    BundleCacheEventManager.Factory.getInstance().fireEvent(COPY);
    LanguagePackManager.getInstance().removeLanguagePack(COPY);
    assertFalse(LanguagePackUtil.getLocaleTopLevelDir(COPY).exists());
    assertFalse(LanguagePackUtil.getSharedLocaleDir(COPY).exists());
    assertThrows(BbLocaleNotFoundException.class, () -> LocaleManagerFactory.getInstance().getLocale(COPY));
  }

  @Test
  void aFailedMoveKeepsTheInstalledFiles(@TempDir File dir) throws Exception
  {
    LanguagePackExporter exporter = new LanguagePackExporter("en_US");
    exporter.export();
    LanguagePackInstaller installer = new LanguagePackInstaller(exporter.getZippedFile());
    LanguagePackExporter.deleteZippedFileFolder(exporter);
    // The target stands for an installed locale inside the temporary directory, holding one bundle
    // file.
    File target = new File(dir, "locale/" + INSTALLED);
    File bundle = new File(target, "bundles/common.properties");
    bundle.getParentFile().mkdirs();
    Files.writeString(bundle.toPath(), "date.yesterday=Yesterday\n");

    // Copying from a source directory that does not exist must throw
    // LanguagePackInstallationException and leave the files already in the target untouched.
    assertThrows(LanguagePackInstallationException.class,
                 () -> installer.copyEditableLPToSystemLocale(new File(dir, "missing"), target));
    assertTrue(bundle.isFile());
  }
}
