package blackboard.platform.security.persist.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.security.CourseRole;

/**
 * Data access for {@link CourseRole}s (table course_roles).
 */
public final class CourseRoleDAO extends SimpleDAO<CourseRole>
{
  private CourseRoleDAO()
  {
    super(CourseRoleDbMap.MAP);
  }

  public static CourseRoleDAO get()
  {
    // Not a singleton: every call constructs a new DAO over CourseRoleDbMap.MAP.
    return new CourseRoleDAO();
  }

  /**
   * @return the role with the identifier (as stored in course_users.role)
   * @throws KeyNotFoundException when there is no such role
   */
  public CourseRole loadByIdentifier(String identifier) throws KeyNotFoundException, PersistenceRuntimeException
  {
    // Queries the same "Identifier" mapping as CourseRoleDbLoaderImpl.loadByIdentifier, but
    // failures come back unchecked.
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("Identifier", identifier);
    return getDAOSupport().load(query);
  }
}
