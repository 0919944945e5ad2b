package blackboard.platform.authentication;

import blackboard.data.user.User;
import blackboard.platform.api.PublicAPI;

/**
 * A check run on a username and password login after the credentials were found valid, registered
 * at the extension point "blackboard.platform.authUserPassPostValidation" (for example a disabled
 * account or an expired password).
 */
@PublicAPI
public interface UsernamePasswordPostValidationCheck
{
  /**
   * @param user the user the credentials belong to
   * @return {@link ValidationStatus#Continue} or Success to let the user in; UserDenied or Error to
   *         refuse the login, with a message for the user
   */
  ValidationResult postValidationChecks( User user );
}
