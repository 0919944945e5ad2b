package blackboard.data.category;

import blackboard.data.BbObject;
import blackboard.persist.Id;

import java.util.Calendar;

/**
 * Base data object linking a course to a category.
 */
public abstract class BbCategoryMembership extends BbObject
{

	private static final long serialVersionUID = -8781834281582888390L;

	/**
	 * "CourseId" is left unset here. Each subclass seeds it, and until then getCourseId depends on
	 * how getSafeId treats a missing attribute.
	 */
	public BbCategoryMembership()
	  {
	    _bbAttributes.setId("CategoryId", Id.UNSET_ID);
	    _bbAttributes.setBoolean("IsAvailable", true);
	    _bbAttributes.setId("DataSourceId", Id.UNSET_ID);
	    _bbAttributes.setInteger("RowStatus", 0);
	    // The key is "BatchUID" with capital letters, which differs from the "BatchUid" key in
	    // BbAdminCategory. Code that reads attributes by name has to use the spelling of the class
	    // it works with.
	    _bbAttributes.setString("BatchUID", null);
	  }
	  
	  /**
	   * Sets the ID of the Course.
	   * 
	   * @param crsId  ID of the Course this membership links to.
	   */

	  public void setCourseId(Id crsId) 
	  {
	    _bbAttributes.setId("CourseId", crsId);
	  }

	  /**
	   * The ID of the Course that this membership links to.
	   * 
	   * @return The ID of the course
	   */
	  public Id getCourseId()
	  {
	    return _bbAttributes.getSafeId("CourseId");
	  }

	  /**
	   * Sets the ID of the Category.
	   * @param categoryId  ID of the Category this membership belongs to
	   */
	  public void setCategoryId(Id categoryId) 
	  {
	    _bbAttributes.setId("CategoryId", categoryId);
	  }

	  /**
	   * is the ID identifying the Category associated with this membership.
	   * @return The ID of the Category
	   */
	  public Id getCategoryId()
	  {
	    return _bbAttributes.getSafeId("CategoryId");
	  }
	  
	  /**
	   * This is the DataSource for this object.
	   * 
	   * @return The Id of the DataSource that this object belongs to.
	   */
	  public Id getDataSourceId()
	  {
	    return _bbAttributes.getSafeId("DataSourceId");
	  }
	  
	  /**
	   * Sets the DataSource without marking the attribute dirty.
	   * @param iDataSourceId  The Id of this object's DataSource.
	   */
	  public void setDataSourceId(Id iDataSourceId) 
	  {
	    _bbAttributes.setId("DataSourceId", iDataSourceId);
	    // Sets the value and then clears its dirty flag, so assigning a data source does not mark
	    // the membership as modified. Keep the two calls in this order.
	    _bbAttributes.getBbAttribute("DataSourceId").setIsDirty(false);
	  }
	  
	  /**
	   * Whether or not the category membership is currently "active".
	   * 
	   * @return Whether or not the category membership is currently "active".
	   */
	  public boolean getIsAvailable()
	  {
	    return _bbAttributes.getSafeBoolean("IsAvailable");
	  }

	  /**
	   * Set the IsAvailable flag.
	   * 
	   * @param bIsAvailable - Should the membership be "available".
	   */
	  public void setIsAvailable(boolean bIsAvailable)
	  {
	    _bbAttributes.setBoolean("IsAvailable", bIsAvailable);
	  }

	  /**
	   * Returns the batch UID for this object.
	   * 
	   * @return The batch UID for this object.
	   */
	  public String getBatchUID()
	  {
	    return _bbAttributes.getSafeString("BatchUID");
	  }

	  /**
	   * Sets the batch UID for this object.
	   * 
	   * @param batchUID  The batch UID to use for this object.
	   */
	  public void setBatchUID(String batchUID)
	  {
	    _bbAttributes.setString("BatchUID", batchUID);
	  }

	  /**
	   * Returns the date in terms of date and time this object was created.
	   * 
	   * @return The date and time this object was created
	   */
	  @Override
	  public Calendar getCreatedDate()
	  {
	    // Returns the raw attribute, so it is null unless a creation date was set; no default is
	    // seeded in the constructor.
	    return _bbAttributes.getCalendar("createdDate");
	  }

	  
	  /**
	   * Sets the date and time this object was created.
	   * 
	   * @param createdDate  The creation date
	   */
	  @Override
	  public void setCreatedDate(Calendar createdDate)
	  {
	    _bbAttributes.setCalendar("createdDate", createdDate);
	  }

}
