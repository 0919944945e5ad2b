package blackboard.data.role;

import blackboard.data.course.CourseMembership.Role;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.Entitlements;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Questions about course and system roles.
 */
public final class RoleUtil
{
  private RoleUtil()
  {
  }

  /**
   * Returns whether the course role is the student role.
   */
  public static boolean isStudentRole( Role role )
  {
    // Each role check in this class answers false for a null role.
    return role != null && CourseRole.Ident.isStudent( role.getIdentifier() );
  }

  /**
   * Returns whether the course role is the guest role.
   */
  public static boolean isGuestRole( Role role )
  {
    return role != null && CourseRole.Ident.isGuest( role.getIdentifier() );
  }

  /**
   * Returns whether the course role is the instructor role or a role that acts as instructor.
   */
  public static boolean isInstructorRole( Role role )
  {
    if ( role == null )
    {
      return false;
    }
    // The built-in instructor role matches by identifier alone. Any other role counts only when
    // its database role acts as instructor, and a role with no database role never does.
    if ( Role.INSTRUCTOR.getIdentifier().equals( role.getIdentifier() ) )
    {
      return true;
    }
    CourseRole dbRole = role.getDbRole();
    return dbRole != null && dbRole.isActAsInstructor();
  }

  /**
   * Returns whether the member holds the student role.
   */
  public static boolean isStudentInCourse( CourseMembership membership )
  {
    return membership != null && isStudentRole( membership.getRole() );
  }

  /**
   * Returns whether a member with this role, enrolled in a parent course through a child course,
   * is shown the child course he is really enrolled in. Students and guests only see the parent
   * course; the course staff sees the child course.
   */
  public static boolean shouldSeeActualEnrolledCourseName( Role role )
  {
    // A null role does not see the child course name; every role except student and guest does.
    return role != null && !isStudentRole( role ) && !isGuestRole( role );
  }

  /**
   * Returns whether the user's primary system role is system administrator.
   */
  public static boolean isUserSystemAdmin( User user )
  {
    return user != null && user.getSystemRole() == User.SystemRole.SYSTEM_ADMIN;
  }

  /**
   * Returns the course roles (custom roles included) that hold the entitlement.
   */
  public static Set<Role> getAllCourseRolesWithEntitlement( String entitlementUid )
  {
    // LinkedHashSet keeps the order of Role.getAllCourseRoles and drops duplicates. Roles without
    // entitlements are skipped.
    Set<Role> roles = new LinkedHashSet<Role>();
    for ( Role role : Role.getAllCourseRoles() )
    {
      Entitlements entitlements = role.getEntitlements();
      if ( entitlements != null && entitlements.has( entitlementUid ) )
      {
        roles.add( role );
      }
    }
    return roles;
  }

  /**
   * Returns the course roles that hold at least one of the entitlements.
   */
  public static Set<Role> getAllCourseRolesWithEntitlements( Collection<String> entitlementUids )
  {
    Set<Role> roles = new LinkedHashSet<Role>();
    // An empty entitlementUids gives an empty set. The inner loop stops at the first match,
    // because one entitlement is enough.
    for ( Role role : Role.getAllCourseRoles() )
    {
      Entitlements entitlements = role.getEntitlements();
      if ( entitlements == null )
      {
        continue;
      }
      for ( String uid : entitlementUids )
      {
        if ( entitlements.has( uid ) )
        {
          roles.add( role );
          break;
        }
      }
    }
    return roles;
  }
}
