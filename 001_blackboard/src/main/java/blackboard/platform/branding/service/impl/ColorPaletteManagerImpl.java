package blackboard.platform.branding.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.ThemeType;
import blackboard.platform.branding.service.ColorPaletteDAO;
import blackboard.platform.branding.service.ColorPaletteManager;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.BrandingFileManager;
import blackboard.platform.branding.common.Branding;

import java.io.File;
import java.util.List;

/**
 * Color palette manager reading the palettes through {@link ColorPaletteDAO}. A palette keeps one
 * style sheet per theme type, named after the theme type, in its directory; the web path carries
 * the generated-file marker that BrandingManager strips when it serves the file.
 */
public class ColorPaletteManagerImpl implements ColorPaletteManager
{
  /**
   * Name of the palette's own style sheet, used when no theme type is given.
   */
  public static final String DEFAULT_CSS_NAME = "colorpalette";

  @Override
  public ColorPalette getColorPaletteByExtRef(String extRef)
  {
    return ColorPaletteDAO.DEFAULT.getInstance().getColorPaletteByExtRef(extRef);
  }

  @Override
  public ColorPalette getColorPaletteByColorPaletteId(Id colorPaletteId)
  {
    try
    {
      // This returns null for an id with no row, matching the interface contract.
      return ColorPaletteDAO.DEFAULT.getInstance().loadById(colorPaletteId);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  @Override
  public List<ColorPalette> getAllColorPalettes()
  {
    return ColorPaletteDAO.DEFAULT.getInstance().loadAll();
  }

  private static String cssName(ThemeType themeType)
  {
    // A null theme type selects the palette's own sheet, "colorpalette". Otherwise the theme
    // type's ext ref is the name, so that ext ref must be usable as a file name.
    return themeType == null ? DEFAULT_CSS_NAME : themeType.getExtRef();
  }

  @Override
  public String getCssLocation(ColorPalette palette, ThemeType themeType)
  {
    // For example, palette "ocean" and theme type "modern" give
    // /branding/colorpalettes/ocean/generated/colorpalette.generated.modern.css, while the file on
    // disk is modern.css. BrandingManager strips the generated marker when serving. A null palette
    // throws NullPointerException.
    return "/branding/" + BrandingManager.DIR_BRANDING_COLOR_PALETTES + "/" + palette.getExtRef()
           + "/generated/colorpalette.generated." + cssName(themeType) + ".css";
  }

  @Override
  public File getCssFile(ColorPalette palette, ThemeType themeType)
  {
    try
    {
      BrandingFileManager mgr = FileSystemServiceFactory.getInstance().getFileManager(Branding.DATA_TYPE);
      // The isDefault flag chooses between the shipped directory and the uploaded one.
      File dir = mgr.getColorPaletteDirectory(palette.getExtRef(), palette.getIsDefault());
      return new File(dir, cssName(themeType) + ".css");
    }
    catch (FileSystemException e)
    {
      // Turns the checked exception into an unchecked one, so callers declare nothing. The message
      // names the palette's ext ref.
      throw new IllegalStateException("Color palette directory not available: " + palette.getExtRef(), e);
    }
  }
}
