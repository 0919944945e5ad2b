package blackboard.platform.security;

/**
 * A domain's collection of users.
 */
public class UserCollection extends DomainCollection
{
  public UserCollection()
  {
    super(Type.User);
  }
}
