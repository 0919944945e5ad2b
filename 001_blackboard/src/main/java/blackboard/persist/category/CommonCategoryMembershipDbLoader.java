/*
 * Declares lookups of category memberships of both courses and organizations, all typed as the
 * common BbCategoryMembership. The two DataType constants let callers tell the course kind from
 * the organization kind. Default is a DbLoaderFactory keyed by TYPE. TYPE is built from the simple
 * class name, so it reads BbCategoryMembershipDbLoader, and renaming BbCategoryMembership would
 * change the key that the factory looks up.
 */
package blackboard.persist.category;

import blackboard.data.category.BbCategoryMembership;
import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.persist.DataType;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Loads the memberships of courses and organizations in categories.
 */
public interface CommonCategoryMembershipDbLoader extends Loader
{
  /** The type. */
  static final String TYPE = BbCategoryMembership.class.getSimpleName() + "DbLoader";

  /** Data type of course category memberships. */
  static final DataType COURSE_MEMBERSHIP_TYPE = BbCourseCategoryMembership.DATA_TYPE;

  /** Data type of organization category memberships. */
  static final DataType ORG_MEMBERSHIP_TYPE = BbOrganizationCategoryMembership.DATA_TYPE;

  /** The Default. */
  static final DbLoaderFactory<CommonCategoryMembershipDbLoader> Default = DbLoaderFactory.newInstance(CommonCategoryMembershipDbLoader.class,
                                                                                                       TYPE);

  /**
   * Returns one membership by its own id and declares KeyNotFoundException for the lookup.
   */
  BbCategoryMembership loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * The wildcard element type lets subinterfaces narrow the list to one membership kind.
   */
  List<? extends BbCategoryMembership> loadByCategoryId(Id categoryId) throws KeyNotFoundException, PersistenceException;

  /**
   * Memberships of one course, found by the course's id.
   */
  List<? extends BbCategoryMembership> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * The single membership that pairs this course with this category.
   */
  BbCategoryMembership loadByCourseAndCategory(Id courseId, Id categoryId) throws KeyNotFoundException,
                                                                           PersistenceException;
}
