/*
 * Links a course to a category, adding only a data type tag and an unset CourseId default to the
 * inherited membership attributes.
 */
package blackboard.data.category;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Membership of a course in a category.
 */
public class BbCourseCategoryMembership extends BbCategoryMembership
{

	private static final long serialVersionUID = -3568828080429990925L;

	public static final DataType DATA_TYPE = new DataType(BbCourseCategoryMembership.class);

	  /**
	   * Primary constructor.
	   */
	  public BbCourseCategoryMembership()
	  {
	      // The parent constructor does not seed CourseId.
	      _bbAttributes.setId("CourseId", Id.UNSET_ID);
	  }
	  
	  @Override
	  public DataType getDataType()
	  {
	    return DATA_TYPE;
	  }

}
