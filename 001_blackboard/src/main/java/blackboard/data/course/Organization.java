package blackboard.data.course;


/**
 * An organization: a course of the COMMUNITY service level, used for clubs, committees and
 * other groups that are not classes.
 */
public class Organization extends Course
{
  private static final long serialVersionUID = 315632780145299794L;

  public Organization()
  {
    // Because the service level is set at construction, every new organization starts as
    // COMMUNITY.
    setServiceLevelType( ServiceLevel.COMMUNITY );
  }
}
