package blackboard.platform.security.persist;

import blackboard.data.course.CourseMembership;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SystemRole;

/**
 * Loads the entitlements granted to roles (tables course_role_entitlement and
 * system_role_entitlement). Failures are unchecked, as role objects hand the result out from
 * plain getters.
 */
public interface EntitlementDbLoader extends Loader
{
  /** Type name under which the persistence manager finds the implementation. */
  String TYPE = "EntitlementDbLoader";

  /**
   * @return the entitlements granted to the course role; empty when it has none
   * @throws PersistenceRuntimeException when they cannot be loaded
   */
  Entitlements loadByCourseRole(CourseMembership.Role role);

  /**
   * @return the entitlements granted to the system role; empty when it has none
   * @throws PersistenceRuntimeException when they cannot be loaded
   */
  Entitlements loadBySystemRole(SystemRole role);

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
    public static EntitlementDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (EntitlementDbLoader) pm.getLoader(TYPE);
    }
  }
}
