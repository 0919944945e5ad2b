/*
 * Collects the role lists and entitlement identifiers that plug-in code checks access against. The
 * role arrays are fixed enum values, while most entitlement strings are read from
 * CourseEntitlement when the class is initialized; the two exceptions are literal strings.
 */
package blackboard.platform.plugin;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.course.CourseEntitlement;

/**
 * This class contains key string constants used in plug-ins
 */
@PublicAPI
public final class PlugInConstants
{

  /**
   * System roles allowed to work with plug-in content, covering every administrative level down to
   * course creator.
   */
  public static final User.SystemRole[] CONTENT_SYS_ALLOWED_ROLES = { User.SystemRole.SYSTEM_ADMIN, User.SystemRole.SYSTEM_SUPPORT,
                                                                     User.SystemRole.ACCOUNT_ADMIN, User.SystemRole.COURSE_CREATOR };
  /**
   * Course roles allowed to work with plug-in content.
   */
  public static final CourseMembership.Role[] CONTENT_COURSE_ALLOWED_ROLES = { CourseMembership.Role.INSTRUCTOR, CourseMembership.Role.TEACHING_ASSISTANT,
                                                                              CourseMembership.Role.COURSE_BUILDER };
  /**
   * Only system administrators may install plug-ins.
   */
  public static final User.SystemRole[] INSTALL_SYS_ALLOWED_ROLES = { User.SystemRole.SYSTEM_ADMIN };

  //Course Entitlements
  public static final String VIEW_COURSE_CONTENT = CourseEntitlement.VIEW_COURSE_CONTENT.getEntitlementUid();
  /**
   * These entitlement strings hold the uid of the matching CourseEntitlement, so they follow
   * whatever uid that enum reports.
   */
  public static final String CREATE_COURSE_CONTENT = CourseEntitlement.CREATE_COURSE_CONTENT.getEntitlementUid();
  public static final String DELETE_COURSE_CONTENT = CourseEntitlement.DELETE_COURSE_CONTENT.getEntitlementUid();
  public static final String MODIFY_COURSE_CONTENT = CourseEntitlement.MODIFY_COURSE_CONTENT.getEntitlementUid();
  public static final String MODIFY_COURSE_CONTENT_AVAILABILITY = CourseEntitlement.MODIFY_COURSE_CONTENT_AVAILABILITY.getEntitlementUid();
  public static final String CONFIGURE_COURSE_AREAS = CourseEntitlement.CONFIGURE_COURSE_AREAS.getEntitlementUid();

  //Other Entitlements
  public static final String SYSTEM_ADMIN_VIEW = "system.administration.top.VIEW";
  /**
   * PlugInUtil.authorizeForCourse checks this literal entitlement; the system admin check uses the
   * one above.
   */
  public static final String COURSE_VIEW = "course.VIEW";

  public static final String COURSE_CONTROL_PANEL_VIEW = CourseEntitlement.VIEW_COURSE_CONTROL_PANEL.getEntitlementUid();

}
