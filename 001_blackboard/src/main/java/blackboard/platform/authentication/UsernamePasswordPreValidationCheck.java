package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * A check run on a username and password login before the credentials are validated, registered at
 * the extension point "blackboard.platform.authUserPassPreValidation" (for example a lock-out after
 * repeated failures).
 */
@PublicAPI
public interface UsernamePasswordPreValidationCheck
{
  /**
   * @return {@link ValidationStatus#Continue} to let the login go on; UserDenied or Error to refuse
   *         it, with a message for the user
   */
  ValidationResult preValidationChecks( String username, String password );
}
