package blackboard.platform.nautilus.internal;

import blackboard.data.navigation.CourseNavigationApplicationType;

/**
 * Registration data of a notification source type: the type id, the bundle key of its name and
 * the course tool that hosts its content.
 */
public class NautilusSource
{
  private final String _type;
  private final String _nameKey;
  private final CourseNavigationApplicationType _parentTool;

  /**
   * Stores the values as given; none is checked, so a null type, name key or parent tool is kept
   * as null.
   */
  public NautilusSource(String type, String nameKey, CourseNavigationApplicationType parentTool)
  {
    _type = type;
    _nameKey = nameKey;
    _parentTool = parentTool;
  }

  public String getType()
  {
    return _type;
  }

  public String getNameKey()
  {
    return _nameKey;
  }

  public CourseNavigationApplicationType getParentTool()
  {
    return _parentTool;
  }
}
