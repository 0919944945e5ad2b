package blackboard.data.course;

import java.util.function.Predicate;

/**
 * Accepts the course memberships that have the given role.
 */
public class CourseMembershipRoleFilter implements Predicate<CourseMembership>
{
  private final CourseMembership.Role _role;

  public CourseMembershipRoleFilter( CourseMembership.Role role )
  {
    _role = role;
  }

  @Override
  public boolean test( CourseMembership membership )
  {
    // A null role given to the constructor throws NullPointerException here, not at construction.
    return _role.equals( membership.getRole() );
  }
}
