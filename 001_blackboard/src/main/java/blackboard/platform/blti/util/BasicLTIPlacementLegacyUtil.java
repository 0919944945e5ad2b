package blackboard.platform.blti.util;

import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

/**
 * Helpers for LTI placements shown through the classic navigation (tool lists, course menus).
 */
public final class BasicLTIPlacementLegacyUtil
{
  private BasicLTIPlacementLegacyUtil()
  {
  }

  /**
   * @param ni a navigation item
   * @return true when the item's application is an LTI placement set to launch in a new window (the
   *         link must then open in a new window whatever the item says); false otherwise
   */
  public static boolean getPlacementNewWindowOverrideByNavigationItem(NavigationItem ni)
  {
    if (ni == null || StringUtil.isEmpty(ni.getApplication()))
    {
      return false;
    }
    try
    {
      NavigationApplication app = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(ni.getApplication());
      // An application without a valid placement id is an ordinary tool and never forces a new
      // window.
      if (app == null || !Id.isValid(app.getBasicLTIPlacementId()))
      {
        return false;
      }
      BasicLTIPlacement placement = BasicLTIPlacementManager.Factory.getInstance().loadById(app.getBasicLTIPlacementId(), false);
      return placement != null && placement.isLaunchNewWindow();
    }
    catch (KeyNotFoundException e)
    {
      // A missing placement counts as no override and is not logged.
      return false;
    }
    catch (PersistenceException e)
    {
      // Other persistence failures are logged but still give false, so the link keeps its own
      // window setting.
      LogServiceFactory.getInstance().logError("Could not load the LTI placement of " + ni.getApplication(), e);
      return false;
    }
  }
}
