package blackboard.data.category;

import blackboard.data.BbObject;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Base data object for an administrative category.
 */
public abstract class BbAdminCategory extends BbObject
{

	private static final long serialVersionUID = 1387652579980116666L;

	  protected BbAdminCategory()
	  {
	    // Seeds every attribute with its default so the getters return a value on a new object: no
	    // parent and no data source (UNSET_ID), available, not on the front page, unrestricted,
	    // and an empty role list.
	    _bbAttributes.setString("BatchUid", null);
	    _bbAttributes.setString("Title", null);
	    _bbAttributes.setInteger("RowStatus", 0);
	    _bbAttributes.setBoolean("FrontPageInd", false);
	    _bbAttributes.setBoolean("IsAvailable", true);
	    _bbAttributes.setId("DataSourceId", Id.UNSET_ID);
	    _bbAttributes.setCalendar("modifiedDate", null);
	    _bbAttributes.setCalendar("createdDate", null);
	    _bbAttributes.setId("ParentId", Id.UNSET_ID);
	    _bbAttributes.setString("Description", null);
	    // Each instance gets its own list, so adding roles to one category never shows up in
	    // another.
	    _bbAttributes.setObject("PortalRoles", new ArrayList<PortalRole>());
	    _bbAttributes.setBoolean("IsRestricted", false);
	  }
	  
	  /**
	   * Returns the batch UID of this category.
	   * 
	   * @return Batch UID of this category
	   */
	  public String getBatchUid()
	  {
	    // getSafeString is used here rather than getString, unlike the date getters below, which
	    // read the raw attribute and can return null.
	    return _bbAttributes.getSafeString("BatchUid");
	  }

	  /**
	   * Sets the batch UID of this category.
	   * @param batchUid  Batch UID of the category
	   */
	  public void setBatchUid(String batchUid) 
	  {
	    _bbAttributes.setString("BatchUid", batchUid);
	  }

	  /**
	   * Returns the parent id of this category.
	   * 
	   * @return Parent ID of this category
	   */
	  public Id getParentId()
	  {
	    return _bbAttributes.getSafeId("ParentId");
	  }

	  /**
	   * Sets the parent id of this category.
	   * @param id  Parent ID of the category
	   */
	  public void setParentId(Id id) 
	  {
	    _bbAttributes.setId("ParentId", id);
	  }

	  /**
	   * Returns the title of this category.
	   * 
	   * @return Title of this category
	   */
	  public String getTitle()
	  {
	    return _bbAttributes.getSafeString("Title");
	  }

	  /**
	   * Sets the title of this category.
	   * @param title  Title of the category
	   */
	  public void setTitle(String title)
	  {
	    _bbAttributes.setString("Title", title);
	  }
	  
	  /**
	   * Whether or not the category is available.
	   * 
	   * @return True if the category is available
	   */
	  public boolean getIsAvailable()
	  {
	    return _bbAttributes.getSafeBoolean("IsAvailable");
	  }

	  /**
	   * Sets the available flag.
	   * @param bIsAvailable  Set to true if the category is "available".
	   */
	  public void setIsAvailable(boolean bIsAvailable)
	  {
	    _bbAttributes.setBoolean("IsAvailable", bIsAvailable);
	  }

	  /**
	   * Whether or not the category will be displayed on the front page
	   * 
	   * @return True if the category is displayed on the front page
	   */
	  public boolean getFrontPageInd() {
	    return _bbAttributes.getSafeBoolean("FrontPageInd");
	  }
	  
	  /**
	   * Sets whether or not the category is displayed on the front page.
	   * 
	   * @param bFrontPageIndicator  Set to true if the category will be displayed on the front page
	   */
	  public void setFrontPageInd(boolean bFrontPageIndicator) {
	    _bbAttributes.setBoolean("FrontPageInd", bFrontPageIndicator);
	  }
	  
	  /**
	   * This is the DataSource for this object.
	   * 
	   * @return DataSource ID for this category
	   */
	  public Id getDataSourceId() {
	    return _bbAttributes.getSafeId("DataSourceId");
	  }

	  /**
	   * Sets the DataSource without marking the attribute dirty.
	   * @param iDataSourceId  ID of the DataSource to assign to this category.
	   */
	  public void setDataSourceId(final Id iDataSourceId) {
	    _bbAttributes.setId("DataSourceId", iDataSourceId);
	    // Clearing the dirty flag right after the set keeps a changed data source from counting as
	    // an edit, so it is not reported as a modified field. Reversing the two calls would leave
	    // the attribute dirty.
	    _bbAttributes.getBbAttribute("DataSourceId").setIsDirty(false);
	  }

	  /**
	   * Returns the last modification date in terms of date and time.
	   * @return A Calendar containing the date and time this object was last modified
	   */
	  @Override
	  public Calendar getModifiedDate()
	  {
	    // Unlike the other getters this uses getCalendar, so it returns null until a date is set.
	    return _bbAttributes.getCalendar("modifiedDate");
	  }
	  
	  @Override
	  public void setModifiedDate(Calendar modDate)
	  {
	    _bbAttributes.setCalendar("modifiedDate", modDate);
	  }

	  /**
	   * Returns the date in terms of date and time this object was created.
	   * 
	   * @return The date and time this object was created
	   */
	  @Override
	  public Calendar getCreatedDate()
	  {
	    return _bbAttributes.getCalendar("createdDate");
	  }
	  @Override
	  public void setCreatedDate(Calendar crDate)
	  {
	    _bbAttributes.setCalendar("createdDate", crDate);
	  }

	  /**
	   * 
	   * @return Description of category
	   */
	  public String getDescription() {
	    return _bbAttributes.getSafeString("Description");
	  }

	  /**
	   * 
	   * @param value  Description of the category
	   */
	  public void setDescription(String value) {
	    _bbAttributes.setString("Description", value);
	  }

	  /**
	   * Get the PortalRoles that this Category "belongs" to.
	   * 
	   * @return List of roles that this category "belongs" to
	   */
	  public List<PortalRole> getPortalRoles() {
	    // The cast is unchecked. Whatever list was last stored under "PortalRoles" comes back as
	    // is, and callers that change it change the category's roles.
	    return (List<PortalRole>)_bbAttributes.getObject("PortalRoles");
	  }

	  /**
	   * Sets the PortalRoles that this Category "belongs" to.
	   * @param roles  List of roles
	   */
	  public void internalSetPortalRoles(List<PortalRole> roles) {
		    // The list is stored by reference and roles is not checked, so a null here makes
		    // getPortalRoles return null.
		    _bbAttributes.setObject("PortalRoles", roles);
	  }

	  
	  /**
	   * Returns indicator for content restriction
	   * 
	   * @return True if the category is restricted
	   */
	  public boolean getIsRestricted() {
	    return _bbAttributes.getSafeBoolean("IsRestricted");
	  }
	  
	  /**
	   * 
	   * @param bIsRestricted  Set to true if the category is restricted
	   */
	  public void setIsRestricted(boolean bIsRestricted) {
	    _bbAttributes.setBoolean("IsRestricted", bIsRestricted);
	  }

}
