package blackboard.persist.category.impl;

import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.data.category.OrgCategoryUID;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.OrganizationCategoryMembershipDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.util.List;

public class OrganizationCategoryMembershipDbLoaderImpl
    extends BaseCategoryMembershipDbLoaderImpl<BbOrganizationCategoryMembership>
    implements OrganizationCategoryMembershipDbLoader
{
  public OrganizationCategoryMembershipDbLoaderImpl()  {}

  @Override
  public List<BbOrganizationCategoryMembership> loadByOrganizationId(Id organizationId)
      throws KeyNotFoundException, PersistenceException
  {
    // Organization memberships store the organization in the course column, so the course-based
    // lookup is reused.
    return loadByCourseId(organizationId);
  }
  
  
  /**
   * Load a category membership by the batchUID from the database.
   * @param batchUID a non-null batch UID
   * @param con connection to use, or null
   * @return BbOrganizationCategoryMembership object
   * @throws PersistenceException
   */
  @Override
  public BbOrganizationCategoryMembership loadByBatchUID(String batchUID, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // The single-object query makes loadObject return one membership.
    SimpleJoinQuery query = new SimpleJoinQuery(getObjectMap(), "m");
    query.setSingleObject(true);
    // Inner join on the UID table: memberships with no stored batchUID are never found here.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(OrgCategoryUID.class),
        "ocmuid", "orgCategoryMembershipId", "id", false);

    Criteria c = query.getCriteria();
    // Match is exact on batchUID within the UID table aliased "ocmuid".
    c.add(c.createBuilder("ocmuid").equal("batchUID", batchUID));
    
    return super.loadObject(query, con);
  }


  /**
   * Load a category membership by the batchUID from the database.
   * @param batchUID a non-null batch UID
   * @return BbOrganizationCategoryMembership object
   * @throws PersistenceException
   */
  @Override
  public BbOrganizationCategoryMembership loadByBatchUID(String batchUID)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByBatchUID(batchUID, null);
  }

  @Override
  protected DbObjectMap getObjectMap()
  {
    return OrganizationCategoryMembershipDbMap.MAP;
  }
}
