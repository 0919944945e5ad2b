package blackboard.platform.branding.service;

import blackboard.persist.Id;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.ThemeType;

import java.util.List;

/**
 * Gives access to the color palettes and to their style sheets, one per theme type.
 */
public interface ColorPaletteManager
{
  /**
   * @return the palette with the directory name, or null
   */
  ColorPalette getColorPaletteByExtRef(String extRef);

  /**
   * @return the palette, or null when there is none with that id
   */
  ColorPalette getColorPaletteByColorPaletteId(Id colorPaletteId);

  /**
   * ColorPaletteManagerImpl loads every row with no filter, so default and custom palettes come
   * together in one list.
   */
  List<ColorPalette> getAllColorPalettes();

  /**
   * @param themeType theme type the style sheet is for; null for the palette's own style sheet
   * @return web path of the palette's style sheet for the theme type
   */
  String getCssLocation(ColorPalette palette, ThemeType themeType);

  /**
   * @param themeType theme type the style sheet is for; null for the palette's own style sheet
   * @return the palette's style sheet file for the theme type
   */
  java.io.File getCssFile(ColorPalette palette, ThemeType themeType);
}
