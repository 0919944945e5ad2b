package blackboard.servlet.helper;

import blackboard.data.course.CourseTheme;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.common.ThemeType;
import blackboard.platform.branding.service.ColorPaletteManagerFactory;
import blackboard.platform.branding.service.ThemeManagerFactory;
import blackboard.platform.branding.service.ThemeTypeManagerFactory;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.BrandingFileManager;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.data.ColorPaletteBean;
import blackboard.util.CourseThemeUtil;
import blackboard.util.CssUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds ColorPaletteBean objects whose CSS maps are keyed "theme_type_" plus a theme type or
 * theme ext ref.
 */
public class ColorPalettePickerHelper
{

  /** The css file name for the final css files. */
  public static final String COLOR_PALETTE_CSS_NAME = "colorpalette.css";
  /** The jsp velocity file name for the color palette picker preview */
  public static final String COLOR_PALETTE_VM_NAME = "colorpalette.vm";

  private static final String BASE_THEME_CSS_NAME = "theme";

  /** The resource bundle to retrieve color-palette */
  public static final String RESOURCE_BUNDLE = "color_palette";

  /**
   * generate a list of color palette beans.
   *
   * @param activeThemeType active theme
   * @return a list of color palette beans.
   */
  public static List<ColorPaletteBean> getPalettes(ThemeType activeThemeType)
  {
    try
    {
      ArrayList<ColorPaletteBean> paletteBeans = new ArrayList<ColorPaletteBean>();
      List<ColorPalette> palettes = ColorPaletteManagerFactory.getInstance().getAllColorPalettes();
      for (ColorPalette palette : palettes)
      {
        ColorPaletteBean colorPaletteBean = getColorPaletteBean(palette, activeThemeType);
        paletteBeans.add(colorPaletteBean);
      }

      return paletteBeans;
    }
    catch (Exception e)
    {
      throw new RuntimeException("Error getting color palettes", e);
    }
  }

  /**
   * Generate <code>ColorPaletteBean</code> for the course theme.
   *
   * @param theme Theme object
   * @param activeThemeType active theme
   * @param courseTheme a course theme to copy the CSS from

   * @return color palette bean for the theme
   */
  public static ColorPaletteBean getColorPaletteBeanForTheme(Theme theme, ThemeType activeThemeType, CourseTheme courseTheme)
  {
    try
    {
      ColorPalette palette = new ColorPalette();
      // The empty name is the key for the bundle label lookup below.
      palette.setName("");
      palette.setExtRef(theme.getExtRef());
      palette.setIsDefault(theme.getIsDefault());

      return getColorPaletteBean(palette, activeThemeType, theme.getExtRef(), courseTheme);
    }
    catch (Exception e)
    {
      throw new RuntimeException("Error generating current brand theme color palette", e);
    }
  }

  /**
   * Generate <code>ColorPaletteBean</code> for theme indicated by the palette.
   *
   * @param palette given color palette
   * @param activeThemeType active theme of the site
   * @return color palette bean for the <code>palette</code>
   */
  public static ColorPaletteBean getColorPaletteBean(ColorPalette palette, ThemeType activeThemeType)
  {
    // An empty theme ext ref selects the branch that loads palette CSS per theme type.
    return getColorPaletteBean(palette, activeThemeType, "", null);
  }

  /** Directory for reading base theme css files. */
  private static final String DOCS_DIR = ConfigurationServiceFactory.getInstance().getBlackboardDir().getAbsolutePath() + File.separatorChar + "docs";

