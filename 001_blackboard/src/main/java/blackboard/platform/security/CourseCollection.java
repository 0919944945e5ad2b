package blackboard.platform.security;

/**
 * A domain's collection of courses or of organizations; the type tells which.
 */
public class CourseCollection extends DomainCollection
{
  /**
   * @param type {@link DomainCollection.Type#Course} or {@link DomainCollection.Type#Organization}
   */
  public CourseCollection(Type type)
  {
    // The type is passed on unchecked; any Type value is accepted.
    super(type);
  }
}
