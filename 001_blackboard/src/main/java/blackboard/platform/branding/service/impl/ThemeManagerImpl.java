/*
 * Looks up themes through the shared ThemeDAO and turns an unknown id into null. A branding's
 * theme is found in two steps: load the branding through BrandingManager, then look up its theme
 * id.
 */
package blackboard.platform.branding.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.branding.service.ThemeDAO;
import blackboard.platform.branding.service.ThemeManager;

import java.util.List;

/**
 * Theme manager reading the themes through {@link ThemeDAO}.
 */
public class ThemeManagerImpl implements ThemeManager
{
  @Override
  public Theme getThemeByThemeId(Id themeId)
  {
    try
    {
      return ThemeDAO.DEFAULT.getInstance().loadById(themeId);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  @Override
  public Theme getThemebyBrandingId(Id brandingId) throws BrandingException
  {
    // A BrandingException from loading the branding passes to the caller unchanged; a theme id
    // that matches no theme gives null instead.
    Branding branding = BrandingManager.Factory.getInstance().getBrandingById(brandingId);
    return getThemeByThemeId(branding.getThemeId());
  }

  @Override
  public List<Theme> getAllThemes()
  {
    return ThemeDAO.DEFAULT.getInstance().loadAll();
  }

  @Override
  public Theme getThemeByExtRef(String extRef)
  {
    return ThemeDAO.DEFAULT.getInstance().getThemeByExtRef(extRef);
  }
}
