/*
 * Narrows the common membership loader to course memberships and adds lookups by batch UID. TYPE
 * here is the literal BbCourseCategoryMembershipDbLoader rather than a value built from a class
 * name, so renaming a class leaves it unchanged.
 */
package blackboard.persist.category;

import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the memberships of courses in course categories.
 */
public interface CourseCategoryMembershipDbLoader extends CommonCategoryMembershipDbLoader
{
  /** The type. */
  static final String TYPE = "BbCourseCategoryMembershipDbLoader";

  /** The Default. */
  static final DbLoaderFactory<CourseCategoryMembershipDbLoader> Default = DbLoaderFactory.newInstance(CourseCategoryMembershipDbLoader.class,
                                                                                                       TYPE);

  /**
   * Covariant override: calls made through this interface get a BbCourseCategoryMembership without
   * a cast.
   */
  @Override
  BbCourseCategoryMembership loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * List<BbCourseCategoryMembership> is a legal narrowing of the inherited List<? extends
   * BbCategoryMembership>, so this still overrides it.
   */
  @Override
  List<BbCourseCategoryMembership> loadByCategoryId(Id categoryId) throws KeyNotFoundException, PersistenceException;

  @Override
  List<BbCourseCategoryMembership> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  @Override
  BbCourseCategoryMembership loadByCourseAndCategory(Id courseId, Id categoryId) throws KeyNotFoundException,
                                                                                 PersistenceException;

  /**
   * Finds a membership by its batch UID, on the connection the caller passes in.
   */
  BbCourseCategoryMembership loadByBatchUID(String batchUid, Connection con) throws KeyNotFoundException,
                                                                             PersistenceException;

  /**
   * Same batch UID lookup, without a caller-supplied connection.
   */
  BbCourseCategoryMembership loadByBatchUID(String batchUid) throws KeyNotFoundException, PersistenceException;
}
