package blackboard.platform.contentsystem.data;

import blackboard.data.Identifiable;
import blackboard.data.course.Course;

/**
 * A resource link together with its course and, once loaded, the object that uses the resource.
 */
public class CSResourceLinkWrapper
{
  private final CSResourceLink _link;
  private final Course _course;
  /**
   * Not final: the parent can be loaded after the wrapper is built and set later.
   */
  private Identifiable _parentEntity;

  public CSResourceLinkWrapper(CSResourceLink link, Course course, Identifiable parentEntity)
  {
    _link = link;
    _course = course;
    _parentEntity = parentEntity;
  }

  public CSResourceLink getLink()
  {
    return _link;
  }

  public Course getCourse()
  {
    return _course;
  }

  /**
   * @return the linked resource's id, for sorting
   */
  public String getResourceId()
  {
    // Throws NullPointerException when the wrapper was built with a null link.
    return _link.getResourceId();
  }

  /**
   * @return the object that uses the resource, or null when it has not been loaded
   */
  public Identifiable getParentEntity()
  {
    return _parentEntity;
  }

  public void setParentEntity(Identifiable parentEntity)
  {
    _parentEntity = parentEntity;
  }
}
