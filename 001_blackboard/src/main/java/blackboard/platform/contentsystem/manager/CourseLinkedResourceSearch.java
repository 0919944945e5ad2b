package blackboard.platform.contentsystem.manager;

/**
 * Conditions for finding the content system resources that a course links to: the resource link
 * conditions plus a name filter on the resources.
 */
public class CourseLinkedResourceSearch extends ResourceLinkSearch
{
  /**
   * Null leaves names unfiltered; the link conditions inherited from ResourceLinkSearch still
   * apply alongside it.
   */
  private String _nameContains;

  /**
   * @return text the resource names must contain, or null for any name
   */
  public String getNameContains()
  {
    return _nameContains;
  }

  public void setNameContains(String nameContains)
  {
    _nameContains = nameContains;
  }
}
