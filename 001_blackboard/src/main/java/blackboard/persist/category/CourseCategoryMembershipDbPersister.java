/*
 * Adds writes typed to course memberships, and deletes by batch UID, to the common membership
 * persister. Its key is the literal BbCourseCategoryMembershipDbPersister.
 */
package blackboard.persist.category;

import blackboard.data.ValidationException;
import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * Saves and deletes the memberships of courses in course categories.
 */
public interface CourseCategoryMembershipDbPersister extends CommonCategoryMembershipDbPersister
{
  /** The type. */
  static final String TYPE = "BbCourseCategoryMembershipDbPersister";

  /** The Default. */
  static final DbPersisterFactory<CourseCategoryMembershipDbPersister> Default = DbPersisterFactory.newInstance(CourseCategoryMembershipDbPersister.class,
                                                                                                                TYPE);

  /**
   * This overloads rather than overrides the inherited persist(BbCategoryMembership). Java picks
   * the method by the argument's declared type, so a variable typed BbCategoryMembership reaches
   * the inherited method even when it holds a course membership.
   */
  void persist(BbCourseCategoryMembership membership) throws ValidationException, PersistenceException;

  void persist(BbCourseCategoryMembership membership, Connection con) throws ValidationException, PersistenceException;

  /**
   * Deletes the membership whose batch UID matches, rather than deleting by id.
   */
  void deleteByBatchUID(String batchUid) throws KeyNotFoundException, PersistenceException;

  void deleteByBatchUID(String batchUid, Connection con) throws KeyNotFoundException, PersistenceException;
}
