package blackboard.platform.branding.service;

import blackboard.persist.Id;
import blackboard.platform.branding.common.ThemeType;

import java.util.List;

/**
 * Gives access to the theme types.
 */
public interface ThemeTypeManager
{
  /**
   * @return the theme type, or null when there is none with that id
   */
  ThemeType getThemeTypeById(Id themeTypeId);

  /**
   * Returns every theme type with no filter.
   */
  List<ThemeType> getAllThemeTypes();
}
