/*
 * Adds saving of course categories to CommonCategoryDbPersister. Default resolves the
 * implementation registered under TYPE, which reads BbCourseCategoryDbPersister.
 */
package blackboard.persist.category;

import blackboard.data.ValidationException;
import blackboard.data.category.BbCourseCategory;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * Saves and deletes course categories.
 */
public interface CourseCategoryDbPersister extends CommonCategoryDbPersister
{
  /** The type. */
  static final String TYPE = BbCourseCategory.class.getSimpleName() + "DbPersister";

  /** The Default. */
  static final DbPersisterFactory<CourseCategoryDbPersister> Default = DbPersisterFactory.newInstance(CourseCategoryDbPersister.class,
                                                                                                      TYPE);

  /**
   * Takes a BbCourseCategory specifically, so callers holding one need no cast; the overload below
   * does the same on a Connection the caller passes in.
   */
  void persist(BbCourseCategory category) throws ValidationException, PersistenceException;

  /**
   * Uses an existing Connection object to persist the category.
   */
  void persist(BbCourseCategory category, Connection con) throws ValidationException, PersistenceException;
}
