package blackboard.persist.category;

import blackboard.data.category.CourseCategoryUID;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.platform.query.Criteria;

/**
 * Reads and writes the batch UIDs of course category memberships.
 */
public class CourseCategoryUIDDAO extends SimpleDAO<CourseCategoryUID>
{
  public CourseCategoryUIDDAO()
  {
    // The entity class tells SimpleDAO which mapping this DAO reads and writes.
    super(CourseCategoryUID.class);
  }

  /**
   * Deletes the batch UID rows of the membership.
   *
   * @param membershipId id of the course category membership
   */
  public void deleteByCourseCatMembershipId(Id membershipId)
  {
    DeleteQuery query = new DeleteQuery(getDAOSupport().getMap());
    Criteria criteria = query.getCriteria();
    // The name is a mapped property, not a column. Every UID row of the membership matches and is
    // removed.
    criteria.add(criteria.createBuilder().equal("courseCategoryMembershipId", membershipId));
    getDAOSupport().delete(query);
  }
}
