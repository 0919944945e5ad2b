/*
 * Loads course category memberships and adds lookup by batch UID to the inherited loaders. The
 * lookup joins membership rows to the UID entity on the membership id, filters on the batch UID
 * and expects a single result. The overload without a connection passes null to the one with a
 * connection.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.data.category.CourseCategoryUID;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.CourseCategoryMembershipDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;

import java.sql.Connection;

/**
 * Implementation of <code>CourseCategoryMembershipDbLoader</code>.
 *
 */
public class CourseCategoryMembershipDbLoaderImpl extends BaseCategoryMembershipDbLoaderImpl<BbCourseCategoryMembership> implements CourseCategoryMembershipDbLoader
{

  /**
   * @see blackboard.persist.category.CourseCategoryMembershipDbLoader#loadByBatchUID(java.lang.String, java.sql.Connection)
   */
  public BbCourseCategoryMembership loadByBatchUID(String batchUID, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Alias m names the membership table; the join and the criteria use ccmuid for the UID table.
    SimpleJoinQuery query = new SimpleJoinQuery(getObjectMap(), "m");
    
    // Marks the query as returning one object rather than a list.
    query.setSingleObject(true);
    
    // The inner join links the UID's courseCategoryMembershipId to the membership id, so
    // memberships without a UID row are never returned.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(CourseCategoryUID.class), "ccmuid", "courseCategoryMembershipId", "id", false);
    
    Criteria c = query.getCriteria();
    
    // Filters on an exact match of the UID entity's batchUID.
    c.add(c.createBuilder("ccmuid").equal("batchUID", batchUID));
    
    return super.loadObject(query, con);
  }

  /**
   * @see blackboard.persist.category.CourseCategoryMembershipDbLoader#loadByBatchUID(java.lang.String)
   */
  public BbCourseCategoryMembership loadByBatchUID(String batchUID) throws KeyNotFoundException, PersistenceException
  {
    return loadByBatchUID(batchUID, null);
  }

  protected DbObjectMap getObjectMap()
  {
    return CourseCategoryMembershipDbMap.MAP;
  }
  
}
