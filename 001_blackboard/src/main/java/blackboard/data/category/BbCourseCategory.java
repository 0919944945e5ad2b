package blackboard.data.category;

import blackboard.persist.DataType;

/**
 * An administrative category that groups courses.
 */
public class BbCourseCategory extends BbAdminCategory
{
  private static final long serialVersionUID = 4415061953338124361L;

  /** Type tag shared by every course category; getDataType always returns it. */
  public static final DataType DATA_TYPE = new DataType(BbCourseCategory.class);

  /**
   * Creates a course category with the defaults of {@link BbAdminCategory}.
   */
  public BbCourseCategory()
  {
    // Nothing is set here, so every default comes from BbAdminCategory.
    super();
  }

  /**
   * Overrides the parent's tag, so this object reports itself as a course category.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
