package blackboard.platform.branding.service;

import blackboard.persist.Id;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.common.Theme;

import java.util.List;

/**
 * Gives access to the installed themes.
 */
public interface ThemeManager
{
  /**
   * @return the theme, or null when there is none with that id
   */
  Theme getThemeByThemeId(Id themeId);

  /**
   * @return the theme of the branding
   * @throws BrandingException if the branding cannot be loaded
   */
  Theme getThemebyBrandingId(Id brandingId) throws BrandingException;

  /**
   * Default and custom themes come together; ThemeManagerImpl applies no filter.
   */
  List<Theme> getAllThemes();

  /**
   * @return the theme with the directory name, or null
   */
  Theme getThemeByExtRef(String extRef);
}
