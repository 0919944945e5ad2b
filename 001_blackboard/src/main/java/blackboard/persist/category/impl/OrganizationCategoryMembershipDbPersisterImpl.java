/*
 * Saves and deletes organization category memberships; every operation except the batch UID delete
 * is guarded by a persist or delete permission. Saving runs inside one database transaction: the
 * membership row is written through OrganizationCategoryMembershipDbMap.MAP, any batch UID record
 * is replaced through OrgCategoryUIDDAO, and database constraint errors are turned into more
 * specific exceptions. The overloads without a connection pass null, and the BbCategoryMembership
 * overloads narrow the type before delegating to the typed persist. Deletion by batch UID finds
 * membership ids through a join with the OrgCategoryUID mapping.
 */
package blackboard.persist.category.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.category.BbCategoryMembership;
import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.data.category.OrgCategoryUID;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceConstraintException;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.OrgCategoryUIDDAO;
import blackboard.persist.category.OrganizationCategoryMembershipDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.query.Criteria;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.sql.Connection;

public class OrganizationCategoryMembershipDbPersisterImpl extends NewBaseDbPersister<BbOrganizationCategoryMembership>
    implements OrganizationCategoryMembershipDbPersister
{
  /**
   * Permission objects built once in the constructor and checked on every persist and deleteById
   * call.
   */
  private final PersistPermission _persistPerm;
  private final PersistPermission _deletePerm;
  /**
   * Constraint names matched against persistence errors in persist to choose the exception that is
   * thrown.
   */
  private static final String PERSIST_UNIQUE_CONSTRAINT = "community_course_category_ak1";
  private static final String PERSIST_CATEGORY_FK_CONSTRAINT = "community_course_category_fk2";

  private final OrgCategoryUIDDAO _uidDAO;

  public OrganizationCategoryMembershipDbPersisterImpl()
  {
    _persistPerm = new PersistPermission("OrganizationCategoryMembership", "persist");
    _deletePerm = new PersistPermission("OrganizationCategoryMembership", "delete");

    _uidDAO = new OrgCategoryUIDDAO();
  }

  @Override
  public void init(final BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
  }


  @Override
  public void persist(BbOrganizationCategoryMembership categoryMembership)
      throws ValidationException, PersistenceException
  {
    persist(categoryMembership, null);
  }

  @Override
  public void persist(BbCategoryMembership categoryMembership)
      throws ValidationException, PersistenceException
  {
    persist(categoryMembership, null);
  }

  @Override
  public void persist(BbCategoryMembership categoryMembership, Connection con)
      throws ValidationException, PersistenceException
  {
    // Rejects any other membership type, including null because instanceof is false for null,
    // before the typed overload runs.
    if (!(categoryMembership instanceof BbOrganizationCategoryMembership))
      throw new PersistenceException("Incorrect category type");
    persist((BbOrganizationCategoryMembership)categoryMembership, con);
  }

  @Override
  public void persist(final BbOrganizationCategoryMembership categoryMembership, Connection con)
      throws ValidationException, PersistenceException
  {
    // The permission check runs before and outside the transaction.
    SecurityUtil.checkPermission(_persistPerm);
    ConnectionManager.getDefaultInstance().performTransaction(
        new DatabaseTransaction("OrganizationCategoryMembershipDbPersisterImpl.persist")
      {
        @Override
        public void run(Connection connection) throws PersistenceException, ValidationException
        {
          try
          {
            // Runs first so the membership row exists and getId() below refers to it when the
            // batch UID record is written.
            doPersist(OrganizationCategoryMembershipDbMap.MAP, categoryMembership, connection);
            
            // If a batchUID has been set, replace the stored batchUID record for this membership
            if (StringUtil.notEmpty(categoryMembership.getBatchUID()))
            {
              // Deleting first means a changed batch UID does not leave the old record pointing at
              // this membership. A null or empty batch UID skips this block and leaves any stored
              // record unchanged.
              _uidDAO.deleteByOrgCategoryMembershipId(categoryMembership.getId());

              OrgCategoryUID membershipUID = new OrgCategoryUID();
              membershipUID.setBatchUID(categoryMembership.getBatchUID());
              membershipUID.setOrgCategoryMembershipId(categoryMembership.getId());
              _uidDAO.persist(membershipUID);
            }
          }
          catch (PersistenceException e)
          {
            // The catch also covers the UID DAO calls, so their constraint errors go through the
            // same mapping. A duplicate membership becomes PersistenceConstraintException, a
            // missing category becomes KeyNotFoundException, and anything else is rethrown
            // unchanged.
            if (ExceptionUtil.isSqlConstraintViolation(e, PERSIST_UNIQUE_CONSTRAINT))
            {
              throw new PersistenceConstraintException(PERSIST_UNIQUE_CONSTRAINT, e);
            }
            else if (ExceptionUtil.isSqlConstraintViolation(e, PERSIST_CATEGORY_FK_CONSTRAINT))
            {
              throw new KeyNotFoundException("Category not found", e);
            }
            else
            {
              throw e;
            }
          }
        }
      });
  }

  @Override
  public void deleteById(Id membershipId) throws KeyNotFoundException, PersistenceException
  {
    deleteById(membershipId, null);
  }

  @Override
  public void deleteById(Id membershipId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePerm);
    // Deletes through the map's delete procedure, with the membership id as its only parameter.
    DeleteProcedureQuery query = new DeleteProcedureQuery(OrganizationCategoryMembershipDbMap.MAP);
    query.addParameter("id", membershipId);
    super.runQuery(query, con);
  }

  ///  NOTE: Does NOT check if the user has permission to delete the category membership
  @Override
  public void deleteByBatchUID(String batchUID) throws KeyNotFoundException, PersistenceException
  {
    deleteByBatchUID(batchUID, null);
  }

  @Override
  public void deleteByBatchUID(String batchUID, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // This overload performs no permission check either. It deletes membership rows whose id is in
    // a subquery of membership ids joined to OrgCategoryUID rows carrying this batch UID. For
    // batch UID X stored against membership M, only M is deleted, and a batch UID with no stored
    // record matches no rows in the subquery.
    DeleteQuery query = new DeleteQuery(OrganizationCategoryMembershipDbMap.MAP);
    DbObjectMapSubquery sq = new DbObjectMapSubquery(query, OrganizationCategoryMembershipDbMap.MAP, "ocm", "id");
    sq.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(OrgCategoryUID.class),
        "ocuid", "orgCategoryMembershipId", "id", false);

    Criteria sqc = sq.getCriteria();
    sqc.add(sqc.createBuilder("ocuid").equal("batchUID", batchUID));

    Criteria dqc = query.getCriteria();
    dqc.add(dqc.in("id", new Object[] {sq}));

    super.runQuery(query, con);
  }
}
