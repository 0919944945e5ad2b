/*
 * Copies locally stored custom branding folders into the content system's private branding
 * resources, once both the content system and file system services are running. execute lists the
 * top-level entries of the local branding root. The themes and colorpalettes directories are
 * copied one subfolder (named by ext ref) at a time, the deprecated JS cache is skipped, and any
 * other directory is copied whole as one branding folder. copyToXythos skips empty folders and
 * folders the store already holds, then resolves the owning record's id through getId before
 * copying.
 */
package blackboard.platform.branding;

import blackboard.persist.Id;
import blackboard.platform.BbServiceManager;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.branding.service.ColorPaletteManager;
import blackboard.platform.branding.service.ColorPaletteManagerFactory;
import blackboard.platform.branding.service.ThemeManager;
import blackboard.platform.branding.service.ThemeManagerFactory;
import blackboard.platform.contentsystem.manager.BrandingDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemService;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;

public class MoveBrandingToPrivateDocStore
{
  public void execute()
  {
    // If either service is not initialized, execute returns at once without logging, so calling it
    // too early simply does nothing.
    if (!BbServiceManager.isServiceInitialized(ContentSystemService.class.getName()) ||
        !BbServiceManager.isServiceInitialized(FileSystemService.class.getName()))
    {
      return;
    }

    LogService logService = LogServiceFactory.getInstance();
    try
    {
      File brandingDir = getCustomBrandingDir();
      if (!brandingDir.exists())
      {
        logService.logInfo(String.format("Custom branding directory %s does not exist. Nothing to move.",
                                         brandingDir.getAbsolutePath()));
        return;
      }

      logService.logInfo(String.format("Start moving custom branding directory %s to Xythos",
                                       brandingDir.getAbsolutePath()));

      // Each listing entry is turned into a File, so only entries that resolve to directories are
      // handled. The branch is then picked by how the entry's string ends; for example, a path
      // ending in the themes directory name goes to the "themes" copy.
      String[] brandingDirContents = FileUtil.getDirectoryListing(brandingDir);
      for (String brandingDirContent : brandingDirContents)
      {
        File brandingContentDir = new File(brandingDirContent);

        if (!brandingContentDir.isDirectory())
        {
          continue;
        }

        if (brandingDirContent.endsWith(BrandingManager.DIR_BRANDING_THEMES))
        {
          // if location is .../branding/themes
          copyToXythos("themes", brandingContentDir); 
        }
        else if (brandingDirContent.endsWith(BrandingManager.DIR_BRANDING_COLOR_PALETTES))
        {
          // if location is .../branding/colorpalettes
          copyToXythos("colorpalettes", brandingContentDir);
        }
        else if (!brandingDirContent.endsWith(BrandingManager.DIR_DEPRECATED_JS_CACHE))
        {
          // if location is .../branding/<id>
          copyToXythos("", brandingContentDir);
        }
      }

      logService.logInfo(String.format("Completed moving custom branding directory %s to Xythos successfully",
                                       brandingDir.getAbsolutePath()));
    }
    catch (Exception e)
    {
      logService.logError("Error occured while moving custom branding directory to Xythos", e);
    }

    return;
  }

  protected File getCustomBrandingDir() throws FileSystemException
  {
    // The branding root is the "branding" folder inside the VI data directory; the method is
    // protected and can be overridden.
    return new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), "branding");
  }

  private void copyToXythos(String customType, File baseComponentDir)
  {
    LogService logService = LogServiceFactory.getInstance();
    logService.logInfo(String.format("Start moving custom branding %s directory %s to Xythos",
                                     customType, baseComponentDir.getAbsolutePath()));

    File[] extRefDirs = null;
    // if location is .../branding/<id>
    if (StringUtil.isEmpty(customType)) 
    {
      // For a branding folder the only folder to copy is the base folder itself, with its own name
      // used as the ext ref.
      extRefDirs = new File[]{ baseComponentDir };
    }
    else
    {
      // if location is .../branding/<component>
      extRefDirs = baseComponentDir.listFiles(baseComponentContent -> baseComponentContent.isDirectory());
    }

    // copy to xythos
    BrandingDocumentManager brandingMgr = ContentSystemServiceExFactory.getInstance().getBrandingDocumentManager();
    for (File extRefDir : extRefDirs)
    {
      // if location is .../branding/<component>/<extRef>
      if (FileUtil.isDirectoryEmpty(extRefDir))
      {
        logService.logInfo(String.format("Skip moving empty custom branding %s directory %s to Xythos", customType, extRefDir.getAbsolutePath()));
        continue;
      }
      try
      {
        String extRef = extRefDir.getName();
        // Folders that already exist in the store are left alone, so running execute again does
        // not copy them twice. A failure on one folder is logged and the loop goes on to the next.
        if (!brandingMgr.folderExists(customType, extRef))
        {
          // getId may return null when no theme, palette or branding matches the ext ref, and that
          // null is passed to the copy unchanged.
          Id id = getId(customType, extRef);
          brandingMgr.copyToPrivateResources(customType, extRef, extRefDir, extRefDir, id);
        }
      }
      catch (Exception e)
      {
        logService.logError(String.format("Error occured while moving custom branding %s directory %s to Xythos",
                                          customType, extRefDir.getAbsolutePath()), e);
      }
    }

    logService.logInfo(String.format("Completed moving custom branding %s directory %s to Xythos successfully",
                                     customType, baseComponentDir.getAbsolutePath()));
  }

  /**
   * Resolves the record that owns a folder. "themes" and "colorpalettes" are looked up by ext ref,
   * while "" turns the folder name into a Branding Id and loads that branding. Any other type
   * yields null.
   */
  private Id getId(String customType, String extRef)
  {
    if ("themes".equals(customType))
    {
      ThemeManager manager = ThemeManagerFactory.getInstance();
      Theme theme = manager.getThemeByExtRef(extRef);
      return theme != null ? theme.getId() : null;
    }
    else if ("colorpalettes".equals(customType))
    {
      ColorPaletteManager cpManager = ColorPaletteManagerFactory.getInstance();
      ColorPalette colorPalette = cpManager.getColorPaletteByExtRef(extRef);
      return colorPalette != null ? colorPalette.getId() : null;
    }
    else if ("".equals(customType))
    {
      Id brandingId = Id.toId(Branding.DATA_TYPE, extRef);
      BrandingManager brandingManager = BrandingManager.Factory.getInstance();
      Branding branding = brandingManager.getBrandingById(brandingId);
      return branding != null ? branding.getId() : null;
    }

    return null;
  }
}
