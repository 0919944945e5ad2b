/*
 * Reads theme types through the shared ThemeTypeDAO; lookup by id turns KeyNotFoundException into
 * null, and the full list comes straight from loadAll.
 */
package blackboard.platform.branding.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.branding.common.ThemeType;
import blackboard.platform.branding.service.ThemeTypeDAO;
import blackboard.platform.branding.service.ThemeTypeManager;

import java.util.List;

/**
 * Theme type manager reading the theme types through {@link ThemeTypeDAO}.
 */
public class ThemeTypeManagerImpl implements ThemeTypeManager
{
  @Override
  public ThemeType getThemeTypeById(Id themeTypeId)
  {
    try
    {
      return ThemeTypeDAO.DEFAULT.getInstance().loadById(themeTypeId);
    }
    catch (KeyNotFoundException e)
    {
      // Callers must test for null instead of catching the lookup failure.
      return null;
    }
  }

  @Override
  public List<ThemeType> getAllThemeTypes()
  {
    return ThemeTypeDAO.DEFAULT.getInstance().loadAll();
  }
}
