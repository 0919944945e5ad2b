package blackboard.servlet.renderer.ngui;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * The lock switch of the breadcrumb bar (e.g. to lock a course or an item against changes). Labels
 * come from the ng_tags bundle (lockunlock.title, lockunlock.locked, lockunlock.unlocked).
 */
public class LockUnlockToggleRenderer extends ViewToggleRenderer
{
  /**
   * @param lockHref link that locks
   * @param unlockHref link that unlocks
   * @param locked true when currently locked
   */
  public LockUnlockToggleRenderer(String lockHref, String unlockHref, boolean locked)
  {
    // The locked state takes the place that edit mode takes in EditModeViewToggleRenderer.
    // lockHref pairs with the locked label and unlockHref with the unlocked label.
    super(label("lockunlock.title"), label("lockunlock.locked"), lockHref, label("lockunlock.unlocked"), unlockHref,
          locked);
  }

  private static String label(String key)
  {
    // The bundle is fetched for each label, so three times per switch.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
    return bundle.getString(key);
  }
}
