package blackboard.data.category;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Membership of an organization in a category.
 */
public class BbOrganizationCategoryMembership extends BbCategoryMembership
{
	  private static final long serialVersionUID = 547729778744154065L;
	  public static final DataType DATA_TYPE = new DataType(BbOrganizationCategoryMembership.class);

	  /**
	   * Primary constructor.
	   */
	  public BbOrganizationCategoryMembership()
	  {
	    // Organizations use the same "CourseId" attribute as courses, so this seeds the
	    // organization link.
	    _bbAttributes.setId("CourseId", Id.UNSET_ID);
	  }

	  /**
	   * Sets the ID of the Organization Course.
	   * 
	   * @param orgId  ID of the Organization Course this membership belongs to.
	   */
	  public void setOrganizationId(Id orgId) 
	  {
	    // Only an alias: the organization id is stored as the course id, so setCourseId and
	    // setOrganizationId overwrite each other.
	    setCourseId(orgId);
	  }

	  /**
	   * The ID of the Organization Course that this membership links to.
	   * 
	   * @return The ID of the Organization Course
	   */
	  public Id getOrganizationId()
	  {
	    return getCourseId();
	  }

	  @Override
	  public DataType getDataType()
	  {
	    return DATA_TYPE;
	  }

}
