package blackboard.persist.course.impl;

import blackboard.data.course.CourseMembershipUID;
import blackboard.persist.Id;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.dao.impl.SimpleDAO;

/**
 * Stores the batch uid of a course membership, kept in its own table beside course_users.
 */
public final class CourseMembershipUIDDAO extends SimpleDAO<CourseMembershipUID>
{
  /**
   * get() returns this one instance; the constructor is private.
   */
  private static final CourseMembershipUIDDAO INSTANCE = new CourseMembershipUIDDAO();

  private CourseMembershipUIDDAO()
  {
    super(CourseMembershipUID.class);
  }

  public static CourseMembershipUIDDAO get()
  {
    return INSTANCE;
  }

  /** @return the map of the uid table, for joins from course membership queries */
  public DbObjectMap getMap()
  {
    // The uid table's map is exposed so course membership queries can join it.
    return getDAOSupport().getMap();
  }

  /**
   * Deletes the uid row of the given membership, if there is one.
   */
  public void deleteByMembershipId(Id courseMembershipId)
  {
    // This filters on the courseMembershipId property of the uid map. When no row matches, nothing
    // is deleted.
    SimpleDeleteQuery query = new SimpleDeleteQuery(getMap());
    query.addWhere("courseMembershipId", courseMembershipId);
    getDAOSupport().execute(query);
  }
}
