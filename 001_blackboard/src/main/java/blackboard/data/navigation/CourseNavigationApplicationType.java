package blackboard.data.navigation;

/**
 * The course tools (applications) that the platform itself refers to, with their application
 * handles. The handle is also the internal handle of the tool's navigation item.
 */
public enum CourseNavigationApplicationType
{
  ADAPTIVE_RELEASE( "adaptive_release" ),
  ANNNOUNCEMENTS( "announcements" ),
  BLOGS( "blogs" ),
  COLLAB( "collaboration" ),
  CONTENT_AREA( "content" ),
  DISCUSSION_BOARD( "discussion_board" ),
  GROUPS( "groups" ),
  JOURNAL( "journal" ),
  MESSAGES( "messages" ),
  REVIEW_STATUS( "review_status" ),
  STAFF_INFO( "staff_information" ),
  STUDENT_GRADEBOOK( "student_gradebook" );

  private final String _applicationString;

  private CourseNavigationApplicationType( String applicationString )
  {
    _applicationString = applicationString;
  }

  /**
   * Returns the application handle.
   */
  public String getApplicationString()
  {
    return _applicationString;
  }

  /**
   * Returns the type with the given application handle, or null.
   */
  public static CourseNavigationApplicationType fromApplicationString( String applicationString )
  {
    // This is a linear scan in declaration order, and null or unknown handles give null. Handles
    // must stay distinct, or the first declared constant wins.
    for ( CourseNavigationApplicationType type : values() )
    {
      if ( type._applicationString.equals( applicationString ) )
      {
        return type;
      }
    }
    return null;
  }
}
