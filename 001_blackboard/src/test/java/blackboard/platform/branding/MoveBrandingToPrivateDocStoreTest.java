/*
 * Lays out a temporary local branding directory, runs MoveBrandingToPrivateDocStore with
 * getCustomBrandingDir pointed at it, and checks which folders reached the branding document
 * store. The directory holds a theme whose only file is nested, an empty theme folder, a colour
 * palette, a folder named by the default branding's id, a folder named by an id that no branding
 * has, and a loose file.
 */
package blackboard.platform.branding;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.persist.Id;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.contentsystem.manager.BrandingDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The local branding folders (themes and colour palettes per ext ref, brandings by id) are copied
 * into the private document store; empty folders, loose files and folders of unknown brandings are
 * left out.
 */
class MoveBrandingToPrivateDocStoreTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void copiesNonEmptyBrandingFoldersToStore() throws Exception
  {
    // A unique ext ref per run, so folders left in the store by an earlier run cannot satisfy the
    // asserts.
    String ref = "t" + System.nanoTime();
    Path local = Files.createTempDirectory("branding");
    // The theme's only file sits in a subfolder, so the folder counts as non-empty through nested
    // content.
    Files.createDirectories(local.resolve("themes/" + ref + "/images"));
    Files.writeString(local.resolve("themes/" + ref + "/images/logo.txt"), "logo");
    // ref + "empty" holds no files at all and must not be copied.
    Files.createDirectories(local.resolve("themes/" + ref + "empty"));
    Files.createDirectories(local.resolve("colorpalettes/" + ref));
    Files.writeString(local.resolve("colorpalettes/" + ref + "/palette.css"), "a{}");
    BrandingDocumentManager store = ContentSystemServiceExFactory.getInstance().getBrandingDocumentManager();
    Id defaultId = BrandingManager.Factory.getInstance().getDefaultBranding().getId();
    String brandingId = defaultId.toExternalString();
    // The default branding's folder is removed from the store first, so the later folderExists
    // check shows that this run copied it.
    store.removeResource("", brandingId, null, defaultId);
    Files.createDirectories(local.resolve(brandingId));
    Files.writeString(local.resolve(brandingId + "/brand.css"), "b{}");
    // Built in the same external id form as brandingId, and expected to belong to no branding.
    String unknownId = "_" + (900000000 + System.nanoTime() % 1000000) + "_1";
    Files.createDirectories(local.resolve(unknownId));
    Files.writeString(local.resolve(unknownId + "/brand.css"), "b{}");
    Files.writeString(local.resolve("loose.txt"), "x");

    // The anonymous subclass makes execute read the temporary directory.
    new MoveBrandingToPrivateDocStore()
    {
      @Override
      protected File getCustomBrandingDir()
      {
        return local.toFile();
      }
    }.execute();

    assertTrue(store.folderExists("themes", ref));
    assertFalse(store.folderExists("themes", ref + "empty"));
    assertTrue(store.folderExists("colorpalettes", ref));
    assertTrue(store.folderExists("", brandingId));
    assertFalse(store.folderExists("", unknownId), "a folder of no known branding fails alone and is skipped");
    assertFalse(store.folderExists("", "loose.txt"));
  }
}
