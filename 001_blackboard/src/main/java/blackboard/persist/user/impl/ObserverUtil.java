/*
 * Static helpers for the observer role. They decide from system roles whether a user is an
 * observer or may be observed, read the current request context to tell whether an observer is
 * browsing, and load the data an observer sees on behalf of an observee. The context-based methods
 * fetch the context from ContextManagerFactory on each call, and
 * loadObservedUserMembershipInContext() passes to its Id overload once a course is in context.
 * getCourseIdsObserversCanSeeTool runs a named external query and filters its rows inside the row
 * handler.
 */
package blackboard.persist.user.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.user.observer.ObserverAssociationManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObserverUtil
{
  /**
   * System roles that can never be observed; canBeObservee rejects any user whose role identifier
   * is in this fixed, unmodifiable set.
   */
  public static final Set<String> NON_OBSERVEE_ROLE_IDENTIFIERS = Collections.unmodifiableSet(new HashSet<>(Arrays
      .asList(User.SystemRole.OBSERVER.getIdentifier(), User.SystemRole.SYSTEM_ADMIN.getIdentifier(),
          User.SystemRole.GUEST.getIdentifier())));

  /**
   * Load the list of course Ids that allow observers to see a tool.
   *
   * @param appHandle
   *          The tool application handle
   * @param observeeUserId
   *          The Id of the observee being observed
   * @return the Ids of the courses whose observer mask allows the tool
   */
  public static List<Id> getCourseIdsObserversCanSeeTool(String appHandle, Id observeeUserId)
  {
    ExternalSelectQuery eq = ExternalQueryFactory.getInstance().loadSelect("observer/observer/observer.courses_for_tool_and_user");
    final List<Id> ids = new ArrayList<Id>();
    // The handler keeps only rows whose course mask bits are all present in the tool's
    // allowObserverMask; the returned course id is not used, and results collect in ids.
    eq.setRowHandler((query, rst) -> {
      Id courseId = Id.generateId(Course.DATA_TYPE, rst.getLong(1));
      // Worked example: service level "C" gives mask 4, so an allowObserverMask of 6 passes (4 & 6
      // == 4) while 2 fails (4 & 2 == 0); any other level gives mask 2, which passes for 2, 3, 6
      // or 7.
      int allowObserverMask = rst.getInt(2);
      String serviceLevel = rst.getString(3);
      // default service level is to be a student(2)
      int courseMask = serviceLevel.equals("C") ? 4 : 2;

      // check if courseMask is within the allowObserverMask
      if ((courseMask & allowObserverMask) == courseMask)
        ids.add(courseId);
      return courseId;
    });
    eq.setValue("application", new StringWrapper(appHandle, false));
    eq.setValue("observee_id", observeeUserId);
    try
    {
      eq.run();
    }
    catch (PersistenceException e)
    {
      // Checked failures are rethrown unchecked, so callers never get a partial list.
      throw new PersistenceRuntimeException(e);
    }
    return ids;
  }

  public static boolean isObserver(User user)
  {
    // A null user and every role other than OBSERVER yield false.
    if (null != user && User.SystemRole.OBSERVER == user.getSystemRole())
    {
      return true;
    }
    return false;
  }

  public static boolean isCurrentContextUserObserver()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // A user who holds a course membership in the current context counts as a participant, not an
    // observer, even if their system role is OBSERVER.
    return (null == ctx.getCourseMembership() && isObserver(ctx.getUser()));
  }

  public static boolean canBeObservee(User user)
  {
    if (user != null && !NON_OBSERVEE_ROLE_IDENTIFIERS.contains(user.getSystemRole().getIdentifier()))
    {
      return true;
    }
    return false;
  }

  public static boolean isObserveringInCourseContext()
  {
    final Context ctx = ContextManagerFactory.getInstance().getContext();
    // Unlike isCurrentContextUserObserver, this ignores whether the user also has a membership; it
    // needs only a course in context and the observer role.
    return ctx.hasCourseContext() && isObserver(ctx.getUser());
  }

  /**
   * Loads the observed user's course membership
   * 
   * @return membership or null if not found or no course in context
   */
  public static CourseMembership loadObservedUserMembershipInContext()
  {
    final Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx.hasCourseContext())
    {
      return loadObservedUserMembershipInContext(ctx.getCourseId());
    }
    return null;
  }

  public static CourseMembership loadObservedUserMembershipInContext(Id courseId)
  {
    final Context ctx = ContextManagerFactory.getInstance().getContext();
    // Non-observers get null without any lookup.
    if (isObserver(ctx.getUser()))
    {
      List<User> list = ObserverAssociationManagerFactory.getInstance().loadCurrentObserveeAsList(ctx.getUserId());
      if (list.size() > 0)
      {
        // Only the first current observee is used; if there are several, the others are ignored
        // for this lookup.
        User observedUser = list.get(0);
        CourseMembership membership;
        try
        {
          membership = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, observedUser.getId());
          return membership;
        }
        catch (PersistenceException e)
        {
          // Load failures are logged and end in the null return below rather than propagating.
          LogServiceFactory.getInstance().logError("Failed to load membership for observed user " + observedUser.getId().toExternalString(), e);
        }
      }
    }
    return null;
  }
}