  /**
   *
   * Generate <code>ColorPaletteBean</code> for theme indicated by the palette and the theme extRef.
   *
   * @param palette given color palette
   * @param activeThemeType active theme of the site
   * @param themeExtRef external ref of the theme
   * @param courseTheme a course theme to copy the CSS from
   * @return color palette data bean for the <code>palette</code>
   */
  public static ColorPaletteBean getColorPaletteBean(ColorPalette palette, ThemeType activeThemeType, String themeExtRef, CourseTheme courseTheme)
  {
    Map<String, Map<String, String>> cssMaps = new HashMap<String, Map<String, String>>();
    Map<String, String> cssMap;
    File filePath = null;
    Map<String, String> courseThemeCssMap = null;

    try
    {
      // If a course theme is given, load its css file from the docs directory
      if (courseTheme != null)
      {
        // The course theme CSS is parsed before the loop so it can stand in for the palette's own
        // theme.
        courseThemeCssMap = CssUtil.parseCSS(DOCS_DIR + CourseThemeUtil.getCssFullPath(courseTheme.getCssPath()));
        try
        {
          // URL rewrite failures are logged only; the map is still used with its URLs unchanged.
          CssUtil.updateRelativeUrlsInCss(CourseThemeUtil.getBaseLocation(courseTheme), courseThemeCssMap);
        }
        catch (IllegalArgumentException e)
        {
          LogServiceFactory.getInstance().logError("Error updating CSS declaration URL values in loaded CSS for ColorPalettes.", e);
        }
      }

      if (StringUtil.isEmpty(themeExtRef))   // load the palette css for every theme type
      {
        List<ThemeType> themeTypes = ThemeTypeManagerFactory.getInstance().getAllThemeTypes();
        for (ThemeType themeType : themeTypes)
        {
          filePath = ColorPaletteManagerFactory.getInstance().getCssFile(palette, themeType);
          // A null file from the palette manager would throw here and send the whole call to the
          // dummy palette fallback.
          cssMap = CssUtil.parseCSS(filePath.getAbsolutePath());

          cssMaps.put("theme_type_" + themeType.getType(), cssMap);

        }

        // load css with no ThemeType
        filePath = ColorPaletteManagerFactory.getInstance().getCssFile(palette, null);
        cssMap = CssUtil.parseCSS(filePath.getAbsolutePath());
        // The key "theme_type_" holds the CSS for no theme type.
        cssMaps.put("theme_type_", cssMap);

      }
      else // load the theme css files of every theme
      {
        List<Theme> themes = ThemeManagerFactory.getInstance().getAllThemes();
        for (Theme theme : themes)
        {
          BrandingFileManager bMgr = (BrandingFileManager) FileSystemServiceFactory.getInstance().getFileManager(Branding.DATA_TYPE);

          String themePath = bMgr.getThemeDirectory(theme.getExtRef(), theme.getIsDefault()).getAbsolutePath();
 
          String baseName = BASE_THEME_CSS_NAME;
          filePath = new File(themePath, baseName + ".css");
          // Themes without a base theme.css are logged and left out of the map rather than failing
          // the whole bean.
          if (filePath.exists())
          {
            cssMap = null;

            // For the palette's own theme, use the course theme css when one was loaded and a theme type is active
            if (courseThemeCssMap != null && theme.getExtRef().equals(palette.getExtRef()) && activeThemeType != null)
            {
              cssMap = courseThemeCssMap;
            }
            else
            {
              // Merge theme.css, theme1.css, theme2.css, ... while they exist
              int i = 0;
              filePath = new File(themePath, baseName + ".css");
              do
              {
                Map<String, String> oneMap = CssUtil.parseCSS(filePath.getAbsolutePath());
                if (cssMap == null)
                {
                  cssMap = oneMap;
                }
                else
                {
                  // Later files override earlier ones for the same key, so theme2.css wins over
                  // theme1.css and theme.css.
                  cssMap.putAll(oneMap);
                }
                i++;
                // Numbering starts at 1 after theme.css and stops at the first missing file, e.g.
                // a missing theme2.css hides theme3.css.
                filePath = new File(themePath, baseName + i + ".css");
              }
              while (filePath.exists());

              try
              {
                CssUtil.updateRelativeUrlsInCss(theme.getBaseLocation(), cssMap);
              }
              catch (IllegalArgumentException e)
              {
                LogServiceFactory.getInstance().logError("Error updating CSS declaration URL values in loaded CSS for ColorPalettes.", e);
              }
            }
            cssMaps.put("theme_type_" + theme.getExtRef(), cssMap);
          }
          else
          {
            LogServiceFactory.getInstance().logError(
                "Theme " + theme.getId().toExternalString() + " points to file that does not exist: " + filePath.getAbsolutePath());
          }
        }
      }

      String label = LocalizationUtil.getBundleString(RESOURCE_BUNDLE, palette.getName());
      ColorPaletteBean colorPaletteBean = new ColorPaletteBean(palette.getExtRef(), label, 
          activeThemeType == null ? null : activeThemeType.getType(), 
              themeExtRef, cssMaps);

      return colorPaletteBean;
    }
    catch (Exception e)
    {
      // Fall back to a dummy palette
      LogServiceFactory.getInstance().logError("getColorPaletteBean: Failed to get ColorPalette, use dummy ColorPalette. ", e);
      // Any failure yields a fixed preview style under "theme_type_" and the label "unknown", so
      // the picker still renders.
      cssMap = new HashMap<String, String>();
      cssMap.put("schemePreview", "border:2px solid #597298;");
      cssMap.put("schemePreviewBody", "background:#fff;color:#000;");
      cssMap.put("schemePreviewHead", "color:#FFF;background-color:#597298;");
      cssMaps.put("theme_type_", cssMap);
      return new ColorPaletteBean(palette.getExtRef(), "unknown", 
          activeThemeType == null ? null : activeThemeType.getType(), "", cssMaps);
    }
  }
}
