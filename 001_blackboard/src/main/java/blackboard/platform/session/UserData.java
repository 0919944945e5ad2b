package blackboard.platform.session;

import blackboard.platform.api.PublicAPI;

/**
 * One piece of data kept for the current user by the {@link UserDataService}: its key, its value
 * and where it is kept.
 */
@PublicAPI
public class UserData
{
  private final String _key;
  private final String _value;
  private final UserDataService.Scope _scope;

  /**
   * @param key the name of the value
   * @param value the value, may be null when none is stored
   * @param scope where the value is kept
   */
  public UserData( String key, String value, UserDataService.Scope scope )
  {
    // No checks are made; key and scope are kept as given, null included.
    _key = key;
    _value = value;
    _scope = scope;
  }

  public String getKey()
  {
    return _key;
  }

  public String getValue()
  {
    return _value;
  }

  public UserDataService.Scope getScope()
  {
    return _scope;
  }

  @Override
  public String toString()
  {
    // For example "theme=dark (PERMANENT)". A missing value prints as "null".
    return _key + "=" + _value + " (" + _scope + ")";
  }
}
