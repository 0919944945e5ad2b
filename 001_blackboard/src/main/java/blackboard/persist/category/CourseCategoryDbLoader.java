package blackboard.persist.category;

import blackboard.data.category.BbCourseCategory;
import blackboard.persist.DbLoaderFactory;

/**
 * Loads course categories; the inherited methods return only categories of that type.
 */
public interface CourseCategoryDbLoader extends CommonCategoryDbLoader
{
  /** The type. */
  static final String TYPE = BbCourseCategory.class.getSimpleName() + "DbLoader";

  /** The Default. */
  static final DbLoaderFactory<CourseCategoryDbLoader> Default = DbLoaderFactory.newInstance(CourseCategoryDbLoader.class,
                                                                                        TYPE);
}
