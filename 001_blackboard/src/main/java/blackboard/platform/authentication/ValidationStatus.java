package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * The outcome of checking a username and password.
 */
@PublicAPI
public enum ValidationStatus
{
  /** The credentials are valid; the user may log in. */
  Success,
  /** The credentials were checked and refused. */
  UserDenied,
  /** This check cannot decide (for example it does not know the user); the next one is asked. */
  Continue,
  /** The check failed; the login is refused. */
  Error;
}
