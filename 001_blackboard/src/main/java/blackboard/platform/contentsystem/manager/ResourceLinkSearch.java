package blackboard.platform.contentsystem.manager;

import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.CSResourceLink;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions for finding resource links; conditions left unset do not filter.
 */
public class ResourceLinkSearch
{
  private Id _courseId;
  /**
   * A plain boolean, so there is no unset state: false means the course condition does not filter,
   * not that links without a course are wanted.
   */
  private boolean _courseIdNotNull;
  private String _resourceId;
  private Integer _version;
  private CSResourceLink.StorageType _storageType;
  /**
   * Created empty and final, so getOrderBys never returns null. The getter hands out this live
   * list, so callers that change it change the search. addOrderBy appends, so sort keys keep the
   * order in which they were added.
   */
  private final List<SortOrder> _orderBys = new ArrayList<>();

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  /**
   * @return true to find only links that belong to a course
   */
  public boolean getCourseIdNotNull()
  {
    return _courseIdNotNull;
  }

  public void setCourseIdNotNull(boolean courseIdNotNull)
  {
    _courseIdNotNull = courseIdNotNull;
  }

  /**
   * @return a resource id or permanent id; links to any version of the resource match
   */
  public String getResourceId()
  {
    return _resourceId;
  }

  public void setResourceId(String resourceId)
  {
    _resourceId = resourceId;
  }

  /**
   * @return the version to match; null or 0 for any
   */
  public Integer getVersion()
  {
    return _version;
  }

  public void setVersion(Integer version)
  {
    _version = version;
  }

  public CSResourceLink.StorageType getStorageType()
  {
    return _storageType;
  }

  public void setStorageType(CSResourceLink.StorageType storageType)
  {
    _storageType = storageType;
  }

  /**
   * @return the sort order of the results
   */
  public List<SortOrder> getOrderBys()
  {
    return _orderBys;
  }

  public void addOrderBy(SortOrder orderBy)
  {
    _orderBys.add(orderBy);
  }

  /**
   * The properties of a resource link that results can be sorted by.
   */
  public enum OrderByField
  {
    /**
     * Each string must match a property name in the CSResourceLink mapping (PARENT_ID maps to
     * parentPk1). Renaming a constant leaves its string unchanged; changing a string breaks
     * sorting on that field.
     */
    ID("id"), COURSE_ID("courseId"), PARENT_ID("parentPk1"), PARENT_DATA_TYPE("parentDataType"),
    RESOURCE_ID("resourceId"), VERSION("version"), STORAGE_TYPE("storageType");

    private final String _name;

    OrderByField(String name)
    {
      _name = name;
    }

    /**
     * @return the property name in the mapping of CSResourceLink
     */
    public String getName()
    {
      return _name;
    }
  }

  /**
   * One sort key of the results: a field, its direction and where null values go.
   */
  public static class SortOrder
  {
    private final OrderByField _orderByField;
    private final boolean _ascending;
    private final boolean _nullsLast;

    public SortOrder(OrderByField orderByField, boolean ascending, boolean nullsLast)
    {
      _orderByField = orderByField;
      _ascending = ascending;
      _nullsLast = nullsLast;
    }

    /**
     * Ascending, null values last.
     */
    public SortOrder(OrderByField orderByField)
    {
      this(orderByField, true, true);
    }

    public OrderByField getOrderByField()
    {
      return _orderByField;
    }

    public boolean isAscending()
    {
      return _ascending;
    }

    public boolean getNullsLast()
    {
      return _nullsLast;
    }
  }
}
