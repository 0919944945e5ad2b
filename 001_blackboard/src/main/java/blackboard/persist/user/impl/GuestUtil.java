package blackboard.persist.user.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

/**
 * Tells whether a user acts as a guest. The guest user may hold other roles (it can look like an
 * administrator), so in a course the membership decides: its role is the guest role. Without a
 * membership, the user is a guest when there is no user or it is the guest user.
 */
public final class GuestUtil
{
  private GuestUtil()
  {
  }

  /**
   * @param user the user, may be null (nobody logged in)
   * @param membership the user's membership in the course at hand, may be null
   * @return whether the user acts as a guest
   */
  public static boolean isGuest( User user, CourseMembership membership )
  {
    // A membership decides on its own: a guest user enrolled with any other role is not a guest
    // here, and user.isGuest() is not consulted.
    if ( membership != null )
    {
      return RoleUtil.isGuestRole( membership.getRole() );
    }
    // Without a membership, no user at all (nobody logged in) counts as a guest.
    return user == null || user.isGuest();
  }

  /**
   * @return whether the user of the current context acts as a guest in the context's course; false
   *         without a course context
   */
  public static boolean isGuestInCourseAccessContext()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Outside a course context this is false even for the guest user; isGuest answers without a
    // course.
    if ( ctx == null || !ctx.hasCourseContext() )
    {
      return false;
    }
    return isGuest( ctx.getUser(), ctx.getCourseMembership() );
  }
}
