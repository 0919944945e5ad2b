/*
 * Saves and deletes course category memberships. A save first passes a permission check and then
 * runs inside one database transaction: the membership row is written, and when it has a batch
 * UID, any stored UID for that membership is removed and a new one written. Constraint violations
 * from the save are turned into more specific exceptions. Deletes go either through a delete
 * procedure keyed by id or through a delete filtered by a subquery that finds memberships by batch
 * UID.
 */
package blackboard.persist.category.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.category.BbCategoryMembership;
import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.data.category.CourseCategoryUID;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceConstraintException;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.CourseCategoryMembershipDbPersister;
import blackboard.persist.category.CourseCategoryUIDDAO;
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

/**
 * Entity persister for the course category membership entity.
 *
 */
public class CourseCategoryMembershipDbPersisterImpl extends NewBaseDbPersister<BbCourseCategoryMembership> implements CourseCategoryMembershipDbPersister
{
  /**
   * Checked at the start of each course membership save.
   */
  private final PersistPermission _persistPermission = new PersistPermission("CourseCategoryMembership", "persist");
  
  /**
   * Checked before a delete by id.
   */
  private final PersistPermission _deletePermission1 = new PersistPermission("CourseCategoryMembership", "delete");

  /**
   * Constraint names matched against a failed save to choose which exception to raise.
   */
  private static final String PERSIST_UNIQUE_CONSTRAINT = "gateway_course_categories_ak1";
  
  private static final String PERSIST_CATEGORY_FK_CONSTRAINT = "gateway_course_category_fk2";
  
  /**
   * Stores batch UIDs for memberships in their own entity, linked by membership id.
   */
  private final CourseCategoryUIDDAO _uidDAO = new CourseCategoryUIDDAO();

  /**
   * @see blackboard.persist.impl.BaseDbPersister#init(blackboard.persist.BbPersistenceManager, blackboard.base.AppVersion)
   */
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    // Only delegates to the base initializer.
    super.init(pm, appVersion);
  }
  
  /**
   * @see blackboard.persist.category.CategoryMembershipDbPersister#persist(blackboard.data.category.BbCategoryMembership)
   */
  public void persist(BbCategoryMembership categoryMembership) throws ValidationException,
      PersistenceException
  {
    // The static type BbCategoryMembership selects the overload that checks the runtime type.
    persist(categoryMembership, null);
  }

  /**
   * @see blackboard.persist.category.CourseCategoryMembershipDbPersister#persist(blackboard.data.category.BbCourseCategoryMembership)
   */
  public void persist(BbCourseCategoryMembership categoryMembership) throws ValidationException, PersistenceException
  {
    // Goes straight to the course overload with a null connection.
    persist(categoryMembership, null);
  }

  /**
   * @see blackboard.persist.category.CategoryMembershipDbPersister#persist(blackboard.data.category.BbCategoryMembership, java.sql.Connection)
   */
  public void persist(final BbCategoryMembership categoryMembership, Connection con) throws ValidationException, PersistenceException {
    // Non-course memberships are refused before any permission check or database work.
    if(!(categoryMembership instanceof BbCourseCategoryMembership))
    {
      throw new PersistenceException("Incorrect category type");
    }
    // The cast is required; without it, overload resolution would select this same method again
    // and recurse.
    persist((BbCourseCategoryMembership)categoryMembership, con);
  }
  
  /**
   * @see blackboard.persist.category.CourseCategoryMembershipDbPersister#persist(blackboard.data.category.BbCourseCategoryMembership,
   *      java.sql.Connection)
   */
  public void persist(final BbCourseCategoryMembership categoryMembership, Connection con) throws ValidationException,
      PersistenceException
  {
    // Runs before the transaction is opened.
    SecurityUtil.checkPermission(_persistPermission);
    
    // The work inside run() uses the connection supplied by the transaction.
    ConnectionManager.getDefaultInstance().performTransaction(new DatabaseTransaction("CourseCategoryMembershipDbPersisterImpl.persist")
    {
      public void run(Connection connection) throws PersistenceException, ValidationException
      {
        try
        {
          doPersist(CourseCategoryMembershipDbMap.MAP, categoryMembership, connection);
          // The UID steps come after doPersist, so a new membership already has the id they link
          // to. When the batch UID is empty, existing UID rows are left untouched.
          if(StringUtil.notEmpty(categoryMembership.getBatchUID()))
          {
            // Deleting first means a re-save with batch UID B ends with a single UID row, holding
            // B, for this membership.
            _uidDAO.deleteByCourseCatMembershipId(categoryMembership.getId());
            CourseCategoryUID membershipUID = new CourseCategoryUID();
            membershipUID.setBatchUID(categoryMembership.getBatchUID());
            membershipUID.setCourseCategoryMembershipId(categoryMembership.getId());
            _uidDAO.persist(membershipUID);
          }
        }
        catch(PersistenceException e){
          // A duplicate on the unique key becomes a PersistenceConstraintException naming that
          // constraint. A category foreign key failure becomes KeyNotFoundException, and any other
          // error is rethrown as is.
          if(ExceptionUtil.isSqlConstraintViolation(e, PERSIST_UNIQUE_CONSTRAINT))
          {
            throw new PersistenceConstraintException(PERSIST_UNIQUE_CONSTRAINT, e);
          }
          else if(ExceptionUtil.isSqlConstraintViolation(e, PERSIST_CATEGORY_FK_CONSTRAINT))
          {
            throw new KeyNotFoundException("Category not found", e);
          }
          throw e;
        }
      }
    });
  }

  /**
   * @see blackboard.persist.category.CourseCategoryMembershipDbPersister#deleteById(blackboard.persist.Id)
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /**
   * @see blackboard.persist.category.CourseCategoryMembershipDbPersister#deleteById(blackboard.persist.Id,
   *      java.sql.Connection)
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission1);

    // Call the delete procedure
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseCategoryMembershipDbMap.MAP);
    // The procedure receives the membership id as its id parameter.
    query.addParameter("id", id);

    // Run the delete query
    super.runQuery(query, con);
  }

  /**
   * @see blackboard.persist.category.CourseCategoryMembershipDbPersister#deleteByBatchUID(java.lang.String)
   */
  public void deleteByBatchUID(String batchUID) throws KeyNotFoundException, PersistenceException
  {
    deleteByBatchUID(batchUID, null);
  }

  /**
   * @see blackboard.persist.category.CourseCategoryMembershipDbPersister#deleteByBatchUID(java.lang.String, java.sql.Connection)
   */
  public void deleteByBatchUID(String batchUID, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Deletes the membership rows whose id is among those the subquery returns.
    DeleteQuery query = new DeleteQuery(CourseCategoryMembershipDbMap.MAP);
    
    // The subquery selects ccm.id from memberships joined to UID rows under alias ccuid.
    DbObjectMapSubquery sq = new DbObjectMapSubquery(query, CourseCategoryMembershipDbMap.MAP, "ccm", "id");
    sq.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(CourseCategoryUID.class), "ccuid", "courseCategoryMembershipId", "id", false);
    Criteria sqc = sq.getCriteria();
    // Matches the batch UID exactly; if no UID row matches, the subquery is empty and nothing is
    // deleted.
    sqc.add(sqc.createBuilder("ccuid").equal("batchUID", batchUID));
    
    Criteria dqc = query.getCriteria();
    dqc.add(dqc.in("id", sq));
    
    // Runs on the given connection, or on null when called through the one-argument overload.
    super.runQuery(query, con);
  }
}
