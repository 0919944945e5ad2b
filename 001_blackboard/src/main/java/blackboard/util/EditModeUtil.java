package blackboard.util;

import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.session.BbSession;

/**
 * The course "edit mode" switch: users who may change a course area can turn edit mode on and off;
 * the choice is kept in their session (global key {@value #SESSION_KEY}, "true"/"false") and is on
 * until they turn it off.
 */
public final class EditModeUtil
{
  /** Session key of the user's edit mode choice. */
  public static final String SESSION_KEY = "editMode";

  private EditModeUtil()
  {
  }

  /**
   * @param entitlementUid the entitlement needed to edit the area
   * @return true when the current user holds the entitlement and has edit mode on
   */
  public static boolean getEditMode(String entitlementUid)
  {
    // The session is read only when the user holds the entitlement.
    return SecurityUtil.userHasEntitlement(entitlementUid) && isEditModeOn();
  }

  private static boolean isEditModeOn()
  {
    BbSession session = ContextManagerFactory.getInstance().getContext().getSession();
    if (session == null)
    {
      // Without a session there is no choice to read, so edit mode counts as off.
      return false;
    }
    try
    {
      String value = session.getGlobalKey(SESSION_KEY);
      // An unset key counts as on; any value other than "true" (case-insensitive) counts as off.
      return value == null || Boolean.parseBoolean(value);
    }
    catch (PersistenceException e)
    {
      // Unchecked so getEditMode can be called without handling PersistenceException.
      throw new IllegalStateException("Unable to read the edit mode of the session", e);
    }
  }

  /**
   * @return true when the current user may configure the course areas (the entitlement of the
   *         course menu's edit mode) and has edit mode on
   */
  public static boolean getEditMode()
  {
    return getEditMode(blackboard.platform.course.CourseEntitlement.CONFIGURE_COURSE_AREAS.getEntitlementUid());
  }
}
