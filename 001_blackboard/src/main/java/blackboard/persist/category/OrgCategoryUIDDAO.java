package blackboard.persist.category;

import blackboard.data.category.OrgCategoryUID;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.platform.query.Criteria;

/**
 * Reads and writes the batch UIDs of organization category memberships.
 */
public class OrgCategoryUIDDAO extends SimpleDAO<OrgCategoryUID>
{
  public OrgCategoryUIDDAO()
  {
    // The entity class tells SimpleDAO which mapping this DAO reads and writes.
    super(OrgCategoryUID.class);
  }

  /**
   * Deletes the batch UID rows of the membership.
   *
   * @param membershipId id of the organization category membership
   */
  public void deleteByOrgCategoryMembershipId(Id membershipId)
  {
    DeleteQuery query = new DeleteQuery(getDAOSupport().getMap());
    Criteria criteria = query.getCriteria();
    // The name is a mapped property, not a column. Every UID row of the membership matches and is
    // removed.
    criteria.add(criteria.createBuilder().equal("orgCategoryMembershipId", membershipId));
    getDAOSupport().delete(query);
  }
}
