package blackboard.platform.contentsystem.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A link from a course object (the parent: a content item, announcement, ...) to a content system
 * resource it uses. The parent is stored as its primary key and data type name.
 */
@Table("cs_resource_link")
public class CSResourceLink extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(CSResourceLink.class);

  /**
   * Where the linked resource is kept.
   */
  public enum StorageType
  {
    /** In the public content collection. */
    PUBLIC,
    /** In the course's private document store. */
    PRIVATE
  }

  /**
   * The course that owns the link, mapped as a reference to Course.
   */
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  /** Stored as its key and the name of its data type (parent_pk1, parent_data_type). */
  @Column({"parent_pk1", "parent_data_type"})
  private Id _parentId;

  /**
   * A content system id string, not a database key.
   */
  @Column("resource_id")
  private String _resourceId;

  @Column("version")
  private Integer _version;

  /**
   * New links are PUBLIC until set otherwise.
   */
  @Column("storage_type")
  private StorageType _storageType = StorageType.PUBLIC;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  /**
   * @return the object that uses the resource, typed by its stored data type name
   */
  public Id getParentId()
  {
    return _parentId;
  }

  public void setParentId(Id parentId)
  {
    _parentId = parentId;
  }

  /**
   * @return the resource's id in the content system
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
   * @return the linked version of the resource, or null for the current one
   */
  public Integer getVersion()
  {
    return _version;
  }

  public void setVersion(Integer version)
  {
    _version = version;
  }

  public StorageType getStorageType()
  {
    return _storageType;
  }

  public void setStorageType(StorageType storageType)
  {
    _storageType = storageType;
  }
}
