package blackboard.platform.security.persist;

import blackboard.data.course.CourseMembership;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.security.CourseRole;

import java.util.List;

/**
 * Loads {@link CourseRole}s: the fixed course membership roles and the custom roles created by
 * administrators (table course_roles).
 */
public interface CourseRoleDbLoader extends Loader
{
  /** Type name under which the persistence manager finds the implementation. */
  String TYPE = "CourseRoleDbLoader";

  /**
   * @return the role with the identifier (e.g. "P" or a custom role's identifier)
   * @throws KeyNotFoundException when there is no such role
   */
  CourseRole loadByIdentifier(String identifier) throws KeyNotFoundException, PersistenceException;

  /**
   * @return the stored role behind a course membership role
   * @throws KeyNotFoundException when the role is not stored
   */
  CourseRole loadByCourseRole(CourseMembership.Role role) throws KeyNotFoundException, PersistenceException;

  /**
   * @return all roles, in sort order
   */
  List<CourseRole> loadAll() throws PersistenceException;

  /**
   * @return the roles administrators may remove (the custom roles), in sort order
   */
  List<CourseRole> loadRemovable() throws PersistenceException;

  /**
   * @return the roles that are granted the entitlement, in sort order
   */
  List<CourseRole> loadWithEntitlement(String entitlementUid) throws PersistenceException;

  /**
   * Returns the loader the persistence manager is configured with.
   */
  final class Default
  {
    /**
     * Holder for getInstance only; never instantiated.
     */
    private Default()
    {
    }

    /**
     * Looks the loader up by TYPE on every call. The registered loader must implement this
     * interface, or the cast throws ClassCastException.
     */
    public static CourseRoleDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (CourseRoleDbLoader) pm.getLoader(TYPE);
    }
  }
}
