package blackboard.platform.authentication.password;

/**
 * Checks a password against a stored hash of one encoding. Algorithms are extensions of
 * {@link #EXTENSION_POINT}; a login succeeds when one whose prefix starts the stored hash accepts
 * the password.
 */
public interface PasswordValidationAlgorithm
{
  /**
   * Implementations are bound under this name; changing it leaves every algorithm, including the
   * PBKDF2 one, unbound.
   */
  String EXTENSION_POINT = "blackboard.platform.authPasswordValidationAlgorithm";

  /**
   * @return the literal text that starts the hashes of this encoding, or null to be tried on every
   *         hash
   */
  String getPrefix();

  /**
   * @return true if the password matches the stored hash
   */
  boolean validatePassword(String password, String storedHash);
}
