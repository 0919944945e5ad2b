package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * Checks a username and password for an {@link AuthenticationProvider}.
 */
@PublicAPI
public abstract class AbstractUsernamePasswordValidator
{
  /**
   * @return the outcome; {@link ValidationStatus#Continue} when this validator cannot decide
   */
  public abstract ValidationResult validate( String username, String password );
}
