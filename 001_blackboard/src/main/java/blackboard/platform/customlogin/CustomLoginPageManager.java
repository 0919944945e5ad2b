package blackboard.platform.customlogin;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.customlogin.impl.CustomLoginPageManagerImpl;

/**
 * Keeps the custom login page that a branding shows in place of the standard login page.
 */
public interface CustomLoginPageManager
{
  /**
   * @param brandingId the branding
   * @return the location of the branding's custom login page, or null when it uses the standard
   *         page
   */
  String getBrandCustomLoginPage( Id brandingId ) throws PersistenceException;

  /**
   * Sets the custom login page of a branding.
   *
   * @param brandingId the branding
   * @param pageLocation the location of the page; null removes the branding's custom page
   */
  void setBrandCustomLoginPage( Id brandingId, String pageLocation ) throws PersistenceException;

  /**
   * Hands out the manager.
   */
  final class Factory
  {
    /**
     * Created when Factory is first used. Every caller gets this same manager.
     */
    private static final CustomLoginPageManager INSTANCE = new CustomLoginPageManagerImpl();

    private Factory()
    {
    }

    /**
     * Returns the one shared instance. The implementation has no instance fields, so sharing it
     * across callers carries no per-caller state.
     */
    public static CustomLoginPageManager getInstance()
    {
      return INSTANCE;
    }
  }
}
