package blackboard.data.navigation;

/**
 * The sub groups that navigation items of a family are split into, with their stored keys.
 */
public enum NavigationItemSubgroup
{
  AdminToolsAndUtilities( "tools_and_utilities" ),
  CourseCpCourseTools( "course_tools" );

  /**
   * This is the key stored on navigation items. Changing the string stops matching stored rows,
   * while renaming the constant does not.
   */
  private final String _subgroup;

  private NavigationItemSubgroup( String subgroup )
  {
    _subgroup = subgroup;
  }

  /**
   * Returns the key stored in the navigation item's sub group.
   */
  public String getSubgroup()
  {
    return _subgroup;
  }
}
